package itemtouch;

/**
 * A row that can be dragged to a new position.
 */
public interface ItemTouchViewHolder {

    /**
     * The row was dropped: it was at fromPosition when the drag started and is now at toPosition,
     * which may be the same.
     */
    void onItemMoved(int fromPosition, int toPosition);
}
