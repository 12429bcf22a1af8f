/*
 * Callback that receives a string value together with its index.
 */
package ru.NorneNia.AutoStatic.App.items;

public interface ValueListener {
    void onValueSet(int index, String value);
}
