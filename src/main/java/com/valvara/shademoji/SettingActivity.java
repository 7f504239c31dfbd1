/*
 * A settings menu screen in which seven rows and a close button share one touch listener; the
 * listener dims the pressed view and, on release, dispatches by view id in arrangeEvents. The rows
 * open outside targets through intents (the store listing, an email chooser, web pages, a share
 * chooser) or start the tutorial screen. Close returns to the main screen with a slide animation
 * and finishes this one. All seven labels get the same custom font, loaded once from assets.
 */
package com.valvara.shademoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, hence its place ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        arrangeUIComponents();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            customizeStatusBar();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void customizeStatusBar() {
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Same Lollipop-only status bar setup as the tutorial, here using the app's pink color
        // resource.
        window.setStatusBarColor(getResources().getColor(R.color.colorPink));
    }

    private void arrangeUIComponents() {
        rltRate = findViewById(R.id.rltRate);
        rltContactUs = findViewById(R.id.rltContactUs);
        rltFollowMuva = findViewById(R.id.rltFollowMuva);
        rltInstall = findViewById(R.id.rltInstall);
        rltShare = findViewById(R.id.rltShare);
        rltPrivacyPolicy = findViewById(R.id.rltPrivacyPolicy);
        rltTerms = findViewById(R.id.rltTerms);

        // One Typeface is loaded from the assets folder and shared by all seven labels; the font
        // file must exist at this assets path.
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Enter-The-Grid.ttf");
        TextView txtRate = findViewById(R.id.txvRateApp);
        txtRate.setTypeface(myCustomFont);
        TextView txtContact = findViewById(R.id.txvContactUs);
        txtContact.setTypeface(myCustomFont);
        TextView txtFollow = findViewById(R.id.txvFollow);
        txtFollow.setTypeface(myCustomFont);
        TextView txtInstall = findViewById(R.id.txvInstall);
        txtInstall.setTypeface(myCustomFont);
        TextView txtShare = findViewById(R.id.txvShare);
        txtShare.setTypeface(myCustomFont);
        TextView txtPrivacy = findViewById(R.id.txvPrivacyPolicy);
        txtPrivacy.setTypeface(myCustomFont);
        TextView txtTerm = findViewById(R.id.txvTermsy);
        txtTerm.setTypeface(myCustomFont);

        // Every row and the close button use the same listener, so the view id checked in
        // arrangeEvents decides what a release does.
        rltRate.setOnTouchListener(touchListenerForButtons);
        rltContactUs.setOnTouchListener(touchListenerForButtons);
        rltFollowMuva.setOnTouchListener(touchListenerForButtons);
        rltInstall.setOnTouchListener(touchListenerForButtons);
        rltShare.setOnTouchListener(touchListenerForButtons);
        rltPrivacyPolicy.setOnTouchListener(touchListenerForButtons);
        rltTerms.setOnTouchListener(touchListenerForButtons);

        txvCloseSetting = findViewById(R.id.txvCloseSetting);
        txvCloseSetting.setOnTouchListener(touchListenerForButtons);
    }

    // Animation method
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void goMainPage() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // The launcher screen that opened this one is still open below it; bring that one back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses the right-hand slide animators, the counterpart of the left-hand ones the tutorial
        // uses when it closes back to this screen.
        Bundle bndNavigation = ActivityOptions.makeCustomAnimation(getBaseContext(), R.animator.slide_in_right, R.animator.slide_out_right).toBundle();

        startActivity(intent, bndNavigation);
        finish();
    }

    // Builds a view intent for the app's store listing at the given base URL.
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, "com.valvara.ovimoji")));
        // NO_HISTORY keeps the store page off this app's back stack. MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate document from Lollipop on; older versions instead
        // get CLEAR_WHEN_TASK_RESET.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            /* noinspection deprecation */
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    private void sendEmail() {
        // SENDTO with a mailto address limits the chooser to apps that handle that scheme; the
        // subject and body are filled in ahead of time.
        Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
        emailIntent.setType( "text/plain" );
        emailIntent.setData(Uri.parse("mailto:feedback@app-support.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Feature request or bug report?");

        // If no app can take the intent, the exception is caught and a short toast is shown
        // instead.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadUrl(String strUrl) {
        // Opens the address in whatever app handles VIEW for it, normally a browser; there is no
        // fallback if none exists.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        startActivity(intent);
    }

    /**
     * Bound in arrangeUIComponents; their ids are what arrangeEvents switches on.
     */
    private ImageButton txvCloseSetting;
    private RelativeLayout rltRate, rltContactUs, rltFollowMuva, rltInstall, rltShare, rltPrivacyPolicy, rltTerms;

    private View.OnTouchListener touchListenerForButtons = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Dims on press and restores on release or cancel; only ACTION_UP runs the action, and
            // returning true keeps the gesture's later events coming to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.5f);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1);

                arrangeEvents(v.getId());
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1);
            }

            return true;
        }
    };

    /**
     * Dispatches a released view by its id; any id not listed falls to default and does nothing.
     */
    private void arrangeEvents(int buttonID) {
        switch (buttonID) {
            case R.id.txvCloseSetting: { goMainPage(); break; }
            case R.id.rltRate: {
                // The market scheme opens the store app; when no app handles it, an
                // ActivityNotFoundException is thrown and the same listing opens by its web
                // address instead.
                try {
                    Intent intent = rateIntentForUrl("market://details");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = rateIntentForUrl("http://play.google.com/store/apps/details");
                    startActivity(intent);
                }

                break;
            }
            case R.id.rltContactUs: { sendEmail(); break; }
            case R.id.rltFollowMuva: { loadUrl("http://www.company-home.example"); break; }
            case R.id.rltInstall: {
                // Started without finishing this screen, so it stays beneath the tutorial and is
                // the screen the tutorial's close button brings back.
                Intent intent = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rltShare: {
                // The shared text embeds the web listing link, and the chooser lets the user pick
                // which app sends it.
                String shareBody = "Please check this app \n http://play.google.com/store/apps/details?id=com.valvara.ovimoji";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "OviMoji");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
                break;
            }
            case R.id.rltPrivacyPolicy: { loadUrl("http://www.legal-pages.example/privacy.html"); break; }
            case R.id.rltTerms: { loadUrl("http://www.legal-pages.example/terms.html"); break; }
            default: break;
        }
    }

    private RelativeLayout.LayoutParams getLayout(int fMarginLeft, int fMarginTop, int fWidth, int fHeight) {
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setMargins(fMarginLeft, fMarginTop, 0, 0);

        rl.width = fWidth;
        rl.height = fHeight;

        return rl;
    }
}
