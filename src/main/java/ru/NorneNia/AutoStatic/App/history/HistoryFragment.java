/*
 * Lists StaticAutoAttr rows joined with StaticValues for the auto_nom read from settings, in a
 * swipe-to-refresh RecyclerView, and lets the user reorder, edit and delete them. onResume and
 * pull-to-refresh both call loadData, which starts a LoadTask: queryItems builds a fresh list off
 * the UI thread, then onPostExecute stores it in items and rebuilds the adapter and drag helper
 * through setupAdapter. Edits and deletions open ActivityDialogs for a result, and
 * onActivityResult shows a snackbar or removes the entry saved in selectedItem. Drag moves come
 * back through onAction, which writes the new order to the prioritet column.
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
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.adapters.AttrAdapter;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.TocEntry;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ActionListener, MenuActionListener, HolderListener {

    private AppSignatureHelper strings;
    private AutoStaticData helper;
    /**
     * Help index passed to isHelpShown and used as an index into the new_funcs string array; it is
     * 8 by default and becomes 35 when the fragment is opened with category argument 2.
     */
    private int category = 8;
    private String logTag = "";
    private Resources resources;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AttrAdapter adapter;
    /**
     * Must follow the adapter's order, because onMenuAction resolves a clicked position by
     * indexing this list; it is replaced after each load and after each drag move.
     */
    private List<TocEntry> items = new ArrayList<>();
    private View rootView;
    /**
     * Cleared in onDestroyView so a LoadTask that finishes after the view is gone neither queries
     * nor touches the old views.
     */
    private boolean active = true;
    /**
     * Set only for category argument 2; it turns on drag moves in the adapter and drops the
     * leading header entry from the loaded list.
     */
    private boolean headerOnly = false;
    /**
     * Remembered in onMenuAction and used later in onActivityResult to remove the deleted entry
     * from the adapter.
     */
    private TocEntry selectedItem;
    private ItemTouchHelper touchHelper;

    /**
     * Rebuilds the adapter for every load instead of updating the old one, and registers this
     * fragment as its action, menu and holder listener.
     */
    private void setupAdapter(List<TocEntry> list){
        String substep = "";
        String procName = strings.decodeEntry(247);
        procName = logTag + procName;
        try{
            substep = "1";
            adapter = new AttrAdapter(list,helper,strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            adapter.setListeners(this,this,this);
            adapter.setMoveEnabled(headerOnly);
            adapter.setEditable(true);
            substep = "3";
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            // Detaches the helper from the previous load first; otherwise two ItemTouchHelpers
            // would both handle gestures on the same RecyclerView.
            if(touchHelper != null){
                touchHelper.attachToRecyclerView(null);
            }
            // touchHelper is assigned before the adapter is attached below, so onHolderBound can
            // use it once holders are bound.
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
            substep = "4";
            recyclerView.setAdapter(adapter);
            substep = "5";
            recyclerView.setLayoutManager(layoutManager);
            substep = "6";
            recyclerView.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    /**
     * Runs on the UI thread; the query itself happens in LoadTask.doInBackground.
     */
    private void loadData(){
        String substep = "";
        String procName = strings.decodeEntry(246);
        procName = logTag + procName;
        try{
            substep = "1";
            substep = "2";
            LoadTask taskLoad = new LoadTask();
            taskLoad.execute();
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    private List<TocEntry> queryItems(){
        String substep = "";
        String procName = strings.decodeEntry(65);
        procName = logTag + procName;
        // Builds a new local list rather than filling the field. The list already handed to the adapter is
        // left untouched while this runs on the LoadTask background thread. If the fragment is
        // inactive, an empty list is returned.
        List<TocEntry> items = new ArrayList<>();
        try{
            substep = "1";
            // When the view has been destroyed, the query is skipped and an empty list is
            // returned.
            if(active){
                substep = "1.3";
                // Puts a help row (view type 1) first; if category is outside the new_funcs array,
                // the exception is caught below and the list is returned with the rows added so
                // far.
                if(helper.isHelpShown(category)){
                    substep = "1.4";
                    String[] helpTexts = getResources().getStringArray(R.array.new_funcs);
                    substep = "1.5";
                    TocEntry tocEntry = new TocEntry();
                    tocEntry.setViewType(1);
                    tocEntry.setHelpIndex(category);
                    tocEntry.setHelpText(helpTexts[category]);
                    items.add(tocEntry);
                }
                TocEntry cururrent_entry = new TocEntry();
                substep = "2";
                SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
                substep = "3";
                int nom_auto = helper.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
                substep = "4";
                // The join keeps only attribute rows of the chosen auto_nom, sorted by prioritet
                // from highest down, with ties ordered by value_razdel; nom_auto is an int, so it
                // is concatenated into the SQL directly.
                String sql = "select v.value_razdel, aa.value_text, aa.nom from StaticAutoAttr aa, StaticValues v where aa.auto_nom = "
                        + nom_auto + " and aa.value_nom = v.nom order by aa.prioritet desc, v.value_razdel";
                Cursor cursor = database.rawQuery(sql,null);
                substep = "6";
                if(cursor.moveToFirst()){
                    substep = "7";
                    // In normal mode a header row goes first, holding the setting text for the
                    // same key used to pick nom_auto; reorder mode leaves it out so only movable
                    // rows remain.
                    if(!headerOnly){
                        TocEntry tocEntry = new TocEntry();
                        substep = "8";
                        String text = "\u041c\u0430\u0448\u0438\u043d\u0430";
                        tocEntry.setTitle(text);
                        text = helper.getSettingText("\u041c\u0430\u0448\u0438\u043d\u0430");
                        tocEntry.setValue(text);
                        substep = "9";
                        items.add(tocEntry);
                    }
                    do{
                        substep = "10";
                        String attr = cursor.getString(0);
                        String value = cursor.getString(1);
                        int num = cursor.getInt(2);
                        substep = "11";
                        TocEntry atrrEntry = new TocEntry();
                        atrrEntry.setTitle(attr);
                        atrrEntry.setValue(value);
                        // aa.nom is kept on the entry because onAction and the edit and delete
                        // dialogs use it as the row key.
                        atrrEntry.setNom(num);
                        substep = "12";
                        items.add(atrrEntry);
                    } while(cursor.moveToNext());
                }else{
                    // With no matching rows, one blank entry is added, so the list is not left
                    // empty.
                    TocEntry cururrent_entry_2 = new TocEntry();
                    items.add(cururrent_entry_2);
                }
                substep = "13";
                cursor.close();
            }
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
        return items;
    }

    /**
     * Each call to loadData creates a new task, since an AsyncTask instance can be executed only
     * once.
     */
    private class LoadTask extends AsyncTask<Void,Void,List<TocEntry>>{

        @Override
        protected List<TocEntry> doInBackground(Void... Params){
            List<TocEntry> list = queryItems();
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh spinner for both pull-to-refresh and resume-triggered loads.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<TocEntry> list) {
            super.onPostExecute(list);
            // onPostExecute runs on the UI thread; if the view was destroyed meanwhile, the result
            // is dropped and the spinner is left as is.
            if(active){
                items = list;
                setupAdapter(list);
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment container is not used for layout
        // parameters; the view's context is then cast to Activity.
        rootView = inflater.inflate(R.layout.fragment_main_data_refresh, null);
        context = rootView.getContext();
        Activity activity = (Activity)context;
        String substep = "";
        try{
            substep = "1";
            active = true;
            strings = new AppSignatureHelper(context);
            helper = new AutoStaticData(context);
            resources = getResources();
            substep = "2";
            logTag = strings.decodeEntry(259);
            String bundle_category = strings.decodeEntry(52);
            substep = "3";
            recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_history);
            refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.frgm_history);
            substep = "4.1";
            refreshLayout.setOnRefreshListener(this);
            substep = "4";
            Bundle bundle = getArguments();
            // Without arguments, or without the category key, the default 1 keeps normal mode.
            int int_category = 1;
            if(bundle != null){
                int_category = bundle.getInt(bundle_category,1);
            }
            // category 2 opens the list in reorder mode without the car header
            if(int_category == 2){
                category = 35;
                headerOnly = true;
            }
        } catch (Exception e) {
            // A fixed tag is passed here because logTag may not be set yet when the failure
            // happens.
            helper.reportError("015",substep,e);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        String substep = "";
        String procName = strings.decodeEntry(217);
        procName = logTag + procName;
        try{
            substep = "1";
            super.onStart();
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    @Override
    public void onResume() {
        String substep = "";
        String procName = strings.decodeEntry(153);
        procName = logTag + procName;
        try{
            substep = "1";
            super.onResume();
            // Settings are reloaded before loadData, so a changed auto_nom setting is used in the
            // new query.
            helper.reloadSettings();
            substep = "2";
            // Reloading on each resume also refreshes the list after returning from any
            // ActivityDialogs screen.
            loadData();
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String substep = "";
        String procName = strings.decodeEntry(7);
        procName = logTag + procName;
        try{
            substep = "1";
            int item_id = item.getItemId();
            String bundle_category = strings.decodeEntry(52);
            String bundle_action = strings.decodeEntry(270);
            String bundle_val_razdel = strings.decodeEntry(68);
            substep = "2";
            if(item_id == R.id.menu_add_record){
                substep = "2.1";
                // While the help for index 28 is still shown, the add button saves the galka_28
                // setting and opens the help dialog instead of the add dialog; later clicks open
                // the add dialog with value_razdel -100 and request code 20011.
                if(helper.isHelpShown(28)){
                    substep = "2.2";
                    helper.saveSettingNumber("galka_28",1);
                    substep = "2.3";
                    Intent intent = new Intent(context,ActivityDialogs.class);
                    intent.putExtra(bundle_action, 202);
                    intent.putExtra(bundle_category,28);
                    substep = "2.4";
                    startActivity(intent);
                }else{
                    substep = "2.5";
                    Intent intent = new Intent(context,ActivityDialogs.class);
                    intent.putExtra(bundle_action, 211);
                    intent.putExtra(bundle_val_razdel, -100);
                    substep = "2.6";
                    startActivityForResult(intent,20011);
                }
            }
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
        // Returns the superclass result even when the add item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        String substep = "";
        String procName = strings.decodeEntry(248);
        procName = logTag + procName;
        try{
            substep = "1";
            // position must be a valid index into items; an out-of-range position throws and is
            // passed to reportError.
            selectedItem = items.get(position);
            int nom = selectedItem.getNom();
            String title = selectedItem.getTitle();
            substep = "2";
            String bundle_nom = strings.decodeEntry(52);
            String bundle_action = strings.decodeEntry(270);
            String bundle_val_razdel = strings.decodeEntry(68);
            String bundle_category = strings.decodeEntry(52);
            String bundle_dialog_title = strings.decodeEntry(69);
            String bundle_dialog_text = strings.decodeEntry(70);
            String bundle_dialog = strings.decodeEntry(9);
            substep = "2.2";
            String color_start = AppUtils.getTextColorOpenTag(context);
            String color_end = AppUtils.closeTextColorTag();
            substep = "2.1";
            // The delete confirmation text is built for every menu action, using the entry title
            // wrapped in the color open and close tags.
            String msg = String.format(resources.getString(R.string.dialog_del_attr), color_start, color_end, title);
            substep = "3";
            // Edit opens dialog action 211 for request 20011; delete opens confirmation dialog 227
            // for request 10011, passing the entry's nom as the category extra.
            switch(item.getItemId()){
                case R.id.menu_list_value_edit:
                    substep = "3.1";
                    Intent intent = new Intent(context,ActivityDialogs.class);
                    intent.putExtra(bundle_action, 211);
                    intent.putExtra(bundle_val_razdel,2);
                    intent.putExtra(bundle_nom,nom);
                    substep = "3.2";
                    startActivityForResult(intent,20011);
                    break;
                case R.id.menu_list_value_delete:
                    substep = "3.3";
                    Intent service_intent = new Intent(context,ActivityDialogs.class);
                    substep = "5.1";
                    service_intent.putExtra(bundle_action, 227);
                    service_intent.putExtra(bundle_dialog_title,resources.getString(R.string.ValRazdelDel_title));
                    service_intent.putExtra(bundle_dialog_text,msg);
                    service_intent.putExtra(bundle_category,nom);
                    service_intent.putExtra(bundle_dialog,10011);
                    substep = "5.2";
                    startActivityForResult(service_intent,10011);
                    break;
            }
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    /**
     * Starts a drag for the holder the adapter reports; touchHelper is set in setupAdapter before
     * the adapter is attached.
     */
    @Override
    public void onHolderBound(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Called after the adapter reports a move; each entry's position becomes a new prioritet value
     * written back to StaticAutoAttr.
     */
    @Override
    public void onAction() {
        String substep = "";
        String procName = strings.decodeEntry(262);
        procName = logTag + procName;
        try{
            substep = "1";
            // Takes the adapter's list after the move, so later position lookups in
            // onMenuAction see the new order.
            items = adapter.getItems();
            substep = "2";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
            substep = "3";
            // Priorities are capped at 100: with 3 entries kol is 3 and the rows get 3, 2 and 1;
            // with 150 entries the first gets 100, and the entries at index 100 and above all get
            // 0.
            int kol = items.size();
            if(kol > 100){
                kol = 100;
            }
            substep = "4";
            // store the new order as descending priorities
            for(int i = 0; i < items.size(); i++){
                substep = "5";
                // getNom holds aa.nom from the query, which is the row key used in the update.
                int nom = items.get(i).getNom();
                // Since the query sorts by prioritet descending, the highest value keeps the first
                // row on top the next time the list is loaded.
                int prioritet = i > kol ? 0 : kol - i;
                substep = "6";
                ContentValues values = new ContentValues();
                String table_name = "StaticAutoAttr";
                String where_clause = "nom = ?";
                values.put("prioritet",prioritet);
                String[] args = {String.valueOf(nom)};
                // Each row is updated on its own without a transaction, so a failure midway leaves
                // earlier rows already updated.
                database.update(table_name,values,where_clause,args);
            }
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture reloads through the same path as onResume.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String substep = "1";
        String procName = strings.decodeEntry(22);
        procName = logTag + procName;
        try{
            super.onActivityResult(requestCode,resultCode,data);
            substep = "2";
            String bundle_result = strings.decodeEntry(283);
            substep = "3";
            // The result text is read before the resultCode check, but anything other than
            // RESULT_OK returns without acting.
            if(data == null){return;}
            Bundle bundle = data.getExtras();
            String result = "";
            if(bundle != null){
                result = bundle.getString(bundle_result);
            }
            if(resultCode != Activity.RESULT_OK){return;}
            // Request 10007 also calls rescheduleAll after removing the entry; request 10011 only
            // shows the snackbar and removes the entry.
            if(requestCode == 10007){
                substep = "2.1";
                helper.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);
                substep = "2.2";
                // Removes the entry saved in onMenuAction. This assumes the latest menu click
                // was on the row the dialog was opened for.
                adapter.removeItem(selectedItem);
                substep = "2.3";
                helper.rescheduleAll();
            }
            substep = "4";
            if(requestCode == 20011){
                substep = "3.1";
                // For request 20011 a snackbar is shown only when the dialog returned a non-empty
                // result text.
                if(AppUtils.isNotNullOrEmpty(result)){
                    helper.showSnackbar(rootView,result,1);
                }
            }
            if(requestCode == 10011){
                substep = "4.1";
                helper.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);
                substep = "4.2";
                adapter.removeItem(selectedItem);
            }
        } catch (Exception e) {
            helper.reportError(procName, substep, e);
        }
    }
}
