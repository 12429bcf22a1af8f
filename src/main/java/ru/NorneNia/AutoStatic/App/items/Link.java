package ru.NorneNia.AutoStatic.App.items;

/**
 * One note from StaticNotes, or the help card. noteId is the row id; 0 or less shows the no-data
 * row. title, body and date are the note's title, text and stored date. The help card has
 * viewType 1 and carries helpIndex and helpText. viewType defaults to 2 and strings to empty.
 */
public final class Link {
    private int noteId = 0;
    private String title = "";
    private String body = "";
    private String date = "";
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getNoteId() {
        return noteId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
