/*
 * Checks that UmengStatistical.init passes the app key and channel into Umeng's AnalyticsConfig
 * and selects vertical type 1, all read back for the application.
 */
package com.selvalix.umengsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.umeng.analytics.AnalyticsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengStatisticalTest {

    @Test
    public void initConfiguresUmengWithTheKeyAndChannel() {
        Application app = RuntimeEnvironment.getApplication();
        UmengStatistical.init(app, "5a1b2c3d4e5f", "tv_channel");
        assertEquals("5a1b2c3d4e5f", AnalyticsConfig.getAppkey(app));
        assertEquals("tv_channel", AnalyticsConfig.getChannel(app));
        // the game scenario
        assertEquals(1, AnalyticsConfig.getVerticalType(app));
    }
}
