/*
 * Runs a scheduled task named by the "tag" input value. It reads that task's stored JSON from
 * BDTaskScheduler and asks the scheduler to drop the entry if it is one-off. It then sends the
 * JSON's action, code and data fields as a broadcast to the app's own package. The work fails when
 * the tag or the stored JSON is absent.
 */
package com.bd.android.shared.scheduler

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils

import org.json.JSONException
import org.json.JSONObject

class BDTaskWorker(context: Context, workerParameters: WorkerParameters)
  : Worker(context, workerParameters) {

  override fun doWork(): Result {

    // A missing tag fails the work before the scheduler is touched.
    val tag = inputData.getString(KEY_TAG) ?: return Result.failure()

    BDUtils.logDebugInfo(TAG, "doWork(..) tag = $tag")
    val jsonString = BDTaskScheduler.getInstance(applicationContext)
      .optStringData(tag)

    if (jsonString == null) {
      return Result.failure()
    }

    // This runs only after the JSON has been read, because the call may delete that stored entry.
    BDTaskScheduler.getInstance(applicationContext).removeFromPrefIfOneOff(tag)

    val intent = Intent()
    val action: String = getValue("action", jsonString) as String
    val code: Any? = getValue("code", jsonString)
    if (code != null) {
      intent.putExtra("request_code", code as Int)
    }
    val payload = getValue("data", jsonString) as String?
    if (payload != null) {
      intent.putExtra("payload", payload)
    }
    intent.setPackage(applicationContext.packageName)
    intent.action = action

    applicationContext.sendBroadcast(intent)
    BDUtils.logDebugError(TAG, "sendBroadcast(..) tag = $tag")

    return Result.success()
  }

  /**
   * Each call parses the whole string again. A missing key and malformed JSON both give null, so
   * callers cannot tell them apart.
   */
  private fun getValue(key: String, jsString: String): Any? {
    return try {
      val json = JSONObject(jsString)
      json.opt(key)
    } catch (e: JSONException) {
      BDUtils.logDebugError(TAG, "getValue(..) " + e.message)
      null
    }
  }

  companion object {

    private const val TAG = "BDTaskWorker"
    internal const val KEY_TAG = "tag"
  }

}
