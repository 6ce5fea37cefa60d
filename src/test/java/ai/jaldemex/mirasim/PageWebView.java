package ai.jaldemex.mirasim;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The page's end of the bridge: keeps every script native evaluates in the WebView, in order, for {@link Page}
 * (on top of the WebView frame stand-in).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebViewFrame {

    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
    }
}
