/*
 * Opens one of twenty numbered dialog screens in the container R.id.fragment_win_container, picked
 * by an integer code in the launching intent's extras. onCreate sets the layout and creates the
 * AppHelper string source, the ErrorLogger and className. Only then does it call showFragment,
 * which reads the code and, through a fixed switch, creates the matching DialogNNNFragment unless
 * the container already holds something. Both methods keep a step label in a local string and pass
 * it to logger.logError when they catch an exception, so a logged failure shows how far setup got;
 * neither method rethrows.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.dialogs.Dialog202Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog203Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog205Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog208Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog210Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog211Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog214Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog218Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog219Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog220Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog221Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog224Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog225Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog226Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog227Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog228Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog229Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog230Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog231Fragment;
import ru.NorneNia.AutoStatic.dialogs.Dialog234Fragment;

/**
 * The screen it shows is decided by the single showFragment call at the end of onCreate.
 */
public class ActivityDialogs extends BaseEmptyActivity {

    //region ОБЪЯВЛЕНИЕ ПЕРЕМЕННЫХ
    private String className;
    /**
     * Looks up key and log-source strings by integer index; it is set in onCreate before
     * showFragment, whose first statements already read it.
     */
    private AppHelper strings;
    /**
     * Receives each caught exception together with a source name and a step label; it is set in
     * onCreate alongside strings.
     */
    private ErrorLogger logger;
    //endregion

    //region ИНИЦИАЛИЗАЦИЯ ФРАГМЕНТА
    private void showFragment() {
        // Step label, overwritten at the start of each region, so the catch logs the last step
        // begun: "1" and "2" for the toolbar, "3" for reading the code, "4" before the switch, and
        // "6" to "25" inside the matching case.
        String value_param_18 = "";
        // Built outside the try from className and AppHelper index 269; if this throws, the
        // exception reaches onCreate's catch and is logged there with step "3".
        String value_source_classname_16 = className + strings.getString(269);
        try {
            //region Настройка панели инструментов
            value_param_18 = "1";
            // The cast assumes the view with id mail_toolbar in the current layout is a Toolbar;
            // any other type throws ClassCastException, which is logged with step "1".
            a((Toolbar) findViewById(R.id.mail_toolbar));
            value_param_18 = "2";
            // c() may return null, so a(true) is called only on a non-null result.
            android.support.v7.app.a actionBar = c();
            if (actionBar != null)
                actionBar.a(true);
            //_endregion

            //region Получение кода окна
            value_param_18 = "3";
            Bundle extras = getIntent().getExtras();
            // The extras key comes from AppHelper index 270, the same index ActivityHandbook
            // stores in extrasKey.
            String s_0_1 = strings.getString(270);
            // win_code stays 0 when the intent has no extras, and Bundle.getInt also gives 0 when
            // the key is absent; 0 matches no case, so the container is left empty.
            int win_code = 0;
            if (extras != null)
                win_code = extras.getInt(s_0_1);
            //_endregion

            //region Создание фрагмента
            value_param_18 = "4";
            // Declared outside the switch but used only inside the matching case; an unmatched
            // code leaves it null and adds nothing.
            android.support.v4.a.i fragment = null;
            android.support.v4.a.n supFrgMan = getSupportFragmentManager();
            // Every case has the same shape and differs only in its step label and the class it
            // creates. For example, win_code 218 sets the label to "13" and, when the container
            // check finds nothing, creates a Dialog218Fragment. Codes outside the twenty listed
            // match nothing, because there is no default branch.
            switch (win_code)
            {
                case 202:
                {
                    value_param_18 = "6";
                    // The result of supFrgMan.a(...) for the container id is checked first. A
                    // non-null result ends the case, so whatever is already in the container is
                    // kept and no second dialog is added on top of it.
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    // Only on a null result is the new dialog created and passed with the
                    // container id into the supFrgMan.a().a(...).c() chain; the same two steps
                    // repeat in every later case.
                    fragment = new Dialog202Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 203:
                {
                    value_param_18 = "7";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog203Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 205:
                {
                    value_param_18 = "8";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog205Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 208:
                {
                    value_param_18 = "9";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog208Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 210:
                {
                    value_param_18 = "10";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog210Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 211:
                {
                    value_param_18 = "11";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog211Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 214:
                {
                    value_param_18 = "12";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog214Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 218:
                {
                    value_param_18 = "13";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog218Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 219:
                {
                    value_param_18 = "14";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog219Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 220:
                {
                    value_param_18 = "15";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog220Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 221:
                {
                    value_param_18 = "16";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog221Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 224:
                {
                    value_param_18 = "17";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog224Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 225:
                {
                    value_param_18 = "18";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog225Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 226:
                {
                    value_param_18 = "19";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog226Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 227:
                {
                    value_param_18 = "20";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog227Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 228:
                {
                    value_param_18 = "21";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog228Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 229:
                {
                    value_param_18 = "22";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog229Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 230:
                {
                    value_param_18 = "23";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog230Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 231:
                {
                    value_param_18 = "24";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog231Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
                case 234:
                {
                    value_param_18 = "25";
                    fragment = supFrgMan.a(R.id.fragment_win_container);
                    if (fragment != null) break;
                    fragment = new Dialog234Fragment();
                    (supFrgMan.a().a(R.id.fragment_win_container, fragment)).c();
                    break;
                }
            }
            //_endregion
        }
        catch (Exception e) {
            // The label pins the failing step, for example "13" when the exception comes from the
            // Dialog218Fragment case. The exception ends here, so onCreate carries on as if
            // showFragment had returned normally.
            logger.logError(value_source_classname_16, value_param_18, e);
        }
    }
    //endregion

    //region СОБЫТИЯ КЛАССА
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String value_param_09 = "";
        // Built from getLocalClassName plus ".1" rather than through AppHelper, because strings is
        // not created until step "2".
        String value_source_classname_07 = getLocalClassName() + ".1";
        String value_param_08 = "";
        try {
            //region инициализация параметров
            value_param_08 = "1";
            // super.onCreate and setContentView come first because showFragment looks up
            // mail_toolbar and the container id, which need the activity_dialogs layout in place.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_dialogs);
            //_endregion

            //region Инициализация служебных переменных
            value_param_08 = "2";
            // strings, logger and className must all be set before showFragment, which reads each
            // of them in its first statements and in its catch.
            strings = new AppHelper(this);
            logger = new ErrorLogger(this);
            className = getLocalClassName();
            //_endregion

            //region Инициализация фрагмента
            value_param_08 = "3";

            showFragment();
            //_endregion
        }
        catch (Exception e) {
            // Step "1", "2" or "3" tells whether layout setup, helper creation or showFragment
            // raised the exception; exceptions caught inside showFragment never reach this point.
            logger.logError(value_source_classname_07, value_param_08, e);
        }
    }
    //endregion
}
