/*
 * When on-mount scanning is enabled, this worker starts a storage scan and suspends until
 * ResponseScanFinished counts down a one-shot latch. The scan only runs if scan at boot is on, the
 * boot timestamp is unset, or boot was more than 180000 ms ago. Progress callbacks are rebroadcast
 * at once, and results are broadcast in chunks. Afterwards cleanup stops the scan with the same
 * response object. startTime and countDownLatch are set in doWork and read by the callbacks.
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
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.DateTimeUtils

class BDScanOnMountWorker(
  private val context: Context,
  workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

  private var scanner: Scanner? = null
  private var scanResponse: ScanResponse? = null
  /**
   * This stays null when no scan is started, which lets the await below return at once.
   */
  private var countDownLatch: CountDownLatch? = null
  private var startTime: Long = 0
  private val tag: String = "BDScanOnMountWorker"

  private inner class ScanResponse : IResponseScan {
    override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
      sendBroadcast(
        actionType,
        packageAnalyzed,
        progress
      )
    }

    override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
      sendBroadcast(resultScan)
      countDownLatch?.countDown()
    }
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val notificationBuilder = Utils.getPermanentNotificationBuilder(context)
    return ForegroundInfo(9999, notificationBuilder.build())
  }

  override suspend fun doWork(): Result {
    BDUtils.logDebugDebug(tag, "doWork started")

    Scanner.initialize(context)
    scanner = Scanner.getInstance()
    val settingsManager = SettingsManager.getInstance(context)

    // skip the scan in the first 3 minutes after boot unless scan at boot is enabled
    val lastBootTimestamp = settingsManager.GetLastBootTimestamp()
    // This default stays failure when the scan is skipped, and the skip still goes through the
    // wait and cleanup.
    var workerResult: Result = Result.failure()
    val scanner = this.scanner
    if (scanner != null && scanner.GetOnMountScanStatus()) {
      // For example, a boot 100 s ago gives 100000, which is not above 180000, so the scan is
      // skipped unless scan at boot is on. A timestamp of 0 or less counts as unknown and allows
      // the scan.
      if (settingsManager.GetScanAtBootStatus() || lastBootTimestamp <= 0
        || DateTimeUtils.currentTimeMillis() - lastBootTimestamp
        > 180000L
      ) {

        // This is set before the scan starts, so the final chunk's DURATION covers the whole scan.
        startTime = SystemClock.elapsedRealtime()
        // The latch is created before ScanStorage, so a finish callback that arrives early still
        // finds it.
        countDownLatch = CountDownLatch(1)
        scanResponse = ScanResponse()
        this.scanner?.ScanStorage(scanResponse)
        workerResult = Result.success()
      }
    }

    // await blocks a thread, so it runs on the IO dispatcher instead of the worker's coroutine
    // context.
    withContext(Dispatchers.IO) {
      try {
        countDownLatch?.await()
      } catch (e: InterruptedException) {
        // ignore
      }
    }

    // With no scan started, scanResponse is null and cleanup does nothing.
    cleanup()
    return workerResult
  }

  private fun cleanup() {
    val scanner = this.scanner
    if (scanner != null && scanResponse != null) {
      scanner.StopScan(scanResponse)
      scanResponse = null
    }
  }

  @Synchronized
  private fun sendBroadcast(progressType: Int, packageName: String?, progress: Int) {
    val intent = Intent(
      "com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS"
    )
    intent.setPackage(context.packageName)
    intent.putExtra("PROGRESS_TYPE", progressType)
    intent.putExtra("PACKAGE_ANALYZED", packageName)
    intent.putExtra("PROGRESS", progress)
    BDUtils.logToFirebase(
      Scanner.getInstance().getCrashReporter(),
      "BDScanOnMountService.$progressType$packageName$progress"
    )
    context.sendBroadcast(intent)
  }

  // results are broadcast in chunks of at most 300 items; the last one carries the duration
  @Synchronized
  private fun sendBroadcast(lastResults: ArrayList<ResultInfo>) {
    // The duration is computed once and reused for every chunk.
    val duration = SystemClock.elapsedRealtime() - startTime
    var i = 0
    // do-while, so an empty result list still sends one chunk with DURATION
    do {
      // A new list per chunk: a sent intent keeps a reference to its list where it is not parceled.
      val apkList = ArrayList<ResultInfo>()
      var j = 0
      // i runs across the whole list and j resets per chunk. For example, 650 results are sent as
      // chunks of 300, 300 and 50.
      while (j < 300 && i < lastResults.size) {
        apkList.add(lastResults[i])
        j++
        i++
      }
      val intent = Intent(
        "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT"
      )
      intent.setPackage(context.packageName)
      intent.putExtra("RESULT_LIST", apkList)
      // Only the chunk that reaches the end of the list gets DURATION, here as a Long rather than
      // the install worker's String.
      if (i >= lastResults.size) {
        intent.putExtra("DURATION", duration)
      }
      BDUtils.logToFirebase(
        Scanner.getInstance().getCrashReporter(),
        "BDScanOnMountService.listSize=" + lastResults.size
      )
      context.sendBroadcast(intent)
    } while (i < lastResults.size)
  }

}
