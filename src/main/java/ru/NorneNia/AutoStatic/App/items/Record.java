package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.LinkedHashMap;

/**
 * One category card of the maintenance plan, or the help card. categNom and name identify the
 * category; urgency picks the colour; performed is 1 once the category has been done;
 * intervalText is the days, distance and motor-hours line. date, mileage, params and partsText
 * describe the latest operation. The help card has viewType 1 and carries helpIndex and helpText.
 * urgency defaults to 5 and viewType to 2. The other numbers start at 0 and strings start empty.
 */
public final class Record {
    private int categNom = 0;
    private String name = "";
    private String date = "";
    private String mileage = "";
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private int urgency = 5;
    private String intervalText = "";
    private int performed = 0;
    private Spanned partsText = null;
    private int helpIndex = 0;
    private String helpText = "";
    private int viewType = 2;

    public String getIntervalText() {
        return intervalText;
    }

    /**
     * Joins "key: value" pairs in insertion order. For example, {x=1, y=2} with "; " gives "x: 1;
     * y: 2", and no params gives "".
     */
    public String joinParams(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            // After the first pair the builder always holds ": ", so the separator never comes
            // before the first pair.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key).append(": ").append(params.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setCategNom(int categNom) {
        this.categNom = categNom;
    }

    /**
     * An existing key keeps its place and takes the new value.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void setPartsText(Spanned partsText) {
        this.partsText = partsText;
    }

    public int getCategNom() {
        return categNom;
    }

    public void setHelpIndex(int helpIndex) {
        this.helpIndex = helpIndex;
    }

    public void setIntervalText(String intervalText) {
        this.intervalText = intervalText;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPerformed(int performed) {
        this.performed = performed;
    }

    public int getViewType() {
        return viewType;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setUrgency(int urgency) {
        this.urgency = urgency;
    }

    public String getDate() {
        return date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPerformed() {
        return performed;
    }

    public String getMileage() {
        return mileage;
    }

    public String getName() {
        return name;
    }

    public int getUrgency() {
        return urgency;
    }

    public Spanned getPartsText() {
        return partsText;
    }
}
