package com.lantavia.scanner;

import java.util.ArrayList;

/**
 * Receives a scan's progress and its end; a scan ended by {@link Scanner#StopScan} reports no end.
 */
public interface IResponseScan {

    void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress);

    void ResponseScanFinished(ArrayList<ResultInfo> resultScan);
}
