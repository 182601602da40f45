/*
 * Callback told, by URL string, whether a scanned URL was clean or infected.
 */
package com.lantavia.websecurity;

public interface IScannedUrlListener {

    void onCleanUrl(String url);

    void onDetectInfectedUrl(String url);
}
