package ru.NorneNia.AutoStatic.App.items;

/**
 * Holder for one plan card: the title is the operation, dateTime the dotted date and time,
 * mileage the mileage text, color the operation's colour and comment the comment with the
 * reminder line. Nothing is parsed or checked. Ordinal and status start at 0, mode at 2, and
 * strings start empty.
 */
public final class Release {
    private int ordinal = 0;
    private String title = "";
    private String dateTime = "";
    private String mileage = "";
    private String color = "";
    private String comment = "";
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

    public void setColor(String color) {
        this.color = color;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getColor() {
        return color;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getComment() {
        return comment;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getMileage() {
        return mileage;
    }

    public String getTitle() {
        return title;
    }
}
