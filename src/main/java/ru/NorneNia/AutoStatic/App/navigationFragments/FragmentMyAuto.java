/*
 * Shows a two-tab screen: a PriorityListFragment at tab id 0, and a HistoryFragment at tab id 1
 * whose argument under the decoded id key is 2. onCreateView creates the helpers and calls
 * initViews, which finds the pager and tab strip and calls setupTabs. The page listener calls the
 * HistoryFragment's onResume each time the second page is selected. onCreate enables the options
 * menu, and onCreateOptionsMenu inflates menu_my_auto into it.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment;
import ru.NorneNia.AutoStatic.App.history.PriorityListFragment;
import ru.NorneNia.AutoStatic.R;

@SuppressWarnings("FieldCanBeLocal")
public class FragmentMyAuto extends Fragment {

    private AppSignatureHelper stringTable;
    private AutoStaticData appSettings;
    private View rootView;
    private Context context;
    private String logPrefix = "";

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_with_tabs, container, false);
        context = rootView.getContext();
        String stage = "1";
        try {
            stringTable = new AppSignatureHelper(context);
            appSettings = new AutoStaticData(context);

            stage = "2";
            // Prefix for this screen's error reports; it stays empty if decoding fails.
            logPrefix = stringTable.decodeEntry(144);
            stage = "3";
            initViews();
        } catch (Exception e) {
            String errorNumber = "040";
            // A fixed number is used here because logPrefix may not be set yet.
            appSettings.reportError(errorNumber, stage, e);
        }

        return rootView;
    }

    private void initViews() {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(269);
        try {
            stage = "1";
            viewPager = rootView.findViewById(R.id.main_viewpager);
            tabLayout = rootView.findViewById(R.id.main_tabs);

            stage = "2";
            setupTabs();
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    private void setupTabs() {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(243);
        try {
            stage = "1";
            // The adapter is kept only as a local, so nothing else in this class reads tab ids
            // from it.
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            stage = "1.1";
            // Key under which the HistoryFragment receives its value 2.
            String idKey = stringTable.decodeEntry(52);

            // create and add fragments to navigation to fragment
            stage = "2";
            HistoryFragment attrFragment;
            pagerAdapter.addTab(new PriorityListFragment(), getResources().getString(R.string.my_auto_tab_auto), 0);
            stage = "3";
            Bundle bundleActions = new Bundle();
            attrFragment = new HistoryFragment();
            // Arguments must be set before the fragment is added to a fragment manager, so this
            // comes before addTab.
            bundleActions.putInt(idKey, 2);
            stage = "3.1";
            attrFragment.setArguments(bundleActions);
            stage = "3.2";
            pagerAdapter.addTab(attrFragment, getResources().getString(R.string.my_auto_tab_attr), 1);

            // The listener below keeps this reference for as long as the pager holds the listener.
            final HistoryFragment finalAttrFragment = attrFragment;
            stage = "4";
            viewPager.setAdapter(pagerAdapter);
            stage = "5";
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Position 1 is the attribute tab. onResume is called on that fragment
                    // directly on every selection, in addition to the lifecycle's own calls.
                    if (position == 1) finalAttrFragment.onResume();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            stage = "6";
            // Builds the tab strip from the two titles passed to addTab.
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Создаем меню
        setHasOptionsMenu(true);
    }

    /**
     * Prepare options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The super call runs first and this screen's items are inflated into the same menu
        // afterwards.
        super.onCreateOptionsMenu(menu, inflater);
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(217);
        try {
            stage = "1";
            inflater.inflate(R.menu.menu_my_auto, menu);
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }
}
