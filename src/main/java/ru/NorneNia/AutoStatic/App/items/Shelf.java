package ru.NorneNia.AutoStatic.App.items;

import java.util.ArrayList;
import java.util.List;

public final class Shelf {
    private String title = "";
    private boolean collapsed = false;
    private List<Book> books = new ArrayList<Book>();
    private int sortOrder = 0;

    public Shelf(int index, String title) {
        super();
        this.title = title;
    }

    /**
     * Returns this shelf so calls can be chained, as in addBook(a).addBook(b). The same book can
     * be added twice.
     */
    public Shelf addBook(Book book) {
        this.books.add(book);
        return this;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Book> getBooks() {
        return books;
    }

    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isCollapsed() {
        return collapsed;
    }
}
