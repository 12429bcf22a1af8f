/*
 * Shows the category records from the shared SQLite database as a RecyclerView list that can be
 * filtered by text, grouped under folder headers and reordered by dragging. onResume, the folder
 * checkbox, the update button and filter edits each start a LoadTask. Its background buildItems
 * runs one of two SQL queries and turns the rows into MenuItem2 entries, then showList installs a
 * fresh ItemAdapter and drag helper on the UI thread. When a drag ends, onAction writes descending
 * prioritet values, and in folder mode folder links, back to StaticNames. Add, edit, delete and
 * sort open other activities, and onActivityResult keeps the stored addition count in line with
 * the snapshot taken when the view was created.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.ItemAdapter;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.MenuItem2;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * The fragment is its own listener for clicks, adapter menu actions, holder binding, drag
 * completion (onAction) and addition-limit answers (onItemMoved), so every callback works on the
 * same fields below. Each method records a step label in nameStep and passes it to
 * prefs.reportError when it catches an exception.
 */
public class CategoryListFragment extends Fragment implements View.OnClickListener, ActionListener, MenuActionListener, HolderListener, MoveListener {

    // Base
    private Context context;
    /**
     * prefs, strings and resources are created in onCreateView, so every other method relies on
     * the view having been created first.
     */
    private AutoStaticData prefs;
    private Resources resources;
    private AppSignatureHelper strings;
    private String logPrefix = "";

    // Interface
    private View rootView;
    private ProgressBar progressBar;
    private RecyclerView historyList;
    private CheckBox folderCheckBox;
    private ItemTouchHelper touchHelper;

    // Variables
    private boolean active = true;
    /**
     * Used both as the help index for isHelpShown and as the position in the new_funcs string
     * array, so that array needs at least 32 entries when the help item is shown.
     */
    private int newFuncIndex = 31;

    ItemAdapter adapter;
    /**
     * Stored addition count read when the view is created; onActivityResult tops the counter back
     * up to this value unless an add or edit result has just used one.
     */
    private int savedAdditionCount;

    /**
     * Entry chosen in onMenuAction; onActivityResult removes it from the adapter when the delete
     * confirmation (request 10002) returns OK.
     */
    MenuItem2 selectedItem;
    /**
     * Replaced by buildItems on every load and re-read from the adapter in onMenuAction and
     * onAction, so after a drag it reflects the adapter's current order.
     */
    private List<MenuItem2> items = new ArrayList<>();

    // Filter
    private EditText filterEdit;
    /**
     * A non-empty filter switches buildItems to the flat query, drops folder headers and marks
     * every entry as not draggable.
     */
    private String filterText = "";
    /**
     * Titles whose entries get deletable flag 0; onCreateView fills it with one fixed title
     * repeated count_not_del times.
     */
    private List<String> notDeletable;
    /**
     * True from LoadTask.onPreExecute until onPostExecute has shown the result; while it is set,
     * filter edits do not start another load.
     */
    private boolean loading = false;

