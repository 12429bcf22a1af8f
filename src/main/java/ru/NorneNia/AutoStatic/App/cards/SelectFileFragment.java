/*
 * Lets the user browse folders under external storage and pick either a file with a given
 * extension or the current folder, returning the path to the hosting activity as its result.
 * onCreateView calls initViews, which reads the select mode and the extension from the intent,
 * sizes the view and sets the root path. onResume then calls loadFiles, which runs FileListTask:
 * onPreExecute shows the path and a spinner on the main thread, doInBackground calls listFiles,
 * and onPostExecute builds a fresh adapter. Tapping a row either enters a readable and writable
 * folder, which reloads the list, or returns the file's path. fileItems is shared by the
 * background listing and the tap handler, and isViewActive stops a late task from touching a
 * destroyed view.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.ListValuesAdapter;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.R;

public class SelectFileFragment extends Fragment implements View.OnClickListener, MenuItemListener {
    private String logPrefix = "";
    private View rootView;
    private RecyclerView recyclerView;
    private Activity activity;
    /**
     * Replaced by a new adapter on every listing, not updated in place.
     */
    ListValuesAdapter adapter;
    private Context context;

    private AppSignatureHelper strings;
    private AutoStaticData logger;

    /**
     * The "/" placeholder is replaced in initViews by the external storage path; comparing
     * currentPath with it decides whether a ".." row and the select button appear.
     */
    private String rootPath = "/";
    private String currentPath;
    /**
     * Set only when a non-root folder is listed, to that folder's path plus a trailing slash; it
     * is what the select button returns.
     */
    private String selectedPath;
    private Resources resources;
    private Button selectButton;
    private ProgressBar progressBar;
    private TextView pathText;
    Chapter selectedItem;
    /**
     * Held without a dot; listFiles compares file suffixes with "." + fileExtension, so "txt"
     * matches "notes.txt".
     */
    private String fileExtension = "";
    /**
     * Mode 1 turns showUpButton off, which keeps the select-folder button hidden for the whole
     * session.
     */
    private int selectMode;
    private Boolean showUpButton = true;
    /**
     * Reassigned to a new list at the start of each listFiles run, and the same list goes to the
     * adapter, so adapter positions index straight into it.
     */
    private List<Chapter> fileItems = new ArrayList<>();
    /**
     * Cleared in onDestroyView; listFiles and onPostExecute check it so a task that finishes late
     * leaves the views alone.
     */
    private boolean isViewActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Инициализация фрагмента
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // With a null parent, the layout_* attributes of the XML root are not applied; initViews
        // sets params on the view itself.
        rootView = inflater.inflate(R.layout.fragment_select_file, null);

        // Необходимые установки
        context = rootView.getContext();
        activity = (Activity) context;

        String step = null;
        try {
            step = "1";
            isViewActive = true;
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);
            resources = getResources();

            // Префикс для лога
            step = "2";
            logPrefix = strings.decodeEntry(339);

            step = "3";
            initViews();
        } catch (Exception e) {
            // Uses a fixed tag because logPrefix may not be set yet when this fires.
            logger.reportError("226", step, e);
        }

        return rootView;
    }

    // Отображение списка
    private void displayFiles(List<Chapter> fileList) {
        String LOG_TAG = logPrefix + strings.decodeEntry(247);

        String step = null;
        try {
            step = "1";
            // Инициализация создания "шаблона" листа
            adapter = new ListValuesAdapter(fileList, SelectFileFragment.this, logger, strings);
            adapter.setMode(1);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

            step = "2";
            // Добавить адаптер
            recyclerView.setAdapter(adapter);
            step = "3";
            // Добавить упорядочивание
            recyclerView.setLayoutManager(layoutManager);
            step = "4";
            // Анимация
            recyclerView.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Получение списка файлов
    private void loadFiles() {
        String step = null;

        String LOG_TAG = logPrefix + strings.decodeEntry(246);
        try {
            step = "1";
            step = "2";
            // An AsyncTask instance can run only once, so each reload creates a new task.
            new FileListTask().execute();
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Асинхронное получение списка файлов
    private class FileListTask extends AsyncTask<Void, Void, List<Chapter>> {

        @Override
        protected List<Chapter> doInBackground(Void... params) {
            // Runs off the main thread; listFiles reads the file system and fields but touches no
            // views.
            return listFiles();
        }

        @Override
        protected void onPostExecute(List<Chapter> fileList) {
            super.onPostExecute(fileList);

            // If the view was destroyed during the listing, the result is dropped and the spinner
            // is left as it was.
            if (isViewActive) {
                // Отобразить список результатов
                displayFiles(fileList);

                // По окончании
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Показать путь к файлу
            String info = resources.getString(R.string.file_path_title) + " " +
                    currentPath;
            // Runs on the main thread before doInBackground, so the path shown is the one about to
            // be listed.
            pathText.setText(info);

            // Перед началом
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // When showUpButton is false the button keeps the GONE state set in initViews.
            if (showUpButton) {
                if (!currentPath.equals(rootPath)) {
                    selectButton.setVisibility(View.VISIBLE);
                } else {
                    selectButton.setVisibility(View.GONE);
                }
            }
        }
    }

    // Получить список файлов в текущей папке
    private List<Chapter> listFiles() {

        String LOG_TAG = logPrefix + strings.decodeEntry(65);

        String step = null;
        // Инициализация буфера списка файлов
        fileItems = new ArrayList<>();

        // Если экран уже закрыт не обрабатывать
        if (!isViewActive)
            return fileItems;

        try {
            step = "2";
            List<String> fileNames = new ArrayList<>();
            List<String> filePaths = new ArrayList<>();
            // Обрабатываемый объект
            Chapter fileItem = new Chapter();

            step = "3";
            // Получить список каталогов и файлов в текущей папке
            File curFolder = new File(currentPath);
            // Returns null when the folder cannot be listed; the loop below then throws, the catch
            // logs it, and the list keeps only the ".." row if one was added.
            File[] files = curFolder.listFiles();

            step = "4";
            if (!currentPath.equals(rootPath)) {
                // Добавить элемент для перехода на уровень выше
                step = "4.1";
                fileItem = new Chapter();

                fileItem.setName("..");
                // The ".." row points at the parent folder, e.g. ".../0/Download" gives ".../0";
                // tapping it goes through the folder branch of onPositionSelected.
                fileItem.setPath(curFolder.getParent());

                // Добавить элемент в начало
                step = "4.2";
                fileItems.add(fileItem);
                // Сохранить правильный путь
                selectedPath = currentPath + "/";
            }

            step = "5";
            // Заполнить список файлов
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                step = "5.1";

                // Если имя соответствует файлу или папке
                if (file.isDirectory()) {
                    // Файл является каталогом, проверить доступ
                    step = "5.2";
                    // A folder is listed only when it is both readable and writable; the same test
                    // guards entering it in onPositionSelected.
                    if (!(file.canRead() & file.canWrite()))
                        continue;

                    // Не добавлять скрытые файлы
                    if (".".equals(file.getName().substring(0, 1)))
                        continue;

                    // Иначе добавить в список
                    step = "5.3";
                    // The trailing slash marks folders in the list and also takes part in sorting,
                    // where '/' sorts after '.', so "a.txt" comes before "a/".
                    fileNames.add(file.getName()+"/");
                    filePaths.add(file.getPath());
                } else {
                    // Добавить только файлы с указанным типом
                    step = "5.4";
                    int dot = file.getName().lastIndexOf(".");
                    // A dot at index 0 or no dot at all skips the file, e.g. ".txt" and "README"
                    // are both left out.
                    if (!(dot > 0))     // у файла есть расширение
                        continue;
                    // Uses the last dot and a case-sensitive compare: "a.tar.gz" yields ".gz", and
                    // "a.TXT" does not match "txt".
                    if (!file.getName().substring(dot).equals("."+fileExtension))
                        continue;

                    step = "5.5";
                    fileNames.add(file.getName());
                    filePaths.add(file.getPath());
                }
            }

            step = "6";
            // Упорядочить по именам, сохраняя соответствие путей
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < fileNames.size(); i++)
                order.add(i);
            // String.compareTo is case-sensitive, so uppercase names come first: "Music/" sorts
            // before "docs/".
            Collections.sort(order, (first, second) -> fileNames.get(first).compareTo(fileNames.get(second)));

            step = "7";
            // Добавить все элементы в список
            if (fileNames.size() > 0) {
                step = "7.1";
                for (int i = 0; i < fileNames.size(); i++) {
                    // Новый заполненный элемент
                    fileItem = new Chapter();

                    // Sorted entries go after the ".." row, which therefore stays at position 0
                    // whenever it is present.
                    fileItem.setName(fileNames.get(order.get(i)));
                    fileItem.setPath(filePaths.get(order.get(i)));

                    // Добавить элемент в список
                    step = "7.3";
                    fileItems.add(fileItem);
                }
            }
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }

        return fileItems;
    }

    @Override
    public void onMenuItemSelected(MenuItem item, int position) {

    }

    @Override
    public void onPositionSelected(int position) {
        String LOG_TAG = logPrefix + strings.decodeEntry(281);

        String step = null;
        try {
            step = "1";
            // The position comes from the adapter and indexes fileItems, which must be the list
            // last returned by listFiles.
            selectedItem = fileItems.get(position);
            String selectedFile = selectedItem.getPath();

            step = "2";
            String KEY_NOM = strings.decodeEntry(283);

            String textError = resources.getString(R.string.Papka);
            String textError2 = resources.getString(R.string.PapkaNot);

            step = "3";
            File newFile = new File(selectedFile);

            step = "4";
            // Если принимается путь
            if (newFile.isDirectory()) {
                step = "5";
                // Файл является каталогом, проверить доступ
                if (newFile.canRead() & newFile.canWrite()) {
                    // Обновить текущий путь и вывести список
                    currentPath = selectedFile;
                    // Получить данные экрана
                    loadFiles();
                } else {
                    logger.showSnackbar(rootView,
                            textError + " " + newFile.getName() + " " + textError2,
                            0);
                }
            } else {
                // Передать выбранный файл
                step = "6.3";
                Intent data = new Intent();
                step = "6.4";
                // Uses the same key as the select-folder result in onClick, so the caller reads
                // one key for either kind of pick.
                data.putExtra(KEY_NOM, newFile.getPath());
                step = "6.5";
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Контролы экрана
    // Общие контролы
    private void initViews() {
        String LOG_TAG = logPrefix + strings.decodeEntry(269);

        String step = null;
        try {
            step = "1";
            String KEY_MODE = strings.decodeEntry(25);
            String KEY_PATH = strings.decodeEntry(26);

            // -2. Получить параметры списка папок
            step = "2";
            // Принятые параметры
            Bundle arguments = activity.getIntent().getExtras();

            if (arguments != null) {
                // Bundle.getInt returns 0 for a missing key, so without this extra the select
                // button stays available.
                selectMode = arguments.getInt(KEY_MODE);
                fileExtension = arguments.getString(KEY_PATH);
            }

            // -3. Настройка параметров экрана
            if (selectMode == 1)
                showUpButton = false;
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
            return;
        }
        // -<<< Параметры

        step = "3";
        try {
            // -4. Выделить элементы экрана
            selectButton = rootView.findViewById(R.id.value_selected_folder);
            Button clearButton = rootView.findViewById(R.id.value_clear);

            progressBar = rootView.findViewById(R.id.progress_list);
            recyclerView = rootView.findViewById(R.id.recycler_list);
            pathText = rootView.findViewById(R.id.file_path);

            // -5. Определить размеры экрана
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // The shorter screen side sets a square window, e.g. 1080×2340 gives 1080 and then 972
            // pixels.
            int size = Math.min(width, height);

            // -6. Задать размер основного окна
            LinearLayout.LayoutParams params = null;
            double sizeRatio = (double) size * 0.9;
            int mainSize = (int) Math.round(sizeRatio);

            params = new LinearLayout.LayoutParams(mainSize,
                    mainSize);

            // Replaces the root's params with a square LinearLayout size.
            rootView.setLayoutParams(params);

            // -7. Первоначально указатель уровня не активен
            step = "4";
            selectButton.setVisibility(View.GONE);

            // -8. Начинаем с корневого уровня
            step = "5";
            // Listing starts at the external storage root; onResume, which runs after this, lists
            // it through loadFiles.
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            currentPath = rootPath;

            // -9. Обработчики нажатий
            step = "6";
            // Обработчик выбора текущей папки
            selectButton.setOnClickListener(this);
            // Обработчик закрытия окна без выбора
            clearButton.setOnClickListener(this);
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Обработчики кнопок на экране
    // Набор методов и объектов для обработки действий по нажатию на кнопку

    // Обработчик нажатия на кнопку
    @Override
    public void onClick(View v) {
        String step = "";

        String LOG_TAG = logPrefix + strings.decodeEntry(15);

        try {
            step = "1";
            String KEY_NOM = strings.decodeEntry(283);

            step = "2";
            switch (v.getId()) {
                case R.id.value_selected_folder: {
                    step = "2.1";
                    Intent data = new Intent();
                    step = "2.2";
                    data.putExtra(KEY_NOM, selectedPath);
                    step = "2.3";
                    activity.setResult(Activity.RESULT_OK, data);
                    step = "2.4";
                    activity.finish();
                    break;
                }
                case R.id.value_clear: {
                    step = "3";
                    Intent data = new Intent();
                    step = "3.1";
                    // Cancelling still returns an intent, carrying an empty path under the same
                    // key, with RESULT_CANCELED.
                    data.putExtra(KEY_NOM, "");
                    step = "3.2";
                    activity.setResult(Activity.RESULT_CANCELED, data);
                    step = "3.3";
                    activity.finish();
                    break;
                }
            }
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Обработчик возобновления окна
    @Override
    public void onResume() {
        String step = null;

        String LOG_TAG = logPrefix + strings.decodeEntry(153);

        try {
            step = "1";
            super.onResume();

            step = "2";
            // Получить данные экрана
            loadFiles();
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Обработчик закрытия окна
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set after the view is torn down; pending tasks check it before touching any view.
        isViewActive = false;
    }
}
