/*
 * Shows a list of TocEntry items in a RecyclerView, each as either a help card (view type 1) or an
 * attribute card with a title and a value. onCreateViewHolder picks the layout from
 * getItemViewType, and onBindViewHolder sends each holder to bindHelpHolder or bindAttrHolder
 * according to its class. The list given to the constructor is changed in place by removeAt,
 * removeItem and moveItem, and each of them notifies the adapter. The listeners from setListeners
 * and setMenuListener must be set before a menu click, a drag-handle touch or a move reaches them.
 * moveMode is read when a row is bound, while editMode is read when a popup menu opens.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import ru.NorneNia.AutoStatic.App.items.TocEntry;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AttrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Marker {
    /**
     * Taken from the resolver at construction; each method puts it before its own decoded name
     * when it reports an error.
     */
    private String logPrefix = "";
    /**
     * Placeholder text that bindAttrHolder shows when an entry has no title or has view type 1.
     */
    private String strText = "";
    /**
     * Shown in place of the value when the entry's value is empty, through defaultIfEmpty.
     */
    private String strAttrNull = "";
    /**
     * Decides whether each row's drag handle is visible; it is read only in bindAttrHolder.
     */
    private boolean moveMode = false;
    /**
     * When false, the edit item is removed from a row's popup menu as the menu opens.
     */
    private boolean editMode = false;
    private List<TocEntry> items;
    private AutoStaticData helper;
    private AppSignatureHelper resolver;
    /**
     * Every AttrViewHolder constructor overwrites this with its own item view; the popup menu
     * takes only its Context from it.
     */
    private View view;
    /**
     * Called after every moveItem.
     */
    private ActionListener listener;
    private HolderListener dragListener;
    private MenuActionListener menuClickListener;

    public AttrAdapter(List<TocEntry> list, AutoStaticData helper, AppSignatureHelper resolver) {
        super();
        this.items = list;
        this.helper = helper;
        this.resolver = resolver;
        this.logPrefix = resolver.decodeEntry(260);
        this.strText = this.helper.getContext().getResources().getString(R.string.Err_no_data);
        this.strAttrNull = this.helper.getContext().getResources().getString(R.string.Err_attr_val_null);
    }

    /**
     * Removes the entry at pos from the shared list and notifies the adapter. An exception such as
     * an out-of-range pos is reported instead of thrown.
     */
    private void removeAt(int pos) {
        // aStatFile holds the last step reached, so reportError can show which call failed along
        // with methodName and the exception.
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(252);
        try {
            aStatFile = "1";
            items.remove(pos);
            aStatFile = "2";
            notifyItemRemoved(pos);
            aStatFile = "3";
            // The full refresh after the removal makes every remaining row rebind, so the
            // positions captured by their listeners match the shorter list.
            notifyDataSetChanged();
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    /**
     * Holds the views of item_card_auto_attr. If a cast fails, the error is reported and the
     * fields after it stay null.
     */
    class AttrViewHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private TextView attrName;
        private TextView attrValue;
        private AppCompatImageView aMenu;
        private AppCompatImageView aDragMove;

        public AttrViewHolder(View itemView) {
            super(itemView);
            String methodName = "", aStatFile = "";
            methodName = logPrefix + resolver.decodeEntry(253);
            try {
                aStatFile = "1";
                view = itemView;
                aStatFile = "2";
                card = (CardView) view.findViewById(R.id.card_plan_view);
                attrName = (TextView) view.findViewById(R.id.card_attr_name);
                attrValue = (TextView) view.findViewById(R.id.card_attr_value);
                aMenu = (AppCompatImageView) view.findViewById(R.id.card_menu);
                aDragMove = (AppCompatImageView) view.findViewById(R.id.card_auto_attr_move);
            } catch (Exception e) {
                helper.reportError(methodName, aStatFile, e);
            }
        }
    }

    /**
     * Fills an attribute card for the entry at pos. With no title or with view type 1, it shows
     * the placeholder and hides the value and the drag handle. Otherwise it shows the title and
     * value, wires the menu and the drag handle, and sets their visibility from nom and moveMode.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindAttrHolder(final AttrViewHolder holder, final int pos) {
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(251);
        try {
            aStatFile = "1";
            TocEntry tocEntry = items.get(pos);
            // For example, an entry with an empty value shows strAttrNull as its value.
            String attrValue = AppUtils.defaultIfEmpty(tocEntry.getValue(), strAttrNull);
            int nom = tocEntry.getNom();
            int count = getItemCount();
            // нет названия, пустой список или элемент-подсказка: показать "нет данных"
            if (!(AppUtils.isNotNullOrEmpty(tocEntry.getTitle())) || count <= 0 || tocEntry.getViewType() == 1) {
                aStatFile = "7";
                holder.attrName.setText(strText);
                aStatFile = "8";
                holder.attrValue.setVisibility(View.GONE);
                holder.aDragMove.setVisibility(View.GONE);
            } else {
                aStatFile = "2";
                holder.attrName.setText(tocEntry.getTitle());
                holder.attrValue.setText(attrValue);
                holder.attrValue.setVisibility(View.VISIBLE);
                aStatFile = "3";
                // The empty listener makes taps on the card body do nothing.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                aStatFile = "4";
                holder.aMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored on the menu icon. editMode is checked here each
                        // time the icon is tapped, so setEditable takes effect without a rebind.
                        PopupMenu popup = new PopupMenu(AttrAdapter.this.view.getContext(), holder.aMenu);
                        popup.inflate(R.menu.popup_menu_list_values);
                        Menu menu = popup.getMenu();
                        if (!editMode) {
                            menu.removeItem(R.id.menu_list_value_edit);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // pos is the position captured when this row was bound, not one
                                // read at click time.
                                menuClickListener.onMenuAction(item, pos);
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
                aStatFile = "4.1";
                // An entry whose nom is 0 gets no menu icon.
                if (nom == 0) {
                    holder.aMenu.setVisibility(View.GONE);
                } else {
                    holder.aMenu.setVisibility(View.VISIBLE);
                }
                aStatFile = "5";
                if (moveMode) {
                    holder.aDragMove.setVisibility(View.VISIBLE);
                } else {
                    holder.aDragMove.setVisibility(View.GONE);
                }
                aStatFile = "6";
                // On ACTION_DOWN the holder is handed to dragListener so a drag can start from the
                // handle. Returning false leaves the touch unconsumed.
                holder.aDragMove.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragListener.onHolderBound(holder);
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    class HelpViewHolder extends RecyclerView.ViewHolder {
        private Button hButton1, hButton2;
        private TextView hText;

        public HelpViewHolder(View v) {
            super(v);
            String methodName = "", aStatFile = "";
            methodName = logPrefix + resolver.decodeEntry(253);
            try {
                aStatFile = "1";
                aStatFile = "2";
                hButton1 = (Button) v.findViewById(R.id.card_button_hide);
                hButton2 = (Button) v.findViewById(R.id.card_button_close);
                hText = v.findViewById(R.id.card_help_text);
            } catch (Exception e) {
                helper.reportError(methodName, aStatFile, e);
            }
        }
    }

    /**
     * Shows the entry's help text. Both buttons remove the first entry of the list (position 0);
     * the hide button first saves 1 under the key "galka_" followed by the entry's help index.
     */
    private void bindHelpHolder(final HelpViewHolder holder, final int pos) {
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(89);
        try {
            aStatFile = "1";
            TocEntry tocEntry = items.get(pos);
            // Captured at bind time, so the hide button uses the index of the entry that was
            // bound.
            int helpIndex = tocEntry.getHelpIndex();
            String text = tocEntry.getHelpText();
            aStatFile = "2";
            holder.hText.setText(text);
            aStatFile = "3";
            holder.hButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAt(0);
                }
            });
            aStatFile = "4";
            holder.hButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helper.saveSettingNumber("galka_" + helpIndex, 1);
                    removeAt(0);
                }
            });
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    public List<TocEntry> getItems() {
        return items;
    }

    /**
     * Finds the entry by indexOf and removes it. If the entry is not in the list, indexOf gives
     * -1, remove throws, and the error is reported with the list unchanged. The range change
     * afterwards rebinds the rows from rPos on, so the shifted rows update their captured
     * positions.
     */
    public void removeItem(TocEntry item) {
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(252);
        try {
            aStatFile = "1";
            int rPos = items.indexOf(item);
            items.remove(rPos);
            aStatFile = "2";
            notifyItemRemoved(rPos);
            aStatFile = "3";
            notifyItemRangeChanged(rPos, getItemCount());
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    /**
     * Replaces only the menu listener and leaves the other two as setListeners left them.
     */
    public void setMenuListener(MenuActionListener listener) {
        this.menuClickListener = listener;
    }

    public void setListeners(ActionListener listener, MenuActionListener menuClickListener, HolderListener dragListener) {
        this.menuClickListener = menuClickListener;
        this.listener = listener;
        this.dragListener = dragListener;
    }

    public void setMoveEnabled(boolean mode) {
        this.moveMode = mode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Moves the entry at fromPos to toPos by adjacent swaps, so the entries in between shift one
     * place toward fromPos. For example, fromPos 1 and toPos 3 swaps (1,2) and then (2,3): the
     * entry from 1 ends at 3, and the entries from 2 and 3 move to 1 and 2. listener.onAction runs
     * after every move, and the method always returns true.
     */
    @Override
    public boolean moveItem(int fromPos, int toPos) {
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPos, toPos);
        listener.onAction();
        return true;
    }

    /**
     * Rebinds every row; after setMoveEnabled this is what makes visible rows show or hide their
     * drag handles.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a HelpViewHolder is cast to AttrViewHolder.
        if (holder instanceof HelpViewHolder) {
            bindHelpHolder((HelpViewHolder) holder, position);
        } else {
            bindAttrHolder((AttrViewHolder) holder, position);
        }
    }

    /**
     * View type 1 gets item_card_help with a HelpViewHolder; every other value gets the attribute
     * card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        int IS_HELP = 1;
        if (viewType == IS_HELP) {
            view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new HelpViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_card_auto_attr, parent, false);
            return new AttrViewHolder(view);
        }
    }

    /**
     * Takes effect the next time a row's popup menu opens.
     */
    public void setEditable(boolean flag) {
        this.editMode = flag;
    }
}
