package joa.zipper.editor.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import joa.zipper.editor.model.StorageEntry;

/**
 * The storage shortcut spinner's rows: each StorageEntry's name with its icon, whose drawable id
 * the entry carries in iconResId.
 */
public class ShortCutAdapter extends BaseAdapter {
    private ArrayList<StorageEntry> entries = new ArrayList<StorageEntry>();
    private LayoutInflater inflater;
    private int iconPadding;
    private boolean showIcons;

    /**
     * @param iconPaddingDp space between icon and name, in dp
     * @param showIcons     whether rows show the entry's icon
     */
    public ShortCutAdapter(Context context, int iconPaddingDp, boolean showIcons) {
        inflater = LayoutInflater.from(context);
        iconPadding = (int) (iconPaddingDp * context.getResources().getDisplayMetrics().density);
        this.showIcons = showIcons;
    }

    public void setEntries(ArrayList<StorageEntry> list) {
        entries.clear();
        entries.addAll(list);
        notifyDataSetChanged();
    }

    public void addEntry(StorageEntry entry) {
        entries.add(entry);
        notifyDataSetChanged();
    }

    public ArrayList<StorageEntry> getEntries() {
        return entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        TextView tv = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        StorageEntry entry = entries.get(position);
        tv.setText(entry.name);
        tv.setCompoundDrawablesWithIntrinsicBounds(showIcons ? entry.iconResId : 0, 0, 0, 0);
        tv.setCompoundDrawablePadding(iconPadding);
        return tv;
    }
}
