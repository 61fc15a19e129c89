/*
 * Lets the user pick one NamePair from a ListView, with each row showing its name and value in two
 * text views, plus a single left button. Setters store the title, items and listeners. onCreate
 * calls initViews, which binds the views, wires up the button and the cancel callback, and wraps
 * the items list in an ItemAdapter. Tapping an item calls the item listener with its position and
 * leaves the dialog open; without a listener, the tap dismisses. The left button calls its
 * listener with BUTTON_NEGATIVE and then dismisses.
 */
package joa.zipper.editor.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zipper.editor.R;
import joa.zipper.editor.model.NamePair;

public class SkinSelectListDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener  {

    private Context context;

    private String titleText;
    /**
     * The adapter wraps this list when the dialog is created, so setItems must be called before
     * the dialog is shown.
     */
    private ArrayList<NamePair> items;
    private OnCancelListener cancelListener;
    private TextView titleView;
    private TextView leftButton;
    private String leftText;
    private ListView listView;
    private ItemAdapter adapter;

    private OnClickListener leftListener;
    private OnClickListener itemListener;
    private boolean cancelable;

    public SkinSelectListDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        this.context = context;
        leftText = "";
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // Kept for onCancel to call, since the dialog registers itself as the cancel listener.
        cancelListener = listener;
        super.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // Only the left button is registered with this handler; item taps come through the list's
        // OnItemClickListener.
        if (leftButton == v) {
            if (leftListener != null) {
                leftListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);
                dismiss();
            } else
                dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    @Deprecated
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Override
    @Deprecated
    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    private void initViews() {
        setContentView(R.layout.skin_select_listdialog);

        titleView = (TextView)findViewById(R.id.popup_title);
        leftButton = (TextView)findViewById(R.id.popup_leftBtn);
        listView = (ListView)findViewById(R.id.popup_listView);

        leftButton.setText(leftText);
        leftButton.setOnClickListener(this);

        titleView.setText(titleText);

        setCancelable(cancelable);
        if (cancelable)
            super.setOnCancelListener(this);

        // The same layout is passed to the adapter, but getView inflates the row itself and fills
        // the title and content views.
        adapter = new ItemAdapter(context, R.layout.skin_select_listdialog_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When a listener is set the dialog stays open, and closing it is left to that
                // listener.
                if (itemListener != null)
                    itemListener.onClick(SkinSelectListDialog.this, position);
                else
                    dismiss();
            }
        });
    }

    public SkinSelectListDialog setCancelFlag(boolean flag) {
        cancelable = flag;

        return this;
    }

    public SkinSelectListDialog setTitleText(String value) {
        this.titleText = value;

        return this;
    }

    public SkinSelectListDialog setItems(ArrayList<NamePair> items, OnClickListener listener) {
        this.items = items;
        this.itemListener = listener;

        return this;
    }

    public SkinSelectListDialog setLeftButton(int resId, OnClickListener listener) {
        this.leftText = context.getString(resId);
        this.leftListener = listener;

        return this;
    }

    class ItemAdapter extends ArrayAdapter<NamePair> {

        /**
         * These fields hold the views of the row bound most recently, replaced on every getView
         * call.
         */
        private TextView titleView;
        private TextView contentView;

        public ItemAdapter(Context context, int textViewResourceId, List<NamePair> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout l;
            // A recycled row is reused as is; a new one is inflated without being attached,
            // because the ListView adds it itself.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                l = (LinearLayout) inflater.inflate(R.layout.skin_select_listdialog_item, parent, false);
            } else {
                l = (LinearLayout) convertView;
            }

            NamePair item = getItem(position);
            // A null item leaves the row's text as it was, which for a recycled row is the
            // previous item's text.
            if (item != null) {
                titleView = (TextView) l.findViewById(R.id.titleTv);
                contentView = (TextView) l.findViewById(R.id.contentTv);

                titleView.setText(item.name);
                contentView.setText(item.value);
            }

            return l;
        }
    }
}
