/*
 * Checks the skinned dialog classes on a bare activity. It covers which button code each button
 * reports, that Back reaches the caller's cancel listener, that dismissing a dialog never shown
 * does not throw, and what the input, open-confirm, save-confirm and selection dialogs hand back.
 * Most click listeners are record, which appends the which argument to codes, so each test ends by
 * comparing codes with the expected sequence.
 */
package joa.zipper.editor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import joa.zipper.editor.model.NamePair;
import zipper.editor.R;

@RunWith(RobolectricTestRunner.class)
public class SkinDialogsTest {
    private Activity activity;
    private final List<Integer> codes = new ArrayList<>();
    /**
     * AlertDialog button codes are negative and row indexes are zero or more, so the entries in
     * codes tell button clicks apart from row picks.
     */
    private final DialogInterface.OnClickListener record = (d, which) -> codes.add(which);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void click(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling runs what the click posted, such as the dismissal, before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void yesNoCancelReportsEachButtonAndCloses() {
        int[] ids = {R.id.popup_leftBtn, R.id.popup_centerBtn, R.id.popup_rightBtn};
        for (int id : ids) {
            // A fresh dialog is built for each button, since each click closes the dialog it came
            // from.
            SkinAlertYesNoCancelDialog d = new SkinAlertYesNoCancelDialog(activity);
            d.setLeftButton("Yes", record).setCenterButton("No", record).setRightButton("Cancel", record);
            d.show();
            click(d, id);
            assertFalse(d.isShowing());
        }
        // Left reports BUTTON_POSITIVE, center BUTTON_NEGATIVE and right BUTTON_NEUTRAL.
        assertEquals(List.of(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL), codes);
    }

    @Test
    public void dialogsNeverShownDismissQuietly() {
        // Passes only if none of these calls throws.
        new SkinAlertInputDialog(activity).dismiss();
        new SkinAlertYesNoCancelDialog(activity).dismiss();
        new SkinOpenConfirmDialog(activity).dismiss();
        new SkinSaveConfirmDialog(activity).dismiss();
    }

    @Test
    public void backReachesTheCallersCancelListener() {
        android.app.Dialog[] dialogs = {new SkinAlertYesNoCancelDialog(activity), new SkinAlertInputDialog(activity),
                new SkinSelectCancelDialog(activity).setItems(new CharSequence[]{"a"}, record).setCancelFlag(true),
                new SkinSelectListDialog(activity).setItems(new ArrayList<NamePair>(), record).setCancelFlag(true)};
        for (android.app.Dialog d : dialogs) {
            d.setOnCancelListener(dlg -> codes.add(0));
            d.show();
            d.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertFalse(d.isShowing());
        }
        // Four zeros mean each cancel listener ran once and no button listener ran, since a button
        // listener would have added a negative code.
        assertEquals(List.of(0, 0, 0, 0), codes);
    }

    @Test
    public void inputDialogHandsBackTypedText() {
        final String[] typed = new String[1];
        SkinAlertInputDialog d = new SkinAlertInputDialog(activity);
        d.setLeftButton("OK", (dlg, which) -> {
            codes.add(which);
            // The text is read inside the click listener, which receives the dialog itself as its
            // first argument.
            typed[0] = ((SkinAlertInputDialog) dlg).getInputText();
        }).setRightButton("Cancel", record);
        d.show();
        ((EditText) d.findViewById(R.id.popup_edit)).setText("new name.txt");
        click(d, R.id.popup_leftBtn);
        assertEquals("new name.txt", typed[0]);
        // -1 is BUTTON_POSITIVE.
        assertEquals(List.of(-1), codes);
        assertFalse(d.isShowing());
    }

    @Test
    public void openConfirmGivesPresetCharsetAndEmptyForAuto() {
        final String[] chosen = new String[1];
        SkinOpenConfirmDialog d = new SkinOpenConfirmDialog(activity);
        d.setCharset("EUC-KR").setLeftButton(R.string.ok, (dlg, which) -> {
            codes.add(which);
            chosen[0] = ((SkinOpenConfirmDialog) dlg).getSelectedCharset();
        });
        d.show();
        click(d, R.id.popup_leftBtn);
        assertEquals("EUC-KR", chosen[0]);
        assertEquals(List.of(AlertDialog.BUTTON_POSITIVE), codes);

        SkinOpenConfirmDialog auto = new SkinOpenConfirmDialog(activity);
        auto.show();
        // Without setCharset, the dialog reports the empty string, which is the automatic choice.
        assertEquals("", auto.getSelectedCharset());
    }

    @Test
    public void saveConfirmKeepsCharsetLineBreakAndKeepSetting() {
        SkinSaveConfirmDialog d = new SkinSaveConfirmDialog(activity);
        d.setCharset("utf-16le").setLineBreakIndex(2).setRightButton(R.string.cancel, record);
        d.show();
        // The lower-case charset comes back in upper case, and the line break index comes back as
        // it was set.
        assertEquals("UTF-16LE", d.getCharset());
        assertEquals(2, d.getLineBreak());
        assertFalse(d.isKeepSetting());
        // Tapping the keep-setting row flips the flag but leaves the dialog open.
        click(d, R.id.keepSettingLayout);
        assertTrue(d.isKeepSetting());
        assertTrue(d.isShowing());
        click(d, R.id.popup_rightBtn);
        // In this dialog the right button reports BUTTON_NEGATIVE, unlike in the yes/no/cancel
        // dialog.
        assertEquals(List.of(AlertDialog.BUTTON_NEGATIVE), codes);
        assertFalse(d.isShowing());
    }

    @Test
    public void selectDialogsReportTheRowIndex() {
        SkinSelectCancelDialog d = new SkinSelectCancelDialog(activity);
        d.setItems(new CharSequence[]{"a", "b", "c"}, record);
        d.show();
        LinearLayout rows = (LinearLayout) d.findViewById(R.id.popup_contextLayout);
        // There is one row per item, and clicking the third row reports index 2.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).performClick();

        ArrayList<NamePair> items = new ArrayList<>();
        for (String n : new String[]{"x.txt", "y.txt"}) {
            NamePair p = new NamePair();
            p.name = n;
            p.value = "/sdcard/" + n;
            items.add(p);
        }
        SkinSelectListDialog list = new SkinSelectListDialog(activity);
        list.setItems(items, record);
        list.show();
        ListView lv = (ListView) list.findViewById(R.id.popup_listView);
        // Measuring with an unspecified size and laying out at 400 by 400 gives the list a size
        // before its rows are built and clicked.
        lv.measure(0, 0);
        lv.layout(0, 0, 400, 400);
        // Each row's content text shows the pair's value, which here is the full path.
        assertEquals("/sdcard/y.txt", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.contentTv)).getText().toString());
        lv.performItemClick(null, 1, 1);
        assertEquals(List.of(2, 1), codes);
    }
}
