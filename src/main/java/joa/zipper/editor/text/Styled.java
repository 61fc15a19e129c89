/*
 * Measures and draws runs of styled text, keeping a shared table of per-character advance widths
 * so repeated measuring can skip the paint. drawText and measureText check the range, then
 * drawSpannedRuns splits the text at span boundaries and hands each run to drawRun. drawRun
 * applies the run's spans to a work paint and then either draws and measures the run or hands it
 * to a ReplacementSpan. Runs without metric-affecting spans are measured by manualMeasureText,
 * which reads and fills charWidthCache; getTextWidths(char[]) fills the same cache. All scratch
 * arrays are static and shared by every call.
 */
package joa.zipper.editor.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import joa.zipper.editor.text.style.MetricAffectingSpan;
import joa.zipper.editor.text.style.ReplacementSpan;

public class Styled {
	/**
	 * One slot per char value, 65536 in all, and -1 marks a char not yet measured. Widths are
	 * stored without the paint that produced them, so a cached value holds whatever the first
	 * measuring paint gave until clearCharWidthArray resets it.
	 */
	static float charWidthCache[] = new float[65536];
	/**
	 * Scratch batch for manualMeasureText: up to 20 unmeasured chars are collected and measured in
	 * one paint call, and chunkWidths receives their widths at the same indexes.
	 */
	static char chunkChars[] = new char[20];
	static float chunkWidths[] = new float[20];
	/**
	 * Scratch batch of 100 chars and their widths, used the same way by getTextWidths(char[]).
	 */
	static char bufferChars[] = new char[100];
	static float bufferWidths[] = new float[100];

	static{
		// Starts every entry at the unmeasured marker, so the first lookup of each char goes to
		// the paint.
		for(int index = 0; index < charWidthCache.length; index++){
			charWidthCache[index] = -1;
		}
	}

	/**
	 * Resets every cached width to -1, which forces the next measure of each char to ask the paint
	 * again.
	 */
	public static void clearCharWidthArray(){

		for(int index = 0; index < charWidthCache.length; index++){
			charWidthCache[index] = -1;
		}
	}

    /**
     * Draws or measures one run [start, end) that carries a single set of spans and returns its
     * advance; with a null canvas it only measures. Other spans are applied to workPaint in order,
     * so later spans override earlier ones. The last ReplacementSpan found takes over sizing and
     * drawing.
     */
    private static float drawRun(Canvas c, Spanned text,
        			 int start, int end,
        			 int dir, boolean rtl, float x, int top, int y, int bottom,
        			 Paint.FontMetricsInt fmi,
        			 TextPaint originalPaint,
        			 TextPaint workPaint, boolean needWidth) {

        CharacterStyle[] spans = text.getSpans(start, end, CharacterStyle.class);
        ReplacementSpan replacement = null;
        // A run with a metric-affecting span is measured by its own paint, so the shared cache keeps
        // only widths of the plain paint.
        boolean metricAffecting = false;

        // Cleared on the source paint before the copy, so a background or shift left from a
        // previous run cannot carry into workPaint; spans then set these values afresh.
        originalPaint.bgColor = 0;
        originalPaint.baselineShift = 0;
			
        workPaint.set(originalPaint);
        if (spans.length > 0) {
            for (int i = 0; i < spans.length; i++) {
                CharacterStyle span = spans[i];
                if (span instanceof ReplacementSpan) {
                    replacement = (ReplacementSpan)span;
                } else {
                    span.updateDrawState(workPaint);
                    metricAffecting |= span instanceof MetricAffectingSpan;
                }
            }
        }

        if (replacement == null) {

            if (fmi != null) {
                // Reports this run's metrics through fmi, so drawSpannedRuns can merge them across
                // runs.
                workPaint.getFontMetricsInt(fmi);
            }
				
            float totalAdvance = 0;
            if (c != null) {
                // A background needs the width first to size its rectangle, so the text is
                // measured here and needWidth is cleared to skip a second measure below.
                if (workPaint.bgColor != 0) {
                    int previousColor = workPaint.getColor();
                    Paint.Style previousStyle = workPaint.getStyle();

                    workPaint.setColor(workPaint.bgColor);
                    workPaint.setStyle(Paint.Style.FILL);

                    totalAdvance = metricAffecting ? workPaint.measureText(text, start, end) : manualMeasureText(workPaint, text, start, end);

                    c.drawRect(x, top, x + totalAdvance, bottom, workPaint);
						
                    // Restores colour and style after the rectangle, so the text itself draws with
                    // the span's foreground.
                    workPaint.setStyle(previousStyle);
                    workPaint.setColor(previousColor);

                    needWidth = false;
                }
					
                if (needWidth) {
                    totalAdvance = metricAffecting ? workPaint.measureText(text, start, end) : manualMeasureText(workPaint, text, start, end);
                }
						
                // Draws only when the range lies within the text; the measured width is returned
                // either way.
                if(start >= 0 && end <= text.length() && start <= end){
                    c.drawText(text, start, end, x, y + workPaint.baselineShift, workPaint);
                }

            } else {
                // Measuring-only path: when needWidth is false the run returns 0.
                if (needWidth) {
                    totalAdvance = metricAffecting ? workPaint.measureText(text, start, end) : manualMeasureText(workPaint, text, start, end);
                }
            }

            return totalAdvance;

        } else {
            // The replacement reports its own width and may fill fmi; the paint does not measure
            // this text.
            float ret = replacement.getSize(workPaint, text, start, end, fmi);
            if (c != null) {
                replacement.draw(c, text, start, end, x, top, y, bottom, workPaint);
            }
            return ret;
        }
    }

