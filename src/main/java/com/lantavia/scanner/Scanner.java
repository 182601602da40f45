/*
 * Malware scanner that hashes APK files with SHA-256 and asks the cloud for a verdict on each one.
 * A call to initialize builds the singleton and registers receivers that hand newly installed
 * packages and mounted storage to WorkManager workers. Each scan request is queued on one
 * background thread, which also calls the caller's progress and finish callbacks. Two concurrent
 * sets link StopScan to the running loop: mRunning holds responses whose scan is queued or
 * running, and mStopped holds those asked to stop.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Malware scanner: each APK's SHA-256 is asked of the cloud. Scans run one at a time on a
 * background thread, which also calls the {@link IResponseScan}.
 */
public class Scanner {

    public static final int RESULT_CLEAN = 0;
    public static final int RESULT_INFECTED = 1;
    /** The file could not be read or the cloud gave no verdict. */
    public static final int RESULT_SCAN_ERROR = -1;

    /**
     * Passed back in ResponseScanInProgress so that one response can tell the kinds of scan apart.
     */
    public static final int ACTION_SCAN_STORAGE = 1;
    public static final int ACTION_SCAN_PACKAGE = 2;

    private static final String TAG = "Scanner";
    private static Scanner mInstance;

    private final Context mContext;
    private final ICrashReporter mCrashReporter;
    /**
     * A single thread runs the queued scans one after another, in the order they were requested.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Set<IResponseScan> mRunning = ConcurrentHashMap.newKeySet();
    private final Set<IResponseScan> mStopped = ConcurrentHashMap.newKeySet();

    private Scanner(Context context, ICrashReporter crashReporter) {
        // Always the application context, as passed in by initialize.
        mContext = context;
        mCrashReporter = crashReporter;
    }

    public static synchronized void initialize(Context context) {
        // With no reporter, runtime errors during a scan fall back to Logcat.
        initialize(context, null);
    }

    /**
     * Only the first call builds the scanner and registers the receivers that scan new packages
     * and mounted storage.
     */
    public static synchronized void initialize(Context context, ICrashReporter crashReporter) {
        if (mInstance == null) {
            mInstance = new Scanner(context.getApplicationContext(), crashReporter);
            // Receivers are registered once on the application context and stay registered for the
            // life of the process.
            mInstance.registerReceivers();
        }
    }

