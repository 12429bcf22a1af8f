/*
 * Main screen: a toolbar, a navigation drawer and a NavController that switches the page
 * fragments. onCreate inflates the layout and creates the string decoder and the settings helper.
 * setupUi then wires up navigation and runs the start-up work: moving images, the companion-app
 * request, the version check, rescheduling, the settings service, permissions and the timer.
 * Drawer taps go through handleNavigationItem, which handles some items itself and passes the rest
 * to NavigationUI. The companion's reply comes back in onActivityResult, where it decides the
 * addition flag and whether the cloud account settings are cleared, and onResume and refreshData
 * redraw the car name in the drawer header.
 */
package ru.NorneNia.AutoStatic.App.activities;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MotoTimer;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;
import ru.NorneNia.AutoStatic.R;

public class ActivityApp extends ThemedActivity
{
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView autoNameText;
    private AppBarConfiguration appBarConfig;

    /**
     * Settings store and error reporter, created in onCreate; every catch block uses it, so a
     * failure before it exists cannot be reported through it.
     */
    private AutoStaticData appUtils;
    /**
     * Local class name; each method prepends it to a decoded entry to build the tag that
     * reportError receives.
     */
    private String logPrefix;
    private NavController navController;
    /**
     * Decoded in setupUi and used as the extra key that carries the dialog code to
     * ActivityDialogs; the handlers that read it run only after setupUi has set it.
     */
    private String extraKey;
    private StringDecoder strings;
    /**
     * Replaced by a new token each time requestFullAppSync builds a request; onActivityResult
     * accepts a reply only if the reply echoes this same value.
     */
    private String accountId = "";
    /**
     * Created in setupUi just before requestFullAppSync, which calls saveAdditionFlag on it right
     * away; onActivityResult later sets that flag to 0 or 1.
     */
    private AdditionLimits cloudSettings;
    /**
     * Encrypts and hashes the outgoing request, then verifies and decrypts the reply in
     * onActivityResult.
     */
    private CryptoHelper cloudCrypto;

