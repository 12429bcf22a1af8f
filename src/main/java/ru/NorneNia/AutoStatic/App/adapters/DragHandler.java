/*
 * Shows a list of Settings objects as cards in a RecyclerView and writes every user edit straight
 * back into those objects. An item with viewType 1 gets a help card with close and hide buttons,
 * and any other item gets a main card with a title, an editable alias, a visibility checkbox and a
 * drag handle. For displayMode 1 with titleId 5, the main card also gets an extra panel of
 * spinners and checkboxes. Each edit updates the shared list and then calls
 * changeListener.onAction, and the interactive flag, driven by the scroll listener from
 * attachScrollListener, blocks most of these writes while the user drags the list. Dragging starts
 * when the handle hands its holder to dragListener, moveItem reorders the list, and onItemDrop
 * rebinds everything.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.Marker;
import ru.NorneNia.AutoStatic.App.items.Settings;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Адаптер карточек настроек с поддержкой перетаскивания
 */

public class DragHandler extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Marker {

    /** Список настроек */
    private List<Settings> items;

    /** Приложение */
    private AutoStaticData app;

    /** Разрешены ли нажатия на элементы (false во время прокрутки) */
    private boolean interactive;

    /** Слушатель изменения настроек */
    private ActionListener changeListener;

    /** Слушатель начала перетаскивания */
    private HolderListener dragListener;

    /** Декодер строк */
    private AppSignatureHelper textResolver;

    /** Основная вьюха */
    private View rootView;

    /** Текущий вид */
    private int displayMode = 1;

    /** Префикс имени функции для логов */
    private String logPrefix;

    /** Пустой текст */
    private String noDataText;


    /**
     * Конструктор обработчика
     *
     * @param items - список настроек
     * @param changeListener - слушатель изменения настроек
     * @param dragListener - слушатель начала перетаскивания
     * @param app - приложение
     * @param textResolver - декодер строк
     */

    public DragHandler(List<Settings> items,
                       ActionListener changeListener,
                       HolderListener dragListener,
                       AutoStaticData app,
                       AppSignatureHelper textResolver) {

        // These defaults are overwritten a few lines below, once textResolver and app are
        // available.
        this.interactive = true;
        this.logPrefix = "";
        this.noDataText = "";

        // The list is stored as given, not copied, so moveItem and removeItem change the caller's
        // list too, and getItems returns this same instance.
        this.items = items;
        this.app = app;
        this.textResolver = textResolver;
        this.changeListener = changeListener;
        this.dragListener = dragListener;

        // The prefix is joined to a per-method entry to build the function label passed to
        // app.reportError.
        this.logPrefix = textResolver.decodeEntry(261);
        // Shown as the card title when a setting has no title or has viewType 1.
        this.noDataText = app.getContext()
                .getResources().getString(R.string.Err_no_data);
    }


