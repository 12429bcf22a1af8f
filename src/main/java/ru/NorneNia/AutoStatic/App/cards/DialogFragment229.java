/*
 * Shows a card of running totals for operations and fuel, built from a JSON string that the host
 * activity passes in its intent extras. setupCard parses that string and hands the operations part
 * to bindOperTotals and the fuel part to bindFuelTotals. bindFuelTotals calls addFuelTypeTotal
 * once for each fuel kind present, and each call inflates one sub-card. The operations and fuel
 * stages add into four shared double fields, and bindAllTotals reads them to fill the combined
 * minus and plus lines, so it must run after both. Each method builds HTML fragments wrapped in a
 * colour tag, converts them with Html.fromHtml and reports any exception through logger with its
 * tag and the last step label reached.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

/**
 * The fragment is its own click listener, and setupCard registers it on the close button.
 */
public class DialogFragment229 extends Fragment implements View.OnClickListener{

    private Context context;
    /**
     * Used for settings lookups, number formatting and error reporting. Every catch block in this
     * class calls it, so it has to be created at step 1 of onCreateView before anything else can
     * fail.
     */
    private AutoStaticData logger;
    /**
     * Looked up by numeric entry to supply the error-tag suffixes and the intent extra key.
     */
    private AppSignatureHelper stringTable;
    private Resources resources;
    /**
     * Prefix for every error-report tag. Each method appends its own table entry to it.
     */
    private String tag;
    /**
     * Obtained by casting the inflated view's context, so the host must be an Activity. It is used
     * to read the intent and to finish the screen on close.
     */
    private Activity activity;
    private View rootView;

    /**
     * Sums the positive total_all_amount_plus from operations and the fuel amounts read while the
     * fuel type flag is nonzero; bindAllTotals reads it. These four totals start at zero only when
     * the instance is constructed, and the shown code only ever adds to them.
     */
    private double plusAmountTotal = 0;
    private double minusAmountTotal = 0;

    /**
     * The points totals are fed only by fuel sub-objects in addFuelTypeTotal. The operations
     * section never adds to them.
     */
    private double plusPointsTotal = 0;
    private double minusPointsTotal = 0;

