package ru.NorneNia.AutoStatic.App.items;

/**
 * Receives the adapter positions an item moved from and to.
 */
public interface MoveListener {
    void onItemMoved(int fromPosition, int toPosition);
}
