package joa.zipper.editor;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.appcompat.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import joa.zipper.editor.control.ToastDialogFragment;
import joa.zipper.editor.control.ToastHelper;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.MemoryUtils;

/**
 * The String params are a path or content Uri and a requested charset name. The result is the
 * editor's own builder type; android.text's SpannableStringBuilder, imported under the same simple
 * name, is used only for the header.
 */
public class TextLoadTask extends AsyncTask<String, Integer, joa.zipper.editor.text.SpannableStringBuilder> {

    /**
     * onStart runs on the UI thread before loading. onLoaded gets the text, the opened path or
     * Uri, the charset name, the line-break index and the cursor offset (-1 when the line was not
     * reached). onFailed runs when onLoaded was not reached and the activity is not finishing.
     */
    public interface LoadCallback {
        public void onStart();
        public void onLoaded(joa.zipper.editor.text.SpannableStringBuilder spannable, String filePath, String charset, int brIndex, int lineOffset);
        public void onFailed();
    }

    LoadCallback callback;
    private AppCompatActivity activity;
    private ContentResolver contentResolver;
    private boolean loadFailed;
    private String errorMessage;
    /**
     * Starts as the caller's value; when that is empty, readStream replaces it with the detected
     * name, or with "utf-8" when detection gives nothing.
     */
    private String requestedCharset;
    /**
     * charsetName is "utf-8" until readStream settles on a charset. filePath stays null when a
     * plain path does not exist.
     */
    private String charsetName, filePath;
    /**
     * 0 for a CR break, 1 for LF or when no break is found, 2 for CRLF. buildHeader also uses it
     * as an index into R.array.LineBreak.
     */
    private int lineBreakIndex;
    /**
     * 1-based line whose starting character offset readStream records in cursorOffset.
     */
    private int lineNumber;
    private SpannableStringBuilder headerText;
    /**
     * Stays -1 when the file has fewer lines than lineNumber or lineNumber is below 1.
     */
    private int cursorOffset = -1;

