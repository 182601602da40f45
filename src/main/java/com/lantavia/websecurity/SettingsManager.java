/*
 * Stores the on/off flag for web protection in a private preferences file, behind a process-wide
 * singleton. Building the singleton also copies the flag from an older preferences file into the
 * new one. It then deletes the old key, so this copy runs only once.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsManager {

    private static final String OLD_BD_FILE_SETINGS = "LANTAVIA_SETTINGS";
    private static final String OLD_PREF_WEB_SECURITY_STATUS = "WEB_SECURITY_STATUS";
    private Context mContext;

    private static SettingsManager mInstance = null;
    private SharedPreferences mPrefs = null;

    private SettingsManager(Context c) {
        mContext = c;
        mPrefs = mContext.getSharedPreferences("WEB_SECURITY_SDK_SETTINGS", Context.MODE_PRIVATE);

        saveOldSettings();
    }

    /**
     * Only the first non-null context is kept. Later callers get the same instance whatever
     * context they pass, and a null context before creation yields null.
     */
    public static synchronized SettingsManager getInstance(Context c) {
        if (mInstance == null) {
            if (c == null)
                return null;
            mInstance = new SettingsManager(c);
        }

        return mInstance;
    }

    private void saveOldSettings() {
        SharedPreferences p = mContext.getSharedPreferences(OLD_BD_FILE_SETINGS, Context.MODE_PRIVATE);
        if (p == null) {
            return;
        }

        if (p.contains(OLD_PREF_WEB_SECURITY_STATUS)) {
            String status = p.getString(OLD_PREF_WEB_SECURITY_STATUS, "");
            // Any stored value other than "OFF" is carried over as enabled.
            if (status.equals("OFF")) {
                setWebSecurityStatus(false);
            } else {
                setWebSecurityStatus(true);
            }

            //delete
            p.edit().remove(OLD_PREF_WEB_SECURITY_STATUS).apply();
        }
    }

    synchronized boolean getWebSecurityStatus() {
        // Returns false when the flag was never written.
        return mPrefs.getBoolean("WEB_SECURITY_STATUS", false);
    }

    synchronized void setWebSecurityStatus(boolean enable) {
        // apply() updates the in-memory value at once and writes to disk asynchronously, so an
        // immediate get already sees the new value.
        mPrefs.edit().putBoolean("WEB_SECURITY_STATUS", enable).apply();
    }
}