    /* Обрабатывает нажатие на пункты навигации. */
    private boolean handleNavigationItem(MenuItem item)
    {
        // Holds the last step reached, so that reportError can show where the failure happened.
        String subPoint = null;
        String fun = logPrefix + strings.decodeEntry(3);
        boolean handled;

        try
        {
            subPoint = "1";
            subPoint = "1.1";
            String indexKey = strings.decodeEntry(8);
            String paramKey = strings.decodeEntry(9);
            int showDialog = 0;

            // Items that this method handles itself return false, so the drawer does not mark them
            // as selected; only the default branch's result comes from NavigationUI.
            switch (item.getItemId())
            {
                case R.id.menu_nav_start_moto:
                    subPoint = "5";
                    // A timer is built with this activity and the settings helper, then set to
                    // mode 3 and started; setupUi starts its own timer in mode 1.
                    MotoTimer mTimer = new MotoTimer(this, appUtils);
                    mTimer.setMode(3);
                    subPoint = "5.1";
                    mTimer.startMotoTimer();
                    handled = false;
                    break;

                case R.id.menu_nav_link_qr:
                    subPoint = "4";
                    // Only sets the dialog code here; the dialog is launched after the switch, at
                    // step 30.
                    showDialog = 205;
                    handled = false;
                    break;

                case R.id.menu_nav_link:
                    subPoint = "3";
                    // Shares the app URL as plain text through a system chooser with a localized
                    // title.
                    Intent intentLink = new Intent();
                    subPoint = "3.1";
                    intentLink.setAction(Intent.ACTION_SEND);
                    intentLink.putExtra(Intent.EXTRA_TEXT, getString(R.string.AppUrl));
                    intentLink.setType("text/plain");
                    subPoint = "3.2";
                    startActivity(Intent.createChooser(intentLink, getString(R.string.LinkTo_title)));
                    handled = false;
                    break;

                case R.id.menu_nav_evaluation:
                    subPoint = "2";
                    // If no activity can open this URI, startActivity throws, and the catch below
                    // still passes the item to NavigationUI.
                    Uri uri = Uri.parse(getString(R.string.app_link));
                    Intent intentEval = new Intent(Intent.ACTION_VIEW, uri);
                    subPoint = "2.1";
                    startActivity(intentEval);
                    handled = false;
                    break;

                case R.id.menu_nav_change_auto:
                    subPoint = "6";
                    String textKey;
                    SQLiteDatabase db;
                    Intent intentAuto;

                    subPoint = "6.1";
                    db = AutoStaticApp.getInstance().getDatabase();
                    subPoint = "6.2";
                    String currentCarNom = String.valueOf(appUtils.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430"));
                    subPoint = "6.3";
                    // Selects every car except the current one. Example: with cars 1 and 2 and car
                    // 1 current, one row (car 2) comes back and the app switches to it directly;
                    // with three cars, two rows come back and the selection dialog opens instead.
                    Cursor cursor = db.query("StaticAuto", new String[] {"nom", "name"}, "nom != ?", new String[] {currentCarNom}, null, null, null);

                    subPoint = "6.4";
                    if (cursor.getCount() == 1)
                    {
                        cursor.moveToFirst();
                        subPoint = "6.5";
                        int carNom = cursor.getInt(0);
                        String autoName = cursor.getString(1);
                        subPoint = "6.6";
                        String strInfoNewAuto = appUtils.getContext().getResources().getString(R.string.dialog_info_new_auto);
                        strInfoNewAuto = String.format(strInfoNewAuto, autoName);
                        subPoint = "6.7";
                        textKey = strings.decodeEntry(283);
                        subPoint = "6.8";

                        // Parsing throws if the stored setting is not numeric, which sends control
                        // to the catch. When the number differs, a timer bound to the old car is
                        // told about the new one before the setting changes.
                        if (Integer.parseInt(currentCarNom) != carNom)
                        {
                            MotoTimer mt = new MotoTimer(this, appUtils);
                            mt.setCarNom(Integer.parseInt(currentCarNom));
                            mt.notifyCarChanged(carNom);
                        }

                        subPoint = "6.9";
                        // Saves the new car's number under the same settings key that was read
                        // above.
                        appUtils.saveSettingNom("\u041c\u0430\u0448\u0438\u043d\u0430", carNom);
                        subPoint = "6.10";
                        // The confirmation dialog gets code 237 and the formatted text that names
                        // the new car.
                        intentAuto = new Intent(this, ActivityDialogs.class);
                        intentAuto.putExtra(extraKey, 237);
                        intentAuto.putExtra(textKey, strInfoNewAuto);
                        subPoint = "6.11";
                    }
                    else
                    {
                        subPoint = "6.12";
                        // Used for zero rows or for two or more rows: opens dialog 208 with
                        // parameter 20007 and index -1.
                        intentAuto = new Intent(this, ActivityDialogs.class);
                        intentAuto.putExtra(extraKey, 208);
                        intentAuto.putExtra(paramKey, 20007);
                        intentAuto.putExtra(indexKey, -1);
                        subPoint = "6.13";
                    }

                    // The cursor is closed only after the dialog has been launched.
                    startActivity(intentAuto);
                    cursor.close();
                    handled = false;
                    break;

                default:
                    showDialog = 0;
                    // Every other item is plain fragment navigation handled by NavigationUI.
                    handled = NavigationUI.onNavDestinationSelected(item, navController);
                    break;
            }

            /* Показываем диалог */
            subPoint = "30";
            // Only the QR branch sets a positive code here.
            if (showDialog > 0)
            {
                Intent intentDialog = new Intent(this, ActivityDialogs.class);
                intentDialog.putExtra(extraKey, showDialog);
                subPoint = "30.1";
                startActivity(intentDialog);
            }
        }
        catch (Exception ex)
        {
            // On any failure the item is still handed to NavigationUI so that navigation can go
            // ahead, and then the step reached is reported.
            handled = NavigationUI.onNavDestinationSelected(item, navController);
            appUtils.reportError(fun, subPoint, ex);
        }

        return handled;
    }

    /* Проверяет версию приложения. Если версия обновлена, то показывает диалоговое окно. */
    private void checkAppVersion()
    {
        String subPoint = "";
        String fun = logPrefix + strings.decodeEntry(3);

        try
        {
            subPoint = "1";
            String prefsName = strings.decodeEntry(4);
            String versionKey = strings.decodeEntry(5);
            strings.decodeEntry(6);
            PackageManager pm = this.getPackageManager();
            // Stays null if the package lookup fails, and then the whole check below is skipped.
            PackageInfo packageInfo = null;

            try
            {
                packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                /* nothing to do */
            }

            subPoint = "2";
            SharedPreferences prnVers = getSharedPreferences(prefsName, MODE_PRIVATE);
            // The default is empty, so on the first run the stored value always differs from the
            // running version name.
            String strNewVer = prnVers.getString(versionKey, "");
            subPoint = "3";

            if ((packageInfo != null) && !packageInfo.versionName.equals(strNewVer))
            {
                // When the version names match this literal, no dialog is shown and nothing is
                // stored, so the same comparison is made again on every start.
                if (!packageInfo.versionName.equals("2.16.1")) /* Если версия не 2.16.1, то показываем */
                {
                    subPoint = "3.1";
                    Intent intentDialog = new Intent(ActivityApp.this, ActivityDialogs.class);
                    intentDialog.putExtra(extraKey, 203);
                    startActivity(intentDialog);
                    subPoint = "3.2";
                    // The version is stored only after the dialog has been launched. Example:
                    // stored "2.15", running "2.17" shows dialog 203 and stores "2.17", and the
                    // next start shows nothing.
                    SharedPreferences.Editor editor = prnVers.edit();
                    editor.putString(versionKey, packageInfo.versionName);
                    editor.apply();
                }
            }
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    /* Обращается к полной версии приложения, если она установлена. */
    private void requestFullAppSync()
    {
        String subPoint = "";
        String fun = logPrefix + strings.decodeEntry(14);

        try
        {
            boolean fullAppNotFound = true;

            subPoint = "1";
            // The flag is reset to 0 before the search and stays 0 unless onActivityResult later
            // accepts a valid reply.
            cloudSettings.saveAdditionFlag(0);
            PackageManager pm = getPackageManager();
            subPoint = "2";
            // Scans the installed packages for an exact name match; the first match sends one
            // request and leaves the loop.
            List<ApplicationInfo> appsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            subPoint = "3";
            for (ApplicationInfo pubApp : appsList)
            {
                subPoint = "4";

                if (!"ru.NorneNia.AutoStaticFull".equals(pubApp.packageName))
                    continue;

                fullAppNotFound = false;
                subPoint = "5";
                // A new token for each request, kept in the field so the reply can be matched
                // against it.
                accountId = cloudCrypto.generateToken();
                subPoint = "5.1";
                SharedPreferences theme = getSharedPreferences("AutoStaticTheme", MODE_PRIVATE);
                subPoint = "5.2";
                int currentTheme = theme.getInt("currentTheme", 0);
                subPoint = "6";
                // The request carries code 5008, the account token and the current theme index (0
                // if none is saved); onActivityResult expects the same code back.
                JSONObject request = new JSONObject();
                request.put("v0", 5008);
                request.put("v1", accountId);
                request.put("v8", currentTheme);
                subPoint = "7";
                // The encrypted request and its hash travel as extras v1 and v2, the same keys
                // onActivityResult reads from the reply.
                String token = cloudCrypto.encrypt(request.toString());
                subPoint = "8";
                String token_sign = cloudCrypto.hash(token);
                subPoint = "9";
                Intent full = new Intent();
                // An explicit component in the companion package. If it cannot be started,
                // startActivityForResult throws, the error is reported and the flag stays 0.
                full.setComponent(new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.ok"));
                subPoint = "10";
                full.putExtra("v1", token);
                full.putExtra("v2", token_sign);
                subPoint = "11";
                // Request code 10000 is the only code that onActivityResult examines.
                startActivityForResult(full, 10000);
                break;
            }

            subPoint = "12";
            // If the companion package is missing, both cloud accounts are disabled and their
            // stored account and token values are cleared, the same four writes as for a rejected
            // reply.
            if (fullAppNotFound)
            {
                /* Очищаем аккаунты, если приложение удалено */
                subPoint = "12.1";
                appUtils.saveSetting("account_oblaco", "");
                appUtils.saveSettingNumber("enabled_oblaco", 0);
                /* CloudY */
                subPoint = "12.2";
                appUtils.saveSetting("yatok", "");
                appUtils.saveSettingNumber("cloud_yandex", 0);
            }
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    /* Настройка основной страницы. */
    private void setupUi()
    {
        String subPoint = null;
        String fun = logPrefix + strings.decodeEntry(269);

        try
        {
            subPoint = "1";
            Toolbar toolbar = findViewById(R.id.app_toolbar);
            setSupportActionBar(toolbar);

            subPoint = "2";
            drawerLayout = (DrawerLayout) findViewById(R.id.app_drawer_layout);
            navigationView = (NavigationView) findViewById(R.id.app_navigation_view);

            View headerView = navigationView.getHeaderView(0);
            subPoint = "2.1";
            autoNameText = (TextView) headerView.findViewById(R.id.text_auto_name);

            subPoint = "2.2";
            // Set here, before any handler that puts the dialog code into an intent can run.
            extraKey = strings.decodeEntry(270);

            subPoint = "3";
            navigationView.setCheckedItem(R.id.menu_nav_main);

            subPoint = "4";
            // These destinations are top level: they show the drawer icon instead of an Up arrow.
            AppBarConfiguration.Builder appBarBuilder = new AppBarConfiguration.Builder(R.id.menu_nav_thank, R.id.menu_nav_addition,
                    R.id.menu_nav_main, R.id.menu_nav_handbook, R.id.menu_nav_auto, R.id.menu_nav_setting, R.id.menu_nav_image_edit,
                    R.id.menu_nav_export, R.id.menu_nav_import, R.id.menu_nav_cloud, R.id.menu_nav_backup, R.id.menu_nav_help,
                    R.id.menu_nav_message, R.id.menu_nav_statistic, R.id.menu_nav_about);

            // Linking the drawer lets navigateUp open it from a top-level destination.
            appBarBuilder.setDrawerLayout(drawerLayout);
            appBarConfig = appBarBuilder.build();

            subPoint = "5";
            // Needs the host fragment that setContentView in onCreate has already inflated.
            navController = Navigation.findNavController(this, R.id.app_navigation_host_fragment);
            subPoint = "6";
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);
            subPoint = "7";
            NavigationUI.setupWithNavController(navigationView, navController);
            subPoint = "8";
            // Replaces the listener installed by setupWithNavController just above, so every
            // drawer tap goes through handleNavigationItem and the drawer closes. Moving this
            // before that call would let the default listener override it.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override public boolean onNavigationItemSelected(MenuItem item) {
                    boolean result = handleNavigationItem(item);
                    drawerLayout.closeDrawer(navigationView);
                    return result;
                }
            });

            // A separate try block, so a failure while moving images is reported but the rest of
            // the setup still runs.
            try
            {
                subPoint = "8.1";
                ImageStore imageStore = new ImageStore(this);
                subPoint = "8.2";
                imageStore.moveImagesToReserve();
            }
            catch (Exception ex)
            {
                appUtils.reportError(fun, subPoint, ex);
            }

            subPoint = "9.1";
            // Both helpers must exist before requestFullAppSync, which uses them at once.
            cloudSettings = new AdditionLimits(this, appUtils);
            subPoint = "9.2";
            cloudCrypto = new CryptoHelper(this);
            subPoint = "10";
            requestFullAppSync();
            subPoint = "11";
            checkAppVersion();
            subPoint = "12";
            appUtils.rescheduleAll();

            subPoint = "13";
            SyncScheduler syncScheduler = new SyncScheduler(this);
            subPoint = "14";
            // Starts the settings service with argument 1.
            syncScheduler.startSettingsService(1);

            /* Создаём папку для резервных копий */
            subPoint = "15";
            // Builds the backup folder path from the external storage root and a localized folder
            // name; mkdirs returns false when the folder already exists, and that result is not
            // used.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.StrReserve_folder);
            File fileReserve = new File(path);
            subPoint = "16";
            fileReserve.mkdirs(); /* Создаём папку. */

            /* Проверяем разрешения. */
            subPoint = "17";
            // Permissions are requested only when AppUtils.isMarshmallowOrLater reports true.
            if (AppUtils.isMarshmallowOrLater())
            {
                subPoint = "18";
                String[] pers = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WRITE_EXTERNAL_STORAGE"};
                appUtils.checkPermissions(pers, false);
                /* Оптимизация батареи. */
                subPoint = "19";
                int check = appUtils.getSettingNumber("check_batter");

                subPoint = "20";
                // The battery optimization exemption is requested only while the stored
                // check_batter value is 0.
                if (check == 0)
                {
                    String[] perBatt = {"android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"};
                    subPoint = "21";
                    appUtils.checkPermissions(perBatt, false);
                }
            }

            subPoint = "22";
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            subPoint = "23";
            // This timer gets the shared database and runs in mode 1 when the screen opens.
            MotoTimer mt = new MotoTimer(this, appUtils, db);
            mt.setMode(1);
            mt.startMotoTimer();
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    /* Показывает имя текущего автомобиля в шапке меню. */
    private void updateAutoName()
    {
        String subPoint = null;
        String fun = logPrefix + strings.decodeEntry(13);

        try
        {
            subPoint = "1";
            // Reads the text form of the current car setting.
            String nameAuto = appUtils.getSettingText("\u041c\u0430\u0448\u0438\u043d\u0430");
            subPoint = "2";

            // The label is null if setupUi failed before finding the header view.
            if (autoNameText != null)
                autoNameText.setText(nameAuto);
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Opens the drawer on a top-level destination or otherwise goes back one step, and falls
        // back to the default handling if the NavController handles neither.
        return NavigationUI.navigateUp(navController, appBarConfig) || super.onSupportNavigateUp();
    }

    public void selectMainMenu()
    {
        // FragmentMain calls this while setContentView still inflates the NavHost, before setupUi
        // has found the view; setupUi checks the main item itself then.
        if (navigationView != null)
            navigationView.setCheckedItem(R.id.menu_nav_main);
    }

    /**
     * Settings are reloaded first, so the header shows the fresh car name.
     */
    public void refreshData()
    {
        appUtils.reloadSettings();
        updateAutoName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String subPoint = "";
        String fun = logPrefix + strings.decodeEntry(22);

        try
        {
            subPoint = "1";
            super.onActivityResult(requestCode, resultCode, data);
            subPoint = "2";
            // Defaults to true: any reply that does not confirm the account id causes the cloud
            // settings to be cleared below.
            boolean needReload = true;

            String textKey = strings.decodeEntry(283);
            String paramKey = strings.decodeEntry(52);
            String token = "";
            String token_sign = "";

            subPoint = "3";
            // With no data, nothing is checked or cleared, and the flag set by requestFullAppSync
            // stays 0.
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    extras.getString(textKey);
                    token = extras.getString("v1");
                    token_sign = extras.getString("v2");
                }

                subPoint = "4";
                if (resultCode == RESULT_OK) /* Когда получаем результат */
                {
                    // Results for other request codes, and results that are not OK, are ignored
                    // here.
                    if ((requestCode == 10000))
                    {
                        subPoint = "5.1";
                        boolean hasSign = true;

                        // The reply is rejected if either extra is missing or empty, or if its
                        // hash does not verify.
                        if (!AppUtils.isNotNullOrEmpty(token) || !AppUtils.isNotNullOrEmpty(token_sign))
                            hasSign = false;
                        else if (!cloudCrypto.verify(token, token_sign))
                            hasSign = false;

                        boolean additionVersion = false;
                        String tokenFull = "";

                        /* Если подпись верна, то разбираем ответ */
                        if (hasSign)
                        {
                            subPoint = "5.2";
                            // The decrypted text must parse as JSON; otherwise the exception goes
                            // to the catch and nothing is changed.
                            tokenFull = cloudCrypto.decrypt(token);
                            subPoint = "5.3";
                            JSONObject json = new JSONObject(tokenFull);

                            if (json.has("v0"))
                            {
                                subPoint = "5.4";
                                int ver = json.getInt("v0");

                                // Must match the code sent in the request.
                                if (ver == 5008) /* Проверяем версию */
                                {
                                    subPoint = "5.5";

                                    if (json.has("v1") && json.has("v7"))
                                    {
                                        subPoint = "5.6";
                                        String accId = json.getString("v1");
                                        int verAdd = json.getInt("v7");
                                        /* Проверяем accId */
                                        subPoint = "5.7";

                                        // The reply is accepted only if it echoes the token
                                        // generated in requestFullAppSync for this activity
                                        // instance.
                                        if (accountId.equals(accId))
                                            needReload = false;

                                        /* Если версия дополнения меньше требуемой */
                                        if (verAdd < getResources().getInteger(R.integer.addition_version))
                                            additionVersion = true;
                                    }
                                }
                            }
                        }

                        /* Если ответ не прошёл проверку. */
                        if (needReload)
                        {
                            subPoint = "5.8";
                            // A rejected reply also clears the values for both clouds, matching
                            // the branch in requestFullAppSync where the companion is absent.
                            cloudSettings.saveAdditionFlag(0);

                            /* Очищаем настройки аккаунтов. */
                            subPoint = "5.9";
                            appUtils.saveSetting("account_oblaco", "");
                            appUtils.saveSettingNumber("enabled_oblaco", 0);
                            /* cloudY */
                            subPoint = "5.10";
                            appUtils.saveSetting("yatok", "");
                            appUtils.saveSettingNumber("cloud_yandex", 0);
                        }
                        else
                        {
                            subPoint = "5.11";
                            // Accepted replies set the flag to 1 whether or not the addition
                            // version is outdated; an outdated version only adds the dialog.
                            cloudSettings.saveAdditionFlag(1);

                            if (additionVersion)
                            {
                                /* Версия дополнения устарела */
                                subPoint = "5.12";
                                Intent intentDialog = new Intent(this, ActivityDialogs.class);
                                intentDialog.putExtra(extraKey, 202);
                                intentDialog.putExtra(paramKey, 49);
                                subPoint = "5.13";
                                startActivity(intentDialog);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String subPoint = null;
        // The tag is built from the class name alone, because the decoder and logPrefix do not
        // exist yet.
        String fun = getLocalClassName() + ".038";

        try
        {
            subPoint = "1";
            super.onCreate(savedInstanceState);
            // The layout must be inflated before setupUi looks up views and the NavController.
            setContentView(R.layout.activity_app);
            subPoint = "2";
            // The decoder, settings helper and prefix are created before setupUi, because every
            // method uses them to build its error tag.
            strings = new StringDecoder(this);
            appUtils = new AutoStaticData(this);
            logPrefix = this.getLocalClassName();
            /* Настраиваем страницу */
            subPoint = "3";
            setupUi();
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button opens the drawer, and the item is still passed to the default handling,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home)
            drawerLayout.openDrawer(GravityCompat.START);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        String subPoint = null;
        String fun = logPrefix + strings.decodeEntry(153);

        try
        {
            subPoint = "1";
            super.onResume();
            subPoint = "2";
            // Settings are reloaded on each return to the screen, so a car changed on another
            // screen shows in the header.
            appUtils.reloadSettings();
            subPoint = "3";
            updateAutoName();
        }
        catch (Exception ex)
        {
            appUtils.reportError(fun, subPoint, ex);
        }
    }
}
