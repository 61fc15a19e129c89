/*
 * Edit text that regroups its content with comma thousands separators as the user types and reads
 * it back as an int. Each constructor installs one TextWatcher whose afterTextChanged rewrites the
 * text through formatThousands and moves the cursor to the end. getIntValue strips the commas
 * again before parsing.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.StringTokenizer;

import lib.base.app.util.NumberUtils;

public class ThousandCommaEditText extends AppCompatEditText {

    public ThousandCommaEditText(Context context) {
        super(context);
        setupFormatting(context);
    }

    /**
     * Commas are removed before the numeric check, so "1,234" yields 1234. Text that fails the
     * check, or that parseInt rejects (for example a value past Integer.MAX_VALUE), yields 0.
     */
    public int getIntValue() {
        String value = getText().toString().trim();
        String separator = ",";
        if (value.contains(separator)) {
            value = value.replace(separator, "");
        }

        if (NumberUtils.isNumeric(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        return 0;
    }

    private void setupFormatting(Context context) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //removing the listener or we will get some text changed events
                try {
                    // Every setText below fires the watchers again, so detaching this one first
                    // stops afterTextChanged from recursing into itself. It is re-added on both
                    // the normal path and the exception path.
                    removeTextChangedListener(this);

                    String value = getText().toString();

                    if (value != null && !value.equals("")) {
                        // A leading dot turns the whole text into "0.". A leading zero not
                        // followed by a dot clears the field, so "05" or "0" becomes empty.
                        if (value.startsWith(".")) {
                            setText("0.");
                        }
                        if (value.startsWith("0") && !value.startsWith("0.")) {
                            setText("");
                        }

                        // Existing commas are stripped and the whole value is regrouped from
                        // scratch, so inserting or deleting a digit anywhere moves every separator
                        // to its new place.
                        String str = ThousandCommaEditText.this.getText().toString().replaceAll(",", "");
                        if (!str.equals("")) {
                            setText(formatThousands(str));
                        }
                        // Reformatting changes the length, so the cursor goes to the end rather
                        // than staying where the framework left it.
                        setSelection(ThousandCommaEditText.this.getText().toString().length());
                    }
                    //restore the listener
                    addTextChangedListener(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    //restore the listener
                    addTextChangedListener(this);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    private String formatThousands(String number) {
        String integerPart = "";
        String decimalPart = "";

        // The tokenizer splits on dots: "1234567.89" gives integer part "1234567" and decimal part
        // "89". "334." is a single token that keeps its dot for the check below.
        StringTokenizer st = new StringTokenizer(number, ".");
        int tokens = st.countTokens();
        if (tokens > 1) {
            integerPart = st.nextToken();
            decimalPart = st.nextToken();
        } else integerPart = number;

        int count = 0;
        String result = "";

        // Keep a trailing decimal point (e.g. "334.")
        if (integerPart.charAt(integerPart.length() - 1) == '.') {
            integerPart = integerPart.substring(0,integerPart.length() - 1);
            result = ".";
        }

        // Add thousands separator
        for (int i = integerPart.length() - 1; i >= 0; i--) {
            if (count == 3) {
                result = "," + result;
                count = 0;
            }
            result = integerPart.charAt(i) + result;
            count++;
        }
        if (decimalPart.length() > 0)
            result += "." + decimalPart;
        return result;
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFormatting(context);
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFormatting(context);
    }
}
