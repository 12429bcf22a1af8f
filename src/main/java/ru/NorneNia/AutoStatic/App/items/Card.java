package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;
import android.text.Spanned;

/**
 * Card holder. Image and text start null, strings start empty and mode starts at 2, so anything
 * rendering a card must handle the null fields until they are set.
 */
public final class Card {
    private int position = 0;
    private int size = 0;
    private Bitmap image = null;
    private String label = "";
    private Spanned text = null;
    private int index = 0;
    private String hint = "";
    private int mode = 2;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setText(Spanned text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public Spanned getText() {
        return text;
    }

    public int getMode() {
        return mode;
    }

    public int getSize() {
        return size;
    }
}