    public static synchronized Scanner getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("Scanner has not been initialized");
        }
        return mInstance;
    }

    private void registerReceivers() {
        IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addDataScheme("package");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package name is the scheme-specific part of the "package:" data URI;
                // EXTRA_REPLACING is true when an installed app is updated.
                Data input = new Data.Builder()
                        .putString("packageName", intent.getData().getSchemeSpecificPart())
                        .putBoolean(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                        .build();
                WorkManager.getInstance(context).enqueue(
                        new OneTimeWorkRequest.Builder(BDScanOnInstallWorker.class).setInputData(input).build());
            }
        }, installFilter);

        IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file: URI, so the filter must name that scheme or it
        // would match none of them.
        mountFilter.addDataScheme("file");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(BDScanOnMountWorker.class));
            }
        }, mountFilter);
    }

    /**
     * Scans every .apk under external storage.
     */
    public void ScanStorage(IResponseScan response) {
        start(response, ACTION_SCAN_STORAGE, null);
    }

    public void ScanInstalledPackage(String packageName, IResponseScan response) {
        start(response, ACTION_SCAN_PACKAGE, packageName);
    }

    /**
     * The scan for this response ends at the next file and calls it no more.
     */
    public void StopScan(IResponseScan response) {
        // Only a response with a queued or running scan can be stopped; a stop after it has
        // finished is ignored, so no stale entry stays in mStopped.
        if (response != null && mRunning.contains(response)) {
            mStopped.add(response);
        }
    }

    public boolean GetOnInstallScanStatus() {
        return SettingsManager.getInstance(mContext).GetOnInstallScanStatus();
    }

    public boolean GetOnMountScanStatus() {
        return SettingsManager.getInstance(mContext).GetOnMountScanStatus();
    }

    public ICrashReporter getCrashReporter() {
        return mCrashReporter;
    }

    private void start(IResponseScan response, int actionType, String packageName) {
        // Added before queuing, so StopScan also works while the scan still waits behind another
        // one.
        mRunning.add(response);
        mExecutor.execute(() -> {
            ArrayList<ResultInfo> results = new ArrayList<>();
            try {
                if (actionType == ACTION_SCAN_STORAGE) {
                    List<File> apks = new ArrayList<>();
                    collectApks(Environment.getExternalStorageDirectory(), apks);
                    // The stop flag is checked before each file. Progress is i*100/size, so four
                    // APKs report 0, 25, 50 and 75; 100 is never reported.
                    for (int i = 0; i < apks.size() && !mStopped.contains(response); i++) {
                        File apk = apks.get(i);
                        // getPackageArchiveInfo returns null for a file it cannot parse; the path
                        // is then reported as progress and sPackage stays null.
                        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                        String apkPackage = info != null ? info.packageName : null;
                        response.ResponseScanInProgress(actionType, apkPackage != null ? apkPackage : apk.getPath(),
                                i * 100 / apks.size());
                        results.add(scanFile(apk, apkPackage));
                    }
                } else {
                    // A package scan is a single file, so it reports progress 0 only.
                    response.ResponseScanInProgress(actionType, packageName, 0);
                    results.add(scanPackage(packageName));
                }
            } catch (RuntimeException e) {
                // A runtime failure ends the loop, but the results gathered so far are still
                // delivered by the finally block.
                BDUtils.reportToFirebase(mCrashReporter, e);
            } finally {
                mRunning.remove(response);
                // Removing the stop flag both decides whether to skip the finish callback and
                // clears it, so the same response can be used again for a later scan.
                if (!mStopped.remove(response)) {
                    response.ResponseScanFinished(results);
                }
            }
        });
    }

    private static void collectApks(File dir, List<File> apks) {
        // listFiles returns null for an unreadable path or one that is not a directory; such a
        // path is skipped.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectApks(file, apks);
            } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                apks.add(file);
            }
        }
    }

    private ResultInfo scanPackage(String packageName) {
        try {
            // sourceDir is the installed base APK, which is what gets hashed.
            String sourceDir = mContext.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            return scanFile(new File(sourceDir), packageName);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            ResultInfo resultInfo = new ResultInfo();
            resultInfo.sPackage = packageName;
            resultInfo.result = RESULT_SCAN_ERROR;
            return resultInfo;
        }
    }

    private ResultInfo scanFile(File file, String packageName) {
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.sPackage = packageName;
        resultInfo.sFile = file.getPath();
        // Stays an error unless the cloud answers 200 with a JSON body that has status_code.
        resultInfo.result = RESULT_SCAN_ERROR;
        try {
            JSONObject request = new JSONObject().put("sha256", sha256(file)).putOpt("package", packageName);
            BdCloudCommResponse response = new BdCloudComm().request("file/status", request);
            JSONObject verdict = response != null && response.getHttpResponseCode() == 200
                    ? response.getJsonRpcResponse() : null;
            if (verdict != null && verdict.has("status_code")) {
                // Only status_code 1 means infected; any other value, for example 0 or 2, counts
                // as clean.
                resultInfo.result = verdict.getInt("status_code") == 1 ? RESULT_INFECTED : RESULT_CLEAN;
            }
        } catch (IOException | JSONException e) {
            // An unreadable file or an unexpected JSON shape leaves the error verdict.
            BDUtils.logDebugError(TAG, "scanFile " + file + ": " + e);
        }
        return resultInfo;
    }

    /**
     * Reads the file in 8 KB chunks, so large APKs are never held in memory whole.
     */
    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wrap to IOException is for
            // completeness only.
            throw new IOException(e);
        }
    }
}
