/*
 * Draws a hue wheel around a swatch of the current color and turns touches into color changes.
 * onMeasure makes the view square and sets the swatch radius that both onDraw and onTouchEvent
 * use. Touching the ring maps the angle to a color along the colors array and reports it through
 * onColorChanged. A press that starts on the swatch and is released there reports onColorSelected.
 * The swatch color lives in centerPaint, which getColor and setColor read and write.
 */
package org.test.flashtest.pref.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import joa.zipper.editor.util.Logger;

public class ColorCircle extends View {

	private Paint centerPaint;
	/**
	 * True while a press that began on the swatch is in progress; inside tracks whether the finger
	 * is still over it.
	 */
	private boolean dragging;
	private boolean inside;
	private float radius;
	private Paint ringPaint;
	
	private ColorChangeListener listener;
	
	private int[] colors;
	
	public ColorCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public ColorCircle(Context context) {
		super(context);
		initPaints();
	}
	
	void initPaints() {
	    colors = new int[]{
	            Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN,
	            Color.YELLOW, Color.RED
	    };
	    // The sweep is centered on (0,0), which onDraw moves to the view center with translate.
	    // The array starts and ends with red, so the wheel has no seam at angle zero.
	    Shader s = new SweepGradient(0, 0, colors, null);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(s);
        ringPaint.setStyle(Paint.Style.STROKE);
        
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This width of 5 also sets the gap between swatch and ring and the width of the drag
        // outline.
        centerPaint.setStrokeWidth(5);
	}
	
	public int getColor() {
		return centerPaint.getColor();
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
	    int min = Math.min(getWidth(), getHeight());
		float centerRadius = min/2;
		float translationOffset = radius + centerPaint.getStrokeWidth()*2;
		canvas.translate(getWidth()/2, getHeight()/2);
		// With a 500 px square, radius is 100, centerRadius 250 and translationOffset 100 + 5*2 =
		// 110. The stroke is then 140 and the ring below is drawn at radius 180, covering 110 to
		// 250: from just outside the swatch to the edge.
		ringPaint.setStrokeWidth(centerRadius-translationOffset);
		
		canvas.drawCircle(0, 0, (centerRadius+translationOffset)/2, ringPaint);
		canvas.drawCircle(0, 0, radius, centerPaint);
		
		if (dragging) {
			int color = centerPaint.getColor();
			// During a drag an outline is drawn around the swatch: opaque while the finger is over
			// it, half transparent otherwise.
			centerPaint.setStyle(Paint.Style.STROKE);
			if (inside) {
				centerPaint.setAlpha(0xFF);
			} else {
				centerPaint.setAlpha(0x80);
			}
			canvas.drawCircle(0, 0, radius + centerPaint.getStrokeWidth(), centerPaint);

			// setAlpha changed the alpha of the paint color, so style and color are restored
			// before the swatch is next filled.
			centerPaint.setStyle(Paint.Style.FILL);
			centerPaint.setColor(color);
		}
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.min(width, height);
		// The swatch radius is a fifth of the side, e.g. 100 px for a 500 px view.
		radius = ((float)size) * 0.4f/2;
		
		setMeasuredDimension(size, size);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    try {
	        float dx = event.getX() - getWidth()/2;
	        float dy = event.getY() - getHeight()/2;
	        // Coordinates are taken relative to the center, matching the translated canvas in
	        // onDraw.
	        boolean inCircle = (PointF.length(dx, dy) <= radius);
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            // A press on the swatch starts a drag; any other press falls through to the move
	            // case and picks a color at once.
	            dragging = inCircle;
	            if (dragging) {
	                inside = true;
	                invalidate();
	                break;
	            }
	            // do not break
	        case MotionEvent.ACTION_MOVE:
	            if (dragging) {
	                if (inside != inCircle) {
	                    inside = inCircle;
	                    invalidate();
	                }
	            } else {
	                // In screen coordinates atan2 grows clockwise like the sweep gradient, and
	                // negative angles are shifted into 0..1. Touching straight below the center
	                // gives pi/2, fraction 0.25 and colorPos 1.5, between magenta and blue. Red is
	                // then 255 + round(-127.5) = 128, so the color is (128, 0, 255).
	                float angle = (float)Math.atan2(dy, dx);
	                float fraction = angle / (2 * (float) Math.PI);
	                if (fraction < 0) {
	                    fraction = fraction + 1;
	                }
	                int color = colorAt(colors, fraction);
	                centerPaint.setColor(color);
	                if (listener != null) listener.onColorChanged(this, color);
	                invalidate();
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	            // Releasing over the swatch confirms the color; releasing elsewhere just ends the
	            // drag.
	            if (dragging) {
	                if (inCircle && listener != null) listener.onColorSelected(this, centerPaint.getColor());
	                dragging = false;
	                invalidate();
	            }
	            break;
	        }
	    } catch (Exception ex) {
	        Logger.logException(ex);
	    }
		// Returning true for every event keeps the rest of the gesture's move and up events coming
		// to this view.
		return true;
	}
	
	private int interpolate(int from,int to,float fraction){
	    // Blends one channel linearly with rounding: from 255 to 0 at 0.5 gives 128.
	    fraction = fraction * (to - from);
	    return from + Math.round(fraction);
	}

	//Returns the color at the given position (0 to 1) along the color array,
	// interpolating between the two neighbouring colors
	private int colorAt(int[] colors,float fraction){
	    if(fraction <= 0)
	        return colors[0];
	    if(fraction >= 1)
	        return colors[colors.length - 1];
	    // fraction is below 1 here, so index+1 stays in bounds; e.g. 0.5 over 7 colors gives index
	    // 3, exactly CYAN.
	    float colorPos = fraction * (colors.length - 1);
	    int index = (int) colorPos;
	    fraction = colorPos - index;
	    int lower = colors[index];
	    int upper = colors[index+1];
	    int a = interpolate(Color.alpha(lower), Color.alpha(upper), fraction);
	    int r = interpolate(Color.red(lower), Color.red(upper), fraction);
	    int g = interpolate(Color.green(lower), Color.green(upper), fraction);
	    int b = interpolate(Color.blue(lower), Color.blue(upper), fraction);
	    return Color.argb(a,r,g,b);
	}
	
	public void setColor(int c) {
		// Only the swatch changes and no listener is called, so hosts can call this from their own
		// callbacks without looping.
		centerPaint.setColor(c);
		invalidate();
	}
	
	public void setOnColorChangedListener(ColorChangeListener listener) {
		this.listener = listener;
	}
}
