/*
 * Finds every match of a query in a text on a background thread and hands the match ranges to a
 * callback. The constructor builds the Pattern and at once starts a SearchTask. The task shows a
 * cancellable spinner, collects start/end pairs into the shared matches list, then dismisses the
 * spinner and delivers the list on the UI thread. A null or empty query, or a bad regex, starts no
 * task, so the callback is never called.
 */
package zipper.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import joa.zipper.editor.util.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexSearch {
	private Activity activity;
	private Pattern pattern;
	private String patternSource;
	private CharSequence input;
	
	private ArrayList<MatchRange>  matches = new ArrayList<MatchRange>();
	
	SearchCallback callback;

	public  RegexSearch(Activity activity, String query, CharSequence input, boolean useRegex, boolean ignoreCase, SearchCallback callback){
		this.patternSource = query;
		this.activity = activity;
		this.input = input;
		this.callback = callback;
						
		if(query != null && query.length() > 0)	{
			// When useRegex is false the query is escaped and matches literally. Only true
			// compiles it as a regex.
			if (!useRegex) {
				query = escapeRegex(query);
			}
			
			try {
				if (ignoreCase) {
					// The case-insensitive branch also sets MULTILINE, so ^ and $ match at line
					// breaks; the other branch compiles with no flags.
					pattern = Pattern.compile(query, Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				} else {
					pattern = Pattern.compile(query);
				}
				task = new SearchTask();
				task.start();
			}catch(PatternSyntaxException e) {
				Toast.makeText(activity, R.string.toast_syntax_error, Toast.LENGTH_LONG).show();
			}
		}	
	}

	/**
	 * Puts a backslash before each regex metacharacter, e.g. 1+1 (x) becomes 1\+1 \(x\), so the
	 * compiled pattern matches the text literally.
	 */
	public static String escapeRegex(String str) {
		StringBuilder b = new StringBuilder();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			if (".^$[]{}*+?|()\\".indexOf(c) >= 0) {
				b.append('\\');
			}
			b.append(c);
		}
		return b.toString();
	}
	
	/**
	 * One match: start is the first matched index and end is the index just past it, as Matcher
	 * reports them.
	 */
	public static class MatchRange {
		int start;
		int end;
	}
	
	class SearchTask extends AsyncTask<String, MatchRange, Boolean> {
		private boolean cancelRequested;
		private ProgressDialog progressDialog;
		private boolean outOfMemory = false;
		private String errorMessage = "";
		
		public SearchTask() {}
		
		private boolean isStopRequested() {
			return cancelRequested || isCancelled();
		}
		
		/**
		 * After a cancel, AsyncTask skips onPostExecute, so it is called here to still close the
		 * dialog and deliver the matches found so far.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onPostExecute(false);
		}
		
		@Override
		protected void onPreExecute() {
			if (activity.isFinishing())
				return;
			cancelRequested = false;
			progressDialog = new ProgressDialog(activity); 
			progressDialog.setTitle(R.string.spinner_message);
			progressDialog.setMessage(patternSource);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog does not interrupt the thread; the search loop sees
					// the flag after its next match.
					cancelRequested = true;
					cancel(false);
				}
			});
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... someText) {
			if (activity.isFinishing())
				return false;
			if (isStopRequested())
				return false;
			
			try {
				Matcher matcher = pattern.matcher(input);
				while (matcher.find()) {
					MatchRange range = new MatchRange();
					range.start = matcher.start();
					range.end = matcher.end(); 
					matches.add(range);
					if (isStopRequested())
						break;
				}
				
			} catch (OutOfMemoryError e) {
				// When memory runs out, the partial list is kept and true is still returned; the
				// toast comes after delivery.
				Logger.logException(e);
				outOfMemory = true;
				errorMessage = activity.getString(R.string.out_of_memory);
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (activity.isFinishing())
					return;
				
				progressDialog.dismiss();
				
				callback.onMatchesFound(matches);
				matches = null;
				
				if (!cancelRequested && !isCancelled()) {
					if (outOfMemory && !TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			} finally {
				activity = null;
				progressDialog = null;
			}
		}
		
		public void start() {
			// From Honeycomb on, execute() runs tasks one at a time, so the parallel pool is
			// chosen explicitly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
	            execute();
			}
		}
	}
	
	private SearchTask task;
	
	public static interface SearchCallback {
		public void onMatchesFound(ArrayList<MatchRange> matches);
		public void onSearchResult(Object matches);
	}
	
}
