/*
 * Shows a title-less dialog listing ListItem entries, each split into a title line and an optional
 * content body, and reports the user's choice to an ItemSelectionListener. Tapping an item
 * dismisses the dialog and passes the item's value to the listener, while cancelling passes null
 * instead. The inner adapter holds the list, builds each row and handles clicks, and it relies on
 * the inflater that onCreate sets up, so rows can only be built after onCreate has run.
 */
package org.test.flashtest.systeminfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import zipper.editor.R;
import lib.shared.core.list.item.ListItem;
import lib.browser.core.model.listener.ItemSelectionListener;

/**
 *	시스템 정보를 표시하는 dialog  
 */
public class SystemDetailDialog extends Dialog implements DialogInterface.OnCancelListener {
	private Context context;
	private LayoutInflater inflater;

	private ListView listView;
	private MountListAdapter adapter;
	private ItemSelectionListener<Integer> listener;
	
	private List<? extends ListItem> items;
	private long lastClickTime;							// 마지막 click시간
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature has to come before setContentView, since the window rejects feature
		// requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_detail_dialog);
		
		listView = (ListView)findViewById(R.id.listview);
			
		adapter = new MountListAdapter();
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);	
		this.setOnCancelListener(this);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter already holds its own reference to the list, so clearing this field does not
		// empty the displayed rows.
		items = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog gives the listener null, so the caller can tell that nothing was
		// chosen.
		listener.onSelected(null);
	}
	
	protected SystemDetailDialog(Context context, List<? extends ListItem> items, ItemSelectionListener<Integer> listener) {
		super(context);
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	private class MountListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	    private List<? extends ListItem> items;
		private ImageView iconView;
		private TextView titleView;
		private TextView contentView;
		
		public void setItems(List<? extends ListItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (items == null) ? 0: items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			if (convertView == null) {
				// A recycled row is reused as is; only a null convertView inflates a new row,
				// which is not attached to parent.
				layout = (LinearLayout)inflater.inflate(R.layout.system_detail_item, parent, false);
			} else {
				layout = (LinearLayout)convertView;
			}

			iconView = (ImageView)layout.findViewById(R.id.iconIv);
			titleView = (TextView)layout.findViewById(R.id.titleTv);
			contentView = (TextView)layout.findViewById(R.id.contentTv);
			
			ListItem item = getItem(position);
			if (item != null) {
				if (item.icon != null)
					iconView.setImageDrawable(item.icon);
				else
					iconView.setImageDrawable(null);
				
				// first line is the title, the rest is the content
				int nIdx = item.text.indexOf('\n');
				// nIdx > 0 means a non-empty first line; for "SD card\nfree 2 GB" the title is "SD
				// card" and the content "free 2 GB". Text with no newline, or starting with one,
				// is shown whole as the title with the content hidden.
				if (nIdx > 0) {
					titleView.setText(item.text.substring(0, nIdx).trim());
					contentView.setText(item.text.substring(nIdx+1).trim());
					contentView.setVisibility(View.VISIBLE);
				} else {
					titleView.setText(item.text);
					contentView.setVisibility(View.GONE);
				}
			}
			
			return layout;
		}

		@Override
		public ListItem getItem(int position) {
			if (items != null && position >= 0 && position < items.size())
				return items.get(position);
			else
				return null;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			long now = System.currentTimeMillis();
			// Clicks within 1000 ms of the last accepted click are ignored, so a double tap cannot
			// deliver two selections; lastClickTime is a field of the enclosing dialog.
			if (now - lastClickTime < 1000)
				return;
			
			lastClickTime = now;
			ListItem item = getItem(position);
			if (item != null) {
				// The dialog is dismissed before the listener runs, and dismissing does not fire
				// onCancel, so the listener receives only the item's value here.
				dismiss();
				listener.onSelected(item.value); 
			}
		}
	}
}
