/*
 * Screen for rearranging the editor toolbar's buttons in a drag-and-drop grid and ticking which
 * ones are checked. onCreate binds the buttons and grid, fills the items list from the JSON saved
 * under extra_toolbar_order_json or from a built-in order, and shows a banner ad when allowed.
 * Drops swap the contents of two items while each position keeps its order number, and checkbox
 * clicks write straight into the items. OK saves the whole list as JSON and finishes with
 * RESULT_OK. Reset deletes the saved JSON so the next load uses the built-in order, and Cancel
 * finishes without saving.
 */
package zipper.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import joa.zipper.editor.control.DraggableGridView;
import joa.zipper.editor.model.ToolbarConfig;
import joa.zipper.editor.model.ToolbarItem;
import joa.zipper.editor.util.GsonProvider;
import joa.zipper.editor.util.Logger;

import common.ui.lib.listener.DropListener;
import common.lib.core.util.AdManager;
import lib.base.app.util.NumberUtils;

import org.json.JSONObject;

public class ToolbarLocChangeActivity extends Activity implements DropListener, View.OnClickListener {
    private final static String TAG = ToolbarLocChangeActivity.class.getSimpleName();
	
	private Button okButton;
	private Button cancelButton;
	private Button resetButton;
	
	private LayoutInflater inflater = null;
	private DraggableGridView gridList;
	
	private ToolbarAdapter adapter;
	
	/**
	 * The single list read by the adapter, changed by drops and checkbox clicks, and serialized on
	 * OK; its order is the display order.
	 */
	private Vector<ToolbarItem> items = new Vector<ToolbarItem>();
	
