/*
 * Shows a list of Card objects in a RecyclerView as one of two card kinds: a help card for view
 * type 1, or an image card for any other type. onCreateViewHolder picks the layout and holder from
 * the card's view type. onBindViewHolder then sends each holder by its class to bindHelpCard or
 * bindImageCard. Choices in an image card's popup menu go to the MenuActionListener with the
 * position captured at bind time. The help card's buttons remove that card from the shared list,
 * and the hide button also stores a "galka_" setting first. Every step records a step label, and
 * any exception is passed to helper.reportError rather than thrown to the caller.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spanned;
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
import ru.NorneNia.AutoStatic.App.items.Card;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

//================================================================================================================================================================================
// класс работы с массивом изображений
//================================================================================================================================================================================

public class ImageCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> { // абстрактный класс RecyclerView.Adapter требует использовать RecyclerView.ViewHolder

/**
 * The caller's own list is stored, not a copy, so removeAt and removeCard change it in place and
 * every position given to listeners indexes into it.
 */
private List<Card> items;                                                    // массив карточек
/**
 * Receives the chosen popup menu item and the card position from image cards.
 */
private MenuActionListener menuListener;                                     // интерфейс обработчика пунктов меню
private AutoStaticData helper;                                               // экземпляр общего класса-помощника
private AppSignatureHelper strings;                                          // экземпляр класса-помощника хранения строк
/**
 * Each ImageViewHolder constructor overwrites this with its own item view, so it holds the view of
 * the last image holder created; binding uses it only for its context and theme, never for its
 * child views.
 */
private View rootView;                                                       // буфер представления
/**
 * Built once in the constructor from helper's context; bindImageCard passes each image view to it.
 */
private ImageStore imageLoader;                                              // экземпляр класса-помощника работы с загрузкой изображений
/**
 * Prefix joined with a per-method entry to form the methodTag handed to reportError.
 */
private String logTag = "";                                                  // постоянный тэг при логировании, зависящий от местоположения метода
/**
 * Text shown by the empty-list branch of bindImageCard.
 */
private String noDataText = "";                                              // строка для отображения нет данных

//================================================================================================================================================================================
// конструктор
//================================================================================================================================================================================

@SuppressWarnings("ResourceAsColor")
public ImageCardAdapter(List<Card> items, MenuActionListener menuListener, AutoStaticData helper, AppSignatureHelper strings) {

    this.items = items;
    this.menuListener = menuListener;
    this.helper = helper;
    this.strings = strings;
    // strings must be assigned on the line above before this call, and helper before the context
    // lookups below, so these assignments have to stay first.
    logTag = this.strings.decodeEntry(33);

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // отображаемые строки

    noDataText = helper.getContext().getResources().getString(R.string.Err_no_data);

    // создаем экземпляр класса для загрузки изображений
    imageLoader = new ImageStore(helper.getContext());
}

//================================================================================================================================================================================
// внутренний класс для отображения Image карточек
//================================================================================================================================================================================

@SuppressLint({"StaticFieldLeak", "ResourceAsColor"})
class ImageViewHolder extends RecyclerView.ViewHolder {                      // должен обязательно быть наследником RecyclerView.ViewHolder

// поля ViewHolder
private CardView cardView;                                                   // CardView
// Its click handler is replaced on every bind, so a recycled holder never keeps the previous
// card's menu.
private AppCompatImageView menuButton;                                       // кнопка вызова меню
private ImageView imageView;                                                 // изображение
private TextView infoText;                                                   // основной текст
// Holds the picture and caption; the empty-list branch hides it.
private LinearLayout imageBlock;                                             // лэйаут для рисунка и подзаголовка

// Looks up the child views once per holder so that binding does not search the layout again.
public ImageViewHolder(View itemView) {

    super(itemView);
    // methodTag and step are set before the try so the catch can report them; step stays null if
    // the failure happens before "1".
    String methodTag = logTag + strings.decodeEntry(253);
    String step = null;

    try {

        step = "1";

        // указатель на верхний элемент
        rootView = itemView;

        step = "2";
        // A view of the wrong type makes its cast throw, which is reported, and every field
        // assigned after it stays null; binding then fails inside its own try and is reported
        // there.
        cardView = (CardView) rootView.findViewById(R.id.card_image_view);
        menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);
        imageView = (ImageView) rootView.findViewById(R.id.image_view);
        infoText = (TextView) rootView.findViewById(R.id.card_image_info);
        imageBlock = (LinearLayout) rootView.findViewById(R.id.image_view_block);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        // The error is only reported, and the holder is still returned to RecyclerView with
        // whatever fields were set.
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}
}

//================================================================================================================================================================================
// внутренний класс для отображения help
//================================================================================================================================================================================

