/*
 * Hosts one fragment in R.id.fragment_win_container, chosen by a screen id in the Intent extras,
 * and gives the toolbar a matching title. onCreate builds the layout, helper and logger, then
 * calls showFragment. showFragment makes the toolbar the action bar with an up arrow, reads the
 * screen id and a type id, sets the title and adds the fragment. onOptionsItemSelected routes the
 * up arrow to onBackPressed. Every step records a stage string, and exceptions go to
 * logger.reportError instead of propagating.
 */
package ru.NorneNia.AutoStatic.App.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.history.AddCategoryFragment;
import ru.NorneNia.AutoStatic.App.history.AddEventFragment;
import ru.NorneNia.AutoStatic.App.history.AddFuelFragment;
import ru.NorneNia.AutoStatic.App.history.AddOperFragment;
import ru.NorneNia.AutoStatic.App.history.OperHistoryFragment;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment7;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentThanks;
import ru.NorneNia.AutoStatic.R;

/**
 * Extends ThemedActivity, whose onCreate sets the theme and applies the font scale before this
 * layout is inflated.
 */
public class ActivityNoNavigation extends ThemedActivity {

    private String className;

    private AutoStaticData logger;
    private AppSignatureHelper helper;

    /**
     * Screen id from the extras; it stays 0 when there are none, and 0 matches no case.
     */
    private int screenId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String nameSpace = this.getLocalClassName() + ".1";
        String sStage = null;
        try {
            sStage = "1";
            // The theme must be set in ThemedActivity's onCreate before setContentView inflates
            // the layout.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_no_navigation);
            sStage = "2";
            helper = new AppSignatureHelper(this);
            logger = new AutoStaticData(this);
            className = this.getLocalClassName();
            sStage = "3";
            // Runs only after helper, logger and className are set, since it uses all three.
            showFragment();

        } catch (Exception e) {
            logger.reportError(nameSpace, sStage, e);
        }
    }


    private void showFragment(){

        // The error label shares the decodeEntry(269) suffix with the other activities, so only
        // the class name tells them apart.
        String nameSpace = className + helper.decodeEntry(269);
        String sStage = "8";
        try {
            sStage = "1";
            Toolbar toolbar = findViewById(R.id.mail_toolbar);
            setSupportActionBar(toolbar);
            sStage = "2";
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            sStage = "3";
            Bundle extras = getIntent().getExtras();
            String key = helper.decodeEntry(270);
            // Second key; the type id it reads only affects the title for screen 213.
            String key2 = helper.decodeEntry(9);
            int iTypeId = 0;
            if (extras != null) {
                // getInt gives 0 for a missing key, so either value can be 0 even when extras
                // exist.
                screenId = extras.getInt(key);
                iTypeId = extras.getInt(key2);
            }

            sStage = "4";
            // Создание нового фрагмента и транзакции фрагментов
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment;
            sStage = "5";
            // Stages come in pairs: "n" before the title is set and "n.1" before the fragment is
            // added, so a logged stage shows which of the two steps failed.
            switch (screenId) {
                case 200:
                    sStage = "6";
                    // The title is set before the guard below so that, when the activity is
                    // recreated and the guard returns, the new action bar still gets its title.
                    if(actionBar != null)actionBar.setTitle(getString(R.string.StrHistZagl));
                    sStage = "6.1";
                    // A fragment restored into the container after recreation means the
                    // transaction must not be repeated, or two copies would overlap.
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new OperHistoryFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 206:
                    sStage = "8";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.add_fuel_title));
                    sStage = "8.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddFuelFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 207:
                    sStage = "8";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.add_oper_title));
                    sStage = "8.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddOperFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 209:
                    sStage = "9";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.thanks_title));
                    sStage = "9.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new FragmentThanks();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 213:
                    sStage = "11";
                    // Type id 2 selects add_oper_zapch_null as the title; any other value,
                    // including the default 0, selects add_categ_title.
                    if(actionBar != null)actionBar.setTitle(getString(iTypeId == 2 ? R.string.add_oper_zapch_null : R.string.add_categ_title));
                    sStage = "11.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddCategoryFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 223:
                    sStage = "16";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.add_event_title));
                    sStage = "16.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddEventFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 239:
                    sStage = "7";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.settings_tab));
                    sStage = "7.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new HistoryFragment7();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 212:
                    sStage = "10";
                    if(actionBar != null)actionBar.setTitle(getString(R.string.add_auto_title));
                    sStage = "10.1";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    // AddAutoFragment is named by its full package path because it is not
                    // imported.
                    fragment = new ru.NorneNia.AutoStatic.App.history.AddAutoFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
            }
        } catch(Exception e) {
            logger.reportError(nameSpace, sStage, e);
        }
    }


    /**
     * Handles the toolbar up arrow enabled in showFragment by treating it as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String nameSpace = className + helper.decodeEntry(7);
        String sStage = null;
        try {
            sStage = "1";
            int id = item.getItemId();
            sStage = "2";
            if (id == android.R.id.home) {
                sStage = "3";
                // onBackPressed runs first; the item is then still passed to the superclass.
                onBackPressed();
            }
        } catch(Exception e) {
            // Errors are logged, and the call below is still reached.
            logger.reportError(nameSpace, sStage, e);
        }

        // The superclass result decides whether the event counts as handled, for the home item as
        // well.
        return super.onOptionsItemSelected(item);
    }
}
