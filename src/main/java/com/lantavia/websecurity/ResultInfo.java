package com.lantavia.websecurity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The outcome of one URL check, sent to callbacks and in the URL_SCAN_RESULT broadcast.
 */
public class ResultInfo implements Serializable {

    public String sUrl;
    /** Result codes of {@link Utils#getStatusUrl}; null marks an error result. */
    public ArrayList<Integer> resultUrl;
    public ArrayList<String> categories;
    /** 200, or the HTTP, connection or licence error code. */
    public int resultConnection;
    public String browserPackageName;
}
