/*
 * Shows one help card inside a host activity, choosing the card by an integer that bindCard reads
 * from the activity's intent extras. That integer selects an entry of the new_funcs string array,
 * whose placeholders are filled with color tags and rendered as HTML. The same integer sets the
 * card's icon, button labels and whether the hide button shows. bindCard stores helpIndex and
 * hideButtonHidden in fields, and onClick reads them later, so the click handling relies on
 * bindCard having run first. Every method records a step label before each stage, so a caught
 * exception is reported together with the last stage reached.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class DialogFragment202 extends Fragment implements View.OnClickListener {

    /**
     * Inflated card layout, kept so that bindCard can look up its child views after onCreateView
     * returns.
     */
    private View rootView;
    /**
     * Stays -1 when the intent has no extras, and then bindCard's array lookup fails and is
     * reported.
     */
    private int helpIndex = -1;
    private AutoStaticData eventLogger;
    private AppSignatureHelper stringLookup;
    /**
     * Empty until onCreateView decodes it; the error tags in bindCard and onClick are built by
     * prefixing it.
     */
    private String logPrefix = "";
    private Activity activity;
    private Context context;
    /**
     * Set in bindCard for the card indexes that drop the hide button. onClick reads it to decide
     * whether the close button also stores the per-card flag.
     */
    private boolean hideButtonHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The layout is inflated with no parent, so the LayoutParams of its root element are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_card_helps,null);
        context = rootView.getContext();
        Context mContext = context;
        // The view's context must be an Activity. This cast sits outside the try, so a
        // ClassCastException here is not caught by this method.
        activity = (Activity) mContext;
        String step = null;
        // The helpers are created inside the try, so a failure while creating them or decoding the
        // prefix is reported with step "1" or "2".
        try {
            step = "1";
            stringLookup = new AppSignatureHelper(mContext);
            eventLogger = new AutoStaticData(context);
            step = "2";
            logPrefix = stringLookup.decodeEntry(273);
            step = "3";
            bindCard();
        } catch (Exception e) {
            eventLogger.reportError("202", step, e);
        }

        return rootView;
    }

    /**
     * Fills the card from the intent index: text, icon, button labels and hide-button visibility.
     * It then wires both buttons to this fragment's onClick.
     */
    private void bindCard(){
        //Элементы
        TextView helpText;
        Button hideButton;
        Button closeButton;
        AppCompatImageView helpIcon;

        String step = null;
        // Built before the try, so the catch block can use it whatever step failed.
        String errorTag = logPrefix + stringLookup.decodeEntry(269);
        try {
            step = "1";
            //Код помощи
            String helpIndexCode = stringLookup.decodeEntry(52);

            step = "2";
            Intent cardIntent = activity.getIntent();
            Bundle cardIntentExtras = cardIntent.getExtras();
            // When extras are present but the decoded key is missing, Bundle.getInt returns 0, and
            // that index is used.
            if (cardIntentExtras != null){
                helpIndex = cardIntentExtras.getInt(helpIndexCode); //Получаем код информации из запрошенной карточки
            }

            step = "3";
            helpText = rootView.findViewById(R.id.card_help_text);
            helpIcon = rootView.findViewById(R.id.card_help_icon_preview);
            hideButton = rootView.findViewById(R.id.card_button_hide);
            closeButton = rootView.findViewById(R.id.card_button_close);

            step = "4";
            String openTag = AppUtils.getTextColorOpenTag(context);
            String closeTag = AppUtils.closeTextColorTag();

            step = "5";
            // helpIndex indexes straight into this array. A negative or too-large index throws
            // ArrayIndexOutOfBoundsException, which is caught and reported with step "6".
            String[] newFuncs = getResources().getStringArray(R.array.new_funcs);

            step = "6";
            Spanned description;
            // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from Nougat
            // on. Older devices take the single-argument form, which is why step "7" marks that
            // branch.
            if (AppUtils.isNougatOrLater()) {
                // The format placeholders in the array entry receive the color open tag and the
                // close tag, in that order.
                description = Html.fromHtml(String.format(newFuncs[helpIndex], openTag, closeTag), Html.FROM_HTML_MODE_LEGACY);
            } else {
                step = "7";
                description = Html.fromHtml(String.format(newFuncs[helpIndex], openTag, closeTag));
            }

            helpText.setText(description);

            step = "8";

            // These indexes show no hide button. For them, pressing close also stores the card's
            // flag, so the close button does the hide button's job. For example, index 13 hides
            // the button here and shows the icon_azs icon, and closing it stores "galka_13" = 1.
            hideButtonHidden = helpIndex == 13 || helpIndex == 27 || helpIndex == 28 || helpIndex == 51
                    || helpIndex == 29 || helpIndex == 14 || helpIndex == 15 || helpIndex == 18
                    || helpIndex == 37 || helpIndex == 39 || helpIndex == 52;
            if (hideButtonHidden){hideButton.setVisibility(View.GONE);}

            step = "10";
            // Only the icon and the button labels vary by index. Any index not listed, including
            // 0, hides the preview icon.
            switch (helpIndex) {
                case 13:
                    step = "10.2";
                    helpIcon.setBackgroundResource(R.drawable.icon_azs);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 27:
                    step = "10.6";
                    helpIcon.setBackgroundResource(R.drawable.icon_add_record);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 28:
                    step = "10.7";
                    helpIcon.setBackgroundResource(R.drawable.icon_add_record);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 29:
                    step = "10.8";
                    helpIcon.setBackgroundResource(R.drawable.icon_add_record);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                // Index 1 relabels the close button to StrEvaluation, and onClick then opens the
                // app_link URL. The separate card_help_icon view is hidden for this card.
                case 1:
                    step = "16.1";
                    helpIcon.setBackgroundResource(R.drawable.navigation_icon_evaluation);
                    helpIcon.setVisibility(View.VISIBLE);
                    step = "16.2";
                    closeButton.setText(getResources().getString(R.string.StrEvaluation));
                    rootView.findViewById(R.id.card_help_icon).setVisibility(View.GONE);
                    break;

                case 14:
                    step = "10.3";
                    helpIcon.setBackgroundResource(R.drawable.icon_operation);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 15:
                    step = "10.4";
                    helpIcon.setBackgroundResource(R.drawable.icon_filter);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 16:
                    step = "10.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_saved);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 17:
                    step = "11.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_saved);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 18:
                    step = "10.5";
                    helpIcon.setBackgroundResource(R.drawable.icon_delete);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                // Index 49 turns close into StrUpdate, which opens app_full_link, and relabels the
                // hide button StrClose. Pressing hide on this card stores no flag.
                case 49:
                    step = "17.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_saved);
                    helpIcon.setVisibility(View.VISIBLE);
                    step = "17.2";
                    closeButton.setText(getResources().getString(R.string.StrUpdate));
                    hideButton.setText(getResources().getString(R.string.StrClose));
                    rootView.findViewById(R.id.card_help_icon).setVisibility(View.GONE);
                    break;

                case 52:
                    step = "18.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_imaage);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                // Index 55 relabels close as StrDonate, which opens ActivityNoNavigation, and the
                // hide button as StrClose. As with 49, pressing hide here stores no flag.
                case 55:
                    step = "19.1";
                    helpIcon.setBackgroundResource(R.drawable.navigation_icon_thank);
                    helpIcon.setVisibility(View.VISIBLE);
                    closeButton.setText(getResources().getString(R.string.StrDonate));
                    hideButton.setText(getResources().getString(R.string.StrClose));
                    break;

                case 38:
                    step = "14.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_saved);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 39:
                    step = "15.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_delete);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 37:
                    step = "13.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_delete);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 51:
                    step = "17.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_add_record);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                case 36:
                    step = "12.1";
                    helpIcon.setBackgroundResource(R.drawable.icon_saved);
                    helpIcon.setVisibility(View.VISIBLE);
                    break;

                default:
                    helpIcon.setVisibility(View.GONE);
                    break;
            }
            //Установка 2 кнопок для действий с карточкой
            step = "11";
            // Both buttons share this fragment as their listener, and onClick tells them apart by
            // view id.
            hideButton.setOnClickListener(this);

            closeButton.setOnClickListener(this);
        } catch (Exception e) {
            eventLogger.reportError(errorTag, step, e);
        }
    }

    /**
     * Handles the two card buttons using helpIndex and hideButtonHidden as bindCard left them.
     * Both button paths finish the host activity.
     */
    @Override
    public void onClick(View view) {
        String step = null;
        // A failure while decoding this tag happens outside the try, so it is not reported through
        // reportError.
        String errorTag = logPrefix + stringLookup.decodeEntry(15);
        try {
            step = "1";
            // This decoded key names the integer extra placed on the ActivityNoNavigation intent
            // for card 55.
            String helpIndexCode = stringLookup.decodeEntry(270);
            step = "2";
            switch (view.getId()) {
                case R.id.card_button_close:
                    switch (helpIndex) {
                        // Opens the app_link URL with ACTION_VIEW in whatever app handles it. If
                        // no app handles it, startActivity throws, the exception is caught with
                        // step "3.2", and the activity is not finished.
                        case 1: { //Ссылка
                            step = "3.1";
                            Uri uri = Uri.parse(getString(R.string.app_link));
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            step = "3.2";
                            startActivity(intent);
                            break;
                        }
                        case 55: {
                            step = "3.1";
                            Intent intentR2 = new Intent(context, ActivityNoNavigation.class);
                            // 209 is passed as the card number, so the new ActivityNoNavigation
                            // screen opens a different card.
                            intentR2.putExtra(helpIndexCode, 209);
                            step = "3.2";
                            startActivity(intentR2);
                            break;
                        }
                        case 49: {
                            step = "3.3";
                            Uri uri = Uri.parse(getString(R.string.app_full_link));
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            step = "2.4";
                            startActivity(intent);
                            break;
                        }
                        default:
                            step = "10.1";
                            // For a card whose hide button was removed, close stores the same
                            // "galka_<index>" = 1 setting that hide would store.
                            if (hideButtonHidden){eventLogger.saveSettingNumber("galka_" + helpIndex, 1);}
                            break;
                    }
                    step = "10.2";
                    // Reached after every close branch that does not throw, including cards 1, 55
                    // and 49 after they start their activity.
                    activity.finish();
                    break;
                case R.id.card_button_hide:
                    switch (helpIndex) {
                        // Cards 49 and 55 relabel hide as StrClose, so pressing it only finishes
                        // the activity and stores nothing.
                        case 49:
                        case 55:
                            step = "2";
                            break;
                        default:
                            step = "2.2";
                            // Stores 1 under "galka_" plus the index, for example "galka_1" for
                            // card 1. When no extras were given, the key becomes "galka_-1".
                            eventLogger.saveSettingNumber("galka_" + helpIndex, 1);
                            break;
                    }
                    step = "2.3";
                    activity.finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            eventLogger.reportError(errorTag, step, e);
        }

    }
}
