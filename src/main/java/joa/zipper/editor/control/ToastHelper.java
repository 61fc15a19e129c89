/*
 * Shows toasts with a custom layout that the constructor inflates once. Every call reuses that one
 * view and text view, so a new message also replaces the text of a toast still on screen.
 * showRepeatedly shows a toast and then shows it again once a second from a background thread.
 */
package joa.zipper.editor.control;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import zipper.editor.R;
import joa.zipper.editor.util.Logger;

import me.drakeet.support.toast.ToastCompat;

public class ToastHelper implements View.OnClickListener {
	private Context context;
	private boolean stopped = false;

	public ToastHelper(Context context) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.skin_toast, null);
		messageView = (TextView) view.findViewById(R.id.toastMessageTv);
	}

	public void showMessage(int resourceId, boolean longDuration) {
		ToastCompat toast = ToastCompat.makeText(context, "", Toast.LENGTH_SHORT);
		toast.setGravity(87, 0, 0);
		if (longDuration) {
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
		}

		messageView.setText(context.getString(resourceId));
		toast.setView(view);
		toast.show();
	}

	public void showText(String text) {
		ToastCompat toast = ToastCompat.makeText(context, "", Toast.LENGTH_SHORT);
		toast.setGravity(87, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		messageView.setText(text);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Shows the toast immediately, then count more times; e.g. count 3 gives four shows over about
	 * three seconds. The loop also ends when stopped is true, and each call first resets stopped
	 * to false.
	 */
	public void showRepeatedly(final SpannableStringBuilder ssb, final int count) {
		final ToastCompat toast = ToastCompat.makeText(context, "", Toast.LENGTH_SHORT);
		toast.setGravity(87, 0, 0);
		messageView.setText(ssb);
		toast.setView(view);
		toast.show();

		stopped = false;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for(int i=0; i<count && !stopped; i++) {
						Thread.sleep(1000);
						toast.show();
					}
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		});

		thread.start();
	}

	private View view;

	private TextView messageView;

	@Override
	public void onClick(View v) {

	}
}
