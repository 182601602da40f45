/*
 * Reads the scanner's switches from one private SharedPreferences file through a single lazily
 * created instance, and works out the boot time from the system clocks. The defaults differ by
 * switch: the boot scan is off until it is stored, while the install and mount scans are on until
 * they are stored.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The scanner's stored settings.
 */
public class SettingsManager {

    static final String PREFS_NAME = "LANTAVIA_SCANNER_SETTINGS";
    static final String KEY_ON_INSTALL_SCAN = "ON_INSTALL_SCAN";
    static final String KEY_ON_MOUNT_SCAN = "ON_MOUNT_SCAN";
    static final String KEY_SCAN_AT_BOOT = "SCAN_AT_BOOT";

    /**
     * Created by the first getInstance call and kept afterwards; the Context passed to later calls
     * is not used.
     */
    private static SettingsManager mInstance;
    private final SharedPreferences mPrefs;

    private SettingsManager(Context context) {
        // The application context is kept rather than the caller's, so the instance does not hold
        // on to an Activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsManager(context);
        }
        return mInstance;
    }

    /**
     * @return the wall-clock time of the last boot, in milliseconds
     */
    public long GetLastBootTimestamp() {
        // Wall time now minus the time since boot, sleep included; for example, 1,000,000 ms now
        // with 400,000 ms elapsed gives 600,000 ms.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public boolean GetScanAtBootStatus() {
        // A missing key reads as false, so boot scans stay off until true is stored.
        return mPrefs.getBoolean(KEY_SCAN_AT_BOOT, false);
    }

    boolean GetOnInstallScanStatus() {
        // A missing key reads as true, as it does for the mount scan below.
        return mPrefs.getBoolean(KEY_ON_INSTALL_SCAN, true);
    }

    boolean GetOnMountScanStatus() {
        return mPrefs.getBoolean(KEY_ON_MOUNT_SCAN, true);
    }
}
