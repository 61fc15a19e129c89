/*
 * Base for a touch slider whose value is a position from 0 to 1. Subclasses supply the background
 * bitmap, the indicator color for a position and a callback for user changes. onSizeChanged
 * records the size and rebuilds the border path and the bitmap. onTouchEvent turns drags into a
 * clamped position, and onDraw paints the checker, bitmap, border and a circular indicator at that
 * position. A view wider than tall is horizontal with 0 at the left; otherwise it is vertical with
 * 0 at the bottom.
 */
package joa.zipper.editor.control.alphavalue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zipper.editor.R;

import core.base.app.util.AppInstallUtils;

public abstract class SliderViewBase extends View {

	private final Path indicatorPath;
	private final Path borderPath;
	private final Paint indicatorPaint;
	private final Paint borderPaint;
	private final Paint checkerPaint;
	private final Rect bounds = new Rect();
	private Bitmap background;
	private int viewWidth;
	private int viewHeight;
	private float position;

	public SliderViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkerPaint = createCheckerPaint(context);
		borderPaint = createBorderPaint(context);
		// The indicator also uses the border's stroke style, so it is drawn as a ring, and
		// indicatorColor later sets its color.
		indicatorPaint = createBorderPaint(context);
		indicatorPath = createIndicatorPath(context);
		borderPath = new Path();
	}

	private boolean isHorizontal() {
		return viewWidth > viewHeight;
	}

	private void updateIndicatorColor() {
		indicatorPaint.setColor(indicatorColor(position));
	}

	protected void updateBitmap() {
		// Before the first size change there is nothing to size the bitmap to, so it stays
		// unbuilt.
		if (viewWidth > 0 && viewHeight > 0) {
			background = createBackground(viewWidth, viewHeight);
			updateIndicatorColor();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The checker fill under the bitmap shows through the bitmap's transparent parts.
		canvas.drawPath(borderPath, checkerPaint);
		canvas.drawBitmap(background, null, bounds, null);
		canvas.drawPath(borderPath, borderPaint);

		canvas.save();
		if (isHorizontal()) {
			canvas.translate(position * viewWidth, viewHeight/2);
		} else {
			canvas.translate(viewWidth/2, (1 - position) * viewHeight);
		}
		canvas.drawPath(indicatorPath, indicatorPaint);
		canvas.restore();
	}

	protected abstract int indicatorColor(float position);

	protected abstract Bitmap createBackground(int width, int height);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;

		bounds.set(0, 0, w, h);
		// Insetting by half the stroke width keeps the whole border stroke inside the view; e.g. a
		// 3 px stroke is inset 1.5 px.
		float borderInnerSize = borderPaint.getStrokeWidth() / 2;
		borderPath.reset();
		borderPath.addRect(new RectF(borderInnerSize, borderInnerSize,
				w - borderInnerSize, h - borderInnerSize), Path.Direction.CW);

		updateBitmap();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				position = fractionFromTouch(ev.getX(), ev.getY());
				updateIndicatorColor();
				onValueChanged(position);
				invalidate();
				// Stops a scrolling parent from taking over the drag, and returning true keeps the
				// move events coming.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
		}
		return super.onTouchEvent(ev);
	}

	protected abstract void onValueChanged(float value);

	/**
	 * Does not redraw, so callers must invalidate, as AlphaView does.
	 */
	protected void setPos(float pos) {
		position = pos;
		updateIndicatorColor();
	}

	private Paint createCheckerPaint(Context context) {
		final Paint checkerPaint = new Paint();
		Bitmap checkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checker_background);
		checkerPaint.setShader(new BitmapShader(checkerBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		checkerPaint.setStrokeWidth((int) AppInstallUtils.dpToPx(context, 1.5f));
		checkerPaint.setStyle(Paint.Style.FILL);
		checkerPaint.setAntiAlias(true);
		return checkerPaint;
	}


	public Paint createBorderPaint(Context context) {
		final Paint borderPaint = new Paint();
		borderPaint.setColor(0xff808080);
		borderPaint.setStrokeWidth((int) AppInstallUtils.dpToPx(context, 1.5f));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		return borderPaint;
	}

	private Path createIndicatorPath(Context context) {
		final Path indicatorPath = new Path();
		indicatorPath.addCircle(0, 0, AppInstallUtils.dpToPx(context, 7), Path.Direction.CW);
		return indicatorPath;
	}

	private float fractionFromTouch(float x, float y) {
		// E.g. in a vertical slider of height 200, y 50 gives 1 - 0.25 = 0.75, and touches past
		// either end clamp to 0 or 1.
		return Math.max(0f, Math.min(1f, isHorizontal() ? x / viewWidth : 1 - (y / viewHeight)));
	}
}
