package com.lantavia.websecurity.accessibility;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.config.IConfigSource;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the browser table the monitor relies on: which package names are watched, which Browser
 * parses each one, and what the supported-browsers list shows.
 */
public class AccessibilityUtils {

    private static final int DEFAULT_API_LEVEL = Build.VERSION_CODES.M;

    @Nullable
    private IConfigSource mConfigSource;

    private static AccessibilityUtils mInstance;

    private AccessibilityUtils(@Nullable IConfigSource configSource) {
        mConfigSource = configSource;
    }

    /**
     * Each call replaces any earlier instance. getInstance returns null until this has run, and
     * BrowserMonitor.onAccessibilityEvent calls useAccessibility on it without a null check.
     */
    public static void initialize(@Nullable IConfigSource configSource) {
        mInstance = new AccessibilityUtils(configSource);
    }

    public static AccessibilityUtils getInstance() {
        return mInstance;
    }

    @Nullable
    static Browser getBrowser(@Nullable String packageName) {
        Browser result = null;
        if (packageName != null && !packageName.isEmpty()) {
            switch (packageName) {
                case "com.android.chrome": {
                    result = new Chrome();
                    break;
                }

                case "com.cloudmosa.puffinFree": {
                    result = new Puffin();
                    break;
                }

                case "org.mozilla.focus": {
                    result = new FirefoxFocus();
                    break;
                }

                case "com.duckduckgo.mobile.android": {
                    result = new DuckDuckGo();
                    break;
                }

                case "com.yandex.browser": {
                    result = new Yandex();
                    break;
                }

                case "mobi.mgeek.TunnyBrowser": {
                    result = new Dolphin();
                    break;
                }

                case "org.mozilla.firefox": {
                    result = new Firefox();
                    break;
                }

                case "com.htc.sense.browser": {
                    result = new Htc();
                    break;
                }

                case "com.android.browser": {
                    result = new Legacy();
                    break;
                }

                case "com.opera.mini.native": {
                    result = new OperaMini();
                    break;
                }

                case "com.opera.browser": {
                    result = new Opera();
                    break;
                }

                case "com.sec.android.app.sbrowser": {
                    result = new Samsung();
                    break;
                }

                case "com.microsoft.emmx": {
                    result = new Edge();
                    break;
                }

                case "com.huawei.browser": {
                    result = new HuaweiBrowser();
                    break;
                }

                case "com.brave.browser": {
                    result = new Brave();
                    break;
                }

                default: {
                    break;
                }
            }
        }

        return result;
    }

    @NonNull
    static List<String> getSupportedBrowsersPackageNames() {
        return Arrays.asList(
                "com.brave.browser",
                "com.huawei.browser",
                Edge.PACKAGE_NAME,
                "com.sec.android.app.sbrowser",
                "com.opera.browser",
                "com.opera.mini.native",
                "com.android.browser",
                "com.htc.sense.browser",
                "org.mozilla.firefox",
                Dolphin.PACKAGE_NAME,
                Chrome.PACKAGE_NAME,
                "com.yandex.browser",
                "com.duckduckgo.mobile.android",
                "org.mozilla.focus",
                "com.cloudmosa.puffinFree");
    }

    @NonNull
    public List<BrowserDescription> getSupportedBrowsers() {
        List<BrowserDescription> result;

        if (useAccessibility()) {
            result = Arrays.asList(
                    new BrowserDescription("com.brave.browser", "Brave", Brave.ICON_RESID, false),
                    new BrowserDescription("com.huawei.browser", "Huawei Browser", HuaweiBrowser.ICON_RESID, false),
                    new BrowserDescription(Edge.PACKAGE_NAME, Edge.APP_NAME, Edge.ICON_RESID, false),
                    new BrowserDescription("com.sec.android.app.sbrowser", "Samsung Internet", Samsung.ICON_RESID, false),
                    new BrowserDescription("com.opera.mini.native", "Opera Mini", OperaMini.ICON_RESID, false),
                    new BrowserDescription("com.opera.browser", "Opera", Opera.ICON_RESID, false),
                    new BrowserDescription("com.android.browser", "Internet", -1, true),
                    new BrowserDescription("com.htc.sense.browser", "Htc", -1, true),
                    new BrowserDescription("org.mozilla.firefox", "Firefox", Firefox.ICON_RESID, false),
                    new BrowserDescription("org.mozilla.focus", "Firefox Focus", FirefoxFocus.ICON_RESID, false),
                    new BrowserDescription(Dolphin.PACKAGE_NAME, Dolphin.APP_NAME, Dolphin.ICON_RESID, false),
                    new BrowserDescription(Chrome.PACKAGE_NAME, Chrome.APP_NAME, Chrome.ICON_RESID, false),
                    new BrowserDescription("com.yandex.browser", "Yandex Browser", Yandex.ICON_RESID, false),
                    new BrowserDescription("com.duckduckgo.mobile.android", "DuckDuckGo", DuckDuckGo.ICON_RESID, false),
                    new BrowserDescription("com.cloudmosa.puffinFree", "Puffin Web Browser", Puffin.ICON_RESID, false)
            );
        } else {
            result = Arrays.asList(
                    new BrowserDescription("com.sec.android.app.sbrowser", "Samsung Internet", Samsung.ICON_RESID, false),
                    new BrowserDescription("com.android.browser", "Internet", -1, true),
                    new BrowserDescription("com.htc.sense.browser", "Htc", -1, true),
                    new BrowserDescription(Chrome.PACKAGE_NAME, Chrome.APP_NAME, Chrome.ICON_RESID, false)
            );
        }

        return result;
    }

    public boolean useAccessibility() {
        // True from API 23 (M) up. When false, BrowserMonitor ignores every event.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean shouldAnnounceChanges() {
        return useAccessibility() && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    static boolean eventMatchesAnyType(int eventType, int eventTypeMask) {
        // True when the two values share at least one bit. For example, TYPE_VIEW_CLICKED (1)
        // against CLICKED|WINDOW_STATE_CHANGED (1|32 = 33) gives 1 & 33 = 1, a match.
        return (eventType & eventTypeMask) != 0;
    }
}
