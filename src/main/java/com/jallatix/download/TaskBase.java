package com.jallatix.download;

import android.os.AsyncTask;

/** Base of the library's tasks: an AsyncTask whose parameters, progress and result are Objects. */
public abstract class TaskBase extends AsyncTask<Object, Object, Object>
{
}
