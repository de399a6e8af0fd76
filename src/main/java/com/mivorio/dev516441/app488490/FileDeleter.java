/*
 * Runs the deletes on the AsyncTask background thread and hands one combined result to the
 * callback in onPostExecute, on the main thread.
 */
package com.mivorio.dev516441.app488490;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every one of them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path counts as a failure only if delete fails and the file is still there. A path
			// that never existed therefore counts as deleted, and an empty path list gives true.
			if (!file.delete() && file.exists())
				deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onComplete(deleted);
	}
}
