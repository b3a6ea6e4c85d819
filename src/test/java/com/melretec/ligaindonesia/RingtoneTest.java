/*
 * Drives the row menus of the audio screens under Robolectric and checks which file becomes the
 * default notification or alarm sound, or that nothing is set. setUp points the public folders
 * into mounted external storage, grants the storage permission and binds the services before any
 * screen is built. A test then long-presses a row, picks a menu entry with choose, runs the
 * SetRingtoneService request the screen started, and reads the new default back through
 * RingtoneManager and the MediaStore. tearDown clears the static playlist on Audio203231's manager
 * and stops the local server, since both outlive a single test.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A row's menu makes its track the ringtone, notification or alarm sound, asking for the storage
 * permission first where needed.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Granted in setUp and denied only by the permission test, which later grants it again.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private Application app;
	/**
	 * Set only by the remote-file test; tearDown checks it for null because the other tests never
	 * start a server.
	 */
	private HttpServer server;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// On a device the public folders lie in the external storage that the MediaStore writes to.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Stays mounted unless a test flips it. The no-storage test does so only after its screen
		// is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		// Runs before any screen is built, so the screens' service binds get a binder.
		TestServices.bindAll();
	}

	@After
	public void tearDown()
	{
		// The manager's playlist is static and would otherwise carry over into the next test's
		// Audio203231 screen.
		Audio203231_PlaylistManager.setCurrentPlaylist(null);
		if (server != null)
		{
			server.stop(0);
		}
	}

	@Test
	public void notificationSoundFromTheRowMenu() throws Exception
	{
		// Both screens are tested on row 0, but each ships a different asset, so the expected
		// bytes are chosen per class when compared.
		for (Class<? extends Activity> cls : new Class[] { Audio203229.class, Audio203230.class })
		{
			Activity screen = Robolectric.buildActivity(cls).setup().get();
			// Lets main-looper work and background work finish before the row is pressed.
			TestServices.settle();
			choose(screen, 0, R.string.audio_context_menu_notification_sound);
			// The screen only starts the service. This runs the request on the test thread, so the
			// file exists once the call returns.
			runRingtoneService();

			File sound = defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
			assertArrayEquals(readAsset(cls.getSimpleName() + "/" + (cls == Audio203229.class ? "tone_a_440.wav" : "tone_d_294.wav")), Files.readAllBytes(sound.toPath()));
		}
	}

	@Test
	public void liveStreamIsRefusedRemoteFileIsCopied() throws Exception
	{
		byte[] tone = readAsset("Audio203229/tone_c_523.wav");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /sounds/tone.wav answers 200 with the tone bytes. Any other path gets 404, with a
		// length of -1 meaning no body, which is what the gone.wav row gets.
		server.createContext("/", exchange ->
		{
			boolean found = exchange.getRequestURI().getPath().equals("/sounds/tone.wav");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
			if (found)
			{
				exchange.getResponseBody().write(tone);
			}
			// Closing the exchange in both branches ends the response, so the client is not left
			// waiting.
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Audio203231 screen = Robolectric.buildActivity(Audio203231.class).setup().get();
		TestServices.settle();
		// The list the screen's playlist manager hands over.
		Audio203231_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio203231/remote", "Remote")
				.addTracks(new String[] { base + "/sounds/tone.wav", base + "/live", base + "/sounds/gone.wav" },
						new String[] { "Tone", "Live", "Gone" }, new String[] { "", "", "" }, new String[] { "url", "stream", "url" })
				.build());
		// Announces the replaced list with the same action and category the manager uses, so the
		// screen shows the three rows before they are pressed.
		app.sendBroadcast(new Intent("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
		TestServices.settle();

		// Row 1 has type stream. It is refused with a toast naming the alarm sound, and no service
		// is started.
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(nextRingtoneService());

		// Row 0 is a remote file. The service downloads it into the public Alarms folder, which
		// the byte comparison and the RINGTONE_SET broadcast confirm.
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		runRingtoneService();
		File sound = defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		assertArrayEquals(tone, Files.readAllBytes(sound.toPath()));
		assertTrue(broadcastSent("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET"));

		// A remote file that cannot be read leaves the alarm sound as it was and reports an error.
		choose(screen, 2, R.string.audio_context_menu_alarm_sound);
		// Row 2 gets the server's 404.
		runRingtoneService();
		// The comparison is of File paths, so it shows that the default still points at the file
		// copied for row 0.
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
		assertTrue(broadcastSent("com.melretec.ligaindonesia.SetRingtoneService.ERROR"));
	}

	@Test
	public void withoutExternalStorageNothingIsSet() throws Exception
	{
		Audio203229 screen = Robolectric.buildActivity(Audio203229.class).setup().get();
		TestServices.settle();
		// The state changes only after the screen is built and bound, so only the attempt to set
		// the sound sees the storage as missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// The refusal happens in the screen, before any service is started.
		assertNull(nextRingtoneService());
	}

	@Test
	public void ringtoneOnlyOnPhones() throws Exception
	{
		Audio203229 screen = Robolectric.buildActivity(Audio203229.class).setup().get();
		TestServices.settle();
		assertTrue(menuItemIndex(screen, 0, R.string.audio_context_menu_ringtone) >= 0);
		// Each call to menuItemIndex long-presses again and builds a new menu. The second menu is
		// built with the phone type set to NONE, and the ringtone entry is missing from it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, menuItemIndex(screen, 0, R.string.audio_context_menu_ringtone));
	}

	@Test
	public void missingPermissionsAreAskedForThenTheSoundIsSet() throws Exception
	{
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Errored app ops for WRITE_SETTINGS make Settings.System.canWrite return false, which the
		// assertion below confirms.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(STORAGE);
		Audio203229 screen = Robolectric.buildActivity(Audio203229.class).setup().get();
		TestServices.settle();
		assertFalse(Settings.System.canWrite(screen));

		// Without the write-settings right, the first thing the user sees is an explaining dialog,
		// not the system screen.
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServices.settle();
		// The positive button starts the system's write-settings screen for this package only, as
		// the package: data URI shows.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		// Back from the system screen with the right granted, the storage permission is asked for.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result code is CANCELED, yet the flow goes on. What it acts on is the right now
		// allowed in app ops, and next it asks for storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// No sound is set while the storage permission is still pending.
		assertNull(nextRingtoneService());

		shadowOf(app).grantPermissions(STORAGE);
		// Stands in for the user granting the request. The screen then starts the service that the
		// next line runs.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		runRingtoneService();
		assertArrayEquals(readAsset("Audio203229/tone_c_523.wav"), Files.readAllBytes(defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS).toPath()));
	}

	/** Long-presses the row and picks the menu entry with the given text, as a user does. */
	private void choose(Activity screen, int row, int textId)
	{
		// menuItemIndex has just opened the menu, so the latest dialog is that menu.
		int index = menuItemIndex(screen, row, textId);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
		TestServices.settle();
	}

	/** Opens the row's context menu and gives the place of the entry with the given text, or -1. */
	private int menuItemIndex(Activity screen, int row, int textId)
	{
		// The rows are children of the recycler's first child, not of the recycler itself.
		RecyclerView list = screen.findViewById(R.id.recycler);
		((ViewGroup) list.getChildAt(0)).getChildAt(row).performLongClick();
		TestServices.settle();
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			// The entry is matched by its shown text, so the test follows the string resources,
			// not a fixed position.
			if (items.getItem(i).toString().equals(app.getString(textId)))
			{
				return i;
			}
		}
		return -1;
	}

	private Intent nextRingtoneService()
	{
		Intent intent;
		// Each call takes the next intent off the queue of started services, so other services are
		// skipped. An intent returned once is gone, and later calls see only newer starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
			{
				return intent;
			}
		}
		return null;
	}

	/** Runs the SetRingtoneService request the screen started, as the system does. */
	private void runRingtoneService()
	{
		Intent intent = nextRingtoneService();
		// The service is created with the request's intent, and onHandleIntent is called directly
		// rather than waiting for a worker thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The file that the default sound of the type names, checked to lie in the given shared folder. */
	private File defaultSound(int type, String folder)
	{
		// The default URI for the type points into the MediaStore, and its DATA column gives the
		// file path. The parent check ties the file to the expected public folder.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
		{
			cursor.moveToFirst();
			File file = new File(cursor.getString(0));
			assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
			return file;
		}
	}

	private boolean broadcastSent(String action)
	{
		// Looks at every broadcast sent since the test began, so an earlier send still counts.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	private byte[] readAsset(String name) throws Exception
	{
		try (InputStream in = app.getAssets().open(name))
		{
			// Reads the whole asset into memory for a byte-for-byte comparison with the installed
			// file.
			return in.readAllBytes();
		}
	}
}
