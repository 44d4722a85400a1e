package com.lorviDor;

import android.os.AsyncTask;

/**
 * Base of the track info lookups behind the "getting track info" progress dialog: a screen keeps
 * the running one in a field of this type and cancels it through that field.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
