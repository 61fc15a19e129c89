/*
 * Supplies navigation-list rows from two parallel arrays that hold a title and an icon for each
 * position. getView and getDropDownView inflate different layouts but fill them the same way, and
 * both reuse the ViewHolder stored in a recycled row's tag so they skip the findViewById lookups.
 */
package joa.zipper.editor.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zipper.editor.R;

public class AbNavigationListAdapter extends BaseAdapter {

	/**
	 * Indexed in step with icons. Its length alone gives the count, so icons needs at least as
	 * many entries or binding a row throws.
	 */
	private String[] titles;
	private Drawable[] icons;
	private LayoutInflater inflater;

	public AbNavigationListAdapter(Context context, String[] titles, Drawable[] icons) {
		this.titles = titles;
		this.icons = icons;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.ab_navigation_list_dropdown_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();			
		}
		
		holder.title.setText(titles[position]);
		holder.icon.setImageDrawable(icons[position]);
		return view;
	}

	@Override
	public Object getItem(int position) {		
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids hold only while the arrays keep their order.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.ab_navigation_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();			
		}
		
		holder.title.setText(titles[position]);
		holder.icon.setImageDrawable(icons[position]);
		return view;
	}

	/**
	 * Created once per inflated row and kept in the row's tag, so a recycled row is refilled
	 * without searching its views again.
	 */
	private class ViewHolder {
		public TextView title;
		public ImageView icon;
	}
}
