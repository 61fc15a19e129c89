/*
 * Callback by which color views report a live color and a final pick.
 */
package org.test.flashtest.pref.colorpicker;

import android.view.View;

public interface ColorChangeListener {
	void onColorChanged(View v, int c);
    void onColorSelected(View v, int c);
}
