package ai.jaldemex.mirasim;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView provider's part in layout: Robolectric's WebView has no provider, so its frame never
 * changes and the view stays 0 x 0. This one takes the frame that layout gives, as a View does.
 */
@Implements(WebView.class)
public class ShadowWebViewFrame extends ShadowWebView {

    @RealObject private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        final boolean changed = left != webView.getLeft() || top != webView.getTop()
                || right != webView.getRight() || bottom != webView.getBottom();
        // Only the four edges are set; unlike View.setFrame, no onSizeChanged call or invalidation
        // follows a change of size.
        webView.setLeft(left);
        webView.setTop(top);
        webView.setRight(right);
        webView.setBottom(bottom);
        return changed;
    }
}