    /**
     * Any negative direction becomes -1 and any other value becomes 1. The result is the advance
     * from x, or 0 when the range is invalid.
     */
    public static float drawText(Canvas canvas,
        		    CharSequence text, int start, int end,
        		    int direction, float x, int top, int y, int bottom, TextPaint originalPaint,
        		    TextPaint paint, boolean needWidth){

        return drawTextRange(canvas, text, start, end, direction >= 0 ? 1 : -1, false, x, top, y, bottom, originalPaint, paint, needWidth);
		
    }

    /**
     * Copies the base paint and ignores any spans. It fills fmi and the per-char widths straight
     * from the paint and returns end - start as the count of chars read.
     */
    public static int getTextWidths(TextPaint original, TextPaint workPaint,
        		       Spanned text, int start, int end,
        		       float[] widths, Paint.FontMetricsInt fmi) {

        workPaint.set(original);
        workPaint.getFontMetricsInt(fmi);

        workPaint.getTextWidths(text, start, end, widths);
        return end - start;
		
    }

    public static boolean isHighSurrogate(char c) {
        // Surrogates lie far above 0xff, so this cheap compare skips the library call for Latin-1
        // chars without changing the result.
        return c > 0xff && Character.isHighSurrogate(c);
    }

    public static boolean isLowSurrogate(char c) {
        return c > 0xff && Character.isLowSurrogate(c);
    }
	
    /**
     * Sums the advance widths of text[start, end) from charWidthCache. Only cache misses are
     * measured, in batches of 20, and their widths are then stored in the cache.
     */
    public static float manualMeasureText(TextPaint paint, CharSequence text, int start, int end){
			
        if (text == null) {
            throw new IllegalArgumentException("text cannot be null");
        }
			
        // OR-ing the four values gives a negative result when any one of them is negative. For
        // example, with start 5 and end 3, end - start is -2, so the call throws.
        if ((start | end | (end - start) | (text.length() - end)) < 0) {
            throw new IndexOutOfBoundsException();
        }
			
        if (text.length() == 0 || start == end) {
            return 0f;
        }
			
        float totalWidth = 0;
			
        if (text instanceof SpannableStringBuilder) {

            // buffer[0] is read back as the number of entries in chunkChars that still need
            // measuring.
            int buffer[] = new int[1];
				
            totalWidth += ((SpannableStringBuilder)text).getTextWidth(paint, start, end, chunkChars, chunkWidths, buffer);
				
            int len = buffer[0];

            // measure the characters the builder left unmeasured and write them to the cache
            if (len > 0) {
                paint.getTextWidths(chunkChars, 0, len, chunkWidths);

                for(int index = 0; index < len; index++){
                    charWidthCache[chunkChars[index]] = chunkWidths[index];

                    totalWidth += chunkWidths[index];
                }
            }

        } else {

            int chunkIndex = 0;
				
            while (start < end) {
					
                // add the current character to the buffer
                char currentChar = text.charAt(start);

                // if the current char does not exist in the cache, we need to load it
                if(charWidthCache[currentChar] != -1){
                    totalWidth += charWidthCache[currentChar];

                } else {

                    // A miss is queued, and its width is added to the total when its batch is
                    // measured, so each char is counted once.
                    chunkChars[chunkIndex++] = currentChar;

                    // if the buffer is full, write the chars to the cache
                    if (chunkIndex == chunkChars.length) {

                        // A full batch of 20 is measured and cached at once, then filling restarts
                        // at index 0. A char queued twice in one batch is measured twice, and the
                        // later width overwrites the same cache slot.
                        paint.getTextWidths(chunkChars, 0, chunkIndex, chunkWidths);
						
                        for(int index = 0; index < chunkIndex; index++){
                            charWidthCache[chunkChars[index]] = chunkWidths[index];

                            totalWidth += chunkWidths[index];
                        }
                        chunkIndex = 0;
                    }

                }
					

                start++;
            }

            // write the remaining buffered chars to the cache
            if (chunkIndex > 0) {

                paint.getTextWidths(chunkChars, 0, chunkIndex, chunkWidths);

                for(int index = 0; index < chunkIndex; index++){
                    charWidthCache[chunkChars[index]] = chunkWidths[index];
						
                    totalWidth += chunkWidths[index];
                }
            }

        }
			
        return totalWidth;
    }

