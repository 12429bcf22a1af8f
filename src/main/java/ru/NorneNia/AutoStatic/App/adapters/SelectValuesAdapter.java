/*
 * Shows a flat, expandable list of Chapter entries in which folders are header rows and the other
 * entries are check boxes. Opening a folder inserts its children into the same list right after
 * it, and closing it removes that many rows again. Ticking a box writes the new state into the
 * Chapter and reports the position to the MenuItemListener. getItems hands the live list, expanded
 * children included, back to the caller. Non-folder rows inside a folder are indented by a padding
 * computed from the screen density.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class SelectValuesAdapter extends RecyclerView.Adapter<SelectValuesAdapter.ValueHolder> {

    /**
     * Flat list of rows; expanded children sit in it right after their folder, so positions shift
     * as folders open and close.
     */
    private List<Chapter> items;
    private MenuItemListener checkListener;

    private View rootView;
    private AutoStaticData app;
    private AppSignatureHelper strings;

    private String tag           = "";
    private String noDataMessage = "";
    private float density;

    public SelectValuesAdapter(List<Chapter> newItems, MenuItemListener newCheckListener,
                                AutoStaticData app, AppSignatureHelper strings) {
        this.items    = newItems;
        this.checkListener = newCheckListener;
        this.app      = app;
        this.strings  = strings;

        this.tag           = this.strings.decodeEntry(355);
        this.noDataMessage = this.app.getContext().getResources().getString(R.string.Err_no_data);
        // Pixels per dp, kept as a float; applyIndent rounds the padding.
        this.density       = this.app.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Sets only the left padding of block_text: the dp resource is multiplied by density and
     * rounded, so density 2.75 and a value of 12 give round(33.0) = 33 px. Padding is cleared on
     * the other path because holders are reused, and a view without block_text is left unchanged.
     */
    private void applyIndent(View view, boolean isVisible) {
        LinearLayout linearLayout = view.findViewById(R.id.block_text);
        if (linearLayout == null) return;

        if (isVisible) {
            linearLayout.setPadding(Math.round(this.density * this.app.getContext().getResources().
                    getInteger(R.integer.dp_padding_children)), 0, 0, 0);
        } else {
            linearLayout.setPadding(0, 0, 0, 0);
        }
    }

    private void bindValue(final SelectValuesAdapter.ValueHolder holder, final int position) {
        String sub_tag  = this.tag + strings.decodeEntry(251);
        String sub_name = "1";

        try {
            // берем значение одного пункта меню
            Chapter item  = this.items.get(position);
            String itemName = item.getName();
            item.getNom();
            boolean isEnabled = item.isChecked();

            // отображаем настройки пункта меню
            if (AppUtils.isNotNullOrEmpty(itemName) == false)
                itemName = this.noDataMessage;

            sub_name = "1.1";
            // Folders show their name in parentText and hide the check box, and other rows do the
            // opposite, so exactly one of the two is visible.
            if (item.isFolder()) {
                holder.parentText.setText(itemName);
                holder.parentText.setVisibility(View.VISIBLE);
                holder.enabledBox.setVisibility(View.GONE);
            } else {
                holder.enabledBox.setText(itemName);
                holder.enabledBox.setVisibility(View.VISIBLE);
                holder.parentText.setVisibility(View.GONE);
            }

            sub_name = "1.3";
            if (item.isFolder()) {
                holder.treeIcon.setVisibility(View.VISIBLE);
                // Folders themselves are never indented.
                applyIndent(holder.valueLayout, false);
                // isOpen holds the parent's open or closed state and chooses the icon.
                if (item.isOpen()) holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
                else holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);

            } else {
                holder.treeIcon.setVisibility(View.GONE);
                // Only rows that are not folders get the child indent.
                applyIndent(holder.valueLayout, item.isInFolder());
            }

            if (getItemCount() > 0) {
                sub_name = "2.1";
                // The box state comes from the Chapter on every bind, so a recycled box never
                // keeps another row's tick.
                holder.enabledBox.setChecked(isEnabled);

                sub_name = "3";
                holder.parentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position and the Chapter are read again at tap time, because opening
                        // or closing folders above this row moves it.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        Chapter item = items.get(position);
                        // selected keeps the state before the toggle: false means the folder was
                        // closed and is now opening.
                        boolean selected = item.isOpen();

                        item.setOpen(!item.isOpen());

                        if (!selected) {
                            // Example: a closed folder at position 2 with 3 children inserts them
                            // at positions 3, 4 and 5 and announces that range as inserted.
                            items.addAll(position + 1, item.getChildren());
                            notifyItemRangeChanged(position + 1, item.getChildren().size());
                            notifyItemRangeInserted(position + 1, item.getChildren().size());
                            holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
                        } else {
                            // Each removal at position + 1 shifts the next child into that slot,
                            // so removing there getChildren().size() times clears exactly the
                            // children, provided they still sit directly after the folder.
                            for (int w = 1; w <= item.getChildren().size(); w++) {
                                items.remove(position + 1);
                                notifyItemRemoved(position + 1);
                            }
                            holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                        }
                    }
                });

                sub_name = "4";
                holder.enabledBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A CheckBox flips its own checked state before onClick runs, so isChecked
                        // already returns the new value.
                        CheckBox checkBox = (CheckBox)view;
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        Chapter chapter = items.get(position);
                        chapter.setChecked(checkBox.isChecked());
                        // The listener gets the flat list position, which counts any expanded
                        // children above this row.
                        checkListener.onPositionSelected(position);
                    }
                });

            } else {
                sub_name = "5";
                holder.enabledBox.setText(noDataMessage);
            }

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    /**
     * Returns the adapter's own list object, so the caller sees expanded children and checked
     * flags, and any change the caller makes affects the adapter.
     */
    public List<Chapter> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(SelectValuesAdapter.ValueHolder holder, int position) {
        bindValue(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public SelectValuesAdapter.ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every row uses one layout whatever viewType is; bindValue switches between folder and
        // check box by hiding views.
        View view = inflater.inflate(R.layout.item_card_select_many_values, parent, false);
        return new SelectValuesAdapter.ValueHolder(view);
    }

    /**
     * Looks up the row container, the folder label, the check box and the tree icon; an exception
     * during lookup is reported and leaves the later fields null.
     */
    class ValueHolder extends RecyclerView.ViewHolder {
        private LinearLayout valueLayout;
        private TextView     parentText;
        private CheckBox     enabledBox;
        private AppCompatImageView treeIcon;

        public ValueHolder(View view) {
            super(view);
            String sub_tag  = tag + strings.decodeEntry(253);
            String sub_name = null;

            try {
                // связываем разметку с текущим холдером
                sub_name = "1";
                rootView = view;

                // связываем содержимое холдера с полями разметки
                sub_name = "2";
                valueLayout = rootView.findViewById(R.id.card_list_view);
                parentText  = rootView.findViewById(R.id.many_value_parent);
                enabledBox  = rootView.findViewById(R.id.many_value_enabled);
                treeIcon    = rootView.findViewById(R.id.icon_tree);

            } catch (Exception ex) {
                app.reportError(sub_tag, sub_name, ex);
            }
        }
    }
}