    public TextLoadTask(AppCompatActivity context, LoadCallback callback, int lineNumber) {
        this.callback = callback;
        this.activity = context;
        this.lineNumber = lineNumber;
        // Taken from the activity here so loadFile can open content Uris on the worker thread.
        this.contentResolver = this.activity.getContentResolver();
        this.loadFailed = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.callback != null)
            this.callback.onStart();
    }

    /**
     * params[0] is the path or Uri, params[1] the charset name, which may be empty to ask for
     * detection. Returns null when a plain path does not exist or opening or reading throws; those
     * errors are printed, not recorded.
     */
    protected joa.zipper.editor.text.SpannableStringBuilder loadFile(String... params) {
        try {
            String uri = params[0];
            String charset = params[1];
            // filePath is the path or content Uri that was opened, and finishLoad calls onLoaded
            // only when filePath is non-empty.
            if (uri.startsWith("content://")) {
                this.filePath = uri;
                try {
                    InputStream stream = contentResolver.openInputStream(Uri.parse(uri));
                    return readStream(stream, charset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                File file = new File(uri);
                // A missing file leaves filePath null and returns null, so finishLoad shows the
                // open-failed message.
                if (file.exists()) {
                    this.filePath = uri;
                    try {
                        InputStream stream = new FileInputStream(file);
                        return readStream(stream, charset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions outside the inner try blocks reach here, such as params with fewer
            // than two entries; finishLoad then toasts the message, if there is one.
            this.loadFailed = true;
            if (e.getMessage() != null)
                this.errorMessage = e.getMessage();
        }

        return null;
    }

    /**
     * Reads everything from the stream and closes it. Returns an empty builder for an empty
     * stream, null on an exception before or during setup or on OutOfMemoryError, and otherwise
     * the text read.
     */
    protected joa.zipper.editor.text.SpannableStringBuilder readStream(InputStream is, String requestedCharset) {
        int lineNo = 0;
        InputStream fs = null;
        joa.zipper.editor.text.SpannableStringBuilder builder = null;

        try {
            builder = new joa.zipper.editor.text.SpannableStringBuilder();
            // Defaults reset on every call, so an empty stream reports "utf-8" unless a charset
            // was requested.
            this.charsetName = "utf-8";
            this.lineBreakIndex = 1;
            this.requestedCharset = requestedCharset;

            fs = new BufferedInputStream(is, 65536);
            // The mark covers the whole 64 KiB sniffing read, so reset below can return to the
            // first byte.
            fs.mark(65536);

            byte[] buf = new byte[65536];
            int readLen = fs.read(buf);
            if (readLen <= 0) {
                if (this.requestedCharset.length() != 0)
                    this.charsetName = this.requestedCharset;
                return new joa.zipper.editor.text.SpannableStringBuilder("");
            }

            // Detection looks only at the readLen bytes of the first read.
            if (TextUtils.isEmpty(this.requestedCharset)) {
                CharsetDetector detector = new CharsetDetector();
                this.requestedCharset = detector.detectCharset(buf, readLen);
            }
            if (this.requestedCharset == null || this.requestedCharset.length() == 0)
                this.requestedCharset = "utf-8";
            // Rewinds so the reader sees the file from its start, BOM included; the BOM is
            // stripped from the first line below.
            fs.reset();

            // An unknown name throws here, which the outer catch turns into a null result.
            Charset charset = Charset.forName(this.requestedCharset);
            int linebreak = 1;
            byte[] crbytes = new byte[] { '\r' };
            byte[] nlbytes = new byte[] { '\n' };
            if (charset != null) {
                ByteBuffer bb1 = charset.encode("\r");
                crbytes = new byte[bb1.limit()];
                bb1.get(crbytes);
                ByteBuffer bb2 = charset.encode("\n");
                nlbytes = new byte[bb2.limit()];
                bb2.get(nlbytes);
            }

            // Single-byte breaks: the loop stops one byte short of readLen so buf[i + 1] stays in
            // range. For "a\r\nb", i = 1 hits CR, buf[2] is LF, and linebreak becomes 2.
            if (crbytes.length == 1) {
                for (int i = 0; i < (readLen -1); i++) {
                    if (buf[i] == nlbytes[0]) {
                        // first line break is lf
                        break;
                    } else if (buf[i] == crbytes[0]) {
                        // first line break is cr or crlf
                        if (buf[i + 1] == nlbytes[0])
                            linebreak = 2;
                        else
                            linebreak = 0;
                        break;
                    }
                }
            } else {
                // Units as long as crbytes (two bytes in UTF-16, four in UTF-32) are compared whole,
                // at multiples of that length.
                int unit = crbytes.length;
                // Stopping at readLen - unit keeps the CRLF lookahead inside the bytes read. In
                // UTF-16LE, "\r\n" is 0D 00 0A 00, which matches CR then LF and gives 2.
                for (int i = 0; i < (readLen - unit); i += unit) {
                    if (ByteBuffer.wrap(buf, i, unit).equals(ByteBuffer.wrap(nlbytes))) {
                        // first line break is lf
                        break;
                    } else if (ByteBuffer.wrap(buf, i, unit).equals(ByteBuffer.wrap(crbytes))) {
                        // first line break is cr or crlf
                        if (ByteBuffer.wrap(buf, i + unit, unit).equals(ByteBuffer.wrap(nlbytes)))
                            linebreak = 2;
                        else
                            linebreak = 0;
                        break;
                    }
                }
            }

            this.charsetName = this.requestedCharset;
            this.lineBreakIndex = linebreak;

            String line;
            BufferedReader reader = null;
            try {
                // readLine splits on LF, CR and CRLF alike, so every break style reaches the
                // builder as '\n'.
                reader = new BufferedReader(new InputStreamReader(fs, this.requestedCharset), 16384);
                while ((line = reader.readLine()) != null) {
                    // Only the first line can carry the U+FEFF mark, so only it is checked.
                    if (lineNo == 0 && line.length() > 0 && line.charAt(0) == 0xfeff) { // remove BOM
                        line = line.substring(1);
                    }
                    ++lineNo;

                    // lineNo is already incremented, and the offset is taken before the line is
                    // appended. With lineNumber 2 and a first line "abc", cursorOffset becomes 4.
                    if (lineNo == this.lineNumber)
                        this.cursorOffset = builder.length();

                    // Every line, the last included, gets a '\n', so a file without a final break
                    // gains one.
                    builder.append(line).append('\n');
                }
                if (FileUtils.shouldShowFileInfo(this.filePath))
                    this.headerText = buildHeader();

            } catch (IOException e) {
                // A read error keeps the lines read so far, and that partial builder is returned.
                e.printStackTrace();
            } finally {
                if (reader != null) reader.close();
                if (fs != null) fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before the reader exists, such as an unknown charset, still closes the stream.
            try {
                if (fs != null) fs.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        } catch (OutOfMemoryError e) {
            // Memory is released and null is returned, which finishLoad reports as an open
            // failure.
            MemoryUtils.releaseMemory();
            return null;
        }

        return builder;
    }

    /**
     * Builds a four-line summary (title, file name, charset, line-break label). The whole text is
     * red; the title is black and bold; the three labels are blue. Each label range is found with
     * indexOf in the finished text.
     */
    private SpannableStringBuilder buildHeader() {
        String[] lbItems = this.activity.getResources().getStringArray(R.array.LineBreak);
        String fileName = new File(this.filePath).getName();
        String headerTitle = this.activity.getString(R.string.file_opens);
        String nameTitle = this.activity.getString(R.string.name);
        String charTitle = this.activity.getString(R.string.charset_title);
        String brTitle = this.activity.getString(R.string.linebreak_title);

        StringBuffer sb = new StringBuffer();
        sb.append(headerTitle).append("\n\n");
        sb.append(nameTitle).append(": ").append(fileName).append("\n");
        sb.append(charTitle).append(": ").append(this.charsetName).append("\n");
        // lineBreakIndex is 0, 1 or 2 here, so R.array.LineBreak needs at least three entries.
        sb.append(brTitle).append(": ").append(lbItems[this.lineBreakIndex]).append("\n");
        // build header text
        SpannableStringBuilder headerBuilder = new SpannableStringBuilder(sb.toString());

        int ptr = 0, end = 0;
        end = sb.length();
        headerBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ptr = sb.indexOf(headerTitle);
        end = ptr + headerTitle.length();
        headerBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerBuilder.setSpan(new StyleSpan(Typeface.BOLD), ptr, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ptr = sb.indexOf(nameTitle);
        end = ptr + nameTitle.length();
        headerBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ptr = sb.indexOf(charTitle);
        end = ptr + charTitle.length();
        headerBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ptr = sb.indexOf(brTitle);
        end = ptr + brTitle.length();
        headerBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), ptr, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return headerBuilder;
    }

    @Override
    protected joa.zipper.editor.text.SpannableStringBuilder doInBackground(String... params) {
        return loadFile(params);
    }

    @Override
    protected void onPostExecute(joa.zipper.editor.text.SpannableStringBuilder builder) {
        finishLoad(builder);
    }

    /**
     * Runs on the UI thread. Each early return leaves loaded false, so the finally block reports
     * onFailed, unless the activity is finishing.
     */
    protected void finishLoad(joa.zipper.editor.text.SpannableStringBuilder builder) {
        boolean loaded = false;
        try {
            if (activity.isFinishing())
                return;
            if (isCancelled()){
                return;
            }

            if (this.loadFailed) {
                if (!TextUtils.isEmpty(this.errorMessage)) {
                    Toast.makeText(activity, this.errorMessage, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            try {
                // The header is shown only when text was loaded and the file-info setting produced
                // one; it is shown as a 2000 ms dialog on Ice Cream Sandwich and later, and
                // through ToastHelper before that.
                if (builder != null && this.headerText != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ToastDialogFragment.showToast(activity, this.headerText, 2000L);
                    } else {
                        ToastHelper message = new ToastHelper(activity);
                        message.showRepeatedly(this.headerText, 1);
                    }
                } else if (builder == null){
                    ToastHelper message = new ToastHelper(activity);
                    message.showMessage(R.string.toast_open_failed, true);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (callback != null) {
                // filePath is empty when no file was opened, and then onLoaded is skipped and
                // onFailed follows.
                if (!TextUtils.isEmpty(this.filePath)) {
                    try {
                        this.callback.onLoaded(builder, this.filePath, this.charsetName, this.lineBreakIndex, this.cursorOffset);
                        loaded = true;
                    } catch (OutOfMemoryError e) {
                        MemoryUtils.releaseMemory();
                        Toast.makeText(activity, activity.getString(R.string.out_of_memory), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } finally {
            if (!loaded) {
                if (callback != null && activity != null && !activity.isFinishing())
                    callback.onFailed();
            }
            // Dropping the activity keeps the finished task from holding on to it.
            activity = null;
        }
    }

    /**
     * From Honeycomb on, the thread pool lets a load run alongside other tasks instead of waiting
     * on the serial default executor.
     */
    public void startLoad(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            execute(params);
    }

}
