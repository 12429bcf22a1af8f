/*
 * Shows a filterable, reorderable list of StaticNames rows whose type_oper is 2. LoadHistoryTask
 * loads the rows off the main thread, and after each load they are rebuilt into a fresh
 * ItemAdapter. A load starts on resume, on the update button and when the filter text changes. The
 * loading flag blocks filter-triggered reloads while a load runs, and viewActive stops results
 * being applied once the view is destroyed. Menu actions open edit, delete, add and sort dialogs
 * whose request codes onActivityResult matches to remove an item, show a snackbar or settle the
 * "addition_zapch" count held by cardCounter. onAction writes the on-screen order back as
 * prioritet values, which the query sorts on.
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
 * The fragment serves as its own listener for clicks, actions, menu actions, bound holders and
 * moves, and setupList hands it to every new adapter. Each method stores a step marker in
 * nowMethod before risky calls, so reportError can name the step that threw.
 */
public class HistoryFragment8 extends Fragment implements View.OnClickListener, ActionListener, MenuActionListener, HolderListener, MoveListener {
    private View rootView;

    private Context context;
    private Resources resources;
    private AppSignatureHelper strings;
    /**
     * Used for far more than errors: help-shown checks, saved settings, reloading settings and
     * snackbars all go through it.
     */
    private AutoStaticData errorHandler;
    private ItemTouchHelper touchHelper;
    /**
     * Holds the stored "addition_zapch" count read, changed and restored across showAdditionFlow,
     * onItemMoved and onActivityResult. onDestroyView unregisters it.
     */
    private AdditionLimits cardCounter;

    /**
     * Empty until onCreateView decodes it, so method names built before then carry no prefix.
     */
    private String logPrefix = "";
    /**
     * Set by onMenuAction and read later by onActivityResult, which removes it from the adapter
     * once a delete dialog returns OK.
     */
    MenuItem2 selectedItem;
    /**
     * Used both as the help index and as an index into R.array.new_funcs, so that array needs at
     * least 33 entries for the tutorial row to build.
     */
    private int newFuncIndex = 32;

    /**
     * The filter applied by the last load trigger. Empty means every row is shown and rows can be
     * dragged.
     */
    private String filterText = "";
    private EditText filterField;

