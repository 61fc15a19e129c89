/*
 * Writes editor text to a file on a background thread, with a chosen charset and line-break
 * string, and can first move an existing file aside as name plus "~". onPreExecute runs onStart
 * and shows a spinner the user cannot cancel; saveFile renames or deletes the old file and writes
 * the new one, falling back to SD-card document access on KitKat and later when plain File calls
 * fail. finishSave removes the spinner and shows a save summary before running onDone, or a
 * permission or failure message. charsetName, backupName and permissionDenied are set in the
 * background and read in finishSave.
 */
package joa.zipper.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import joa.zipper.editor.control.ToastHelper;
import org.test.flashtest.util.DocumentFileAccess;
import org.test.flashtest.util.lollipop.DocumentFileUtils;
import org.test.flashtest.util.lollipop.SdCardAccess;

/**
 * The result is the saved path, or null when saving did not complete.
 */
public class TextSaveTask extends AsyncTask<CharSequence, Integer, String> {
    Activity activity;
    Runnable onStart = null, onDone = null;
    /**
     * Copied from params[1] for the summary in finishSave.
     */
    private String charsetName = "";
    /**
     * Set only when the plain File rename to the backup succeeds; the SD-card rename paths leave
     * it empty, and the summary then has no backup line.
     */
    private String backupName = "";
    private boolean hasBackupOption = false;
    private String statusText = "";
    /**
     * Set when SD-card write access is missing and the access screen has been started; finishSave
     * then shows the permission error instead of the result.
     */
    private boolean permissionDenied = false;
    private ProgressDialog progressDialog;

    @Override
    protected String doInBackground(CharSequence... params) {
        return saveFile(params);
    }

    @Override
    protected void onPostExecute(String result) {
        finishSave(result);
    }

    /**
     * onStart runs before saving on the UI thread; onDone runs after a successful save, once its
     * summary is shown.
     */
    public TextSaveTask(Activity context, Runnable onStart, Runnable onDone) {
        this.activity = context;
        this.onStart = onStart;
        this.onDone = onDone;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.onStart != null)
            this.onStart.run();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.spinner_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user waits until finishSave dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * params[0] is the path, params[1] the charset name, params[2] the string written for each
     * '\n', params[3] the text and params[4] "true" to keep a backup. Entries 0 to 2 are cast to
     * String, so they must be Strings.
     */
    protected String saveFile(CharSequence... params) {
        OutputStream os = null;
        String filePath = (String)params[0];
        String charset = (String)params[1];
        this.charsetName = charset;
        String lineBreak = (String)params[2];
        CharSequence text = params[3];
        boolean backup = "true".equals(params[4]);

        File file = new File(filePath);
        if (file.exists()) {
            if (backup) {
                // For "notes.txt" the backup is "notes.txt~"; an older backup of that name is
                // deleted first so the rename can take its place.
                File fileBak = new File(filePath+"~");
                if (fileBak.exists())
                    fileBak.delete();
                // original file rename to backup file
                if (!file.renameTo(fileBak)) {
                    // When the rename fails outside an SD card or before KitKat, no backup is made
                    // and writing goes on over the original file.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (SdCardAccess.isUnderSdCard(activity, file.getParentFile().getAbsolutePath())) {
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                try {
                                    DocumentFileAccess dfa = new DocumentFileAccess(activity.getContentResolver(), file);
                                    dfa.renameTo(fileBak);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The backup failed, so the save fails instead of overwriting the original.
                                    return null;
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    // Without create rights in the folder, the access screen is
                                    // opened and the save ends with permissionDenied set.
                                    if (!DocumentFileUtils.canCreateFileInDir(activity, file.getParentFile())) {
                                        SdCardAccess.startAccessActivity(activity);
                                        permissionDenied = true;
                                        return null;
                                    }
                                    if (fileBak.exists() && fileBak.isFile()) {
                                        SdCardAccess.deleteFile(activity, fileBak.getParentFile(), fileBak.getName());
                                    }
                                    DocumentFileUtils.renameFile(activity, file.getParentFile(), file.getName(), fileBak.getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SdCardAccess.startAccessActivity(activity);
                                    permissionDenied = true;
                                    return null;
                                }
                            }
                        }
                    }
                } else
                    this.backupName = fileBak.getName();
            } else {
                // With no backup wanted, the old file is removed first; the SD-card delete is
                // tried only from Lollipop on.
                if (!file.delete()) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (SdCardAccess.isUnderSdCard(activity, file.getParentFile().getAbsolutePath())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (!DocumentFileUtils.canCreateFileInDir(activity, file.getParentFile())) {
                                    SdCardAccess.startAccessActivity(activity);
                                    permissionDenied = true;
                                    return null;
                                }
                                try {
                                    SdCardAccess.deleteFile(activity, file.getParentFile(), file.getName());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    SdCardAccess.startAccessActivity(activity);
                                    permissionDenied = true;
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            try {
                // A plain stream is tried first. The fallbacks can leave os null, and then
                // building the writer below throws, which the outer catch turns into a null
                // result.
                os = new FileOutputStream(file);
            } catch (Exception e) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (SdCardAccess.isUnderSdCard(activity, file.getParentFile().getAbsolutePath())) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            DocumentFileAccess dfa = new DocumentFileAccess(activity.getContentResolver(), file);
                            try {
                                os = dfa.openOutputStream();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                os = null;
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (!DocumentFileUtils.canCreateFileInDir(activity, file.getParentFile())) {
                                SdCardAccess.startAccessActivity(activity);
                                permissionDenied = true;
                                return null;
                            } else
                                os = SdCardAccess.openOutputStream(activity, file.getParentFile(), file.getName());
                        } else
                            os = null;
                    } else
                        os = null;
                } else
                    os = null;
            }

