package com.selvalix.unityadapt;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the native calls that the tests look at; the rest return 0 as Robolectric makes them.
 */
@Implements(CallbackAdapt.class)
public class ShadowCallbackAdapt {
    public static final List<String> calls = new ArrayList<>();
    /** What checkError answers; -1 is the library's unknown error. */
    public static int checkError = 0;

    @Implementation
    protected static int checkError() {
        return checkError;
    }

    @Implementation
    protected static int init() {
        calls.add("init");
        return 0;
    }

    @Implementation
    protected static int homeKeyDown() {
        calls.add("homeKeyDown");
        return 0;
    }

    @Implementation
    protected static int UpdateJAVANV21Buffer(byte[] data, int size) {
        calls.add("UpdateJAVANV21Buffer " + data.length);
        return 0;
    }
}
