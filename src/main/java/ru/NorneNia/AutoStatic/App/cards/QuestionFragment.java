/*
 * Shows a confirmation screen whose title, HTML body and button label come from the hosting
 * activity's intent extras, and on confirmation removes or rewrites rows in the app's SQLite
 * database according to an integer mode. onCreateView inflates the layout, builds the string
 * decoder and error reporter, then calls initViews, which copies the extras into fields and wires
 * both buttons to onClick. The delete button leads to deleteItem, which runs the statements for
 * the current mode and finishes the activity with RESULT_OK; the cancel button finishes it with
 * RESULT_CANCELED. Each method catches its own exceptions and reports a log suffix plus the last
 * subLocation step marker it set.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.services.AutoStaticSaved;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/**
 * Acts as its own click listener for both buttons, so onClick tells them apart by view id.
 */
public class QuestionFragment extends Fragment implements View.OnClickListener {

    /**
     * Decoder for the numbered entries used as log labels and extras keys; created in onCreateView
     * and needed by every later method.
     */
    private StringDecoder strings;
    /**
     * Error reporter and settings store; deleteItem also reads and writes the current-car setting
     * through it.
     */
    private AutoStaticData logger;
    private View rootView;
    private Context context;
    /**
     * Set from the decoder in onCreateView and prepended to each method's own decoded suffix when
     * reporting errors.
     */
    private String logPrefix = "";
    private Activity activity;
    /**
     * Filled from the extras by initViews and read only by deleteItem; Bundle.getInt yields 0 for
     * a missing key, so an absent value becomes 0.
     */
    private int itemId;
    /**
     * Selects the branch of the switch in deleteItem; a value with no matching case deletes
     * nothing but still finishes with RESULT_OK.
     */
    private int mode;
    /**
     * Depending on the mode this holds a car number, a StaticValues row number, a note or
     * attribute id, or the list selector for renumbering.
     */
    private int autoId;
    private int razdelId;

