package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SetRingtoneService makes a track the phone's ringtone, notification sound or alarm sound. It
 * copies the track (an asset from the playlist's folder, or a remote file) into the shared
 * Ringtones, Notifications or Alarms folder, enters the copy in the MediaStore and makes it the
 * default sound of that type. It broadcasts RINGTONE_SET when done, or ERROR with a message.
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
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			File file = copyToSoundFolder(item, folder, ringtoneType);
			Uri uri = addToMediaStore(file, item, ringtoneType);
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_RINGTONE_SET);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			sendBroadcast(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent i = new Intent();
			i.setAction(BROADCAST_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			i.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			sendBroadcast(i);
		}
	}
	
	/**
	 * Copies the track into the shared folder of the sound type and returns the copy. The copy takes
	 * the track's file name; an older file of that name is overwritten.
	 */
	private File copyToSoundFolder(AudioItem item, String folder, int ringtoneType) throws Exception
	{
		String directoryType;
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
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		directory.mkdirs();
		
		InputStream in;
		String fileName;
		if (item.isAsset())
		{
			// Asset tracks are stored under the playlist folder when one is set.
			String assetName = item.url;
			if ((folder != null) && (!"".equals(folder)))
			{
				assetName = folder + "/" + assetName;
			}
			fileName = new File(assetName).getName();
			in = getAssets().open(assetName);
		}
		else
		{
			fileName = Uri.parse(item.url).getLastPathSegment();
			in = new URL(item.url).openStream();
		}
		File file = new File(directory, fileName);
		try
		{
			OutputStream out = new FileOutputStream(file);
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
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return file;
	}
	
	/**
	 * Enters the file in the MediaStore as a sound of the given type, in place of any entry the
	 * same path already had, and returns its content Uri.
	 */
	private Uri addToMediaStore(File file, AudioItem item, int ringtoneType)
	{
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(contentUri, values);
		// Where the MediaStore takes no entry, the file itself is named.
		if (uri == null)
		{
			uri = Uri.fromFile(file);
		}
		return uri;
	}
}
