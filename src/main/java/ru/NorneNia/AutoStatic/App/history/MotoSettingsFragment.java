/*
 * Shows the motorcycle settings screen. onCreateView inflates the layout, creates the helper and
 * the settings store, then calls initFunc. initFunc sets three checkboxes from stored numbers and
 * sets up the help card's text and visibility. onClick writes each checkbox state back under the
 * key it was read from and shows or hides the dependent block or the help card. When a step
 * throws, the exception goes to reportError with a log suffix and a place marker naming the last
 * step reached.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class MotoSettingsFragment extends Fragment implements View.OnClickListener{
    /**
     * Starts empty and is set in onCreateView. Each method adds its own decoded suffix to it to
     * form the log tag.
     */
    private String logPrefix = "";
    private CheckBox enabledAny, autostartMain, autostartPhone;
    private View v;
    private AutoStaticData data;
    private AppSignatureHelper string;
    private Resources resources;

    private android.widget.LinearLayout motoBlock;
    private CardView helpCard;

    /**
     * Needs v, data, string and resources to be set first, so it is called only at the end of
     * onCreateView. All steps share one try, so a failure stops the later bindings, including the
     * click listeners.
     */
    private void initFunc(){
        String logSuffix = logPrefix + string.decodeEntry(269);
        String place = null;
        try {
            place = "1";
            helpCard = (CardView)v.findViewById(R.id.card_helps);
            enabledAny = (CheckBox)v.findViewById(R.id.moto_enabled);
            autostartMain = (CheckBox)v.findViewById(R.id.moto_app_enabled);
            autostartPhone = (CheckBox)v.findViewById(R.id.moto_phone_enabled);
            TextView motoText = (TextView)v.findViewById(R.id.moto_text);
            motoBlock = (android.widget.LinearLayout)v.findViewById(R.id.moto_block);

            place = "2";
            // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY is used when
            // AppUtils.isNougatOrLater() is true; otherwise the one-argument form is used.
            Spanned motoInfo = AppUtils.isNougatOrLater() ? Html.fromHtml(resources.getString(R.string.moto_info), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(resources.getString(R.string.moto_info));

            place = "3";
            motoText.setText(motoInfo);

            // общий выключатель для мотоциклов
            place = "4";
            int num = data.getSettingNumber("enabled_moto");
            enabledAny.setChecked(AppUtils.isFlagOne(num));
            // The checkbox state comes from isFlagOne, but the motorcycle block is hidden only
            // when the stored value is exactly 0.
            if(num == 0){
                motoBlock.setVisibility(View.GONE);
            }

            place = "5";
            num = data.getSettingNumber("autostart_moto");
            autostartMain.setChecked(AppUtils.isFlagOne(num));

            place = "6";
            num = data.getSettingNumber("autostart_moto0");
            autostartPhone.setChecked(AppUtils.isFlagOne(num));

            // "помощи" для этой страницы
            place = "7";
            // Entry 43 of new_funcs is this page's help text. The same number 43 is passed to
            // isHelpShown and appears in the "galka_43" key saved by the hide button.
            String[] help = getResources().getStringArray(R.array.new_funcs);
            ((TextView)v.findViewById(R.id.card_help_text)).setText(help[43]);

            place = "8";
            if(!data.isHelpShown(43)){
                helpCard.setVisibility(View.GONE);
            }

            // установка обработчика нажатий
            place = "9";
            // One handler serves all five views, and onClick tells them apart by view id.
            v.findViewById(R.id.card_button_hide).setOnClickListener(this);
            v.findViewById(R.id.card_button_close).setOnClickListener(this);
            enabledAny.setOnClickListener(this);
            autostartMain.setOnClickListener(this);
            autostartPhone.setOnClickListener(this);
        } catch (Exception e) {
            data.reportError(logSuffix, place, e);
        }
    }

    @Override
    public void onClick(View view) {
        String logSuffix = logPrefix + string.decodeEntry(15);
        String place = null;
        try {
            place = "1";
            int id = view.getId();
            place = "2";
            switch (id){
                case R.id.moto_enabled:
                    place = "4";
                    // The box has already been toggled by the click, so isChecked gives the new
                    // state. The block visibility then follows the same zero test used in
                    // initFunc.
                    int num = AppUtils.toInt(enabledAny.isChecked());
                    data.saveSettingNumber("enabled_moto", num);

                    place = "4.1";
                    if(num == 0){
                        motoBlock.setVisibility(View.GONE);
                    }else{
                        motoBlock.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.moto_app_enabled:
                    place = "5";
                    data.saveSettingNumber("autostart_moto", AppUtils.toInt(autostartMain.isChecked()));
                    break;

                case R.id.moto_phone_enabled:
                    place = "6";
                    data.saveSettingNumber("autostart_moto0", AppUtils.toInt(autostartPhone.isChecked()));
                    break;

                case R.id.card_button_hide:
                    place = "3.1";
                    // Hide also stores 1 under "galka_43". Close only hides the card in the
                    // current view, so when the view is rebuilt, initFunc's isHelpShown(43) check
                    // decides again.
                    data.saveSettingNumber("galka_43", 1);
                    place = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;

                case R.id.card_button_close:
                    place = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;
            }
        }catch (Exception e){
            data.reportError(logSuffix, place, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout is inflated without a parent, so no layout params come from container. The
        // root is kept in v for initFunc.
        v = inflater.inflate(R.layout.fragment_settings_moto, null);
        Context context = v.getContext();

        String place = null;
        try{
            place = "1";
            string = new AppSignatureHelper(context);
            data = new AutoStaticData(context);
            resources = getResources();

            place = "2";
            logPrefix = string.decodeEntry(315);

            place = "3";
            initFunc();
        }catch(Exception e){
            data.reportError("503", place, e);
        }

        return v;
    }
}
