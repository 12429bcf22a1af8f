/*
 * Shows the hour-and-minute history stored in the MotoAll table for the car number held in the
 * "Машина" setting, with a header summary and one list row per record. onCreateView must run
 * first, because it creates stringTable, prefs and the views that every other method uses. Each
 * onResume and each swipe refresh starts a HistoryLoadTask: queryHistory runs off the main thread
 * and fills motoInfo, lastNom and enabledFlag, then onPostExecute installs a new adapter and
 * switches the buttons. The clear and edit buttons and the row delete menu open ActivityDialogs
 * with request codes 10000, 20027 and 10010, and onActivityResult handles each result.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
import ru.NorneNia.AutoStatic.App.adapters.AttrAdapter;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.TocEntry;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class MotoHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        MenuActionListener{

    /**
     * Taken from the inflated root view in onCreateView, so it is null until the view exists.
     */
    private Context context;
    /**
     * Supplies the decoded method names and the intent extra keys used below; it is created in
     * onCreateView.
     */
    private AppSignatureHelper stringTable;
    private AutoStaticData prefs;
    private RecyclerView historyList;
    private CardView helpCard;
    private TextView infoText, enabledText;
    private Button nullButton, editButton;
    /**
     * Header text built by queryHistory on the background thread and read by onPostExecute on the
     * main thread once the task finishes.
     */
    private Spanned motoInfo;
    private Resources resources;
    private SwipeRefreshLayout refreshLayout;

    /**
     * nom of the newest record for the car, passed to the edit dialog; if a load finds no records
     * it keeps its previous value.
     */
    private int lastNom = 0;
    /**
     * Row chosen in onMenuAction, kept so that onActivityResult can remove it from the adapter
     * when the delete dialog returns OK.
     */
    TocEntry selectedItem;
    AttrAdapter adapter;
    /**
     * Prefix for the method names passed to reportError; it stays empty until onCreateView assigns
     * it.
     */
    private String tag = "";
    private View rootView;
    /**
     * Value of the "enabled_moto" setting from the last load; 0 switches the screen to the
     * message-only mode without records or buttons.
     */
    private int enabledFlag = 0;
    /**
     * List from the last completed load; onMenuAction indexes it by adapter position.
     */
    private List<TocEntry> items = new ArrayList<>();

    /**
     * Cleared in onDestroyView so that a task still running does not touch views that no longer
     * exist.
     */
    private boolean active = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        String str = "";
        // stringTable is created in onCreateView, which the fragment lifecycle runs before
        // onStart.
        String method = tag + stringTable.decodeEntry(217);
        try {
            str = "1";
            super.onStart();
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

    @Override
    public void onResume(){
        String str = "";
        String method = tag + stringTable.decodeEntry(153);
        try {
            str = "1";
            super.onResume();

            // Settings are reloaded before the query so that it reads the current car number and
            // the enabled flag.
            prefs.reloadSettings();

            str = "2";
            loadHistory();
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_moto, null);
        // The cast on the next line needs the inflated view's context to be an Activity; otherwise
        // the cast throws before the try block.
        Context context = this.context = rootView.getContext();
        Activity activity = (Activity) context;
        String method;
        String str = "";

        try {
            str = "1";
            active = true;
            stringTable = new AppSignatureHelper(this.context);
            prefs = new AutoStaticData(this.context);
            resources = getResources();
            str = "2";
            // tag must be set before any later callback builds its method name from it.
            tag = stringTable.decodeEntry(240);

            // Настройка отображения разборной таблицы
            str = "3";
            historyList = (RecyclerView)rootView.findViewById(R.id.recycler_history);
            helpCard = (CardView)rootView.findViewById(R.id.card_helps);
            infoText = (TextView)rootView.findViewById(R.id.card_moto_info_text);
            enabledText = (TextView)rootView.findViewById(R.id.card_moto_info_enabled);
            nullButton = (Button)rootView.findViewById(R.id.ButNull);
            editButton = (Button)rootView.findViewById(R.id.ButEdit);

            // Прокрутка
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frgm_history);
            str = "4.1";
            refreshLayout.setOnRefreshListener(this);

            // Настройки карточки помощи
            str = "4";
            String[] helpMsg = getResources().getStringArray(R.array.new_funcs);
            TextView card_text = (TextView)rootView.findViewById(R.id.card_help_text);
            // Index 10 needs the new_funcs array to hold at least 11 entries; a shorter array
            // throws, and the catch block reports it.
            card_text.setText(helpMsg[10]);
            str = "5";

            // Не показывать ранее показанное
            if(!prefs.isHelpShown(10)){
                helpCard.setVisibility(View.GONE);
            }
            str = "6";
            // Кнопки в карточках
            View card_hide = rootView.findViewById(R.id.card_button_hide);
            card_hide.setOnClickListener(this);
            View card_close = rootView.findViewById(R.id.card_button_close);
            card_close.setOnClickListener(this);

            // Кнопки
            nullButton.setOnClickListener(this);
            editButton.setOnClickListener(this);

        }catch (Exception e){
            // A fixed code is used here instead of tag, because the failure may happen before tag
            // is assigned.
            method = "014";
            prefs.reportError(method,str,e);
        }

        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Checked by queryHistory and by onPostExecute, so a load that finishes after the view is
        // gone does nothing.
        active = false;
    }

    /**
     * Called on every finished load, so each refresh replaces the adapter, layout manager and
     * animator with new instances bound to the new list.
     */
    private void setupList(List<TocEntry> toc) {
        String str = "";
        String method = tag + stringTable.decodeEntry(247);
        try {
            str = "1";
            adapter = new AttrAdapter(toc, prefs, stringTable);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            adapter.setMenuListener(this);
            str = "2";
            historyList.setAdapter(adapter);
            str = "3";
            historyList.setLayoutManager(layoutManager);
            str = "4";
            historyList.setItemAnimator(itemAnimator);
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

    @Override
    public void onRefresh(){
        loadHistory();
    }

    // Подготовка данных
    private void loadHistory() {
        String str = "";
        String method = tag + stringTable.decodeEntry(246);
        try {
            str = "1";
            str = "2";
            // An AsyncTask instance can execute only once, so each load creates a new task.
            new HistoryLoadTask().execute();
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

    /**
     * Runs on the background thread and returns the rows for the adapter; as side effects it sets
     * lastNom, enabledFlag and motoInfo. If active is false it returns an empty list, and on any
     * exception it returns the rows built so far after reporting the error.
     */
    private List<TocEntry> queryHistory() {
        String method, str= "";
        method =  tag + stringTable.decodeEntry(65);
        Cursor cursor = null;
        // Built fresh on every load and returned to setupList as the adapter's list. onPostExecute
        // stores it in the items field, which onMenuAction indexes by adapter position.
        List<TocEntry> items = new ArrayList<>();
        try{
            str="1";
            if (active) {
                TocEntry tocEntry = new TocEntry();
                str = "1.1";
                String styleStart = AppUtils.getTextColorOpenTag(context);
                String styleClose = AppUtils.closeTextColorTag();

                str = "2";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                str = "3";
                int carNom = prefs.getSettingValue("Машина");
                enabledFlag = prefs.getSettingNumber("enabled_moto");
                str = "4";
                String sqlText = "select m.hh_val, m.mm_val, m.nom from MotoAll m "
                        + "where m.auto_nom = " + carNom
                        + " order by m.nom desc";
                cursor = db.rawQuery(sqlText, null);
                int hhVal = 0;
                int mmVal = 0;
                str = "5";
                // The highest nom is the newest record; its hours and minutes become the current
                // total, and its nom becomes lastNom for the edit dialog.
                if (cursor.moveToFirst()) {
                    hhVal = cursor.getInt(0);
                    mmVal = cursor.getInt(1);
                    str = "5.1";
                    lastNom = cursor.getInt(2);
                    str = "5.1";
                }
                str = "6";
                // Finds the newest record marked value_number = 1, which the clear button sets, as
                // the base the header measures from; with no marked record the base stays at 0:00.
                sqlText = "select m.hh_val, m.mm_val from MotoAll m "
                        + "where m.auto_nom = " + carNom
                        + " and m.value_number = 1 order by m.nom desc";
                cursor.close();
                cursor = db.rawQuery(sqlText, null);
                str = "7";
                int curHH = 0;
                int curMM = 0;
                if (cursor.moveToFirst()) {
                    curHH = cursor.getInt(0);
                    curMM = cursor.getInt(1);
                }
                // Example: newest 125 h 30 m and base 100 h 45 m give 7530 − 6045 = 1485 minutes,
                // so deltaHH = 24 and deltaMM = 45. Integer division truncates toward zero, so
                // Math.ceil receives a whole number and changes nothing.
                int delta = hhVal * 60 + mmVal - (curHH * 60 + curMM);
                int deltaHH = (int)Math.ceil(delta / 60);
                int deltaMM = delta % 60;

                // Вывод данных в заголовок
                str = "8";
                // A leading zero is added only for values 0–9, so 5 becomes "05" while negative or
                // two-digit values are written as they are.
                String hh_mm = ((deltaHH >= 0 && deltaHH < 10) ? "0" : "")
                + deltaHH + " " + resources.getString(R.string.moto_h) + " ";
                hh_mm += (deltaMM >= 0 && deltaMM < 10) ? "0" : "";
                hh_mm += deltaMM + " " + resources.getString(R.string.moto_m);
                str = "8.1";
                String cur_hh_mm = ((hhVal < 10) ? "0" : "")
                        + hhVal + " " + resources.getString(R.string.moto_h) + " ";
                cur_hh_mm += (mmVal < 10) ? "0" : "";
                cur_hh_mm += mmVal + " " + resources.getString(R.string.moto_m);

                str = "9";
                // Html.FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument
                // fromHtml.
                if (AppUtils.isNougatOrLater()) {
                    // Для android 7 и выше
                    motoInfo = Html.fromHtml(resources.getString(R.string.StrTextMotoInfo,
                            styleStart, styleClose, hh_mm, cur_hh_mm),Html.FROM_HTML_MODE_LEGACY);
                }

                else {
                    // Для версий android ниже
                    str = "9.1";
                motoInfo = Html.fromHtml(resources.getString(R.string.StrTextMotoInfo,
                            styleStart, styleClose, hh_mm, cur_hh_mm));

                }
                str = "10";

                // Если отключена, то сообщение выводится без списка записей
                if(enabledFlag==0){
                    // Запись 1 для отображения выводимого сообщения
                    tocEntry = new TocEntry();
                    items.add(tocEntry);
                }
                else {
                    str = "11";
                    cursor.close();
                    // Вывод записей списка в обратном порядке. Многострочный список.
                    cursor = db.query("MotoAll", new String[]{
                            "date",   // 0
                            "hh_val", // 1
                            "mm_val", // 2
                            "value_number", // 3
                            "value_text", // 4
                            "nom", // 5
                    },
                            "auto_nom = ? ",
                            new String[]{Integer.toString(carNom)},
                            null, null, "nom desc");
                    str = "12";
                    // Rows come newest first, so each row is compared with the next one, which is
                    // older.
                    if (cursor.moveToFirst()) {
                        do {
                            str = "13";
                            String strDate = AppUtils.formatDateDotted(cursor.getString(0));
                            int hh = cursor.getInt(1);
                            int mm = cursor.getInt(2);
                            str = "14";
                            int valNum = cursor.getInt(3);
                            String valText = cursor.getString(4);
                            int curNom = cursor.getInt(5);
                            str = "15";

                            // Получения времени текущей записи
                            String strVal = ((hh < 10) ? "0" : "")
                                    + hh + " " + resources.getString(R.string.moto_h) + " ";
                            strVal += (mm < 10) ? "0" : "";
                            strVal += mm + " " + resources.getString(R.string.moto_m);

                            // Время предыдущей (более ранней) записи
                            str = "16";
                            // The cursor steps forward to read the older row and back again so
                            // that the do-while advance lands on the right row; the oldest row has
                            // no successor and is compared with 0:00, so its delta equals its own
                            // value.
                            if (cursor.moveToNext()) {
                                curHH = cursor.getInt(1);
                                curMM = cursor.getInt(2);
                                cursor.moveToPrevious();
                            } else {
                                curHH = 0;
                                curMM = 0;
                            }
                            str = "17";
                            // Example: 125:30 after 120:50 gives (30 − 50) + 5 × 60 = 280 minutes,
                            // shown as "+ 4 h + 40 m"; a drop of 85 minutes gives deltaHH −1 and
                            // deltaMM −25, shown as "- 1 h - 25 m".
                            delta = (mm - curMM) + (hh - curHH) * 60;
                            str = "18";
                            deltaHH = (int) Math.ceil(delta / 60);
                            deltaMM = delta % 60;
                            str = "19";
                            String key = strDate + ": " + strVal;
                            String description = "";

                            // Вывод дельты
                            description = ((deltaHH >= 0) ? "+ " : "- ") + Math.abs(deltaHH)
                                    + " " + resources.getString(R.string.moto_h) + " ";
                            description += (deltaMM >= 0) ? "+ " : "- ";
                            description += Math.abs(deltaMM) + " " + resources.getString(R.string.moto_m);
                            str = "20";

                            // Вывод дополнительной информации
                            if (valNum == 1) {
                                // Marks the row that the clear button set as the base.
                                description += ", " + resources.getString(R.string.ThisNullMoto);
                            }
                            if (AppUtils.isNotNullOrEmpty(valText)) {
                                description += " " + valText;
                            }
                            str = "21";

                            // nom is stored so that the delete dialog can identify the record.
                            tocEntry = new TocEntry();
                            tocEntry.setTitle(key);
                            tocEntry.setValue(description);
                            tocEntry.setNom(curNom);
                            str = "22";
                            items.add(tocEntry);
                        } while (cursor.moveToNext());
                    } else {

                        // Запись 1
                        tocEntry = new TocEntry();
                        // With the feature on but no records, one empty entry is still returned,
                        // so the list is never empty in this branch.
                        items.add(tocEntry);
                    }
                }
                str = "23";
                cursor.close();
            }
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }finally {
            // Releases the cursor when an exception skips the close calls inside the try block.
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * queryHistory runs in doInBackground; onPostExecute then applies its result and the fields it
     * set on the main thread, so those fields are read only after the query has finished.
     */
    private class HistoryLoadTask extends AsyncTask<Void,Void,List<TocEntry>> {
        @Override
        protected List<TocEntry> doInBackground(Void... param) {
            return queryHistory();
        }

        @Override
        protected void onPostExecute(List<TocEntry> result) {
            super.onPostExecute(result);
            // The items field and the views are updated only while the view exists; otherwise the
            // result is dropped.
            if (active) {
                items = result;
                setupList(result);
                refreshLayout.setRefreshing(false);
                infoText.setText(motoInfo);

                // In disabled mode only the message is shown; hiding both buttons keeps clear and
                // edit from opening dialogs.
                if(enabledFlag==0){
                    enabledText.setVisibility(View.VISIBLE);
                    nullButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                else {
                    enabledText.setVisibility(View.GONE);
                    nullButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh spinner for both button-free loads from onResume and swipe
            // refreshes; onPostExecute turns it off only when active.
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onMenuAction(MenuItem menuItem,int position)  {
        String str = "";
        String method = tag + stringTable.decodeEntry(248);
        try {
            str = "1";
            // position must index the items list from the last load; an out-of-range position
            // throws, and the error is reported.
            selectedItem = items.get(position);
            int nom = selectedItem.getNom();

            str = "2";
            String sName = stringTable.decodeEntry(69);
            String nameText= stringTable.decodeEntry(70);
            String nameStart = stringTable.decodeEntry(71);
            String callingKey = stringTable.decodeEntry(9);
            String callAction = stringTable.decodeEntry(270);

            str = "3";
            // Only the delete menu item is handled; other items are ignored.
            if (menuItem.getItemId() == R.id.menu_list_value_delete) {
                // Удаление строки из таблицы
                str = "3.1";
                Intent intent = new Intent(context, ActivityDialogs.class);
                str = "5.2";
                // Request code 10010 is sent both as an extra and as the request code, which
                // onActivityResult matches to remove the row.
                intent.putExtra(callAction, 227);
                intent.putExtra(sName, resources.getString(R.string.MotoDel_title));
                intent.putExtra(nameText, resources.getString(R.string.MotoDel_text));
                intent.putExtra(nameStart, nom);
                intent.putExtra(callingKey, 10010);
                str = "5.3";
                startActivityForResult(intent, 10010);
            }
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }

    }

    // Обработка реакции на кнопки
    @Override
    public void onClick(View view){
        String str= "";
        String method = tag + stringTable.decodeEntry(15);
        try{
            str = "1";
            // Интент вызова диалога
            final Intent intent;

            String sName = stringTable.decodeEntry(69);
            String nameText= stringTable.decodeEntry(70);
            String nameStart = stringTable.decodeEntry(71);
            String callingKey = stringTable.decodeEntry(9);
            String callAction = stringTable.decodeEntry(270);
            String nameButton = stringTable.decodeEntry(374);

            str = "2";
            switch (view.getId()) {
                case R.id.card_button_close:
                    str = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;
                case R.id.card_button_hide:
                    str = "3.1";
                    prefs.saveSettingNumber("galka_10",1);
                    str = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;
                // Кнопка очистить
                case R.id.ButNull:
                    str = "4.1";
                    String messageText = resources.getString(R.string.MotoNullCur);
                    str = "4.2";
                    intent = new Intent(context, ActivityDialogs.class);
                    str = "4.3";
                    intent.putExtra(callAction, 227);
                    intent.putExtra(sName, getResources().getString(R.string.MotoNullCur_title));
                    intent.putExtra(nameText, messageText);
                    // The same code 10000 is used as the request code, which onActivityResult
                    // matches to mark the newest record.
                    intent.putExtra(callingKey, 10000);
                    intent.putExtra(nameButton,resources.getString(R.string.question_button_clear));
                    str = "4.4";
                    startActivityForResult(intent, 10000);
                    break;
                case R.id.ButEdit:
                    str = "5.1";
                    String nameLast = stringTable.decodeEntry(52);

                    str = "5.2";
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(callAction, 218);
                    // The edit dialog receives the newest record's nom from the last load, under
                    // request code 20027.
                    intent.putExtra(nameLast, lastNom);
                    str = "5.3";
                    startActivityForResult(intent, 20027);
                    break;
            }
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String str = "1";
        String method = tag + stringTable.decodeEntry(22);
        try {
            super.onActivityResult(requestCode, resultCode, data);
            str="2";
            String nameLast = stringTable.decodeEntry(283);
            str="3";
            if (data == null) {return;}
// Сообщение из результата диалога
            Bundle extras = data.getExtras();
            String msg = "";
            if (extras != null) {
                // The message is read before the result code is checked, but only the 20027 branch
                // uses it.
                msg = extras.getString(nameLast);
            }
            if(resultCode != Activity.RESULT_OK){return;}
// Вызов из onClick - кнопка очистить
            if (requestCode == 10000) {
                str = "2.1";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                str = "2.3";
                int carNom = prefs.getSettingValue("Машина");
                str = "2.4";
                String sqlText = "select m.nom from MotoAll m "
                        + "where m.auto_nom = " + carNom
                        + " order by m.nom desc";
                Cursor cursor = db.rawQuery(sqlText, null);
                str = "2.5";
                int curNom = 0;
                if (cursor.moveToFirst()) {
                    curNom = cursor.getInt(0);
                }
                cursor.close();
                str = "2.6";
                sqlText = "update MotoAll set value_number = 1 "
                        + "where nom = " + curNom + " ";
                str = "2.7";
                db.execSQL(sqlText);
                str = "2.9";
                prefs.showSnackbar(rootView, resources.getString(R.string.MotoNull_ok), 1);
            }
// Вызов из onMenuAction - удаление записи
            str = "3";
            // Here the row is only removed from the adapter and a snackbar is shown; selectedItem
            // must still be the row set in onMenuAction.
            if (requestCode == 10010) {
                str = "3.1";
                prefs.showSnackbar(rootView,resources.getString(R.string.OperDel_ok),1);
                str = "3.2";
                adapter.removeItem(selectedItem);
            }
            if (requestCode == 20027) {
                str = "4.1";
                // Shows the message returned by the edit dialog only when it is neither null nor
                // empty.
                if (AppUtils.isNotNullOrEmpty(msg)){prefs.showSnackbar(rootView, msg, 1);}
            }
        }catch (Exception e){
            prefs.reportError(method,str,e);
        }
    }

}
