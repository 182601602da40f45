/*
 * Maps a browser package name to the Browser subclass that reads its address bar, and lists the
 * browsers that are supported. BrowserMonitor uses getSupportedBrowsersPackageNames to decide
 * which accessibility events to look at, and calls getBrowser to get a new parser for each event
 * it accepts. getSupportedBrowsers returns a display list whose length depends on the device API
 * level. The instance methods need initialize to have run first, because getInstance returns
 * whatever initialize last stored and returns null before that.
 */
package com.lantavia.websecurity.accessibility;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.config.IConfigSource;

import java.util.Arrays;
import java.util.List;

/**
 * The static helpers work without an instance. useAccessibility and getSupportedBrowsers are
 * reached through the single object that initialize stores.
 */
public class AccessibilityUtils {

    private static final int DEFAULT_API_LEVEL = Build.VERSION_CODES.M;

    @Nullable
    private IConfigSource mConfigSource;

    /**
     * Null until initialize runs. Each later initialize call replaces it with a new object.
     */
    private static AccessibilityUtils mInstance;

    private AccessibilityUtils(@Nullable IConfigSource configSource) {
        mConfigSource = configSource;
    }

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
                case Chrome.PACKAGE_NAME: {
                    result = new Chrome();
                    break;
                }

                case Puffin.PACKAGE_NAME: {
                    result = new Puffin();
                    break;
                }

                case FirefoxFocus.PACKAGE_NAME: {
                    result = new FirefoxFocus();
                    break;
                }

                case DuckDuckGo.PACKAGE_NAME: {
                    result = new DuckDuckGo();
                    break;
                }

                case Yandex.PACKAGE_NAME: {
                    result = new Yandex();
                    break;
                }

                case Dolphin.PACKAGE_NAME: {
                    result = new Dolphin();
                    break;
                }

                case Firefox.PACKAGE_NAME: {
                    result = new Firefox();
                    break;
                }

                case Htc.PACKAGE_NAME: {
                    result = new Htc();
                    break;
                }

                case Legacy.PACKAGE_NAME: {
                    result = new Legacy();
                    break;
                }

                case OperaMini.PACKAGE_NAME: {
                    result = new OperaMini();
                    break;
                }

                case Opera.PACKAGE_NAME: {
                    result = new Opera();
                    break;
                }

                case Samsung.PACKAGE_NAME: {
                    result = new Samsung();
                    break;
                }

                case Edge.PACKAGE_NAME: {
                    result = new Edge();
                    break;
                }

                case HuaweiBrowser.PACKAGE_NAME: {
                    result = new HuaweiBrowser();
                    break;
                }

                case Brave.PACKAGE_NAME: {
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
                Brave.PACKAGE_NAME,
                HuaweiBrowser.PACKAGE_NAME,
                Edge.PACKAGE_NAME,
                Samsung.PACKAGE_NAME,
                Opera.PACKAGE_NAME,
                OperaMini.PACKAGE_NAME,
                Legacy.PACKAGE_NAME,
                Htc.PACKAGE_NAME,
                Firefox.PACKAGE_NAME,
                Dolphin.PACKAGE_NAME,
                Chrome.PACKAGE_NAME,
                Yandex.PACKAGE_NAME,
                DuckDuckGo.PACKAGE_NAME,
                FirefoxFocus.PACKAGE_NAME,
                Puffin.PACKAGE_NAME);
    }

    @NonNull
    public List<BrowserDescription> getSupportedBrowsers() {
        List<BrowserDescription> result;

        if (useAccessibility()) {
            result = Arrays.asList(
                    new BrowserDescription(Brave.PACKAGE_NAME, Brave.APP_NAME, Brave.ICON_RESID, false),
                    new BrowserDescription(HuaweiBrowser.PACKAGE_NAME, HuaweiBrowser.APP_NAME, HuaweiBrowser.ICON_RESID, false),
                    new BrowserDescription(Edge.PACKAGE_NAME, Edge.APP_NAME, Edge.ICON_RESID, false),
                    new BrowserDescription(Samsung.PACKAGE_NAME, Samsung.APP_NAME, Samsung.ICON_RESID, false),
                    new BrowserDescription(OperaMini.PACKAGE_NAME, OperaMini.APP_NAME, OperaMini.ICON_RESID, false),
                    new BrowserDescription(Opera.PACKAGE_NAME, Opera.APP_NAME, Opera.ICON_RESID, false),
                    new BrowserDescription(Legacy.PACKAGE_NAME, Legacy.APP_NAME, Legacy.ICON_RESID, true),
                    new BrowserDescription(Htc.PACKAGE_NAME, Htc.APP_NAME, Htc.ICON_RESID, true),
                    new BrowserDescription(Firefox.PACKAGE_NAME, Firefox.APP_NAME, Firefox.ICON_RESID, false),
                    new BrowserDescription(FirefoxFocus.PACKAGE_NAME, FirefoxFocus.APP_NAME, FirefoxFocus.ICON_RESID, false),
                    new BrowserDescription(Dolphin.PACKAGE_NAME, Dolphin.APP_NAME, Dolphin.ICON_RESID, false),
                    new BrowserDescription(Chrome.PACKAGE_NAME, Chrome.APP_NAME, Chrome.ICON_RESID, false),
                    new BrowserDescription(Yandex.PACKAGE_NAME, Yandex.APP_NAME, Yandex.ICON_RESID, false),
                    new BrowserDescription(DuckDuckGo.PACKAGE_NAME, DuckDuckGo.APP_NAME, DuckDuckGo.ICON_RESID, false),
                    new BrowserDescription(Puffin.PACKAGE_NAME, Puffin.APP_NAME, Puffin.ICON_RESID, false)
            );
        } else {
            result = Arrays.asList(
                    new BrowserDescription(Samsung.PACKAGE_NAME, Samsung.APP_NAME, Samsung.ICON_RESID, false),
                    new BrowserDescription(Legacy.PACKAGE_NAME, Legacy.APP_NAME, Legacy.ICON_RESID, true),
                    new BrowserDescription(Htc.PACKAGE_NAME, Htc.APP_NAME, Htc.ICON_RESID, true),
                    new BrowserDescription(Chrome.PACKAGE_NAME, Chrome.APP_NAME, Chrome.ICON_RESID, false)
            );
        }

        return result;
    }

    /**
     * True on API level M (23) and above. BrowserMonitor.onAccessibilityEvent drops every event
     * when this is false.
     */
    public boolean useAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean shouldAnnounceChanges() {
        return useAccessibility() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Tests whether the two bitmasks share any bit. Example: the mask built in BrowserMonitor is
     * TYPE_VIEW_CLICKED (1) | TYPE_WINDOW_STATE_CHANGED (32) | TYPE_WINDOW_CONTENT_CHANGED (2048)
     * = 2081. A window-state event (32) gives 32 & 2081 = 32, so it matches. A focus event (8)
     * gives 0, so it does not.
     */
    static boolean eventMatchesAnyType(int eventType, int eventTypeMask) {
        return (eventType & eventTypeMask) != 0;
    }
}
