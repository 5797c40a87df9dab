/*
 * Publishes the application context and default SharedPreferences as static fields at process
 * start, so activities can read MyApplication.preferences directly.
 */
package com.prinetix.battery.power.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyApplication extends Application{
	public static Context context;
	public static SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
}
