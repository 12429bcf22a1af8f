/*
 * Turns stored vehicle operations into a list of Book rows, optionally nested under folder and
 * category header rows, and handles the context-menu actions on those rows. applyFilter stores
 * filter, sort and grouping options in fields. loadOperations reads those fields and runs one SQL
 * query that returns one row per operation detail. It folds consecutive rows into one Book per
 * operation and calls loadParts for each operation it completes. A TripStats created inside
 * loadOperations collects fuel and cost totals as Books are placed, and toJson reads those totals,
 * so it must follow a load.
 */
package ru.NorneNia.AutoStatic.App;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.items.Book;
import ru.NorneNia.AutoStatic.App.items.Extra;
import ru.NorneNia.AutoStatic.App.items.Shelf;
import ru.NorneNia.AutoStatic.App.items.Tag;
import ru.NorneNia.AutoStatic.App.items.TripStats;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/**
 * Filter and grouping fields keep their values between loads; each applyFilter call overwrites all
 * of them, and loadOperations only reads them.
 */
public class OperationListLoader {

    /**
     * Comma-separated operation-name ids, concatenated as written into an SQL IN list; empty means
     * no category filter.
     */
    private String categList = "";
    /**
     * Required value of the fix column; any negative value, such as the default -1, turns this
     * filter off.
     */
    private int fixFilter = -1;
    /**
     * Date bounds compared with date(a.date); the range is applied only when both startDate and
     * endDate are non-empty, and both are passed as bound query arguments.
     */
    private String startDate  = "";
    private String endDate = "";
    /**
     * Passed to TripStats.undoLastAmounts after the last operation has been placed.
     */
    private boolean amountEnabled;
    /**
     * When true, category header rows are inserted and the query is ordered by category priority
     * and name before date or mileage.
     */
    private boolean categEnabled;
    /**
     * When true, the wider query that joins section values is used, and operations are grouped
     * under folder header rows.
     */
    private boolean folderEnabled;
    /**
     * When true, operations of every car are listed and each Book gets its car name; otherwise
     * only the car from the "Машина" setting is queried.
     */
    private boolean allAutoEnabled;


    /**
     * When set, dialogs and editors are started through this fragment so that its result callback
     * receives them; otherwise they are started through activity.
     */
    private Fragment fragment = null;
    /**
     * Set in the constructor from the context, which must be an Activity or construction fails.
     */
    private Activity activity = null;

    /**
     * versionDbg goes into every error message; sectionList is a comma-separated id list matched
     * against StaticDetails.value_nom in an EXISTS filter.
     */
    private String versionDbg, sectionList = "";

    /**
     * 0 newest date first, 1 oldest date first, 2 highest mileage first, 3 lowest mileage first;
     * any other value adds no ORDER BY at all.
     */
    private int sortMode = 0;

    private Context context;
    private Resources resources;
    private AppSignatureHelper strings;
    private AutoStaticData settings;
    /**
     * Recreated by every loadOperations call, so toJson reports the latest load and throws a
     * NullPointerException if no load has run.
     */
    private TripStats tripStats;

    /**
     * The Activity cast runs first, so a non-Activity context fails at stage "1" with the
     * ClassCastException wrapped in a RuntimeException.
     */
    public OperationListLoader(Context inputContext) {
        String stage = "";
        try {
            stage = "1";
            context = inputContext;
            activity = (Activity) context;
            stage = "2";
            strings = new AppSignatureHelper(context);
            settings = new AutoStaticData(context);
            resources = context.getResources();
            // versionDbg is read last; if an earlier step fails, the error message shows it as
            // null.
            versionDbg = resources.getString(R.string.vers_dbg);
        }
        catch (Exception e) {
            throw new RuntimeException("\n[39.39. =" + versionDbg + stage + "\n" + e.toString() + "]");
        }
    }

