package com.cymevo.DangdutGasentraPajampanganOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells its listener on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteListener {
		void onDeleteFinished(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onDeleteFinished(result);
	}
}
