package ru.NorneNia.AutoStatic.App.items;

/**
 * Holder for one table-of-contents entry. Strings default to empty rather than null, and level
 * defaults to 2.
 */
public final class TocEntry {
    private String title = "";
    private String url = "";
    /**
     * Start and end are stored as given; nothing here keeps end at or after start.
     */
    private int start = 0;
    private int end = 0;
    private String text = "";
    private int level = 2;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }
}
