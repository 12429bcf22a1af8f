package ru.NorneNia.AutoStatic.App.items;

/**
 * Link holder. Sequence and position are separate values set independently, and nothing here keeps
 * them in step. Mode defaults to 2 and strings default to empty.
 */
public final class Link {
    private int sequence = 0;
    private String url = "";
    private String label = "";
    private String iconUrl = "";
    private int position = 0;
    private String text = "";
    private int mode = 2;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSequence() {
        return sequence;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }
}
