/*
 * Helper functions for URL scanning. They turn the cloud reply's JSON into numeric result codes
 * and category names, normalise and check URLs, extract the host part of a URL, and deliver
 * ResultInfo objects to receivers in this process through a local broadcast. canStart and
 * sendErrorBroadcast use the same broadcast path to report a licence status other than 200.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    // Result codes: 1 clean, 3 untrusted, 4 malware, 5 phishing, 6 fraud, 7 spam, 8 miner, 9 pua
    static ArrayList<Integer> getStatusUrl(JSONObject jsonObject) {
        // The list stays empty for a missing status_code, for any code other than 0 or 1, and for
        // code 1 without a status_message.
        ArrayList<Integer> list = new ArrayList<>();

        int status_code = 0;
        try {
            if (jsonObject.has("status_code")) {
                status_code = jsonObject.getInt("status_code");
                // Code 1 can flag several categories at once, matched by substring. For example,
                // the message "malware, phishing" gives [4, 5], ordered by the checks below rather
                // than by the text.
                switch (status_code) {
                    case 0:
                        list.add(1);
                        break;

                    case 1: {
                        String info = jsonObject.optString("status_message", null);
                        if (info == null) {
                            return list;
                        }

                        if (info.contains("fraud"))
                            list.add(6);
                        if (info.contains("spam"))
                            list.add(7);
                        if (info.contains("malware"))
                            list.add(4);
                        if (info.contains("phishing"))
                            list.add(5);
                        if (info.contains("untrusted"))
                            list.add(3);
                        if (info.contains("pua"))
                            list.add(9);
                        if (info.contains("miner"))
                            list.add(8);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            // A status_code that cannot be read as an int ends up here, and the list is returned
            // empty.
            BDUtils.logDebugError(TAG, "WebSecuritySDK - AccessibilityUtils - getStatusUrl: " + Log.getStackTraceString(e));
        }

        return list;
    }

    static ArrayList<String> getCategoriesForUrl(JSONObject jsonObject) {
        ArrayList<String> domainCategories = new ArrayList<>();

        // A missing or non-array "categories" field gives an empty list.
        JSONArray domainCategoriesJSON = jsonObject.optJSONArray("categories");
        if (domainCategoriesJSON == null)
            return domainCategories;

        for (int i = 0; i < domainCategoriesJSON.length(); i++) {
            String category = domainCategoriesJSON.optString(i, null);
            if (category != null)
                domainCategories.add(category);
        }

        return domainCategories;
    }

    static boolean canStart(Context cntxt) {
        int status = LicenseActivator.getInstance().CanStartSDK();
        // Any status other than 200 is broadcast as the error code, with no URL, before refusing
        // to start.
        if (200 != status) {
            Utils.sendErrorBroadcast(cntxt, status, null);
            return false;
        }
        return true;
    }

    static void sendErrorBroadcast(Context cntxt, int errorCode, String sUrl) {

        ResultInfo resultInfo = new ResultInfo();
        resultInfo.resultConnection = errorCode;
        resultInfo.resultUrl = null;
        resultInfo.sUrl = sUrl;

        sendBroadcast(cntxt, resultInfo);
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process for the URL_SCAN_RESULT
     * action get it, with the result under the URL_RESULT extra.
     */
    static synchronized void sendBroadcast(Context cntxt, ResultInfo resultInfo) {
        Intent i = new Intent("com.lantavia.websecurity.URL_SCAN_RESULT");
        i.putExtra("URL_RESULT", resultInfo);
        LocalBroadcastManager.getInstance(cntxt).sendBroadcast(i);
    }

    public static boolean isValidUrl(String url) {
        // A case-sensitive prefix test. It also accepts a scheme whose "://" is percent-encoded in
        // uppercase hex, such as "https%3A%2F%2Fexample.com". url must not be null.
        return (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F"));
    }

    static String decodeString(String s) {
        String result = null;
        try {
            // Encodes, lowercases, strips one fixed encoded three-byte sequence, then decodes
            // again. The output is the input in lowercase without that character, and afterwards
            // spaces become "+" and apostrophes become "%27". For example, "Foo Bar's" becomes
            // "foo%20bar's", then "foo bar's", then "foo+bar%27s".
            result = URLDecoder.decode(Uri.encode(s).toLowerCase(Locale.ENGLISH).replaceAll("%e2%80%8e", ""), "UTF-8").replace(" ", "+").replace("'", "%27");
        } catch (UnsupportedEncodingException e) {
            BDUtils.logDebugError(TAG, "WebSecuritySDK - AccessibilityUtils - decodeString: " + s + ". Error: " + Log.getStackTraceString(e));
        }

        // Null only if UTF-8 is reported as unsupported.
        return result;
    }

    static String getDomainFromUrl(String urlString) {
        String urlDomain;

        try {
            int startIndex = urlString.startsWith("www.", urlString.indexOf("//") + 2) ? urlString.indexOf("//") : -1;
            if (startIndex != -1) {
                urlDomain = urlString.substring(startIndex + 6);
                int endIndex = urlDomain.indexOf("/");
                if (endIndex != -1) {
                    urlDomain = urlDomain.substring(0, endIndex);
                }
            } else {
                startIndex = urlString.indexOf("//");
                if (startIndex != -1) {
                    urlDomain = urlString.substring(startIndex + 2);
                    int endIndex = urlDomain.indexOf("/");
                    if (endIndex != -1) {
                        urlDomain = urlDomain.substring(0, endIndex);
                    }
                } else {
                    urlDomain = "";
                }
            }
            return urlDomain;
        } catch (IndexOutOfBoundsException e) {
            BDUtils.logDebugError(TAG, "WebSecuritySDK - AccessibilityUtils - getDomainFromUrl: " + Log.getStackTraceString(e));
        }

        return "";
    }

    /**
     * The fixed clean result used for white-listed URLs.
     */
    static ArrayList<Integer> getResultCleanUrl() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(1);

        return list;
    }

    static boolean isBrowserInstalled(Context c, String browserPackageName) {
        return SharedUtils.isAppInstalled(c, browserPackageName);
    }
}
