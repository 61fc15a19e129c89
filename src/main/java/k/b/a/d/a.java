package k.b.a.d;

import android.content.Context;

import zipper.editor.R;

/**
 * Charset captions for the charset menu.
 */
public class a {
    /**
     * Returns a copy of captions with the row of charset (matched against R.array.CharcterSet,
     * ignoring case) marked with a leading "*".
     */
    public static CharSequence[] a(Context context, String[] captions, String charset) {
        String[] values = context.getResources().getStringArray(R.array.CharcterSet);
        CharSequence[] items = captions.clone();
        for (int i = 0; i < values.length && i < items.length; i++) {
            if (values[i].equalsIgnoreCase(charset)) {
                items[i] = "*" + items[i];
            }
        }
        return items;
    }
}
