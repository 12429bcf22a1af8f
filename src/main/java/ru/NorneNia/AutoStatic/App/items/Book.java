package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * One row of the operations history list. viewType picks the card: 1 help card (help), 4 folder or
 * category header (group), 6 part row (part), otherwise an operation card. On an operation card,
 * operNom is the StaticOpers nom; categNom and categName are its category; dateTime is the dotted
 * date; mileage is the mileage text with its unit; income is 1 for an income category and 0 for an
 * expense; color is the category colour; carName is set only when all cars are listed; image and
 * imageName are the picture; fix is 1 when fixed. monthTitle heads the first operation of a month.
 * params keeps the detail name/value pairs in insertion order, which decides the order in which
 * they are printed. copyText is the text the copy action puts on the clipboard. level is the
 * indent: 0 top, 1 inside a folder or category, 2 inside a category inside a folder.
 */
public final class Book {
    private int viewType = 2;
    private String monthTitle = "";
    private int operNom = 0;
    private int categNom = 0;
    private String categName = "";
    private String dateTime = "";
    private String mileage = "";
    private int income = 0;
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private String color = "";
    private String carName = "";
    private Bitmap image = null;
    private String imageName = "";
    private String copyText = "";
    private int level = 0;
    /**
     * These have no initializer, so fix is 0 and the rest are null until set.
     */
    private int fix;
    private Shelf group;
    private Tag help;
    private Extra part;

    public Book() {
        super();
    }

    public String getCarName() {
        return carName;
    }

    /**
     * Builds "key: value" pairs joined by separator. For example, {a=1, b=2} with ", " gives "a:
     * 1, b: 2", and an empty map gives "".
     */
    public String joinParams(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            // After the first pair the builder always holds at least ": ", so the separator goes
            // only between pairs, never first.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // A null value prints as the text "null", since that is how StringBuilder appends
            // null.
            builder.append(key).append(": ").append(params.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setCategNom(int categNom) {
        this.categNom = categNom;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Putting an existing key replaces its value but keeps its original place in the order.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void setGroup(Shelf group) {
        this.group = group;
    }

    public void setHelp(Tag help) {
        this.help = help;
    }

    public void setPart(Extra part) {
        this.part = part;
    }

    public int getCategNom() {
        return categNom;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public Shelf getGroup() {
        return group;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMonthTitle(String monthTitle) {
        this.monthTitle = monthTitle;
    }

    public Tag getHelp() {
        return help;
    }

    public void setFix(int fix) {
        this.fix = fix;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Extra getPart() {
        return part;
    }

    public void setOperNom(int operNom) {
        this.operNom = operNom;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getMonthTitle() {
        return monthTitle;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public void setCopyText(String copyText) {
        this.copyText = copyText;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getImageName() {
        return imageName;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public int getViewType() {
        return viewType;
    }

    public void setCategName(String categName) {
        this.categName = categName;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in joinParams and
     * describe.
     */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    /**
     * One "key: value" pair per line.
     */
    public String describe() {
        return this.joinParams("\n");
    }

    public String getColor() {
        return color;
    }

    public String getCopyText() {
        return copyText;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getFix() {
        return fix;
    }

    public int getOperNom() {
        return operNom;
    }

    public String getMileage() {
        return this.mileage;
    }

    public String getCategName() {
        return categName;
    }

    public int getIncome() {
        return income;
    }
}
