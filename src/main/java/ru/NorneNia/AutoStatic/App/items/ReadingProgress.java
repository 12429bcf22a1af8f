package ru.NorneNia.AutoStatic.App.items;

/**
 * Indices start at -1 and progress at 0.0. Values are stored unchecked, so progress is not clamped
 * and the indices are not kept in order.
 */
public final class ReadingProgress {
    private int startIndex = -1;
    private int endIndex = -1;
    private int currentIndex = -1;
    private double progress = 0.0;
    private int pageCount = 0;

    public int getStartIndex() {
        return startIndex;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public double getProgress() {
        return progress;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
