/*
 * Looks up resource ids by name in the calling app's own package, with one method per resource
 * type, so resources can be reached by name at run time.
 */
package com.selvalix.accounts.common;

import android.content.Context;

public class ResourceUtil {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must check
     * for 0 before use; the same holds for every method below.
     */
    public static int getColorId(Context context, String colorName) {
        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }
    
	public static int getDimenId(Context context, String dimenName) {
		return context.getResources().getIdentifier(dimenName, "dimen", context.getPackageName());
	}

	public static int getDrawableId(Context context, String drawableName) {
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}

	public static int getId(Context context, String idName) {
		return context.getResources().getIdentifier(idName, "id", context.getPackageName());
	}

	public static int getLayoutId(Context context, String layoutName) {
		return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
	}

	public static int getStringId(Context context, String stringName) {
		return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
	}

	public static int getStyleId(Context context, String styleName) {
		return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
	}
}
