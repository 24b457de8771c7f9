/*
 * Holds app-wide settings in static fields. initSettingsListener reloads them from the default
 * preferences file, and when sound is off it stops MainScreen's player if that player is playing.
 */
package com.obnevo.chgkd;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	public static boolean USE_QUIZ_QUESTION = false;
	public static boolean USE_SOUND = true;
	public static int TYPE_SPEED = 50;
	
	public static void initSettingsListener(Context context) {
		/* init settings */
		SharedPreferences csp = context.getSharedPreferences(
				context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		USE_QUIZ_QUESTION = csp.getBoolean("USE_QUIZ_QUESTION", false);
		USE_SOUND = csp.getBoolean("USE_SOUND", true);
		// The speed is stored as a string, so a non-numeric value throws here.
		TYPE_SPEED = Integer.parseInt(csp.getString("TYPE_SPEED", "50"));
		
		try {
			if (!USE_SOUND && MainScreen.mp != null && MainScreen.mp.isPlaying()) {
				MainScreen.mp.stop();
			}
		}catch(Exception e) {}
	}
}
