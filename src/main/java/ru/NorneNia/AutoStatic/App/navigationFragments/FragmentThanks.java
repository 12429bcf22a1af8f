/*
 * Runs a donation screen built on in-app purchases. initViews wires up the views and creates a
 * PurchaseManager, and the manager's listener drives the rest. When product details arrive,
 * loadProducts reveals the content and fills both the amount spinner and the addition text from
 * the same product list. A pay click launches the purchase flow for the product at the spinner's
 * index. Each purchase received is verified, consumed and, if the user wrote something, reported
 * by mail with their comment and email. The pay button is disabled while a purchase is in
 * progress, and the ready and showEmail flags decide when the email field is shown and whether the
 * email is sent.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MailSender;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.items.ValueListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.PurchaseManager;
import ru.NorneNia.AutoStatic.R;

public class FragmentThanks extends Fragment implements View.OnClickListener, ValueListener {
    private View rootView;
    private Context context;
    private Resources resources;
    private StringDecoder stringResolver;
    private AutoStaticData messenger;
    private PurchaseManager billingManager;
    private EditText commentEdit, emailEdit;
    private Spinner amountSpinner;
    private RelativeLayout contentBlock, emailBlock;
    private Button payButton;
    private ProgressBar emailProgress;
    private Boolean showEmail = false, ready = false;
    private String amountLabel = "", logPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null parent: the fragment manager attaches the returned view, and the container's layout
        // parameters are not applied.
        rootView = inflater.inflate(R.layout.fragment_thanks, null);

        context = rootView.getContext();

        String step = "1";
        try{
            this.stringResolver = new StringDecoder(context);
            this.messenger = new AutoStaticData(context);
            this.resources = getResources();
            step = "2";
            // Every action code built in this class starts with this prefix, including those in
            // the callbacks, so it is set before initViews.
            logPrefix = this.stringResolver.decodeEntry(291);
            step = "3";
            initViews();
        }
        catch (Exception e){
            this.messenger.reportError("209", step, e);
        }
        return rootView;
    }

    private void initViews(){
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(269);
        String stepId = null;
        try {
            stepId = "1";
            TextView infoText = (TextView) rootView.findViewById(R.id.thanks_text_info);
            this.contentBlock = (RelativeLayout) rootView.findViewById(R.id.thanks_block);
            this.amountSpinner = (Spinner) rootView.findViewById(R.id.thanks_amount_value);
            this.emailBlock = (RelativeLayout) rootView.findViewById(R.id.email_block);
            this.emailProgress = (ProgressBar) rootView.findViewById(R.id.progress_email);
            this.payButton = (Button) rootView.findViewById(R.id.card_button_thanks);
            this.commentEdit = (EditText) rootView.findViewById(R.id.thanks_comment_edit_value);
            this.emailEdit = (EditText) rootView.findViewById(R.id.edit_message_email);
            stepId = "1.1";
            // The content stays hidden until onLoadComplete shows it after the product details
            // have loaded.
            this.contentBlock.setVisibility(View.GONE);
            stepId = "2";
            String gratitudeString = this.resources.getString(R.string.thanks_text);
            stepId = "3";
            final String colorOpen = AppUtils.getTextColorOpenTag(context);
            final String colorClose = AppUtils.closeTextColorTag();
            stepId = "4";
            if (AppUtils.isNougatOrLater()){
                // The resource is formatted with the colour tags as its first two arguments; the
                // flag value 0 is the legacy parsing mode.
                infoText.setText(Html.fromHtml(String.format(gratitudeString, colorOpen, colorClose), 0));
            }
            else{
                stepId = "5";
                infoText.setText(Html.fromHtml(String.format(gratitudeString, colorOpen, colorClose)));
            }
            // Makes the links in the parsed HTML clickable.
            infoText.setMovementMethod(LinkMovementMethod.getInstance());
            stepId = "6";
            this.amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Until onLoadComplete sets ready, selections leave the email block as it is.
                    // After that, positions 2 and up show it: position 1 hides it and position 2
                    // shows it.
                    if (ready){
                        emailBlock.setVisibility((position >= 2) ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            FragmentActivity activity = getActivity();
            // Loading the product list and receiving purchases both reach this fragment through
            // this listener.
            this.billingManager = new PurchaseManager(activity, new ThanksBillingListener());
            stepId = "7";
            this.payButton.setOnClickListener(this);
        }
        catch (Exception e) {
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    @Override
    public void onClick(View v) {
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(15);
        String stepId = "1";
        try {
            switch (v.getId()){

                case R.id.card_button_thanks:
                    stepId = "2.1";
                    // The spinner entries were built from getPurchases in list order, so the
                    // position indexes the same list here; -1 means nothing is selected.
                    int position = this.amountSpinner.getSelectedItemPosition();
                    if (position >= 0){
                        // Disabled so a second purchase cannot start during this one;
                        // verifyPurchase or onPurchaseError re-enables it.
                        this.payButton.setEnabled(false);
                        // Fixed at click time: the email is mailed later only if the chosen
                        // product index is 2 or more, which matches when the email block is shown.
                        this.showEmail = (position >= 2);
                        stepId = "2.2";
                        List<SkuDetails> productList = this.billingManager.getPurchases();
                        SkuDetails product = productList.get(position);
                        try{
                            stepId = "2.4";
                            String skuToken = product.getSku();
                            // Kept for the mail sent after verification, in the same
                            // price-and-title form as the spinner entries.
                            this.amountLabel = product.getPrice() + " " + product.getTitle();
                            this.billingManager.launchPurchaseFlow(skuToken, null, "inapp");
                        }
                        catch (Exception e){
                            this.messenger.reportError(actionCode, stepId, e);
                        }
                    }
                    else{
                        stepId = "2.5";
                        // Reached when nothing is selected, for example before the product list
                        // has filled the spinner.
                        this.messenger.showSnackbar(this.rootView, this.resources.getString(R.string.thanks_list_null), 0);
                    }

                    break;

                default:

                    break;
            }
        }
        catch (Exception e){
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    private void verifyPurchase(Purchase purchase){
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(292);
        String stepId = null;
        try {
            stepId = "1";
            // Re-enabled first, so the button comes back even if verification fails or throws
            // below.
            this.payButton.setEnabled(true);
            String productName = purchase.getSku(), jsonData = purchase.getOriginalJson(), signatureInfo = purchase.getSignature();
            stepId = "2";
            String decodeKey = this.stringResolver.decodeEntry(293);
            stepId = "3";
            // key for checking the purchase signature
            String publicKey = this.stringResolver.decodeText(this.stringResolver.getEncodedString(294), decodeKey);
            stepId = "4";
            // A purchase is consumed, acknowledged and possibly mailed only if its signed JSON
            // checks out against the key. Consuming it lets the same product be bought again; a
            // failed check shows nothing.
            if (this.billingManager.verifyPurchase(publicKey, jsonData, signatureInfo)){
                stepId = "5";
                this.billingManager.consumePurchase(purchase.getPurchaseToken());
                stepId = "6";
                this.messenger.showSnackbar(this.rootView, this.resources.getString(R.string.thanks_text_ok), 1);
                stepId = "7";
                String comment = this.commentEdit.getText().toString(), email = this.emailEdit.getText().toString();
                // Mail is sent only when there is something to report: a comment, or an email
                // while showEmail holds. For example, an email typed for product index 1 with no
                // comment sends nothing.
                if (AppUtils.isNotNullOrEmpty(comment) || (AppUtils.isNotNullOrEmpty(email) && this.showEmail)) {
                    stepId = "7.1";
                    if (AppUtils.isNetworkAvailable(context)) {
                        stepId = "7.2";
                        // The progress bar stays visible until onValueSet hides it; MailSender is
                        // given this fragment, which is a ValueListener.
                        this.emailProgress.setVisibility(View.VISIBLE);
                        stepId = "7.3";
                        String mailSubject = this.resources.getString(R.string.thanks_text_email_title)
                                , mailMessage = this.resources.getString(R.string.thanks_text_email_pay) + " " + productName + "\n";
                        stepId = "7.4";
                        mailMessage += this.resources.getString(R.string.total_amount) + " " + this.amountLabel + "\n";
                        stepId = "7.5";
                        if (AppUtils.isNotNullOrEmpty(comment)) {
                            mailMessage += this.resources.getString(R.string.thanks_text_email_comment) + " " + comment + "\n";
                        }
                        stepId = "7.6";
                        if (AppUtils.isNotNullOrEmpty(email) && this.showEmail) {
                            mailMessage += this.resources.getString(R.string.thanks_text_email) + " " + email + "\n";
                        }
                        stepId = "7.7";
                        MailSender sender = new MailSender(FragmentThanks.this);
                        stepId = "7.8";
                        sender.send(context, mailSubject, mailMessage);
                    }
                    else{
                        this.messenger.showSnackbar(this.rootView, this.resources.getString(R.string.StrMes_inet_null), 0);
                    }
                }
            }
        }
        catch (Exception e){
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    /**
     * Ignores both arguments and only hides the mail progress bar.
     */
    @Override
    public void onValueSet(int i, String s) {
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(275);
        String stepId = null;
        try {
            stepId = "1";
            this.emailProgress.setVisibility(View.GONE);
        }
        catch (Exception e){
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    private void loadProducts() {
        String actionCode = this.logPrefix + this.stringResolver.decodeEntry(295);
        String stepId = "";
        try {
            stepId = "1";
            ArrayList<String> billingProducts = new ArrayList<>();
            // onLoadComplete runs first, so the content is revealed and ready is set before the
            // spinner gets its entries.
            onLoadComplete();
            stepId = "2";
            List<SkuDetails> productList = this.billingManager.getPurchases();
            stepId = "3";
            List<String> productNames = new ArrayList<>();
            stepId = "3";
            String product2Name = "";
            // Labels keep the list order, so a spinner position in onClick maps back to the same
            // SkuDetails.
            for (int i = 0; i < productList.size(); i++) {
                stepId = "4";
                SkuDetails product = productList.get(i);
                stepId = "5";
                String skuName = product.getPrice() + " " + product.getTitle();
                // The third product's label goes into the addition text; with fewer than three
                // products it stays empty.
                if (i == 2) product2Name = skuName;
                stepId = "6";
                productNames.add(skuName);
            }
            stepId = "7";
            ArrayAdapter<String> amountAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, productNames);
            amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.amountSpinner.setAdapter(amountAdapter);
            stepId = "8";
            TextView additionText = (TextView) rootView.findViewById(R.id.thanks_addition);
            stepId = "8.1";
            final String colorOpen = AppUtils.getTextColorOpenTag(context);
            final String colorClose = AppUtils.closeTextColorTag();
            stepId = "8.2";
            Spanned additionSpanned;
            if (AppUtils.isNougatOrLater()){
                // The addition resource takes the colour tags and the third product's label as its
                // three arguments.
                additionSpanned = Html.fromHtml(String.format(this.resources.getString(R.string.thanks_addition), colorOpen, colorClose, product2Name), 0);
            }
            else{
                stepId = "8.3";
                additionSpanned = Html.fromHtml(String.format(this.resources.getString(R.string.thanks_addition), colorOpen, colorClose, product2Name));
            }
            stepId = "8.4";
            additionText.setText(additionSpanned);
        }
        catch (Exception e) {
            this.messenger.reportError(actionCode, stepId, e);
        }
    }

    /**
     * onBillingReady deliberately takes no action here; onPurchaseError (a cancelled or failed
     * purchase) makes the pay button usable again.
     */
    private class ThanksBillingListener implements PurchaseManager.PurchaseListener {

        @Override
        public void onBillingReady() {

        }

        /**
         * The arrival of product details is what builds the spinner and reveals the content.
         */
        @Override
        public void onSkuDetailsLoaded() {
            loadProducts();
        }

        @Override
        public void onPurchasesReceived(List<Purchase> purchases) {
            // Each purchase in the batch is verified on its own; an empty list does nothing.
            for (Purchase purchase : purchases) {
                verifyPurchase(purchase);
            }
        }

        @Override
        public void onPurchaseError(String message, int code) {
            payButton.setEnabled(true);
        }
    }

    /**
     * Hides the loading bar and shows the content even without a network. ready, which turns on
     * the email-block toggling, is set only when a connection is available; otherwise a snackbar
     * reports that there is no internet.
     */
    private void onLoadComplete() {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_thanks);
        progressBar.setVisibility(View.GONE);
        this.contentBlock.setVisibility(View.VISIBLE);

        if (!AppUtils.isNetworkAvailable(context)) {
            this.messenger.showSnackbar(rootView, resources.getString(R.string.StrMes_inet_null), 0);
        }
        else{
            this.ready = true;
        }
    }
}
