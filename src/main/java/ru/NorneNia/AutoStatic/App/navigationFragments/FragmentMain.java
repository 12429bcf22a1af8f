/*
 * Builds the main tabbed screen: onCreateView creates the helpers and calls initViews, which finds
 * the pager, tab strip and floating button and then calls setupTabs. setupTabs reads the tab
 * configuration saved under "main_tabs_json", rebuilding defaults when it is absent or unparsable.
 * It adds the fragment for each visible tab id to a new TabPagerAdapter and saves the deduplicated
 * list back. Tab id 5 is the tab that shows the floating button and the history filter, so
 * fabShown is recomputed from the current tab id in the page listener, in onCreateOptionsMenu and
 * at the end of setupTabs. Menu items launch add-record screens whose results return through
 * onActivityResult, and the home item makes onResume rebuild the tabs.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment2;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment3;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment4;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment5;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment6;
import ru.NorneNia.AutoStatic.App.history.MainNotesFragment;
import ru.NorneNia.AutoStatic.App.history.MotoHistoryFragment;
import ru.NorneNia.AutoStatic.App.history.OperationListFragment;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

@SuppressWarnings("FieldCanBeLocal")
public class FragmentMain extends Fragment {

    /**
     * Supplies the decodeEntry strings used as error-log prefixes and as intent and bundle keys.
     */
    private AppSignatureHelper stringTable;
    /**
     * Settings storage, error reporting and snackbar display used by every method here.
     */
    private AutoStaticData appSettings;
    private View rootView;
    private Context context;
    /**
     * Set from entry 110 in onCreateView and prepended to each method's own prefix, so it is empty
     * if that step fails.
     */
    private String logPrefix = "";

    private ViewPager viewPager;
    /**
     * Replaced on every setupTabs run; the page listener and onCreateOptionsMenu read tab ids
     * through whichever adapter is current.
     */
    private TabPagerAdapter pagerAdapter;

    private TabLayout tabLayout;
    private FloatingActionButton fab;
    /**
     * True only while the current page's tab id is 5; the scroll listener reads it to decide
     * whether the button reappears after a drag.
     */
    private boolean fabShown;

    /**
     * Set only by the home menu item and consumed by onResume.
     */
    private boolean needsRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_with_tabs, container, false);
        context = rootView.getContext();

        // Each method advances a stage string so that reportError can tell which step threw.
        String stage = "1";
        try {
            stringTable = new AppSignatureHelper(context);
            appSettings = new AutoStaticData(context);

            stage = "2";
            logPrefix = stringTable.decodeEntry(110);
            stage = "3";
            initViews();
        } catch (Exception e) {
            String errorNumber = "037";
            // A fixed number is used as the prefix here because logPrefix may not have been
            // decoded yet.
            appSettings.reportError(errorNumber, stage, e);
        }

        return rootView;
    }

    /**
     * Creates the default tab settings and saves them
     */
    private JSONObject loadTabsJson(int countTabs){
        // Called by setupTabs only when no usable saved configuration exists.
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(244);
        JSONObject jsonObject = new JSONObject();
        try{
            stage = "1";
            // Builds a default configuration for countTabs tabs, which setupTabs then reads under
            // "setting_tabs".
            jsonObject = AppUtils.createTabsJson(countTabs, "main_tabs_json");

            stage = "2";
            appSettings.saveSetting("main_tabs_json", jsonObject.toString());

        } catch (Exception e) {
            // On failure the method still returns, either with the empty object created above or
            // with the object createTabsJson already produced.
            appSettings.reportError(prefix, stage, e);
        }

        return jsonObject;
    }

    /**
     * Runs from onCreateView and again from onResume after the home item, re-finding the views and
     * rebuilding all tabs each time.
     */
    private void initViews() {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(269);
        try {
            stage = "11";
            viewPager = rootView.findViewById(R.id.main_viewpager);
            tabLayout = rootView.findViewById(R.id.main_tabs);
            fab = rootView.findViewById(R.id.fab);
            stage = "2";
            setupTabs();

            stage = "3";
            // The host must be an ActivityApp; otherwise the cast throws and the error is reported
            // under stage 3.
            if (getActivity() != null) ((ActivityApp)getActivity()).selectMainMenu();
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    private void setupTabs() {
        String stage = "";
        String prefix = logPrefix + stringTable.decodeEntry(243);
        try {
            stage = "1";
            // A new adapter on each run means a rebuild discards the previous tab set.
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            // The number of page titles fixes how many configuration entries are read, and each
            // tab id indexes into this array.
            String[] titlePagers = getResources().getStringArray(R.array.page_titles);
            stage = "1.1";
            JSONObject jsonTabs = new JSONObject();
            JSONArray arrTabs = new JSONArray();
            List<Integer> listIds = new ArrayList<>();
            stage = "1.2";
            stringTable.decodeEntry(52);

            stage = "2";
            // create and add fragments to navigation to fragment
            List<Fragment> history_fragments = new ArrayList<>();
            history_fragments.add(new HistoryFragment4());
            history_fragments.add(new HistoryFragment5());
            history_fragments.add(new HistoryFragment3());
            history_fragments.add(new HistoryFragment6());
            history_fragments.add(new OperationListFragment());
            history_fragments.add(new HistoryFragment2());
            history_fragments.add(new MotoHistoryFragment());
            history_fragments.add(new HistoryFragment());
            history_fragments.add(new MainNotesFragment());

            stage = "3";
            // fetch the tabs
            String strJsonTabs = appSettings.getSettingText("main_tabs_json");
            // Stays true when the setting is empty or its JSON fails to parse, so defaults replace
            // it.
            boolean needReCreate = true;
            if (AppUtils.isNotNullOrEmpty(strJsonTabs))
                try {
                    jsonTabs = new JSONObject(strJsonTabs);
                    needReCreate = false;
                } catch (Exception ignored) {}

            stage = "4";
            if (needReCreate)
                jsonTabs = loadTabsJson(titlePagers.length);

            stage = "4.1";
            // Whether freshly created or loaded, the configuration passes through addMissingTabs
            // with the title count before the loop reads it by position.
            jsonTabs = AppUtils.addMissingTabs(jsonTabs, titlePagers.length, "main_tabs_json");

            stage = "5";
            JSONArray jsonArrTabs = jsonTabs.getJSONArray("setting_tabs");

            stage = "5";
            // add PagerItem to the ViewPager
            int countTabs = 0;
            // Reads exactly titlePagers.length entries. If the array is shorter, getJSONObject
            // throws and the whole tab setup is reported and abandoned. Any entries beyond that
            // count are not copied into the saved list.
            for (int pos = 0; pos < titlePagers.length; pos++){
                stage = "6";
                JSONObject jsonObj = jsonArrTabs.getJSONObject(pos);
                stage = "7";
                int tabId = jsonObj.getInt("tab_title_id");
                int tabShow = jsonObj.getInt("tab_visibled");
                stage = "7.1";
                String tabTitle = "";
                // A non-empty alias wins. With no alias or an empty one, the title falls back to
                // titlePagers[tabId].
                if (jsonObj.has("tab_name_alias")) tabTitle = jsonObj.getString("tab_name_alias");
                if (!AppUtils.isNotNullOrEmpty(tabTitle)) tabTitle = titlePagers[tabId];

                stage = "7.2";
                // Only the first entry for each tab id is kept, both on screen and in the saved
                // list. For example, ids 0,2,2,1 are saved as 0,2,1. Hidden entries, where
                // tab_visibled is 0, are still kept so the saved configuration remembers them.
                if (listIds.indexOf(tabId) < 0) {
                    listIds.add(tabId);
                    arrTabs.put(jsonObj);
                    if (tabShow > 0) {
                        stage = "7.3";
                        // The fragment is looked up by tab id, not by loop position, so a
                        // reordered configuration reorders the pages.
                        pagerAdapter.addTab(history_fragments.get(tabId), tabTitle, tabId);
                        countTabs++;
                    }
                    stage = "7.3";
                }
            }

            stage = "8.1";
            // Writes back the normalised configuration: order is preserved, duplicates are
            // removed, and the list is trimmed to the title count.
            if (arrTabs.length() > 0){
                stage = "8.2";
                jsonTabs = new JSONObject();
                stage = "8.3";
                jsonTabs.put("setting_tabs", arrTabs);
                stage = "8.4";
                appSettings.saveSetting("main_tabs_json", jsonTabs.toString());
            }

            stage = "9";
            viewPager.setAdapter(pagerAdapter);
            stage = "9.1";
            // When no tab is visible, text_info explains how to enable tabs. Otherwise it is
            // hidden, which matters on a rebuild where it was shown before.
            if (countTabs == 0) {
                TextView infoView = rootView.findViewById(R.id.text_info);
                stage = "9,2";
                String openTextColor = AppUtils.getTextColorOpenTag(context);
                String closeTextColor = AppUtils.closeTextColorTag();
                stage = "9,3";
                Spanned spanned;
                // The fromHtml overload with FROM_HTML_MODE_LEGACY exists only from API 24, so
                // older devices use the single-argument form.
                if (AppUtils.isNougatOrLater()) {
                    spanned = Html.fromHtml(String.format(getString(R.string.settings_tab_not_enabled),
                            getString(R.string.settings_tab_main_not_enabled), getString(R.string.interface_tab_main_title), openTextColor, closeTextColor), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    stage = "9.4";
                    spanned = Html.fromHtml(String.format(getString(R.string.settings_tab_not_enabled),
                            getString(R.string.settings_tab_main_not_enabled), getString(R.string.interface_tab_main_title), openTextColor, closeTextColor));
                }
                stage = "9.5";
                infoView.setText(spanned);
                infoView.setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.text_info).setVisibility(View.GONE);
            }

            stage = "10";
            // Clearing first stops a rebuild from onResume stacking one more listener each time.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Recomputes the button state for the newly selected tab.
                    // invalidateOptionsMenu then makes onCreateOptionsMenu refresh the menu items
                    // for that tab.
                    int typeTab = pagerAdapter.getTabId(viewPager.getCurrentItem());
                    fabShown = (typeTab == 5);
                    if (getActivity() != null) getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The button hides during any drag and comes back when scrolling stops only if
                    // the settled tab is id 5.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        fab.hide();
                    }
                    if (state == ViewPager.SCROLL_STATE_IDLE && fabShown) {
                        fab.show();
                        fab.animate().translationY(0)
                                .setInterpolator(new LinearInterpolator())
                                .start();
                    }
                }
            });
            stage = "11";
            // Builds the tab strip from the adapter's page titles.
            tabLayout.setupWithViewPager(viewPager);

            stage = "12";
            // Skipped when there are no pages, since there is then no current tab id to look up.
            if (pagerAdapter.getCount() > 0){
                fabShown = (pagerAdapter.getTabId(viewPager.getCurrentItem()) == 5);
                if (!fabShown)
                    fab.hide();
            }
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    /**
     * Shows the message returned by the add-record screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String stage = null;
        // Handles the results of the two add screens started with request codes 20001 and 20002 in
        // onOptionsItemSelected.
        String prefix = logPrefix + stringTable.decodeEntry(22);
        try {
            stage = "1";
            super.onActivityResult(requestCode, resultCode, data);

            stage = "2";
            // Name of the extra that carries the message to display.
            String resultKey = stringTable.decodeEntry(283);

            stage = "3";
            if(data != null) {
                Bundle bundle = data.getExtras();
                String resultData = "";
                if (bundle != null) {
                    // getString may give null when the key is absent; the isNotNullOrEmpty checks
                    // below cover both null and empty.
                    resultData = bundle.getString(resultKey);
                }
                // Only RESULT_OK is handled, and only the two known request codes; a cancelled
                // screen or any other code shows nothing.
                if (resultCode == Activity.RESULT_OK) {
                    //noinspection SwitchStatementWithoutDefaultBranch
                    switch (requestCode) {

                        case 20001:
                            stage = "6.1";
                            if (AppUtils.isNotNullOrEmpty(resultData))
                                appSettings.showSnackbar(rootView, resultData, 1);
                            break;
                        case 20002:
                            stage = "7.1";
                            if (AppUtils.isNotNullOrEmpty(resultData))
                                appSettings.showSnackbar(rootView, resultData, 1);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu(true) is what makes the fragment's onCreateOptionsMenu and
        // onOptionsItemSelected get called.
        super.onCreate(savedInstanceState);
        // Создаем меню
        setHasOptionsMenu(true);
    }

    /**
     * Prepare options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String stage = "1";
        String prefix = logPrefix + stringTable.decodeEntry(217);
        try {
            // With no visible tabs the menu is left empty and the method returns without
            // inflating.
            if(pagerAdapter.getCount() <= 0) return;

            // Inflate the menu items
            inflater.inflate(R.menu.menu_activity_main, menu);
            stage = "3";

            int typeTab = pagerAdapter.getTabId(viewPager.getCurrentItem());
            stage = "4";
            // Add-record starts hidden and is shown only for tab ids 3, 7 and 8, while the filter
            // appears only for id 5. For example, tab id 7 shows add-record, hides the filter and
            // hides the button.
            menu.findItem(R.id.menu_add_record).setVisible(false);
            stage = "5";
            if (typeTab == 5)
                menu.findItem(R.id.menu_history_filter).setVisible(true);
            else
                menu.findItem(R.id.menu_history_filter).setVisible(false);
            stage = "6";
            if (typeTab == 3 || typeTab == 7 || typeTab == 8)
                menu.findItem(R.id.menu_add_record).setVisible(true);
            // Also synced here because the menu is rebuilt after every page change through
            // invalidateOptionsMenu.
            fabShown = (typeTab == 5);
            if (!fabShown)
                fab.hide();
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    /**
     * This function responds to menu button selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(7);
        try {
            stage = "1";
            // Three keys for intent extras: an item key, an id key and a form key.
            String itemKey = stringTable.decodeEntry(68);
            String idKey = stringTable.decodeEntry(52);
            String formKey = stringTable.decodeEntry(270);

            stage = "2";
            switch (item.getItemId()) {
                // The event is consumed here and the actual rebuild waits for onResume.
                case android.R.id.home:
                    // rebuild the tabs on the next resume
                    needsRefresh = true;
                    return true;
                case R.id.menu_add_fuel:
                    stage = "3";
                    // When isHelpShown(13) is true, galka_13 is set to 1 and ActivityDialogs opens
                    // with form 202 and id 13 instead of the add screen. The add screen does not
                    // open on that tap.
                    if (appSettings.isHelpShown(13)){
                        stage = "3.1";
                        appSettings.saveSettingNumber("galka_13", 1);

                        stage = "3.2";
                        Intent intent2 = new Intent(context, ActivityDialogs.class);
                        intent2.putExtra(formKey, 202);
                        intent2.putExtra(idKey, 13);
                        stage = "3.3";
                        startActivity(intent2);
                        return true;
                    }
                    stage = "3.4";
                    // Form 206 with item -100; the result comes back under 20001 and is shown by
                    // onActivityResult.
                    Intent intent2 = new Intent(context, ActivityNoNavigation.class);
                    intent2.putExtra(formKey, 206);
                    intent2.putExtra(itemKey, -100);
                    stage = "3.5";
                    startActivityForResult(intent2, 20001);
                    return true;
                case R.id.menu_add_operation:
                    stage = "4";
                    // Same pattern as the fuel item, using help id 14 and galka_14.
                    if (appSettings.isHelpShown(14)){
                        stage = "4.1";
                        appSettings.saveSettingNumber("galka_14", 1);

                        stage = "4.2";
                        Intent intent3 = new Intent(context, ActivityDialogs.class);
                        intent3.putExtra(formKey, 202);
                        intent3.putExtra(idKey, 14);
                        stage = "4.3";
                        startActivity(intent3);
                        return true;
                    }
                    stage = "4.4";
                    // Form 207 with item -100; the result comes back under 20002.
                    Intent intent3 = new Intent(context, ActivityNoNavigation.class);
                    intent3.putExtra(formKey, 207);
                    intent3.putExtra(itemKey, -100);
                    stage = "4.5";
                    startActivityForResult(intent3, 20002);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
        // Reached only after an error, and it still reports the event as handled.
        return true;
    }

    @Override
    public void onResume() {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(153);
        try {
            stage = "1";
            super.onResume();

            // Rebuilds the whole tab setup only after the home item was selected.
            if (needsRefresh) {
                initViews();
            }

            // Cleared even if the rebuild failed, since initViews catches and reports its own
            // errors.
            needsRefresh = false;
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }
}
