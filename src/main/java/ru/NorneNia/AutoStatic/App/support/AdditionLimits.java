/*
 * Enforces item-count limits that apply unless a stored settings number equals 1, and keeps named
 * addition counters. Most checks call canAdd first; when the setting is 1 they return true at
 * once. Otherwise they count rows in the app database, or take a caller's count, and compare it
 * with a maximum from integer resources. On reaching that maximum they start ActivityDialogs with
 * a dialog code and return false. Counters live in the private "all_addition" SharedPreferences,
 * which getStoredAddition reads and saveAddition writes. register sets the listener that
 * onAdditionReceived hands each broadcast's position and number to, after which the receiver
 * unregisters itself.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.items.MoveListener;
import ru.NorneNia.AutoStatic.R;

public final class AdditionLimits {
    private Context context;
    private AutoStaticData settings;
    /**
     * Set only by register; onAdditionReceived calls it with no null check, so a broadcast that
     * arrives before register fails inside that method's catch and goes to reportError.
     */
    private MoveListener limitsListener;
    /**
     * Supplies the log prefix and the Intent extra keys, looked up by number through decodeEntry.
     */
    private AppSignatureHelper stringTable;
    private Resources resources;
    private String logPrefix = "";

    /**
     * Any failure here is wrapped in a RuntimeException that carries the last step reached.
     * Construction therefore either sets context, settings, string table, resources and prefix, or
     * throws.
     */
    public AdditionLimits(Context context, AutoStaticData settings) {
        // location marks the last step reached and is reported when an exception occurs
        String location = "";
        try {
            location = "1";
            this.context = context;
            this.settings = settings;
            location = "2";
            stringTable = new AppSignatureHelper(this.context);
            location = "3";
            resources = this.context.getResources();
            location = "4";
            logPrefix = stringTable.decodeEntry(330);
        } catch (Exception exc) {
            throw new RuntimeException("\n[32.32. =" + location + "\n" + exc.toString() + "]");
        }
    }

    /**
     * register attaches this receiver to the local action, and each delivery goes through
     * onAdditionReceived. That method unregisters the receiver when it finishes without error, so
     * one register call normally yields one callback.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAdditionReceived(intent);
        }
    };

    /**
     * Position and number are read from the extras under keys taken from the string table. With no
     * extras both stay 0, so the listener gets (0, 0). Errors are passed to settings.reportError
     * with the step reached instead of being rethrown.
     */
    private void onAdditionReceived(Intent intent) {
        String logMsg = logPrefix + stringTable.decodeEntry(44);
        String location = null;
        try {
            location = "1";
            String addition_local = stringTable.decodeEntry(284);
            String pos_local = stringTable.decodeEntry(9);
            location = "2";
            if (intent != null) {
                int numResult = 0;
                int position = 0;
                Bundle b = intent.getExtras();
                if (b != null) {
                    position = b.getInt(pos_local);
                    numResult = b.getInt(addition_local);
                }
                location = "3";
                limitsListener.onItemMoved(position, numResult);
            }
            location = "4";
            // Runs even when the intent was null, which ends the listening begun by register.
            unregister();
        } catch (Exception ex) {
            settings.reportError(logMsg, location, ex);
        }
    }

    /**
     * Starts ActivityDialogs with two int extras: a fixed 220 under one decoded key and the
     * caller's flag under another. Failures, including those from startActivity, are rethrown with
     * the step reached.
     */
    private void openDialog(int flag) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(328);
        String location = null;
        try {
            location = "1";
            String value_local = stringTable.decodeEntry(52);
            String look_dialog = stringTable.decodeEntry(270);
            location = "2";
            Intent propIntent = new Intent(this.context, ActivityDialogs.class);
            propIntent.putExtra(look_dialog, 220);
            propIntent.putExtra(value_local, flag);
            location = "3";
            context.startActivity(propIntent);
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Adds num to the stored counter for toAdd. A negative num subtracts, and the total never goes
     * below 0.
     */
    public void addAddition(String toAdd, int num) {
        saveAddition(toAdd, num, false);
    }

    /**
     * With isReplacement false, num is added to the stored value; otherwise num replaces it.
     * Either way a negative result is stored as 0. Example: stored 3, num -5, not a replacement
     * gives -2, which is saved as 0. isReplacement is a boxed Boolean, so null throws when it is
     * unboxed, and that is rethrown as a RuntimeException.
     */
    public void saveAddition(String toAdd, int num, Boolean isReplacement) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(55);
        String location = null;
        try {
            location = "1";
            int countAll = getStoredAddition(toAdd);
            location = "2";
            if (!isReplacement)
                num = countAll + num;
            if (num < 0)
                num = 0;
            location = "3";
            // This is the same preferences file that getStoredAddition reads, so the stored value
            // is the one summed above.
            SharedPreferences addition = context.getSharedPreferences("all_addition", Context.MODE_PRIVATE);
            location = "4";
            AppUtils.saveIntPref(addition, toAdd, num);
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Stores the listener and registers the receiver for the local action. A later call on the
     * same instance replaces the listener.
     */
    public void register(MoveListener ms) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(66);
        String location = null;
        try {
            location = "1";
            limitsListener = ms;
            location = "2";
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ru.NorneNia.AutoStatic.AdditionData"));
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * When the setting is not 1, this counts StaticNames rows with type_oper 1 whose color_oper
     * contains a semicolon. Once that count reaches count_color, it opens dialog 4 and returns
     * false. Example: count_color 5 with 5 matching rows gives false, and 4 rows gives true. When
     * the setting is 1 the database is never queried.
     */
    public boolean canAddColor() {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(183);
        String location = null;
        try {
            location = "1";
            boolean result = true;
            if (!canAdd(false)) {
                boolean buf = false;
                location = "3";
                int max = resources.getInteger(R.integer.count_color);
                location = "4";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                location = "5";
                // count(nom) skips rows whose nom is null, so such rows do not count toward the
                // limit.
                Cursor c = db.query("StaticNames", new String[]{"count(nom)"}, "type_oper = ? and color_oper like ?", new String[]{Integer.toString(1), "%;%"}, null, null, null);
                location = "6";
                if (c.moveToFirst()) {
                    int current = c.getInt(0);
                    if (current >= max) {
                        location = "7";
                        openDialog(4);
                        buf = true;
                    }
                }
                location = "8";
                c.close();
                if (buf) {
                    result = false;
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * A source of 1 is compared with count_oper and opens dialog 1. Every other source is compared
     * with count_zapch and opens dialog 2. In both cases the rows counted are those whose
     * type_oper equals source itself.
     */
    public boolean canAddByType(int source) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(182);
        String location = null;
        try {
            location = "1";
            boolean result = true;
            if (!canAdd(false)) {
                boolean buf = false;
                location = "3";
                int max;
                int typeOfDialog;
                if (source == 1) {
                    max = resources.getInteger(R.integer.count_oper);
                    typeOfDialog = 1;
                } else {
                    max = resources.getInteger(R.integer.count_zapch);
                    typeOfDialog = 2;
                }
                location = "4";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                location = "5";
                Cursor c = db.query("StaticNames", new String[]{"count(nom)"}, "type_oper = ?", new String[]{Integer.toString(source)}, null, null, null);
                location = "6";
                if (c.moveToFirst()) {
                    int current = c.getInt(0);
                    if (current >= max) {
                        location = "7";
                        openDialog(typeOfDialog);
                        buf = true;
                    }
                }
                location = "8";
                c.close();
                if (buf) {
                    result = false;
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Unlike the other checks, the current count comes from the caller in countAll rather than
     * from a query. Codes 5 and 6 have their own maxima, and codes 8 and 13 share
     * count_oper_param; each passes the code on as the dialog flag. Any other code uses
     * count_default and dialog 0. Example: code 6 with countAll equal to count_zapch_add returns
     * false and opens dialog 6.
     */
    public boolean canAddByCode(int countAll, int code) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(17);
        String location = null;
        try {
            location = "1";
            boolean result = true;
            if (!canAdd(false)) {
                location = "2";
                int countMax;
                int countDialog = code;
                switch (code) {
                    case 5:
                        countMax = resources.getInteger(R.integer.count_oper_add);
                        break;
                    case 6:
                        countMax = resources.getInteger(R.integer.count_zapch_add);
                        break;
                    case 8:
                        resources.getInteger(R.integer.count_oper_param);
                        countMax = resources.getInteger(R.integer.count_oper_param);
                        break;
                    case 13:
                        countMax = resources.getInteger(R.integer.count_oper_param);
                        break;
                    default:
                        countMax = resources.getInteger(R.integer.count_default);
                        countDialog = 0;
                }
                location = "3";
                if (countAll >= countMax) {
                    location = "4";
                    openDialog(countDialog);
                    result = false;
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Counts every row of tableName by one column, img_id for image_data and _id otherwise, and
     * compares the count with a per-table maximum. Unknown names fall back to count_default and
     * dialog 0, and they must still name an existing table or the query throws. A null tableName
     * makes the String switch throw NullPointerException, which is rethrown with the step reached.
     */
    public boolean canAddTable(String tableName) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(35);
        String location = null;
        try {
            location = "1";
            boolean result = true;
            if (!canAdd(false)) {
                boolean buf = false;
                location = "3";
                int max;
                int dialogType = 0;
                String colTitle = "_id";
                switch (tableName) {
                    case "StaticPlan":
                        max = resources.getInteger(R.integer.count_plan_add);
                        dialogType = 7;
                        break;
                    case "StaticNotes":
                        max = resources.getInteger(R.integer.count_note_add);
                        dialogType = 11;
                        break;
                    case "image_data":
                        max = resources.getInteger(R.integer.count_image_add);
                        colTitle = "img_id";
                        dialogType = 12;
                        break;
                    default:
                        max = resources.getInteger(R.integer.count_default);
                }
                location = "4";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                location = "5";
                Cursor c = db.query(tableName, new String[]{"count(" + colTitle + ")"}, null, null, null, null, null);
                location = "6";
                if (c.moveToFirst()) {
                    int current = c.getInt(0);
                    if (current >= max) {
                        location = "7";
                        openDialog(dialogType);
                        buf = true;
                    }
                }
                location = "8";
                c.close();
                if (buf) {
                    result = false;
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * True only when the stored setting equals 1. Every check in this class calls it with
     * withDialog false, so each check picks its own dialog.
     */
    public boolean canAdd(boolean withDialog) {
        return checkAddition(withDialog, 0);
    }

    /**
     * Any setting value other than 1 returns false. It also opens the dialog with dialogType when
     * withDialog is set.
     */
    public boolean checkAddition(boolean withDialog, int dialogType) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(135);
        String location = null;
        try {
            location = "1";
            // This is the same settings key that saveAdditionFlag writes.
            int status = settings.getSettingNumber("\u0414\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f");
            boolean result = true;
            if (status != 1) {
                location = "3";
                if (withDialog) {
                    location = "4";
                    openDialog(dialogType);
                }
                result = false;
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Returns 0 when the name is absent. The inner catch also turns a stored value of another type
     * into 0, because SharedPreferences.getInt throws ClassCastException in that case.
     */
    public int getStoredAddition(String additionName) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(55);
        String location = null;
        try {
            location = "1";
            int countAll = 0;
            SharedPreferences addition = context.getSharedPreferences("all_addition", Context.MODE_PRIVATE);
            try {
                countAll = addition.getInt(additionName, 0);
            } catch (Exception ignored) {
            }
            return countAll;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Counts StaticValues rows joined to StaticRazdels rows whose name equals the handbook_folder
     * string resource. At count_folder it opens dialog 3 and returns false. If several razdel rows
     * share that name, the values under each of them are counted.
     */
    public boolean canAddFolder() {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(51);
        String location = null;
        try {
            location = "1";
            boolean result = true;
            if (!canAdd(false)) {
                boolean buf = false;
                location = "3";
                int max = resources.getInteger(R.integer.count_folder);
                location = "4";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                location = "5";
                Cursor c = db.rawQuery("select count(v.nom) from StaticRazdels r, StaticValues v where r.name_razdel = ? and r.nom = v.razdel_nom", new String[]{resources.getString(R.string.handbook_folder)});
                location = "6";
                if (c.moveToFirst()) {
                    int current = c.getInt(0);
                    if (current >= max) {
                        location = "7";
                        openDialog(3);
                        buf = true;
                    }
                }
                location = "8";
                c.close();
                if (buf) {
                    result = false;
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * No count is involved here. When the setting is not 1, typeOper 1, 3 and 8 are refused with
     * dialog 10, and every other type is allowed.
     */
    public boolean canAddRestricted(int typeOper) {
        boolean result = true;
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(345);
        String location = null;
        try {
            location = "1";
            if (!canAdd(false)) {
                location = "2";
                if (typeOper == 1 || typeOper == 3 || typeOper == 8) {
                    location = "3";
                    result = false;
                    openDialog(10);
                }
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }

    /**
     * Ends the listening begun by register; onAdditionReceived calls it after handling a delivery.
     */
    public void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * Writes the flag that checkAddition reads. Storing 1 lifts every limit in this class, and
     * storing 0 brings them back.
     */
    public void saveAdditionFlag(int data) {
        String logMsg = "\n[" + logPrefix + stringTable.decodeEntry(136);
        String location = null;
        try {
            location = "1";
            boolean buf = false;
            String bill_local = "\u0414\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f";
            if (data == 0)
                buf = true;
            if (data == 1)
                buf = true;
            // only 0 and 1 are stored as given, any other value is stored as 0
            if (buf) {
                settings.saveSettingNumber(bill_local, data);
            } else {
                settings.saveSettingNumber(bill_local, 0);
            }
        } catch (Exception ex) {
            throw new RuntimeException(logMsg + location + "\n" + ex.toString() + "]");
        }
    }
}