            // An unknown charset name throws here and also ends in a null result.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, Charset.forName(charset)), 65536);
            // The name match is case-sensitive. A matching charset gets U+FEFF written first,
            // encoded by that charset. Plain UTF-16 is left out, as its encoder writes one itself.
            if (!charset.equals("UTF-16") && (charset.startsWith("UTF-16") || charset.startsWith("UTF-32")))
                bw.write(0xFEFF);

            // Text goes out in 4096-character chunks, so the whole CharSequence is never turned
            // into one String. For 10000 characters the chunks are 4096, 4096 and 1808. A '\n' is
            // one character, so chunk edges never split a break.
            int size = text.length();
            int len = 0;
            int unit = 1024 * 4;
            for (int start = 0; start < size; start += unit) {
                len = Math.min(unit, size -start);
                int index = 0, segmentStart = 0;
                String theText = text.subSequence(start, start + len).toString();
                // index finds the next '\n' and segmentStart marks the start of unwritten text. For "ab\nc"
                // with lineBreak "\r\n", this writes "ab", then "\r\n", then "c".
                while (index < len) {
                    // With no further '\n', the rest of the chunk is written and the loop ends;
                    // otherwise the text before the '\n' is written, then lineBreak, and scanning
                    // resumes after the '\n'.
                    index = theText.indexOf('\n', index);
                    if (index == -1) {
                        index = len;
                        if (segmentStart != index)
                            bw.write(theText, segmentStart, index-segmentStart);
                        break;
                    } else {
                        if (segmentStart != index)
                            bw.write(theText, segmentStart, index-segmentStart);
                        bw.write(lineBreak);
                    }
                    ++index;
                    segmentStart = index;
                }
            }
            // Closing the writer flushes its 64 KiB buffer and closes os; success is reported only
            // after this.
            bw.close();
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    protected void finishSave(String savedPath) {
        // Dismissed before any early return so the spinner never stays up.
        progressDialog.dismiss();
        progressDialog = null;

        if (isCancelled())
            return;

        if (activity.isFinishing())
            return;

        // The permission case only shows its error; the access screen was already started by
        // saveFile.
        if (permissionDenied == true) {
            Toast.makeText(activity, activity.getString(R.string.lollipop_file_write_permission_error), Toast.LENGTH_SHORT).show();
        } else {
            if (savedPath != null) {
                // The summary and onDone both depend on onDone being set; a save without it shows
                // nothing.
                if (onDone != null) {
                    String filename = new File(savedPath).getName();
                    String saveTxt = activity.getString(R.string.file_save);
                    String nameTxt = activity.getString(R.string.name);
                    String charsetTxt = activity.getString(R.string.charset_title);
                    String backupTxt = activity.getString(R.string.backup_file);
                    StringBuffer sb = new StringBuffer();
                    sb.append(saveTxt).append("\n\n");
                    sb.append(nameTxt).append(": ").append(filename).append("\n");
                    sb.append(charsetTxt).append(": ").append(charsetName).append("\n");
                    // The backup line appears only when a plain rename produced a backup.
                    if (!TextUtils.isEmpty(backupName))
                        sb.append(backupTxt).append(": ").append(backupName).append("\n");
                    String fullStr = sb.toString();

                    // build header text
                    SpannableStringBuilder builder = new SpannableStringBuilder(fullStr);

                    int ptr = 0, end = 0;
                    end = fullStr.length();
                    // The whole summary is red; the title gets black bold and each label blue on
                    // top of it.
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ptr = fullStr.indexOf(saveTxt);
                    end = ptr + saveTxt.length();
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new StyleSpan(Typeface.BOLD), ptr, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    ptr = fullStr.indexOf(nameTxt);
                    end = ptr + nameTxt.length();
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ptr = fullStr.indexOf(charsetTxt);
                    end = ptr + charsetTxt.length();
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ptr = fullStr.indexOf(backupTxt);
                    // indexOf returns -1 when the backup line was left out, and the label is never
                    // at 0, so the check skips the span then.
                    if (ptr > 0) {
                        end = ptr + backupTxt.length();
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    ToastHelper msg = new ToastHelper(activity);
                    msg.showRepeatedly(builder, 1);

                    // Runs after the summary is shown.
                    onDone.run();
                }
            } else {
                // A null path covers every failure other than a missing permission.
                ToastHelper msg = new ToastHelper(activity);
                msg.showMessage(R.string.toast_save_failed, true);
            }
            activity = null;
        }
    }

    /**
     * From Honeycomb on, the thread pool lets the save run alongside other tasks instead of
     * waiting on the serial default executor.
     */
    public void startSave(CharSequence... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            execute(params);
    }

}
