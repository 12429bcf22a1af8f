package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.OperationListLoader;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.adapters.HistoryAdapter;
import ru.NorneNia.AutoStatic.App.items.Book;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * History list fragment. It reloads on every resume and on swipe-to-refresh, opens the filter
 * dialog from the menu, and sends the current filter parameters to a dialog from the floating
 * button.
 */
public class HistoryFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MenuActionListener, HistoryAdapter.ToggleListener {

    /**
     * Поля переменные.
     */
    private AppSignatureHelper strings;

    private AutoStaticData settings;
    private Context context;
    private Activity activity;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private Resources resources;
    private String logPrefix = "";
    private View rootView;
    /**
     * Filter parameters from the last successful load, sent by the floating button. It stays empty
     * until a load succeeds.
     */
    private String filterParams = "";
    HistoryAdapter adapter;
    /**
     * Tab settings as JSON. Read from settings when the view is created and replaced by the filter
     * dialog result.
     */
    private String tabsJson;


    /** Кэш списка. */
    private List<Book> items = new ArrayList<>();

    /**
     * Выбранный пункт списка.
     */
    Book selectedItem;

    /**
     * Cleared in onDestroyView and set again in onCreateView. Background loading checks it before
     * touching views.
     */
    private boolean active = true;

    /**
     * Инициация объектов.
     * Этот метод вызывается системой во время создания фрагмента.
     * Но при этом еще нет визуального интерфейса и поэтому нельзя раздуть разметку.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Создание визуального интерфейса и инициация объектов, которые имеют отношение к
     * визуальным объектам. Этот метод вызывается системой на этапе после onCreate.
     * В этом методе также необходимо вернуть разметку, которая будет использоваться фрагментом.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Раздуем разметку фрагмента и получаем ссылку на корневое представление.
        String oprocId = "013";
        String _flag_ = null;
        // Inflated without a parent, so the layout is not attached here. The inflated view's
        // context is cast to Activity, so the inflater must carry an Activity context.
        View result = inflater.inflate(R.layout.fragment_main_data_refresh, null);        // Инициация класса Context после раздувания разметки и получения корневого объекта.
        context = result.getContext();
        activity = (Activity)context;
        rootView = result;

        try {
            _flag_ = "1";
            // Reset here so that a recreated view loads again after onDestroyView cleared the
            // flag.
            active = true;
            // Инициализация прочих классов фрагмента.
            strings = new AppSignatureHelper(context);
            settings = new AutoStaticData(context);

            resources = getResources();

            _flag_ = "2";
            logPrefix = strings.decodeEntry(245);

            // Найдем представление списка по идентификатору.
            _flag_ = "3";
            recyclerView = result.findViewById(R.id.recycler_history);

            // Найдем представление визуального элемента обновления списка по идентификатору.
            refreshLayout = result.findViewById(R.id.frgm_history);

            // И присвоим ему обработчик события обновления.
            _flag_ = "4";
            refreshLayout.setOnRefreshListener(this);

            // Получение сохраненных настроек вкладок.
            _flag_ = "6";
            tabsJson = settings.getSettingText("main_tabs_json");

            _flag_ = "8";
            // The button is looked up in the activity's layout, not in this fragment's. If it is
            // absent, the resulting exception is logged with stage 8 and the view is still
            // returned.
            FloatingActionButton fab = activity.findViewById(R.id.fab);

            // Назначим обработчик нажатия плавающей кнопки.
            fab.setOnClickListener(this);

        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }

        return result;
    }

    /**
     * The lifecycle methods below build their log identifier from strings and logPrefix, which are
     * set in onCreateView before these callbacks run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Инициация класса Activity после onCreate и ранее, чем другие методы onStart, onResume.

        String oprocId = logPrefix + strings.decodeEntry(218);
        String _flag_ = null;
        try {
            _flag_ = "1";
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
    }

    @Override
    public void onStart() {
        // метод вызывается вслед за onActivityCreated и ранее, чем метод onResume.

        String oprocId = logPrefix + strings.decodeEntry(217);
        String _flag_ = null;
        try {
            _flag_ = "1";
            super.onStart();
        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
    }

    /**
     * Возобновление работы фрагмента после приостановки.
     * Обычно метод onResume() вызывается сразу после метода onStart().
     */
    @Override
    public void onResume() {

        String oprocId = logPrefix + strings.decodeEntry(153);
        String _flag_ = null;
        try {

            _flag_ = "1";
            super.onResume();

            // Вызов метода onResume() означает, что фрагмент стал видимым. Нужно обновить данные в видимом объекте.
            _flag_ = "2";
            loadHistory();
        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
    }

    /**
     * Обработка созданных меню.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the filter item even when its handling fails and the error is logged;
        // other items go to the superclass.
        String oprocId = logPrefix + strings.decodeEntry(7);
        String _flag_ = null;
        try {
            // Получим ключи дополнительных данных намерения.
            _flag_ = "1";
            strings.decodeEntry(68);
            String fa = strings.decodeEntry(52);
            String it = strings.decodeEntry(270);
            String lst = strings.decodeEntry(283);

            // Распознавание нажатой кнопки меню.
            _flag_ = "2";
            switch (item.getItemId()){

                // Обработчик кнопки Меню Фильтр.
                case R.id.menu_history_filter:

                    // Проверим признак 15.
                    _flag_ = "3";
                    // While flag 15 is set, the menu shows dialog 202 and marks galka_15 instead
                    // of opening the filter dialog.
                    if (settings.isHelpShown(15)) {
                        _flag_ = "3.1";
                        // Сохраним отметку galka_15.
                        settings.saveSettingNumber("galka_15", 1);

                        // Вызываем диалоговое окно 202.
                        _flag_ = "3.2";
                        Intent intent = new Intent(context, ActivityDialogs.class);
                        intent.putExtra(it, 202);
                        intent.putExtra(fa, 15);

                        _flag_ = "3.3";
                        startActivity(intent);

                    } else {
                        _flag_ = "3.4";
                        // Вызываем диалоговое окно выбора данных фильтра.
                        Intent intent = new Intent(context, ActivityDialogs.class);
                        intent.putExtra(it, 230);
                        intent.putExtra(lst, tabsJson);

                        _flag_ = "4.2";
                        // Request code 20031 must match the check in onActivityResult, which
                        // applies the returned tab settings.
                        startActivityForResult(intent, 20031);

                    }
                    break;

                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }

        // Событие обработано.
        return true;

    }

    /**
     * Обработка возвращаемых из вызванной активности данных.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Объявим флаг этапа и включим его в обработчик ошибки. По номеру этапа намного легче обнаруживать
        // ошибки для исправления.
        String _flag_ = "4.1";
        String filterValue = "";
        String oprocId = logPrefix + strings.decodeEntry(22);
        try {

            _flag_ = "1";
            super.onActivityResult(requestCode, resultCode, data);

            // Получим возвращаемые при выводе из активности данные.
            _flag_ = "2";
            String lst = strings.decodeEntry(283);

            _flag_ = "3";
            // Any result without an Intent is ignored entirely, including a successful request
            // 10001, so the deletion message is not shown in that case.
            if (data == null) {
                // Если возвращаемые данные null, то ничего не делаем, выходим из метода.
                return;
            }

            // Получим возвращенные в намерении дополнительные данные из объекта Bundle.
            Bundle extras = data.getExtras();
            if (extras != null) {

                // Извлечем переданную строку.
                filterValue = extras.getString(lst);

            }

            _flag_ = "4.1";
            // selectedItem must have been set by onMenuAction before this result arrives.
            // Otherwise removeItem2 receives null or a stale item.
            if (requestCode == 10001) {

                // Если операция была удалена.
                if (resultCode == Activity.RESULT_OK) {

                    // Сообщим пользователю об удалении операции.
                    settings.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);

                    // Удаление элемента списка событий с обновлением списка
                    _flag_ = "4.2";
                    adapter.removeItem2(selectedItem);

                }

            }

            // Для возврата данных фильтра.
            _flag_ = "5";
            if (requestCode == 20031){

                // Если фильтр подтвержден.
                _flag_ = "5.1";
                if (resultCode == Activity.RESULT_OK) {

                    // Сохраним полученные настройки вкладок.
                    tabsJson = filterValue;

                }
            }

            // Сообщение редактора операции (20001 заправка, 20002 прочие), вызванного из меню строки.
            _flag_ = "6";
            if ((requestCode == 20001 || requestCode == 20002) && resultCode == Activity.RESULT_OK
                    && AppUtils.isNotNullOrEmpty(filterValue)) {
                settings.showSnackbar(rootView, filterValue, 1);
            }


        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }

    }

    /**
     * Заполнение списка данными о событиях.
     */
    private void loadHistory() {

        String oprocId = logPrefix + strings.decodeEntry(246);
        String _flag_ = null;
        try {
            _flag_ = "1";

            // Получим данные списка и заполним их в адаптер.
            _flag_ = "2";
            new LoadTask().execute();

        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }

    }

    /**
     * Заполнение списка данными о событиях.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<Book>> {
        /**
         * Runs on the main thread before the query, so the spinner appears even for a refresh
         * started from onResume. Each call to loadHistory starts a separate task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Прежде чем получить данные списка, выведем на экран индикатор загрузки (обновления).
            refreshLayout.setRefreshing(true);

        }

        /**
         * Runs off the main thread. queryHistory reassigns the filterParams field from here.
         */
        @Override
        protected List<Book> doInBackground(Void... voids) {

            // Получим данные списка.
            return queryHistory();
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            super.onPostExecute(books);

            // Обновление списка выполняется, если фрагмент активен (видим).
            if (active) {

                // Заполним данными списка полученный кэш операций.
                populateList(books);

                // После обновления списка необходимо отключить индикатор обновления
                refreshLayout.setRefreshing(false);

            }
        }
    }

