package ru.NorneNia.AutoStatic.App.items;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * One spare part of an operation, shown as a part row below it. name is the part name and amount
 * its "Сумма" value. categNom is the category of its operation, sent when the row is clicked.
 * params keeps its detail pairs in insertion order. imageName, name and image have no initializer,
 * so they stay null until set; the map and the numbers always start non-null.
 */
public final class Extra {
    private int categNom = 0;
    private double amount = 0.0;
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private Bitmap image;
    private String imageName;
    private String name;

    public double getAmount() {
        return amount;
    }

    /**
     * Insertion-ordered "key: value" pairs. For example, {Цена=10} gives "Цена: 10" with any
     * separator, and no params gives "".
     */
    public String joinParams(String separator) {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key).append(": ").append(params.get(key));
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Re-putting a key replaces its value without moving it.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCategNom(int categNom) {
        this.categNom = categNom;
    }

    public int getCategNom() {
        return categNom;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One pair per line.
     */
    public String describe() {
        return this.joinParams("\n");
    }

    public Bitmap getImage() {
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }
}
