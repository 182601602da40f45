package com.bd.android.shared.scheduler;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores scheduled tasks by tag and has WorkManager run them through {@link BDTaskWorker}, which
 * broadcasts the task's action to this app.
 */
public class BDTaskScheduler {

    private static final String PREFS_NAME = "BD_TASK_SCHEDULER";
    private static final String KEY_ONE_OFF = "one_off";

    private static BDTaskScheduler mInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private BDTaskScheduler(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized BDTaskScheduler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BDTaskScheduler(context);
        }
        return mInstance;
    }

    /**
     * Stores the task and enqueues its worker, replacing a task with the same tag.
     *
     * @param requestCode  sent as the extra request_code, or null for none
     * @param payload      sent as the extra payload, or null for none
     * @param repeatMillis 0 for a task that runs once after delayMillis, else its repeat interval
     */
    public void scheduleTask(String tag, String action, Integer requestCode, String payload,
                             long delayMillis, long repeatMillis) throws JSONException {
        JSONObject task = new JSONObject()
                .put("action", action)
                .putOpt("code", requestCode)
                .putOpt("data", payload)
                .put(KEY_ONE_OFF, repeatMillis <= 0);
        mPrefs.edit().putString(tag, task.toString()).commit();

        Data input = new Data.Builder().putString(BDTaskWorker.KEY_TAG, tag).build();
        WorkManager workManager = WorkManager.getInstance(mContext);
        if (repeatMillis <= 0) {
            workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(BDTaskWorker.class).setInputData(input)
                            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS).build());
        } else {
            workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.UPDATE,
                    new PeriodicWorkRequest.Builder(BDTaskWorker.class, repeatMillis, TimeUnit.MILLISECONDS)
                            .setInputData(input).setInitialDelay(delayMillis, TimeUnit.MILLISECONDS).build());
        }
    }

    /**
     * @return the stored task as JSON, or null when no task has this tag
     */
    public String optStringData(String tag) {
        return mPrefs.getString(tag, null);
    }

    public void removeFromPrefIfOneOff(String tag) {
        String data = optStringData(tag);
        if (data == null) {
            return;
        }
        try {
            if (new JSONObject(data).optBoolean(KEY_ONE_OFF, true)) {
                mPrefs.edit().remove(tag).commit();
            }
        } catch (JSONException e) {
            mPrefs.edit().remove(tag).commit();
        }
    }
}
