/*
 * Shows four settings fragments in a tabbed pager under a navigation drawer, with drawer item 2
 * marked. onCreate sets the navigation_drawer layout and creates the AppHelper, ErrorLogger and
 * tag. Then initViews sets up the toolbar, opens a writable database, attaches the drawer toggle
 * and DrawerController, and builds the pager. Drawer selections and the back key go to
 * DrawerController; onResume refreshes the logger, puts the car name from it into the drawer and
 * re-marks item 2. Failures inside each guarded method are caught and logged with a method label
 * and the last progress marker reached.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.a.n;
import android.support.v4.a.r;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.DatabaseHelper;
import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.navigation.DrawerController;
import ru.NorneNia.AutoStatic.fragments.DayKmSettingsFragment;
import ru.NorneNia.AutoStatic.fragments.InterfaceSettingsFragment;
import ru.NorneNia.AutoStatic.fragments.MotoSettingsFragment;
import ru.NorneNia.AutoStatic.fragments.GeneralSettingsFragment;

public class ActivitySettings extends BaseActivity
        implements NavigationView.a {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * setupViewPager replaces this instance with a fresh adapter before setting it on the pager.
     */
    private SettingsTabAdapter pagerAdapter = new SettingsTabAdapter(getSupportFragmentManager());
    /**
     * Both are opened in initViews and closed in onDestroy.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    private DrawerController drawerController;
    private AppHelper helper;
    private ErrorLogger logger;
    private String tag;

    /**
     * Called once from onCreate after helper, logger and tag are set. Each progress marker tells
     * the error log which stage failed.
     */
    private void initViews() {
        String ex = "";
        String po = tag + helper.getString(269);
        try {
            ex = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);
            viewPager = (ViewPager) findViewById(R.id.main_viewpager);
            tabLayout = (TabLayout) findViewById(R.id.main_tabs);
            // Kept local: after initViews the layout is reached only through drawerController.
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            a(toolbar);

            ex = "3";
            dbHelper = new DatabaseHelper(this);
            database = dbHelper.getWritableDatabase();
            ex = "4";
            android.support.v7.app.b toggle = new android.support.v7.app.b(
                    this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.a(toggle);
            toggle.a();
            ex = "5";
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Selections come back through a(MenuItem) below.
            navigationView.setNavigationItemSelectedListener(this);
            drawerController = new DrawerController(drawerLayout, navigationView, logger, helper);
            ex = "6";
            // Item 2 is marked here and again on every onResume.
            drawerController.setChecked(2);
            ex = "7";
            setupViewPager();
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }

    /**
     * Tab order follows the order of the addFragment calls: 0 general, 1 interface, 2 day km, 3
     * moto. A failure midway, for example at marker "4", leaves the adapter with two tabs and
     * never sets it on the pager.
     */
    private void setupViewPager() {
        String ex = "";
        String po = tag + helper.getString(243);
        try {
            ex = "1";
            pagerAdapter = new SettingsTabAdapter(getSupportFragmentManager());
            ex = "2";
            pagerAdapter.addFragment(new GeneralSettingsFragment(), getResources().getString(R.string.settings_tab_obchie));
            ex = "3";
            pagerAdapter.addFragment(new InterfaceSettingsFragment(), getResources().getString(R.string.settings_tab_interface));
            ex = "4";
            pagerAdapter.addFragment(new DayKmSettingsFragment(), getResources().getString(R.string.settings_tab_day_km));
            ex = "5";
            pagerAdapter.addFragment(new MotoSettingsFragment(), getResources().getString(R.string.settings_tab_moto));
            ex = "6";
            viewPager.setAdapter(pagerAdapter);
            ex = "7";
            tabLayout.setupWithViewPager(viewPager);

        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }

    /**
     * Forwards drawer selections to DrawerController and returns true even after a logged error.
     */
    @Override
    public boolean a(MenuItem item) {
        String po = tag + helper.getString(268);
        String ex = null;
        try {
            ex = "1";
            drawerController.onItemSelected(item);
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
        return true;
    }

    /**
     * Fetches a car name from ErrorLogger using a fixed string literal and shows it in the drawer.
     * onResume calls it after logger.update.
     */
    void openCarList() {
        String po = tag + helper.getString(13);
        String ex = null;
        try {
            ex = "1";
            String masterName = logger.getAutoName("\u041c\u0430\u0448\u0438\u043d\u0430");
            ex = "2";
            drawerController.setAutoName(masterName);
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }

    /**
     * Back reaches the default handler only when DrawerController.canGoBack returns true.
     */
    @Override
    public void onBackPressed() {
        if (drawerController.canGoBack()) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String ex = "";
        String po = getLocalClassName() + ".1";
        String ko = "1";
        try {
            super.onCreate(savedInstanceState);
            // The layout must be in place before initViews looks up its views.
            setContentView(R.layout.navigation_drawer);
            ko = "2";
            helper = new AppHelper(this);
            logger = new ErrorLogger(this);
            tag = getLocalClassName();
            ko = "3";
            initViews();
        } catch (Exception e) {
            logger.logError(po, ko, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // закрываем подключение при выходе
        database.close();
        dbHelper.close();
    }

    /**
     * Runs super, logger.update, openCarList and the item 2 mark in that order. An exception skips
     * the rest and is only logged.
     */
    @Override
    public void onResume() {
        String ex = "";
        String po = tag + helper.getString(153);
        try {
            ex = "1";
            super.onResume();
            ex = "2";
            logger.update();
            ex = "3";
            openCarList();

            ex = "4";
            drawerController.setChecked(2);

        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }


    /**
     * Parallel fragment and title lists indexed by insertion order, so tab i shows
     * fragments.get(i) titled titles.get(i).
     */
    class SettingsTabAdapter extends r {
        private final List<android.support.v4.a.i> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SettingsTabAdapter(n fm) {
            super(fm);
        }

        @Override
        public android.support.v4.a.i a(int position) {
            // Throws IndexOutOfBoundsException for an index never added.
            return fragments.get(position);
        }

        public void addFragment(android.support.v4.a.i fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int b() {
            // Returns 4 once setupViewPager has completed.
            return fragments.size();
        }

        @Override
        public CharSequence c(int position) {
            return titles.get(position);
        }
    }
}
