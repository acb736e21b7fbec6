package com.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of the splash screen. The subclass sets its own content view; this shows it for
 * SPLASH_DELAY_MS and then calls {@link #navigateNext()}, and calls it again each time the splash
 * comes back to the front after the user left it (for the settings, say).
 */
public abstract class BaseSplashActivity extends Activity {

    private static final long SPLASH_DELAY_MS = 2000;

    /** This screen, set in onCreate. */
    protected Activity activity;

    private final Handler handler = new Handler();

    private final Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            navigateNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        handler.postDelayed(navigateTask, SPLASH_DELAY_MS);
    }

    /** Opens the next screen once the splash has been shown. */
    protected abstract void navigateNext();

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.removeCallbacks(navigateTask);
        navigateNext();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(navigateTask);
        super.onDestroy();
    }
}
