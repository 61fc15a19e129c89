/*
 * A two-button confirmation dialog that also offers a charset spinner, a line-break spinner and a
 * keep-setting check row. Setters store the initial charset, line-break index, texts and
 * listeners. onCreate calls initViews, which inflates the layout, fills and preselects the charset
 * spinner, sets the line-break selection and wires up the clicks. The left and right listeners run
 * before dismiss, and callers can read getCharset, getLineBreak and isKeepSetting from them.
 * Tapping the keep-setting row only toggles the flag and its check mark; the dialog stays open.
 */
package joa.zipper.editor.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import lib.base.app.util.NumberUtils;
import zipper.editor.R;
import joa.zipper.editor.util.SpinnerHelper;

public class SkinSaveConfirmDialog extends AppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener  {
    
    private Context context;
    
    private String titleText;   //タイトル
    private String messageText; //メッセージ
    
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
     * Starts as the selection set through setLineBreakIndex (0 by default), and getLineBreak
     * overwrites it with the spinner's current position.
     */
    private int lineBreakIndex;

    /**
     * キャラクターセットリスト
     */
    private TextView charsetLabel;
    private Spinner  charsetSpinner;
    private TextView lineBreakLabel;
    private Spinner  lineBreakSpinner;
    private String[] charsetValues;
    private String[] charsetCaptions;
    private String   charsetValue;

    private ViewGroup keepSettingLayout;
    private TextView keepSettingLabel;
    private CheckedTextView keepSettingCheck;
    /**
     * Starts false, and each tap on the keep-setting row flips it. isKeepSetting reads this field,
     * not the check view.
     */
    private boolean keepSetting;

	public SkinSaveConfirmDialog(Context context) {
		super(context, R.style.Theme_DialogCommonSkin);
		this.context = context;
		titleText = "";
		messageText = "";
        cancelListener = null;
        leftText = context.getString(android.R.string.ok);
        rightText = "";
        cancelable = true;
        leftAlignMessage = false;
        charsetValue = "";
        lineBreakIndex = 0;

        keepSetting = false;
    }
    
    private void initViews() {
        setContentView(R.layout.skin_confirm_save_dialog);
    	titleView = (TextView)findViewById(R.id.popup_title);
        messageView = (TextView)findViewById(R.id.popup_message);
        leftButton = (TextView)findViewById(R.id.popup_leftBtn);
        rightButton = (TextView)findViewById(R.id.popup_rightBtn);

        //キャラクターセットの出力
        charsetLabel = (TextView)findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner)findViewById(R.id.charsetSaveSpinner);
        lineBreakLabel = (TextView)findViewById(R.id.lineBreakTv);
        lineBreakSpinner = (Spinner)findViewById(R.id.lineBreakSpinner);

        keepSettingLayout = (ViewGroup)findViewById(R.id.keepSettingLayout);
        keepSettingCheck = (CheckedTextView)findViewById(R.id.keepSettingChk);
        keepSettingLabel = (TextView)findViewById(R.id.keepSettingChkTv);

        // Spinner position i is read back as charsetValues[i] by both selectCharset and
        // getCharset, so the two arrays must stay aligned.
        charsetValues = context.getResources().getStringArray(R.array.CharcterSet);
        charsetCaptions = context.getResources().getStringArray(R.array.CharcterSet_caption);
    	SpinnerHelper.populateSpinner(context, charsetSpinner, charsetCaptions, false);
        // The stored charset is preselected only when the helper reports one was given.
        if (NumberUtils.isNotEmpty(charsetValue))
            selectCharset(charsetSpinner, charsetValue);

        if (titleView != null)
            titleView.setText(titleText);
        messageView.setText(messageText);
        if (leftAlignMessage) messageView.setGravity(Gravity.LEFT);
        leftButton.setText(leftText);
        rightButton.setText(rightText);

        // Applies the stored index; the spinner's entries are not set in this class.
        lineBreakSpinner.setSelection(lineBreakIndex);

        setCancelable(cancelable);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // The keep-setting row is a third click target, which onClick handles without dismissing
        // the dialog.
        keepSettingLayout.setOnClickListener(this);

        if (cancelable)
            super.setOnCancelListener(this);
    }
    
    public SkinSaveConfirmDialog setRightButton(int resId, OnClickListener listener) {
        this.rightText = context.getString(resId);
        this.rightListener = listener;

        return this;
    }

    public SkinSaveConfirmDialog setLeftButton(int resId, OnClickListener listener) {
        this.leftText = context.getString(resId);
        this.leftListener = listener;

        return this;
    }
    
    public SkinSaveConfirmDialog setTitleText(String value) {
    	this.titleText = value;
    	
    	return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        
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
        // Clears the stored message before forwarding the cancel to the listener kept by
        // setOnCancelListener.
        messageText = null;

        if (cancelListener != null)
            cancelListener.onCancel(dialog);
	}
	
    @Override
	public void onClick(View v) {
        if (leftButton == v) {
            messageText = null;

            if (leftListener != null) {
                // The listener runs before dismiss, so the spinner and check values it reads still
                // reflect the user's choices.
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
        } else if (keepSettingLayout == v) {
            // The flag is flipped first and then mirrored into the check view, so the field and
            // the view stay in step.
            keepSetting = !keepSetting;

            setKeepSettingChecked(keepSetting);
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

    public boolean isKeepSetting() {
        return keepSetting;
    }

    public SkinSaveConfirmDialog setCharset(String value) {
        this.charsetValue = value;
        return this;
    }

    public SkinSaveConfirmDialog setMessage(String message) {
        this.messageText = message;
        
        return this;
    }

    public String getCharset() {
        // The spinner's invalid position falls back to "UTF-8". Unlike the open dialog, position 0
        // here is a real charset.
        if (charsetSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION)
            return charsetValues[charsetSpinner.getSelectedItemPosition()];
        else
            return "UTF-8";
    }

    public int getLineBreak() {
        // Returns the live spinner position and also stores it in lineBreakIndex; this is
        // Spinner.INVALID_POSITION (-1) when nothing is selected.
        lineBreakIndex = lineBreakSpinner.getSelectedItemPosition();
        return lineBreakIndex;
    }

    private void setKeepSettingChecked(boolean checked) {
        keepSettingCheck.setChecked(checked);
    }

    /**
     * Only stored here; initViews applies it to the spinner, so it must be set before the dialog
     * is shown.
     */
    public SkinSaveConfirmDialog setLineBreakIndex(int value) {
        this.lineBreakIndex = value;
        return this;
    }

    public SkinSaveConfirmDialog setCancelFlag(boolean flag) {
        cancelable = flag;

        return this;
    }

    /**
     * A case-insensitive linear search in which the first match wins; when nothing matches, the
     * selection is left unchanged.
     */
    private void selectCharset(Spinner spinner, String charset) {
        for (int i = 0; i < charsetValues.length; i++) {
            if (charsetValues[i].equalsIgnoreCase(charset)) {
                spinner.setSelection(i);
                return;
            }
        }
    }
}
