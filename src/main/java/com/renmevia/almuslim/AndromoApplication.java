/*
 * Application subclass that installs multidex support as soon as the base context is attached. On
 * creation it stores the disabled RefWatcher, keeps the resources and application context in
 * static fields for getContext, and forces the preference, ad and settings singletons to
 * initialize.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources resources;
	private RefWatcher sharedInstance;

	static Context getContext()
	{
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.sharedInstance = RefWatcher.DISABLED;

		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		Preferences preferences = Preferences.Holder.INSTANCE;
		AdController.initialize();
		Settings2 settings = Settings2.Holder.INSTANCE;
	}
}
