package com.melretec.ligaindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the screens' binds: Robolectric hands a bind's connection only the
 * binder it was given for that intent, so each service the screens bind is created and its binder
 * registered here.
 */
final class TestServices
{
	static AudioService audioService;
	static AudioCacheService cacheService;

	private TestServices()
	{
	}

	/** Creates AudioService and AudioCacheService and hands their binders to the screens' binds. */
	static void bindAll()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The binder is registered for this exact intent, so the screens must bind with the same
		// action and class.
		audioService = register(new Intent("com.melretec.ligaindonesia.audio.action.START", null, app, AudioService.class), AudioService.class);
		cacheService = register(new Intent(app, AudioCacheService.class), AudioCacheService.class);
	}

	private static <T extends Service> T register(Intent intent, Class<T> cls)
	{
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(cls, intent).create().get();
		// create() has run onCreate before the binder is asked for.
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
		return service;
	}

	/** Runs the main looper until it is idle, waiting a little for background work in between. */
	static void settle()
	{
		// 20 rounds of 20 ms give background threads about 400 ms to post results.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag and goes on settling.
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
