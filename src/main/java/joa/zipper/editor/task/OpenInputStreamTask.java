/*
 * Copies the content behind a Uri into a file in the public Downloads directory on a background
 * thread, then passes that file to the callback on the UI thread. The activity and callback are
 * held weakly, so the task does not keep them alive. onPostExecute delivers only when no cancel
 * was requested, the activity is still present and not finishing, and the file is non-empty.
 * Afterwards it sets cancelRequested and clears both references.
 */
package joa.zipper.editor.task;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import android.text.TextUtils;
import joa.zipper.editor.callback.ResultCallback;

import lib.browser.core.util.FileInfoLoader;
import lib.base.app.util.NumberUtils;
import joa.zipper.editor.util.Logger;

public class OpenInputStreamTask extends CommonTask<Void, Void, Void> {
	
	private WeakReference<Activity> activityRef;
	private WeakReference<ResultCallback<File>> callbackRef;
	private Uri uri;
	private String fileName;
	private File downloadedFile;
	
	/**
	 * Set by cancelDownload and after delivery, and checked together with the AsyncTask cancel
	 * flag.
	 */
	private boolean cancelRequested = false;

	
	public OpenInputStreamTask(Activity activity, Uri uri, String fileName, ResultCallback<File> callback) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.uri = uri;
		this.fileName = fileName;
		this.callbackRef = new WeakReference<ResultCallback<File>>(callback);
	}
	
	
	private boolean shouldStop() {
		return (cancelRequested || isCancelled());
	}
	
	
	/**
	 * Keeps only the text after the last '/', so "a/b/c.txt" gives "c.txt" and "dir/" gives "",
	 * which callers treat as empty; "." and ".." give null.
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		if (base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}
	


	@Override
    protected Void doInBackground(Void... inputs) {
		InputStream in = null;
		FileOutputStream out = null;
		boolean copied = false;
		try {
			if (shouldStop() || activityRef.get() == null) {
				return null;
			}
			
			in = activityRef.get().getContentResolver().openInputStream(uri);

			if (in != null) {
				// The name is taken from the given fileName, then from the Uri's last segment, and
				// finally from "temp__" plus the current millis. An extension is added only when
				// it is present and shorter than 6 characters, so "pdf" is kept but "backup1" is
				// dropped.
				String originalName = toFileName(fileName);
				if (TextUtils.isEmpty(originalName)) {
					originalName = toFileName(uri.getLastPathSegment());	
					if (TextUtils.isEmpty(originalName)) {
						String ext = FileInfoLoader.getExtension(uri.toString());
						originalName = "temp__" + System.currentTimeMillis(); 
						if (NumberUtils.isNotEmpty(ext)) {
							if (ext.length() < 6) {
								originalName += "." + ext;
							}
						}
					}
				}
				File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				originalName = FileInfoLoader.getUniqueFileName(originalName, saveDir);
				downloadedFile = new File(saveDir, originalName);


				long totalBytesRead = 0;
				int bytesRead = 0;
				byte[] buffer = new byte[16 * 1024];				

				out = new FileOutputStream(downloadedFile);
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;
					// stop copying once more than 20MB has been written; the cut copy is deleted below
					if (shouldStop() || totalBytesRead > 20971520L) {
						break;
					}
				}
				// Only a loop that ends by reaching end of stream counts as copied. A 25MB source
				// stops after the chunk that takes the total past 20971520 bytes (20 × 1024 ×
				// 1024), leaving copied false.
				copied = (bytesRead == -1);
			}

			// The finally block below still runs after this return, so the streams are closed and
			// any partial file is removed.
			return null;

		} catch (Throwable e) {
			Logger.logException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.logException(e);
                }
            }
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logException(e);
                }
			}
			// A copy cut short (past 20MB, cancelled or failed) is deleted, so no part is delivered.
			if (!copied && downloadedFile != null) {
				downloadedFile.delete();
			}
		}
        return null;
    }
	

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    

    @Override
    protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (!shouldStop() && activityRef.get() != null && !activityRef.get().isFinishing()
					&& downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0 && callbackRef.get() != null) {
				callbackRef.get().onResult(downloadedFile);
			}
		} finally {
			// Runs even if the callback throws, so the references are always released and later
			// checks see the task as stopped.
			cancelRequested = true;
			activityRef.clear();
			callbackRef.clear();
		}
    }
    
    

    public void cancelDownload() {
    	// Repeated calls do nothing. cancel(false) does not interrupt a read in progress; the copy
    	// loop notices the cancel after its current chunk.
    	if (!cancelRequested) {
    		cancelRequested = true;
        	cancel(false);
    	}
    }
    
}
