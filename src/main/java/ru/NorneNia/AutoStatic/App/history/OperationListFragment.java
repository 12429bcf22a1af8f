package ru.NorneNia.AutoStatic.App.history;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.OperationListLoader;
import ru.NorneNia.AutoStatic.App.adapters.HistoryAdapter;
import ru.NorneNia.AutoStatic.App.items.Book;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.R;

/**
 * List of marked operations, filtered by oper_fix = 1. Removing the mark takes the entry out of
 * the list at once.
 */
public class OperationListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, MenuActionListener {

    /** Фоновый обработчик загрузки списка операций. */
    private class OperationLoadTask extends AsyncTask<Void, Void, List<Book>> {

        @Override
        protected List<Book> doInBackground(Void... voids) {
            return fetchItems();
        }

        @Override
        protected void onPostExecute(List<Book> items) {
            super.onPostExecute(items);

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

    /** Помощник обработки строк. */
    private AppSignatureHelper strings;

    /** Помощник работы с данными. */
    private AutoStaticData messenger;

    /** Ресурсы приложения. */
    private Resources resources;

    private Context context;

    /** Корневое представление данных фрагмента. */
    private View rootView;

    /** Идентификатор секции. */
    private String tag = "";

    /** Обработчик обновления списка. */
    private SwipeRefreshLayout refreshLayout;

    /** Обработчик списка операций. */
    private RecyclerView recyclerView;

    /** Список загруженных данных для отображения. */
    private List<Book> items = new ArrayList<>();

    /** Объект с описанием выбранной из списка операции. */
    Book selectedItem;

    /** Признак отображения активности на экране. */
    private boolean active = true;

    /** Обработчик списков. */
    HistoryAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        // strings is created in onCreateView, which runs earlier, so it is set here.
        String section = strings.decodeEntry(218);

        String errCode = "1";
        String prefix = tag + section;

        try {

            // Запускаем базовую логику загрузки страницы
            super.onActivityCreated(savedInstanceState);

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    /** Функция для проверки и разбора результатов запросов на открытие активностей. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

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
            if (data != null) {

                // Разбираем полученный интент
                Bundle bundle = data.getExtras();

                // Проверим комментарий
                if (bundle != null) {
                    comment = bundle.getString(REQUEST);
                }

                errCode = "4";

                // Проверим код завершения
                if (resultCode == Activity.RESULT_OK) {

                    errCode = "5";

                    // От страницы удаления
                    if (requestCode == 10001) {

                        errCode = "5.1";

                        // Выведем сообщение, что операция прошла успешно
                        String msg = resources.getString(R.string.OperDel_ok);
                        messenger.showSnackbar(rootView, msg, 1);

                        errCode = "5.2";

                        // Запросим удаления элемента
                        adapter.removeItem2(selectedItem);
                    }
                }
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Stored in the field because snackbars in onActivityResult and the loader in onMenuAction
        // need the root view.
        this.rootView = rootView;

        // Выполним настройку страницы
        context = rootView.getContext();

        String section = "";

        // A fixed prefix, because tag is not decoded yet at this point.
        String prefix = "012";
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
            section = strings.decodeEntry(203);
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
    public void onRefresh() {

        loadData();
    }

    /**
     * position indexes the last fetched list, which must be in the same order as the adapter.
     */
    @Override
    public void onMenuAction(MenuItem item, int position) {

        String section = strings.decodeEntry(248);

        String prefix = tag + section;
        String errCode = "1";

        try {

            // Извлекаем информацию об операции
            selectedItem = items.get(position);

            errCode = "2";

            OperationListLoader loader = new OperationListLoader(context);

            errCode = "3";

            // Инициализируем вызывающий фрагмент
            loader.setFragment(this);
            // Передаём пункт меню, представление и выбранную операцию
            loader.handleMenuAction(item, rootView, selectedItem);

            errCode = "4";

            // Если с записи снята отметка, уберём её из списка
            if (item.getItemId() == R.id.menu_oper_unfix) {
                adapter.removeItem2(selectedItem);
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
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

            // Settings are reloaded before the list is fetched again.
            messenger.reloadSettings();

            errCode = "2";

            // Запросим обновление списка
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

    /** Функция для получения списка операций. */
    private List<Book> fetchItems() {

        // Загружаем строку с заголовком секции
        String section = strings.decodeEntry(65);

        String prefix = tag + section;
        String errCode = "1";

        // Сбрасываем список
        List<Book> items = new ArrayList<>();

        try {

            // Если страница отрисована
            if (active) {

                errCode = "1";

                // Получим объект для хранения фильтров списка
                JSONObject object = new JSONObject();
                // The filter value is passed as the string "1", not as a number.
                object.put("oper_fix",
                        String.valueOf(1));

                errCode = "2";

                OperationListLoader loader = new OperationListLoader(context);

                errCode = "3";

                // Передаём фильтр на переопределение
                loader.applyFilter(object);

                errCode = "4";

                // Загрузим операции
                items = loader.loadOperations(5);
            }

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }

        return items;
    }

    /**
     * A new adapter is created on each load and replaces the previous one in the RecyclerView.
     */
    private void setupList(List<Book> data) {

        // Загружаем строку с заголовком секции
        String section = strings.decodeEntry(247);

        String prefix = tag + section;
        String errCode = "1";

        try {

            items = data;

            adapter = new HistoryAdapter(data, this, messenger, strings);

            LinearLayoutManager manager = new LinearLayoutManager(context);

            DefaultItemAnimator animator = new DefaultItemAnimator();

            errCode = "2";

            // Свяжем компоненты с адаптером данных
            recyclerView.setAdapter(adapter);

            errCode = "3";

            // Установим определитель списка
            recyclerView.setLayoutManager(manager);

            errCode = "4";

            // Установим анимацию события списка
            recyclerView.setItemAnimator(animator);

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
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
            OperationListFragment.OperationLoadTask loadTask = new OperationListFragment.OperationLoadTask();

            // Запускаем поток
            loadTask.execute();

        } catch (Exception e) {

            messenger.reportError(prefix, errCode, e);
        }
    }
}
