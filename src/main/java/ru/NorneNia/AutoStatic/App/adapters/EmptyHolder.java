package ru.NorneNia.AutoStatic.App.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Пустой держатель
 */

class EmptyHolder extends RecyclerView.ViewHolder {
    
    /**
     * Создание холдера-заглушки
     *
     * @param rowView - общий макет
     */
    public EmptyHolder(View rowView) {
        // Keeps only the row view; nothing is bound to it.
        super(rowView);

        // Ничего не делать
    }
}
