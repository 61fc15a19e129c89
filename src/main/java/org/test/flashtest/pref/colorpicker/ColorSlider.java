package org.test.flashtest.pref.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import joa.zipper.editor.util.Logger;

/**
 * Vertical gradient strip from startColor at the top to endColor at the bottom; touches report
 * only onColorChanged.
 */
public class ColorSlider extends View {
    
    private Paint paint;
	private int startColor;
	private int endColor;
	
	// sizes used when the parent does not impose an exact size
	public int defaultWidth;
	/**
	 * Both default to 0 and are never set in this class, so under AT_MOST or UNSPECIFIED the
	 * slider measures 0 unless a caller assigns them.
	 */
	public int defaultHeight;
	
	private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
 
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if(specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size
            result = Math.min(defaultWidth, specSize);
        } else {
            // The parent has not imposed any constraint on the child.
            result = defaultWidth;
        }        
        return result;
    }
 
    private int measureHeight(int measureSpec) {
        int result = 0;
 
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if(specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size
            result = Math.min(defaultHeight, specSize);
        } else {
            // The parent has not imposed any constraint on the child.
            result = defaultHeight;
        }
        return result;
    }
	
	public ColorSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public ColorSlider(Context context) {
		super(context);
		initPaints();
	}
	
	void initPaints() {
	    startColor = Color.WHITE;
        endColor = Color.BLACK;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
	    // Rebuilt on every draw so the gradient follows the current height and colors.
	    Shader s = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.CLAMP);
	    paint.setShader(s);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);//must be called!!!
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    try {
	        float x = event.getX();
	        float y = event.getY();
	        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	            // E.g. y 50 on a 200 px strip gives 0.25; touches above or below clamp to the end
	            // colors in blendColors.
	            float position = y / getHeight();
	            int color = blendColors(startColor, endColor, position);
	            if (listener != null) listener.onColorChanged(this, color);
	            invalidate();
	        }
	    } catch (Exception ex) {
	        Logger.logException(ex);
	    }
		// Always consumed, so MOVE events keep arriving after DOWN.
		return true;
	}

	private int lerp(int start, int end, float position) {
		return start + Math.round(position * (end - start));
	}
	
	/**
	 * Channel-wise blend: white to black at 0.25 gives 255 + round(-63.75) = 191 per channel.
	 */
	private int blendColors(int start, int end, float position) {
		if (position <= 0) return start;
		if (position >= 1) return end;
		
		int r = lerp(Color.red(start), Color.red(end), position);
		int g = lerp(Color.green(start), Color.green(end), position);
		int b = lerp(Color.blue(start), Color.blue(end), position);
		int a = lerp(Color.alpha(start), Color.alpha(end), position);
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Only redraws; the listener is not notified.
	 */
	public void setColors(int start, int end) {
		startColor = start;
		endColor = end;
		invalidate();
	}
	
	private ColorChangeListener listener;
	
	public void setOnColorChangedListener(ColorChangeListener listener) {
		this.listener = listener;
	}
}
