/*
 * Links a Google account and a Yandex token by starting activities in the companion AutoStaticFull
 * package with an encrypted request plus a hash of it, then keeps each result in settings and on
 * screen. onCreateView creates the helpers, and initViews then binds the views, computes the
 * authorized flag once and restores each service's switch and stored value. Checkbox clicks save
 * the switch state. Account button clicks either unlink or start the external activity. The Google
 * reply comes back to onActivityResult under request code 20023 and is verified, decrypted and
 * parsed. The Yandex token comes back to TokenReceiver, which is registered just before that
 * activity starts. Only setGoogleAccount and setYandexToken change the linked flags and the button
 * texts.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;
import ru.NorneNia.AutoStatic.R;

/**
 * Screen for linking a Google account and a Yandex token through activities in the
 * ru.NorneNia.AutoStaticFull package. The Google reply comes back through onActivityResult and the
 * Yandex token through a local broadcast. Each method catches its own exceptions and reports them
 * with its tag and the last step marker reached.
 */
public class FragmentClouds extends Fragment implements View.OnClickListener {

    /**
     * Taken from the inflated root view in onCreateView; both the helper constructors and
     * LocalBroadcastManager use it, so it must be set before initViews runs.
     */
    private Context context;
    private View rootView;
    private CheckBox googleCheckBox;
    private CheckBox yandexCheckBox;
    private LinearLayout googleBlock;
    private LinearLayout yandexBlock;
    private TextView googleInfo;
    private TextView yandexInfo;
    private Button googleAccountButton;
    private Button yandexAccountButton;
    private Resources resources;
    private String googleAccount;
    /**
     * True only after setGoogleAccount received a non-empty account; onClick uses it to choose
     * between unlinking and starting account selection.
     */
    private boolean googleLinked = false;
    private String yandexToken;
    /**
     * True only after setYandexToken received a non-empty token; it drives the same
     * unlink-or-select choice for the Yandex button.
     */
    private boolean yandexLinked = false;
    /**
     * Created in initViews, so onClick depends on initViews having reached that step without an
     * exception.
     */
    private AdditionLimits accessChecker;
    /**
     * Encrypts and hashes outgoing requests and verifies and decrypts the Google reply; created in
     * initViews before either restore block, because those blocks may call the request methods.
     */
    private CryptoHelper payloadCodec;
    /**
     * Supplies every method tag through decodeEntry with a numeric index; it is built first in
     * onCreateView because every later method needs it.
     */
    private AppSignatureHelper stringTable;
    private AutoStaticData prefs;
    private CardView helpCard;
    /**
     * Boxed and null until initViews sets it from canAdd(false); the request methods unbox it, so
     * if they run earlier they throw, and their catch reports the failure.
     */
    private Boolean authorized;
    /**
     * Prefix for every method tag; it stays empty until onCreateView fills it, before initViews is
     * called.
     */
    private String logTag="";

    /**
     * Created together with the fragment and never reassigned, so it is never null; it is
     * registered only on the Yandex button's select path.
     */
    private TokenReceiver tokenReceiver = new TokenReceiver();

