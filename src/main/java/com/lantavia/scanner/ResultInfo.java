package com.lantavia.scanner;

import java.io.Serializable;

/**
 * The verdict on one scanned APK; it travels in the scan result broadcasts.
 */
public class ResultInfo implements Serializable {

    public String sPackage;
    public String sFile;
    /** One of the Scanner.RESULT_* verdicts, or -301 for a package no longer installed. */
    public int result;
}
