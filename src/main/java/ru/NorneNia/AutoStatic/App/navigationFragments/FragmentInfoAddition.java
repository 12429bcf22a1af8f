/*
 * Tells the user whether an addition is present and offers a button that opens the app_full_link
 * address in a viewer. The true or false result of AdditionLimits.canAdd(false) selects both the
 * status text and the button label. A colored HTML list is also set, built with the same color
 * tags used elsewhere. Each stage of populateViews runs in its own try, and a failure reports the
 * error and returns, leaving the later views unfilled.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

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

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class FragmentInfoAddition extends Fragment implements View.OnClickListener {
    
    private AutoStaticData notifier;
    private View rootView;
    private AppSignatureHelper strings;
    private Context context;
    private String logPrefix = "";
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info_addition, null);
        context = rootView.getContext();
        Activity act = (Activity) context;
        String curStep = null;

        try {
            curStep = "1";
            strings = new AppSignatureHelper(context);
            notifier = new AutoStaticData(context);
            curStep = "2";
            logPrefix = strings.decodeEntry(332);
            curStep = "3";
            populateViews();
        } catch (Exception e) {
            // The fixed code "222" is used because logPrefix may not be set when this block fails.
            notifier.reportError("222", curStep, e);
        }
        
        return rootView;
    }
    
    private void populateViews() {

        String curStep = "3";
        String prefix = logPrefix + strings.decodeEntry(269);

        TextView tvInfo, tvValue;
        Button button;

        try {
            tvInfo = rootView.findViewById(R.id.inf_addit_info);
            tvValue = rootView.findViewById(R.id.inf_addit_value);
            button = rootView.findViewById(R.id.inf_addit_button);
        } catch (Exception e) {
            curStep = "1";
            notifier.reportError(prefix, curStep, e);
            return;
        }

        Boolean isFull;
        String strValue, strButton;

        try {
            // canAdd is called with false, and its result drives only what is shown here.
            isFull = new AdditionLimits(context, notifier).canAdd(false);
        } catch (Exception e) {
            curStep = "2";
            notifier.reportError(prefix, curStep, e);
            return;
        }

        try {
            // A true result shows addition_exists with the evaluation label, and a false result
            // shows addition_no_exists with the install label.
            if (isFull) {
                strValue = getString(R.string.addition_exists);
                strButton = getString(R.string.addition_but_evaluation);
            } else {
                strValue = getString(R.string.addition_no_exists);
                strButton = getString(R.string.but_install);
            }

            tvValue.setText(strValue);
            button.setText(strButton);
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
            return;
        }

        String openTag, closeTag;

        try {
            openTag = AppUtils.getTextColorOpenTag(context);
            closeTag = AppUtils.closeTextColorTag();
        } catch (Exception e) {
            curStep = "2";
            notifier.reportError(prefix, curStep, e);
            return;
        }

        try {

            Spanned textSpan;

            // On API 24 and later, flag 0 is passed, which is the legacy mode; older devices use
            // the one-argument form.
            if (AppUtils.isNougatOrLater()) {
                textSpan = Html.fromHtml(String.format(getString(R.string.addition_list), openTag, closeTag), 0);
            } else {
                curStep = "4";
                textSpan = Html.fromHtml(String.format(getString(R.string.addition_list), openTag, closeTag));
            }

            curStep = "5";

            tvInfo.setText(textSpan);

            curStep = "6";
            button.setOnClickListener(this);

        } catch (Exception e2) {
            notifier.reportError(prefix, curStep, e2);
        }

    }

    @Override
    public void onClick(View view) {

        String prefix = logPrefix + strings.decodeEntry(15);

        String curStep = null;


        try {
            curStep = "1";
            // The button opens the same link whichever label it shows, because only the view id is
            // checked here.
            if (view.getId() == R.id.inf_addit_button) {
                curStep = "2.1";
                Uri uri = Uri.parse(getString(R.string.app_full_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                curStep = "2.2";
                startActivity(intent);
            }
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }

    }
    
}