    /**
     * Measures text[start, end) with its spans by running the draw path with no canvas; fmi, if
     * given, receives the merged metrics. An invalid range returns 0 and leaves fmi untouched.
     */
    public static float measureText(TextPaint originalPaint, TextPaint workPaint,
        		    CharSequence text, int start, int end,
        		    Paint.FontMetricsInt fmi) {

        if (start >= 0 && end <= text.length() && start <= end) {
            return drawSpannedRuns(null, text, start, end, 1, false, 0, 0, 0, 0, fmi, originalPaint, workPaint, true);
        }
        return 0;
    }

    /**
     * Walks the text from one span transition to the next, passes each run to drawRun at the
     * running x, and returns the total advance.
     */
    private static float drawSpannedRuns(Canvas c,
        			     CharSequence text, int start, int end,
        			     int dir, boolean rtl, float x, int top, int y, int bottom,
        			     Paint.FontMetricsInt fmi,
        			     TextPaint originalPaint,
        			     TextPaint workPaint, boolean needWidth) {
			
        if (!(text instanceof Spanned)) {

            // Plain text has no spans, so it is measured and drawn in one piece with the original
            // paint; only this path multiplies the result by dir.
            float advance = 0;
            if (needWidth) {
                advance = originalPaint.measureText(text, start, end);
            }

            if (c != null) {
                c.drawText(text, start, end, x, y, originalPaint);
            }
			
            if (fmi != null) {
                originalPaint.getFontMetricsInt(fmi);
            }
			
            return advance * dir;
        }

        Spanned spanned = (Spanned) text;
			
        // Measuring only has to split where metrics can change, which gives fewer runs. Drawing
        // splits at every CharacterStyle, so colours and backgrounds change at the right char.
        Class<?> kind = (c == null)? MetricAffectingSpan.class :
            CharacterStyle.class;

        float totalAdvance = x;
        int ascent = 0, descent = 0, maxBottom = 0, minTop = 0;
			
        for (int i = start, next; i < end; i = next) {
				
            next = spanned.nextSpanTransition(i, end, kind);
				
            // Each run except the last must report its width, because that width positions the
            // next run; the last run is measured only when the caller asked. Example: runs [0,4)
            // and [4,9) at x 10, where the first returns 30, so the second starts at 40.
            totalAdvance += drawRun(c, spanned, i, next, dir, rtl, totalAdvance, top, y, bottom, fmi, originalPaint, workPaint, needWidth || next != end);

            if (fmi != null) {

                // Ascent and top are negative above the baseline, so the smallest values are kept,
                // while descent and bottom keep the largest. This gives the tallest extent over
                // all runs, and starting from 0 keeps every merged value on its own side of the
                // baseline.
                if (fmi.ascent < ascent) {
                    ascent = fmi.ascent;
                }
					
                if (fmi.descent > descent) {
                    descent = fmi.descent;
                }

                if (fmi.top < minTop) {
                    minTop = fmi.top;
                }
					
                if (fmi.bottom > maxBottom) {
                    maxBottom = fmi.bottom;
                }
            }

        }

        if (fmi != null) {
            // An empty range has no runs, so the plain paint's metrics are reported instead of
            // zeros.
            if (start == end) {
                originalPaint.getFontMetricsInt(fmi);
            } else {
                fmi.ascent = ascent;
                fmi.descent = descent;
                fmi.top = minTop;
                fmi.bottom = maxBottom;
            }
        }
			
        // Subtracting the starting x leaves only the width of the drawn text.
        return totalAdvance - x;
    }


