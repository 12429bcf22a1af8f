package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Settings screen for the colour theme, text size, data layout and help display. It handles its
 * own clicks and also listens for the add-on purchase result, which can unlock a theme save.
 */
public class InterfaceSettingsFragment extends Fragment implements View.OnClickListener, MoveListener {

    //AutoStaticApp
    private AutoStaticApp app;

    //Source of tags and keys
    private AppSignatureHelper decoder;
    /**
     * This prefix is prepended to every method name used in error reports. It stays empty until
     * onCreateView decodes it.
     */
    private String tagPrefix = "";

    //Limits for additions
    private AdditionLimits additionLimits;
    private AutoStaticData notifier;

    //Themes
    private Spinner colorSpinner;

    //Sizes
    private int sizeStep;
    private TextView sizeValue;

    //Graphical elements
    private Button colorButton;
    private Button sizeButton;
    private RadioButton verticalRadio;
    private RadioButton horizontalRadio;
    private RadioButton autoRadio;
    private CheckBox showHelpCheckBox;

    //Help
    private CardView helpCard;
    private TextView helpText;
    private Button hideButton;
    private Button closeButton;
    /**
     * True when the no_show_all_help setting is 0.
     */
    private Boolean helpShown;

    //Text objects
    private TextView colorTitle;
    private TextView colorText;
    private TextView colorType;
    private TextView sizeTitle;
    private TextView sizeText;
    private TextView defaultTitle;
    private TextView defaultText;
    private TextView defaultColorText;
    private TextView defaultHelpText;
    private TextView dataText;

    private TextView verticalExample;
    private TextView horizontalExample;
    private TextView autoExample;

    private float helpTextScale;
    private float hideButtonScale;
    private float closeButtonScale;
    private float titleScale;
    private float textScale;

    //Sizes
    private float baseSize;
    private float stepSize;
    private float currentSize;

    //Other
    private View rootView;
    private Context context;
    private Activity activity;
    private Resources resources;

