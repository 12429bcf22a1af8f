/*
 * Writes a new note or edits an existing one in StaticNotes. onCreateView sets up the helpers and
 * keySuffix, then calls setupViews, which picks the mode from the launching intent's extras and,
 * in mode 2, fills the title and text from the row whose _id is noteId. On save the text is
 * required. The note is stored with the current time in dat, replacing the old row in edit mode,
 * and the activity finishes with RESULT_OK and a message.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddNoteFragment extends Fragment implements View.OnClickListener {

    private AutoStaticData helper;
    private Context context;
    private Activity activity;
    private AppSignatureHelper strings;
    private Resources resources;
    private EditText titleEdit, textEdit;
    private TextInputLayout textLayout;

    private View rootView;
    /**
     * -100 means a new note. For any other value, onClick deletes the row whose _id is noteId
     * before inserting.
     */
    private int noteMode = -100;
    /**
     * _id of the note to edit. A value of 0 forces noteMode back to -100.
     */
    private int noteId = 0;

    private String keySuffix = "";

    private void setupViews() {
        String operName = keySuffix + strings.decodeEntry(269);
        String pointName = null;
        try {
            pointName = "1";

            pointName = "1.1";
            String keyEx_nom = strings.decodeEntry(52);
            String keyEx_mode = strings.decodeEntry(68);

            pointName = "2";
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                // Missing extras keep the new-note defaults.
                noteMode = AppUtils.defaultIfZero(extras.getInt(keyEx_mode), -100);
                noteId = extras.getInt(keyEx_nom);
                if (noteId == 0)
                    noteMode = -100;
            }

            pointName = "3";
            titleEdit = (EditText) rootView.findViewById(R.id.note_edit_name);
            textEdit = (EditText) rootView.findViewById(R.id.note_edit_text);
            textLayout = (TextInputLayout) rootView.findViewById(R.id.note_input_text);

            Button okButton = (Button) rootView.findViewById(R.id.value_save);

            pointName = "4";
            if (noteMode == 2) {

                pointName = "5";
                Cursor cursor = AutoStaticApp.getInstance().getDatabase().query("StaticNotes",
                        new String[]{"title", "text"}, "_id = ?",
                        new String[]{String.valueOf(noteId)}, null, null, null);

                pointName = "6";
                // If no row has that _id, the fields stay empty while the mode stays as passed, so
                // a save still deletes by that id before inserting.
                if (cursor.moveToFirst()) {
                    pointName = "6.1";
                    String title = cursor.getString(0);
                    String text = cursor.getString(1);

                    pointName = "6.2";
                    titleEdit.setText(title);
                    textEdit.setText(text);
                }

                pointName = "6.3";
                cursor.close();
            }

            pointName = "8";
            okButton.setOnClickListener(this);
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_note, null);
        context = rootView.getContext();
        activity = (Activity) context;
        String operName = "017";
        String pointName = null;
        try {
            pointName = "1";
            strings = new AppSignatureHelper(context);
            helper = new AutoStaticData(context);
            resources = getResources();

            pointName = "2";
            // Set before setupViews so that its operName carries the suffix.
            keySuffix = strings.decodeEntry(18);

            pointName = "3";
            setupViews();
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String operName = keySuffix + strings.decodeEntry(15);
        String pointName = null;
        try {
            pointName = "1";
            pointName = "1.1";
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

            pointName = "2";
            int clickId = v.getId();
            switch (clickId) {
                case R.id.value_save:
                    pointName = "2.1";
                    String ifv_name = titleEdit.getText().toString();
                    String ifv_txt = textEdit.getText().toString();

                    pointName = "2.2";
                    String extraKey = strings.decodeEntry(283);

                    // Only the text is required. The title may be empty and is trimmed when
                    // present, while the text is stored untrimmed.
                    if (AppUtils.isNotNullOrEmpty(ifv_txt)) {
                        if (AppUtils.isNotNullOrEmpty(ifv_name))
                            ifv_name = ifv_name.trim();

                        pointName = "2.3";
                        ContentValues noteValues = new ContentValues();
                        noteValues.put("title", ifv_name);
                        noteValues.put("text", ifv_txt);

                        // The timestamp includes minutes, and it is rewritten on every save, so an
                        // edit refreshes it too.
                        noteValues.put("dat", AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm"));
                        String extraText;

                        pointName = "2.4";
                        if (noteMode == -100) {
                            pointName = "2.5";
                            extraText = resources.getString(R.string.notes_add_ok);
                        } else {
                            pointName = "2.7";
                            // an edited note replaces the old row
                            db.delete("StaticNotes", "_id = ?", new String[]{String.valueOf(noteId)});
                            extraText = resources.getString(R.string.notes_edit_ok);
                        }

                        // Both modes end with this insert, which does not set _id, so an edited
                        // note's row does not reuse the deleted row's id from this code.
                        db.insert("StaticNotes", null, noteValues);

                        pointName = "2.8";
                        Intent intent = new Intent();

                        pointName = "2.9";
                        intent.putExtra(extraKey, extraText);

                        pointName = "2.10";
                        // The caller receives the add or edit message under extraKey.
                        activity.setResult(Activity.RESULT_OK, intent);

                        activity.finish();
                    } else {
                        // Empty text keeps the activity open and shows an error on the text field.
                        textLayout.setError(resources.getString(R.string.list_value_null));
                    }
                    break;
            }
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }
}
