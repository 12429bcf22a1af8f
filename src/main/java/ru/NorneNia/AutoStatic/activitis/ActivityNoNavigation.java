/*
 * Hosts a single fragment chosen by an integer screen code from the launching Intent, with a
 * toolbar but no navigation drawer. onCreate sets the activity_no_navigation layout and creates
 * the AppHelper, ErrorLogger and tag. setupScreen then runs in three guarded stages: toolbar
 * setup, reading the screen code and list type from the extras, and a switch that titles the
 * action bar and adds the matching fragment to fragment_win_container. The fragment is added only
 * when the container is empty, so a fragment already in the container after recreation is kept
 * rather than joined by a second one. The home menu item is routed to onBackPressed.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.os.Bundle;
import android.support.v4.a.n;
import android.support.v4.a.u;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.fragments.AboutFragment;
import ru.NorneNia.AutoStatic.fragments.AddAutoFragment;
import ru.NorneNia.AutoStatic.fragments.AddCategoryFragment;
import ru.NorneNia.AutoStatic.fragments.AddEventFragment;
import ru.NorneNia.AutoStatic.fragments.AddFuelFragment;
import ru.NorneNia.AutoStatic.fragments.AddOperationFragment;
import ru.NorneNia.AutoStatic.fragments.AdditionFragment;
import ru.NorneNia.AutoStatic.fragments.BackupFragment;
import ru.NorneNia.AutoStatic.fragments.ExportFragment;
import ru.NorneNia.AutoStatic.fragments.HelpFragment;
import ru.NorneNia.AutoStatic.fragments.HistoryFragment;
import ru.NorneNia.AutoStatic.fragments.ImageFragment;
import ru.NorneNia.AutoStatic.fragments.ImportFragment;
import ru.NorneNia.AutoStatic.fragments.SendMessageFragment;
import ru.NorneNia.AutoStatic.fragments.StatisticFragment;
import ru.NorneNia.AutoStatic.fragments.ThanksFragment;

public class ActivityNoNavigation extends BaseActivity {
    /**
     * helper, logger and tag are set in onCreate before setupScreen reads them.
     */
    private AppHelper helper;
    private ErrorLogger logger;
    private String tag;
    /**
     * Screen code read from the extras. It stays 0, which matches no case, when there are no
     * extras.
     */
    private int screenType = 0;

    /**
     * Each of its three try blocks returns on failure. A toolbar error therefore skips reading the
     * extras and adding a fragment.
     */
    private void setupScreen() {
        String ex = "";
        String po = tag + helper.getString(269);
        // Declared outside the try so the switch can set titles. It may remain null, and every
        // title call below checks it first.
        android.support.v7.app.a mActionBar = null;
        try {
            ex = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);
            a(toolbar);
            // back button in action bar
            ex = "2";
            mActionBar = c();
            if (mActionBar != null) {
                mActionBar.a(true);
            }
        } catch (Exception e) {
            logger.logError(po, ex, e);
            return;
        }
        // List type, read only by case 213. It is 0 when absent.
        int types = 0;
        try {
            ex = "3";
            Bundle extras = getIntent().getExtras();
            // Both extra keys are fetched from AppHelper. Bundle.getInt returns 0 for a key that
            // is not present.
            String carId = helper.getString(270);
            String listType = helper.getString(9);
            // Without extras both values stay 0, so the switch falls to default and no fragment is
            // added.
            if (extras != null) {
                screenType = extras.getInt(carId);
                types = extras.getInt(listType);
            }
        } catch (Exception e) {
            logger.logError(po, ex, e);
            return;
        }
        try {
            ex = "4";
            n fragmentManager = getSupportFragmentManager();
            ex = "5";
            u fragmentTransaction;
            // Each case sets the action bar title, then creates its fragment only if
            // fragment_win_container holds none; otherwise it returns without committing. For
            // example, code 216 with an empty container shows backup_title and adds a
            // BackupFragment.
            switch (screenType) {
                case 206:
                    ex = "8";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.add_fuel_title));
                    ex = "8.1";
                    // The container lookup returns null only when no fragment is attached there
                    // yet.
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AddFuelFragment addFuel = new AddFuelFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, addFuel);
                    } else return;
                    break;
                case 207:
                    ex = "8";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.add_oper_title));
                    ex = "8.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AddOperationFragment addFuel = new AddOperationFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, addFuel);
                    } else return;
                    break;
                case 201:
                    ex = "7";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.menu_nav_item_about));
                    ex = "7.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AboutFragment aboutFragment = new AboutFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, aboutFragment);
                    } else return;
                    break;
                case 204:
                    ex = "7";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.StrSendMes));
                    ex = "7.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        SendMessageFragment sendMessageFragment = new SendMessageFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, sendMessageFragment);
                    } else return;
                    break;
                case 209:
                    ex = "9";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.thanks_title));
                    ex = "9.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        ThanksFragment thanksFragment = new ThanksFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, thanksFragment);
                    } else return;
                    break;
                case 212:
                    ex = "10";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.add_auto_title));
                    ex = "10.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AddAutoFragment asd = new AddAutoFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, asd);
                    } else return;
                    break;
                case 213:
                    ex = "11";
                    // Case 213 picks its title from the list type. Value 2 selects
                    // add_oper_zapch_null, and any other value, including a missing extra read as
                    // 0, selects add_categ_title.
                    if (mActionBar != null) {
                        if (types == 2)
                            mActionBar.a(getResources().getString(R.string.add_oper_zapch_null));
                        else
                            mActionBar.a(getResources().getString(R.string.add_categ_title));
                    }
                    ex = "11.1";
                    // The same AddCategoryFragment is added whichever title was chosen above.
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AddCategoryFragment addCategoryFragment = new AddCategoryFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, addCategoryFragment);
                    } else return;
                    break;
                case 215:
                    ex = "12";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.import_title));
                    ex = "12.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        ImportFragment importFragment = new ImportFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, importFragment);
                    } else return;
                    break;
                case 216:
                    ex = "13";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.backup_title));
                    ex = "13.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        BackupFragment backupFragment = new BackupFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, backupFragment);
                    } else return;
                    break;
                case 217:
                    ex = "14";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.export_title));
                    ex = "14.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        ExportFragment exportFragment = new ExportFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, exportFragment);
                    } else return;
                    break;
                case 222:
                    ex = "15";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.addition_title));
                    ex = "15.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AdditionFragment additionFragment = new AdditionFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, additionFragment);
                    } else return;
                    break;
                case 223:
                    ex = "16";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.add_event_title));
                    ex = "16.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        AddEventFragment aevf = new AddEventFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, aevf);
                    } else return;
                    break;
                case 232:
                    ex = "17";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.help_title));
                    ex = "17.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        HelpFragment helpFragment = new HelpFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, helpFragment);
                    } else return;
                    break;
                case 233:
                    ex = "18";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.statistic_title));
                    ex = "18.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        StatisticFragment statisticFragment = new StatisticFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, statisticFragment);
                    } else return;
                    break;
                case 235:
                    ex = "19";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.image_title));
                    ex = "19.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        ImageFragment imageFragment = new ImageFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, imageFragment);
                    } else return;
                    break;
                case 200:
                    ex = "6";
                    if (mActionBar != null)
                        mActionBar.a(getResources().getString(R.string.StrHistZagl));
                    ex = "6.1";
                    if (fragmentManager.a(R.id.fragment_win_container) == null) {
                        HistoryFragment addFuel = new HistoryFragment();
                        fragmentTransaction = fragmentManager.a()
                                .a(R.id.fragment_win_container, addFuel);
                    } else return;
                    break;
                // Any code not listed, including 0, returns before commit and leaves the container
                // empty.
                default:
                    return;
            }
            // Reached only after a case that assigned fragmentTransaction, because every other
            // path returns first. The commit is done here once for all cases.
            fragmentTransaction.c();
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String ex = "";
        // po labels errors, and ko records how far onCreate got.
        String po = getLocalClassName() + ".1";
        String ko = "1";
        try {
            super.onCreate(savedInstanceState);
            // The layout must be set before setupScreen, because the toolbar and fragment
            // container are looked up in it.
            setContentView(R.layout.activity_no_navigation);
            ko = "2";
            // Created before setupScreen, whose labels and error handling depend on helper, logger
            // and tag.
            helper = new AppHelper(this);
            logger = new ErrorLogger(this);
            tag = getLocalClassName();
            ko = "3";
            setupScreen();
        } catch (Exception e) {
            logger.logError(po, ko, e);
        }
    }

    /**
     * Routes android.R.id.home to onBackPressed and hands every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String ex = "";
        String po = tag + helper.getString(7);
        try {
            ex = "1";
            switch (item.getItemId()) {
                // respond to menu item selection
                case android.R.id.home:
                    ex = "3";
                    this.onBackPressed();
                    break;
                default:
                    ex = "2";
                    // Returns the superclass result directly for items this activity does not
                    // handle.
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            logger.logError(po, ex, e);
        }
        // Reached after handling home or after a logged error, and still returns the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }
}
