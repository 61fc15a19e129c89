/*
 * AsyncTask base whose executeTask runs work on the shared thread pool when the platform supports
 * it. Any failure to start, such as running a task twice, is logged rather than thrown.
 */
package joa.zipper.editor.task;

import android.os.AsyncTask;
import android.os.Build;

import joa.zipper.editor.util.Logger;

public abstract class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	/**
	 * execute() 메소드를 background thread pool 에서 실행시켜 줍니다.
	 */
	public void executeTask(Params... values) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);
			} else {
				execute(values);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
