package joa.zipper.editor.text2;

import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;

/**
 * The four spans are shared static NoCopySpan instances, compared by identity. A Spannable can
 * hold each of them at most once.
 */
public abstract class NoCopySpanUtils {
    /**
     * Reads the state of the marker span selected by spanTypeId.
     *
     * @return 0 when unset, 1 when set, 2 when locked
     */
    public static final int getSpanValue(CharSequence text, int spanTypeId) {
        // The shift, alt and sym meta states and 65536 select a span. Any other id returns 0.
        switch (spanTypeId) {
        case KeyEvent.META_SHIFT_ON:
            return resolveSpanFlags(text, capSpan, 1, 2);
        case KeyEvent.META_ALT_ON:
            return resolveSpanFlags(text, altSpan, 1, 2);
        case KeyEvent.META_SYM_ON:
            return resolveSpanFlags(text, symSpan, 1, 2);
        case 65536:
            return resolveSpanFlags(text, selectionSpan, 1, 2);
        }
        return 0;
    }

    /**
     * Returns whether the given span is the selection marker span.
     */
    public static boolean isSelectionSpan(CharSequence text, Object span) {
        return span == selectionSpan;
    }

    /**
     * Removes the selection marker span.
     */
    public static void clearSelectionSpan(View view, Spannable spannable) {
        spannable.removeSpan(selectionSpan);
    }

    /**
     * Sets the selection marker span.
     */
    public static void setSelectionSpan(View view, Spannable spannable) {
        // Attached as an empty range at position 0. Only its flag value carries state.
        spannable.setSpan(selectionSpan, 0, 0, 16777233);
    }

    /**
     * Removes all marker spans.
     */
    public static void clearSpans(Spannable s) {
        s.removeSpan(capSpan);
        s.removeSpan(altSpan);
        s.removeSpan(symSpan);
        s.removeSpan(selectionSpan);
    }

    /**
     * Removes the marker spans that are in the locked state.
     */
    protected static void removeStaleSpans(Spannable s) {
        removeIfFlagged(s, capSpan);
        removeIfFlagged(s, altSpan);
        removeIfFlagged(s, symSpan);
        removeIfFlagged(s, selectionSpan);
    }

    /**
     * Advances the state of the first three marker spans.
     */
    public static void normalizeSpans(Spannable s) {
        updateSpanFlag(s, capSpan);
        updateSpanFlag(s, altSpan);
        // The selection span is not advanced here.
        updateSpanFlag(s, symSpan);
    }

    /**
     * Returns whether the given span is one of the marker spans.
     */
    public static boolean isNoCopySpan(CharSequence text, Object span) {
        return span == capSpan || span == altSpan || span == symSpan || span == selectionSpan;

    }

    private static void updateSpanFlag(Spannable s, Object span) {
        int flag = s.getSpanFlags(span);
        // Flags 16777233 become 50331665, flags 33554449 remove the span, and any other flags
        // leave it as it is.
        if (flag == 16777233) {
            s.setSpan(span, 0, 0, 50331665);
        } else if (flag == 33554449) {
            s.removeSpan(span);
        }
    }

    private static void removeIfFlagged(Spannable s, Object span) {
        int flag = s.getSpanFlags(span);
        // Only spans whose flags are exactly 67108881 are removed.
        if (flag == 67108881) {
            s.removeSpan(span);
        }
    }

    private static int resolveSpanFlags(CharSequence text, Object span, int active, int locked) {
        if (!(text instanceof Spanned)) {
            return 0;
        }

        Spanned spanned = (Spanned) text;
        // getSpanFlags gives 0 for a span not attached to this text.
        int flags = spanned.getSpanFlags(span);
        if (flags == 67108881) {
            // Exactly 67108881 gives the locked result. Any other non-zero flags give the
            // active one.
            return locked;
        }

        if (flags != 0) {
            return active;
        }

        return 0;
    }

    // Marker spans; their flags hold the state read by getSpanValue()
    private static final Object capSpan = new NoCopySpan.Concrete();
    private static final Object altSpan = new NoCopySpan.Concrete();
    private static final Object symSpan = new NoCopySpan.Concrete();
    private static final Object selectionSpan = new NoCopySpan.Concrete();
}
