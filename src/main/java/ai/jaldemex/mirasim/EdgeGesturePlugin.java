package ai.jaldemex.mirasim;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Left-edge swipe-back arbitration — {@link #setLeftEdgeClaimed}. While the claim is held,
 * a system-gesture exclusion rect is applied to the bottom of the WebView's left edge so
 * touches there reach the page instead of triggering the back gesture; with no claim the
 * exclusion rects are cleared.
 */
@CapacitorPlugin(name = "EdgeGesture")
public class EdgeGesturePlugin extends Plugin {

    /** Width of the excluded left-edge band, dp. */
    private static final int EDGE_DP = 24;

    /** Maximum height of the excluded band, dp. */
    private static final int MAX_EXCLUSION_DP = 200;

    /** True while the left edge is claimed. */
    private boolean claimed = false;

    /** Re-assert the current claim whenever the view lays out — the rect is in
     *  view coordinates, so a resize invalidates it otherwise. */
    private final View.OnLayoutChangeListener onLayout =
            (v, l, t, r, b, ol, ot, or, ob) -> {
                if (claimed) apply(true);
            };

    @Override
    public void load() {
        final View wv = webViewOrNull();
        if (wv != null) wv.addOnLayoutChangeListener(onLayout);
    }

    @Override
    protected void handleOnDestroy() {
        final View wv = webViewOrNull();
        // Stops re-asserting the rect on a view that outlives the plugin.
        if (wv != null) wv.removeOnLayoutChangeListener(onLayout);
    }

    // ---- left-edge swipe-back ---------------------------------------------------------

    /** Sets or releases the left-edge claim ({@code claimed}, default false). */
    @PluginMethod
    public void setLeftEdgeClaimed(final PluginCall call) {
        // A missing or null value counts as releasing the claim.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("claimed", false));
        // The flag and the rects change on the UI thread, where the layout listener reads them.
        getBridge().executeOnMainThread(() -> {
            claimed = on;
            apply(on);
        });
        call.resolve();
    }

    private void apply(final boolean on) {
        // setSystemGestureExclusionRects exists from API 29; earlier versions keep the default
        // back gesture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        final View wv = webViewOrNull();
        if (wv == null) return;
        if (!on) {
            wv.setSystemGestureExclusionRects(Collections.emptyList());
            return;
        }
        final float density = wv.getResources().getDisplayMetrics().density;
        final int edgePx = Math.round(EDGE_DP * density);
        // The platform honours at most 200dp of vertical exclusion per edge. Example: density 2.75
        // gives edgePx 66 and heightPx min(550, view height).
        final int heightPx = Math.min(Math.round(MAX_EXCLUSION_DP * density), wv.getHeight());
        // Height is 0 before the first layout; the layout listener applies the rect again once the
        // height is known.
        if (edgePx <= 0 || heightPx <= 0) return;

        final List<Rect> rects = new ArrayList<>(1);
        // Anchored to the bottom of the view's left edge.
        rects.add(new Rect(0, wv.getHeight() - heightPx, edgePx, wv.getHeight()));
        wv.setSystemGestureExclusionRects(rects);
    }

    private View webViewOrNull() {
        return getBridge() != null ? getBridge().getWebView() : null;
    }
}
