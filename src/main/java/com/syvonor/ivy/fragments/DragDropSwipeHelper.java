/*
 * Connects RecyclerView drag and swipe gestures to a subclass's onSwipe and onDrop callbacks.
 * Vertical drags move rows live through DragAdapter.moveItem. The helper tracks the first source
 * position and the latest target across one gesture, so clearView reports the drag as a single
 * onDrop. Horizontal swipes report the swiped adapter position to onSwipe.
 */
package com.syvonor.ivy.fragments;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class DragDropSwipeHelper extends ItemTouchHelper.Callback {

    public interface DragAdapter {
        void moveItem(int from, int to);
    }
    private final DragAdapter mAdapter;
    /**
     * -1 marks that no drag is in progress; both fields are reset to it at the end of every
     * gesture.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    protected DragDropSwipeHelper(@NonNull DragAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press dragging off, a drag must be started from code through
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        final int fromPosition = source.getAdapterPosition();
        final int toPosition = target.getAdapterPosition();
        // Only the first move of a gesture sets the start, so dragging row 2 past 3 to 4 keeps
        // dragFrom at 2 and ends with dragTo at 4.
        if (dragFrom == -1) {
            dragFrom = fromPosition;
        }
        dragTo = toPosition;
        mAdapter.moveItem(fromPosition, toPosition);
        // The adapter has already moved the row, so returning false keeps ItemTouchHelper from
        // calling onMoved.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        onSwipe(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A drag that returns to its start, such as 2 to 3 then back to 2, produces no onDrop; a
        // swipe that never moved leaves both at -1.
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            onDrop(dragFrom, dragTo);
        }
        dragFrom = dragTo = -1;
    }

    public abstract void onSwipe(int index);

    public abstract void onDrop(int from, int to);
}
