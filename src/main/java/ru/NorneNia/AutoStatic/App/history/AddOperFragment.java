/*
 * Records one or more car service operations, each with optional part cards, typed extra fields
 * and a picture, or reloads one stored operation so it can be edited. Clicking a field opens
 * ActivityDialogs or the gallery with a request code, and onActivityResult writes the answer back
 * into anchorView, the view that was clicked. Chosen row numbers travel as view tags. saveOper
 * later reads those tags and writes StaticOpers, StaticZapch and StaticDetails rows inside one
 * transaction. An image credit counter kept by imageStore goes up and down as pictures are
 * granted, picked and cleared, and onDestroyView writes it back unless a save finished.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Random;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MaintenanceReminder;
import ru.NorneNia.AutoStatic.App.MotoTimer;
import ru.NorneNia.AutoStatic.App.SyncExporter;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/**
 * Acts as the click listener for every button and picker field it wires, and as the MoveListener
 * handed to imageStore.register. Because of this, all callbacks share the fields below, anchorView
 * above all, and only one dialog or picker result is expected at a time.
 */
public class AddOperFragment extends Fragment implements View.OnClickListener, MoveListener {

    /**
     * Set in onCreateView from the inflated root view, before initFragment runs. Every Intent
     * built here uses it.
     */
    private Context context;
    /**
     * Supplies the decodeEntry strings used as Intent extra keys and as the method names passed to
     * reportError. It is created in onCreateView before any method that reads it.
     */
    private AppSignatureHelper prefs;
    /**
     * Reads settings and help flags, builds the blocks of extra fields for a chosen operation, and
     * receives each caught exception through reportError together with the step marker reached.
     */
    private AutoStaticData helper;
    private LayoutInflater inflater;
    private Resources resources;
    private Activity activity;
    /**
     * clearImage, removeZapchItem and onActivityResult climb a fixed number of parents from this
     * view to reach its card. Changing the nesting depth of the card layouts changes which view
     * they find.
     */
    private View anchorView;//View, параметры которого вызвали процедуру
    /**
     * Root of the inflated form. validateInput, enableDatePickers and saveOper all start their
     * searches for the main card and the added cards from it.
     */
    private View rootView;

    //Переменные для датапикера и т.д.
    private TextInputLayout dateLayout;
    /**
     * dateEdit and kmEdit exist once, on the main form. saveOper writes their values into every
     * operation row it saves in one go.
     */
    private EditText dateEdit, autoEdit, kmEdit;
    /**
     * Filled from string resources in initFragment. Field tags are tested with contains, so a tag
     * that holds one of these names anywhere in its text is treated as that type.
     */
    private String dateTypeName, stringTypeName, numberTypeName;
    /**
     * Starts from the "Машина" setting. loadOper replaces it with the stored car, and a result for
     * request 20018 replaces it with the picked car. Every row saveOper writes carries this value.
     */
    private int autoNom;
    /**
     * Obtained from the application instance in initFragment. Every query here and the save
     * transaction use this one connection.
     */
    private SQLiteDatabase db;
    /**
     * After a successful save, it receives the car and the mileage so it can schedule reminders.
     */
    private MaintenanceReminder repository;
    /**
     * Of type AdditionLimits. It answers canAddByCode and canAddTable and holds the
     * "addition_image" credit counter. It is created in initFragment before fillDefaults or
     * loadOper, which use it.
     */
    private AdditionLimits imageStore;

    //Код запроса для выбора картинки
    private int pendingRequestCode;

    //Перемнные для редактирования операции
    private int editedOperId = -100;
    /**
     * Row nom of the operation being edited, read from the start Intent. editedOperId equal to
     * -100 means a new operation. Any other value makes saveOper rewrite this row instead of
     * inserting new ones.
     */
    private int operNom;

    //Переменные для мотосчетчика
    private int motoNumber = 0, motoNumber2 = 0, loadedMotoNumber = 0, loadedMotoNumber2 = 0;

    //Счетчики вставляемых картинок
    private int addImageCount, addedImageCount = 0;

    //Признак запроса сохранения, после которого подсвечиваются ошибки
    private boolean saveRequested = false;

    //Признак успешного сохранения операции
    private Boolean finished = false;

    /**
     * Put in front of every method name sent to reportError. It stays empty until onCreateView
     * decodes it, and that happens before initFragment runs.
     */
    private String tagPrefix = "";

    /**
     * Inflates one part card, routes its shop field to onClick, appends the card to the given
     * holder and returns it. It returns null when the inflate itself fails, and both callers check
     * for null before filling the card.
     */
    private View addZapchItem(LinearLayout zapchBlock) {//создание верстки записи о запчастях
        // Every method builds its reportError name from tagPrefix plus a decoded entry. It moves
        // stzmess through step markers, so a report shows how far the method got before the
        // exception.
        String currentMethodName = tagPrefix + prefs.decodeEntry(289);

        String stzmess = null;

        View zapchItemView = null;
        try {
            stzmess = "1";

            stzmess = "2";
            zapchItemView = inflater.inflate(R.layout.item_card_add_zapch, null);

            // Inside a part card, oper_edit_score is the shop field. onClick sends it to the shop
            // picker, request 20036.
            EditText orgEdit = zapchItemView.findViewById(R.id.oper_edit_score);
            stzmess = "3";
            orgEdit.setOnClickListener(this);
            stzmess = "4";
            // The card joins the holder only after its shop listener is set, so the holder never
            // gets a card whose inflate failed.
            zapchBlock.addView(zapchItemView);
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }

        return zapchItemView;
    }

