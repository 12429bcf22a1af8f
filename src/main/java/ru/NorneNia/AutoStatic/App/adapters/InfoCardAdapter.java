package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.items.ItemView;
import ru.NorneNia.AutoStatic.R;

//================================================================================================================================================================================
// класс работы с массивом информационных карточек
//================================================================================================================================================================================

public class InfoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> { // абстрактный класс RecyclerView.Adapter требует использовать RecyclerView.ViewHolder

/**
 * Held by reference, so removeAt also changes the caller's list. Item type 1 marks a help card,
 * and any other type marks an info card.
 */
private List<ItemView> items;                                                // массив элементов
private AutoStaticData helper;                                               // экземпляр общего класса-помощника
private AppSignatureHelper strings;                                          // экземпляр класса-помощника хранения строк
/**
 * Every InfoViewHolder constructor overwrites this. bindInfoCard reads the holder's own fields
 * instead.
 */
private View rootView;                                                       // буфер представления
private String extraCategoryKey;                                             // ключ экстра записи категории
private String extraModeKey;                                                 // ключ экстра записи режима
private String logTag = "";                                                  // постоянный тэг при логировании, зависящий от местоположения метода

//================================================================================================================================================================================
// конструктор
//================================================================================================================================================================================

@SuppressWarnings("ResourceAsColor")
public InfoCardAdapter(List<ItemView> items, AutoStaticData helper, AppSignatureHelper strings) {

    this.items = items;
    this.helper = helper;
    this.strings = strings;
    // Every method tag starts with this prefix, so it has to be set before any holder or bind
    // method builds its tag.
    logTag = this.strings.decodeEntry(263);

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // ключи

    extraCategoryKey = this.strings.decodeEntry(64);
    // Both extras keys are decoded once here and reused by every card click.
    extraModeKey = this.strings.decodeEntry(270);
}

//================================================================================================================================================================================
// внутренний класс для отображения Info карточек
//================================================================================================================================================================================

@SuppressLint({"StaticFieldLeak", "ResourceAsColor"})
class InfoViewHolder extends RecyclerView.ViewHolder {                       // должен обязательно быть наследником RecyclerView.ViewHolder

// поля ViewHolder
private CardView cardView;                                                   // CardView
private LinearLayout infoBlock;                                              // место для контента

// Looks up the views of item_card_info once per holder, so binding only fills the block.
public InfoViewHolder(View itemView) {

    super(itemView);
    String methodTag = logTag + strings.decodeEntry(253);
    String step = null;

    try {

        step = "1";

        // указатель на верхний элемент
        rootView = itemView;

        step = "2";
        // If an id is missing from the layout, its field stays null. A view of a different type
        // throws ClassCastException, which is reported with step 2.
        cardView = (CardView) rootView.findViewById(R.id.card_info);
        infoBlock = (LinearLayout) rootView.findViewById(R.id.card_info_block);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        // The exception is reported and not rethrown, so RecyclerView still gets a holder whose
        // fields may be null.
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
private Button closeButton;                                                    // кнопка убрать
private TextView textView;                                                   // текстовое поле

public HelpViewHolder(View itemView) {

    super(itemView);
    String methodTag = logTag + strings.decodeEntry(253);
    String step = null;

    try {

        step = "1";

        step = "2";
        hideButton = (Button) itemView.findViewById(R.id.card_button_hide);
        closeButton = (Button) itemView.findViewById(R.id.card_button_close);
        textView = (TextView) itemView.findViewById(R.id.card_help_text);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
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
    return items.size();
}

//================================================================================================================================================================================
// метод получения типа элемента, предназначенный для работы с различными по содержанию ячейками или заголовками секций
//================================================================================================================================================================================

@Override
public int getItemViewType(int position) {
    // Must agree with onCreateViewHolder: 1 inflates the help card, and every other value inflates
    // the info card.
    return items.get(position).getViewType();
}

//================================================================================================================================================================================
// метод для создания новых ViewHolder, который вызывается Layout Manager
//================================================================================================================================================================================

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    RecyclerView.ViewHolder holder;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext()); // LayoutInflater получаем у parent
    View v;

    // наполняем карточку

    if (viewType == 1) {
        // attachToRoot is false because RecyclerView attaches the item view itself. parent is
        // passed only so the root's layout params are applied.
        v = inflater.inflate(R.layout.item_card_help, parent, false);
        holder = new HelpViewHolder(v);
    }
    else {
        v = inflater.inflate(R.layout.item_card_info, parent, false);
        holder = new InfoViewHolder(v);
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

    // Dispatches on the holder class, which onCreateViewHolder chose from the view type.
    if (holder instanceof HelpViewHolder)
        bindHelpCard((HelpViewHolder) holder, position);
    else
        bindInfoCard((InfoViewHolder) holder, position);
}

//================================================================================================================================================================================
// метод отображения карточки с информацией
//================================================================================================================================================================================

@SuppressLint({"NonConstantResourceId", "ResourceAsColor"})
private void bindInfoCard(final InfoViewHolder itemHolder, final int position) {

    String methodTag = logTag + strings.decodeEntry(251);
    String step = null;

    try {

        step = "1";

        // переменные буфера
        final ItemView item = items.get(position);

        step = "1.1";
        // The item supplies a view that is already built. The holder only hosts it inside
        // infoBlock.
        final View view = item.getView();
        step = "1.2";
        final int cardKind = item.getCardKind();
        step = "1.3";
        final Object tagData = view.getTag(R.id.tag_categ_nom);
        // A missing tag gives category 0. A tag whose text is not an integer throws
        // NumberFormatException, which is reported with step 1.3. For example, a tag of "12" gives
        // 12.
        final int categoryNom =  (tagData != null) ? Integer.valueOf(tagData.toString()) : 0; // если данных для тэга нет - присваиваем 0

        step = "2";

        // The holder is recycled, so the previous card's view is removed first. Without this,
        // addView would stack several cards' views inside one block.
        itemHolder.infoBlock.removeAllViews();
        step = "3";
        // A view left inside another (recycled) holder's block is taken out of it first.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        itemHolder.infoBlock.addView(view);

        // обрабатываем нажатие на карточку
        step = "15";
        // cardKind and categoryNom are captured at bind time, so the click acts on the values from
        // this binding.
        itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // для состояний 0 и 1 открываем экран категории
                if ( (cardKind == 0) || (cardKind == 1) ) {

                    // Only states 0 and 1 open the category screen. Any other cardKind leaves the
                    // click without effect.
                    Intent intent = new Intent(helper.getContext(), ActivityNoNavigation.class);
                    intent.putExtra(extraCategoryKey, categoryNom); // добавляем в экстру номер категории
                    // The mode extra is the fixed value 200 for every card opened from here.
                    intent.putExtra(extraModeKey, 200); // добавляем в экстру номер режима

                    helper.getContext().startActivity(intent);
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

//================================================================================================================================================================================
// метод отображения карточки помощи
//================================================================================================================================================================================

@SuppressLint({"ResourceAsColor", "DiscouragedApi"})
private void bindHelpCard(final HelpViewHolder helpHolder, final int position) {

    String methodTag = logTag + strings.decodeEntry(89);
    String step = null;

    try {

        step = "1";

        // получили переменную
        ItemView item = items.get(position);

        // получаем значения
        final int cardNumber = item.getHelpIndex();
        String label = item.getHelpText();

        // помогалка
        step = "2";
        helpHolder.textView.setText(label);

        // обработчик нажатия на кнопку убрать
        step = "3";
        helpHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The number in the key comes from the item's getPadding(); for example, 5 gives
                // "galka_5". The value 1 is stored under it before the card is removed.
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
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

//================================================================================================================================================================================
// удаляем карту по индексу
//================================================================================================================================================================================

private void removeAt(int index) {

    String methodTag = logTag + strings.decodeEntry(252);
    String step = null;

    try {
        step = "1";
        // The data is removed before notifyItemRemoved, so the adapter already reports the new
        // count. An index outside the list throws, is reported with step 1, and no notification is
        // sent.
        items.remove(index); // убрать строку из массива
        step = "2";
        notifyItemRemoved(index); // удалить в коллекции представлений
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

}