	/**
	 * Rebuilds items from scratch: the saved config supplies only the key order and each key's
	 * checked state, while icons, titles and order numbers always come from the built-in table
	 * below.
	 */
	private void loadToolbarItems() {
		items.clear();
		
		HashMap<String, ToolbarItem> itemMap = new HashMap<String, ToolbarItem>();
		
		// Built-in order of the fifteen known keys, used when nothing has been saved.
		String defaultOrders = "select#select_all#unselect#undo#redo#save#saveas#copy#cut#paste#close#open#tab#enter#search";
		SharedPreferences prefs = getSharedPreferences("ToolbarChangeLocActivity", MODE_PRIVATE);		
		String orderSaved = prefs.getString("extra_toolbar_order_json", "");
		if(NumberUtils.isNotEmpty(orderSaved)) {
			ToolbarConfig config = GsonProvider.getInstance().getGson().fromJson(orderSaved, ToolbarConfig.class);
			if(config != null && config.toolbarItems != null && config.toolbarItems.size() > 0) {
				// Sorted with ToolbarItem's own comparator before the keys are joined, so the
				// joined string follows that comparator's order.
				Collections.sort(config.toolbarItems, new ToolbarItem());
				StringBuilder buf = new StringBuilder();
				for(ToolbarItem item : config.toolbarItems) {
					// itemMap lets the rebuild loop below copy each saved key's checked state onto
					// the fresh item; a key saved twice keeps its last entry.
					itemMap.put(item.key, item);
					if(buf.length() > 0) {
						buf.append("#");
					}					
					buf.append(item.key);
				}
				orderSaved = buf.toString();
			}
		}
		
		// Taken when nothing was saved under the key, so the built-in order applies.
		if(orderSaved == null || orderSaved.length() == 0){
			orderSaved = defaultOrders;
		}
		
		StringTokenizer tokenizer = new StringTokenizer(orderSaved, "#");
		// idx advances for every token, unknown keys included, so order numbers follow token
		// position: select#foo#undo gives select 1 and undo 3.
		int idx = 0;
		while(tokenizer.hasMoreTokens()){
			String key = tokenizer.nextToken();
			ToolbarItem item = null;
			if("select".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_select, "select", getString(R.string.toolbar_sel));
			} else if("select_all".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_select_all, "select_all", getString(R.string.toolbar_sel_all));
			} else if("unselect".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_unselect, "unselect", getString(R.string.toolbar_unsel));
			} else if("undo".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_undo, "undo", getString(R.string.toolbar_undo));
			} else if("redo".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_redo,"redo", getString(R.string.toolbar_redo));
			} else if("save".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_save, "save", getString(R.string.toolbar_save));
			} else if("saveas".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_saveas,"saveas", getString(R.string.toolbar_save_as));
			} else if("copy".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_copy,"copy", getString(R.string.toolbar_copy));
			} else if("cut".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_cut,"cut", getString(R.string.toolbar_cut));
			}  else if("paste".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_paste,"paste", getString(R.string.toolbar_paste));
			} else if("close".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_close,"close", getString(R.string.toolbar_close));
			} else if("open".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_open,"open", getString(R.string.toolbar_open));
			} else if("tab".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_tab,"tab", getString(R.string.toolbar_tab));
			} else if("enter".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_enter,"enter", getString(R.string.toolbar_enter));
			} else if("search".equals(key)) {
				item = new ToolbarItem(false, idx + 1, 0, R.drawable.tedit_search,"search", getString(R.string.toolbar_search));
			}
			
			if(item != null) {
				// keep the checked state that was saved for this key
				ToolbarItem existItem = itemMap.get(item.key);
				if(existItem != null) {
					item.checked = existItem.checked;
				}
				items.add(item);
			}
			idx++;
		}		
	}

	@Override
	public void onClick(View v) {
		if(okButton == v){
			// The whole items list, with order numbers and checked flags, is serialized through
			// Gson; the JSONObject round trip logs an indented copy and stores a compact one.
			StringBuilder buf = new StringBuilder();			
			ToolbarConfig config = new ToolbarConfig();
			// The config holds the live list itself, so what is saved is exactly what the grid
			// currently shows.
			config.toolbarItems = this.items;
			try {		
				String result = GsonProvider.getInstance().getGson().toJson(config);
				JSONObject jsonObj = new JSONObject(result);
				Logger.log(TAG, jsonObj.toString(2));
				buf.append(jsonObj.toString());
				
			} catch (Exception e) {
				Logger.logException(e);
			}
			
			// If serialization threw, nothing is stored, but the screen still finishes with
			// RESULT_OK.
			if(buf.length() > 0) {
				SharedPreferences pref = getSharedPreferences("ToolbarChangeLocActivity", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("extra_toolbar_order_json", buf.toString());
				editor.apply();
			}
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		
		}else if(cancelButton == v){
			setResult(Activity.RESULT_CANCELED);
			finish();
			
		}else if(resetButton == v) {
			// Removing the key rather than writing defaults makes the next loadToolbarItems fall
			// back to the built-in order.
			SharedPreferences pref = getSharedPreferences("ToolbarChangeLocActivity", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("extra_toolbar_order_json");
			editor.apply();
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toolbar_loc_change_activity);
		
		// The inflater must exist before the grid lays out rows, since getView inflates each new
		// row with it.
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		bindViews();

		// Runs after the adapter is attached; the adapter reads items on every call, so the filled
		// list is what the grid shows.
		loadToolbarItems();
		
		loadAd();
	}
	
	private void bindViews() {
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		resetButton = (Button) findViewById(R.id.resetBtn);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
				
		gridList = (DraggableGridView) findViewById(R.id.grid_list);
		gridList.setDropListener(this);
	    gridList.setEnableDragAndDrop(true);
		adapter = new ToolbarAdapter();
	    gridList.setAdapter(adapter);		
	}
	
	private void loadAd() {
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		int adState = AdManager.getInstance().getAdState(this);
		// Ad states 0 and -1 hide the banner area entirely; any other value builds and loads a
		// banner.
		if(adState == 0 || adState == -1) {
			adLayout.setVisibility(View.GONE);
		}else {
			adLayout.setVisibility(View.VISIBLE);

			try {
				AdView adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				
				// A loaded banner hides the fallback image selfAdIv, and a failed load shows it
				// again.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						try {
							ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
							iv.setVisibility(View.INVISIBLE);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						try {
							ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
							iv.setVisibility(View.VISIBLE);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				adLayout.addView(adView);
				
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				
			} catch (Exception e) {
				// Any failure building or loading the banner is only logged, and the layout stays
				// visible.
				Logger.logException(e);
			}
		}
	}

	/**
	 * Caches a grid cell's child views so recycled cells skip findViewById.
	 */
	class ToolbarViewHolder {
		TextView name;
		ImageView icon;
		TextView order;
		CheckBox checkBox;
	}
	
	class ToolbarAdapter extends BaseAdapter implements View.OnClickListener {
		
		@Override
		public int getCount() {
			return ToolbarLocChangeActivity.this.items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, which getView and onDrop treat as nothing to show
			// or swap.
			return position >= 0 && position < ToolbarLocChangeActivity.this.items.size() ? ToolbarLocChangeActivity.this.items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row;
					
			ToolbarViewHolder holder = null;
			if (null == convertView) {
				// New cells are inflated without attaching to parent, as AdapterView requires, and
				// get their holder and checkbox listener once.
				row = (ViewGroup) inflater.inflate(R.layout.toolbar_loc_change_griditem, parent, false);
				holder = new ToolbarViewHolder();
				holder.icon = (ImageView) row.findViewById(R.id.toolbarIcon);
				holder.name = (TextView) row.findViewById(R.id.toolbarName);
				holder.order = (TextView) row.findViewById(R.id.toolbarNumTv);
				holder.checkBox = (CheckBox) row.findViewById(R.id.toolBarSelChk);
				holder.checkBox.setOnClickListener(this);
				row.setTag(holder);
			} else {
				row = (ViewGroup) convertView;
				holder = (ToolbarViewHolder) row.getTag();
			}

			ToolbarItem item = (ToolbarItem) this.getItem(position);
			if(item != null) {
				
				if(item.selected) {
					row.setBackgroundResource(R.drawable.toolbar_loc_thumb_boder2);
				}else {
					row.setBackgroundResource(R.drawable.toolbar_loc_thumb_boder1);
				}
				
				holder.icon.setImageResource(item.labelResId);
				holder.name.setText(item.title);
				holder.order.setText(String.valueOf(item.order));

				holder.checkBox.setChecked(item.checked);					
				
				// Re-tagged on every bind, so a click on a recycled cell updates the item now
				// shown, not the one first bound to it.
				holder.checkBox.setTag(item);
			}
			
			return row;
		}

		@Override
		public void onClick(View v) {
			// Copies the box's new state into the item; nothing is saved until OK.
			if(v.getId() == R.id.toolBarSelChk) {
				Object tag = v.getTag();
				if(tag != null && tag instanceof ToolbarItem ) {
					((ToolbarItem) tag).checked = ((CheckBox) v).isChecked();
				}
			}			
		}

	}

	/**
	 * Taps on a cell do nothing; only drags and checkbox clicks change items.
	 */
	@Override
	public void onItemClick(int position) {}

	@Override
	public synchronized void onDrop(int fromPosition, int toPosition) {
		// Both positions are bounds-checked through getItem; if either is out of range, the drop
		// is ignored.
		ToolbarItem fromItem = (ToolbarItem) adapter.getItem(fromPosition);
		ToolbarItem toItem = (ToolbarItem) adapter.getItem(toPosition);
		if(fromItem != null && toItem != null) {
			// swap everything except the displayed order number
			boolean tempEnabled = fromItem.enabled;
			int tempIconResId  = fromItem.iconResId;
			int tempLabelResId  = fromItem.labelResId;
			String tempKey =  fromItem.key;
			String tempTitle = fromItem.title;
			boolean tempSelected = fromItem.selected;
			boolean tempChecked = fromItem.checked;
						
			fromItem.enabled = toItem.enabled;
			fromItem.iconResId = toItem.iconResId;
			fromItem.labelResId = toItem.labelResId;
			fromItem.key = toItem.key;
			fromItem.title = toItem.title;
			fromItem.selected = toItem.selected;
			fromItem.checked = toItem.checked;
			
			toItem.enabled = tempEnabled;
			toItem.iconResId = tempIconResId;
			toItem.labelResId = tempLabelResId;
			toItem.key = tempKey;
			toItem.title = tempTitle;
			toItem.selected = tempSelected;
			toItem.checked = tempChecked;
			
			// Because order stays put, dragging position 0 (select, 1) onto 2 (unselect, 3) leaves
			// unselect at position 0 showing 1 and select at 2 showing 3; the item between is
			// untouched.
			adapter.notifyDataSetChanged();
		}		
	}

	@Override
	public boolean canDrag(int position) {
		// Only positions inside the list can be dragged.
		return (position >= 0 && position < items.size());
	}
}
