/*
 * Tests the content provider that serves the app's assets under a content URI whose path is the
 * asset's path. The name, size and bytes the resolver returns are compared with the asset read
 * straight from the AssetManager. It also checks the cursor and the error message given for an
 * asset that does not exist.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest
{
	private static final String BASE = "content://com.melretec.ligaindonesia.FileAssetProvider/";

	@Test
	public void servesAnAsset() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		// The URI path after the authority is the asset path, so the same string opens the asset
		// directly below.
		Uri uri = Uri.parse(BASE + "Audio203229/tone_a_440.wav");
		byte[] asset = read(app.getAssets().open("Audio203229/tone_a_440.wav"));

		try (Cursor cursor = resolver.query(uri, null, null, null, null))
		{
			cursor.moveToFirst();
			// DISPLAY_NAME is the last path segment only, without the folder.
			assertEquals("tone_a_440.wav", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(asset.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
		assertArrayEquals(asset, read(resolver.openInputStream(uri)));
		try (AssetFileDescriptor typed = resolver.openTypedAssetFileDescriptor(uri, "audio/*", null))
		{
			assertArrayEquals(asset, read(typed.createInputStream()));
		}
	}

	@Test
	public void refusesAMissingAsset()
	{
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Uri uri = Uri.parse(BASE + "Audio203229/missing.wav");

		// The size is unknown, so the cursor has no size column.
		try (Cursor cursor = resolver.query(uri, null, null, null, null))
		{
			// getColumnIndex gives -1 for an absent column, where getColumnIndexOrThrow would
			// throw.
			assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
		}
		try
		{
			resolver.openInputStream(uri);
			fail();
		}
		catch (FileNotFoundException e)
		{
			// The message is the unable_to_open_file string formatted with the full URI.
			assertEquals(app.getString(R.string.unable_to_open_file, uri), e.getMessage());
		}
	}

	private static byte[] read(InputStream in) throws IOException
	{
		// Closes the stream it is given, even when a read fails, so callers need not.
		try (InputStream stream = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1;)
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
