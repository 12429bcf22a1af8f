package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.LinkedHashMap;

/**
 * Limit defaults to 5 and version to 2. The other numbers start at 0 and strings start empty.
 */
public final class Record {
    private int weight = 0;
    private String name = "";
    private String kind = "";
    private String note = "";
    private LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
    private int limit = 5;
    private String tag = "";
    private int flags = 0;
    private Spanned richText = null;
    private int offset = 0;
    private String code = "";
    private int version = 2;

    public String getTag() {
        return tag;
    }

    /**
     * Joins "key: value" pairs in insertion order. For example, {x=1, y=2} with "; " gives "x: 1;
     * y: 2", and no extras gives "".
     */
    public String joinExtras(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : extras.keySet()) {
            // After the first pair the builder always holds ": ", so the separator never comes
            // before the first pair.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key).append(": ").append(extras.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * An existing key keeps its place and takes the new value.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setRichText(Spanned richText) {
        this.richText = richText;
    }

    public int getWeight() {
        return weight;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getOffset() {
        return offset;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getVersion() {
        return version;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getKind() {
        return kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlags() {
        return flags;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public int getLimit() {
        return limit;
    }

    public Spanned getRichText() {
        return richText;
    }
}
