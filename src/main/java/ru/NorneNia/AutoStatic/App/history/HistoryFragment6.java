/*
 * Shows the list of planned operations stored in the StaticPlan table for the currently selected
 * car, plus plans with auto_nom 0. The list can be refreshed by swiping, and the record menu edits
 * or deletes a plan. Loading starts in onResume or onRefresh: loadHistory starts LoadRecordsTask,
 * which runs queryRecords off the main thread and passes the result to setupRecycler on the main
 * thread. Edit, add and delete open other activities with request codes 20028 and 10007, and
 * onActivityResult handles the outcome. Most methods wrap their work in try/catch and pass a step
 * label to settings.reportError, so a failure is logged rather than thrown.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.PlanCardAdapter;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.Release;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Фрагмент - список запланированных операций
 *
 */

public class HistoryFragment6 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MenuActionListener {

    /**
     * The plan chosen in onMenuAction. onActivityResult later removes this same object from the
     * adapter after a confirmed delete, so it must not be replaced between the two calls.
     */
    Release selectedRecord;
    /**
     * Rebuilt on every load by setupRecycler. onActivityResult calls removePlan on it, so it is
     * only valid after at least one load has finished.
     */
    PlanCardAdapter adapter;

    private AutoStaticData settings;
    private AppSignatureHelper strings;
    private Resources resources;

    /**
     * Taken from the inflated root view in onCreateView and used to build intents and the layout
     * manager. It stays null until onCreateView has run.
     */
    private Context context;
    /**
     * Prepended to every error location so that reports from this fragment can be told apart. It
     * stays empty until onCreateView sets it.
     */
    private String logPrefix = "";
    /**
     * Kept as the anchor view for the snackbars shown in onActivityResult.
     */
    private View rootView;

    /**
     * Holds the list from the most recent completed load. onMenuAction indexes it by adapter
     * position, so it must be the same list instance that was given to the adapter.
     */
    private List<Release> records = new ArrayList<>();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Set to true in onCreateView and false in onDestroyView. queryRecords returns an empty list
     * while it is false, and onPostExecute skips the UI update, so a late task does not touch a
     * view that has been destroyed.
     */
    private boolean active = true;

