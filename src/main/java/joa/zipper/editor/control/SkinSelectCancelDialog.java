/*
 * A skinned dialog with a title, a vertical list of tappable rows built from an item array, and a
 * single left button. In onCreate it reads the display's scaledDensity, then initViews inflates
 * one row per item, and each row is tagged with its index. onClick tells the button apart from the
 * rows and passes a row's tag to the item listener as its position. A row tap leaves the dialog
 * open when an item listener is set; without one, the tap dismisses.
 */
package joa.zipper.editor.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zipper.editor.R;

public class SkinSelectCancelDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener  {
    
    private Context context;
    
    private String titleText;
    private CharSequence[] items;
    private OnCancelListener cancelListener;
    private TextView titleView;
    private TextView leftButton;
    private String leftText;
    
    private OnClickListener leftListener;
    private OnClickListener itemListener;
    private boolean cancelable;
    private float scaledDensity;
    
	public SkinSelectCancelDialog(Context context) {
		super(context, R.style.Theme_DialogCommonSkin);
		this.context = context;
        // Only the button text gets a default here. setItems must be called before the dialog is
        // shown, because initViews reads items.length.
        leftText = "";
	}
    
    private void initViews() {
        setContentView(R.layout.skin_selectdialog_cancel);

    	titleView = (TextView)findViewById(R.id.popup_title);
        leftButton = (TextView)findViewById(R.id.popup_leftBtn);
        leftButton.setText(leftText);
        leftButton.setOnClickListener(this);

        titleView.setText(titleText);
        
        LinearLayout contextLayout = (LinearLayout)findViewById(R.id.popup_contextLayout);
        // Row ids start from the container's own id and grow by 10 per row, so a container id of N
        // gives rows the ids N+10, N+20 and so on.
        int startId = contextLayout.getId();
        
        for (int i = 0; i < items.length; i++) {
        	startId = addItemView(contextLayout, startId, items[i], i);
        }

        setCancelable(cancelable);
        if (cancelable)
            super.setOnCancelListener(this);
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
        if (leftButton == v) {
            if (leftListener != null) {
                // The left button reports BUTTON_NEGATIVE here, and dismiss follows in both
                // branches.
                leftListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);
                dismiss();
            } else
            	dismiss();
        } else {
            // Any click that is not the left button is treated as a row, whose tag holds the index
            // given in addItemView.
            if (itemListener != null) {
            	int position = (Integer)v.getTag();
                itemListener.onClick(this, position);
            } else
            	dismiss();
        }
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(outDisplayMetrics);
        // This must be read before initViews, because addItemView uses it for the row height.
        scaledDensity = outDisplayMetrics.scaledDensity;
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
    
    private int addItemView(LinearLayout contextLayout, int startId, CharSequence text, int index) {
    	LayoutInflater inflater = getLayoutInflater();
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.skin_selectdialog_cancelitem, null);
    	
    	// Each row is 40 scaled pixels tall; a scaledDensity of 2.0 gives 80 px, and the cast
    	// truncates any fraction.
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(scaledDensity * 40));
    	contextLayout.addView(layout, layoutParams);
    	
    	TextView tv = (TextView)layout.findViewById(R.id.textview);
    	tv.setText(text);
    	
    	int currentId = startId + 10;
    	layout.setId(currentId);
    	layout.setClickable(true);
        layout.setOnClickListener(this);
        // The tag carries the item index that onClick unboxes and passes to the item listener.
        layout.setTag(index);
        
    	return currentId;
    }
    
    public SkinSelectCancelDialog setCancelFlag(boolean flag) {
        cancelable = flag;
        
        return this;
    }
    
    public SkinSelectCancelDialog setTitleText(String value) {
		this.titleText = value;
		
		return this;
    }

    /**
     * The listener is called with this dialog and the tapped row's index.
     */
    public SkinSelectCancelDialog setItems(CharSequence[] items, OnClickListener listener) {
    	this.items = items;
    	this.itemListener = listener;
    	
    	return this;
    }

    public SkinSelectCancelDialog setLeftButton(int resId, OnClickListener listener) {
        this.leftText = context.getString(resId);
        this.leftListener = listener;

        return this;
    }
}
