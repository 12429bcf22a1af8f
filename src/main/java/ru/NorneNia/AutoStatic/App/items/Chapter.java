package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a value picker. name is the shown text and nom the number the row stands for; path is
 * the file path in file lists, and styledName the name with the filter match highlighted. A folder
 * row keeps its rows in children, and open says whether they are shown. inFolder rows get the
 * child indent. checked is the tick.
 */
public final class Chapter {
    private String name = "";
    private String title = "";
    private Spanned styledName = null;
    private int nom = 0;
    private String path = "";
    private boolean folder = false;
    /**
     * Every boolean flag starts false, including inFolder; only addChild or setInFolder turns it
     * on.
     */
    private List<Chapter> children = new ArrayList<Chapter>();
    private boolean open = false;
    private boolean inFolder = false;
    private boolean checked = false;

    public String getTitle() {
        return title;
    }

    public void setNom(int nom) {
        this.nom = nom;
    }

    public void setStyledName(Spanned styledName) {
        this.styledName = styledName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInFolder(boolean inFolder) {
        this.inFolder = inFolder;
    }

    /**
     * Marks the child inFolder before adding it. Its nom is left as it is.
     */
    public void addChild(Chapter child) {
        child.setInFolder(true);
        this.children.add(child);
    }

    /**
     * Returns the live list, and children added through it are not marked inFolder.
     */
    public List<Chapter> getChildren() {
        return children;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public int getNom() {
        return nom;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public Spanned getStyledName() {
        return styledName;
    }

    public boolean isInFolder() {
        return inFolder;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isOpen() {
        return open;
    }
}
