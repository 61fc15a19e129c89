package joa.zipper.editor.callback;

public interface ResultCallback<T> {
    void onResult(T result);
}