    /**
     * настройка адаптера
     */
    private void setupRecycler(List<Release> data) {

        // настройка списка
        String errorLocation = logPrefix + strings.decodeEntry(247);
        // Each assignment to step marks how far the method got, and the catch block reports that
        // label together with the exception.
        String step = null;

        try {

            step = "1";
            // The field is reassigned here, on the main thread, before the new adapter is
            // attached, so menu positions from the new adapter always index the matching list.
            this.records = data;
            // A new adapter and a new layout manager are created on every reload rather than
            // updating the existing ones. The fragment passes itself in as the MenuActionListener,
            // which links card menus to onMenuAction.
            this.adapter = new PlanCardAdapter(data, this, settings, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
            DefaultItemAnimator animator = new DefaultItemAnimator();

            step = "2";
            this.recyclerView.setAdapter(this.adapter);
            step = "3";
            this.recyclerView.setLayoutManager(layoutManager);
            step = "4";
            this.recyclerView.setItemAnimator(animator);

        } catch (Exception e) {
            settings.reportError(errorLocation, step, e);
        }

    }

    /**
     * Загрузите историю.
     */
    private void loadHistory() {

        // чтение данных
        String errorLocation = logPrefix + strings.decodeEntry(246);
        String step = null;

        try {
            // Step "1" does no work; only starting the task can fail here.
            step = "1";

            step = "2";
            // Each call starts a separate task. onPreExecute shows the refresh spinner, and
            // onPostExecute hides it once the list has been set.
            new LoadRecordsTask().execute();

        } catch (Exception e) {
            settings.reportError(errorLocation, step, e);
        }

    }

    /**
     * Запросите перечисленные записи.
     *
     * @return список
     */
    private List<Release> queryRecords() {

        // читаем список
        String errorPlace = logPrefix + strings.decodeEntry(65);
        // A new list is built on every load; setupRecycler stores it in the field that
        // onMenuAction reads by adapter position, so both come from the same load.
        List<Release> records = new ArrayList<>();
        // If any step throws, the error is reported and the list built so far is returned, so the
        // UI still receives a possibly partial list.
        String step = null;

        try {

            step = "1";

            // When the view has already been destroyed, no query runs and an empty list is
            // returned.
            if (active) {

                step = "1.3";

                // показать пункт о новых функциях
                if (this.settings.isHelpShown(7)) {

                    step = "1.4";
                    // The string array must hold at least eight entries, because index 7 is read
                    // below.
                    String[] news = getResources().getStringArray(R.array.new_funcs);

                    step = "1.5";
                    Release news_obj = new Release();
                    news_obj.setMode(1);
                    news_obj.setOrdinal(7);
                    news_obj.setSummary(news[7]);
                    // The help card is added before any plan rows, so it takes adapter position 0
                    // and moves every plan down by one position. onMenuAction reads records by
                    // that same shifted position.
                    records.add(news_obj);

                }

                // This Release is replaced for every row. It is only added as-is when the query
                // returns no rows.
                Release record = new Release();
                int ordinal;
                String time, operName, date, comment = "";

                step = "2";
                SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();

                step = "3";
                int carNom = this.settings.getSettingValue("Машина");
                // The leading space separates the formatted number from the unit. For example, the
                // number 15000 and the unit text km give something like "15000 km", depending on
                // formatSum.
                String distanceUnit = " " + this.settings.getSettingText("Расстояние");

                step = "4";
                // Column 8 is a 0/1 flag for "has mileage"; "order by 9" sorts on it by position
                // (SQL counts from 1), so plans with mileage come first, ordered by mileage, then
                // date, time and id. auto_nom 0 matches plans for every car, and carNom adds the
                // currently selected car.
                String query = "select p._id, p.dat, p.tim, p.oper, p.comment, p.color_oper, p.ment, p.kilometrazh, " +                               // 0 - 7
                        "case when ifnull(p.kilometrazh, 0) = 0 then 0 else 1 end " +  // 8
                        "from StaticPlan p " +
                        "where p.auto_nom in (0, " + carNom + ") " +
                        "order by 9 desc, ifnull(p.kilometrazh, 0), date(p.dat), p.tim, p._id";
                step = "5";
                // The query has no bound arguments. carNom is an int read from settings, so its
                // value is concatenated directly into the SQL string.
                Cursor plans = database.rawQuery(query, null);

                step = "6";

                if (plans.moveToFirst()) {

                    do {

                        step = "7";
                        ordinal = plans.getInt(0);
                        date = plans.getString(1);
                        time = plans.getString(2);
                        operName = plans.getString(3);
                        // A null comment is turned into an empty string so that the concatenations
                        // below never produce the text "null".
                        comment = plans.isNull(4) ? "" : plans.getString(4);
                        String color = plans.getString(5);
                        String targets = this.resources.getString(R.string.StrPlanMent) + ": ";
                        // Only the value 1 counts as Yes; 0, null (which getInt reads as 0) and
                        // any other value give No.
                        if (plans.getInt(6) == 1)
                            targets += this.resources.getString(R.string.DialogYes);
                        else
                            targets += this.resources.getString(R.string.DialogNo);
                        String mileageText = "";

                        step = "7";

                        // пробег с единицей измерения
                        if (plans.getInt(7) > 0) {
                            // The mileage is only shown when the stored value is positive, so zero
                            // or null mileage leaves mileageText empty and the record's mileage
                            // unset.
                            mileageText = this.settings.formatSum(plans.getString(7)) + distanceUnit;
                        }

                        step = "8";
                        // The comment is separated from the "Ment: Yes/No" line by a blank line.
                        // Since targets is always appended, comment is never empty below.
                        if (AppUtils.isNotNullOrEmpty(comment))
                            comment += "\n\n";
                        comment += targets;

                        step = "9";
                        // The date and time are shown only when both are present. For example, a
                        // stored date with an empty time gives an empty date, so setDateTime is
                        // not called.
                        if (AppUtils.isNotNullOrEmpty(date) &&
                                AppUtils.isNotNullOrEmpty(time)) {
                            step = "9.1";
                            // formatDateDotted converts the stored date into dotted form, and the
                            // time is appended after a space.
                            date = AppUtils.formatDateDotted(date) + " " + time;
                        } else
                            date = "";

                        step = "10";
                        record = new Release();
                        record.setOrdinal(ordinal);

                        // Each setter is called only for non-empty values, so the Release keeps
                        // its defaults for missing fields.
                        if (AppUtils.isNotNullOrEmpty(operName))
                            record.setTitle(operName);

                        if (AppUtils.isNotNullOrEmpty(mileageText))
                            record.setMileage(mileageText);

                        if (AppUtils.isNotNullOrEmpty(color))
                            record.setColor(color);

                        if (AppUtils.isNotNullOrEmpty(comment))
                            record.setComment(comment);

                        if (AppUtils.isNotNullOrEmpty(date))
                            record.setDateTime(date);

                        step = "11";
                        records.add(record);

                    } while (plans.moveToNext());

                } else {
                    // When the car has no plans, a single Release with no fields set is added, so
                    // the adapter always receives at least one row after the optional help card.
                    record = new Release();
                    records.add(record);
                }

                step = "12";
                // The cursor is closed only after all rows have been copied into Release objects.
                plans.close();

            }

        } catch (Exception e) {
            this.settings.reportError(errorPlace, step, e);
        }

        return records;

    }

    /**
     * Обновите.
     */
    @Override
    public void onRefresh() {
        // A swipe reloads the whole list from the database by the same path as onResume.
        loadHistory();
    }

    /**
     * Выбор пункта меню для редактирования или удаления плана
     *
     * @param item выбранный пункт меню
     */
    @Override
    public void onMenuAction(MenuItem item, int pos) {

        // меню  Опции записи редактирования и удаления
        String errorLocation = logPrefix + strings.decodeEntry(248);
        String step = "1";

        int ordinal;
        String label = "";

        try {
            // pos is an adapter position and is applied to the list from the last load. The help
            // card at position 0 also has an entry there, so the indexes line up.
            this.selectedRecord = this.records.get(pos);

            ordinal = this.selectedRecord.getOrdinal();
            label = this.selectedRecord.getTitle();
            String detail = this.selectedRecord.getMileage();
            String dateTime = this.selectedRecord.getDateTime();
            step = "1.1";
            detail = AppUtils.isNotNullOrEmpty(detail) ? detail : "";
            // Builds the text shown in parentheses. With mileage only, it is just the mileage.
            // With both mileage and date-time, they are joined by a comma and a space. With
            // date-time only, there is no leading comma. With neither, the parentheses are empty.
            detail += AppUtils.isNotNullOrEmpty(dateTime) ? (detail.length() == 0 ? "" : ", ") + dateTime : "";
            // No space is inserted before the parenthesis. For example, the title Oil with the
            // mileage 15000 km gives the label Oil(15000 km), which is used in the delete prompt.
            label += "(" + detail + ")";

        } catch (Exception e) {
            this.settings.reportError(errorLocation, step, e);
            return;
        }

        String tagId;
        String tagCaption;
        String tagMessage;
        String tagValue;
        String tagRequest;
        String tagType;
        String tagParameter;

        // The extra keys are decoded once, before the switch. If decoding fails, the method
        // returns without opening anything.
        try {
            strings.decodeEntry(76);
            tagId = strings.decodeEntry(52);
            tagCaption = strings.decodeEntry(69);
            tagMessage = strings.decodeEntry(70);
            tagValue = strings.decodeEntry(71);
            tagRequest = strings.decodeEntry(9);
            tagType = strings.decodeEntry(68);
            tagParameter = strings.decodeEntry(270);
        } catch (Exception e) {
            step = "2";
            this.settings.reportError(errorLocation, step, e);
            return;
        }

        try {

            switch (item.getItemId()) {
                case R.id.menu_plan_edit:
                    step = "2.1";

                    // РЕЖИМ ЗАПИСИ
                    Intent intent = new Intent(this.context, ActivityNoNavigation.class);
                    // Edit mode passes type 2 and the plan's id. The add path in
                    // onOptionsItemSelected passes type -100 and no id, but uses the same request
                    // code 20028, so both are handled in one branch of onActivityResult.
                    intent.putExtra(tagParameter, 223);
                    intent.putExtra(tagType, 2);
                    intent.putExtra(tagId, ordinal);
                    step = "2.2";
                    startActivityForResult(intent, 20028);
                    break;

                case R.id.menu_plan_delete:

                    // ОКНО УДАЛЕНИЯ
                    String title = this.resources.getString(R.string.PlanDel_text1) + " «" + label + "»?";

                    step = "3.2";
                    intent = new Intent(this.context, ActivityDialogs.class);
                    step = "3.3";
                    // The delete confirmation receives the plan id as its value, and also the
                    // request code 10007 as an extra. That code matches the one passed to
                    // startActivityForResult, which is the code onActivityResult checks before
                    // removing the card.
                    intent.putExtra(tagParameter, 227);
                    intent.putExtra(tagCaption, this.getResources().getString(R.string.PlanDel_title));
                    intent.putExtra(tagMessage, title);
                    intent.putExtra(tagValue, ordinal);
                    intent.putExtra(tagRequest, 10007);
                    step = "3.4";
                    startActivityForResult(intent, 10007);
                    break;

            }

        } catch (Exception e) {
            this.settings.reportError(errorLocation, step, e);
        }

    }

    /**
     * Результат действия диалогового окна
     * Удалите запись из списка, выведите сообщение
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

        // Runs when a launched activity returns. Result handling is keyed only on requestCode and
        // resultCode; the message extra is read only to show it for the edit and add case.
        String errorPlace = logPrefix + this.strings.decodeEntry(22);
        String message = "";
        String step = null;

        try {
            step = "1";

            super.onActivityResult(requestCode, resultCode, returnIntent);

            step = "2";
            String tagMessage = this.strings.decodeEntry(283);

            step = "3";
            if (returnIntent != null) {

                Bundle bundle = returnIntent.getExtras();
                // The message extra is read for every request code but is only displayed for
                // 20028.
                if (bundle != null) message = bundle.getString(tagMessage);

                step = "4";
                if (requestCode == 10007) {

                    step = "4.1";
                    if (resultCode == Activity.RESULT_OK) {

                        step = "4.2";
                        this.settings.showSnackbar(this.rootView, this.resources.getString(R.string.OperDel_ok), 1);
                        step = "4.3";
                        // The card is removed from the adapter directly, using the object saved in
                        // onMenuAction, rather than by reloading the list.
                        this.adapter.removePlan(this.selectedRecord);
                        step = "4.4";
                        // Runs after a confirmed delete only; the code here does not check whether
                        // the row was actually removed from the database.
                        this.settings.rescheduleAll();
                    }
                }

                step = "5";
                // This inner try block means a failure while showing the edit result is reported
                // with step 5.1 and does not reach the outer handler.
                try {
                    if ((requestCode == 20028) && (resultCode == Activity.RESULT_OK)) {
                        if (AppUtils.isNotNullOrEmpty(message))
                            this.settings.showSnackbar(this.rootView, message, 1);
                    }
                } catch (Exception e) {
                    step = "5.1";
                    this.settings.reportError(errorPlace, step, e);
                }
            }

        } catch (Exception e) {
            this.settings.reportError(errorPlace, step, e);
        }

    }

    /**
     * При создании фрагмента
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * При создании окна фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so the context comes from the inflated view itself.
        this.rootView = inflater.inflate(R.layout.fragment_main_data_refresh, null);
        this.context = rootView.getContext();

        Activity activity = (Activity) this.context;
        String step = null;

        try {
            step = "1";

            // приложение активно
            this.active = true;

            // вспомогательные классы
            this.strings = new AppSignatureHelper(context);
            // The helper objects are created before logPrefix is set. An error in this block is
            // therefore reported under the fixed location "011" instead of a decoded name.
            this.settings = new AutoStaticData(this.context);
            this.resources = this.getResources();

            // префикс для трассировки ошибок
            step = "2";
            this.logPrefix = this.strings.decodeEntry(204);

            // Находим список
            step = "3";
            this.recyclerView = rootView.findViewById(R.id.recycler_history);
            this.refreshLayout = rootView.findViewById(R.id.frgm_history);
            step = "4";
            // Connects the pull gesture on the layout to onRefresh in this fragment.
            this.refreshLayout.setOnRefreshListener(this);

        } catch (Exception e) {
            this.settings.reportError("011", step, e);
        }

        return rootView;
    }

    /**
     * При разрушении представления
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // приложение неактивно
        this.active = false;
    }

    /**
     * При выборе пунктов меню
     *
     * @param item выбранный пункт меню
     * @return находим обработчик
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String errorPlace = logPrefix + this.strings.decodeEntry(7);
        String step = null;

        try {

            step = "1";
            int id = item.getItemId();

            // проверка на добавление новых записей
            AdditionLimits limits = new AdditionLimits(this.context, this.settings);

            // переменные-теги
            String tagId = this.strings.decodeEntry(52);
            String tagParameter = this.strings.decodeEntry(270);
            String tagType = this.strings.decodeEntry(68);

            step = "2";

            if (id == R.id.menu_add_record) {
                step = "2.1";

                // While this help has not yet been dismissed, tapping add only stores 1 under
                // galka_27 and opens the help dialog. No record editor is opened on this tap.
                if (this.settings.isHelpShown(27)) {
                    step = "2.2";

                    // ПОКАЗАТЬ СПРАВКУ
                    this.settings.saveSettingNumber("galka_27", 1);
                    step = "2.3";
                    Intent intent = new Intent(this.context, ActivityDialogs.class);
                    intent.putExtra(tagParameter, 202);
                    intent.putExtra(tagId, 27);
                    step = "2.4";
                    startActivity(intent);

                } else {
                    step = "2.5";
                    // When the limit check fails, nothing is opened here; whatever AdditionLimits
                    // does in that case happens inside canAddTable.
                    if (limits.canAddTable("StaticPlan")) {
                        step = "2.6";

                        // РЕЖИМ ЗАПИСИ
                        Intent intent = new Intent(this.context, ActivityNoNavigation.class);
                        intent.putExtra(tagParameter, 223);
                        intent.putExtra(tagType, -100);
                        step = "2.7";
                        startActivityForResult(intent, 20028);
                    }
                }
            }

        } catch (Exception e) {
            this.settings.reportError(errorPlace, step, e);
        }

        // The superclass result is returned even when add was handled, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * При возобновлении работы приложения
     */
    @Override
    public void onResume() {

        // обновление настроек и списка
        String errorPlace = logPrefix + this.strings.decodeEntry(153);
        String step = null;

        try {
            step = "1";
            super.onResume();
            // Settings are reloaded before the list is loaded, so a car or distance unit changed
            // elsewhere is applied to the query and the mileage text. Returning from an activity
            // also leads here, which reloads the list after an edit or delete.
            this.settings.reloadSettings();

            step = "2";
            loadHistory();

        } catch (Exception e) {
            this.settings.reportError(errorPlace, step, e);
        }

    }

    /**
     * При запуске приложения
     */
    @Override
    public void onStart() {

        // вызван при запуске приложения
        String errorPlace = logPrefix + this.strings.decodeEntry(217);
        String step = null;

        try {
            step = "1";
            // The start is only passed to the superclass; the wrapper exists so that any failure
            // is reported with this fragment's prefix.
            super.onStart();
        } catch (Exception e) {
            this.settings.reportError(errorPlace, step, e);
        }

    }

    /**
     * Класс для отображения списка
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadRecordsTask extends AsyncTask<Void, Void, List<Release>> {

        /**
         * Прочитайте список.
         *
         * @param voids нет
         * @return список
         */
        @Override
        protected List<Release> doInBackground(Void... voids) {
            // Runs on a background thread. queryRecords reads the database and builds every
            // Release there, and touches no views.
            return queryRecords();
        }

        /**
         * Отобразите список.
         *
         * @param data список
         */
        @Override
        protected void onPostExecute(List<Release> data) {
            super.onPostExecute(data);

            // Runs on the main thread. If the view was destroyed while loading, the list is
            // dropped and the spinner is left untouched.
            if (active) {

                // установка списка
                setupRecycler(data);

                refreshLayout.setRefreshing(false);
            }
        }

        /**
         * Перед чтением списка
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background work, so the spinner also appears for
            // loads started from onResume and not only for swipes.
            refreshLayout.setRefreshing(true);
        }

    }

}
