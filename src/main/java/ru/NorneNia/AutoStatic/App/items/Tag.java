package ru.NorneNia.AutoStatic.App.items;

/**
 * Code and name are set only by the constructor; there are no setters.
 */
public final class Tag {
    private int code = 0;
    private String name = "";

    public Tag(int code, String name) {
        super();
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
