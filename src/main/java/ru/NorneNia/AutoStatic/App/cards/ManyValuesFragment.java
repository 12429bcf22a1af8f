/*
 * Shows a multi-select list of records and hands the chosen ids back to the calling activity as a
 * comma-separated string. The records come from the app's SQLite database in modes 0 and 1, and
 * from a string array in any other mode. onCreateView reads the mode and the earlier selection
 * from the activity intent. Each onResume starts a LoadTask, whose background step builds the list
 * and whose post step binds it to the RecyclerView through SelectValuesAdapter. Item clicks come
 * back through onPositionSelected, which rebuilds selectedIds, and the select-all box rewrites
 * both the list and selectedIds. The save button returns selectedIds and mode as the activity
 * result.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.SelectValuesAdapter;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Handles the save button and the select-all box through View.OnClickListener, and receives item
 * clicks from the adapter through MenuItemListener.
 */
public class ManyValuesFragment extends Fragment implements View.OnClickListener, MenuItemListener {

    private View rootView;
    private Context context;
    private Activity activity;
    private Resources resources;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView selectedText;
    private CheckBox allCheckBox;

    // Предопределения
    private AppSignatureHelper strings;
    /**
     * Besides reporting errors, reads settings and looks up section numbers for buildValues.
     */
    private AutoStaticData logger;
    /**
     * Set in onCreateView and prepended to every error-report label; it stays empty until then.
     */
    private String prefix = "";
    /**
     * Cleared in onDestroyView. buildValues and onPostExecute check it, so a load that finishes
     * after the view is gone leaves the view alone.
     */
    private boolean active = true;
    /**
     * The flat list the adapter shows: top-level items and folder headers, with a folder's
     * children placed right after it only while the folder is open. It is replaced by
     * onPostExecute, onPositionSelected and the select-all handler.
     */
    private List<Chapter> values = new ArrayList<>();
    /**
     * Recreated on every showList call, so it always wraps the latest list.
     */
    SelectValuesAdapter adapter;

    // Данные
    private String selectedIds = "";
    /**
     * 0 lists handbook values, 1 lists operation names, and any other value lists CSV column
     * names. It is read from the intent and returned unchanged on save.
     */
    private int mode = 0;

