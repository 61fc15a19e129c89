/*
 * Shows a message in a bottom sheet that closes after a delay or when tapped. showToast builds the
 * fragment through newInstance, which stores the text and delay in its arguments. onCreateView
 * inflates the layout. onViewCreated reads those arguments into the message view and the delay
 * field. onActivityCreated, which the fragment lifecycle runs after onViewCreated, then starts a
 * Timer with that delay, and onDestroyView cancels it.
 */
package joa.zipper.editor.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import zipper.editor.Main;
import zipper.editor.R;
import joa.zipper.editor.util.Logger;

public class ToastDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
	private static final String tag = ToastDialogFragment.class.getSimpleName();

	/**
	 * Any exception from building or showing the sheet is logged and swallowed, so the caller gets
	 * no sign that nothing was shown.
	 */
	public static void showToast(AppCompatActivity activity, CharSequence text, long dismissAfterTime) {
		try {
			ToastDialogFragment dialog = newInstance(text, dismissAfterTime);
			dialog.show(activity.getSupportFragmentManager(), tag);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	private TextView messageView;
	/**
	 * This default is used only when no arguments are set; with arguments, onViewCreated
	 * overwrites it and falls back to 0 ms if the key is absent.
	 */
	private long dismissAfterTime = 2000;
	public static ToastDialogFragment newInstance(CharSequence text, long dismissAfterTime) {
		ToastDialogFragment sheetDialogFragment = new ToastDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putCharSequence("text", text);
		bundle.putLong("dismiss_after_time", dismissAfterTime);
		sheetDialogFragment.setArguments(bundle);
		return sheetDialogFragment;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		messageView = (TextView) view.findViewById(R.id.toastMessageTv);
		view.setOnClickListener(this);

		if (getArguments() != null) {
			CharSequence text = getArguments().getCharSequence("text");
			dismissAfterTime = getArguments().getLong("dismiss_after_time", 0L);
			// A null or empty text leaves the layout's own text in the view.
			if (text != null && text.length() > 0) {
				messageView.setText(text);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.skin_toast_dialog, container, false);
		return rootView;
	}

	@Override
	public void onClick(View view) {
		dismissAllowingStateLoss();
	}

	private Timer timer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The timer is never set back to null, so it is scheduled at most once per instance.
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// dismiss on the UI thread once the delay has passed
					Main.getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								dismissAllowingStateLoss();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}, dismissAfterTime);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(timer != null) {
			timer.cancel();
		}
	}
}