@SuppressLint("StaticFieldLeak")
class HelpViewHolder extends RecyclerView.ViewHolder {                      // должен обязательно быть наследником RecyclerView.ViewHolder

// поля ViewHolder
private Button hideButton;                                                   // кнопка убрать навсегда
/**
 * Removes the card only for this list; hideButton also stores a setting.
 */
private Button closeButton;                                                    // кнопка убрать
private TextView textView;                                                   // текстовое поле

/**
 * Unlike ImageViewHolder, this constructor does not touch rootView.
 */
public HelpViewHolder(View itemView) {

    super(itemView);
    String methodTag = logTag + strings.decodeEntry(253);
    String step = null;

    try {

        step = "1";

        step = "2";
        // These ids belong to the item_card_help layout inflated for view type 1.
        hideButton = (Button) itemView.findViewById(R.id.card_button_hide);
        closeButton = (Button) itemView.findViewById(R.id.card_button_close);
        textView = (TextView) itemView.findViewById(R.id.card_help_text);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}
}

//================================================================================================================================================================================
// метод определения количества элементов списка
//================================================================================================================================================================================

@Override
public int getItemCount() {
    // Reads the shared list directly, so it reflects a removal as soon as items.remove returns.
    return items.size();
}

//================================================================================================================================================================================
// метод получения типа элемента, предназначенный для работы с различными по содержанию ячейками или заголовками секций
//================================================================================================================================================================================

@Override
public int getItemViewType(int position) {
    // The Card decides its layout: 1 selects the help card in onCreateViewHolder, and any other
    // value selects the image card.
    return items.get(position).getViewType();
}

//================================================================================================================================================================================
// метод для создания новых ViewHolder, который вызывается Layout Manager
//================================================================================================================================================================================

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Exactly one branch below assigns holder, so it is always set before the return.
    RecyclerView.ViewHolder holder;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v;

    // наполняем карточку
    if (viewType == 1) {
        // attachToRoot is false, so the view gets the RecyclerView's layout params while
        // RecyclerView does the attaching itself.
        v = inflater.inflate(R.layout.item_card_help, parent, false);
        holder = new HelpViewHolder(v);
    }
    else {
        // Every type other than 1, including 0 or unknown values, falls back to the image card.
        v = inflater.inflate(R.layout.item_card_image, parent, false);
        holder = new ImageViewHolder(v);
    }

    // возвращаем новый ViewHolder
    return holder;
}

//================================================================================================================================================================================
// метод для отображения данных в заданной позиции с помощью обновления контента ViewHolder в соответствии с элементом по данной позиции в списке данных
//================================================================================================================================================================================

@SuppressLint({"NonConstantResourceId", "ResourceAsColor"})
@Override
public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

    // The dispatch uses the holder's class instead of the view type; onCreateViewHolder chose that
    // class from the same type, so the two always match.
    if (holder instanceof HelpViewHolder)
        bindHelpCard((HelpViewHolder) holder, position);
    else
        bindImageCard((ImageViewHolder) holder, position);
}

//================================================================================================================================================================================
// метод отображения карточки с изображением
//================================================================================================================================================================================

