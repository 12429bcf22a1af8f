/*
 * Callback for a single action with no arguments, fired through onAction.
 */
package ru.NorneNia.AutoStatic.App.items;

public interface ActionListener {
    void onAction();
}
