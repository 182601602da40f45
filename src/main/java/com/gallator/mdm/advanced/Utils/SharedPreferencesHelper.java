/*
 * Stores the app's boolean flags in one private preferences file behind a process-wide singleton.
 * Each flag reads as false until it has been set.
 */
package com.gallator.mdm.advanced.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags, in one preferences file.
 */
public class SharedPreferencesHelper {

    private static final String PREFS_NAME = "gallator_mdm_advanced";
    private static final String KEY_AUTHENTICATED = "authenticated";
    private static final String KEY_DEVICE_CLEAN = "device_clean";
    private static final String KEY_AGREED_PRIVACY_POLICY = "agreed_privacy_policy";
    private static final String KEY_IGNORE_ACCESSIBILITY_SERVICE = "ignore_accessibility_service";

    /**
     * Built once from the application context, so holding it never keeps an activity alive.
     */
    private static SharedPreferencesHelper instance;
    private final SharedPreferences prefs;

    private SharedPreferencesHelper( Context context ) {
        prefs = context.getApplicationContext().getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Synchronized so that only one instance is created; the context passed on later calls is
     * ignored.
     */
    public static synchronized SharedPreferencesHelper getInstance( Context context ) {
        if( instance == null ) {
            instance = new SharedPreferencesHelper( context );
        }
        return instance;
    }

    public boolean isAuthenticated() {
        return prefs.getBoolean( KEY_AUTHENTICATED, false );
    }

    public void setAuthenticated( boolean authenticated ) {
        // apply makes the value visible to reads at once and writes it to disk in the background.
        prefs.edit().putBoolean( KEY_AUTHENTICATED, authenticated ).apply();
    }

    /**
     * False until a scan or another caller has stored a verdict.
     */
    public boolean isDeviceClean() {
        return prefs.getBoolean( KEY_DEVICE_CLEAN, false );
    }

    public void setDeviceClean( boolean clean ) {
        prefs.edit().putBoolean( KEY_DEVICE_CLEAN, clean ).apply();
    }

    public boolean getAgreedPrivacyPolicy() {
        return prefs.getBoolean( KEY_AGREED_PRIVACY_POLICY, false );
    }

    public void setAgreedPrivacyPolicy( boolean agreed ) {
        prefs.edit().putBoolean( KEY_AGREED_PRIVACY_POLICY, agreed ).apply();
    }

    /**
     * Defaults to false, so the accessibility service is not ignored until the user asks.
     */
    public boolean getIgnoreAccessibilityService() {
        return prefs.getBoolean( KEY_IGNORE_ACCESSIBILITY_SERVICE, false );
    }

    public void setIgnoreAccessibilityService( boolean ignore ) {
        prefs.edit().putBoolean( KEY_IGNORE_ACCESSIBILITY_SERVICE, ignore ).apply();
    }
}
