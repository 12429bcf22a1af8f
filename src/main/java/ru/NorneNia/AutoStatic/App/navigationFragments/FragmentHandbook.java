/*
 * Builds the handbook screen as a tabbed pager whose tab order, visibility and titles come from a
 * JSON setting stored through AutoStaticData under "handbook_tabs_json". onCreateView inflates the
 * layout and creates the string helper and logger. initViews then finds the pager and tab strip,
 * and setupTabs builds twelve child fragments, reads or regenerates the tab configuration, adds
 * the visible tabs to a TabPagerAdapter and writes the de-duplicated configuration back. The
 * options menu is inflated only when the adapter holds at least one tab. Most methods update a
 * step marker, so a caught exception is reported with the point it reached.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.CategoryListFragment;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment8;
import ru.NorneNia.AutoStatic.App.history.ValuesFragment;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class FragmentHandbook extends Fragment {
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Filled by setupTabs, and onCreateOptionsMenu reads its tab count, so the menu depends on
     * setupTabs having run first.
     */
    private TabPagerAdapter pagerAdapter;

    private Context context;
    /**
     * Created in onCreateView and used by every catch block in this class to report errors, and by
     * setupTabs and loadTabsConfig to read and save the tab settings.
     */
    private AutoStaticData logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The error detail is the screen prefix strMsgErr2 followed by a method-specific entry
        // from strings; each helper below builds its detail the same way.
        String strDetails = strMsgErr2 + strings.decodeEntry(217);
        int nStep = 1;
        try {
            // The handbook actions appear only when at least one tab was made visible; with zero
            // visible tabs the menu is left as the parent built it.
            if (pagerAdapter.getCount() > 0) {
                inflater.inflate(R.menu.menu_handbook_main, menu);
            }

        } catch (Exception e) {
            // - не удалось добавить кнопки действий
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    /**
     * Both are set in onCreateView, and strMsgErr2 stays empty until step 2 there, so errors
     * raised before that carry only the method-specific part.
     */
    private AppSignatureHelper strings;
    private String strMsgErr2 = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept so the helper methods can look up the pager, the tabs and the info
        // text later.
        rootView = inflater.inflate(R.layout.fragment_navigation_with_tabs, container, false);
        context = rootView.getContext();

        int nStep = 1;
        try {
            // The string helper and logger are created before anything else because every later
            // step and every error report depends on them.
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);

            getResources();

            nStep = 2;
            strMsgErr2 = strings.decodeEntry(112);

            nStep = 3;
            initViews();

        } catch (Exception e) {
            // A fixed code is passed here instead of a decoded detail string, since strMsgErr2 may
            // not be set yet when this catch runs.
            logger.reportError("039", String.valueOf(nStep), e);

        }

        return rootView;
    }

    private void initViews() {
        String strDetails = strMsgErr2 + strings.decodeEntry(269);
        int nStep = 1;
        try {
            // Both views must be found before setupTabs, which attaches the adapter to viewPager
            // and links tabLayout to it.
            viewPager = rootView.findViewById(R.id.main_viewpager);
            tabLayout = rootView.findViewById(R.id.main_tabs);

            nStep = 6;
            setupTabs();

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }
    }

    /**
     * Builds a default configuration for nCount tabs and saves it so later launches read it back.
     * If building fails, an empty object is returned; if only saving fails, the built object is
     * still returned.
     */
    private JSONObject loadTabsConfig(int nCount) {
        JSONObject jsonTabs = new JSONObject();

        String strDetails = strMsgErr2 + strings.decodeEntry(244);
        int nStep = 1;
        try {
            jsonTabs = AppUtils.createTabsJson(nCount, "handbook_tabs_json");

            nStep = 2;
            logger.saveSetting("handbook_tabs_json", jsonTabs.toString());

        } catch (Exception e) {
            logger.reportError(strDetails, String.valueOf(nStep), e);

        }

        return jsonTabs;
    }

    private void setupTabs() {
        String strDetails = strMsgErr2 + strings.decodeEntry(243);
        // A string marker allows sub-steps such as "37.1" to appear in the error report.
        String nStep = "1";
        try {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

            String[] strTabs = getResources().getStringArray(R.array.page_handbooks);
            JSONObject jsonTabs = null;

            nStep = "1.1";
            jsonTabs = new JSONObject();
            JSONArray jsonTabsVisible = new JSONArray();
            // Holds the tab ids already accepted from the configuration, so repeated entries can
            // be dropped.
            List<Integer> listId_Visible = new ArrayList<>();   // массив внутренних идентификаторов табов

            nStep = "1.2";
            // Every child fragment uses the same bundle key, and each receives its own position 0
            // to 11 as the value.
            String strTabId = strings.decodeEntry(52);

            nStep = "4";
            // Positions in this list are the tab ids: index n is the page for the title
            // strTabs[n]. The configuration's tab_title_id values must therefore stay within 0 to
            // 11.
            List<Fragment> fragments = new ArrayList<>();
            Bundle bundle;
            Fragment fragment;

            nStep = "5";
            {
                // Ids 0 to 7 are ValuesFragment pages that differ only by their id argument.
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 0);
                nStep = "5.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "6";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 1);
                nStep = "6.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "7";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 2);
                nStep = "7.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "8";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 3);
                nStep = "8.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "9";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 4);
                nStep = "9.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "10";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 5);
                nStep = "10.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "11";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 6);
                nStep = "11.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "12";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 7);
                nStep = "12.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "13";
            {
                bundle = new Bundle();
                // Id 8 uses a category list instead of a values page.
                fragment = new CategoryListFragment();
                bundle.putInt(strTabId, 8);
                nStep = "13.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "14";
            {
                bundle = new Bundle();
                // Id 9 uses HistoryFragment8; ids 10 and 11 return to ValuesFragment.
                Fragment fragmentBooks = new HistoryFragment8();
                bundle.putInt(strTabId, 9);
                nStep = "14.1";
                fragmentBooks.setArguments(bundle);
                fragments.add(fragmentBooks);
            }

            nStep = "15";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 10);
                nStep = "15.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "16";
            {
                bundle = new Bundle();
                fragment = new ValuesFragment();
                bundle.putInt(strTabId, 11);
                nStep = "16.1";
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }

            nStep = "30";
            // The stored configuration wins. It is regenerated only when it is missing, empty or
            // cannot be parsed as a JSON object.
            String strTabsJson = logger.getSettingText("handbook_tabs_json");
            if (!AppUtils.isNotNullOrEmpty(strTabsJson)) {
                // пустая строка
                nStep = "31";
                jsonTabs = loadTabsConfig(strTabs.length);
            } else {
                // проверяем строку из базы, она может быть не корректной
                try {
                    jsonTabs = new JSONObject(strTabsJson);
                } catch (Exception e) {
                    nStep = "31";
                    jsonTabs = loadTabsConfig(strTabs.length);
                }
            }

            nStep = "32";
            jsonTabs = AppUtils.addMissingTabs(jsonTabs, strTabs.length, "handbook_tabs_json");

            nStep = "35";
            // Entries are read by position 0 to strTabs.length-1, so setting_tabs must hold at
            // least as many objects as there are titles. Their order sets the order of the tabs.
            JSONArray jsonArray = jsonTabs.getJSONArray("setting_tabs");

            int nCountVisible = 0;
            for (int i = 0; i < strTabs.length; i++){
                nStep = "36";
                JSONObject objTab = jsonArray.getJSONObject(i);

                nStep = "37";
                int nTabId = objTab.getInt("tab_title_id");         // id таба (индекс заголовка в массиве strTabs)
                int nVisibled = objTab.getInt("tab_visibled");      // флаг видимости таба

                String strTabName;
                nStep = "37.1";
                // A saved non-empty alias replaces the built-in title; an absent or empty alias
                // falls back to strTabs[nTabId].
                if (objTab.has("tab_name_alias")) {                 // псевдоним таба
                    strTabName = objTab.getString("tab_name_alias");
                } else {
                    strTabName = "";
                }
                // Если название не сохранено в настройках.
                if (!AppUtils.isNotNullOrEmpty(strTabName)) {
                    // Загружаем используемые в приложении названия.
                    strTabName = strTabs[nTabId];
                }
                nStep = "37.2";
                // Проверяем, нет ли его...
                if (listId_Visible.indexOf(nTabId) < 0) {
                    // Если еще не добавляли...
                    listId_Visible.add(nTabId);
                    // добавляем его в массив.
                    jsonTabsVisible.put(objTab);
                } else {
                    // иначе - дубль.
                    continue;// просто пропускаем его.
                }

                nStep = "37.3";
                // Hidden entries are still kept in the saved list, so their position and alias
                // survive; only entries with a positive flag get a page.
                if (nVisibled > 0) {
                    pagerAdapter.addTab(fragments.get(nTabId), strTabName, nTabId);
                    nCountVisible++;
                }

            }

            // сохранить текущие настройки (без дублей)
            nStep = "38.1";
            // Overwrites the stored setting with the de-duplicated list. If no entry was read, the
            // stored value is left as it was.
            if (jsonTabsVisible.length() > 0) {
                nStep = "38.2";
                JSONObject jsonTabsVisibled = new JSONObject();

                nStep = "38.3";
                jsonTabsVisibled.put("setting_tabs", jsonTabsVisible);

                nStep = "38.4";
                logger.saveSetting("handbook_tabs_json", jsonTabsVisibled.toString());
            }


            nStep = "9";
            // The adapter is attached only after all tabs have been added.
            viewPager.setAdapter(pagerAdapter);

            // With no visible tab, an info text tells the user the handbook tabs are switched off.
            // It is built from a format string whose four arguments are two messages and the
            // colour open and close tags.
            if (nCountVisible == 0) {
                nStep = "9.1";
                TextView textView = rootView.findViewById(R.id.text_info);

                nStep = "9,2";
                String strColorRedTag = AppUtils.getTextColorOpenTag(context);
                String strColorEndTag = AppUtils.closeTextColorTag();

                nStep = "9,3";
                Spanned spnInfo;
                // On Nougat and later the overload that takes a mode flag is used; the
                // single-argument fromHtml serves older API levels.
                if (AppUtils.isNougatOrLater()) {
                    spnInfo =  Html.fromHtml(String.format(
                            getString(R.string.settings_tab_not_enabled),
                            getString(R.string.settings_tab_handbook_not_enabled),
                            getString(R.string.interface_tab_handbook_title),
                            strColorRedTag,
                            strColorEndTag),
                            Html.FROM_HTML_MODE_LEGACY);
                } else {
                    nStep = "9.4"; // For old-API
                    spnInfo = Html.fromHtml(String.format(
                            getString(R.string.settings_tab_not_enabled),
                            getString(R.string.settings_tab_handbook_not_enabled),
                            getString(R.string.interface_tab_handbook_title),
                            strColorRedTag,
                            strColorEndTag));
                }

                nStep = "9.5";
                Spanned spnInfo2 = spnInfo;
                textView.setText(spnInfo2);
                textView.setVisibility(View.VISIBLE);
            }

            nStep = "10";
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            nStep = "11";
            // Creates one tab per adapter page from the adapter's page titles and keeps tab
            // selection and pager position in sync.
            tabLayout.setupWithViewPager(viewPager);

        } catch (Exception e) {
            logger.reportError(strDetails, nStep, e);   // не удалось настроить табы
        }
    }

}
