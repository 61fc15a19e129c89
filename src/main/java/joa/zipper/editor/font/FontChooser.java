/*
 * Shows a dialog for picking a font from a name-to-path map, with prev/next buttons that step
 * through a spinner and an editable preview drawn in the chosen typeface. showFontChooser builds
 * the views, sorts the names, puts a default entry first that maps to an empty path, preselects
 * the entry whose path equals the current one, and then shows the dialog. Each spinner selection
 * calls updatePreview, which loads the typeface from the mapped file. OK sends {label, path,
 * preview text} to the callback, while Cancel or back sends null. Every exit then calls
 * dismissDialog, which clears fontMap, the same map object the caller passed in.
 */
package joa.zipper.editor.font;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zipper.editor.R;
import joa.zipper.editor.util.Logger;

import lib.browser.core.model.listener.ItemSelectionListener;

public class FontChooser implements View.OnClickListener {
	private Spinner fontSpinner;
	private TextView prevButton;
	private TextView nextButton;
	private EditText previewText;
	
	/**
	 * Receives exactly one result per dialog: the three-element array on OK, or null on cancel or
	 * back.
	 */
	private ItemSelectionListener<String[]> callback;
	private AlertDialog dialog;

	/**
	 * Holds the caller's map by reference, so the default entry added below and every clear()
	 * change the caller's map as well.
	 */
	private HashMap<String, String> fontMap;
	
	
	@Override
	public void onClick(View v) {
		// Prev stops at index 0 and never wraps; the spinner's item-selected listener then
		// refreshes the preview for the new position.
		if (prevButton == v) {
			if (fontSpinner.getCount() > 0) {
				int selectedIndex = fontSpinner.getSelectedItemPosition();
				if (selectedIndex != Spinner.INVALID_POSITION) {
					if (selectedIndex > 0) {
						fontSpinner.setSelection(selectedIndex - 1);	
					}
				}				
			}
		} else if (nextButton == v) {
			if (fontSpinner.getCount() > 0) {
				int selectedIndex = fontSpinner.getSelectedItemPosition();
				if (selectedIndex != Spinner.INVALID_POSITION) {
					// Next stops at count - 1: with 5 entries, index 4 stays put and index 3 moves
					// to 4.
					if (selectedIndex >= 0 && selectedIndex < fontSpinner.getCount() - 1) {
						fontSpinner.setSelection(selectedIndex + 1);
					}
				}				
			}
		}
	}
	
	
	
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Clearing here empties the caller's map as well, so the caller must rescan before showing
		// the chooser again.
		if (fontMap != null) {
			fontMap.clear();
		}
	}

	
	public void showFontChooser(Context context, String currFontFilePath, String previewString, HashMap<String, String> systemFonts, ItemSelectionListener<String[]> callback) {
		this.callback = callback;
		this.fontMap = systemFonts;
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    ViewGroup container = (ViewGroup) inflater.inflate(R.layout.widget_font_chooser, null, false);
	    
	    fontSpinner = (Spinner) container.findViewById(R.id.fontSpinner);
	    prevButton = (TextView) container.findViewById(R.id.leftBtn);
	    nextButton = (TextView) container.findViewById(R.id.rightBtn);
	    previewText = (EditText) container.findViewById(R.id.fontPreviewTv);
	    
	    prevButton.setOnClickListener(this);
	    nextButton.setOnClickListener(this);	    
	    
    	fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updatePreview();				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    	});
	    
	    // With a null or empty map the spinner gets no adapter and no default entry, and the
	    // preview keeps the normal typeface.
	    if (fontMap != null && fontMap.size() > 0) {
			ArrayList<String> fontNameList = new ArrayList<String>();
			
			Set<String> keySet = fontMap.keySet();
			if (keySet != null && keySet.size() > 0) {
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					fontNameList.add(iterator.next());
				}
			}
			
			// Sorting happens before the default label is inserted, so the default always sits at
			// index 0; for example {B, A} becomes [Default, A, B].
			Collections.sort(fontNameList);
			// The default entry maps to an empty path, which resets the preview typeface
			String defFontLabel = context.getString(R.string.default_text);
			fontNameList.add(0, defFontLabel);
			fontMap.put(defFontLabel, ""); 
			
			// -1 means no entry matched, so the spinner keeps its initial position 0, the default
			// entry; an empty current path skips the search entirely.
			int currFontIndex = -1;
			if (!TextUtils.isEmpty(currFontFilePath)) {
				for (int idx = 0; idx < fontNameList.size(); idx++) {
					String key = fontNameList.get(idx);
					String fontPath = fontMap.get(key);
					if (fontPath != null && fontPath.equals(currFontFilePath)) {
						currFontIndex = idx;
						break;
					}
				}
			}
		    
		    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, fontNameList);
		    fontSpinner.setAdapter(arrayAdapter);
		    if (currFontIndex >= 0) {
		    	fontSpinner.setSelection(currFontIndex);	
		    }
		    
		    updatePreview();
	    }
	    
	    // Only the text is set here; the typeface was already chosen by updatePreview.
	    previewText.setText(previewString);
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Select a font");
	    builder.setView(container);
	    
	    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
        		// Slot 0 is the label, slot 1 is its path ("" for the default entry), and slot 2
        		// is the preview text; slots 0 and 1 stay "" when the map is null.
        		String[] resultItem = new String[]{"", "", ""};
        		if (fontMap != null) {
        			try {
        				resultItem[0] = (String) fontSpinner.getSelectedItem();
						resultItem[1] = fontMap.get(fontSpinner.getSelectedItem());
					} catch (Exception e) {
						Logger.logException(e);
					}
        			// The label and path were read before this clear, so the callback still gets
        			// them.
        			fontMap.clear();
        		}	        		
        		resultItem[2] = previewText.getText().toString();
				FontChooser.this.callback.onSelected(resultItem);
				
				dismissDialog();
            }
        };
        
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
               	// Null tells the callback the user chose nothing.
               	FontChooser.this.callback.onSelected(null);
               	
               	dismissDialog();
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               	FontChooser.this.callback.onSelected(null);
               	
               	dismissDialog();
            }
        };
	    
	    builder.setPositiveButton(R.string.ok, positiveListener);
	    builder.setNegativeButton(R.string.cancel, negativeListener);
	    builder.setOnCancelListener(cancelListener);
	    builder.setIcon(R.drawable.ic_dialog_info_gray);
	    
	    // show() both creates and displays the dialog; the reference is kept so dismissDialog can
	    // close it later.
	    dialog = builder.show();
	}
	
	
	private void updatePreview() {
		try {
			// A path to a file that no longer exists leaves the previous typeface in place, and an
			// empty path restores the normal typeface. Any exception, for example from a null map,
			// is logged and the preview stays as it was.
			String fontPath = fontMap.get((String) fontSpinner.getSelectedItem());
			
			if (!TextUtils.isEmpty(fontPath)) {
				File file = new File(fontPath);
				if (file.exists() && file.isFile()) {
					previewText.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
				}					
			} else {
				previewText.setTypeface(null, Typeface.NORMAL);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
