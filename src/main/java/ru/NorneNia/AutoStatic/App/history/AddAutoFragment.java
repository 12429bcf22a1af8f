/*
 * Fragment for creating or editing an auto record: a name, a priority from a seek bar and a list
 * of attribute rows, stored in the StaticAuto and StaticAutoAttr tables. initViews reads the mode
 * and auto nom from the hosting activity's intent, fills the form when editing and wires the
 * listeners. onClick adds or removes attribute rows or opens an attribute picker in
 * ActivityDialogs, and onActivityResult writes the picked attribute into the field that was
 * tapped. The save menu item runs validateForm and then save, which writes the auto and all its
 * rows in one transaction and finishes the activity with a result message. clickedView carries the
 * tapped view from onClick to removeAttribute and onActivityResult, and each method passes its
 * step marker actionText to helper.reportError when it fails.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddAutoFragment extends Fragment implements View.OnClickListener {
   /**
    * Nom of the auto being edited, read from the intent in initViews; it is also the key for
    * loading and deleting that auto's attribute rows.
    */
   private int autoNumber;
   /**
    * Stays false until the save menu item is chosen, and validateForm checks nothing while it is
    * false.
    */
   private boolean validateAttrs = false;
   /**
    * -100 marks a new auto and 2 marks an edit of autoNumber; initViews falls back to -100 when
    * the intent gives no auto nom.
    */
   private int mode = -100;
   /**
    * Last view passed to onClick: either the delete button that removeAttribute starts from, or
    * the attribute name field that onActivityResult fills for request 20012.
    */
   private View clickedView;
   /**
    * Prefix joined to each method's log name for reportError; it is set in onCreateView before
    * initViews needs it.
    */
   private String logTag = "";

   private Resources resources;
   private LayoutInflater inflater;
   private Activity activity;
   private Context context;
   private AppSignatureHelper texts;
   private AutoStaticData helper;
   private View rootView;

   private SQLiteDatabase database;
   private TextInputLayout nameLayout;
   private EditText nameEdit;
   private SeekBar seekBar;
   private TextView priorityLabel;
   /**
    * Text shown before the number in priorityLabel, so a bar at 3 shows this prefix followed by 3.
    */
   private String priorityPrefix;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls, and
      // the save item would not appear.
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflated with no parent; the result is the fragment's root and the base for every later
      // findViewById.
      rootView = inflater.inflate(R.layout.fragment_add_auto, null);

      this.context = rootView.getContext();
      // The context is cast to Activity, which later code uses to read the launching intent, set
      // the result and finish.
      this.activity = (Activity) context;
      this.inflater = inflater;

      // actionText records the last step reached, so reportError can tell which step threw; every
      // method below uses the same pattern.
      String actionText = null;
      try {
         actionText = "1";
         this.texts = new AppSignatureHelper(context);
         this.helper = new AutoStaticData(this.context);
         this.resources = getResources();

         actionText = "2";
         // logTag has to be set before initViews runs, because initViews builds its own log name
         // from it.
         logTag = texts.decodeEntry(305);

         actionText = "3";
         initViews();
      } catch (Exception e) {
         this.helper.reportError("212", actionText, e);
      }

      return rootView;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      String actionText;
      String method = logTag + texts.decodeEntry(217);

      actionText = null;
      try {
         actionText = "1";
         inflater.inflate(R.menu.menu_fragment_oper, menu);

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      String actionText;
      String method = logTag + texts.decodeEntry(7);

      actionText = null;
      try {
         actionText = "1";
         int i = item.getItemId();

         actionText = "2";
         // Only the save item is handled here; every item is still passed on to the superclass.
         if (i == R.id.menu_oper_save) {
            actionText = "3";
            validateAttrs = true;

            save();
         }

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Returns true when any field has an error, so a false result lets save go ahead. It checks the
    * trimmed name and, for each attribute row, that an attribute was picked and that the same
    * attribute id appears in no earlier row.
    */
   private Boolean validateForm() {
      Boolean result = false;
      String actionText;
      String method = logTag + texts.decodeEntry(54);

      actionText = null;
      try {
         actionText = "1";
         List<Integer> addedValues = new ArrayList<>(); // --- для проверки на дубли

         if (validateAttrs) {
            actionText = "2";
            if (AppUtils.isNotNullOrEmpty(nameEdit.getText().toString().trim())) {
               nameLayout.setError(null);
            } else {
               nameLayout.setError(resources.getString(R.string.add_auto_null));
               result = true;
            }

            actionText = "3";
            // --- проверка на наличие пустых элеметов в дополнительных атрибутах
            // --- проверка на наличие выбора из списка доп.атрибутов
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.block_for_attr);
            // The loop starts at -1; ViewGroup.getChildAt returns null for an index outside the
            // children, so that pass is skipped by the null check.
            for (int i = -1; i < container.getChildCount(); i++) {
               actionText = "3.1";
               LinearLayout innerContainer = (LinearLayout) container.getChildAt(i);

               if (innerContainer != null) {
                  actionText = "4.1";
                  EditText editText = innerContainer.findViewById(R.id.attr_edit_name);
                  TextInputLayout inputLay = innerContainer.findViewById(R.id.attr_input_name);
                  // Old errors are cleared first, so a row that has been fixed since the last save
                  // attempt loses its message.
                  inputLay.setError(null);

                  actionText = "4.2";
                  if (AppUtils.isNotNullOrEmpty(editText.getText().toString())) {
                     inputLay.setError(null);

                     actionText = "4.3";
                     // The tag holds the attribute id, which loadAttributes or onActivityResult
                     // stored there.
                     int idAttr = Integer.valueOf(editText.getTag().toString());

                     actionText = "4.4";
                     // Each row's id is compared with the ids of the rows before it. With ids 4,
                     // 7, 4 the third row is flagged as a duplicate and the first row stays clear.
                     for (int j = 0; j < addedValues.size(); j++) {
                        if (idAttr == addedValues.get(j)) {
                           inputLay.setError(resources.getString(R.string.add_auto_attr_double));
                           result = true;
                        }
                     }
                     addedValues.add(idAttr);
                  } else {
                     inputLay.setError(resources.getString(R.string.add_auto_attr_null));
                     result = true;
                  }
               }
            }
         }

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }

      return result;
   }

   /**
    * Removes the attribute row whose delete button was tapped, unless help dialog 37 is due.
    */
   private void removeAttribute () {
      String actionText;
      String method = logTag + texts.decodeEntry(85);

      actionText = null;
      try {
         actionText = "1";
         actionText = "1.1";
         final String MNEM_INDEX = texts.decodeEntry(270);
         final String MNEM_ACTION = texts.decodeEntry(52);

         actionText = "2";
         // While help 37 is due, a press only stores the galka_37 setting and opens the help
         // dialog; no row is removed on that press.
         if (helper.isHelpShown(37)) {
            actionText = "3";
            helper.saveSettingNumber("galka_37", 1);

            actionText = "4";
            Intent intent = new Intent(context, ActivityDialogs.class);
            intent.putExtra(MNEM_INDEX, 202);
            intent.putExtra(MNEM_ACTION, 37);

            actionText = "5";
            startActivity(intent);

         } else {
            actionText = "6";
            // Goes three levels up from the delete button to reach its row, so the row layout must
            // keep that nesting for the cast to hold.
            LinearLayout viewInner = (LinearLayout) clickedView.getParent().getParent().getParent();
            if (viewInner.getTag() != null) {
               actionText = "7";
               // The row's tag is the unique string given when the row was created, so a tag match
               // picks out this row among its siblings.
               String uid = viewInner.getTag().toString();

               LinearLayout container = (LinearLayout) viewInner.getParent();
               actionText = "8";
               for (int i = 0; i < container.getChildCount(); i++) {
                  actionText = "9";
                  if (container.getChildAt(i).getTag() != null) {
                     String uidChild = container.getChildAt(i).getTag().toString();

                     actionText = "10";
                     if (AppUtils.isNotNullOrEmpty(uid) && AppUtils.isNotNullOrEmpty(uidChild)) {
                        if (uid.equals(uidChild)) {
                           // The loop stops after the first match; removing a child shifts the
                           // indexes of the children after it.
                           container.removeView(container.getChildAt(i));
                           break;
                        }
                     }
                  }
               }
            }
         }

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }
   }

   /**
    * Reads the launch extras, finds the form views, fills them from the database when editing and
    * attaches the listeners.
    */
   private void initViews() {
      String actionText;
      String method = logTag + texts.decodeEntry(269);

      actionText = null;
      try {
         actionText = "1";
         final String MNEM_ACTION = texts.decodeEntry(52);
         final String MNEM_INDEX = texts.decodeEntry(270);
         final String MNEM_MODE = texts.decodeEntry(68);
         final String MNEM_NOM = texts.decodeEntry(52);

         actionText = "1.1";
         priorityPrefix = getResources().getString(R.string.StrRazdelPrior_title) + ": ";

         actionText = "3";
         // When help 36 is due, the help dialog opens over this screen and setup carries on.
         if (helper.isHelpShown(36)) {
            actionText = "3.1";
            Intent intent = new Intent(context, ActivityDialogs.class);
            intent.putExtra(MNEM_INDEX, 202);
            intent.putExtra(MNEM_ACTION, 36);

            actionText = "3.2";
            startActivity(intent);
         }

         actionText = "4";
         Bundle arguments = activity.getIntent().getExtras();
         if (arguments != null) {
            mode = AppUtils.defaultIfZero(arguments.getInt(MNEM_MODE), -100);
            autoNumber = arguments.getInt(MNEM_NOM);
            // With no auto nom the form is treated as a new auto, whatever the mode extra says.
            if (autoNumber == 0) mode = -100;
         }

         actionText = "5";
         priorityLabel = rootView.findViewById(R.id.auto_priop_values);
         nameEdit = rootView.findViewById(R.id.auto_edit_name);
         nameLayout = rootView.findViewById(R.id.auto_input_name);

         seekBar  = rootView.findViewById(R.id.auto_seek_bar);
         Button addAttr = rootView.findViewById(R.id.card_button_attr);

         // Default priority for a new auto; when editing, the stored prioritet replaces it.
         int priority = 1;

         Cursor cursor = null;
         actionText = "6";
         database = AutoStaticApp.getInstance().getDatabase();

         actionText = "7";
         // --- редактирование существующего авто
         if (mode == 2) {
            actionText = "8";
            // Loads prioritet and name for the auto with nom autoNumber; if no row matches, the
            // defaults stay in place.
            cursor = database.query("StaticAuto",
                    new String[] {"prioritet", "name"},
                    "nom = ?",
                    new String[] {String.valueOf(autoNumber)},
                    null,
                    null,
                    null);

            actionText = "8.1";
            if (cursor.moveToFirst()) {
               priority = cursor.getInt(0);
               nameEdit.setText(cursor.getString(1));
            }

            actionText = "8.2";
            // Attribute rows are loaded only when editing, so a new auto starts with an empty
            // list.
            loadAttributes();
         }

         actionText = "9";
         // The bar and label get their start values before the listener is attached.
         seekBar.setProgress(priority);
         priorityLabel.setText(priorityPrefix + priority);

         actionText = "10";
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Keeps the label in step with the bar; dragging to 5 shows the prefix followed by
               // 5.
               priorityLabel.setText(priorityPrefix + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
         });

         // Only the edit branch opens a cursor, so it can still be null here.
         if (cursor != null) cursor.close();

         actionText = "11";
         addAttr.setOnClickListener(this);

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }
   }
   /**
    * Adds one row for each stored attribute of autoNumber, joining StaticAutoAttr to StaticValues
    * to get the name shown.
    */
   private void loadAttributes() {
      String actionText;
      String method = logTag + texts.decodeEntry(159);

      actionText = null;
      try {
         actionText = "1";

         actionText = "2";
         // Rows come back highest prioritet first, which is the order save writes them in, so the
         // screen order is restored.
         final String autoQuery =
                 "select v.value_razdel, aa.value_text, aa.value_nom " +
                         "from StaticAutoAttr aa, StaticValues v " +
                         "where aa.auto_nom = " + autoNumber + " " +
                         "and aa.value_nom = v.nom " +
                         "order by aa.prioritet desc, v.value_razdel";

         Cursor cursor = database.rawQuery(autoQuery, null);

         actionText = "3";
         if (cursor.moveToFirst()) {
            actionText = "4";
            LinearLayout container = rootView.findViewById(R.id.block_for_attr);

            do {
               actionText = "5";
               View view = inflater.inflate(R.layout.item_card_add_attr_auto, null);

               actionText = "6";
               EditText editTextAttr =  view.findViewById(R.id.attr_edit_name);
               EditText editTextValue = view.findViewById(R.id.attr_edit_value);
               Button btnDelete = view.findViewById(R.id.card_button_delete);

               actionText = "7";
               // nanoTime gives each row a tag that differs from its siblings' tags, and
               // removeAttribute matches on that tag.
               String uid = "DEL" + System.nanoTime();
               view.setTag(uid);
               btnDelete.setVisibility(View.VISIBLE);

               actionText = "8";
               editTextAttr.setText(cursor.getString(0));
               editTextValue.setText(cursor.getString(1));
               // The attribute id is kept in the name field's tag and its name in the text;
               // validateForm and save read the id back from the tag.
               editTextAttr.setTag(cursor.getInt(2));

               actionText = "9";
               editTextAttr.setOnClickListener(this);
               btnDelete.setOnClickListener(this);

               actionText = "10";
               container.addView(view);
            } while (cursor.moveToNext());
         }
         cursor.close();

      } catch (Exception e) {
         this.helper.reportError(method, actionText, e);
      }
   }
   /**
    * Validates the form, then writes the auto and its attribute rows in one transaction and
    * returns a result message to the calling activity.
    */
   private void save() {
      String actionText;
      String method = logTag + texts.decodeEntry(287);

      actionText = null;
      try {
         actionText = "1";
         int priority = seekBar.getProgress();

         actionText = "1.1";
         final String MNEM_KEY = texts.decodeEntry(283);

         actionText = "2";
         // validateForm returns true when it finds errors, so the write runs only on false.
         if (!validateForm()) {
            actionText = "3";
            // New ids are the next free noms minus one, taken before any delete. With a largest
            // StaticAuto nom of 4 autoNomPos is 4 and the new auto gets nom 5. With a largest
            // StaticAutoAttr nom of 9 the first inserted attribute gets nom 10, the next 11.
            int autoNomPos = helper.getNextNom("StaticAuto") - 1;
            int ATMAutoNomPos = helper.getNextNom("StaticAutoAttr") - 1;

            actionText = "4";
            // The auto row, the delete of old attributes and the new attribute rows are committed
            // together or not at all.
            database.beginTransaction();

            actionText = "5";
            String result;
            // --- редактирование существующего авто
            if(mode == 2) {
               // When editing, all old attribute rows are deleted and every row on screen is
               // inserted again below.
               if (autoNumber > 0) {
                  actionText = "5.1";
                  database.delete("StaticAutoAttr",
                          "auto_nom = ?",
                          new String[]{String.valueOf(autoNumber)});
               }

               // When editing, the auto keeps its own nom, and the new attribute rows point to it.
               autoNomPos = autoNumber;
            }

            actionText = "6";
            ContentValues cvValues = new ContentValues();
            cvValues.put("name", nameEdit.getText().toString().trim());
            cvValues.put("prioritet", priority);

            // --- новое авто
            if (mode == -100) {
               // Incremented before the insert, so a new auto takes the next free nom.
               autoNomPos++;
               cvValues.put("nom", autoNomPos);
               database.insert("StaticAuto", null, cvValues);

               result = resources.getString(R.string.add_auto_add_ok);

            } else {
               // When editing, autoNomPos equals autoNumber, so the existing row is updated in
               // place.
               database.update("StaticAuto", cvValues,"nom = ?",
                       new String[] { String.valueOf(autoNomPos) });

               result = resources.getString(R.string.add_auto_edit_ok);
            }

            actionText = "7";
            LinearLayout container = rootView.findViewById(R.id.block_for_attr);
            // Rows get falling priorities that start at the child count. With three rows they are
            // saved as 3, 2 and 1 in screen order.
            int attrPriority = container.getChildCount();
            for (int i = -1; i < container.getChildCount(); i++) {
               actionText = "7.1";
               LinearLayout innerContainer = (LinearLayout) container.getChildAt(i);

               if (innerContainer != null) {
                  actionText = "8";
                  EditText editTextAttr =  innerContainer.findViewById(R.id.attr_edit_name);
                  EditText editTextValue = innerContainer.findViewById(R.id.attr_edit_value);

                  actionText = "8.1";
                  // Validation has already required a picked attribute for each row, so the tag
                  // holds its id.
                  int idAttr = Integer.valueOf(editTextAttr.getTag().toString());
                  String value = editTextValue.getText().toString();

                  if (AppUtils.isNotNullOrEmpty(value)) value = value.trim();
                  // Each row takes the next attribute nom, counting on from the value read before
                  // the delete.
                  ATMAutoNomPos++;

                  actionText = "8.2";
                  cvValues = new ContentValues();
                  // autoNomPos links each row to the auto that was just inserted or updated.
                  cvValues.put("auto_nom", autoNomPos);
                  cvValues.put("value_text", value);
                  cvValues.put("prioritet", attrPriority);
                  cvValues.put("value_nom", idAttr);
                  cvValues.put("nom", ATMAutoNomPos);

                  actionText = "8.3";
                  database.insert("StaticAutoAttr", null, cvValues);

                  attrPriority--;
               }
            }

            actionText = "20";
            // Marks the transaction for commit; endTransaction then commits it.
            database.setTransactionSuccessful();

            actionText = "21";
            database.endTransaction();

            actionText = "25";
            Intent mIntent = new Intent();

            actionText = "25.1";
            // The message sent under MNEM_KEY tells the calling activity whether the auto was
            // added or edited.
            mIntent.putExtra(MNEM_KEY, result);

            actionText = "25.2";
            activity.setResult(Activity.RESULT_OK, mIntent);
            activity.finish();

         } else {
            actionText = "2.1";
            // Shown when validateForm found an error; the field errors it set stay on screen.
            helper.showSnackbar(rootView, resources.getString(R.string.PoleNull), 0);
         }
      }
      catch (Exception e) {
         // An error between beginTransaction and the commit rolls the transaction back.
         if (database.inTransaction()) database.endTransaction();
         this.helper.reportError(method, actionText, e);
      }
   }

   /**
    * Takes the attribute picked in ActivityDialogs and writes it into the name field that was
    * tapped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      String actionText;
      String method = logTag + texts.decodeEntry(22);

      actionText = null;
      try {
         actionText = "1";
         super.onActivityResult(requestCode, resultCode, data);

         actionText = "2";
         final String MNEM_KEY = texts.decodeEntry(283);
         final String MNEM_INDEX = texts.decodeEntry(284);

         actionText = "3";
         String result = "";
         int index = 0;
         if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
               result = bundle.getString(MNEM_KEY);
               index = bundle.getInt(MNEM_INDEX);
            }
            actionText = "4";
            // Only request 20012, sent from onClick, is handled; any other code is ignored.
            switch (requestCode) {
               case 20012: {
                  // clickedView still holds the attribute name field that was tapped before the
                  // picker opened.
                  EditText editText = (EditText) clickedView;

                  actionText = "4.1";
                  if (resultCode == Activity.RESULT_OK) {
                     editText.setText(result);
                     // The tag gets the picked attribute id, which validateForm and save read back
                     // later.
                     editText.setTag(index);
                  }

                  if (resultCode == Activity.RESULT_CANCELED) {
                     actionText = "4.2";
                     editText.setText("");
                     // Cancelling clears the field, so validateForm reports the row as empty on
                     // the next save.
                     editText.setTag(0);
                  }

                  break;
               }
            }
         }
      } catch (Exception ex) {
         helper.reportError(method, actionText, ex);
      }
   }
   /**
    * Handles taps on the add button, on an attribute name field and on a row's delete button, all
    * of which use this listener.
    */
   @Override
   public void onClick(View view) {
      String actionText = "";
      String method = logTag + texts.decodeEntry(15);

      try {
         actionText = "1";
         actionText = "1.1";
         final String MNEM_KEY0 = texts.decodeEntry(8);
         final String MNEM_KEY1 = texts.decodeEntry(9);
         final String MNEM_INDEX = texts.decodeEntry(270);
         final String MNEM_MODE = texts.decodeEntry(285);

         clickedView = view; // --- для обработки результатов показа справочника атрибутов

         actionText = "2";
         switch (view.getId()) {
            case R.id.card_button_attr: {
               actionText = "6";
               LinearLayout container = rootView.findViewById(R.id.block_for_attr);

               actionText = "6.1";
               // Each new row is a freshly inflated card with a unique tag, so removeAttribute can
               // find it later.
               View v = inflater.inflate(R.layout.item_card_add_attr_auto, null);

               actionText = "6.2";
               EditText textasName = v.findViewById(R.id.attr_edit_name);
               Button btnDelete = v.findViewById(R.id.card_button_delete);

               actionText = "6.3";
               String uid = "DEL" + System.nanoTime();
               v.setTag(uid);
               btnDelete.setVisibility(View.VISIBLE);

               actionText = "6.4";
               textasName.setOnClickListener(this);
               btnDelete.setOnClickListener(this);

               actionText = "6.5";
               container.addView(v);
               break;
            }

            case R.id.attr_edit_name: {
               actionText = "3.1";
               // Looks up the nom of the section named Атрибуты авто, whose entries the picker
               // lists.
               Cursor cursor = database.query("StaticRazdels",
                       new String[]{"nom"},
                       "name_razdel = ? ",
                       new String[]{"Атрибуты авто"},
                       null,
                       null,
                       null);

               actionText = "4.2";
               int idRazdel = 0;
               if (cursor.moveToFirst()) {
                  actionText = "4.3";
                  idRazdel = cursor.getInt(0);
               } else {
                  // When no such section is found, helper.getOrInsertRazdel is asked for one
                  // instead, and a result of 0 skips the picker.
                  idRazdel = helper.getOrInsertRazdel("Атрибуты авто", "");

                  actionText = "4.2";
               }

               actionText = "4.4";
               if (idRazdel != 0) {

                  actionText = "4.5";
                  Intent intent = new Intent(context, ActivityDialogs.class);
                  intent.putExtra(MNEM_INDEX, 208);
                  intent.putExtra(MNEM_KEY1, 20012);
                  intent.putExtra(MNEM_KEY0, idRazdel);
                  intent.putExtra(MNEM_MODE, 1);

                  actionText = "4.6";
                  // Request code 20012 links the answer to the case handled in onActivityResult.
                  startActivityForResult(intent, 20012);
               }

               if (cursor != null) cursor.close();

               break;
            }

            case R.id.card_button_delete: {
               actionText = "8";
               // clickedView is already set to this delete button, which removeAttribute starts
               // its search from.
               removeAttribute();
               break;
            }
         }
      } catch (Exception ex) {
         this.helper.reportError(method, actionText, ex);
      }
   }
}
