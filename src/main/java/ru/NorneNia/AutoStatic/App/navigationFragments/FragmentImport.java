/*
 * Restores the app's data from a backup text, read either from a local file or from a file that a
 * companion app downloads from one of two cloud sources, and shows progress per table in a list of
 * status cards. onClick opens picker dialogs. onActivityResult writes each pick into one of three
 * source fields and clears the other two. startImport then validates the fields and either starts
 * ReadFileTask on the local file, or launches the companion app and waits in CloudFilesReceiver
 * for its broadcast before reading the downloaded temp file. ReadFileTask hands the text to
 * replaceDatabase, which parses it as JSON, empties the target tables and calls startImportTasks;
 * that starts, in parallel on the one shared SQLiteDatabase, an ImportTask per numbered table key
 * found plus one for images. The counters pendingTasks, finishedTasks, fileLoadFailed and
 * importFailed decide when the UI is reset and which final message appears, and a
 * shared-preferences flag marks the import as running.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.XmlTagParser;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

public class FragmentImport extends Fragment implements View.OnClickListener {

    /**
     * Helper built in onCreateView. Besides reporting errors, it reads and writes settings, checks
     * permissions and shows snackbars, so almost every method here needs onCreateView to have run
     * first.
     */
    private AutoStaticData logger;
    /**
     * Supplies the decodeEntry values that serve as log prefixes and intent extra keys; the
     * numbers passed to it are lookup keys only.
     */
    private AppSignatureHelper strings;
    /**
     * The single database from AutoStaticApp. replaceDatabase and every ImportTask running on the
     * thread pool share it.
     */
    private SQLiteDatabase database;
    /**
     * Taken from the inflated root view in onCreateView; activity below is the same object cast to
     * Activity.
     */
    private Context context;
    private Activity activity;
    private Resources resources;
    /**
     * Kept from onCreateView so that startImport can inflate one status card per import stage.
     */
    private LayoutInflater inflater;
    private View rootView;

    /**
     * Error messages from startImport's validation are shown on these layouts; each validation
     * pass clears errors that no longer apply.
     */
    private TextInputLayout pathLayout, googleLayout, yandexLayout;
    private CardView helpCard;
    /**
     * In the two cloud fields the text holds only the short file name, while the view tag holds
     * the file token. onActivityResult sets the tag and startImport reads it to ask for the
     * download.
     */
    private EditText pathEdit, googleEdit, yandexEdit;
    private Button importButton;
    private ProgressBar progressBar;

    /**
     * Encrypts and hashes the JSON payload that startImport and the image step of ImportTask send
     * to the companion app.
     */
    private CryptoHelper cloudClient;
    private LinearLayout statusBlock;
    /**
     * firstStatusView is the first card startImport builds (tag -2); the cloud path and
     * CloudFilesReceiver write download progress into it directly rather than through
     * updateStatus.
     */
    private TextView errorView, noCloseView, firstStatusView;
    /**
     * Settings read in initViews. A positive value shows the matching cloud field and radio
     * button, and lets startImport accept that field in place of a local path.
     */
    private int googleCloudFlag, yandexCloudFlag;
    private RadioButton googleRadio, yandexRadio;
    /**
     * Created in initViews. canAdd(false) gates the cloud block, the image step and the cloud
     * download.
     */
    private AdditionLimits storageChecker;

    /**
     * Extension of the chosen cloud file, set in startImport. CloudFilesReceiver reuses it to
     * rebuild the same temp path, so the two must agree or the reader opens a different file.
     */
    private String fileExtension = "";
    /**
     * Code read by the images status row. It starts at 30, becomes 31 in initViews when
     * storageChecker allows, becomes 2 or 3 from the radio buttons, and becomes 32 in the image
     * step when there is no network. updateStatus turns each code into a message.
     */
    private int sourceType = 30;

    /**
     * Log prefixes filled in onCreateView from decodeEntry. They are prepended to each method's
     * own entry so that reportError can name the failing routine.
     */
    private String logPrefix = "";
    private String logPrefixFile = "";
    private String logPrefixImport = "";

    /**
     * At most one registered instance. startImport unregisters any previous one before registering
     * a new one, and onDestroyView unregisters it.
     */
    private CloudFilesReceiver cloudReceiver = null;

    /**
     * Set to 1 by ReadFileTask and by any ImportTask that ends with an error message. startImport
     * zeroes both, and the last ImportTask to finish reads them to choose between the success and
     * the error message.
     */
    private int fileLoadFailed = 0, importFailed = 0;
    /**
     * Both change only on the main thread. startImportTasks increments pendingTasks before each
     * task starts, ImportTask.onPostExecute increments finishedTasks, and the UI is reset when the
     * two become equal.
     */
    private byte pendingTasks = 0, finishedTasks = 0;

    /**
     * Backup format number. startImportTasks overwrites it from the json_v0 key when the file has
     * one, otherwise 3 remains; at 3 the JSON import of table 11 skips every record.
     */
    private int formatVersion = 3;

    // флаг дополнения ставит только обмен с дополнением, импорт его не меняет
    private static final String ADDITION_FLAG = "Дополнения";

    /**
     * Receives the results of the picker dialogs started in onClick and stores the chosen file in
     * one source field. The request code tells which field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pData) {
        String funcPrefix = logPrefix + strings.decodeEntry(22);
        // step records the last stage reached, so that reportError in the catch can report where
        // an exception happened; every method in this class uses the same pattern.
        String step = null;
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, pData);

            step = "2";
            String intentData = strings.decodeEntry(283);
            String intentNom = strings.decodeEntry(284);
            String intentToken = strings.decodeEntry(322);
            String fileNameShort = "";
            String fileToken = "";

            step = "3";
            // With null result data nothing changes, so a picker that returns no intent leaves all
            // three fields as they were.
            if (pData != null) {
                Bundle bundle = pData.getExtras();
                if (bundle != null) {
                    fileNameShort = bundle.getString(intentData);
                    bundle.getInt(intentNom);
                    fileToken = bundle.getString(intentToken);

                    // Passes the token through AppUtils.defaultIfEmpty with an empty default
                    // before the non-empty check below.
                    fileToken = AppUtils.defaultIfEmpty(fileToken, "");
                }

                step = "4";
                // Code 20019 is the local file picker. An OK result puts the short name in
                // pathEdit and empties both cloud fields and their tags, so startImport, which
                // gives cloud values priority, sees only the local source.
                if (requestCode == 20019) {

                    step = "4.1";
                    if ((resultCode == Activity.RESULT_OK)) {
                        pathEdit.setText(fileNameShort);

                        googleEdit.setText("");
                        googleEdit.setTag("");

                        yandexEdit.setText("");
                        yandexEdit.setTag("");
                    }

                    step = "4.2";
                    // A cancelled local pick empties the path, so a later import attempt fails
                    // validation until a file is picked again.
                    if ((resultCode == Activity.RESULT_CANCELED)) {
                        pathEdit.setText("");
                    }
                }

                step = "6";
                if (requestCode == 20021) {

                    step = "6.1";
                    // A cloud pick counts only with a non-empty token, because startImport needs
                    // that tag to request the download. An OK result without a token leaves every
                    // field unchanged.
                    if ((resultCode == Activity.RESULT_OK)
                        && AppUtils.isNotNullOrEmpty(fileToken)) {
                        googleEdit.setText(fileNameShort);
                        // The token goes into the tag rather than the visible text; startImport
                        // reads it back through getTag().
                        googleEdit.setTag(fileToken);

                        pathEdit.setText("");

                        yandexEdit.setText("");
                        yandexEdit.setTag("");
                    }

                    step = "6.2";
                    // Cancelling clears both text and tag, so no stale token can be sent for a
                    // name that is no longer shown.
                    if ((resultCode == Activity.RESULT_CANCELED)) {
                        googleEdit.setText("");
                        googleEdit.setTag("");
                    }
                }

                step = "7";
                // Code 20037 handles the yandex field exactly as 20021 handles the google field,
                // clearing the other two sources on success.
                if (requestCode == 20037) {

                    step = "7.1";
                    if ((resultCode == Activity.RESULT_OK)
                        && AppUtils.isNotNullOrEmpty(fileToken)) {
                        yandexEdit.setText(fileNameShort);
                        yandexEdit.setTag(fileToken);

                        pathEdit.setText("");

                        googleEdit.setText("");
                        googleEdit.setTag("");
                    }

                    step = "7.2";
                    if ((resultCode == Activity.RESULT_CANCELED)) {
                        yandexEdit.setText("");
                        yandexEdit.setTag("");
                    }
                }
            }
        } catch (Exception err) {
            // Failures are only reported; the fields keep whatever values were set before the
            // exception.
            logger.reportError(funcPrefix, step, err);
        }
    }

    //Обработка нажатий

    @Override
    public void onClick(View pView) {
        String step = null;
        String funcPrefix = logPrefix + strings.decodeEntry(15);
        try {
            step = "1";
            // Extra keys for the dialog intents, looked up by number; the dialog reads its
            // parameters under these keys.
            String intentData = strings.decodeEntry(8);
            String intentNom = strings.decodeEntry(9);
            String intentId = strings.decodeEntry(270);
            String intentToken = strings.decodeEntry(285);
            String intentExt = strings.decodeEntry(25);
            String intentTitle = strings.decodeEntry(26);

            step = "2";
            switch (pView.getId()) {

                case R.id.card_button_hide:

                    step = "3.1";
                    // The hide button also stores setting galka_44 as 1. The close button below
                    // only hides the card in the current view and stores nothing.
                    logger.saveSettingNumber("galka_44", 1);

                    step = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;
                case R.id.card_button_close:

                    step = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;
                case R.id.import_button:

                    // startImport catches and reports its own exceptions, so step is not updated
                    // for this branch.
                    startImport();
                    break;
                case R.id.import_edit_path:

                    step = "4.1";
                    String permissionWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    String[] permissions = new String[] {permissionWrite};

                    step = "4.2";
                    // The picker opens only when checkPermissions reports the write-storage
                    // permission as available; otherwise the tap does nothing more here.
                    if (logger.checkPermissions(permissions, false)) {

                        step = "4.3";
                        Intent intent = new Intent(context, ActivityDialogs.class);
                        // The dialog receives id 226, extension flag 1 and a title. Its result
                        // comes back under request code 20019, which onActivityResult handles.
                        intent.putExtra(intentId, 226);
                        intent.putExtra(intentExt, 1);
                        intent.putExtra(intentTitle, resources.getString(R.string.StrReserve_asc));

                        step = "4.4";
                        startActivityForResult(intent, 20019);
                    }
                    break;
                case R.id.import_edit_yandex:

                    step = "6.1";
                    // The yandex picker needs the stored yatok setting. When it is empty, a
                    // snackbar is shown and no dialog opens.
                    String yandexToken = logger.getSettingText("yatok");
                    if (AppUtils.isNotNullOrEmpty(yandexToken)) {
                        String[] permissionArray = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        step = "6.2";
                        if (logger.checkPermissions(permissionArray, false)) {

                            Intent intent = new Intent(context, ActivityDialogs.class);
                            // Both cloud pickers use dialog id 208, with -1 and 1 as the data and
                            // token extras. Each passes its request code both in the intentNom
                            // extra and to startActivityForResult, and only that code tells the
                            // two apart in onActivityResult.
                            intent.putExtra(intentId, 208);
                            intent.putExtra(intentNom, 20037);
                            intent.putExtra(intentData, -1);
                            intent.putExtra(intentToken, 1);

                            step = "6.3";
                            startActivityForResult(intent, 20037);
                        }
                    } else {
                        step = "6.4";
                        logger.showSnackbar(rootView, resources.getString(R.string.import_not_yandex_token), 0);
                    }
                    break;
                case R.id.import_edit_google:

                    step = "5.1";
                    // The google picker needs the stored account_oblaco setting, just as the
                    // yandex branch needs yatok.
                    String googleToken = logger.getSettingText("account_oblaco");
                    if (AppUtils.isNotNullOrEmpty(googleToken)) {
                        String[] permissionsArray = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        step = "5.2";
                        if (logger.checkPermissions(permissionsArray, false)) {

                            Intent intent = new Intent(context, ActivityDialogs.class);
                            intent.putExtra(intentId, 208);
                            intent.putExtra(intentNom, 20021);
                            intent.putExtra(intentData, -1);
                            intent.putExtra(intentToken, 1);

                            step = "5.3";
                            startActivityForResult(intent, 20021);
                        }
                    } else {
                        step = "5.4";
                        logger.showSnackbar(rootView, resources.getString(R.string.import_not_google_account), 0);
                    }
                    break;
            }

        } catch (Exception err) {
            logger.reportError(funcPrefix, step, err);
        }
    }

    //Действия при создании фрагмента

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, creates the helpers, log prefixes and database reference, and then
     * wires the views through initViews. Every other method assumes these fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params do not come from container.
        rootView = pInflater.inflate(R.layout.fragment_import, null);
        context = rootView.getContext();
        // The cast requires the context of the inflated view to be an Activity; saveImportFlag
        // later reads shared preferences through it.
        activity = (Activity) context;

        inflater = pInflater;

        String step = null;
        try {
            step = "1";
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);
            resources = getResources();

            step = "2";
            logPrefix = strings.decodeEntry(316);
            logPrefixFile = strings.decodeEntry(317);
            logPrefixImport = strings.decodeEntry(318);

            step = "3";
            AutoStaticApp appInstance = AutoStaticApp.getInstance();
            // The database comes from the application singleton, so import writes go to the same
            // database the rest of the app uses.
            database = appInstance.getDatabase();

            step = "4";
            initViews();

        } catch (Exception err) {
            logger.reportError("215", step, err);
        }
        return rootView;
    }

    /**
     * Unregisters the download receiver so that a late broadcast cannot start ReadFileTask against
     * a destroyed view, then clears the in-progress flag.
     */
    @Override
    public void onDestroyView() {
        if (cloudReceiver != null) {
            context.unregisterReceiver(cloudReceiver);
            cloudReceiver = null;
        }
        super.onDestroyView();

        // Passing false also calls logger.rescheduleAll, so leaving the screen has the same effect
        // as an import that has finished.
        saveImportFlag(false);
    }

    //Вспомогательные функции

    private void updateStatus(int pStatus, int pType, int pProgress) {
        String funcPrefix = logPrefix + strings.decodeEntry(221);
        String step = null;
        try {
            step = "1";
            String runValue = resources.getString(R.string.import_proc_run);
            String okValue = resources.getString(R.string.import_proc_ok);
            String errValue = resources.getString(R.string.import_proc_err);

            String newStatus = "";

            step = "2";
            for (int i = 0; i < statusBlock.getChildCount(); i++) {

                step = "3";
                View card = statusBlock.getChildAt(i);
                TextView status = card.findViewById(R.id.iport_status_value);

                step = "4";
                if (status.getTag() != null)
                {
                    // startImport stores the tag as an Integer; it is read back through its string
                    // form so any tag type that prints a number would also match.
                    int tag = Integer.valueOf(status.getTag().toString());

                    step = "5";
                    if (tag == pType)
                    {
                        if (pStatus == 1)
                        {
                            step = "6";
                            // The images row (type 16) shows a source message instead of "done".
                            // The image step passes sourceType as pProgress, so for example 32
                            // gives the no-internet text and an unlisted value gives "-".
                            if (pType == 16)
                            {
                                step = "7";
                                // for the images row the progress value carries the image source
                                switch (pProgress)
                                {
                                    case 2:
                                        newStatus = resources.getString(R.string.import_img_load_google);
                                        break;
                                    case 3:
                                        newStatus = resources.getString(R.string.import_img_load_yandex);
                                        break;
                                    case 30:
                                        newStatus = resources.getString(R.string.import_img_no_addition);
                                        break;
                                    case 31:
                                        newStatus = resources.getString(R.string.import_img_no_load);
                                        break;
                                    case 32:
                                        newStatus = resources.getString(R.string.Err_inet_not);
                                        break;
                                    default:
                                        newStatus = "-";
                                        break;
                                }
                                status.setText(newStatus);
                                return;
                            }
                            step = "8";
                            status.setText(okValue);
                            // The method returns after the first matching card, so duplicate tags
                            // would update only the earliest card.
                            return;

                        } else if (pStatus == -1) {
                            status.setText(errValue);
                            return;
                        }
                        step = "9";
                        // Statuses other than 1 and -1, such as the 2 that tasks publish while
                        // running, end here.
                        newStatus = runValue;
                        if (pProgress > 0)
                        {
                            newStatus += "... " + pProgress + "%";
                        }
                        status.setText(newStatus);
                        return;
                    }
                }
            }
        } catch (Exception err) {
            logger.reportError(funcPrefix, step, err);
        }
    }

    /**
     * Stores 1 or 0 under importValue in the private importProc preferences. Clearing the flag
     * also calls logger.rescheduleAll; setting it does not.
     */
    private void saveImportFlag(Boolean pValue) {
        String funcPrefix = logPrefix + strings.decodeEntry(321);
        String step = null;
        try {
            step = "1";
            SharedPreferences sp = activity.getSharedPreferences("importProc", Context.MODE_PRIVATE);

            step = "2";
            int newValue = AppUtils.toInt(pValue);
            AppUtils.saveIntPref(sp, "importValue", newValue);
            step = "3";
            // pValue is unboxed here; every caller in this class passes a literal true or false.
            if (!pValue)
            {
                logger.rescheduleAll();
            }
        } catch (Exception err) {
            logger.reportError(funcPrefix, step, err);
        }
    }

    /**
     * Turns the file text into a JSON object, empties the tables the backup covers, and hands the
     * object to startImportTasks.
     */
    private void replaceDatabase(String pJsonStr) {
        String funcPrefix = logPrefix + strings.decodeEntry(247);
        String step = null;
        try {
            step = "1";
            JSONObject jsonObject = new JSONObject();

            step = "2";
            // Parsing happens before any delete. Text that is not a JSON object, including the
            // empty string ReadFileTask returns after a read error, throws here and leaves the
            // existing data untouched while the catch resets the UI.
            jsonObject = new JSONObject(pJsonStr);

            step = "3";
            // Each table that receives imported rows is emptied first. Many imported rows carry
            // explicit nom or _id values, and emptying keeps them from mixing with old rows.
            database.delete("StaticNames", null, null);
            database.delete("StaticOpers", null, null);
            database.delete("StaticDetails", null, null);
            database.delete("StaticRazdels", null, null);
            database.delete("StaticValues", null, null);
            database.delete("StaticAuto", null, null);
            // StaticSetting keeps rows whose no_del is 1 and the row named ADDITION_FLAG. The
            // settings import skips that name, so the kept row is not joined by an imported one.
            database.delete("StaticSetting", "(no_del != 1 or no_del is null) and name != ?", new String[]{ADDITION_FLAG});
            database.delete("AllSyncs", null, null);
            database.delete("StaticZapch", null, null);
            database.delete("StaticPlan", null, null);
            database.delete("StaticOperSet", null, null);
            database.delete("MotoAll", null, null);
            database.delete("StaticAutoAttr", null, null);
            database.delete("StaticNotes", null, null);
            database.delete("image_data", null, null);

            step = "5";
            // The image_data delete above runs before the tasks start, so the image table task
            // inserts into an empty table.
            startImportTasks(jsonObject);
        } catch (Exception err) {
            // Any failure, whether in the parse or in a delete, ends the import here with the
            // generic error snackbar.
            logger.reportError(funcPrefix, step, err);
            resetUi();
            logger.showSnackbar(rootView, resources.getString(R.string.import_err), 0);
        }
    }

    /**
     * Starts one ImportTask per table key on AsyncTask.THREAD_POOL_EXECUTOR so the tables load at
     * the same time. For each key missing from the backup, that table's status card is marked done
     * immediately.
     */
    private void startImportTasks(JSONObject pJsonObject) {
        String funcPrefix = logPrefix + strings.decodeEntry(320);
        String step = null;
        try {
            step = "1";

            step = "1.1";
            String jsonV0 = resources.getString(R.string.json_v0);
            // formatVersion is read before any task starts, so the JSON import of table 11 already
            // sees the file's version.
            if (pJsonObject.has(jsonV0))
            {
                formatVersion = pJsonObject.getInt(jsonV0);
            }

            step = "2";
            // The image task always runs and gets an empty array; what it does depends only on
            // sourceType and on the storage and network checks.
            JSONArray jsonArray = new JSONArray();
            // pendingTasks is raised on the main thread before execute, and onPostExecute runs
            // later on the same thread. finishedTasks therefore cannot equal pendingTasks before
            // every task from this call has been counted.
            pendingTasks++;
            ImportTask task = new ImportTask(jsonArray, 16);

            step = "2.1";
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            step = "3";
            // Table keys are the table numbers written as strings, for example "4".
            if (pJsonObject.has(String.valueOf(4)))
            {
                step = "3.1";
                jsonArray = pJsonObject.getJSONArray(String.valueOf(4));
                pendingTasks++;
                task = new ImportTask(jsonArray, 4);

                step = "3.2";
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                updateStatus(1, 4, 0);
            }

            step = "4";
            if (pJsonObject.has(String.valueOf(3)))
            {
                step = "4.1";
                jsonArray = pJsonObject.getJSONArray(String.valueOf(3));
                pendingTasks++;
                task = new ImportTask(jsonArray, 3);

                step = "4.2";
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                updateStatus(1, 3, 0);
            }

            step = "5";
            // Covers keys 1 to 15 apart from 3 and 4, which were started above; 16 is the image
            // task. For example, an object with keys "1", "3" and "5" starts the tasks in the
            // order 16, 3, 1, 5 and marks 2, 4 and 6 to 15 as done right away.
            for (int i = 1; i <= 16; i++)
            {
                step = "5.1";
                if ((i != 4)
                    && (i != 3)
                    && (i != 16)) {
                    if (pJsonObject.has(String.valueOf(i))) {

                        step = "5.2";
                        jsonArray = pJsonObject.getJSONArray(String.valueOf(i));
                        pendingTasks++;
                        task = new ImportTask(jsonArray, i);

                        step = "5.3";
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        updateStatus(1, i, 0);
                    }
                }
            }
        } catch (Exception err) {
            // A failure stops further tasks from being started; tasks already running carry on and
            // still report through onPostExecute.
            logger.reportError(funcPrefix, step, err);
        }
    }

    /**
     * Validates the chosen source, builds the status cards, and then either reads the local file
     * or asks the companion app to download the cloud file. In the cloud case, CloudFilesReceiver
     * continues the work when the download broadcast arrives.
     */
    private void startImport() {
        String funcPrefix = logPrefix + strings.decodeEntry(246);
        String step = null;
        try {
            step = "1";
            String pathValue = pathEdit.getText().toString();
            String googleValue = googleEdit.getText().toString();
            String yandexValue = yandexEdit.getText().toString();

            step = "2";
            boolean cancel = false;
            // An empty path marks pathLayout with an error and cancels for now; a filled cloud
            // field can still clear the cancel below.
            if (!AppUtils.isNotNullOrEmpty(pathValue))
            {
                String errorMessage = resources.getString(R.string.import_file_null);
                pathLayout.setError(errorMessage);
                pathValue = "";
                cancel = true;
            } else {
                step = "2.1";
                pathLayout.setError(null);

                step = "2.2";
                String str1 = getResources().getString(R.string.StrReserve_autodat);
                String str2 = getResources().getString(R.string.StrReserve_asc);

                // The path must contain one of the two backup markers from resources after its
                // first character. lastIndexOf gives -1 when a marker is absent and 0 when the
                // path starts with it, and both cases are rejected.
                int pos1 = pathValue.lastIndexOf(str1);
                int pos2 = pathValue.lastIndexOf(str2);

                if ((pos1 > 0) || (pos2 > 0))
                {
                    step = "2.3";
                    pathLayout.setError(null);
                }
                else
                {
                    String errorMessage = resources.getString(R.string.import_file_null);
                    pathLayout.setError(errorMessage);
                    pathValue = "";
                    cancel = true;
                }
            }

            step = "3";
            // Runs only when the google field is enabled. If the path was rejected and this field
            // is empty, its own error is added and the cancel stays. Otherwise every error is
            // cleared and the cancel is dropped, so a filled cloud field rescues a bad path.
            if (googleCloudFlag > 0)
            {
                if (cancel && !AppUtils.isNotNullOrEmpty(googleValue))
                {
                    String errorMessage = resources.getString(R.string.import_file_null);
                    googleLayout.setError(errorMessage);
                    cancel = true;
                } else {
                    pathLayout.setError(null);
                    googleLayout.setError(null);
                    yandexLayout.setError(null);
                    cancel = false;
                }
            }

            step = "3.1";
            // Applied after the google check, so it can override it. For example, with both flags
            // on, an empty path, an empty google field and a filled yandex field, the google block
            // sets cancel, and this block clears all errors and resets cancel to false.
            if (yandexCloudFlag > 0)
            {
                if (cancel && !AppUtils.isNotNullOrEmpty(yandexValue))
                {
                    String errorMessage = resources.getString(R.string.import_file_null);
                    yandexLayout.setError(errorMessage);
                    cancel = true;
                } else {
                    pathLayout.setError(null);
                    googleLayout.setError(null);
                    yandexLayout.setError(null);
                    cancel = false;
                }
            }

            step = "3.2";
            // The radio buttons set sourceType before the cancel check, so the choice is kept even
            // when this attempt is rejected. With neither radio checked, the value from initViews
            // (30 or 31) stays.
            if (googleRadio.isChecked())
            {
                sourceType = 2;
            }
            if (yandexRadio.isChecked())
            {
                sourceType = 3;
            }

            if (cancel) {
                logger.showSnackbar(rootView, resources.getString(R.string.PoleNull), 0);
                return;
            }

            step = "4";
            // The failure flags are reset for each attempt; the last ImportTask to finish reads
            // them.
            fileLoadFailed = 0;
            importFailed = 0;
            errorView.setVisibility(View.GONE);
            // Marks the import as running in shared preferences before any reading or downloading
            // starts.
            saveImportFlag(true);

            step = "5";
            // Earlier cards are removed, so every attempt starts with a fresh set built from the
            // import_statuses array.
            statusBlock.removeAllViews();
            String[] statuses = getResources().getStringArray(R.array.import_statuses);
            String noValue = resources.getString(R.string.import_proc_null);
            String runValue = resources.getString(R.string.import_proc_run);

            for (int i = 0; i < statuses.length; i++)
            {
                step = "6";
                View card = inflater.inflate(R.layout.item_card_import, null);

                step = "7";
                TextView statusName = (TextView) card.findViewById(R.id.iport_status_name);
                statusName.setText(statuses[i]);

                step = "8";
                TextView statusValue = (TextView) card.findViewById(R.id.iport_status_value);
                statusValue.setText(noValue);
                // The tag is the card index minus 2: the first card gets -2, the second -1, the
                // third 0, and so on. ReadFileTask writes to tags -1 and 0, each ImportTask writes
                // to its own table number, and the first card is the cloud download row.
                statusValue.setTag(i - 2);

                step = "9";
                if (i == 0)
                {
                    firstStatusView = statusValue;
                }
                statusBlock.addView(card);
            }

            step = "10";
            // The local file is read only when both cloud fields are empty. If both cloud fields
            // are filled, the google one wins in the branch below.
            if (!AppUtils.isNotNullOrEmpty(googleValue) && !AppUtils.isNotNullOrEmpty(yandexValue))
            {
                step = "50";
                ReadFileTask task = new ReadFileTask();
                task.execute(pathValue);

            } else {

                step = "11";
                String token;
                String activityName;
                String tokenKey;
                int intentToken;

                if (AppUtils.isNotNullOrEmpty(googleValue)) {
                    token = logger.getSettingText("account_oblaco");
                    activityName = ".gd";
                    tokenKey = googleValue;
                    intentToken = 5007;
                } else {
                    token = logger.getSettingText("yatok");
                    activityName = ".activityYandex";
                    tokenKey = yandexValue;
                    intentToken = 5013;
                }
                step = "12";
                // Takes the text after the last dot, for example "backup.json" gives "json". A
                // name without a dot gives index -1, and then the whole name becomes the
                // extension.
                int pos1 = tokenKey.lastIndexOf(".");
                fileExtension = tokenKey.substring(pos1 + 1);

                step = "12.1";
                // Temp download location: external storage root, then the reserve folder, then the
                // tmp name plus the extension. CloudFilesReceiver rebuilds exactly this path.
                String pathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                String pathStr2 = resources.getString(R.string.StrReserve_folder) + "/" + resources.getString(R.string.StrReserve_tmp);
                String outPath = pathStr + pathStr2 + "." + fileExtension;

                step = "12.2";
                File outFile = new File(outPath);
                // Removes any earlier download at the same path, so the file read later is the one
                // the companion app is about to write.
                if (outFile.exists())
                {
                    step = "12.3";
                    outFile.delete();
                }
                // Both the storage limit check and the network check return before the progress UI
                // appears.
                if (!storageChecker.canAdd(false))
                {
                    return;
                }

                if (!AppUtils.isNetworkAvailable(context))
                {
                    logger.showSnackbar(rootView, resources.getString(R.string.StrMes_inet_null), 0);
                    return;
                }

                step = "13";
                // The first card shows that the download is running until CloudFilesReceiver marks
                // it done.
                if (firstStatusView != null)
                {
                    firstStatusView.setText(runValue);
                }
                showProgress();

                step = "14";
                // token here is only the stored account or yatok setting, checked for presence.
                // The file token sent in the request comes from the field's tag below.
                if (AppUtils.isNotNullOrEmpty(token))
                {
                    step = "15";
                    String tmpToken = "";

                    // Matches the field chosen above: the google tag is used when the google text
                    // is filled, otherwise the yandex tag.
                    if (AppUtils.isNotNullOrEmpty(googleValue)
                            && (googleEdit.getTag() != null)) {
                        tmpToken = googleEdit.getTag().toString();
                    } else if (AppUtils.isNotNullOrEmpty(yandexValue)
                            && (yandexEdit.getTag() != null)) {
                        tmpToken = yandexEdit.getTag().toString();
                    }

                    // A field whose tag lost its token, for example text with no token, stops the
                    // import and resets the UI.
                    if (!AppUtils.isNotNullOrEmpty(tmpToken)) {
                        resetUi();
                        logger.showSnackbar(rootView, resources.getString(R.string.import_file_not_load), 0);
                        return;
                    }

                    step = "16";
                    // Request payload: v0 is 5007 for the google path or 5013 for the yandex path,
                    // v5 is the file token, and v6 is the extension to save under.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("v0", intentToken);
                    jsonObject.put("v5", tmpToken);
                    jsonObject.put("v6", fileExtension);

                    step = "17";
                    // The payload is encrypted, and the hash is computed over the encrypted text;
                    // both travel as the v1 and v2 extras.
                    String param = cloudClient.encrypt(jsonObject.toString());
                    String hash = cloudClient.hash(param);

                    step = "18";
                    Intent intent = new Intent();
                    String packageName = "ru.NorneNia.AutoStaticFull";
                    // Explicit intent to an activity of the companion package, named by that
                    // package plus the suffix chosen above.
                    intent.setComponent(new ComponentName(packageName, packageName + activityName));

                    step = "19";
                    intent.putExtra("v1", param);
                    intent.putExtra("v2", hash);

                    step = "20";
                    // Removes any previous receiver, so a second attempt does not leave two
                    // receivers reading the same file.
                    if (cloudReceiver != null) {
                        context.unregisterReceiver(cloudReceiver);
                    }
                    step = "21";
                    cloudReceiver = new CloudFilesReceiver();
                    // The receiver is registered before the activity starts, so a broadcast sent
                    // soon after the launch is not missed.
                    context.registerReceiver(cloudReceiver, new IntentFilter("ru.NorneNia.AutoStatic.CloudFilesDownload"));

                    try {
                        // If the launch fails, the inner catch resets the UI and shows a message
                        // instead of letting the outer catch only log the failure.
                        startActivity(intent);
                    } catch (Exception err) {
                        // a launch failure ends the import
                        resetUi();
                        logger.showSnackbar(rootView, resources.getString(R.string.import_file_not_load), 0);
                    }
                } else {
                    resetUi();
                    logger.showSnackbar(rootView, resources.getString(R.string.import_file_not_load), 0);
                }
            }

        } catch (Exception err) {
            logger.reportError(funcPrefix, step, err);
        }
    }

    /**
     * Reads the backup file on a background thread and passes its full text to replaceDatabase.
     * Errors set errorMessage, which onPostExecute turns into fileLoadFailed.
     */
    private class ReadFileTask extends AsyncTask<String, Integer, String> {

        /**
         * Written on the background thread and read in onProgressUpdate and onPostExecute. A
         * non-empty value marks the read as failed.
         */
        String errorMessage = "";
        /**
         * Tag of the status card that the next progress update targets. It starts at -1 and moves
         * up by one after each done or failed update.
         */
        int progressStep;

        @Override
        protected String doInBackground(String... pStrings) {

            String result = "";

            String funcPrefix = logPrefixFile + strings.decodeEntry(46);
            String errU = resources.getString(R.string.Err_u);
            String errFileNotUsed = resources.getString(R.string.Err_file_not_u);

            String step = null;
            try {
                step = "1";
                progressStep = -1;
                // Marks the card tagged -1 as running before the file is opened.
                publishProgress(2, 0);

                String filePath = pStrings[0];
                // Splits the path at the last slash. For example, "/a/b/f.json" gives the folder
                // "/a/b" and the name "f.json". A path with no slash makes the second substring
                // throw, which lands in the generic catch with Err_u.
                int pos = filePath.lastIndexOf("/");
                String fileName = filePath.substring(pos + 1);

                step = "2";
                filePath = filePath.substring(0, pos);

                step = "3";
                String state = Environment.getExternalStorageState();
                // Reads only when external storage is mounted; otherwise the error message
                // includes the reported state.
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    step = "5";
                    StringBuilder stringBuilder = new StringBuilder();
                    StringBuilder stringBuilder2 = new StringBuilder();

                    File importFileName;
                    File importPathName = new File(filePath);
                    BufferedReader bufferedReader;

                    step = "6";
                    importFileName = new File(importPathName, fileName);

                    bufferedReader = new BufferedReader(new FileReader(importFileName));

                    String line;

                    step = "7";
                    // readLine removes line terminators, so the text is all lines joined with
                    // nothing between them; JSON spread over several lines still parses.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        step = "7.1";
                        stringBuilder.append(line);

                        step = "7.2";
                    }
                    step = "7.3";
                    String content = stringBuilder.toString();
                    bufferedReader.close();
                    // (1,0) marks card -1 done and advances progressStep to 0. The (2,0) that
                    // follows marks card 0 as running.
                    publishProgress(1, 0);

                    // The loop below copies the text into stringBuilder2 in 100-character pieces,
                    // and the result equals the text read. For example, 250 characters give two
                    // pieces, then 50 remain and are appended at the end.
                    int filePartLength = 100;

                    step = "8";
                    publishProgress(2, 0);
                    int resultLength = content.length();

                    step = "8.1";
                    // An empty file leaves result as "", which makes the JSON parse in
                    // replaceDatabase throw before any table is cleared.
                    if (resultLength > 0) {

                        step = "8.2";
                        while (resultLength > filePartLength)
                        {
                            step = "8.3";
                            String subStr = content.substring(0, filePartLength);
                            step = "8.4";
                            stringBuilder2.append(subStr);
                            step = "8.5";
                            content = content.substring(filePartLength);
                            step = "8.6";
                            resultLength = content.length();
                        }

                        step = "8.7";
                        result = stringBuilder2.append(content).toString();
                    }

                    step = "9";
                    // Marks card 0 done and advances progressStep to 1.
                    publishProgress(1, 0);
                } else {

                    step = "4";
                    errorMessage = resources.getString(R.string.Err_sd_not) + " " + Environment.getExternalStorageState();
                    publishProgress(-1, 0);
                }
            } catch (FileNotFoundException err) {

                logger.sendErrorReport(funcPrefix, step, err);
                errorMessage = errFileNotUsed;
                publishProgress(-1, 0);

            } catch (Exception err) {

                logger.sendErrorReport(funcPrefix, step, err);
                errorMessage = errU;
                publishProgress(-1, 0);
            }

            return result;
        }

        /**
         * replaceDatabase is called even after an error. In the error branches result is still "",
         * so the parse there fails, the UI resets and no table is cleared.
         */
        @Override
        protected void onPostExecute(String pString)
        {
            super.onPostExecute(pString);

            replaceDatabase(pString);

            // Set after replaceDatabase returns but before any ImportTask.onPostExecute, because
            // those are posted later to the same main thread.
            if (AppUtils.isNotNullOrEmpty(errorMessage)) {
                fileLoadFailed = 1;
            }
        }

        /**
         * Progress UI is shown here too, because the cloud path reaches this task through the
         * receiver.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress();
        }

        /**
         * Shows errorMessage only for negative statuses with a message set, then updates the card
         * for progressStep. Done or failed moves to the next card, so the trace is -1 running, -1
         * done, 0 running, 0 done.
         */
        @Override
        protected void onProgressUpdate(Integer... pStrings)
        {
            super.onProgressUpdate(pStrings);
            int status = pStrings[0];
            int progress = pStrings[1];

            if ((status < 0) && (AppUtils.isNotNullOrEmpty(errorMessage)))
            {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            }
            updateStatus(status, progressStep, progress);

            if ((status == -1) || (status == 1))
            {
                progressStep++;
            }
        }
    }

    /**
     * Imports one table from the backup on a background thread. importType selects both the table
     * and the status card, and dataKind selects JSON or tagged-text parsing.
     */
    private class ImportTask extends AsyncTask<Void, Integer, String>
    {
        /**
         * importType matches a status card tag and a switch case in both import methods; -1 and -2
         * exist only in importCloudData.
         */
        int importType, dataKind;
        String jsonData = "";
        String errorMessage = "";

        /**
         * The array is stored as text and parsed again in the background. dataKind is set to 2,
         * which sends doInBackground to importJsonData; importCloudData is taken only when
         * dataKind is 1.
         */
        private ImportTask(JSONArray pArray, int pType) {
            jsonData = pArray.toString();
            importType = pType;
            dataKind = 2;
        }

        /**
         * Parses the array and inserts one row per element into the table chosen by importType.
         * Returns 1 on success, and 0 on failure or for the image step, which publishes its own
         * result.
         */
        private int importJsonData(String pJsonData) {

            String funcPrefix = logPrefixImport + strings.decodeEntry(320);
            String errU = resources.getString(R.string.Err_u);
            String step = "1";
            try {
                // The same key names stand for different columns in each case, by position. Keys
                // read with getString or getInt without a has() check are required, and one
                // missing key throws and fails the whole table.
                resources.getString(R.string.json_v0);
                String jsonV = resources.getString(R.string.json_v);
                String jsonV2 = resources.getString(R.string.json_v2);
                String jsonV3 = resources.getString(R.string.json_v3);
                String jsonV4 = resources.getString(R.string.json_v4);
                String jsonV5 = resources.getString(R.string.json_v5);
                String jsonV6 = resources.getString(R.string.json_v6);
                String jsonV7 = resources.getString(R.string.json_v7);
                String jsonV8 = resources.getString(R.string.json_v8);
                String jsonV9 = resources.getString(R.string.json_v9);
                String jsonV10 = resources.getString(R.string.json_v10);
                String jsonV11 = resources.getString(R.string.json_v11);

                step = "1.1";
                // Gives the shared database to a new ImageStore before any insert.
                new ImageStore(context).setDatabase(database);

                step = "2";
                JSONArray jsonArray = new JSONArray(pJsonData);

                step = "2";
                int count = 0;
                ContentValues content;
                JSONObject jsonObject;
                String value;
                int tableId;
                int arraySize = jsonArray.length();

                step = "3";
                int progress = 0;

                switch (importType)
                {
                    case 1:

                        step = "4.1";
                        progress = 0;
                        // StaticNames: nom, type_oper and prioritet come from integer fields,
                        // while oper and color_oper are stored only when not empty.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "4.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            // The step text carries the index, the total and the record itself, so
                            // an error report names the record that failed.
                            step = "4.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));

                            value = jsonObject.getString(jsonV2);
                            // Empty strings are not stored, so the column keeps its default or
                            // null instead of an empty value.
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("oper", value);
                            }

                            value = jsonObject.getString(jsonV3);

                            step = "4.4";
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                step = "4.5";
                                // Only the text after the first semicolon is kept; for example
                                // "a;b;c" becomes "b;c", and a value without a semicolon is stored
                                // unchanged.
                                if (value.contains(";"))
                                {
                                    int posTmp = value.indexOf(";");
                                    value = value.substring(posTmp + 1);
                                }
                                content.put("color_oper", value);
                            }

                            content.put("type_oper", jsonObject.getInt(jsonV4));
                            content.put("prioritet", jsonObject.getInt(jsonV5));

                            step = "4.6";
                            database.insert("StaticNames", null, content);
                            step = "4.7";
                            // Percent done in integer arithmetic, published only on multiples of 5
                            // that differ from the last one. With 40 records, count 2 gives 5
                            // (published) and count 3 gives 7 (skipped); with 3 records only the
                            // last one, at 100, is published. An empty array never enters the
                            // loop, so there is no division by zero.
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 2:

                        step = "14.1";
                        progress = 0;
                        // StaticOperSet: nom, oper_nom and type_oper are required integers; the
                        // other four columns are stored only when their text is not empty.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "14.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "14.2";
                            step = "14.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));
                            content.put("oper_nom", jsonObject.getInt(jsonV2));
                            content.put("type_oper", jsonObject.getInt(jsonV3));

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_text", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_number", value);
                            }

                            value = jsonObject.getString(jsonV6);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("auto_nom", value);
                            }

                            value = jsonObject.getString(jsonV7);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("enabled", value);
                            }

                            step = "14.4";
                            database.insert("StaticOperSet", null, content);
                            step = "14.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 3:

                        step = "5.1";
                        progress = 0;
                        // StaticOpers: img_id is optional and read only when the key is present,
                        // so backups without image links still import.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            count++;
                            step = "5.2";
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "5.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));
                            content.put("name_nom", jsonObject.getInt(jsonV2));

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("date", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("kilometrazh", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("comment", value);
                            }

                            content.put("auto_nom", jsonObject.getInt(jsonV6));
                            content.put("fix", jsonObject.getInt(jsonV7));

                            if (jsonObject.has(jsonV8)) {
                                content.put("img_id", jsonObject.getInt(jsonV8));
                            }

                            step = "5.4";
                            database.insert("StaticOpers", null, content);
                            step = "5.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress) {
                                progress = newProgress;
                                publishProgress(2, progress);
                            }
                            step = "5.5";
                        }
                        break;

                    case 4:

                        step = "6.1";
                        tableId = 1;
                        progress = 0;
                        // StaticDetails keeps the backup's own _id values. tableId holds the last
                        // record's id for the sequence update after the loop.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            count++;
                            step = "6.2";
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "6.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            tableId = jsonObject.getInt(jsonV);
                            content.put("_id", tableId);

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("oper_nom", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("param_name", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_text", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_number", value);
                            }

                            value = jsonObject.getString(jsonV6);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_date", value);
                            }

                            content.put("prioritet", jsonObject.getInt(jsonV7));

                            value = jsonObject.getString(jsonV8);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_nom", value);
                            }

                            content.put("auto_nom", jsonObject.getInt(jsonV9));

                            value = jsonObject.getString(jsonV10);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_number2", value);
                            }

                            // zapch_nom is optional here; it is stored only when the key exists
                            // and is not empty.
                            if (jsonObject.has(jsonV11))
                            {
                                value = jsonObject.getString(jsonV11);
                                if (AppUtils.isNotNullOrEmpty(value)) {
                                    content.put("zapch_nom", value);
                                }
                            }

                            step = "6.4";
                            database.insert("StaticDetails", null, content);
                            step = "6.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "6.5";
                        }

                        step = "6.6";
                        // Sets the table's autoincrement counter to the last imported _id, which
                        // matches the highest id only when records arrive in ascending order. With
                        // an empty array, tableId stays 1.
                        updateSequence("StaticDetails", tableId);
                        break;

                    case 5:

                        step = "7.1";
                        progress = 0;
                        // StaticRazdels: only nom and name_razdel, with the name stored when not
                        // empty.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "7.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "7.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("name_razdel", value);
                            }

                            step = "7.4";
                            database.insert("StaticRazdels", null, content);
                            step = "7.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, progress);
                            }
                        }
                        break;

                    case 6:

                        step = "8.1";
                        progress = 0;
                        // StaticValues: razdel_nom and prioritet are required integers, and
                        // value_razdel is optional text.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "8.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "8.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));
                            content.put("razdel_nom", jsonObject.getInt(jsonV2));

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("value_razdel", value);
                            }

                            content.put("prioritet", jsonObject.getInt(jsonV4));

                            step = "8.4";
                            database.insert("StaticValues", null, content);
                            step = "8.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 7:

                        step = "9.1";
                        progress = 0;
                        // StaticAuto: name and year are stored when not empty, and prioritet is a
                        // required integer.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "9.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "9.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("name", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("year", value);
                            }

                            content.put("prioritet", jsonObject.getInt(jsonV4));

                            step = "9.4";
                            database.insert("StaticAuto", null, content);
                            step = "9.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "9.5";
                        }
                        break;

                    case 8:

                        step = "16.1";
                        progress = 0;
                        // StaticAutoAttr: auto_nom and prioritet are required integers, and
                        // value_nom and value_text are optional.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "16.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "16.2";
                            step = "16.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));
                            content.put("auto_nom", jsonObject.getInt(jsonV2));

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("value_nom", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("value_text", value);
                            }

                            content.put("prioritet", jsonObject.getInt(jsonV5));

                            step = "16.4";
                            database.insert("StaticAutoAttr", null, content);
                            step = "16.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, progress);
                            }
                        }
                        break;

                    case 9:

                        step = "10.1";
                        progress = 0;
                        // StaticSetting: every field is read as text and stored only when not
                        // empty.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "10.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "10.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();

                            value = jsonObject.getString(jsonV);
                            // The record named ADDITION_FLAG is skipped after count has been
                            // incremented, so the percentage still reaches 100. The matching row
                            // kept by replaceDatabase stays the only one.
                            if (ADDITION_FLAG.equals(value)) {
                                continue;
                            }
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("name", value);
                            }

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("setting_text", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("setting_number", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("value_nom", value);
                            }

                            step = "10.4";
                            database.insert("StaticSetting", null, content);
                            step = "10.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 10:

                        step = "11.1";
                        progress = 0;
                        // AllSyncs: all five columns are optional text, including prioritet,
                        // unlike the integer prioritet of other tables.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "11.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "11.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();

                            value = jsonObject.getString(jsonV);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("type_sync", value);
                            }

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("dat", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("tim", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("param", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("prioritet", value);
                            }

                            step = "11.4";
                            database.insert("AllSyncs", null, content);
                            step = "11.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 11:

                        step = "12.1";
                        tableId = 1;
                        progress = 0;
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            count++;
                            step = "12.2";
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "12.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            // At format version 3 every record is skipped after count is
                            // incremented. No row is inserted, no progress is published, and
                            // tableId stays 1 for the sequence update.
                            if (formatVersion == 3)
                            {
                                step = "12.4";
                                continue;
                            }

                            content = new ContentValues();
                            // From other versions, StaticZapch rows keep their own _id; oper_nom,
                            // zapch_nom and auto_nom are required, and img_id is optional.
                            tableId = jsonObject.getInt(jsonV);
                            content.put("_id", tableId);
                            content.put("oper_nom", jsonObject.getInt(jsonV2));
                            content.put("zapch_nom", jsonObject.getInt(jsonV3));
                            content.put("auto_nom", jsonObject.getInt(jsonV7));

                            if (jsonObject.has(jsonV9)) {
                                content.put("img_id", jsonObject.getInt(jsonV9));
                            }

                            step = "12.4";
                            database.insert("StaticZapch", null, content);
                            step = "12.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }

                        step = "12.6";
                        updateSequence("StaticZapch", tableId);
                        break;

                    case 12:

                        step = "13.1";
                        tableId = 1;
                        progress = 0;
                        // StaticPlan keeps the backup's _id values. color_oper is trimmed at the
                        // first semicolon as in StaticNames, while ment and is_show are required
                        // integers.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            count++;
                            step = "13.2";
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "13.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            tableId = jsonObject.getInt(jsonV);
                            content.put("_id", tableId);

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("dat", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("tim", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("oper", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("comment", value);
                            }

                            step = "13.4";
                            value = jsonObject.getString(jsonV6);
                            if (AppUtils.isNotNullOrEmpty(value)) {

                                step = "13.5";
                                if (value.contains(";"))
                                {
                                    int posTmp = value.indexOf(";");
                                    value = value.substring(posTmp + 1);
                                }
                                content.put("color_oper", value);
                            }

                            content.put("ment", jsonObject.getInt(jsonV7));
                            content.put("is_show", jsonObject.getInt(jsonV8));

                            value = jsonObject.getString(jsonV9);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("kilometrazh", value);
                            }

                            value = jsonObject.getString(jsonV10);
                            if (AppUtils.isNotNullOrEmpty(value)) {
                                content.put("auto_nom", value);
                            }

                            step = "13.6";
                            database.insert("StaticPlan", null, content);
                            step = "13.7";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "13.7";
                        }

                        step = "13.6";
                        // Same sequence rule as for StaticDetails: the counter is set to the last
                        // record's id.
                        updateSequence("StaticPlan", tableId);
                        break;

                    case 13:

                        step = "15.1";
                        progress = 0;
                        // MotoAll: nom and auto_nom are required integers, and the five other
                        // columns are optional text.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            count++;
                            step = "15.2";
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "15.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            content.put("nom", jsonObject.getInt(jsonV));
                            content.put("auto_nom", jsonObject.getInt(jsonV2));

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("date", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("hh_val", value);
                            }

                            value = jsonObject.getString(jsonV5);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("mm_val", value);
                            }

                            value = jsonObject.getString(jsonV6);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("value_number", value);
                            }

                            value = jsonObject.getString(jsonV7);
                            if (AppUtils.isNotNullOrEmpty(value))
                            {
                                content.put("value_text", value);
                            }

                            step = "15.4";
                            database.insert("MotoAll", null, content);
                            step = "15.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "15.5";
                        }
                        break;

                    case 14:

                        step = "17.1";
                        tableId = 1;
                        progress = 0;
                        // StaticNotes keeps its _id values, with title, text and dat optional.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            step = "17.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "17.2";
                            step = "17.3 [" + i + "/" + jsonArray.length() + ": " + jsonObject.toString() + "]";
                            content = new ContentValues();
                            tableId = jsonObject.getInt(jsonV);
                            content.put("_id", tableId);

                            value = jsonObject.getString(jsonV2);
                            if (AppUtils.isNotNullOrEmpty(value)) {

                                content.put("title", value);
                            }

                            value = jsonObject.getString(jsonV3);
                            if (AppUtils.isNotNullOrEmpty(value)) {

                                content.put("text", value);
                            }

                            value = jsonObject.getString(jsonV4);
                            if (AppUtils.isNotNullOrEmpty(value)) {

                                content.put("dat", value);
                            }

                            step = "17.4";
                            database.insert("StaticNotes", null, content);
                            step = "17.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "17.5";
                        }

                        step = "17.6";
                        updateSequence("StaticNotes", tableId);
                        break;

                    case 15:

                        step = "18.1";
                        tableId = 1;
                        progress = 0;
                        // image_data stores each record's id as img_id and its name as img_name;
                        // both keys are required.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            step = "18.2";
                            count++;
                            jsonObject = jsonArray.getJSONObject(i);

                            step = "18.3";
                            content = new ContentValues();
                            tableId = jsonObject.getInt(jsonV);
                            step = "18.4";
                            String imageName = jsonObject.getString(jsonV2);

                            step = "18.6";
                            content.put("img_id", tableId);
                            content.put("img_name", imageName);

                            step = "18.7";
                            database.insert("image_data", null, content);
                            step = "18.8";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }

                        step = "18.9";
                        // The image_data counter is set to the last img_id, or 1 for an empty
                        // array.
                        updateSequence("image_data", tableId);
                        break;

                    case 16:
                        // images are loaded by the companion app from the chosen cloud
                        step = "19.1";
                        // The companion app is asked to load images only for source 2 or 3 when
                        // storageChecker allows it. Otherwise sourceType is left as it is and only
                        // the status is published.
                        if (((sourceType == 2) || (sourceType == 3))
                                && (storageChecker.canAdd(false))) {
                            if (AppUtils.isNetworkAvailable(context))
                            {
                                String activityName = ".gd";
                                int intentCloud = 5014;

                                // Code 5014 with the google suffix or 5015 with the yandex suffix;
                                // the payload also carries the source in v9.
                                if (sourceType == 3)
                                {
                                    activityName = ".activityYandex";
                                    intentCloud = 5015;
                                }

                                step = "19.2";
                                jsonObject = new JSONObject();
                                jsonObject.put("v0", intentCloud);
                                jsonObject.put("v9", sourceType);

                                step = "19.3";
                                // Encrypted and hashed the same way as the file request in
                                // startImport.
                                String param = cloudClient.encrypt(jsonObject.toString());
                                step = "19.4";
                                String hash = cloudClient.hash(param);

                                step = "19.5";
                                Intent intent = new Intent();
                                String packageName = "ru.NorneNia.AutoStaticFull";
                                intent.setComponent(new ComponentName(packageName, packageName + activityName));

                                step = "19.6";
                                intent.putExtra("v1", param);
                                intent.putExtra("v2", hash);

                                try {
                                    startActivity(intent);
                                } catch (Exception err) {
                                    // launch failures are ignored
                                }
                                step = "19.7";
                            } else {
                                // With no network, 32 makes the images row show the no-internet
                                // message.
                                sourceType = 32;
                            }
                        }
                        step = "19.8";
                        // Publishes the source code as the progress value so that updateStatus
                        // shows the matching message. Returning 0 keeps doInBackground from
                        // publishing (1,0), which would replace that message with "-".
                        publishProgress(1, sourceType);
                        return 0;

                    // An unknown importType inserts nothing and still returns 1, so its card shows
                    // done.
                    default:
                        break;
                }
                return 1;
            } catch (Exception err) {
                // A failure sets errorMessage and publishes -1, so the card shows failed and
                // onPostExecute raises importFailed.
                logger.sendErrorReport(funcPrefix, step, err);
                errorMessage = errU;
                publishProgress(-1, 0);
                return 0;
            }
        }

        /**
         * Imports one table from tagged text: the input holds rec elements, and XmlTagParser reads
         * named child tags from each. Free-text values pass through AppUtils.escapeSql, and
         * prioritet or type_oper default to "1" when empty. Returns 1 on success and 0 on failure.
         */
        private int importCloudData(String pJsonData) {
            String funcPrefix = logPrefixImport + strings.decodeEntry(319);
            String errU = resources.getString(R.string.Err_u);
            String step = null;
            try {
                step = "1";
                XmlTagParser parser = new XmlTagParser();

                step = "2";
                // The number of rec elements sets the loop length and the divisor for the
                // percentage. A count of 0 skips every loop, so nothing is divided.
                int arraySize = parser.countTags(pJsonData, "rec");
                int count, progress, tableId;

                step = "3";
                ContentValues content;
                String value, tmpValue;

                switch (importType)
                {
                    // Types -2 and -1 both add StaticOperSet rows with type_oper fixed at 4; they
                    // differ only in reading zamena_mes or zamena for value_number. onPostExecute
                    // leaves these two types out of the finished count.
                    case -2:

                        step = "14.11";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++) {
                            count++;
                            step = "14.12";
                            // rec elements are numbered from 1, hence i + 1.
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);
                            step = "14.13";
                            content = new ContentValues();
                            content.put("oper_nom", parser.getTagContent(tmpValue, "name_nom"));
                            content.put("type_oper", 4);
                            content.put("value_number", parser.getTagContent(tmpValue, "zamena_mes"));
                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));
                            content.put("enabled", parser.getTagContent(tmpValue, "enabled_zamena"));

                            step = "14.14";
                            database.insert("StaticOperSet", null, content);
                            step = "14.15";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case -1:

                        step = "14.6";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "14.7";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "14.8";
                            content = new ContentValues();
                            content.put("oper_nom", parser.getTagContent(tmpValue, "name_nom"));
                            content.put("type_oper", 4);
                            content.put("value_number", parser.getTagContent(tmpValue, "zamena"));
                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));
                            content.put("enabled", parser.getTagContent(tmpValue, "enabled_zamena"));

                            step = "14.9";
                            database.insert("StaticOperSet", null, content);
                            step = "14.10";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 1:

                        step = "4.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "4.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "4.3";
                            content = new ContentValues();
                            // Integer.valueOf throws on a missing or non-numeric nom, which fails
                            // the whole table.
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "oper"));
                            content.put("oper", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "color_oper"));
                            content.put("color_oper", value);

                            // An empty type_oper or prioritet is stored as "1".
                            value = parser.getTagContent(tmpValue, "type_oper");
                            value = AppUtils.defaultIfEmpty(value, "1");
                            content.put("type_oper", value);

                            value = parser.getTagContent(tmpValue, "prioritet");
                            value = AppUtils.defaultIfEmpty(value, String.valueOf(1));
                            content.put("prioritet", value);

                            step = "4.4";
                            database.insert("StaticNames", null, content);
                            step = "4.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 2:

                        step = "14.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "14.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "14.3";
                            content = new ContentValues();
                            value = parser.getTagContent(tmpValue, "nom");
                            step = "14.3";
                            // The nom is parsed separately so that a failure points at step 14.3
                            // rather than at the put.
                            content.put("nom", Integer.valueOf(value));

                            content.put("oper_nom", parser.getTagContent(tmpValue, "oper_nom"));
                            content.put("type_oper", parser.getTagContent(tmpValue, "type_oper"));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_text"));
                            content.put("value_text", value);

                            value = parser.getTagContent(tmpValue, "value_number");
                            content.put("value_number", value);

                            value = parser.getTagContent(tmpValue, "auto_nom");
                            content.put("auto_nom", value);

                            value = parser.getTagContent(tmpValue, "enabled");
                            content.put("enabled", value);

                            step = "14.4";
                            database.insert("StaticOperSet", null, content);
                            step = "14.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "14.5";
                        }
                        break;

                    case 3:

                        step = "5.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "5.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "5.3";
                            content = new ContentValues();
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));
                            content.put("name_nom", parser.getTagContent(tmpValue, "name_nom"));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "date"));
                            content.put("date", value);

                            value = parser.getTagContent(tmpValue, "kilometrazh");
                            content.put("kilometrazh", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "comment"));
                            content.put("comment", value);

                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));
                            content.put("fix", parser.getTagContent(tmpValue, "fix"));

                            step = "5.4";
                            database.insert("StaticOpers", null, content);
                            step = "5.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 4:
                        step = "6.1";
                        progress = 0;
                        count = 0;
                        tableId = 1;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "6.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "6.3";
                            content = new ContentValues();
                            // StaticDetails rows keep nom as their _id. tableId follows the last
                            // record for the sequence update after the loop.
                            tableId = Integer.valueOf(parser.getTagContent(tmpValue, "nom"));

                            content.put("_id", tableId);

                            value = parser.getTagContent(tmpValue, "oper_nom");
                            content.put("oper_nom", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "param_name"));
                            content.put("param_name", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_text"));
                            content.put("value_text", value);

                            value = parser.getTagContent(tmpValue, "value_number");
                            content.put("value_number", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_date"));
                            content.put("value_date", value);

                            value = parser.getTagContent(tmpValue, "prioritet");
                            value = AppUtils.defaultIfEmpty(value, String.valueOf(1));
                            content.put("prioritet", value);

                            value = parser.getTagContent(tmpValue, "value_nom");
                            content.put("value_nom", value);

                            value = parser.getTagContent(tmpValue, "auto_nom");
                            content.put("auto_nom", value);

                            value = parser.getTagContent(tmpValue, "value_number2");
                            content.put("value_number2", value);

                            step = "6.4";
                            database.insert("StaticDetails", null, content);
                            step = "6.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, progress);
                            }
                        }
                        step = "6.6";
                        updateSequence("StaticDetails", tableId);
                        break;

                    case 5:

                        step = "7.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "7.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "7.3";
                            content = new ContentValues();
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "name_razdel"));
                            content.put("name_razdel", value);

                            step = "7.4";
                            database.insert("StaticRazdels", null, content);
                            step = "7.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 6:

                        step = "8.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "8.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "8.3";
                            content = new ContentValues();
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));

                            value = parser.getTagContent(tmpValue, "razdel_nom");
                            content.put("razdel_nom", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_razdel"));
                            content.put("value_razdel", value);

                            value = parser.getTagContent(tmpValue, "prioritet");
                            value = AppUtils.defaultIfEmpty(value, String.valueOf(1));
                            content.put("prioritet", value);

                            step = "8.4";
                            database.insert("StaticValues", null, content);
                            step = "8.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 7:
                        step = "9.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "9.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "9.3";
                            content = new ContentValues();
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "name"));
                            content.put("name", value);

                            value = parser.getTagContent(tmpValue, "year");
                            content.put("year", value);

                            value = parser.getTagContent(tmpValue, "prioritet");
                            value = AppUtils.defaultIfEmpty(value, String.valueOf(1));
                            content.put("prioritet", value);

                            step = "9.4";
                            database.insert("StaticAuto", null, content);
                            step = "9.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 8:
                        step = "16.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "16.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "16.3";
                            content = new ContentValues();
                            value = parser.getTagContent(tmpValue, "nom");

                            step = "16.3";
                            content.put("nom", Integer.valueOf(value));

                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));
                            content.put("value_nom", parser.getTagContent(tmpValue, "value_nom"));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_text"));
                            content.put("value_text", value);

                            value = parser.getTagContent(tmpValue, "prioritet");
                            content.put("prioritet",
                                    AppUtils.defaultIfEmpty(value, String.valueOf(1)));

                            step = "16.4";
                            database.insert("StaticAutoAttr", null, content);
                            step = "16.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 9:
                        step = "10.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "10.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "10.3";
                            content = new ContentValues();
                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "name"));
                            // The name is compared after escapeSql, so only an escaped value equal
                            // to ADDITION_FLAG is skipped.
                            if (ADDITION_FLAG.equals(value)) {
                                continue;
                            }
                            content.put("name", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "setting_text"));
                            content.put("setting_text", value);

                            value = parser.getTagContent(tmpValue, "setting_number");
                            content.put("setting_number", value);

                            value = parser.getTagContent(tmpValue, "value_nom");
                            content.put("value_nom", value);

                            step = "10.4";
                            database.insert("StaticSetting", null, content);
                            step = "10.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 10:
                        step = "11.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "11.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "11.3";
                            content = new ContentValues();
                            content.put("type_sync", parser.getTagContent(tmpValue, "type_sync"));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "dat"));
                            content.put("dat", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "tim"));
                            content.put("tim", value);

                            content.put("param", parser.getTagContent(tmpValue, "param"));
                            content.put("prioritet", parser.getTagContent(tmpValue, "prioritet"));

                            step = "11.4";
                            database.insert("AllSyncs", null, content);
                            step = "11.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    case 11:
                    {
                        step = "12.01";
                        // The temp table is created without "if not exists"; if a previous run
                        // left it behind, this call throws and the table import fails.
                        database.execSQL("create table StaticZapch_tmp (_id integer primary key autoincrement, nom number, oper_nom number, zapch_nom number, param_name varchar(255), value_text varchar(1000), value_number number, auto_nom number, prioritet number, img_id number);");

                        step = "12.1";
                        for (int i = 0; i < arraySize; i++)
                        {
                            step = "12.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            content = new ContentValues();
                            // The rec's nom becomes the temp row's _id; the cursor below reads
                            // columns by position in its select list.
                            int recordId = Integer.valueOf(parser.getTagContent(tmpValue, "nom"));
                            step = "12.3";
                            content.put("_id", recordId);
                            content.put("oper_nom", parser.getTagContent(tmpValue, "oper_nom"));
                            content.put("zapch_nom", parser.getTagContent(tmpValue, "zapch_nom"));

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "param_name"));
                            content.put("param_name", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_text"));
                            content.put("value_text", value);

                            content.put("value_number", parser.getTagContent(tmpValue, "value_number"));
                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));

                            value = parser.getTagContent(tmpValue, "prioritet");
                            value = AppUtils.defaultIfEmpty(value, String.valueOf(1));
                            content.put("prioritet", value);

                            step = "12.4";
                            database.insert("StaticZapch_tmp ", null, content);
                            step = "12.5";
                        }

                        // rows with the same nom become one part, each row becomes a detail of it
                        step = "12.6";
                        Cursor cursor = database.rawQuery("select _id, nom, oper_nom, zapch_nom, auto_nom, img_id, param_name, value_text, value_number, prioritet from StaticZapch_tmp z order by nom",
                                null);

                        step = "12.7";
                        // Id of the last StaticZapch row written, used for the sequence update; it
                        // stays 1 if the temp table is empty.
                        int lastZapchId = 1;
                        if (cursor.moveToFirst())
                        {
                            int prevNom = -1;
                            int zapchId = 0;
                            do {
                                step = "12.8";
                                int nom = cursor.getInt(1);
                                int operNom = cursor.getInt(2);
                                int zapchNom = cursor.getInt(3);
                                int autoNom = cursor.getInt(4);
                                String paramName = cursor.getString(6);
                                String valueText = cursor.getString(7);
                                String valueNumber = cursor.getString(8);
                                String prio = cursor.getString(9);

                                step = "12.9";
                                // A new group starts whenever nom differs from the previous row.
                                // For example, noms 2, 2, 3 in that order give two StaticZapch
                                // rows, opened with the first row's _id of each group, and three
                                // StaticDetails rows.
                                if (prevNom != nom)
                                {
                                    zapchId = cursor.getInt(0);
                                    content = new ContentValues();
                                    content.put("_id", zapchId);
                                    content.put("oper_nom", operNom);
                                    content.put("zapch_nom", zapchNom);
                                    content.put("auto_nom", autoNom);

                                    step = "12.10";
                                    database.insert("StaticZapch", null, content);
                                    lastZapchId = zapchId;
                                    prevNom = nom;
                                }

                                step = "12.11";
                                content = new ContentValues();
                                // Every row, including the one that opened its group, becomes a
                                // detail that points at the group's StaticZapch id.
                                content.put("zapch_nom", zapchId);
                                content.put("param_name", paramName);
                                if (AppUtils.isNotNullOrEmpty(valueText)) {
                                    content.put("value_text", valueText);
                                }
                                if (AppUtils.isNotNullOrEmpty(valueNumber)) {
                                    content.put("value_number", valueNumber);
                                }
                                if (AppUtils.isNotNullOrEmpty(prio)) {
                                    content.put("prioritet", prio);
                                }
                                content.put("auto_nom", autoNom);

                                step = "12.12";
                                database.insert("StaticDetails", null, content);
                            } while (cursor.moveToNext());
                        }

                        // The cursor is closed before the temp table is dropped.
                        cursor.close();
                        step = "12.13";
                        database.execSQL("drop table StaticZapch_tmp ");
                        step = "12.14";
                        updateSequence("StaticZapch", lastZapchId);
                        break;
                    }

                    case 12:

                        step = "13.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "13.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "13.3";
                            content = new ContentValues();
                            tableId = Integer.valueOf(parser.getTagContent(tmpValue, "nom"));
                            content.put("_id", tableId);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "dat"));
                            content.put("dat", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "tim"));
                            content.put("tim", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "oper"));
                            content.put("oper", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "comment"));
                            content.put("comment", value);

                            value = AppUtils.escapeSql(parser.getTagContent(tmpValue, "color_oper"));
                            content.put("color_oper", value);

                            content.put("ment", parser.getTagContent(tmpValue, "ment"));
                            content.put("is_show", parser.getTagContent(tmpValue, "is_show"));
                            content.put("kilometrazh", parser.getTagContent(tmpValue, "kilometrazh"));
                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));

                            step = "13.4";
                            database.insert("StaticPlan", null, content);
                            step = "13.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                            step = "13.6";
                            // Here the sequence is updated after every record, so it ends at the
                            // last record's nom.
                            updateSequence("StaticPlan", tableId);
                        }
                        break;

                    case 13:
                        step = "15.1";
                        progress = 0;
                        count = 0;
                        for (int i = 0; i < arraySize; i++)
                        {
                            count++;
                            step = "15.2";
                            tmpValue = parser.extractTagContent(pJsonData, "rec", i + 1);

                            step = "15.3";
                            content = new ContentValues();
                            content.put("nom", Integer.valueOf(parser.getTagContent(tmpValue, "nom")));
                            content.put("auto_nom", parser.getTagContent(tmpValue, "auto_nom"));
                            content.put("date", AppUtils.escapeSql(parser.getTagContent(tmpValue, "date")));
                            content.put("hh_val", parser.getTagContent(tmpValue, "hh_val"));
                            content.put("mm_val", parser.getTagContent(tmpValue, "mm_val"));
                            content.put("value_number", parser.getTagContent(tmpValue, "value_number"));
                            content.put("value_text", AppUtils.escapeSql(parser.getTagContent(tmpValue, "value_text")));
                            step = "15.4";
                            database.insert("MotoAll", null, content);
                            step = "15.5";
                            int newProgress = (count * 100) / arraySize;
                            if ((newProgress % 5 == 0) && newProgress != progress)
                            {
                                progress = newProgress;
                                publishProgress(2, newProgress);
                            }
                        }
                        break;

                    default:
                        break;
                }
                return 1;
            } catch (Exception err) {
                logger.sendErrorReport(funcPrefix, step, err);
                errorMessage = errU;
                publishProgress(-1, 0);
                return 0;
            }
        }

        /**
         * Marks the card as running, runs the parser chosen by dataKind, and marks the card done
         * when the parser returns a positive result. The result is returned as null, so the
         * outcome reaches onPostExecute only through errorMessage.
         */
        @Override
        protected String doInBackground(Void... pStrings)
        {
            String funcPrefix = logPrefixImport + strings.decodeEntry(46);
            String errU = resources.getString(R.string.Err_u);
            String step = null;
            try {
                step = "1";
                // The first update shows the running text with no percentage.
                publishProgress(2, 0);
                String json = jsonData;

                step = "2";
                int result;

                if (dataKind == 1)
                {
                    result = importCloudData(json);
                } else {
                    step = "3";
                    result = importJsonData(json);
                }
                step = "4";
                // A result of 0 publishes nothing more; the parser has already published either -1
                // or the image status.
                if (result > 0)
                {
                    publishProgress(1, 0);
                }
            } catch (Exception err) {
                logger.sendErrorReport(funcPrefix, step, err);
                errorMessage = errU;
                publishProgress(-1, 0);
            }
            return null;
        }

        /**
         * Runs on the main thread after each task. The task that brings finishedTasks up to
         * pendingTasks resets the UI and chooses the final message.
         */
        @Override
        protected void onPostExecute(String pString) {
            super.onPostExecute(pString);

            // Types -1 and -2 are not counted, because startImportTasks never counts them in
            // pendingTasks.
            if ((importType != -1) && (importType != -2)) {
                finishedTasks++;
            }

            // One failed table is enough to mark the whole import as failed.
            if (AppUtils.isNotNullOrEmpty(errorMessage)) {
                importFailed = 1;
            }

            if (finishedTasks == pendingTasks) {
                resetUi();

                // Success also requires that the file read did not fail.
                if (fileLoadFailed == 0 && importFailed == 0) {
                    logger.showSnackbar(rootView, resources.getString(R.string.import_ok), 1);

                    noCloseView.setText(resources.getString(R.string.import_ok));
                    // The explanatory import text is hidden after a successful import.
                    rootView.findViewById(R.id.import_text).setVisibility(View.GONE);

                } else {
                    logger.showSnackbar(rootView, resources.getString(R.string.import_err), 0);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends every update to the card whose tag equals importType; negative statuses also show
         * errorMessage when one is set.
         */
        @Override
        protected void onProgressUpdate(Integer... pStrings) {
            super.onProgressUpdate(pStrings);

            int status = pStrings[0];
            int progress = pStrings[1];

            if ((status < 0) && AppUtils.isNotNullOrEmpty(errorMessage))
            {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            }
            updateStatus(status, importType, progress);
        }

        /**
         * Writes pId as the seq value that SQLite keeps for the table's AUTOINCREMENT counter, so
         * the next insert without an explicit _id gets an id above it. A table with no row in
         * sqlite_sequence is not changed, and errors are only reported.
         */
        private void updateSequence(String pTable, int pId) {
            String funcPrefix = logPrefixImport + strings.decodeEntry(20);
            String step = null;
            try {
                step = "1";
                ContentValues content = new ContentValues();

                step = "2";
                content.put("seq", String.valueOf(pId));

                step = "3";
                database.update("sqlite_sequence", content,
                        "name = ?", new String[] {pTable});
            } catch (Exception err) {
                logger.sendErrorReport(funcPrefix, step, err);
            }
        }
    }

    /**
     * Receives the companion app's download broadcast, registered in startImport, and starts
     * ReadFileTask on the downloaded temp file.
     */
    class CloudFilesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            String funcPrefix = logPrefix + strings.decodeEntry(11);
            String step = "1";
            try {
                String fileName;
                int fileNom = 0;

                if (pIntent != null) {
                    Bundle bundle = pIntent.getExtras();
                    if (bundle != null) {
                        // v1 carries the downloaded file number as a string. A missing or
                        // non-numeric value makes Integer.valueOf throw, which the catch reports.
                        fileNom = Integer.valueOf(bundle.getString("v1"));
                    }
                }

                step = "2";
                // A positive number means the download succeeded; 0, including when no extras
                // arrive, is treated as a failed download.
                if (fileNom > 0)
                {
                    // Must match the path built in startImport, which is why fileExtension is kept
                    // as a field.
                    fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + resources.getString(R.string.StrReserve_folder) + "/"
                            + resources.getString(R.string.StrReserve_tmp) + "." + fileExtension;

                    if (firstStatusView != null)
                    {
                        // The download row is marked done here, before the file is read.
                        firstStatusView.setText(resources.getString(R.string.import_proc_ok));
                    }

                    step = "3";
                    ReadFileTask task = new ReadFileTask();
                    task.execute(fileName);

                } else {
                    step = "4";
                    // The progress bar is hidden, the user is told that the file was not loaded,
                    // and resetUi restores the idle screen.
                    progressBar.setVisibility(View.GONE);
                    logger.showSnackbar(rootView, resources.getString(R.string.import_file_not_load), 0);
                    resetUi();
                }
            } catch (Exception err) {
                logger.reportError(funcPrefix, step, err);
            }
        }
    }

    /**
     * Binds the views, sets the idle state, shows cloud options according to settings and storage
     * limits, fills the help card and the image info text, and registers this fragment as the
     * click listener.
     */
    private void initViews() {
        String startPrefix = strings.decodeEntry(269);
        String funcPrefix = logPrefix + startPrefix;
        String step = null;
        try {
            step = "1";
            helpCard = (CardView) rootView.findViewById(R.id.card_helps);

            pathLayout = (TextInputLayout) rootView.findViewById(R.id.import_input_path);
            pathEdit = (EditText) rootView.findViewById(R.id.import_edit_path);

            googleLayout = (TextInputLayout) rootView.findViewById(R.id.import_input_google);
            googleEdit = (EditText) rootView.findViewById(R.id.import_edit_google);

            yandexLayout = (TextInputLayout) rootView.findViewById(R.id.import_input_yandex);
            yandexEdit = (EditText) rootView.findViewById(R.id.import_edit_yandex);

            importButton = (Button) rootView.findViewById(R.id.import_button);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_import);
            errorView = (TextView) rootView.findViewById(R.id.import_err);
            noCloseView = (TextView) rootView.findViewById(R.id.import_no_close);
            statusBlock = (LinearLayout) rootView.findViewById(R.id.import_status_block);

            TextView imgInfoView = (TextView) rootView.findViewById(R.id.import_img_info_id);

            LinearLayout cloudLayout = (LinearLayout) rootView.findViewById(R.id.import_cloud_block);
            googleRadio = (RadioButton) rootView.findViewById(R.id.import_from_google);
            yandexRadio = (RadioButton) rootView.findViewById(R.id.import_from_yandex);

            step = "2";
            // Idle state: inputs enabled, import button shown, progress and messages hidden, and
            // cloud fields hidden until their settings enable them.
            pathEdit.setEnabled(true);
            googleEdit.setEnabled(true);
            yandexEdit.setEnabled(true);
            importButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            googleLayout.setVisibility(View.GONE);
            yandexLayout.setVisibility(View.GONE);

            googleRadio.setVisibility(View.GONE);
            yandexRadio.setVisibility(View.GONE);

            errorView.setVisibility(View.GONE);
            noCloseView.setVisibility(View.GONE);

            step = "3";
            // The google field and radio appear only when enabled_oblaco is positive; the value is
            // also kept for startImport's validation.
            googleCloudFlag = logger.getSettingNumber("enabled_oblaco");
            if (googleCloudFlag > 0)
            {
                googleLayout.setVisibility(View.VISIBLE);
                googleRadio.setVisibility(View.VISIBLE);
            }

            step = "3.1";
            yandexCloudFlag = logger.getSettingNumber("cloud_yandex");
            if (yandexCloudFlag > 0)
            {
                yandexLayout.setVisibility(View.VISIBLE);
                yandexRadio.setVisibility(View.VISIBLE);
            }

            step = "3.2";
            storageChecker = new AdditionLimits(context, logger);
            // When storageChecker allows it, the cloud block is shown and sourceType becomes 31;
            // otherwise sourceType stays 30, which the images row reports as no addition.
            if (storageChecker.canAdd(false)) {

                cloudLayout.setVisibility(View.VISIBLE);
                sourceType = 31;
            }

            step = "4";
            String[] newFuncs = getResources().getStringArray(R.array.new_funcs);
            TextView helpText = (TextView) rootView.findViewById(R.id.card_help_text);
            // Uses entry 44 of the new_funcs array, so the array needs at least 45 entries.
            helpText.setText(newFuncs[44]);

            step = "5";
            // The help card is hidden when isHelpShown(44) returns false.
            if (!logger.isHelpShown(44))
            {
                helpCard.setVisibility(View.GONE);
            }

            step = "5.1";
            cloudClient = new CryptoHelper(context);

            step = "6";
            // Every listener points to this fragment, and onClick tells them apart by view id.
            rootView.findViewById(R.id.card_button_hide).setOnClickListener(this);
            rootView.findViewById(R.id.card_button_close).setOnClickListener(this);
            importButton.setOnClickListener(this);
            pathEdit.setOnClickListener(this);
            googleEdit.setOnClickListener(this);
            yandexEdit.setOnClickListener(this);

            step = "7";
            String colorOpenTag = AppUtils.getTextColorOpenTag(context);
            String colorCloseTag = AppUtils.closeTextColorTag();

            // Folder shown in the image info text: a slash, then the reserve folder and the image
            // folder resources.
            String imgFolder = "/" + resources.getString(R.string.StrReserve_folder) + resources.getString(R.string.image_folder);

            step = "8";
            Spanned imgHtmlInfo;
            // From Android N on, the version of Html.fromHtml with flags is used; older versions
            // use the single-argument form. Both fill the same three format arguments.
            if (AppUtils.isNougatOrLater()) {
                imgHtmlInfo = Html.fromHtml(String.format(resources.getString(R.string.import_img_info),
                        colorOpenTag, colorCloseTag, imgFolder), Html.FROM_HTML_MODE_LEGACY);
            } else {
                step = "9";
                imgHtmlInfo = Html.fromHtml(String.format(resources.getString(R.string.import_img_info),
                        colorOpenTag, colorCloseTag, imgFolder));
            }

            step = "10";
            imgInfoView.setText(imgHtmlInfo);

        } catch (Exception err) {
            logger.reportError(funcPrefix, step, err);
        }
    }

    /**
     * Returns the screen to idle and clears the in-progress flag, which reschedules through
     * logger. It reverses showProgress, re-enabling pathEdit and googleEdit and showing the import
     * button.
     */
    private void resetUi() {
        progressBar.setVisibility(View.GONE);
        saveImportFlag(false);
        pathEdit.setEnabled(true);
        googleEdit.setEnabled(true);

        importButton.setVisibility(View.VISIBLE);
        noCloseView.setVisibility(View.GONE);
    }

    /**
     * Shows the progress bar and the do-not-close notice, hides the import button, and disables
     * pathEdit and googleEdit while an import runs.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        noCloseView.setVisibility(View.VISIBLE);
        importButton.setVisibility(View.GONE);
        pathEdit.setEnabled(false);
        googleEdit.setEnabled(false);
    }
}
