/*
 * When on-install scanning is enabled, this worker notes the start time for the given package and
 * starts a Scanner scan of it. It returns success without waiting for the scan to finish. The
 * inner ScanResponse forwards progress and final results as broadcasts to the app's own package. A
 * single-package result may also be marked as uninstalled and carries the scan duration. The work
 * fails when packageName is missing or on-install scanning is off.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils

import java.util.ArrayList
import java.util.HashMap

class BDScanOnInstallWorker(
  val context: Context,
  workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

  private val tag: String = "BDScanOnInstallWorker"
  /**
   * Maps package name to its elapsedRealtime start time. Both doWork and the result callback guard
   * it with synchronized(installedApps).
   */
  private val installedApps = HashMap<String, Long>()

  /**
   * mIsUpdated is the EXTRA_REPLACING input, passed unchanged into the result broadcast.
   */
  private inner class ScanResponse(private val mIsUpdated: Boolean) : IResponseScan {
    override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String, progress: Int) {
      sendBroadcast(
        actionType,
        packageAnalyzed,
        progress
      )
    }

    override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
      sendBroadcast(
        resultScan,
        mIsUpdated
      )
    }
  }

  override suspend fun doWork(): Result {
    BDUtils.logDebugDebug(tag, "doWork started")
    val packageName = inputData.getString("packageName") ?: return Result.failure()

    Scanner.initialize(context)
    val scanner = Scanner.getInstance()
    if (scanner.GetOnInstallScanStatus()) {

      synchronized(installedApps) {
        installedApps.put(packageName, SystemClock.elapsedRealtime())
      }

      // Success only means the scan was started, since nothing here waits for
      // ResponseScanFinished.
      scanner.ScanInstalledPackage(
        packageName,
        ScanResponse(inputData.getBoolean(Intent.EXTRA_REPLACING, false))
      )

      return Result.success()
    }

    return Result.failure()
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val notificationBuilder = Utils.getPermanentNotificationBuilder(context)
    return ForegroundInfo(9999, notificationBuilder.build())
  }

  @Synchronized
  private fun sendBroadcast(progressType: Int, packageName: String, progress: Int) {
    val intent = Intent(
      "com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS"
    )
    intent.setPackage(context.packageName)
    intent.putExtra("PROGRESS_TYPE", progressType)
    intent.putExtra("PACKAGE_ANALYZED", packageName)
    intent.putExtra("PROGRESS", progress)
    BDUtils.logToFirebase(
      Scanner.getInstance().getCrashReporter(),
      "BDScanOnInstallService.$progressType/$packageName/$progress"
    )
    context.sendBroadcast(intent)
  }

  @Synchronized
  private fun sendBroadcast(lastResults: ArrayList<ResultInfo>, isUpdated: Boolean) {
    val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
    intent.setPackage(context.packageName)

    // Only a list with exactly one result gets the installed check and a DURATION extra.
    if (lastResults.size == 1) {
      val resultInfo = lastResults[0]
      // If the package is no longer installed when results arrive, its result is overwritten with
      // -301.
      if (!Utils.isAppInstalled(context, resultInfo.sPackage)) {
        lastResults[0].result = -301
      }

      synchronized(installedApps) {
        if (installedApps.containsKey(resultInfo.sPackage)) {
          // The entry is removed so each start time is used once. For example, a start of 5000 and
          // a finish of 7300 send DURATION "2300" as a String.
          val startTime = installedApps.remove(resultInfo.sPackage)
          if (startTime != null) {
            val duration = SystemClock.elapsedRealtime() - startTime
            intent.putExtra("DURATION", "" + duration)
          }
        }
      }
    }

    intent.putExtra("RESULT_LIST", lastResults)
    intent.putExtra(Intent.EXTRA_REPLACING, isUpdated)

    BDUtils.logToFirebase(
      Scanner.getInstance().getCrashReporter(),
      "BDScanOnInstallService.listSize=" + lastResults.size + "/" + isUpdated
    )
    context.sendBroadcast(intent)
  }

}
