/*
 * Shows one card fragment inside R.id.fragment_win_container, chosen by an integer screen id read
 * from the launching Intent's extras under a key that helper.decodeEntry(270) supplies. onCreate
 * inflates the layout, creates the helper and logger, and then calls showFragment. showFragment
 * makes the toolbar the action bar and adds the fragment that matches the id. Each step records a
 * stage string, and any exception goes to logger.reportError with a location label and that stage
 * instead of being thrown. The theme is set by BaseThemedActivity's onCreate before the layout is
 * inflated.
 */
package ru.NorneNia.AutoStatic.App.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.cards.AddAttrFragment;
import ru.NorneNia.AutoStatic.App.cards.AddDayKmFragment;
import ru.NorneNia.AutoStatic.App.cards.AddNoteFragment;
import ru.NorneNia.AutoStatic.App.cards.AddSectionValueFragment;
import ru.NorneNia.AutoStatic.App.cards.AdditionFragment;
import ru.NorneNia.AutoStatic.App.cards.AutoCloseFragment;
import ru.NorneNia.AutoStatic.App.cards.CalendarFragment;
import ru.NorneNia.AutoStatic.App.cards.ColorPickerFragment;
import ru.NorneNia.AutoStatic.App.cards.DialogFragment202;
import ru.NorneNia.AutoStatic.App.cards.EditMotoFragment;
import ru.NorneNia.AutoStatic.App.cards.ErrorsFragment;
import ru.NorneNia.AutoStatic.App.cards.HistoryFilterFragment;
import ru.NorneNia.AutoStatic.App.cards.LinkQrFragment;
import ru.NorneNia.AutoStatic.App.cards.DialogFragment208;
import ru.NorneNia.AutoStatic.App.cards.NewVersionFragment;
import ru.NorneNia.AutoStatic.App.cards.PermissionFragment;
import ru.NorneNia.AutoStatic.App.cards.QuestionFragment;
import ru.NorneNia.AutoStatic.App.cards.SavedMotoFragment;
import ru.NorneNia.AutoStatic.App.cards.SelectFileFragment;
import ru.NorneNia.AutoStatic.App.cards.ManyValuesFragment;
import ru.NorneNia.AutoStatic.App.cards.DialogFragment229;
import ru.NorneNia.AutoStatic.R;

/**
 * Extends BaseThemedActivity rather than ThemedActivity, so the font scale is reapplied only when
 * the orientation differs from the one stored in the application object.
 */
public class ActivityDialogs extends BaseThemedActivity {

    /**
     * Local class name, cached so showFragment can prefix its error-location label; it is set in
     * onCreate before showFragment runs.
     */
    private String className;

    /**
     * Error reporter; every catch block in this class depends on it having been created in
     * onCreate.
     */
    private AutoStaticData logger;
    /**
     * Supplies the error-label suffix and the extras key through decodeEntry.
     */
    private AppSignatureHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fixed label for errors raised in onCreate itself; showFragment builds its own label.
        String nameSpace = this.getLocalClassName() + ".1";
        // Set before each step so that, when an exception is caught, the logged stage tells which
        // step was reached.
        String sStage = null;
        try {
            sStage = "1";
            // Runs BaseThemedActivity's onCreate, which sets the theme; this must come before
            // setContentView so the layout is inflated with that theme.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dialogs);
            sStage = "2";
            // helper and logger are created before showFragment because it uses both.
            helper = new AppSignatureHelper(this);
            logger = new AutoStaticData(this);
            className = this.getLocalClassName();
            sStage = "3";
            // Called last, once className, helper and logger are set.
            showFragment();

        } catch (Exception e) {
            // Failures are logged, not rethrown, so the activity stays open even if no fragment
            // was added.
            logger.reportError(nameSpace, sStage, e);
        }
    }

    /**
     * Sets up the toolbar and adds the fragment for the screen id from the Intent. It returns
     * early, adding nothing, when the container already holds a fragment.
     */
    private void showFragment(){

        // The label is className plus the string from helper.decodeEntry(269); ActivityImageView
        // and ActivityNoNavigation build their labels from the same entry.
        String nameSpace = className + helper.decodeEntry(269);
        String sStage = null;
        try {
            sStage = "1";
            Toolbar toolbar = findViewById(R.id.mail_toolbar);
            // Makes the layout's toolbar the action bar so that getSupportActionBar below returns
            // it.
            setSupportActionBar(toolbar);
            sStage = "2";
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                // Shows the up arrow in the toolbar.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            sStage = "3";
            Bundle extras = getIntent().getExtras();
            // Same extras key that ActivityNoNavigation uses to read its screen id.
            String key = helper.decodeEntry(270);
            // The default 0 matches no case below, so an Intent without extras leaves the
            // container empty.
            int iScreenId = 0;
            if (extras != null) {
                // Bundle.getInt returns 0 when the key is absent, which gives the same empty
                // result.
                iScreenId = extras.getInt(key);
            }

            sStage = "4";
            // Создание нового фрагмента и транзакции фрагментов
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment;
            sStage = "5";
            // Each case sets its own stage, from "6" for 202 up to "26" for 237, so a logged stage
            // identifies the screen being built. For example, a failure creating CalendarFragment
            // under id 228 is logged with stage "21". Ids without a case, such as 204, add
            // nothing.
            switch (iScreenId) {
                case 202:
                    sStage = "6";
                    // After a configuration change such as rotation, the FragmentManager restores
                    // the fragment added earlier into this container. Returning here keeps that
                    // instance instead of stacking a second one, and the same guard opens every
                    // case below.
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new DialogFragment202();
                    // commit only schedules the transaction; the fragment is attached afterwards,
                    // not inside this call.
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 203:
                    sStage = "7";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new NewVersionFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 205:
                    sStage = "8";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new LinkQrFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 208:
                    sStage = "9";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new DialogFragment208();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 210:
                    sStage = "10";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddSectionValueFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 211:
                    sStage = "11";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddAttrFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 214:
                    sStage = "12";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddDayKmFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 218:
                    sStage = "13";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new EditMotoFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 219:
                    sStage = "14";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new ErrorsFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 220:
                    sStage = "15";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AdditionFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 221:
                    sStage = "16";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new PermissionFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 224:
                    sStage = "17";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new ColorPickerFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 225:
                    sStage = "18";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new SavedMotoFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 226:
                    sStage = "19";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new SelectFileFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 227:
                    sStage = "20";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new QuestionFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 228:
                    sStage = "21";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new CalendarFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 229:
                    sStage = "22";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new DialogFragment229();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 230:
                    sStage = "23";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new HistoryFilterFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 231:
                    sStage = "24";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new ManyValuesFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 234:
                    sStage = "25";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AddNoteFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
                case 237:
                    sStage = "26";
                    if (fm.findFragmentById(R.id.fragment_win_container) != null) return;
                    fragment = new AutoCloseFragment();
                    fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
                    break;
            }
        } catch(Exception e) {
            // Catches failures from any stage, including fragment construction. A failure that
            // happens later, when the committed transaction runs, is not caught here.
            logger.reportError(nameSpace, sStage, e);
        }
    }

}
