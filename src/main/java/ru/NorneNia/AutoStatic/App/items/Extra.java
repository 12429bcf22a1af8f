package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * isbn, author and cover have no initializer, so they stay null until set. The map and the numbers
 * always start non-null.
 */
public final class Extra {
    private int pageCount = 0;
    private double rating = 0.0;
    private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    private Bitmap cover;
    private String isbn;
    private String author;

    public double getRating() {
        return rating;
    }

    /**
     * Insertion-ordered "key: value" pairs. For example, {pages=10} gives "pages: 10" with any
     * separator, and no properties gives "".
     */
    public String joinProperties(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : properties.keySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key).append(": ").append(properties.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    /**
     * Re-putting a key replaces its value without moving it.
     */
    public void putProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * One pair per line.
     */
    public String describe() {
        return this.joinProperties("\n");
    }

    public Bitmap getCover() {
        return cover;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getAuthor() {
        return author;
    }
}
