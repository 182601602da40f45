/*
 * Robolectric tests of the shared layer. They cover a stored one-off or periodic job running
 * through WorkManager until its broadcast arrives, licence activation against a local cloud server
 * and with none, the url/status request against a listing server, an erroring server and no
 * server, the accessibility-enabled check and listener dispatch, and the generic SQLite adapter.
 * Each test starts from reset singletons, and any cloud server a test started is stopped
 * afterwards.
 */
package com.bd.android.shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.work.*;
import androidx.work.testing.*;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.bd.android.shared.cloudcom.*;
import com.bd.android.shared.scheduler.*;
import com.gallator.mdm.advanced.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SharedLayerTest {

    private Context app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // Clears static instances so that scheduler or licence state from one test cannot leak
        // into the next.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Only tests that start a cloud server set this field; in the others it stays null.
        if (server != null) server.stop();
    }

    /** J10: stored task → WorkManager → BDTaskWorker → broadcast to this app. */
    @Test
    public void scheduledTaskIsBroadcastToThisApp() throws Exception {
        // SynchronousExecutor runs the worker on the calling thread, so its broadcast is already
        // queued when the main looper is idled.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("test.TASK"));
        BDTaskScheduler scheduler = BDTaskScheduler.getInstance(app);
        // A one-off job: request code 7, payload "p", a 60000 ms initial delay and a zero
        // interval.
        scheduler.scheduleTask("once", "test.TASK", 7, "p", 60000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The delay has not passed, so no broadcast has arrived, yet the stored entry already
        // exists.
        assertTrue(got.isEmpty());
        assertNotNull(scheduler.optStringData("once"));
        // The test driver marks the delay as met for the single work under this unique name, which
        // runs the worker.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("once").get().get(0).getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(7, got.get(0).getIntExtra("request_code", -1));
        assertEquals("p", got.get(0).getStringExtra("payload"));
        // The one-off entry is deleted once it has fired.
        assertNull(scheduler.optStringData("once"));
        Worker again = TestWorkerBuilder.from(app, BDTaskWorker.class, Runnable::run)
                .setInputData(new Data.Builder().putString("tag", "once").build()).build();
        // Running the worker again for the same tag fails, because its stored entry is gone.
        assertEquals(ListenableWorker.Result.failure(), again.doWork());

        // a periodic task without code or payload: no such extras, and its entry stays
        scheduler.scheduleTask("every", "test.TASK", null, null, 0, 900000);
        shadowOf(Looper.getMainLooper()).idle();
        // With no delay, the first run happens on idling alone, without the test driver.
        assertEquals(2, got.size());
        assertFalse(got.get(1).hasExtra("request_code"));
        assertFalse(got.get(1).hasExtra("payload"));
        // Unlike the one-off job, the periodic entry survives its run.
        assertNotNull(scheduler.optStringData("every"));
    }

    /** The licence stand-in refuses; so does a missing server. */
    @Test
    public void licenceIsRefused() throws Exception {
        // Both lists the server is started with are empty.
        server = TestSupport.startCloud("", "");
        // Activation reports through the status listener; the result here is refused.
        assertEquals(LicenseActivator.STATUS_REFUSED, activate());
        assertNotEquals(200, LicenseActivator.getInstance().CanStartSDK());
        assertFalse(LicenseActivator.getInstance().moduleOK(32));
        // With the server down, activation still ends as refused instead of timing out.
        TestSupport.cloudDown();
        assertEquals(LicenseActivator.STATUS_REFUSED, activate());
    }

    private int activate() throws Exception {
        // The latch turns the asynchronous status callback into a blocking wait, and the
        // one-element array lets the lambda hand back the value.
        CountDownLatch latch = new CountDownLatch(1);
        int[] status = {0};
        LicenseActivator.getInstance().registerOnSDKLicenseStatusChanged(s -> {
            status[0] = s;
            latch.countDown();
        });
        LicenseActivator.initLicense(app, "YOUR_LICENSE_KEY");
        // Fails if no status arrives within 10 s.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return status[0];
    }

    @Test
    public void cloudRequestAnswers() throws Exception {
        // One listed host line, whose reasons, categories and grey flag are read back by the
        // assertions below.
        server = TestSupport.startCloud("bad.example.com phishing,pua banking,shop false\n", "");
        // The www subdomain still matches the listed host, giving status_code 1; the unlisted host
        // below gives 0.
        BdCloudCommResponse r = urlStatus("https://www.bad.example.com/x");
        assertEquals(200, r.getHttpResponseCode());
        JSONObject verdict = r.getJsonRpcResponse();
        assertEquals(1, verdict.getInt("status_code"));
        assertTrue(verdict.getString("status_message").contains("phishing"));
        assertEquals("shop", verdict.getJSONArray("categories").getString(1));
        assertFalse(verdict.getBoolean("domain_grey"));
        assertEquals(0, urlStatus("http://good.example.com/").getJsonRpcResponse().getInt("status_code"));

        // Port 0 lets the system pick a free port; this server answers every path with 503 and a
        // plain-text body.
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", e -> {
            byte[] body = "busy".getBytes();
            e.sendResponseHeaders(503, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        text.start();
        // The property points BdCloudComm at this server for the request that follows.
        System.setProperty(BdCloudComm.SERVER_PROPERTY, "http://127.0.0.1:" + text.getAddress().getPort());
        try {
            r = urlStatus("http://good.example.com/");
        } finally {
            text.stop(0);
        }
        assertEquals(503, r.getHttpResponseCode());
        // A non-JSON error body gives the HTTP code with a null verdict.
        assertNull(r.getJsonRpcResponse());
        TestSupport.cloudDown();
        // With no server reachable, request returns null instead of throwing.
        assertNull(urlStatus("http://good.example.com/"));
    }

    private static BdCloudCommResponse urlStatus(String url) throws Exception {
        return new BdCloudComm().request("url/status", new JSONObject().put("url", url));
    }

    @Test
    public void accessibilitySettingsOnOnlyForOurEnabledService() {
        ContentResolver cr = app.getContentResolver();
        // The flattened package/class form, which the enabled-services setting lists separated by
        // colons.
        String ours = new ComponentName(app, BdAccessibilityService.class).flattenToString();
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Our service is listed after another one, and the check still finds it.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.Other:" + ours);
        assertTrue(BdAccessibilityService.isAccessibilitySettingsOn(app));
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // With the master switch off, the check is false even though our service is listed.
        assertFalse(BdAccessibilityService.isAccessibilitySettingsOn(app));
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.Other");
        assertFalse(BdAccessibilityService.isAccessibilitySettingsOn(app));
    }

    @Test
    public void accessibilityServiceTellsListeners() {
        List<String> calls = new ArrayList<>();
        // early registers before the service is created, late after it.
        BdAccessibilityService.Listener early = listener("a", calls), late = listener("b", calls);
        BdAccessibilityService.registerListener(early);
        ServiceController<BdAccessibilityService> service =
                Robolectric.buildService(BdAccessibilityService.class).create();
        // Registering while the service is alive still brings late a created call, as the expected
        // list shows.
        BdAccessibilityService.registerListener(late);
        service.get().onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED));
        BdAccessibilityService.unregisterListener(late);
        service.destroy();
        // After destroy, registering gives no created call, and late, unregistered before destroy,
        // got no destroyed call.
        BdAccessibilityService.registerListener(late);
        assertEquals(List.of("a created", "b created", "a event", "b event", "a destroyed"), calls);
    }

    private static BdAccessibilityService.Listener listener(String name, List<String> calls) {
        return new BdAccessibilityService.Listener() {
            public void onServiceCreated(BdAccessibilityService s) {
                calls.add(name + " created");
            }

            public void onServiceDestroyed() {
                calls.add(name + " destroyed");
            }

            public void onAccessibilityEvent(AccessibilityEvent e) {
                calls.add(name + " event");
            }
        };
    }

    @Test
    public void dbAdapterUsesObserverSchemaAndWhereStrings() {
        // The list is the table name followed by column name and type pairs; this adapter is used
        // only to build the CREATE statement.
        String create = new DBGenericAdapter(app, "x", 1, null)
                .generateSQLQueryCreateTable(List.of("urls", "url", "TEXT", "n", "INTEGER"));
        // The observer's onCreate runs that statement when t.db is first created at version 1.
        DBGenericAdapter db = new DBGenericAdapter(app, "t.db", 1, new DBGenericAdapter.DBObserver() {
            public void onCreate(SQLiteDatabase d) {
                d.execSQL(create);
            }

            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        });
        for (int n = 1; n <= 3; n++) {
            ContentValues row = new ContentValues();
            row.put("url", "u" + n);
            row.put("n", n);
            // insertRow returns the new row id, which is positive on success.
            assertTrue(db.insertRow("urls", row) > 0);
        }
        // A raw where string: of n = 1..3 only the row with n = 3 matches.
        assertEquals(1, db.deleteRows("urls", "n > 2"));
        // The bound argument keeps rows 1 and 2, and descending order puts u2 first.
        try (Cursor c = db.execQuery("urls", new String[]{"url"}, "n < ?", new String[]{"3"}, null, null, "n DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("u2", c.getString(0));
        }
    }
}
