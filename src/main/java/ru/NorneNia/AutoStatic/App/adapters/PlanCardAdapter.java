/*
 * Shows a list of Release records in a RecyclerView as cards of two kinds. Each record's mode
 * picks the kind: mode 1 gets a help card with text and two buttons, and any other mode gets a
 * plan card. onCreateViewHolder inflates the layout for the kind, and onBindViewHolder hands the
 * holder to bindHelpCard or bindPlanCard. Plan cards fill in title, date, mileage, comment and
 * background colour, and open a popup menu whose choice goes to the listener. The help card's
 * buttons remove a record from the shared list and refresh the view. Each method records a step
 * label before each step so that a caught exception can be reported to app with its method name
 * and step.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.Release;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class PlanCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the Context for resources, receives error reports and stores settings when the hide
     * button is pressed.
     */
    private AutoStaticData app;
    private AppSignatureHelper strings;
    /**
     * Decoded once in the constructor and put in front of every method name passed to reportError.
     */
    private String logPrefix = "";
    /**
     * Placeholder title shown on a plan card whose record has no title.
     */
    private String noDataText = "";

    /**
     * Основные данные адаптера
     */
    private List<Release> plans;    //Массив записей

    /**
     * Root view of the most recently created plan holder; bindPlanCard and the popup menu take
     * their Context and theme from it, so a plan holder must exist before a plan card is bound.
     */
    private View rootView;

    /**
     * Receives the chosen popup menu item together with the adapter position captured when the
     * card was bound.
     */
    private MenuActionListener listener;       //.Событие нажатия кнопки

    /**
     * Конструктор адаптера
     *
     * @param plans    Массив записей
     */
    public PlanCardAdapter(List<Release> plans,
                           final MenuActionListener listener,
                           AutoStaticData app, AppSignatureHelper strings) {
        // The caller's list is kept by reference, so removals made here change the caller's list
        // as well.
        this.plans = plans;
        this.listener = listener;
        this.app = app;
        this.strings=strings;
        logPrefix =strings.decodeEntry(258);
        // Read from resources once, so every placeholder card shows the same text without another
        // lookup during binding.
        noDataText = app.getContext().getResources().getString(R.string.Err_no_data);
    }

    /**
     * Удаление записи о ТО с указанной позиции
     * @param position Позиция
     */
    private void removeAt(int position) {
        String methodName = logPrefix + strings.decodeEntry(252);
        // blockName is set before each step, so a report names the step that threw; it stays null
        // if the failure happens before the first step.
        String blockName = null;
        try {
            //=============================================
            blockName = "1";
            // The list must shrink before notifyItemRemoved, because the RecyclerView reads the
            // new item count right after it is notified.
            plans.remove(position);
            //=============================================
            blockName = "2";
            notifyItemRemoved(position);
            //=============================================
            blockName = "3";
            // A full refresh rebinds every remaining card, which also renews the positions
            // captured in their click listeners.
            notifyDataSetChanged();
            //=============================================
        }catch (Exception exc){
            app.reportError(methodName,blockName,exc);
        }
    }

    /**
     * Удаление записи о ТО
     * @param p Ссылка на объект записи
     */
    public void removePlan(Release p) {
        String methodName = logPrefix + strings.decodeEntry(252);
        String blockName = null;
        try {
            //=============================================
            blockName = "1";
            // indexOf finds the first element equal to p by equals(), and its index is used for
            // both the removal and the notifications.
            int pos = plans.indexOf(p);
            plans.remove(pos);
            //=============================================
            blockName = "2";
            notifyItemRemoved(pos);
            //=============================================
            blockName = "3";
            // Cards after the removed one have moved up by one, so they are rebound to give their
            // menu listeners the new positions.
            notifyItemRangeChanged(pos, getItemCount());
            //=============================================
        }catch (Exception exc){
            app.reportError(methodName,blockName,exc);
        }
    }

    /**
     * «Лейаут» подложки карточки
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {
        //.Лейаут элементов центральной части интерфейса

        private CardView card;
        /**
         * Holds the views of one plan card, looked up once here so that binding does not have to
         * search the layout again.
         */
        private TextView nameView,              //.Наименование записи
                dateView,              //.Дата записи
                kmView,                //.Пробег
                attrView;

        private AppCompatImageView menuButton;       //.Вызов меню

        /**
         * Конструктор класса
         *
         * @param view Корневой элемент карточки
         */
        public PlanViewHolder(View view) {
            super(view);

            String methodName = logPrefix + strings.decodeEntry(253);
            String blockName = null;
            try {
                //=============================================
                blockName = "1";
                // Overwrites the adapter-wide rootView each time a plan holder is created.
                rootView = view;
                //=============================================
                blockName = "2";
                //.Лейаут элементов центральной части интерфейса
                card = rootView.findViewById(R.id.card_plan_view);
                // The menu button is cast to AppCompatImageView so that it can anchor the
                // PopupMenu.
                menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);
                nameView = rootView.findViewById(R.id.card_plan_name);
                dateView = rootView.findViewById(R.id.card_plan_date);
                kmView = rootView.findViewById(R.id.card_plan_km);
                attrView = rootView.findViewById(R.id.card_plan_attr);
                //=============================================
            }catch (Exception exc){
                app.reportError(methodName,blockName,exc);
            }
        }
    }

    /**
     * «Лейаут» подложки карточки помощи
     */
    class HelpViewHolder extends RecyclerView.ViewHolder {
        //.Лейаут элементов центральной части интерфейса
        private TextView helpText;

        //.Лейаут кнопки пропуска
        private Button closeButton,
                hideButton;

        /**
         * Конструктор класса
         *
         * @param view Корневой элемент карточки
         */
        public HelpViewHolder(View view) {
            super(view);

            String methodName = logPrefix + strings.decodeEntry(253);
            String blockName = null;
            try {
                //=============================================
                blockName = "1";
                //=============================================
                blockName = "2";
                //.Лейаут элементов центральной части интерфейса
                hideButton = (Button) view.findViewById(R.id.card_button_hide);
                closeButton = (Button) view.findViewById(R.id.card_button_close);
                // Any failure in these lookups is reported, and the holder is still returned with
                // whatever fields were assigned before the failure.
                helpText = (TextView) view.findViewById(R.id.card_help_text);
                //=============================================
            }catch (Exception exc){
                app.reportError(methodName,blockName,exc);
            }
        }
    }

    /**
     * Счётчик записей
     *
     * @return {int} Количество записей
     */
    @Override
    public int getItemCount() {
        // Help records are counted too, because they sit in the same list as plan records.
        return plans.size();
    }

    /**
     * Создание/определение вида подложки записи
     *
     * @param position Порядковый номер записи
     * @return {Integer} Код класса макета
     */
    @Override
    public int getItemViewType(int position) {
        // The record's mode is the view type handed to onCreateViewHolder, where 1 selects the
        // help layout.
        return plans.get(position).getMode();
    }

    /**
     * Заполнение лейаута данными записи
     *
     * @param holder   Ссылка на лейаут текущей записи
     * @param position Порядковый номер записи
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by the holder's class instead of the view type, so a holder is always
        // bound with the views it actually has.
        if (holder instanceof HelpViewHolder) {
            bindHelpCard((HelpViewHolder) holder, position);
        } else {
            bindPlanCard((PlanViewHolder) holder, position);
        }
    }
    private void bindPlanCard(final PlanViewHolder holder, final int position) {

        String methodName = logPrefix + strings.decodeEntry(251);
        String blockName = null;
        try {
            //=============================================
            blockName = "1";
            // A record with a non-empty title is drawn as a plan card; otherwise the card becomes
            // the no-data placeholder.
            Release plan = plans.get(position);
            int count = getItemCount();
            if (AppUtils.isNotNullOrEmpty(plan.getTitle())&&(count > 0)) {
                //=============================================
                blockName = "2";
                //.Отрисовка карточки записи ТО
                String name = plan.getTitle(),
                        date = plan.getDateTime(),
                        km = plan.getMileage(),
                        attr = plan.getComment();
                holder.nameView.setText(name);
                holder.dateView.setText(date);
                holder.kmView.setText(km);
                holder.attrView.setText(attr);
                // Holders are recycled, so views hidden for an earlier placeholder card must be
                // made visible again here.
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.kmView.setVisibility(View.VISIBLE);
                //=============================================
                blockName = "3";
                // The comment line is hidden when the record has no comment, so an empty row takes
                // no space.
                if (!AppUtils.isNotNullOrEmpty(plan.getComment())) {
                    holder.attrView.setVisibility(View.GONE);
                } else {
                    holder.attrView.setVisibility(View.VISIBLE);
                }
                //=============================================
                blockName = "4";
                //.Определяем цвет подложки
                String tempColor = plan.getColor();
                int color;
                // A stored colour may carry a prefix before a semicolon; only the text after the
                // first semicolon is parsed, so "12;345" gives 345, while "345" parses whole to
                // 345.
                if (AppUtils.isNotNullOrEmpty(tempColor)) {
                    //=============================================
                    blockName = "5";
                    if (tempColor.indexOf(";") > 0) {
                        //=============================================
                        blockName = "6";
                        color = Integer.parseInt(tempColor.substring(tempColor.indexOf(";") + 1));
                    } else {
                        //=============================================
                        blockName = "7";
                        color = Integer.parseInt(tempColor);
                    }
                } else {
                    //=============================================
                    blockName = "8";
                    // Without a stored colour, the colour300 theme attribute is resolved, with
                    // references followed, and its raw data is used as the colour.
                    TypedValue typedValue = new TypedValue();
                    rootView.getContext().getTheme().resolveAttribute(R.attr.color300, typedValue, true);
                    color = typedValue.data;
                }
                //=============================================
                blockName = "9";
                holder.card.setCardBackgroundColor(color);
                //=============================================
                blockName = "10";
                // A new listener is set on every bind, replacing the one left by the record this
                // recycled holder showed before.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu p = new PopupMenu(rootView.getContext(), holder.menuButton);
                        p.inflate(R.menu.popup_menu_plans);
                        p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // position is the value captured at bind time, which is why
                                // removals notify the following cards so that they are rebound.
                                listener.onMenuAction(item, position);
                                // Returning false tells PopupMenu that the click was not consumed
                                // here.
                                return false;
                            }
                        });
                        p.show();
                    }
                });
                //=============================================
                blockName = "11";
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                //=============================================
            } else {
                //=============================================
                blockName = "12";
                //.Отрисовка карточки НЕТ_ЗАПИСЕЙ
                //.Берём текст заглушки
                holder.nameView.setText(noDataText);
                //.Скрываем сопутствующие элементы лейаута
                //.- кнопку меню
                //.- доп. атрибуты
                //.- остальные данные
                //=============================================
                blockName = "13";
                // The placeholder hides everything except the title, and the plan branch above
                // shows these views again on reuse.
                holder.menuButton.setVisibility(View.GONE);
                holder.attrView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
                holder.kmView.setVisibility(View.GONE);
                //=============================================
                blockName = "14";
                //.Фон
                TypedValue typedValue = new TypedValue();
                // The placeholder always uses the theme's colour300 background, the same fallback
                // as a plan card without a stored colour.
                rootView.getContext().getTheme().resolveAttribute(R.attr.color300, typedValue, true);
                int color;
                color = typedValue.data;
                //=============================================
                blockName = "15";
                holder.card.setCardBackgroundColor(color);
                //=============================================
            }
        }catch (Exception exc){
            app.reportError(methodName,blockName,exc);
        }
    }

    private void bindHelpCard(final HelpViewHolder holder, final int position) {
        String methodName = logPrefix + strings.decodeEntry(89);
        String blockName = null;
        try {
            //=============================================
            blockName = "1";
            Release plan = plans.get(position);
            // Captured as final so that the hide button's listener can build its settings key
            // after binding has returned.
            final int ordinal = plan.getOrdinal();
            String helpText = plan.getSummary();
            //=============================================
            blockName = "2";
            holder.helpText.setText(helpText);
            //=============================================
            blockName = "3";
            //.Обработчик нажатия кнопки X
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record at index 0 of the list is removed, and the whole list is then
                    // refreshed.
                    removeAt(0);
                }
            });
            //=============================================
            blockName = "4";
            //.Обработчики нажатия кнопки "не показывать"
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores 1 under a key made of the "galka_" prefix and the record's ordinal,
                    // before the card is removed.
                    app.saveSettingNumber("galka_" + ordinal, 1);
                    removeAt(0);
                }
            });
            //=============================================
        }catch (Exception exc){
            app.reportError(methodName,blockName,exc);
        }
    }

    /**
     * Разметка подложки записи
     *
     * @param parent   «Родитель» записи по смыслу
     * @param viewType Код класса макета
     * @return {RecyclerView.ViewHolder}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View type 1, taken from the record's mode, selects the help layout, and every other
        // value gets the plan layout.
        if (viewType == 1) {
            //.Загружаем карту-помощь из XML-разметки
            View view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new HelpViewHolder(view);
        } else {
            //.Загружаем карту записи из XML-разметки
            View view = inflater.inflate(R.layout.item_card_plans, parent, false);
            return new PlanViewHolder(view);
        }
    }
}
