package zipper.editor;

import android.content.Context;

/**
 * Charset captions for the charset menu.
 */
public class CharsetCaptions {
    /**
     * Returns a copy of captions with the row of charset (matched against R.array.CharcterSet,
     * ignoring case) marked with a leading "*".
     */
    public static CharSequence[] markCurrent(Context context, String[] captions, String charset) {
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
