package ru.NorneNia.AutoStatic.App.adapters;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

//================================================================================================================================================================================
// класс работы с массивом списка значений
//================================================================================================================================================================================

public class ListValuesAdapter extends RecyclerView.Adapter<ListValuesAdapter.ListValueViewHolder> { // абстрактный класс RecyclerView.Adapter требует использовать RecyclerView.ViewHolder

/**
 * Held by reference. Expanding and collapsing insert and remove child chapters in this same list,
 * so the caller's list changes with them.
 */
private List<Chapter> items;                                                 // массив значений
private MenuItemListener listListener;                                       // интерфейс обработчика событий
private AutoStaticData helper;                                               // экземпляр общего класса-помощника
private AppSignatureHelper strings;                                          // экземпляр класса-помощника хранения строк

private String logTag = "";                                                  // постоянный тэг при логировании, зависящий от местоположения метода
private String noDataText = "";                                              // строка для отображения нет данных
/**
 * Only the value 1 hides the menu button; any other value shows it.
 */
private int mode = 0;                                                        // режим отображения, 1 - без кнопки меню
/**
 * Pixels per dp, kept as a float; applyChildPadding rounds the indent.
 */
private float paddingUnit;                                                     // единица измерения отступа
private View rootView;                                                       // буфер представления

//================================================================================================================================================================================
// конструктор
//================================================================================================================================================================================

@SuppressWarnings("ResourceAsColor")
public ListValuesAdapter(List<Chapter> items, MenuItemListener listListener, AutoStaticData helper, AppSignatureHelper strings) {

    this.items = items;
    this.listListener = listListener;
    this.helper = helper;
    this.strings = strings;
    // Every method tag starts with this prefix, so it has to be set before any holder or bind
    // method builds its tag.
    logTag = this.strings.decodeEntry(280);

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // отображаемые строки

    noDataText = this.helper.getContext().getResources().getString(R.string.Err_no_data);

    // единица измерения отступа
    paddingUnit = this.helper.getContext().getResources().getDisplayMetrics().density * 1F;
}

//================================================================================================================================================================================
// внутренний класс для отображения ячейки в списке
//================================================================================================================================================================================

@SuppressLint({"StaticFieldLeak", "ResourceAsColor"})
class ListValueViewHolder extends RecyclerView.ViewHolder {                  // должен обязательно быть наследником RecyclerView.ViewHolder

// поля ViewHolder
private LinearLayout rowLayout;                                              // строка
private TextView nameText;                                                   // текстовое поле
private AppCompatImageView menuButton;                                           // кнопка вызова меню
private AppCompatImageView treeIcon;                                            // иконка - дерево

// Looks up the row views once per holder, so binding only fills them in.
public ListValueViewHolder(View itemView) {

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
        rowLayout = (LinearLayout) rootView.findViewById(R.id.card_list_view);
        nameText = (TextView) rootView.findViewById(R.id.card_list_name);
        menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);
        treeIcon = (AppCompatImageView) rootView.findViewById(R.id.icon_tree);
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
// метод определения количества элементов списка
//================================================================================================================================================================================

@Override
public int getItemCount() {
    return items.size();
}

//================================================================================================================================================================================
// метод для создания новых ViewHolder, который вызывается Layout Manager
//================================================================================================================================================================================

@Override
public ListValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext()); // LayoutInflater получаем у parent
    View v = inflater.inflate(R.layout.item_card_list_values, parent, false);

    // возвращаем новый ViewHolder
    return new ListValueViewHolder(v);
}

//================================================================================================================================================================================
// метод для отображения данных в заданной позиции с помощью обновления контента ViewHolder в соответствии с элементом по данной позиции в списке данных
//================================================================================================================================================================================

@Override
public void onBindViewHolder(ListValueViewHolder holder, final int position) {
    bindListItem(holder, position);
}

//================================================================================================================================================================================
// метод для установки значения переменной mode
//================================================================================================================================================================================

public void setMode(int indicator) {
    // Takes effect only on the next bind. Rows already on screen keep their menu visibility until
    // they are rebound.
    mode = indicator;
}

//================================================================================================================================================================================
// метод отображения элемента списка
//================================================================================================================================================================================

