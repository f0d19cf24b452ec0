/*
 * Starts game analytics: init(Context, appkey, channel) initializes the game agent, then
 * configures it with the key, channel and the game scenario type.
 */
package com.selvalix.umengsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

public class UmengStatistical {

    public static void init(Context context, String appkey, String channel)
    {
        UMGameAgent.init(context);
        UMGameAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, appkey, channel, MobclickAgent.EScenarioType.E_UM_GAME));
        Log.i("UmengInit", "UmengInit");
    }

}
