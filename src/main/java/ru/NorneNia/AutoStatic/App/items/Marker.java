package ru.NorneNia.AutoStatic.App.items;

/**
 * Adapter whose rows can be moved by dragging (see ItemTouchCallback).
 */
public interface Marker {
    boolean moveItem(int fromPosition, int toPosition);
}
