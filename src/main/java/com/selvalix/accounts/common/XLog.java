/*
 * Wraps android.util.Log: each level method first compares the shared PRIORITY threshold with its
 * own level and returns -1 without logging when its level is lower, otherwise it logs under a tag
 * naming the calling class, method and line. DEFAULT_TAG and PRIORITY are public and mutable, so
 * changing them affects every later call.
 */
package com.selvalix.accounts.common;

import android.text.TextUtils;
import android.util.Log;

/**
 * 通用日志类
 */
public class XLog {

    public static final boolean DEBUG = false;

    /**
     * 日志标签
     */
    public static String DEFAULT_TAG = "SelvalixAccounts";
    /**
     * 日志优先级
     */
    public static int PRIORITY = Log.INFO;

    /**
     * Builds a tag like "SelvalixAccounts:Util.getMac(L:12)" from the caller's class, method and
     * line.
     */
    private static String callerTag() {
        // 下标2为调用日志方法的栈帧
        StackTraceElement element = new Throwable().getStackTrace()[2];
        // Index 2 holds only while callerTag is called directly from a public log method; another
        // wrapper in between would tag that wrapper instead.
        String className = element.getClassName();
        // Keeps the class name after the last dot, so a nested class shows as Outer$Inner.
        String tag = String.format("%s.%s(L:%d)", className.substring(className.lastIndexOf(".") + 1),
                element.getMethodName(), element.getLineNumber());
        // With an empty DEFAULT_TAG the tag gets no prefix.
        if (!TextUtils.isEmpty(DEFAULT_TAG)) {
            tag = DEFAULT_TAG + ":" + tag;
        }
        return tag;
    }

    public static int d(String message) {
        // Log priorities rise from VERBOSE 2 through DEBUG 3, INFO 4 and WARN 5 to ERROR 6, so
        // with the default INFO this returns -1 and only i, w and e reach Log.
        if (PRIORITY > Log.DEBUG) {
            return -1;
        }
        return Log.d(callerTag(), message);
    }

    public static int d(String message, Throwable tr) {
        if (PRIORITY > Log.DEBUG) {
            return -1;
        }
        return Log.d(callerTag(), message, tr);
    }

    public static int e(String message) {
        if (PRIORITY > Log.ERROR) {
            return -1;
        }
        return Log.e(callerTag(), message);
    }

    public static int e(String message, Throwable tr) {
        if (PRIORITY > Log.ERROR) {
            return -1;
        }
        return Log.e(callerTag(), message, tr);
    }

    public static int i(String message) {
        if (PRIORITY > Log.INFO) {
            return -1;
        }
        return Log.i(callerTag(), message);
    }

    public static int i(String message, Throwable tr) {
        if (PRIORITY > Log.INFO) {
            return -1;
        }
        return Log.i(callerTag(), message, tr);
    }

    public static int v(String message) {
        if (PRIORITY > Log.VERBOSE) {
            return -1;
        }
        return Log.v(callerTag(), message);
    }

    public static int v(String message, Throwable tr) {
        if (PRIORITY > Log.VERBOSE) {
            return -1;
        }
        return Log.v(callerTag(), message, tr);
    }

    public static int w(String message) {
        if (PRIORITY > Log.WARN) {
            return -1;
        }
        return Log.w(callerTag(), message);
    }

    public static int w(String message, Throwable tr) {
        if (PRIORITY > Log.WARN) {
            return -1;
        }
        return Log.w(callerTag(), message, tr);
    }

    public static int w(Throwable tr) {
        if (PRIORITY > Log.WARN) {
            return -1;
        }
        return Log.w(callerTag(), tr);
    }

}
