/*
 * Feeds a RecyclerView from a mutable list of Book entries, picking one of four card layouts per
 * entry from its viewType and binding each kind with its own method. Folder cards expand and
 * collapse in place by inserting or removing their group's children directly after them in the
 * shared list, then notify the adapter and an optional toggle listener. Help cards remove
 * themselves, and the hide button saves a setting first. History and part cards open
 * ActivityNoNavigation with a category number and mode 200, and history cards also pass popup menu
 * picks to the MenuActionListener. All four binders wrap their steps in try/catch and hand
 * failures to reportError with a step marker.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.items.Book;
import ru.NorneNia.AutoStatic.App.items.Extra;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.Shelf;
import ru.NorneNia.AutoStatic.App.items.Tag;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/**
 * Адаптер для отображения истории операций
 * Поддерживает отображение обычных записей и иерархических групп
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is stored as given, not copied, so folder toggles and removals change the caller's
     * list as well.
     */
    private List<Book> items;  // Список элементов для отображения
    /**
     * Receives the chosen popup MenuItem together with the card's adapter position at the time of
     * the pick.
     */
    private MenuActionListener menuHandler;  // Обработчик действий в меню
    private AutoStaticData app;  // Глобальные настройки приложения
    /**
     * Both keys are resolved once in the constructor; every card click puts the category number
     * under this key and the value 200 under modeExtraKey.
     */
    private String positionExtraKey;  // Ключ для передачи позиции в Intent
    private String modeExtraKey;  // Ключ для передачи режима в Intent
    private AppSignatureHelper textResolver;  // Помощник для расшифровки текстовых констант
    /**
     * Prefixed to each source string that is passed to reportError.
     */
    private String logTag = "";  // Тег для логирования
    /**
     * Shown in the period header of a history card whose category name is empty.
     */
    private String errNoData = "";  // Сообщение об ошибке, когда нет данных
    /**
     * Reassigned by every HistoryHolder constructor, so it holds the view of the most recently
     * created history card; binding uses its context for the theme colour lookup and for the popup
     * menu.
     */
    private View rootView;  // Корневое представление
    private float indentStep;  // Шаг отступа для иерархии
    /**
     * When true, params are joined with "; " instead of a newline, for both history and part
     * cards.
     */
    private boolean semicolonSeparator;  // Использовать точку с запятой как разделитель
    /**
     * Checked inside the click listeners when the tap happens, so changing it also affects cards
     * that are already bound.
     */
    private boolean clickable = true;  // Разрешить нажатия
    /**
     * When this is null, folder toggles are not reported to anyone.
     */
    private ToggleListener toggleListener = null;  // Слушатель сворачивания/разворачивания
    /**
     * Attaches click handling to image views that show a bitmap.
     */
    private ImageStore imageLoader;  // Загрузчик изображений

    /**
     * Интерфейс для обработки сворачивания/разворачивания групп
     */
    public interface ToggleListener {
        /**
         * Called after the list has already been changed and notified, with the folder's adapter
         * position at the time of the tap.
         */
        void onToggle(int position);
    }

    /**
     * Устанавливает слушатель сворачивания/разворачивания
     */
    public void setToggleListener(ToggleListener listener) {
        this.toggleListener = listener;
    }

    /**
     * Разрешает/запрещает нажатия на элементы списка
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Конструктор адаптера
     */
    public HistoryAdapter(List<Book> list, MenuActionListener listener,
                         AutoStaticData dataRef, AppSignatureHelper signHelper) {
        this.items = list;
        this.menuHandler = listener;
        this.app = dataRef;
        this.textResolver = signHelper;

        // Инициализация тега и ключей для Intent
        this.logTag = textResolver.decodeEntry(250);
        this.positionExtraKey = textResolver.decodeEntry(64);
        this.modeExtraKey = textResolver.decodeEntry(270);

        // Получаем строку об отсутствии данных
        errNoData = this.app.getContext().getResources().getString(R.string.Err_no_data);

        // Настройка отступов
        float density = this.app.getContext().getResources().getDisplayMetrics().density;
        // Pixels per dp, kept as a float; setIndent rounds each margin.
        indentStep = 1 * density;
        // The landscape flag is read only here, so the separator stays fixed for the adapter's
        // lifetime.
        semicolonSeparator = this.app.isLandscapeMode();

        // Инициализация загрузчика изображений
        this.imageLoader = new ImageStore(this.app.getContext());
    }

    /**
     * Удаляет элемент из списка с обработкой ошибок
     */
    private void removeAt(int position) {
        // Only the removed position is notified, so later rows keep listeners bound at their old
        // positions; the help card handlers therefore read getAdapterPosition when tapped instead
        // of using the bound position.
        String source = logTag + textResolver.decodeEntry(252);
        String snippet = null;
        try {
            snippet = "1";
            items.remove(position);
            snippet = "2";
            notifyItemRemoved(position);
        } catch (Exception e) {
            // Any failure, such as an index out of range, is reported and swallowed; snippet "1"
            // marks the removal and "2" the notification.
            app.reportError(source, snippet, e);
        }
    }

    /**
     * Устанавливает отступ для карточки в зависимости от уровня иерархии
     */
    private void setIndent(View card, int level) {
        // New LinearLayout params replace whatever the view had, so width, height and all four
        // margins are reset on every bind.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int multiplier = app.getContext().getResources().getInteger(R.integer.dp_padding_children);
        // Example: level 2, density 2.0 and a multiplier of 8 give round(2 × 2.0 × 8) = 32 px;
        // level 0 gives no left margin.
        int leftMargin = Math.round(level * indentStep * multiplier);
        // Top and bottom margins are 4 dp each, for example 8 px at density 2.0; the right margin
        // is always 0.
        layoutParams.setMargins(leftMargin, Math.round(indentStep * 4), 0, Math.round(indentStep * 4));
        card.setLayoutParams(layoutParams);
    }

    /**
     * Удаляет указанный элемент из списка
     */
    public void removeItem2(Book target) {
        String source = logTag + textResolver.decodeEntry(252);
        String snippet = null;
        try {
            snippet = "1";
            // If target is not in the list, indexOf gives -1 and remove(-1) throws, which is
            // reported with snippet "1" and leaves the list unchanged.
            int pos = items.indexOf(target);
            items.remove(pos);
            snippet = "2";
            notifyItemRemoved(pos);
            snippet = "3";
            // Rebinds the rows from pos onward so the cards that moved up get listeners built from
            // their new data.
            notifyItemRangeChanged(pos, getItemCount());
        } catch (Exception e) {
            app.reportError(source, snippet, e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's viewType: 1 makes a help card, 4 a folder, 6 a part row, and
        // any other value a standard history card. These must match the branches in
        // onCreateViewHolder.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, not by viewType, so any viewType that onCreateViewHolder
        // does not single out lands here as a HistoryHolder.
        if (holder instanceof ZapchHolder) {
            bindZapchHolder((ZapchHolder) holder, position);
        } else if (holder instanceof HelpHolder) {
            bindHelpHolder((HelpHolder) holder, position);
        } else if (holder instanceof FolderHolder) {
            bindFolderHolder((FolderHolder) holder, position);
        } else {
            bindHistoryHolder((HistoryHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 1) {  // Вспомогательная карточка
            // attachToRoot is false because RecyclerView attaches the inflated view itself.
            View view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new HelpHolder(view);
        }

        if (viewType == 4) {  // Группа (папка)
            View view = inflater.inflate(R.layout.item_card_history_folder, parent, false);
            return new FolderHolder(view);
        }

        if (viewType == 6) {  // Информационная карточка
            View view = inflater.inflate(R.layout.item_card_zapch_for_history, parent, false);
            return new ZapchHolder(view);
        }

        // Стандартная карточка
        View view = inflater.inflate(R.layout.item_card_history, parent, false);
        return new HistoryHolder(view);
    }

    /**
     * Привязывает данные к обычной карточке
     */
    private void bindHistoryHolder(HistoryHolder holder, int position) {
        // snippet is advanced before each step and passed to reportError with the exception, so a
        // report carries the last step reached.
        String source = logTag + textResolver.decodeEntry(251);
        String snippet = null;
        try {
            snippet = "1";
            final Book item = items.get(position);
            int totalCount = getItemCount();

            // An empty categName turns this holder into a no-data message: the header shows
            // errNoData and the card is hidden.
            if (AppUtils.isNotNullOrEmpty(item.getCategName()) && totalCount > 0) {
                snippet = "1.1";
                String title = item.getCategName();
                String secondary = item.getCarName();
                final Bitmap image = item.getImage();
                String filename = item.getImageName();

                snippet = "1.2";
                // Формируем полное название
                if (AppUtils.isNotNullOrEmpty(secondary)) {
                    // Example: category "Oil" with car name "Sedan" gives the title "Oil (Sedan)";
                    // an empty car name leaves the category alone.
                    title += " (" + secondary + ")";
                }

                snippet = "1.3";
                // The separator given to joinParams is a newline in portrait and "; " in
                // landscape.
                String table = "\n";
                if (semicolonSeparator) {
                    table = "; ";
                }

                snippet = "1.4";
                String attributes = item.joinParams(table);
                // The text is only replaced when the joined params are non-empty.
                if (AppUtils.isNotNullOrEmpty(attributes)) {
                    snippet = "1.5";
                    holder.attrView.setText(attributes);
                }

                snippet = "1.14";
                holder.nameView.setText(title);
                holder.dateView.setText(item.getDateTime());
                holder.kmView.setText(item.getMileage());

                // Both are captured as finals for the listeners below: periodId decides which of
                // the fix and unfix menu entries is dropped, and periodPos becomes the position
                // extra.
                final int periodId = item.getFix();
                final int periodPos = item.getCategNom();

                snippet = "2.5";
                // Forced visible on every bind because this holder may be recycled from a no-data
                // bind, and the card is shown again below for the same reason.
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.kmView.setVisibility(View.VISIBLE);
                holder.iconBlock.setVisibility(View.VISIBLE);

                snippet = "2.5.1";
                String period = item.getMonthTitle();
                if (AppUtils.isNotNullOrEmpty(period)) {
                    holder.periodHeader.setText(period);
                    holder.periodHeader.setVisibility(View.VISIBLE);
                } else {
                    holder.periodHeader.setVisibility(View.GONE);
                }

                snippet = "2.5.2";
                // Passing the bitmap even when it is null clears an image left over from a
                // recycled card.
                holder.imageView.setImageBitmap(image);
                if (image != null) {
                    holder.imageBlock.setVisibility(View.VISIBLE);

                    snippet = "2.5.3";
                    // The file name is stored on the view under tag_img_name before bindImageClick
                    // is attached to it.
                    holder.imageView.setTag(R.id.tag_img_name, filename);

                    snippet = "2.5.4";
                    imageLoader.bindImageClick(holder.imageView);
                } else {
                    holder.imageBlock.setVisibility(View.GONE);
                }

                snippet = "2.6";
                View cardView = holder.cardView;
                setIndent(cardView, item.getLevel());
                holder.cardView.setVisibility(View.VISIBLE);

                snippet = "3";
                // Устанавливаем иконку в зависимости от типа операции
                if (item.getIncome() == 1) {
                    holder.iconLayout.setBackgroundResource(R.drawable.plus);
                } else {
                    holder.iconLayout.setBackgroundResource(R.drawable.minus);
                }

                snippet = "4";
                // Управляем видимостью атрибутов
                if (item.getParams().size() == 0) {
                    holder.attrView.setVisibility(View.GONE);
                } else {
                    holder.attrView.setVisibility(View.VISIBLE);
                }

                snippet = "5";
                // Устанавливаем цвет фона
                String colorCode = item.getColor();
                int color;
                if (AppUtils.isNotNullOrEmpty(colorCode)) {
                    snippet = "6";
                    // Example: "abc;-65536" parses the part after the semicolon, -65536, as the
                    // ARGB colour; "-16711936" without a semicolon is parsed whole. A semicolon at
                    // index 0 does not count, because the check is > 0.
                    if (colorCode.indexOf(";") > 0) {
                        snippet = "7";
                        // Text that is not a number throws NumberFormatException, which is
                        // reported with snippet "7" or "8" and skips the rest of the binding,
                        // including the listeners.
                        color = Integer.parseInt(colorCode.substring(colorCode.indexOf(";") + 1));
                        snippet = "7";
                    } else {
                        snippet = "8";
                        color = Integer.parseInt(colorCode);
                    }
                } else {
                    snippet = "9";
                    // Используем цвет темы
                    TypedValue colorValue = new TypedValue();
                    Resources.Theme theme = rootView.getContext().getTheme();
                    // Without a stored colour, the theme's color300 attribute is resolved through
                    // rootView's context; passing true follows references to the final value.
                    theme.resolveAttribute(R.attr.color300, colorValue, true);
                    color = colorValue.data;
                }

                snippet = "10";
                holder.cardView.setCardBackgroundColor(color);

                snippet = "14";
                // Меню для карточки
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new PopupMenu is built on every tap, anchored to the card's menu
                        // button.
                        PopupMenu popup = new PopupMenu(rootView.getContext(), holder.menuButton);

                        // Инфлейтим меню из XML
                        popup.inflate(R.menu.popup_menu_oper);

                        // Удаляем ненужные пункты меню в зависимости от периода
                        Menu menu = popup.getMenu();
                        // Example: periodId 1 drops menu_oper_fix so that only unfix is offered;
                        // any other value drops menu_oper_unfix.
                        menu.removeItem(periodId == 1 ? R.id.menu_oper_fix : R.id.menu_oper_unfix);

                        // Обработчики нажатий
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The card's current adapter position. Returning false
                                // leaves the click unconsumed.
                                menuHandler.onMenuAction(item, holder.getAdapterPosition());
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                snippet = "15";
                // Действие при нажатии на карточку
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickable) {
                            Intent intent = new Intent(app.getContext(), ActivityNoNavigation.class);
                            // periodPos was captured at bind time and is not read again on click.
                            intent.putExtra(positionExtraKey, periodPos);
                            intent.putExtra(modeExtraKey, 200);
                            app.getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                // Операции отсутствуют
                snippet = "20";
                // The period header is reused for the no-data text, and the card is hidden so that
                // only the message shows.
                holder.periodHeader.setText(errNoData);
                holder.periodHeader.setVisibility(View.VISIBLE);

                snippet = "21";
                holder.cardView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            app.reportError(source, snippet, e);
        }
    }

    /**
     * Привязывает данные к карточке-папке
     */
    private void bindFolderHolder(FolderHolder holder, int position) {
        String source = logTag + textResolver.decodeEntry(157);
        String snippet = null;
        try {
            snippet = "1";
            final Book item = items.get(position);
            // A folder row must carry a group; a null group throws on the next line and is
            // reported with snippet "1".
            Shelf group = item.getGroup();

            String title = group.getTitle();
            snippet = "2";

            // Устанавливаем иконку в зависимости от состояния
            if (group.isOpen()) {
                // The icon reflects the open flag as it stands at bind time.
                holder.iconView.setBackgroundResource(R.drawable.icon_tree_show);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.icon_tree_hide);
            }

            snippet = "3";
            holder.nameView.setText(title);

            snippet = "4";
            // Устанавливаем отступ в зависимости от уровня вложенности группы
            View cardView = holder.cardView;
            // The indent uses the group's level, whereas history and part cards use the Book's own
            // level.
            setIndent(cardView, group.getLevel());

            snippet = "5";
            // Действие при нажатии на папку
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        // The group is read again from the list at click time, at the card's
                        // current adapter position.
                        int position = holder.getAdapterPosition();
                        // A holder that has been removed or not yet laid out reports NO_POSITION,
                        // and the tap is ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Shelf group = items.get(position).getGroup();
                        boolean state = group.isOpen();
                        // The flag is flipped before the list is changed, so the binds triggered
                        // by the notifications below see the new state.
                        group.setOpen(!state);

                        // state is the flag before the toggle. The flag turns true when the
                        // group's books are inserted after it and false when they are removed, and
                        // icon_tree_show is used for the open state both here and when binding.
                        if (!state) {  // Разворачиваем
                            // Добавляем дочерние элементы
                            items.addAll(position + 1, group.getChildren());
                            notifyItemRangeChanged(position + 1, group.getChildren().size());
                            notifyItemRangeInserted(position + 1, group.getChildren().size());
                            holder.iconView.setBackgroundResource(R.drawable.icon_tree_show);
                        } else {  // Сворачиваем
                            List<Book> children = group.getChildren();

                            // Сворачиваем раскрытые дочерние группы
                            for (int i = 0; i < children.size(); i++) {
                                Book child = children.get(i);
                                if (child.getViewType() == 4) {  // Это группа
                                    Shelf childGroup = child.getGroup();
                                    if (childGroup.isOpen()) {
                                        childGroup.setOpen(false);
                                        for (int j = 1; j <= childGroup.getChildren().size(); j++) {
                                            items.remove(position + 2);
                                            notifyItemRemoved(position + 2);
                                        }
                                    }
                                }
                            }

                            // Удаляем дочерние элементы
                            for (int i = 1; i <= children.size(); i++) {
                                // Each removal at position + 1 pulls the next row into that slot,
                                // so n removals take out the n rows that follow the folder; for
                                // example, a folder at 3 with 2 children removes index 4 twice.
                                items.remove(position + 1);
                                notifyItemRemoved(position + 1);
                            }

                            holder.iconView.setBackgroundResource(R.drawable.icon_tree_hide);
                        }

                        // Уведомляем слушателя
                        if (toggleListener != null) {
                            // Called after the list change and icon update, with the folder's
                            // position.
                            toggleListener.onToggle(position);
                        }
                    }
                }
            });
        } catch (Exception e) {
            app.reportError(source, snippet, e);
        }
    }

    /**
     * Привязывает данные к вспомогательной карточке
     */
    private void bindHelpHolder(HelpHolder holder, int position) {
        String source = logTag + textResolver.decodeEntry(89);
        String snippet = null;
        try {
            snippet = "1";
            final Book item = items.get(position);
            // The help entry supplies both the index used for the hide setting and the text shown.
            Tag info = item.getHelp();
            final int code = info.getHelpIndex();
            String text = info.getHelpText();

            snippet = "2";
            holder.helpText.setText(text);

            snippet = "3";
            // Close only removes the card from the list and saves nothing.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    removeAt(current);
                }
            });

            snippet = "4";
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is "galka_" plus the help index, for example "galka_5" for index 5;
                    // the value 1 is saved before the position check, so it is stored even when
                    // the card can no longer be removed.
                    app.saveSettingNumber("galka_" + code, 1);
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) return;
                    removeAt(current);
                }
            });
        } catch (Exception e) {
            app.reportError(source, snippet, e);
        }
    }

    /**
     * Привязывает данные к информационной карточке
     */
    private void bindZapchHolder(ZapchHolder holder, int position) {
        String source = logTag + textResolver.decodeEntry(174);
        String snippet = null;
        try {
            snippet = "1";
            // Part rows carry their data in the Extra returned by getPart rather than in the Book
            // itself.
            Extra part = items.get(position).getPart();

            snippet = "2";
            // The category nom is what gets passed as the position extra when the card is clicked.
            final int id = part.getCategNom();
            String title = part.getName();
            Bitmap image = part.getImage();
            String imageName = part.getImageName();

            snippet = "3";
            // The image block appears only when both an image and a non-empty image name exist.
            if (image != null && AppUtils.isNotNullOrEmpty(imageName)) {
                snippet = "4";
                holder.imageBlock.setVisibility(View.VISIBLE);

                snippet = "5";
                holder.imageView.setImageBitmap(image);

                snippet = "6";
                holder.imageView.setTag(R.id.tag_img_name, imageName);

                snippet = "7";
                imageLoader.bindImageClick(holder.imageView);
            } else {
                snippet = "8";
                holder.imageBlock.setVisibility(View.GONE);
            }

            snippet = "9";
            holder.titleView.setText(title);

            snippet = "10";
            String table = "\n";
            if (semicolonSeparator) {
                table = "; ";
            }

            snippet = "11";
            String params = part.joinParams(table);
            if (AppUtils.isNotNullOrEmpty(params)) {
                snippet = "12";
                // Unlike history cards, the text is cleared when params are empty, so a recycled
                // card shows nothing left over.
                holder.textView.setText(params);
            } else holder.textView.setText("");

            snippet = "13";
            // The indent is applied to the inner zapchLayout using the Book's level, not the
            // part's.
            setIndent(holder.zapchLayout, items.get(position).getLevel());

            snippet = "14";
            // Taps are taken on clickLayout, and they open the activity only while clickable is
            // true.
            holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        Intent intent = new Intent(app.getContext(), ActivityNoNavigation.class);
                        intent.putExtra(positionExtraKey, id);
                        intent.putExtra(modeExtraKey, 200);
                        app.getContext().startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            app.reportError(source, snippet, e);
        }
    }

    /**
     * Класс-держатель для обычной карточки истории
     */
    class HistoryHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView nameView;
        private TextView dateView;
        private TextView kmView;
        private TextView attrView;
        private AppCompatImageView menuButton;
        private LinearLayout iconBlock;
        private LinearLayout iconLayout;
        private TextView periodHeader;
        private ImageView imageView;
        private LinearLayout imageBlock;

        /**
         * Looks up the card's child views once per holder; the view also becomes the adapter-wide
         * rootView.
         */
        public HistoryHolder(View view) {
            super(view);
            String source = logTag + textResolver.decodeEntry(253);
            String snippet = null;
            try {
                snippet = "1";
                // Sharing this view through rootView is what gives bindHistoryHolder a context for
                // the theme colour and the popup menu.
                rootView = view;

                snippet = "2";
                periodHeader = (TextView) rootView.findViewById(R.id.period_header);
                cardView = (CardView) rootView.findViewById(R.id.card_oper_view);
                menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);
                nameView = (TextView) rootView.findViewById(R.id.card_oper_name);
                dateView = (TextView) rootView.findViewById(R.id.card_oper_date);
                kmView = (TextView) rootView.findViewById(R.id.card_oper_km);
                iconBlock = (LinearLayout) rootView.findViewById(R.id.card_oper_icon_block);
                iconLayout = (LinearLayout) rootView.findViewById(R.id.card_oper_icon);
                attrView = (TextView) rootView.findViewById(R.id.card_oper_attr);
                imageView = (ImageView) rootView.findViewById(R.id.image_view);
                imageBlock = (LinearLayout) rootView.findViewById(R.id.image_view_block);
            } catch (Exception e) {
                // A failed lookup is reported, and any fields after it stay null.
                app.reportError(source, snippet, e);
            }
        }
    }

    /**
     * Класс-держатель для карточки-папки
     */
    class FolderHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView nameView;
        private AppCompatImageView iconView;

        /**
         * Looks up the card, tree icon and name views that bindFolderHolder fills and toggles.
         */
        public FolderHolder(View view) {
            super(view);
            String source = logTag + textResolver.decodeEntry(158);
            String snippet = null;
            try {
                snippet = "1";
                cardView = (CardView) view.findViewById(R.id.card_oper_view);
                iconView = (AppCompatImageView) view.findViewById(R.id.icon_tree);
                nameView = (TextView) view.findViewById(R.id.card_oper_name);
            } catch (Exception e) {
                app.reportError(source, snippet, e);
            }
        }
    }

    /**
     * Класс-держатель для вспомогательной карточки
     */
    class HelpHolder extends RecyclerView.ViewHolder {
        private Button closeButton;
        private Button hideButton;
        private TextView helpText;

        /**
         * Looks up the two buttons and the text view that bindHelpHolder wires to removal and the
         * hide setting.
         */
        public HelpHolder(View view) {
            super(view);
            String source = logTag + textResolver.decodeEntry(253);
            String snippet = null;
            try {
                snippet = "1";
                hideButton = (Button) view.findViewById(R.id.card_button_hide);
                closeButton = (Button) view.findViewById(R.id.card_button_close);
                helpText = (TextView) view.findViewById(R.id.card_help_text);
            } catch (Exception e) {
                app.reportError(source, snippet, e);
            }
        }
    }

    /**
     * Класс-держатель для информационной карточки
     */
    class ZapchHolder extends RecyclerView.ViewHolder {
        private LinearLayout zapchLayout;
        private LinearLayout clickLayout;
        private TextView titleView;
        private TextView textView;
        private ImageView imageView;
        private LinearLayout imageBlock;

        /**
         * The image ids match the history layout, but they are resolved inside this holder's own
         * view.
         */
        public ZapchHolder(View view) {
            super(view);
            String source = logTag + textResolver.decodeEntry(175);
            String snippet = null;
            try {
                snippet = "1";
                zapchLayout = (LinearLayout) view.findViewById(R.id.linearlayout_zapch);
                clickLayout = (LinearLayout) view.findViewById(R.id.linearlayout_zapch_click);
                titleView = (TextView) view.findViewById(R.id.card_zapch_title);
                textView = (TextView) view.findViewById(R.id.card_zapch_text);
                imageBlock = (LinearLayout) view.findViewById(R.id.image_view_block);
                imageView = (ImageView) view.findViewById(R.id.image_view);
            } catch (Exception e) {
                app.reportError(source, snippet, e);
            }
        }
    }
}
