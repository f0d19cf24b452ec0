/*
 * Builds xUtils RequestParams whose non-empty URL always gets a mac query parameter taken from
 * Util.getMac, so every AccountApi request carries it.
 */
package com.selvalix.accounts.http;

import android.text.TextUtils;

import com.selvalix.accounts.common.Util;
import com.selvalix.accounts.common.XLog;

import org.xutils.http.RequestParams;

public class MacRequestParams extends RequestParams {

	public MacRequestParams(String url) {
		super(appendMacParam(url));
	}


	/** 拼接mac=xxx
	 *  使用前判断url中是否已存在参数
	 */
	private static String appendMacParam(String url) {
		// A null or empty URL goes to the superclass unchanged, without the parameter.
		if (TextUtils.isEmpty(url)) {
			XLog.w("RequestParams url is null");
			return url;
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(url);

		// The separator depends on any existing "?": ".../login/wxqr" gets "?mac=", while a URL
		// that already has a query gets "&mac=".
		if (!url.contains("?")) {
			stringBuilder.append("?");
			stringBuilder.append("mac=");
			stringBuilder.append(Util.getMac());
		} else {
			stringBuilder.append("&");
			stringBuilder.append("mac=");
			stringBuilder.append(Util.getMac());
		}

		return stringBuilder.toString();
	}
}
