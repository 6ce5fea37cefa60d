package ai.jaldemex.mirasim;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the stand-ins Robolectric needs to host this app: a current WebView package (Robolectric has no WebView
 * provider and Capacitor's Bridge reads its version), the Android Keystore ({@link AndroidKeyStoreStub}) and
 * MediaStore's Downloads provider ({@link DownloadsProviderStub}). ShadowServiceWorkerController is installed by
 * robolectric.properties.
 */
public final class StandIns {

    private StandIns() {}

    public static void install() {
        // The package name and version are fixed here, unlike Android, where they come from the
        // installed WebView provider.
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStub.install();
        Robolectric.setupContentProvider(DownloadsProviderStub.class, "media");
    }
}
