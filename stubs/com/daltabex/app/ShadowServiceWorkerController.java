package com.daltabex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider: Robolectric has none, and Capacitor's Bridge asks for
 * a ServiceWorkerController on API 24+. A test or AppHost also sets the WebView package the bridge
 * checks (ShadowWebView.setCurrentWebViewPackage, see {@link #installWebViewPackage}).
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** The WebView package Bridge.isMinimumWebViewInstalled() reads. */
    public static void installWebViewPackage() {
        android.content.pm.PackageInfo webViewPkg = new android.content.pm.PackageInfo();
        webViewPkg.packageName = "com.google.android.webview";
        webViewPkg.versionName = "137.0.7151.89";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPkg);
    }
}
