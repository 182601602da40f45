/*
 * Sets the app up at process start. It first reads the policy token, records whether one is
 * present, and stops if the token is blank. In the process whose name ends in ":scanner" it only
 * activates the license. In every other process it activates the license, starts Scanner and
 * WebSecurity with web protection on, builds the static MalwareScanner, and runs a scan once the
 * storage permission check completes.
 */
package com.gallator.mdm.advanced;

import android.app.ActivityManager;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Configuration;

import com.bd.android.shared.LicenseActivator;
import com.lantavia.scanner.Scanner;
import com.lantavia.websecurity.WebSecurity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallator.mdm.advanced.MalwareScan.MalwareScanner;
import com.gallator.mdm.advanced.Utils.HelperFunctions;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;

import java.util.List;

/**
 * MDMApplication serves as the entry point for the Gallator MDM Advanced application.
 * It handles initialization tasks such as licensing, authentication checks, and
 * security scan initialization upon application startup.
 */
public class MDMApplication extends Application  implements Configuration.Provider {

    private static final String LICENSE = "YOUR_LICENSE_KEY";
    private static final String LOG_TAG = "MDMApplication";

    /**
     * Shared with the static RunScan. It stays null when no token is found and in the scanner
     * process, so RunScan does nothing there.
     */
    private static MalwareScanner malwareScanner = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "Starting onCreate");

        String policyDeviceToken = HelperFunctions.getPolicyEntityToken(this);

        // Sync authentication status in SharedPreferences
        boolean isAuthenticated = (policyDeviceToken != null && !policyDeviceToken.trim().isEmpty());
        // This is stored before the early return, so a missing or whitespace-only token saves
        // false instead of leaving an older value in place.
        SharedPreferencesHelper.getInstance(this).setAuthenticated(isAuthenticated);

        if (policyDeviceToken == null || policyDeviceToken.trim().isEmpty()) {
            Log.w(LOG_TAG, "Addon não autenticado");
            return;
        }

        // Finds this process's name by matching its pid against the running processes. The first
        // match decides which branch runs.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : activityManager.getRunningAppProcesses()) {
            if (runningAppProcess.pid == pid) {
                String processName = runningAppProcess.processName;
                // In the scanner process only the per-process license call runs. Returning here
                // skips Scanner, WebSecurity and the permission request.
                if (!TextUtils.isEmpty(processName) && processName.equals("com.gallator.mdm.advanced:scanner")) {
                    LicenseActivator.initLicenseOnProcess(this, LICENSE);
                    return;
                }
            }
        }

        LicenseActivator.initLicense(this.getApplicationContext(), LICENSE);

        Scanner.initialize(this);
        WebSecurity.initialize(this);
        WebSecurity.getInstance().SetWebSecurityStatus(true);

        malwareScanner = new MalwareScanner(this);

        Dexter.withContext(this)
                .withPermissions(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // The scan runs whatever the report says, so a denied storage permission
                        // does not stop it.
                        RunScan();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Lets the system prompt go ahead without showing a rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    public static void RunScan() {
        // Guards against calls made before onCreate has built the scanner, or in processes where
        // it is never built.
        if(malwareScanner == null) return;
        malwareScanner.run();
    }
    /**
     * As a Configuration.Provider, the app hands this configuration to WorkManager. The only
     * setting changed is the minimum log level, which is set to INFO.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

}
