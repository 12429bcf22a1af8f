/*
 * Shows the settings screen as four swipeable tabs. onCreateView inflates the tabbed layout,
 * builds the string decoder and error reporter, and takes a log prefix from the decoder; then
 * initViews finds the pager and tab strip, and setupTabs fills them. Each method keeps a step
 * string that it updates as it goes. An exception is caught and reported with the action code and
 * the last step reached, so it does not escape the lifecycle call.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.DayKmSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.InterfaceSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.MotoSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.ObchieSettingsFragment;
import ru.NorneNia.AutoStatic.R;

public class FragmentSettings extends Fragment{
    private View rootView;
    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private StringDecoder stringResolver;
    private AutoStaticData messenger;
    private String logPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_with_tabs, container, false);

        context = rootView.getContext();

        // The step goes into the error report, so a failure shows how far creation got; rootView
        // is returned even when a step fails.
        String step = "1";
        try{
            this.stringResolver = new StringDecoder(context);
            this.messenger = new AutoStaticData(context);
            getResources();
            step = "2";
            // The prefix is prepended to the decoded action codes in initViews and setupTabs, so
            // it has to be set before initViews runs.
            logPrefix = this.stringResolver.decodeEntry(152);
            step = "3";
            initViews();
        }
        catch (Exception e){
            this.messenger.reportError("041", step, e);
        }
        return rootView;
    }

    private void initViews(){
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(269);
        String stepId = null;
        try {
            stepId = "1";
            // Both fields must be filled before setupTabs, which uses them without checking.
            this.viewPager = (ViewPager) rootView.findViewById(R.id.main_viewpager);
            this.tabLayout = (TabLayout) rootView.findViewById(R.id.main_tabs);
            stepId = "2";
            setupTabs();
        }
        catch (Exception e) {
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    private void setupTabs(){
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(243);
        String stepId = null;
        try {
            stepId = "1";
            // The child fragment manager makes the tab pages nested fragments owned by this
            // fragment, so their lifecycle follows it.
            TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
            stepId = "2";
            // Tabs appear in the order of these addTab calls; reordering them reorders the
            // tabs.
            adapter.addTab(new ObchieSettingsFragment(), getResources().getString(R.string.settings_tab_obchie), 0);
            stepId = "3";
            adapter.addTab(new InterfaceSettingsFragment(), getResources().getString(R.string.settings_tab_interface), 0);
            stepId = "4";
            adapter.addTab(new DayKmSettingsFragment(), getResources().getString(R.string.settings_tab_day_km), 0);
            stepId = "5";
            adapter.addTab(new MotoSettingsFragment(), getResources().getString(R.string.settings_tab_moto), 0);
            stepId = "6";
            // The adapter must be set before setupWithViewPager. That call creates one tab per
            // adapter page from its titles and keeps tab selection and swiping in step.
            viewPager.setAdapter(adapter);
            stepId = "7";
            tabLayout.setupWithViewPager(viewPager);
        }
        catch (Exception e) {
            this.messenger.reportError(actionCode, stepId, e);
        }
    }
}
