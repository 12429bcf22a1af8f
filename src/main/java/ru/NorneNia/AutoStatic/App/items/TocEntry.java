package ru.NorneNia.AutoStatic.App.items;

/**
 * One row of the car-attribute list or of the motor-hours history. title is the attribute name,
 * or the date and hours; value is the attribute value, or the change since the previous record;
 * nom is the row id used by the menu and the reordering. The help card has viewType 1 and carries
 * helpIndex and helpText. Strings default to empty rather than null, and viewType defaults to 2.
 */
public final class TocEntry {
    private String title = "";
    private String value = "";
    private int nom = 0;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    public int getNom() {
        return nom;
    }

    public void setNom(int nom) {
        this.nom = nom;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public String getHelpText() {
        return helpText;
    }

    public int getViewType() {
        return viewType;
    }
}
