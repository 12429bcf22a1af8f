package ru.NorneNia.AutoStatic.App.items;

import android.view.View;

/**
 * Pairs a View with state, padding, label and type. The view starts null, so getView returns null
 * until setView is called.
 */
public final class ItemView {
    private int state = 0;
    private View view = null;
    private int padding = 0;
    private String label = "";
    private int type = 2;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public String getLabel() {
        return label;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public View getView() {
        return view;
    }
}
