package ru.NorneNia.AutoStatic.App.items;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a handbook list, or the help card (viewType 1 with helpIndex and helpText). nom is
 * the database nom; -100 marks the no-folder header. A row also has a title, color, intervalText
 * and income flag. deletable is 0 when delete is hidden, chosen is 1 for the chosen car or value,
 * and draggable says whether the move handle shows. A folder row keeps its rows in children, and
 * open says whether they are inserted below it. For rows in a folder, folderNom, folderPosition
 * and childIndex locate them. income, folderNom, folderPosition and childIndex start at -1, so
 * check for -1 before using them as indexes.
 */
public final class MenuItem2 {
    private String title = "";
    private int nom = 0;
    private int chosen = 0;
    private int income = -1;
    private String color = "";
    private String intervalText = "";
    private int deletable = 1;
    /**
     * Starts true.
     */
    private boolean draggable = true;
    private boolean folder = false;
    private List<MenuItem2> children = new ArrayList<MenuItem2>();
    private boolean open = false;
    private int folderNom = -1;
    private int folderPosition = -1;
    private int childIndex = -1;
    private int depth = 0;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    /**
     * Returns the live list, so items added through it skip the depth update.
     */
    public List<MenuItem2> getChildren() {
        return children;
    }

    public void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    /**
     * Same depth rule as addChild: the item gets this depth + 1. The index must be between 0 and
     * the child count inclusive, or ArrayList throws IndexOutOfBoundsException.
     */
    public void insertChild(int index, MenuItem2 item) {
        item.setDepth(this.depth + 1);
        this.children.add(index, item);
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Depth comes from this item's depth at call time, so a parent at depth 2 gives its child
     * depth 3. Descendants already attached to the child keep their old depth.
     */
    public void addChild(MenuItem2 child) {
        child.setDepth(this.depth + 1);
        this.children.add(child);
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public int getChildIndex() {
        return childIndex;
    }

    public void setChosen(int chosen) {
        this.chosen = chosen;
    }

    public void setIntervalText(String intervalText) {
        this.intervalText = intervalText;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public int getChosen() {
        return chosen;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getViewType() {
        return viewType;
    }

    public void setDeletable(int deletable) {
        this.deletable = deletable;
    }

    public int getDepth() {
        return depth;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public String getIntervalText() {
        return intervalText;
    }

    public void setFolderNom(int folderNom) {
        this.folderNom = folderNom;
    }

    public String getColor() {
        return color;
    }

    public void setFolderPosition(int folderPosition) {
        this.folderPosition = folderPosition;
    }

    public int getDeletable() {
        return deletable;
    }

    public void setNom(int nom) {
        this.nom = nom;
    }

    public int getIncome() {
        return income;
    }

    public int getFolderNom() {
        return folderNom;
    }

    public int getFolderPosition() {
        return folderPosition;
    }

    public int getNom() {
        return nom;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isOpen() {
        return open;
    }
}
