/*
 * A skinned alert dialog with left, center and right text buttons, configured through chained
 * setters before it is shown. The setters only store text and listeners in fields. onCreate
 * inflates the layout, and bindViews copies those fields into the views, so setter calls made
 * after creation never reach the screen. A button click clears messageText and calls the matching
 * listener with BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL for left, center and right,
 * then dismisses. Cancelling goes through onCancel, which forwards to the listener kept by
 * setOnCancelListener.
 */
package joa.zipper.editor.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zipper.editor.R;

public class SkinAlertYesNoCancelDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener  {
    
    private Context context;
    
    private String titleText;
    private String messageText;
    private Drawable iconDrawable;
    
    private OnCancelListener cancelListener;
    private TextView titleView;
    private TextView messageView;
    private ImageView icon;
    private TextView leftButton;
    private TextView centerButton;
    private TextView rightButton;
    private String leftText;
    private String centerText;
    private String rightText;
    
    private OnClickListener leftListener;
    private OnClickListener centerListener;
    private OnClickListener rightListener;
    private boolean cancelable;
    private boolean leftAlignMessage;
    
	public SkinAlertYesNoCancelDialog(Context context) {
		super(context, R.style.Theme_DialogCommonSkin);
		this.context = context;
		titleText = "";
		messageText = "";
        cancelListener = null;
        // The left button defaults to the platform's OK text, and the center button's text starts
        // empty.
        leftText = context.getString(android.R.string.ok);
        centerText = "";
        cancelable = true;
        leftAlignMessage = false;
	}
    
    private void bindViews() {
        titleView = (TextView)findViewById(R.id.popup_title);
        messageView = (TextView)findViewById(R.id.popup_message);
        leftButton = (TextView)findViewById(R.id.popup_leftBtn);
        
        if (icon != null) {
            icon.setImageDrawable(iconDrawable);
        }
        // Only the title is null-checked here; the message view and the three buttons are used
        // directly, so the layout must contain them.
        if (titleView != null)
            titleView.setText(titleText);
        messageView.setText(messageText);
        if (leftAlignMessage) messageView.setGravity(Gravity.LEFT);
        leftButton.setText(leftText);

        // Applies the flag stored by setCancelFlag. The cancel callback is registered when the
        // dialog is cancelable, or by setOnCancelListener.
        setCancelable(cancelable);
        if (cancelable)
            super.setOnCancelListener(this);

        leftButton.setOnClickListener(this);
        
        centerButton = (TextView)findViewById(R.id.popup_centerBtn);
        centerButton.setText(centerText);
        centerButton.setOnClickListener(this);
        
        rightButton = (TextView)findViewById(R.id.popup_rightBtn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(this);
    }
    
    /**
     * The stored listener receives BUTTON_NEGATIVE when the center button is tapped.
     */
    public SkinAlertYesNoCancelDialog setCenterButton(String text, OnClickListener listener) {
        this.centerText = text;
        this.centerListener = listener;
        return this;
    }
    
    public SkinAlertYesNoCancelDialog setLeftButton(String text, OnClickListener listener) {
        this.leftText = text;
        this.leftListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        
        // messageView is bound in onCreate; a dialog that was never shown has none to clear.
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
    	// Clears the stored message, as every button handler does, before forwarding the cancel.
    	messageText = null;

        if (cancelListener != null)
            cancelListener.onCancel(dialog);
	}
	
    @Override
	public void onClick(View v) {
        // Views are matched by identity against the bound buttons; a click from any other view is
        // ignored.
        if (leftButton == v) {
        	messageText = null;

            if (leftListener != null) {
                // The listener runs while the dialog is still showing, and dismiss follows whether
                // or not a listener exists.
                leftListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
                dismiss();
            } else
            	dismiss();
        } else if (centerButton == v) {
        	messageText = null;

            if (centerListener != null) {
                centerListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);
                dismiss();
            } else
            	dismiss();
        } else if (rightButton == v) {
        	messageText = null;

            if (rightListener != null) {
                rightListener.onClick(this, AlertDialog.BUTTON_NEUTRAL);
                dismiss();
            } else
            	dismiss();
        }
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // The content view must be set before bindViews, because findViewById searches only the
        // inflated content.
        setContentView(R.layout.skin_alertdialog_oknocancel);
    	bindViews();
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
    
    /**
     * Read only in bindViews, so it must be set before the dialog is first shown.
     */
    public SkinAlertYesNoCancelDialog setTitleText(String value) {
		this.titleText = value;
		
		return this;
    }

    /**
     * 右側ボタン設定
     * @param buttonText
     * @param listener
     */
    public SkinAlertYesNoCancelDialog setRightButton(String buttonText, OnClickListener listener) {
        // The stored listener receives BUTTON_NEUTRAL when the right button is tapped.
        this.rightText = buttonText;
        this.rightListener = listener;

        return this;
    }

    public SkinAlertYesNoCancelDialog setMessage(String value) {
        this.messageText = value;
        
        return this;
    }

    /**
     * Only stored here; bindViews applies it with setCancelable and decides whether to register
     * the cancel callback.
     */
    public SkinAlertYesNoCancelDialog setCancelFlag(boolean flag) {
        cancelable = flag;
        
        return this;
    }
}
