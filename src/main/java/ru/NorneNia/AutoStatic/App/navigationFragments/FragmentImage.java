/*
 * Lists every stored image as a card, with text about the operation, car and part it is linked to.
 * The list is built on a background thread by one SQL query and shown in a RecyclerView through
 * ImageCardAdapter. It is rebuilt on every resume, so it refreshes after returning from the edit
 * or delete screens. A card's menu opens one of those screens with a request code, and
 * onActivityResult handles the matching result. The fields items and selectedItem carry the chosen
 * card from onMenuAction to that result, and visible stops background work from touching views
 * after onDestroyView.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.ImageCardAdapter;
import ru.NorneNia.AutoStatic.App.items.Card;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

public class FragmentImage extends Fragment implements MenuActionListener {
    
    private AutoStaticData notifier;
    /**
     * Holds the same list that was handed to the adapter, so a menu position from the adapter can
     * be looked up here.
     */
    private List<Card> items = new ArrayList<>();
    private View rootView;
    private Context context;
    private AppSignatureHelper strings;

    private RecyclerView historyList;
    ImageCardAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout historyContainer;

    /**
     * Set true when the view is built and false in onDestroyView, and read by both the background
     * query and the post-execute step.
     */
    private boolean visible = true;
    private Resources resources;
    /**
     * Card chosen in onMenuAction, kept until the delete result arrives so the adapter can remove
     * that exact card.
     */
    Card selectedItem;
    /**
     * Prepended to each method's own decoded entry to build the prefix passed to reportError.
     */
    private String logPrefix = "";
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_data, null);
        context = rootView.getContext();
        // curStep records how far the method got, so an error report shows which stage failed.
        String curStep = "1";

        try {
            strings = new AppSignatureHelper(context);
            notifier = new AutoStaticData(context);
            resources = getResources();
            visible = true;

            curStep = "2";
            logPrefix = strings.decodeEntry(32);
            
            curStep = "3";
            findViews();

        } catch (Exception e) {
            // The fixed code "032" is used here because logPrefix may not be set yet when this
            // block fails.
            notifier.reportError("032", curStep, e);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From this point a LoadHistoryTask that is still running will skip its view updates.
        visible=false;
    }

    private void findViews() {
        String prefix = logPrefix + strings.decodeEntry(269);
        String curStep = null;

        try {
            curStep = "1";
            progressBar          = rootView.findViewById(R.id.progress_history);
            historyList       = rootView.findViewById(R.id.recycler_history);
            historyContainer       = rootView.findViewById(R.id.frgm_history);

        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }
    }

    /**
     * Replaces items and the adapter as a whole on every load, rather than updating the old
     * adapter in place.
     */
    private void setupAdapter(List<Card> list) {
        String prefix = logPrefix + strings.decodeEntry(247);

        String curStep = null;

        try {
            curStep = "1";
            items = list;

            adapter = new ImageCardAdapter(list, this, notifier, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            curStep = "2";

            historyList.setAdapter(adapter);
            curStep = "3";
            historyList.setLayoutManager(layoutManager);
            curStep = "4";
            historyList.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }
    }

    @Override
    public void onResume() {
        // Settings are reloaded before the history query, so formatting such as formatSum uses
        // current values.
        String prefix = logPrefix + strings.decodeEntry(153);

        String curStep = null;

        try {
            curStep = "1";
            super.onResume();
            notifier.reloadSettings();

            curStep = "2";

            loadHistory();
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }
    }

    private void loadHistory() {
        String prefix = logPrefix + strings.decodeEntry(246);

        String curStep = null;

        try {
            curStep = "1";

            curStep = "2";
            new LoadHistoryTask().execute();

        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }
    }

    /**
     * The view is switched to its loading state in onPreExecute, the query runs in doInBackground,
     * and the list is shown again in onPostExecute on the UI thread.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<Card>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        }

        @Override
        protected List<Card> doInBackground(Void... voids) {
            return queryItems();
        }

        @Override
        protected void onPostExecute(List<Card> list) {
            super.onPostExecute(list);

            // Without this check, a load that finishes after the view is destroyed would set an
            // adapter on a RecyclerView that is no longer shown.
            if (visible) {
                setupAdapter(list);
                progressBar.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a fresh list. If an exception occurs, the rows added so far are still
     * returned, so a failed load can show a partial list.
     */
    private List<Card> queryItems() {

        String prefix = logPrefix + strings.decodeEntry(65);

        String curStep = null;
        List<Card> items = new ArrayList<>();
        
        try {
            curStep = "1";
            // The background thread reads visible here only once, so it can return an empty list
            // early when the view is already gone.
            if (!visible) {
                return items;
            }

            Cursor cursor;
            Card item;
            int imgId;
            String imageName;
            Bitmap image;
            ImageStore imageStore = new ImageStore(context);

            curStep = "1.3";
            // When isHelpShown(53) returns true, a card of view type 1 holding entry 53 of
            // new_funcs is put first, ahead of all image rows.
            if (notifier.isHelpShown(53)) {
                curStep = "1.4";
                String[] newFuncs = getResources().getStringArray(R.array.new_funcs);
                curStep = "1.5";
                Card itemNewFuncHelp = new Card();
                itemNewFuncHelp.setViewType(1);
                itemNewFuncHelp.setHelpIndex(53);
                itemNewFuncHelp.setHelpText(newFuncs[53]);
                items.add(itemNewFuncHelp);
            }

            item = new Card();

            curStep = "2";
            final SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();


            curStep = "2.1";
            int operNom;
            String oper;
            String date;
            String km;
            String zapch;
            String auto;

            final String openTag = AppUtils.getTextColorOpenTag(context);
            final String closeTag = AppUtils.closeTextColorTag();

            curStep = "3";
            // Images not linked through StaticZapch are left-joined to their operation, and
            // unlinked ones get sort 1. Images linked through StaticZapch are inner-joined to the
            // operation, car and part name, so they always get sort 2. Ordering by column 9 and
            // then img_id puts unlinked images first. An image linked to several parts gives one
            // row per link.
            String query = "select i.img_id, i.img_name, o.nom, o.oper, o.date, o.kilometrazh, null z_name, o.name, " +
                   "case when (o.nom is null) then 1 else 2 end sort " +
                   "from image_data i " +
                   "left outer join (select op.nom, n.oper, op.date, op.kilometrazh, op.img_id, a.name from StaticOpers op, StaticNames n, StaticAuto a where op.name_nom = n.nom and a.nom = op.auto_nom ) o on i.img_id = o.img_id " +
                   "where not exists (select 1 from StaticZapch z where z.img_id = i.img_id ) " +

                   "union all " +

                   "select i.img_id, i.img_name, op.nom, n.oper, op.date, op.kilometrazh, nz.oper, a.name, " +
                   "case when (op.nom is null) then 1 else 2 end sort " +
                   "from image_data i, StaticZapch z, StaticOpers op, StaticNames n, StaticNames nz, StaticAuto a " +
                   "where z.img_id = i.img_id " +
                   "and z.oper_nom = op.nom " +
                   "and op.name_nom = n.nom " +
                   "and z.zapch_nom = nz.nom " +
                   "and a.nom = op.auto_nom " +
                   "order by 9, 1";

            curStep = "4";
            cursor = db.rawQuery(query, null);

            try {
            curStep = "5";
            // An empty result skips the loop, so only the optional help card is returned.
            if (cursor.moveToFirst()) {
                while (true) {
                    curStep = "6";
                    imgId = cursor.getInt(0);
                    // Rows with no linked operation carry a null nom, which SQLite's cursor reads
                    // as 0, and this sends them to the no-link text below.
                    operNom = cursor.getInt(2);
                    oper = cursor.getString(3);
                    date = cursor.getString(4);
                    km = cursor.getString(5);
                    zapch = cursor.getString(6);
                    auto = cursor.getString(7);

                    curStep = "7";

                    // Reformatting is skipped for null or empty strings, so those reach
                    // String.format unchanged.
                    if (AppUtils.isNotNullOrEmpty(km)) km = notifier.formatSum(km);
                    if (AppUtils.isNotNullOrEmpty(date)) date = AppUtils.formatDateDotted(date);

                    curStep = "8";

                    String info;
                    // For example, a row with operNom 5 and part name "Filter" gets the
                    // image_oper_info text followed by the image_zapch_info text. A row with
                    // operNom 0 gets only image_no_link.
                    if (operNom > 0) {
                        info = String.format(resources.getString(R.string.image_oper_info),
                                openTag, closeTag,
                                auto, oper, date, km);
                        curStep = "9";
                        if (AppUtils.isNotNullOrEmpty(zapch))
                            info = info + String.format(resources.getString(R.string.image_zapch_info),
                                    openTag, closeTag,
                                    zapch);
                    } else {
                        curStep = "10";
                        info = String.format(resources.getString(R.string.image_no_link), openTag, closeTag);
                    }

                    curStep = "11";

                    Spanned textSpan;

                    // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                    // one-argument fromHtml.
                    if (AppUtils.isNougatOrLater()) {
                        textSpan = Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        textSpan = Html.fromHtml(info);
                    }

                    curStep = "12";
                    imageName = cursor.getString(1);
                    curStep = "13";
                    // A bitmap is loaded for every row on this background thread, so the load time
                    // grows with the number of images.
                    image = imageStore.loadBitmap(imageName, false);

                    curStep = "14";
                    item = new Card();
                    item.setImageId(imgId);
                    item.setImage(image);
                    item.setImageName(imageName);
                    item.setOperNom(operNom);
                    item.setText(textSpan);

                    curStep = "15";
                    items.add(item);

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }

            curStep = "14";
            } finally {
                // The cursor is closed even when building a card throws; the exception then falls
                // to the outer catch.
                cursor.close();
            }
            
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }

        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String resultMessage = "";
        String prefix = logPrefix + strings.decodeEntry(22);
        String curStep = null;


        try {
            curStep = "1";

            super.onActivityResult(requestCode, resultCode, data);
            curStep = "2";

            String messageText = strings.decodeEntry(283);

            curStep = "3";
            // An edit result that comes back with no Intent returns here, so no message is shown
            // for it.
            if (data == null) {
                return;
            }

            Bundle extras = data.getExtras();

            if (extras!=null) {
                resultMessage = extras.getString(messageText);
            }

            curStep = "4";

            // 10013 is the request code sent with the delete dialog in onMenuAction.
            if (requestCode == 10013) {

                curStep = "4.1";

                if (resultCode == Activity.RESULT_OK) {
                    curStep = "4.2";
                    notifier.showSnackbar(historyContainer, resources.getString(R.string.OperDel_ok), 1);
                    curStep = "4.3";
                    // Removes the card saved at menu time rather than re-querying, so the list
                    // updates without a reload.
                    adapter.removeCard(selectedItem);

                }
            }
        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
            // Returning here skips the edit-result block below whenever the first block failed.
            return;
        }

        try {
            curStep = "5";
            // 20002 is the request code of the edit screen; its message is read above from the
            // extras key decoded as entry 283.
            if (requestCode == 20002) {
                if((resultCode == Activity.RESULT_OK) && AppUtils.isNotNullOrEmpty(resultMessage)) {
                    notifier.showSnackbar(historyContainer, resultMessage, 1);
                }
            }
        } catch (Exception e) {
            curStep = "5.1";
            notifier.reportError(prefix, curStep, e);
        }
    }

    @Override
    public void onMenuAction(MenuItem item, int pos) {

        String prefix = logPrefix + strings.decodeEntry(248);

        String curStep = null;

        try {
            curStep = "1";
            // pos must index the list last passed to the adapter; a stale or out-of-range position
            // throws and is reported.
            selectedItem = items.get(pos);
            int imageId = selectedItem.getImageId();
            int operNom = selectedItem.getOperNom();

            String imageDelText = resources.getString(R.string.image_del_text);

            curStep = "2";
            String ActivityDialogsLayout = strings.decodeEntry(270);
            String operNomField = strings.decodeEntry(64);
            String actionField = strings.decodeEntry(68);
            String titleField = strings.decodeEntry(69);
            String textField = strings.decodeEntry(70);
            String imageIdField = strings.decodeEntry(71);
            String requestCode = strings.decodeEntry(9);
            curStep = "3";

            // Edit opens ActivityNoNavigation with layout code 207, the card's operation number
            // and action 2. Delete opens ActivityDialogs with layout code 227, a title, text, the
            // image id and the request code as an extra.
            switch (item.getItemId()) {
                case (R.id.menu_image_edit):
                    curStep = "3.1";
                    final Intent intentUpdate = new Intent(context, ActivityNoNavigation.class);
                    intentUpdate.putExtra(ActivityDialogsLayout, 207);
                    intentUpdate.putExtra(operNomField, operNom);
                    intentUpdate.putExtra(actionField, 2);
                    curStep = "3.2";

                    startActivityForResult(intentUpdate, 20002);
                    break;
                case (R.id.menu_image_del):
                    curStep = "4.1";
                    final Intent intentDel = new Intent(context, ActivityDialogs.class);
                    curStep = "4.2";

                    intentDel.putExtra(ActivityDialogsLayout, 227);
                    intentDel.putExtra(titleField, getResources().getString(R.string.image_del_title));
                    intentDel.putExtra(textField, imageDelText);
                    intentDel.putExtra(imageIdField, imageId);
                    // The request code is sent as an extra as well as passed to
                    // startActivityForResult.
                    intentDel.putExtra(requestCode, 10013);
                    curStep = "3.4";
                    startActivityForResult(intentDel, 10013);

                    break;
            }

        } catch (Exception e) {
            notifier.reportError(prefix, curStep, e);
        }
    }
    
}
