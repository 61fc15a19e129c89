/*
 * Tests the TrueType name reader on a font file built byte by byte in a temporary folder, and on a
 * non-font file and a missing file. It also tests the font chooser dialog's entries, preselection
 * and result. The chooser test reads the dialog back as Robolectric's latest shown dialog and
 * checks the array passed to the listener.
 */
package joa.zipper.editor.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import lib.browser.core.model.listener.ItemSelectionListener;
import zipper.editor.R;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Header, a one-entry table directory and a name table whose only record is the full name. */
    private File writeTrueType(String fullName) throws Exception {
        byte[] name = fullName.getBytes("UTF-16BE");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The sfnt version 1.0 marks a TrueType outline font.
        out.writeInt(0x00010000);
        out.writeShort(1);                  // numTables
        // These are searchRange, entrySelector and rangeShift for one table: 16 * 1 = 16, log2 of
        // 1 = 0, and 1 * 16 - 16 = 0.
        out.writeShort(16); out.writeShort(0); out.writeShort(0);
        out.writeInt(0x6e616d65);           // 'name'
        out.writeInt(0);                    // checksum
        out.writeInt(28);                   // offset: 12 header + 16 directory
        out.writeInt(6 + 12 + name.length); // length: the string ends the table
        // The name table header holds format 0 and one record, with strings starting after the
        // 6-byte header and the single 12-byte record, at offset 18.
        out.writeShort(0); out.writeShort(1); out.writeShort(6 + 12);
        // The record fields are platform, encoding, language and name ID; name ID 4 is the full
        // name.
        out.writeShort(3); out.writeShort(1); out.writeShort(0x409); out.writeShort(4);
        // The length is in bytes: "Test Sans Regular" is 17 characters, or 34 bytes in UTF-16BE,
        // which makes the table 52 bytes and the whole file 80.
        out.writeShort(name.length); out.writeShort(0);
        out.write(name);
        File f = tmp.newFile("font.ttf");
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bytes.toByteArray());
        fos.close();
        return f;
    }

    @Test
    public void readerReadsTheFullNameOfATrueTypeFile() throws Exception {
        File ttf = writeTrueType("Test Sans Regular");
        assertEquals("Test Sans Regular", new FontNameReader().readFontName(ttf.getPath()));
    }

    @Test
    public void readerGivesNullForAFileThatIsNotTrueType() throws Exception {
        File txt = tmp.newFile("notes.ttf");
        FileOutputStream fos = new FileOutputStream(txt);
        fos.write("plain text, not a font".getBytes("US-ASCII"));
        fos.close();
        // Both a file with no TrueType header and a missing file give null rather than an
        // exception.
        assertNull(new FontNameReader().readFontName(txt.getPath()));
        assertNull(new FontNameReader().readFontName(new File(tmp.getRoot(), "missing.ttf").getPath()));
    }

    @Test
    public void chooserListsTheFontsAfterTheDefaultAndHandsBackTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> fonts = new HashMap<String, String>();
        fonts.put("B Font", "/fonts/b.ttf");
        fonts.put("A Font", "/fonts/a.ttf");
        final String[][] result = new String[1][];
        new FontChooser().showFontChooser(activity, "/fonts/b.ttf", "Preview", fonts, new ItemSelectionListener<String[]>() {
            @Override
            public void onSelected(String[] item) {
                result[0] = item;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.fontSpinner);
        // "Default" comes first, then A Font ahead of B Font, three entries in all.
        assertEquals(3, spinner.getCount());
        assertEquals("Default", spinner.getItemAtPosition(0));
        assertEquals("A Font", spinner.getItemAtPosition(1));
        // The current path is preselected; the left button moves one entry back.
        assertEquals("B Font", spinner.getSelectedItem());
        dialog.findViewById(R.id.leftBtn).performClick();
        // The result array is the name, the path and the preview text passed in; idling lets the
        // button's handling finish before the result is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"A Font", "/fonts/a.ttf", "Preview"}, result[0]);
    }
}
