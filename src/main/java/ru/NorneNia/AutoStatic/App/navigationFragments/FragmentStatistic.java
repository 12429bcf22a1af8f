/*
 * Builds a read-only statistics page from the application database and settings. loadStatistics
 * runs a series of aggregate queries, appends each result as a labelled line of HTML to one
 * StringBuilder, and at the end formats and renders the whole text into a single TextView. Every
 * number sits between the placeholders %1$s and %2$s, which the final String.format replaces with
 * the colour tags, so the values are highlighted. One Cursor variable is reused: each query closes
 * the previous cursor, and the finally block closes whatever is still open. A failure is reported
 * with an action code and the last step id, and it skips setText, so the text view keeps its
 * inflated content.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MaintenanceReminder;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class FragmentStatistic extends Fragment{
    private View rootView;
    private Context context;
    private Resources resources;
    private StringDecoder stringResolver;
    private AutoStaticData messenger;
    private String logPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.fragment_statistic, null);

        context = rootView.getContext();

        // The step marks progress for the error report, and rootView is returned whatever happens.
        String step = "1";
        try{
            this.stringResolver = new StringDecoder(context);
            this.messenger = new AutoStaticData(context);
            this.resources = getResources();
            step = "2";
            // loadStatistics builds its action code from this prefix, so it is set before that
            // call.
            this.logPrefix = this.stringResolver.decodeEntry(372);
            step = "3";
            loadStatistics();
        }
        catch (Exception e){
            this.messenger.reportError("233", step, e);
        }
        return rootView;
    }

    private void loadStatistics(){
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(269);
        String stepId = "1";
        Cursor cursor = null;
        try {
            TextView statText = (TextView) rootView.findViewById(R.id.statistic_text);
            stepId = "2";
            // %1$s and %2$s are replaced with the highlight tags when the text is formatted
            StringBuilder stringBuilder = new StringBuilder();
            stepId = "2.1";
            // Fetched once and used only in the final String.format, which puts them in place of
            // every %1$s and %2$s pair.
            final String colorOpen = AppUtils.getTextColorOpenTag(context);
            final String colorClose = AppUtils.closeTextColorTag();
            stepId = "3";
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            stepId = "4";
            // The install-date line appears only when the setting is non-empty; otherwise the text
            // starts with the memory line.
            String value = this.messenger.getSettingText("install_date");
            if (AppUtils.isNotNullOrEmpty(value)){
                stepId = "4.1";
                // Everything appended here passes through String.format at the end, so appended
                // text must not contain a bare '%' (names are appended with '%' doubled).
                stringBuilder.append(this.resources.getString(R.string.statistic_install_date)).append(" ").append("%1$s").append(value).append("%2$s");
            }
            stepId = "4.2";
            // Two breaks make a blank line between groups, but only when something comes before
            // them, so the page never starts with blank lines.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(String.valueOf("<br/>")).append("<br/>");
            }
            // The memory line is always appended, so from here on the builder is never empty and
            // every later group gets its separating breaks.
            stringBuilder.append(this.resources.getString(R.string.statistic_memory_count)).append(" ").append("%1$s").append(AppUtils.getMemoryUsage()).append("%2$s");
            stepId = "5";
            // One scan of StaticNames counts rows by type_oper: the first column counts type 1
            // (shown as categories) and the second counts type 2; other types are not counted. For
            // example, types 1, 1, 2, 3 give 2 and 1.
            cursor = db.query("StaticNames"
                    , new String[]{"sum(case when type_oper = 1 then 1 else 0 end)"
                            , "sum(case when type_oper = 2 then 1 else 0 end)"}
                    , null, null, null, null, null);
            stepId = "5.1";
            // An aggregate query without grouping returns one row, so this branch runs even for an
            // empty table.
            if (cursor.moveToFirst()){
                stepId = "5.2";
                int categ_count = cursor.getInt(0);
                int zapch_count = cursor.getInt(1);
                stepId = "5.3";
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>")).append("<br/>");
                }
                stepId = "5.4";
                // Categories and parts form one group, split by a single break.
                stringBuilder.append(this.resources.getString(R.string.statistic_categ_count)).append(" ").append("%1$s").append(categ_count).append("%2$s");
                stringBuilder.append("<br/>");
                stepId = "5.5";
                stringBuilder.append(this.resources.getString(R.string.statistic_zapch_count)).append(" ").append("%1$s").append(zapch_count).append("%2$s");
            }
            stepId = "6";
            // Each cursor is closed before the variable is reassigned, so the earlier result set
            // is not left open.
            cursor.close();
            cursor = db.query("image_data"
                    , new String[]{"count(img_id)"}
                    , null, null, null, null, null);
            stepId = "6.1";
            if (cursor.moveToFirst()){
                stepId = "6.2";
                int img_count = cursor.getInt(0);
                stepId = "6.3";
                // Only one break here, so the image count sits directly under the category and
                // part lines.
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>"));
                }
                stepId = "6.4";
                stringBuilder.append(this.resources.getString(R.string.statistic_img_count)).append(" ").append("%1$s").append(img_count).append("%2$s");
            }
            stepId = "7";
            cursor.close();
            // Counts values per section by joining sections to their values. One section is left
            // out by its name, and a section with no values has no row because of the inner join.
            cursor = db.rawQuery("select r.name_razdel, count(v.nom) from StaticRazdels r, StaticValues v where v.razdel_nom = r.nom and r.name_razdel != 'Тип топлива' group by r.name_razdel order by r.name_razdel", null);
            stepId = "7.1";
            if (cursor.moveToFirst()){
                stepId = "7.2";
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>")).append("<br/>");
                }
                stringBuilder.append(this.resources.getString(R.string.statistic_razdel_count));
                stepId = "7.3";
                do{
                    stepId = "7.4";
                    // Section names come from the database and later pass through String.format,
                    // so each % is doubled to print as a single %. For example, a name 10% becomes
                    // 10%% and shows as 10%.
                    String name_razdel = cursor.getString(0).replace("%", "%%");
                    int cnt_razdel = cursor.getInt(1);
                    stepId = "7.5";
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(String.valueOf("<br/>"));
                    }
                    stepId = "7.6";
                    stringBuilder.append(name_razdel).append(":").append(" ").append("%1$s").append(cnt_razdel).append("%2$s");
                } while (cursor.moveToNext());
            }
            stepId = "8";
            cursor.close();
            cursor = db.query("StaticAuto"
                    , new String[]{"count(nom)"}
                    , null, null, null, null, null);
            stepId = "8.1";
            if (cursor.moveToFirst()){
                stepId = "8.2";
                int auto_count = cursor.getInt(0);
                stepId = "8.3";
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>")).append("<br/>");
                }
                stepId = "8.4";
                stringBuilder.append(this.resources.getString(R.string.statistic_auto_count)).append(" ").append("%1$s").append(auto_count).append("%2$s");
            }
            stepId = "9";
            // The reminder finds which name number means refuelling; the operation counts below
            // are split on it.
            MaintenanceReminder reminder = new MaintenanceReminder(context, this.messenger, db);
            stepId = "9.1";
            int fuelNom = reminder.findRefuelNom();
            stepId = "9.2";
            cursor.close();
            // fuelNom is joined into the SQL text. Column 0 counts operations with any other name
            // number and column 1 counts refuelling, so the two add up to all rows. For example,
            // with fuelNom 7 and name numbers 7, 3, 7, the result is 1 and 2.
            cursor = db.query("StaticOpers"
                    , new String[]{"sum(case when name_nom = " + String.valueOf(fuelNom) + " then 0 else 1 end)"
                            , "sum(case when name_nom = " + String.valueOf(fuelNom) + " then 1 else 0 end)"}
                    , null, null, null, null, null);
            stepId = "9.3";
            if (cursor.moveToFirst()){
                stepId = "9.4";
                int cnt_oper = cursor.getInt(0);
                int cnt_fuel = cursor.getInt(1);
                stepId = "9.5";
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>"));
                }
                stepId = "9.6";
                stringBuilder.append(this.resources.getString(R.string.statistic_oper_count)).append(" ").append("%1$s").append(cnt_oper).append("%2$s");
                stringBuilder.append("<br/>");
                stepId = "9.7";
                stringBuilder.append(this.resources.getString(R.string.statistic_fuel_count)).append(" ").append("%1$s").append(cnt_fuel).append("%2$s");
            }
            stepId = "10";
            // For each car: the non-fuel and fuel counts as above, the lowest odometer reading,
            // and the highest reading. Zero readings are turned into NULL so min skips them, and a
            // car with no operations has no row because of the inner join. For example, readings
            // 0, 1200, 1500 give a minimum of 1200 and a maximum of 1500.
            String sqlInfo = "select a.name, sum(case when name_nom = " + String.valueOf(fuelNom) + " then 0 else 1 end) oper_cnt"
                    + ", sum(case when name_nom = " + String.valueOf(fuelNom) + " then 1 else 0 end) fuel_cnt"
                    + ", min(case when o.kilometrazh = 0 then null else o.kilometrazh end) min_km"
                    + ", max(o.kilometrazh) max_km"
                    + " from StaticAuto a, StaticOpers o"
                    + " where a.nom = o.auto_nom group by a.name order by a.name";
            cursor.close();
            cursor = db.rawQuery(sqlInfo, null);
            stepId = "10.1";
            if (cursor.moveToFirst()){
                stepId = "10.2";
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(String.valueOf("<br/>"));
                }
                stepId = "10.3";
                do{
                    stepId = "10.4";
                    // The doubled % is passed through the next String.format untouched as argument
                    // text, and the final format halves it again.
                    String auto_name = cursor.getString(0).replace("%", "%%");
                    int auto_cnt_oper = cursor.getInt(1);
                    int auto_cnt_fuel = cursor.getInt(2);
                    int auto_min_km = cursor.getInt(3);
                    int auto_max_km = cursor.getInt(4);
                    stepId = "10.5";
                    // Each label resource is a format string that takes the car name as its
                    // argument.
                    String oper_auto_cnt = String.format(this.resources.getString(R.string.statistic_oper_auto_count), auto_name), fuel_auto_cnt = String.format(this.resources.getString(R.string.statistic_fuel_auto_count), auto_name)
                            , min_km_auto = String.format(this.resources.getString(R.string.statistic_min_km_auto), auto_name), max_km_auto = String.format(this.resources.getString(R.string.statistic_max_km_auto), auto_name);
                    stepId = "10.6";
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(String.valueOf("<br/>"));
                    }
                    stepId = "10.7";
                    stringBuilder.append(oper_auto_cnt).append(" ").append("%1$s").append(auto_cnt_oper).append("%2$s").append("<br/>");
                    stepId = "10.8";
                    stringBuilder.append(fuel_auto_cnt).append(" ").append("%1$s").append(auto_cnt_fuel).append("%2$s").append("<br/>");
                    stepId = "10.9";
                    // Kilometre values go through formatInt before they are placed between the
                    // highlight placeholders.
                    stringBuilder.append(min_km_auto).append(" ").append("%1$s").append(this.messenger.formatInt(auto_min_km)).append("%2$s").append("<br/>");
                    stepId = "10.10";
                    stringBuilder.append(max_km_auto).append(" ").append("%1$s").append(this.messenger.formatInt(auto_max_km)).append("%2$s");
                } while (cursor.moveToNext());
            }
            stepId = "20";
            String strCondition;
            if (stringBuilder.length() > 0) {
                strCondition = stringBuilder.toString();
                stepId = "21";
                Spanned spanned;
                // Android N and later use the fromHtml overload with flags; older versions only
                // have the single-argument form.
                if (AppUtils.isNougatOrLater()){
                    // Formatting swaps every %1$s and %2$s for the colour tags and turns %% back
                    // into %. The HTML, including the br tags, is then parsed into styled text.
                    spanned = Html.fromHtml(String.format(strCondition, colorOpen, colorClose), Html.FROM_HTML_MODE_LEGACY);
                }
                else{
                    stepId = "22";
                    spanned = Html.fromHtml(String.format(strCondition, colorOpen, colorClose));
                }
                stepId = "23";
                statText.setText(spanned);
            }
            stepId = "24";
            // Closed here when everything succeeds; the finally block covers the failure path.
            cursor.close();
        }
        catch (Exception e) {
            this.messenger.reportError(actionCode, stepId, e);
        }
        finally {
            // Handles an exception thrown while a cursor is open, so no query result is left
            // unclosed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
