/*
 * Displays a single image full-screen in a WebView with pinch zoom. onCreate sets the layout and
 * helper objects, then loadImage reads a string from the Intent extras, lets ImageStore turn it
 * into a Uri and loads that Uri. Any exception is logged with a label and stage instead of being
 * thrown.
 */
package ru.NorneNia.AutoStatic.App.activities;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

public class ActivityImageView extends ThemedActivity {
    private String className;
    private Resources res;

    private AutoStaticData logger;
    private AppSignatureHelper helper;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String nameSpace = this.getLocalClassName() + "033";
        String sStage = null;
        try {
            sStage = "1";
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_image_view);
            sStage = "2";
            helper = new AppSignatureHelper(this);
            logger = new AutoStaticData(this);
            className = this.getLocalClassName();
            // Resources are cached for the background colour lookup in loadImage.
            res = getResources();
            sStage = "3";
            loadImage();

        } catch (Exception e) {
            logger.reportError(nameSpace, sStage, e);
        }
    }


    private void loadImage(){
        String nameSpace = className + helper.decodeEntry(269);
        String sStage = null;
        try {
            sStage = "1";
            // Extras key under which the image string is read.
            String key = helper.decodeEntry(283);
            // Stays "" when the Intent has no extras; getString can also return null when the key
            // is missing.
            String sUri = "";
            sStage = "2";
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                sUri = bd.getString(key);
            }
            sStage = "3";
            ImageStore imageStore = new ImageStore(this);
            sStage = "4";
            Uri imageUri = imageStore.getImageUri(sUri);

            // With a null Uri nothing is loaded and the WebView stays blank.
            if (imageUri != null) {
                sStage = "5";
                WebView browser = findViewById(R.id.webView);
                sStage = "6";
                browser.setBackgroundColor(res.getColor(R.color.dark_fab));

                sStage = "7";
                WebSettings settings = browser.getSettings();
                settings.setBuiltInZoomControls(true);
                // Overview mode with a wide viewport starts the page zoomed out to fit the image
                // width, and the built-in controls allow zooming in.
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                browser.setPadding(0, 0, 0, 0);

                sStage = "8";
                browser.setScrollbarFadingEnabled(true);
                browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                sStage = "9";
                // The WebView fetches the image itself from the Uri string; no bitmap is decoded
                // in this class.
                browser.loadUrl(imageUri.toString());
            }
        } catch(Exception e) {
            logger.reportError(nameSpace, sStage, e);
        }
    }
}
