/*
 * Registers three Capacitor plugins and keeps the status bar, navigation bar and window decor in
 * one dark background colour with light icons. The bar styling is reapplied before and after the
 * bridge's onCreate, on every resume, and whenever the window regains focus.
 */
package com.daltabex.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.daltabex.app.auth.DaltabexGoogleAuthPlugin;
import com.daltabex.app.overlay.DaltabexOverlayPlugin;
import com.daltabex.app.updater.DaltabexApkUpdaterPlugin;

public class MainActivity extends BridgeActivity {

    private static final int SK_BG = Color.parseColor("#070711");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the androidx splash library
        // requires.
        SplashScreen.installSplashScreen(this);
        // Plugins are registered before super.onCreate, where the bridge is built from the
        // registered list.
        registerPlugin(DaltabexOverlayPlugin.class);
        registerPlugin(DaltabexGoogleAuthPlugin.class);
        registerPlugin(DaltabexApkUpdaterPlugin.class);
        applyDaltabexSystemBars();
        super.onCreate(savedInstanceState);
        // Repeated after super.onCreate so the styling also follows whatever window setup the
        // bridge performs.
        applyDaltabexSystemBars();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyDaltabexSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyDaltabexSystemBars();
        }
    }

    /** Paints status bar, navigation bar and decor in the app background with light icons. */
    private void applyDaltabexSystemBars() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.setStatusBarColor(SK_BG);
        window.setNavigationBarColor(SK_BG);
        // Contrast enforcement only exists from API 29, and disabling it stops the system drawing
        // a scrim over the chosen colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }

        View decor = window.getDecorView();
        // Passing true keeps content laid out inside the bars rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true);

        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(window, decor);
        if (ic != null) {
            // False means light icons, which suit the dark bar colour.
            ic.setAppearanceLightStatusBars(false);
            ic.setAppearanceLightNavigationBars(false);
        }

        decor.setBackgroundColor(SK_BG);
    }
}
