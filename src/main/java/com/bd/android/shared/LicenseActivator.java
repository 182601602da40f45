package com.bd.android.shared;

import android.content.Context;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the licence server to activate the SDK licence and keeps its answer. The status is 200 only
 * for an activated licence; a refusal, or no answer, is -204.
 */
public class LicenseActivator {

    public interface IOnSDKLicenseStatusChanged {
        void onSDKLicenseStatusChanged(int iStatus);
    }

    public static final int STATUS_OK = 200;
    public static final int STATUS_REFUSED = -204;
    /** Before the licence server has answered. */
    public static final int STATUS_NOT_ACTIVATED = -1;
    private static final String TAG = "LicenseActivator";

    private static LicenseActivator mInstance;

    private final List<IOnSDKLicenseStatusChanged> mListeners = new CopyOnWriteArrayList<>();
    private volatile int mStatus = STATUS_NOT_ACTIVATED;
    private volatile int mModules = 0;

    public static synchronized LicenseActivator getInstance() {
        if (mInstance == null) {
            mInstance = new LicenseActivator();
        }
        return mInstance;
    }

    /**
     * Asks for activation on a background thread; listeners get the answer.
     */
    public static void initLicense(Context context, String licenseKey) {
        final String packageName = context.getPackageName();
        new Thread(() -> getInstance().activate(packageName, licenseKey), TAG).start();
    }

    /**
     * The same activation for a secondary process of the app, which keeps its own status.
     */
    public static void initLicenseOnProcess(Context context, String licenseKey) {
        initLicense(context, licenseKey);
    }

    private void activate(String packageName, String licenseKey) {
        int status = STATUS_REFUSED;
        int modules = 0;
        try {
            JSONObject request = new JSONObject().put("license_key", licenseKey).put("package", packageName);
            BdCloudCommResponse response = new BdCloudComm().request("license/activate", request);
            JSONObject answer = response != null && response.getHttpResponseCode() == STATUS_OK
                    ? response.getJsonRpcResponse() : null;
            if (answer != null && answer.optBoolean("valid")) {
                status = STATUS_OK;
                modules = answer.optInt("modules");
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "activate: " + e);
        }
        BDUtils.logDebugInfo(TAG, "licence status " + status);
        mModules = modules;
        mStatus = status;
        for (IOnSDKLicenseStatusChanged listener : mListeners) {
            listener.onSDKLicenseStatusChanged(status);
        }
    }

    public void registerOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * @return 200 when the licence is active, otherwise the error status
     */
    public int CanStartSDK() {
        return mStatus;
    }

    public boolean moduleOK(int module) {
        return mStatus == STATUS_OK && (mModules & module) == module;
    }
}
