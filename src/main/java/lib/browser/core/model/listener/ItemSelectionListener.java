package lib.browser.core.model.listener;

public interface ItemSelectionListener<T> {
    /**
     * Called with the chosen item, or null when the choice was cancelled.
     */
    void onSelected(T item);
}