    /**
     * Builds the display list for the current filter fields and returns only the top-level Books;
     * nested rows live in the groups of folder and category header Books. When no rows match, the
     * list holds at most the help card and no TripStats record is saved.
     */
    public List<Book> loadOperations(int showFunction) {
        final String s;
        String stage = "";
        // Prefix for every error message thrown from this method; the entry text comes from
        // AppSignatureHelper.
        s = "\n[" + strings.decodeEntry(255);

        List<Book> list = new ArrayList<>();
        String str, moto_title, valuta, current_amount_text, sSQL, sortField, categ_name, operationIfDate, detail_text, imgName,
               ifName, ifComment, paramsText, price_name, comment_v = "", distanceUnit, buffer_comment, value_razdel_text,
               sectionColor, folderName, sectionName, categName, monthName;
        // folderIndex points to the current folder header in list, and markPosition to the current
        // category header inside that folder or inside list; -1 means none.
        int oper_nom = 0, categ_nom = 0, categ_nom_v, fix, folderIndex = -1, imgNom, userSections, folderNom, mileage;
        int markPosition = -1, carNom, buffer_categ_nom, itemPosition, placeMode, enabledMoto, oper_range, buffer_oper_nom;
        double summ = 0;
        Book book, folderBook, partBook;
        Shelf shelf;
        Tag tag;
        List<Extra> parts;
        StringBuilder uniRollStringBuilder;
        Bitmap imgBM;
        SQLiteDatabase db;
        Cursor cursor1;
        ImageStore store;
        String[] monthList;
        List<String> sqlArgs = new ArrayList<>();

        stage = "1";
        try {
            moto_title = resources.getString(R.string.moto_title);
            stage = "1.3";
            // The help card is a view type 1 Book built from the new_funcs entry at index
            // showFunction. It is added only when settings.isHelpShown returns true for that
            // function.
            if (showFunction > 0) {
                if(settings.isHelpShown(showFunction)) {
                    stage = "1.4";
                    String[] funcs_list = resources.getStringArray(R.array.new_funcs);
                    stage = "1.5";
                    tag = new Tag(showFunction, funcs_list[showFunction]);
                    stage = "1.6";
                    book = new Book();
                    book.setViewType(1);
                    book.setHelp(tag);
                    list.add(book);
                }
            }

            // Placeholder, so that book is never null before the first operation; the first row
            // replaces it, and the placeholder itself is never added to the list.
            book = new Book();
            // A fresh TripStats for each load, so totals from an earlier load do not carry over.
            tripStats = new TripStats(context);

            stage = "2";
            db = AutoStaticApp.getInstance().getDatabase();
            stage = "3";
            // Read once per load: the selected car, the distance and currency suffixes (each with
            // a leading space), the moto toggle, and the section id used to pick folder values in
            // the grouped query.
            carNom = settings.getSettingValue("Машина");
            str = " " + settings.getSettingText("Расстояние");
            distanceUnit = str;
            str = " " + settings.getSettingText("Валюта");
            valuta = str;
            enabledMoto = settings.getSettingNumber("enabled_moto");
            userSections = settings.getOrInsertRazdel(resources.getString(R.string.handbook_folder), "");
            stage = "3.1";

            // One ImageStore is shared by this method and loadParts. getImageName is read right
            // after each loadBitmapById because the name is taken from the store, not returned
            // with the bitmap.
            store = new ImageStore(context);
            store.setDatabase(db);

            stage = "4";

            // Each row is one detail of one operation because of the StaticDetails join. An
            // operation with three details yields three rows, and one without details yields a
            // single row with null detail columns. In this query shape, columns 15 and 16 are the
            // section id and name, 19 the car name and 20 the image id.
            if (folderEnabled) {
                stage = "4.1";
                sSQL = "select a.nom, b.oper, a.date, a.kilometrazh, os2.value_number, b.color_oper, a.comment, d.param_name, " +
                       "d.value_text, d.value_number, d.value_date, d.value_nom, d.value_number2, a.fix, b.nom, v.nom, v.value_razdel, " +
                       "ifnull(v.prioritet, 0), ifnull(v.value_razdel, 'яяяяя'), at.name, a.img_id " +
                       "from StaticOpers a, StaticAuto at " +
                       "left outer join StaticNames b on a.name_nom = b.nom " +
                       "left outer join StaticOperSet os on b.nom = os.oper_nom and os.type_oper = 3 " +
                       "left outer join StaticValues v on v.nom = os.value_number and v.razdel_nom = " + userSections + " " +
                       "left outer join StaticOperSet os2 on b.nom = os2.oper_nom and os2.type_oper = 1 " +
                       "left outer join StaticDetails d on d.oper_nom = a.nom " +
                       "where b.type_oper = 1 and a.auto_nom = at.nom ";
                // Without allAutoEnabled, only the car selected in settings is queried.
                if (!allAutoEnabled) {
                    sSQL = sSQL + "and a.auto_nom = " + carNom + " ";
                }
                // folder grouping: sort by section priority and section name first
                sortField = "18 desc, 19, ";
                stage = "4.1";
            }
            else {
                stage = "4.2";
                // Plain query without section joins; here the car name is column 15 and the image
                // id is column 16.
                sSQL = "select a.nom, b.oper, a.date, a.kilometrazh, os2.value_number, b.color_oper, a.comment, d.param_name, " +
                       "d.value_text, d.value_number, d.value_date, d.value_nom, d.value_number2, a.fix, b.nom, at.name, a.img_id " +
                       "from StaticOpers a, StaticAuto at " +
                       "left outer join StaticNames b on a.name_nom = b.nom " +
                       "left outer join StaticOperSet os2 on b.nom = os2.oper_nom and os2.type_oper = 1 " +
                       "left outer join StaticDetails d on d.oper_nom = a.nom " +
                       "where b.type_oper = 1 and a.auto_nom = at.nom ";
                if (!allAutoEnabled) {
                    sSQL = sSQL + "and a.auto_nom = " + carNom + " ";
                }
                stage = "4.2";
                sortField = "";
            }

            stage = "4.21";

            // Category keys come after any folder keys and before date or mileage, so each
            // category's operations inside one folder are adjacent and one header per run is
            // enough. A null category priority counts as 0.
            if (categEnabled) {
                sortField = sortField + "case when b.prioritet is null then 0 else b.prioritet end desc, b.oper, ";
            }

            stage = "4.3";

            // categList and sectionList are concatenated unchanged, so they must already be
            // comma-separated numbers; only the dates use bound arguments.
            if (AppUtils.isNotNullOrEmpty(categList)) {
                sSQL = sSQL + "and b.nom in (" + categList + ") ";
            }

            stage = "4.4";

            // Applied only for values 0 and above; for example fixFilter 1 keeps only rows with
            // a.fix = 1.
            if (fixFilter >= 0) {
                sSQL = sSQL + "and a.fix = " + fixFilter + " ";
            }

            stage = "4.5 ";

            // With only one bound set, no date filter is applied. date() drops the time part, so
            // every operation on the end date is included.
            if (AppUtils.isNotNullOrEmpty(startDate) && AppUtils.isNotNullOrEmpty(endDate)) {
                sSQL = sSQL + "and date(a.date) between ? and ? ";
                sqlArgs.add(startDate);
                sqlArgs.add(endDate);
            }

            stage = "4.6";

            // Keeps an operation when any of its details refers to one of the listed values; the
            // kept operation still returns all of its detail rows.
            if (AppUtils.isNotNullOrEmpty(sectionList)) {
                sSQL = sSQL + "and exists(select 1 from StaticDetails d0 where d0.oper_nom = a.nom and " +
                       "d0.value_nom in (" + sectionList + ")) ";
            }

            stage = "4.7";

            // In every mode a.nom follows the main key, which keeps the rows of one operation
            // adjacent; the grouping loop below depends on that. Detail rows within an operation
            // then follow by priority, with null as 99, then by parameter name.
            switch (sortMode) {
                case 0:
                    sSQL = sSQL + " order by " + sortField + "datetime(a.date) desc, a.nom desc, " +
                           "case when d.prioritet is null then 99 " +
                           "else d.prioritet end, d.param_name";
                    break;

                case 1:
                    sSQL = sSQL + " order by " + sortField + "datetime(a.date), a.nom , " +
                           "case when d.prioritet is null then 99 " +
                           "else d.prioritet end, d.param_name";
                    break;

                case 2:
                    sSQL = sSQL + " order by " + sortField + "a.kilometrazh desc, a.nom desc, " +
                           "case when d.prioritet is null then 99 " +
                           "else d.prioritet end, d.param_name";
                    break;

                case 3:
                    sSQL = sSQL + " order by " + sortField + "a.kilometrazh, a.nom , " +
                           "case when d.prioritet is null then 99 " +
                           "else d.prioritet end, d.param_name";
                    break;
            }

            stage = "5";

            // Only the two date bounds, when present, are passed as arguments; otherwise the array
            // is empty.
            cursor1 = db.rawQuery(sSQL, sqlArgs.toArray(new String[0]));

            stage = "6";

            // Each operation's Book is built across its rows and completed only when the next
            // operation id appears; the last operation is completed after the loop. The "***"
            // names are initial markers, so the first folder, category and month normally trigger
            // a header.
            if (cursor1.moveToFirst()) {
                summ = 0;
                sectionName = "***";
                categName = "***";
                monthName = "***";
                buffer_comment = "";
                oper_range = 0;
                buffer_oper_nom = 0;
                buffer_categ_nom = 0;
                markPosition = -1;
                folderIndex = -1;
                do {
                    stage = "7";
                    // Counts rows, not operations; it only separates the first row, which has no
                    // previous Book to close, from later rows.
                    oper_range ++;
                    oper_nom = cursor1.getInt(0);
                    categ_nom= cursor1.getInt(14);
                    fix = cursor1.getInt(13);
                    categ_name = cursor1.getString(1);
                    operationIfDate = cursor1.getString(2);
                    AppUtils.noOp("operId = " + oper_nom + ", categId = " + categ_nom + ", operName = " + categ_name +
                              ", operDate = " + operationIfDate);
                    // The car name and image id sit at different positions in the two query
                    // shapes.
                    if (folderEnabled) {
                        stage = "7.1";
                        value_razdel_text = cursor1.getString(19);
                        stage = "7.1";
                        imgNom = cursor1.getInt(20);
                    }
                    else {
                        stage = "7.1";
                        value_razdel_text = cursor1.getString(15);
                        imgNom = cursor1.getInt(16);
                    }

                    stage = "7.2 operDate=" + operationIfDate;
                    // The month label is compared with monthName further down; a row without a
                    // date gets an empty label.
                    monthList = resources.getStringArray(R.array.month_list);
                    stage = "7.2.1 operDate=" + operationIfDate;
                    str = AppUtils.isNotNullOrEmpty(operationIfDate) ? AppUtils.formatMonthYear(operationIfDate, monthList) : "";
                    stage = "7.3";
                    // Mileage text is shown only when the value is positive; zero or null leaves
                    // it empty.
                    if (cursor1.getInt(3) > 0) {
                        current_amount_text = settings.formatSum(cursor1.getString(3)) + distanceUnit;
                    } else {
                        current_amount_text = "";
                    }

                    mileage = cursor1.getInt(3);
                    categ_nom_v = cursor1.getInt(4);
                    sectionColor = cursor1.getString(5);
                    // A null color becomes "" so that setColor never receives null.
                    if (!AppUtils.isNotNullOrEmpty(sectionColor)) {
                        sectionColor = "";
                    }

                    comment_v = cursor1.getString(6);
                    price_name = cursor1.getString(7);
                    stage = "7.4";
                    // The image is loaded on every row, but only the value from an operation's
                    // first row reaches its Book.
                    if (imgNom > 0) {
                        imgBM = store.loadBitmapById(imgNom);
                        imgName = store.getImageName();
                    } else {
                        imgBM = null;
                        imgName = "";
                    }

                    stage = "8";
                    // Formatted text of this row's detail, built from columns 7 to 12; it is added
                    // to the current Book at step "23".
                    detail_text = settings.buildOperText(price_name, cursor1.getInt(11), cursor1.getString(8),
                                                     cursor1.getDouble(9), cursor1.getString(10), cursor1.getString(12));
                    // A changed operation id starts a new operation; rows with the same id only
                    // add detail params to book.
                    if (buffer_oper_nom != oper_nom) {
                        stage = "10";
                        if (oper_range > 1) {
                            // close the previous operation before starting a new one
                            stage = "10.1";
                            // Uses the buffered id and category, and later the buffered comment,
                            // because the cursor already sits on the next operation's first row.
                            parts = loadParts(store, buffer_oper_nom, buffer_categ_nom);
                            uniRollStringBuilder = new StringBuilder();
                            if (parts.size() > 0) {
                                stage = "10.2";
                                for (Extra extra : parts) {
                                    stage = "10.3";
                                    // summ already holds this operation's "Сумма" and "Работа"
                                    // detail values, and part amounts are added to it. For
                                    // example, work 1500 plus parts of 200 and 300 gives a
                                    // displayed total of 2000.
                                    summ += extra.getAmount();
                                    stage = "10.4";
                                    uniRollStringBuilder.append("\n").append(extra.getName());
                                    stage = "10.5";
                                    uniRollStringBuilder.append("\n").append(extra.describe());
                                    stage = "10.6";
                                    // Part amounts are added to trip totals under the income value
                                    // taken from column 4 of the operation's first row.
                                    tripStats.addPartsTotal(book.getIncome(), extra.getAmount());
                                }
                            }

                            // The total param is added only for a positive sum, so operations
                            // without amounts get none.
                            if (summ > 0d) {
                                stage = "10.7";
                                book.putParam(resources.getString(R.string.amount_all),
                                        settings.formatSum(AppUtils.formatTwoDecimals(Double.valueOf(summ))) + valuta);
                            }

                            stage = "10.8";
                            if (AppUtils.isNotNullOrEmpty(buffer_comment)) {
                                book.putParam(resources.getString(R.string.StrComment), buffer_comment);
                            }

                            stage = "10.10";
                            // Copy text is the mileage, then "category (date)", then the Book's
                            // params on new lines, then each part's name and params.
                            ifName = book.getMileage();

                            ifComment = book.getCategName() + " (" + book.getDateTime() + ")";
                            ifName += ": " + ifComment;
                            stage = "10.11";
                            paramsText = book.describe();
                            if (AppUtils.isNotNullOrEmpty(paramsText)) {
                                ifName += "\n" + paramsText;
                            }

                            stage = "10.12";
                            if (uniRollStringBuilder.length() > 0) {
                                ifName += "\n" + uniRollStringBuilder.toString();
                            }

                            book.setCopyText(ifName);
                            // placeMode: 0 - inside category in folder, 1 - inside category, 2 - inside folder, 3 - top level
                            if (markPosition >= 0) {
                                if (folderIndex >= 0) {
                                    stage = "10.15";
                                    book.setLevel(2);
                                    list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().addChild(book);
                                    itemPosition = list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().getChildren().size() - 1;
                                    placeMode = 0;
                                } else {
                                    stage = "10.16";
                                    book.setLevel(1);
                                    list.get(markPosition).getGroup().addChild(book);
                                    itemPosition = list.get(markPosition).getGroup().getChildren().size() - 1;
                                    placeMode = 1;
                                }
                            } else {
                                stage = "10.13";
                                if (folderIndex >= 0) {
                                    stage = "10.18";
                                    book.setLevel(1);
                                    list.get(folderIndex).getGroup().addChild(book);
                                    itemPosition = list.get(folderIndex).getGroup().getChildren().size() - 1;
                                    placeMode = 2;
                                } else {
                                    stage = "10.19";
                                    book.setLevel(0);
                                    list.add(book);
                                    itemPosition = list.size() - 1;
                                    placeMode = 3;
                                }
                            }

                            stage = "10.20";
                            // The Book's index inside its container is recorded, then saveRecord
                            // stores the stats gathered for this operation; they are reset for the
                            // next operation at step "12.1".
                            tripStats.setItemIndex(itemPosition);
                            stage = "10.21";

                            tripStats.saveRecord();
                            // Parts go right after their operation, in the same container and at
                            // the same level, as view type 6 rows.
                            if (parts.size() > 0) {
                                stage = "10.21";
                                for (Extra extra : parts) {
                                    partBook = new Book();
                                    partBook.setViewType(6);
                                    partBook.setPart(extra);
                                    stage = "10.22";
                                    if (placeMode == 0) {
                                        stage = "10.23";
                                        partBook.setLevel(2);
                                        list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().addChild(partBook);
                                    } else if (placeMode == 1) {
                                        stage = "10.24";
                                        partBook.setLevel(1);
                                        list.get(markPosition).getGroup().addChild(partBook);
                                    } else if (placeMode == 2) {
                                        stage = "10.25";
                                        partBook.setLevel(1);
                                        list.get(folderIndex).getGroup().addChild(partBook);
                                    } else {
                                        stage = "10.26";
                                        partBook.setLevel(0);
                                        list.add(partBook);
                                    }
                                }
                            }
                        } else {
                            stage = "10";
                        }

                        stage = "11";

                        if (folderEnabled) {
                            // The folder id and name come from the section value joined through
                            // the operation's category.
                            folderNom = cursor1.getInt(15);
                            folderName = cursor1.getString(16);
                            stage = "11.1";

                            if (!AppUtils.isNotNullOrEmpty(folderName)) {
                                // Operations without a folder get a fallback name and the -100
                                // marker id.
                                folderName = resources.getString(R.string.StrFolder_null);
                                folderNom = -100;
                            }

                            stage = "11.2";

                            // A new folder header is added only when the name differs from the
                            // last one seen (initially "***"). Rows without a folder get folderIndex = -1
                            // and go to the top level. folderNom -100 marks that case.
                            if (AppUtils.isNotNullOrEmpty(folderName) && !folderName.equals(sectionName) && folderNom != -100) {
                                stage = "11.3";
                                shelf = new Shelf(folderNom, folderName);
                                shelf.setLevel(0);
                                stage = "11.4";
                                folderBook = new Book();
                                folderBook.setViewType(4);
                                folderBook.setGroup(shelf);
                                stage = "11.5";
                                list.add(folderBook);
                                folderIndex = list.size() - 1;
                                sectionName = folderName;
                                categName = "***";
                            } else if (folderNom == -100) {
                                if (folderIndex >= 0) {
                                    categName = "***";
                                }
                                folderIndex = -1;
                            }
                        } else {
                            // Without folder grouping, operations sit at the top level or under
                            // top-level category headers.
                            folderIndex = -1;
                        }

                        stage = "11.5";

                        if (categEnabled) {
                            stage = "11.6";

                            // A header is added only when the name changes; a repeated name keeps
                            // markPosition, so the operation joins the existing header.
                            if (AppUtils.isNotNullOrEmpty(categ_name) && !categ_name.equals(categName)) {
                                stage = "11.7";
                                // The category shelf takes the id of the first operation found in
                                // it. markPosition indexes the folder's items when folderIndex >= 0,
                                // otherwise the top-level list, so it is only meaningful together
                                // with folderIndex.
                                shelf = new Shelf(oper_nom, categ_name);
                                shelf.setLevel(folderIndex >= 0 ? 1 : 0);
                                stage = "11.8";
                                folderBook = new Book();
                                folderBook.setViewType(4);
                                folderBook.setGroup(shelf);

                                stage = "11.9";
                                int size;
                                if (folderIndex >= 0) {
                                    list.get(folderIndex).getGroup().addChild(folderBook);
                                    size = list.get(folderIndex).getGroup().getChildren().size();
                                } else {
                                    list.add(folderBook);
                                    size = list.size();
                                }

                                markPosition = size - 1;
                                categName = categ_name;
                            }
                        } else {
                            // markPosition -1 makes placement skip the category level.
                            markPosition = -1;
                        }

                        stage = "12";

                        // The new Book takes its values from the operation's first row; later rows
                        // only add params.
                        book = new Book();
                        book.setOperNom(oper_nom);
                        book.setCategNom(categ_nom);
                        book.setFix(fix);
                        book.setImage(imgBM);
                        book.setImageName(imgName);
                        book.setCategName(categ_name);
                        // An empty formatted date is replaced by the DateNull text.
                        book.setDateTime(AppUtils.defaultIfEmpty(AppUtils.formatDateTime(operationIfDate, false), resources.getString(R.string.DateNull)));
                        book.setMileage(current_amount_text);
                        book.setIncome(categ_nom_v);
                        book.setColor(sectionColor);
                        AppUtils.noOp("записали record");
                        // The car name from StaticAuto is set only when all cars are listed.
                        if (allAutoEnabled) {
                            book.setCarName(value_razdel_text);
                        }

                        // Only the first operation of each month run gets a title; rows dated
                        // March, March, April get titles on the first and third. An empty label
                        // keeps the previous monthName, so undated operations do not break a run.
                        if (AppUtils.isNotNullOrEmpty(str) && !monthName.equals(str)) {
                            book.setMonthTitle(str);
                        } else {
                            str = monthName;
                        }

                        stage = "12.1";

                        // Stats are reset and the header positions recorded for the operation that
                        // starts here; they are saved when this operation is closed.
                        tripStats.reset();
                        stage = "12.2";
                        tripStats.setFolderIndex(folderIndex);
                        tripStats.setCategoryIndex(markPosition);
                        stage = "12.3";

                        // A fuel operation starts with equal high and low mileage and records its
                        // fuel type value; other operations update the running maximum and
                        // minimum.
                        if ("Заправка".equals(categ_name)) {
                            tripStats.incrementFuelCount();
                            tripStats.setMileageHigh(mileage);
                            tripStats.setMileageLow(mileage);
                            tripStats.setFuelType(categ_nom_v);
                        } else {
                            tripStats.incrementTotalCount();
                            tripStats.updateMaxMileage(mileage);
                            tripStats.updateMinMileage(mileage);
                        }

                        monthName = str;
                        stage = "12.3";
                        // Cleared only after the previous operation was closed, so summ now
                        // collects just the new operation's amounts.
                        summ = 0;
                    }
                    else {
                        stage = "9";
                    }

                    stage = "23";

                    // Adds this row's detail to the current Book; the moto_title param is hidden
                    // unless the "enabled_moto" setting is above zero. Rows with no parameter name
                    // add nothing.
                    if (AppUtils.isNotNullOrEmpty(price_name) && (!moto_title.equals(price_name) || enabledMoto > 0)) {
                        book.putParam(price_name, detail_text);
                        stage = "23.1";

                        // Fuel details set the latest amount, points and liters, and set the fuel
                        // section from "Бензин", "Газ" or "ДТ", without touching summ. For other
                        // operations, "Сумма" and "Работа" values go into trip totals and into
                        // summ.
                        if ("Заправка".equals(categ_name)) {
                            stage = "23.2";
                            if ("Сумма".equals(price_name)) {
                                tripStats.setLastAmount(categ_nom_v, cursor1.getDouble(9));
                            }

                            stage = "23.3";
                            if ("Баллы".equals(price_name)) {
                                tripStats.setLastPoints(categ_nom_v, cursor1.getDouble(9));
                            }

                            stage = "23.4";
                            if ("Литры".equals(price_name)) {
                                tripStats.setLastLiters(categ_nom_v, cursor1.getDouble(9));
                            }

                            stage = "23.5";
                            if ("Бензин".equals(price_name)) {
                                tripStats.setSection(2);
                            }

                            stage = "23.6";
                            if ("Газ".equals(price_name)) {
                                tripStats.setSection(3);
                            }

                            stage = "23.7";
                            if ("ДТ".equals(price_name)) {
                                tripStats.setSection(1);
                            }
                        }
                        else {
                            stage = "23.8";
                            if ("Сумма".equals(price_name)) {
                                tripStats.addAmountTotal(categ_nom_v, cursor1.getDouble(9));
                                summ += cursor1.getDouble(9);
                            }

                            stage = "23.9";
                            if ("Работа".equals(price_name)) {
                                tripStats.addWorkTotal(categ_nom_v, cursor1.getDouble(9));
                                summ += cursor1.getDouble(9);
                            }
                        }
                    }

                    // This row's values are kept for closing the operation once the next id
                    // appears.
                    buffer_oper_nom = oper_nom;
                    buffer_comment = comment_v;
                    buffer_categ_nom = categ_nom;
                } while (cursor1.moveToNext());
            }

            stage = "24";

            // Closes the last operation the same way as in the loop, but with the current ids and
            // comment because no later row exists. This is skipped when the cursor is empty, where
            // book is still the placeholder.
            if (cursor1.getCount() > 0) {
            parts = loadParts(store, oper_nom, categ_nom);
            uniRollStringBuilder = new StringBuilder();
            if (parts.size() > 0) {
                stage = "24.2";
                for (Extra extra : parts) {
                    stage = "24.3";
                    summ += extra.getAmount();
                    stage = "24.4";
                    uniRollStringBuilder.append("\n").append(extra.getName());
                    stage = "24.5";
                    uniRollStringBuilder.append("\n").append(extra.describe());
                    stage = "24.6";
                    tripStats.addPartsTotal(book.getIncome(), extra.getAmount());
                }
            }

            stage = "24";
            if (summ > 0d) {
                book.putParam(resources.getString(R.string.amount_all),
                        settings.formatSum(AppUtils.formatTwoDecimals(Double.valueOf(summ))) + valuta);
            }

            stage = "24.1";
            if (AppUtils.isNotNullOrEmpty(comment_v)) {
                book.putParam(resources.getString(R.string.StrComment), comment_v);
            }

            stage = "26.2";
            ifName = book.getMileage();
            ifComment = book.getCategName() + " (" + book.getDateTime() + ")";
            ifName += ": " + ifComment;
            stage = "26.3";
            paramsText = book.describe();
            if (AppUtils.isNotNullOrEmpty(paramsText)) {
                ifName += "\n" + paramsText;
            }

            stage = "26.4";
            if (uniRollStringBuilder.length() > 0) {
                ifName += "\n\n" + uniRollStringBuilder.toString();
            }
            book.setCopyText(ifName);

            stage = "26.5";
            if (markPosition >= 0) {
                stage = "26.6";
                if (folderIndex >= 0) {
                    stage = "26.7";
                    book.setLevel(2);
                    list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().addChild(book);
                    itemPosition = list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().getChildren().size() - 1;
                    placeMode = 0;
                } else {
                    stage = "26.8";
                    book.setLevel(1);
                    list.get(markPosition).getGroup().addChild(book);
                    itemPosition = list.get(markPosition).getGroup().getChildren().size() - 1;
                    placeMode = 1;
                }
            } else {
                stage = "26.9";
                if (folderIndex >= 0) {
                    stage = "26.10";
                    book.setLevel(1);
                    list.get(folderIndex).getGroup().addChild(book);
                    itemPosition = list.get(folderIndex).getGroup().getChildren().size() - 1;
                    placeMode = 2;
                } else {
                    stage = "26.11";
                    book.setLevel(0);
                    list.add(book);
                    itemPosition = list.size() - 1;
                    placeMode = 3;
                }
            }

            stage = "27";

            tripStats.setItemIndex(itemPosition);

            stage = "28";
            tripStats.saveRecord();
            // After the final record is saved, undoLastAmounts receives amountEnabled.
            tripStats.undoLastAmounts(Boolean.valueOf(amountEnabled));

            stage = "29";
            if (parts.size() > 0) {
                stage = "29.1";
                for (Extra extra : parts) {
                    partBook = new Book();
                    partBook.setViewType(6);
                    partBook.setPart(extra);
                    stage = "29.2";
                    if (placeMode == 0) {
                        stage = "29.3";
                        partBook.setLevel(2);
                        list.get(folderIndex).getGroup().getChildren().get(markPosition).getGroup().addChild(partBook);
                    } else if (placeMode == 1) {
                        stage = "29.4";
                        partBook.setLevel(1);
                        list.get(markPosition).getGroup().addChild(partBook);
                    } else if (placeMode == 2) {
                        stage = "29.5";
                        partBook.setLevel(1);
                        list.get(folderIndex).getGroup().addChild(partBook);
                    } else {
                        stage = "29.6";
                        partBook.setLevel(0);
                        list.add(partBook);
                    }
                }
            }

            }

            stage = "30";

            // Fuel consumption entries are added to the finished list only when the "Расход
            // литров" setting flag is set; the call also receives sortMode.
            if (AppUtils.isFlagOne(settings.getSettingNumber("Расход литров"))) {
                tripStats.addFuelConsumptions(list, sortMode);
            }

            stage = "31";
            cursor1.close();

        }
        catch (Exception e) {
            // Wraps any failure with the stage reached. A failure inside loadParts while closing
            // an operation carries its own stage and is wrapped again with "10.1".
            throw new RuntimeException(s + versionDbg + stage + "\n" + e.toString() + "]");
        }

        return list;
    }

