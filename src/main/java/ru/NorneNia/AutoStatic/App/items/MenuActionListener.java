/*
 * Callback that receives a chosen menu item together with a list position.
 */
package ru.NorneNia.AutoStatic.App.items;

import android.view.MenuItem;

public interface MenuActionListener {
    void onMenuAction(MenuItem item, int position);
}