    /**
     * Связывает карточку основного раздела
     *
     * @param holder - холдер
     * @param position - позиция в списке
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindMainCard(final MainCardHolder holder, final int position) {

        // msg records the last step reached, so an error reported from the catch block shows how
        // far binding got before the exception.
        String funcName = logPrefix + textResolver.decodeEntry(251);
        String msg = null;

        try {

            msg = "1";
            // The listeners below capture this Settings object and write into it directly, not
            // into whatever item sits at the position later.
            final Settings settings = items.get(position);
            final int count = getItemCount();

            if (!AppUtils.isNotNullOrEmpty(settings.getTitle())
                    || count <= 0
                    || settings.getViewType() == 1) {

                msg = "20";
                holder.nameText.setText(noDataText);

                msg = "21";
                holder.enabledBox.setVisibility(View.GONE);

            } else {

                msg = "2";
                // The watcher must get this position before nameEdit.setText runs below, because
                // setText fires afterTextChanged, which writes into items at the watcher's stored
                // position. With a recycled holder, the alias would otherwise go into the card's
                // previous item.
                holder.setPosition(position);

                final String heading = settings.getTitle();
                holder.nameText.setText(heading);
                // The enabled state is kept as an int in visible. The click handler writes it back
                // through AppUtils.toInt.
                holder.enabledBox.setChecked(AppUtils.isFlagOne(settings.getVisible()));

                // The card view carries the section's titleId under tag_tab_index, so code that
                // holds only the view can read which section it shows.
                holder.card.setTag(R.id.tag_tab_index, settings.getTitleId());

                final String editText = settings.getNameAlias();
                // When the alias is empty, the title is shown instead. setText then triggers the
                // watcher, which stores that title as the new nameAlias and calls onAction.
                if (AppUtils.isNotNullOrEmpty(editText)) {
                    holder.nameEdit.setText(editText);
                } else {
                    holder.nameEdit.setText(heading);
                }

                msg = "3";
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                msg = "4";
                // A click listener, unlike a checked-change listener, is not fired by the
                // setChecked call above, so binding a card never writes to the setting by itself.
                holder.enabledBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactive) {
                            CheckBox check = (CheckBox) v;
                            settings.setVisible(AppUtils.toInt(check.isChecked()));
                            changeListener.onAction();
                        }
                    }
                });

                msg = "5";
                // The touch listener starts a drag only from the handle, so touching elsewhere on
                // the card does not reorder the list.
                holder.moveHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the press starts the drag. Move and up events pass through
                        // untouched.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragListener.onHolderBound(holder);
                        }
                        // Returning false leaves the event unconsumed, so the handle's normal
                        // touch handling still runs.
                        return false;
                    }
                });

                msg = "5.1";
                // rootView is the view of the most recently created main card, and its context is
                // cast to Activity to get an inflater, so it must already be set by a
                // MainCardHolder constructor.
                LayoutInflater inflater = ((Activity) rootView.getContext()).getLayoutInflater();

                boolean isLeave = false;
                // The extra panel is built only for displayMode 1 with titleId 5. Every other
                // case hides it below.
                if (displayMode == 1) {

                    msg = "6";
                    if (settings.getTitleId() == 5) {

                        msg = "6.1";
                        // A new panel is inflated on every bind with no parent, so the root
                        // layout's own layout parameters are not applied when it is added to
                        // extraPanel.
                        View dopView = inflater.inflate(
                                R.layout.item_tab_setting_history, null);

                        msg = "7.1";
                        Spinner listSpinner = dopView.findViewById(R.id.set_list_period);
                        // Each widget lookup is checked for null, so a panel layout without that
                        // widget simply skips its binding.
                        if (listSpinner != null) {

                            // The spinner entries come from the string array, and each position
                            // maps one to one to the stored periodId.
                            ArrayAdapter<CharSequence> adapter =
                                    ArrayAdapter.createFromResource(rootView.getContext(),
                                    R.array.period_tab_history, android.R.layout.simple_spinner_item);

                            msg = "7.2";
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            msg = "7.3";
                            listSpinner.setAdapter(adapter);

                            msg = "7.4";
                            // periodId is stored as an index into R.array.period_tab_history, so
                            // reordering that array changes what saved values mean. The selection
                            // is set before the listener is attached.
                            listSpinner.setSelection(settings.getPeriodId());

                            msg = "7.5";
                            listSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                    // The selection is written back only while interactive, so a
                                    // selection event during a scroll drag is dropped. The first event
                                    // reports the shown position (0 for the filter's own period -1),
                                    // which is no choice and must not overwrite the stored period.
                                    if (interactive && position != Math.max(settings.getPeriodId(), 0)) {
                                        settings.setPeriodId(position);
                                        changeListener.onAction();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }

                        msg = "8.1";
                        // The sort spinner is bound the same way, with the
                        // R.array.sorted_tab_history entries.
                        Spinner sortSpinner = dopView.findViewById(R.id.set_list_sorted);
                        if (sortSpinner != null) {

                            ArrayAdapter<CharSequence> adapter =
                                    ArrayAdapter.createFromResource(rootView.getContext(),
                                    R.array.sorted_tab_history, android.R.layout.simple_spinner_item);

                            msg = "8.2";
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            msg = "8.3";
                            sortSpinner.setAdapter(adapter);

                            msg = "8.4";
                            // sortedId is likewise stored as an index into
                            // R.array.sorted_tab_history.
                            sortSpinner.setSelection(settings.getSortedId());

                            msg = "8.5";
                            sortSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                    // Unlike the period spinner, this listener writes whenever
                                    // interactive is true, with no comparison against the stored
                                    // sortedId.
                                    if (interactive) {
                                        settings.setSortedId(position);
                                        changeListener.onAction();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }


                        msg = "9.1";
                        CheckBox folders = dopView.findViewById(R.id.folder_enabled);
                        if (folders != null) {

                            msg = "9.2";
                            // When the app-wide setting enabled_folder is 0, the folder flag is
                            // forced off during binding, whatever the user chose before.
                            if (app.getSettingNumber("enabled_folder") == 0) {

                                msg = "9.3";
                                settings.setFolderEnabled(false);

                                // The forced change is reported only when not scrolling, but the
                                // flag itself is cleared either way.
                                if (interactive) {
                                    changeListener.onAction();
                                }
                            }

                            msg = "9.4";
                            // The checkbox shows the value after the possible override above, so
                            // with enabled_folder at 0 it always appears unchecked on bind.
                            folders.setChecked(settings.isFolderEnabled());

                            msg = "9.5";
                            folders.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (interactive) {
                                        CheckBox check = (CheckBox) v;
                                        settings.setFolderEnabled(check.isChecked());
                                        changeListener.onAction();
                                    }
                                }
                            });
                        }


                        msg = "10.1";
                        // This checkbox and the three after it bind like the folder checkbox but
                        // without an app-setting override: setChecked from the stored flag, then a
                        // click writes the new state when interactive.
                        CheckBox categ = dopView.findViewById(R.id.categ_enabled);
                        if (categ != null) {

                            msg = "10.2";
                            categ.setChecked(settings.isCategEnabled());

                            msg = "10.3";
                            categ.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (interactive) {
                                        CheckBox check = (CheckBox) v;
                                        settings.setCategEnabled(check.isChecked());
                                        changeListener.onAction();
                                    }
                                }
                            });
                        }


                        msg = "11.1";
                        CheckBox amount = dopView.findViewById(R.id.last_amount_enabled);
                        if (amount != null) {
                            msg = "11.2";
                            amount.setChecked(settings.isAmountEnabled());

                            msg = "11.3";
                            amount.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (interactive) {
                                        CheckBox check = (CheckBox) v;
                                        settings.setAmountEnabled(check.isChecked());
                                        changeListener.onAction();
                                    }
                                }
                            });
                        }

                        msg = "12.1";
                        CheckBox param = dopView.findViewById(R.id.param_saved_enabled);
                        if (param != null) {

                            msg = "12.2";
                            param.setChecked(settings.isParamSavedEnabled());

                            msg = "12.3";
                            param.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (interactive) {
                                        CheckBox check = (CheckBox) v;
                                        settings.setParamSavedEnabled(check.isChecked());
                                        changeListener.onAction();
                                    }
                                }
                            });
                        }

                        msg = "13.1";
                        CheckBox auto = dopView.findViewById(R.id.all_auto_enabled);
                        if (auto != null) {

                            msg = "13.2";
                            auto.setChecked(settings.isAllAutoEnabled());

                            msg = "13.3";
                            auto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (interactive) {
                                        CheckBox check = (CheckBox) v;
                                        settings.setAllAutoEnabled(check.isChecked());
                                        changeListener.onAction();
                                    }
                                }
                            });
                        }

                        msg = "14";
                        // Old contents are cleared first, because a recycled holder may still hold
                        // a panel from an earlier bind, and adding without removing would stack
                        // panels.
                        holder.extraPanel.removeAllViews();
                        holder.extraPanel.addView(dopView);
                        holder.extraPanel.setVisibility(View.VISIBLE);

                    } else {
                        isLeave = true;
                    }
                } else {
                    isLeave = true;
                }

                // Hiding the panel covers every case that did not build one, including a recycled
                // holder that showed a panel for another item.
                if (isLeave) {
                    holder.extraPanel.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Errors are reported, not rethrown, so a failed bind leaves the card only partly
            // filled and the list keeps working.
            app.reportError(funcName, msg, e);
        }
    }


    /**
     * Связывает ячейку с помощью
     *
     * @param holder - холдер
     * @param position - позиция в списке
     */
    private void bindHelpCard(final HelpCardHolder holder, final int position) {

        String funcName = logPrefix + textResolver.decodeEntry(89);
        String msg = null;

        try {

            msg = "1";
            // helpIndex is captured here and used by the hide button to build its setting key.
            final Settings data = items.get(position);

            final int helpIndex = data.getHelpIndex();
            final String helpText = data.getHelpText();

            msg = "2";
            holder.helpText.setText(helpText);

            msg = "3";
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the card at its current position and saves nothing.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    removeItem(current);
                }
            });

            msg = "4";
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hide button stores the value 1 under the key "galka_" plus helpIndex
                    // before removing the card. For helpIndex 3 the key is galka_3. The close
                    // button does not store this.
                    app.saveSettingNumber("galka_" + helpIndex, 1);
                    // The position is read at click time, not taken from the bind argument,
                    // because earlier removals may have shifted this card. NO_POSITION means the
                    // holder is no longer tied to an item, so nothing is removed.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    removeItem(current);
                }
            });

        } catch (Exception e) {
            app.reportError(funcName, msg, e);
        }
    }


    /**
     * Удаляет элемент из списка
     *
     * @param position - позиция элемента в списке
     */
    private void removeItem(int position) {

        String funcName = logPrefix + textResolver.decodeEntry(252);
        String msg = null;

        try {

            msg = "1";
            // Removal changes the shared list in place but does not call changeListener, so the
            // change is not reported as an edit.
            items.remove(position);

            msg = "2";
            notifyItemRemoved(position);

            msg = "3";
            // The count is taken after removal. Rebinding from the removed position onward
            // refreshes the positions captured by the watchers and listeners of the shifted cards.
            notifyItemRangeChanged(position, getItemCount());

        } catch (Exception e) {
            app.reportError(funcName, msg, e);
        }
    }

    /**
     * Возвращает сформированный список настроек
     *
     * @return список настроек
     */
    public List<Settings> getItems() {
        // This is the same list the adapter edits, so it reflects every reorder, removal and field
        // change made so far.
        return items;
    }

    /**
     * Задаёт текущий вид
     *
     * @param displayMode - текущий вид
     */
    public void setDisplayMode(int displayMode) {
        // No notify is sent, so the new mode affects only cards bound after this call.
        this.displayMode = displayMode;
    }

    /**
     * Добавляет слушателя прокрутки
     *
     * @param list - список привязки
     */
    public void attachScrollListener(RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Writes are blocked as soon as the user starts dragging the list. They are
                // re-enabled only once scrolling fully stops, so the settling phase after a fling
                // still counts as not interactive.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    interactive = false;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    interactive = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Перемещает элемент списка на новую позицию
     *
     * @param fromPosition - исходная позиция
     * @param toPosition - новая позиция
     * @return всегда true
     */
    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // Moving one step at a time shifts the items in between by one slot. From 1 to 3,
        // swap(1,2) then swap(2,3) puts the old item 1 at 3, and the old items 2 and 3 end up at 1
        // and 2. From 3 to 1, the swaps run downward instead.
        int current = fromPosition;
        if (fromPosition < toPosition) {
            for (; current < toPosition; current++) {
                Collections.swap(items, current, current + 1);
            }
        } else {
            for (; current > toPosition; current--) {
                Collections.swap(items, current, current - 1);
            }
        }
        // notifyItemMoved only animates the move and does not rebind, so the bound positions held
        // by watchers stay stale until onItemDrop.
        notifyItemMoved(fromPosition, toPosition);
        // Every move is reported as a change right away, even when one drag produces several
        // moveItem calls.
        changeListener.onAction();
        return true;
    }

    /**
     * notifyItemMoved in moveItem does not rebind the moved cards, so this full refresh is what
     * gives each NameWatcher its new position and each listener the Settings object now at that
     * slot.
     */
    public void onItemDrop() {
        // Перепривязка обновляет позиции слушателей полей после перемещения
        notifyDataSetChanged();
    }

    /*
     * Методы класса RecyclerView.Adapter<T>
     */

    @Override
    public int getItemCount() {
        // An empty list gives 0, and the adapter then binds no cards.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // viewType selects the holder: 1 creates a help card and any other value a main card.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by the holder's class, which onCreateViewHolder chose from the same
        // viewType, so the two switches must stay consistent.
        if (holder instanceof HelpCardHolder) {
            bindHelpCard((HelpCardHolder) holder, position);
        } else {
            bindMainCard((MainCardHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the value 1 selects the help layout. Every other viewType, including 0 or negative
        // values, gets a main card.
        if (viewType == 1) {

            final View view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new HelpCardHolder(view);

        } else {

            final View view = inflater.inflate(R.layout.item_card_setting_main, parent, false);
            MainCardHolder holder = new MainCardHolder(view);
            // Each main holder gets its own watcher once, at creation. Recycling reuses it, and
            // only its position is updated on each bind.
            holder.setWatcher(new NameWatcher());

            return holder;
        }
    }

    /**
     * Класс — слушатель событий редактирования текста
     */
    private class NameWatcher implements TextWatcher {

        /** Позиция элемента в списке */
        private int position;


        /**
         * Задаёт текущую позицию элемента в списке
         *
         * @param position - позиция в списке
         */
        public void setPosition(int position) {
            // The position is set from bindMainCard through the holder, and afterTextChanged uses
            // it to pick which item gets the alias.
            this.position = position;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Every text change, including the one caused by setText during binding, stores the
            // full text as the alias and reports a change.
            items.get(position).setNameAlias(editable.toString());
            changeListener.onAction();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Ничего не делать
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Ничего не делать
        }
    }

    /**
     * Класс — вьюдержатель основного раздела
     */
    class MainCardHolder extends RecyclerView.ViewHolder {

        /** Поле для заголовка */
        private EditText nameEdit;

        /** Название подраздела настроек */
        private TextView nameText;

        /** Пункт включения */
        private CheckBox enabledBox;

        /** Виджет карточки */
        private CardView card;

        /** Ручка для перетаскивания */
        private AppCompatImageView moveHandle;

        /** Дополнительные настройки */
        private LinearLayout extraPanel;

        /** Слушатель событий */
        private NameWatcher watcher;


        /**
         * Создание вьюдержателя
         *
         * @param view - макет
         */
        public MainCardHolder(View view) {
            super(view);

            final String funcName = logPrefix + textResolver.decodeEntry(253);
            String msg = null;

            try {

                msg = "1";
                // The constructor also records this view in the adapter-wide rootView, which
                // bindMainCard later uses for its context and inflater.
                rootView = view;

                msg = "2";
                card = rootView.findViewById(R.id.card_sett_main_view);
                nameText = rootView.findViewById(R.id.card_sett_main_name);
                enabledBox = rootView.findViewById(R.id.card_sett_main_enabled);
                moveHandle = rootView.findViewById(R.id.card_auto_attr_move);
                extraPanel = rootView.findViewById(R.id.card_sett_dop);
                nameEdit = rootView.findViewById(R.id.card_sett_main_edit_name);

            } catch (Exception e) {
                app.reportError(funcName, msg, e);
            }
        }

        /**
         * Задаёт текущую позицию в списке
         *
         * @param position - позиция
         */
        public void setPosition(int position) {
            // This only forwards to the watcher, so setWatcher must have run first, as
            // onCreateViewHolder does right after construction.
            watcher.setPosition(position);
        }

        /**
         * Задаёт слушатель событий
         *
         * @param watcher - слушатель событий
         */
        public void setWatcher(NameWatcher watcher) {
            this.watcher = watcher;
            // The listener is added once per holder and never removed, so setWatcher should be
            // called only once per holder, or every edit would be written and reported twice.
            nameEdit.addTextChangedListener(watcher);
        }
    }

    /**
     * Класс — вьюдержатель подсказок
     */
    class HelpCardHolder extends RecyclerView.ViewHolder {

        /** Текст подсказки */
        private TextView helpText;

        /** Кнопка закрытия панели */
        private Button closeButton;

        /** Кнопка скрытия */
        private Button hideButton;


        /**
         * Создание вьюдержателя
         *
         * @param rowView - макет
         */
        public HelpCardHolder(View rowView) {
            super(rowView);

            final String funcName = logPrefix + textResolver.decodeEntry(253);
            String msg = null;

            try {

                msg = "1";

                msg = "2";
                // The three buttons and text are looked up once here, and bindHelpCard fills them
                // on every bind.
                hideButton = rowView.findViewById(R.id.card_button_hide);
                closeButton = rowView.findViewById(R.id.card_button_close);
                helpText = rowView.findViewById(R.id.card_help_text);

            } catch (Exception e) {
                app.reportError(funcName, msg, e);
            }
        }
    }


}
