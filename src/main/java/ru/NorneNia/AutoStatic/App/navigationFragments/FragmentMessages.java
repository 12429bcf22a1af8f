/*
 * Shows a feedback form and sends its contents by mail. onCreateView creates the helpers and calls
 * initViews, which renders the HTML info text with clickable links and wires the send button to
 * onClick. onClick requires a non-empty message body and appends the optional e-mail. When the
 * network is available, it swaps the button for a progress bar and hands subject and body to a
 * MailSender built with this fragment as its ValueListener. onValueSet receives the send result,
 * restores the button, and shows the outcome only while viewAlive is true; onDestroyView clears
 * that flag.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MailSender;
import ru.NorneNia.AutoStatic.App.items.ValueListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

@SuppressWarnings("FieldCanBeLocal")
public class FragmentMessages extends Fragment implements View.OnClickListener, ValueListener {

    private AppSignatureHelper stringTable;
    private AutoStaticData appSettings;
    /**
     * Reset to true in onCreateView and cleared in onDestroyView, so a late MailSender result does
     * not show snackbars for a view that is gone.
     */
    private boolean viewAlive = true;
    private LinearLayout messageContainer;
    private View rootView;
    private Context context;
    private Resources resources;
    private ProgressBar progressBar;
    /**
     * Hidden while a send is in progress and restored by onValueSet or by the error path in
     * onClick.
     */
    Button sendButton;
    private String logPrefix = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewAlive = true;
        // Inflated with no parent, so the root's XML layout parameters are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.fragment_messages, null);
        context = rootView.getContext();

        Activity activity = (Activity) context;
        String stage = "1";
        try{
            stringTable = new AppSignatureHelper(context);
            appSettings = new AutoStaticData(context);
            resources = getResources();

            stage = "2";
            logPrefix = stringTable.decodeEntry(274);
            stage = "3";
            initViews();
        } catch (Exception e) {
            String errorNumber = "204";
            // A fixed number is used because logPrefix may not be decoded yet.
            appSettings.reportError(errorNumber, stage, e);
        }

        return rootView;
    }

    private void initViews() {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(269);
        try {
            stage = "1";
            // A format string that takes the colour open and close tags as its two arguments.
            String sendMessage = resources.getString(R.string.StrMes_vk);

            stage = "2";
            TextView infoView = rootView.findViewById(R.id.card_info_text);
            sendButton = rootView.findViewById(R.id.message_send);
            messageContainer = rootView.findViewById(R.id.frgm_messages);
            progressBar = rootView.findViewById(R.id.progress_send);
            stage = "3";
            String openTextColor = AppUtils.getTextColorOpenTag(context);
            String closeTextColor = AppUtils.closeTextColorTag();
            stage = "4";
            Spanned spanned;
            if (AppUtils.isNougatOrLater()) {
                // The FROM_HTML_MODE_LEGACY overload needs API 24, so older devices use the
                // single-argument form.
                spanned = Html.fromHtml(String.format(sendMessage, openTextColor, closeTextColor), Html.FROM_HTML_MODE_LEGACY);
            } else {
                stage = "7";
                spanned = Html.fromHtml(String.format(sendMessage, openTextColor, closeTextColor));
            }
            infoView.setText(spanned);
            // Without LinkMovementMethod, links in the HTML text would render but not respond to
            // taps.
            infoView.setMovementMethod(LinkMovementMethod.getInstance());
            stage = "8";
            sendButton.setOnClickListener(this);
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    @Override
    public void onClick(View v) {
        String stage = "1";
        String prefix = logPrefix + stringTable.decodeEntry(15);
        try{
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (v.getId()) {
                case R.id.message_send:
                    String title, contextString, emailString;
                    stage = "2.1";
                    EditText edit_message_title = rootView.findViewById(R.id.edit_message_title);
                    EditText edit_message_text = rootView.findViewById(R.id.edit_message_text);
                    EditText edit_message_email = rootView.findViewById(R.id.edit_message_email);
                    TextInputLayout inputLayoutContext = rootView.findViewById(R.id.message_text);

                    stage = "2.2";
                    title = edit_message_title.getText().toString();
                    contextString = edit_message_text.getText().toString();
                    emailString = edit_message_email.getText().toString();

                    stage = "2.2";
                    // An empty body shows both a snackbar and a field error and stops before any
                    // network check or send.
                    if (!AppUtils.isNotNullOrEmpty(contextString)){
                        appSettings.showSnackbar(messageContainer, resources.getString(R.string.TextError_comment_null), 0);
                        inputLayoutContext.setError(resources.getString(R.string.TextError_comment_null));
                        return;
                    }

                    stage = "2.1";
                    // A non-empty e-mail is appended on its own line after the e-mail label.
                    if (AppUtils.isNotNullOrEmpty(emailString))
                        contextString = contextString + "\n" + resources.getString(R.string.StrMes_email) + " " + emailString;

                    stage = "2.2";
                    if (AppUtils.isNetworkAvailable(context)) {
                        stage = "2.3";
                        progressBar.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                        // The button is hidden during a send so it cannot be pressed twice;
                        // onValueSet brings it back.
                        appSettings.showSnackbar(messageContainer, resources.getString(R.string.StrMes_mess_proc), 1);

                        stage = "2.4";
                        MailSender mailSender = new MailSender(this);
                        stage = "2.5";
                        // An empty title is replaced by the default subject, and the body is
                        // prefixed by the standard text and a newline.
                        mailSender.send(context, AppUtils.defaultIfEmpty(title, resources.getString(R.string.StrMes_mess)), resources.getString(R.string.StrMes_text) + "\n"+contextString);
                    } else
                        appSettings.showSnackbar(messageContainer, resources.getString(R.string.StrMes_inet_null), 0);
                    break;
            }
        } catch (Exception e) {
            // Any exception restores the button and hides the progress bar so the user can try
            // again.
            progressBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            appSettings.reportError(prefix, stage, e);
        }
    }

    @Override
    public void onValueSet(int key, String value) {
        String stage = null;
        String prefix = logPrefix + stringTable.decodeEntry(275);
        try{
            stage = "1";
            // The button and progress bar are reset on every result, before the viewAlive check.
            progressBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            if (viewAlive){
                stage = "2";
                // Key 1 means success and shows the value as a message. Any other key sends an
                // info report and shows the error text followed by ": " and the value.
                if (key == 1)
                    appSettings.showSnackbar(messageContainer, value, 1);
                else{
                    appSettings.sendInfoReport(resources.getString(R.string.StrMes_send_err), value);
                    appSettings.showSnackbar(messageContainer, resources.getString(R.string.StrMes_send_err) + ": " + value, 0);
                }
            }
        } catch (Exception e) {
            appSettings.reportError(prefix, stage, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, onValueSet stops showing snackbars.
        viewAlive = false;
    }
}
