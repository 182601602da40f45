/*
 * Checks visited URLs against the local whitelist cache and, on a miss, against the cloud
 * url/status endpoint. Results go out as a broadcast and, optionally, to an IScannedUrlListener.
 * initialize(context) builds the singleton and captures WebSecuritySQL.getInstance(), so the
 * database singleton must be created first. checkOnChangeUrl queues work on a single-thread
 * executor so checks run one at a time in submission order, while checkOnChangeUrlSync does the
 * same work on the caller's thread. Clean cloud verdicts for domains not marked grey are cached by
 * domain, so later visits skip the network.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSecurityTasks {

    private static final String TAG = WebSecurityTasks.class.getSimpleName();

    private ExecutorService mThreadExecutor;
    private Context mContext;
    private static WebSecurityTasks mInstance;
    private WebSecuritySQL mDb;
    /**
     * Status list used as resultUrl for cache hits, so database answers look like clean cloud
     * answers.
     */
    private ArrayList<Integer> mResultCleanUrl;

    /**
     * Not synchronized; the first Context wins. mDb stays null if WebSecuritySQL.create had not
     * yet run.
     */
    public static void initialize(Context context) {

        if (mInstance == null)
            mInstance = new WebSecurityTasks(context);
    }

    public static void dispose() {

        // Queued checks are dropped, so none runs after the fields below are cleared.
        mInstance.mThreadExecutor.shutdownNow();
        // After this, getInstance throws until initialize is called again.
        mInstance.mThreadExecutor = null;
        mInstance.mResultCleanUrl = null;
        mInstance.mDb = null;
        mInstance.mContext = null;
        mInstance = null;

    }

    public static WebSecurityTasks getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecurityTasks has not been initialized");
        }
        return mInstance;
    }


    /**
     * Returns silently, with no callback or broadcast, when the URL is null, cannot be decoded or
     * the license check fails.
     */
    public void checkOnChangeUrlSync(ResultInfo resultInfo, IScannedUrlListener callback) {
        String urlToVerify = null;


        if (resultInfo.sUrl == null)
            return;

        urlToVerify = Utils.decodeString(resultInfo.sUrl);
        if (urlToVerify == null)
            return;
        if (!Utils.isValidUrl(urlToVerify)) {
            urlToVerify = "http://" + urlToVerify;
        }


        // Logs the raw sUrl rather than the decoded, prefixed form.
        BDUtils.logDebugDebug(TAG, "urlToVerify: " + resultInfo.sUrl);
        if (WebSecurityLicense.getInstance().isLicenseOK()) {

            String domainUrl = Utils.getDomainFromUrl(urlToVerify);
            BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: DOMENIU DIN URL : " + urlToVerify + " ESTE : " + domainUrl);
            // An expired entry is deleted inside isInWhiteList and counts as a miss, which sends
            // the URL to the cloud.
            if (!mDb.isInWhiteList(urlToVerify, domainUrl)) {
                BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: DE TRIMIS URL LA SCANARE: " + urlToVerify);
                sincronSendUrlToCloud(urlToVerify, resultInfo, callback);
            } else {
                BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: " + urlToVerify);
                sendCleanURLFromDatabase(urlToVerify, resultInfo);
                if (callback != null)
                    callback.onCleanUrl(urlToVerify);
            }
        }
    }


    public void checkOnChangeUrl(ResultInfo resultInfo, IScannedUrlListener callback) {
        mThreadExecutor.execute(new CheckOnChangeURL(resultInfo, callback));
    }



    /**
     * Sends {"url": urlToVerify} to url/status. resultInfo.sUrl is set before the response is
     * checked. A null response, a non-200 code or a missing JSON body ends the check with no
     * callback and no broadcast.
     */
    private void sincronSendUrlToCloud(String urlToVerify, ResultInfo resultInfo, IScannedUrlListener callback) {
        JSONObject reqData = new JSONObject();

        try {
            reqData.put("url", urlToVerify);
        } catch (JSONException e) {
            BDUtils.logDebugError(null, "WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: " + e.toString());
            // Log: error put request
        }
        BdCloudComm cloudComm = new BdCloudComm();
        BdCloudCommResponse cloudResponse = cloudComm.request("url/status", reqData);

        resultInfo.sUrl = urlToVerify;

        if (cloudResponse == null)
            return;

        resultInfo.resultConnection = cloudResponse.getHttpResponseCode();

        if (resultInfo.resultConnection == HttpURLConnection.HTTP_OK) {

            JSONObject jcloudResponse = cloudResponse.getJsonRpcResponse();
            if (jcloudResponse == null)
                return;

            resultInfo.resultUrl = Utils.getStatusUrl(jcloudResponse);
            resultInfo.categories = Utils.getCategoriesForUrl(jcloudResponse);

            // Only a status list containing 1 takes the clean path; any other list is reported as
            // infected.
            if (resultInfo.resultUrl.contains(1)) {

                // optBoolean treats an absent domain_grey as false. The domain is cached with the
                // URL " ", and categories are joined with commas: ["news","sport"] becomes
                // "news,sport".
                if (!jcloudResponse.optBoolean("domain_grey")) {
                    String sDomain = Utils.getDomainFromUrl(urlToVerify);
                    mDb.insertUrlInWhiteList(" ", sDomain, TextUtils.join(",", resultInfo.categories), DateTimeUtils.currentTimeMillis());
                }
                if (callback != null)
                    callback.onCleanUrl(urlToVerify);

            } else if (callback != null)
                callback.onDetectInfectedUrl(urlToVerify);

            // On HTTP 200, both clean and infected verdicts are broadcast.
            Utils.sendBroadcast(mContext, resultInfo);
        }
    }

    /**
     * Builds a clean result from the cache. resultConnection is set to 200 so receivers handle it
     * like a cloud reply.
     */
    private void sendCleanURLFromDatabase(String urlToVerify, ResultInfo resultInfo) {

        String domainUrl = Utils.getDomainFromUrl(urlToVerify);
        String categories = mDb.getCategoriesForUrlOrDomain(urlToVerify, domainUrl);

        if (categories != null) {
            // Reverses the join made when caching: "news,sport" becomes ["news","sport"]. With no
            // stored categories, the existing list is left unchanged.
            resultInfo.categories = new ArrayList<>(Arrays.asList(categories.split(",")));
        }

        resultInfo.resultConnection = HttpURLConnection.HTTP_OK;
        resultInfo.sUrl = urlToVerify;
        resultInfo.resultUrl = mResultCleanUrl;
        Utils.sendBroadcast(mContext, resultInfo);

    }


    /**
     * Wraps one check so it runs on the executor thread with the arguments captured at submission.
     */
    private class CheckOnChangeURL implements Runnable {

        private ResultInfo mResultInfo = null;
        private IScannedUrlListener mCallback = null;

        CheckOnChangeURL(ResultInfo resultInfo, IScannedUrlListener cb) {
            mResultInfo = resultInfo;
            mCallback = cb;
        }

        @Override
        public void run() {
            checkOnChangeUrlSync(mResultInfo, mCallback);
        }

    }

    private WebSecurityTasks(Context context) {
        mContext = context;
        mDb = WebSecuritySQL.getInstance();
        mResultCleanUrl = Utils.getResultCleanUrl();
        // A single worker thread keeps checks sequential, and each database call additionally
        // locks the mutex in WebSecuritySQL.
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

}
