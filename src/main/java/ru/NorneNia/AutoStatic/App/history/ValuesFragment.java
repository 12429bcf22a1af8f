/*
 * Shows and edits the list of values in one handbook section, chosen by the mode argument, with a
 * text filter, drag reordering, and add, edit, delete and sort dialogs. onCreateView maps mode to
 * a section name and help index and resolves the section number; onResume, the update button and
 * filter edits then start LoadItemsTask, which runs queryItems on a worker thread and hands the
 * rows to populateList to build a fresh ItemAdapter. After a reorder, onAction writes a prioritet
 * for each position back to StaticValues, and the row menu in onMenuAction opens ActivityDialogs,
 * whose results come back to onActivityResult. Most handlers wrap their body in a try block and
 * report failures through reporter with the tag and a step marker nom.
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
import android.widget.Button;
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

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.adapters.ItemAdapter;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.MenuItem2;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class ValuesFragment extends Fragment implements View.OnClickListener, ActionListener, MenuActionListener, HolderListener {

    /**
     * Turns numeric indexes into the strings used for error tags and intent extra keys throughout
     * the fragment.
     */
    private AppSignatureHelper decoder;
    /**
     * Reads and saves settings, resolves section numbers, shows snackbars and reports errors;
     * created anew in each onCreateView.
     */
    private AutoStaticData reporter;
    private View rootView;
    private Context context;
    private Resources resource;
    /**
     * Prefix joined with a decoded entry to form the error code passed to reportError by each
     * handler.
     */
    private String tag = "";
    /**
     * mode comes from the fragment arguments; RazdelNom is the section's row number in
     * StaticRazdels; ValueNom is the help index for this mode and also its index into the
     * new_funcs array.
     */
    private int mode = 0, RazdelNom = 0, ValueNom = 0;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private String razdel_name, FilterText = "";
    /**
     * True from onPreExecute until a load is shown; the filter watcher does not start a reload
     * while it is set.
     */
    private boolean loading = false;
    private EditText filter_edit;
    /**
     * Row picked in onMenuAction; onActivityResult removes it from the adapter after a confirmed
     * delete.
     */
    MenuItem2 selectedItem;
    ItemAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * The list the adapter shows; onMenuAction reads rows from it by position.
     */
    private List<MenuItem2> Lines = new ArrayList<>();
    /**
     * Cleared in onDestroyView so a load that finishes later does not touch views that are gone,
     * and set again in onCreateView.
     */
    private boolean hosting_actived = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the host menu route the add and sort items to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_data, null);
        context = rootView.getContext();
        Activity activity = (Activity) context;
        // nom records the last step reached, so a reported error shows where in the setup it
        // failed.
        String nom = "1";
        try {
            hosting_actived = true;
            decoder = new AppSignatureHelper(context);
            reporter = new AutoStaticData(context);
            resource = getResources();
            nom = "2";
            // Any failure past this point still returns rootView, with the fields after the
            // failing step left unset.
            tag = decoder.decodeEntry(299);
            String TAG_arg = decoder.decodeEntry(52);
            nom = "3";

            progressBar = rootView.findViewById(R.id.progress_history);
            recyclerView = rootView.findViewById(R.id.recycler_history);
            LinearLayout linearLayout = rootView.findViewById(R.id.block_for_additional);
            nom = "4";
            // The filter card is added into block_for_additional at runtime; edit_filter and
            // card_button_update are then looked up from rootView, so this inflate must come
            // first.
            View view2 = inflater.inflate(R.layout.item_card_filter_data, null);
            linearLayout.addView(view2);

            filter_edit = rootView.findViewById(R.id.edit_filter);
            Button run_search = (AppCompatButton) rootView.findViewById(R.id.card_button_update);
            nom = "5";
            filter_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    String nom_event = "1";
                    try {
                        // The old and new filter text are compared so that a change that leaves
                        // the text as it was does not reload. Example: FilterText "" and typed "a"
                        // gives str1 "" and str2 "a", so a load starts.
                        String str1 = "" + FilterText;
                        FilterText = filter_edit.getText().toString();
                        String str2 = "" + FilterText;
                        nom_event = "2";
                        // Text typed while a load runs is still stored in FilterText and used by
                        // the next load, but does not start one itself.
                        if (loading == false && str1.equals(str2) == false) {
                            reloadList();
                        }
                    } catch (Exception e) {
                        reporter.reportError(tag + decoder.decodeEntry(187), nom_event, e);
                    }
                }
            });
            nom = "6";
            Bundle arguments = getArguments();
            if (arguments != null) {
                // With no arguments or no such key, mode stays 0 and the fragment shows the first
                // section.
                mode = arguments.getInt(TAG_arg, 0);
            }
            nom = "7";
            String RazdelName = "";
            // Each mode picks the section name used to look up RazdelNom and the help index
            // ValueNom. Modes 8, 9 and any other value fall to the default title and keep ValueNom
            // at its prior value, which is 0 on a fresh fragment.
            switch (mode) {
                case 0:
                    RazdelName = "Валюта";
                    ValueNom = 19;
                    break;
                case 1:
                    RazdelName = "Расстояние";
                    ValueNom = 20;
                    break;
                case 2:
                    RazdelName = "Бензин";
                    ValueNom = 21;
                    break;
                case 3:
                    RazdelName = "Газ";
                    ValueNom = 22;
                    break;
                case 4:
                    RazdelName = "ДТ";
                    ValueNom = 23;
                    break;
                case 5:
                    RazdelName = "Название АЗС";
                    ValueNom = 24;
                    break;
                case 6:
                    RazdelName = "Сервис";
                    ValueNom = 25;
                    break;
                case 7:
                    RazdelName = "Атрибуты авто";
                    ValueNom = 26;
                    break;
                case 10:
                    RazdelName = resource.getString(R.string.handbook_folder);
                    ValueNom = 33;
                    break;
                case 11:
                    RazdelName = "Магазин";
                    ValueNom = 54;
                    break;
                default: RazdelName = resource.getString(R.string.list_value_name_title); break;
            }
            nom = "8";
            // The section number is found from the name, so RazdelName must match the name stored
            // for that section.
            RazdelNom = reporter.getRazdelNom(RazdelName);
            nom = "9";
            run_search.setOnClickListener(this);
        } catch (Exception e) {
            reporter.reportError("300", nom, e);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Checked by LoadItemsTask and queryItems before they touch views or run queries.
        hosting_actived = false;
    }

    @Override
    public void onResume() {
        String nom = "1";
        try {
            super.onResume();
            // Settings are reloaded before the query, because queryItems reads the chosen car and
            // its chosen currency and distance from them.
            reporter.reloadSettings();
            nom = "2";
            // Runs on every resume, so the list is read again after returning from any of the
            // dialogs.
            reloadList();
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(153), nom, e);
        }
    }

    @Override
    public void onClick(View view) {
        String nom = "1";
        try {
            int id = view.getId();
            // Only the update button of the filter card is handled; it reloads with the current
            // FilterText even while another load runs.
            if (id == R.id.card_button_update) {
                nom = "2.1";
                reloadList();
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(15), nom, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String nom = "1";
        try {
            int id = item.getItemId();
            // The extra keys are decoded on every call; ExtraCode and actionExtraRazdel share
            // their indexes with the other dialog extras.
            String ExtraCode = decoder.decodeEntry(52);
            String extraDialog = decoder.decodeEntry(270);
            String extraRazdel = decoder.decodeEntry(101);
            String extraType = decoder.decodeEntry(68);
            String extraMode = decoder.decodeEntry(302);
            String actionExtraRazdel = decoder.decodeEntry(101);
            String actionExtraTitle = decoder.decodeEntry(69);
            String actionExtraMessage = decoder.decodeEntry(70);
            String actionRequestCode = decoder.decodeEntry(9);
            String actionTextButton = decoder.decodeEntry(374);
            nom = "2";
            if (id == R.id.menu_add_record) {
                // When help 29 is pending, the help dialog 202 is shown and the setting galka_29
                // is saved as 1 instead of opening the add dialog.
                if (reporter.isHelpShown(29) == false) {
                    nom = "2.5";
                    boolean AddRazdel = true;
                    // ValueNom 33 belongs only to mode 10, so the folder limit from AdditionLimits
                    // is checked only there; if it denies, nothing opens.
                    if (ValueNom == 33) {
                        AddRazdel = new AdditionLimits(context, reporter).canAddFolder();
                    }
                    if (AddRazdel) {
                        Intent intent1 = new Intent(context, ActivityDialogs.class);
                        intent1.putExtra(extraDialog, 210);
                        // Type -100 marks an add, while onMenuAction sends type 2 for an edit;
                        // both come back with request code 20010.
                        intent1.putExtra(extraType, -100);
                        intent1.putExtra(extraRazdel, RazdelNom);
                        intent1.putExtra(extraMode, mode);
                        nom = "2.6";
                        startActivityForResult(intent1, 20010);
                    }
                } else {
                    nom = "2.2";
                    reporter.saveSettingNumber("galka_" + 29, 1);
                    nom = "2.3";
                    Intent intent1 = new Intent(context, ActivityDialogs.class);
                    intent1.putExtra(extraDialog, 202);
                    intent1.putExtra(ExtraCode, 29);
                    nom = "2.4";
                    startActivity(intent1);
                }
            } else if (id == R.id.menu_sort_records) {
                nom = "3.1";
                // Same pattern as adding: a pending help 57 shows its help dialog, otherwise a
                // confirm dialog opens for sorting this section, keyed by RazdelNom and returning
                // with request code 10014.
                if (reporter.isHelpShown(57) == false) {
                    nom = "3.5";
                    Intent intent1 = new Intent(context, ActivityDialogs.class);
                    nom = "3.6";
                    intent1.putExtra(extraDialog, 227);
                    intent1.putExtra(actionExtraTitle, resource.getString(R.string.sorted_record_title));
                    intent1.putExtra(actionExtraMessage, resource.getString(R.string.sorted_record_text));
                    intent1.putExtra(ExtraCode, 1);
                    intent1.putExtra(actionExtraRazdel, RazdelNom);
                    intent1.putExtra(actionTextButton, resource.getString(R.string.question_button_sorted));
                    // The request code is sent both as an extra and as the result code, so the
                    // dialog can tell which action it confirms.
                    intent1.putExtra(actionRequestCode, 10014);
                    nom = "3.7";
                    startActivityForResult(intent1, 10014);
                } else {
                    nom = "3.2";
                    reporter.saveSettingNumber("galka_" + 57, 1);
                    nom = "3.3";
                    Intent intent1 = new Intent(context, ActivityDialogs.class);
                    intent1.putExtra(extraDialog, 202);
                    intent1.putExtra(ExtraCode, 57);
                    nom = "3.4";
                    startActivity(intent1);
                }
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(7), nom, e);
        }
        // The base result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String nom = "1", text = "";
        try {
            super.onActivityResult(requestCode, resultCode, data);
            nom = "2";
            String extraKey = decoder.decodeEntry(283);
            nom = "3";
            // A dialog that closes without data gives no result at all, not even for an OK code.
            if (data == null) { return; }
            Bundle extras = data.getExtras();
            // The text is read before the result code is checked, but it is only used on an OK
            // result with request 20010.
            if (extras != null) { text = extras.getString(extraKey); }
            if (resultCode != Activity.RESULT_OK) { return; }
            if (requestCode == 10003 || requestCode == 10008) {
                nom = "5.1";
                reporter.showSnackbar(rootView, resource.getString(R.string.OperDel_ok), 1);
                nom = "5.2";
                // Relies on onMenuAction having stored selectedItem and on populateList having
                // created adapter; the row goes from the list without a reload.
                adapter.removeValue(selectedItem);
            } else { nom = "4"; }
            // Add and edit both return here; only the dialog's text is shown, and the list is read
            // again by onResume.
            if (requestCode == 20010) {
                nom = "6.1";
                if (AppUtils.isNotNullOrEmpty(text)) {
                    reporter.showSnackbar(rootView, text, 1);
                }
            }
            // The new order is loaded from the database by the next reload, not here.
            if (requestCode == 10014) {
                nom = "7.1";
                reporter.showSnackbar(rootView, resource.getString(R.string.handbook_sorted_ok), 1);
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(22), nom, e);
        }
    }

    /**
     * Loads the rows off the main thread: the progress bar is shown first, queryItems runs in
     * doInBackground, and the result is applied on the main thread.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, List<MenuItem2>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loading = true;
        }

        @Override
        protected List<MenuItem2> doInBackground(Void... voids) {
            return queryItems();
        }

        @Override
        protected void onPostExecute(List<MenuItem2> listItems) {
            super.onPostExecute(listItems);
            // If the view was destroyed while the query ran, the result is dropped and no view is
            // touched.
            if (hosting_actived) {
                populateList(listItems);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loading = false;
            }
        }
    }

    private void populateList(List<MenuItem2> record_line) {
        String nom = "1";
        try {
            // The field now points at the same list the adapter was built with.
            Lines = record_line;
            adapter = new ItemAdapter(record_line, reporter, decoder);
            LinearLayoutManager llm = null;
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            llm = new LinearLayoutManager(context);
            nom = "2";
            // Only the currency and distance sections (modes 0 and 1) show a chosen mark.
            adapter.setCheckable(mode == 0 || mode == 1 ? true : false);
            // The fragment is passed as the three listeners it implements, for the action, menu
            // and holder callbacks.
            adapter.setListeners(this, this, this);
            nom = "3";
            ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
            // Each load makes a new ItemTouchHelper, so the previous one is detached first to keep
            // a single drag handler on the RecyclerView.
            if (touchHelper != null) { touchHelper.attachToRecyclerView(null); }
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(recyclerView);
            nom = "4";
            recyclerView.setAdapter(adapter);
            nom = "5";
            recyclerView.setLayoutManager(llm);
            nom = "6";
            recyclerView.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(247), nom, e);
        }
    }

    @Override
    public void onAction() {
        String nom = "1";
        try {
            // Lines is switched to the adapter's own list, so positions in onMenuAction follow
            // the order after dragging.
            Lines = adapter.getItems();
            nom = "2";
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            nom = "3";
            int size = Lines.size();
            int add_size = size;
            // With add_size capped at 100, a list of 3 rows gets priorities 3, 2, 1; a list of 150
            // gets 100 down to 1 for the first 100 rows, then 0 at index 100 (100 - 100) and 0 for
            // every row after it.
            if (size > 100) { add_size = 100; }
            nom = "4";
            String table_values = "StaticValues";
            for (int i = 0; i < Lines.size(); i++) {
                nom = "5";
                MenuItem2 menuItem2 = Lines.get(i);
                int weight = menuItem2.getNom();
                int offset = menuItem2.getChosen();
                // priority falls with the position in the list, capped at 100
                int new_i = i;
                if (new_i > add_size) { new_i = 0; }
                else { new_i = add_size - i; }
                // Only modes 0 and 1 ever set chosen, on the value chosen for the current car.
                // Moving that row saves its nom again as the chosen value for its section.
                if (offset > 0) {
                    nom = "5.1";
                    if (mode == 0) {
                        // weight is the value's nom, saved under the section name as the chosen
                        // value.
                        reporter.saveSettingNom("Валюта", weight);
                    }
                    nom = "5.2";
                    if (mode == 1) {
                        reporter.saveSettingNom("Расстояние", weight);
                    }
                } else { nom = "5"; }
                nom = "6";
                ContentValues value_cv = new ContentValues();
                value_cv.put("prioritet", new_i);
                // Rows are keyed by the value's nom, which queryItems stores in the item's nom.
                // Items without a nom update nothing useful.
                db.update(table_values, value_cv, "nom = ?", new String[] {String.valueOf(weight)});
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(262), nom, e);
        }
    }

    private void reloadList() {
        String nom = "1";
        try {
            nom = "2";
            // Each call starts a new task; callers other than the filter watcher do not check
            // loading first.
            new LoadItemsTask().execute();
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(246), nom, e);
        }
    }

    private List<MenuItem2> queryItems() {
        String nom = "1";
        // Each load starts a fresh list. Because this runs on the worker thread, the field Lines is
        // replaced only when the adapter gets the result.
        List<MenuItem2> Lines = new ArrayList<>();
        try {
            String queryString;
            String[] columns, selectionArgs;
            // Nothing is queried once the view is destroyed, and an empty list is returned.
            if (hosting_actived) {
                nom = "1.3";
                if (reporter.isHelpShown(ValueNom)) {
                    nom = "1.4";
                    // new_funcs must hold at least ValueNom + 1 entries, or the index throws and
                    // the error is reported with the list built so far returned.
                    String[] HelpCards = getResources().getStringArray(R.array.new_funcs);
                    nom = "1.5";
                    // The help card is a row of view type 1 placed ahead of all values.
                    MenuItem2 menuItem2 = new MenuItem2();
                    menuItem2.setViewType(1);
                    menuItem2.setHelpIndex(ValueNom);
                    menuItem2.setHelpText(HelpCards[ValueNom]);
                    Lines.add(menuItem2);
                }

                MenuItem2 menuItem2 = new MenuItem2();
                nom = "2";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

                nom = "3";
                // Chosen currency and distance are stored per car; for car index 2 the settings
                // read are Валюта2 and Расстояние2.
                int auto_index = reporter.getSettingValue("Машина");
                String valuta_name = "Валюта" + auto_index;
                String dist_name = "Расстояние" + auto_index;
                int choose_valuta = reporter.getSettingValue(valuta_name), choose_dist = reporter.getSettingValue(dist_name);

                nom = "3.1";
                String table_razdels = "StaticRazdels";
                String filed_razdel = "name_razdel";
                queryString = "nom = ? ";
                columns = new String[] { filed_razdel };
                selectionArgs = new String[] { Integer.toString(RazdelNom) };
                Cursor cursor_razdel = db.query(table_razdels, columns, queryString, selectionArgs, null, null, null);
                nom = "4.1";
                if (cursor_razdel.moveToFirst()) {
                    nom = "4.2";
                    // If no section row exists, razdel_name keeps its value from an earlier load,
                    // which starts as null.
                    razdel_name = cursor_razdel.getString(0);
                }
                cursor_razdel.close();

                nom = "4";
                String table_values = "StaticValues";
                // This order must match the priorities written in onAction: higher priority
                // first, then by name.
                String OrderString = "prioritet desc, value_razdel";
                queryString = "razdel_nom = ? ";
                columns = new String[] { "nom", "value_razdel" };
                selectionArgs = new String[] { Integer.toString(RazdelNom) };
                Cursor cursor_values = db.query(table_values, columns, queryString, selectionArgs, null, null, OrderString);
                nom = "6";
                if (cursor_values.moveToFirst()) {
                    do {
                        nom = "10";
                        int value_nom = cursor_values.getInt(0);
                        String razdel = cursor_values.getString(1);
                        nom = "11";
                        int offset = 0;
                        // At most the row whose nom equals the chosen value for this car is
                        // marked, and only in modes 0 and 1.
                        if (mode == 0 && choose_valuta == value_nom) { offset = 1; }
                        if (mode == 1 && choose_dist == value_nom) { offset = 1; }
                        nom = "12";
                        boolean match = false;
                        // An empty filter matches every row; otherwise the match is a
                        // case-insensitive substring test, so filter Lit matches a title liter.
                        if (AppUtils.isNotNullOrEmpty(FilterText) == false) {
                            match = true;
                        } else if (AppUtils.isNotNullOrEmpty(FilterText)) {
                            if (razdel.toLowerCase().contains(FilterText.toLowerCase())) {
                                match = true;
                            }
                        }
                        if (match) {
                            menuItem2 = new MenuItem2();
                            menuItem2.setTitle(razdel);
                            menuItem2.setNom(value_nom);
                            menuItem2.setChosen(offset);
                            // Rows can be dragged only when no filter is set, so a reorder, whose
                            // priorities follow list positions, is only done on the full list.
                            menuItem2.setDraggable((AppUtils.isNotNullOrEmpty(FilterText) == false));
                            nom = "13";
                            Lines.add(menuItem2);
                        }
                    }
                    while (cursor_values.moveToNext());
                } else {
                    // A section with no rows gets one blank item; rows that exist but all fail the
                    // filter leave the list empty, or holding only the help card.
                    menuItem2 = new MenuItem2();
                    Lines.add(menuItem2);
                }
                nom = "14";
                cursor_values.close();
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(65), nom, e);
        }
        return Lines;
    }

    @Override
    public void onStart() {
        String nom = "1";
        try {
            // The base call is wrapped only so that a failure is reported instead of thrown.
            super.onStart();
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(217), nom, e);
        }
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        String nom = "2.2", text = "", text_item = "", razdel_text = "";
        try {
            nom = "1";
            // position must index the list the adapter shows; onAction keeps Lines pointing at the
            // adapter's list after a reorder.
            selectedItem = Lines.get(position);
            text_item = selectedItem.getTitle();
            int weight = selectedItem.getNom();
            nom = "1.2";
            razdel_text = AppUtils.getTextColorOpenTag(context);
            String udar_close = AppUtils.closeTextColorTag();

            nom = "2";
            // The default delete text is replaced for modes 0 and 1, mode 7 and mode 10; the
            // folder text is formatted without the section name.
            text = String.format(resource.getString(R.string.dialog_del_all), razdel_text, udar_close, text_item, razdel_name);
            nom = "2.1";
            if (mode == 0 || mode == 1) {
                text = String.format(resource.getString(R.string.dialog_del_valuta), razdel_text, udar_close, text_item, razdel_name);
            }
            nom = "2.2";
            if (mode == 7) {
                text = String.format(resource.getString(R.string.dialog_del_attr_auto), razdel_text, udar_close, text_item, razdel_name);
            }
            if (mode == 10) {
                text = String.format(resource.getString(R.string.dialog_del_folder), razdel_text, udar_close, text_item);
            }

            nom = "3";
            String ExtraCode = decoder.decodeEntry(52);
            String ExtraRazdel = decoder.decodeEntry(101);
            String ActionExtraTitle = decoder.decodeEntry(69);
            String ActionExtraMessage = decoder.decodeEntry(70);
            String ActionRequestCode = decoder.decodeEntry(9);
            String extraCode = decoder.decodeEntry(52);
            String extraType = decoder.decodeEntry(68);
            String extraRazdel = decoder.decodeEntry(101);
            String extraMode = decoder.decodeEntry(302);
            String extraDialog = decoder.decodeEntry(270);

            nom = "4";
            switch (item.getItemId()) {
                // Edit opens the same dialog as add, with type 2, so its result also returns with
                // request code 20010.
                case R.id.menu_list_value_edit:
                    nom = "4.1";
                    Intent intent1 = new Intent(context, ActivityDialogs.class);
                    nom = "4.2";
                    intent1.putExtra(extraDialog, 210);
                    intent1.putExtra(extraType, 2);
                    intent1.putExtra(extraRazdel, RazdelNom);
                    // For editing, the code extra carries the value's nom taken from the item
                    // nom.
                    intent1.putExtra(extraCode, weight);
                    intent1.putExtra(extraMode, mode);
                    nom = "4.3";
                    startActivityForResult(intent1, 20010);
                    break;
                case R.id.menu_list_value_delete:
                    nom = "5";
                    // Delete asks for confirmation; a confirmed result removes selectedItem in
                    // onActivityResult.
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    nom = "5.1";
                    intent.putExtra(extraDialog, 227);
                    intent.putExtra(ActionExtraTitle, resource.getString(R.string.ValRazdelDel_title));
                    intent.putExtra(ActionExtraMessage, text);
                    intent.putExtra(ExtraCode, weight);
                    intent.putExtra(ExtraRazdel, RazdelNom);
                    // 10003 (10008 for a folder, which also frees its categories) must match the
                    // request code checked in onActivityResult, where the row is removed.
                    int requestCode = mode == 10 ? 10008 : 10003;
                    intent.putExtra(ActionRequestCode, requestCode);
                    nom = "5.2";
                    startActivityForResult(intent, requestCode);
                    break;
            }
        } catch (Exception e) {
            reporter.reportError(tag + decoder.decodeEntry(248), nom, e);
        }
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag on the holder through the touch helper set up in populateList, so it needs
        // a load to have been shown first.
        touchHelper.startDrag(viewHolder);
    }
}
