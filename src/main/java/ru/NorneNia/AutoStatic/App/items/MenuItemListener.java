/*
 * Callback for a menu item chosen at a position, or for a position alone.
 */
package ru.NorneNia.AutoStatic.App.items;

import android.view.MenuItem;

public interface MenuItemListener {
    void onMenuItemSelected(MenuItem item, int position);

    void onPositionSelected(int position);
}
