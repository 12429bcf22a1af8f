/*
 * Shows the notes from the StaticNotes table in a pull-to-refresh list and sends edit, delete and
 * add requests to ActivityDialogs, then reacts to their results. onCreateView builds the helpers
 * and reads the "addition_note" allowance into noteCount. onResume and onRefresh start
 * LoadNotesTask, which runs queryNotes off the main thread and hands the list to showNotes, which
 * replaces both notes and adapter. Menu actions look up the tapped note by position in notes, so
 * that list has to match what the adapter shows. Adding goes through startAddNote, which either
 * shows help 51, opens the note dialog, or registers with AdditionLimits and waits for
 * onItemMoved; onDestroyView clears active so late task results are dropped.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.R;

import static ru.NorneNia.AutoStatic.App.support.AppUtils.isNotNullOrEmpty;

@SuppressWarnings("ConstantConditions")
public class MainNotesFragment extends Fragment implements MoveListener,
        MenuActionListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Note picked in onMenuAction; onActivityResult removes this same object from the adapter when
     * deletion request 10012 succeeds.
     */
    ru.NorneNia.AutoStatic.App.items.Link
            selectedNote;
    /**
     * Rebuilt on every load by showNotes rather than updated in place.
     */
    ru.NorneNia.AutoStatic.App.adapters.NotesAdapter
            adapter;
    private AutoStaticData
            reporter;
    /**
     * Prefix for every error code passed to reportError; it stays empty until onCreateView decodes
     * it.
     */
    private String
            tag = "";
    private Context
            context;
    private Resources
            resources;
    private View
            rootView;
    private AppSignatureHelper
            texts;
    private RecyclerView
            recyclerView;
    private SwipeRefreshLayout
            refreshLayout;
    /**
     * Holds the "addition_note" allowance; it is created in onCreateView and unregistered in
     * onDestroyView.
     */
    private AdditionLimits
            noteDatabase;
    /**
     * Snapshot of the allowance taken when the view was created; it is not refreshed after adds,
     * and onActivityResult compares the current allowance against it.
     */
    private int
            noteCount;
    /**
     * Same list object the adapter was built from, so an adapter position indexes straight into
     * it.
     */
    private List<ru.NorneNia.AutoStatic.App.items.Link>
            notes = new ArrayList<>();
    /**
     * Set to false in onDestroyView; queryNotes and LoadNotesTask check it so a load that finishes
     * after the view is gone touches no views.
     */
    private boolean
            active = true;

    @Override
    public void onRefresh() {
        // Each pull starts a new LoadNotesTask; the spinner the gesture shows is turned off in
        // that task's onPostExecute.
        loadNotes();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        @SuppressWarnings("SameParameterValue") String step;
        String codeMethod = tag + texts.decodeEntry(67);
        step = "1";
        try {
            // Purchase result from AdditionLimits: only dialog type 11 (notes) with result 1
            // counts. It grants one "addition_note" before startAddNote runs, so the allowance
            // check there passes unless the help dialog for 51 is shown first.
            if (fromPosition == 11 && toPosition == 1) {
                noteDatabase.addAddition("addition_note", 1);
                startAddNote();
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMenuAction(MenuItem menuItem, int position) {
        String step = "1",
                deleteText, deleteMessage, mTitle, mMessag,
                mSeque, mReque, mMode, mAction, codeMethod;
        codeMethod = tag + texts.decodeEntry(248);
        try {
            // A stale position makes get throw; the exception is reported with step "1" and no
            // dialog opens.
            selectedNote = notes.get(position);
            String mTitleNote = selectedNote.getTitle();
            int mSelNote = selectedNote.getNoteId();
            step = "2";
            mSeque = texts.decodeEntry(52);
            mTitle = texts.decodeEntry(69);
            mMessag = texts.decodeEntry(70);
            mReque = texts.decodeEntry(9);
            mMode = texts.decodeEntry(68);
            mAction = texts.decodeEntry(270);
            Intent openActivity;

            // Menu ids other than edit and delete fall through and do nothing.
            switch (menuItem.getItemId()) {
                case R.id.menu_plan_edit:
                    step = "2.1";
                    openActivity = new Intent(context, ActivityDialogs.class);
                    // Editing opens the dialog with action 234, mode 2 and the note id, but it
                    // uses request code 20033, the same as adding, so a successful edit also runs
                    // the add branch in onActivityResult.
                    openActivity.putExtra(mAction, 234);
                    openActivity.putExtra(mMode, 2);
                    openActivity.putExtra(mSeque, mSelNote);
                    step = "2.2";
                    startActivityForResult(openActivity, 20033);
                    break;
                case R.id.menu_plan_delete:
                    deleteText = getString(R.string.text_del_note);
                    // The question is the delete text followed by the title in guillemets; for a
                    // note titled Oil it ends in « «Oil»? ».
                    deleteMessage = deleteText + " «" + mTitleNote + "»?";
                    step = "3.2";
                    openActivity = new Intent(context, ActivityDialogs.class);
                    step = "3.3";
                    openActivity.putExtra(mAction, 227);
                    openActivity.putExtra(mTitle, getResources().getString(R.string.title_del_note));
                    openActivity.putExtra(mMessag, deleteMessage);
                    openActivity.putExtra(mSeque, mSelNote);
                    // The request code is also put into the extras, alongside being passed as the
                    // request code of startActivityForResult.
                    openActivity.putExtra(mReque, 10012);
                    step = "3.4";
                    startActivityForResult(openActivity, 10012);
                    break;
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    /**
     * Обработка результата выполнения запросов на добавление/удаление заметки
     * 10012 Удаление заметки
     * 20033 Добавление заметки
     *
     * @param requestCode - код запроса
     * @param resultCode  - код результата
     * @param data        - возвращаемая информация
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = null;
        String messageResult = "", codeMethod;
        codeMethod = tag + texts.decodeEntry(22);
        boolean okAdding = false;
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            String resultKey = texts.decodeEntry(283);
            step = "3";
            // Without result data neither request branch runs, but the allowance check from step 6
            // still does.
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null)
                    messageResult = extras.getString(resultKey);
                step = "4";

                if (requestCode == 10012) {
                    step = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        // Удаление заметки
                        step = "4.2";
                        reporter.showSnackbar(rootView,
                                getResources().getString(R.string.OperDel_ok),
                                1);
                        step = "4.3";
                        // Relies on selectedNote still holding the note chosen in onMenuAction
                        // before the dialog opened.
                        adapter.removeNote(selectedNote);
                        step = "4.4";
                        // Deletion is followed by rescheduleAll on the reporter.
                        reporter.rescheduleAll();
                    }
                }
                step = "5";
                if (requestCode == 20033) {
                    step = "5.1";
                    if (resultCode == Activity.RESULT_OK) {
                        // Добавление заметки
                        if (isNotNullOrEmpty(messageResult))
                            reporter.showSnackbar(rootView, messageResult, 1);
                        step = "5.2";
                        okAdding = true;
                        // A successful add spends one unit of the allowance; okAdding then stops
                        // step 6 from topping it back up in the same call.
                        noteDatabase.addAddition("addition_note", -1);
                    }

                }

            }
            step = "6";
            // When nothing was just added and the count read in onCreateView exceeds
            // "addition_note", the difference is added. For example, noteCount 7 and limit 5 add
            // 2 to "addition_note".
            int noteLimit = noteDatabase.getStoredAddition("addition_note");
            if (!okAdding && noteCount > noteLimit) {
                noteDatabase.addAddition("addition_note", (noteCount - noteLimit));
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not get onOptionsItemSelected for menu_add_record.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String codeMethod, step = null;
        // Inflated with a null parent; the context for all helpers is taken from the inflated
        // view.
        rootView = inflater.inflate(R.layout.fragment_main_data_refresh, null);
        context = rootView.getContext();
        Activity activity = (Activity) context;

        try {
            step = "1";
            // Set back to true because onDestroyView cleared it for any earlier view of this
            // fragment.
            active = true;
            texts = new AppSignatureHelper(context);
            reporter = new AutoStaticData(context);
            resources = getResources();
            step = "2";
            tag = texts.decodeEntry(16);
            step = "3";
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_history);
            // Настройка эффекта обновления списка SwipeRefreshLayout
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.

                    frgm_history);
            // Назначаем слушатель, который срабатывает когда пользователь начинает перетягивание
            step = "4";
            refreshLayout.setOnRefreshListener(this);
            step = "6";
            noteDatabase = new AdditionLimits(context, reporter);
            // Read once here; later adds and the purchase path change the stored value but not
            // this field.
            noteCount = noteDatabase.getStoredAddition("addition_note");
        } catch (Exception e) {
            // A fixed code is used because tag may not have been decoded yet when the failure
            // happened.
            codeMethod = "016";
            reporter.reportError(codeMethod, step, e);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
        // Counterpart to noteDatabase.register in startAddNote; it is called whether or not
        // register ran.
        noteDatabase.unregister();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String step = null, codeMethod, mMode, mAdded, mSeque;
        codeMethod = tag + texts.decodeEntry(7);
        try {
            step = "1";
            int id = item.getItemId();

            AdditionLimits noteDatabase = new AdditionLimits(context, reporter);
            mSeque = texts.decodeEntry(52);
            mMode = texts.decodeEntry(270);
            mAdded = texts.decodeEntry(68);
            step = "2";
            // Only the add-record item is handled here; the super result is returned for every
            // item.
            if (id == R.id.menu_add_record) {
                step = "2.1";
                startAddNote();
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        String codeMethod, step = null;
        codeMethod = tag + texts.decodeEntry(153);
        try {
            step = "1";
            super.onResume();
            // Settings are reloaded, then the list is rebuilt, on every resume.
            reporter.reloadSettings();
            step = "2";
            loadNotes();
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }

    }

    @Override
    public void onStart() {
        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(217);
        try {
            step = "1";
            super.onStart();
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    /**
     * Показать заметки на экране
     */
    private void showNotes(List<ru.NorneNia.AutoStatic.App.items.Link> notes) {

        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(247);
        try {
            step = "1";
            // Replacing the field keeps onMenuAction positions in step with the new adapter.
            this.notes = notes;
            // A new adapter is built on each load, bound to this fragment as the menu listener.
            adapter = new ru.NorneNia.AutoStatic.App.adapters.
                    NotesAdapter(notes, this, reporter, texts);
            RecyclerView.LayoutManager layout;
            layout = new LinearLayoutManager(context);
            // анимация удаления выделенных записей
            DefaultItemAnimator itemAnimator;
            itemAnimator = new DefaultItemAnimator();
            step = "2";
            recyclerView.setAdapter(adapter);
            step = "3";
            recyclerView.setLayoutManager(layout);
            step = "4";
            recyclerView.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    private void startAddNote() {
        @SuppressWarnings("SameParameterValue") String step = null;
        String mSeque, mMode, mAdded, mZhelo, codeMethod;
        codeMethod = tag + texts.decodeEntry(63);

        try {
            step = "1";
            mSeque = texts.decodeEntry(52);
            mAdded = texts.decodeEntry(270);
            mMode = texts.decodeEntry(68);
            mZhelo = texts.decodeEntry(101);
            String mQueue = texts.decodeEntry(302);

            Intent openActivity;
            step = "2";
            // While help 51 is still pending, the tap marks "galka_51" as 1 and only shows the
            // help dialog (action 202, sequence 51) through startActivity, so no result comes back
            // and no note dialog opens on this tap.
            if (reporter.isHelpShown(51)) {
                step = "3";
                reporter.saveSettingNumber("galka_51", 1);
                step = "4";
                openActivity = new Intent(context, ActivityDialogs.class);
                openActivity.putExtra(mAdded, 202);
                openActivity.putExtra(mSeque, 51);
                step = "5";
                startActivity(openActivity);
            } else {
                step = "6";
                // A new note may be started when the stored allowance is positive or when
                // canAddTable("StaticNotes") returns true. Otherwise the purchase result is awaited
                // through register.
                if (noteDatabase.getStoredAddition("addition_note") > 0 || noteDatabase.canAddTable("StaticNotes")) {
                    step = "7";
                    openActivity = new Intent(context, ActivityDialogs.class);
                    openActivity.putExtra(mAdded, 234);
                    // Mode -100 is what this call passes to open the dialog for a new note; edit
                    // passes 2.
                    openActivity.putExtra(mMode, -100);
                    step = "8";
                    startActivityForResult(openActivity, 20033);
                } else {
                    step = "9";
                    // Registering lets AdditionLimits call onItemMoved, which grants one note and
                    // re-enters startAddNote.
                    noteDatabase.register(this);

                }
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    private void loadNotes() {
        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(246);
        try {
            step = "1";
            step = "2";
            LoadNotesTask loadNotesTask = new LoadNotesTask();
            // Each call starts a separate task; a task left running from an earlier call is not
            // cancelled.
            loadNotesTask.execute();
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    /**
     * Runs on the background thread from doInBackground and builds a fresh list each call.
     */
    private List<ru.NorneNia.AutoStatic.App.items.Link> queryNotes() {
        String codeMethod = tag + texts.decodeEntry(65), step = null;
        List<ru.NorneNia.AutoStatic.App.items.Link> notes = new ArrayList<>();
        try {
            step = "1";
            // Once the view is destroyed this returns an empty list without querying.
            if (active) {
                step = "1.3";
                // When help 50 is pending, a help row of view type 1 goes first, with its text
                // taken from new_funcs[50], so that array needs at least 51 entries.
                if (reporter.isHelpShown(50)) {
                    //Вывод нового функционала
                    step = "1.4";
                    String[] fLoadedStringsArray;
                    fLoadedStringsArray = getResources().getStringArray(R.array.new_funcs);
                    step = "1.5";
                    ru.NorneNia.AutoStatic.App.items.Link fLoadedLink;
                    fLoadedLink = new ru.NorneNia.AutoStatic.App.items.Link();
                    fLoadedLink.setViewType(1);
                    fLoadedLink.setHelpIndex(50);
                    fLoadedLink.setHelpText(fLoadedStringsArray[50]);
                    notes.add(fLoadedLink);
                }
                ru.NorneNia.AutoStatic.App.items.Link note = new ru.NorneNia.AutoStatic.App.items.Link();
                step = "2";

                // Queries the single database held by AutoStaticApp.
                SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();

                step = "3";
                // Reads every row with no filter or ordering, so notes appear in the table's
                // natural order.
                Cursor cursor = database.query("StaticNotes",
                        new String[]{"_id",
                                "title",
                                "text",
                                "dat"},
                        null,    // No selection clause
                        null,    // No selection arguments
                        null,
                        null,
                        null);   // Default sort order - null для рещулиатов в натуральном порядке
                step = "4";
                if (cursor.moveToFirst()) {
                    do {
                        step = "5";
                        int id = cursor.getInt(0);
                        String title = cursor.getString(1);
                        String text = cursor.getString(2);
                        String upda = cursor.getString(3);
                        step = "6";
                        note = new ru.NorneNia.AutoStatic.App.items.Link();
                        note.setNoteId(id);
                        // Null or empty columns are skipped, leaving the Link's own defaults for
                        // title, body and date.
                        if (isNotNullOrEmpty(title))
                            note.setTitle(title);
                        if (isNotNullOrEmpty(text))
                            note.setBody(text);
                        if (isNotNullOrEmpty(upda))
                            note.setDate(upda);
                        step = "7";
                        notes.add(note);
                    } while (cursor.moveToNext());
                } else {
                    // With no rows, one blank Link is added, so an active load never yields an
                    // empty list.
                    note = new ru.NorneNia.AutoStatic.App.items.Link();
                    notes.add(note);
                }
                step = "8";
                cursor.close();
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
        return notes;
    }

    /**
     * Задача для получения из базы списка заметок
     */
    private class LoadNotesTask extends AsyncTask<Void, Void, List<ru.NorneNia.AutoStatic.App.items.Link>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query, so the spinner shows even for loads
            // started from onResume.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected List<ru.NorneNia.AutoStatic.App.items.Link> doInBackground(Void... params) {
            return queryNotes();
        }

        @Override
        protected void onPostExecute(List<ru.NorneNia.AutoStatic.App.items.Link> notes) {
            super.onPostExecute(notes);
            // A result arriving after onDestroyView is discarded, and the spinner is left as it
            // was.
            if (active) {
                showNotes(notes);
                // Прекращаем обновление
                refreshLayout.setRefreshing(false);
            }

        }
    }
}