    /**
     * Loads the parts of operation rollName as Extra objects, one per part row id, each tagged
     * with inner_categ_nom. When the "Группировка запчастей" setting is 1, details of the same
     * part and parameter are aggregated, with texts joined by "; " and numbers summed. Returns an
     * empty list when the operation has no parts.
     */
    private List<Extra> loadParts(ImageStore store, int rollName, int inner_categ_nom) {
        final String s;
        String stage = "";
        s = "\n[" + strings.decodeEntry(173);

        List<Extra> ll = new ArrayList<>();
        int stat_numer, buf_oper_nom, image_id, zapchast_nom;
        String sSQL, categ_name, buf_categ_name, id_image, valuta, valueText;

        Cursor cursor;
        Extra extra;
        SQLiteDatabase db;
        Bitmap imgBM;

        try {
            stage = "1";
            stat_numer = settings.getSettingNumber("Группировка запчастей");
            valuta = " " + settings.getSettingText("Валюта");

            // Placeholder that the first row replaces, since buf_oper_nom starts at 0 and differs
            // from the part id.
            extra = new Extra();

            stage = "2";
            db = AutoStaticApp.getInstance().getDatabase();

            stage = "3";
            if (stat_numer == 1) {
                sSQL = "select b.oper, d.param_name, group_concat(ifnull(d.value_text, v.value_razdel), '; ') value_text, " +
                       "sum(d.value_number) value_number, max(d.value_date), z._id, max(z.img_id) " +
                       "from StaticZapch z, StaticDetails d " +
                       "left outer join StaticNames b on z.zapch_nom = b.nom " +
                       "left outer join StaticValues v on v.nom = d.value_nom " +
                       "where z.oper_nom = " + rollName + " and b.type_oper = 2 " +
                       "and z._id = d.zapch_nom " +
                       "group by b.oper, d.param_name, z._id " +
                       "order by b.oper, z._id, case when d.prioritet is null then 99 " +
                       "else d.prioritet end, d.param_name";
            }
            else {
                sSQL = "select b.oper, d.param_name, ifnull(d.value_text, v.value_razdel), " +
                       "d.value_number, d.value_date, z._id, z.img_id " +
                       "from StaticZapch z, StaticDetails d " +
                       "left outer join StaticNames b on z.zapch_nom = b.nom " +
                       "left outer join StaticValues v on v.nom = d.value_nom " +
                       "where z.oper_nom = " + rollName + " and b.type_oper = 2 " +
                       "and z._id = d.zapch_nom " +
                       "order by b.oper, z._id, case when d.prioritet is null then 99 " +
                       "else d.prioritet end, d.param_name";
            }
            stage = "4";
            // rollName is an int concatenated into the SQL, so no arguments are bound.
            cursor = db.rawQuery(sSQL, null);

            stage = "5";
            if (cursor.moveToFirst()) {
                buf_oper_nom = 0;
                do {
                    stage = "6";
                    buf_categ_name = cursor.getString(0);
                    categ_name = cursor.getString(1);
                    // formatValue combines the text, number and date columns, and formatSum
                    // formats that result; the reused sSQL variable holds the final text.
                    valueText = settings.formatValue(cursor.getString(2), cursor.getDouble(3), cursor.getString(4));
                    sSQL = settings.formatSum(valueText);
                    zapchast_nom = cursor.getInt(5);
                    image_id = cursor.getInt(6);

                    stage = "8";
                    // A new part id closes the previous Extra, if one was started, and begins
                    // another; an image is loaded only for a positive image id.
                    if (buf_oper_nom != zapchast_nom) {
                        stage = "9";
                        if (buf_oper_nom > 0) {
                            ll.add(extra);
                        }
                        stage = "10";
                        extra = new Extra();
                        extra.setCategNom(inner_categ_nom);
                        extra.setName(buf_categ_name);

                        stage = "11";
                        if (image_id > 0) {
                            stage = "12";
                            imgBM = store.loadBitmapById(image_id);
                            stage = "13";
                            id_image = store.getImageName();
                            stage = "14";
                            extra.setImage(imgBM);
                            extra.setImageName(id_image);
                        }
                    }

                    stage = "15";
                    // The "Сумма" value gets the currency suffix and becomes the part's amount,
                    // which loadOperations adds to operation and trip totals.
                    if ("Сумма".equals(categ_name)) {
                        sSQL = sSQL + valuta;
                        extra.setAmount(cursor.getDouble(3));
                    }

                    stage = "16";
                    // The param is skipped when either its name or its formatted value is empty.
                    if (AppUtils.isNotNullOrEmpty(categ_name) && AppUtils.isNotNullOrEmpty(sSQL)) {
                        extra.putParam(categ_name, sSQL);
                    }

                    // On the last row, the current Extra is added before leaving, because no later
                    // id change would add it.
                    if (!cursor.moveToNext()) {
                        stage = "17";
                        ll.add(extra);
                        break;
                    }

                    // Updated only after the end check, so the comparison above always sees the
                    // previous row's part id.
                    buf_oper_nom = zapchast_nom;
                } while (true);
            }
            cursor.close();
        }
        catch (Exception e) {
            throw new RuntimeException(s + versionDbg + stage + "\n" + e.toString() + "]");
        }

        return ll;
    }

