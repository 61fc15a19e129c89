/*
 * Draws an image inline with text while holding the loaded Drawable only through a weak reference,
 * so it can be reclaimed and reloaded when next needed. Both getSize and draw get the image from
 * getCachedDrawable. getSize reports the drawable's right bound as the span width and copies the
 * paint's font metrics, so the line keeps the text's height. draw then shifts the image vertically
 * against those same text metrics.
 */
package joa.zipper.editor.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CachedImageSpan extends ImageSpan {
    /**
     * The garbage collector may clear this reference at any time, and the next getCachedDrawable
     * call then reloads the drawable.
     */
    private WeakReference<Drawable> cachedDrawable;

    /**
     * Construct by resource id
     *
     * @param context  Use to locate Drawable by id
     * @param resource Drawable id
     */
    public CachedImageSpan(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Returns the cached Drawable, or loads it with getDrawable()
     * and caches it in a weak reference.
     *
     * @return drawable
     */
    private Drawable getCachedDrawable() {
        // The field is read once into a local, so the null check and get() act on the same
        // reference.
        WeakReference<Drawable> wr = cachedDrawable;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        // Null either before the first load or after the weak reference was cleared; both cases
        // reload through getDrawable and cache the result again.
        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<Drawable>(d);
        }

        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        if (b != null) {
            canvas.save();

            int transY = b.getIntrinsicHeight();
            int descent =  paint.getFontMetricsInt().descent;
            int ascent =  paint.getFontMetricsInt().ascent;
            // Android's ascent is negative, so this centres the image's height against the text's
            // ascent-to-descent span. For example, a height of 60, a descent of 10 and an ascent
            // of -30 give (60 - 10 - 30) / 2 = 10.
            transY = (transY - descent + ascent) / 2;

            // Adds the gap between the line bottom and the drawable's bounds bottom; a line bottom
            // of 100 and a bounds bottom of 60 add 40.
            transY += (bottom - b.getBounds().bottom);

            // The save/restore pair keeps this translation from affecting anything drawn on the
            // canvas later.
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            // Using the text's metrics instead of the image height stops the span from making the
            // line taller.
            fm.ascent = paint.getFontMetricsInt().ascent;
            fm.descent = paint.getFontMetricsInt().descent;

            fm.top = paint.getFontMetricsInt().top;
            fm.bottom = paint.getFontMetricsInt().bottom;
        }

        // The width is the bounds' right edge, so a non-zero left offset in the bounds is counted
        // in the width.
        return rect.right;
    }

}
