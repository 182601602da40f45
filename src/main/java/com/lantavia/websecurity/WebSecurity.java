/*
 * Public entry point of the web protection module: a singleton created by initialize. It sets up
 * the URL database, licence tracking, background tasks and accessibility watching. Depending on
 * configuration, it runs protection either through an accessibility listener or through
 * WebSecurityService. The on/off state is persisted through SettingsManager and echoed to an
 * optional repository updater, and reading it back also requires the licence module check to pass.
 * ScanUrl runs a one-off check on an AsyncTask: white-listed entries are answered as clean
 * locally, others go to the cloud "url/status" request, and clean non-grey domains are cached into
 * the white list.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.config.IConfigListener;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.repos.IWebSecurityRepoUpdater;
import com.lantavia.websecurity.accessibility.AccessibilityListener;
import com.lantavia.websecurity.accessibility.AccessibilityUtils;
import com.lantavia.websecurity.accessibility.BrowserDescription;

import java.net.HttpURLConnection;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main WebSecurity class. Allows higher level control over the WebSecurity SDK
 */

public class WebSecurity implements IConfigListener {
    private final static String TAG = WebSecurity.class.getSimpleName();
    /**
     * Static so that getCrashReporter works without an instance. It is set by the constructor and
     * cleared by dispose.
     */
    private static ICrashReporter mCrashReporter = null;

    /**
     * Only stored and returned. ScanUrl reports to the callback passed to it instead.
     */
    private IResponseWebSecurity mResponseCallback = null;
    private Context mCntxt;
    private LicenseActivator mLicValidator = null;
    private WebSecuritySQL mDb = null;
    private AccessibilityListener mAccessibilityListener = null;
    private IWebSecurityRepoUpdater mUpdater = null;

    private static WebSecurity mInstance = null;

    private WebSecurity(final Context cntxt, IConfigSource configSource, ICrashReporter crashReporter,
                        IWebSecurityRepoUpdater iRepoUpdater){
        mCntxt = cntxt;
        mLicValidator = LicenseActivator.getInstance();
        mCrashReporter = crashReporter;
        mUpdater = iRepoUpdater;

        // The database is created before getInstance fetches it, and its timestamp is refreshed at
        // start-up.
        WebSecuritySQL.create(cntxt);
        mDb = WebSecuritySQL.getInstance();
        mDb.updateTimeStamp();

        WebSecurityLicense.initialize();
        WebSecurityTasks.initialize(cntxt);

        mAccessibilityListener = new AccessibilityListener(cntxt);
        // AccessibilityUtils receives the configuration source here, before anything calls
        // useAccessibility, start or stop.
        AccessibilityUtils.initialize(configSource);

        // Reports the stored status, already gated by the licence check, once at start-up.
        if (mUpdater != null) {
            mUpdater.updateStatus(GetWebSecurityStatus());
        }
    }

    public void SetResponseCallback(IResponseWebSecurity callback){
        mResponseCallback = callback;
    }

    public IResponseWebSecurity GetResponseCallback(){
        return mResponseCallback;
    }

    /**
     * Initializes the WebSecurity SDK module.
     * @param applicationContext Application context
     */
    public static synchronized void initialize(Context applicationContext) {
        initialize(applicationContext, null, null, null);
    }

    /**
     * Initializes the WebSecurity SDK module with customer specific configuration.
     * @param applicationContext Application context
     * @param configSource @see  {@link IConfigSource}
     * @param crashReporter @see {@link ICrashReporter}
     * @param iRepoUpdater @see {@link IWebSecurityRepoUpdater}
     */
    public static synchronized void initialize(Context applicationContext, IConfigSource configSource,
                                               ICrashReporter crashReporter, IWebSecurityRepoUpdater iRepoUpdater) {

        // Later calls are ignored, even with different arguments, until dispose clears the
        // instance.
        if(mInstance == null) {
            mInstance = new WebSecurity(applicationContext, configSource, crashReporter, iRepoUpdater);
        }
    }