@SuppressLint({"ResourceAsColor", "NonConstantResourceId"})
private void bindListItem(final ListValueViewHolder holder, final int position){

    String methodTag = logTag + strings.decodeEntry(251);
    String step = null;

    try{

        step = "1";

        // получили переменную
        Chapter chapter = items.get(position);

        // получаем значения по запросу
        String name = chapter.getName(); // наименование
        String path = chapter.getPath();
        String suffix = chapter.getTitle(); // суффикс
        Spanned content = chapter.getStyledName(); // спайн

        SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder();

        int nom;

        // если у строки есть дополнительные подстроки
        step = "1.3";
        if (chapter.isFolder()) {
            // The tree icon's image follows the chapter's open flag, so a recycled row shows
            // the state of the chapter now bound to it.
            holder.treeIcon.setVisibility(View.VISIBLE); // делаем видимой кнопку
            applyChildPadding(holder.rowLayout, false);
            nom = chapter.getNom();
            if (chapter.isOpen()) // если раскрыто
                holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
            else // если закрыто
                holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);
        }
        else {
            holder.treeIcon.setVisibility(View.GONE);
            nom = chapter.getNom();
            // The child indent is applied only to rows without children.
            applyChildPadding(holder.rowLayout, chapter.isInFolder());
        }

        // A row gets text, listeners and a menu only if it has a nom above 0 or a non-empty path.
        // During binding getItemCount() is at least 1, so that part of the test always holds.
        if (((nom > 0) || AppUtils.isNotNullOrEmpty(path)) && (getItemCount() > 0)) { // если список значений не пустой

        // если спан не пустой - добавляем его сразу
            step = "2";
            // Text is chosen in this order: the content span, then the name, then the no-data
            // text. The suffix follows the span or the name.
            if (content != null){
            spanStrBuilder.append(content).append(AppUtils.ifNotEmpty(suffix, " " + suffix));
            holder.nameText.setText(spanStrBuilder);
            }
            else if (AppUtils.isNotNullOrEmpty(name)){
                // Changes only the local copy; the chapter keeps its own name.
                name += AppUtils.ifNotEmpty(suffix, " " + suffix);
                holder.nameText.setText(name);
            }
            else
                holder.nameText.setText(noDataText);

            // обрабатываем нажатие на поле
            step = "3";
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Chapter chapter = items.get(position);

                    if (chapter.isFolder()) { // если у строки есть дополнительные подстроки

                        boolean showState = chapter.isOpen(); // раскрыты ли дочерние записи при нажатии
                        // The flag is toggled first. showState keeps the old value, which decides
                        // between expanding and collapsing.
                        chapter.setOpen(!chapter.isOpen()); // инвертируем значение

                        if (showState == false) { // если дочерние записи были скрыты
                            // Children are inserted directly below the parent. For example, a
                            // chapter at 2 with 3 children fills positions 3, 4 and 5.
                            items.addAll(position + 1, chapter.getChildren());

                            notifyItemRangeChanged(position + 1, chapter.getChildren().size());

                            // уведомляем, что добавлено N строк
                            notifyItemRangeInserted(position + 1, chapter.getChildren().size());
                            // меняем иконку
                            holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_show);
                        }
                        else {
                            // прячем дочерние записи
                            for (int i = 1; i <= (chapter.getChildren().size()); i++) {
                                // Removes getChildren().size() rows just below the parent, always
                                // at the same index, so it assumes those rows are exactly this
                                // chapter's children. In the example above, index 3 is removed
                                // three times.
                                items.remove(position + 1); // убрать строку из массива
                                notifyItemRemoved(position + 1);
                            }
                            // меняем иконку
                            holder.treeIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                        }
                    }
                    else
                        listListener.onPositionSelected(position);
                }
            });

            // обрабатываем нажатие на меню
            step = "4";
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Anchored to the menu button so the popup opens next to it.
                    PopupMenu popup = new PopupMenu( rootView.getContext(), holder.menuButton);
                    popup.inflate(R.menu.popup_menu_list_values); // инфлейтим меню
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {
                            // Passes on the item together with the current adapter position.
                            listListener.onMenuItemSelected(arg0, holder.getAdapterPosition());
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            // в режиме 1 убираем кнопку меню
            if (mode != 1)
                holder.menuButton.setVisibility(View.VISIBLE);
            else
                holder.menuButton.setVisibility(View.GONE);
        }
        else{
            step = "5";
            holder.nameText.setText(noDataText);
            // иконку меню убираем
            step = "6";
            // Rows showing the no-data text get no menu.
            holder.menuButton.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

//================================================================================================================================================================================
// метод для удаления блока данных
//================================================================================================================================================================================

public void removeChapter(Chapter chapter) {

    String methodTag = logTag + strings.decodeEntry(252);
    String step = null;

    try {

        step = "1";
        // indexOf finds the first element equal to chapter. If there is none it returns -1,
        // remove(-1) throws, and the error is reported with step 1 without any notification.
        int position = items.indexOf(chapter); // получаем индекс элемента для удаления
        items.remove(position); // убрать строку из массива
        step = "2";
        notifyItemRemoved(position); // удалить в коллекции представлений
        step = "3";
        // Rebinding from the removed position onward refreshes the positions captured by the
        // listeners of the rows that moved up.
        notifyItemRangeChanged(position, getItemCount());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // обработка исключений

    catch (Exception err) {
        helper.reportError(methodTag, step, err); // вызываем обработчик ошибки
    }
}

/**
 * Sets only the left padding of block_text and zeroes the other sides. Non-child rows are reset to
 * 0 because a recycled row may carry an earlier indent. A row without block_text is left as it is.
 */
private void applyChildPadding(View itemView, boolean isChild) {

    LinearLayout textBlock = (LinearLayout) itemView.findViewById(R.id.block_text);

    if (textBlock != null) {
        if (isChild) {
            // The indent in pixels is paddingUnit times the dp_padding_children integer. For
            // example, a unit of 3 and a value of 16 give 48.
            int padding = Math.round(this.paddingUnit * (this.helper.getContext().getResources().getInteger(R.integer.dp_padding_children)));
            textBlock.setPadding(padding, 0, 0, 0);
        }
        else
            textBlock.setPadding(0, 0, 0, 0);
    }
}

}
