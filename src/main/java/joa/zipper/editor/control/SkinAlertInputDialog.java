/*
 * A themed dialog with a text field and two buttons. Its chained setters only store values in
 * fields, and buildLayout applies them when onCreate runs on first show. Either button passes
 * BUTTON_POSITIVE or BUTTON_NEGATIVE to its listener, then dismisses. GO or Enter in the field
 * acts as the left button, and cancellation goes through the dialog itself to an optional outer
 * listener.
 */
package joa.zipper.editor.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import joa.zipper.editor.R;

public class SkinAlertInputDialog extends Dialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener {
	private Context context;
	private String title;
	private String message;
	private Drawable icon;
	private DialogInterface.OnClickListener leftListener;
	private DialogInterface.OnClickListener rightListener;
	private DialogInterface.OnCancelListener cancelListener;
	private String leftText;
	private String rightText;
	private int flags;
	private boolean cancelable;
	private TextView titleView;
	private TextView messageView;
	private TextView leftButton;
	private TextView rightButton;
	private boolean leftAlignMessage;

	private ImageView iconView;
	private String hint;
	private EditText inputField;
	private boolean submitOnEnter;

	/**
	 * Defaults: the left button shows the platform OK string, the right button has no text, the
	 * dialog is dismissible and Enter submits.
	 */
	public SkinAlertInputDialog(Context context) {
		super(context, R.style.Theme_DialogCommonSkin);
		this.context = context;
		title = "";
		message = "";
		hint = "";
		cancelListener = null;
		leftText = this.context.getString(android.R.string.ok);
		rightText = "";
		cancelable = true;
		flags = 0;
		leftAlignMessage = false;
		submitOnEnter = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// buildLayout runs once here, so setters called after the first show do not update the
		// views.
		buildLayout();
	}

	@SuppressWarnings("deprecation")
	private void buildLayout() {
		setContentView(R.layout.skin_alertdialog_input);
		titleView = (TextView) findViewById(R.id.popup_title);
		messageView = (TextView) findViewById(R.id.popup_message);
		leftButton = (TextView) findViewById(R.id.popup_leftBtn);
		inputField = (EditText) findViewById(R.id.popup_edit);

		if (iconView != null) {
			iconView.setImageDrawable(icon);
		}

		if (titleView != null) {
			titleView.setText(title);
		}

		messageView.setText(message);

		if (leftAlignMessage) {
			messageView.setGravity(Gravity.LEFT);
		}
		leftButton.setText(leftText);
		inputField.setHint(hint);

		// Applies the flag stored by setDismissible.
		setCancelable(cancelable);

		// The cancel callback is registered for a dismissible dialog, or by setOnCancelListener.
		if (cancelable) {
			super.setOnCancelListener(this);
		}

		leftButton.setOnClickListener(this);
		rightButton = (TextView) findViewById(R.id.popup_rightBtn);
		rightButton.setText(rightText);
		rightButton.setOnClickListener(this);

		if (submitOnEnter) {
			// A GO action or an Enter key-down clicks the left button. Any exception while
			// checking is swallowed, and returning true consumes every editor action.
			inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					try {
						if (actionId == EditorInfo.IME_ACTION_GO || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							leftButton.performClick();
						}
					} catch (Exception e) {

					}
					return true;
				}
			});
		}
	}

	/**
	 * Chained setters only store values, and buildLayout applies them.
	 */
	public SkinAlertInputDialog setLeftButton(String text, android.content.DialogInterface.OnClickListener listener) {
		leftText = text;
		leftListener = listener;
		return this;
	}

	public SkinAlertInputDialog setRightButton(String text, android.content.DialogInterface.OnClickListener listener) {
		rightText = text;
		rightListener = listener;
		return this;
	}

	@Override
	@Deprecated
	public void setTitle(int resId) {
		super.setTitle(resId);
	}

	/**
	 * Fills the custom title view, while setTitle(int) goes to the platform title.
	 */
	public SkinAlertInputDialog setTitleText(String value) {
		title = value;
		return this;
	}

	public SkinAlertInputDialog setMessage(String value) {
		message = value;
		return this;
	}

	public SkinAlertInputDialog setHint(String value) {
		hint = value;
		return this;
	}

	@Override
	@Deprecated
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	public SkinAlertInputDialog setDismissible(boolean flag) {
		cancelable = flag;
		return this;
	}

	/**
	 * inputField is assigned in buildLayout, so this needs the dialog to have been created first.
	 */
	public String getInputText() {
		return inputField.getText().toString();
	}

	@Override
	public void onClick(View view) {
		// Either button clears message; the left button reports BUTTON_POSITIVE.
		if (leftButton == view) {
			message = null;
			if (leftListener != null) {
				// The listener runs before dismiss, so it can still read getInputText.
				leftListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
				dismiss();
			} else {
				dismiss();
			}
		} else if (rightButton == view) {
			message = null;
			if (rightListener != null) {
				// As with the left button, the listener runs before dismiss.
				rightListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
				dismiss();
			} else {
				dismiss();
			}
		}
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		// Kept for onCancel to call, since the dialog registers itself as the cancel listener.
		cancelListener = listener;
		super.setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clears message and passes the same dialog to the outer listener, if one was set.
		message = null;
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// messageView exists only after onCreate; a dialog that was never shown has none to clear.
		if (messageView != null)
			messageView.setText("");
	}
}
