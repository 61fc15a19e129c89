/*
 * Shows a two-step first-run screen held in a ViewFlipper, where the button moves from the first
 * child to the second and, on the next press, saves the two charset spinner choices. onCreate
 * inflates the layout, then initViews wires the button, fills the spinners and preselects them
 * from the stored CHARSET_OPEN and CHARSET_SAVE preferences. Finishing stores each chosen value in
 * the default SharedPreferences and in the in-memory settings object, sets LAUNCHED_TUTORIAL to
 * true and returns RESULT_OK. Pressing back returns RESULT_CANCELED and saves nothing.
 */
package joa.zipper.editor.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import zipper.editor.R;
import zipper.editor.SettingsActivity;
import joa.zipper.editor.util.SpinnerHelper;

public class TutorialAct extends Activity implements View.OnClickListener {

    private ViewFlipper flipper;
    private Spinner charsetOpenSpinner, charsetSaveSpinner;

    private Button nextButton;
    private TextView titleView, explainView, exampleCharsetView;


    private void initViews() {
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        titleView = (TextView) findViewById(R.id.titleTv);

        nextButton = (Button) findViewById(R.id.nextBtn);
        explainView = (TextView) findViewById(R.id.explainTv1);
        exampleCharsetView = (TextView) findViewById(R.id.exampleCharsetTv);
        charsetOpenSpinner = (Spinner) findViewById(R.id.charsetOpenSpinner);
        charsetSaveSpinner = (Spinner) findViewById(R.id.charsetSaveSpinner);

        nextButton.setOnClickListener(this);
        SpinnerHelper.populateCharsetSpinners(this, charsetOpenSpinner, charsetSaveSpinner);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit();

        String openCs = prefs.getString("CHARSET_OPEN", "");
        String saveCs = prefs.getString("CHARSET_SAVE", "");
        String[] openSelections = getResources().getStringArray(R.array.CharcterSet_open_values);
        String[] saveSelections = getResources().getStringArray(R.array.CharcterSet_save_values);

        // An empty stored value, which is the default when the key is missing, leaves the spinner
        // at its initial position. Otherwise the value is matched case-insensitively against the
        // values array, and the matching index becomes the spinner position. For example, a stored
        // "utf-8" that matches "UTF-8" at index 2 selects position 2. With no match, the selection
        // is left unchanged.
        if(openCs.length() > 0) {
            for (int i = 0; i < openSelections.length; i++) {
                if (openCs.equalsIgnoreCase(openSelections[i])) {
                    charsetOpenSpinner.setSelection(i);
                    break;
                }
            }
        }
        if(saveCs.length() > 0) {
            for (int i = 0; i < saveSelections.length; i++) {
                if (saveCs.equalsIgnoreCase(saveSelections[i])) {
                    charsetSaveSpinner.setSelection(i);
                    break;
                }
            }
        }

        String language_example_chars = getResources().getString(R.string.msg_encoding_for_languages);
        // Only the first line of the message is styled as a heading; text with no newline is shown
        // plain.
        int firstLineEnd = language_example_chars.indexOf('\n');
        if(firstLineEnd != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(language_example_chars);

            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            // Both spans run from index 0 up to, but not including, the newline, which makes that
            // first line bold and colored.
            builder.setSpan(styleSpan, 0, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan csp = new ForegroundColorSpan(Color.parseColor("#418ceb"));
            builder.setSpan(csp, 0, firstLineEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            exampleCharsetView.setText(builder);
        }
        else {
            exampleCharsetView.setText(language_example_chars);
        }

    }



    @Override
    public void onBackPressed() {
        // Back ends the tutorial without writing any preference, so LAUNCHED_TUTORIAL stays unset.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(nextButton == v) {
            // Index 0 is the first page: a press there only flips to the second page and relabels
            // the button, so the next press reaches the saving branch.
            int index = flipper.getDisplayedChild();
            if(index == 0) {
                flipper.setDisplayedChild(1);
                nextButton.setText(R.string.complete);
            }
            else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();

                int oi = charsetOpenSpinner.getSelectedItemPosition();
                int si = charsetSaveSpinner.getSelectedItemPosition();
                // A spinner with no selection is skipped, so its stored preference and in-memory
                // setting are left untouched.
                if(oi != Spinner.INVALID_POSITION) {
                    // The position indexes the same values array that initViews uses to turn
                    // stored values into positions, so the spinner order and the array order must
                    // match.
                    String openCharset = getResources().getStringArray(R.array.CharcterSet_open_values)[oi];
                    editor.putString("CHARSET_OPEN", openCharset);
                    SettingsActivity.getSettings().charsetOpen = openCharset;
                }
                if(si != Spinner.INVALID_POSITION) {
                    String saveCharset = getResources().getStringArray(R.array.CharcterSet_save_values)[si];
                    editor.putString("CHARSET_SAVE", saveCharset);
                    SettingsActivity.getSettings().charsetSave = saveCharset;
                }
                // This is set only here on completion; apply commits to memory at once and writes
                // to disk in the background.
                editor.putBoolean("LAUNCHED_TUTORIAL", true);
                editor.apply();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_act);
        initViews();
    }
}
