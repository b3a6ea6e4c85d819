/*
 * Application subclass that installs MultiDex and keeps static handles to the app's resources and
 * context. Its onCreate turns leak watching off and forces the startup singletons to be created.
 */
package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
	private RefWatcher leakWatcher;

	/**
	 * These are static so code without a Context can reach them; both are null until onCreate
	 * runs.
	 */
	private static Resources appResources;
	private static Context appContext;

	public static Resources getAppResources()
	{
		return appResources;
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context context)
	{
		super.attachBaseContext(context);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		leakWatcher = RefWatcher.DISABLED;

		appResources = getResources();
		appContext = getApplicationContext();

		// Touch the shared instances so they are created at startup.
		StartupService firstService = StartupService.Holder.INSTANCE;
		StartupService secondService = StartupService.Holder.INSTANCE;
		StartupService thirdService = StartupService.Holder.INSTANCE;
		StartupService fourthService = StartupService.Holder.INSTANCE;
		// Runs after StartupService's holder is initialized and before StartupManager's holder is
		// first touched.
		StartupInitializer.init(this);
		StartupManager firstManager = StartupManager.Holder.INSTANCE;
		StartupManager secondManager = StartupManager.Holder.INSTANCE;
	}
}
