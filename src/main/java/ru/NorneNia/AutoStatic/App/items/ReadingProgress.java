package ru.NorneNia.AutoStatic.App.items;

/**
 * One refuel of a fuel section, kept by TripStats for consumption: mileage is its odometer reading
 * and liters the litres filled. folderIndex, categoryIndex and itemIndex locate its Book in the
 * history list; -1 means no folder or no category. Indices start at -1 and liters at 0.0.
 * Values are stored unchecked, so liters is not clamped and the indices are not kept in order.
 */
public final class ReadingProgress {
    private int folderIndex = -1;
    private int categoryIndex = -1;
    private int itemIndex = -1;
    private double liters = 0.0;
    private int mileage = 0;

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setLiters(double liters) {
        this.liters = liters;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public double getLiters() {
        return liters;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }
}