    /**
     * Returns the totals gathered by the last loadOperations call and passes outputOper through;
     * tripStats exists only after a load.
     */
    public JSONObject toJson(boolean outputOper) {
        return tripStats.buildTotalsJson(outputOper);
    }

    /**
     * Runs a context-menu action for one operation row, using values stored on its Book; the
     * intent extra keys are decoded entries. Menu ids other than the five handled here do nothing.
     */
    public void handleMenuAction(MenuItem item, View view, Book book) {
        String ifName, paramName;
        String s;
        String sourse = null;
        int operNom = 0;
        String stage = null;
        s = "\n[" + strings.decodeEntry(257);

        try {
            stage = "1";
            operNom = book.getOperNom();
            ifName = book.getCategName();
            paramName = book.getDateTime();
            sourse = book.getCopyText();
            stage = "2";
            String extraOper = strings.decodeEntry(64);
            String extraMode = strings.decodeEntry(68);
            String extraTitle = strings.decodeEntry(69);
            String extraMessage = strings.decodeEntry(70);
            String extraNom = strings.decodeEntry(71);
            String extraRequest = strings.decodeEntry(9);
            String extraType = strings.decodeEntry(270);

            Intent intent;
            int requestCode;

            stage = "3";
            switch (item.getItemId()) {
                // Deletion asks for confirmation in ActivityDialogs of type 227; the message names
                // the category and date, and 10001 is sent both as the request code and as an
                // extra.
                case R.id.menu_oper_delete:
                    stage = "6.1";
                    if (fragment != null || activity != null) {
                        intent = new Intent(context, ActivityDialogs.class);
                        stage = "6.2";
                        intent.putExtra(extraType, 227);
                        intent.putExtra(extraTitle, resources.getString(R.string.OperDel_title));
                        intent.putExtra(extraMessage, resources.getString(R.string.OperDel_text1) + " «" + ifName + " (" + paramName + ")»?");
                        intent.putExtra(extraNom, operNom);
                        requestCode = 10001;
                        intent.putExtra(extraRequest, 10001);
                        stage = "6.3";
                        // Goes through the fragment when one was set, so that its result callback
                        // fires; otherwise through the activity.
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, requestCode);
                        } else {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                    break;

                case R.id.menu_oper_copy:
                    // Copies the text assembled for this Book while the list was loaded.
                    settings.copyToClipboard(sourse);
                    break;

                case R.id.menu_oper_edit:
                    stage = "5.1";
                    // Fuel operations open editor type 206 with request 20001, other operations
                    // type 207 with 20002; both pass the operation id and mode 2.
                    if ("Заправка".equals(ifName)) {
                        intent = new Intent(context, ActivityNoNavigation.class);
                        intent.putExtra(extraType, 206);
                        requestCode = 20001;
                    } else {
                        intent = new Intent(context, ActivityNoNavigation.class);
                        intent.putExtra(extraType, 207);
                        requestCode = 20002;
                    }

                    stage = "5.3";
                    intent.putExtra(extraOper, operNom);
                    intent.putExtra(extraMode, 2);
                    stage = "5.4";
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                    break;

                case R.id.menu_oper_fix:
                    stage = "3.1";
                    // Stores the flag, shows a snackbar, then updates the in-memory Book so the
                    // row reflects the change without a reload.
                    settings.updateFix(operNom, 1);
                    stage = "3.2";
                    settings.showSnackbar(view, resources.getString(R.string.info_oper_fix), 1);
                    book.setFix(1);
                    break;

                case R.id.menu_oper_unfix:
                    stage = "4.1";
                    settings.updateFix(operNom, 0);
                    stage = "4.2";
                    settings.showSnackbar(view, resources.getString(R.string.info_oper_unfix), 1);
                    book.setFix(0);
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(s + versionDbg + stage + "\n" + e.toString() + "]");
        }
    }

    /**
     * The fragment is used for all later actions; passing null makes them go through the activity
     * again.
     */
    public void setFragment(Fragment fragm) {
        fragment = fragm;
    }

    /**
     * Replaces every filter field: a missing key resets it to its default (empty lists and dates,
     * fixFilter -1, sortMode 0, all flags false), so a partial object clears the other options. A
     * value of the wrong type makes the JSON getter throw, and that exception is wrapped with its
     * stage; the new values take effect on the next loadOperations.
     */
    public void applyFilter(JSONObject jsonObject) {
        String s;
        String stage = "";
        s = "\n[" + strings.decodeEntry(256);

        try {
            stage = "1";
            // categ_list must be a comma-separated id string because it is inserted into an SQL IN
            // list.
            if (jsonObject.has("categ_list")) {
                categList = jsonObject.getString("categ_list");
            } else {
                categList = "";
            }

            stage = "2";
            if (jsonObject.has("oper_fix")) {
                fixFilter = jsonObject.getInt("oper_fix");
            } else {
                fixFilter = -1;
            }

            stage = "3";
            if (jsonObject.has("start_date")) {
                startDate = jsonObject.getString("start_date");
            } else {
                startDate = "";
            }

            stage = "4";
            if (jsonObject.has("end_date")) {
                endDate = jsonObject.getString("end_date");
            } else {
                endDate = "";
            }

            stage = "5";
            if (jsonObject.has("sorted")) {
                sortMode = jsonObject.getInt("sorted");
            } else {
                sortMode = 0;
            }

            stage = "6";
            if (jsonObject.has("folder_enabled")) {
                folderEnabled = jsonObject.getBoolean("folder_enabled");
            } else {
                folderEnabled = false;
            }

            stage = "7";
            if (jsonObject.has("categ_enabled")) {
                categEnabled = jsonObject.getBoolean("categ_enabled");
            } else {
                categEnabled = false;
            }

            stage = "8";
            if (jsonObject.has("amount_enabled")) {
                amountEnabled = jsonObject.getBoolean("amount_enabled");
            } else {
                amountEnabled = false;
            }

            stage = "9";
            if (jsonObject.has("section_list")) {
                sectionList = jsonObject.getString("section_list");
            } else {
                sectionList = "";
            }
            stage = "10";

            if (jsonObject.has("all_auto_enabled")) {
                allAutoEnabled = jsonObject.getBoolean("all_auto_enabled");
            } else {
                allAutoEnabled = false;
            }

        } catch (Exception e) {
            throw new RuntimeException(s + versionDbg + stage + "\n" + e.toString() + "]");
        }
    }
}
