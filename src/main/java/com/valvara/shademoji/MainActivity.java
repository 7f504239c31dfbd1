/*
 * Serves as the launcher screen. onCreate removes the title bar, inflates the layout and attaches
 * the shared touch listener to the settings button, and on Lollipop and later colours the status
 * bar with the colorPink resource. The listener dims a button on press and restores it on lift or
 * cancel. Only on lift does it pass the button's id to arrangeEvents, which for the settings
 * button starts SettingActivity with a leftward slide animation.
 */
package com.valvara.shademoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Launcher screen with one button that opens the settings.
 */
public class MainActivity extends Activity {

    private Button btnSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnTouchListener(touchListenerForButtons);

        // customizeStatusBar uses window calls that exist only from Lollipop, so older devices
        // skip it and keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            customizeStatusBar();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void customizeStatusBar() {
        Window window = getWindow();

        // setStatusBarColor shows no colour while the translucent flag is set or while the window
        // does not draw the system bar backgrounds, so both flag changes must come before it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPink));
    }

    // Animation method
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void goSettingPage() {
        // Slides to the left, the mirror of the rightward slide SettingActivity uses to come back
        // here.
        Intent intent = new Intent(getBaseContext(), SettingActivity.class);
        // The bundle holds the enter and exit animations that are applied when startActivity runs
        // with it.
        Bundle bndNavigation = ActivityOptions.makeCustomAnimation(getBaseContext(), R.animator.slide_in_left, R.animator.slide_out_left).toBundle();

        startActivity(intent, bndNavigation);
    }

    /**
     * Dims the touched button while pressed and acts only on ACTION_UP.
     */
    private View.OnTouchListener touchListenerForButtons = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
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

            // Returning true consumes every event, so the button's own click handling never runs
            // and arrangeEvents is the only path to an action. The up event is not checked against
            // the button's bounds, so lifting outside the button still counts.
            return true;
        }
    };

    /**
     * Ids without a case fall through to default and do nothing.
     */
    private void arrangeEvents(int buttonID) {
        switch (buttonID) {
            case R.id.btnSettings: { goSettingPage(); break; }
            default: break;
        }
    }
}
