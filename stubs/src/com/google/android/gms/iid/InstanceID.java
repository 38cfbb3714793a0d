// Stand-in for Google Play services' InstanceID API (push token): the token of this install
// is a random UUID made on the first call and kept in the app's private preferences.
package com.google.android.gms.iid;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class InstanceID {

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Both arguments are ignored, so every entity and scope gets one token.
	 */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
