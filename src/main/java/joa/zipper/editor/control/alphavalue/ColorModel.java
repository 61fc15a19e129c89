/*
 * Holds a color as hue, saturation and value plus a separate alpha, and tells each registered
 * listener of a change except the one that made it.
 */
package joa.zipper.editor.control.alphavalue;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorModel {
	private final float[] hsv = {0f, 0f, 0f};
	private int alpha;
	private final List<ColorListener> listeners = new ArrayList<ColorListener>();

	public ColorModel(int color) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
	}

	public int getAlpha() {
		return alpha;
	}

	public int toColor() {
		return Color.HSVToColor(alpha, hsv);
}

	public float getLuminance() {
		return luminanceForValue(hsv[2]);
	}

	public float luminanceForValue(float value) {
		// The three-element HSVToColor gives an opaque color, so alpha never affects luminance;
		// pure white yields 1.0 and pure green 0.7152.
		final int tempColor = Color.HSVToColor(new float[] {hsv[0], hsv[1], value});
		return (0.2126f * Color.red(tempColor) + 0.7152f * Color.green(tempColor) + 0.0722f * Color.blue(tempColor)) / 255f;
	}

	public void setColor(int color, ColorListener caller) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		notifyListeners(caller);
	}

	private void notifyListeners(ColorListener caller) {
		// A null caller notifies every listener, and a listener added twice is notified twice.
		for (ColorListener listener : listeners) {
			if (listener != caller) {
				listener.onColorChanged(this);
			}
		}
	}

	public void addListener(ColorListener listener) {
		listeners.add(listener);
	}

	public void setAlpha(int newAlpha, ColorListener caller) {
		alpha = newAlpha;
		notifyListeners(caller);
	}
}
