/*
 * Dialog form of the color picker, with an optional alpha control, that reports the chosen color
 * through a DialogInterface.OnClickListener. The caller sets the color and listener, then shows
 * the dialog. onCreate builds the same circle, sliders and RGB fields and, when alpha is enabled,
 * a ColorModel shared with an AlphaView. View changes flow through onColorChanged(View, int) into
 * the other views and the model, and model changes flow back through onColorChanged(ColorModel). A
 * selection on the circle stores the color, calls the listener with BUTTON_POSITIVE and dismisses.
 */
package org.test.flashtest.pref.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import zipper.editor.R;
import joa.zipper.editor.control.alphavalue.AlphaView;
import joa.zipper.editor.control.alphavalue.ColorListener;
import joa.zipper.editor.control.alphavalue.ColorModel;
import joa.zipper.editor.util.Logger;

public class ColorPickerDialog2 extends Dialog implements ColorChangeListener, ColorListener {

	/**
	 * The color handed to the views in onCreate and read back by getColor; it is updated on
	 * selection and on alpha-model changes.
	 */
	private int color;
	private ColorCircle colorCircle;
	private ColorSlider saturationSlider;
	private ColorSlider valueSlider;
	private AlphaView alphaView;
	private android.view.ViewGroup background;
	
	private EditText redField, greenField, blueField;
	private RgbFieldWatcher redWatcher, greenWatcher, blueWatcher;
	
	private OnClickListener onClickListener;
	private boolean showAlpha;
	private ColorModel colorModel;
	
	public ColorPickerDialog2(Context context, boolean useAlpha) {
		super(context);
		showAlpha = useAlpha;
		// Black until setColor is called.
		color = Color.BLACK;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, which the platform enforces.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.colorpicker);

		setupViews(color);

		// The width is 90% of the screen, e.g. 972 px on a 1080 px display; the height wraps the
		// content.
		double sw = getContext().getResources().getDisplayMetrics().widthPixels;
		sw = sw * 0.9;
		getWindow().setLayout((int) sw, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	private void setupViews(int selectedColor) {
	    background = (ViewGroup)findViewById(R.id.background);
	    colorCircle = (ColorCircle)findViewById(R.id.colorcircle);
	    colorCircle.setOnColorChangedListener(this);
	    colorCircle.setColor(selectedColor);
	    colorCircle.setFocusable(true);
	    
	    saturationSlider = (ColorSlider)findViewById(R.id.saturation);
	    saturationSlider.setOnColorChangedListener(this);
	    saturationSlider.setColors(selectedColor, Color.BLACK);

		valueSlider = (ColorSlider)findViewById(R.id.value);
		valueSlider.setOnColorChangedListener(this);
		valueSlider.setColors(Color.WHITE, selectedColor);

		redField = (EditText)findViewById(R.id.rvalue);
		greenField = (EditText)findViewById(R.id.gvalue);
		blueField = (EditText)findViewById(R.id.bvalue);
		
		alphaView = (AlphaView) findViewById(R.id.alphaView);
		// Without alpha, colorModel stays null; every use of it is guarded by showAlpha.
		if (showAlpha) {
			// The model starts from the dialog's color and this dialog listens to it, so alpha
			// changes come back through onColorChanged(ColorModel).
			colorModel = new ColorModel(color);
			colorModel.addListener(this);
			alphaView.setColorModel(colorModel);
			colorModel.setColor(color, this);
		} else {
			alphaView.setVisibility(View.GONE);
		}

		// Fields are filled before watchers and filters are attached, so these writes trigger no
		// update and skip the range check.
		redField.setText(String.valueOf(Color.red(selectedColor)));
		greenField.setText(String.valueOf(Color.green(selectedColor)));
		blueField.setText(String.valueOf(Color.blue(selectedColor)));

		redWatcher = new RgbFieldWatcher(redField);
		greenWatcher = new RgbFieldWatcher(greenField);
		blueWatcher = new RgbFieldWatcher(blueField);

		redField.addTextChangedListener(redWatcher);
		greenField.addTextChangedListener(greenWatcher);
		blueField.addTextChangedListener(blueWatcher);

		redField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });
		greenField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });
		blueField.setFilters(new InputFilter[] { new RangeInputFilter( "0", "255" ) });

		colorCircle.requestFocus();
	}

	@Override
	public void onColorChanged(View v, int color) {
	    if (v == colorCircle) {
	        valueSlider.setColors(Color.WHITE, color);
	        saturationSlider.setColors(color, Color.BLACK);
	    } else if (v == saturationSlider) {
	        colorCircle.setColor(color);
	        valueSlider.setColors(Color.WHITE, color);
	    } else if (v == valueSlider) {
	        colorCircle.setColor(color);
	    }
	    if (showAlpha) {
	    	// Keeps the alpha control's model on the color just chosen.
	    	colorModel.setColor(color, null);
	    }
	    // Watchers are off while the fields are rewritten, so the new text doesn't feed back into
	    // updateColorFromFields.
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

	@Override
	public void onColorChanged(ColorModel model) {
		// The model's color becomes both the dialog's stored color and the swatch color; sliders
		// and RGB fields are not touched here.
		int c = model.toColor();
		this.color = c;
		colorCircle.setColor(c);
	}
	
	class RangeInputFilter implements InputFilter {
		private int min, max;
		
		public RangeInputFilter(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override 
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Builds the text the edit would leave and accepts it only as a whole number between
			// min and max. Returning "" drops the inserted text, so a deletion still goes through.
			try {
				int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
				if (inRange(min, max, input)) return null;
			} catch (NumberFormatException nfe) { }
			return "";
		}

		private boolean inRange(int a, int b, int c) {
			// Bounds may come in either order: against 0 and 255, 256 fails and 255 passes.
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
				// has focus is ignored.
				if (getCurrentFocus() != editText) return;
				
				updateColorFromFields();
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
	}
	
	/**
	 * Returns this so setColor and setOnClickListener can be chained before show.
	 */
	public ColorPickerDialog2 setOnClickListener(OnClickListener l) {
		onClickListener = l;
		return this;
	}
	
	/**
	 * Only stores the value. The views read it in onCreate, so a call made after the dialog is
	 * first shown doesn't reach them.
	 */
	public ColorPickerDialog2 setColor(int c) {
		color = c;
		return this;
	}
	
	public int getColor() {
		return color;
	}
	
	@Override
	public void onColorSelected(View v, int c) {
		this.color = c;
		// The listener must be set by this point; it runs before dismiss, and getColor already
		// returns c.
		onClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		dismiss();
	}
	
	private void updateColorFromFields() {
		String rs = redField.getText().toString();
		String gs = greenField.getText().toString();
		String bs = blueField.getText().toString();
		
		// The filter lets a deletion empty a field, so nothing changes until all three fields hold
		// a number.
		if (TextUtils.isEmpty(rs)) return;
		if (TextUtils.isEmpty(gs)) return;
		if (TextUtils.isEmpty(bs)) return;
		
		int r = Integer.parseInt(rs);
		int g = Integer.parseInt(gs);
		int b = Integer.parseInt(bs);
		int color = Color.rgb(r, g, b);
		
		// Skips when the color is unchanged; otherwise only the circle is updated, not the sliders
		// or the alpha model.
		if (colorCircle.getColor() == color) return;
		colorCircle.setColor(color);
	}

}
