package ru.NorneNia.AutoStatic.App.items;

/**
 * Holder for reader display options. Setters store values as given with no range check, so
 * negative padding or a zero column count pass through.
 */
public final class Settings {
    private String title = "";
    private String author = "";
    /**
     * Columns start at 1 and theme at 2. Font size and line height start at 0, and the font family
     * starts empty until set.
     */
    private int columns = 1;
    private int fontSize = 0;
    private int lineHeight = 0;
    private String fontFamily = "";
    private int theme = 2;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    /**
     * Every boolean option starts false.
     */
    private boolean nightMode = false;
    private boolean justify = false;
    private boolean italic = false;
    private boolean underline = false;
    private boolean hyphenate = false;

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setHyphenate(boolean hyphenate) {
        this.hyphenate = hyphenate;
    }

    public boolean isHyphenate() {
        return hyphenate;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setJustify(boolean justify) {
        this.justify = justify;
    }

    public boolean isJustify() {
        return justify;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public int getTheme() {
        return theme;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getColumns() {
        return columns;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }
}
