package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;
import android.text.Spanned;

/**
 * One card of the pictures screen, or the help card. imageId and imageName identify the image and
 * image is the decoded bitmap; text is the caption. operNom is the linked operation, 0 when the
 * image is not linked. The help card has viewType 1 and carries helpIndex and helpText.
 * Image and text start null, strings start empty and viewType starts at 2, so anything
 * rendering a card must handle the null fields until they are set.
 */
public final class Card {
    private int imageId = 0;
    private int operNom = 0;
    private Bitmap image = null;
    private String imageName = "";
    private Spanned text = null;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setText(Spanned text) {
        this.text = text;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setOperNom(int operNom) {
        this.operNom = operNom;
    }

    public int getImageId() {
        return imageId;
    }

    public Spanned getText() {
        return text;
    }

    public int getViewType() {
        return viewType;
    }

    public int getOperNom() {
        return operNom;
    }
}
