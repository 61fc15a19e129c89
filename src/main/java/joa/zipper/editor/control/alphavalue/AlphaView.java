/*
 * A slider that sets the alpha of a shared ColorModel and draws the model's color as a gradient
 * from transparent to opaque.
 */
package joa.zipper.editor.control.alphavalue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

public class AlphaView extends SliderViewBase implements ColorListener {

	public AlphaView(Context context) {
		this(context, null);
	}

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ColorModel colorModel = new ColorModel(0);

	@Override
	protected void onValueChanged(float position) {
		// The cast truncates; e.g. position 0.5 gives alpha 127. Passing this as caller keeps the
		// model from calling back into this view.
		colorModel.setAlpha((int) (255*position), this);
	}

	@Override
	protected int indicatorColor(float position) {
		// l goes linearly from 1 at position 0 to the color's luminance at position 1; e.g.
		// luminance 0.2 at position 0.5 gives 0.6, so the indicator is black.
		final float l = position * (colorModel.getLuminance() - 1) + 1;
		return l > 0.5 ? Color.BLACK : Color.WHITE;
	}

	@Override
	protected Bitmap createBackground(int viewWidth, int viewHeight) {
		final boolean horisontal = viewWidth > viewHeight;

		final int size = Math.max(viewWidth, viewHeight);
		final int rgb = colorModel.toColor() & 0x00FFFFFF;
		final int[] colors = new int[size];
		for (int i=0; i < size; i++) {
			// Vertical bitmaps run from opaque at the top to nearly transparent at the bottom,
			// which matches the slider's top-is-1 mapping.
			final float pos = horisontal ? (float) i / size : 1 - (float) i / size;
			colors[i] = rgb | ((int) (255*pos) << 24);
		}
		return Bitmap.createBitmap(colors, horisontal ? size : 1, horisontal ? 1 : size, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void onColorChanged(ColorModel model) {
		setPos((float) model.getAlpha() / 255);
		updateBitmap();
		invalidate();
	}

	public void setColorModel(ColorModel colorModel) {
		this.colorModel = colorModel;
		colorModel.addListener(this);
	}
}
