/*
 * A DialogPreference whose dialog holds a SeekBar for choosing an integer from 0 up to a
 * configurable maximum, with a lower bound kept while dragging. The number lives in the value
 * field, is stored as a string through persistString, and appears in the summary through
 * getSummary. onCreateDialogView binds the dialog's views and updates the label live, and
 * onDialogClosed commits the bar's position through setValue. onSaveInstanceState and
 * onRestoreInstanceState carry the value across recreation only when it is not persisted.
 * setMaxValue and setMinValue should run before values are set or the dialog opens, since both
 * read them.
 */
package joa.zipper.editor.control.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import zipper.editor.R;

public class CustomSeekBarPreference extends DialogPreference
{
    
    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------
    
    public CustomSeekBarPreference(Context context)
    {
        // Delegates with no attributes; the two-argument constructor still applies the default
        // dialog layout.
        this(context, null);
    }
    
    public CustomSeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Runs after super so that a dialog layout given through XML attributes is already known
        // and kept.
        applyDialogLayout(context, attrs);
    }
    
    public CustomSeekBarPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyDialogLayout(context, attrs);
    }
    
    public void setValue(int value)
    {
        // シークバー範囲外の場合は丸める
        if (value > maxValue)
        {
            // Clamping uses the current maxValue: with maxValue 100 a value of 150 becomes 100,
            // and while maxValue is still 0 every positive value becomes 0.
            value = maxValue;
        }
        else if (value < 0)
        {
            // The lower clamp is 0, so -5 becomes 0.
            value = 0;
        }
        
        // 値が変化したときのみ処理
        if (value != this.value)
        {
            this.value = value;
            if (shouldPersist())
            {
                // Stored as a decimal string, which onSetInitialValue parses back with
                // Integer.parseInt.
                persistString(String.valueOf(value));
            }
            // Makes the preference list re-read getSummary so the new number shows.
            notifyChanged();
        }
    }
    
    public void setMaxValue(int maxValue)
    {
        // Only stored; an open dialog keeps its old bar maximum until onCreateDialogView runs
        // again.
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue)
    {
        // Not applied by setValue; it only limits dragging in the dialog and fills the min label.
        this.minValue = minValue;
    }

    public int getValue()
    {
        return value;
    }
    
    @Override
    public CharSequence getSummary()
    {
        // The summary is used as a format string taking the current value, then the maximum: a
        // summary of "%d / %d" with value 30 and maxValue 100 gives "30 / 100".
        final CharSequence summary = super.getSummary();
        if (summary == null)
        {
            return null;
        }
        
        // 現在の値とシークバーの最大値をsummaryに含めて返す
        return String.format(summary.toString(), getValue(), maxValue);
    }
    
    public CharSequence getValueText()
    {
        return String.valueOf(value);
    }
    
    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------
    
    @Override
    protected View onCreateDialogView()
    {
        // The inflated layout must contain messageTv, minTv, maxTv and seekBar, or the calls below
        // run on null views.
        final View view = super.onCreateDialogView();
        
        /** 各種View */
        this.messageText = (TextView) view.findViewById(R.id.messageTv);
        this.minText = (TextView) view.findViewById(R.id.minTv);
        this.maxText = (TextView) view.findViewById(R.id.maxTv);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        
        // viewの初期処理 ここから
        messageText.setText(String.valueOf(value));
        
        // The maximum is set before the progress because SeekBar caps progress at its max; with
        // max still 0, setProgress(30) would stay 0.
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
        seekBar.setEnabled(true);
        // Attached after setProgress, so the initial value does not pass through the minValue
        // check.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
            }
            
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
            }
            
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if (progress < minValue)
                {
                    // Snaps a drag below the minimum back to minValue; setProgress calls this
                    // listener again with the snapped value.
                    seekBar.setProgress(minValue);
                }
                // Reads getProgress rather than progress so the label shows the snapped value: a
                // drag to 2 with minValue 5 shows 5.
                messageText.setText(String.valueOf(seekBar.getProgress()));
            }
        });
        
        // Filled each time the dialog is created, so the labels follow the latest setMinValue and
        // setMaxValue.
        minText.setText(String.valueOf(minValue));
        maxText.setText(String.valueOf(maxValue));
        // ここまで
        
        return view;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        
        if (positiveResult)
        {
            // 現在の値を取得
            final int progress = seekBar.getProgress();
            // seekBar is the one bound in onCreateDialogView; listeners get the value as a string,
            // matching the stored form, and can reject it.
            if (callChangeListener(String.valueOf(progress)))
            {
                // setValue clamps again and stores only if the value differs.
                setValue(progress);
            }
        }
    }
    
    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        // XML defaults are kept as strings; onSetInitialValue parses them.
        return a.getString(index);
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Any other state class means onSaveInstanceState returned only the parent's state, as it
        // does for persistent preferences.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Goes through setValue, so the restored value is clamped, stored and announced like a
        // user change.
        setValue(myState.value);
    }
    
    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is reloaded from storage, so only an unpersisted value needs
        // saving.
        if (isPersistent())
        {
            // No need to save instance state since it's persistent
            return superState;
        }
        
        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }
    
    /**
     * 初期値をセットする
     *
     * @param restorePersistedValue the restored value
     * @param defaultValue the default value set when calling
     */
    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue)
    {
        int myDefaultValue = 0;
        // caution! defaultValue is method’s argument (having a bit confusing)
        if (defaultValue instanceof String)
        {
            // A non-numeric default string makes parseInt throw NumberFormatException here.
            myDefaultValue = Integer.parseInt((String) defaultValue);
        }
        
        // Falls back to the current value when nothing is stored, and is parsed even when
        // restorePersistedValue is false.
        final int value = Integer.parseInt(getPersistedString(String.valueOf(this.value)));
        
        // 設定画面のリストへ現在値を周知。Summaryへ現在の設定値を表示するため。
        setValue(restorePersistedValue ? value : myDefaultValue);
    }
    
    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------
    
    private void applyDialogLayout(Context context, AttributeSet attrs)
    {
        // Use the default seek bar layout when no dialog layout is set
        if (getDialogLayoutResource() == 0)
        {
            // Runs from both attribute constructors; a layout given in XML is left as is.
            setDialogLayoutResource(R.layout.dialog_seekbar_preference);
        }
    }
    
    // ------------------------------------------------------------------------
    // Member values
    // ------------------------------------------------------------------------
    
    /** シークバーが操作された際に表示するメッセージView */
    private TextView messageText;
    /** 最小値表示View */
    private TextView minText;
    /** 最大値表示View */
    private TextView maxText;
    /** シークバー */
    private SeekBar seekBar;
    
    /** シークバーの最大値 */
    private int maxValue;
    /** SeekBar の現在値 */
    private int value;
    /** SeekBar の最小値 */
    private int minValue;

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------
    
    private static class SavedState extends Preference.BaseSavedState
    {
        /**
         * Filled only when the preference is not persistent.
         */
        int value;
        
        public SavedState(Parcel source)
        {
            super(source);
            // Read after the parent's state, in the same order writeToParcel writes it.
            value = source.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            // Written last so the Parcel constructor can read it after super.
            dest.writeInt(value);
        }
        
        /**
         * Used when saving; onSaveInstanceState fills in value afterwards.
         */
        public SavedState(Parcelable superState)
        {
            super(superState);
        }
        
        /**
         * The framework uses this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
