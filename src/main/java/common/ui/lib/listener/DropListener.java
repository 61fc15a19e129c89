package common.ui.lib.listener;

/**
 * Told by DraggableGridView about a long press (may it be dragged?), a click and a drop.
 */
public interface DropListener {
    boolean canDrag(int position);

    void onItemClick(int position);

    void onDrop(int fromPosition, int toPosition);
}