    /**
     * Процедура отрисовки дерева записей
     * @param values - иерархическое дерево
     */
    private void showList(List<Chapter> values) {
        // info labels the error report, and where records the last step reached, so reportError
        // shows how far the method got.
        String info = prefix + strings.decodeEntry(247);
        String where = "";
        try {
            // Создаем кастомный адаптер
            where = "1";
            // The adapter gets this fragment as its listener; its item clicks come back through
            // onPositionSelected.
            adapter = new SelectValuesAdapter(values, this, logger, strings);
            // Создаем список с кастомной анимацией
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            // Заполняем список
            where = "2";
            recyclerView.setAdapter(adapter);
            where = "3";
            recyclerView.setLayoutManager(layoutManager);
            where = "4";
            recyclerView.setItemAnimator(itemAnimator);
            // Показываем количество выделенных строк
            where = "5";
            // The count is refreshed here because the select-all handler changes selectedIds just
            // before it calls showList.
            updateCountText();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура запуска процесса формировния таблицы значений
     */
    private void loadValues() {
        String info = prefix + strings.decodeEntry(246);
        String where = "";
        try {
            // Запускаем загрузку в отдельном потоке
            where = "1";
            where = "2";
            // An AsyncTask must be started on the UI thread; each call starts a new task, so every
            // onResume rebuilds the list from the current selectedIds.
            new LoadTask().execute();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура формирования текста с указанием количеств выделенных записей
     */
    private void updateCountText() {
        String info = prefix + strings.decodeEntry(96);
        String where = "";
        try {
            String count = "0";
            where = "1";
            // A null or empty selection leaves the count at "0".
            if (AppUtils.isNotNullOrEmpty(selectedIds)) {
                where = "2";
                // Ids are counted as commas plus one, e.g. "3,7,12" has two commas and gives 3.
                count = String.valueOf(AppUtils.countMatches(selectedIds, ",") + 1);
            }
            // Показываем количество выделенных строк
            where = "3";
            String countText = resources.getString(R.string.many_text_selected) + " " + count;
            selectedText.setText(countText);
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура формирования дерева записей для показа пользователю
     * @return Возвращает список (дерево) записей
     */
    private List<Chapter> buildValues() {
        // Runs on the LoadTask background thread. It reads fields but touches no views.
        String info = prefix + strings.decodeEntry(65);
        String where = "";
        List<Chapter> values = new ArrayList<>();
        try {
            where = "1";
            // Once the view is destroyed, an empty list is returned without querying.
            if (active) {
                boolean enabled_folder = true;
                boolean have_selected = false;
                where = "2";
                SQLiteDatabase sqlBase = AutoStaticApp.getInstance().getDatabase();
                // Определеяем надо ли обрабатывать папки
                where = "3";
                // In mode 1 a positive setting groups operations under folders; otherwise they are
                // listed flat.
                int folder_option = logger.getSettingNumber("enabled_folder");

                String folderName = resources.getString(R.string.handbook_folder);
                // The folder section number limits the mode 1 join to values of that section.
                int folder_number = logger.getOrInsertRazdel(resources.getString(R.string.handbook_folder), "");
                where = "4";
                String query = "";
                // Формируем запрос (в зависимости от режима)
                switch (mode) {
                    case 0: {
                        where = "4.1";
                        // Mode 0 returns each value, its nom and its section name, skipping four
                        // fixed sections and the folder section. Sorting by section name keeps
                        // each section's rows together, which the grouping loop below needs to
                        // give each section one header.
                        query = "select v.value_razdel, v.nom, r.name_razdel from StaticValues v, StaticRazdels r " +
                                "where v.razdel_nom = r.nom " +
                                "and r.name_razdel not in ('Валюта', 'Расстояние', 'Тип топлива', 'Атрибуты авто', '" +
                                folderName + "') " +
                                "order by r.name_razdel, v.prioritet desc, v.value_razdel";
                        break;
                    }
                    case 1: {
                        if (folder_option > 0) {
                            where = "4.2";
                            // Mode 1 with folders joins each type 1 operation to its folder value
                            // through type 3 links. An operation without a folder gets a null name
                            // and priority 0. Ordering by folder priority and then folder name
                            // keeps the rows of one folder together.
                            query = "select a.oper, a. nom, v.value_razdel, ifnull(v.prioritet, 0) from StaticNames a " +
                                    "left outer join StaticOperSet os on a.nom = os.oper_nom and os.type_oper = 3 " +
                                    "left outer join StaticValues v on v.nom = os.value_number and v.razdel_nom = " +
                                    folder_number + " " +
                                    "where a.type_oper = 1 " +
                                    "order by 4 desc, v.value_razdel, a.prioritet desc, a.oper";
                        } else {
                            where = "4.3";
                            // Without folders the third column is null, and enabled_folder is
                            // false so that column is never read.
                            query = "select a.oper, nom, null from StaticNames a where a.type_oper = 1 order by prioritet desc, oper";
                            enabled_folder = false;
                        }
                        break;
                    }
                }
                where = "5";
                Cursor cursor = null;
                // For modes other than 0 and 1 the query stays empty and no cursor is opened.
                if ((mode != 0) && (mode != 1)) {
                    // Заносим названия полей
                    where = "10";
                    String[] columns = resources.getStringArray(R.array.columns_csv);
                    where = "11";
                    // In other modes the rows are the CSV column names, and nom is the column
                    // index, so selectedIds holds indices here.
                    for (int i = 0; i < columns.length; i++) {
                        Chapter newChapter = new Chapter();
                        newChapter.setNom(i);
                        newChapter.setName(columns[i]);
                        where = "12";
                        // A column is checked when its index appears in selectedIds.
                        if(AppUtils.containsListItem(selectedIds, "" + i)) {
                            newChapter.setChecked(true);
                        }
                        where = "13";
                        values.add(newChapter);
                    }
                } else {
                    // Column 0 is the display name, column 1 the nom and column 2 the folder or
                    // section name.
                    cursor = sqlBase.rawQuery(query, null);
                    where = "5.1";
                    if (cursor.moveToFirst()) {
                        // folderName2 holds the name of the last header created, so a header is
                        // added once per run of rows with the same folder.
                        String folderName2 = "***";
                        // folder_id is the index in values of the current header; -1 sends rows to
                        // the top level.
                        int folder_id = -1;
                        do {
                            where = "6";
                            String key = cursor.getString(0);
                            // Column 1 is the record's nom, stored as nom. selectedIds holds
                            // these numbers, not list positions, so a row stays checked however
                            // the list is sorted.
                            int depth = cursor.getInt(1);
                            if (enabled_folder) {
                                where = "6.1";
                                String val_razdel = cursor.getString(2);
                                // A null or empty folder name becomes the no-folder string, which
                                // the next step treats as "no folder".
                                if (!AppUtils.isNotNullOrEmpty(val_razdel)) {
                                    val_razdel = resources.getString(R.string.StrFolder_null);
                                }
                                where = "6.2";
                                // A header is created only when the name differs from the last
                                // header and is not the no-folder string. Rows with folders A, A,
                                // none, B give header A with two children, one top-level item and
                                // header B with one child.
                                if (AppUtils.isNotNullOrEmpty(val_razdel) && (!val_razdel.equals(folderName2))
                                    && (!val_razdel.equals(resources.getString(R.string.StrFolder_null)))) {
                                    folderName2 = val_razdel;
                                    Chapter newChapter = new Chapter();
                                    // A folder header gets nom 1 as a placeholder, not an id.
                                    // The folder flag is what the click and collect handlers use
                                    // to recognise headers.
                                    newChapter.setNom(1);
                                    newChapter.setName(val_razdel);
                                    newChapter.setFolder(true);
                                    where = "6.3";
                                    values.add(newChapter);
                                    folder_id = values.size() - 1;
                                } else {
                                    // A row with no folder resets folder_id so it goes to the top
                                    // level. A row with the current header's name keeps folder_id
                                    // and joins that header.
                                    if (val_razdel.equals(resources.getString(R.string.StrFolder_null))) {
                                        folder_id = -1;
                                    }
                                }
                            } else {
                                // With grouping off, every row goes to the top level.
                                folder_id = -1;
                            }
                            // Наполняем родителя значениями
                            where = "7";
                            Chapter newChild = new Chapter();
                            newChild.setNom(depth);
                            newChild.setName(key);
                            where = "7.1";
                            // Отмечаем как checked раздел выбранный ранее
                            if(AppUtils.containsListItem(selectedIds, "" + depth)) {
                                newChild.setChecked(true);
                                // Records that at least one row is checked, which triggers the
                                // expansion step below.
                                have_selected = true;
                            }
                            where = "7.2";
                            // Children live only in their header's child list, not in values,
                            // until the folder is opened.
                            if (folder_id >= 0) {
                                newChild.setInFolder(true);
                                values.get(folder_id).addChild(newChild);
                            } else {
                                newChild.setInFolder(false);
                                values.add(newChild);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                where = "8";
                // A folder that holds at least one checked child is marked open, and its
                // children are inserted right after it, so the list opens with those folders
                // expanded. have_selected is set only in the query branch, so the column list of
                // other modes is never reworked here.
                if (have_selected) {
                    where = "8.1";
                    // A new flat list is built so that each open folder's children follow their
                    // header.
                    List<Chapter> tempList = new ArrayList<>();
                    for (int i = 0; i < values.size(); i++) {
                        Chapter chapter = values.get(i);
                        // Добавляем родитель
                        tempList.add(chapter);
                        List<Chapter> children = chapter.getChildren();
                        // Если в списке отмеченных элементов находится элемент из этого списка,
                        // то раскрываем данный список
                        where = "8.2";
                        for (int j = 0; j < children.size(); j++) {
                            if (children.get(j).isChecked()) {
                                where = "8.3";
                                // The last item added is the current parent, so this marks that
                                // folder open.
                                tempList.get(tempList.size() - 1).setOpen(true);
                                tempList.addAll(tempList.size(), children);
                                // break keeps a folder's children from being appended again for
                                // each further checked child.
                                break;
                            }
                        }
                    }
                    where = "8.4";
                    values = tempList;
                }
                where = "20";
                // Only modes 0 and 1 open a cursor; in the column mode it stays null.
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
        // If an exception occurs, the error is reported and whatever was built up to that point is
        // returned.
        return values;
    }

    /**
     * Процедура инициализации значений
     */
    private void initViews() {
        String info = prefix + strings.decodeEntry(269);
        String where = "";
        try {
            where = "1";
            // Extra keys come from the strings helper. The same mode key labels the mode in the
            // result intent.
            String valMode = strings.decodeEntry(9);
            String valIds = strings.decodeEntry(28);

            // Получаем переданные параметры
            where = "2";
            // Without extras, mode stays 0 and selectedIds stays empty.
            Bundle extras = activity.getIntent().getExtras();
            if(extras != null)
            {
                mode = extras.getInt(valMode);
                selectedIds = extras.getString(valIds);
            }

            // Определение компонентов
            where = "3";
            TextView tvHeader = rootView.findViewById(R.id.many_list_title);
            Button btSave = rootView.findViewById(R.id.value_save);

            progressBar = rootView.findViewById(R.id.progress_list); // ProgressBar
            recyclerView = rootView.findViewById(R.id.recycler_list);
            selectedText = rootView.findViewById(R.id.many_list_text);
            allCheckBox = rootView.findViewById(R.id.many_all_value_enabled);

            // Определяем заголовок и объект выбора
            where = "4";
            String header_text = "";
            // Titles are set only for modes 0 to 2; any other mode keeps the layout's title.
            switch (mode) {
                case 0: {
                    header_text = resources.getString(R.string.many_handbook_title);
                    tvHeader.setText(header_text);
                    break;
                }
                case 1: {
                    header_text = resources.getString(R.string.many_oper_title);
                    tvHeader.setText(header_text);
                    break;
                }
                case 2: {
                    header_text = resources.getString(R.string.many_column_title);
                    tvHeader.setText(header_text);
                    break;
                }
            }

            // Назначаем объекты
            where = "5";
            // Both views are dispatched by id in onClick.
            btSave.setOnClickListener(this);
            allCheckBox.setOnClickListener(this);

        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура сбора выбранных пользователем записей
     */
    private void collectSelection() {
        String info = prefix + strings.decodeEntry(97);
        String where = "";
        try {
            // The selection is rebuilt from scratch from the flat list each time.
            selectedIds = "";
            where = "2";
            for(int i = 0; i < values.size(); i++) {
                Chapter mainNode = values.get(i);
                where = "2.1";
                // Folder headers carry a placeholder nom and are skipped.
                if(!mainNode.isFolder()) {
                    where = "2.2";
                    if(mainNode.isChecked()) {
                        if(AppUtils.isNotNullOrEmpty(selectedIds)) {
                            selectedIds += ",";
                        }
                        // Checked items with noms 5 and 12 give "5,12".
                        selectedIds += mainNode.getNom();
                    }
                }
            }
            where = "3";
            updateCountText();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item, int position) {

    }

    @Override
    public void onPositionSelected(int position) {
        String info = prefix + strings.decodeEntry(281);
        String where = "";
        try {
            where = "1";
            // Takes the adapter's current items so that collecting and select-all work on what the
            // adapter shows.
            values = adapter.getItems();
            where = "2";
            collectSelection();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура обработки нажатий
     * @param view - вид вызываемого объекта
     */
    @Override
    public void onClick(View view) {
        String info = prefix + strings.decodeEntry(15);
        String where = "";
        try {
            where = "1";
            // Key for the selected ids in the result intent.
            String valSelected = strings.decodeEntry(283);
            String valMode = strings.decodeEntry(9);
            // Дополнительные данные
            where = "1.1";
            Intent intent;
            // В зависимости от типа вызванного объекта реагируем н событие
            where = "2";
            switch (view.getId()) {
                case R.id.many_all_value_enabled: {
                    where = "4";
                    // The selection is rebuilt here: it lists every id when checking and stays
                    // empty when unchecking.
                    selectedIds = "";
                    where = "4.1";
                    // Определяем признак для элементов
                    boolean _enabled = allCheckBox.isChecked();
                    // И заполняем новый список
                    List<Chapter> tempList = new ArrayList<>();
                    where = "4.2";
                    for(int i = 0; i < values.size(); i++) {
                        Chapter mainNode = values.get(i);

                        List<Chapter> children = mainNode.getChildren();
                        // A header's open state follows the box, and all its children get the same
                        // checked state. Its children are appended after it only when checking, so
                        // unchecking collapses every folder.
                        if(mainNode.isFolder()) {
                            mainNode.setOpen(_enabled);
                            tempList.add(mainNode);
                            where = "4.3";
                            for(int j = 0; j < children.size(); j++) {
                                where = "4.4";
                                children.get(j).setChecked(_enabled);
                                if(_enabled) {
                                    if (AppUtils.isNotNullOrEmpty(selectedIds)) {
                                        selectedIds += ",";
                                    }
                                    selectedIds += children.get(j).getNom();
                                }
                            }
                            where = "4.5";
                            if(_enabled)
                                tempList.addAll(tempList.size(), children);
                        } else {
                            // Items inside folders are skipped here because the folder branch
                            // above already handled them.
                            if(!mainNode.isInFolder()) {
                                where = "4.6";
                                mainNode.setChecked(_enabled);
                                where = "4.7";
                                if(_enabled) {
                                    if (AppUtils.isNotNullOrEmpty(selectedIds)) {
                                        selectedIds += ",";
                                    }
                                    // With header A holding children 3 and 4 and a top-level item
                                    // 9, checking gives the list A, 3, 4, 9 and "3,4,9".
                                    selectedIds += mainNode.getNom();
                                }
                                where = "4.8";
                                tempList.add(mainNode);
                            }
                        }
                    }
                    where = "5";
                    values = tempList;
                    where = "6";
                    // A new adapter is built over the rewritten list, and the count text is
                    // refreshed.
                    showList(values);
                    break;
                }
                case R.id.value_save: {
                    where = "3.1";
                    // Готовим запуск вызывающей формы
                    intent = new Intent();
                    // Добавляем новые данные
                    where = "3.2";
                    // Returns the selection together with the mode, so the caller can tell which
                    // list it came from.
                    intent.putExtra(valSelected, selectedIds);
                    intent.putExtra(valMode, mode);
                    // И устанавливаем результат (с добавленными данными)
                    activity.setResult(Activity.RESULT_OK, intent);
                    // Закрываем активити
                    where = "3.3";
                    // Closes the host activity, which delivers the result set just above.
                    activity.finish();
                    break;
                }
            }
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура создания представления
     * @param inflater - класс инифлейтера
     * @param container - контейнер для отображения
     * @param savedInstanceState - состояние
     * @return - возвращаем готовое представление
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Получаем представление
        rootView = inflater.inflate(R.layout.fragment_select_many_values, null);
        // Получаем контекст вызванного процесса
        context = rootView.getContext();
        // Получаем активити
        activity = (Activity) context;

        // Предопределения
        String where = "";
        try {
            where = "1";
            // Set again because onDestroyView clears it and the view can be created again.
            active = true;

            // Вспомогательные процедуры
            strings = new AppSignatureHelper(context);
            // Helpers must exist before initViews, which uses them for keys, strings and error
            // reports.
            logger = new AutoStaticData(context);
            resources = getResources();

            where = "2";
            // Read before initViews so that its error labels carry the prefix.
            prefix = strings.decodeEntry(354);
            // Инициализация значений формы
            where = "3";
            // Reads the intent extras and binds the views that the load task and click handler
            // use.
            initViews();

        } catch (Exception e) {
            // A fixed label is used because prefix may not be set when the failure happens.
            logger.reportError("231", where, e);
        }
        return rootView;
    }

    /**
     * Процедура вызываемая перед показом представления
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Процедура вызываемая после уничтожения представления
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets a LoadTask that is still running finish without touching the destroyed views.
        active = false;
    }

    /**
     * Процедура вызываемая во время отработки активити
     */
    @Override
    public void onResume() {
        String info = prefix + strings.decodeEntry(153);
        String where = "";
        try {
            where = "1";
            super.onResume();
            where = "2";
            // Loading on every resume re-checks rows from the current selectedIds.
            loadValues();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    /**
     * Процедура вызываемая перед выводом активити
     */
    @Override
    public void onStart() {
        String info = prefix + strings.decodeEntry(217);
        String where = "";
        try {
            where = "1";
            super.onStart();
        } catch (Exception e) {
            logger.reportError(info, where, e);
        }
    }

    //---------------------------------------------------
    // Задача загрузки списка данных
    //---------------------------------------------------

    private class LoadTask extends AsyncTask<Void, Void, List<Chapter>> {

        @Override
        protected List<Chapter> doInBackground(Void... params) {
            // Runs off the UI thread; the built list is handed to onPostExecute on the UI thread.
            return buildValues();
        }

        @Override
        protected void onPostExecute(List<Chapter> result) {
            super.onPostExecute(result);
            // Results that arrive after the view is destroyed are dropped.
            if (active) {
                // values is stored before binding, so the select-all handler and collectSelection
                // work on the loaded list.
                values = result;
                showList(result);
                // Когда данные заполнены можно
                // убрать индикатор загрузки
                progressBar.setVisibility(View.GONE);
                // The list is shown again after its adapter is set, replacing the progress
                // indicator.
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Перед выполнением задачи
            // показываем индикатор загрузки
            progressBar.setVisibility(View.VISIBLE);
            // The list stays hidden while loading, so stale rows can't be clicked.
            recyclerView.setVisibility(View.GONE);
        }
    }
}
