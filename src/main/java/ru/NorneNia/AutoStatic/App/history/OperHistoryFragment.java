/*
 * Shows the operation history for a category taken from the host activity's intent and passes
 * per-entry menu actions on to OperationListLoader. onCreateView binds the progress bar, list and
 * anchor layout. onResume starts LoadHistoryTask, which shows the progress bar, runs queryHistory
 * off the main thread and then calls showHistory, which replaces entries and the adapter together.
 * onActivityResult reacts to request codes 10001, 20001 and 20002 with a successful result, either
 * removing selectedEntry or showing the returned message. active is cleared in onDestroyView so
 * late loads skip the views.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.OperationListLoader;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.R;

import static ru.NorneNia.AutoStatic.App.support.AppUtils.isNotNullOrEmpty;

public class OperHistoryFragment extends Fragment implements MenuActionListener {
    /**
     * Set in onMenuAction and removed from the adapter when request 10001 succeeds.
     */
    ru.NorneNia.AutoStatic.App.items.Book
            selectedEntry;
    ru.NorneNia.AutoStatic.App.adapters.HistoryAdapter adapter;
    private AutoStaticData
            reporter;
    private Activity
            activity;
    private String
            tag = "";
    private Context
            context;
    private View
            rootView;
    private AppSignatureHelper
            texts;
    private ProgressBar
            progressBar;
    private RecyclerView
            recyclerView;
    /**
     * Anchor for the delete snackbar and the view handed to OperationListLoader with each menu
     * action.
     */
    private RelativeLayout
        emptyLayout;
    /**
     * Same list the adapter shows, so onMenuAction indexes it by adapter position.
     */
    private List<ru.NorneNia.AutoStatic.App.items.Book>
            entries = new ArrayList<>();
    private boolean
            active = true;


    @Override
    public void onMenuAction(MenuItem menuItem, int position) {
        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(248);
        try {
            step = "1";
            selectedEntry = entries.get(position);

            step = "2";
            OperationListLoader operListLoader;
            // A new loader is made per action and given this fragment before handleMenuAction runs
            // with the anchor view and the chosen entry.
            operListLoader = new OperationListLoader(context);
            step = "3";
            operListLoader.setFragment(this);
            operListLoader.handleMenuAction(menuItem, emptyLayout, selectedEntry);
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = null;
        String resultMessage = "", codeMethod;

        codeMethod = tag + texts.decodeEntry(22);
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            String mSevts = texts.decodeEntry(283);
            step = "3";
            // Missing data ends handling before the result code is checked, so a successful result
            // with no intent is ignored.
            if (data == null)
                return;

            Bundle extras = data.getExtras();
            if (extras != null) {
                resultMessage = extras.getString(mSevts);
            }

            // The message is read first, but nothing is shown unless the result is RESULT_OK.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            switch (requestCode) {
                // The deletion snackbar is anchored on emptyLayout, while the other two codes use
                // rootView.
                case 10001: // Удаление записи.
                    step = "5.1";
                    reporter.showSnackbar(emptyLayout,
                            getResources().getString(R.string.OperDel_ok),
                            1);
                    step = "5.2";
                    adapter.removeItem2(selectedEntry);
                    break;
                // Codes 20001 and 20002 are handled alike, showing the returned text only when it
                // is non-empty; other codes are ignored.
                case 20001:
                    step = "6.1";
                    if (isNotNullOrEmpty(resultMessage))
                        reporter.showSnackbar(rootView,
                                resultMessage,
                                1);
                    break;
                case 20002:
                    step = "7.1";
                    if (isNotNullOrEmpty(resultMessage))
                        reporter.showSnackbar(rootView,
                                resultMessage,
                                1);
                    break;
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String codeMethod, step = null;
        rootView = inflater.inflate(R.layout.fragment_oper_history, null);
        context = rootView.getContext();
        // Kept so queryHistory can read the category from the host activity's intent.
        activity = (Activity) context;
        try {
            step = "1";
            active = true;
            texts = new AppSignatureHelper(context);
            reporter = new AutoStaticData(context);
            step = "2";
            tag = texts.decodeEntry(271);
            step = "3";
            bindViews();

        } catch (Exception e) {
            // A fixed code is used because tag may still be empty when the failure happened.
            codeMethod = "200";
            reporter.reportError(codeMethod, step, e);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes queryHistory return an empty list and LoadHistoryTask skip the views.
        active = false;
    }

    @Override
    public void onResume() {
        String codeMethod, step = null;
        codeMethod = tag + texts.decodeEntry(153);
        try {
            step = "1";
            super.onResume();
            step = "2";
            // History is reloaded on every resume, not only on the first display.
            loadHistory();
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
     * Показать запись в истории
     */
    private void showHistory(List<ru.NorneNia.AutoStatic.App.items.Book> operations) {
        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(247);
        try {
            step = "1";
            entries = operations;
            adapter = new ru.NorneNia.AutoStatic.App.adapters.HistoryAdapter(operations, this, reporter, texts);
            // Entries are not clickable here; menu actions still arrive through onMenuAction.
            adapter.setClickable(false);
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

    private void loadHistory() {
        String step = null, codeMethod;
        codeMethod = tag + texts.decodeEntry(246);
        try {
            step = "1";
            step = "2";
            LoadHistoryTask loadHistoryTask = new LoadHistoryTask();
            loadHistoryTask.execute();
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    private List<ru.NorneNia.AutoStatic.App.items.Book> queryHistory() {
        String codeMethod = tag + texts.decodeEntry(65), step = null,
                mSeque;
        List<ru.NorneNia.AutoStatic.App.items.Book> entries = new ArrayList<>();
        try {
            step = "1";
            if (active) {
                // код выбранной категории из интента активности
                mSeque = texts.decodeEntry(64);
                // Defaults to 0 when the intent has no extras, and getInt also yields 0 when the
                // key is absent.
                int mSelCat = 0;
                final Bundle extras = activity.getIntent().getExtras();
                if (extras != null)
                    mSelCat = extras.getInt(mSeque);
                step = "2";
                JSONObject favorsChoiceIdList;
                favorsChoiceIdList = new JSONObject();
                // The category goes into the filter as a string; for category 5 the filter is
                // {"categ_list":"5"}.
                favorsChoiceIdList.put("categ_list", String.valueOf(mSelCat));
                step = "4";

                OperationListLoader operListLoader;
                operListLoader = new OperationListLoader(context);
                step = "5";
                operListLoader.applyFilter(favorsChoiceIdList);
                step = "6";
                // The filter must be applied before this call, since loadOperations runs on the
                // same loader.
                entries = operListLoader.loadOperations(-1);
            }
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
        return entries;
    }

    private void bindViews() {
        @SuppressWarnings("SameParameterValue") String step = null;
        String codeMethod;
        codeMethod = tag + texts.decodeEntry(269);
        try {
            // A single step value covers all three lookups, so a failure report does not say which
            // view failed.
            step = "5";
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_oper_hist);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_oper_hist);
            emptyLayout = (RelativeLayout) rootView.findViewById(R.id.actv_oper_hist);
        } catch (Exception e) {
            reporter.reportError(codeMethod, step, e);
        }
    }

    /**
     * Задача для получения из базы списка операций
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<ru.NorneNia.AutoStatic.App.items.Book>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, hiding the list while the progress bar
            // shows.
            super.onPreExecute();
            // Отображаем ProgressBar перед началом загрузки
            progressBar.setVisibility(View.VISIBLE);
            // Скрываем список
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected List<ru.NorneNia.AutoStatic.App.items.Book> doInBackground(Void... params) {
            return queryHistory();
        }

        @Override
        protected void onPostExecute(List<ru.NorneNia.AutoStatic.App.items.Book> operations) {
            super.onPostExecute(operations);
            // If the view was destroyed meanwhile, the result is dropped and the progress bar and
            // list keep their loading state.
            if (active) {
                // Когда метод закончит работу, убираем ProgressBar
                showHistory(operations);
                // Скрываем прогресс бар
                progressBar.setVisibility(View.GONE);
                // Показываем список
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
