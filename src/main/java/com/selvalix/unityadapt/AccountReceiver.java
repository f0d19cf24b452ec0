package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the account app's reply to GetToken ("selvalix_account_receiver") on to the game: every
 * extra as one JSON object, sent as LoginResult.
 */
final class AccountReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		JSONObject json = new JSONObject();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					json.put(key, JSONObject.wrap(extras.get(key)));
				} catch (JSONException e) {
					Log.d("UnityAdaptAndroid", "AccountReceiver " + e);
				}
			}
		}
		Log.d("UnityAdaptAndroid", "AccountReceiver LoginResult: " + json);
		UnityPlayer.UnitySendMessage("SelvalixPayRoot", "LoginResult", json.toString());
	}
}
