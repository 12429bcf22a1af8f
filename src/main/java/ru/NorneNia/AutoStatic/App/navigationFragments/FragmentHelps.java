/*
 * Shows the help and FAQ screen as a RecyclerView of TreeNode items. Each onResume starts
 * HelpsLoadTask, which hides the list behind a progress bar and builds the nodes off the UI thread
 * in buildHelpItems from nested string-array resources. The task then hands the nodes to a new
 * FaqAdapter. The active flag is set in onCreateView and cleared in onDestroyView, so the task
 * skips building, and skips touching views, once the view is gone. Errors are reported through
 * AutoStaticData with a step marker rather than thrown.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.FaqAdapter;
import ru.NorneNia.AutoStatic.App.items.TreeNode;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class FragmentHelps extends Fragment {
    /**
     * Index into R.array.new_funcs and the id passed to logger.isHelpShown; it selects which
     * announcement can appear at the top of the list.
     */
    private int newFuncId = 48; // индекс нового функционала в массиве new_funcs

    private View rootView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    FaqAdapter adapter;
    /**
     * Replaced by a new list on every build, so results never accumulate across resumes.
     */
    private List<TreeNode> helps = new ArrayList<>();

    private Context context;
    private AutoStaticData logger;
    private Resources resources;

    private AppSignatureHelper strings;
    private String strMsgErr2 = "";

    /**
     * Read by the background task and its completion callback so they leave the views alone after
     * onDestroyView.
     */
    private boolean active = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_data, null);
        context = rootView.getContext();

        final Activity activity = (Activity) context;

        int nStep = 1;

        try {
            // Reset here because the same fragment instance can get a new view after onDestroyView
            // has set this to false.
            active = true;

            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);
            resources = getResources();

            nStep = 2;
            strMsgErr2 = strings.decodeEntry(363);

            nStep = 3;
            findViews();

        } catch (Exception e) {
            logger.reportError("232", String.valueOf(nStep), e);      // главный блок

        }

        return rootView;
    }



    private void findViews() {
        String strDetails = strMsgErr2 + strings.decodeEntry(269);
        int nStep = 1;
        try {
            progressBar = rootView.findViewById(R.id.progress_history);
            recyclerView = rootView.findViewById(R.id.recycler_history);

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
    }

    @Override
    public void onResume() {
        // strings is created in onCreateView, which the fragment lifecycle runs before onResume.
        String strDetails = strMsgErr2 + strings.decodeEntry(153);
        int nStep = 1;
        try {
            super.onResume();

            nStep = 2;

            // The help list is rebuilt on every resume, so returning to the screen reloads it.
            loadHelps();

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    @Override
    public void onStart() {
        String strDetails = strMsgErr2 + strings.decodeEntry(217);
        int nStep = 1;
        try {
            super.onStart();

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    private void setupAdapter(List<TreeNode> helps) {
        String strDetails = strMsgErr2 + strings.decodeEntry(247);
        int nStep = 1;
        try {
            // A fresh adapter, layout manager and animator are attached on each load, replacing
            // any previous ones.
            adapter = new FaqAdapter(helps, logger, strings);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();

            nStep = 2;
            recyclerView.setAdapter(adapter);

            nStep = 3;
            recyclerView.setLayoutManager(linearLayoutManager);

            nStep = 4;
            recyclerView.setItemAnimator(animator);

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);
        }
    }

    private void loadHelps() {
        String strDetails = strMsgErr2 + strings.decodeEntry(246);
        int nStep = 1;
        try {
            nStep = 2;
            new FragmentHelps.HelpsLoadTask().execute();

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    /**
     * Runs buildHelpItems off the UI thread. onPreExecute and onPostExecute run on the UI thread
     * and swap the visibility of the progress bar and the list.
     */
    private class HelpsLoadTask extends AsyncTask<Void, Void, List<TreeNode>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(ProgressBar.VISIBLE);
            recyclerView.setVisibility(RecyclerView.GONE);
        }

        @Override
        protected List<TreeNode> doInBackground(Void... voids) {
            return buildHelpItems();
        }

        @Override
        protected void onPostExecute(List<TreeNode> result) {
            super.onPostExecute(result);

            // If the view was destroyed while building, the result is dropped and the views stay
            // untouched.
            if (active) {  // только если фрагмент ещё отображается
                setupAdapter(result);

                progressBar.setVisibility(ProgressBar.GONE);
                recyclerView.setVisibility(RecyclerView.VISIBLE);
            }
        }

    }

    /**
     * Produces an optional viewType-1 "new function" node, then one title node per FAQ block with its
     * questions as children. On an exception, the nodes built so far are returned.
     */
    private List<TreeNode> buildHelpItems(){
        String strDetails = strMsgErr2 + strings.decodeEntry(65);

        helps = new ArrayList<>();

        String nStep = "1";
        try {
            // Skips all resource work when the view is already gone; the empty list then reaches
            // onPostExecute, which ignores it.
            if (!active)
                return helps;

            final String strTagBold = AppUtils.getTextColorOpenTag(context);
            final String strTagBoldEnd = AppUtils.closeTextColorTag();

            // новые функции
            nStep = "1.3";
            // The announcement node goes first, so when it is present every block title shifts one
            // position down.
            if (logger.isHelpShown(newFuncId)) {
                nStep = "1.4";
                String[] strsNewfuncsTitle = getResources().getStringArray(R.array.new_funcs);

                nStep = "1.5";
                TreeNode newFuncs = new TreeNode();
                newFuncs.setViewType(1);

                newFuncs.setIndex(newFuncId);                   // id новинки

                // new_funcs must have more than newFuncId entries; otherwise the catch stops the
                // build here and an empty list is returned.
                newFuncs.setHelpText(strsNewfuncsTitle[newFuncId]);

                helps.add(newFuncs);
            }

            TreeNode newTitle = new TreeNode();

            nStep = "2";
            // faq_block_name and faq_block_value are parallel arrays: entry i of the first is the
            // title of the block that entry i of the second describes.
            final String[] strTitlesArray = resources.getStringArray(R.array.faq_block_name);

            nStep = "3";
            TypedArray arr = resources.obtainTypedArray(R.array.faq_block_value);

            nStep = "4";
            for(int i = 0; i < arr.length(); i++) {
                nStep = "5";
                TreeNode titleBlock = new TreeNode();

                titleBlock.setIndex(i);                     // id блока

                String strTitleBlock = strTitlesArray[i];
                titleBlock.setTitle(strTitleBlock);

                titleBlock.setExpandable(true);                   // по умолчанию развернуто

                nStep = "6";
                helps.add(titleBlock);
                // Remembering the title's position lets the question nodes be attached to it even
                // after the optional announcement node. For example, with the announcement shown,
                // block 0 sits at position 1 and block 2 at position 3.
                int nBlockPos = helps.size() - 1;

                nStep = "7";
                int nTypedArrayId = arr.getResourceId(i, 0);

                nStep = "8";
                // Each block entry is itself a typed array whose item 0 is the questions array and
                // whose item 1 is the answers array.
                TypedArray arrayTypedResourceElement = resources.obtainTypedArray(nTypedArrayId);

                nStep = "9";
                int nTitleId = arrayTypedResourceElement.getResourceId(0, 0);
                int nTextId = arrayTypedResourceElement.getResourceId(1, 0);

                // Получение массивов.
                nStep = "10";
                String[] strTitles = resources.getStringArray(nTitleId);     // заголовки пунктов
                String[] strTexts = resources.getStringArray(nTextId);       // содержание пунктов

                nStep = "11";
                // The questions drive the loop, so the answers array must have at least as many
                // entries. Each answer is a format string that takes the colour open and close
                // tags as its two arguments before HTML parsing.
                for(int j = 0; j < strTitles.length; j++){
                    nStep = "12";
                    TreeNode articles = new TreeNode();

                    articles.setIndex(j);                     // id ВопросОтвета
                    nStep = "13";
                    articles.setTitle(strTitles[j]);    // заголовок вопроса
                    Spanned spanned;
                    if (AppUtils.isNougatOrLater()) {
                        nStep = "13.1";
                        spanned = Html.fromHtml(String.format(
                                strTexts[j], strTagBold, strTagBoldEnd),
                                Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        nStep = "13.2"; // For old-API
                        spanned = Html.fromHtml(String.format(strTexts[j], strTagBold,
                                strTagBoldEnd));
                    }

                    nStep = "13.3";
                    articles.setAnswer(spanned);        // текст ответа на вопрос

                    nStep = "14";
                    helps.get(nBlockPos).addChild(articles);  // дополняем соответствующий блок значений
                }

                nStep = "15";
                // Typed arrays are released once read, as the Android API requires; the outer
                // array is released after the last block.
                arrayTypedResourceElement.recycle();
            }

            nStep = "16";
            arr.recycle();

        } catch (Exception e) {
            logger.reportError(strDetails, nStep, e);

        }

        return helps;
    }


}