    /**This method will dispose any internal information, only using this after all SDK function have been used is safe.*/
    public static void dispose() {
        // Switching protection off has to come first, because SetWebSecurityStatus does nothing
        // once mCntxt is null. It also persists false, so the next start-up reads protection as
        // off. initialize must have run before this.
        mInstance.SetWebSecurityStatus(false);
        mInstance.mCntxt = null;
        mInstance.mLicValidator = null;
        mCrashReporter = null;
        mInstance.mUpdater = null;

        mInstance.mDb = null;
        mInstance.mAccessibilityListener = null;

        WebSecurityLicense.dispose();
        WebSecurityTasks.dispose();

        // A later initialize builds a fresh instance.
        mInstance = null;
    }

    public static synchronized WebSecurity getInstance() {

        if(mInstance == null)
            throw new NotInitializedException("WebSecuritySDK was called in a receiver while WebSecurity " +
                    "hasn't been yet initialized. This should be fixed in your code. Either the call to " +
                    "WebSecurity.initialize() is missing, or it happens too late. It should be called before " +
                    "service is started, generally in your Application onCreate method");

        return mInstance;
    }

    static boolean isInitialized() {
        return mInstance != null;
    }

    /**
     * @param status True | False
     */
    public void SetWebSecurityStatus(boolean status) {
        // On an instance whose context was cleared by dispose, this does nothing.
        if (mCntxt == null) {
            return;
        }

        // start and stop choose the accessibility listener or the service from the current
        // configuration. The updater is then told the new status, and the flag is persisted last
        // for GetWebSecurityStatus to read back.
        if (status) {
            start();
        } else{
            stop();
        }

        if(mUpdater != null){
            mUpdater.updateStatus(status);
        }

        SettingsManager.getInstance(mCntxt).setWebSecurityStatus(status);
    }

    /**
     * @return True |False
     */
    public boolean GetWebSecurityStatus() {
        if (mCntxt == null) {
            return false;
        }

        // Without the licensed module the status reads false, whatever the stored flag says.
        if (!mLicValidator.moduleOK(32)) {
            return false;
        }
        return SettingsManager.getInstance(mCntxt).getWebSecurityStatus();
    }

    /**
     * @param url Url
     */
    public void InsertUrlInWhiteList(String url) {
        // Creates a whole-URL entry. The URL goes in the first slot, with a single space as the
        // domain and no categories, timestamped with Joda's clock. The scan cache in
        // CheckingThread fills these slots the other way round.
        mDb.insertUrlInWhiteList(url, " ", null, DateTimeUtils.currentTimeMillis());
    }

    /**
     * @param url Url
     * @param callbackResponse Callback url response
     */
    public void ScanUrl(String url, IResponseWebSecurity callbackResponse) {
        if(!Utils.isValidUrl(url)){
            url = "http://" + url;
        }
        new CheckingThread(callbackResponse).execute(url);
    }

    @Override
    public void update() {

        // Called on configuration change. When protection is on, both mechanisms are stopped and
        // protection is switched on again, so start picks whichever mechanism the new
        // configuration selects. When it is off, nothing changes.
        boolean accessibilityStatus = GetWebSecurityStatus();
        if(accessibilityStatus) {
            mAccessibilityListener.stopWatching();
            mCntxt.stopService(new Intent(mCntxt, WebSecurityService.class));

            //Update status of web security for all browsers, according to accessibility status
            SetWebSecurityStatus(accessibilityStatus);
        }
    }

    public List<BrowserDescription> getSupportedBrowsers(){
        return AccessibilityUtils.getInstance().getSupportedBrowsers();
    }

    private void start() {
        if(useAccessibility()) {
            mAccessibilityListener.startWatching();
        } else {
            Intent i = new Intent(mCntxt, WebSecurityService.class);
            i.setAction("START_WEB_SECURITY");
            mCntxt.startService(i);
        }
    }

    private void stop() {
        if(useAccessibility()) {
            mAccessibilityListener.stopWatching();
        } else{
            mCntxt.stopService(new Intent(mCntxt, WebSecurityService.class));
        }
    }

    public boolean useAccessibility() {
        return AccessibilityUtils.getInstance().useAccessibility();
    }

    public boolean shouldAnnounceChanges(){
        return AccessibilityUtils.getInstance().shouldAnnounceChanges();
    }

