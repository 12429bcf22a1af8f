package ru.NorneNia.AutoStatic.App.items;

import android.view.View;

/**
 * One card of the info screen: view is the built card. cardKind is 0 or 1 for the latest-operation
 * cards, 2 for car info and 3 for statistics. The help card has viewType 1 and carries helpIndex
 * and helpText. The view starts null, so getView returns null until setView is called.
 */
public final class ItemView {
    private int cardKind = 0;
    private View view = null;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    public int getCardKind() {
        return cardKind;
    }

    public void setCardKind(int cardKind) {
        this.cardKind = cardKind;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public View getView() {
        return view;
    }
}
