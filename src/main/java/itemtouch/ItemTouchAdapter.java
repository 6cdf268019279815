package itemtouch;

/**
 * An adapter whose rows can be dragged to a new position.
 */
public interface ItemTouchAdapter {

    /**
     * A dragged row passed over another: the row at fromPosition now shows at toPosition.
     */
    void onItemMove(int fromPosition, int toPosition);
}