    public static ICrashReporter getCrashReporter() { return mCrashReporter; }

    /**
     * A one-off scan that runs off the main thread and reports to the callback given to its
     * constructor.
     */
    private class CheckingThread extends AsyncTask<String, Object, ResultInfo> {
        private IResponseWebSecurity callbackResponse;

        CheckingThread(IResponseWebSecurity callbackResponse){
            this.callbackResponse = callbackResponse;
        }

        @Override
        protected ResultInfo doInBackground(String... params) {
            String urlToScan = params[0];
            ResultInfo resultInfo = new ResultInfo();
            // Failures are reported in resultConnection: -1000 for a null URL, the licence status
            // when it is not 200, -108 for no response, the HTTP code when it is not 200, and -109
            // for a reply without JSON.
            if (urlToScan == null) {
                resultInfo.resultConnection = -1000;
                return resultInfo;
            }

            int status = mLicValidator.CanStartSDK();
            if (200 != status) {
                resultInfo.resultConnection = status;
                return resultInfo;
            }

            try {
                // An invalid URL returns the result with no URL set.
                if (!Utils.isValidUrl(urlToScan)) {
                    return resultInfo;
                }
                String urlDomain = Utils.getDomainFromUrl(urlToScan);
                BDUtils.logDebugDebug("WebSecurityService",
                        "LOG_GEO: DOMENIU DIN URL : " + urlToScan + " ESTE : " + urlDomain);

                // Only URLs that the white list does not match reach the network.
                if (!mDb.isInWhiteList(urlToScan, urlDomain)) {
                    BDUtils.logDebugDebug("WebSecurityService",
                            "LOG_GEO: DE TRIMIS URL LA SCANARE: " + urlToScan);

                    JSONObject requestBody = new JSONObject();
                    requestBody.putOpt("url", urlToScan);

                    BdCloudCommResponse response = new BdCloudComm().request("url/status" ,requestBody);

                    // Set before the response checks, so each failure below still carries the URL.
                    resultInfo.sUrl = urlToScan;
                    if (response == null) {
                        resultInfo.resultConnection = -108;
                        return resultInfo;
                    }

                    resultInfo.resultConnection = response.getHttpResponseCode();
                    if (resultInfo.resultConnection != HttpURLConnection.HTTP_OK) {
                        return resultInfo;
                    }

                    JSONObject jsonResponse = response.getJsonRpcResponse();
                    if (jsonResponse == null) {
                        resultInfo.resultConnection = -109;
                        return resultInfo;
                    }

                    resultInfo.resultUrl = Utils.getStatusUrl(jsonResponse);
                    resultInfo.categories = Utils.getCategoriesForUrl(jsonResponse);

                    // Clean, non-grey domains are cached in the white list
                    if (resultInfo.resultUrl.contains(1) &&
                            !jsonResponse.optBoolean("domain_grey")) {
                        // The cached entry stores the domain with its categories joined by commas,
                        // so ["news","sports"] is stored as "news,sports". The URL slot gets a
                        // single space.
                        urlDomain = Utils.getDomainFromUrl(urlToScan);
                        mDb.insertUrlInWhiteList(" ", urlDomain, TextUtils.join(",", resultInfo.categories),
                                DateTimeUtils.currentTimeMillis());
                    }
                } else {
                    BDUtils.logDebugDebug("WebSecurityService",
                            "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: " + urlToScan);
                    resultInfo.sUrl = urlToScan;
                    // White-listed URLs are reported as clean with HTTP 200, without a network
                    // call.
                    resultInfo.resultUrl = Utils.getResultCleanUrl();
                    resultInfo.resultConnection = HttpURLConnection.HTTP_OK;
                }
            } catch (JSONException e) {
                // A JSON error returns whatever fields were filled before it.
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecurity$CheckingThread - doInBackground: " + Log.getStackTraceString(e));
            }

            return resultInfo;
        }

        @Override
        protected void onPostExecute(ResultInfo resultInfo) {
            // Runs on the main thread. The callback passed to ScanUrl must not be null.
            callbackResponse.ResponseWebSecurity(resultInfo);
        }
    }
}
