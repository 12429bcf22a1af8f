/*
 * Shows the tabs of one of two tab sets as a list that can be reordered by dragging, and stores
 * their order, visibility, aliases and filter fields as JSON in the settings. onCreateView reads
 * the mode from the fragment arguments or the host activity's intent extras, then picks the help
 * index, settings key and title array for that mode. Each onResume reloads the settings and starts
 * LoadTabsTask, which shows the progress bar, runs loadTabs on a worker thread and passes the
 * result to setupAdapter. The fragment is given to DragHandler as both listeners, so onHolderBound
 * starts drags and onAction rebuilds and saves the JSON. The json field carries the last loaded or
 * saved object from one step to the next.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.DragHandler;
import ru.NorneNia.AutoStatic.App.items.ActionListener;
import ru.NorneNia.AutoStatic.App.items.HolderListener;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.items.Settings;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public class HistoryFragment7 extends Fragment implements ActionListener, HolderListener
{
    /**
     * Taken from the inflated view in onCreateView; activity is the same object cast, so the
     * view's context must be an Activity.
     */
    private Context context;
    private Activity activity;

    /**
     * Read by LoadTabsTask and loadTabs before they touch views or do any work, and set again on
     * each new view.
     */
    private boolean active = true;

    private AppSignatureHelper signatureHelper;
    private AutoStaticData settings;
    /**
     * Put in front of every tag given to the error reports; it stays empty until onCreateView sets
     * it.
     */
    private String prefix = "";
    /**
     * 1 selects the main tab set and is the only value for which the extra tab-5 fields are read
     * and written; 2 selects the handbook set.
     */
    private int mode = 1;
    /**
     * Index passed to isHelpShown and used to pick the help text from the new_funcs array.
     */
    private int funcIndex;
    /**
     * Settings key under which the JSON object with its setting_tabs array is stored.
     */
    private String settingsKey;
    /**
     * The length of this array is the number of tabs, and each tab_title_id is an index into it.
     */
    private int titleArrayId;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * onAction reads the tab-5 extra keys from this object before it replaces it.
     */
    private JSONObject json = new JSONObject();
    /**
     * Rebuilt by loadTabs and replaced by the adapter's items in onAction; the first item may be a
     * help card of view type 1.
     */
    private List<Settings> tabs = new ArrayList<>();
    private DragHandler adapter;
    private ItemTouchHelper touchHelper;

    /**********
     * Настройка адаптера с настраиваемыми вкладками.
     *
     * @param tabs Настраиваемые вкладки
     */
    private void setupAdapter(List<Settings> tabs)
    {
        String TAG = prefix + signatureHelper.decodeEntry(247);
        // TAG_ records the last step reached, so reportError shows where a failure happened.
        String TAG_ = null;
        try
        {
            TAG_ = "1";
            // Настройка вкладок
            // настройка адаптера
            adapter = new DragHandler(tabs, this, this, settings, signatureHelper);
            // связывание эл-ва RecyclerView с LayoutManager - для вертикального списка
            LinearLayoutManager lManager = new LinearLayoutManager(context);
            DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
            TAG_ = "1.1";
            adapter.setDisplayMode(mode);
            // установка адаптера слушателям для перетаскивания вкладок
            recyclerView.clearOnScrollListeners();
            // Scroll listeners are cleared just before this, because the method runs after every
            // load and an earlier adapter may have attached its own.
            adapter.attachScrollListener(recyclerView);
            TAG_ = "2";
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            // The old helper is detached first; otherwise two helpers would handle drags on the
            // same list after a second load.
            if (touchHelper != null)
                touchHelper.attachToRecyclerView(null);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
            TAG_ = "3";
            // установка адаптера
            recyclerView.setAdapter(adapter);

            TAG_ = "4";
            recyclerView.setLayoutManager(lManager);
            TAG_ = "5";
            recyclerView.setItemAnimator(defaultItemAnimator);
        }
        catch (Exception e)
        {
            settings.reportError(TAG, TAG_, e);
        }
    }


    /**********
     * Запуск загрузки вкладок.
     */
    private void startLoading()
    {
        String TAG = prefix + signatureHelper.decodeEntry(246);
        String TAG_ = null;
        try
        {
            TAG_ = "1";
            TAG_ = "2";
            // A new task is made on each call, because one AsyncTask instance can only be executed
            // once.
            new LoadTabsTask().execute();
        }
        catch (Exception e)
        {
            settings.reportError(TAG, TAG_, e);
        }
    }


    /**********
     * Фоновая загрузка вкладок.
     */
    private class LoadTabsTask extends AsyncTask<Void, Void, List<Settings>>
    {
        /**
         * Runs on the main thread: the list stays hidden and the progress bar stays visible until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected List<Settings> doInBackground(Void... params)
        {
            // Runs on a worker thread, so loadTabs must not touch any view.
            return loadTabs();
        }

        @Override
        protected void onPostExecute(List<Settings> tabs)
        {
            super.onPostExecute(tabs);

            // If the view was destroyed during the load, the result is dropped and the old views
            // are left alone.
            if (active)
            {
                setupAdapter(tabs);

                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**********
     * Загрузка вкладок.
     *
     * @return Настраиваемые вкладки
     */
    private List<Settings> loadTabs()
    {
        String TAG = prefix + signatureHelper.decodeEntry(65);
        // The field is replaced at once, so the list returned on an early exit or an error holds
        // only what this call added.
        this.tabs = new ArrayList<>();
        String TAG_ = "1";
        try
        {
            if (!active)
                return tabs;

            boolean getDefTabs = false;
            json = new JSONObject();
            JSONArray jArray = new JSONArray();
            // Title ids already taken; they are used to drop duplicate entries.
            List<Integer> indxs = new ArrayList<>();

            TAG_ = "1.1";
            // When help should be shown for funcIndex, a help card goes first in the list; in mode
            // 1 its text is new_funcs[9].
            if (settings.isHelpShown(funcIndex))
            {
                TAG_ = "1.2";
                String newFuncList[] = getResources().getStringArray(R.array.new_funcs);
                TAG_ = "1.3";
                Settings tab = new Settings();
                TAG_ = "1.3";
                tab.setViewType(1);
                tab.setHelpIndex(funcIndex);
                tab.setHelpText(newFuncList[funcIndex]);
                this.tabs.add(tab);
            }

            TAG_ = "2";

            String titles[] = getResources().getStringArray(titleArrayId);
            TAG_ = "3";

            // Both empty stored text and text that fails to parse as JSON lead to the default tab
            // set built for all titles.
            String jsonTabs = settings.getSettingText(settingsKey);
            if (AppUtils.isNotNullOrEmpty(jsonTabs))
            {
                try
                {
                    json = new JSONObject(jsonTabs);
                }
                catch(Exception e)
                {
                    getDefTabs = true;
                }
            }
            else getDefTabs = true;

            if (getDefTabs) // Если настроек вкладок нет, то берем вкладки по умолчанию
            {
                TAG_ = "4";
                json = AppUtils.createTabsJson(titles.length, settingsKey);
            }
            else
                TAG_ = "4";
            TAG_ = "5";
            // The merged object is saved before the loop, so the repaired JSON stays stored even
            // if reading a tab fails later.
            json = AppUtils.addMissingTabs(json, titles.length, settingsKey);
            TAG_ = "5.1";
            settings.saveSetting(settingsKey, json.toString());
            TAG_ = "6";

            // getJSONArray throws when setting_tabs is absent; the outer catch then returns the
            // list built so far.
            JSONArray savedTabs = json.getJSONArray("setting_tabs");

            // Entries are read by position up to the number of titles, so savedTabs must hold at
            // least that many; a shorter array throws and ends the loop in the outer catch.
            for (int i = 0; i< titles.length; i++)
            {
                TAG_ = "7";
                JSONObject tabObject = savedTabs.getJSONObject(i);
                TAG_ = "7.1";
                int titleId = tabObject.getInt("tab_title_id");
                int visible = tabObject.getInt("tab_visibled");
                TAG_ = "8.1";
                // Повторяющиеся вкладки пропускаются
                if (indxs.indexOf(titleId) < 0)
                {
                    indxs.add(titleId);
                    jArray.put(tabObject);

                    String name_alias = tabObject.has("tab_name_alias") ? tabObject.getString("tab_name_alias") : "";
                    // When the alias is absent or empty, the tab's title is used in its place.
                    if (!AppUtils.isNotNullOrEmpty(name_alias))
                        name_alias = titles[titleId];
                    int period_id = 0;
                    int sorted_id = 0;

                    boolean folder_enabled = false;
                    boolean categ_enabled = false;
                    boolean amount_enabled = false;
                    boolean param_saved_enabled = false;
                    boolean all_auto_enabled = false;
                    TAG_ = "9.1";
                    // Period, sort and flag keys are read only in mode 1 and only for title id 5;
                    // every other tab keeps 0 and false.
                    if (mode==1)
                    {
                        TAG_ = "9.2";
                        period_id = titleId == 5 ? (tabObject.has("tab_period_id") ? tabObject.getInt("tab_period_id") : 0) : 0;
                        TAG_ = "9.3";
                        sorted_id = titleId == 5 ? (tabObject.has("tab_sorted_id") ? tabObject.getInt("tab_sorted_id") : 0) : 0;
                        TAG_ = "9.4";
                        if (titleId == 5 && tabObject.has("tab_folder_enabled"))
                        {
                            // Некорректное значение флага не прерывает загрузку
                            try
                            {
                                folder_enabled = tabObject.getBoolean("tab_folder_enabled");
                            }
                            catch (Exception e)
                            {
                                folder_enabled = false;
                            }
                        }
                        TAG_ = "9.5";
                        // Unlike the folder flag, these keys use plain getBoolean, so a value that
                        // is not a boolean ends the load in the outer catch.
                        categ_enabled = titleId == 5 ? (tabObject.has("tab_categ_enabled") ? tabObject.getBoolean("tab_categ_enabled") : false) : false;
                        amount_enabled = titleId == 5 ? (tabObject.has("tab_amount_enabled") ? tabObject.getBoolean("tab_amount_enabled") : false) : false;
                        TAG_ = "9.6";
                        param_saved_enabled = titleId == 5 ? (tabObject.has("tab_param_saved_enabled") ? tabObject.getBoolean("tab_param_saved_enabled") : false) : false;
                        TAG_ = "9.7";
                        all_auto_enabled = titleId == 5 ? (tabObject.has("tab_all_auto_enabled") ? tabObject.getBoolean("tab_all_auto_enabled") : false) : false;
                    }

                    TAG_ = "10";
                    Settings tab = new Settings();
                    tab.setVisible(visible);
                    tab.setTitle(titles[titleId]);
                    tab.setNameAlias(name_alias);
                    tab.setTitleId(titleId);
                    tab.setPeriodId(period_id);
                    tab.setSortedId(sorted_id);
                    tab.setFolderEnabled(folder_enabled);
                    tab.setCategEnabled(categ_enabled);
                    tab.setAmountEnabled(amount_enabled);
                    tab.setParamSavedEnabled(param_saved_enabled);
                    tab.setAllAutoEnabled(all_auto_enabled);
                    TAG_ = "9";
                    this.tabs.add(tab);
                }
            }

            TAG_ = "10.1";
            // The deduplicated entries replace the stored array, so duplicates and entries past
            // titles.length are dropped from storage.
            if (jArray.length()>0)
            {
                TAG_ = "10.2";
                json = new JSONObject();
                TAG_ = "10.3";
                json.put("setting_tabs", jArray);
                TAG_ = "10.4";
                settings.saveSetting(settingsKey, json.toString());
            }
        }
        catch(Exception e)
        {
            settings.reportError(TAG, TAG_, e);
        }
        return tabs;
    }


    /**********
     * Старт DnD.
     *
     * @param viewHolder Холдер, который надо перетащить
     */
    @Override
    public void onHolderBound(RecyclerView.ViewHolder viewHolder)
    {
        // touchHelper is created in setupAdapter, so this call expects at least one load to have
        // finished.
        touchHelper.startDrag(viewHolder);
    }


    /**********
     * Сохранение данных после изменения вкладок.
     */
    @Override
    public void onAction()
    {
        String TAG = prefix + signatureHelper.decodeEntry(262);
        String TAG_ = "1";
        try
        {
            // The adapter's current order becomes the saved order.
            tabs = adapter.getItems();

            // Ключи фильтра вкладки 5 (период, выбранные операции и разделы) есть только в
            // сохранённом JSON, поэтому они переносятся из него в новую запись вкладки.
            JSONObject savedTab5 = new JSONObject();
            JSONArray savedTabs = json.optJSONArray("setting_tabs");
            // If more than one saved entry has id 5, the last one is used; if none has it,
            // savedTab5 stays empty and no extra keys are copied.
            for (int i = 0; savedTabs != null && i < savedTabs.length(); i++)
                if (savedTabs.getJSONObject(i).optInt("tab_title_id", -1) == 5)
                    savedTab5 = savedTabs.getJSONObject(i);

            // One flag for each of the seven tab-5 fields; each flag is reset to true for every
            // tab and set false when its field is written.
            boolean defs[] = new boolean[7];
            for (int i = 0; i< defs.length; i++)
                defs[i] = true;

            TAG_ = "2";
            JSONArray jArray = new JSONArray();

            // Collects one line for each tab reached (index, title and id), and its text goes into
            // TAG_ so an error report lists them; the index counts the help card, so with a help
            // card the first tab's line starts at 1.
            StringBuilder sb = new StringBuilder();
            TAG_ = "3";
            for (int i = 0; i< tabs.size(); i++)
            {
                TAG_ = "4";
                Settings tab = tabs.get(i);
                // Карточка помощи (вид 1) не является вкладкой и не сохраняется
                if (tab.getViewType() == 1)
                    continue;
                int titleId = tab.getTitleId();
                TAG_ = "4.1";
                sb.append(i);
                sb.append(": ");
                sb.append(tab.getTitle());
                sb.append(" (");
                sb.append(titleId);
                sb.append(")");
                sb.append("\n");
                TAG_ = "5" + sb.toString();
                JSONObject item = new JSONObject();

                TAG_ = "5.1";
                for (int j = 0; j< defs.length; j++)
                    defs[j] = true;

                TAG_ = "6";
                item.put("tab_title_id", titleId);
                item.put("tab_visibled", tab.getVisible());
                item.put("tab_name_alias", tab.getNameAlias());
                TAG_ = "7";
                if (mode==1)
                {
                    TAG_ = "7.1";
                    if (titleId == 5)
                    {
                        TAG_ = "7.2";
                        item.put("tab_period_id", tab.getPeriodId());
                        defs[0] = false;
                        TAG_ = "7.3";
                        item.put("tab_sorted_id", tab.getSortedId());
                        defs[1] = false;
                        TAG_ = "7.4";
                        item.put("tab_folder_enabled", tab.isFolderEnabled());
                        defs[2] = false;
                        // The folder flag is also stored as a separate number setting, converted
                        // with AppUtils.toInt.
                        settings.saveSettingNumber("enabled_folder", AppUtils.toInt(tab.isFolderEnabled()));
                        item.put("tab_categ_enabled", tab.isCategEnabled());
                        defs[3] = false;
                        item.put("tab_amount_enabled", tab.isAmountEnabled());
                        defs[4] = false;
                        TAG_ = "7.5";
                        item.put("tab_param_saved_enabled", tab.isParamSavedEnabled());
                        defs[5] = false;
                        item.put("tab_all_auto_enabled", tab.isAllAutoEnabled());
                        defs[6] = false;
                        // Each key is copied only when present, so a key that was never set stays
                        // absent instead of being written as null.
                        for (String key : new String[] {"tab_period_from", "tab_period_to", "tab_selected_oper", "tab_selected_section"})
                            if (savedTab5.has(key))
                                item.put(key, savedTab5.get(key));
                    }
                    TAG_ = "7.5";
                }
                TAG_ = "7.6";
                jArray.put(item);
            }
            TAG_ = "10";
            // The saved object also becomes the json field, so the next onAction copies tab-5 keys
            // from this version.
            json = new JSONObject();
            TAG_ = "10.1";
            json.put("setting_tabs", jArray);
            TAG_ = "10.2";
            settings.saveSetting(settingsKey, json.toString());
        }
        catch (Exception e)
        {
            // After a failure the stored tabs are reset to a default set built for tabs.size()
            // entries, so the user's order and aliases are lost.
            settings.sendErrorReport(TAG, TAG_, e);
            json = AppUtils.createTabsJson(tabs.size(), settingsKey);
            settings.saveSetting(settingsKey, json.toString());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.fragment_main_data, null);
        context = view.getContext();
        activity = (Activity)context;

        String TAG_ = null;
        try
        {
            TAG_ = "1";
            // Set to true again because a fragment whose view was destroyed can get a new view
            // later.
            active = true;
            // create a signature helper
            signatureHelper = new AppSignatureHelper(context);
            // create a settings manager
            settings = new AutoStaticData(context);
            getResources();

            TAG_ = "2";
            prefix = signatureHelper.decodeEntry(301);
            String MODE = signatureHelper.decodeEntry(52);
            TAG_ = "3";
            progressBar = (ProgressBar) view.findViewById(R.id.progress_history);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_history);
            RelativeLayout frm = (RelativeLayout) view.findViewById(R.id.frgm_history);

            TAG_ = "4";
            // Fragment arguments come first, and the activity's intent extras are used only when
            // there are none; with neither, mode keeps its current value, which is 1 on first
            // creation.
            Bundle extras = getArguments();
            TAG_ = "4.1";
            if (extras == null)
                extras = activity.getIntent().getExtras();
            TAG_ = "4.2";
            if (extras != null)
                mode = extras.getInt(MODE, 1);

            TAG_ = "5";
            // Mode 1 and any unknown mode use help index 9, main_tabs_json and page_titles; an
            // unknown mode still stays unequal to 1, so the tab-5 fields are skipped for it.
            switch (mode)
            {
                case 1:
                    TAG_ = "5.1";
                    funcIndex = 9;
                    settingsKey = "main_tabs_json";
                    titleArrayId = R.array.page_titles;
                    break;
                case 2:
                    TAG_ = "5.2";
                    funcIndex = 30;
                    settingsKey = "handbook_tabs_json";
                    titleArrayId = R.array.page_handbooks;
                    break;
                default:
                    TAG_ = "5.3";
                    funcIndex = 9;
                    settingsKey = "main_tabs_json";
                    titleArrayId = R.array.page_titles;
                    break;
            }
        }
        catch (Exception e)
        {
            // A fixed tag is used because prefix may not be set yet when this step fails.
            settings.reportError("103", TAG_, e);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A load still running will see this and will not build an adapter on the old views.
        active = false;
    }


    @Override
    public void onResume()
    {
        String TAG = prefix + signatureHelper.decodeEntry(153);
        String TAG_ = null;

        try
        {
            TAG_ = "1";
            super.onResume();

            // get state
            settings.reloadSettings();

            TAG_ = "2";
            // Each resume starts a fresh load, so coming back to the fragment rebuilds the list
            // from storage after reloadSettings.
            startLoading();
        }
        catch (Exception e)
        {
            settings.reportError(TAG, TAG_, e);
        }
    }

    @Override
    public void onStart()
    {
        String TAG = prefix + signatureHelper.decodeEntry(217);
        String TAG_ = null;

        try
        {
            TAG_ = "1";
            super.onStart();
        }
        catch (Exception e)
        {
            settings.reportError(TAG, TAG_, e);
        }
    }
}
