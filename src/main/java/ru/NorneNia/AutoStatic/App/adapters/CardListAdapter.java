/*
 * Feeds a RecyclerView from a list of Record objects, turning each one into a help card, a bottom
 * padding row or a category card according to the record's view type. onCreateViewHolder inflates
 * a layout for each type, and onBindViewHolder sends help holders to bindHelp and category holders
 * to bindCategory. Category cards show the last service details and a background color picked by
 * urgency, and they open ActivityNoNavigation when tapped. Help cards can be dismissed, which
 * takes their record out of the shared list through removeItem. Every step sets a sub_name marker,
 * so a caught exception is reported together with the step where it happened.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.content.Intent;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.items.Record;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by reference and changed in place by removeItem; every adapter position
     * is an index into it.
     */
    private List<Record> items;
    /**
     * Set by each CategoryCardHolder constructor to its inflated view, so it holds the most
     * recently created category card; bindCategory only uses its context to resolve the theme
     * color.
     */
    private View rootView;
    private AutoStaticData app;
    private AppSignatureHelper strings;

    /**
     * Prefix for error-report tags; each method appends its own decoded entry to it.
     */
    private String tag;
    private String noDataMessage = "";
    private String extraIdKey;
    private String extraTypeKey;
    /**
     * Read once from the landscape flag at construction, so it stays the same for the life of this
     * adapter and fixes the parameter delimiter used in bindCategory.
     */
    private boolean useSemicolons;

    /**
     * Resolves the log tag, the two intent extra keys and the no-data text once, so binding does
     * no lookups for them; strings and app must be non-null because both are used right away.
     */
    public CardListAdapter(List<Record> newItems, AutoStaticData app, AppSignatureHelper strings) {
        this.items   = newItems;
        this.app     = app;
        this.strings = strings;

        this.tag           = this.strings.decodeEntry(250);
        this.extraIdKey    = this.strings.decodeEntry(64);
        this.extraTypeKey  = this.strings.decodeEntry(270);
        this.noDataMessage = this.app.getContext().getResources().getString(R.string.Err_no_data);
        this.useSemicolons = this.app.isLandscapeMode();
    }

    /**
     * The record is removed from the data before the RecyclerView is notified, because the adapter
     * must already reflect the removal when the view asks for it. An out-of-range index throws
     * inside the try and is reported instead of crashing.
     */
    private void removeItem(int index) {
        String sub_tag = this.tag + strings.decodeEntry(252);
        String sub_name = "1";

        try {

            // удаляем запись из данных
            this.items.remove(index);

            // удаляем запись из списка
            sub_name = "2";
            notifyItemRemoved(index);

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    /**
     * Fills one category card. A record with no name gets the no-data look; a performed record
     * gets date, mileage, parameters, parts and an urgency color; any other record shows only its
     * name, interval and the empty-state text. Each branch sets nullText and lastInfoLayout
     * visibility and the card color, because holders are reused and would otherwise keep a
     * previous card's state.
     */
    private void bindCategory(final CardListAdapter.CategoryCardHolder holder, final int position) {
        String sub_tag  = this.tag + strings.decodeEntry(251);
        String sub_name = null;

        try {
            sub_name = "1";
            // берем значение одной категории
            final Record record = this.items.get(position);
            final int categSize = getItemCount();
            final int performed    = record.getPerformed();
            final int urgency  = record.getUrgency();

            final int categNom    = record.getCategNom();

            final String frontText;
            final String backText;
            final String dateText;
            final String kmText;

            // The no-data look is chosen when the name is null or empty; the views inside
            // lastInfoLayout are hidden rather than cleared.
            if (AppUtils.isNotNullOrEmpty(record.getName()) == false || categSize <= 0) {
                // отображаем отсутствие данных
                sub_name = "20";
                holder.categoryName.setText(this.noDataMessage);

                sub_name = "21";
                holder.lastInfoLayout.setVisibility(View.GONE);
                holder.nullText.setVisibility(View.VISIBLE);

                // color300 is resolved from the theme of rootView's context, not from the
                // application context.
                TypedValue value = new TypedValue();
                this.rootView.getContext().getTheme().resolveAttribute(R.attr.color300, value, true);
                int colorFon = value.data;

                sub_name = "22";
                holder.card.setCardBackgroundColor(colorFon);


            } else {
                // отображаем категорию
                sub_name     = "2";
                frontText    = record.getName();
                backText     = record.getIntervalText();
                holder.categoryName.setText(frontText);
                holder.infoText.setText(backText);

                // отображаем состояние категории
                sub_name = "3";
                // A performed category has a service record to show.
                if (performed > 0) {
                    // задаем значения
                    dateText  = record.getDate();
                    kmText    = record.getMileage();

                    holder.dateText.setText(dateText);
                    holder.kmText.setText(kmText);

                    // показываем карточку информации об обслуживании
                    holder.nullText.setVisibility(View.GONE);
                    holder.lastInfoLayout.setVisibility(View.VISIBLE);

                    sub_name = "4";
                    // With useSemicolons true, joinParams gets "; " between parameters; with
                    // false, it gets a newline.
                    String delimiter = "; ";
                    if (this.useSemicolons == false) delimiter = "\n";

                    sub_name = "4.1";
                    String operText  = record.joinParams(delimiter);
                    // When the text is null or empty, operText is cleared (the holder is recycled).
                    if (AppUtils.isNotNullOrEmpty(operText)) {
                        sub_name = "4.2";
                        holder.operText.setText(operText);
                    } else holder.operText.setText("");

                    sub_name = "5";
                    TypedValue value = new TypedValue();
                    this.rootView.getContext().getTheme().resolveAttribute(R.attr.color300, value, true);
                    int colorFon = value.data;

                    sub_name = "5.1";
                    // These are independent ifs, but urgency holds one value, so at most one of
                    // them matches. For example, urgency 3 picks fon_1000_2000, while 0, 5 or a
                    // negative value keeps the color300 resolved above.
                    if (urgency == 4) {
                        colorFon = this.app.getContext().getResources().getColor(R.color.fon_2000_3000);
                    }

                    sub_name = "5.2";
                    if (urgency == 3) {
                        colorFon = this.app.getContext().getResources().getColor(R.color.fon_1000_2000);
                    }

                    sub_name = "5.3";
                    if (urgency == 2) {
                        colorFon = this.app.getContext().getResources().getColor(R.color.fon_0000_1000);
                    }

                    sub_name = "5.4";
                    if (urgency == 1) {
                        colorFon = this.app.getContext().getResources().getColor(R.color.fon_0);
                    }

                    sub_name = "6";
                    holder.card.setCardBackgroundColor(colorFon);

                    sub_name = "7";
                    // A null parts text hides the whole parts block; otherwise the block is made
                    // visible again, since a recycled holder may have hidden it.
                    Spanned zapchRecord = record.getPartsText();

                    if (zapchRecord != null) {
                        sub_name = "8";
                        holder.zapchBlock.setVisibility(View.VISIBLE);
                        holder.zapchText.setText(zapchRecord);
                    }
                    else {
                        sub_name = "9";
                        holder.zapchBlock.setVisibility(View.GONE);
                    }

                } else {
                    // отображаем пустое в категории сообщение
                    holder.nullText.setVisibility(View.VISIBLE);
                    holder.lastInfoLayout.setVisibility(View.GONE);
                    // The card color is reset to color300 here as well, so a recycled card does
                    // not keep an urgency color.
                    TypedValue value = new TypedValue();
                    this.rootView.getContext().getTheme().resolveAttribute(R.attr.color300, value, true);
                    holder.card.setCardBackgroundColor(value.data);
                }
            }

            // задаем реакцию на нажатие карточки
            sub_name = "23";
            // The listener is attached in all branches, the no-data one included, and it captures
            // categNom at bind time. A tap opens ActivityNoNavigation with that number under
            // extraIdKey and the fixed value 200 under extraTypeKey.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // запускаем новую активность для отображения информации
                    Intent intent = new Intent(app.getContext(), ActivityNoNavigation.class);
                    intent.putExtra(extraIdKey,   categNom);
                    intent.putExtra(extraTypeKey, 200);
                    app.getContext().startActivity(intent);
                }
            });

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    /**
     * Both buttons remove the help card at its current adapter position.
     */
    private void bindHelp (final CardListAdapter.HelpCardHolder holder, final int position) {
        String sub_tag  = this.tag + strings.decodeEntry(89);
        String sub_name = null;

        try {
            sub_name = "1";
            final Record record = this.items.get(position);

            // получаем данные из записи
            final int    cardID   = record.getHelpIndex();
            final String helpStr  = record.getHelpText();

            sub_name = "2";
            holder.helpText.setText(helpStr);

            // задаем функцию для кнопки закрытия подсказки
            sub_name = "3";
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is no longer tied to a row, so nothing is
                    // removed.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    // удаляем запись
                    removeItem(current);
                }
            });

            // задаем функцию для кнопки отзыва подсказки
            sub_name = "4";
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // сохраняем запись о галочке подсказки
                    app.saveSettingNumber("galka_" + cardID, 1);
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    // удаляем запись
                    removeItem(current);
                }
            });

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every record, help and padding rows included.
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The record chooses its own type: in onCreateViewHolder, 1 gives a help card, 3 gives a
        // padding row, and any other value gives a category card.
        Record item = this.items.get(position);
        return item.getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other class, such as the padding row's EmptyHolder, get nothing bound.
        if (holder instanceof CardListAdapter.HelpCardHolder) bindHelp((HelpCardHolder)holder, position);
        else if (holder instanceof CardListAdapter.CategoryCardHolder) bindCategory((CategoryCardHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are inflated with the parent's context and attachToRoot false, because
        // RecyclerView attaches each row itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        if (viewType == 1) {
            view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new CardListAdapter.HelpCardHolder(view);

        } else if (viewType == 3) {
            view = inflater.inflate(R.layout.item_card_padding_bottom, parent, false);
            return new EmptyHolder(view);

        } else {
            view = inflater.inflate(R.layout.item_card_nearest, parent, false);
            return new CardListAdapter.CategoryCardHolder(view);
        }

    }

    /**
     * Looks up the category card's views once per inflated layout; an exception during lookup is
     * reported and leaves the later fields null.
     */
    class CategoryCardHolder extends RecyclerView.ViewHolder {
        private CardView          card;
        private TextView          categoryName;
        private TextView          dateText;
        private TextView          kmText;
        private TextView          operText;
        private TextView          infoText;
        private TextView          nullText;
        private RelativeLayout    lastInfoLayout;
        private LinearLayout      zapchBlock;
        private TextView          zapchText;

        public CategoryCardHolder(View view) {
            super(view);

            String sub_tag  = tag + strings.decodeEntry(253);
            String sub_name = null;

            try {
                // связываем разметку с текущим холдером
                sub_name = "1";
                // Writes the adapter-wide rootView, so the last category holder created supplies
                // the theme for every bind.
                rootView = view;

                // связываем содержимое холдера с полями разметки
                sub_name = "2";
                card           = rootView.findViewById(R.id.card_categ_view);
                categoryName   = rootView.findViewById(R.id.card_categ_name);
                dateText       = rootView.findViewById(R.id.card_categ_date);
                kmText         = rootView.findViewById(R.id.card_categ_km);
                operText       = rootView.findViewById(R.id.card_oper_attr);
                infoText       = rootView.findViewById(R.id.card_categ_info);
                nullText       = rootView.findViewById(R.id.card_categ_null);
                lastInfoLayout = rootView.findViewById(R.id.card_categ_last_info);
                zapchBlock     = rootView.findViewById(R.id.card_oper_zapch_block);
                zapchText      = rootView.findViewById(R.id.card_zapch_text);

            } catch (Exception ex) {
                app.reportError(sub_tag, sub_name, ex);
            }
        }
    }

    /**
     * Looks up the help card's text and two buttons; unlike the category holder, it leaves
     * rootView untouched, since bindHelp never uses it.
     */
    class HelpCardHolder extends RecyclerView.ViewHolder {
        private Button       hideButton;
        private Button       closeButton;
        private TextView     helpText;

        public HelpCardHolder(View view) {
            super(view);
            String sub_tag  = tag + strings.decodeEntry(253);
            String sub_name = null;

            try {
                sub_name = "1";

                // связываем содержимое холдера с полями разметки
                sub_name = "2";
                hideButton  = view.findViewById(R.id.card_button_hide);
                closeButton = view.findViewById(R.id.card_button_close);
                helpText    = view.findViewById(R.id.card_help_text);

            } catch (Exception ex) {
                app.reportError(sub_tag, sub_name, ex);
            }
        }
    }
}
