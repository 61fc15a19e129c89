/*
 * Makes a held press click repeatedly. On touch down, repeatRunnable runs once to schedule itself
 * after initialDelay; each later run performs a click and reschedules after repeatPeriod until the
 * press ends. The touch listener returns false, so the view's normal touch handling still runs and
 * a short tap clicks as usual.
 */
package joa.zipper.editor.control.autorepeat;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 长按图片反复执行点击事件
 */
public class AutoRepeatImageView extends ImageView {
	private int initialDelay = 500;
	private int repeatPeriod = 50;

	/**
	 * Created without a looper argument, so it posts to the thread that built the view.
	 */
	private final Handler handler = new Handler();

	private Object lock = new Object();
	private final PerformClickRunnable clickAction;
	private AtomicBoolean pressed = new AtomicBoolean(false);

	public AutoRepeatImageView(Context context) {
		super(context);
		clickAction = new PerformClickRunnable(this);
		setupTouchListener();
	}

	/**
	 * A new delay or period takes effect the next time the runnable is scheduled.
	 */
	public void setInitialDelay(int delay) {
		initialDelay = delay;
	}

	public void setRepeatPeriod(int period) {
		repeatPeriod = period;
	}

	/**
	 * repeatStarted marks that the initial delay has been scheduled; repeatClicked marks that at
	 * least one repeated click has fired.
	 */
	private boolean repeatStarted;
	private boolean repeatClicked;

	private void setupTouchListener() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				final int action = motionEvent.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						repeatStarted = false;
						repeatClicked = false;
						pressed.set(true);
						handler.removeCallbacks(repeatRunnable);
						// With repeatStarted false, this run only schedules the first repeat; e.g.
						// with the defaults, a one-second hold clicks at about 500, 550, 600 ms
						// and so on, about eleven times.
						repeatRunnable.run();
						break;
					case MotionEvent.ACTION_UP:
						pressed.set(false);
						handler.removeCallbacks(repeatRunnable);
						// After repeated clicks the release goes on as a cancel, so it adds no click.
						if (repeatClicked) {
							motionEvent.setAction(MotionEvent.ACTION_CANCEL);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_POINTER_DOWN:
						// Pending runs are not removed here; the next one sees pressed false and
						// stops without rescheduling.
						pressed.set(false);
						break;
					default:
						break;
				}

				return false;
			}
		});
	}

	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (pressed.get()) {
				if (repeatStarted) {
					clickAction.run();
					repeatClicked = true;
					handler.postAtTime(this, SystemClock.uptimeMillis() + repeatPeriod);
				} else {
					handler.postAtTime(this, SystemClock.uptimeMillis() + initialDelay);
				}
				repeatStarted = true;
			}
		}
	};

	public AutoRepeatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clickAction = new PerformClickRunnable(this);
		setupTouchListener();
	}

	public AutoRepeatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clickAction = new PerformClickRunnable(this);
		setupTouchListener();
	}

	private class PerformClickRunnable implements Runnable {
		private final View view;

		public PerformClickRunnable(View view) {
			this.view = view;
		}

		@Override
		public void run() {
			synchronized (lock) {
				view.performClick();
			}
		}
	}
}
