package ru.NorneNia.AutoStatic.App.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.ItemAdapter;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.MenuItem2;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Screen with the reorderable list of car kinds. Drag order is saved as the "prioritet" column of
 * StaticAuto, and the entry with a non-zero chosen is kept as the "Машина" setting.
 */
public class PriorityListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, ActionListener,
                MenuActionListener, HolderListener {

    /** Фоновый обработчик загрузки списка видов авто. */
    private class PriorityLoadTask extends AsyncTask<Void, Void, List<MenuItem2>> {

        @Override
        protected List<MenuItem2> doInBackground(Void... voids) {
            return fetchItems();
        }

        @Override
        protected void onPostExecute(List<MenuItem2> items) {
            super.onPostExecute(items);

            // The task can finish after onDestroyView. Without this check setupList would touch a
            // RecyclerView that is no longer shown.
            if (active) {
                setupList(items);

                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshLayout.setRefreshing(true);
        }
    }

    private AppSignatureHelper strings;

    private AutoStaticData messenger;

    private Resources resources;

    private Context context;

    private View rootView;

    private String tag = "";

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private List<MenuItem2> items = new ArrayList<>();

    private boolean active = true;

    ItemAdapter adapter;

    private ItemTouchHelper touchHelper;

    /** Объект с описанием выбранного из списка вида авто. */
    MenuItem2 selectedItem;

    /**
     * Writes the order now shown by the adapter back to the database, then asks the host screen to
     * reload.
     */
    @Override
    public void onAction() {

        // Each method builds prefix from the section tag plus its own decoded name. errCode is
        // moved forward step by step, so reportError shows the last step reached before the
        // failure.
        String section = strings.decodeEntry(262);

        String prefix = tag + section;
        String errCode = "1";

        try {

            // Получаем текущий список видов авто
            items = adapter.getItems();

            errCode = "2";

            // Получаем доступ к БД
            SQLiteDatabase sqlDB = AutoStaticApp
                    .getInstance()
                    .getDatabase();

            errCode = "3";

            // Priorities are counted from the list size, capped at 100. With 100 or fewer items
            // the first row gets the size and the last row gets 1.
            int size = items.size();

            if (size > 100) {
                size = 100;
            }

            errCode = "4";

            // Обновляем данные о приоритетности видов авто
            for(int i = 0; i < items.size(); i++) {

                errCode = "5";

                // Получаем вид авто
                MenuItem2 item = items.get(i);

                int code = item.getNom();
                int select = item.getChosen();

                String name = item.getTitle();

                // Worked example with 3 items: index 0 gets 3, index 1 gets 2 and index 2 gets 1.
                // Sorting by "prioritet desc" in fetchItems brings back the same order.
                int priority = size - i;

                if (i > size) {
                    priority = 0;
                }

                // Если это "Выбранная" машина
                if (select > 0) {

                    errCode = "5.1";

                    // Сохраним номер выбранной машины
                    messenger.saveSettingNom("Машина", code);

                } else {
                    errCode = "5";
                }

                errCode = "6";

                // Установим новый приоритет для вида авто
                ContentValues cv = new ContentValues();
                cv.put("prioritet", priority);
                // Rows are matched by "nom", which is taken from the item nom. An item whose
                // nom matches no row updates nothing.
                sqlDB.update("StaticAuto", cv,
                        "nom = ?", new String[] {String.valueOf(code)});
            }

            errCode = "8";

            // The host must be ActivityApp. Any other activity makes the cast throw, and the catch
            // below reports it.
            if (getActivity() != null) {

                // Запросим перезагрузку данных основного экрана
                ((ActivityApp) getActivity()).refreshData();
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /** Функция для проверки и разбора результатов запросов на открытие активностей. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles results of the screens opened from this fragment. Request codes must match the
        // ones passed to startActivityForResult: 10004 is delete, 20013 is add or edit, and 20010
        // shows a comment only.
        String section = strings.decodeEntry(22);

        String comment = "";
        String prefix = tag + section;
        String errCode = "1";

        try {

            super.onActivityResult(requestCode, resultCode, data);

            errCode = "2";

            // Получим ключ комментария в интенте
            String REQUEST = strings.decodeEntry(283);

            errCode = "3";

            // Проверяем полученные параметры
            if (data == null) {
                return;
            }

            // Разбираем полученный интент
            Bundle bundle = data.getExtras();

            // Проверим комментарий
            if (bundle != null) {
                // The comment is read before the result code is checked, but it is only shown for
                // RESULT_OK.
                comment = bundle.getString(REQUEST);
            }

            // Проверим код завершения
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            errCode = "4";

            // Проверим что мы всё ещё активны
            if (!active) {
                return;
            }

            // От страницы удаления
            if (requestCode == 10004) {

                errCode = "5.1";

                // Выведем сообщение, что операция прошла успешно
                String msg = resources.getString(R.string.OperDel_ok);
                messenger.showSnackbar(rootView, msg, 1);

                errCode = "5.2";

                // Запросим удаления элемента
                adapter.removeValue(selectedItem);
            }

            errCode = "4";

            if (requestCode == 20010) {

                errCode = "6.1";

                // Если есть комментарий для вывода
                if (AppUtils.isNotNullOrEmpty(comment)) {

                    // Выведем его на экран
                    messenger.showSnackbar(rootView, comment, 1);
                }
            }

            errCode = "6";

            // Если завершение от страницы добавления или исправления
            if (requestCode == 20013) {

                errCode = "7.1";

                // Если есть комментарий для вывода
                if (AppUtils.isNotNullOrEmpty(comment)) {

                    // Выведем его на экран
                    messenger.showSnackbar(rootView, comment, 1);
                }
            }

            errCode = "7";

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected receives the add-record menu item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Загрузим разметку страницы
        @SuppressLint("InflateParams")
        View rootView = inflater
                .inflate(R.layout.fragment_main_data_refresh, null);
        this.rootView = rootView;

        // Выполним настройку страницы
        context = rootView.getContext();

        // Контекст страницы должен принадлежать активности
        Activity activity = (Activity) context;

        String section = "";

        // A fixed prefix is used here because tag is only decoded further down in this method.
        String prefix = "400";
        String errCode = "1";

        try {

            // Позначим, что страница отрисована
            active = true;

            // Получим обработчик сигнатуры приложения
            strings = new AppSignatureHelper(context);

            // Загрузим помощник обслуживания данных
            messenger = new AutoStaticData(context);

            // Получим доступ к ресурсам
            Resources resources = getResources();

            errCode = "2";

            // Загрузим имена секций
            section = strings.decodeEntry(303);
            // Путь к данному методу
            tag = section;

            errCode = "3";

            // Обозначим элементы
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_history);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.frgm_history);

            // Свяжем компоненты интерфейса с экземплярами классв
            this.resources = resources;
            this.recyclerView = recyclerView;
            this.refreshLayout = refreshLayout;

            errCode = "4";

            // Обработчик свайпа -> рефреш
            refreshLayout.setOnRefreshListener(this);

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Установить, что страница более не отрисована
        active = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add-record item is handled here. The call to super still runs and its result is
        // returned for every item.
        String section = strings.decodeEntry(7);

        String prefix = tag + section;
        String errCode = "1";

        try {

            int id = item.getItemId();

            String FIELD_NUMBER = strings.decodeEntry(52);
            String SCREEN = strings.decodeEntry(270);
            String PAGE_MODE = strings.decodeEntry(68);

            errCode = "2";

            // Основное меню
            switch (id) {

                // The first press may show help page 29 instead of the editor. The flag is saved
                // before the dialog opens.
                case R.id.menu_add_record:

                    // Проверим, требуется ли показ подсказки
                    boolean result = messenger.isHelpShown(29);

                    // Если требуется показ подсказки
                    if (result) {

                        errCode = "2.2";

                        // Включим флаг, что страница подсказки была показана
                        messenger.saveSettingNumber("galka_29", 1);

                        errCode = "2.3";

                        Intent intent = new Intent(context, ActivityDialogs.class);
                        // Выставим поля класс активности для выполнения
                        intent.putExtra(SCREEN, 202);
                        intent.putExtra(FIELD_NUMBER, 29);

                        errCode = "2.4";

                        // Создаём активность для отображения
                        startActivity(intent);

                    } else {

                        errCode = "2.5";

                        // Создаём активность для отображения
                        Intent intent = new Intent(context, ActivityNoNavigation.class);

                        // Выставим поля класс активности для выполнения
                        intent.putExtra(SCREEN, 212);
                        // Mode -100 with no FIELD_NUMBER opens the editor for a new record.
                        // Editing in onMenuAction passes mode 2 and the record number instead.
                        intent.putExtra(PAGE_MODE, -100);

                        errCode = "2.6";

                        // Запросим запуск и ожидаем результата от страницы
                        startActivityForResult(intent, 20013);
                    }

                    break;
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

        loadData();
    }

    /**
     * Takes the entry at position from the adapter's current list, not the last fetched one, so
     * the position matches what the user sees after dragging.
     */
    @Override
    public void onMenuAction(MenuItem menuItem, int position) {

        String section = strings.decodeEntry(248);

        String caption;
        String prefix = tag + section;
        String errCode = "1";

        try {

            // Получаем текущий список видов авто
            items = adapter.getItems();

            // Извлекаем информацию об элементе
            selectedItem = items.get(position);
            caption = selectedItem.getTitle();
            // Получаем код
            int nom = selectedItem.getNom();

            errCode = "1.2";

            String fontStart = AppUtils.getTextColorOpenTag(context);
            String fontEnd = AppUtils.closeTextColorTag();

            errCode = "2";

            // Сформируем сообщение для пользователя
            String msg = String.format(resources.getString(R.string.dialog_del_auto),
                        fontStart, fontEnd, caption);

            errCode = "3";

            String KEY_TITLE = strings.decodeEntry(70);
            String MSG_TITLE = strings.decodeEntry(69);
            String REQUEST = strings.decodeEntry(9);
            String FIELD_NUMBER = strings.decodeEntry(52);
            String PAGE_MODE = strings.decodeEntry(68);
            String SCREEN = strings.decodeEntry(270);

            errCode = "4";

            // Создаём объект
            Intent intent;

            // В зависимости от пункта меню
            switch(menuItem.getItemId()) {

                case R.id.menu_list_value_edit:

                    errCode = "2.5";

                    // Создаём активность для отображения
                    intent = new Intent(context, ActivityNoNavigation.class);

                    // Выставим поля класс активности для выполнения
                    intent.putExtra(SCREEN, 212);
                    intent.putExtra(PAGE_MODE, 2);
                    intent.putExtra(FIELD_NUMBER, nom);

                    errCode = "2.6";

                    // Запросим запуск и ожидаем результата от страницы
                    startActivityForResult(intent, 20013);

                    break;

                case R.id.menu_list_value_delete:

                    errCode = "5";

                    // Создаём активность для отображения
                    intent = new Intent(context, ActivityDialogs.class);

                    errCode = "5.1";

                    // Выставим поля класс активности для выполнения
                    intent.putExtra(SCREEN, 227);
                    intent.putExtra(MSG_TITLE, resources.getString(R.string.ValRazdelDel_title));
                    intent.putExtra(KEY_TITLE, msg);
                    intent.putExtra(FIELD_NUMBER, nom);
                    // The request code is also passed as an extra, in addition to being used as
                    // the result request code 10004.
                    intent.putExtra(REQUEST, 10004);

                    errCode = "5.2";

                    // Запросим запуск и ожидаем результата от страницы
                    startActivityForResult(intent, 10004);

                    break;

                default:

                    break;
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /**
     * touchHelper exists only after setupList has run once, so dragging is possible only after the
     * first load has finished.
     */
    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {

        // Начинаем перетаскивание элемента списка
        touchHelper.startDrag(holder);
    }

    /** Перекрываем метод для загрузки переопределённых настроечных
     *  параметров приложения в классе по-умолчанию. */
    @Override
    public void onResume() {

        String section = strings.decodeEntry(153);

        String prefix = tag + section;
        String errCode = "1";

        try {

            // Вызываем метод родительского класса
            super.onResume();

            // Settings are reloaded before loading, so fetchItems reads the current "Машина"
            // selection.
            messenger.reloadSettings();

            errCode = "2";

            // Запросим обновление видов машин
            loadData();

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /** Метод вызывается при запуске фрагмента. */
    @Override
    public void onStart() {

        String section = strings.decodeEntry(217);

        String prefix = tag + section;
        String errCode = "1";

        try {

            // Вызываем метод родительского класса
            super.onStart();

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /** Функция для получения списка видов авто. */
    private List<MenuItem2> fetchItems() {

        // Загружаем строку с заголовком секции
        String section = strings.decodeEntry(65);

        String[] mainHelp;
        List<MenuItem2> items = new ArrayList<>();
        MenuItem2 menuTab;
        String prefix = tag + section;
        String errCode = "1";

        try {

            // Сбрасываем список
            items = new ArrayList<>();

            // Если страница отрисована
            if (active) {

                errCode = "1.3";

                // Если страница ещё не выводилась
                if (messenger.isHelpShown(34)) {

                    errCode = "1.4";

                    // Получаем массив с пояснениями к основным кнопкам
                    mainHelp = getResources().getStringArray(R.array.new_funcs);

                    errCode = "1.5";

                    // Создаём элемент панели
                    menuTab = new MenuItem2();
                    // Указываем, что требуется показать текст подсказки
                    menuTab.setViewType(1);
                    // Указываем номер страницы с подсказкой
                    menuTab.setHelpIndex(34);
                    // Передаём строку с подсказкой
                    menuTab.setHelpText(mainHelp[34]);

                    // Заносим в список
                    items.add(menuTab);
                }

                menuTab = new MenuItem2();

                errCode = "2";

                // Получаем доступ к БД
                SQLiteDatabase sqlDB = AutoStaticApp
                        .getInstance()
                        .getDatabase();

                errCode = "3";

                // Получаем номер выбранной машины из настроек
                int machine = messenger.getSettingValue("Машина");

                errCode = "4";

                // Sorted by priority, highest first, then by name. Equal priorities, such as all
                // zero, fall back to alphabetical order.
                Cursor cursor = sqlDB.query("StaticAuto",
                        new String[] {"nom", "name"},
                        null, null, null, null,
                        "prioritet desc, name");

                errCode = "5";

                // Перебираем найденные виды авто
                if (cursor.moveToFirst()) {

                    do {

                        errCode = "6";

                        int nom = cursor.getInt(0);
                        String name = cursor.getString(1);

                        errCode = "7";

                        // Only the row whose "nom" equals the stored setting gets chosen 1. All
                        // others get 0.
                        boolean isCurrent = (machine == nom);

                        errCode = "8";

                        // Создаём элемент списка
                        menuTab = new MenuItem2();
                        menuTab.setTitle(name);
                        // Код
                        menuTab.setNom(nom);
                        // Отмечаем "машину", что выбрана
                        menuTab.setChosen(isCurrent ?  1 : 0);

                        errCode = "9";

                        // Добавляем его к списку
                        items.add(menuTab);

                    } while (cursor.moveToNext());

                } else {

                    // Добавляем пустой элемент
                    menuTab = new MenuItem2();
                    items.add(menuTab);
                }

                errCode = "10";

                // Закрываем рабочее представление данных
                cursor.close();
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }

        return items;
    }

    /** Функция для запуска фоновой загрузки данных из БД. */
    private void loadData() {

        // Загружаем строку с заголовком секции
        String section = strings.decodeEntry(246);

        String prefix = tag + section;
        String errCode = "1";

        try {

            errCode = "2";

            // Создаём обработчик потока данных
            PriorityLoadTask loadTask = new PriorityLoadTask();
            // Each call starts a new task. A pull-to-refresh during a running load starts a second
            // one.
            loadTask.execute();

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /**
     * Rebuilds the adapter and touch helper on each load. Reordering is enabled, and this fragment
     * receives the holder, action and menu callbacks.
     */
    private void setupList(List<MenuItem2> data) {

        // Загружаем строку с заголовком секции
        String section = strings.decodeEntry(247);

        String prefix = tag + section;
        String errCode = "1";

        try {

            adapter = new ItemAdapter(data, messenger, strings);

            LinearLayoutManager manager = new LinearLayoutManager(context);

            DefaultItemAnimator animator = new DefaultItemAnimator();

            errCode = "2";

            // Свяжем обработчик
            adapter.setListeners(this, this, this);
            // Разрешим выбор текущей машины
            adapter.setCheckable(true);

            errCode = "3";

            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            if (touchHelper != null)
                touchHelper.attachToRecyclerView(null);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            errCode = "4";

            // Свяжем компоненты с адаптером данных
            recyclerView.setAdapter(adapter);

            errCode = "5";

            // Установим определитель списка
            recyclerView.setLayoutManager(manager);

            errCode = "6";

            // Установим анимацию события списка
            recyclerView.setItemAnimator(animator);

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }
}