    /**
     * Limit helper that addCategory asks before opening the editor; it is registered as a listener
     * there when the limit is reached and unregistered in onDestroyView.
     */
    private AdditionLimits additionCounter;
    /**
     * onPreExecute and onPostExecute run on the UI thread around the background buildItems call,
     * so the progress bar, list visibility and adapter are only changed on the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<MenuItem2>> {
        @Override
        protected List<MenuItem2> doInBackground(Void... params) {
            // Runs on a worker thread and reads filterText and the folder checkbox state as they
            // are at that moment.
            return buildItems();
        }

        @Override
        protected void onPostExecute(List<MenuItem2> items) {
            super.onPostExecute(items);
            // active turns false in onDestroyView, so a load that finishes after the view is gone
            // leaves its widgets alone.
            if (active) {
                showList(items); // передвем готовый список
                progressBar.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
                loading = false;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar replaces the list until the new adapter has been installed.
            progressBar.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            loading = true;
        }
    }
    @Override
    public void onClick(View v) {
        String codeProc = logPrefix+strings.decodeEntry(15);
        String nameStep = "1";
        try {
            // Both the folder checkbox and the update button end in loadData; the checkbox first
            // stores its new state.
            switch (v.getId()) {
                case R.id.card_categ_folder_enabled:
                    nameStep = "4.1";
                    // Включено ли использование папок?
                    int enabledFolder = AppUtils.toInt(folderCheckBox.isChecked());
                    // Stored as a number through AppUtils.toInt; onCreateView reads it back and
                    // treats any value above 0 as checked.
                    prefs.saveSettingNumber("enabled_folder", enabledFolder);
                    // Определяем код вкладки
                    nameStep = "5";
                    // main_tabs_json must hold an object with a setting_tabs array; if parsing
                    // throws, the exception is reported and the reload below is skipped as well.
                    String tabsJSON = prefs.getSettingText("main_tabs_json");
                    JSONObject jObject = new JSONObject(tabsJSON);
                    JSONArray jArray = jObject.getJSONArray("setting_tabs");
                    for (int u = 0; u < jArray.length(); u++) {
                        nameStep = "5.1";
                        JSONObject tabObject = jArray.getJSONObject(u);
                        int tabId = 0;
                        nameStep = "5.2";
                        tabId = (tabObject.getInt("tab_title_id"));
                        nameStep = "5.3";
                        // Only the first tab whose tab_title_id is 5 is examined; the break leaves
                        // any later tabs untouched.
                        if (tabId == 5) {
                            nameStep = "5.4";
                            Boolean tabParamSavedEnabled = false;
                            // tab_folder_enabled is written only when that tab already carries
                            // tab_param_saved_enabled.
                            if (tabObject.has("tab_param_saved_enabled")) {
                                nameStep = "5.5";
                                // Если настройка существует то записываем новые данные
                                tabObject.put("tab_folder_enabled", folderCheckBox.isChecked());
                            }
                            break;
                        }
                    }
                    // Сохраняем результат
                    nameStep = "5.6";
                    // The JSON is saved back even when no tab matched, in which case it is
                    // unchanged.
                    prefs.saveSetting("main_tabs_json", jObject.toString());

                    nameStep = "6.1";
                    // Reloading makes buildItems pick the folder or flat query from the new
                    // checkbox state.
                    loadData();
                    break;
                case R.id.card_button_update:
                    nameStep = "4.1";
                    loadData();
                    break;
            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    private void loadData()
    {
        String codeProc = logPrefix+strings.decodeEntry(246);
        String nameStep = "1";
        try
        {
            nameStep = "2";
            // Each call starts a new LoadTask; only the filter watcher checks loading first, the
            // button, checkbox and onResume start one regardless.
            new LoadTask().execute();
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Показываем меню
        setHasOptionsMenu(true);
    }
    @Override
    public void onResume() {
        String codeProc = logPrefix+strings.decodeEntry(153);
        String nameStep = "1";
        try
        {
            super.onResume();
            // Перечитываем настройки
            prefs.reloadSettings();
            nameStep = "2";
            // Обновление
            loadData();
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops LoadTask.onPostExecute and buildItems from using views that are being destroyed.
        active = false;
        // Releases the listener registration that addCategory makes when the addition limit is
        // reached.
        additionCounter.unregister();
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Основной View
        rootView = inflater.inflate(R.layout.fragment_main_data, null);
        // Контекст
        context = rootView.getContext();
        String nameStep = "1";
        try
        {
            // Фрагмент активен
            active = true;
            // Вспомогательные классы для работы с настройками
            strings = new AppSignatureHelper(context);
            prefs = new AutoStaticData(context);
            resources = this.getResources();
            // Информация для логов
            nameStep = "2";
            logPrefix = strings.decodeEntry(298);
            // Включен ли режим папок
            nameStep = "2.1";
            // Read once to set the checkbox; afterwards the checkbox state, not the setting,
            // decides which query buildItems runs.
            int enabledFolder = prefs.getSettingNumber("enabled_folder");
            // Получаем ссылки на графические элементы
            nameStep = "3";
            progressBar = rootView.findViewById(R.id.progress_history);
            historyList = rootView.findViewById(R.id.recycler_history);
            LinearLayout block = rootView.findViewById(R.id.block_for_additional);
            // Чекбокс для реализации папок
            nameStep = "4.2";
            View childItemView = inflater.inflate(R.layout.item_card_add_categ_group_folder, null);
            nameStep = "4.3";
            folderCheckBox = (CheckBox) childItemView.findViewById(R.id.card_categ_folder_enabled);
            nameStep = "4.4";
            if (enabledFolder > 0)
            {
                folderCheckBox.setChecked(true);
            }
            else
            {
                folderCheckBox.setChecked(false);
            }
            nameStep = "4.5";
            // The same listener is set again at step 10 below; either way clicks reach onClick.
            folderCheckBox.setOnClickListener(this);
            nameStep = "4.6";
            // The checkbox card and the filter card are inflated on their own and appended to
            // block_for_additional.
            block.addView(childItemView);
            // Блок фильтрации данных
            nameStep = "5";
            View childItemView2 = inflater.inflate(R.layout.item_card_filter_data, null);
            block.addView(childItemView2);
            // Looked up through rootView, which only finds the field because the filter card was
            // added to block on the line above.
            filterEdit = rootView.findViewById(R.id.edit_filter);
            AppCompatButton updateButton = rootView.findViewById(R.id.card_button_update);
            nameStep = "6";
            // Only afterTextChanged does work; the other two TextWatcher callbacks are required by
            // the interface and left empty.
            filterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    String codeProc = logPrefix+strings.decodeEntry(187);
                    String nameStep = "1";
                    try
                    {
                        // The previous filter is kept so an edit that leaves the text equal does
                        // not reload.
                        String prevFilter = filterText+"";
                        filterText = filterEdit.getText().toString();
                        nameStep = "2";
                        // Только если мы можем загрузить данные
                        if (!loading)
                        {
                            // While a load runs, filterText still takes the new value but no
                            // reload starts; a later load, such as one from the update button,
                            // picks it up.
                            if (!prevFilter.equals(filterText)) {
                                loadData();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        prefs.reportError(codeProc, nameStep, e);
                    }
                }
            });
            // Размер непотопляемого списка
            nameStep = "7";
            // A count of 0 or less leaves notDeletable empty, so every entry stays deletable.
            int countNotDelete = resources.getInteger(R.integer.count_not_del);
            notDeletable = new ArrayList<>();
            for (int u=1; u<=countNotDelete; u++)
            {
                nameStep = "7.2";
                notDeletable.add("Заправка");
            }
            // Лимиты добавлений
            nameStep = "8";
            // Needs prefs, so it is built only after AutoStaticData exists.
            additionCounter = new AdditionLimits(context, prefs);
            // Snapshot of the stored additions that onActivityResult restores after screens that
            // did not use one.
            savedAdditionCount = additionCounter.getStoredAddition("addition_categ");
            // Слушатели Чекбоксов
            nameStep = "10";
            folderCheckBox.setOnClickListener(this);
            // Слушатель на кнопку подтверждения фильтрации данных
            updateButton.setOnClickListener(this);

        }
        catch (Exception e)
        {
            // A literal code is used here, since strings and logPrefix may not exist yet when the
            // failure happens.
            prefs.reportError("301", nameStep, e);
        }
        //Возвращаем сборку представлений
        return rootView;
    }
    @Override
    public void onStart() {
        String codeProc = logPrefix+strings.decodeEntry(217);
        String nameStep = "1";
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }

    // Формирование списка
    private List<MenuItem2> buildItems() {
        String codeProc = logPrefix+strings.decodeEntry(65);
        // Подготавливаем список
        items = new ArrayList<>();
        // Проверяем общее состояние
        String nameStep = "1";
        try {
            // When the view is gone, an empty list is returned without querying.
            if (active) {
                // Если помощь существует то добавляем новый функционал
                nameStep = "1.3";
                // When help 31 is shown, a view-type-1 entry with that help index and its
                // new_funcs text goes first, before any records.
                if (prefs.isHelpShown(newFuncIndex))
                {
                    nameStep = "1.4";
                    String []newFuncNames = getResources().getStringArray(R.array.new_funcs);
                    nameStep = "1.5";
                    MenuItem2 item = new MenuItem2();
                    item.setViewType(1);
                    item.setHelpIndex(newFuncIndex);
                    item.setHelpText(newFuncNames[newFuncIndex]);
                    items.add(item);
                }
                // Подготовка для заполнения списка
                nameStep = "2";
                // Label pieces fetched once before the loop: categSuffix starts every cost line
                // and the two hint suffixes end the second and third kinds of line.
                String categSuffix = resources.getString(R.string.SpisCateg_suf)+" ";
                String mesNameSuffix = " " + resources.getString(R.string.StrZamenaMes_hint);
                String mchNameSuffix = " " + resources.getString(R.string.StrZamenaMch_hint);
                String nullAttr = resources.getString(R.string.list_value_null_attr);
                nameStep = "2";
                // Shared database from AutoStaticApp; only the cursor is closed here, never the
                // database.
                SQLiteDatabase db = (AutoStaticApp.getInstance()).getDatabase();

                // Текущая машина и настройки
                int autoNnom = 0;
                nameStep = "3";
                // autoNnom is concatenated into the joins, so columns 2, 4 and 6 only come from
                // StaticOperSet rows with this auto_nom.
                autoNnom = prefs.getSettingValue("Машина");
                String rasstoyanie = " " + prefs.getSettingText("Расстояние");
                // Any positive enabled_moto value allows the third cost line in the loop below.
                int isTransport = prefs.getSettingNumber("enabled_moto");
                // Узнаем код раздела затрат
                int razdelNom = prefs.getOrInsertRazdel(resources.getString(R.string.handbook_folder), "");

                // SQL команда
                String command = "";
                // Folder mode needs the checkbox on and an empty filter. The same test is repeated
                // per row, so columns 7 and 8, returned only by the first query, are read only
                // when it ran. Both queries return the same first seven columns in the same order,
                // so the shared loop reads indexes 0 to 6 unchanged.
                nameStep = "4";

                // Проверяем необходимость формировать список с учетом папок
                if (folderCheckBox.isChecked() && !AppUtils.isNotNullOrEmpty(filterText))
                {
                    // SQL команда
                    command = "select" +
                            " n.oper, n.nom, z.value_number, n.color_oper, m.value_number, " +
                            " os2.value_number, mch.value_number, " +
                            " v.nom, v.value_razdel, ifnull(v.prioritet, 0), n.prioritet, ifnull(v.value_razdel, 'яяяяя'), n.oper " +
                            ", n._id , os._id , v._id , os2._id , z._id , m._id , mch._id " +
                            "from StaticNames n " +
                            "left outer join StaticOperSet os on n.nom = os.oper_nom and os.type_oper = 3" +
                            " left outer join StaticValues v on v.nom = os.value_number and v.razdel_nom = " + razdelNom +
                            " left outer join StaticOperSet os2 on n.nom = os2.oper_nom and os2.type_oper = 1" +
                            " left outer join StaticOperSet z on n.nom = z.oper_nom and z.type_oper = 4 and z.auto_nom = " + autoNnom +
                            " left outer join StaticOperSet m on n.nom = m.oper_nom and m.type_oper = 5 and m.auto_nom = " + autoNnom +
                            " left outer join StaticOperSet mch on n.nom = mch.oper_nom and mch.type_oper = 6 and mch.auto_nom = " + autoNnom +
                            " where n.type_oper = 1" +
                            " order by 10 desc, 12, 11 desc, 13 ";

                }
                else
                {
                    // Flat list: no folder columns, ordered by record prioritet descending and
                    // then by name, the values onAction writes after a drag.
                    command = "select" +
                            " n.oper, n.nom, z.value_number, n.color_oper, m.value_number, " +
                            " os.value_number, mch.value_number " +
                            " from StaticNames n" +
                            " left outer join StaticOperSet z on n.nom = z.oper_nom and z.type_oper = 4 and z.auto_nom = " + autoNnom +
                            " left outer join StaticOperSet m on n.nom = m.oper_nom and m.type_oper = 5 and m.auto_nom = " + autoNnom +
                            " left outer join StaticOperSet mch on n.nom = mch.oper_nom and mch.type_oper = 6 and mch.auto_nom = " + autoNnom +
                            " left outer join StaticOperSet os on n.nom = os.oper_nom and os.type_oper = 1" +
                            " where n.type_oper = 1" +
                            " order by n.prioritet desc, n.oper";
                }

                nameStep = "5";
                // With folders, rows are sorted by folder prioritet (0 when unlinked) descending,
                // then folder name (a fixed text when null), then record prioritet descending and
                // name, so each folder's rows are contiguous; the loop relies on that, since it
                // opens a new header whenever the folder name changes.
                Cursor myCursor = db.rawQuery(command, null);

                // Если записи найдены
                nameStep = "6";
                // An empty result yields a single blank MenuItem2 instead of an empty list.
                if (myCursor.moveToFirst())
                {
                    int operIndex = -1;
                    // Starts as "***" so the first row whose folder name differs from it opens a
                    // header.
                    String lastFolderText = "***";
                    int prevOperIndex = -1;
                    // itemId numbers the children of the current folder from 0 and is reset with
                    // each new header.
                    int itemId = 0;

                    do {
                        nameStep = "7";
                        // Параметры записи
                        String operName = myCursor.getString(0);
                        int operNom = myCursor.getInt(1);
                        String operColor = myCursor.getString(3);
                        // Column 5 is handed to setIncome unchanged.
                        int folderOrder = myCursor.getInt(5);
                        String operCosts = "";
                        nameStep = "8.1";
                        // Worked case: column 2 = 500, column 4 = 0 and column 6 > 0 with
                        // enabled_moto set give two lines, the column 2 sum plus the distance
                        // setting, then a newline and a zero sum with the StrZamenaMch_hint
                        // suffix; all three at 0 give nullAttr.
                        if (myCursor.getInt(2) > 0)
                            operCosts = categSuffix + prefs.formatSum(myCursor.getString(2)) + rasstoyanie;
                        // Если МЕС расходники в расчете отслеживаются
                        nameStep = "8.2";

                        // Each later line is preceded by a newline only when an earlier line
                        // already exists.
                        if (myCursor.getInt(4) > 0)
                        {
                            if (AppUtils.isNotNullOrEmpty(operCosts))
                                operCosts += "\n";
                            operCosts += categSuffix + prefs.formatSum(myCursor.getString(4)) + mesNameSuffix;
                        }
                        // Если транспорт задействован то выводим соответствующую строку
                        nameStep = "8.3";
                        if (isTransport > 0)
                        {
                            // Затраты на МЧ используются для расчета
                            nameStep = "8.4";
                            if (myCursor.getInt(6) > 0)
                            {
                                // Выводим строку замены МЧ расходника с нулевой суммой
                                if (AppUtils.isNotNullOrEmpty(operCosts))
                                    operCosts += "\n";
                                // This line always shows a formatted zero; column 6 only decides
                                // whether it appears.
                                operCosts += categSuffix + prefs.formatSum(String.valueOf(0)) + mchNameSuffix;
                            }
                        }
                        // Если операция не имеет расчетов то пишем так
                        nameStep = "8.5";
                        if (!AppUtils.isNotNullOrEmpty(operCosts))
                            operCosts = nullAttr;
                        // Определяем индекс головного элемента папки
                        int folderNom = 0;
                        String folderName = "";
                        // Проверяем необходимость формировать список с учетом папок
                        nameStep = "8.6";
                        // Same folder-mode test as the query choice; when it fails, operIndex is
                        // -1 and every row goes to the top level.
                        if (folderCheckBox.isChecked() && !AppUtils.isNotNullOrEmpty(filterText))
                        {
                            // Папка связанная с записью
                            folderNom = myCursor.getInt(7);
                            folderName = myCursor.getString(8);
                            nameStep = "8.7";
                            // Если запись не прикреплена к папке то заполняем поля для вывода индикатора
                            if (!AppUtils.isNotNullOrEmpty(folderName))
                            {
                                // Формируем надпись с отсутствием папки
                                folderName = resources.getString(R.string.StrFolder_null);
                                // Rows without a folder get the StrFolder_null title and nom -100;
                                // onAction treats -100 as no folder and saves 0 for such children.
                                folderNom = -100;
                            }
                            // Если такая группа анализируется впервые то создаем отдельную запись в списке
                            nameStep = "8.8";
                            // A header is created only when the folder name differs from the
                            // previous row's; its nom is column 7, or -100 for unlinked rows.
                            if (AppUtils.isNotNullOrEmpty(folderName) && !folderName.equals(lastFolderText))
                            {
                                MenuItem2 item = new MenuItem2();
                                item.setNom(folderNom);
                                item.setTitle(folderName);
                                item.setFolder(true);
                                // Добавляем запись
                                nameStep = "8.9";
                                items.add(item);
                                // Индекс элемента
                                operIndex = items.size()-1;
                                // Для всех папок кроме первой сохраняем позицию
                                if (prevOperIndex >= 0)
                                {
                                    // Every header except the first gets setFolderPosition with
                                    // its own index in items.
                                    items.get(operIndex).setFolderPosition(operIndex);
                                }
                                // Перезаписываем переменные
                                lastFolderText = folderName;
                                // Later rows of the same folder skip this block and attach to the
                                // header at operIndex.
                                prevOperIndex = operIndex;
                                // Сбрасываем счетчик элементов
                                itemId = 0;
                            }
                        }
                        else
                        {
                            // Outside folder mode rows are never nested.
                            operIndex = -1;
                        }
                        // Проверяем возможность удаления записи
                        int notDeleteIndicator = 1;
                        nameStep = "9";
                        // An entry whose title equals any notDeletable title gets flag 0, all
                        // others keep 1; a null or empty title never matches.
                        for (int i = 0; i < notDeletable.size(); i++) {
                            if (AppUtils.isNotNullOrEmpty(operName) && operName.equals(notDeletable.get(i))) {
                                notDeleteIndicator = 0;
                                break;
                            }
                        }
                        // Проверяем фильтр для вывода данных
                        nameStep = "12";
                        // Case-insensitive substring match: filter "oil" keeps a title "Engine
                        // Oil"; an empty filter keeps every row.
                        if (!AppUtils.isNotNullOrEmpty(filterText) || (AppUtils.isNotNullOrEmpty(filterText) && operName.toLowerCase().contains(filterText.toLowerCase())))
                        {
                            // Добавляем в список
                            MenuItem2 item = new MenuItem2();
                            item.setTitle(operName);
                            item.setNom(operNom);
                            item.setIncome(folderOrder);
                            item.setColor(operColor);
                            item.setIntervalText(operCosts);
                            item.setDeletable(notDeleteIndicator);
                            // Filtered entries are marked not draggable.
                            item.setDraggable(!AppUtils.isNotNullOrEmpty(filterText));
                            // Если включены папки то складываем так, иначе так
                            nameStep = "13";
                            // Children keep their folder's nom in folderNom, which onAction
                            // compares with the header they end up under after a drag.
                            if (operIndex >= 0)
                            {
                                item.setChildIndex(itemId);
                                item.setFolderNom(folderNom);
                                itemId++;
                                // Добавляем в список
                                nameStep = "15";
                                // Children live in the header's child list, not in items, so in
                                // folder mode items holds only the help entry and headers.
                                items.get(operIndex).addChild(item);
                            }
                            else
                            {
                                // Добавляем запись
                                items.add(item);
                            }
                        }
                    } while (myCursor.moveToNext());

                } else {
                    // Если ни одной записи не найдено то добавляем заглушку
                    MenuItem2 item = new MenuItem2();
                    // The placeholder keeps the adapter from getting an empty list.
                    items.add(item);
                }
                // Закрываем курсор
                nameStep = "14";
                myCursor.close();
            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
        // Returns whatever was built so far even after a caught exception, so a failure mid-loop
        // shows a partial list.
        return items;
    }

    // Отображение списка
    private void showList(List<MenuItem2> items)
    {
        String codeProc = logPrefix+strings.decodeEntry(247);
        String nameStep = null;
        try
        {
            nameStep = "1";
            // Адаптер списка
            adapter = new ItemAdapter(items, prefs, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            // Установка параметров
            nameStep = "2";
            // The fragment fills all three listener slots, so adapter callbacks come back to its
            // own interface methods.
            adapter.setListeners(this, this, this);
            adapter.setShowAttrBlock(true);
            // Moving is enabled only while the folder checkbox is checked.
            adapter.setMoveEnabled(folderCheckBox.isChecked());

            nameStep = "3";
            ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
            // Each load builds a new adapter and helper, so the previous helper is detached first
            // to keep two helpers from tracking gestures on the same list.
            if (touchHelper != null)
                touchHelper.attachToRecyclerView(null);
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(historyList);

            nameStep = "4";
            // Добавляем адаптер к списку для заполнения
            historyList.setAdapter(adapter);
            // Устанавливаем менеджер компоновки
            nameStep = "5";
            // Layout manager and animator are also replaced on every load.
            historyList.setLayoutManager(layoutManager);
            // Анимация
            nameStep = "6";
            historyList.setItemAnimator(itemAnimator);
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String codeProc = logPrefix+strings.decodeEntry(7);
        String nameStep = "1";
        try
        {
            int id = item.getItemId();

            Intent intent;
            String keyName1 = strings.decodeEntry(52);
            String keyName6 = strings.decodeEntry(270);
            String keyName8 = strings.decodeEntry(69);
            String keyName9 = strings.decodeEntry(70);
            String keyName10 = strings.decodeEntry(9);
            String keyName15 = strings.decodeEntry(374);
            nameStep = "2";
            // Two menu ids are handled here; the method always returns the superclass result,
            // handled or not.
            if (id == R.id.menu_add_record)
            {
                addCategory();
            } else if (id == R.id.menu_sort_records) {

                nameStep = "3.1";
                // Until help 57 counts as shown, sort opens a confirmation dialog for request
                // 10014, whose OK result shows handbook_sorted_ok; once it is shown, galka_57 is
                // set to 1 and a popup opens instead.
                if (!prefs.isHelpShown(57))
                {
                    nameStep = "3.5";
                    intent = new Intent(context, ActivityDialogs.class);

                    nameStep = "3.6";
                    intent.putExtra(keyName6, 227);
                    intent.putExtra(keyName8, resources.getString(R.string.sorted_record_title));
                    intent.putExtra(keyName9, resources.getString(R.string.sorted_record_text));
                    intent.putExtra(keyName1, 2);
                    intent.putExtra(keyName15, resources.getString(R.string.question_button_sorted));
                    // The request code is also sent in the extras under keyName10, as the delete
                    // dialog does.
                    intent.putExtra(keyName10, 10014);

                    nameStep = "3.7";
                    startActivityForResult(intent, 10014);
                }
                else
                {
                    nameStep = "3.2";
                    prefs.saveSettingNumber("galka_57", 1);

                    nameStep = "3.3";
                    intent = new Intent(context, ActivityDialogs.class);
                    // Всплывающее окно
                    intent.putExtra(keyName6, 202);
                    intent.putExtra(keyName1, 57);
                    nameStep = "3.4";
                    startActivity(intent);
                }

            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
        return super.onOptionsItemSelected(item);
    }

    // Добавление категории
    private void addCategory()
    {
        String codeProc = logPrefix+strings.decodeEntry(63);
        String nameStep = "1";
        try
        {
            nameStep = "1";
            String keyName1 = strings.decodeEntry(52);
            String keyName6 = strings.decodeEntry(270);
            String keyName7 = strings.decodeEntry(68);
            String keyName12 = strings.decodeEntry(77);

            nameStep = "2";
            // While help 29 is shown, adding is replaced by a popup and galka_29 is set to 1; the
            // editor is reached only once isHelpShown(29) is false.
            if (prefs.isHelpShown(29))
            {
                nameStep = "3";
                prefs.saveSettingNumber("galka_29", 1);
                // Всплывающее окно
                nameStep = "4";
                Intent intent = new Intent(context, ActivityDialogs.class);
                intent.putExtra(keyName6, 202);
                intent.putExtra(keyName1, 29);
                nameStep = "5";
                startActivity(intent);
            }
            else
            {
                // Проверяем количество добавлений которое использовали или проверяем хранимую переменную
                nameStep = "6";
                // The editor opens if a stored addition is left or the type-1 limit still allows
                // one. Otherwise the offer is shown, and accepting it comes back through
                // onItemMoved.
                if (additionCounter.getStoredAddition("addition_categ") > 0 || additionCounter.canAddByType(1))
                {
                    Intent intent = new Intent(context, ActivityNoNavigation.class);
                    intent.putExtra(keyName6, 213);
                    // Passes -100 under keyName7, where editing from onMenuAction passes 2
                    // together with the record code.
                    intent.putExtra(keyName7, -100);
                    intent.putExtra(keyName12, 1);
                    nameStep = "7";
                    // Request 20014 is shared with editing; its OK result uses one stored addition
                    // in onActivityResult.
                    startActivityForResult(intent, 20014);
                }
                else
                {
                    // The counter answers through onItemMoved and stays registered until
                    // onDestroyView.
                    additionCounter.register(this);
                }
            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    // Обработка ответа лимитов добавлений
    @Override
    public void onItemMoved(int actionType, int result)
    {
        String codeProc = logPrefix+strings.decodeEntry(67);
        String nameStep = "1";
        try
        {
            // Only type 1 with result 1 counts as granted: one addition is stored and addCategory
            // runs again, now passing the stored-addition check; any other pair is ignored.
            if (actionType == 1 && result == 1)
            {
                additionCounter.addAddition("addition_categ", 1);
                addCategory();
            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    @Override
    public void onMenuAction(MenuItem item, int pos)
    {
        String codeProc = logPrefix+strings.decodeEntry(248);
        String nameStep = "1";
        try
        {
            // Получаем список
            nameStep = "1";
            // pos is an adapter position, so the list is re-read from the adapter before the
            // lookup.
            items = adapter.getItems();
            // Получаем выбранный пункт меню
            selectedItem = items.get(pos);
            // Получаем параметры из пункта меню
            String title = selectedItem.getTitle();
            int code = selectedItem.getNom();
            // The deletable flag, 0 or 1, is forwarded to the editor under keyName12.
            int type = selectedItem.getDeletable();
            // Формируем сообщение для пользоввателя
            nameStep = "1.2";
            String br1 = AppUtils.getTextColorOpenTag(context);
            String br2 = AppUtils.closeTextColorTag();
            nameStep = "2";
            // dialog_del_categ receives the color open tag, the close tag and the title as its
            // three format arguments.
            String mes = String.format(resources.getString(R.string.dialog_del_categ), br1, br2, title);
            // Название ключей в Intent
            nameStep = "3";
            String keyName8 = strings.decodeEntry(69);
            String keyName9 = strings.decodeEntry(70);
            String keyName10 = strings.decodeEntry(9);
            String keyName11 = strings.decodeEntry(71);
            String keyName12 = strings.decodeEntry(77);
            String keyName1 = strings.decodeEntry(52);
            String keyName7 = strings.decodeEntry(68);
            String keyName6 = strings.decodeEntry(270);
            // Переключатель
            nameStep = "4";
            switch (item.getItemId()) {

                case R.id.menu_list_value_edit:
                    nameStep = "4.2";
                    Intent intent = new Intent(context, ActivityNoNavigation.class);
                    intent.putExtra(keyName6, 213);
                    intent.putExtra(keyName7, 2);
                    intent.putExtra(keyName12, type);
                    intent.putExtra(keyName1, code);
                    nameStep = "4.3";
                    startActivityForResult(intent, 20014);
                    break;
                case R.id.menu_list_value_delete:
                    // Отображаем диалоговое окно пользоввателю для подтверждения
                    nameStep = "5";
                    Intent intent2 = new Intent(context, ActivityDialogs.class);
                    nameStep = "5.1";
                    intent2.putExtra(keyName6, 227);
                    intent2.putExtra(keyName8, resources.getString(R.string.ValRazdelDel_title));
                    intent2.putExtra(keyName9, mes);
                    // Only the record code goes to the dialog; the entry itself stays in
                    // selectedItem for removal after OK.
                    intent2.putExtra(keyName11, code);
                    intent2.putExtra(keyName10, 10002);
                    nameStep = "5.2";
                    startActivityForResult(intent2, 10002);
                    break;
            }
        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }

    }
    // Результаты вызываемых экранов
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String codeProc = logPrefix+strings.decodeEntry(22);
        String nameStep = "1";
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            nameStep = "2";
            String keyNameAnswer = strings.decodeEntry(283);
            String answer = "";
            boolean isDelete = false;
            nameStep = "3";
            // Without a data intent nothing is handled, even when resultCode is OK; only the
            // addition top-up at the end still runs.
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {

                    answer = extras.getString(keyNameAnswer);

                }
                // Если есть ответ
                if (resultCode == Activity.RESULT_OK) {
                    nameStep = "4";
                    // Both delete codes remove selectedItem from the adapter; no reload follows.
                    if (requestCode == 10002 || requestCode == 10006)
                    {
                        nameStep = "5.1";
                        prefs.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);
                        nameStep = "5.2";
                        adapter.removeValue(selectedItem);
                    }
                    if (requestCode == 20014)
                    {
                        nameStep = "6.1";
                        // A saved add or edit uses one stored addition and sets isDelete, which
                        // skips the top-up below.
                        additionCounter.addAddition("addition_categ",-1);
                        isDelete = true;
                        if (AppUtils.isNotNullOrEmpty(answer))
                            prefs.showSnackbar(rootView, answer, 1);
                    }
                    if (requestCode == 10014)
                    {
                        nameStep = "7.1";
                        prefs.showSnackbar(rootView, resources.getString(R.string.handbook_sorted_ok), 1);
                    }
                }
            }

            nameStep = "8";
            int allAdditions = additionCounter.getStoredAddition("addition_categ");
            // Worked case: snapshot 2 and stored count 1 after a cancelled editor give
            // addAddition(1), back to 2; after a 20014 OK no top-up happens, and a stored count at
            // or above the snapshot is left alone.
            if (!isDelete && savedAdditionCount > allAdditions)
            {
                additionCounter.addAddition("addition_categ",savedAdditionCount-allAdditions);
            }

        }
        catch (Exception e)
        {
            prefs.reportError(codeProc, nameStep, e);
        }
    }
    // Для ItemTouchCallBack
    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {
        // Starts a drag as soon as the adapter reports the holder, using the helper installed by
        // showList.
        touchHelper.startDrag(holder);
    }
    // Действие после окончания перемещения
    @Override
    public void onAction() {

        String codeProc = logPrefix+strings.decodeEntry(262);
        String nameStep = "1";
        try
        {
            // Получаем список
            nameStep = "1";
            // The adapter's list holds the order left by the drag.
            items = adapter.getItems();
            // Открываем БД
            nameStep = "2";
            SQLiteDatabase db = (AutoStaticApp.getInstance()).getDatabase();
            // Если режим папок включен то
            int countItems = 0;
            nameStep = "3";
            // countItems sets the top priority: in folder mode the size of the largest folder,
            // otherwise the number of top-level entries.
            if (folderCheckBox.isChecked())
            {
                nameStep = "3";
                for (int pos=0; pos<items.size(); pos++)
                {
                    nameStep = "3.1";
                    MenuItem2 currentRecord = items.get(pos);
                    // Является ли текущий элемент папкой?
                    if (currentRecord.isFolder())
                    {
                        countItems = Math.max(countItems, currentRecord.getChildren().size());
                    }
                }
            }
            else
            {
                // Если режим папок выключен то работаем со списком
                nameStep = "3.2";
                countItems = items.size();
            }
            // Ограничиваем количество позиций сотней
            if (countItems > 100)
            {
                // Capped at 100, so slots 0 to 100 get 100 down to 0 and every later slot also
                // gets 0.
                countItems = 100;
            }
            // Цикл по записям
            int pos = 0;
            nameStep = "4";
            int currentSlot = 0;
            // Worked case without folders: three entries give countItems 3 and prioritet 3, 2, 1
            // from top to bottom, which the flat query's prioritet-descending order reads back in
            // the same order.
            while (pos<items.size())
            {
                // Текущее значение сортировки
                nameStep = "5";
                    MenuItem2 currentRecord = items.get(pos);
                    // For a header this is the folder's nom or -100; for a plain entry it is the
                    // record's nom.
                    int currentOrder = currentRecord.getNom();
                    // Если аналитика идет в рамках папок то
                    if (folderCheckBox.isChecked())
                    {
                        nameStep = "6";
                        // Выполняем если текущий элемент - это список
                        if (currentRecord.isFolder())
                        {
                            // Определяем список внутренних элементов
                            List<MenuItem2> items2 = currentRecord.getChildren();
                            // Цикл
                            nameStep = "6";
                            // Numbering restarts in each folder, so the first child of every
                            // folder gets countItems.
                            int pos2 = 0;
                            // Нумерация внутри папки начинается заново
                            currentSlot = 0;
                            while (pos2<items2.size())
                            {
                                // Текущее значение сортировки
                                nameStep = "7";
                                // Код записи
                                int itemNom = items2.get(pos2).getNom();
                                // Приоритет убывает по мере продвижения по списку
                                int newPosition = currentSlot > countItems ? 0 : countItems - currentSlot;
                                // Собираем значения для обновления таблицы и выполняем обновление
                                try {
                                    // One update per child; a failure is rethrown to the outer
                                    // catch, which reports it and stops renumbering the remaining
                                    // entries.
                                    ContentValues cv = new ContentValues();
                                    cv.put("prioritet", newPosition);
                                    db.update("StaticNames", cv, "nom = ?", new String []{String.valueOf(itemNom)});
                                    // Счетчик
                                    currentSlot++;
                                    // Обновленные слоты
                                    nameStep = "9";
                                } catch (Exception e) {
                                    nameStep = "8";
                                    throw e;
                                }
                                // Корректировка категории для затраты согласно папки внутри которой она находится
                                if (items2.get(pos2).getFolderNom()!=currentOrder)
                                {
                                    // A child dragged under a different header gets its folder
                                    // link saved through saveOperSet type 3 with the header title;
                                    // under the no-folder header (-100) the folder code saved is
                                    // 0.
                                    if (currentOrder==-100)
                                    {
                                        // Сохраняем привязку записи к папке
                                        nameStep = "10";
                                        prefs.saveOperSet(3, itemNom, 0, currentRecord.getTitle());
                                        nameStep = "10";
                                    }
                                    else
                                    {
                                        // Сохраняем привязку записи к папке
                                        nameStep = "10.1";
                                        prefs.saveOperSet(3, itemNom, currentOrder, currentRecord.getTitle());
                                        // Счетчик
                                        nameStep = "10.1";
                                    }
                                }
                                // Следующий индекс
                                pos2++;
                            }
                        }
                        // Можно переходить к следующему индексу
                        pos++;
                        // In folder mode every top-level entry ends here, so entries that are not
                        // headers get no prioritet update.
                        continue;
                    }
                    // Приоритет убывает по мере продвижения по списку
                    int newPosition = currentSlot > countItems ? 0 : countItems - currentSlot;
                    // Собираем значения для обновления таблицы и выполняем обновление
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("prioritet", newPosition);
                        // Flat mode: the entry's own nom selects the StaticNames row to update.
                        db.update("StaticNames", cv, "nom = ?", new String []{String.valueOf(currentOrder)});
                        // Счетчик
                        currentSlot++;
                        // Обновленные слоты
                        nameStep = "10";
                        pos++;
                    } catch (Exception e) {
                        nameStep = "10";
                        throw e;
                    }

            }
        }
        catch (Exception e)
        {
            // Updates already written stay in the database when a later one fails.
            prefs.reportError(codeProc, nameStep, e);
        }
    }
}
