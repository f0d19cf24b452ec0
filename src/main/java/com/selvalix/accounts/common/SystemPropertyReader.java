/*
 * Reads an Android system property by loading android.os.SystemProperties through reflection and
 * calling its static get(key, def).
 */
package com.selvalix.accounts.common;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    public static String getSystemProperty(Context context, String key, String def) {
        String systemProperty;
        try {
            ClassLoader cl = context.getClassLoader();

            Class<?> systemPropertiesClass = cl.loadClass("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);

            // The receiver argument is ignored for a static method; any failure other than
            // IllegalArgumentException, such as a missing class or method, returns def.
            systemProperty = (String) getMethod.invoke(systemPropertiesClass, key, def);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            systemProperty = def;
        }
        return systemProperty;
    }
}