    private List<MenuItem2> items = new ArrayList<>();
    ItemAdapter adapter;
    /**
     * Snapshot of the stored addition count taken when the view is created. onActivityResult uses
     * it as the baseline for giving back unused additions.
     */
    private int initialCount;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Cleared in onDestroyView. It stops queryItems from querying and stops onPostExecute from
     * touching views that no longer exist.
     */
    private boolean viewActive = true;
    /**
     * True from onPreExecute until onPostExecute applies a result. It blocks only filter-triggered
     * loads, not the button or onResume.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_data, null);
        context = rootView.getContext();
        Activity activity = (Activity) context;
        String nowMethod = "1";
        try {
            viewActive = true;
            strings = new AppSignatureHelper(context);
            errorHandler = new AutoStaticData(context);
            resources = getResources();
            nowMethod = "2";
            logPrefix = strings.decodeEntry( 356);

            nowMethod = "3";
            cardCounter = new AdditionLimits(context, errorHandler);
            // Taken before any dialog can change the count, so later comparisons measure only this
            // screen's changes.
            initialCount = cardCounter.getStoredAddition("addition_zapch");

            nowMethod = "4";
            progressBar = rootView.findViewById(R.id.progress_history);
            recyclerView = rootView.findViewById(R.id.recycler_history);

            LinearLayout linearLayout = rootView.findViewById(R.id.block_for_additional);
            nowMethod = "5";
            View itemFilter = inflater.inflate(R.layout.item_card_filter_data, null);
            linearLayout.addView(itemFilter);

            filterField = rootView.findViewById(R.id.edit_filter);
            AppCompatButton button = rootView.findViewById(R.id.card_button_update);

            filterField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Not used
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Not used
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The method name is decoded on every keystroke, including when no reload
                    // follows.
                    String methodsName = logPrefix + strings.decodeEntry( 187);
                    String nowMethodAdd = "1";
                    try {
                        // The old value is kept so that an edit leaving the text unchanged does
                        // not reload.
                        String old = filterText;
                        filterText = filterField.getText().toString();

                        nowMethodAdd = "2";
                        // Example: typing "o" while idle, with filterText "", starts a load. A
                        // change typed while a load is running is stored in filterText but starts
                        // no new load.
                        if(loading == false && !(old + "").equals(filterText)) {
                            startLoad();
                        }
                    } catch (Exception ex) {
                        errorHandler.reportError(methodsName, nowMethodAdd, ex);
                    }
                }
            });

            nowMethod = "6";
            button.setOnClickListener(this);

        } catch (Exception ex) {
            // Reports under a fixed literal name instead of a decoded one, because logPrefix and
            // strings may not exist when this catch runs.
            errorHandler.reportError("302", nowMethod, ex);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        // strings is created in onCreateView, which runs before onStart, so this decode has its
        // helper.
        String methodsName = logPrefix + strings.decodeEntry( 217);
        String nowMethod = null;
        try {
            nowMethod = "1";
            super.onStart();
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewActive = false;
        // Paired with the register call in showAdditionFlow. It runs every time the view is
        // destroyed, whether or not register ran.
        cardCounter.unregister();
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in setupList, so a bind that arrives before the first load
        // finishes finds it null and throws.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Each load builds a new adapter and a new ItemTouchHelper bound to the same RecyclerView.
     * The attribute block stays off.
     */
    private void setupList(List<MenuItem2> list_out) {
        String methodsName = logPrefix + strings.decodeEntry( 247);
        String nowMethod = null;
        try {
            nowMethod = "1";
            adapter = new ItemAdapter(list_out, errorHandler, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            nowMethod = "2";
            adapter.setListeners(this, this, this);
            adapter.setShowAttrBlock(false);

            nowMethod = "3";
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            // Detaches the previous helper so that only the newest helper, which is bound to the
            // current adapter, handles drags on the RecyclerView.
            if (touchHelper != null)
                touchHelper.attachToRecyclerView(null);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            nowMethod = "4";
            // The adapter and layout manager are replaced on every load, so scroll position and
            // animations start fresh each time.
            recyclerView.setAdapter(adapter);

            nowMethod = "5";
            recyclerView.setLayoutManager(layoutManager);

            nowMethod = "6";
            recyclerView.setItemAnimator(itemAnimator);

        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    private void startLoad() {
        String methodsName = logPrefix + strings.decodeEntry( 246);
        String nowMethod = null;
        try {
            nowMethod = "1";
            nowMethod = "2";
            // A new task is built per call because an AsyncTask instance can be executed only
            // once.
            HistoryFragment8.LoadHistoryTask loadTask = new LoadHistoryTask();
            loadTask.execute();

        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    private void showAdditionFlow() {
        String methodsName = logPrefix + strings.decodeEntry( 63);
        String nowMethod = "7";
        try {
            nowMethod = "1";
            String string_show_tutorial = strings.decodeEntry( 52);
            String string_mode = strings.decodeEntry( 270);
            String string_mode_value = strings.decodeEntry( 68);
            String string_edit_type = strings.decodeEntry( 9);
            nowMethod = "2";

            // When this help is due, its flag is saved and the tutorial dialog opens instead of
            // the add screen, so this call adds nothing.
            if(errorHandler.isHelpShown(29)) {
                nowMethod = "3";
                errorHandler.saveSettingNumber("galka_29", 1);

                nowMethod = "4";
                Intent startIntent = new Intent(context, ActivityDialogs.class);
                startIntent.putExtra(string_mode, 202);
                startIntent.putExtra(string_show_tutorial, 29);
                nowMethod = "5";
                startActivity(startIntent);
            } else {
                nowMethod = "6";
                // Adding is allowed while a stored addition is left or the limit permits it
                if(cardCounter.getStoredAddition("addition_zapch") > 0 || cardCounter.canAddByType(2)){
                    Intent addIntent = new Intent(context, ActivityNoNavigation.class);
                    addIntent.putExtra(string_mode, 213);
                    addIntent.putExtra(string_mode_value, -100);
                    addIntent.putExtra(string_edit_type, 2);
                    // Request code 20010 makes onActivityResult spend one stored addition when the
                    // add screen returns OK.
                    startActivityForResult(addIntent, 20010);
                }else{
                    nowMethod = "9";
                    // Reached only when no stored addition is left and canAddByType(2) refuses;
                    // the fragment registers itself with cardCounter instead of opening the add
                    // screen.
                    cardCounter.register(this);
                }
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    private List<MenuItem2> queryItems() {
        String methodsName = logPrefix + strings.decodeEntry( 65);
        String nowMethod = "";
        List<MenuItem2> items = new ArrayList<>();
        try {
            nowMethod = "1";
            // With the view gone, an empty list is returned without touching the database.
            if (viewActive) {
                nowMethod = "1.3";
                // When help index 32 is due, the tutorial row goes first, ahead of the data rows.
                if (errorHandler.isHelpShown(newFuncIndex)) {
                    nowMethod = "1.4";
                    String[] newFunc = getResources().getStringArray(R.array.new_funcs);
                    nowMethod = "1.5";

                    MenuItem2 tutorialItem = new MenuItem2();
                    tutorialItem.setViewType(1);
                    tutorialItem.setHelpIndex(newFuncIndex);
                    tutorialItem.setHelpText(newFunc[newFuncIndex]);

                    items.add(tutorialItem);
                }

                MenuItem2 item = new MenuItem2();

                nowMethod = "2";
                SQLiteDatabase mDb = AutoStaticApp.getInstance().getDatabase();

                nowMethod = "4";
                // Columns 2 to 4 are null placeholders and column 5 is always 0. So the color
                // read from column 3 is null, and income is 0 for every row.
                final String search_views = "select " +
                        "n.oper, " +
                        "n.nom, " +
                        "null, " +
                        "null, " +
                        "null, " +
                        "0 " +
                        "from StaticNames n " +
                        "where n.type_oper = 2 " +
                        "order by n.prioritet desc, n.oper";

                nowMethod = "5";

                // The cursor is closed in the finally block even when reading a row throws, so a
                // failed load does not leak it.
                Cursor mCursor = mDb.rawQuery(search_views, null);
                try {
                nowMethod = "6";
                if (mCursor.moveToFirst()) {
                    do {
                        nowMethod = "7";
                        String input_input = mCursor.getString(0);
                        int input_zapch_nom = mCursor.getInt(1);

                        String input_color1 = mCursor.getString(3);
                        int input_parent = mCursor.getInt(5);

                        nowMethod = "12";

                        // Matching is case-insensitive substring: filter "OIL" keeps a title
                        // "Engine oil" and drops "Brakes".
                        if(!AppUtils.isNotNullOrEmpty(filterText) || (AppUtils.isNotNullOrEmpty(filterText) && input_input.toLowerCase().contains(filterText.toLowerCase()))) {
                            item = new MenuItem2();

                            item.setTitle(input_input);
                            item.setNom(input_zapch_nom);
                            item.setIncome(input_parent);
                            item.setColor(input_color1);
                            item.setIntervalText("");
                            item.setDeletable(1);
                            // Rows of a filtered list are not draggable, because onAction would
                            // store the order of that partial list as priorities.
                            item.setDraggable(!AppUtils.isNotNullOrEmpty(filterText));

                            nowMethod = "13";
                            items.add(item);
                        }

                    } while (mCursor.moveToNext());
                } else {
                    // An empty table still yields one blank MenuItem2, so the adapter always gets
                    // at least one row.
                    item = new MenuItem2();
                    items.add(item);
                }
                nowMethod = "14";
                } finally {
                    mCursor.close();
                }
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
        return items;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        String methodsName = logPrefix + strings.decodeEntry( 248);
        String nowMethod = null;
        try {
            nowMethod = "1";

            // Reloads items from the adapter so that position indexes the list as currently
            // displayed, including any drags.
            items = adapter.getItems();
            selectedItem = items.get(position);

            String itemTitle = selectedItem.getTitle();
            String zapch;

            int nom_zapch = selectedItem.getNom();
            selectedItem.getDeletable();
            int id = item.getItemId();

            nowMethod = "1.2";
            zapch = AppUtils.getTextColorOpenTag(context);
            String newString = AppUtils.closeTextColorTag();

            nowMethod = "2";
            // The delete message wraps the open tag, close tag and title into the dialog_del_zapch
            // template, in that argument order.
            String text = String.format(resources.getString(R.string.dialog_del_zapch), zapch, newString, itemTitle);

            nowMethod = "3";
            String string_title = this.strings.decodeEntry( 69);
            String string_text_mess = this.strings.decodeEntry( 70);
            String string_edit_type = this.strings.decodeEntry( 9);
            String string_zapch_oper = this.strings.decodeEntry( 71);
            this.strings.decodeEntry( 77);
            String string_name = this.strings.decodeEntry( 52);
            String string_edit_oper = this.strings.decodeEntry( 68);
            this.strings.decodeEntry( 101);
            this.strings.decodeEntry( 302);
            String string_mode = this.strings.decodeEntry( 270);
            String string_cats = this.strings.decodeEntry( 9);

            nowMethod = "4";
            switch (id) {
                case R.id.menu_list_value_edit:
                    nowMethod = "4.1";
                    // Opens the edit screen for this row's nom with request code 20010, the same
                    // code the add flow uses, so the addition bookkeeping in onActivityResult
                    // treats it alike.
                    Intent editIntent = new Intent(context, ActivityNoNavigation.class);
                    editIntent.putExtra(string_mode, 213);
                    editIntent.putExtra(string_edit_oper, 2);
                    editIntent.putExtra(string_name, nom_zapch);
                    editIntent.putExtra(string_cats, 2);
                    nowMethod = "4.5";
                    startActivityForResult(editIntent, 20010);

                    break;

                case R.id.menu_list_value_delete:
                    nowMethod = "5";
                    // Opens a confirmation dialog; only its OK result with code 10006 removes
                    // selectedItem from the adapter.
                    Intent delIntent = new Intent(context, ActivityDialogs.class);
                    nowMethod = "5.1";
                    delIntent.putExtra(string_mode, 227);
                    delIntent.putExtra(string_title, resources.getString(R.string.ValRazdelDel_title));
                    delIntent.putExtra(string_text_mess, text);
                    delIntent.putExtra(string_zapch_oper, nom_zapch);
                    delIntent.putExtra(string_edit_type, 10006);

                    nowMethod = "5.2";
                    startActivityForResult(delIntent, 10006);
                    break;
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        String methodsName = logPrefix + strings.decodeEntry( 67);
        String nowMethod = null;
        try {
            nowMethod = "1";
            // Only a drag from position 2 to position 1 acts here: it adds one stored addition and
            // then runs the add flow.
            if (fromPosition == 2 && toPosition == 1) {
                cardCounter.addAddition("addition_zapch", 1);
                showAdditionFlow();
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String methodsName = logPrefix + strings.decodeEntry( 7);
        String nowMethod = null;
        try {
            nowMethod = "1";
            int id = item.getItemId();

            String string_show_tutorial = strings.decodeEntry( 52);
            String string_mode = strings.decodeEntry( 270);

            String string_title = strings.decodeEntry( 69);
            String string_text_mess = strings.decodeEntry( 70);
            String string_edit_type = strings.decodeEntry( 9);
            String string_button = strings.decodeEntry( 374);

            nowMethod = "2";
            if (id == R.id.menu_add_record) {
                // The add menu item shares showAdditionFlow with onItemMoved, including its
                // tutorial and limit checks.
                showAdditionFlow();
            } else if (id == R.id.menu_sort_records) {

                nowMethod = "3.1";
                // On the first sort request the help flag is saved and a tutorial is shown; the
                // confirmation dialog appears on a later request.
                if (errorHandler.isHelpShown(57)) {
                    nowMethod = "3.2";
                    errorHandler.saveSettingNumber("galka_57", 1);

                    nowMethod = "3.3";
                    Intent startIntent = new Intent(context, ActivityDialogs.class);
                    startIntent.putExtra(string_mode, 202);
                    startIntent.putExtra(string_show_tutorial, 57);
                    nowMethod = "3.4";
                    startActivity(startIntent);
                } else {
                    nowMethod = "3.5";
                    Intent show_zapch_del_intent = new Intent(context, ActivityDialogs.class);
                    nowMethod = "3.6";
                    show_zapch_del_intent.putExtra(string_mode, 227);
                    show_zapch_del_intent.putExtra(string_title, resources.getString(R.string.sorted_record_title));
                    show_zapch_del_intent.putExtra(string_text_mess, resources.getString(R.string.sorted_record_text));
                    show_zapch_del_intent.putExtra(string_show_tutorial, 3);
                    show_zapch_del_intent.putExtra(string_button, resources.getString(R.string.question_button_sorted));
                    show_zapch_del_intent.putExtra(string_edit_type, 10014);

                    nowMethod = "3.7";
                    // A confirmed sort comes back as request 10014 and only shows a snackbar in
                    // onActivityResult.
                    startActivityForResult(show_zapch_del_intent, 10014);
                }
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }

        // The superclass result is returned whichever branch ran, so handled items are not
        // reported as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAction() {
        String methodsName = logPrefix + strings.decodeEntry( 262);
        String nowMethod = null;
        try {
            nowMethod = "1";
            // Takes the adapter's current order, which includes any tutorial row, as the order to
            // save.
            items = adapter.getItems();

            nowMethod = "2";
            SQLiteDatabase mDb = AutoStaticApp.getInstance().getDatabase();

            nowMethod = "3";
            // The cap keeps priorities between 0 and 100. For 3 items, i = 0, 1, 2 gets 3, 2, 1,
            // so the query's "prioritet desc" rebuilds that order.
            int offsetPriority = items.size();
            if (offsetPriority > 100) offsetPriority = 100;

            nowMethod = "4";
            // Store the current list order as descending priorities
            for (int i = 0; i < items.size(); i++) {

                nowMethod = "5";
                int currentZapch = items.get(i).getNom();

                // For 150 items the cap is 100: i = 0 gets 100, i = 100 gets 0, and every later
                // item also gets 0, leaving those ties ordered by oper.
                int newPriority = (i > offsetPriority) ? 0 : offsetPriority - i;

                nowMethod = "6";
                ContentValues args = new ContentValues();
                args.put("prioritet", newPriority);

                // Rows are matched on nom, which the list keeps in each item's nom. An item
                // whose nom matches no row updates nothing.
                mDb.update("StaticNames", args, "nom = ?", new String[]{String.valueOf(currentZapch)});
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public void onClick(View v) {
        String methodsName = logPrefix + strings.decodeEntry( 15);
        String nowMethod = null;
        try {
            nowMethod = "1";
            int id = v.getId();
            // The update button reloads unconditionally, even while another load is running.
            if (id == R.id.card_button_update) {
                nowMethod = "2.1";
                startLoad();
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public void onResume() {
        String methodsName = logPrefix + strings.decodeEntry( 153);
        String nowMethod = null;
        try {
            nowMethod = "1";
            super.onResume();
            // Settings are reloaded before the list so that help checks in queryItems use the
            // latest values.
            errorHandler.reloadSettings();
            nowMethod = "2";
            // Runs on every resume, including a return from any dialog started here, so the list
            // reflects edits made elsewhere.
            startLoad();
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String methodsName = logPrefix + strings.decodeEntry( 22);
        String nowMethod = null;
        try {
            nowMethod = "1";
            super.onActivityResult(requestCode, resultCode, data);

            nowMethod = "2";
            String strings_number_answer_action = strings.decodeEntry( 283);
            String string_result = "";
            boolean wasElementAdded = false;

            nowMethod = "3";
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The answer text is read only when extras exist; otherwise string_result
                    // stays empty.
                    string_result = extras.getString(strings_number_answer_action);
                }

                if (resultCode == Activity.RESULT_OK) {

                    nowMethod = "4";
                    // Both delete codes remove the row in memory without a reload; the dialog
                    // changes the database.
                    if (requestCode == 10002 || requestCode == 10006) {
                        nowMethod = "5.1";
                        errorHandler.showSnackbar(rootView, resources.getString(R.string.OperDel_ok), 1);

                        nowMethod = "5.2";
                        // Relies on selectedItem still pointing to the row chosen in onMenuAction.
                        adapter.removeValue(selectedItem);
                    }
                    if (requestCode == 20010) {
                        nowMethod = "6.1";
                        // A successful add or edit spends one stored addition and marks the
                        // element as added, which skips the refund below.
                        cardCounter.addAddition("addition_zapch", -1);
                        wasElementAdded = true;
                        if(AppUtils.isNotNullOrEmpty(string_result)) {
                            errorHandler.showSnackbar(rootView, string_result, 1);
                        }
                    }
                    if (requestCode == 10014) {
                        nowMethod = "7.1";
                        errorHandler.showSnackbar(rootView, resources.getString(R.string.handbook_sorted_ok), 1);
                    }
                }
            }
            nowMethod = "8";
            // Give back additions used up without a record being added
            int currentCount = cardCounter.getStoredAddition("addition_zapch");
            // Runs for every result, OK or not. Example: initialCount 3, now 1, nothing added, so
            // 2 is added back and the count returns to 3.
            if(!wasElementAdded && initialCount > currentCount){
                nowMethod = "9";
                int diff = initialCount - currentCount;
                cardCounter.addAddition("addition_zapch", diff);
            }
        } catch (Exception ex) {
            errorHandler.reportError(methodsName, nowMethod, ex);
        }
    }

    /**
     * The database query runs in doInBackground, while onPreExecute and onPostExecute update views
     * on the main thread.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<MenuItem2>> {

        @Override
        protected List<MenuItem2> doInBackground(Void... voids) {
            // queryItems reads filterText and viewActive at the moment it runs, not when the task
            // was started.
            return queryItems();
        }

        @Override
        protected void onPostExecute(List<MenuItem2> items) {
            super.onPostExecute(items);

            // Results arriving after onDestroyView are dropped, and loading is left as it was.
            if (viewActive) {
                setupList(items);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                loading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden and the progress bar shown until onPostExecute swaps them back.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            loading = true;
        }
    }
}
