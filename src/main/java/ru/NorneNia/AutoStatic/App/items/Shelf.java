package ru.NorneNia.AutoStatic.App.items;

import java.util.ArrayList;
import java.util.List;

/**
 * Header of a folder or category group in the history list. title is its name and children the
 * Books under it; level is its indent; open says whether the children are in the list now.
 */
public final class Shelf {
    private String title = "";
    private boolean open = false;
    private List<Book> children = new ArrayList<Book>();
    private int level = 0;

    public Shelf(int index, String title) {
        super();
        this.title = title;
    }

    /**
     * Returns this shelf so calls can be chained, as in addChild(a).addChild(b). The same child can
     * be added twice.
     */
    public Shelf addChild(Book book) {
        this.children.add(book);
        return this;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Book> getChildren() {
        return children;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public boolean isOpen() {
        return open;
    }
}
