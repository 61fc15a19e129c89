/*
 * Activity that lets the user pick a color and returns it to its caller. onCreate finishes at once
 * if the KEY extra is absent. Otherwise it takes the color kept across a configuration change, or
 * the COLOR extra, and wires the circle, both sliders and three RGB fields to it. Changes from any
 * view arrive in onColorChanged, which pushes them into the others. Typed RGB values go back to
 * the circle through the field watchers and updateColorFromFields.
 */
package org.test.flashtest.pref.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import zipper.editor.R;
import joa.zipper.editor.util.Logger;

/**
 * Hosts the circle, two sliders and RGB fields, keeping them in step; a selection on the circle
 * finishes with RESULT_OK, the picked colour in the COLOR extra.
 */
public class ColorPickerActivity extends Activity implements ColorChangeListener {

	/**
	 * The launching intent, or a new one if there is none; the result is written into this same
	 * object.
	 */
	Intent intent;
	ColorCircle colorCircle;
	ColorSlider saturationSlider;
	ColorSlider valueSlider;
	EditText redField, greenField, blueField;
	RgbFieldWatcher redWatcher, greenWatcher, blueWatcher;

	@Override
	public void onColorSelected(View v, int c) {
		// The result reuses the incoming intent, so every extra it arrived with, KEY included,
		// goes back alongside the chosen color.
		intent.putExtra("org.codein.filemanager.extra.COLOR", c);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorpicker);
		
		intent = getIntent();
		if (intent == null) intent = new Intent();
		if (!intent.hasExtra("org.codein.filemanager.extra.KEY")) {
		    finish();
		    return;
		}
		intent.getStringExtra("org.codein.filemanager.extra.KEY");
		// Non-null only when the activity is recreated after a configuration change; its color
		// then wins over the COLOR extra, which defaults to black.
		SavedState savedState = (SavedState)getLastNonConfigurationInstance();
		int color = (savedState != null) ? savedState.color : intent.getIntExtra(
		        "org.codein.filemanager.extra.COLOR", Color.BLACK);
		setupViews(color);
	}
	
	@Override 
	public Object onRetainNonConfigurationInstance() {
		SavedState savedState = new SavedState();
		// The circle's swatch holds the current color, so that is the value that survives
		// recreation.
		savedState.color = colorCircle.getColor();
		return savedState;
	}
	
	void setupViews(int selectedColor) {
	    colorCircle = (ColorCircle)findViewById(R.id.colorcircle);
	    colorCircle.setOnColorChangedListener(this);
	    colorCircle.setColor(selectedColor);
	    colorCircle.setFocusable(true);
	    
	    saturationSlider = (ColorSlider)findViewById(R.id.saturation);
	    saturationSlider.setOnColorChangedListener(this);
	    // The saturation slider runs from the chosen color at the top to black at the bottom, and
	    // the value slider from white to the chosen color.
	    saturationSlider.setColors(selectedColor, Color.BLACK);

		valueSlider = (ColorSlider)findViewById(R.id.value);
		valueSlider.setOnColorChangedListener(this);
		valueSlider.setColors(Color.WHITE, selectedColor);

		redField = (EditText)findViewById(R.id.rvalue);
		greenField = (EditText)findViewById(R.id.gvalue);
		blueField = (EditText)findViewById(R.id.bvalue);

		// Fields are filled before their watchers are attached, so these first writes cause no
		// update.
		redField.setText(String.valueOf(Color.red(selectedColor)));
		greenField.setText(String.valueOf(Color.green(selectedColor)));
		blueField.setText(String.valueOf(Color.blue(selectedColor)));

		redWatcher = new RgbFieldWatcher(redField);
		greenWatcher = new RgbFieldWatcher(greenField);
		blueWatcher = new RgbFieldWatcher(blueField);

		redField.addTextChangedListener(redWatcher);
		greenField.addTextChangedListener(greenWatcher);
		blueField.addTextChangedListener(blueWatcher);

		// Filters are installed after the initial text, so they judge only later edits.
		redField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });
		greenField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });
		blueField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });

		colorCircle.requestFocus();
	}

	@Override
	public void onColorChanged(View v, int color) {
	    // A change from the value slider updates only the circle, so neither gradient shifts while
	    // the finger is on it.
	    if (v == colorCircle) {
	        valueSlider.setColors(Color.WHITE, color);
	        saturationSlider.setColors(color, Color.BLACK);
	    } else if (v == saturationSlider) {
	        colorCircle.setColor(color);
	        valueSlider.setColors(Color.WHITE, color);
	    } else if (v == valueSlider) {
	        colorCircle.setColor(color);
	    }
	    // Watchers are switched off while the fields are rewritten, so these writes don't come
	    // back through updateColorFromFields.
	    redWatcher.setEnabled(false);
	    greenWatcher.setEnabled(false);
	    blueWatcher.setEnabled(false);
	    redField.setText(String.valueOf(Color.red(color)));
	    greenField.setText(String.valueOf(Color.green(color)));
	    blueField.setText(String.valueOf(Color.blue(color)));
	    redWatcher.setEnabled(true);
	    greenWatcher.setEnabled(true);
	    blueWatcher.setEnabled(true);
	}

	class SavedState {
		int color;
	}
	
	class RangeInputFilter implements InputFilter {
		private int min, max;
		
		public RangeInputFilter(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override 
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				// Tests the text the edit leaves, the inserted text in place of dest's dstart..dend;
				// unparsable or out-of-range input is rejected by returning "".
				int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
				if (inRange(min, max, input)) return null;
			} catch (NumberFormatException nfe) { }
			return "";
		}

		private boolean inRange(int a, int b, int c) {
			// Accepts the bounds in either order. With 0 and 255, typing 6 after "25" gives 256
			// and is rejected, while typing 5 gives 255 and passes.
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	private class RgbFieldWatcher implements TextWatcher {
		private EditText editText;
		private boolean enabled = true;
		
		public RgbFieldWatcher(EditText editText) {
			this.editText = editText;
		}
		
		public void setEnabled(boolean enable) {
			enabled = enable;
		}

		@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start,int before, int count) {}

		@Override public void afterTextChanged(Editable s) {
			try {
				if (!enabled) return;
				// Only edits in the focused field count, so text set by code while another view
				// has focus is ignored as well.
				if (getCurrentFocus() != editText) return;
				
				updateColorFromFields();
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
	}
	
	private void updateColorFromFields() {
		String rs = redField.getText().toString();
		String gs = greenField.getText().toString();
		String bs = blueField.getText().toString();
		
		// The filter lets a deletion empty a field, so no update happens until all three fields
		// hold a number.
		if (TextUtils.isEmpty(rs)) return;
		if (TextUtils.isEmpty(gs)) return;
		if (TextUtils.isEmpty(bs)) return;
		
		int r = Integer.parseInt(rs);
		int g = Integer.parseInt(gs);
		int b = Integer.parseInt(bs);
		// Color.rgb makes the color fully opaque.
		int color = Color.rgb(r, g, b);
		
		// Only the circle is updated, and only when the color actually differs.
		if (colorCircle.getColor() == color) return;
		colorCircle.setColor(color);
	}

}
