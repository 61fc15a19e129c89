package zipper.editor;

import androidx.appcompat.app.AppCompatActivity;

import joa.zipper.editor.TextLoadTask;

/**
 * One document being opened: runs TextLoadTask for a path and charset, reporting to the callback.
 */
public class DocumentView {
    private final AppCompatActivity activity;
    private final TextLoadTask.LoadCallback loadCallback;
    /**
     * The line whose offset the load reports, or -1 for none.
     */
    private final int line;

    public DocumentView(AppCompatActivity activity, TextLoadTask.LoadCallback loadCallback, int line) {
        this.activity = activity;
        this.loadCallback = loadCallback;
        this.line = line;
    }

    public void open(String path, String charset) {
        new TextLoadTask(activity, loadCallback, line).startLoad(path, charset);
    }
}
