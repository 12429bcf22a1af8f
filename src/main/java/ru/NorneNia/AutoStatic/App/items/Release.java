package ru.NorneNia.AutoStatic.App.items;

/**
 * Release holder. The date is kept as a plain string with no parsing or format check. Ordinal and
 * status start at 0, mode at 2, and strings start empty.
 */
public final class Release {
    private int ordinal = 0;
    private String title = "";
    private String author = "";
    private String publisher = "";
    private String date = "";
    private String coverUrl = "";
    private int status = 0;
    private String summary = "";
    private int mode = 2;

    public int getStatus() {
        return status;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDate() {
        return date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getTitle() {
        return title;
    }
}
