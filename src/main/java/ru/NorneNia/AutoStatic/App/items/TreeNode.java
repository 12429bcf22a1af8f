package ru.NorneNia.AutoStatic.App.items;

import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * A help-screen block, question or help card. An expandable block keeps its questions in children,
 * and open says whether they are shown. A question shows its answer while answerShown is set. The
 * help card has viewType 1 with helpText. answer is the only field that starts null; strings
 * start empty and viewType starts at 2.
 */
public final class TreeNode {
    private String title = "";
    private Spanned answer = null;
    private boolean expandable = false;
    private boolean open = false;
    private boolean answerShown = false;
    private List<TreeNode> children = new ArrayList<TreeNode>();
    private int depth = 0;
    private int index = 0;
    private String helpText = "";
    private int viewType = 2;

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

    public void setAnswer(Spanned answer) {
        this.answer = answer;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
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

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void onIndexChanged(int index) {
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setAnswerShown(boolean answerShown) {
        this.answerShown = answerShown;
    }

    public int getViewType() {
        return viewType;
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

    public Spanned getAnswer() {
        return answer;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isAnswerShown() {
        return answerShown;
    }
}
