package com.belvelix;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch what the track-info dialog shows, so a screen can hold
 * and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