    private List<Book> queryHistory() {

        String oprocId = logPrefix + strings.decodeEntry(65);

        String _flag_ = "";

        String dateFormat;
        int ns = 0;
        int ss = 0;
        String dFrom = "";
        String ldTo = "";
        String cLst = "";
        String sLst = "";
        boolean allAutoCh = false;
        boolean amountCh = false;
        boolean categCh = false;
        boolean foldersCh = false;
        String startDate = "";      // Результирующий старт фильтра.
        String endDate = "";        // Результирующий финиш фильтра.

        // A new list is created on every load and becomes the cache used by onMenuAction once it
        // is shown. On an exception, whatever it holds at that moment is returned, so the list
        // shown may be empty.
        List<Book> loaded = new ArrayList<>();

        try {
            _flag_ = "1";

            // Если фрагмент уже закрыт, данные не загружаем.
            if (!active) {
                // Skips the query when the view is already destroyed and returns the new empty
                // list.
                return loaded;
            }
            settings.reloadSettings();

            // Текущая дата.
            _flag_ = "1.1";
            dateFormat = AppUtils.formatCurrentDate("dd.MM.yyyy");

            // Если есть сохраненные настройки, то мы их прочитаем
            if (AppUtils.isNotNullOrEmpty(tabsJson)) {

                _flag_ = "2.1";
                try {
                    JSONObject jsonObject = new JSONObject(tabsJson);
                    JSONArray setting_tabs = jsonObject.getJSONArray("setting_tabs");
                    for (int i = 0; i < setting_tabs.length(); i++) {

                        _flag_ = "2.2";
                        jsonObject = setting_tabs.getJSONObject(i);

                        // Если тип вкладки - Фильтр
                        _flag_ = "2.3";
                        int tab_title_id = jsonObject.getInt("tab_title_id");
                        _flag_ = "2.4";
                        if (tab_title_id == 5) {

                            _flag_ = "2.5";
                            if (jsonObject.has("tab_period_id"))
                                ns = jsonObject.getInt("tab_period_id");
                            _flag_ = "2.6";
                            if (jsonObject.has("tab_period_from"))
                                dFrom = jsonObject.getString("tab_period_from");
                            _flag_ = "2.7";
                            if (jsonObject.has("tab_period_to"))
                                ldTo = jsonObject.getString("tab_period_to");

                            _flag_ = "2.8";
                            if (jsonObject.has("tab_sorted_id"))
                                ss = jsonObject.getInt("tab_sorted_id");

                            _flag_ = "2.9";
                            // Unlike the other switches, a bad value here is swallowed locally, so
                            // reading continues with the remaining keys.
                            if (jsonObject.has("tab_folder_enabled")) {
                                // Некорректное значение считается выключенным без записи ошибки.
                                try {
                                    foldersCh = jsonObject.getBoolean("tab_folder_enabled");
                                } catch (Exception e) {
                                    foldersCh = false;
                                }
                            } else
                                foldersCh = false;

                            _flag_ = "2.10";
                            if (jsonObject.has("tab_categ_enabled"))
                                categCh = jsonObject.getBoolean("tab_categ_enabled");
                            _flag_ = "2.11";
                            if (jsonObject.has("tab_amount_enabled"))
                                amountCh = jsonObject.getBoolean("tab_amount_enabled");
                            _flag_ = "2.12";
                            if (jsonObject.has("tab_selected_oper"))
                                cLst = jsonObject.getString("tab_selected_oper");
                            _flag_ = "2.13";
                            if (jsonObject.has("tab_selected_section"))
                                sLst = jsonObject.getString("tab_selected_section");

                            _flag_ = "2.14";
                            if (jsonObject.has("tab_all_auto_enabled"))
                                allAutoCh = jsonObject.getBoolean("tab_all_auto_enabled");

                            // Only the first tab whose tab_title_id is 5 is read; later filter
                            // tabs are ignored. Keys missing from that tab keep the defaults
                            // declared above.
                            break;

                        }
                    }
                } catch (Exception e) {

                    // Ошибка чтения настроек: период и признак всех автоматических операций сбрасываются,
                    // загрузка продолжается.
                    settings.sendErrorReport(oprocId, _flag_, e);
                    ns = 0;
                    allAutoCh = false;

                }
            }

            // Определим границы периода по типу интервала.
            _flag_ = "3";
            // Only -1 and 1 to 4 set the bounds. The default 0, or any other value, leaves both
            // dates as empty strings. For example, ns = 2 gives startDate =
            // toSqlDate(formatDateShiftedBack(3)) and endDate = today converted from the dd.MM.yyyy
            // string.
            switch (ns) {

                // Период задан сохраненными датами.
                case -1:
                    startDate = AppUtils.toSqlDate(dFrom);      // Начальная дата фильтра.
                    endDate = AppUtils.toSqlDate(ldTo);         // Конечная дата фильтра.
                    break;

                // Для остальных типов конечная дата фильтра - текущая дата.
                case 1:

                    _flag_ = "3.1";
                    startDate = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(1));
                    endDate = AppUtils.toSqlDate(dateFormat);
                    break;

                case 2:
                    _flag_ = "3.2";
                    startDate = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(3));
                    endDate = AppUtils.toSqlDate(dateFormat);
                    break;

                case 3:
                    _flag_ = "3.3";
                    startDate = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(6));
                    endDate = AppUtils.toSqlDate(dateFormat);
                    break;

