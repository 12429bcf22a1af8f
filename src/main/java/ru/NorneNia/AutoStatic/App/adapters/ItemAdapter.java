/*
 * Shows a flat list of items in a RecyclerView, with a help card for view type 1 and a value card
 * for every other type. Folder rows expand in place: a click inserts the folder's children into
 * the same list right after it, and a second click removes them again; renumberItems then rewrites
 * each row's folder position and child index. Value cards connect a popup menu, a single-choice
 * checkbox and a drag handle to the listeners from setListeners, so those must be set before the
 * user touches a card. Drags reach moveItem through Marker, and commitRemoval finishes a drag by
 * deleting a recorded row, renumbering, redrawing and notifying the change listener. Failures
 * inside each method go to the host's reportError with a tag and step label instead of
 * propagating.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.Marker;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.MenuItem2;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * The adapter keeps the list it was given by reference: folder toggling, deletions and moves all
 * change that same list, and getItems hands it back.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Marker {

    /**
     * Flat display list; an open folder is followed by the rows that toggling inserted for it.
     */
    private List<MenuItem2> items;
    /**
     * Host object used for resources, error reporting and persisted settings.
     */
    private AutoStaticData context;
    private AppSignatureHelper strings;
    /**
     * Prefix added to every error tag this adapter reports.
     */
    private String logTag = "";
    private ActionListener changeListener;
    private MenuActionListener menuHandler;
    private HolderListener dragStarter;

    /**
     * Set by each ValueHolder constructor, so it holds the most recently created card; bindValue
     * uses its context for theme colors and the popup menu.
     */
    private View root;
    /**
     * Pixels per dp, used by setIndent to turn dp values into margins.
     */
    private float density;
    private String noDataText = "";
    private String nullAttrText = "";
    /**
     * Read only during binding, so a change shows only on rows bound afterwards.
     */
    private boolean checkable = false;
    private boolean showAttrBlock = false;
    /**
     * Row that commitRemoval deletes after a drag; -1 means none. moveItem sets it, and a
     * touch-down on a move handle clears it.
     */
    private int movedIndex = -1;
    /**
     * When false, moveItem only shifts rows in the display list and leaves folder child lists
     * alone.
     */
    private boolean moveEnabled = false;

    /**
     * Reads resources and decodes the log tag at once, so context and strings must be non-null.
     */
    public ItemAdapter(List<MenuItem2> translations, AutoStaticData context, AppSignatureHelper strings) {
        items = translations;
        this.context = context;
        this.strings = strings;

        logTag = this.strings.decodeEntry(297);
        noDataText = this.context.getContext().getResources().getString(R.string.Err_no_data);
        nullAttrText = this.context.getContext().getResources().getString(R.string.Err_attr_val_null);
        // Pixels per dp, kept as a float; setIndent rounds each margin.
        density = 1 * context.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Removes one row and notifies the view; errors such as an out-of-range position are reported
     * rather than thrown.
     */
    private void removeAt(int position) {
        String step = null;
        String tag = logTag + strings.decodeEntry(252);
        try {
            step = "1";
            items.remove(position);
            step = "2";
            notifyItemRemoved(position);
            step = "3";
            // The full rebind after the single removal also refreshes the item and flags that
            // click listeners captured at bind time, so they line up with the shifted positions.
            notifyDataSetChanged();
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
    }

    /**
     * Holder for view type 1 cards; bindHelp fills the text and wires both buttons.
     */
    class HelpHolder extends RecyclerView.ViewHolder {
        private Button hideButton;
        private Button closeButton;
        private TextView helpText;

        public HelpHolder(View itemView) {
            super(itemView);
            String step = null;
            String tag = logTag + strings.decodeEntry(253);
            try {
                step = "1";
                step = "2";
                hideButton = itemView.findViewById(R.id.card_button_hide);
                closeButton = itemView.findViewById(R.id.card_button_close);
                helpText = itemView.findViewById(R.id.card_help_text);
            } catch (Exception e) {
                context.reportError(tag, step, e);
            }
        }
    }

    /**
     * Holder for every view type other than 1; bindValue toggles which of these views are visible.
     */
    class ValueHolder extends RecyclerView.ViewHolder {

        private CardView card;

        private TextView nameView;
        private CheckBox checkBox;
        private AppCompatImageView menuButton;
        private AppCompatImageView moveButton;
        private AppCompatImageView treeIcon;

        private LinearLayout attrBlock;

        private AppCompatImageView iconView;
        private TextView attrView;

        public ValueHolder(View itemView) {
            super(itemView);
            String step = null;
            String tag = logTag + strings.decodeEntry(253);
            try {
                step = "1";
                // Overwrites the adapter-wide root field shared by all value cards.
                root = itemView;
                step = "2";
                card = root.findViewById(R.id.card_values);
                nameView = root.findViewById(R.id.card_value_name);
                checkBox = root.findViewById(R.id.card_value_current);
                menuButton = root.findViewById(R.id.card_menu);
                moveButton = root.findViewById(R.id.card_value_move);
                step = "3";
                attrBlock = root.findViewById(R.id.card_value_attr_block);
                iconView = root.findViewById(R.id.card_value_icon);
                attrView = root.findViewById(R.id.card_value_attr);
                treeIcon = root.findViewById(R.id.icon_tree);
            } catch (Exception e) {
                context.reportError(tag, step, e);
            }
        }
    }

    // Отступ слева зависит от уровня вложенности
    private void setIndent(View v, int nesting) {
        // Replaces the card's layout params. The left margin is depth × density ×
        // dp_padding_children, and the top and bottom margins are 4dp each. For example, depth 2,
        // density 2.0 and a resource value of 16 give round(2 × 2.0 × 16) = 64 px left and 8 px
        // top and bottom.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Math.round(nesting * density*context.getContext().getResources().getInteger(R.integer.dp_padding_children)), Math.round(density*4), 0, Math.round(density*4));
        v.setLayoutParams(lp);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindValue(final ValueHolder holder, final int position) {
        String step = "2.6";
        String tag = logTag + strings.decodeEntry(251);
        try {
            step = "1";
            final MenuItem2 item = items.get(position);
            String name = AppUtils.defaultIfEmpty(item.getTitle(), nullAttrText);
            final String attr = item.getIntervalText();
            int order = item.getNom();
            final int current = item.getChosen();
            // Used only to decide whether the popup offers delete.
            final int rows = item.getDeletable();
            int count = getItemCount();
            boolean showed = true;

            // Only rows with a positive nom or a nom of -100 get content. Any other row
            // shows the no-data text with all controls hidden.
            if ((order > 0 || order == -100)&&count > 0) {
                step = "2";
                // Non-folder rows show the menu button, and show the drag handle only when the
                // item is draggable; checkbox and attribute visibility are decided further down.
                if (!item.isFolder()) {
                    step = "2.5";
                    holder.treeIcon.setVisibility(View.GONE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                    if (item.isDraggable()) holder.moveButton.setVisibility(View.VISIBLE);
                    else holder.moveButton.setVisibility(View.GONE);
                } else {
                    // Folder rows hide every control and take the theme's color300 background.
                    // showed becomes false so the checkbox, attribute and color section below is
                    // skipped.
                    holder.treeIcon.setVisibility(View.VISIBLE);
                    step = "2.1";
                    if (item.isOpen()) holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
                    else holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                    step = "2.2";
                    holder.checkBox.setVisibility(View.GONE);
                    holder.attrBlock.setVisibility(View.GONE);
                    holder.attrView.setVisibility(View.GONE);
                    holder.menuButton.setVisibility(View.GONE);
                    holder.moveButton.setVisibility(View.GONE);
                    int color;
                    try {
                        // Пытаемся получить цвет из темы
                        TypedValue tv = new TypedValue();
                        root.getContext().getTheme().resolveAttribute(R.attr.color300, tv, true);
                        color = tv.data;
                    } catch (Exception e) {
                        context.reportError(tag, "2.6", e);
                        // Returning here skips the indent, the title and every listener for this
                        // folder row.
                        return;
                    }
                    step = "2.4";
                    holder.card.setCardBackgroundColor(color);
                    showed = false;
                }

                step = "2.6";
                // Indent follows the item's depth, so children inserted under a folder sit further
                // right.
                setIndent(holder.card, item.getDepth());

                step = "2.7";
                holder.nameView.setText(name);

                step = "3";
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because rows shift after inserts and
                        // removals; NO_POSITION means the row is no longer in the adapter.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        MenuItem2 m = items.get(position);
                        // Only folder rows react, and open marks an open folder. Opening
                        // inserts its children right after it. Closing removes as many rows after
                        // it as it has children, so the rows following an open folder must be
                        // exactly its children, in order.
                        if (m.isFolder()) {
                            boolean o = m.isOpen();
                            m.setOpen(!m.isOpen());
                            if (!o) {
                                // Children are inserted directly after the folder row, pushing
                                // later rows down by the number of children.
                                items.addAll(position + 1, m.getChildren());
                                notifyItemRangeChanged(position + 1, m.getChildren().size());
                                notifyItemRangeInserted(position + 1, m.getChildren().size());
                                holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
                            } else {
                                // Each removal shifts the next row up into position + 1, so the
                                // same index is removed once per child. For a folder at row 3 with
                                // 2 children, row 4 is removed twice.
                                for (int i = 1; i <= m.getChildren().size(); i++) {
                                    items.remove(position + 1);
                                    notifyItemRemoved(position + 1);
                                }
                                holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                            }
                            // Folder positions and child indexes change after every insert or
                            // removal, so they are recomputed over the whole list.
                            renumberItems();
                        }
                    }
                });

                step = "4";
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is anchored to this card's menu button and inflated fresh on
                        // each click.
                        PopupMenu popup = new PopupMenu(root.getContext(), holder.menuButton);
                        popup.inflate(R.menu.popup_menu_list_values);
                        Menu menu = popup.getMenu();
                        // Items with a span count of zero get no delete entry. The handler
                        // receives the current adapter position.
                        if (rows == 0) {
                            menu.removeItem(R.id.menu_list_value_delete);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // The handler receives the row's position at click time, not at
                                // bind time.
                                menuHandler.onMenuAction(menuItem, holder.getAdapterPosition());
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                // Событие
                step = "5";
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox acts as a single choice. When the checked state converts to
                        // a positive value, every item's chosen is cleared before this one is set.
                        // Otherwise the uncheck is undone and the chosen is forced to 1.
                        // notifyDataSetChanged then redraws all checkboxes to match.
                        boolean newOrder = ((CheckBox) v).isChecked();
                        int newInt = AppUtils.toInt(newOrder);
                        if(newInt > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                MenuItem2 m = items.get(i);
                                m.setChosen(0);
                            }
                        } else {
                            newInt = 1;
                            ((CheckBox) v).setChecked(true);
                        }
                        // item is the one captured when this card was bound.
                        item.setChosen(newInt);
                        // The change listener is told after the chosen values are updated, and
                        // before the redraw.
                        changeListener.onAction();
                        notifyDataSetChanged();
                    }
                });

                step = "6";
                // Touch-down on the handle asks dragStarter to start a drag for this holder and
                // clears any pending removal. Returning false lets the event continue to other
                // handlers.
                holder.moveButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            dragStarter.onHolderBound(holder);
                            movedIndex = -1;
                        }
                        return false;
                    }
                });
            } else {
                // Rows whose nom is not positive and not -100 show only the no-data text.
                step = "7";
                holder.nameView.setText(noDataText);
                step = "8";
                holder.menuButton.setVisibility(View.GONE);
                holder.moveButton.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.attrBlock.setVisibility(View.GONE);
                showed = false;
            }

            // Folder rows and no-data rows stop here.
            if(!showed) return;
            else {
                step = "8";
                if(checkable) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The checkbox is checked when the item's chosen value passes isFlagOne.
                    holder.checkBox.setChecked(AppUtils.isFlagOne(current));
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                step = "9";
                // An income of exactly 1 shows the plus icon; any other value shows minus. The
                // attribute text is hidden when empty.
                if(showAttrBlock) {
                    holder.attrBlock.setVisibility(View.VISIBLE);
                    step = "9.1";
                    if(item.getIncome() == 1) holder.iconView.setBackgroundResource(R.drawable.plus);
                    else holder.iconView.setBackgroundResource(R.drawable.minus);
                    step = "9.2";
                    if(AppUtils.isNotNullOrEmpty(attr)) {
                        holder.attrView.setText(attr);
                        holder.attrView.setVisibility(View.VISIBLE);
                    } else {
                        holder.attrView.setVisibility(View.GONE);
                    }
                } else {
                    holder.attrBlock.setVisibility(View.GONE);
                }

                step = "10";
                String subtitle = item.getColor();
                int color;
                if (AppUtils.isNotNullOrEmpty(subtitle)) {
                    step = "10.1";
                    // The color is the part after the first ';' when that ';' is past the first
                    // character, otherwise the whole color; e.g. "x;-16711936" gives -16711936.
                    // A non-numeric value throws and is reported, and the card keeps its previous
                    // color.
                    if(subtitle.indexOf(";") > 0) {
                        step = "10.2";
                        subtitle = subtitle.substring(subtitle.indexOf(";") + 1);
                    } else {
                        step = "10.3";
                    }
                    color = Integer.parseInt(subtitle);
                } else {
                    // Without a stored color the card uses the theme's color300.
                    step = "10.4";
                    TypedValue tv = new TypedValue();
                    root.getContext().getTheme().resolveAttribute(R.attr.color300, tv, true);
                    color = tv.data;
                }

                step = "10.5";
                holder.card.setCardBackgroundColor(color);
            }
        } catch (Exception e) {
            // Steps done before a failure stay applied, so a card can end up partly bound.
            context.reportError(tag, step, e);
        }
    }

    /**
     * Fills a help card. Both buttons remove the first row of the list, not the bound position, so
     * the help card is expected at index 0.
     */
    private void bindHelp(final HelpHolder holder, int position) {
        String step = null;
        String tag = logTag + strings.decodeEntry(89);
        try {
            step = "1";
            final MenuItem2 item = items.get(position);
            int galka = item.getHelpIndex();
            String msg = item.getHelpText();

            step = "2";
            holder.helpText.setText(msg);

            step = "3";
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAt(0);
                }
            });

            step = "4";
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores 1 under a key built from the item's help index, then drops the card.
                    context.saveSettingNumber("galka_"+galka, 1);
                    removeAt(0);
                }
            });
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
    }


    // Пересчитывает индекс папки и номер строки внутри папки для каждого элемента
    private void renumberItems() {
        String step = "2";
        String tag = logTag + strings.decodeEntry(359);
        try {
            boolean flag = false;
            int superIndex = -1;
            int parentIndex = -1;
            // Walks the flat list once. A folder row records its own index as its folder position
            // and numbers every entry of its child list from 0. Each non-folder row after an open
            // folder, until the next folder, gets that folder's index and a running child index.
            for (int i = 0; i < items.size(); i++) {
                step = "3";
                MenuItem2 m = items.get(i);
                if (m.isFolder()) {
                    step = "4";
                    // Example: rows [F open with 2 children, a, b, G closed] give F position 0 and
                    // its children indexes 0 and 1, then a (0,0) and b (0,1). G gets position 3,
                    // and rows after G keep their old values.
                    parentIndex = i;
                    step = "5";
                    items.get(parentIndex).setFolderPosition(parentIndex);

                    step = "7";
                    List<MenuItem2> children = items.get(parentIndex).getChildren();
                    step = "8";
                    for (int j = 0; j < children.size(); j++) {
                        step = "9";
                        children.get(j).setFolderPosition(parentIndex);
                        children.get(j).setChildIndex(j);
                    }
                    step = "10";
                    flag = m.isOpen();
                    // Restarts the running child index for the rows that follow this folder.
                    superIndex = -1;
                } else {
                    step = "11";
                    superIndex++;
                    step = "12";
                    // Rows before the first folder, or after a closed one, keep their old folder
                    // position and child index.
                    if (flag) {
                        items.get(i).setFolderPosition(parentIndex);
                        items.get(i).setChildIndex(superIndex);
                    }
                }
            }
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
    }

    /**
     * Returns the live list, not a copy; changes made to it need a notify from the caller.
     */
    public List<MenuItem2> getItems() {
        return items;
    }

    /**
     * Finds the row by indexOf, so it relies on the item's equals. If the item is missing, the
     * index is -1, and the failed removal is reported at step 1.
     */
    public void removeValue(MenuItem2 item) {
        String step = null;
        String tag = logTag + strings.decodeEntry(252);
        try {
            step = "1";
            int index = items.indexOf(item);
            items.remove(index);
            step = "2";
            notifyItemRemoved(index);
            step = "3";
            // Rebinds from the removed index on, so listeners pick up the shifted positions.
            notifyItemRangeChanged(index, getItemCount());
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
    }

    /**
     * Click, menu and touch handlers call these directly, so they must be set before cards are
     * used.
     */
    public void setListeners(ActionListener changeListener, MenuActionListener menuHandler, HolderListener dragStarter) {
        this.menuHandler = menuHandler;
        this.changeListener = changeListener;
        this.dragStarter = dragStarter;
    }

    public void setMoveEnabled(boolean b) {
        moveEnabled = b;
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        String step = null;
        String tag = logTag + strings.decodeEntry(357);
        try {
            boolean mainMove = true;
            step = "1";
            if (moveEnabled) {
                mainMove = false;
                step = "2";
                MenuItem2 from = items.get(fromPosition);
                int fromIndexLine = from.getChildIndex();
                step = "3";
                MenuItem2 to = items.get(toPosition);
                int toIndexLine = to.getChildIndex();
                boolean toExpanded = to.isFolder();
                boolean toSelectable = to.isOpen();

                boolean sameLevel = false;
                step = "4";
                // Example: with 5 rows, targets 1 to 4 pass and target 0 does not.
                if(toPosition > 0 && toPosition <= items.size() - 1) sameLevel = true;

                step = "5";
                if(sameLevel) {
                    step = "9";
                    // Если входящий итем в данный момент ниже расположения нового элемента
                    if (fromPosition > toPosition) {
                        // Если устанавливаем на элемент который является папкой
                        step = "10";
                        if (toExpanded) {
                            step = "10.1";
                            // Starts with the row just above the target folder as the destination
                            // folder.
                            int viewToPosition = toPosition - 1;
                            MenuItem2 superParent = items.get(viewToPosition);
                            step = "10.2";
                            int borderParent = superParent.getFolderPosition();
                            boolean superExpanded = superParent.isFolder();

                            step = "10.3";
                            if (superExpanded) {
                                // The row above is a folder; when it is closed the dragged row
                                // is recorded for commitRemoval to delete after the drop.
                                movedIndex = superParent.isOpen() ? -1 : toPosition;
                            } else {
                                step = "10.4";
                                movedIndex = -1;
                                viewToPosition = borderParent;
                            }
                            step = "10.5";
                            // Takes the entry at the dragged row's child index from the target
                            // folder's child list, appends it to the destination folder, and
                            // removes it from the target. The target row then gets the
                            // destination's last child index.
                            MenuItem2 child = (MenuItem2) items.get(toPosition).getChildren().get(fromIndexLine);
                            step = "10.6";
                            items.get(viewToPosition).addChild(child);
                            step = "10.7";
                            items.get(toPosition).getChildren().remove(fromIndexLine);
                            step = "10.8";
                            int childLineNumber = items.get(viewToPosition).getChildren().size() - 1;
                            items.get(toPosition).setChildIndex(childLineNumber);
                        } else { // Продолжаем перемещать в группе вверх
                            step = "11";
                            int mainParentIndex = from.getFolderPosition();
                            step = "11.1";
                            List<MenuItem2> children = items.get(mainParentIndex).getChildren();
                            // Bubbles the child up inside its folder's child list. Example: from
                            // index 3 to target index 1 swaps (3,2) and then (2,1).
                            while (fromIndexLine > toIndexLine) {
                                Collections.swap(children, fromIndexLine, fromIndexLine - 1);
                                fromIndexLine--;
                            }
                        }
                    } else {
                        step = "12";
                        int mainParentIndex = from.getFolderPosition();
                        step = "13";
                        // Продолжаем перемещение в папке
                        if (toExpanded) {
                            step = "13.1";
                            // Dropping on a closed folder records the target row for
                            // commitRemoval; dropping on an open one records nothing.
                            if (toSelectable) {
                                movedIndex = -1;
                            } else {
                                step = "13.2";
                                movedIndex = toPosition;
                            }
                            step = "13.3";
                            // Moves the dragged row's entry from its folder's child list to the
                            // front of the target folder's list, and sets child index 0 on the
                            // source folder row.
                            MenuItem2 child = (MenuItem2) items.get(mainParentIndex).getChildren().get(fromIndexLine);
                            step = "13.4";
                            items.get(toPosition).insertChild(0, child);
                            step = "13.5";
                            items.get(mainParentIndex).getChildren().remove(fromIndexLine);
                            step = "13.6";
                            items.get(mainParentIndex).setChildIndex(0);
                        } else { // Продолжаем перемещать в группе вниз
                            step = "14";
                            List<MenuItem2> children = items.get(mainParentIndex).getChildren();
                            step = "14.1";
                            // Bubbles the child down. Example: from index 1 to target index 3
                            // swaps (1,2) and then (2,3).
                            while (fromIndexLine < toIndexLine) {
                                Collections.swap(children, fromIndexLine, fromIndexLine + 1);
                                fromIndexLine++;
                            }
                        }
                    }
                    mainMove = true;
                }
            }

            step = "30";
            if(mainMove) {
                // Shifts the row by adjacent swaps. Example: moving from 2 to 5 swaps (2,3), (3,4)
                // and (4,5), so rows 3 to 5 each move up one.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                step = "31";
                // Renumbering runs before notifyItemMoved so the models are consistent when the
                // moved rows rebind.
                renumberItems();
                step = "32";
                notifyItemMoved(fromPosition, toPosition);
            }
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
        // Reports the move as accepted even when a step failed or nothing moved.
        return true;
    }

    /**
     * Call when a drag ends. It deletes the row recorded by moveItem, renumbers, redraws every row
     * and notifies the change listener. movedIndex is not cleared here; it stays until the next
     * move step or handle touch resets it.
     */
    public void commitRemoval() {
        String step = null;
        String tag = logTag + strings.decodeEntry(358);
        try {
            step = "1";
            if (movedIndex >= 0) items.remove(movedIndex);
            step = "2";
            renumberItems();
            step = "3";
            notifyDataSetChanged();
            step = "4";
            changeListener.onAction();
        } catch (Exception e) {
            context.reportError(tag, step, e);
        }
    }

    public void setShowAttrBlock(boolean showAttrBlock) {
        this.showAttrBlock = showAttrBlock;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a HelpHolder is cast to ValueHolder, matching onCreateViewHolder.
        if(holder instanceof HelpHolder) bindHelp((HelpHolder) holder, position);
        else bindValue((ValueHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only view type 1 inflates the help layout; every other type gets the values card.
        if(viewType == 1) {
            v = inflater.inflate(R.layout.item_card_help, parent, false);
            return new HelpHolder(v);
        } else {
            v = inflater.inflate(R.layout.item_card_section_values, parent, false);
            return new ValueHolder(v);
        }
    }
}
