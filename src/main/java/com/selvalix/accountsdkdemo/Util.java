/*
 * Demo display settings: getHeadImageOptions builds new circular xUtils ImageOptions for avatars
 * on every call.
 */
package com.selvalix.accountsdkdemo;

import org.xutils.image.ImageOptions;

/**
 * Demo 工具类
 */
public final class Util {

    /**
     * 头像的显示参数: 圆形
     */
    public static ImageOptions getHeadImageOptions() {
        return new ImageOptions.Builder()
                .setCircular(true)
                .build();
    }
}
