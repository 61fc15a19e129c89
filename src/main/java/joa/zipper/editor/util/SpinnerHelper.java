package joa.zipper.editor.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import zipper.editor.R;

public class SpinnerHelper {

    /**
     * Fills the spinner with the items; selectFirst puts the selection on row 0.
     */
    public static void populateSpinner(Context context, Spinner spinner, String[] items, boolean selectFirst) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selectFirst && items.length > 0)
            spinner.setSelection(0);
    }

    /**
     * The open spinner lists CharcterSet_open (row 0 is "auto"), the save spinner the captions of
     * CharcterSet_save_values.
     */
    public static void populateCharsetSpinners(Activity activity, Spinner openSpinner, Spinner saveSpinner) {
        populateSpinner(activity, openSpinner, activity.getResources().getStringArray(R.array.CharcterSet_open), true);
        populateSpinner(activity, saveSpinner, activity.getResources().getStringArray(R.array.CharcterSet_caption), false);
    }
}
