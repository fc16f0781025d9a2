package com.oblaro.inc.lagu.natal.popular;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one of them was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Receives the outcome of a FileDeleteTask. */
	public interface FileDeleteCallback {
		/** @param deleted true when every path given to the task was deleted */
		void onResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
