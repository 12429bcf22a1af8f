/*
 * Builds the handbook screen: a toolbar, a navigation drawer and a tab strip over a ViewPager
 * whose first page is a settings page, followed by one page per handbook tab marked visible.
 * onCreate creates the AppHelper, ErrorLogger and resources fields and calls initViews. initViews
 * finds the views, opens a writable database through DatabaseHelper, hands the drawer to a
 * DrawerController and then calls setupTabs. setupTabs reads a tab list stored as JSON under
 * handbook_tabs_json, or builds one with AppUtils.getDefaultTabs, fills TabPagerAdapter from it
 * and saves the deduplicated list back. Each pager page carries an id, and a listener on viewPager
 * calls invalidateOptionsMenu so that onCreateOptionsMenu can hide the add-record item on the
 * settings page, whose id is -1.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.DatabaseHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.navigation.DrawerController;
import ru.NorneNia.AutoStatic.fragments.ExtraFragment;
import ru.NorneNia.AutoStatic.fragments.SettingsFragment;
import ru.NorneNia.AutoStatic.fragments.TabFragment;
import ru.NorneNia.AutoStatic.fragments.TabFragmentW;
import ru.NorneNia.AutoStatic.support.AppUtils;

public class ActivityHandbook extends BaseActivity
        implements NavigationView.a
{
    //region ОБЪЯВЛЕНИЕ ПЕРЕМЕННЫХ
    private String className;
    private AppHelper strings;
    private ErrorLogger logger;
    private String extrasKey = "";

    /**
     * Set in onCreate before initViews; setupTabs reads the handbook tab names and the settings
     * page title from it.
     */
    private Resources resources;
        
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private DrawerController drawerController;
    /**
     * An adapter exists from construction. setupTabs replaces it with the one that gets filled and
     * set on the pager, and onCreateOptionsMenu reads whichever is current.
     */
    private TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    /**
     * dbHelper and database are opened in initViews and closed in onDestroy, database first and
     * then the helper that produced it.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    //endregion

    //region СОБЫТИЯ КЛАССА
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String value_param_03 = "";
        String value_source_classname_01 = getLocalClassName() + ".1";
        // Starts at "1" rather than "", so an exception from super.onCreate or setContentView is
        // logged as step 1.
        String value_param_02 = "1";
        try
        {
            //region Инициализация служебных переменных
            super.onCreate(savedInstanceState);
            // navigation_drawer must contain every id initViews looks up: mail_toolbar,
            // main_viewpager, main_tabs, drawer_layout, actv_main and nav_view.
            setContentView(R.layout.navigation_drawer);
            value_param_02 = "2";
            strings = new AppHelper(this);
            logger = new ErrorLogger(this);
            className = getLocalClassName();
            resources = getResources();
            //_endregion

            //region Инициализация окна
            value_param_02 = "3";

            initViews();
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_01, value_param_02, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String value_param_80 = "";
        String value_source_classname_78 = className + strings.getString(217);
        String value_param_79 = "1";
        try
        {
            //region Инициализация служебных переменных
            MenuInflater menuInflater = getMenuInflater();
            value_param_79 = "2";
            menuInflater.inflate(R.menu.menu_handbook_main, menu);

            //region управление видимостью меню добавления записи
            value_param_79 = "3";
            // Gets the id of the page now showing: -1 for the settings page, which setupTabs adds
            // first, and otherwise the tab's title id. For example, with the pager at position 0
            // the id is -1, so the add-record item is hidden.
            int pageId = pagerAdapter.getPageId(viewPager.getCurrentItem());
            value_param_79 = "4";
            if (pageId == -1)
                menu.findItem(R.id.menu_add_record).setVisible(false);
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_78, value_param_79, e);
        }
        // Returns true even when the catch fired, so the menu as inflated so far is still shown.
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //закрываем подключение при выходе
        database.close();
        dbHelper.close();
    }

    @Override
    public void onResume()
    {
        String value_param_38 = "";
        String value_source_classname_36 = className + strings.getString(153);
        try
        {
            //region Восстановление работы приложения
            value_param_38 = "1";

            super.onResume();

            value_param_38 = "2";
            logger.resume();
            //endregion

            //region Инициализация экранных элементов
            value_param_38 = "3";
            // Runs on every resume, including the first one right after onCreate, so each return
            // to this activity reopens the page named by the stored setting.
            openDefaultPage();
            //_endregion

            //region Настройка интерфейса программы
            value_param_38 = "4";
            drawerController.update(3);
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_36, value_param_38, e);
        }
    }

    /**
     * Callback of NavigationView.a, registered in initViews. Every selected item goes to
     * drawerController.onItemSelected, and true is returned even if that call throws.
     */
    @Override
    public boolean a(MenuItem item) {
        String value_param_34 = null;
        String value_source_classname_32 = className + strings.getString(268);
        try
        {
            value_param_34 = "1";
            drawerController.onItemSelected(item);
        }
        catch(Exception e)
        {
            logger.logError(value_source_classname_32, value_param_34, e);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String value_param_26 = "";
        String value_source_classname_24 = className + strings.getString(22);
        try
        {
            //region Обработка результата окна
            value_param_26 = "1";
            super.onActivityResult(requestCode, resultCode, data);
            value_param_26 = "2";
            // The result key comes from AppHelper index 283, the same index ActivityImageView uses
            // to read its image string from intent extras.
            String key0001 = strings.getString(283);

            // A result without data is ignored entirely. With data but no extras bundle, result
            // stays "".
            if (data != null)
            {
                value_param_26 = "3";
                Bundle extras = data.getExtras();
                String result = "";
                if (extras != null)
                {
                    result = extras.getString(key0001);
                }

                value_param_26 = "7.1";
                // The text is shown on coordinatorLayout only when all of these hold: data is
                // present, the result is RESULT_OK, the request code is 20002, and
                // AppUtils.isNotEmpty accepts the text. Any other result is dropped silently.
                if(resultCode == RESULT_OK)
                {
                    if(requestCode == 20002)
                    {
                        if(AppUtils.isNotEmpty(result))
                        {
                            logger.showMessage(coordinatorLayout, result, 1);
                        }
                    }
                }
            }
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_24, value_param_26, e);
        }
    }

    @Override
    public void onBackPressed() {
        // The back press reaches the superclass only when drawerController.canGoBack() returns
        // true; otherwise it is consumed here.
        if (drawerController.canGoBack())
            super.onBackPressed();
    }
    //endregion

    //region ФУНКЦИИ ОКНА
    private void initViews()
    {

        String value_param_12 = "";
        String value_source_classname_10 = className + strings.getString(269);
        try
        {
            //region Поиск элементов окна
            value_param_12 = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);

            viewPager = (ViewPager) findViewById(R.id.main_viewpager);
            tabLayout = (TabLayout) findViewById(R.id.main_tabs);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.actv_main);

            a(toolbar);
            //endregion

            //region Инициализация класса окна
            value_param_12 = "1.1";
            extrasKey = strings.getString(270);
            //_endregion

            //region Чтение записей таблиц
            value_param_12 = "3";
            // The database opened here stays open for the life of the activity; onDestroy closes
            // it.
            dbHelper = new DatabaseHelper(this);
            // подключение к БД
            database = dbHelper.getWritableDatabase();
            //_endregion

            //region Инициализация элементов меню
            value_param_12 = "4";
            android.support.v7.app.b drawerToggle =
                    new android.support.v7.app.b(this, drawerLayout, toolbar,
                            R.string.drawer_open, R.string.drawer_close);
            drawerLayout.a(drawerToggle);
            drawerToggle.a();
            value_param_12 = "5";
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // DrawerController shares this activity's logger and strings. It must exist before
            // update, openDefaultPage, a(MenuItem) and onBackPressed run, because each of them
            // dereferences it.
            drawerController = new DrawerController(drawerLayout, navigationView, logger, strings);
            //endregion

            //region Инициализация настроек меню
            value_param_12 = "6";
            drawerController.update(3);

            //Инициализация страниц программы
            value_param_12 = "7";
            // Tabs are set up last, after drawerController exists; setupTabs catches its own
            // exceptions, so none reach this catch.
            setupTabs();
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_10, value_param_12, e);
        }
    }
    //endregion

    //region ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ И ПРОЦЕДУРЫ
    private JSONObject loadTabsJson(int tabcount)
    {
        String value_param_00 = "";
        String value_source_classname_36 = className + strings.getString(244);
        // Starts as an empty object, so if getDefaultTabs throws, the caller receives an object
        // with no setting_tabs.
        JSONObject json_stp = new JSONObject();
        String value_param_37 = "1";
        try
        {
            //region получение значений по умолчанию
            json_stp = AppUtils.getDefaultTabs(tabcount);
            value_param_37 = "2";
            logger.saveSetting("handbook_tabs_json", json_stp.toString());
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_36, value_param_37, e);
        }

        return json_stp;
    }

    private void setupTabs()
    {
        String value_param_12 = "";
        String value_source_classname_03 = className + strings.getString(243);
        boolean create_json = false;
        String[] handb_tabnames;
        String key0001;
        List<android.support.v4.a.i> fragments;

            //region Инициализация статических переменных
            value_param_12 = "1";
        try
        {
            // A fresh adapter replaces the current one, so each run of setupTabs starts from an
            // empty page list.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            // The length of this array sets how many JSON entries are read, and tab_title_id
            // indexes into it for default titles.
            handb_tabnames = resources.getStringArray(R.array.page_handbooks);
            value_param_12 = "2";
            // Argument key, from AppHelper index 52, under which every page below gets its int.
            key0001 = strings.getString(52);
            //endregion

            value_param_12 = "3";
            JSONObject jsonObject = new JSONObject();

            JSONArray vis_arr = new JSONArray();
            // ids_arr records title ids already seen so that duplicates are skipped; vis_arr
            // collects the first entry for each id so it can be saved back.
            List<Integer> ids_arr = new ArrayList<>();

            value_param_12 = "4";
            // Twelve pages are built in a fixed order, so each one's list position equals the int
            // it carries under key0001: positions 0 to 7, 10 and 11 are TabFragment, 8 is
            // TabFragmentW and 9 is ExtraFragment. Only those picked by tab_title_id reach the
            // adapter.
            fragments = new ArrayList<android.support.v4.a.i>();

            //region Заполнение списка вкладок программы
            value_param_12 = "5";
            Bundle bundle = new Bundle();
            TabFragment fragment = new TabFragment();
            bundle.putInt(key0001, 0);
                    value_param_12 = "5.1";
            fragment.setArguments(bundle);
            fragments.add(fragment);
            value_param_12 = "6";
            Bundle bundle1 = new Bundle();
            TabFragment fragment1 = new TabFragment();
            bundle1.putInt(key0001, 1);
                    value_param_12 = "6.1";
            fragment1.setArguments(bundle1);
            fragments.add(fragment1);
            value_param_12 = "7";
            Bundle bundle2 = new Bundle();
            TabFragment fragment2 = new TabFragment();
            bundle2.putInt(key0001, 2);
                    value_param_12 = "7.1";
            fragment2.setArguments(bundle2);
            fragments.add(fragment2);
            value_param_12 = "8";
            Bundle bundle3 = new Bundle();
            TabFragment fragment3 = new TabFragment();
            bundle3.putInt(key0001, 3);
                    value_param_12 = "8.1";
            fragment3.setArguments(bundle3);
            fragments.add(fragment3);
            value_param_12 = "9";
            Bundle bundle4 = new Bundle();
            TabFragment fragment4 = new TabFragment();
            bundle4.putInt(key0001, 4);
                    value_param_12 = "9.1";
            fragment4.setArguments(bundle4);
            fragments.add(fragment4);
            value_param_12 = "10";
            Bundle bundle5 = new Bundle();
            TabFragment fragment5 = new TabFragment();
            bundle5.putInt(key0001, 5);
                    value_param_12 = "10.1";
            fragment5.setArguments(bundle5);
            fragments.add(fragment5);
            value_param_12 = "11";
            Bundle bundle6 = new Bundle();
            TabFragment fragment6 = new TabFragment();
            bundle6.putInt(key0001, 6);
                    value_param_12 = "11.1";
            fragment6.setArguments(bundle6);
            fragments.add(fragment6);
            value_param_12 = "12";
            Bundle bundle7 = new Bundle();
            TabFragment fragment7 = new TabFragment();
            bundle7.putInt(key0001, 7);
                    value_param_12 = "12.1";
            fragment7.setArguments(bundle7);
            fragments.add(fragment7);
            value_param_12 = "13";
            Bundle bundle8 = new Bundle();
            TabFragmentW fragment8 = new TabFragmentW();
            bundle8.putInt(key0001, 8);
                    value_param_12 = "13.1";
            fragment8.setArguments(bundle8);
            fragments.add(fragment8);
            value_param_12 = "14";
            Bundle bundle9 = new Bundle();
            ExtraFragment fragment9 = new ExtraFragment();
            bundle9.putInt(key0001, 9);
                    value_param_12 = "14.1";
            fragment9.setArguments(bundle9);
            fragments.add(fragment9);
            value_param_12 = "15";
            Bundle bundle10 = new Bundle();
            TabFragment fragment10 = new TabFragment();
            bundle10.putInt(key0001, 10);
                    value_param_12 = "15.1";
            fragment10.setArguments(bundle10);
            fragments.add(fragment10);
            value_param_12 = "16";
            Bundle bundle11 = new Bundle();
            TabFragment fragment11 = new TabFragment();
            bundle11.putInt(key0001, 11);
                    value_param_12 = "16.1";
            fragment11.setArguments(bundle11);
            fragments.add(fragment11);
            //endregion

            value_param_12 = "30";
            // If the stored text is rejected by AppUtils.isNotEmpty or fails to parse as JSON,
            // create_json is set; the parse error itself is discarded.
            String json_str = logger.loadSetting("handbook_tabs_json");
            if(AppUtils.isNotEmpty(json_str))
            {
                try {
                    jsonObject = new JSONObject(json_str);
                }
                catch (Exception ignored) {
                    create_json = true;
                }
            }
            else
                create_json = true;

            value_param_12 = "31";
            if(create_json)
                jsonObject = loadTabsJson(handb_tabnames.length);

            //region Настройка внешнего вида окна
            value_param_12 = "32";
            // The object returned by AppUtils.checkTabs replaces jsonObject and is the one the
            // loop reads.
            jsonObject = AppUtils.checkTabs(jsonObject, handb_tabnames.length);

            //Добавление настроек
            value_param_12 = "33";
            Bundle setBundle = new Bundle();
            SettingsFragment settingsFragment = new SettingsFragment();
            // The settings page is added before any tab, so it is always pager position 0, with
            // page id -1 for onCreateOptionsMenu to check; its bundle holds 2 under key0001.
            setBundle.putInt(key0001, 2);
                value_param_12 = "34";
            settingsFragment.setArguments(setBundle);
            pagerAdapter.addFragment(settingsFragment, resources.getString(R.string.permis_but_setting), -1);

            value_param_12 = "35";

            // setting_tabs must exist and hold at least handb_tabnames.length objects. A missing
            // key or a short array throws, the outer catch logs it, and viewPager never receives
            // the adapter.
            JSONArray tabsjson = jsonObject.getJSONArray("setting_tabs");
            value_param_12 = "35";
            int cnttabs = 0;
            for(int tab_idx = 0; tab_idx < handb_tabnames.length; tab_idx++)
            {
                value_param_12 = "36";
                JSONObject tabjson = tabsjson.getJSONObject(tab_idx);
                value_param_12 = "37";
                // tab_title_id indexes both handb_tabnames and the twelve-entry fragments list, so
                // it must be in range for both.
                int tab_title_id = tabjson.getInt("tab_title_id");
                int tab_visibled = tabjson.getInt("tab_visibled");

                String tab_title = "";
                value_param_12 = "37.1";
                if(tabjson.has("tab_name_alias"))
                    tab_title = tabjson.getString("tab_name_alias");

                // An alias that is absent, or that AppUtils.isNotEmpty rejects, falls back to the
                // resource name at tab_title_id.
                if(AppUtils.isNotEmpty(tab_title))
                {
                }
                else
                {
                    tab_title = handb_tabnames[tab_title_id];
                }
                value_param_12 = "37.2";
                //проверка на наличие в списках вкладок,
                // чтобы не вывести одну и ту же вкладку несколько раз
                if(ids_arr.indexOf(tab_title_id) < 0)
                {
                    // The first entry for an id wins whether visible or not; later duplicates are
                    // skipped entirely and left out of the saved list. Hidden entries are still
                    // saved, so their visibility flags persist.
                    ids_arr.add(tab_title_id);
                    vis_arr.put(tabjson);
                }
                else
                {
                    continue;
                }
                value_param_12 = "37.3";
                // Only entries with tab_visibled above 0 become pages, and cnttabs counts them.
                // For example, entries with ids 0, 3, 0 and visibility 1, 0, 1 give one tab page
                // (id 0) after settings, and save only the first two entries.
                if (tab_visibled > 0) {
                    pagerAdapter.addFragment(fragments.get(tab_title_id), tab_title, tab_title_id);
                    cnttabs++;
                }
            }
            //Список вкладок сохраняем
            value_param_12 = "38.1";
            // The stored list is rewritten only when at least one entry survived the loop,
            // replacing whatever handbook_tabs_json held.
            if(vis_arr.length() > 0)
            {
                value_param_12 = "38.2";
                JSONObject json_obj = new JSONObject();
                value_param_12 = "38.3";
                json_obj.put("setting_tabs", vis_arr);
                value_param_12 = "38.4";
                logger.saveSetting("handbook_tabs_json", json_obj.toString());
                value_param_12 = "38.4";
            }

            //Передача массива вкладок в окно
            value_param_12 = "39";
            viewPager.setAdapter(pagerAdapter);
            // With at least one visible tab the pager opens at position 1, the first handbook tab;
            // with none it stays on the settings page at 0.
            if(cnttabs > 0)
            {
                viewPager.setCurrentItem(1);
            }
            else
            {
                viewPager.setCurrentItem(0);
            }
            //_endregion

            //обновляем меню при прокрутке страниц
            value_param_12 = "26";
            // Of the three callbacks on the listener passed to viewPager.a(...), only the
            // three-argument a(...) acts. It calls invalidateOptionsMenu, so onCreateOptionsMenu
            // runs again and re-reads the page id at the current item.
            viewPager.a(new ViewPager.f()
            {
                @Override
                public void a(int i) {

                }

                @Override
                public void a(int i, float v, int i1)
                {
                    invalidateOptionsMenu();
                }

                @Override
                public void b(int i) {

                }
            });

            value_param_12 = "40";

            //region Инициализация элементов окна
            tabLayout.setupWithViewPager(viewPager);
            //_endregion
        }
        catch (Exception e)
        {
            logger.logError(value_source_classname_03, value_param_12, e);
        }
    }

    void openDefaultPage()
    {
        String value_source_classname_04 = className + strings.getString(13);
        String value_param_00 = null;
        try
        {
            //region Инициализация служебных переменных
            value_param_00 = "1";
            // The stored value is passed to drawerController.openPage as read, with no check here.
            String page_name = logger.loadSetting("\u041c\u0430\u0448\u0438\u043d\u0430");

            value_param_00 = "2";
            drawerController.openPage(page_name);
        }
        catch(Exception e)
        {
            logger.logError(value_source_classname_04, value_param_00, e);
        }
    }
    //endregion

    //region КЛАССЫ ПРОГРАММЫ

    class TabPagerAdapter extends android.support.v4.a.r
    {
        /**
         * Three parallel lists: entry i of fragments, titles and ids all describe pager position
         * i, so they stay aligned only if every page is added through addFragment.
         */
        private final List<android.support.v4.a.i> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> ids = new ArrayList<>();

        public TabPagerAdapter(android.support.v4.a.n fm)
        {
            super(fm);
        }

        /**
         * Returns the page at position by list lookup; position must be below b().
         */
        @Override
        public android.support.v4.a.i a(int position)
        {
            return fragments.get(position);
        }

        /**
         * Despite its name, the third parameter holds the page id, not a title: -1 for settings
         * and the tab's title id otherwise.
         */
        public void addFragment(android.support.v4.a.i frgmnt, String alias, int title)
        {
            fragments.add(frgmnt);
            titles.add(alias);
            ids.add(title);
        }

        @Override
        public int b()
        {
            return fragments.size();
        }

        @Override
        public CharSequence c(int position)
        {
            return titles.get(position);
        }

        /**
         * Reads the id stored for position; ArrayList.get throws for a position outside the list.
         */
        public int getPageId(int position) {
            return ids.get(position);
        }
    }

    //endregion
}
