/*
 * Keeps one tab's settings as plain fields, each with its own getter and setter. A caller fills an
 * instance through the setters and reads it back field by field. The getters return the stored
 * values unchanged, and no method here reads another field, so the setters can be called in any
 * order.
 */
package ru.NorneNia.AutoStatic.App.items;

/**
 * Holder for one main-screen tab's settings, or for the help card shown in the tab list.
 * Setters store values as given with no range check.
 */
public final class Settings {
    /**
     * title and nameAlias start empty rather than null, so their getters return "" until set.
     */
    private String title = "";
    private String nameAlias = "";
    /**
     * visible starts at 1 and viewType at 2. titleId and helpIndex start at 0, and helpText starts
     * empty until set.
     */
    private int visible = 1;
    private int titleId = 0;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;
    /**
     * periodId and sortedId start at 0, so a tab whose period or sort was never set reads back 0.
     */
    private int periodId = 0;
    private int sortedId = 0;
    /**
     * All five feature flags start false, so a new instance has every one off until its setter is
     * called with true.
     */
    private boolean folderEnabled = false;
    private boolean categEnabled = false;
    private boolean amountEnabled = false;
    private boolean paramSavedEnabled = false;
    private boolean allAutoEnabled = false;

    /**
     * helpIndex and helpText are set separately. Setting one leaves the other at its earlier
     * value, for example 0 or "" on a new instance.
     */
    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setAllAutoEnabled(boolean allAutoEnabled) {
        this.allAutoEnabled = allAutoEnabled;
    }

    public boolean isAllAutoEnabled() {
        return allAutoEnabled;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategEnabled(boolean categEnabled) {
        this.categEnabled = categEnabled;
    }

    public boolean isCategEnabled() {
        return categEnabled;
    }

    public void setPeriodId(int periodId) {
        this.periodId = periodId;
    }

    public void setNameAlias(String nameAlias) {
        this.nameAlias = nameAlias;
    }

    public void setFolderEnabled(boolean folderEnabled) {
        this.folderEnabled = folderEnabled;
    }

    public boolean isFolderEnabled() {
        return folderEnabled;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setSortedId(int sortedId) {
        this.sortedId = sortedId;
    }

    public void setAmountEnabled(boolean amountEnabled) {
        this.amountEnabled = amountEnabled;
    }

    public String getHelpText() {
        return helpText;
    }

    /**
     * visible is an int, not a boolean, so numbers other than 0 and 1 are stored as given.
     */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setParamSavedEnabled(boolean paramSavedEnabled) {
        this.paramSavedEnabled = paramSavedEnabled;
    }

    public int getViewType() {
        return viewType;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public boolean isAmountEnabled() {
        return amountEnabled;
    }

    public boolean isParamSavedEnabled() {
        return paramSavedEnabled;
    }

    public int getPeriodId() {
        return periodId;
    }

    public int getSortedId() {
        return sortedId;
    }

    public int getVisible() {
        return visible;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle() {
        return title;
    }

    public String getNameAlias() {
        return nameAlias;
    }
}
