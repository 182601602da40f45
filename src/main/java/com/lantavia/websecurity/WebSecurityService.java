/*
 * Background Service that, on a START_WEB_SECURITY intent, purges expired whitelist rows and
 * registers one ContentObserver per installed browser in Constants.hashMapBrowsers on that
 * browser's content URIs. When a browser's data changes, the observer reads the most recent
 * history URL and queues it with WebSecurityTasks.checkOnChangeUrl for an asynchronous check.
 * Registered observers are kept in mListObserverHistory, keyed by package name, and stopThread
 * unregisters them all. While web security is enabled, onDestroy sends the start intent again so
 * monitoring resumes.
 */
package com.lantavia.websecurity;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.bd.android.shared.BDUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeUtils;

public class WebSecurityService extends Service {

    private static final String TAG = "WebSecurityService";
    private ContentResolver mResolver = null;
    /**
     * Columns requested from the browser history provider; only the URL at index 1 is read.
     */
    private static final String[] HISTORY_PROJECTION = new String[]{
            "_id",//0
            "url",//1
            "visits",
            "date",
            "bookmark",
            "title",
            "favicon",
            "thumbnail",
            "touch_icon",
            "user_entered"
    };

    private final static int HISTORY_PROJECTION_URL_INDEX = 1;
    /**
     * Package name to registered observer; an entry means that browser is already being watched.
     */
    private ConcurrentHashMap<String, BookmarksObserver> mListObserverHistory = null;

    protected Process mLogcatProc = null;
    private Thread mThreadLogCat = null;
    private SettingsManager mSettings = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = SettingsManager.getInstance(this);
        // WebSecurityTasks.getInstance throws NotInitializedException, so
        // WebSecurityTasks.initialize must run before this service is created.
        mTasks = WebSecurityTasks.getInstance();
        mListObserverHistory = new ConcurrentHashMap<>(Constants.hashMapBrowsers.size());
    }

    private WebSecurityTasks mTasks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no action, the service stops itself and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String szAction = intent.getAction();

        if (szAction == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (szAction.equals("START_WEB_SECURITY")) {
            // Relies on WebSecuritySQL.create having run, since getInstance returns null
            // otherwise.
            WebSecuritySQL.getInstance().updateTimeStamp();
            startHistoryObserver();
        }

        // If the process is killed, the system restarts the service and redelivers this intent,
        // which re-registers the observers.
        return Service.START_REDELIVER_INTENT;
    }






    /**
     * Unregisters every observer and then registers them again for the browsers currently
     * installed.
     */
    private void restartThread() {
        stopThread();
        startHistoryObserver();
    }


    private void startHistoryObserver() {

        mResolver = this.getContentResolver();
        Iterator<Map.Entry<String, Uri[]>> it = Constants.hashMapBrowsers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Uri[]> entry = it.next();
            String sPackageName = entry.getKey();
            // Browsers that are not installed are skipped now and picked up on a later start,
            // because they have no map entry yet.
            if (!Utils.isBrowserInstalled(this, sPackageName))
                continue;
            Uri[] contentProvider = entry.getValue();
            BookmarksObserver observerHistory = mListObserverHistory.get(sPackageName);
            if (observerHistory == null) {
                BDUtils.logDebugDebug(TAG, "LOG_GEO: MA INREGISTREZ CU OBSERVER PTR PACKAGE: " + sPackageName);
                observerHistory = new BookmarksObserver(sPackageName);
                for (Uri anContentProvider : contentProvider) {
                    // notifyForDescendants is true, so changes under child URIs of each provider
                    // also trigger onChange.
                    mResolver.registerContentObserver(anContentProvider, true, observerHistory);
                }

                mListObserverHistory.put(sPackageName, observerHistory);
            }
        }
    }

    private void stopThread() {
        if (mThreadLogCat != null) {
            mThreadLogCat.interrupt();
            mThreadLogCat = null;
        }
        if (null != mLogcatProc) {
            mLogcatProc.destroy();
            mLogcatProc = null;
        }

        // mResolver is set only by startHistoryObserver. Clearing the map lets the next start
        // register fresh observers.
        if (mResolver != null) {
            BDUtils.logDebugDebug(TAG, "LOG_GEO: UNREGISTER OBSERVER");
            for (BookmarksObserver value : mListObserverHistory.values()) {
                mResolver.unregisterContentObserver(value);
            }
            mListObserverHistory.clear();
            mResolver = null;
        }
    }

    @Override
    public void onDestroy() {
        boolean bWebSecEnabled = false;
        // If WebSecurity is not initialized, the feature is treated as disabled and the service is
        // fully torn down.
        if (WebSecurity.isInitialized())
            bWebSecEnabled = WebSecurity.getInstance().GetWebSecurityStatus();

        if (bWebSecEnabled) {

            // Unregisters the current observers first, so the restarted service's registrations do
            // not add to them.
            stopThread();

            Intent intent = new Intent(this, WebSecurityService.class);
            intent.setAction("START_WEB_SECURITY");
            startService(intent);

        } else {
            super.onDestroy();
            stopThread();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class BookmarksObserver extends ContentObserver {
        String sPackageNameBrowser;

        BookmarksObserver(String sPackageBrowser) {
            // Passes no Handler, so onChange is not posted to a Looper thread.
            super(null);
            this.sPackageNameBrowser = sPackageBrowser;
        }

        @Override
        public void onChange(boolean selfChange) {

            // Stopping here reaches onDestroy, which tears down all observers when the feature is
            // off.
            if (!Utils.canStart(WebSecurityService.this)) {
                stopSelf();
                return;
            }
            if (!mSettings.getWebSecurityStatus()) {
                stopSelf();
                return;
            }


            Uri[] aContentProvider = Constants.hashMapBrowsers.get(sPackageNameBrowser);
            ResultInfo resultInfo = new ResultInfo();
            resultInfo.browserPackageName = sPackageNameBrowser;

            for (Uri anContentProvider : aContentProvider) {


                Cursor cursor = mResolver.query(anContentProvider,
                        HISTORY_PROJECTION, "date" + " < " + DateTimeUtils.currentTimeMillis(), null, "date");
                if (cursor != null) {
                    if (cursor.getCount() > 0)
                        if (cursor.moveToLast()) {
                            resultInfo.sUrl = cursor.getString(WebSecurityService.HISTORY_PROJECTION_URL_INDEX);
                            // A null callback means the result is reported only through the
                            // broadcast sent by WebSecurityTasks.
                            mTasks.checkOnChangeUrl(resultInfo, null);
                        }
                    cursor.close();
                    // Stops after the first URI that returns a cursor, even an empty one, so later
                    // URIs for that browser are not queried.
                    break;
                }

            }


        }
    }


}