    private class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    }

    /**
     * Called after the first broadcast is handled and from onDestroyView; it needs context to be
     * already set.
     */
    public void unregisterReceiver() {
        if (tokenReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.unregisterReceiver(tokenReceiver);
        }
    }

    /**
     * A non-empty account links and an empty or null one unlinks; both branches update the button,
     * the info text, the field and the stored account_oblaco value, so screen, memory and settings
     * stay the same. The s0 marker records which branch failed.
     */
    private void setGoogleAccount(String account) {
        String methodTag = logTag + stringTable.decodeEntry(160);
        String s0 = "";
        try {
            s0 = "2";
            if (AppUtils.isNotNullOrEmpty(account)) {
                googleLinked = true;
                googleAccountButton.setText(resources.getString(R.string.cloud_del_account));
                googleInfo.setText(resources.getString(R.string.cloud_google_account_enabled));
                googleAccount = account;
                s0 = "3";
                prefs.saveSetting("account_oblaco", account);
            } else {
                s0 = "4";
                googleLinked = false;
                googleAccountButton.setText(resources.getString(R.string.cloud_select_account));
                googleInfo.setText(resources.getString(R.string.cloud_google_account_disabled));
                googleAccount = "";
                s0 = "5";
                prefs.saveSetting("account_oblaco", "");
            }
        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }

    }

    /**
     * Same pattern as setGoogleAccount, but for the yatok setting: a non-empty token links, and
     * null or empty unlinks and stores an empty string.
     */
    private void setYandexToken(String null_yandexToken) {
        String methodTag = logTag + stringTable.decodeEntry(103);
        String s0 = "";

        try {
            s0 = "2";
            if (AppUtils.isNotNullOrEmpty(null_yandexToken)) {
                yandexLinked = true;
                yandexAccountButton.setText(resources.getString(R.string.cloud_del_account));
                yandexInfo.setText(resources.getString(R.string.cloud_yandex_account_enabled));
                yandexToken = null_yandexToken;
                s0 = "3";
                prefs.saveSetting("yatok", null_yandexToken);
            } else {
                s0 = "4";
                yandexLinked = false;
                yandexAccountButton.setText(resources.getString(R.string.cloud_select_account));
                yandexInfo.setText(resources.getString(R.string.cloud_yandex_account_disabled));
                yandexToken = "";
                s0 = "5";
                prefs.saveSetting("yatok", "");
            }
        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    /**
     * Applies the in-memory googleAccount to the UI and settings again; for example, once onClick
     * sets googleAccount to "", this call shows the unlinked state and clears account_oblaco.
     */
    private void refreshGoogleAccount() {

        String methodTag = logTag + stringTable.decodeEntry(160);
        String s0=null;
        try {
            s0="1";
            setGoogleAccount(googleAccount);
        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    /**
     * Applies the in-memory yandexToken again, so clearing the field first and then calling this
     * unlinks the token on screen and in settings.
     */
    private void refreshYandexToken() {

        String methodTag = logTag + stringTable.decodeEntry(103);
        String s0=null;
        try {
            s0="1";
            setYandexToken(yandexToken);
        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    /**
     * Clears the stored account first, so it ends up empty even when the activity is not started.
     * It then builds {"v0":5004}, encrypts it and hashes the ciphertext. Only when authorized is
     * true does it start the gd activity, and it does not wait for a result.
     */
    private void requestGoogleAccount() {

        String methodTag = logTag + stringTable.decodeEntry(161);
        String s0 = "";
        String s1 = "1";

        try {
            prefs.saveSetting("account_oblaco", "");
            googleAccount = "";
            s1 = "2";
            JSONObject jo = new JSONObject();
            jo.put("v0", 5004);
            s1 = "3";
            String enc = payloadCodec.encrypt(jo.toString());
            s1 = "4";
            // The hash is computed over the encrypted text, not over the JSON; the pair is sent as
            // v1 and v2, the same layout that onActivityResult checks with verify(data1, data2).
            String hash = payloadCodec.hash(enc);

            if (authorized) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.gd"));
                s1 = "6";
                intent.putExtra("v1", enc);
                intent.putExtra("v2", hash);
                s1 = "7";
                startActivity(intent);
            }
        } catch (Exception e) {
            prefs.reportError(methodTag, s1, e);
        }
    }

    /**
     * Mirror of requestGoogleAccount with {"v0":5010} and the activityYandex component; the stored
     * token is cleared whether or not the activity starts.
     */
    private void requestYandexToken() {

        String methodTag = logTag + stringTable.decodeEntry(104);
        String s0 = "";
        String s1 = "1";

        try {
            prefs.saveSetting("yatok", "");
            yandexToken = "";
            s1 = "2";
            JSONObject requestDataJsonObject = new JSONObject();
            requestDataJsonObject.put("v0", 5010);
            s1 = "3";
            String enc = payloadCodec.encrypt(requestDataJsonObject.toString());
            s1 = "4";
            String hash = payloadCodec.hash(enc);

            s1 = "5";
            if (authorized) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.activityYandex"));
                s1 = "6";
                intent.putExtra("v1", enc);
                intent.putExtra("v2", hash);
                s1 = "8";
                startActivity(intent);
            }

        } catch (Exception e) {
            prefs.reportError(methodTag, s1, e);
        }
    }

    /**
     * Order matters: views are found first, helpers are built next, stored state is restored after
     * that, and listeners are attached last. If any step throws, the catch leaves the screen
     * without click handling.
     */
    private void initViews() {

        String methodTag = logTag + stringTable.decodeEntry(269);
        String s0 = null;

        try {
            s0="1";
            helpCard = (CardView) rootView.findViewById(R.id.card_helps);
            googleCheckBox = (CheckBox) rootView.findViewById(R.id.cloud_google_enabled_id);
            googleBlock = (LinearLayout) rootView.findViewById(R.id.cloud_google_block);
            googleInfo = (TextView) rootView.findViewById(R.id.backup_google_info_id);
            googleAccountButton = (Button) rootView.findViewById(R.id.backup_google_but_account);
            yandexCheckBox = (CheckBox) rootView.findViewById(R.id.cloud_yandex_enabled_id);
            yandexBlock = (LinearLayout) rootView.findViewById(R.id.cloud_yandex_block);
            yandexInfo = (TextView) rootView.findViewById(R.id.cloud_yandex_info_id);
            yandexAccountButton = (Button) rootView.findViewById(R.id.cloud_yaandex_but_account);

            s0="2";
            // The opening and closing color tags fill the two format arguments of
            // cloud_comment_text.
            String textColorOpen = AppUtils.getTextColorOpenTag(context);
            String textColorClose = AppUtils.closeTextColorTag();

            s0="3";
            // Entry 56 of new_funcs is this screen's help text; an array shorter than 57 entries
            // throws here, and the error is reported with marker 3.
            String[] help_text_array = getResources().getStringArray(R.array.new_funcs);
            Spanned srt;
            Spanned srtComment;
            // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
            // fromHtml.
            if (AppUtils.isNougatOrLater()) {
                srt = Html.fromHtml(help_text_array[56], Html.FROM_HTML_MODE_LEGACY);
                srtComment = Html.fromHtml(String.format(resources.getString(R.string.cloud_comment_text), textColorOpen, textColorClose), Html.FROM_HTML_MODE_LEGACY);
            } else {
                s0="4";
                srt = Html.fromHtml(help_text_array[56]);
                srtComment = Html.fromHtml(String.format(resources.getString(R.string.cloud_comment_text), textColorOpen, textColorClose));
            }

            ((TextView) rootView.findViewById(R.id.card_help_text)).setText(srt);
            ((TextView) rootView.findViewById(R.id.cloud_comment_text_id)).setText(srtComment);

            s0="5";
            // The help card stays visible only when isHelpShown(56) reports true.
            if (!prefs.isHelpShown(56))
                helpCard.setVisibility(View.GONE);

            s0="6";
            accessChecker = new AdditionLimits(context, prefs);
            authorized = accessChecker.canAdd(false);
            s0="6.1";
            payloadCodec = new CryptoHelper(context);

            s0="7";
            // The Google block opens only when the stored switch is above zero and authorized is
            // true. Otherwise the block is hidden, and when not authorized, requestGoogleAccount
            // clears the stored account without starting anything. The switch is then saved from a
            // checkbox that this method never checked.
            googleAccount = prefs.getSettingText("account_oblaco");
            int google_switch = prefs.getSettingNumber("enabled_oblaco");
            s0="7.1";
            if ((google_switch > 0) && (authorized)) {
                s0="7.2";
                googleCheckBox.setChecked(true);
                googleBlock.setVisibility(View.VISIBLE);
                refreshGoogleAccount();
            } else {
                s0="7.3";
                googleBlock.setVisibility(View.GONE);
                if (!authorized) {
                    requestGoogleAccount();
                    prefs.saveSettingNumber("enabled_oblaco", AppUtils.toInt(googleCheckBox.isChecked()));
                }
            }

            s0="8";
            // Same restore rule for Yandex, with the cloud_yandex switch and the yatok token.
            yandexToken = prefs.getSettingText("yatok");
            int yandex_switch = prefs.getSettingNumber("cloud_yandex");
            s0="8.1";
            if ((yandex_switch > 0) && (authorized)) {
                s0="8.2";
                yandexCheckBox.setChecked(true);
                yandexBlock.setVisibility(View.VISIBLE);
                refreshYandexToken();
            } else {
                s0="8.3";
                yandexBlock.setVisibility(View.GONE);
                if (!authorized) {
                    requestYandexToken();
                    prefs.saveSettingNumber("cloud_yandex", AppUtils.toInt(yandexCheckBox.isChecked()));
                }
            }

            s0="15";
            rootView.findViewById(R.id.card_button_hide).setOnClickListener(this);
            rootView.findViewById(R.id.card_button_close).setOnClickListener(this);
            googleAccountButton.setOnClickListener(this);
            googleCheckBox.setOnClickListener(this);
            yandexCheckBox.setOnClickListener(this);
            yandexAccountButton.setOnClickListener(this);

        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    /**
     * The token key comes from decodeEntry(283). A null intent, missing extras or a missing key
     * leaves tmpToken empty, so the stored token stays unchanged, but the receiver is still
     * unregistered.
     */
    private void handleBroadcast(Intent intent) {
        String methodTag = logTag + stringTable.decodeEntry(44);
        String s0 = null;
        String tmpToken = "";

        try {
            s0 = "1";

            String ya_token = stringTable.decodeEntry(283);
            s0 = "2";

            Bundle res;
            if (intent != null) {
                res = intent.getExtras();
                if (res != null) {
                    tmpToken = res.getString(ya_token, "");
                }
            }

            s0 = "3";

            if (AppUtils.isNotNullOrEmpty(tmpToken))
                setYandexToken(tmpToken);

            // the token arrives only once, so stop listening
            unregisterReceiver();

        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    /**
     * Only request code 20023 is handled. The account changes only if RESULT_OK, non-empty v1 and
     * v2, a passing verify, decryptable JSON, v0 equal to 5003 and a non-empty v1 are all present;
     * any failed check leaves it as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String methodTag = logTag + stringTable.decodeEntry(22);
        String s0 = null;
        try {
            s0 = "1";
            super.onActivityResult(requestCode, resultCode, data);
            String data1 = "";
            String data2 = "";

            s0 = "2";
            String token = stringTable.decodeEntry(283);
            s0 = "3";
            if (data != null) {
                Bundle res = data.getExtras();
                if (res != null) {
                    res.getString(token);
                    data1 = res.getString("v1");
                    data2 = res.getString("v2");
                }

                s0 = "5";
                // result of the Google account selection started from onClick
                if ((requestCode == 20023)) {


                    s0 = "5.1";
                    if ((resultCode == Activity.RESULT_OK) && (AppUtils.isNotNullOrEmpty(data1)) && (AppUtils.isNotNullOrEmpty(data2))) {

                        if (payloadCodec.verify(data1, data2)) {
                            s0 = "5.2";
                            String requestDataOld = payloadCodec.decrypt(data1);
                            s0 = "5.3";
                            JSONObject requestDataNew = new JSONObject(requestDataOld);
                            if (requestDataNew.has("v0")) {
                                s0 = "5.4";
                                int packageID = requestDataNew.getInt("v0");
                                s0 = "5.5";
                                // 5003 is the same value onClick sends when it starts the
                                // selection, so only a reply to that request is accepted.
                                if (packageID == 5003)
                                    if (requestDataNew.has("v1")) {
                                        s0 = "5.6";
                                        String account = requestDataNew.getString("v1");
                                        s0 = "5.7";
                                        if (AppUtils.isNotNullOrEmpty(account))
                                            setGoogleAccount(account);
                                    }
                            }
                        }
                    }

                    // This check sits inside the data != null block, so a cancel that comes with
                    // no intent leaves the account unchanged.
                    if (resultCode == Activity.RESULT_CANCELED)
                        setGoogleAccount("");
                }
            }

        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    @Override
    public void onClick(View v) {
        String methodTag = logTag + stringTable.decodeEntry(15);
        String s0 = null;
        try {

            s0 = "1";
            switch (v.getId()) {

                case R.id.card_button_hide:

                    s0 = "3.1";
                    // The hide button also stores galka_56 as 1, while the close button only hides
                    // the card for this view.
                    prefs.saveSettingNumber("galka_56", 1);
                    s0 = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;

                case R.id.card_button_close:

                    s0 = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;

                case R.id.cloud_google_enabled_id:

                    s0 = "4.1";
                    // If checkAddition(true, 14) refuses, the box is forced back to unchecked, and
                    // that is the state saved next; turning the switch off also clears the account
                    // through refreshGoogleAccount.
                    if (accessChecker.checkAddition(true,14)) {
                        if (googleCheckBox.isChecked())
                            googleBlock.setVisibility(View.VISIBLE);
                        else
                            googleBlock.setVisibility(View.GONE);
                    } else
                        googleCheckBox.setChecked(false);

                    s0 = "4.2";
                    prefs.saveSettingNumber("enabled_oblaco", AppUtils.toInt(googleCheckBox.isChecked()));

                    s0 = "4.3";
                    if (!googleCheckBox.isChecked()) {
                        googleAccount = "";
                        refreshGoogleAccount();
                    }

                    break;

                case R.id.cloud_yandex_enabled_id:
                    s0 = "5.1";
                    // Same rule as the Google switch: a refusal unchecks the box, and unchecking
                    // clears the token and the yatok setting.
                    if (accessChecker.checkAddition(true,14)) {
                        if (yandexCheckBox.isChecked())
                            yandexBlock.setVisibility(View.VISIBLE);
                        else
                            yandexBlock.setVisibility(View.GONE);
                    } else
                        yandexCheckBox.setChecked(false);

                    s0 = "5.2";
                    prefs.saveSettingNumber("cloud_yandex", AppUtils.toInt(yandexCheckBox.isChecked()));

                    s0 = "5.3";
                    if (!yandexCheckBox.isChecked()) {
                        yandexToken = "";
                        refreshYandexToken();
                    }

                    break;

                case R.id.backup_google_but_account:

                    s0 = "6";
                    // When linked, requestGoogleAccount clears the account, and the
                    // refreshGoogleAccount that follows shows the unlinked state at once. When not
                    // linked, it sends {"v0":5003} and waits for request code 20023; the refresh
                    // then only shows the current state again until onActivityResult runs.
                    if (accessChecker.canAdd(true)) {
                        if (googleLinked)
                            requestGoogleAccount();
                        else {
                            s0 = "6.2";
                            JSONObject jo = new JSONObject();
                            jo.put("v0", 5003);
                            s0 = "6.3";
                            String enc = payloadCodec.encrypt(jo.toString());
                            s0 = "6.5";
                            String hash = payloadCodec.hash(enc);

                            s0 = "6.6";
                            Intent cloud_it = new Intent();
                            cloud_it.setComponent(new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.gd"));
                            s0 = "6.7";
                            cloud_it.putExtra("v1", enc);
                            cloud_it.putExtra("v2", hash);
                            s0 = "6.8";
                            // The request code must match the 20023 check in onActivityResult, or
                            // the reply is ignored.
                            startActivityForResult(cloud_it, 20023);
                        }
                        refreshGoogleAccount();
                    }
                    break;

                case R.id.cloud_yaandex_but_account:

                    s0 = "7";
                    // When linked, requestYandexToken clears the token. When not linked, it sends
                    // {"v0":5009}, and the token arrives later through the broadcast rather than
                    // as an activity result.
                    if (accessChecker.canAdd(true)) {
                        if (yandexLinked)
                            requestYandexToken();
                        else {
                            s0 = "7.2";
                            JSONObject jo = new JSONObject();
                            jo.put("v0", 5009);
                            s0 = "7.3";
                            String enc = payloadCodec.encrypt(jo.toString());
                            s0 = "7.5";
                            String hash = payloadCodec.hash(enc);

                            Intent cloud_it = new Intent();
                            s0 = "7.6";
                            cloud_it.setComponent(new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.activityYandex"));
                            s0 = "7.7";
                            cloud_it.putExtra("v1", enc);
                            cloud_it.putExtra("v2", hash);
                            s0 = "7.8";
                            // the Yandex token comes back as a local broadcast
                            LocalBroadcastManager.getInstance(context).registerReceiver(tokenReceiver, new IntentFilter("ru.NorneNia.AutoStatic.YandexToken"));
                            // The receiver is registered before startActivity, so a broadcast sent
                            // as soon as the other activity answers still finds it.
                            s0 = "7.9";
                            startActivity(cloud_it);
                        }
                        refreshYandexToken();
                    }
                    break;

            }
        } catch (Exception e) {
            prefs.reportError(methodTag, s0, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * stringTable and prefs are created before anything else because every method tag and every
     * catch block uses them. logTag is set before initViews so its tags carry the prefix, and
     * rootView is returned even if a step fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_clouds, null);
        context = rootView.getContext();
        String num = "1";
        try {
            stringTable = new AppSignatureHelper(context);
            prefs = new AutoStaticData(context);
            resources = getResources();
            num = "2";
            logTag = stringTable.decodeEntry(102);
            num = "3";
            initViews();
        } catch (Exception e) {
            prefs.reportError("036", num, e);
        }
        return rootView;

    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops a pending Yandex receiver from updating views that no longer
        // exist.
        unregisterReceiver();
        super.onDestroyView();
    }

}
