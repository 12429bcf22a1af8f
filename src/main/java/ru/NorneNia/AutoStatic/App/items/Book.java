package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Book entry whose attribute map keeps insertion order, which decides the order in which pairs are
 * printed.
 */
public final class Book {
    private int rating = 2;
    private String title = "";
    private int count = 0;
    private int position = 0;
    private String subtitle = "";
    private String author = "";
    private String source = "";
    private int score = 0;
    private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    private String category = "";
    private String summary = "";
    private Bitmap cover = null;
    private String thumbnailUrl = "";
    private String url = "";
    private int duration = 0;
    /**
     * These have no initializer, so index is 0 and the rest are null until set.
     */
    private int index;
    private Shelf group;
    private Tag info;
    private Extra extra;

    public Book() {
        super();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Builds "key: value" pairs joined by separator. For example, {a=1, b=2} with ", " gives "a:
     * 1, b: 2", and an empty map gives "".
     */
    public String joinAttributes(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : attributes.keySet()) {
            // After the first pair the builder always holds at least ": ", so the separator goes
            // only between pairs, never first.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // A null value prints as the text "null", since that is how StringBuilder appends
            // null.
            builder.append(key).append(": ").append(attributes.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    /**
     * Putting an existing key replaces its value but keeps its original place in the order.
     */
    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setGroup(Shelf group) {
        this.group = group;
    }

    public void setInfo(Tag info) {
        this.info = info;
    }

    public void setExtra(Extra extra) {
        this.extra = extra;
    }

    public int getPosition() {
        return position;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Shelf getGroup() {
        return group;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Tag getInfo() {
        return info;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Extra getExtra() {
        return extra;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getCover() {
        return cover;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getRating() {
        return rating;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in joinAttributes and
     * describe.
     */
    public LinkedHashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * One "key: value" pair per line.
     */
    public String describe() {
        return this.joinAttributes("\n");
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getSource() {
        return this.source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getScore() {
        return score;
    }
}