    /**
     * Kept so that addFuelTypeTotal can inflate one sub-card per fuel kind outside onCreateView.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so any root layout params in the XML are dropped. setupCard
        // later sets explicit LinearLayout params sized to the screen.
        rootView = inflater.inflate(R.layout.fragment_show_totals, null);
        context = rootView.getContext();
        // The cast sits outside the try, so a context that is not an Activity throws straight out
        // of onCreateView instead of being reported through logger.
        activity = (Activity) context;
        this.inflater = inflater;
        // Set before the try so the tag is never null, even if the table lookup at step 2 fails.
        tag = "";
        // Records the last step entered, for the report in the catch. Step 3 can only be reported
        // when setupCard throws outside its own try, for example while building its tag.
        String currentStep = null;
        try {
            currentStep = "1";
            stringTable = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);
            resources = getResources();

            currentStep = "2";
            tag = stringTable.decodeEntry(348);

            currentStep = "3";
            // Runs all parsing and binding synchronously, so the view is fully filled before it is
            // returned.
            setupCard();
        }catch(Exception e){
            logger.reportError("229", currentStep, e);
        }

        return rootView;
    }

    /**
     * Fills the operations section from jsonOpers. If total_count is absent nothing changes. If
     * the count is zero or less, the detail block is hidden and total_oper_null is shown.
     * Otherwise it writes the count line, builds separate minus and plus texts line by line, and
     * adds any positive all-amount values to the shared amount totals.
     */
    private void bindOperTotals(@NonNull JSONObject jsonOpers){
        // Computed outside the try, so a failing lookup here propagates to setupCard's catch
        // rather than being caught by this method.
        final String current_tag = tag + stringTable.decodeEntry(349);
        String stepLabel = "Начало";
        try{
            stepLabel = "1";
            String textColorOpenTag = AppUtils.getTextColorOpenTag(context);
            stepLabel = "2"; String closeTextColorTag = AppUtils.closeTextColorTag();

            StringBuilder general = new StringBuilder();

            stepLabel = "3";
            // The distance and currency suffixes come from user settings and carry a leading
            // space, so they can be appended directly after a formatted number.
            String km = " " + logger.getSettingText("Расстояние");
            String money = " " + logger.getSettingText("Валюта");
            // The per-distance cost setting. When it is zero or less, the price-per-distance lines
            // are left out entirely, whatever the JSON holds.
            int osnova = logger.getSettingNumber("Затраты на 1км");
            // Placeholder shown in the minus or plus view when no line was built for that side.
            String total_null = resources.getString(R.string.total_null);
            String total_br = resources.getString(R.string.total_br);

            stepLabel = "4";
            // Looked up in the root view on each call. These IDs must exist in
            // fragment_show_totals; otherwise the later setText calls throw and are reported with
            // the current step label.
            TextView total_oper_count = (TextView) rootView.findViewById(R.id.total_oper_count);
            LinearLayout total_oper_block = (LinearLayout) rootView.findViewById(R.id.total_oper_block);
            TextView total_oper_text_minus = (TextView) rootView.findViewById(R.id.total_oper_text_minus);
            TextView total_oper_text_plus = (TextView) rootView.findViewById(R.id.total_oper_text_plus);

            stepLabel = "5";
            // A missing total_count means no change at all: the views keep whatever the layout
            // defines.
            if(jsonOpers.has("total_count")) {
                stepLabel = "5.1";
                int total_count = jsonOpers.getInt("total_count");
                if(total_count > 0){
                    stepLabel = "5.2";
                    general.append(resources.getString(R.string.total_oper_count));
                    general.append(" ");
                    general.append(textColorOpenTag);
                    general.append(logger.formatSum(String.valueOf(total_count)));
                    general.append(closeTextColorTag);

                    stepLabel = "6";
                    if(jsonOpers.has("total_rastoayn")){
                        stepLabel = "6.1";
                        int total_rastoayn = jsonOpers.getInt("total_rastoayn");

                        stepLabel = "6.2";
                        // The count line is always present by this point, so the separator is
                        // always added. For example, count 12 and distance 3400 give two lines
                        // joined by total_br. Unlike the fuel sub-cards, the distance here is
                        // shown even when it is zero.
                        if(general.length() > 0)general.append(total_br);

                        stepLabel = "6.3";
                        general.append(resources.getString(R.string.total_km));
                        general.append(" ");
                        general.append(textColorOpenTag);
                        general.append(logger.formatSum(String.valueOf(total_rastoayn)));
                        general.append(km);
                        general.append(closeTextColorTag);
                    }

                    stepLabel = "6.4";
                    Spanned spanned;
                    // FROM_HTML_MODE_LEGACY requires API 24. Older devices use the single-argument
                    // overload, which legacy mode matches.
                    if(AppUtils.isNougatOrLater()) {
                        spanned = Html.fromHtml(general.toString(), Html.FROM_HTML_MODE_LEGACY);
                    }else{
                        stepLabel = "6.5";
                        spanned = Html.fromHtml(general.toString());
                    }

                    stepLabel = "6.6";
                    total_oper_count.setText(spanned);

                    stepLabel = "7";
                    // Outgoing and incoming values go into separate builders. Each line is added
                    // only for a strictly positive value, so zero and negative entries leave no
                    // trace.
                    StringBuilder minus_type_text = new StringBuilder();
                    StringBuilder plus_type_text = new StringBuilder();

                    stepLabel = "8";
                    if(jsonOpers.has("total_amount_minus")){
                        stepLabel = "8.1";
                        double total_amount_minus = jsonOpers.getDouble("total_amount_minus");

                        stepLabel = "8.2";
                        // This is the first possible minus line, so it needs no separator check.
                        if(total_amount_minus > 0) {
                            minus_type_text.append(resources.getString(R.string.total_amount));
                            minus_type_text.append(" ");
                            minus_type_text.append(textColorOpenTag);
                            minus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_amount_minus)));
                            minus_type_text.append(money);
                            minus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "9";
                    if(jsonOpers.has("total_amount_plus")){
                        stepLabel = "9.1";
                        double total_amount_plus = jsonOpers.getDouble("total_amount_plus");

                        stepLabel = "9.2";
                        if(total_amount_plus > 0) {
                            plus_type_text.append(resources.getString(R.string.total_amount));
                            plus_type_text.append(" ");
                            plus_type_text.append(textColorOpenTag);
                            plus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_amount_plus)));
                            plus_type_text.append(money);
                            plus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "10";
                    if(jsonOpers.has("total_work_minus")){
                        stepLabel = "10.1";
                        double total_work_minus = jsonOpers.getDouble("total_work_minus");

                        stepLabel = "10.2";
                        if(total_work_minus > 0) {
                            stepLabel = "10.3";
                            // A separator is added only when an earlier line exists, so a text
                            // never starts with total_br. For example, with total_amount_minus 0
                            // and total_work_minus 150.5, the minus text begins directly with the
                            // work line.
                            if(minus_type_text.length() > 0)minus_type_text.append(total_br);

                            stepLabel = "10.4";
                            minus_type_text.append(resources.getString(R.string.total_work));
                            minus_type_text.append(" ");
                            minus_type_text.append(textColorOpenTag);
                            minus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_work_minus)));
                            minus_type_text.append(money);
                            minus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "11";
                    if(jsonOpers.has("total_work_plus")){
                        stepLabel = "11.1";
                        double total_work_plus = jsonOpers.getDouble("total_work_plus");

                        stepLabel = "11.2";
                        if(total_work_plus > 0) {
                            stepLabel = "11.3";
                            if(plus_type_text.length() > 0)plus_type_text.append(total_br);

                            stepLabel = "11.4";
                            plus_type_text.append(resources.getString(R.string.total_work));
                            plus_type_text.append(" ");
                            plus_type_text.append(textColorOpenTag);
                            plus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_work_plus)));
                            plus_type_text.append(money);
                            plus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "12";
                    // Same pattern for the total_zapch pair. The keys are matched exactly as
                    // written here.
                    if(jsonOpers.has("total_zapch_minus")){
                        stepLabel = "12.1";
                        double total_zapch_minus = jsonOpers.getDouble("total_zapch_minus");

                        stepLabel = "12.2";
                        if(total_zapch_minus > 0) {
                            stepLabel = "12.3";
                            if(minus_type_text.length() > 0)minus_type_text.append(total_br);

                            stepLabel = "12.4";
                            minus_type_text.append(resources.getString(R.string.total_zapch));
                            minus_type_text.append(" ");
                            minus_type_text.append(textColorOpenTag);
                            minus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_zapch_minus)));
                            minus_type_text.append(money);
                            minus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "13";
                    if(jsonOpers.has("total_zapch_plus")){
                        stepLabel = "13.1";
                        double total_zapch_plus = jsonOpers.getDouble("total_zapch_plus");

                        stepLabel = "13.2";
                        if(total_zapch_plus > 0) {
                            stepLabel = "13.3";
                            if(plus_type_text.length() > 0)plus_type_text.append(total_br);

                            stepLabel = "13.4";
                            plus_type_text.append(resources.getString(R.string.total_zapch));
                            plus_type_text.append(" ");
                            plus_type_text.append(textColorOpenTag);
                            plus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_zapch_plus)));
                            plus_type_text.append(money);
                            plus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "14";
                    // Only the all-amount values feed the shared totals. The total_amount,
                    // total_work and total_zapch lines above are for display only, so
                    // bindAllTotals does not count them twice.
                    if(jsonOpers.has("total_all_amount_minus")){
                        stepLabel = "14.1";
                        double total_all_amount_minus = jsonOpers.getDouble("total_all_amount_minus");

                        stepLabel = "14.2";
                        if(total_all_amount_minus > 0) {
                            stepLabel = "14.3";
                            if(minus_type_text.length() > 0)minus_type_text.append(total_br);

                            stepLabel = "14.4";
                            // The value is added to the total before any text is appended. If a
                            // formatting call below throws, the shared sum still includes this
                            // value.
                            minusAmountTotal += total_all_amount_minus;
                            minus_type_text.append(resources.getString(R.string.total_all));
                            minus_type_text.append(" ");
                            minus_type_text.append(textColorOpenTag);
                            minus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_all_amount_minus)));
                            minus_type_text.append(money);
                            minus_type_text.append(closeTextColorTag);
                        }
                    }

                    stepLabel = "15";
                    if(jsonOpers.has("total_all_amount_plus")){
                        stepLabel = "15.1";
                        double total_all_amount_plus = jsonOpers.getDouble("total_all_amount_plus");

                        stepLabel = "15.2";
                        if(total_all_amount_plus > 0) {
                            stepLabel = "15.3";
                            if(plus_type_text.length() > 0)plus_type_text.append(total_br);

                            stepLabel = "15.4";
                            plusAmountTotal += total_all_amount_plus;
                            plus_type_text.append(resources.getString(R.string.total_all));
                            plus_type_text.append(" ");
                            plus_type_text.append(textColorOpenTag);
                            plus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_all_amount_plus)));
                            plus_type_text.append(money);
                            plus_type_text.append(closeTextColorTag);
                        }
                    }

                    // The price lines depend on the setting, not on the JSON: with osnova at 0, a
                    // present total_price_km_minus is ignored.
                    if(osnova > 0){
                        stepLabel = "16";
                        if(jsonOpers.has("total_price_km_minus")){
                            stepLabel = "16.1";
                            double total_price_km_minus = jsonOpers.getDouble("total_price_km_minus");

                            stepLabel = "16.2";
                            if(total_price_km_minus > 0){
                                stepLabel = "16.3";
                                if(minus_type_text.length() > 0)minus_type_text.append(total_br);

                                stepLabel = "16.4";
                                minus_type_text.append(resources.getString(R.string.total_price));
                                // The label is followed by the distance suffix from settings, then
                                // ": " and the value, which gives a per-distance heading.
                                minus_type_text.append(km);
                                minus_type_text.append(": ");
                                minus_type_text.append(textColorOpenTag);
                                minus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_price_km_minus)));
                                minus_type_text.append(money);
                                minus_type_text.append(closeTextColorTag);
                            }
                        }

                        stepLabel = "17";
                        if(jsonOpers.has("total_price_km_plus")){
                            stepLabel = "17.1";
                            double total_price_km_plus = jsonOpers.getDouble("total_price_km_plus");

                            stepLabel = "17.2";
                            if(total_price_km_plus > 0){
                                stepLabel = "17.3";
                                if(plus_type_text.length() > 0)plus_type_text.append(total_br);

                                stepLabel = "17.4";
                                plus_type_text.append(resources.getString(R.string.total_price));
                                plus_type_text.append(km);
                                plus_type_text.append(": ");
                                plus_type_text.append(textColorOpenTag);
                                plus_type_text.append(logger.formatSum(AppUtils.formatTwoDecimals(total_price_km_plus)));
                                plus_type_text.append(money);
                                plus_type_text.append(closeTextColorTag);
                            }
                        }
                    }

                    stepLabel = "18";
                    if(minus_type_text.length() > 0){
                        stepLabel = "18.1";
                        Spanned minusSpanned;
                        if(AppUtils.isNougatOrLater()) {
                            minusSpanned = Html.fromHtml(minus_type_text.toString(), Html.FROM_HTML_MODE_LEGACY);
                        }else{
                            stepLabel = "18.2";
                            minusSpanned = Html.fromHtml(minus_type_text.toString());
                        }

                        stepLabel = "18.3";
                        total_oper_text_minus.setText(minusSpanned);
                    }else {
                        // Sets the plain placeholder string directly, without HTML conversion.
                        total_oper_text_minus.setText(total_null);
                    }

                    stepLabel = "19";
                    if(plus_type_text.length() > 0){
                        stepLabel = "19.1";
                        Spanned plusSpanned;
                        if(AppUtils.isNougatOrLater()) {
                            plusSpanned = Html.fromHtml(plus_type_text.toString(), Html.FROM_HTML_MODE_LEGACY);
                        }else{
                            stepLabel = "19.2";
                            plusSpanned = Html.fromHtml(plus_type_text.toString());
                        }

                        stepLabel = "19.3";
                        total_oper_text_plus.setText(plusSpanned);
                    }else {
                        total_oper_text_plus.setText(total_null);
                    }

                }else{
                    // With a zero or negative count, the detail block is hidden and the count view
                    // shows total_oper_null. The shared totals are left untouched.
                    stepLabel = "20";
                    total_oper_block.setVisibility(View.GONE);
                    total_oper_count.setText(resources.getString(R.string.total_oper_null));
                }
            }
        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

    /**
     * Fills the fuel section. The count line comes first. total_type_fuel then selects which side
     * is shown for the section and for every sub-card: 0 or a missing key keeps the minus panel,
     * and any other value keeps the plus panel. Each of the four fuel sub-objects present is
     * handed to addFuelTypeTotal in the fixed order null, benzin, gaz, dt, which is also the order
     * of the inflated cards.
     */
    private void bindFuelTotals(@NonNull JSONObject jsonFuels){
        final String current_tag = tag + stringTable.decodeEntry(350);
        String stepLabel = "Начало";
        try{
            stepLabel = "1";
            String textColorOpenTag = AppUtils.getTextColorOpenTag(context);
            stepLabel = "2"; String closeTextColorTag = AppUtils.closeTextColorTag();

            StringBuilder general = new StringBuilder();

            stepLabel = "3";
            TextView total_fuel_count = (TextView) rootView.findViewById(R.id.total_fuel_count);
            LinearLayout total_fuel_block = (LinearLayout) rootView.findViewById(R.id.total_fuel_block);
            RelativeLayout total_fuel_minus = (RelativeLayout) rootView.findViewById(R.id.total_fuel_minus);
            RelativeLayout total_fuel_plus = (RelativeLayout) rootView.findViewById(R.id.total_fuel_plus);

            stepLabel = "4";
            // As with operations, a missing total_count leaves the section untouched.
            if(jsonFuels.has("total_count")) {
                stepLabel = "4.1";
                int total_count = jsonFuels.getInt("total_count");
                if(total_count > 0){

                    stepLabel = "4.2";
                    general.append(resources.getString(R.string.total_fuel_count));
                    general.append(" ");
                    general.append(textColorOpenTag);
                    general.append(logger.formatSum(String.valueOf(total_count)));
                    general.append(closeTextColorTag);

                    stepLabel = "5.1";
                    Spanned spanned;
                    if(AppUtils.isNougatOrLater()) {
                        spanned = Html.fromHtml(general.toString(), Html.FROM_HTML_MODE_LEGACY);
                    }else{
                        stepLabel = "5.2";
                        spanned = Html.fromHtml(general.toString());
                    }

                    stepLabel = "5.3";
                    total_fuel_count.setText(spanned);

                    // Defaults to 0, so a payload without total_type_fuel is treated as the minus
                    // case.
                    int type_total = 0;

                    stepLabel = "6";
                    if(jsonFuels.has("total_type_fuel")) {
                        stepLabel = "6.1";
                        type_total = jsonFuels.getInt("total_type_fuel");
                    }

                    stepLabel = "6.2";
                    if(type_total == 0){
                        // Only the section-level panels are toggled here. Each sub-card toggles
                        // its own pair in addFuelTypeTotal using the same value.
                        total_fuel_plus.setVisibility(View.GONE);
                    }else{
                        total_fuel_minus.setVisibility(View.GONE);
                    }

                    stepLabel = "7";
                    if(jsonFuels.has("total_fuel_null")){
                        stepLabel = "7.1";
                        // The nested value is read as a string and parsed again. A value that is
                        // not valid JSON throws here, which stops the remaining fuel kinds from
                        // being added.
                        JSONObject total_fuel_null = new JSONObject(jsonFuels.getString("total_fuel_null"));

                        stepLabel = "7.2";
                        addFuelTypeTotal(total_fuel_null, type_total, resources.getString(R.string.total_type_fuel_null));
                    }

                    stepLabel = "8";
                    if(jsonFuels.has("total_fuel_benzin")){
                        stepLabel = "8.1";
                        JSONObject total_fuel_benzin = new JSONObject(jsonFuels.getString("total_fuel_benzin"));

                        stepLabel = "8.2";
                        addFuelTypeTotal(total_fuel_benzin, type_total, resources.getString(R.string.total_type_fuel_benzin));
                    }

                    stepLabel = "9";
                    if(jsonFuels.has("total_fuel_gaz")){
                        stepLabel = "9.1";
                        JSONObject total_fuel_gaz = new JSONObject(jsonFuels.getString("total_fuel_gaz"));

                        stepLabel = "9.2";
                        addFuelTypeTotal(total_fuel_gaz, type_total, resources.getString(R.string.total_type_fuel_gaz));
                    }

                    stepLabel = "10";
                    if(jsonFuels.has("total_fuel_dt")){
                        stepLabel = "10.1";
                        JSONObject total_fuel_dt = new JSONObject(jsonFuels.getString("total_fuel_dt"));

                        stepLabel = "10.2";
                        addFuelTypeTotal(total_fuel_dt, type_total, resources.getString(R.string.total_type_fuel_dt));
                    }

                }else{
                    // A zero or negative count hides the block and shows total_fuel_null. No
                    // sub-cards are inflated, so fuel adds nothing to the shared totals.
                    total_fuel_block.setVisibility(View.GONE);
                    total_fuel_count.setText(resources.getString(R.string.total_fuel_null));
                }
            }
        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

    /**
     * Inflates one sub-card for a single fuel kind and appends it to total_type_fuel_block.
     * type_total decides which panel stays visible and which key variant is read: each field uses
     * its _minus key when type_total is 0 and its _plus key otherwise. The amount and points
     * values go to the matching shared totals.
     */
    private void addFuelTypeTotal(@NonNull JSONObject jsonFuelType, int type_total, @NonNull String fuelType){
        final String current_tag = tag + stringTable.decodeEntry(351);
        String stepLabel = "Начало";
        try{
            stepLabel = "1";
            String textColorOpenTag = AppUtils.getTextColorOpenTag(context);
            stepLabel = "2"; String closeTextColorTag = AppUtils.closeTextColorTag();

            StringBuilder fuelTypeText = new StringBuilder();

            stepLabel = "3";
            // Settings are read again on each call, so this runs once per fuel kind present, up to
            // four times per card.
            String km = " " + logger.getSettingText("Расстояние");
            String money = " " + logger.getSettingText("Валюта");
            int osnova = logger.getSettingNumber("Затраты на 1км");
            String total_br = resources.getString(R.string.total_br);

            stepLabel = "4";
            LinearLayout total_type_fuel_block = (LinearLayout) rootView.findViewById(R.id.total_type_fuel_block);

            stepLabel = "5";
            // Passing the block as parent with attachToRoot false gives the card the block's
            // layout params without adding it. It is added only at step 15, so an exception before
            // then leaves this card out.
            View convertView = inflater.inflate(R.layout.item_card_type_fuel_total, total_type_fuel_block, false);

            stepLabel = "5.1";
            TextView type_fuel_title = (TextView) convertView.findViewById(R.id.total_type_fuel_title);
            RelativeLayout total_type_fuel_minus = (RelativeLayout) convertView.findViewById(R.id.total_type_fuel_minus);
            RelativeLayout total_type_fuel_plus = (RelativeLayout) convertView.findViewById(R.id.total_type_fuel_plus);
            TextView total_type_fuel_text_minus = (TextView) convertView.findViewById(R.id.total_type_fuel_text_minus);
            TextView total_type_fuel_text_plus = (TextView) convertView.findViewById(R.id.total_type_fuel_text_plus);

            stepLabel = "6";
            // The title joins the generic title string with the fuel label that bindFuelTotals
            // passed in.
            type_fuel_title.setText(resources.getString(R.string.total_type_fuel_title) + " " + fuelType);

            if(type_total == 0){
                total_type_fuel_plus.setVisibility(View.GONE);
            }else{
                total_type_fuel_minus.setVisibility(View.GONE);
            }

            stepLabel = "8";
            if(jsonFuelType.has("total_rastoayn")){
                stepLabel = "8.1";
                int total_rastoayn = jsonFuelType.getInt("total_rastoayn");

                stepLabel = "8.2";
                // Unlike the operations section, a zero distance adds no line here.
                if(total_rastoayn > 0) {
                    fuelTypeText.append(resources.getString(R.string.total_km));
                    fuelTypeText.append(" ");
                    fuelTypeText.append(textColorOpenTag);
                    fuelTypeText.append(logger.formatSum(String.valueOf(total_rastoayn)));
                    fuelTypeText.append(km);
                    fuelTypeText.append(closeTextColorTag);
                }
            }

            stepLabel = "9";
            // The local names keep the _minus spelling, but when type_total is nonzero they hold
            // the _plus value. For example, type_total 1 reads total_amount_plus.
            String key = "total_amount_minus";
            if(type_total != 0){
                //искать total_amount_plus
                key = "total_amount_plus";
            }
            if(jsonFuelType.has(key)){
                stepLabel = "9.1";
                double total_amount_minus = jsonFuelType.getDouble(key);

                stepLabel = "9.2";
                if(total_amount_minus > 0) {

                    stepLabel = "9.3";
                    if(type_total == 0){
                        // Example: operations total_all_amount_minus of 1000, plus a fuel amount
                        // of 500 with type_total 0, leaves minusAmountTotal at 1500 for
                        // bindAllTotals.
                        minusAmountTotal += total_amount_minus;
                    }else{
                        plusAmountTotal += total_amount_minus;
                    }

                    stepLabel = "9.4";
                    if(fuelTypeText.length() > 0)fuelTypeText.append(total_br);

                    stepLabel = "9.5";
                    fuelTypeText.append(resources.getString(R.string.total_amount));
                    fuelTypeText.append(" ");
                    fuelTypeText.append(textColorOpenTag);
                    fuelTypeText.append(logger.formatSum(AppUtils.formatTwoDecimals(total_amount_minus)));
                    fuelTypeText.append(money);
                    fuelTypeText.append(closeTextColorTag);
                }
            }

            stepLabel = "10";
            key = "total_balli_minus";
            if(type_total != 0){
                //искать total_balli_plus
                key = "total_balli_plus";
            }
            if(jsonFuelType.has(key)){
                stepLabel = "10.1";
                double total_balli_minus = jsonFuelType.getDouble(key);

                stepLabel = "10.2";
                // Points feed only the points totals. The line is suffixed with the currency
                // setting, just like the money lines.
                if(total_balli_minus > 0) {

                    if(type_total == 0){
                        minusPointsTotal += total_balli_minus;
                    }else{
                        plusPointsTotal += total_balli_minus;
                    }

                    stepLabel = "10.4";
                    if(fuelTypeText.length() > 0)fuelTypeText.append(total_br);

                    stepLabel = "10.5";
                    fuelTypeText.append(resources.getString(R.string.total_balli));
                    fuelTypeText.append(" ");
                    fuelTypeText.append(textColorOpenTag);
                    fuelTypeText.append(logger.formatSum(AppUtils.formatTwoDecimals(total_balli_minus)));
                    fuelTypeText.append(money);
                    fuelTypeText.append(closeTextColorTag);
                }
            }

            stepLabel = "11";
            key = "total_litr_minus";
            if(type_total != 0){
                //искать total_litr_plus
                key = "total_litr_plus";
            }
            if(jsonFuelType.has(key)){
                stepLabel = "11.1";
                double total_litr_minus = jsonFuelType.getDouble(key);

                stepLabel = "11.2";
                // Litre values are shown without a unit suffix.
                if(total_litr_minus > 0) {

                    if(fuelTypeText.length() > 0)fuelTypeText.append(total_br);

                    stepLabel = "11.3";
                    fuelTypeText.append(resources.getString(R.string.total_litr));
                    fuelTypeText.append(" ");
                    fuelTypeText.append(textColorOpenTag);
                    fuelTypeText.append(logger.formatSum(AppUtils.formatTwoDecimals(total_litr_minus)));
                    fuelTypeText.append(closeTextColorTag);
                }
            }

            stepLabel = "12";
            key = "total_expenses_minus";
            if(type_total != 0){
                //искать total_expenses_plus
                key = "total_expenses_plus";
            }
            if(jsonFuelType.has(key)){
                stepLabel = "12.1";
                double total_expenses_minus = jsonFuelType.getDouble(key);

                stepLabel = "12.2";
                if(total_expenses_minus > 0) {
                    // The resource is a format template that takes, in this order, the opening
                    // colour tag, the closing tag, the formatted value and the distance suffix.
                    // The template alone decides where each one lands.
                    String total_expenses = String.format(resources.getString(R.string.total_expenses),
                            textColorOpenTag,
                            closeTextColorTag,
                            logger.formatSum(AppUtils.formatTwoDecimals(total_expenses_minus)),
                            km);

                    if(fuelTypeText.length() > 0)fuelTypeText.append(total_br);
                    stepLabel = "12.3";
                    fuelTypeText.append(total_expenses);
                }
            }

            // Same settings gate as in bindOperTotals: with osnova at zero or less, no price line
            // is read.
            if(osnova > 0) {
                stepLabel = "13";
                key = "total_price_km_minus";
                if(type_total != 0){
                    //искать total_price_km_plus
                    key = "total_price_km_plus";
                }
                if(jsonFuelType.has(key)){
                    stepLabel = "13.1";
                    double total_price_km_minus = jsonFuelType.getDouble(key);

                    stepLabel = "13.2";
                    if(total_price_km_minus > 0){
                        if(fuelTypeText.length() > 0)fuelTypeText.append(total_br);

                        stepLabel = "13.3";
                        fuelTypeText.append(resources.getString(R.string.total_price));
                        fuelTypeText.append(km);
                        fuelTypeText.append(": ");
                        fuelTypeText.append(textColorOpenTag);
                        fuelTypeText.append(logger.formatSum(AppUtils.formatTwoDecimals(total_price_km_minus)));
                        fuelTypeText.append(money);
                        fuelTypeText.append(closeTextColorTag);
                    }
                }
            }

            stepLabel = "14";
            // If no line was built, the chosen panel's text view keeps its layout default. No
            // placeholder is set here, unlike the operations section.
            if(fuelTypeText.length() > 0){
                stepLabel = "14.1";
                Spanned fuelTypeSpanned;
                if(AppUtils.isNougatOrLater()) {
                    fuelTypeSpanned = Html.fromHtml(fuelTypeText.toString(), Html.FROM_HTML_MODE_LEGACY);
                }else{
                    stepLabel = "14.2";
                    fuelTypeSpanned = Html.fromHtml(fuelTypeText.toString());
                }
                stepLabel = "14.3";
                // Writes only to the panel that was left visible above, so the hidden panel's text
                // is never set.
                if(type_total == 0){
                    total_type_fuel_text_minus.setText(fuelTypeSpanned);
                }else{
                    total_type_fuel_text_plus.setText(fuelTypeSpanned);
                }
            }

            stepLabel = "15";
            // Appended last, so the cards stack in the order of the calls.
            total_type_fuel_block.addView(convertView);

        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

    /**
     * Builds the combined minus and plus texts only from the four shared fields, so it reflects
     * whatever the earlier binding calls added. Each side shows an amount line and a points line
     * when the value is positive, or total_null when neither is.
     */
    private void bindAllTotals(){
        final String current_tag = tag + stringTable.decodeEntry(352);
        String stepLabel = "Начало";
        try{
            stepLabel = "1";
            String textColorOpenTag = AppUtils.getTextColorOpenTag(context);
            stepLabel = "2"; String closeTextColorTag = AppUtils.closeTextColorTag();

            stepLabel = "3";
            StringBuilder general_minus = new StringBuilder();
            StringBuilder general_plus = new StringBuilder();
            String money = " " + logger.getSettingText("Валюта");
            String total_null = resources.getString(R.string.total_null);
            String total_br = resources.getString(R.string.total_br);

            stepLabel = "4";
            TextView total_all_text_minus = (TextView) rootView.findViewById(R.id.total_all_text_minus);
            TextView total_all_text_plus = (TextView) rootView.findViewById(R.id.total_all_text_plus);

            stepLabel = "5";
            // A value of exactly zero or below shows nothing, so a side with no positive totals
            // falls through to the placeholder.
            if(minusAmountTotal > 0) {
                general_minus.append(resources.getString(R.string.total_amount));
                general_minus.append(" ");
                general_minus.append(textColorOpenTag);
                general_minus.append(logger.formatSum(AppUtils.formatTwoDecimals(minusAmountTotal)));
                general_minus.append(money);
                general_minus.append(closeTextColorTag);
            }

            stepLabel = "6";
            if(plusAmountTotal > 0) {
                general_plus.append(resources.getString(R.string.total_amount));
                general_plus.append(" ");
                general_plus.append(textColorOpenTag);
                general_plus.append(logger.formatSum(AppUtils.formatTwoDecimals(plusAmountTotal)));
                general_plus.append(money);
                general_plus.append(closeTextColorTag);
            }

            stepLabel = "7";
            if(minusPointsTotal > 0) {
                // Separator only between lines: with amount 0 and points 20, the minus text starts
                // directly with the points line.
                if(general_minus.length() > 0)general_minus.append(total_br);

                stepLabel = "7.1";
                general_minus.append(resources.getString(R.string.total_balli));
                general_minus.append(" ");
                general_minus.append(textColorOpenTag);
                general_minus.append(logger.formatSum(AppUtils.formatTwoDecimals(minusPointsTotal)));
                general_minus.append(money);
                general_minus.append(closeTextColorTag);
            }

            stepLabel = "8";
            if(plusPointsTotal > 0) {
                if(general_plus.length() > 0)general_plus.append(total_br);

                stepLabel = "8.1";
                general_plus.append(resources.getString(R.string.total_balli));
                general_plus.append(" ");
                general_plus.append(textColorOpenTag);
                general_plus.append(logger.formatSum(AppUtils.formatTwoDecimals(plusPointsTotal)));
                general_plus.append(money);
                general_plus.append(closeTextColorTag);
            }

            stepLabel = "9";
            if(general_minus.length() > 0){
                stepLabel = "9.1";
                Spanned minusSpanned;
                if(AppUtils.isNougatOrLater()) {
                    minusSpanned = Html.fromHtml(general_minus.toString(), Html.FROM_HTML_MODE_LEGACY);
                }else{
                    stepLabel = "9.2";
                    minusSpanned = Html.fromHtml(general_minus.toString());
                }
                stepLabel = "9.3";
                total_all_text_minus.setText(minusSpanned);
            }else{
                total_all_text_minus.setText(total_null);
            }

            stepLabel = "10";
            if(general_plus.length() > 0){

                stepLabel = "10.1";
                Spanned plusSpanned;
                if(AppUtils.isNougatOrLater()) {
                    plusSpanned = Html.fromHtml(general_plus.toString(), Html.FROM_HTML_MODE_LEGACY);
                }else{
                    stepLabel = "10.2";
                    plusSpanned = Html.fromHtml(general_plus.toString());
                }
                stepLabel = "10.3";
                total_all_text_plus.setText(plusSpanned);
            }else{
                total_all_text_plus.setText(total_null);
            }

        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

    /**
     * Reads the card JSON from the host activity's intent and sizes the root view to the screen.
     * When total_opers is present, it binds operations, fuel and the combined totals in that
     * order, then wires the close button.
     */
    private void setupCard(){
        final String current_tag = tag + stringTable.decodeEntry(269);
        String stepLabel = "Начало";
        try{
            stepLabel = "1";
            // Extra key looked up from the string table. The extras Bundle is read with this key.
            String mAppSignatureHelper_250 = stringTable.decodeEntry(283);
            stepLabel = "2";
            Intent intent = activity.getIntent();

            // Stays empty when the intent has no extras. Bundle.getString returns null when the
            // key is absent, so the guard below sees either an empty string or null in those
            // cases.
            String cardJson = "";

            Bundle arguments = intent.getExtras();
            if (arguments != null)
                cardJson = arguments.getString(mAppSignatureHelper_250);

            stepLabel = "3";
            Button card_button_close = (Button) rootView.findViewById(R.id.card_button_close);

            stepLabel = "3.1";
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Uses the shorter screen side so the card width does not change with orientation.
            // Example: 1080 by 2340 pixels gives 1080 * 0.95 = 1026.0, rounded to 1026. The value
            // is in pixels.
            int smallestWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            double widthLayoutDp = smallestWidth * 0.95;
            // LinearLayout params are set directly on the root, replacing the params dropped by
            // inflating with a null parent.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams((int) Math.round(widthLayoutDp), LinearLayout.LayoutParams.WRAP_CONTENT);
            rootView.setLayoutParams(params);

            stepLabel = "4";
            if(AppUtils.isNotNullOrEmpty(cardJson)) {
                stepLabel = "5";
                JSONObject resCard = new JSONObject(cardJson);

                stepLabel = "6";
                // Only total_opers is checked. total_fuels is then read unconditionally, so a
                // payload with operations but no fuels throws at step 9, after the operations
                // section is already filled.
                if (resCard.has("total_opers")) {

                    stepLabel = "7";
                    JSONObject jsonOpers = new JSONObject(resCard.getString("total_opers"));
                    stepLabel = "8";
                    // Must come before bindAllTotals, which reads the totals this call adds.
                    bindOperTotals(jsonOpers);

                    stepLabel = "9";
                    JSONObject jsonFuels = new JSONObject(resCard.getString("total_fuels"));
                    stepLabel = "10";
                    bindFuelTotals(jsonFuels);

                    stepLabel = "11";
                    // Called last, so the shared totals include operations and every fuel kind
                    // that was added.
                    bindAllTotals();

                }
            }

            stepLabel = "12";
            // Reached only when every earlier step completed. An exception above skips this
            // registration.
            card_button_close.setOnClickListener(this);
        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

    /**
     * Closing finishes the whole host activity, not just this fragment. Clicks from any other view
     * are ignored.
     */
    @Override
    public void onClick(View v){
        final String current_tag = tag + stringTable.decodeEntry(15);
        String stepLabel = "Начало";
        try {
            stepLabel = "1";
            if (v.getId() == R.id.card_button_close) {

                stepLabel = "2.1";
                activity.finish();

            }
        }catch (Exception e){
            logger.reportError(current_tag, stepLabel, e);
        }
    }

}
