package com.melretec.ligaindonesia;

import android.os.AsyncTask;

/**
 * TrackInfoLoader is the common type of the background tasks that look up the information of a
 * track (MetadataTask, AssetInfoTask, RemoteInfoTask). The screens keep the running task in a
 * field of this type, start it with execute(...) and stop it with cancel(true).
 * 
 * Its parameters are plain Objects, so execute() takes what each task reads: a URL (String) for
 * MetadataTask and RemoteInfoTask, an AssetFileDescriptor for AssetInfoTask. Each task reads only
 * its first parameter, and tells its listener the result on the main thread; a cancelled task
 * tells nothing.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, Object>
{
}
