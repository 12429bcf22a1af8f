package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public final class Chapter {
    private String key = "";
    private String title = "";
    private Spanned content = null;
    private int depth = 0;
    private String caption = "";
    private boolean expanded = false;
    /**
     * Every boolean flag starts false, including visible; only addChild or setVisible turns
     * visibility on.
     */
    private List<Chapter> children = new ArrayList<Chapter>();
    private boolean selected = false;
    private boolean visible = false;
    private boolean enabled = false;

    public String getTitle() {
        return title;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setContent(Spanned content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Marks the child visible before adding it. Depth is left as it is, so callers must set it
     * themselves, unlike TreeNode.addChild.
     */
    public void addChild(Chapter child) {
        child.setVisible(true);
        this.children.add(child);
    }

    /**
     * Returns the live list, and children added through it are not marked visible.
     */
    public List<Chapter> getChildren() {
        return children;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCaption() {
        return caption;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getDepth() {
        return depth;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getKey() {
        return key;
    }

    public Spanned getContent() {
        return content;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }
}
