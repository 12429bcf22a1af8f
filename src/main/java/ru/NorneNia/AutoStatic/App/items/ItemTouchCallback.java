/*
 * Bridges ItemTouchHelper to one of three adapter kinds, chosen by which constructor is used. Row
 * moves go to that adapter's moveItem, and when a gesture ends clearView calls the adapter's
 * finishing hook. Long-press dragging and touch swiping are both turned off, so a drag has to be
 * started elsewhere, for example with ItemTouchHelper.startDrag.
 */
package ru.NorneNia.AutoStatic.App.items;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.NorneNia.AutoStatic.App.adapters.AttrAdapter;
import ru.NorneNia.AutoStatic.App.adapters.DragHandler;
import ru.NorneNia.AutoStatic.App.adapters.ItemAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * After construction only one of these three is non-null. clearView and onMove check them in
     * the order drag, swipe, touch.
     */
    private DragHandler dragHandler;
    private ItemAdapter swipeHandler;
    private AttrAdapter touchHandler;

    public ItemTouchCallback(AttrAdapter adapter) {
        this.dragHandler = null;
        this.swipeHandler = null;
        this.touchHandler = null;
        this.touchHandler = adapter;
    }

    public ItemTouchCallback(ItemAdapter adapter) {
        this.dragHandler = null;
        this.swipeHandler = null;
        this.touchHandler = null;
        this.swipeHandler = adapter;
    }

    public ItemTouchCallback(DragHandler adapter) {
        this.dragHandler = null;
        this.swipeHandler = null;
        this.touchHandler = null;
        this.dragHandler = adapter;
    }

    @Override
    public void clearView(RecyclerView aRecyclerView, RecyclerView.ViewHolder aViewHolder) {
        DragHandler drag = this.dragHandler;
        // Ends the gesture with the held adapter's hook: onItemDrop, commitRemoval or refresh.
        // With none held, only the default cleanup runs.
        if (drag != null) {
            drag.onItemDrop();
        } else {
            ItemAdapter items = this.swipeHandler;
            if (items != null) {
                items.commitRemoval();
            } else {
                AttrAdapter attrs = this.touchHandler;
                if (attrs != null) {
                    attrs.refresh();
                }
            }
        }

        // The base call restores the row view's default state after the hook has run.
        super.clearView(aRecyclerView, aViewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        DragHandler drag = this.dragHandler;
        if (drag != null) {
            // The adapter positions of the dragged row and of the row it passes are handed on
            // unchanged.
            drag.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        } else {
            ItemAdapter items = this.swipeHandler;
            if (items != null) {
                items.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            } else {
                AttrAdapter attrs = this.touchHandler;
                if (attrs != null) {
                    attrs.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                }
            }
        }

        // Returns true in every case, so ItemTouchHelper treats each step as done and keeps
        // dragging.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView aRecyclerView, RecyclerView.ViewHolder aViewHolder) {
        // By the ItemTouchHelper constants, 3 is UP | DOWN for dragging and 48 is START | END for
        // swiping.
        return makeMovementFlags(3, 48);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder aViewHolder, int aInt) {
    }
}
