package ru.NorneNia.AutoStatic.App.items;

/**
 * The help card of the operations history: helpIndex and helpText are set only by the constructor;
 * there are no setters.
 */
public final class Tag {
    private int helpIndex = 0;
    private String helpText = "";

    public Tag(int helpIndex, String helpText) {
        super();
        this.helpIndex = helpIndex;
        this.helpText = helpText;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public String getHelpText() {
        return helpText;
    }
}