                case 4:
                    _flag_ = "3.4";
                    startDate = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(12));
                    endDate = AppUtils.toSqlDate(dateFormat);
                    break;

            }

            _flag_ = "4";
            JSONObject FVals = new JSONObject();

            // Фильтр дата и время.

            _flag_ = "4.1";
            FVals.put("start_date", startDate);
            FVals.put("end_date", endDate);

            FVals.put("sorted", ss);    // Параметр сортировки.

            // Фильтр категория и сумма.
            // Значения переключателей папки, категории, суммы и всех автоматических операций.
            FVals.put("folder_enabled", foldersCh);
            FVals.put("categ_enabled", categCh);
            FVals.put("amount_enabled", amountCh);
            FVals.put("all_auto_enabled", allAutoCh);

            // Параметры переключателя категория с сгенерированным списком выбранных оперций.
            FVals.put("categ_list", cLst);

            // Значение списка папок.
            FVals.put("section_list", sLst);

            _flag_ = "5";
            // Cleared before loading, so if the loader fails the floating button sends an empty
            // string rather than the parameters of an earlier load. A failure before this point
            // keeps the previous value.
            filterParams = "";

            OperationListLoader operationLoader = new OperationListLoader(context);
            _flag_ = "6";
            operationLoader.applyFilter(FVals);

            _flag_ = "7";
            loaded = operationLoader.loadOperations(4);

            _flag_ = "8";
            // Built only after a successful load. This value is what the floating button passes to
            // dialog 229.
            String confQueryStrings = operationLoader.toJson(AppUtils.isFlagOne(settings.getSettingNumber("Работа в затратах"))).toString();
            filterParams = confQueryStrings;

        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
        return loaded;
    }

    /**
     * Заполнение списка данными.
     */
    private void populateList(List<Book> transactionItems) {

        // Заполним список данными.
        String oprocId = logPrefix + strings.decodeEntry(247);
        String _flag_ = null;
        try {

            // Создадим экземпляр настраиваемого адаптера.
            _flag_ = "1";
            // A new adapter is created on every load over the list just loaded. Item clicks come
            // back through onToggle and context-menu picks through onMenuAction.
            items = transactionItems;
            adapter = new HistoryAdapter(transactionItems, this, settings, strings);

            // используем LinearLayoutManager
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);

            // Определим вид анимации добавления и удаления элементов.
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            // Назначим обработчик нажатия на поле элемента
            adapter.setToggleListener(this);

            _flag_ = "2";
            recyclerView.setAdapter(adapter);

            _flag_ = "3";
            recyclerView.setLayoutManager(layoutManager);

            // Назначим анимацию добавления и удаления элемента из RecyclerView.
            _flag_ = "4";
            recyclerView.setItemAnimator(itemAnimator);


        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
    }

    /**
     * Обработка нажатия на поле списка: прокрутка к выбранной позиции.
     * @param position позиция элемента
     */
    @Override
    public void onToggle(int position) {

        // Called by the adapter when an item is toggled, so the expanded item stays in view.
        recyclerView.scrollToPosition(position);

    }

    /**
     * Обработка выбора пункта контекстного меню списка.
     * @param item пункт меню
     * @param position позиция элемента списка
     */
    @Override
    public void onMenuAction(MenuItem item, int position) {

        String oprocId = logPrefix + strings.decodeEntry(248);
        String _flag_ = null;
        try {
            // Выделяем из кэша объект, соответствующий пункту списка,
            // для которого вызвано контекстное меню.

            _flag_ = "1";
            // The position indexes the cache. It matches the adapter order only because the
            // adapter was built from the same list that queryHistory returned. A position out of
            // range throws and is only logged.
            selectedItem = items.get(position);

            // Передаем выбранный пункт в общий для фрагментов обработчик пунктов контекстного меню списка.
            _flag_ = "2";
            OperationListLoader operationLoader = new OperationListLoader(context);

            _flag_ = "3";
            operationLoader.setFragment(HistoryFragment2.this);

            operationLoader.handleMenuAction(item, rootView, selectedItem);

        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }
    }

    /**
     * Вызов диалога по нажатию на плавающую кнопку.
     */
    @Override
    public void onClick(View view) {

        String oprocId = logPrefix + strings.decodeEntry(15);
        String _flag_ = null;
        try {
            _flag_ = "1";

            String it = strings.decodeEntry(270);
            String lst = strings.decodeEntry(283);

            _flag_ = "2";
            // Only the floating button is handled; clicks from other views are ignored.
            switch (view.getId()){

                case R.id.fab:

                    _flag_ = "4.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(it, 229);
                    intent.putExtra(lst, filterParams);

                    _flag_ = "4.2";
                    startActivity(intent);

                    break;

            }

        } catch (Exception e) {

            // Обработка ошибки.
            settings.reportError(oprocId, _flag_, e);

        }

    }

    /**
     * Обработчик события обновления списка из интерфейса SwipeRefreshLayout.OnRefreshListener.
     * Запрос списка с данными.
     */
    @Override
    public void onRefresh() {
        // Starts a new background load; the spinner is turned off in onPostExecute.
        loadHistory();
    }

    /**
     * При закрытии фрагмента, переводим флаг состояния в false, чтобы не пытаться отрисовать список
     * операций при получении их из базы.
     */
    @Override
    public void onDestroyView() {
        // Clearing the flag stops a running LoadTask from touching the destroyed views and makes a
        // pending queryHistory return early.
        super.onDestroyView();
        active = false;
    }

}
