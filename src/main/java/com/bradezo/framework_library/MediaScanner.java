package com.bradezo.framework_library;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Hands a newly written file to the media scanner, so that gallery apps list it.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	private final File file;

	public MediaScanner(Context context, File file)
	{
		this.file = file;
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, this);
	}

	@Override
	public void onMediaScannerConnected()
	{
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		android.util.Log.d("MediaScanner", "scanned " + file + " as " + uri);
	}
}
