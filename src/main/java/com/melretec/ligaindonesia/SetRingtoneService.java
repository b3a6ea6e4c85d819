package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SetRingtoneService makes a track the phone's ringtone, notification sound or alarm sound. It
 * copies the track (an asset from the playlist's folder, or a remote file) through the MediaStore
 * into the shared Ringtones, Notifications or Alarms folder and makes the copy the default sound of
 * that type. It broadcasts RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.melretec.ligaindonesia.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.melretec.ligaindonesia.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_TYPE";
	
	private static final String BROADCAST_RINGTONE_SET = "com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.melretec.ligaindonesia.SetRingtoneService.ERROR";
	
	private static final String EXTRA_ERROR_MESSAGE = "com.melretec.ligaindonesia.extra.ERROR_MESSAGE";
	
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type is treated as a ringtone.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the package limits both broadcasts to this app.
		i.setPackage(getPackageName());
		try
		{
			Uri uri = copyToSoundFolder(item, folder, ringtoneType);
			// The default is set only after the copy has been written, so a failed copy leaves the
			// old sound in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			i.setAction(BROADCAST_RINGTONE_SET);
		}
		catch (Exception e)
		{
			// Every failure, from the copy or from setting the default, ends as an ERROR broadcast
			// carrying the exception's text.
			e.printStackTrace();
			i.setAction(BROADCAST_ERROR);
			i.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		sendBroadcast(i);
	}
	
	/**
	 * Enters the track in the MediaStore as a sound of the given type, in the shared folder of that
	 * type, copies the track into it and returns its content Uri. The copy takes the track's file
	 * name (the MediaStore makes it unique in the folder).
	 */
	private Uri copyToSoundFolder(AudioItem item, String folder, int ringtoneType) throws Exception
	{
		String directoryType;
		// Any type other than notification or alarm is filed under Ringtones.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryType = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryType = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directoryType = Environment.DIRECTORY_RINGTONES;
				break;
		}
		
		InputStream in;
		String fileName;
		if (item.isAsset())
		{
			String assetName = Playlist.assetName(folder, item.url);
			// Only the last path component of the asset name is kept as the file name.
			fileName = new File(assetName).getName();
			in = getAssets().open(assetName);
		}
		else
		{
			fileName = Uri.parse(item.url).getLastPathSegment();
			in = new URL(item.url).openStream();
		}
		// From here on, the input stream is closed whatever happens.
		try
		{
			File file = new File(Environment.getExternalStoragePublicDirectory(directoryType), fileName);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file name's extension. When none is known, the
			// column is left out.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
			if (mimeType != null)
			{
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}
			// Only the given type's flag is true. A type other than the three sets none, though
			// the file still goes to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			// From Android 10 the MediaStore places the file itself; before, the entry names it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
			}
			else
			{
				// Before Android 10 the entry only records the path, so the folder must already
				// exist. The result of mkdirs is not checked.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
			}
			
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			
			// "wt" truncates anything already at the Uri before writing.
			OutputStream out = resolver.openOutputStream(uri, "wt");
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				// Closing the output stream finishes the copy; it is closed before the input
				// stream.
				out.close();
			}
			return uri;
		}
		finally
		{
			in.close();
		}
	}
}
