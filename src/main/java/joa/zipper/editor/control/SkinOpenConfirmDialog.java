/*
 * A two-button confirmation dialog that also lets the user choose a character set from a spinner.
 * Setters store text, listeners and an initial charset. onCreate calls initViews, which inflates
 * the layout, fills the spinner with the caption array, preselects the stored charset by matching
 * it against the value array, and copies the texts into the views. getSelectedCharset maps the
 * spinner position back into the value array. A click clears messageText, calls the left
 * (BUTTON_POSITIVE) or right (BUTTON_NEGATIVE) listener, and then dismisses.
 */
package joa.zipper.editor.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import lib.base.app.util.NumberUtils;
import zipper.editor.R;
import joa.zipper.editor.util.SpinnerHelper;

public class SkinOpenConfirmDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener  {
    
    private Context context;
    
    private String titleText;
    private String messageText;
    
    private OnCancelListener cancelListener;
    private TextView titleView;
    private TextView messageView;
    private TextView leftButton;
    private TextView rightButton;
    private String leftText;
    private String rightText;
    
    private OnClickListener leftListener;
    private OnClickListener rightListener;
    private boolean cancelable;
    private boolean leftAlignMessage;

    /**
     * キャラクターセットリスト
     */
    private TextView charsetLabel;
    private Spinner  charsetSpinner;
    private String[] charsetValues;
    private String[] charsetCaptions;
    /**
     * Holds the initial charset set through setCharset; the user's choice is read from the spinner
     * instead.
     */
    private String   selectedCharset;

	public SkinOpenConfirmDialog(Context context) {
		super(context, R.style.Theme_DialogCommonSkin);
		this.context = context;
		titleText = "";
		messageText = "";
        cancelListener = null;
        leftText = context.getString(android.R.string.ok);
        rightText = "";
        cancelable = true;
        leftAlignMessage = false;
        selectedCharset = "";
	}
    
    private void initViews() {    	
        setContentView(R.layout.skin_confirm_open_dialog);

    	titleView = (TextView)findViewById(R.id.popup_title);
        messageView = (TextView)findViewById(R.id.popup_message);
        leftButton = (TextView)findViewById(R.id.popup_leftBtn);
        rightButton = (TextView)findViewById(R.id.popup_rightBtn);

        //キャラクターセットの出力
        charsetLabel = (TextView)findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner)findViewById(R.id.charsetOpenSpinner);
        // Captions feed the spinner and values are looked up by the same index, so the code relies
        // on spinner position i matching charsetValues[i].
        charsetValues = context.getResources().getStringArray(R.array.CharcterSet_open_values);
        charsetCaptions = context.getResources().getStringArray(R.array.CharcterSet_open);
    	SpinnerHelper.populateSpinner(context, charsetSpinner, charsetCaptions, true);
        // A charset is preselected only when the helper reports one was stored; otherwise the
        // spinner keeps its default position.
        if (NumberUtils.isNotEmpty(selectedCharset))
            selectCharset(charsetSpinner, selectedCharset);

        // Only the title view is null-checked; the message and button views are used directly.
        if (titleView != null)
            titleView.setText(titleText);
        messageView.setText(messageText);
        if (leftAlignMessage) messageView.setGravity(Gravity.LEFT);
        leftButton.setText(leftText);
        rightButton.setText(rightText);

        // The stored flag is applied before the listeners are attached. The cancel callback is
        // registered when the dialog is cancelable, or by setOnCancelListener.
        setCancelable(cancelable);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        if (cancelable)
            super.setOnCancelListener(this);
    }
    
    /****
     * 右側ボタンの設定
     * @param resId
     * @param listener
     */
    public SkinOpenConfirmDialog setRightButton(int resId, OnClickListener listener) {
        // The resource id is resolved to a string at once, so the button text is fixed when this
        // setter is called.
        this.rightText = context.getString(resId);
        this.rightListener = listener;

        return this;
    }
    
    /**
     * タイトル設定
     * @param value
     */
    public SkinOpenConfirmDialog setTitleText(String value) {
    	this.titleText = value;
    	
    	return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        
        // The views are bound in onCreate; a dialog that was never shown has none to clear.
        if (messageView != null)
            messageView.setText("");        
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // Kept for onCancel to call, since the dialog registers itself as the cancel listener.
        cancelListener = listener;
        super.setOnCancelListener(this);
    }

    @Override
	public void onCancel(DialogInterface dialog) {
    	// Clears the stored message, as the button handlers do, before forwarding the cancel to
    	// the stored listener.
    	messageText = null;
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
	}
	
    @Override
	public void onClick(View v) {
        if (leftButton == v) {
        	messageText = null;
            if (leftListener != null) {
                // The listener runs before dismiss, so it can read getSelectedCharset while the
                // dialog is still showing.
                leftListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
                dismiss();
            } else
            	dismiss();
        } else if (rightButton == v){
        	messageText = null;
            if (rightListener != null) {
                rightListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);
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

    public SkinOpenConfirmDialog setCharset(String value) {
        this.selectedCharset = value;
        return this;
    }

    public SkinOpenConfirmDialog setMessage(String value) {
        this.messageText = value;
        
        return this;
    }

    /**
     * Position 0 returns an empty string, so the first entry stands for no explicit charset;
     * position 2 returns charsetValues[2]. The method needs onCreate to have run, because
     * charsetSpinner is bound there.
     */
    public String getSelectedCharset() {
        if (charsetSpinner.getSelectedItemPosition() > 0)
            return charsetValues[charsetSpinner.getSelectedItemPosition()];
        else
            return "";
    }

    public SkinOpenConfirmDialog setCancelFlag(boolean flag) {
        cancelable = flag;
        
        return this;
    }
    
    /**
     * A case-insensitive linear search in which the first match wins. When nothing matches, the
     * spinner's selection is left unchanged.
     */
    private void selectCharset(Spinner spinner, String charset) {
        for (int i = 0; i < charsetValues.length; i++) {
            if (charsetValues[i].equalsIgnoreCase(charset)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public SkinOpenConfirmDialog setLeftButton(int resId, OnClickListener listener) {
        this.leftText = context.getString(resId);
        this.leftListener = listener;

        return this;
    }
}
