/*
 * Implements the ItemTouchHelper callback for dragging rows. getMovementFlags allows dragging in
 * all four directions and no swipe. Each onMove step goes straight to the adapter.
 * onSelectedChanged notes in dragFrom the position where a drag begins, and clearView, which runs
 * when the row is let go, hands that position and the final one to the row if the row implements
 * ItemTouchViewHolder, then resets dragFrom.
 */
package itemtouch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the rows be dragged in any direction, started by the row's handle (no long press), and
 * never swiped. Each step of a drag goes to the adapter; the drop goes to the row, with the
 * position the drag started from.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    public final ItemTouchAdapter adapter;
    /**
     * NO_POSITION whenever no drag is under way. clearView reports a drop only when this holds a
     * real position.
     */
    public int dragFrom = RecyclerView.NO_POSITION;

    public ItemTouchHelperCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag begins only when something calls startDrag on the helper.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        // Returning true tells ItemTouchHelper that the move happened, so it goes on to track the
        // row at its new place.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Only the drag state is read, because for the idle state the helper passes a null
            // view holder.
            dragFrom = viewHolder.getBindingAdapterPosition();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (dragFrom != RecyclerView.NO_POSITION && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemMoved(dragFrom, viewHolder.getBindingAdapterPosition());
        }
        // Reset on every clearView, so a later clearView that follows no drag reports nothing.
        dragFrom = RecyclerView.NO_POSITION;
    }
}
