package com.mivorio.dev516441.app488490;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the UI thread and reports back on it. The screens keep the
 * running one, whichever kind it is, in one field, so the wait dialog's cancel and onDestroy can
 * stop it with cancel(true); a cancelled task calls nobody back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
