/*
 * Lets the user reorder the editor's toolbar buttons and saves the chosen order. onCreate loads
 * the border drawables, then rebuilds one thumbnail per stored key by calling addItemView, which
 * tags each thumbnail with its ToolbarItem. MyHorizontalScrollView rearranges those thumbnails by
 * drag and reads the public borders and the lock icon methods. On OK the keys are read back from
 * the tags in on-screen order and written to shared preferences before finishing with RESULT_OK.
 */
package joa.zipper.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.StringTokenizer;

import joa.zipper.editor.control.MyHorizontalScrollView;
import joa.zipper.editor.model.ToolbarItem;

public class ToolbarChangeLocActivity extends Activity implements View.OnClickListener {

	private MyHorizontalScrollView myHorizontalScrollView;
	private ViewGroup viewGroupContainer;

	private Button okButton;
	private Button cancelButton;

	/**
	 * Public because MyHorizontalScrollView reads them in setHighlight: normalBorder for idle
	 * thumbnails, selectedBorder for the one under the dragged finger.
	 */
	public Drawable normalBorder;
	public Drawable selectedBorder;

	/**
	 * Starts invisible; showLock and hideLock toggle it while a long press has armed dragging.
	 */
	private ImageView lockIv;

	/**
	 * The preferences file is named after the class's simple name, and both loading and saving use
	 * it with the key "extra_toolbar_order".
	 */
	private String SHARED_PREFERENCES_NAME = ToolbarChangeLocActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.toolbar_loc_change_act);
		initUi();

		// The borders must exist before loadToolbarOrder, because addItemView gives every new
		// thumbnail normalBorder as its background.
		Resources res = getResources();
		normalBorder = res.getDrawable(R.drawable.toolbar_loc_thumb_boder1);
		selectedBorder = res.getDrawable(R.drawable.toolbar_loc_thumb_boder2);

		loadToolbarOrder();
	}

	private void initUi() {
		myHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.horizontalScrollView);
		myHorizontalScrollView.setHorizontalScrollBarEnabled(false);
		viewGroupContainer = (ViewGroup) findViewById(R.id.horizontalScrollViewLayout);

		lockIv = (ImageView) findViewById(R.id.lockIv);
		lockIv.setVisibility(View.INVISIBLE);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void loadToolbarOrder() {
		SharedPreferences sptool = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// The stored value is keys joined by '#', for example "undo#redo#save"; a missing key
		// gives the empty string, which selects the built-in default below.
		String loadedToolbarOrder = sptool.getString("extra_toolbar_order", "");
		if (loadedToolbarOrder == null || loadedToolbarOrder.length() == 0) {
			// Default order: fourteen keys, the last one without a trailing separator.
			StringBuffer buffer = new StringBuffer();
			buffer.append("select").append("#");
			buffer.append("select_all").append("#");
			buffer.append("unselect").append("#");
			buffer.append("undo").append("#");
			buffer.append("redo").append("#");
			buffer.append("save").append("#");
			buffer.append("saveas").append("#");
			buffer.append("copy").append("#");
			buffer.append("cut").append("#");
			buffer.append("paste").append("#");
			buffer.append("close").append("#");
			buffer.append("open").append("#");
			buffer.append("tab").append("#");
			buffer.append("enter");
			loadedToolbarOrder = buffer.toString();
		}

		// StringTokenizer treats consecutive separators as one, so "undo##redo" still yields just
		// two tokens.
		StringTokenizer tokenizer = new StringTokenizer(loadedToolbarOrder, "#");
		String toolName = null;
		int order = 0;
		while (tokenizer.hasMoreTokens()) {
			toolName = tokenizer.nextToken();
			// Each recognised key gets its icon and short label and is appended. An unknown key
			// gets no thumbnail. The order + 1 passed here is overwritten by addItemView, which
			// numbers from the last thumbnail.
			if ("select".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_select, "select",
						"Sel");
				addItemView(-1, item);
			} else if ("select_all".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_select_all,
						"select_all", "Sel All");
				addItemView(-1, item);
			} else if ("unselect".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_unselect,
						"unselect", "UnSel");
				addItemView(-1, item);
			} else if ("undo".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_undo, "undo",
						"Undo");
				addItemView(-1, item);
			} else if ("redo".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_redo, "redo",
						"Redo");
				addItemView(-1, item);
			} else if ("save".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_save, "save",
						"Save");
				addItemView(-1, item);
			} else if ("saveas".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_saveas, "saveas",
						"SaveAs");
				addItemView(-1, item);
			} else if ("copy".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_copy, "copy",
						"Copy");
				addItemView(-1, item);
			} else if ("cut".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_cut, "cut", "Cut");
				addItemView(-1, item);
			} else if ("paste".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_paste, "paste",
						"Paste");
				addItemView(-1, item);
			} else if ("close".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_close, "close",
						"Close");
				addItemView(-1, item);
			} else if ("open".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_open, "open",
						"Open");
				addItemView(-1, item);
			} else if ("tab".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_tab, "tab", "Tab");
				addItemView(-1, item);
			} else if ("enter".equals(toolName)) {
				ToolbarItem item = new ToolbarItem(false, order + 1, 0, R.drawable.tedit_enter, "enter",
						"Enter");
				addItemView(-1, item);
			}
			// Counts every token, including unrecognised ones.
			order++;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An index of -1 appends at the end. Any other value is both the addView position and the
	 * number shown on the thumbnail.
	 */
	private void addItemView(int index, ToolbarItem item) {
		int order = index;
		if (order == -1) {
			// 기본값인경우
			order = 0;
			// When appending, the number is the last thumbnail's tag order plus one, or 1 for an
			// empty container; after thumbnails numbered 1 to 3, the next is 4.
			if (viewGroupContainer.getChildCount() > 0) {
				View v = viewGroupContainer.getChildAt(viewGroupContainer.getChildCount() - 1);
				if (v instanceof ViewGroup) {
					ToolbarItem toolbarItem = (ToolbarItem) ((ViewGroup) v).getTag();
					order = toolbarItem.order;
				}
			}
			order++;
		}

		item.order = order;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup thumbnail = (ViewGroup) inflater.inflate(R.layout.toolbar_loc_thumb, null);
		thumbnail.setBackgroundDrawable(normalBorder);

		TextView numberId = (TextView) thumbnail.findViewById(R.id.numberId);
		ImageView imageView = (ImageView) thumbnail.findViewById(R.id.thumbImg);
		TextView nameTv = (TextView) thumbnail.findViewById(R.id.nameTv);

		numberId.setText(String.valueOf(order));
		imageView.setImageResource(item.labelResId);
		nameTv.setText(item.title);

		// Converts 70 by 40 dp to pixels and rounds to the nearest pixel by adding 0.5 and
		// truncating; the *10/10 leaves the value unchanged. At density 1.5, 70 dp is 105.0,
		// becomes 105.5 and is cast to 105; 40 dp gives 60.
		float thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, getResources().getDisplayMetrics());
		thumbWidth = (int) ((thumbWidth + 0.5F) * 10.0F / 10.0F);

		float thumbHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics());
		thumbHeight = (int) ((thumbHeight + 0.5F) * 10.0F / 10.0F);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) thumbWidth, (int) thumbHeight);
		// The margins are raw pixels, not dp.
		lp.setMargins(10, 0, 10, 0);

		viewGroupContainer.addView(thumbnail, index, lp);
		// The tag is where onClick and MyHorizontalScrollView get each thumbnail's key, order and
		// icon.
		thumbnail.setTag(item);

	}

	@Override
	public void onClick(View v) {
		// OK walks the thumbnails in their current on-screen order, which moveItem in the scroll
		// view changes. It joins their keys with '#' and writes them synchronously with commit
		// before finishing. If undo was dragged to the front, the result starts
		// "undo#select#select_all".
		if (okButton == v) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < viewGroupContainer.getChildCount(); i++) {
				View view = viewGroupContainer.getChildAt(i);
				if (view instanceof ViewGroup) {
					Object tag = ((ViewGroup) view).getTag();
					if (tag != null && tag instanceof ToolbarItem) {
						ToolbarItem item = (ToolbarItem) tag;
						buffer.append(item.key);
						// The separator depends on child position, so nothing follows the last
						// child's key.
						if (i < viewGroupContainer.getChildCount() - 1) {
							buffer.append("#");
						}
					}
				}
			}
			SharedPreferences sptool = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
			SharedPreferences.Editor ed = sptool.edit();
			ed.putString("extra_toolbar_order", buffer.toString());
			ed.commit();

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else if (cancelButton == v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Called from the scroll view's long-press runnable; hideLock is called on touch up or cancel.
	 */
	public void showLock() {
		lockIv.setVisibility(View.VISIBLE);
	}

	public void hideLock() {
		lockIv.setVisibility(View.INVISIBLE);
	}

}
