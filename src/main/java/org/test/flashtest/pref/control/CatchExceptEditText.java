/*
 * An EditText whose two setSelection overloads catch IndexOutOfBoundsException and print its stack
 * trace, so a caret or range beyond the text does not crash the caller.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CatchExceptEditText extends AppCompatEditText {


    public CatchExceptEditText(Context context) {
        super(context);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int index) {
        // An index past the current text length throws here, and the selection is left as it was;
        // callers get no signal that the move did not happen.
        try {
            super.setSelection(index);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSelection(int start, int stop) {
        try {
            super.setSelection(start, stop);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
