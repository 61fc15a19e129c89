package joa.zipper.editor.text;

/**
 * The editor's text builder, the result type of TextLoadTask; the platform builder does the work.
 */
public class SpannableStringBuilder extends android.text.SpannableStringBuilder {

    public SpannableStringBuilder() {
        super();
    }

    public SpannableStringBuilder(CharSequence text) {
        super(text);
    }
}
