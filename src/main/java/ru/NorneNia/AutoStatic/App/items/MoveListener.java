package ru.NorneNia.AutoStatic.App.items;

/**
 * Receives the result of an addition request from AdditionLimits: its type and its status
 * (the parameter names are historical).
 */
public interface MoveListener {
    void onItemMoved(int fromPosition, int toPosition);
}
