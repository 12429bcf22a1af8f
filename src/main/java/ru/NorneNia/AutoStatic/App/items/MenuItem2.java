package ru.NorneNia.AutoStatic.App.items;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu tree item. parentIndex, startRow, endRow and lineNumber start at -1, so check for -1 before
 * using them as indexes.
 */
public final class MenuItem2 {
    private String title = "";
    private int weight = 0;
    private int offset = 0;
    private int parentIndex = -1;
    private String subtitle = "";
    private String iconUrl = "";
    private int spanCount = 1;
    /**
     * Starts visible, unlike TreeNode and Chapter, which start hidden.
     */
    private boolean visible = true;
    private boolean expanded = false;
    private List<MenuItem2> children = new ArrayList<MenuItem2>();
    private boolean selectable = false;
    private int startRow = -1;
    private int endRow = -1;
    private int lineNumber = -1;
    private int depth = 0;
    private int pageIndex = 0;
    private String tooltip = "";
    private int style = 2;

    /**
     * Returns the live list, so items added through it skip the depth update.
     */
    public List<MenuItem2> getChildren() {
        return children;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Same depth rule as addChild: the item gets this depth + 1. The index must be between 0 and
     * the child count inclusive, or ArrayList throws IndexOutOfBoundsException.
     */
    public void insertChild(int index, MenuItem2 item) {
        item.setDepth(this.depth + 1);
        this.children.add(index, item);
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Depth comes from this item's depth at call time, so a parent at depth 2 gives its child
     * depth 3. Descendants already attached to the child keep their old depth.
     */
    public void addChild(MenuItem2 child) {
        child.setDepth(this.depth + 1);
        this.children.add(child);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOffset() {
        return offset;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getStyle() {
        return style;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getDepth() {
        return depth;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getWeight() {
        return weight;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
