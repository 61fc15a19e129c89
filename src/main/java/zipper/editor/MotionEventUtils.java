/*
 * Static pass-throughs that read a MotionEvent's input source and a chosen axis value.
 */
package zipper.editor;

import android.view.MotionEvent;

public class MotionEventUtils {
	public static int getEventSource(MotionEvent event) {
		return event.getSource();
	}

	public static float getEventAxisValue(MotionEvent event, int axis) {
		return event.getAxisValue(axis);
	}
}