    /**
     * Returns the text of a StaticValues row, found by the name of its section and by the row nom.
     * A nom of 0 returns fallback untouched. A nom with no match returns "". A failed query also
     * returns "". For example, section "Сервис" with nom 12 returns that row's value_razdel.
     */
    private String queryStaticValue(String typeName, int itemNom, String fallback) {//поиск значения раздела по номеру записи
        String currentMethodName = tagPrefix + prefs.decodeEntry(41);

        String stzmess = null;
        String itemText = fallback;
        Cursor cursor;
        try {
            stzmess = "1";
            stzmess = "2";
            // The early return happens before any cursor is opened, so nothing needs closing on
            // this path.
            if (itemNom == 0) {
                return itemText;
            }
            // The section name is bound as an argument. itemNom is an int, so it is joined into
            // the text as digits only.
            String queryText = "select v.value_razdel from StaticValues v, StaticRazdels r where r.name_razdel = ? and r.nom = v.razdel_nom and v.nom = " + itemNom;
            cursor = db.rawQuery(queryText, new String[]{String.valueOf(typeName)});
            stzmess = "3";
            if (cursor.moveToFirst()) {
                stzmess = "3.1";
                itemText = cursor.getString(0);
            } else {
                stzmess = "3.2";
                itemText = "";
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
            return "";
        }
        try {
            cursor.close();
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
        return itemText;
    }

    /**
     * Opens the text dialog for a date-typed extra field, pre-filled with the field's current
     * text. The answer returns under request code 20030.
     */
    private void openTextPicker(View parentView) {//вызов диалогового окна для тектстовых полей
        String currentMethodName = tagPrefix + prefs.decodeEntry(232);

        String stzmess = null;
        try {
            stzmess = "1";
            String textKey = prefs.decodeEntry(27);
            String typeKey = prefs.decodeEntry(270);

            // anchorView must be set here because clickListener calls this method directly and
            // never passes through onClick. onClick is where the other fields set anchorView.
            anchorView = parentView;
            EditText targetEdit = (EditText) parentView;

            stzmess = "2";
            Intent buttonClickIntent = new Intent(context, ActivityDialogs.class);
            buttonClickIntent.putExtra(typeKey, 228);
            buttonClickIntent.putExtra(textKey, targetEdit.getText().toString());
            stzmess = "4.3";
            // onActivityResult copies the returned text into anchorView only when the result is OK
            // and the text is not empty. A cancel keeps the old value.
            startActivityForResult(buttonClickIntent, 20030);
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }

    }

    /**
     * A separate listener so that extra fields, which share one id, reach openTextPicker instead
     * of the id switch in onClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openTextPicker(view);
        }
    };

    /**
     * Sets or clears the error text on each required input and returns true when any input is
     * wrong. saveOper refuses to save on true.
     */
    private Boolean validateInput() {//подсветка ошибок
        Boolean hasErrors = false;
        String currentMethodName = tagPrefix + prefs.decodeEntry(54);

        String stzmess = null;
        try {
            stzmess = "1";
            // Until the save menu item has been pressed, nothing is checked and false is returned,
            // so the empty form shows no errors.
            if (!saveRequested) {
                return hasErrors;
            }

            stzmess = "2";
            if (!AppUtils.isNotNullOrEmpty(dateEdit.getText().toString())) {
                dateLayout.setError(resources.getString(R.string.add_oper_date_null));
                hasErrors = true;
            } else {
                dateLayout.setError(null);
            }

            stzmess = "3";
            LinearLayout operBlocksHolder = rootView.findViewById(R.id.block_for_oper);

            stzmess = "3";
            // Index -1 stands for the main card, block_for_first_oper. Indexes 0 and up are the
            // cards added under block_for_oper. A missing main block is skipped.
            for (int i = -1; i < operBlocksHolder.getChildCount(); i++) {
                stzmess = "3.1";
                LinearLayout operBlockView = (LinearLayout) (i == -1 ? rootView.findViewById(R.id.block_for_first_oper) : operBlocksHolder.getChildAt(i));

                if (operBlockView == null) {
                    continue;
                }
                stzmess = "4.1";
                EditText operEdit = operBlockView.findViewById(R.id.oper_edit_oper);
                TextInputLayout operInput = operBlockView.findViewById(R.id.oper_input_oper);
                stzmess = "4.2";
                // An operation name is required on every card, including added cards that the user
                // left empty.
                if (!AppUtils.isNotNullOrEmpty(operEdit.getText().toString())) {
                    operInput.setError(resources.getString(R.string.add_oper_oper_null));
                    hasErrors = true;
                } else {
                    operInput.setError(null);
                }
                stzmess = "5.1";
                EditText amountEdit = operBlockView.findViewById(R.id.oper_edit_amount);
                TextInputLayout amountInput = operBlockView.findViewById(R.id.oper_input_amount);
                String amountValue = amountEdit.getText().toString();
                stzmess = "5.2";
                // Only non-empty amounts are checked. A value that trims to just "." or "," is
                // rejected, so " , " fails while "12.5" or "0" passes.
                if (AppUtils.isNotNullOrEmpty(amountValue)) {
                    if (".".equals(amountValue.trim()) || ",".equals(amountValue.trim())) {
                        amountInput.setError(resources.getString(R.string.add_oper_amount_null));
                        hasErrors = true;
                    } else {
                        amountInput.setError(null);
                    }
                }
                stzmess = "6.1";
                EditText workEdit = operBlockView.findViewById(R.id.oper_edit_work);
                TextInputLayout workInput = operBlockView.findViewById(R.id.oper_input_work);
                String workValue = workEdit.getText().toString();
                stzmess = "6.2";
                if (AppUtils.isNotNullOrEmpty(workValue)) {
                    if (".".equals(workValue.trim()) || ",".equals(workValue.trim())) {
                        workInput.setError(resources.getString(R.string.add_oper_work_null));
                        hasErrors = true;
                    } else {
                        workInput.setError(null);
                    }
                }

                stzmess = "7";
                LinearLayout zapchBlocksHolder = operBlockView.findViewById(R.id.oper_zapch_block);

                stzmess = "7";
                // Each part card inside the current operation card needs a name. Its amount
                // follows the same rule as the operation amount.
                for (int j = 0; j < zapchBlocksHolder.getChildCount(); j++) {
                    stzmess = "7.1";
                    LinearLayout zapchBlockView = (LinearLayout) zapchBlocksHolder.getChildAt(j);
                    stzmess = "8.1";
                    EditText zapchNameEdit = zapchBlockView.findViewById(R.id.zapch_edit_name);
                    TextInputLayout zapchNameInput = zapchBlockView.findViewById(R.id.zapch_input_name);
                    stzmess = "8.2";
                    if (!AppUtils.isNotNullOrEmpty(zapchNameEdit.getText().toString())) {
                        zapchNameInput.setError(resources.getString(R.string.add_oper_zapch_not));
                        hasErrors = true;
                    } else {
                        zapchNameInput.setError(null);
                    }
                    stzmess = "9.1";
                    EditText zapchAmountEdit = zapchBlockView.findViewById(R.id.zapch_edit_amount);
                    TextInputLayout zapchAmountInput = zapchBlockView.findViewById(R.id.zapch_input_amount);
                    String zapchAmountValue = zapchAmountEdit.getText().toString();

                    stzmess = "6.2";
                    if (AppUtils.isNotNullOrEmpty(zapchAmountValue)) {
                        if (".".equals(zapchAmountValue.trim()) || ",".equals(zapchAmountValue.trim())) {
                            zapchAmountInput.setError(resources.getString(R.string.add_oper_amount_null));
                            hasErrors = true;
                        } else {
                            zapchAmountInput.setError(null);
                        }
                    }
                }

            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
        return hasErrors;
    }

    /**
     * Removes the chosen picture from the card that holds anchorView. optionKey 20034 targets the
     * operation picture and any other value targets the part picture, matching the codes pickImage
     * uses.
     */
    private void clearImage(int optionKey) {//удаление картинки
        String stzmess = "";
        String currentMethodName = tagPrefix + prefs.decodeEntry(31);
        try {
            stzmess = "1";
            // Three levels up from the delete button is taken as the card that holds both the
            // picture views and the buttons.
            View anchorRoot = (View) (LinearLayout) anchorView.getParent().getParent().getParent();

            stzmess = "2";
            ImageView photoView;
            LinearLayout photoHolder;
            Button photoPickButton;
            Button photoDeleteButton;
            if (optionKey == 20034) {
                stzmess = "3";
                photoView = (ImageView) anchorRoot.findViewById(R.id.image_view);
                photoHolder = anchorRoot.findViewById(R.id.image_view_block);
                photoPickButton = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_image);
                photoDeleteButton = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_delete_img);

            } else {
                stzmess = "4";
                photoView = (ImageView) anchorRoot.findViewById(R.id.image_zapch_view);
                photoHolder = anchorRoot.findViewById(R.id.image_zapch_view_block);
                photoPickButton = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_zapch_image);
                photoDeleteButton = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_delete_zapch_img);
            }
            stzmess = "5";
            // With the uri tag empty and the id tag 0, saveOper stores img_id 0 for this card.
            // tag_old_img_id is left in place.
            photoView.setTag(R.id.tag_oper_img_uri, "");
            photoView.setTag(R.id.tag_oper_img_id, 0);
            photoView.setImageDrawable(null);

            // Returns one credit to "addition_image". This balances the -1 that onActivityResult
            // takes when a picture is picked.
            imageStore.addAddition("addition_image", 1);
            stzmess = "6";
            // The pick button reappears while the delete button and the preview hide, the reverse
            // of what onActivityResult does after a pick.
            photoPickButton.setVisibility(View.VISIBLE);
            photoDeleteButton.setVisibility(View.GONE);
            photoHolder.setVisibility(View.GONE);

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Attaches the text dialog listener to every additional field whose type tag contains the date
     * type name. This covers the main card, the added operation cards, and the part cards of
     * every operation card. Setting a listener again replaces the old one,
     * so repeated calls add no duplicates.
     */
    private void enableDatePickers() {//включение календаря
        String currentMethodName = tagPrefix + prefs.decodeEntry(231);

        String stzmess = null;
        try {
            stzmess = "1";
            // Callers run this right after each showAdditionalOpers call, so every extra field
            // present at that moment gets clickListener. Setting it again on fields that already
            // have it does no harm.
            LinearLayout mainCardHolder = rootView.findViewById(R.id.block_for_first_oper);
            LinearLayout addOperBlocksHolder = rootView.findViewById(R.id.block_for_oper);

            LinearLayout mainAdditionalHolder = mainCardHolder.findViewById(R.id.oper_additional_block);
            stzmess = "2";
            for (int i = 0; i < mainAdditionalHolder.getChildCount(); i++) {
                stzmess = "3";
                TextInputLayout mainAdditionalHolderItem = (TextInputLayout) mainAdditionalHolder.getChildAt(i);
                stzmess = "4";
                EditText addEdit = mainAdditionalHolderItem.findViewById(R.id.oper_edit_additional);
                String additionalText = "";
                // The type tag is read as text. A null tag leaves the type empty, and the field
                // then gets no listener.
                if (addEdit.getTag() != null) {
                    String tagText = "" + addEdit.getTag().toString();
                    additionalText = tagText;
                }
                stzmess = "5";
                if (AppUtils.isNotNullOrEmpty(additionalText)) {//если у поля задан тип
                    if (additionalText.contains(dateTypeName)) {//если это дата
                        addEdit.setOnClickListener(clickListener);
                    }
                }
            }
            stzmess = "6";
            // Second pass: the extra fields of each added operation card, found by the same
            // oper_additional_block id inside each card.
            for (int i = 0; i < addOperBlocksHolder.getChildCount(); i++) {
                stzmess = "7";
                LinearLayout operBlockHolderItem = (LinearLayout) addOperBlocksHolder.getChildAt(i);
                stzmess = "7";
                LinearLayout operAdditionalHolder = operBlockHolderItem.findViewById(R.id.oper_additional_block);
                for (int j = 0; j < operAdditionalHolder.getChildCount(); j++) {
                    stzmess = "8";
                    TextInputLayout operAdditionalHolderItem = (TextInputLayout) operAdditionalHolder.getChildAt(j);
                    stzmess = "9";
                    EditText addEdit = operAdditionalHolderItem.findViewById(R.id.oper_edit_additional);
                    String additionalText = "";
                    if (addEdit.getTag() != null) {
                        String tagText = "" + addEdit.getTag().toString();
                        additionalText = tagText;
                    }
                    stzmess = "10";
                    if (AppUtils.isNotNullOrEmpty(additionalText)) {//если у поля задан тип
                        if (additionalText.contains(dateTypeName)) {//если это дата
                            addEdit.setOnClickListener(clickListener);
                        }
                    }
                }
            }
            stzmess = "11";
            // Third pass: k equal to -1 selects the main card and higher k the added cards. Within
            // each, every part card's own extra block is scanned.
            for (int k = -1; k < addOperBlocksHolder.getChildCount(); k++) {
                View operBlockItem = (k == -1 ? mainCardHolder : addOperBlocksHolder.getChildAt(k));
                LinearLayout mainZapchBlocksHolder = operBlockItem.findViewById(R.id.oper_zapch_block);
                for (int i = 0; i < mainZapchBlocksHolder.getChildCount(); i++) {
                    stzmess = "12";
                    LinearLayout zapchBlockHolderItem = (LinearLayout) mainZapchBlocksHolder.getChildAt(i);
                    stzmess = "12";
                    LinearLayout zapchAdditionalHolder = zapchBlockHolderItem.findViewById(R.id.oper_additional_block);
                    for (int j = 0; j < zapchAdditionalHolder.getChildCount(); j++) {
                        stzmess = "13";
                        TextInputLayout zapchAdditionalHolderItem = (TextInputLayout) zapchAdditionalHolder.getChildAt(j);
                        stzmess = "14";
                        EditText addEdit = zapchAdditionalHolderItem.findViewById(R.id.oper_edit_additional);
                        String additionalText = "";
                        if (addEdit.getTag() != null) {
                            String tagText = "" + addEdit.getTag().toString();
                            additionalText = tagText;
                        }
                        stzmess = "15";
                        if (AppUtils.isNotNullOrEmpty(additionalText)) {//если у поля задан тип
                            if (additionalText.contains(dateTypeName)) {//если это дата
                                addEdit.setOnClickListener(clickListener);
                            }
                        }
                    }
                }
            }

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Opens the gallery for an operation picture (20034) or a part picture (20035). It does so
     * only when a credit is stored or canAddTable allows it. Otherwise it registers this fragment
     * to be called back.
     */
    private void pickImage(int optionKey) {//пикер картинки
        String currentMethodName = tagPrefix + prefs.decodeEntry(31);

        String stzmess = null;
        try {
            stzmess = "1";
            // The code is stored first, so that a later onItemMoved can repeat this same pick even
            // when this call ends in help or in register.
            pendingRequestCode = optionKey;
            String helpKey = prefs.decodeEntry(270);
            String nomKey = prefs.decodeEntry(52);

            stzmess = "2";
            // When isHelpShown(52) reports true, the help dialog opens and the galka_52 setting is
            // set to 1. No picker opens on this click.
            if (helper.isHelpShown(52)) {
                stzmess = "3";
                helper.saveSettingNumber("galka_" + 52 , 1);
                stzmess = "4";
                Intent help = new Intent(context, ActivityDialogs.class);
                help.putExtra(helpKey, 202);
                help.putExtra(nomKey, 52);
                stzmess = "5";
                startActivity(help);
            } else {
                stzmess = "6";
                // Either stored credits above 0 or canAddTable("image_data") lets the pick go
                // ahead. The credit is taken back in onActivityResult, not here.
                if (imageStore.getStoredAddition("addition_image") > 0 || imageStore.canAddTable("image_data")) {//если есть разрешеине
                    stzmess = "7";
                    // ACTION_PICK with an image type returns the chosen item's Uri as the result
                    // data. onActivityResult reads it under the same request code.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");

                    stzmess = "8";
                    startActivityForResult(intent, optionKey);
                } else {
                    stzmess = "9";
                    // Hands this fragment to imageStore as a MoveListener. A later onItemMoved(12,
                    // 1) grants one credit and calls pickImage again with pendingRequestCode.
                    imageStore.register(this);//попросить разрешение
                }
            }

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Handles card_button_delete for added operation cards and for part cards alike. It removes
     * the card found three levels above the clicked button, matching it among its siblings by the
     * DEL tag.
     */
    private void removeZapchItem() {
        String currentMethodName = tagPrefix + prefs.decodeEntry(85);

        String stzmess = null;
        try {
            stzmess = "1";
            stzmess = "1.1";
            String helpKey = prefs.decodeEntry(270);
            String nomKey = prefs.decodeEntry(52);

            stzmess = "2";
            // When isHelpShown(18) reports true, help 18 opens and galka_18 is set to 1. Nothing
            // is removed on that click.
            if (helper.isHelpShown(18)) {
                stzmess = "3";
                helper.saveSettingNumber("galka_" + 18 , 1);
                stzmess = "4";
                Intent help = new Intent(context, ActivityDialogs.class);
                help.putExtra(helpKey, 202);
                help.putExtra(nomKey, 18);
                stzmess = "5";
                startActivity(help);
            } else {

                stzmess = "6";

                LinearLayout parentZapchView = (LinearLayout) anchorView.getParent().getParent().getParent();
                // Cards created without a tag, such as the main card, never match, so nothing is
                // removed for them.
                if (parentZapchView.getTag() != null) {
                    stzmess = "7";
                    String zapchBlockTag = parentZapchView.getTag().toString();

                    LinearLayout zapchBlocksHolder = (LinearLayout) parentZapchView.getParent();

                    stzmess = "8";
                    // Tags hold "DEL" plus System.nanoTime() from the moment the card was created.
                    // The first sibling with an equal tag is removed and the loop stops, so one
                    // click removes one card.
                    for (int i = 0; i < zapchBlocksHolder.getChildCount(); i++) {
                        stzmess = "9";
                        if (zapchBlocksHolder.getChildAt(i).getTag() != null) {
                            String zapchBlockHolderTag = zapchBlocksHolder.getChildAt(i).getTag().toString();

                            stzmess = "10";
                            if (AppUtils.isNotNullOrEmpty(zapchBlockTag) && AppUtils.isNotNullOrEmpty(zapchBlockHolderTag)) {
                                if (zapchBlockTag.equals(zapchBlockHolderTag)) {
                                    zapchBlocksHolder.removeView(zapchBlocksHolder.getChildAt(i));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Reads the start Intent, decides between new and edit mode, opens the database helpers, fills
     * the form and then wires the listeners.
     */
    private void initFragment() {//заполнение условий и оснвоных бд
        String currentMethodName = tagPrefix + prefs.decodeEntry(269);

        String stzmess = null;
        try {
            stzmess = "1";
            String nomKey = prefs.decodeEntry(52);
            String helpKey = prefs.decodeEntry(270);
            String tagKey = prefs.decodeEntry(68);
            String nomeKey = prefs.decodeEntry(64);
            stzmess = "2";
            dateTypeName = resources.getString(R.string.is_type_date);
            stringTypeName = resources.getString(R.string.is_type_str);
            numberTypeName = resources.getString(R.string.is_type_num);

            // The default car comes from the "Машина" setting as a number and a display name. The
            // name is shown in autoEdit below.
            autoNom = helper.getSettingValue("Машина");
            String autoName = helper.getSettingText("Машина");
            stzmess = "3";
            // Help 17 opens on top of the form when isHelpShown(17) reports true. Setup continues
            // either way.
            if (helper.isHelpShown(17)) {//если справка не показана
                stzmess = "3.1";
                Intent help = new Intent(context, ActivityDialogs.class);
                help.putExtra(helpKey, 202);
                help.putExtra(nomKey, 17);
                stzmess = "3.2";
                startActivity(help);
            }
            stzmess = "4";
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                // A missing or zero id becomes -100, which means a new operation. For example, an
                // id of 5 with an operation nom of 0 still ends in creation mode, because of the
                // check on the next lines.
                editedOperId = AppUtils.defaultIfZero(bundle.getInt(tagKey), -100);//получение id операции
                operNom = bundle.getInt(nomeKey);//получение номера операции
                if(operNom == 0){
                    editedOperId = -100;
                }
            }
            stzmess = "5";
            dateLayout = rootView.findViewById(R.id.oper_input_date);
            dateEdit = rootView.findViewById(R.id.oper_edit_date);
            kmEdit = rootView.findViewById(R.id.oper_edit_km);
            autoEdit = rootView.findViewById(R.id.oper_edit_auto);
            EditText operEdit = rootView.findViewById(R.id.oper_edit_oper);
            EditText orgEdit = rootView.findViewById(R.id.oper_edit_service);
            EditText moneyEdit = rootView.findViewById(R.id.oper_edit_score);

            Button addOper = rootView.findViewById(R.id.card_button_oper);
            Button addZapch = rootView.findViewById(R.id.card_button_zapch);
            Button addImage = (AppCompatButton) rootView.findViewById(R.id.card_button_image);
            Button deleteImage = (AppCompatButton) rootView.findViewById(R.id.card_button_delete_img);
            stzmess = "6";
            // db and imageStore must exist before fillDefaults or loadOper run. Both query the
            // database, and loadOper calls imageStore.canAddByCode.
            db = AutoStaticApp.getInstance().getDatabase();
            repository = new MaintenanceReminder(context, helper, db);
            imageStore = new AdditionLimits(context, helper);
            // Snapshot of the stored image credits. onDestroyView adds it to any credits granted
            // here when the form closes without saving.
            addImageCount = imageStore.getStoredAddition("addition_image");//количество добавленных картинок
            stzmess = "6.1";
            autoEdit.setText(autoName);
            stzmess = "7";
            if (editedOperId == -100) {//если это не редактирование операции
                fillDefaults();
            } else {
                stzmess = "7.1";
                // In edit mode only the main card is shown, and saveOper updates that single row.
                // Hiding the add button keeps extra cards from being added.
                rootView.findViewById(R.id.card_button_oper).setVisibility(View.GONE);//убираем возможность добавления операций
                stzmess = "7.2";
                loadOper();
            }
            stzmess = "8";
            // Listeners are attached after filling, so setting text in loadOper or fillDefaults
            // triggers no click handling. Part cards built by loadOper wire their own listeners.
            dateEdit.setOnClickListener(this);
            operEdit.setOnClickListener(this);
            orgEdit.setOnClickListener(this);
            moneyEdit.setOnClickListener(this);
            addOper.setOnClickListener(this);
            addZapch.setOnClickListener(this);
            addImage.setOnClickListener(this);
            deleteImage.setOnClickListener(this);
            autoEdit.setOnClickListener(this);

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Sets the date to now and, when the "Пробег" setting is above 0, sets the mileage to the
     * highest stored mileage for the current car. Changing the car in new mode runs it again.
     */
    private void fillDefaults() {//значение даты и пробега по умолчанию
        String currentMethodName = tagPrefix + prefs.decodeEntry(94);

        String stzmess = null;
        try {
            stzmess = "1";
            dateEdit.setText(AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm"));

            if (helper.getSettingNumber("Пробег") > 0) {
                stzmess = "2";
                // max() with no GROUP BY returns exactly one row. For a car with no mileage yet,
                // the single value is null rather than the cursor being empty.
                Cursor cursor = db.query("StaticOpers", new String[]{"max(kilometrazh)"},
                        "auto_nom = ? and kilometrazh is not null ",
                        new String[]{String.valueOf(autoNom)}, null, null, null);
                stzmess = "3";
                if (cursor.moveToFirst()) {
                    String max = cursor.getString(0);
                    kmEdit.setText(max);
                }
                stzmess = "4";
                cursor.close();
            }

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }


    /**
     * Fills the main card from one stored operation in two queries: first the operation with its
     * own details, then its parts with their details. Rows are matched to fields by param_name.
     */
    private void loadOper() {//загрузка операции при ее редактировании
        String stzmess = "";
        String currentMethodName = tagPrefix + prefs.decodeEntry(159);
        String operText = "";
        String paramType = "";
        stzmess = "1";
        stzmess = "2";
        Cursor cursor;
        try {
            // Returns one row per StaticDetails row of the operation, with the operation columns
            // repeated. The left join still gives one row when there are no details. Column order:
            // 0 name, 1 date, 2 km, 3 comment, 4 to 8 detail, 9 fix, 10 name nom, 11
            // value_number2, 12 car, 13 car name, 14 image.
            String queryUri = "select b.oper, a.date, a.kilometrazh, a.comment, c.param_name, c.value_number, c.value_text, c.value_date, c.value_nom, a.fix, b.nom, c.value_number2, a.auto_nom, at.name, a.img_id from StaticOpers a, StaticAuto at left outer join StaticNames b on a.name_nom = b.nom left outer join StaticDetails c on a.nom = c.oper_nom where a.nom = '" + operNom + "' and a.auto_nom = at.nom ";

            cursor = db.rawQuery(queryUri, null);
            stzmess = "3";

            // When no row matches the nom, the form stays as initFragment left it, with the
            // default car name and no defaults applied.
            if (cursor.moveToFirst()) {//если все получилось
                stzmess = "4";
                LinearLayout blockOper = rootView.findViewById(R.id.block_oper_info);
                CardView additionalOperBlock = rootView.findViewById(R.id.card_oper_additional);
                LinearLayout additionalBlockHolder = rootView.findViewById(R.id.oper_additional_block);
                LinearLayout zapchBlocksHolder = rootView.findViewById(R.id.oper_zapch_block);
                stzmess = "4";
                int firstRow = 1;
                do {
                    stzmess = "5";
                    // The header fields come from the first row only. Later rows repeat them and
                    // only add their detail columns.
                    if (firstRow != 0) {
                        stzmess = "5.1";
                        dateEdit.setText(AppUtils.formatDateTimeShort(cursor.getString(1)));
                        stzmess = "5.2";
                        kmEdit.setText(cursor.getString(2));
                        stzmess = "5.3";
                        EditText commentEdit = blockOper.findViewById(R.id.oper_edit_comment);
                        commentEdit.setText(cursor.getString(3));

                        stzmess = "5.4";
                        CheckBox fixBox = blockOper.findViewById(R.id.oper_fix_enabled);
                        stzmess = "5.5";
                        if (cursor.getInt(9) > 0) {
                            fixBox.setChecked(true);
                        } else {
                            fixBox.setChecked(false);
                        }
                        stzmess = "5.6";
                        EditText operNameEdit = blockOper.findViewById(R.id.oper_edit_oper);
                        //операция
                        stzmess = "5.7";
                        operText = cursor.getString(0);

                        operNameEdit.setText(operText);
                        stzmess = "5.8";
                        // The name's nom becomes the tag that saveOper reads as name_nom.
                        operNameEdit.setTag(cursor.getInt(10));
                        stzmess = "5.10";
                        // The extra fields for this operation are built before the detail rows are
                        // matched, so the loop at 757 can find them by hint.
                        helper.showAdditionalOpers(additionalOperBlock, cursor.getInt(10), cursor.getString(0), true);
                        stzmess = "5.11";
                        enableDatePickers();
                        stzmess = "5.12";
                        // The stored car replaces the default, so saving the edit keeps the
                        // operation's original car.
                        autoNom = cursor.getInt(12);
                        autoEdit.setText(cursor.getString(13));
                        stzmess = "5.13";
                        int img_id = cursor.getInt(14);
                        if(img_id > 0){
                            stzmess = "5.14";
                            ImageStore imageStore = new ImageStore(context);
                            imageStore.setDatabase(db);
                            stzmess = "15.15";
                            ImageView imageView = blockOper.findViewById(R.id.image_view);

                            LinearLayout imageBlock = blockOper.findViewById(R.id.image_view_block);
                            Button setImage = (AppCompatButton) blockOper.findViewById(R.id.card_button_image);
                            Button deleteImage = (AppCompatButton) blockOper.findViewById(R.id.card_button_delete_img);

                            stzmess = "15.16";
                            // The stored id is kept in tag_old_img_id. If the user picks a
                            // replacement, saveOper passes this id to saveImageFromUri as the
                            // previous picture.
                            imageView.setTag(R.id.tag_old_img_id, img_id);
                            Bitmap bitmap = imageStore.loadBitmapById(img_id);

                            if(bitmap != null){//если картинка найдена
                                imageView.setImageBitmap(bitmap);
                                imageView.setTag(R.id.tag_oper_img_id, img_id);
                                imageBlock.setVisibility(View.VISIBLE);
                                deleteImage.setVisibility(View.VISIBLE);
                                setImage.setVisibility(View.GONE);
                            } else {
                                // A stored id whose bitmap cannot be loaded gets id tag 0 and an
                                // empty uri, so saveOper writes img_id 0 unless a new picture is
                                // picked.
                                imageView.setTag(R.id.tag_oper_img_id, 0);
                            }
                            imageView.setTag(R.id.tag_oper_img_uri, "");

                        }
                        firstRow = 0;
                    }
                    stzmess = "6";
                    String addName = cursor.getString(4);
                    String addNumber = cursor.getString(5);
                    // Text comes from value_text and falls back to value_date. This is how date
                    // details reach the date branch below.
                    String addText = AppUtils.defaultIfEmpty(cursor.getString(6), cursor.getString(7));
                    int addId = cursor.getInt(8);
                    int notMatched = 1;//параметр не относится к основным полям
                    stzmess = "6.1";
                    if (AppUtils.isNotNullOrEmpty(addName)) {
                        // The moto detail stores hours and minutes in value_number and
                        // value_number2. They are kept for saveOper, which writes them back
                        // unchanged in edit mode.
                        if (resources.getString(R.string.moto_title).equals(addName)) {
                            loadedMotoNumber = cursor.getInt(5);
                            loadedMotoNumber2 = cursor.getInt(11);
                            notMatched = 0;
                        } else {
                            stzmess = "6.2";
                            if ("Сервис".equals(addName)) {
                                stzmess = "6.3";
                                EditText addEdit = blockOper.findViewById(R.id.oper_edit_service);
                                // "Сервис" and "Магазин" are stored by value_nom. Their display
                                // text is looked up, and addId becomes the tag that saveOper reads
                                // back as service_nom or score_nom.
                                addText = queryStaticValue(addName, cursor.getInt(8), cursor.getString(6));
                                stzmess = "6.4";
                                addEdit.setText(addText);
                                addEdit.setTag(addId);
                                notMatched = 0;
                            }
                            stzmess = "6.5";
                            if ("Сумма".equals(addName)) {
                                stzmess = "6.6";
                                EditText addEdit = blockOper.findViewById(R.id.oper_edit_amount);
                                addEdit.setText(addNumber);
                                notMatched = 0;
                            }
                            stzmess = "6.7";
                            if ("Работа".equals(addName)) {
                                stzmess = "6.8";
                                EditText addEdit = blockOper.findViewById(R.id.oper_edit_work);
                                addEdit.setText(addNumber);
                                notMatched = 0;
                            }
                            stzmess = "6.9";
                            if ("Магазин".equals(addName)) {
                                stzmess = "6.10";
                                EditText addEdit = blockOper.findViewById(R.id.oper_edit_score);
                                addText = queryStaticValue(addName, cursor.getInt(8), cursor.getString(6));
                                stzmess = "6.11";
                                addEdit.setText(addText);
                                addEdit.setTag(addId);
                                notMatched = 0;
                            }
                        }
                    }
                    // Any other param_name is matched to an extra field whose hint equals it. For
                    // example, a detail "Grade" with a field hint "Grade" whose tag holds the
                    // string type name gets addText.
                    if (notMatched != 0) {
                        stzmess = "7";
                        for (int ii = 0; ii < additionalBlockHolder.getChildCount(); ii++) {
                            stzmess = "7.1";
                            TextInputLayout dateLayout = (TextInputLayout) additionalBlockHolder.getChildAt(ii);
                            stzmess = "7.2";
                            EditText editText = dateLayout.findViewById(R.id.oper_edit_additional);
                            if (editText != null) {
                                String tag_additional = "";
                                String hint = "";

                                if (dateLayout.getHint() != null) {
                                    hint = dateLayout.getHint().toString();
                                }

                                if (editText.getTag() != null) {
                                    String tagText = "" + editText.getTag().toString();
                                    tag_additional = tagText;
                                }

                                stzmess = "7.3";
                                if (AppUtils.isNotNullOrEmpty(hint) && (AppUtils.isNotNullOrEmpty(addName) && (addName.equals(hint) && AppUtils.isNotNullOrEmpty(tag_additional)))) {
                                    stzmess = "7.3.1";
                                    if (tag_additional.contains(numberTypeName)) {
                                        editText.setText(addNumber);
                                    }
                                    stzmess = "7.3.2";
                                    if (tag_additional.contains(stringTypeName)) {
                                        editText.setText(addText);
                                    }
                                    stzmess = "7.3.3";
                                    if (tag_additional.contains(dateTypeName)) {
                                        // Stored dates are reformatted for display. saveOper turns
                                        // them back with toSqlDate.
                                        editText.setText(AppUtils.formatDateDotted(addText));
                                    }
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
                //ЗАПЧАСТИ
                stzmess = "8";
                // These start values make the first part row always differ from the previous one,
                // so it opens a card.
                String preNom = "0";
                String addNumber = "0";
                String zapchText = "";
                // One row per detail of each part of this operation, ordered by part name and then
                // part row id, so all rows of one part come together. Text comes from value_text
                // or the StaticValues row named by value_nom.
                queryUri = "select b.oper, d.param_name, ifnull(d.value_text, v.value_razdel), d.value_number, b.nom, z._id, z.img_id, d.value_nom, d.value_date from StaticZapch z, StaticDetails d left outer join StaticNames b on z.zapch_nom = b.nom left outer join StaticValues v on v.nom = d.value_nom where z.oper_nom = " + operNom + " and b.type_oper = 2 and z._id = d.zapch_nom order by b.oper, z._id";
                // The first cursor is closed here because the variable is reused for the part
                // query. The close after the catch then handles the second cursor.
                cursor.close();
                cursor = db.rawQuery(queryUri, null);
                stzmess = "9";
                if (cursor.moveToFirst()) {
                    int zapchNom = 0;
                    int valueNom = 0;
                    View processedZapch = null;
                    stzmess = "9";
                    do {
                        stzmess = "10";
                        paramType = cursor.getString(1);
                        zapchText = cursor.getString(2);
                        zapchText = AppUtils.defaultIfEmpty(zapchText, cursor.getString(8));
                        if (!AppUtils.isNotNullOrEmpty(zapchText)) {
                            zapchText = "";
                        }
                        addNumber = cursor.getString(3);
                        valueNom = cursor.getInt(7);
                        // A new card starts whenever the part name or the part row id changes. For
                        // example, rows (A,7,Сумма), (A,7,Магазин), (B,9,Сумма) build two cards: A
                        // gets its amount and shop, B its amount.
                        if (!preNom.equals(cursor.getString(0)) || zapchNom != cursor.getInt(5)) {
                            preNom = cursor.getString(0);
                            zapchNom = cursor.getInt(5);
                            stzmess = "11";
                            int zapchCount = zapchBlocksHolder.getChildCount();
                            // canAddByCode with code 6 limits the number of part cards. When it
                            // refuses, processedZapch is null and that part's amount, comment and
                            // shop are not filled.
                            if (imageStore.canAddByCode(zapchCount, 6)) {
                                stzmess = "12";
                                processedZapch = addZapchItem(zapchBlocksHolder);
                            } else {
                                processedZapch = null;
                            }
                            stzmess = "13";
                            if (processedZapch != null) {
                                stzmess = "13.1";
                                CardView zapchBlock = processedZapch.findViewById(R.id.card_oper_zapch_block);
                                String mainOperText = operText;
                                // The card title names the operation from the first query,
                                // formatted through add_oper_zapch, the same way onClick titles a
                                // new part card.
                                mainOperText = String.format(resources.getString(R.string.add_oper_zapch), mainOperText);
                                TextView addOperText = zapchBlock.findViewById(R.id.card_oper_zapch_text);
                                addOperText.setText(mainOperText);

                                stzmess = "13.2";
                                // The DEL tag lets removeZapchItem find this card among its
                                // siblings.
                                processedZapch.setTag("DEL" + System.nanoTime());
                                Button deleteZapch = processedZapch.findViewById(R.id.card_button_delete);
                                EditText editZapch = processedZapch.findViewById(R.id.zapch_edit_name);
                                editZapch.setText(preNom);
                                editZapch.setTag(cursor.getInt(4));
                                deleteZapch.setVisibility(View.VISIBLE);
                                ImageView imageView = processedZapch.findViewById(R.id.image_zapch_view);
                                stzmess = "13.2";
                                LinearLayout imageBlock = processedZapch.findViewById(R.id.image_zapch_view_block);
                                Button setImage = (AppCompatButton) processedZapch.findViewById(R.id.card_button_zapch_image);
                                Button deleteImage = (AppCompatButton) processedZapch.findViewById(R.id.card_button_delete_zapch_img);
                                // From here on, additionalBlockHolder points at this part card's
                                // extra block, so the loop at 914 fills part fields rather than
                                // the operation's fields.
                                additionalBlockHolder = processedZapch.findViewById(R.id.oper_additional_block);

                                stzmess = "13.3";
                                editZapch.setOnClickListener(this);
                                deleteZapch.setOnClickListener(this);
                                setImage.setOnClickListener(this);
                                deleteImage.setOnClickListener(this);

                                stzmess = "13.4";

                                int imgId = cursor.getInt(6);
                                if(imgId > 0){
                                    stzmess = "13.5";
                                    ImageStore imageStore = new ImageStore(context);
                                    imageStore.setDatabase(db);

                                    stzmess = "13.7";
                                    imageView.setTag(R.id.tag_old_img_id, imgId);
                                    Bitmap bitmap = imageStore.loadBitmapById(imgId);

                                    if(bitmap != null){//в бд сохранена картинка и смогли установить ее на карточку
                                        imageView.setImageBitmap(bitmap);
                                        imageView.setTag(R.id.tag_oper_img_id, imgId);
                                        imageBlock.setVisibility(View.VISIBLE);
                                        deleteImage.setVisibility(View.VISIBLE);
                                        setImage.setVisibility(View.GONE);
                                    } else {//если в бд сохранена картинка но не смогли установить ее на карточку
                                        imageView.setTag(R.id.tag_oper_img_id, 0);
                                    }
                                    imageView.setTag(R.id.tag_oper_img_uri, "");
                                }
                                stzmess = "13.8";
                                // Builds this part's extra fields before its rows are matched,
                                // then wires date fields to the text picker.
                                helper.showAdditionalOpers(zapchBlock, cursor.getInt(4), preNom, false);
                                //показываем дополнительные причандалы
                                stzmess = "13.9";
                                enableDatePickers();
                                stzmess = "13.9";
                            }
                        }
                        if (processedZapch != null) {
                            stzmess = "14";
                            // "Сумма" fills the amount, the StrPrim string fills the comment, and
                            // "Магазин" fills the shop text with valueNom as its tag. This mirrors
                            // how saveOper writes part details.
                            if ("Сумма".equals(paramType)) {
                                stzmess = "14.1";
                                EditText addZapch = processedZapch.findViewById(R.id.zapch_edit_amount);
                                addZapch.setText(addNumber);
                            }
                            stzmess = "15";
                            if (resources.getString(R.string.StrPrim).equals(paramType)) {
                                stzmess = "15.1";
                                EditText addZapch = processedZapch.findViewById(R.id.zapch_edit_comment);
                                addZapch.setText(zapchText);
                            }
                            stzmess = "16";
                            if ("Магазин".equals(paramType)) {
                                stzmess = "16.1";
                                EditText addEdit = processedZapch.findViewById(R.id.oper_edit_score);
                                stzmess = "6.11";
                                addEdit.setText(zapchText);
                                addEdit.setTag(valueNom);
                            }
                        }
                        stzmess = "17";
                        // Part details whose param_name matches an extra field hint are placed by
                        // type tag, the same way as for the operation's own details.
                        for (int ii = 0; ii < additionalBlockHolder.getChildCount(); ii++) {
                            stzmess = "17.1";
                            TextInputLayout dateLayout = (TextInputLayout) additionalBlockHolder.getChildAt(ii);
                            stzmess = "17.2";
                            EditText editText = dateLayout.findViewById(R.id.oper_edit_additional);
                            if (editText != null) {
                                String hint = "";
                                if (dateLayout.getHint() != null) {
                                    hint = dateLayout.getHint().toString();
                                }
                                String tag_additional = "";
                                if (editText.getTag() != null) {
                                    String tagText = "" + editText.getTag().toString();
                                    tag_additional = tagText;
                                }
                                stzmess = "17.3";
                                if (AppUtils.isNotNullOrEmpty(hint) && (AppUtils.isNotNullOrEmpty(paramType) && (paramType.equals(hint) && AppUtils.isNotNullOrEmpty(tag_additional)))) {
                                    stzmess = "17.3.1";
                                    if (tag_additional.contains(numberTypeName)) {
                                        editText.setText(addNumber);
                                    }
                                    stzmess = "17.3.2";
                                    if (tag_additional.contains(stringTypeName)) {
                                        editText.setText(zapchText);
                                    }
                                    stzmess = "17.3.3";
                                    if (tag_additional.contains(dateTypeName)) {
                                        editText.setText(AppUtils.formatDateDotted(zapchText));
                                    }
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
            return;
        }
        // The cursor left open is the part query cursor, or the first one if no operation row was
        // found.
        try {
            cursor.close();
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Validates the form, then writes every operation card with a chosen name, its details, parts
     * and pictures in one transaction. After that it schedules reminders, may show help or start
     * an export, and finishes the activity with a message.
     */
    private void saveOper() {//сохранение операции
        String stzmess = "";
        String currentMethodName = tagPrefix + prefs.decodeEntry(287);

        stzmess = "1";
        stzmess = "1.1";
        try {
            String endKey = prefs.decodeEntry(283);

            // Both backup settings are read before anything is written. They decide at the end
            // whether an export runs.
            int enabled_reserve = helper.getSettingNumber("enabled_reserve");
            int copy_reserve = helper.getSettingNumber("Периодичность копирования");

            stzmess = "2";
            // When validation fails, nothing is written and no transaction has been opened yet.
            if (validateInput()) {
                stzmess = "2.1";
                helper.showSnackbar(rootView, resources.getString(R.string.PoleNull), 0);
                return;
            }
            stzmess = "3";
            ContentValues values;
            // New operations take consecutive nom values from this base, and oper_nom is raised
            // before each insert. With getNextNom giving 40, the first saved card gets nom 40
            // and a second card gets 41. In edit mode the base is replaced by operNom.
            int oper_nom = helper.getNextNom("StaticOpers") - 1;

            stzmess = "4";

            // Every insert, update, delete and image save up to setTransactionSuccessful commits
            // or rolls back together.
            db.beginTransaction();
            stzmess = "4.1";

            // Pictures are saved through this ImageStore on the same database, so they join the
            // transaction.
            ImageStore imageStore = new ImageStore(context);
            imageStore.setDatabase(db);

            stzmess = "5";
            //ПОЛУЧАЕМ ДАННЫЕ О МОТОЧАСАХ
            MotoTimer motoTimer = new MotoTimer(context, helper, db);
            // The current moto reading is loaded only when the timer is enabled. New operations
            // store it; edits keep the reading loaded by loadOper.
            if(motoTimer.isEnabled()){
                stzmess = "5.1";
                motoTimer.setCarNom(autoNom);
                stzmess = "5.2";
                motoTimer.loadMotoTime();
                motoNumber = motoTimer.getHours();
                motoNumber2 = motoTimer.getMinutes();

                stzmess = "5.2";
            }
            //УДАЛЕНИЕ ОПЕРАЦИИ РЕДАКТИРОВАНИЯ
            stzmess = "6";
            // Edit mode first deletes the operation's details, then the details of its parts, then
            // the parts. The subquery needs the StaticZapch rows, so their details go first. The
            // StaticOpers row itself is updated later, not deleted.
            if (editedOperId != -100 && operNom > 0) {//если редактирование операции
                oper_nom = operNom;
                if (oper_nom > 0) {
                    stzmess = "6.1";
                    db.delete("StaticDetails", "oper_nom = ?", new String[]{String.valueOf(oper_nom)});
                    stzmess = "6.2";
                    String delete = "delete from StaticDetails where zapch_nom in (select a._id from StaticZapch a where a.oper_nom = " + oper_nom + ")";
                    db.execSQL(delete);
                    stzmess = "6.3";
                    db.delete("StaticZapch", "oper_nom = ?", new String[]{String.valueOf(oper_nom)});
                }
            }
            stzmess = "7";
            LinearLayout blocksHolder = rootView.findViewById(R.id.block_for_oper);
            int savedCount = 0;
            stzmess = "7";
            // Index -1 is the main card and higher indexes are added cards, in screen order. In
            // edit mode only the main card exists.
            for (int i = -1; i < blocksHolder.getChildCount(); i++) {
                stzmess = "7.1";
                View operBlock = (LinearLayout) (i == -1 ? rootView.findViewById(R.id.block_for_first_oper) : blocksHolder.getChildAt(i));
                if (operBlock != null) {
                    stzmess = "8";
                    EditText operEdit = operBlock.findViewById(R.id.oper_edit_oper);
                    stzmess = "8";
                    CheckBox checkBox = operBlock.findViewById(R.id.oper_fix_enabled);
                    EditText commentEdit = operBlock.findViewById(R.id.oper_edit_comment);
                    EditText amountEdit = operBlock.findViewById(R.id.oper_edit_amount);
                    EditText workEdit = operBlock.findViewById(R.id.oper_edit_work);
                    EditText serviceEdit = operBlock.findViewById(R.id.oper_edit_service);
                    EditText shopEdit = operBlock.findViewById(R.id.oper_edit_score);
                    LinearLayout additionalHolder = operBlock.findViewById(R.id.oper_additional_block);
                    LinearLayout zapchBlocksHolder = operBlock.findViewById(R.id.oper_zapch_block);
                    ImageView imageView = (ImageView) operBlock.findViewById(R.id.image_view);

                    // Counts every card visited, including cards skipped below for lacking a name
                    // nom. One card selects the add_oper_saved message, any other count
                    // add_opers_saved.
                    savedCount++;

                    stzmess = "8.1";
                    int oper_name_nom = 0;
                    if (operEdit.getTag() != null) {
                        String operText = operEdit.getTag().toString();
                        // Tags hold the ints set by the pickers, or 0 after a cancel. A card whose
                        // name was never picked has no tag and stays at 0.
                        oper_name_nom = Integer.valueOf(operText);
                    }

                    stzmess = "8.2";
                    int service_nom = 0;
                    if (serviceEdit.getTag() != null) {
                        String serviceText = serviceEdit.getTag().toString();
                        service_nom = Integer.valueOf(serviceText);
                    }

                    stzmess = "8.3";
                    int score_nom = 0;
                    if (shopEdit.getTag() != null) {
                        String shopText = shopEdit.getTag().toString();
                        score_nom = Integer.valueOf(shopText);
                    }

                    stzmess = "8.4";
                    int fix = 0;
                    fix = AppUtils.toInt(checkBox.isChecked());

                    stzmess = "9.1";
                    int imgId = 0;

                    // Picture choice: a nonzero id tag keeps the stored picture. Otherwise a
                    // non-empty uri tag is saved now, with the old id passed along. Otherwise 0.
                    // For example, loaded picture 14 left alone stays 14; after a new pick,
                    // saveImageFromUri(uri, 14) supplies the id.
                    if (imageView.getTag(R.id.tag_oper_img_id) != null) {
                        String imgIdText = imageView.getTag(R.id.tag_oper_img_id).toString();
                        imgId = Integer.valueOf(imgIdText);//картинка уже в базе данных
                    }

                    stzmess = "9.2";
                    if (imgId == 0) {//картинки нет в базе данных
                        String imgUri = "";

                        if (imageView.getTag(R.id.tag_oper_img_uri) != null) {
                            String imgUriText = imageView.getTag(R.id.tag_oper_img_uri).toString();
                            imgUri = imgUriText;//получаем ссылку, которую надо сохранить в базу данных
                        }
                        stzmess = "9.3";
                        if (AppUtils.isNotNullOrEmpty(imgUri)) {//если картинка выбрана, надо поднять ее из галереи и сохранить в базу данных

                            int orig_id = 0;
                            if (imageView.getTag(R.id.tag_old_img_id) != null) {
                                String imgOrigIdText = imageView.getTag(R.id.tag_old_img_id).toString();
                                orig_id = Integer.valueOf(imgOrigIdText);//прежняя картинка операции
                            }

                            Uri img_uri = Uri.parse(imgUri);
                            imgId = imageStore.saveImageFromUri(img_uri, orig_id);
                        }
                    }
                    stzmess = "10.1";
                    // Only cards with a picked operation name are written. Their details, extra
                    // fields and parts are skipped along with them.
                    if (oper_name_nom > 0) {
                        values = new ContentValues();
                        values.put("name_nom", oper_name_nom);
                        // Date and mileage come from the single header fields, so every card saved
                        // together shares them. An empty mileage is stored as "0".
                        values.put("date", AppUtils.toSqlDateTime(dateEdit.getText().toString(),false));
                        values.put("kilometrazh", AppUtils.defaultIfEmpty(kmEdit.getText().toString(), "0"));
                        values.put("comment", commentEdit.getText().toString().trim());
                        values.put("auto_nom", autoNom);
                        values.put("fix", fix);
                        values.put("img_id", imgId);
                        stzmess = "10.3";

                        // New mode gives each card the next nom by raising oper_nom before the
                        // insert. Edit mode updates the row whose nom is operNom.
                        if (editedOperId == -100) {
                            oper_nom++;
                            values.put("nom", oper_nom);
                            db.insert("StaticOpers", null, values);
                        } else {
                            db.update("StaticOpers", values, "nom = ?", new String[]{String.valueOf(oper_nom)});
                        }

                        stzmess = "11";
                        //МАТЕРИАЛЫ+РАБОТА
                        String amountText = amountEdit.getText().toString();
                        Boolean amountNotEmpty = AppUtils.isNotNullOrEmpty(amountText);
                        // Details are written only for filled values. prioritet runs 10 amount, 15
                        // work, 20 service, 30 shop, 92 moto, 99 extras, and loadOper reads them
                        // back by param_name.
                        if (amountNotEmpty) {
                            stzmess = "11.1";
                            amountText = amountText.trim();
                            values = new ContentValues();
                            values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                            values.put("param_name", "Сумма");
                            values.put("value_number", amountText);
                            values.put("prioritet", 10);
                            values.put("auto_nom", autoNom);
                            stzmess = "11.2";
                            db.insert("StaticDetails", null, values);
                        }

                        stzmess = "12";
                        String workText = workEdit.getText().toString();
                        Boolean workNotEmpty = AppUtils.isNotNullOrEmpty(workText);
                        if (workNotEmpty) {//надо записать
                            stzmess = "12.1";
                            workText = workText.trim();
                            values = new ContentValues();
                            values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                            values.put("param_name", "Работа");
                            values.put("value_number", workText);
                            values.put("prioritet", 15);
                            values.put("auto_nom", autoNom);
                            stzmess = "12.2";
                            db.insert("StaticDetails", null, values);
                        }
                        //УСЛУГА
                        stzmess = "13";
                        if (service_nom > 0) {
                            stzmess = "13.1";
                            values = new ContentValues();
                            values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                            values.put("param_name", "Сервис");
                            values.put("value_nom", service_nom);
                            values.put("prioritet", 20);
                            values.put("auto_nom", autoNom);
                            stzmess = "13.2";
                            db.insert("StaticDetails", null, values);
                        }
                        //МАГАЗИН
                        stzmess = "13.3";
                        if (score_nom > 0) {
                            stzmess = "13.4";
                            values = new ContentValues();
                            values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                            values.put("param_name", "Магазин");
                            values.put("value_nom", score_nom);
                            values.put("prioritet", 30);
                            values.put("auto_nom", autoNom);
                            stzmess = "13.5";
                            db.insert("StaticDetails", null, values);
                        }
                        stzmess = "14";
                        if(motoTimer.isEnabled()) {
                            stzmess = "14.1";
                            int moto = 0;
                            int moto2 = 0;
                            // New operations take the reading loaded above. Edits keep the
                            // loadOper values, so re-saving an old operation does not move its
                            // moto time.
                            if (editedOperId == -100) {
                                moto = motoNumber;
                                moto2 = motoNumber2;
                            } else {
                                moto = loadedMotoNumber;
                                moto2 = loadedMotoNumber2;
                            }
                            stzmess = "14.2";
                            ContentValues valuesMoto = new ContentValues();
                            valuesMoto.put("oper_nom", oper_nom);//ссылка на таблицу операции
                            valuesMoto.put("param_name", resources.getString(R.string.moto_title));
                            valuesMoto.put("value_number", moto);
                            valuesMoto.put("value_number2", moto2);
                            valuesMoto.put("prioritet", 92);
                            valuesMoto.put("auto_nom", autoNom);
                            stzmess = "14.3";
                            db.insert("StaticDetails", null, valuesMoto);
                        }

                        stzmess = "15";

                        //ДОПОЛНИТЕЛЕЬНЫЕ ПРИЧАНДАЛЫ
                        for (int ii = 0; ii < additionalHolder.getChildCount(); ii++) {
                            stzmess = "15.1";
                            TextInputLayout dateLayout = (TextInputLayout) additionalHolder.getChildAt(ii);
                            stzmess = "15.2";
                            EditText editText = dateLayout.findViewById(R.id.oper_edit_additional);
                            stzmess = "15.3";
                            if (editText != null) {
                                String tag_additional;
                                String hint = dateLayout.getHint().toString();
                                String value = editText.getText().toString();
                                if (editText.getTag() != null) {
                                    String tagText = "" + editText.getTag().toString();
                                    tag_additional = tagText;
                                } else {
                                    tag_additional = "";
                                }
                                stzmess = "15.4";
                                if (AppUtils.isNotNullOrEmpty(hint) && AppUtils.isNotNullOrEmpty(value) && AppUtils.isNotNullOrEmpty(tag_additional)) {
                                    stzmess = "15.5";
                                    hint = hint.trim();
                                    value = value.trim();
                                    values = new ContentValues();
                                    values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                                    values.put("param_name", hint);
                                    values.put("auto_nom", autoNom);
                                    values.put("prioritet", 99);
                                    stzmess = "15.6";
                                    if (tag_additional.contains(numberTypeName)) {//цифровой тип данных
                                        values.put("value_number", value);
                                    }
                                    if (tag_additional.contains(stringTypeName)) {//строковый тип данных
                                        values.put("value_text", value);
                                    }
                                    if (tag_additional.contains(dateTypeName)) {//дата
                                        values.put("value_date", AppUtils.toSqlDate(value));
                                    }
                                    stzmess = "15.7";
                                    db.insert("StaticDetails", null, values);
                                }
                            }
                        }
                        stzmess = "16";
                        // Part cards of the current operation card. Each one with a picked part
                        // name gets a StaticZapch row and its own details.
                        for (int ii = 0; ii < zapchBlocksHolder.getChildCount(); ii++) {
                            stzmess = "16.1";
                            LinearLayout zapchBlockHolderItem = (LinearLayout) zapchBlocksHolder.getChildAt(ii);

                            stzmess = "16.2";
                            EditText zapchNameEdit = zapchBlockHolderItem.findViewById(R.id.zapch_edit_name);
                            EditText zapchAmountEdit = zapchBlockHolderItem.findViewById(R.id.zapch_edit_amount);
                            EditText zapchShopEdit = zapchBlockHolderItem.findViewById(R.id.oper_edit_score);
                            stzmess = "16.2";
                            EditText zapchCommentEdit = zapchBlockHolderItem.findViewById(R.id.zapch_edit_comment);
                            ImageView imageZapchView = (ImageView) zapchBlockHolderItem.findViewById(R.id.image_zapch_view);
                            LinearLayout zapchAdditionalBlockHolder = zapchBlockHolderItem.findViewById(R.id.oper_additional_block);

                            int zapch_nom = 0;
                            int score_zapch_nom = 0;
                            stzmess = "16.3";
                            if (zapchNameEdit.getTag() != null) {
                                // The part name tag comes from the 20009 picker and the shop tag
                                // from the 20036 picker.
                                zapch_nom = Integer.valueOf(zapchNameEdit.getTag().toString());
                            }
                            stzmess = "16.4";
                            if (zapchShopEdit.getTag() != null) {
                                score_zapch_nom = Integer.valueOf(zapchShopEdit.getTag().toString());
                            }
                            stzmess = "16.5";

                            int imgZapchId = 0;

                            if (imageZapchView.getTag(R.id.tag_oper_img_id) != null) {
                                String imgIdText = imageZapchView.getTag(R.id.tag_oper_img_id).toString();
                                imgZapchId = Integer.valueOf(imgIdText);//картинка уже в базе данных
                            }
                            stzmess = "16.6";
                            if (imgZapchId == 0) {
                                String imgUri = "";
                                if (imageZapchView.getTag(R.id.tag_oper_img_uri) != null) {
                                    String imgUriText = imageZapchView.getTag(R.id.tag_oper_img_uri).toString();
                                    imgUri = imgUriText;//получаем ссылку, которую надо сохранить в базу данных
                                }
                                stzmess = "16.7";
                                if (AppUtils.isNotNullOrEmpty(imgUri)) {//если картинка выбрана, надо поднять ее из галереи и сохранить в базу данных

                                    int orig_zapchId = 0;
                                    if (imageZapchView.getTag(R.id.tag_old_img_id) != null) {
                                        String imgOrigIdText = imageZapchView.getTag(R.id.tag_old_img_id).toString();
                                        orig_zapchId = Integer.valueOf(imgOrigIdText);//прежняя картинка запчасти

                                    }
                                    Uri img_uri = Uri.parse(imgUri);
                                    imgZapchId = imageStore.saveImageFromUri(img_uri, orig_zapchId);
                                }
                            }

                            stzmess = "17";
                            if (zapch_nom > 0) {
                                stzmess = "17.1";
                                values = new ContentValues();
                                values.put("oper_nom", oper_nom);//ссылка на таблицу операции
                                values.put("zapch_nom", zapch_nom);
                                values.put("auto_nom", autoNom);
                                values.put("img_id", imgZapchId);
                                stzmess = "17.2";
                                // insert returns the new row id. That id is reused as zapch_nom in
                                // the part's details, which loadOper joins back through z._id =
                                // d.zapch_nom.
                                zapch_nom = (int)(db.insert("StaticZapch", null, values));
                                stzmess = "17.3";
                                // A part always gets an amount detail, with "0" when the field is
                                // empty, unlike the operation amount, which is skipped when empty.
                                String amountZapchText = "0";
                                String zapchAmountText = zapchAmountEdit.getText().toString();
                                Boolean amountNotNull = AppUtils.isNotNullOrEmpty(zapchAmountText);
                                if (amountNotNull) {
                                    amountZapchText = zapchAmountText;
                                }
                                stzmess = "17.4";
                                amountZapchText = amountZapchText.trim();
                                values = new ContentValues();
                                values.put("zapch_nom", zapch_nom);//ссылка на таблицу запчастей
                                values.put("param_name", "Сумма");
                                values.put("value_number", amountZapchText);
                                values.put("prioritet", 10);
                                values.put("auto_nom", autoNom);
                                stzmess = "17.5";
                                db.insert("StaticDetails", null, values);

                                stzmess = "17.6";
                                String commentZapchText = zapchCommentEdit.getText().toString();
                                Boolean commentNotNull = AppUtils.isNotNullOrEmpty(commentZapchText);
                                if (commentNotNull) {
                                    stzmess = "17.7";
                                    commentZapchText = commentZapchText.trim();
                                    values = new ContentValues();
                                    values.put("zapch_nom", zapch_nom);//ссылка на таблицу запчастей
                                    values.put("param_name", resources.getString(R.string.StrPrim));
                                    values.put("value_text", commentZapchText);
                                    values.put("prioritet", 99);
                                    values.put("auto_nom", autoNom);
                                    stzmess = "17.8";
                                    db.insert("StaticDetails", null, values);
                                }

                                stzmess = "17.9";
                                if (score_zapch_nom > 0) {
                                    stzmess = "17.10";
                                    values = new ContentValues();
                                    values.put("zapch_nom", zapch_nom);//ссылка на таблицу запчастей
                                    values.put("param_name", "Магазин");
                                    values.put("value_nom", score_zapch_nom);
                                    values.put("prioritet", 30);
                                    values.put("auto_nom", autoNom);
                                    stzmess = "17.11";
                                    db.insert("StaticDetails", null, values);
                                }
                                stzmess = "18";
                                //ПРИЧАНДАЛЫ КО ВТОРИЧНОЙ ОПЕРАЦИИ
                                for (int jj = 0; jj < zapchAdditionalBlockHolder.getChildCount(); jj++) {
                                    stzmess = "18.1";
                                    TextInputLayout zapchDateLayout = (TextInputLayout) zapchAdditionalBlockHolder.getChildAt(jj);

                                    stzmess = "18.2";
                                    EditText zapchEditText = zapchDateLayout.findViewById(R.id.oper_edit_additional);
                                    stzmess = "18.3";
                                    if (zapchEditText != null) {
                                        String zapchTagAdditional;
                                        String zapchHint = zapchDateLayout.getHint().toString();
                                        String zapchValue = zapchEditText.getText().toString();
                                        if (zapchEditText.getTag() != null) {
                                            String tagText = "" + zapchEditText.getTag().toString();
                                            zapchTagAdditional = tagText;
                                        } else {
                                            zapchTagAdditional = "";
                                        }
                                        stzmess = "18.4";
                                        if (AppUtils.isNotNullOrEmpty(zapchHint) && AppUtils.isNotNullOrEmpty(zapchValue) && AppUtils.isNotNullOrEmpty(zapchTagAdditional)) {
                                            stzmess = "18.5";

                                            zapchHint = zapchHint.trim();
                                            zapchValue = zapchValue.trim();
                                            values = new ContentValues();
                                            values.put("zapch_nom", zapch_nom);
                                            values.put("param_name", zapchHint);
                                            values.put("auto_nom", autoNom);
                                            values.put("prioritet", 99);
                                            stzmess = "18.6";
                                            if (zapchTagAdditional.contains(numberTypeName)) {//цифровой тип данных
                                                values.put("value_number", zapchValue);
                                            }
                                            if (zapchTagAdditional.contains(stringTypeName)) {//строковый тип данных
                                                values.put("value_text", zapchValue);
                                            }
                                            if (zapchTagAdditional.contains(dateTypeName)) {//дата
                                                values.put("value_date", AppUtils.toSqlDate(zapchValue));
                                            }
                                            stzmess = "18.7";
                                            db.insert("StaticDetails", null, values);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            stzmess = "20";
            // Commits everything above. After endTransaction, inTransaction is false, so a later
            // failure in the catch does not end it twice.
            db.setTransactionSuccessful();
            stzmess = "21";
            db.endTransaction();
            stzmess = "22";
            // The header mileage, with empty read as "0", is parsed as an int for the reminders.
            String probeg = AppUtils.defaultIfEmpty(kmEdit.getText().toString(), "0");

            repository.scheduleReminders(autoNom, Integer.valueOf(probeg));
            stzmess = "23";
            String backStr = "";
            if (savedCount == 1) {
                backStr = resources.getString(R.string.add_oper_saved);
            } else {
                backStr = resources.getString(R.string.add_opers_saved);
            }
            stzmess = "24";
            //ОКОНЧАНИЕ РАБОТЫ
            Boolean hasHelpActivtyStarted = false;
            String nomKey = prefs.decodeEntry(52);
            String helpKey = prefs.decodeEntry(270);

            // When help 1 is due, it opens with a 1 in 10 chance: nextInt(10) gives 0 to 9 and
            // only 5 matches.
            if (helper.isHelpShown(1)) {
                //получаем справку
                stzmess = "24.1";
                Random random = new Random();
                int galka = 5;//функция справки после операции
                int balls = random.nextInt(10);
                stzmess = "24.2";
                if (balls == galka) {
                    Intent help = new Intent(context, ActivityDialogs.class);
                    help.putExtra(helpKey, 202);
                    help.putExtra(nomKey, 1);
                    stzmess = "24.3";
                    startActivity(help);
                    hasHelpActivtyStarted = true;
                }
            }

            stzmess = "25.1";
            // Help 55 is tried only if help 1 did not open, with a 1 in 15 chance from
            // nextInt(15).
            if(!hasHelpActivtyStarted){
                if(helper.isHelpShown(55)){//функция справки после операции
                    stzmess = "25.2";
                    Random random = new Random();
                    int galka = 5;//функция справки после операции
                    int balls = random.nextInt(15);
                    stzmess = "25.3";
                    if (balls == galka) {//получаем справку
                        Intent help = new Intent(context, ActivityDialogs.class);
                        help.putExtra(helpKey, 202);
                        help.putExtra(nomKey, 55);
                        stzmess = "25.4";
                        startActivity(help);
                    }
                }
            }


            stzmess = "26";
            // The export runs only when enabled_reserve is above 0 and "Периодичность копирования"
            // is 0.
            if (enabled_reserve > 0) {
                if (copy_reserve == 0) {//если не задано периоидческое копирование
                  stzmess = "26.1";
                    SyncExporter syncExporter = new SyncExporter(context);
                  stzmess = "26.2";
                    syncExporter.sendSettingsXml();
                  stzmess = "26.3";
                    helper.rescheduleAll();
                }
            }
            stzmess = "27";
            Intent intent = new Intent();
            stzmess = "27.1";
            intent.putExtra(endKey, backStr);
            stzmess = "27.2";
            // finished is set before the activity finishes, so onDestroyView does not write the
            // image credits back after a save.
            finished = true;
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (Exception ERROR_IS) {
            // An error between beginTransaction and the commit rolls the transaction back.
            if (db.inTransaction()) db.endTransaction();
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Callback from imageStore after register. Only the pair (12, 1) counts: it adds a granted
     * credit to addedImageCount and the stored counter, then retries the pick that was refused.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        String currentMethodName = tagPrefix + prefs.decodeEntry(67);

        String stzmess = null;
        try {
            stzmess = "1";
            if (fromPosition == 12 && toPosition == 1) {
                stzmess = "2";
                addedImageCount++;
                imageStore.addAddition("addition_image", 1);
                stzmess = "3";
                pickImage(pendingRequestCode);
            }

        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }

    }

    /**
     * Sends each dialog or gallery result to anchorView, the view clicked before the dialog
     * opened. The answer's text and nom are read from the result bundle under decoded keys.
     */
    @Override
    public void onActivityResult(int endflag, int recieversMsg, Intent msg) {//получение результата диалогового окна
        String currentMethodName = tagPrefix + prefs.decodeEntry(22);

        String stzmess = null;
        try {
            stzmess = "1";
            super.onActivityResult(endflag, recieversMsg, msg);

            stzmess = "2";
            String textKey = prefs.decodeEntry(283);
            String nomKey = prefs.decodeEntry(284);

            String text = "";
            int nom = 0;

            stzmess = "3";
            // A result without an Intent stops here. The clearing branches below therefore run
            // only when a canceled result still carries an Intent.
            if (msg == null) {
                return;
            }
            Bundle bundle = msg.getExtras();
            if (bundle != null) {
                text = bundle.getString(textKey);
                nom = bundle.getInt(nomKey);
            }
            stzmess = "4";
            // Service field answer from request 20003. OK stores the text and the nom tag. Cancel
            // empties the field and sets its tag to 0, so saveOper writes no service detail.
            if (endflag == 20003) {
                EditText calendarText = (EditText) anchorView;

                stzmess = "4.1";
                if (recieversMsg == Activity.RESULT_OK) {
                    stzmess = "4.1.1";
                    calendarText.setText(text);
                    stzmess = "4.1.2";
                    calendarText.setTag(nom);
                }
                stzmess = "4.2";
                if (recieversMsg == Activity.RESULT_CANCELED) {
                    calendarText.setText("");
                    calendarText.setTag(0);
                }
            }
            stzmess = "5";

            // Operation name answer from request 20008. On OK it builds the extra fields for the
            // picked operation in the card five levels above the field, and re-wires date fields.
            if (endflag == 20008) {

                EditText calendarText = (EditText) anchorView;
                View anchorRoot = (View) anchorView.getParent().getParent().getParent().getParent().getParent();

                stzmess = "5.1";
                if (recieversMsg == Activity.RESULT_OK) {
                    calendarText.setText(text);
                    calendarText.setTag(nom);
                    stzmess = "5.2";

                    if (anchorView != null) {
                        CardView card = (CardView) anchorRoot.findViewById(R.id.card_oper_additional);
                        stzmess = "5.3";
                        helper.showAdditionalOpers(card, nom, text, true);
                        stzmess = "5.4";
                        enableDatePickers();
                    }
                }
                stzmess = "5.5";
                if (recieversMsg == Activity.RESULT_CANCELED) {
                    calendarText.setText("");
                    calendarText.setTag(0);
                }
                stzmess = "5.6";
                LinearLayout blocksHolder = anchorRoot.findViewById(R.id.oper_zapch_block);

                stzmess = "5.6";
                // Every part card title in that card is refreshed on any outcome. An empty text
                // uses add_oper_zapch_null; otherwise the name is formatted into add_oper_zapch.
                for (int i = 0; i < blocksHolder.getChildCount(); i++) {
                    stzmess = "5.7";
                    LinearLayout zapchBlock = (LinearLayout) blocksHolder.getChildAt(i);

                    stzmess = "5.8";
                    String zapchTitle;
                    if (AppUtils.isNotNullOrEmpty(text)) {
                        zapchTitle = String.format(resources.getString(R.string.add_oper_zapch), text);
                    } else {
                        zapchTitle = resources.getString(R.string.add_oper_zapch_null);
                    }
                    stzmess = "5.9";
                    TextView addOperText = zapchBlock.findViewById(R.id.card_oper_zapch_text);
                    addOperText.setText(zapchTitle);
                }
            }
            stzmess = "6";
            // Part name answer from request 20009. On OK it builds the part's extra fields in the
            // card four levels above the field.
            if (endflag == 20009) {
                //приходит ответ на операцию
                EditText calendarText = (EditText) anchorView;

                stzmess = "6.1";
                if (recieversMsg == Activity.RESULT_OK) {
                    calendarText.setText(text);
                    calendarText.setTag(nom);
                    stzmess = "6.2";

                    if (anchorView != null) {
                        View anchorRoot = (View) anchorView.getParent().getParent().getParent().getParent();
                        CardView card = (CardView) anchorRoot.findViewById(R.id.card_oper_zapch_block);
                        stzmess = "6.3";
                        helper.showAdditionalOpers(card, nom, text, false);
                        stzmess = "6.4";
                        enableDatePickers();
                    }
                }
                stzmess = "6.5";
                if (recieversMsg == Activity.RESULT_CANCELED) {
                    calendarText.setText("");
                    calendarText.setTag(0);
                }
            }
            stzmess = "7";
            // Date answer from request 20029. Only an OK result with text replaces the date, so
            // canceling keeps the current date.
            if (endflag == 20029) {
                //обрабатываем дату
                stzmess = "7.1";
                if (recieversMsg == Activity.RESULT_OK && AppUtils.isNotNullOrEmpty(text)) {
                    stzmess = "7.2";
                    dateEdit.setText(text);
                }
            }
            stzmess = "8";
            // Text picker answer from request 20030, sent by openTextPicker for date-typed extra
            // fields.
            if (endflag == 20030) {
                EditText calendarText = (EditText) anchorView;
                stzmess = "8.1";
                if (recieversMsg == Activity.RESULT_OK && AppUtils.isNotNullOrEmpty(text)) {
                    stzmess = "8.2";
                    calendarText.setText(text);
                }
            }
            stzmess = "9";
            // Car answer from request 20018. A different car updates autoNom and, in new mode,
            // reruns fillDefaults, which also resets the date to now and the mileage to the new
            // car's maximum.
            if (endflag == 20018) {
                stzmess = "9.1";
                if (recieversMsg == Activity.RESULT_OK) {
                    autoEdit.setText(text);
                    if (autoNom != nom) {
                        autoNom = nom;
                        stzmess = "9.2";
                        if (editedOperId == -100) {
                            fillDefaults();
                        }
                    }
                }
            }
            //добавление картинки
            stzmess = "10";
            // Gallery answers from requests 20034 (operation picture) and 20035 (part picture),
            // found three levels above the pick button.
            if ((endflag == 20034) || (endflag == 20035)) {
                stzmess = "10.1";
                if (recieversMsg == Activity.RESULT_OK) {

                    stzmess = "10.2";
                    View anchorRoot = (View) anchorView.getParent().getParent().getParent();

                    ImageView imageView;
                    LinearLayout imageBlock;
                    Button deleteImage;

                    if (endflag == 20034) {
                        stzmess = "10.3";
                        imageView = (ImageView) anchorRoot.findViewById(R.id.image_view);
                        imageBlock = anchorRoot.findViewById(R.id.image_view_block);
                        deleteImage = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_delete_img);
                    } else {
                        stzmess = "10.4";
                        imageView = (ImageView) anchorRoot.findViewById(R.id.image_zapch_view);
                        imageBlock = anchorRoot.findViewById(R.id.image_zapch_view_block);
                        deleteImage = (AppCompatButton) anchorRoot.findViewById(R.id.card_button_delete_zapch_img);
                    }
                    stzmess = "10.5";
                    Uri selectedImage = msg.getData();
                    String imgUri = "";
                    if (selectedImage != null) {
                        imgUri = selectedImage.toString();
                        stzmess = "10.6";
                        imageView.setImageURI(selectedImage);
                        imageBlock.setVisibility(View.VISIBLE);
                        deleteImage.setVisibility(View.VISIBLE);
                        stzmess = "10.7";
                        // anchorView here is the pick button, so hiding it leaves only the delete
                        // button until clearImage shows it again.
                        anchorView.setVisibility(View.GONE);
                    }
                    stzmess = "10.8";
                    // The uri tag with id tag 0 makes saveOper store this picture from the uri.
                    // Any earlier stored id stays in tag_old_img_id.
                    imageView.setTag(R.id.tag_oper_img_uri, imgUri);
                    imageView.setTag(R.id.tag_oper_img_id, 0);

                    // Takes one credit for the pick. clearImage gives it back if the picture is
                    // removed.
                    imageStore.addAddition("addition_image", -1);
                }
            }
            stzmess = "11";
            // Shop answer from request 20036, for the shop field of either an operation card or a
            // part card.
            if ((endflag == 20036)) {
                EditText operText = (EditText) anchorView;
                stzmess = "11.1";
                if (recieversMsg == Activity.RESULT_OK) {
                    //получаем данные об операции из селектора
                    operText.setText(text);
                    operText.setTag(nom);
                }
                stzmess = "11.2";
                if (recieversMsg == Activity.RESULT_CANCELED) {
                    operText.setText("");
                    operText.setTag(0);
                }
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Routes every wired view by its id: pickers start ActivityDialogs with a request code, the
     * card buttons add or remove cards, and the image buttons pick or clear pictures.
     */
    @Override
    public void onClick(View view) {
        String currentMethodName = tagPrefix + prefs.decodeEntry(15);

        String stzmess = null;
        try {
            stzmess = "1";
            stzmess = "1.1";
            String textKey = prefs.decodeEntry(27);
            String nomKey = prefs.decodeEntry(8);
            String valueKey = prefs.decodeEntry(9);
            String helpKey = prefs.decodeEntry(270);
            String qrKey = prefs.decodeEntry(285);

            String valueKey1 = prefs.decodeEntry(9);
            String nomKey1 = prefs.decodeEntry(8);

            // Stored before the switch, so that the later result, clearImage or removeZapchItem
            // acts on the view that was clicked.
            anchorView = view;
            stzmess = "2";
            int id = view.getId();
            switch (id) {
                // The car picker answers under 20018, and the same code is also sent inside the
                // Intent.
                case R.id.oper_edit_auto: {
                    stzmess = "10.1";
                    Intent calendard = new Intent(context, ActivityDialogs.class);
                    calendard.putExtra(helpKey, 208);
                    calendard.putExtra(valueKey1, 20018);
                    calendard.putExtra(nomKey1, -1);
                    stzmess = "10.2";
                    startActivityForResult(calendard, 20018);
                    break;
                }
                case R.id.oper_edit_oper: {
                    stzmess = "5";
                    Intent operined = new Intent(context, ActivityDialogs.class);
                    operined.putExtra(helpKey, 208);
                    operined.putExtra(valueKey, 20008);
                    operined.putExtra(nomKey, -1);
                    operined.putExtra(qrKey, 1);
                    stzmess = "5.6";
                    startActivityForResult(operined, 20008);
                    break;
                }
                case R.id.zapch_edit_name: {
                    stzmess = "9";
                    Intent zapchSearch = new Intent(context, ActivityDialogs.class);
                    zapchSearch.putExtra(helpKey, 208);
                    zapchSearch.putExtra(valueKey, 20009);
                    zapchSearch.putExtra(nomKey, -1);
                    zapchSearch.putExtra(qrKey, 1);
                    stzmess = "9.1";
                    startActivityForResult(zapchSearch, 20009);
                    break;
                }
                // Adds an operation card if canAddByCode allows it for the current count with code
                // 5. The card's fields and buttons use this same listener, and its DEL tag lets
                // the delete button remove it.
                case R.id.card_button_oper: {
                    stzmess = "6";
                    LinearLayout operLayout = (LinearLayout) rootView.findViewById(R.id.block_for_oper);
                    int currentAmount = operLayout.getChildCount();
                    if (imageStore.canAddByCode(currentAmount, 5)) {//можно добавить
                        stzmess = "6.1";
                        View operBlock = inflater.inflate(R.layout.item_card_add_oper, null);
                        stzmess = "6.2";
                        EditText operName = operBlock.findViewById(R.id.oper_edit_oper);
                        EditText org = operBlock.findViewById(R.id.oper_edit_service);
                        EditText shop = operBlock.findViewById(R.id.oper_edit_score);
                        Button addZapch = operBlock.findViewById(R.id.card_button_zapch);
                        Button deleteOper = (AppCompatButton) operBlock.findViewById(R.id.card_button_delete);
                        Button addImage = (AppCompatButton) operBlock.findViewById(R.id.card_button_image);
                        Button deleteImage = (AppCompatButton) operBlock.findViewById(R.id.card_button_delete_img);
                        stzmess = "6.3";
                        operBlock.setTag("DEL" + System.nanoTime());
                        deleteOper.setVisibility(View.VISIBLE);
                        stzmess = "6.4";

                        operName.setOnClickListener(this);
                        org.setOnClickListener(this);
                        shop.setOnClickListener(this);
                        addZapch.setOnClickListener(this);
                        deleteOper.setOnClickListener(this);
                        addImage.setOnClickListener(this);
                        deleteImage.setOnClickListener(this);
                        stzmess = "6.5";
                        operLayout.addView(operBlock);
                    }
                    break;
                }
                // The button's direct parent is taken as its operation card, main or added. A part
                // card is added there if canAddByCode allows it with code 6, titled with the
                // operation name typed so far.
                case R.id.card_button_zapch: {
                    stzmess = "7";
                    View mainOperBlock = (View) anchorView.getParent();
                    LinearLayout zapchBlocksHolder = mainOperBlock.findViewById(R.id.oper_zapch_block);
                    stzmess = "7.1";
                    if (imageStore.canAddByCode(zapchBlocksHolder.getChildCount(), 6)) {
                        stzmess = "7.2";
                        View zapchBlock = addZapchItem(zapchBlocksHolder);

                        if (zapchBlock != null) {
                            stzmess = "7.3";
                            EditText operNameEdit = mainOperBlock.findViewById(R.id.oper_edit_oper);
                            String operText = operNameEdit.getText().toString();
                            if (AppUtils.isNotNullOrEmpty(operText)) {
                                operText = String.format(resources.getString(R.string.add_oper_zapch), operText);
                            } else {
                                operText = resources.getString(R.string.add_oper_zapch_null);
                            }
                            stzmess = "7.4";
                            CardView cardView = zapchBlock.findViewById(R.id.card_oper_zapch_block);
                            TextView zapchName = cardView.findViewById(R.id.card_oper_zapch_text);
                            zapchName.setText(operText);
                            stzmess = "6.3";
                            zapchBlock.setTag("DEL" + System.nanoTime());
                            Button addZapch = (AppCompatButton) zapchBlock.findViewById(R.id.card_button_delete);
                            Button addImage = (AppCompatButton) zapchBlock.findViewById(R.id.card_button_zapch_image);
                            Button deleteImage = (AppCompatButton) zapchBlock.findViewById(R.id.card_button_delete_zapch_img);

                            addZapch.setVisibility(View.VISIBLE);
                            stzmess = "7.5";
                            EditText editText = zapchBlock.findViewById(R.id.zapch_edit_name);
                            editText.setOnClickListener(this);
                            addZapch.setOnClickListener(this);
                            addImage.setOnClickListener(this);
                            deleteImage.setOnClickListener(this);
                        }
                    }
                    break;
                }
                // The same id serves operation and part cards. removeZapchItem removes whichever
                // tagged card holds the button.
                case R.id.card_button_delete: {
                    stzmess = "8";
                    removeZapchItem();
                    break;
                }
                // The date dialog opens with the current text and answers under 20029.
                case R.id.oper_edit_date: {
                    stzmess = "3";
                    Intent calendard = new Intent(context, ActivityDialogs.class);
                    calendard.putExtra(helpKey, 228);
                    calendard.putExtra(textKey, dateEdit.getText().toString());
                    calendard.putExtra(valueKey, 1);
                    stzmess = "3.2";
                    startActivityForResult(calendard, 20029);
                    break;
                }
                // The dialog opens only when a "Магазин" section exists, that is, when
                // getRazdelNom returns nonzero. It answers under 20036.
                case R.id.oper_edit_score: {
                    stzmess = "15";
                    int id_razdel = helper.getRazdelNom("Магазин");//номер раздела с магазинами
                    stzmess = "15.1";
                    if (id_razdel != 0) {
                        stzmess = "15.2";
                        Intent zapchSearch = new Intent(context, ActivityDialogs.class);
                        zapchSearch.putExtra(helpKey, 208);
                        zapchSearch.putExtra(valueKey, 20036);
                        zapchSearch.putExtra(nomKey, id_razdel);
                        zapchSearch.putExtra(qrKey, 1);
                        stzmess = "15.3";
                        startActivityForResult(zapchSearch, 20036);
                    }
                    break;
                }
                // The dialog opens only when a "Сервис" section exists. It answers under 20003.
                case R.id.oper_edit_service: {
                    stzmess = "4";
                    int id_razdel = helper.getRazdelNom("Сервис");//номер раздела с организциями
                    stzmess = "4.4";
                    if (id_razdel != 0) {
                        stzmess = "4.5";
                        Intent zapchSearch = new Intent(context, ActivityDialogs.class);
                        zapchSearch.putExtra(helpKey, 208);
                        zapchSearch.putExtra(valueKey, 20003);
                        zapchSearch.putExtra(nomKey, id_razdel);
                        zapchSearch.putExtra(qrKey, 1);
                        stzmess = "4.6";
                        startActivityForResult(zapchSearch, 20003);
                    }
                    break;
                }
                // The image buttons map to the request codes that pickImage, clearImage and
                // onActivityResult share: 20034 for the operation and 20035 for the part.
                case R.id.card_button_image: {
                    stzmess = "11";
                    pickImage(20034);
                    break;
                }
                case R.id.card_button_zapch_image: {
                    stzmess = "13";
                    pickImage(20035);
                    break;
                }
                case R.id.card_button_delete_img: {
                    stzmess = "12";
                    clearImage(20034);
                    break;
                }
                case R.id.card_button_delete_zapch_img: {
                    stzmess = "14";
                    clearImage(20035);
                    break;
                }
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Inflates the form and creates the helpers before initFragment, since every later method
     * reads prefs, helper and resources.
     */
    @Override
    public View onCreateView(LayoutInflater l, ViewGroup c, Bundle s) {
        rootView = l.inflate(R.layout.fragment_add_oper, null);
        context = rootView.getContext();
        activity = (Activity) context;
        inflater = l;

        String stzmess = null;
        try {
            stzmess = "1";
            prefs = new AppSignatureHelper(context);
            helper = new AutoStaticData(context);
            resources = getResources();

            stzmess = "2";
            // tagPrefix is set before initFragment, so method names in its error reports carry the
            // prefix.
            tagPrefix = prefs.decodeEntry(288);

            stzmess = "3";
            initFragment();
        } catch (Exception ERROR_IS) {
            // A fixed name is used here because prefs itself may be what failed.
            helper.reportError("207", stzmess, ERROR_IS);
        }
        return rootView;
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds the save item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String currentMethodName = tagPrefix + prefs.decodeEntry(217);

        String stzmess = null;
        try {
            stzmess = "1";
            inflater.inflate(R.menu.menu_fragment_oper, menu);
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
    }

    /**
     * Pressing save turns on error highlighting for this and every later validateInput call, then
     * tries the save. The result of super is returned either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String currentMethodName = tagPrefix + prefs.decodeEntry(7);

        String stzmess = null;
        try {
            stzmess = "1";
            int id = item.getItemId();
            stzmess = "2";
            if (id == R.id.menu_oper_save) {
                stzmess = "3";
                saveRequested = true;
                saveOper();
            }
        } catch (Exception ERROR_IS) {
            helper.reportError(currentMethodName, stzmess, ERROR_IS);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters from imageStore. If nothing was saved, it writes back the starting credits plus
     * those granted here; for example, 2 at start plus 1 granted stores 3.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageStore.unregister();
        if (!finished) {//если операция не сохранена, то вернем количество картинок
            imageStore.saveAddition("addition_image", addedImageCount + addImageCount, true);
        }

    }

}
