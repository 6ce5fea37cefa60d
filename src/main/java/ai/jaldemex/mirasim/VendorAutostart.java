/*
 * Finds a vendor settings screen this device actually has and returns an explicit intent for it.
 * brand() turns Build.MANUFACTURER into a lowercase key, candidatesFor maps that key to an ordered
 * list of package and activity pairs, and resolve asks PackageManager about each pair in turn. A
 * brand with no list, or a list whose screens none resolve, yields null.
 */
package ai.jaldemex.mirasim;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The autostart / background-permission settings screen of each OEM Android
 * skin, addressed by package + class. Vendor detection is kept in this class;
 * adding a skin means adding a Candidate list.
 */
final class VendorAutostart {

    /** One known settings screen, addressed by package and activity class. */
    private static final class Candidate {
        final String pkg;
        final String cls;
        /**
         * Both strings are used together as one ComponentName, so a pair only matches when that
         * exact activity exists in that exact package.
         */
        Candidate(String pkg, String cls) { this.pkg = pkg; this.cls = cls; }
    }

    private VendorAutostart() {}

    /**
     * The lowercased, trimmed Build.MANUFACTURER; a null manufacturer becomes ""
     * so no vendor branch matches.
     */
    private static String brand() {
        String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        // Locale.ROOT keeps case folding the same on every device locale, and trim drops stray
        // whitespace, so " Xiaomi" becomes "xiaomi" and matches the switch below.
        return brand.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * The list order is the order resolve tries the screens, so the preferred screen goes first.
     * The brand must already be lowercase and trimmed, as brand() returns it. Any other value
     * falls to default and yields an empty list.
     */
    private static List<Candidate> candidatesFor(String brand) {
        List<Candidate> out = new ArrayList<>();
        switch (brand) {
            // These labels fall through to one shared list, so xiaomi, redmi and poco all get the
            // same single candidate.
            case "xiaomi":
            case "redmi":
            case "poco":
                // MIUI
                out.add(new Candidate("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            // The three Samsung entries share one package and differ only in activity class. The
            // first one installed wins and the rest are never checked.
            case "samsung":
                out.add(new Candidate("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity"));
                out.add(new Candidate("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"));
                out.add(new Candidate("com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"));
                break;
            case "huawei":
            case "honor":
                out.add(new Candidate("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                out.add(new Candidate("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                break;
            case "oppo":
            case "realme":
                // ColorOS / realme UI
                out.add(new Candidate("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                out.add(new Candidate("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                out.add(new Candidate("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"));
                break;
            // vivo and iqoo share this list, and the two com.iqoo.secure entries are split by the
            // vivo permission manager entry, which sets their try order.
            case "vivo":
            case "iqoo":
                out.add(new Candidate("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                out.add(new Candidate("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                out.add(new Candidate("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
                break;
            case "oneplus":
                out.add(new Candidate("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                break;
            case "asus":
                out.add(new Candidate("com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity"));
                out.add(new Candidate("com.asus.mobilemanager",
                    "com.asus.mobilemanager.powersaver.PowerSaverSettings"));
                break;
            case "letv":
                out.add(new Candidate("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity"));
                break;
            case "nokia":
                out.add(new Candidate("com.evenwell.powersaving.g3",
                    "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * The first candidate this ROM actually ships, as an explicit intent, or
     * null when none resolves.
     */
    static Intent resolve(Context context) {
        PackageManager pm = context.getPackageManager();
        // For "oppo" this checks up to three components and stops at the first that resolves. For
        // "google" the list is empty and the loop never runs.
        for (Candidate c : candidatesFor(brand())) {
            Intent i = new Intent();
            i.setComponent(new ComponentName(c.pkg, c.cls));
            // Flags of 0 ask only whether some activity matches the explicit component. A non-null
            // result means the screen is installed.
            if (pm.resolveActivity(i, 0) != null) return i;
        }
        // Callers must handle null, which covers both an unlisted brand and a brand with no
        // installed candidate.
        return null;
    }
}