    static float drawTextRange(final Canvas c,
        		      CharSequence text, int start, int end,
        		      int dir, boolean rtl, float x, int top, int y, int bottom,
        		      TextPaint originalPaint,
        		      TextPaint workPaint,
        		      boolean needWidth) {

        // Returns 0 for a range outside the text; otherwise it draws without collecting metrics.
        if((start < 0) || (end > text.length()) || (start > end)){ return 0; }

        return drawSpannedRuns(c, text, start, end, dir, rtl, x, top, y, bottom, null, originalPaint, workPaint, needWidth);
    }

    /**
     * Returns the number of characters that were read.
     */
    public static int getTextWidths(Paint paint, char[] text, int index, int count, float[] widths) {

			
        if (text == null) {
            throw new IllegalArgumentException("text cannot be null");
        }

        // Rejects a negative index or count, a range past the end of the array, or a widths array
        // shorter than count.
        if ((index | count) < 0 || index + count > text.length || count > widths.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
			
        if (text.length == 0 || count == 0) {
            return 0;
        }
			
        // First fills the shared cache for every unmeasured char in the range, then copies widths
        // out of the cache, so widths[i] always comes from text[index + i].
        int bufferIndex = 0;
        char[] buffer = bufferChars;
        float[] bufferWidths = Styled.bufferWidths;
			
        for (int processed = 0, workingIndex = index; processed < count; processed++, workingIndex++) {
					
            char currentChar = text[workingIndex];
					
            if(charWidthCache[currentChar] == -1f){
					
                // The pair must fit inside the range; a high surrogate in the last position is
                // measured alone.
                if (workingIndex+1 < index + count && isHighSurrogate(currentChar)
                    && isLowSurrogate(text[workingIndex + 1])) {
						
                    char[] surrogatePair = {currentChar, text[workingIndex + 1]};
						
                    float surrogateWidths[] = new float[2];
                    paint.getTextWidths(surrogatePair, 0, 2, surrogateWidths);

						
                    // The whole width of the pair is stored under the high surrogate and 0 under
                    // the low one, so the two slots in widths add up to the pair's width once. The
                    // two increments then step past the low surrogate.
                    charWidthCache[currentChar] = surrogateWidths[0] + surrogateWidths[1];
                    charWidthCache[surrogatePair[1]] = 0f;

                    processed += 1;
                    workingIndex += 1;
						
                } else if (isLowSurrogate(currentChar)) {
                    // An unpaired low surrogate counts as zero width and is not batched.
                    charWidthCache[currentChar] = 0f;
                    continue;
						
                } else {
						
                    buffer[bufferIndex++] = currentChar;
                }
					
                // Flushes a full batch of 100 into the cache before more chars are added.
                if (bufferIndex == buffer.length) {
                    paint.getTextWidths(buffer, 0, bufferIndex, bufferWidths);

                    for(int i = 0; i < bufferIndex; i++){
                        charWidthCache[buffer[i]] = bufferWidths[i];
                    }
						
                    bufferIndex = 0;
                }
            }
        }

        // Flushes the last partial batch, so every queued char has a cached width before the copy
        // loop reads it.
        if (bufferIndex > 0) {
            paint.getTextWidths(buffer, 0, bufferIndex, bufferWidths);
            for(int i = 0; i < bufferIndex; i++){
                charWidthCache[buffer[i]] = bufferWidths[i];
            }
        }
			
        for (int i = 0; i < count; i++) {
            char currentChar = text[index];						
            widths[i] = charWidthCache[currentChar];
            index += 1;
        }
		
		
        return count;
    }

}
