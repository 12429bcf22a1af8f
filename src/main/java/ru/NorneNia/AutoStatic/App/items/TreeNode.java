package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node whose text is the only field that starts null; strings start empty and level starts at
 * 2.
 */
public final class TreeNode {
    private String title = "";
    private Spanned text = null;
    private boolean expanded = false;
    private boolean selected = false;
    private boolean visible = false;
    private List<TreeNode> children = new ArrayList<TreeNode>();
    private int depth = 0;
    private int index = 0;
    private String caption = "";
    private int level = 2;

    /**
     * Returns the live list, not a copy. Adding through it skips the depth update done in
     * addChild.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(Spanned text) {
        this.text = text;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Depth is taken from this node's depth at call time, so a root at depth 0 gives its child
     * depth 1. Attach a node before adding its own children, because grandchildren added earlier
     * keep their old depth.
     */
    public void addChild(TreeNode child) {
        child.setDepth(this.depth + 1);
        this.children.add(child);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void onIndexChanged(int index) {
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCaption() {
        return caption;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getLevel() {
        return level;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public String getTitle() {
        return title;
    }

    public Spanned getText() {
        return text;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }
}
