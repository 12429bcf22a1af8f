/*
 * Callback that receives a RecyclerView view holder through onHolderBound.
 */
package ru.NorneNia.AutoStatic.App.items;

import androidx.recyclerview.widget.RecyclerView;

public interface HolderListener {
    void onHolderBound(RecyclerView.ViewHolder holder);
}
