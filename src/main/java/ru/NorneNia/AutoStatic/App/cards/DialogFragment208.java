/*
 * Shows a list of values to pick from and returns the chosen record's name and number, plus a file
 * path in the web-disk modes, to the host activity. The host activity's intent extras supply the
 * mode and section number. initViews turns the mode into a title, a scope type, a view type and
 * which controls are visible, and those fields then steer loading, the add, edit and delete
 * dialogs, and result handling. onResume starts LoadValuesTask, which fills allItems from SQLite
 * off the UI thread. The text filter builds visibleItems from allItems, and showList binds a new
 * adapter over it. In the two web-disk modes an encrypted request goes to a companion package
 * instead, and CloudReceiver fills the list when the reply arrives.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MotoTimer;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.ListValuesAdapter;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;
import ru.NorneNia.AutoStatic.R;

// Экран списка значений для выбора записей.
public class DialogFragment208 extends Fragment implements View.OnClickListener, MenuItemListener, MoveListener {

    /**
     * Prefix for every error name built in this class. It stays empty until onCreateView decodes
     * it, so onCreateView uses its own fixed name for errors.
     */
    private String logTag = "";
    /**
     * Section number from the intent extras, 0 when extras are absent. Any value other than -1
     * makes loadItemsFromDb read that section's rows from StaticValues. With -1 the mode picks the
     * table instead.
     */
    private int nom = 0;
    private String razdelName = "";
    /**
     * List kind code. The switch in initViews and the branches in loadItemsFromDb, onClick,
     * onMenuItemSelected and onPositionSelected compare it against fixed codes such as 20007,
     * 20008 and 20021. A code matching none of them keeps all defaults.
     */
    private int mode = 0;
    /**
     * Only the value 1 shows the clear button. Every other value hides it.
     */
    private int clearButtonMode = 0;
    /**
     * Display mode handed to the adapter. It starts from the extras but is forced to 1 for the
     * category, parts and both web-disk modes.
     */
    private int viewType = 0;
    /**
     * Stays -1 unless initViews maps the mode to 5, 6, 7, 9 or 11. The add and edit dialogs
     * receive it as an extra.
     */
    private int scopeType = -1;
    /**
     * Set only in mode 20008, from a stored setting. A value above 0 makes loading group
     * categories under folder rows and makes filtering search inside those folders.
     */
    private int folderEnabled = 0;
    /**
     * Last filter text seen by the watcher. It is compared against the new text so the list is
     * rebuilt only on a real change.
     */
    private String filterText = "";
    /**
     * One catalogue request per disk for the life of this fragment instance. Each flag is cleared
     * before the network check, so an attempt made while offline also uses up the request, and
     * later resumes return without asking again.
     */
    private boolean canRequestGoogle = true;
    private boolean canRequestYandex = true;
    private Context context;
    private Activity activity;
    private AutoStaticData logger;
    private AppSignatureHelper strings;
    private Resources resources;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * A new adapter is created on every showList call. onActivityResult removes a deleted entry
     * through whichever adapter is current.
     */
    ListValuesAdapter adapter;
    /**
     * Full loaded list, rebuilt by each database load and by each web-disk reply. With folders on,
     * its top level holds folder rows whose children are the categories, mixed with unfiled
     * entries.
     */
    private List<Chapter> allItems = new ArrayList<>();
    /**
     * The list the adapter shows, and the list the positions from adapter callbacks index into.
     * After a load or a cleared filter it is the same object as allItems. After filtering it is a
     * separate flat list.
     */
    private List<Chapter> visibleItems = new ArrayList<>();
    /**
     * Set by the context menu and by a plain pick. After a delete reports success,
     * onActivityResult removes this entry from the adapter.
     */
    Chapter selectedItem;
    private RecyclerView recyclerView;
    private EditText filterEdit;
    private CryptoHelper cipher;
    /**
     * Non-null only after a web-disk request was sent. onDestroyView checks it before
     * unregistering.
     */
    private CloudReceiver cloudReceiver = null;
    /**
     * Cleared in onDestroyView. A database load that starts or finishes after that leaves allItems
     * and the views untouched.
     */
    private boolean attached = true;
    private AdditionLimits additions;
    /**
     * Stored addition counts captured once in initViews. onActivityResult compares the current
     * counts with these to restore additions when an add dialog ends without a successful add.
     */
    private int initialCategAdditions;
    private int initialZapchAdditions;

    /**
     * Only delegates to the base class; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Формируем визуальный интерфейс и заполняем его начальными свойствами и значениями.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fixed error name, because logTag is still empty at this point.
        String name = "208";
        rootView = inflater.inflate(R.layout.fragment_list_values, null);
        context = rootView.getContext();
        // The inflater's context is cast to Activity. initViews reads the intent extras through
        // it, and onPositionSelected and onClick call setResult and finish on it.
        activity = (Activity) context;
        // Each step string records how far the try block got. reportError receives it together
        // with the exception, as in every method below.
        String step = null;
        // Привязываем визуальные компоненты к полям и заполняем их.
        try {
            step = "1";
            // Reset on every view creation, because onDestroyView clears it when an earlier view
            // was torn down.
            attached = true;
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);
            resources = getResources();
            step = "2";
            logTag = strings.decodeEntry(279);
            step = "3";
            // Runs after strings, logger and resources exist, since initViews and everything it
            // sets up read all three.
            initViews();
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
        return rootView;
    }

    // Отключаем приёмник сообщений и освобождаем ресурсы при закрытии экрана.
    @Override
    public void onDestroyView() {
        // A receiver is registered only when a web-disk request was sent. Unregistering a receiver
        // that was never registered throws IllegalArgumentException on Android, hence the null
        // check.
        CloudReceiver receiver = cloudReceiver;
        if(receiver != null)
            context.unregisterReceiver(receiver);
        super.onDestroyView();
        // From here on, a LoadValuesTask still running finds attached false and returns without
        // touching the destroyed views.
        attached = false;
        // The AdditionLimits object was created in initViews for this view, and the next
        // onCreateView makes a new one.
        additions.unregister();
    }

    // Заполняем визуальные компоненты и настраиваем их работу.
    private void initViews() {
        // Each method builds its error name as logTag plus a decoded entry of its own.
        String name = logTag + strings.decodeEntry(269);
        String step = null;
        try {
            step = "1";
            String nomKey = strings.decodeEntry(8);
            String modeKey = strings.decodeEntry(9);
            String buttonModeKey = strings.decodeEntry(285);
            String viewTypeKey = strings.decodeEntry(286);
            step = "2";
            // The values come from the host activity's intent extras, not from the fragment's
            // arguments. A missing key reads as 0, and mode 0 matches no case in the switch below.
            Bundle arguments = activity.getIntent().getExtras();
            if(arguments != null) {
                nom = arguments.getInt(nomKey);
                mode = arguments.getInt(modeKey);
                clearButtonMode = arguments.getInt(buttonModeKey);
                viewType = arguments.getInt(viewTypeKey);
            }
            step = "3";
            TextView title = rootView.findViewById(R.id.list_title);
            Button buttonAdd = rootView.findViewById(R.id.value_add);
            Button buttonClear = rootView.findViewById(R.id.value_clear);
            progressBar = rootView.findViewById(R.id.progress_list);
            recyclerView = rootView.findViewById(R.id.recycler_list);
            filterEdit = rootView.findViewById(R.id.edit_filter);
            step = "4";
            if(clearButtonMode == 1)
                buttonClear.setVisibility(View.VISIBLE);
            else
                buttonClear.setVisibility(View.GONE);
            step = "6";
            // Example: mode 20009 sets the parts title, forces viewType to 1 and sets scopeType to
            // 9. An unlisted mode keeps the layout's own title, scopeType -1 and the viewType from
            // the extras.
            switch(mode) {
                case 20003:
                    title.setText(resources.getString(R.string.list_value_title_service));
                    scopeType = 6;
                    break;
                case 20004:
                    title.setText(resources.getString(R.string.list_value_title_azs));
                    scopeType = 5;
                    break;
                case 20005:
                    title.setText(resources.getString(R.string.list_value_title_type_fuel));
                    // Fuel types cannot be added from this screen, so the add button is hidden.
                    buttonAdd.setVisibility(View.GONE);
                    break;
                case 20006:
                    title.setText(resources.getString(R.string.list_value_title_view_fuel));
                    break;
                case 20007:
                    title.setText(resources.getString(R.string.list_value_title_auto));
                    break;
                case 20008:
                    title.setText(resources.getString(R.string.list_value_title_categ));
                    viewType = 1;
                    // The only place folderEnabled is set, so folder grouping applies to
                    // categories alone.
                    folderEnabled = logger.getSettingNumber("enabled_folder");
                    break;
                case 20009:
                    title.setText(resources.getString(R.string.list_value_title_zapch));
                    viewType = 1;
                    scopeType = 9;
                    break;
                case 20012:
                    title.setText(resources.getString(R.string.list_value_title_attr));
                    scopeType = 7;
                    break;
                case 20018:
                    title.setText(resources.getString(R.string.list_value_title_auto));
                    break;
                case 20021:
                    title.setText(resources.getString(R.string.list_value_title_file_google));
                    viewType = 1;
                    buttonAdd.setVisibility(View.GONE);
                    // Web-disk file lists can neither be added to nor filtered, so both the add
                    // button and the filter field are hidden.
                    filterEdit.setVisibility(View.GONE);
                    break;
                case 20036:
                    title.setText(resources.getString(R.string.list_value_title_scope));
                    scopeType = 11;
                    break;
                case 20037:
                    title.setText(resources.getString(R.string.list_value_title_file_yandex));
                    viewType = 1;
                    buttonAdd.setVisibility(View.GONE);
                    filterEdit.setVisibility(View.GONE);
                    break;
            }
            step = "7";
            // The cipher must exist before any load, because the web-disk branch of
            // loadItemsFromDb encrypts its request with it and CloudReceiver verifies and decrypts
            // the reply with it.
            cipher = new CryptoHelper(context);
            step = "8";
            addFilterWatcher();
            step = "10";
            additions = new AdditionLimits(context, logger);
            // Snapshot of the counts before any add dialog runs. onActivityResult measures changes
            // against it.
            initialCategAdditions = additions.getStoredAddition("addition_categ");
            initialZapchAdditions = additions.getStoredAddition("addition_zapch");
            step = "11";
            // Listeners are attached last. If any earlier step throws, the buttons stay inert
            // rather than reaching onClick with fields that were never set.
            buttonAdd.setOnClickListener(this);
            buttonClear.setOnClickListener(this);
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Настраиваем текстовое поле фильтра значений.
    private void addFilterWatcher() {
        String name = logTag + strings.decodeEntry(53);
        String step = null;
        try {
            step = "1";
            // Guards against a layout without the filter field.
            if(filterEdit != null) {
                step = "2";
                filterEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Фильтруем список только при изменении текста.
                        String name = logTag + strings.decodeEntry(187);
                        String step = null;
                        try {
                            step = "1";
                            // Copy of the previous text, taken before filterText is overwritten
                            // with the field's current contents.
                            String oldText = "" + filterText;
                            filterText = filterEdit.getText().toString();
                            step = "2";
                            // Example: retyping the same text, or a setText with an unchanged
                            // value, leaves oldText equal to filterText, so the list is not
                            // rebuilt.
                            if(!oldText.equals(filterText))
                                applyFilter();
                        }
                        catch (Exception e) {
                            logger.reportError(name, step, e);
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Фильтруем список на клиенте и показываем элементы, соответствующие текстовому фильтру.
    private void applyFilter() {
        String name = logTag + strings.decodeEntry(186);
        String step = null;
        try {
            step = "1";
            // A fresh list is needed because visibleItems may be the same object as allItems.
            // Adding matches into it would otherwise grow the full list.
            visibleItems = new ArrayList<>();
            step = "2";
            String currentFilter = filterText;
            step = "3";
            // An empty filter sets visibleItems back to allItems itself, so folders and their
            // children reappear as loaded.
            if(AppUtils.isNotNullOrEmpty(currentFilter)) {
                // Фильтруем объекты по списку.
                step = "4";
                for(int i = 0; i < allItems.size(); i++) {
                    step = "5";
                    Chapter value = allItems.get(i);
                    // With folders on, folder rows are never matched themselves. Their children
                    // are searched and added to a flat result, so the filtered list holds no
                    // folders.
                    if(folderEnabled > 0 && value.isFolder()) {
                        step = "6";
                        List<Chapter> children = value.getChildren();
                        step = "7";
                        for(int j = 0; j < children.size(); j++) {
                            step = "8";
                            Chapter card = children.get(j);
                            step = "9";
                            filterItem(card);
                        }
                        continue;
                    }

                    step = "10";
                    // Top-level entries, and every entry when folders are off, are matched
                    // directly in list order.
                    filterItem(value);
                }
            }
            else {
                step = "7";
                // Сбрасываем фильтр.
                visibleItems = allItems;
            }
            // The list is rebound even when the filter matched nothing, so the screen then shows
            // an empty list.
            showList(visibleItems);
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Проверяем вхождение искомой подстроки в заданный объект.
    private void filterItem(Chapter item) {
        String name = logTag + strings.decodeEntry(115);
        String step3 = null;
        try {
            step3 = "1";
            String filter = filterText;
            String subStart = AppUtils.getTextColorOpenTag(context);
            String subEnd = AppUtils.closeTextColorTag();
            step3 = "2";
            String key = item.getName();
            String title = item.getTitle();
            int depth = item.getNom();
            boolean expanded = item.isFolder();
            step3 = "3";
            // Matching ignores case, but the highlighted part is cut from the original key, so its
            // case is kept. Example: key "Oil filter", filter "FIL" gives start 4, and the text
            // becomes "Oil ", the colour open tag, "fil", the close tag, then "ter".
            int start = key.toLowerCase().indexOf(filter.toLowerCase());
            // Entries with an empty name and folder rows (isFolder true) are never shown as
            // matches, even when the text contains the filter.
            if(AppUtils.isNotNullOrEmpty(key) && start >= 0 && !expanded) {
                // Выделяем найденную подстроку цветом.
                step3 = "4";
                Spanned styledText;
                // Android N added the flags overload of Html.fromHtml. Older versions only have
                // the single-argument form, so both forms are needed.
                if(AppUtils.isNougatOrLater())
                    styledText = Html.fromHtml(String.format(key.substring(0, start)
                            + subStart + key.substring(start, filter.length() + start) + subEnd
                            + key.substring(start + filter.length())), Html.FROM_HTML_MODE_LEGACY);
                else {
                    step3 = "5";
                    styledText = Html.fromHtml(String.format(key.substring(0, start)
                    + subStart + key.substring(start, filter.length() + start) + subEnd
                    + key.substring(start + filter.length())));
                }
                step3 = "6";
                // A new Chapter is built so the styled name never touches the entry in allItems.
                // Number and title are copied, so a pick from the filtered list still returns the
                // record number.
                Chapter currentItem = new Chapter();
                currentItem.setName(key);
                currentItem.setStyledName(styledText);
                currentItem.setTitle(title);
                currentItem.setNom(depth);
                step3 = "7";
                visibleItems.add(currentItem);
            }
        }
        catch (Exception e) {
            logger.reportError(name, step3, e);
        }
    }

    // Выполняем подготовку и вывод результирующего списка значений в интерфейсе экрана.
    private void showList(List<Chapter> list) {
        String name = logTag + strings.decodeEntry(247);
        String step = null;
        try {
            step = "1";
            // The fragment is passed to the adapter as its callback target. The menu and selection
            // callbacks then index the positions they receive into visibleItems, so the list
            // passed here should be visibleItems.
            adapter = new ListValuesAdapter(list, this, logger, strings);
            // Applied after construction, so the viewType chosen in initViews decides how rows are
            // drawn.
            adapter.setMode(viewType);

            // Создаём менеджер компоновки и аниматор изменений.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            // New layout manager and animator objects are made on each call, because this method
            // runs again after every filter change and every reload.
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            // Привязываем к списку адаптер, менеджер компоновки и аниматор изменений.
            step = "2";
            recyclerView.setAdapter(adapter);
            step = "3";
            recyclerView.setLayoutManager(layoutManager);
            step = "4";
            recyclerView.setItemAnimator(itemAnimator);
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    @Override
    public void onStart() {
        // Only the base call, wrapped so a failure is reported with this method's name.
        String name = logTag + strings.decodeEntry(217);
        String step = null;
        try {
            step = "1";
            super.onStart();
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Запускаем параллельное выполнение по чтению значений и элементов из БД.
    @Override
    public void onResume() {
        String name = logTag + strings.decodeEntry(153);
        String step = null;
        try {
            step = "1";
            super.onResume();
            step = "2";
            // Reloads on every resume. Returning from the add or edit dialogs therefore shows
            // database changes without extra code, while the canRequest flags keep the web-disk
            // modes from asking twice.
            loadValues();
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Подготавливаем и запускаем фоновый поток, который в БД подготовит исходные значения списка.
    private void loadValues() {
        String name = logTag + strings.decodeEntry(246);
        String step = null;
        try {
            step = "1";
            // Создаём фоновый поток.
            LoadValuesTask thread = new LoadValuesTask();
            // Запускаем фоновый поток.
            step = "2";
            thread.execute();
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Класс фонового потока по подготовке и выводу значений списка.
    private class LoadValuesTask extends AsyncTask<Void, Void, List<Chapter>> {
        @Override
        protected List<Chapter> doInBackground(Void... params) {
            // Читаем в фоновом потоке записи по принятым условиям из БД.
            return loadItemsFromDb();
        }

        @Override
        protected void onPostExecute(List<Chapter> list) {
            super.onPostExecute(list);
            // Передаём в поток пользовательского интерфейса загруженные элементы.
            if(!attached)
                return;
            // In the web-disk modes the returned list is ignored and the progress indicator stays
            // visible, because the file list comes later through CloudReceiver.
            if(mode != 20021 && mode != 20037) {
                showList(list);

                // Показываем список и прячем индикатор прогресса работы.
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // При работе с веб-диском список показывается после получения ответа от приложения.
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Перед загрузкой значений показываем индикатор прогресса работы
            // и прячем поле просмотра результирующего списка.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    // Читаем из базы списки элементов, в соответствии с переданным режимом работы.
    private List<Chapter> loadItemsFromDb() {
        String step = "";
        String name = logTag + strings.decodeEntry(65);
        // Reset before the attached check. A load for a destroyed view still clears the full list,
        // then returns the previous visibleItems.
        allItems = new ArrayList<>();
        step = "1";
        // Проверяем, нужно ли читать данные, когда экран уже закрыт.
        try {
            if(attached) {
                // Признак того, что список заполняется из выборки.
                Boolean listData = true;
                step = "2";
                SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
                // Сначала получаем название раздела.
                step = "4";
                // Gets the section name used in the delete confirmation texts. If no row matches,
                // razdelName keeps its previous value.
                Cursor cursor = database.query("StaticRazdels",
                        new String[] { "name_razdel" }, "nom = ? ",
                        new String[] { Integer.toString(nom) },
                        null, null, null);
                step = "4.1";
                if(cursor.moveToFirst())
                    razdelName = cursor.getString(0);
                step = "5";
                // A real section number always takes this path, even in modes that have their own
                // query below.
                if(nom != -1) {
                    step = "6";
                    cursor = database.query("StaticValues",
                            new String[] { "nom", "value_razdel" }, "razdel_nom = ? ",
                            new String[] { Integer.toString(nom) },
                            null, null, "prioritet desc, value_razdel");
                    step = "6";
                }
                else {
                    step = "7";
                    // Cars for both car modes: column 0 is the record number and column 1 the
                    // name, ordered by priority and then by name.
                    if(mode == 20018 || mode == 20007) {
                        step = "7";
                        cursor = database.query("StaticAuto",
                                new String[] { "nom", "name" }, null, null,
                                null, null, "prioritet desc, name");
                    }
                    if(mode == 20008) {
                        String query;
                        // The folder query returns the record number and name in columns 0 and 1
                        // and the folder name in column 2. Its ordering sorts first by the
                        // folder's priority, then by folder name, so each folder's rows come out
                        // together, as the grouping loop below requires. Rows without a folder get
                        // null in column 2.
                        if(folderEnabled > 0) {
                            // Получаем номер раздела с папками:
                            step = "7.1";
                            // Looks up the number of the section that holds folder names, by the
                            // folder handbook's name. The query joins folder values only from that
                            // section.
                            int razdelNumber = logger.getOrInsertRazdel(
                                    resources.getString(R.string.handbook_folder), "");
                            // Предварительно сортируем результат выборки.
                            step = "7.2";
                            query = "select n.nom, n.oper, v.value_razdel, os2.value_number,"
                                    + " v.nom, ifnull(v.prioritet, 0), n.prioritet"
                                    + " from StaticNames n left outer join StaticOperSet os"
                                    + " on n.nom = os.oper_nom and os.type_oper = 3"
                                    + " left outer join StaticValues v"
                                    + " on v.nom = os.value_number and v.razdel_nom = " + razdelNumber
                                    + " left outer join StaticOperSet os2"
                                    + " on n.nom = os2.oper_nom and os2.type_oper = 1"
                                    + " where n.oper != '" + AutoStaticData.refuelName
                                    + "' and n.type_oper = 1"
                                    + " order by 6 desc, v.value_razdel, n.prioritet desc, n.oper";
                        }
                        else {
                            step = "7.3";
                            // Without folders only the record number and name are selected,
                            // ordered by priority and then by name. The refuel name is excluded as
                            // in the folder query.
                            query = "select a.nom, a.oper from StaticNames a left"
                                    + " outer join StaticOperSet os2 on a.nom = os2.oper_nom"
                                    + " and os2.type_oper = 1"
                                    + " where a.oper != '" + AutoStaticData.refuelName
                                    + "' and a.type_oper = 1 ";
                            query += "order by a.prioritet desc, a.oper";
                            step = "7.3";
                        }
                        step = "7.5";
                        cursor = database.rawQuery(query, null);
                        step = "7.6";
                    }
                    else
                        step = "8";
                    step = "9";
                    // Parts are StaticNames rows with type_oper 2, again excluding the refuel
                    // name.
                    if(mode == 20009)
                        cursor = database.query("StaticNames",
                                new String[] {"nom", "oper"}, "oper != ? and type_oper = ?",
                                new String[] {AutoStaticData.refuelName,
                                        String.valueOf(2)}, null, null,
                                "prioritet desc, oper");
                    step = "10";
                    if(mode == 20021 || mode == 20037) {
                        // Выбор файла для импорта из веб-диска.
                        listData = false;
                        step = "10.1";
                        if (mode == 20021) {
                            // Google Диск.
                            if (!canRequestGoogle)
                                return visibleItems;
                        } else {
                            // Яндекс Диск.
                            if (!canRequestYandex)
                                return visibleItems;
                        }
                        // Запрашиваем данные каталога только один раз.
                        if (mode == 20021)
                            canRequestGoogle = false;
                        if (mode == 20037)
                            canRequestYandex = false;
                        // При необходимости покажется уведомление об интернете.
                        if (!AppUtils.isNetworkAvailable(context)) {
                            logger.showSnackbar(rootView, resources.getString(R.string.StrMes_inet_null), 0);
                            return visibleItems;
                        }
                        step = "10.2";
                        // Запрашиваем у пакета ru.NorneNia.AutoStaticFull список файлов.
                        JSONObject json;
                        Intent intent;
                        String getSecret;
                        String appName = "ru.NorneNia.AutoStaticFull";
                        String appPostfix;
                        int requestType;
                        // Each disk uses its own target component suffix, its own setting key
                        // holding the account data, and its own request code. CloudReceiver
                        // accepts only replies carrying 5006 or 5012.
                        if (mode == 20021) {
                            appPostfix = ".gd";
                            getSecret = "account_oblaco";
                            requestType = 5006;
                        } else {
                            appPostfix = ".activityYandex";
                            getSecret = "yatok";
                            requestType = 5012;
                        }
                        String cfgAuth = logger.getSettingText(getSecret);
                        // Without stored account data for the chosen disk no request is sent, and
                        // the method returns the old list.
                        if(AppUtils.isNotNullOrEmpty(cfgAuth)) {
                            step = "10.3";
                            // JSON-объект с данными вызова.
                            json = new JSONObject();
                            // Заносим в JSON-объект запроса требуемое действие.
                            json.put("v0", requestType);
                            // Зашифровываем содержимое JSON-объекта и проверочное значение для него.
                            step = "10.4";
                            // The request is the JSON object holding only the code under v0, for
                            // example {"v0":5006}. It is encrypted, and a hash of the ciphertext
                            // is sent as its check value.
                            String encrypted = cipher.encrypt(json.toString());
                            step = "10.5";
                            String checked = cipher.hash(encrypted);
                            step = "10.6";
                            // Запускаем нужную версию утилиты.
                            intent = new Intent();
                            // The target is named explicitly by package and class, so only that
                            // component of the companion package receives the request.
                            intent.setComponent(new ComponentName(appName, appName + appPostfix));
                            // Передаём зашифрованный запрос и его проверочное значение.
                            step = "10.7";
                            // Extras v1 and v2 carry the ciphertext and its hash. CloudReceiver
                            // reads a reply in the same shape.
                            intent.putExtra("v1", encrypted);
                            intent.putExtra("v2", checked);
                            step = "10.8";
                            // The receiver is registered before the companion activity starts, so
                            // a reply sent at once is not missed. onDestroyView unregisters it
                            // through the cloudReceiver field.
                            cloudReceiver = new CloudReceiver();
                            context.registerReceiver(cloudReceiver, new IntentFilter("ru.NorneNia.AutoStatic.CloudFiles"));
                            // Пробуем начать активность пакета.
                            step = "10.9";
                            // A failure to start the activity is swallowed, for example
                            // ActivityNotFoundException when the companion package is absent. In
                            // that case no reply arrives.
                            try {
                                startActivity(intent);
                            }
                            catch (Exception ignore) { }
                        }
                        else
                            return visibleItems;
                    }
                }
                if(listData) {
                    // Берём данные из таблицы в определённом порядке.
                    step = "20";
                    // An empty result adds a single blank Chapter, so the list shows one empty row
                    // rather than nothing.
                    if(cursor != null && cursor.moveToFirst()) {
                        // This starting marker makes the first real folder name differ from the
                        // previous one, so the first folder always opens a group. The exception is
                        // a folder named exactly like this marker.
                        String name_razdel = "***";
                        step = "20";
                        // Index in allItems of the folder that receives the following rows. -1
                        // means rows go to the top level.
                        int folder_nom = -1;
                        // Получаем список объектов.
                        do {
                            step = "21";
                            int nom_element = cursor.getInt(0);
                            String element = cursor.getString(1);
                            // Если включено отображение папок категорий обслуживания,
                            // то добавляем элемент их списка.
                            if(folderEnabled > 0) {
                                step = "21.1";
                                if(mode == 20008) {
                                    // Читаем краткое название папки категории обслуживания.
                                    String folder_element = cursor.getString(2);
                                    // A missing folder name is replaced by the no-folder text,
                                    // which the next check keeps out of the folder rows. Such rows
                                    // land at the top level.
                                    if(!AppUtils.isNotNullOrEmpty(folder_element))
                                        folder_element = resources.getString(R.string.StrFolder_null);
                                    step = "21.2";
                                    // Если в очередной строке выборки своя папка,
                                    // правильно организуем создание иерархии.
                                    if(AppUtils.isNotNullOrEmpty(folder_element)
                                            && !folder_element.equals(name_razdel)
                                            && !folder_element.equals(
                                                    resources.getString(R.string.StrFolder_null))) {
                                        // Добавляем строку с папкой.
                                        Chapter itemGroup = new Chapter();
                                        // Папкам задаём уровень 1.
                                        itemGroup.setNom(1);
                                        // A folder row has level 1 and only a name, with no record
                                        // number from the query.
                                        itemGroup.setName(folder_element);
                                        // По умолчанию любую папку раскрываем.
                                        itemGroup.setFolder(true);
                                        step = "21.3";
                                        allItems.add(itemGroup);
                                        // The index of the folder just added, where the following
                                        // children of the same folder go.
                                        folder_nom = allItems.size() - 1;
                                        step = "21.3";
                                        name_razdel = folder_element;
                                    }
                                    else if(folder_element.equals(
                                            resources.getString(R.string.StrFolder_null)))
                                        folder_nom = -1;
                                }
                            }
                            else
                                folder_nom = -1;
                            step = "22";
                            // Добавляем строку с элементом в любом режиме.
                            Chapter itemChild = new Chapter();
                            // The record number is stored in nom. onPositionSelected and
                            // onMenuItemSelected read it back with getNom as the selected record
                            // number.
                            itemChild.setNom(nom_element);
                            // Column 1 holds the displayed name in every query used here.
                            itemChild.setName(element);
                            if(folder_nom >= 0)
                                allItems.get(folder_nom).addChild(itemChild);
                            else
                                allItems.add(itemChild);
                            step = "23";
                        } while (cursor.moveToNext());
                        step = "23";
                    }
                    else {
                        // Добавляем пустую строку, если данных нет.
                        Chapter item = new Chapter();
                        allItems.add(item);
                    }
                    step = "24";
                    // Присваиваем список загруженных объектов как отображаемый.
                    visibleItems = allItems;
                    step = "25";
                    // Only the last assigned cursor is closed here.
                    if(cursor != null)
                        cursor.close();
                }
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
        // The worker returns this list to onPostExecute, which binds it in the non-disk modes.
        return visibleItems;
    }

    // Открываем окно добавления значения или предлагаем получить дополнительную запись.
    private void openAdditionDialog() {
        String name = logTag + strings.decodeEntry(63);
        String step = null;
        try {
            step = "1";
            // Only mode 20008 and mode 20009 reach this method, from onClick or from onItemMoved.
            String keyClass = strings.decodeEntry(270);
            String keyMode = strings.decodeEntry(68);
            String keyValue = strings.decodeEntry(77);
            strings.decodeEntry(101);
            strings.decodeEntry(302);
            String keyValueOnly = strings.decodeEntry(9);
            Intent dialogValue;
            step = "2";
            // Для категорий свои условия.
            if(mode == 20008) {
                // The add dialog opens if a stored addition exists or if canAddByType allows the
                // type. Otherwise register is called with this fragment as the listener.
                // When it reports status 1 through onItemMoved, one addition is credited and this
                // method runs again. The stored count is then above 0, so the dialog opens.
                if(additions.getStoredAddition("addition_categ") > 0 || additions.canAddByType(1)) {
                    step = "2.1";
                    // Category add: a dialog class 213 with mode -100 and value 1. Request code
                    // 20014 ties the result to the category branch of onActivityResult.
                    dialogValue = new Intent(context, ActivityNoNavigation.class);
                    dialogValue.putExtra(keyClass, 213);
                    dialogValue.putExtra(keyMode, -100);
                    dialogValue.putExtra(keyValue, 1);
                    step = "2.2";
                    startActivityForResult(dialogValue, 20014);
                }
                else {
                    step = "2.3";
                    // The fragment is registered as the MoveListener, so the outcome comes back
                    // through onItemMoved.
                    additions.register(this);
                }
            }
            step = "3";
            // Для запчастей аналогичные условия.
            if(mode == 20009) {
                step = "3.1";
                // Same rule for parts, using the parts count and type 2.
                if(additions.getStoredAddition("addition_zapch") > 0 || additions.canAddByType(2)) {
                    dialogValue = new Intent(context, ActivityNoNavigation.class);
                    dialogValue.putExtra(keyClass, 213);
                    dialogValue.putExtra(keyMode, -100);
                    // Parts put their 2 under a different key than the category branch's 1, and
                    // use request code 20010 so onActivityResult adjusts the parts count.
                    dialogValue.putExtra(keyValueOnly, 2);
                    step = "3.2";
                    startActivityForResult(dialogValue, 20010);
                }
                else {
                    step = "3.3";
                    additions.register(this);
                }
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Реализация контекстного меню для списка основных значений.
    @Override
    public void onMenuItemSelected(MenuItem item, int position) {
        String name = logTag + strings.decodeEntry(248);
        String step = null;
        try {
            step = "1";
            // The position indexes the list currently shown. With an active filter that is the
            // filtered copy, which still carries the record number.
            selectedItem = visibleItems.get(position);
            String selectedName = selectedItem.getName();
            int selectedNom = selectedItem.getNom();
            step = "1.2";
            String openA = AppUtils.getTextColorOpenTag(context);
            String closeA = AppUtils.closeTextColorTag();
            step = "2";
            String deleteText = "";
            // Car modes use the car text without the section name. Attributes and every other mode
            // also pass razdelName into their texts.
            switch(mode) {
                case 20007:
                    deleteText = String.format(resources
                            .getString(R.string.dialog_del_auto), openA, closeA, selectedName);
                    break;
                case 20012:
                    deleteText = String.format(resources
                            .getString(R.string.dialog_del_attr_auto), openA, closeA, selectedName, razdelName);
                    break;
                case 20018:
                    deleteText = String.format(resources
                            .getString(R.string.dialog_del_auto), openA, closeA, selectedName);
                    break;
                default:
                    deleteText = String.format(resources
                            .getString(R.string.dialog_del_all), openA, closeA, selectedName, razdelName);
                    break;
            }
            Intent dialogValue;
            step = "3";
            String keyDepth = strings.decodeEntry(52);
            String keyNom = strings.decodeEntry(101);
            String keyTitle = strings.decodeEntry(69);
            String keyMessage = strings.decodeEntry(70);
            String keyOper = strings.decodeEntry(9);
            String keyDepthSame = strings.decodeEntry(52);
            String keyMode = strings.decodeEntry(68);
            String keyValue = strings.decodeEntry(101);
            String keyScope = strings.decodeEntry(302);
            String keyClass = strings.decodeEntry(270);
            step = "4";
            switch(item.getItemId()) {
                case R.id.menu_list_value_edit:
                    step = "4.1";
                    // По-другому обрабатываем подробности для списка автомобилей.
                    if(mode != 20018 && mode != 20007) {
                        dialogValue = new Intent(context, ActivityDialogs.class);
                        dialogValue.putExtra(keyClass, 210);
                        dialogValue.putExtra(keyMode, 2);
                        dialogValue.putExtra(keyValue, nom);
                        dialogValue.putExtra(keyDepthSame, selectedNom);
                        dialogValue.putExtra(keyScope, scopeType);
                    }
                    else {
                        // Cars open dialog class 212 in mode 2 for request 20013. onActivityResult
                        // shows its returned message.
                        dialogValue = new Intent(context, ActivityNoNavigation.class);
                        dialogValue.putExtra(keyClass, 212);
                        dialogValue.putExtra(keyMode, 2);
                        dialogValue.putExtra(keyDepthSame, selectedNom);
                        step = "4.4";
                        startActivityForResult(dialogValue, 20013);
                        // Returns so the startActivity after this if-else does not open the edit
                        // screen a second time.
                        return;
                    }
                    startActivity(dialogValue);
                    break;
                case R.id.menu_list_value_delete:
                    step = "5";
                    dialogValue = new Intent(context, ActivityDialogs.class);
                    dialogValue.putExtra(keyClass, 227);
                    dialogValue.putExtra(keyTitle, resources.getString(R.string.ValRazdelDel_title));
                    dialogValue.putExtra(keyMessage, deleteText);
                    dialogValue.putExtra(keyDepth, selectedNom);
                    dialogValue.putExtra(keyNom, nom);
                    step = "5.2";
                    int modeType;
                    // Values and cars use different delete codes, 10003 and 10004. The same number
                    // is both an extra and the request code, and onActivityResult treats either as
                    // a completed delete.
                    if(mode != 20018 && mode != 20007) {
                        modeType = 10003;
                        dialogValue.putExtra(keyOper, modeType);
                    }
                    else {
                        modeType = 10004;
                        dialogValue.putExtra(keyOper, modeType);
                    }
                    startActivityForResult(dialogValue, modeType);
                    break;
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Возвращаем выбранное значение в вызвавшую активность.
    @Override
    public void onPositionSelected(int position) {
        String name = logTag + strings.decodeEntry(281);
        String step = null;
        try {
            step = "1";
            // Reads the same list the adapter was built over, so a pick from a filtered list maps
            // to the right record.
            selectedItem = visibleItems.get(position);
            String selectedName = selectedItem.getName();
            int selectedNom = selectedItem.getNom();
            String selectedPath = selectedItem.getPath();
            step = "2";
            String keyName = strings.decodeEntry(283);
            String keyNom = strings.decodeEntry(284);
            String keyPath = strings.decodeEntry(322);
            step = "5";
            // Picking a car also makes it the current car stored in settings.
            if(mode == 20007) {
                step = "5.1";
                int currentAuto = logger.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
                step = "5.2";
                // При смене автомобиля переключаем таймер на выбранный.
                if(currentAuto != selectedNom) {
                    MotoTimer timer = new MotoTimer(context, logger);
                    timer.setCarNom(currentAuto);
                    timer.notifyCarChanged(selectedNom);
                }
                step = "5.3";
                logger.saveSettingNom("\u041c\u0430\u0448\u0438\u043d\u0430", selectedNom);
            }
            step = "20";
            Intent intent = new Intent();
            step = "21";
            intent.putExtra(keyName, selectedName);
            intent.putExtra(keyNom, selectedNom);
            // Only web-disk file entries carry a path, so the path extra is added only for them.
            if(AppUtils.isNotNullOrEmpty(selectedPath))
                intent.putExtra(keyPath, selectedPath);
            step = "22";
            // The result goes back through the host activity, which then closes. The caller reads
            // the name and number under the decoded keys.
            activity.setResult(Activity.RESULT_OK, intent);
            step = "23";
            activity.finish();
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Обрабатываем результат получения дополнительной записи.
    @Override
    public void onItemMoved(int type, int status) {
        String name = logTag + strings.decodeEntry(67);
        String step = null;
        try {
            step = "1";
            // Any status other than 1 changes nothing and opens no dialog.
            if(status == 1) {
                step = "2";
                // Учитываем полученную запись для своего типа.
                switch(type) {
                    case 1:
                        step = "3.1";
                        additions.addAddition("addition_categ", 1);
                        step = "3.2";
                        break;
                    case 2:
                        step = "4.1";
                        additions.addAddition("addition_zapch", 1);
                        step = "4.2";
                        break;
                    default:
                        // Unknown types return without crediting an addition and without calling
                        // openAdditionDialog.
                        return;
                }
                // Открываем окно добавления значения.
                openAdditionDialog();
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Обрабатываем обмен данными с указанной активностью, если не было сбоев.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String name = logTag + strings.decodeEntry(22);
        String message = "";
        String step = null;
        // Флаг того, что дополнительная запись израсходована.
        Boolean completePurchase = false;
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            String keyName = strings.decodeEntry(283);
            step = "3";
            // A result without an intent ends the method here, before the restore step in the
            // second block.
            if(data == null)
                return;
            Bundle arguments = data.getExtras();
            if(arguments != null) {
                message = arguments.getString(keyName);
                arguments.getString("v1");
                arguments.getString("v2");
            }
            step = "4";
            if(resultCode == Activity.RESULT_OK) {
                step = "2.1";
                // После удаления убираем элемент из списка.
                if(requestCode == 10003 ||
                        requestCode == 10004 ||
                            requestCode == 10008) {
                    logger.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);
                    step = "2.2";
                    adapter.removeChapter(selectedItem);
                }
                step = "3.1";
                if(requestCode == 20014) {
                    // Добавленная категория расходует одну дополнительную запись.
                    additions.addAddition("addition_categ", -1);
                    completePurchase = true;
                }
                step = "3.2";
                if(requestCode == 20010) {
                    additions.addAddition("addition_zapch", -1);
                    completePurchase = true;
                }
                if(requestCode == 20013) {
                    step = "4.1";
                    // The car dialog may return a message under the name key, shown only when it
                    // is not empty.
                    if(AppUtils.isNotNullOrEmpty(message))
                        logger.showSnackbar(rootView, message, 1);
                }
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
            // After a failure in the first block the restore step is skipped.
            return;
        }
        step = "20";
        try {
            // A cancelled 20022 result opens dialog class 220 with the value 9.
            if(resultCode == Activity.RESULT_CANCELED && requestCode == 20022) {
                step = "21";
                String keyDepthAlt = strings.decodeEntry(52);
                String keyClass = strings.decodeEntry(270);
                step = "22";
                Intent dialog = new Intent(context, ActivityDialogs.class);
                dialog.putExtra(keyClass, 220);
                dialog.putExtra(keyDepthAlt, 9);
                step = "23";
                startActivity(dialog);
            }
            step = "30";
            // Если категория не добавлена, восстанавливаем число дополнительных записей.
            if(requestCode == 20014) {
                int categAdditions = additions.getStoredAddition("addition_categ");
                if(!completePurchase && initialCategAdditions > categAdditions) {
                    int difference = initialCategAdditions - categAdditions;
                    additions.addAddition("addition_categ", difference);
                }
            }
            step = "30.1";
            // То же для запчастей.
            if(requestCode == 20010) {
                int zapchAdditions = additions.getStoredAddition("addition_zapch");
                if(!completePurchase && initialZapchAdditions > zapchAdditions) {
                    int difference = initialZapchAdditions - zapchAdditions;
                    additions.addAddition("addition_zapch", difference);
                }
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Реализуем возврат значения из активности в зависимости от кода кнопки.
    @Override
    public void onClick(View v) {
        String name = logTag + strings.decodeEntry(15);
        String step = null;
        try {
            step = "1";
            String keyVal = strings.decodeEntry(101);
            String nameActivity = strings.decodeEntry(283);
            String nomActivity = strings.decodeEntry(284);
            String keyDepth = strings.decodeEntry(270);
            String keyName = strings.decodeEntry(68);
            String keyScope = strings.decodeEntry(302);
            strings.decodeEntry(77);
            step = "2";
            switch (v.getId()) {
                case R.id.value_add:
                    Intent dialogValue;
                    step = "2.1";
                    // Cars open dialog class 212 for request 20013.
                    if(mode == 20018 || mode == 20007) {
                        step = "2.5";
                        dialogValue = new Intent(context, ActivityNoNavigation.class);
                        dialogValue.putExtra(keyDepth, 212);
                        dialogValue.putExtra(keyName, -100);
                        startActivityForResult(dialogValue, 20013);
                        step = "2.6";
                    }
                    else {
                        step = "2.3";
                        // Other value lists, except categories and parts, open dialog class 210
                        // with section and scope. No result is awaited, because onResume reloads
                        // the list.
                        if(mode != 20018 && mode != 20007 && mode != 20008 && mode != 20009) {
                            step = "2.4";
                            dialogValue = new Intent(context, ActivityDialogs.class);
                            dialogValue.putExtra(keyDepth, 210);
                            dialogValue.putExtra(keyName, -100);
                            dialogValue.putExtra(keyVal, nom);
                            dialogValue.putExtra(keyScope, scopeType);
                            startActivity(dialogValue);
                        }
                    }
                    step = "2.3";
                    // Categories and parts go through openAdditionDialog, which checks the
                    // addition limits first.
                    if(mode == 20008) {
                        step = "4";
                        openAdditionDialog();
                    }
                    if(mode == 20009) {
                        step = "5";
                        openAdditionDialog();
                    }
                    break;
                case R.id.value_clear:
                    step = "3";
                    // Clearing returns an empty name and number 0 with RESULT_CANCELED rather than
                    // RESULT_OK, and then closes the host activity.
                    Intent intent = new Intent();
                    step = "3.1";
                    // Возвращаем пустую запись для очистки значения.
                    intent.putExtra(nameActivity, "");
                    intent.putExtra(nomActivity, 0);
                    step = "3.2";
                    activity.setResult(Activity.RESULT_CANCELED, intent);
                    step = "3.3";
                    activity.finish();
            }
        }
        catch (Exception e) {
            logger.reportError(name, step, e);
        }
    }

    // Слушатель broadcast-сообщений, посылаемых приложением для работы с веб-дисками.
    class CloudReceiver extends BroadcastReceiver {

        // Получаем список файлов веб-диска.
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = logTag + strings.decodeEntry(10);
            String step = null;
            try {
                step = "1";
                String activityName = strings.decodeEntry(283);
                String decoded, sign;
                step = "2";
                // Missing extras become empty strings, which fail the check below, so such a
                // broadcast is ignored.
                if(intent == null)
                    return;
                Bundle arguments = intent.getExtras();
                JSONObject json;
                if(arguments != null) {
                    arguments.getString(activityName);
                    decoded = arguments.getString("v1");
                    sign = arguments.getString("v2");
                }
                else {
                    decoded = "";
                    sign = "";
                }
                step = "3";
                // Проверяем строку и правильность её проверочного значения.
                if(AppUtils.isNotNullOrEmpty(decoded) && AppUtils.isNotNullOrEmpty(sign)
                        && cipher.verify(decoded, sign)) {
                    step = "4";
                    // Дешифруем данные.
                    decoded = cipher.decrypt(decoded);
                    step = "5";
                    json = new JSONObject(decoded);
                    if(json.has("v0")) {
                        step = "6";
                        int requestCode = json.getInt("v0");
                        step = "7";
                        // Принимаем список файлов веб-диска.
                        if(requestCode == 5006
                                || requestCode == 5012) {
                            if(json.has("v1")) {
                                String receivedFilesList = json.getString("v1");
                                step = "8";
                                JSONArray filesList = new JSONArray(receivedFilesList);
                                step = "9";
                                // The file list replaces allItems entirely. An entry without both
                                // a title under v3 and a path under v5 is skipped.
                                allItems = new ArrayList<>();
                                for(int i = 0; i < filesList.length(); i++) {
                                    step = "10";
                                    JSONObject currentItem = filesList.getJSONObject(i);
                                    step = "11";
                                    // Проверяем, что нам пришли корректные поля с данными.
                                    if(currentItem.has("v5") && currentItem.has("v3")) {
                                        step = "12";
                                        String title = currentItem.getString("v3");
                                        String path = currentItem.getString("v5");
                                        step = "13";
                                        Chapter value = new Chapter();
                                        // The path is what onPositionSelected returns for a file.
                                        // The record number is never set for these entries.
                                        value.setPath(path);
                                        value.setName(title);
                                        step = "14";
                                        allItems.add(value);
                                    }
                                }
                                step = "15";
                                visibleItems = allItems;
                                step = "16";
                                // The progress indicator, left visible by onPostExecute in these
                                // modes, is hidden only once a valid list has arrived.
                                showList(visibleItems);
                                progressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                logger.reportError(name, step, e);
            }
        }
    }
}