    //Identification
    private final static int ACTIVITY_ID = 239;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Executing fragment onCreate
        super.onCreate(savedInstanceState);
    }

    //Saves the chosen theme if it is allowed
    private void saveTheme() {
        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(63);
        String stage = null;

        //Saving the theme
        try {

            //Getting the chosen theme
            stage = "1";
            // The spinner position is stored directly as the theme index, so the order of
            // theme_list must match the indices that AppUtils.getThemeStyle accepts.
            int theme = colorSpinner.getSelectedItemPosition();
            int storedThemes = additionLimits.getStoredAddition("addition_theme");

            //Saving if there is a user with permission for all themes
            stage = "2";
            // A save goes ahead when a stored theme addition exists or when this theme may be
            // added without one.
            if (storedThemes > 0 || additionLimits.canAddRestricted(theme)) {

                //Choosing and saving the theme
                SharedPreferences sharedPref = activity.getSharedPreferences("AutoStaticTheme", Context.MODE_PRIVATE);

                //Saving the color
                stage = "3";
                AppUtils.saveIntPref(sharedPref, "currentTheme", theme);

                //Reporting success
                stage = "4";
                notifier.showSnackbar(rootView, resources.getString(R.string.interface_theme_ok), 1);

                //Using up the added theme
                additionLimits.addAddition("addition_theme", -1);

            } else {

                //Waiting for the result of the add-on purchase
                additionLimits.register(this);
            }
        } catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }


    //Applying color theme
    private void applyColorTheme(int theme) {

        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(312);
        String stage = null;

        //Setting a new theme - main view
        try {

            //Choosing the theme
            stage = "1";
            // The second argument chooses which style variant of the theme index is returned.
            int color = AppUtils.getThemeStyle(theme, 1);

            //Setting the theme
            stage = "2";
            // setTheme affects only views inflated afterwards, so the views that already exist are
            // recolored by hand below, using attributes resolved from the new theme.
            activity.setTheme(color);

            //Declaring view elements
            stage = "3";
            NestedScrollView scrollView = rootView.findViewById(R.id.frgm_interface);
            CardView colorCard = rootView.findViewById(R.id.card_interface_color);
            CardView sizeCard = rootView.findViewById(R.id.card_interface_size);
            CardView helpCard = rootView.findViewById(R.id.card_helps);
            CardView defaultCard = rootView.findViewById(R.id.card_interface_default);
            CardView dataCard = rootView.findViewById(R.id.card_interface_data);

            //Declaring color holders
            TypedValue backgroundColor = new TypedValue();
            TypedValue buttonColor = new TypedValue();
            TypedValue titleColor = new TypedValue();
            TypedValue textColor = new TypedValue();
            TypedValue helpButtonColor = new TypedValue();
            TypedValue helpTextColor = new TypedValue();

            //Obtaining colors from the resources
            stage = "4";
            activity.getTheme().resolveAttribute(R.attr.colorBG, backgroundColor, true);
            stage = "4.1";
            scrollView.setBackgroundColor(backgroundColor.data);

            stage = "5";
            activity.getTheme().resolveAttribute(R.attr.color300, buttonColor, true);
            stage = "5.1";
            colorCard.setBackgroundColor(buttonColor.data);
            defaultCard.setBackgroundColor(buttonColor.data);
            sizeCard.setBackgroundColor(buttonColor.data);
            dataCard.setBackgroundColor(buttonColor.data);

            stage = "6";
            activity.getTheme().resolveAttribute(R.attr.colorTextTile, titleColor, true);
            stage = "6.1";
            colorTitle.setTextColor(titleColor.data);
            sizeTitle.setTextColor(titleColor.data);
            defaultTitle.setTextColor(titleColor.data);
            hideButton.setTextColor(titleColor.data);
            TextView dataTitle = rootView.findViewById(R.id.interface_data_title);
            dataTitle.setTextColor(titleColor.data);

            stage = "7";
            activity.getTheme().resolveAttribute(R.attr.colorTextSecondary, textColor, true);
            stage = "7.1";
            colorText.setTextColor(textColor.data);
            colorType.setTextColor(textColor.data);
            sizeText.setTextColor(textColor.data);
            defaultText.setTextColor(textColor.data);
            defaultColorText.setTextColor(textColor.data);
            defaultHelpText.setTextColor(textColor.data);
            sizeValue.setTextColor(textColor.data);
            dataText.setTextColor(textColor.data);

            verticalRadio.setTextColor(textColor.data);
            horizontalRadio.setTextColor(textColor.data);
            autoRadio.setTextColor(textColor.data);
            verticalExample.setTextColor(textColor.data);
            horizontalExample.setTextColor(textColor.data);
            autoExample.setTextColor(textColor.data);

            stage = "8";
            activity.getTheme().resolveAttribute(R.attr.color500, helpButtonColor, true);
            stage = "8.1";
            helpCard.setBackgroundColor(helpButtonColor.data);

            stage = "9";
            activity.getTheme().resolveAttribute(R.attr.color100, helpTextColor, true);
            stage = "9.1";
            helpText.setTextColor(helpTextColor.data);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }


    //Applying new sizes
    private void applyTextSizes() {

        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(48);
        String stage = null;

        try {

            //Changing sizes of help elements
            stage = "1";
            // Pixel units are used because the scale factors were derived from getTextSize, which
            // returns pixels.
            helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpTextScale * currentSize);
            hideButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hideButtonScale * currentSize);
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButtonScale * currentSize);

            //Changing sizes of color cards
            stage = "2";
            colorTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleScale * currentSize);
            colorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            colorType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            colorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButtonScale * currentSize);

            //Changing sizes of size cards
            stage = "3";
            sizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleScale * currentSize);
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            sizeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            sizeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButtonScale * currentSize);

            //Changing sizes of default settings cards
            stage = "4";
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            sizeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);

            defaultTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleScale * currentSize);
            defaultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            defaultColorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            defaultHelpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);

            //Changing size of data card
            stage = "5";
            dataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            verticalRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            horizontalRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            autoRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            verticalExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            horizontalExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
            autoExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * currentSize);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    //Opening tab
    private void openTab(int tab) {

        //Setting initial parameters
        String method = tagPrefix + decoder.decodeEntry(155);
        String stage = null;

        //Setting constants
        try {

            //Fetching keys
            stage = "1";
            // The extra key names come from the decoder and must match the ones the receiving
            // activity reads.
            String ARG_ACTIVITY_ID = decoder.decodeEntry(270);
            String ARG_TAB_ID = decoder.decodeEntry(52);

            //Setting an intent for further launching
            stage = "2";
            // The target activity receives the tab number, 1 for main or 2 for handbook, together
            // with this screen's fixed identifier.
            Intent intent = new Intent(context, ActivityNoNavigation.class);

            //Setting tab and other key values
            intent.putExtra(ARG_TAB_ID, tab);
            intent.putExtra(ARG_ACTIVITY_ID, ACTIVITY_ID);

            //Launching another activity
            stage = "3";
            startActivity(intent);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }


    //Initialization of items
    private void bindViews() {

        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(269);
        String stage = null;

        //Binding views to layout elements
        try {

            //Binding layout cards
            stage = "1";
            helpCard = rootView.findViewById(R.id.card_helps);
            CardView cardTabMain = rootView.findViewById(R.id.card_interface_tab_main);
            CardView cardTabHandbook = rootView.findViewById(R.id.card_interface_tab_handbook);

            //Binding controls
            colorSpinner = rootView.findViewById(R.id.interface_color_value);
            SeekBar sizeSeekBar = rootView.findViewById(R.id.interface_size_seek_bar);
            sizeValue = rootView.findViewById(R.id.interface_size_value);

            //Binding buttons
            colorButton = rootView.findViewById(R.id.card_button_color);
            sizeButton = rootView.findViewById(R.id.card_button_size);
            verticalRadio = rootView.findViewById(R.id.interface_data_vertical);
            horizontalRadio = rootView.findViewById(R.id.interface_data_horizontal);
            autoRadio = rootView.findViewById(R.id.interface_data_auto);
            showHelpCheckBox = rootView.findViewById(R.id.show_help_enabled);

            Button defaultColor = rootView.findViewById(R.id.card_button_default_color);
            Button defaultHelp = rootView.findViewById(R.id.card_button_default_help);

            //Binding text elements
            stage = "1.1";
            helpText = rootView.findViewById(R.id.card_help_text);

            hideButton = rootView.findViewById(R.id.card_button_hide);
            closeButton = rootView.findViewById(R.id.card_button_close);

            colorTitle = rootView.findViewById(R.id.interface_color_title);
            colorText = rootView.findViewById(R.id.interface_color_text);
            colorType = rootView.findViewById(R.id.interface_color_type);

            sizeTitle = rootView.findViewById(R.id.interface_size_title);
            sizeText = rootView.findViewById(R.id.interface_size_text);

            defaultTitle = rootView.findViewById(R.id.interface_default_title);
            defaultText = rootView.findViewById(R.id.interface_default_text);
            defaultColorText = rootView.findViewById(R.id.interface_default_color);
            defaultHelpText = rootView.findViewById(R.id.interface_default_help);

            dataText = rootView.findViewById(R.id.interface_data_text);
            verticalExample = rootView.findViewById(R.id.interface_data_vertical_example);
            horizontalExample = rootView.findViewById(R.id.interface_data_horizontal_example);
            autoExample = rootView.findViewById(R.id.interface_data_auto_example);

            //Obtaining app object
            stage = "1.2";
            app = (AutoStaticApp) activity.getApplication();

            //Getting sizes from the defined text sizes
            stage = "1.3";
            float fontScale = app.getFontScale();

            stage = "1.4";
            // These per-view factors are layout text sizes in pixels with the app font scale
            // divided out, read before any resize so that they stay the unscaled base. For
            // example, 42 px at a font scale of 1.5 gives 28, and a current size of 1.2 later
            // yields 33.6 px.
            helpTextScale = helpText.getTextSize() / fontScale;
            hideButtonScale = hideButton.getTextSize() / fontScale;
            closeButtonScale = closeButton.getTextSize() / fontScale;
            titleScale = colorTitle.getTextSize() / fontScale;
            textScale = colorText.getTextSize() / fontScale;

            //Setting the defined layout type
            stage = "1.5";
            int dataLayoutType = notifier.getSettingNumber("data_horizontal");
            // Values of 0 or below select vertical, 1 selects horizontal, and any other value
            // selects auto. saveDataLayout writes back only 0, 1 or 2.
            RadioButton formButton = dataLayoutType <= 0 ? verticalRadio : dataLayoutType == 1 ? horizontalRadio : autoRadio;
            formButton.setChecked(true);

            //Checking if the help is set to be shown
            stage = "1.6";
            // A stored 0 means help is shown. The checkbox is inverted, so checked means help is
            // hidden, and the click handler stores its checked state as that same setting.
            helpShown = notifier.getSettingNumber("no_show_all_help") == 0;
            showHelpCheckBox.setChecked(!helpShown);

            //Initiating shared preferences - theme
            stage = "2";
            SharedPreferences sharedPref = activity.getSharedPreferences("AutoStaticTheme", Context.MODE_PRIVATE);

            //Getting chosen theme as the initial one
            stage = "3";
            // A theme index of 0 is used when nothing has been saved yet. It is the same value the
            // reset button writes back.
            int theme = sharedPref.getInt("currentTheme", 0);

            //Creating adapter for the theme spinner
            stage = "4";
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.theme_list, android.R.layout.simple_spinner_item);

            //Specifying the layout to use when the list of choices appears
            stage = "5";
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            //Applying the adapter to the spinner
            stage = "6";
            colorSpinner.setAdapter(adapter);

            //Applying selection
            stage = "7";
            colorSpinner.setSelection(theme);

            //Obtaining size coefficient
            stage = "8";
            sizeStep = app.getCoefficient();

            //Setting the base sizes
            stage = "9";
            baseSize = app.getLargeFontFactor();
            stepSize = app.getSmallFontFactor();
            // The display size grows linearly with the seekbar step. For example, a base of 0.8
            // and a step of 0.1 at step 2 give 1.0.
            currentSize = baseSize + sizeStep * stepSize;

            //Output size
            stage = "10";
            // Two decimals in the default locale, so the separator can be a comma, as in "1,00".
            String concatSize = String.format(Locale.getDefault(), "%.2f", currentSize);
            sizeValue.setText(concatSize);

            //Setting the seekbar initial parameters and dependancies
            stage = "11";
            // The progress is set before the listener is attached, so this initial value does not
            // trigger applyTextSizes.
            sizeSeekBar.setProgress(sizeStep);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    //Setting new size
                    sizeStep = progress;
                    currentSize = baseSize + sizeStep * stepSize;

                    //Changing output value
                    String concatSize = String.format(Locale.getDefault(), "%.2f", currentSize);
                    sizeValue.setText(concatSize);

                    //Changing text sizes
                    applyTextSizes();
                }

                //Not used
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            //Defining what happens when color is changed
            stage = "12";
            // Every change of spinner selection recolors the screen immediately, but nothing is
            // saved until the colour button is pressed.
            colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    //Applying the chosen theme
                    applyColorTheme(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            //Filling in the help
            stage = "13";
            String[] texts = getResources().getStringArray(R.array.new_funcs);
            Spanned text;

            //Using different methods of Html conversion depending on the API
            if (AppUtils.isNougatOrLater()) {
                text = Html.fromHtml(texts[41], Html.FROM_HTML_MODE_LEGACY);
            }

            else {
                stage = "13.1";
                text = Html.fromHtml(texts[41]);
            }

            TextView helpText = rootView.findViewById(R.id.card_help_text);
            helpText.setText(text);

            //Hiding the help if it is not to be shown
            stage = "14";
            // Index 41 matches the help text loaded above and the flag written by the hide button.
            if (!notifier.isHelpShown(41)) {
                helpCard.setVisibility(View.GONE);
            }

            //Creating the limiter
            stage = "15";
            // The limiter is created only here. onDestroyView calls unregister on it, so it must
            // exist before the view is destroyed.
            additionLimits = new AdditionLimits(context, notifier);

            //Setting onclick listeners
            stage = "16";
            hideButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            defaultColor.setOnClickListener(this);
            defaultHelp.setOnClickListener(this);

            colorButton.setOnClickListener(this);
            sizeButton.setOnClickListener(this);

            verticalRadio.setOnClickListener(this);
            horizontalRadio.setOnClickListener(this);
            autoRadio.setOnClickListener(this);
            showHelpCheckBox.setOnClickListener(this);

            cardTabMain.setOnClickListener(this);
            cardTabHandbook.setOnClickListener(this);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    //Resetting help
    private void resetHelpSetting(int set) {

        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(12);
        String stage = null;

        //Resetting help
        try {

            //Getting database
            stage = "7.1";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();

            //Creating content value for changing
            stage = "7.2";
            ContentValues values = new ContentValues();
            values.put("setting_number", set);

            //Executing changes
            stage = "7.3";
            // In SQL LIKE the underscore is itself a single-character wildcard, so the pattern
            // matches every name starting with "galka" followed by at least one character. All
            // such help flags receive the same value.
            database.update("StaticSetting", values, "name like ?",
                    new String[] { "galka_%" });

            //Reporting success
            stage = "7.5";
            // Any value other than 0 reports that help was disabled.
            String report = (set == 0 ? resources.getString(R.string.interface_default_help_ok) :
                    resources.getString(R.string.interface_disabled_help_ok));
            notifier.showSnackbar(rootView, report, 1);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    //Saving the defined data layout
    private void saveDataLayout() {

        //Initiation of method
        String method = tagPrefix + decoder.decodeEntry(50);
        String stage = "1";

        //Saving layout
        try {
            // Horizontal gives 1 and auto overrides it with 2. If neither radio button is checked,
            // vertical is stored as 0.
            int state = horizontalRadio.isChecked() ? 1 : 0;
            state = autoRadio.isChecked() ? 2 : state;
            notifier.saveSettingNumber("data_horizontal", state);
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    //Receives the add-on purchase result (offer type, verified flag) from AdditionLimits
    @Override
    public void onItemMoved(int from_position, int to_position) {

        //Setting initial parameters
        String method = tagPrefix + decoder.decodeEntry(67);
        String stage = null;

        //Changing data
        try {

            //Choosing category
            stage = "1";
            // Only a verified result (1) of the paid-theme offer (type 10) grants a theme addition.
            // Any other pair is ignored.
            if (from_position == 10 && to_position == 1) {

                //Saving addition
                additionLimits.addAddition("addition_theme", 1);

                //Saving theme
                saveTheme();
            }
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    @Override
    public void onClick(View v) {

        //Setting initial parameters
        String method = tagPrefix + decoder.decodeEntry(15);
        String stage = null;

        //Executing onClick instructions
        try {

            stage = "1";
            switch (v.getId()) {

                //Hiding the help
                case R.id.card_button_close:
                    stage = "2.1";
                    // Closing only hides the card for this view and saves nothing, unlike the hide
                    // button.
                    helpCard.setVisibility(View.GONE);
                    break;

                //Saving that the help is no longer shown
                case R.id.card_button_hide:
                    stage = "3.1";
                    // Index 41 is the same help entry whose text is loaded from new_funcs and
                    // whose visibility is checked in bindViews. Storing 1 keeps it hidden later.
                    notifier.saveSettingNumber("galka_41", 1);
                    stage = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;

                //Saving theme
                case R.id.card_button_color:
                    stage = "4.1";
                    saveTheme();
                    break;

                //Saving current text size
                case R.id.card_button_size:
                    stage = "5.1";

                    //Initiating shared preferences
                    SharedPreferences sharedPref = activity.getSharedPreferences("AutoStatic_fonts", Context.MODE_PRIVATE);

                    //Setting selected size as the size for app
                    stage = "5.2";
                    // The step is stored both in preferences and in the app object. The fonts are
                    // then reapplied so that screens inflated later use the new size.
                    AppUtils.saveIntPref(sharedPref, "coefficient", sizeStep);
                    stage = "5.3";

                    //Applying the change
                    app.setCoefficient(sizeStep);
                    stage = "5.4";

                    //Saving sizes for text views
                    AppUtils.applyFontScale(context);

                    //Reporting success to the user
                    stage = "5.5";
                    notifier.showSnackbar(rootView, resources.getString(R.string.interface_size_ok), 1);
                    break;

                //Saving and updating default settings
                case R.id.card_button_default_color:
                    stage = "6.1";

                    //Initiating shared preferences
                    sharedPref = activity.getSharedPreferences("AutoStatic_fonts", Context.MODE_PRIVATE);

                    //Saving the default size coefficient
                    stage = "6.2";
                    // 2 is the default size coefficient, and theme 0 is the default theme. Both
                    // are written to the same preference files and keys that the size and theme
                    // buttons use.
                    AppUtils.saveIntPref(sharedPref, "coefficient", 2);
                    stage = "6.3";

                    //Changing app's scale
                    app.setCoefficient(2);
                    stage = "6.4";

                    //Saving sizes for text views
                    AppUtils.applyFontScale(context);

                    //Initiating shared preferences - theme
                    stage = "6.5";
                    sharedPref = activity.getSharedPreferences("AutoStaticTheme", Context.MODE_PRIVATE);

                    //Saving the default theme
                    stage = "6.6";
                    AppUtils.saveIntPref(sharedPref, "currentTheme", 0);

                    //Reporting success to the user
                    stage = "6.7";
                    notifier.showSnackbar(rootView, resources.getString(R.string.interface_default_ok), 1);
                    break;

                //Resetting help to default
                case R.id.card_button_default_help:
                    stage = "7";
                    resetHelpSetting(0);
                    break;

                //Saving new data layout
                case R.id.interface_data_vertical:
                    stage = "8";
                    saveDataLayout();
                    break;

                case R.id.interface_data_horizontal:
                    stage = "9";
                    saveDataLayout();
                    break;

                case R.id.interface_data_auto:
                    stage = "10";
                    saveDataLayout();
                    break;

                //Saving the propensity for showing help
                case R.id.show_help_enabled:
                    stage = "11";
                    notifier.saveSettingNumber("no_show_all_help", AppUtils.toInt(showHelpCheckBox.isChecked()));
                    break;

                //Opening tabs
                case R.id.card_interface_tab_main:
                    stage = "12";
                    openTab(1);
                    break;

                case R.id.card_interface_tab_handbook:
                    stage = "13";
                    openTab(2);
                    break;
            }
        }

        //Reporting error
        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Setting root view
        rootView = inflater.inflate(R.layout.fragment_settings_interface, null);
        context = rootView.getContext();
        activity = (Activity) context;

        //Initiation of method
        String method = "501";
        String stage = null;

        try {
            //Getting data helper classes
            stage = "1";
            decoder = new AppSignatureHelper(context);
            notifier = new AutoStaticData(context);
            resources = getResources();

            stage = "2";
            // Every method name reported with an error starts with this prefix.
            tagPrefix = decoder.decodeEntry(311);

            //Showing all data
            stage = "3";
            // bindViews needs the decoder, the notifier and resources, so they are created first.
            bindViews();
        }

        catch (Exception e) {
            notifier.reportError(method, stage, e);
        }

        //Returning the inflated view
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Removing limiter
        additionLimits.unregister();

        //Ending the preview: the host goes on in the saved theme, not in an unsaved or refused one
        activity.setTheme(AppUtils.getThemeStyle(activity.getSharedPreferences("AutoStaticTheme", Context.MODE_PRIVATE).getInt("currentTheme", 0), 1));
    }
}
