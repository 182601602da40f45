/*
 * Caches whether the licence module check passes, and registers for licence status changes to
 * refresh that value. initialize creates the singleton once, and getInstance throws until it has
 * run.
 */
package com.lantavia.websecurity;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;

public class WebSecurityLicense implements LicenseActivator.IOnSDKLicenseStatusChanged{

    private static WebSecurityLicense mInstance = null;
    private LicenseActivator mLicActivator = null;
    private boolean licenseOK = false;

    private WebSecurityLicense() {
        mLicActivator = LicenseActivator.getInstance();
        mLicActivator.registerOnSDKLicenseStatusChanged(this);

        licenseOK = mLicActivator.moduleOK(32);
    }

    public static void initialize() {
        if(mInstance == null) {
            mInstance = new WebSecurityLicense();
        }
    }

    public static void dispose() {
        // With the activator cleared, later callbacks no longer refresh the cached flag.
        mInstance.mLicActivator = null;
        mInstance = null;
    }

    public static WebSecurityLicense getInstance() {
        if(mInstance == null)
            throw new NotInitializedException("WebSecurityLicense has not been initialized");

        return mInstance;
    }

    @Override
    public void onSDKLicenseStatusChanged(int iStatus) {
        // Only these two statuses trigger a re-check. Any other status leaves the cached flag as
        // it was.
        if(iStatus == -204 || iStatus == 200) {
            if(mLicActivator != null) {
                licenseOK = mLicActivator.moduleOK(32);
            }
        }
    }

    public boolean isLicenseOK() {
        return licenseOK;
    }
}