@SuppressLint({"NonConstantResourceId", "ResourceAsColor"})
private void bindImageCard(final ImageViewHolder holder, final int position) {

    // Each bind builds its own methodTag, so an error report names this method and the last step
    // reached.
    String methodTag = logTag + strings.decodeEntry(251);
    String step = null;

    try {

        step = "1";

        // переменные буфера
        int bgColor;
        // The card is read before the branch, so an out-of-range position throws here and is
        // reported under step "1".
        final Card card = items.get(position);

        if (getItemCount() > 0) { // если список значений не пустой

            step = "2";
            Spanned label = card.getText();
            Bitmap thumbnail = card.getImage();
            // Declared final so the menu click handler below can capture it; that handler then
            // uses the value from this bind.
            final int operNom = card.getOperNom();
            String imgName = card.getImageName();

            // задаем изображение и всплывающий текст
            step = "3";
            // label is Spanned, so any styling in the card text carries into the TextView.
            holder.infoText.setText(label);
            holder.imageView.setImageBitmap(thumbnail);

            step = "3.1";
            // The image name is stored as a tag under tag_img_name before bindImageClick runs, so
            // the tag is already in place during that call.
            holder.imageView.setTag(R.id.tag_img_name, imgName);
            step = "3.2";
            imageLoader.bindImageClick(holder.imageView);

            // определение цвета фона карточки
            step = "4";

            // operNom 0 picks a fixed color resource, while any other value, such as 5, takes the
            // theme's color300 attribute.
            if (operNom == 0) {
                step = "5";
                bgColor = rootView.getContext().getResources().getColor(R.color.fon_0000_1000);
            }
            else {
                step = "6";
                TypedValue typedValueBgr = new TypedValue();
                Resources.Theme theme = rootView.getContext().getTheme();
                // Passing true resolves references, so typedValueBgr.data holds the final color
                // value and not a resource id.
                theme.resolveAttribute(R.attr.color300, typedValueBgr, true);
                bgColor = typedValueBgr.data;
            }

            step = "7";
            // The color is set on every bind, so a recycled card never keeps the background of its
            // previous card.
            holder.cardView.setCardBackgroundColor(bgColor);

            // обрабатываем нажатие на меню
            step = "8";
            // operNom and position are captured at bind time. The menu reports this position, not the
            // holder's current adapter position.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup is anchored to this card's menu button, and its context comes from
                    // the shared rootView.
                    PopupMenu popup = new PopupMenu(rootView.getContext(), holder.menuButton);
                    popup.inflate(R.menu.popup_menu_image); // инфлейтим меню

                    final Menu popupMenu = popup.getMenu(); // получаем объект класса Menu

                    // Cards with operNom 0 lose the edit entry and show the rest of
                    // popup_menu_image.
                    if (operNom == 0)
                        popupMenu.removeItem(R.id.menu_image_edit);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {
                            // position is the one captured at bind time; returning false reports
                            // the click as not consumed.
                            menuListener.onMenuAction(arg0, position);
                            return false;
                        }
                    });
                    // A new PopupMenu is built on each click, so the edit item removed above
                    // affects only that popup.
                    popup.show();
                }
            });

            // обрабатываем нажатие на карточку
            step = "9";
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        else {

            step = "10";
            // Shown when the list is empty; the menu and image block are then hidden and the
            // background comes from color300.
            holder.infoText.setText(noDataText);
            // обработка кнопок и поведения
            step = "11";
            holder.menuButton.setVisibility(View.GONE);
            holder.imageBlock.setVisibility(View.GONE);
            // задание цвета фона
            step = "12";
            TypedValue typedValueBgr = new TypedValue();
            Resources.Theme theme = rootView.getContext().getTheme();
            theme.resolveAttribute(R.attr.color300, typedValueBgr, true);
            bgColor = typedValueBgr.data;
            step = "13";
            holder.cardView.setCardBackgroundColor(bgColor);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        // Any failure inside binding is caught and reported here, so the holder keeps whatever it
        // had already been given.
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

//================================================================================================================================================================================
// метод отображения карточки помощи
//================================================================================================================================================================================

@SuppressLint({"ResourceAsColor", "DiscouragedApi"})
private void bindHelpCard(final HelpViewHolder helpHolder, final int position) {

    // Same pattern as bindImageCard, with its own method entry for error reports.
    String methodTag = logTag + strings.decodeEntry(89);
    String step = null;

    try {

        step = "1";

        // получили переменную
        Card card = items.get(position);

        // получаем значения
        final int cardNumber = card.getHelpIndex();
        // The help text comes from the card itself, not from a resource, so each help card can
        // carry different text.
        String label = card.getHelpText();

        // помогалка
        step = "2";
        // The text is set on every bind, since recycled help holders otherwise keep the previous
        // card's text.
        helpHolder.textView.setText(label);

        // обработчик нажатия на кнопку убрать
        step = "3";
        helpHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from bind time, because
                // earlier removals shift later cards; NO_POSITION means the holder is no longer
                // bound, so that click does nothing.
                int current = helpHolder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                removeAt(current); // удаляем
            }
        });

        // обработчик нажатия на кнопку убрать и больше не показывать
        step = "4";
        helpHolder.hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is built from the help index, so index 3 gives "galka_3" with value 1;
                // it is saved before the position check, so the setting is stored even when the
                // removal is skipped.
                String keyName = "galka_" + cardNumber;
                helper.saveSettingNumber(keyName, 1); // записываем состояние галочки в настройках
                int current = helpHolder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                removeAt(current); // удаляем
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        // A failed bind leaves the previous click handlers on the buttons.
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

//================================================================================================================================================================================
// удаляем карту по индексу
//================================================================================================================================================================================

private void removeAt(int index) {

    // Uses the same method entry as removeCard, so both removal paths report under one tag.
    String methodTag = logTag + strings.decodeEntry(252);
    String step = null;

    try {
        step = "1";
        // Removes by index, so the list shrinks by one before the adapter is told.
        items.remove(index); // убрать строку из массива
        step = "2";
        // RecyclerView must be told after the list has changed, so that its item count matches
        // getItemCount.
        notifyItemRemoved(index); // удалить в коллекции представлений
        step = "3";
        // Rebinds the cards after the removed one because their menu handlers captured old
        // positions; the count is the new size, so removing index 1 from 5 cards calls
        // notifyItemRangeChanged(1, 4).
        notifyItemRangeChanged(index, getItemCount());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}


//================================================================================================================================================================================
// метод для удаления карточки
//================================================================================================================================================================================

public void removeCard(Card card) {

    // Removes a given Card from outside the adapter, finding it by its object rather than by
    // position.
    String methodTag = logTag + strings.decodeEntry(252);
    String step = null;

    try {

        step = "1";
        // indexOf compares with equals; a card not in the list gives -1, remove(-1) throws, and
        // the error is reported under step "1" with nothing notified.
        int position = items.indexOf(card); // получаем индекс элемента для удаления
        items.remove(position); // убрать строку из массива
        step = "2";
        // Notification follows the list change for the same reason as in removeAt.
        notifyItemRemoved(position); // удалить в коллекции представлений
        step = "3";
        // Like removeAt, this rebinds the following cards so their captured positions are current.
        notifyItemRangeChanged(position, getItemCount());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        // A failure leaves the list and the displayed rows as they were at the failing step.
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

}
