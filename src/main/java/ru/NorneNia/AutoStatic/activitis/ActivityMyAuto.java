/*
 * Builds a screen with a navigation drawer and a two-tab pager: an AutoFragment tab and an
 * AttributesFragment tab that receives the integer argument 2. onCreate sets the navigation_drawer
 * layout and creates the AppHelper, ErrorLogger and tag prefix. Then initViews wires the toolbar,
 * opens a writable database through DatabaseHelper, attaches the drawer toggle and a
 * DrawerController, and calls setupViewPager. Each guarded method records a progress marker in a
 * local string, so a caught exception reaches the ErrorLogger with a method label and the last
 * marker instead of propagating. onResume refreshes the logger, shows the car name in the drawer
 * and re-marks drawer item 4; onDestroy closes the database and its helper.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.a.n;
import android.support.v4.a.t;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.DatabaseHelper;
import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.navigation.DrawerController;
import ru.NorneNia.AutoStatic.fragments.AttributesFragment;
import ru.NorneNia.AutoStatic.fragments.AutoFragment;

public class ActivityMyAuto extends BaseActivity
        implements NavigationView.a,
        AutoFragment.Listener {
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * setupViewPager replaces this instance with a fresh adapter before setting it on the pager.
     */
    private MyAutoTabAdapter pagerAdapter = new MyAutoTabAdapter(getSupportFragmentManager());
    /**
     * dbHelper and database are both created in initViews and both closed in onDestroy after
     * super.onDestroy.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    private DrawerController drawerController;
    private AppHelper helper;
    private ErrorLogger logger;
    /**
     * Prefix for every error label. onCreate sets it from getLocalClassName before initViews or
     * any lifecycle method reads it.
     */
    private String tag;

    /**
     * Runs once from onCreate. helper, logger and tag must already be set, because po is built
     * outside the try and a failure there escapes to onCreate's handler.
     */
    private void initViews() {
        // Each stage overwrites this progress marker so the catch block can report how far the
        // method got. For example, a failure while opening the database is logged with "3".
        String ex = "";
        String po = tag + helper.getString(269);
        try {
            ex = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);
            viewPager = (ViewPager) findViewById(R.id.main_viewpager);
            tabLayout = (TabLayout) findViewById(R.id.main_tabs);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.actv_main);
            a(toolbar);

            ex = "3";
            dbHelper = new DatabaseHelper(this);
            // The connection is held in a field for the activity's whole lifetime and is released
            // in onDestroy.
            database = dbHelper.getWritableDatabase();

            ex = "4";
            // Ties the toolbar to drawerLayout, using the drawer_open and drawer_close strings.
            android.support.v7.app.b toggle = new android.support.v7.app.b(
                    this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.a(toggle);
            toggle.a();

            ex = "5";
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Drawer selections come back to this activity through a(MenuItem) below, which
            // forwards them to the DrawerController created next.
            navigationView.setNavigationItemSelectedListener(this);
            drawerController = new DrawerController(drawerLayout, navigationView, logger, helper);
            ex = "6";
            // Marks drawer item 4. onResume repeats this on each return to the activity.
            drawerController.setChecked(4);
            ex = "7";
            // Runs last because it needs the viewPager and tabLayout found above.
            setupViewPager();
        } catch (Exception ee) {
            logger.logError(po, ex, ee);
        }
    }

    /**
     * Fills a new adapter with two tabs, sets it on the pager, adds two page listeners and binds
     * the tab strip. A failure is logged with the last marker reached.
     */
    private void setupViewPager() {
        String ex = "";
        String po = tag + helper.getString(243);
        try {
            ex = "1";
            pagerAdapter = new MyAutoTabAdapter(getSupportFragmentManager());
            ex = "1.1";
            // The Bundle key for the attributes tab's argument is fetched from AppHelper.
            String attr = helper.getString(52);
            ex = "2";
            pagerAdapter.addFragment(new AutoFragment(), getResources().getString(R.string.my_auto_tab_auto), 0);
            ex = "3";
            Bundle bundle = new Bundle();
            // Declared final so the anonymous pager listener below can call it.
            final AttributesFragment attributesFragment = new AttributesFragment();
            bundle.putInt(attr, 2);
            ex = "3.1";
            attributesFragment.setArguments(bundle);
            ex = "3.2";
            pagerAdapter.addFragment(attributesFragment, getResources().getString(R.string.my_auto_tab_attr), 1);
            ex = "4";
            viewPager.setAdapter(pagerAdapter);
            // Only b(int) of this listener has a body. For position 1, the attributes tab, it
            // calls attributesFragment.onResume directly.
            viewPager.setOnPageChangeListener(new ViewPager.f() {
                @Override
                public void a(int position) {

                }

                @Override
                public void a(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void b(int position) {
                    if (position == 1) {
                        attributesFragment.onResume();
                    }
                }
            });
            ex = "5";
            // A second listener, added alongside the first. Its only active callback, the
            // three-argument a, calls invalidateOptionsMenu, so onCreateOptionsMenu runs again.
            viewPager.a(new ViewPager.f() {
                @Override
                public void a(int position) {

                }

                @Override
                public void a(int position, float positionOffset, int positionOffsetPixels) {
                    invalidateOptionsMenu();
                }

                @Override
                public void b(int position) {

                }
            });
            ex = "6";
            // Tab labels come from the adapter's c(int), which reads the titles list.
            tabLayout.setupWithViewPager(viewPager);

        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }

    /**
     * Implements AutoFragment.Listener by forwarding the name straight to the drawer. Unlike the
     * other methods here, it has no try/catch.
     */
    @Override
    public void showTitle(String name) {
        drawerController.setAutoName(name);
    }

    /**
     * Handles drawer item selections by delegating to DrawerController. It returns true even when
     * the delegation throws and the error is only logged.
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
     * Opens no list. It asks ErrorLogger for a car name, passing a fixed string literal, and shows
     * the result in the drawer through setAutoName. onResume calls it after logger.update.
     */
    public void openCarList() {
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
     * Back only reaches the default handler when DrawerController.canGoBack returns true.
     * Otherwise the press is consumed.
     */
    @Override
    public void onBackPressed() {
        if (drawerController.canGoBack()) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String ex = "";
        // po labels errors from this method, and ko records progress through it.
        String po = getLocalClassName() + ".1";
        String ko = "1";
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.navigation_drawer);
            ko = "2";
            // helper, logger and tag must exist before initViews, since every error label and
            // catch block below depends on them.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Also runs after each invalidateOptionsMenu call from the pager listener.
        String po = tag + helper.getString(217);
        String ex = null;
        try {
            ex = "1";
            MenuInflater inflater = getMenuInflater();
            ex = "2";
            inflater.inflate(R.menu.menu_handbook_main, menu);
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
        // Returns true even if inflating fails, with the error logged.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // закрываем подключение при выходе
        database.close();
        dbHelper.close();
    }

    /**
     * Order matters: super, logger.update, openCarList, then re-marking drawer item 4. An
     * exception skips the remaining steps and is only logged.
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
            drawerController.setChecked(4);

        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }


    /**
     * Keeps parallel lists indexed by insertion order, so tab i shows fragments.get(i) titled
     * titles.get(i). Here AutoFragment is index 0 and the attributes tab is index 1.
     */
    class MyAutoTabAdapter extends t {
        private final List<android.support.v4.a.i> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> positions = new ArrayList<>();

        public MyAutoTabAdapter(n fm) {
            super(fm);
        }

        @Override
        public android.support.v4.a.i a(int position) {
            // Throws IndexOutOfBoundsException for an index that was never added.
            return fragments.get(position);
        }

        /**
         * All three lists grow together and keep equal sizes.
         */
        public void addFragment(android.support.v4.a.i fragment, String title, int position) {
            fragments.add(fragment);
            titles.add(title);
            positions.add(position);

        }

        @Override
        public int b() {
            return fragments.size();
        }

        @Override
        public CharSequence c(int position) {
            return titles.get(position);
        }
    }

}