    @Override
    public void onCreate(Bundle saveInstantState) {
        super.onCreate(saveInstantState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the inflated view and is cast to Activity outside the try, so a
        // host that is not an Activity throws here and is not reported.
        rootView = inflater.inflate(R.layout.fragment_question, null);
        context = rootView.getContext();
        activity = (Activity) context;
        String subLocation = "1";
        // subLocation records the last step reached, so a reported error shows whether decoding,
        // logging setup or view setup failed.
        try {
            strings = new StringDecoder(context);
            logger = new AutoStaticData(context);
            subLocation = "2";
            this.logPrefix = strings.decodeEntry(111);
            subLocation = "3";
            initViews();
        } catch (Exception e) {
            logger.reportError("227", subLocation, e);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Built before the try, so it is ready for the catch block whichever branch fails.
        String logSuffix = logPrefix + strings.decodeEntry(15);
        String subLocation = null;
        try {
            subLocation = "1";
            int id = v.getId();
            // Ids other than the two buttons fall through and do nothing.
            if (id == R.id.card_button_delete) {
                subLocation = "2.1";
                deleteItem();
            } else if (id == R.id.card_button_cancel) {
                subLocation = "3.1";
                // An empty result intent is sent; the caller learns only the result code.
                Intent resultIntent = new Intent();
                subLocation = "3.2";
                activity.setResult(Activity.RESULT_CANCELED, resultIntent);
                activity.finish();
            }
        } catch (Exception e) {
            logger.reportError(logSuffix, subLocation, e);
        }
    }

    private void initViews() {
        String logSuffix = logPrefix + strings.decodeEntry(269);
        String subLocation = null;
        try {
            subLocation = "1";
            // The extras keys are decoded from the table, so the sender must put its extras under
            // the same decoded keys.
            final String KEY_TXT_LABEL = strings.decodeEntry(69);
            final String KEY_TXT_LABEL_FULL = strings.decodeEntry(70);
            final String KEY_TXT_ID = strings.decodeEntry(71);
            final String KEY_MODE = strings.decodeEntry(9);
            final String KEY_AUTO_ID = strings.decodeEntry(52);
            final String KEY_RAZDEL_ID = strings.decodeEntry(101);
            final String KEY_BUTTON_NAME = strings.decodeEntry(374);
            String text = "";
            String textFull = "";
            String buttonName = "";
            // The resource title is only a fallback for a missing extras bundle; when extras
            // exist, getString returns null for an absent key and the title becomes null.
            text = getResources().getString(R.string.question_title);

            subLocation = "2";
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                text = extras.getString(KEY_TXT_LABEL);
                textFull = extras.getString(KEY_TXT_LABEL_FULL);
                itemId = extras.getInt(KEY_TXT_ID);
                mode = extras.getInt(KEY_MODE);
                autoId = extras.getInt(KEY_AUTO_ID);
                razdelId = extras.getInt(KEY_RAZDEL_ID);
                buttonName = extras.getString(KEY_BUTTON_NAME);
            }

            subLocation = "3";
            TextView tvTitle = (TextView) rootView.findViewById(R.id.question_title);
            TextView tvDetail = (TextView) rootView.findViewById(R.id.question_text);

            Button buttonDel = (Button) rootView.findViewById(R.id.card_button_delete);
            Button buttonCancel = (Button) rootView.findViewById(R.id.card_button_cancel);
            subLocation = "3.1";
            // The delete button keeps its layout text unless a non-empty label was passed.
            if (AppUtils.isNotNullOrEmpty(buttonName)) {
                buttonDel.setText(buttonName);
            }

            subLocation = "4";
            String colorTagOpen = AppUtils.getTextColorOpenTag(context);
            String colorTagClose = AppUtils.closeTextColorTag();
            subLocation = "5";
            // Every opening and closing guillemet becomes the colour open and close tag, so for a
            // body like «Oil filter» the quoted words come out coloured after HTML parsing.
            if (AppUtils.isNotNullOrEmpty(textFull)) {
                textFull = textFull.replaceAll("\u00ab", colorTagOpen)
                        .replaceAll("\u00bb", colorTagClose);
            }

            subLocation = "6";
            tvTitle.setText(text);
            subLocation = "7";
            Spanned spanned;
            // The flag-taking fromHtml exists from API 24; older devices use the single-argument
            // form.
            if (AppUtils.isNougatOrLater()) {
                spanned = Html.fromHtml(textFull, Html.FROM_HTML_MODE_LEGACY);
            } else {
                subLocation = "8";
                spanned = Html.fromHtml(textFull);
            }
            subLocation = "9";
            tvDetail.setText(spanned);
            subLocation = "10";
            // Listeners are attached last, so if any earlier step throws, the buttons stay without
            // handlers.
            buttonDel.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
        } catch (Exception e) {
            logger.reportError(logSuffix, subLocation, e);
        }
    }

    /**
     * Runs the delete or update statements for the current mode using the fields set by initViews,
     * closes the last cursor opened, then finishes with RESULT_OK; on an exception the activity is
     * left open and no result is set.
     */
    private void deleteItem() {
        String logSuffix = logPrefix + strings.decodeEntry(340);
        String subLocation = null;
        // Shared across switch cases and closed once after the switch; cases that open no cursor
        // leave it null.
        Cursor cur = null;
        try {
            subLocation = "1";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
            switch (mode) {
                case 10001:
                    subLocation = "2.1";
                    // Here itemId is an operation number: its StaticOpers row goes first, then the
                    // details attached to it.
                    database.delete("StaticOpers", "nom = ?",
                            new String[]{String.valueOf(itemId)});//удалили саму операцию
                    subLocation = "2.2";
                    database.delete("StaticDetails", "oper_nom = ?",
                            new String[]{String.valueOf(itemId)});//удалили детали из операции
                    subLocation = "2.3";
                    // Details used in this operation's parts are removed before the StaticZapch
                    // rows, because the subquery finds them through those rows.
                    database.execSQL("delete from StaticDetails where zapch_nom in (select a._id from StaticZapch a where a.oper_nom = "
                            + itemId + ")");//сначала удалим используемые детали в запчастях
                    subLocation = "2.3";
                    database.delete("StaticZapch", "oper_nom = ?",
                            new String[]{String.valueOf(itemId)});//затем запчасти из операции
                    break;
                case 10002:
                    subLocation = "3.1";
                    // Here itemId is a StaticNames entry: the three subquery deletes find
                    // operations through StaticOpers.name_nom, so they must run before those
                    // operations are removed at the StaticOpers delete.
                    database.execSQL("delete from StaticDetails where oper_nom in (select a.nom from StaticOpers a where a.name_nom = "
                            + itemId + ")");//удалим исп. дет-ли операций
                    subLocation = "3.3";
                    // Part details go before the parts themselves, since this subquery walks
                    // StaticOpers to StaticZapch to reach them.
                    database.execSQL("delete from StaticDetails where zapch_nom in (select a._id from StaticZapch a where a.oper_nom in (select b.nom from StaticOpers b where b.name_nom = "
                            + itemId + "))");//сначала удалим исп. детали в запчастях
                    subLocation = "3.3";
                    database.execSQL("delete from StaticZapch where oper_nom in (select a.nom from StaticOpers a where a.name_nom = "
                            + itemId + ")");//удалим запчасти в операциях в которых присутствует операция к удалению

                    subLocation = "3.4";
                    database.delete("StaticOpers", "name_nom = ?",
                            new String[]{String.valueOf(itemId)});//удалим сами операции
                    subLocation = "3.5";
                    // Executed operations and the name entry itself go last, once nothing above
                    // still points at them.
                    database.delete("StaticOperSet", "oper_nom = ?",
                            new String[]{String.valueOf(itemId)});//удалим выполненные операции
                    subLocation = "3.6";
                    database.delete("StaticNames", "nom = ?",
                            new String[]{String.valueOf(itemId)});//удалим описание операции
                    break;
                case 10003:
                    subLocation = "4.1";
                    // razdelId and autoId pick one StaticValues row in one section; the section
                    // name and the value text are read so the details carrying that value can be
                    // matched.
                    cur = database.rawQuery("select a.name_razdel, b.value_razdel from StaticRazdels a, StaticValues b where a.nom = "
                            + razdelId + " and a.nom = b.razdel_nom and b.nom = "
                            + autoId, null);

                    subLocation = "4.2";
                    String[] razdelParams = new String[2];
                    if (cur.moveToFirst()) {
                        razdelParams[0] = cur.getString(0);
                        razdelParams[1] = cur.getString(1);
                    }

                    // When the join finds no row both entries stay null and nothing is deleted, so
                    // a stale id is harmless here.
                    if (AppUtils.isNotNullOrEmpty(razdelParams[0]) && AppUtils.isNotNullOrEmpty(razdelParams[1])) {
                        subLocation = "4.3";
                        // A detail matches when its parameter name is the section name and it
                        // stores the value either as text or as the value number.
                        database.delete("StaticDetails", "param_name = ? and (value_text = ? or value_nom = ?)",
                                new String[]{razdelParams[0], razdelParams[1], String.valueOf(autoId)});//удалим детали с этим значением раздела
                        subLocation = "4.4";
                        database.delete("StaticValues", "razdel_nom = ? and nom = ?",
                                new String[]{String.valueOf(razdelId), String.valueOf(autoId)});//удалим текущее значение
                        subLocation = "4.5";
                        database.delete("StaticAutoAttr"
                                , "value_nom = ?"
                                , new String[]{String.valueOf(autoId)});
                    }
                    break;
                case 10004:
                    subLocation = "5.0.1";
                    // The current car is read before any rows go, so the check further down can
                    // tell whether the deleted car was the selected one.
                    int currentAuto = logger.getSettingValue("Машина");
                    subLocation = "5.1";
                    // Every table keyed by auto_nom is cleared for this car before the StaticAuto
                    // row itself.
                    database.delete("StaticDetails", "auto_nom = ?",
                            new String[]{String.valueOf(autoId)});//удалим детали машины
                    subLocation = "5.2";
                    database.delete("StaticZapch", "auto_nom = ?",
                            new String[]{String.valueOf(autoId)});//удалим запчасти машины
                    subLocation = "5.3";
                    database.delete("StaticOpers", "auto_nom = ?",
                            new String[]{String.valueOf(autoId)});//удалим операции машины
                    subLocation = "5.4";
                    database.delete("StaticOperSet", "auto_nom = ?",
                            new String[]{String.valueOf(autoId)});//удалим выполненные операции
                    subLocation = "5.5";
                    database.delete("StaticAutoAttr"
                            , "auto_nom = ?"
                            , new String[]{String.valueOf(autoId)});
                    subLocation = "5.6";
                    database.delete("StaticAuto", "nom = ?",
                            new String[]{String.valueOf(autoId)});//удалим саму машину
                    subLocation = "5.7";
                    // count(nom) always returns one row, so countAuto is the number of cars left.
                    cur = database.query("StaticAuto", new String[]{"count(nom)"},
                            null, null, null, null, null);//проверим есть ли еще машины
                    int countAuto = 0;
                    if (cur.moveToFirst()) {
                        countAuto = cur.getInt(0);
                    }
                    subLocation = "5.8";
                    // If the last car was removed, a default car with nom 1 and priority 1 is
                    // inserted so the list is never empty.
                    if (countAuto == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("nom", 1);
                        cv.put("name", "Моя машина");
                        cv.put("prioritet", 1);
                        subLocation = "5.9";
                        database.insert("StaticAuto", null, cv);
                    }
                    subLocation = "5.9";
                    // The selection moves to the highest remaining nom, for example deleting
                    // selected car 5 from cars 1, 2, 5 selects 2; deleting the only car selects
                    // the new car 1.
                    if (currentAuto == autoId || countAuto == 0) {
                        // The count cursor is closed before the variable is reused, since only the
                        // last cursor is closed after the switch.
                        cur.close();
                        cur = database.query("StaticAuto", new String[]{"max(nom)"},
                                null, null, null, null, null);//найдем последнюю машину
                        if (cur.moveToFirst()) {
                            // This local itemId is the new car number and shadows the field.
                            int itemId = cur.getInt(0);
                            logger.saveSettingNom("Машина", itemId);//установим текущую машину
                        }
                    }
                    break;
                case 10006:
                    subLocation = "6.1";
                    // Here itemId is a part name: details used in parts of that name go before the
                    // parts, then the name entry.
                    database.execSQL("delete from StaticDetails where zapch_nom in (select a._id from StaticZapch a where a.zapch_nom = "
                            + itemId + ")");//сначала удалим исп. детали в запчастях
                    subLocation = "6.2";
                    database.delete("StaticZapch", "zapch_nom = ?",
                            new String[]{String.valueOf(itemId)});//затем сами запчасти
                    subLocation = "6.3";
                    database.delete("StaticNames", "nom = ?",
                            new String[]{String.valueOf(itemId)});//удалим описание запчасти
                    break;
                case 10007:
                    subLocation = "7.1";
                    // Removes one planned entry by its _id.
                    database.delete("StaticPlan", "_id = ?",
                            new String[]{String.valueOf(itemId)});//удалим запчасти из Запланировано
                    break;
                case 10008:
                    subLocation = "8.1";
                    // The section and value are read as in the section-value delete, but only to
                    // check that both exist; the deletes use razdelId and autoId.
                    razdelParams = new String[2];
                    cur = database.rawQuery("select a.name_razdel, b.value_razdel from StaticRazdels a, StaticValues b where a.nom = "
                            + razdelId + " and a.nom = b.razdel_nom and b.nom = "
                            + autoId, null);

                    subLocation = "8.2";
                    if (cur.moveToFirst()) {
                        razdelParams[0] = AppUtils.escapeSql(cur.getString(0));
                        razdelParams[1] = AppUtils.escapeSql(cur.getString(1));
                    }

                    // Both strings are tested; with no matching row nothing is deleted.
                    if (!TextUtils.isEmpty(razdelParams[0]) & !TextUtils.isEmpty(razdelParams[1])) {
                        subLocation = "8.3";
                        // Executed entries of type 3 whose value_number is this value are removed
                        // before the value row.
                        database.delete("StaticOperSet", "type_oper = ? and value_number = ?"
                                , new String[]{String.valueOf(3), String.valueOf(autoId)});
                        subLocation = "8.4";
                        database.delete("StaticValues", "razdel_nom = ? and nom = ?",
                                new String[]{String.valueOf(razdelId), String.valueOf(autoId)});
                    }
                    break;
                case 10009:
                    subLocation = "9.1";
                    // Only entries of type 3 for this number are removed.
                    database.delete("StaticOperSet", "type_oper = ? and oper_nom = ?",
                            new String[]{String.valueOf(3), String.valueOf(autoId)});
                    break;
                case 10010:
                    subLocation = "9.1";
                    database.delete("MotoAll", "nom = ?",
                            new String[]{String.valueOf(itemId)});//удалим MoTo
                    break;
                case 10011:
                    subLocation = "10.1";
                    // In these two cases autoId carries the row id of an attribute or a note.
                    database.delete("StaticAutoAttr", "nom = ?",
                            new String[]{String.valueOf(autoId)});
                    break;
                case 10012:
                    subLocation = "11.1";
                    database.delete("StaticNotes", "_id = ?",
                            new String[]{String.valueOf(autoId)});
                    break;
                case 10013:
                    subLocation = "12.1";
                    // The store is given the open database before deleteImage so it works on the
                    // same connection.
                    ImageStore imageStore = new ImageStore(context);
                    imageStore.setDatabase(database);
                    subLocation = "12.2";
                    imageStore.deleteImage(itemId);
                    break;
                case 10014:
                    // перенумеруем приоритеты: первая запись получает наибольший приоритет
                    subLocation = "13";
                    String tableName;
                    // autoId picks the list: 2 and 3 renumber StaticNames entries of type 1 and 2
                    // ordered by oper; any other value renumbers the StaticValues of section
                    // razdelId ordered by value_razdel. This case updates rows and deletes
                    // nothing.
                    if (autoId == 2) {
                        subLocation = "13.1";
                        tableName = "StaticNames";
                        cur = database.query("StaticNames", new String[]{"nom"}, "type_oper = ?",
                                new String[]{Integer.toString(1)}, null, null, "oper");
                    } else if (autoId == 3) {
                        subLocation = "13.2";
                        tableName = "StaticNames";
                        cur = database.query("StaticNames", new String[]{"nom"}, "type_oper = ?",
                                new String[]{Integer.toString(2)}, null, null, "oper");
                    } else {
                        subLocation = "13.3";
                        tableName = "StaticValues";
                        cur = database.query("StaticValues", new String[]{"nom"}, "razdel_nom = ?",
                                new String[]{Integer.toString(razdelId)}, null, null, "value_razdel");
                    }
                    subLocation = "13.4";
                    if (cur.moveToFirst()) {
                        subLocation = "13.5";
                        // With three rows A, B, C in sort order, the priorities written are 3, 2
                        // and 1.
                        int count = cur.getCount();
                        int position = 0;
                        do {
                            subLocation = "13.6";
                            ContentValues values = new ContentValues();
                            values.put("prioritet", count - position);
                            subLocation = "13.7";
                            database.update(tableName, values, "nom = ?", new String[]{cur.getString(0)});
                            position++;
                        } while (cur.moveToNext());
                    }
                    break;
                case 10015:
                    subLocation = "14.1";
                    // This mode stops the AutoStaticSaved service rather than touching the
                    // database.
                    Intent intent = new Intent(context, AutoStaticSaved.class);
                    context.stopService(intent);
                    break;
            }

            subLocation = "20";
            // Closes whichever cursor the chosen case left open.
            if (cur != null) {
                cur.close();
            }
            subLocation = "21";
            Intent resultIntent = new Intent();
            subLocation = "22";
            // Reached for every mode, including one that matched no case, so the caller should
            // refresh its data on RESULT_OK.
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();

        } catch (Exception e) {
            logger.reportError(logSuffix, subLocation, e);
        }
    }

}
