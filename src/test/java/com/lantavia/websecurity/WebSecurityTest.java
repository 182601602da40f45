/*
 * Tests the web-security module against the in-process cloud server, whose activation endpoint
 * always answers 403, so the licence check ends at -204 and scans report that instead of verdicts.
 * startApp, waitRefused and results are static so AccessibilityTest can reuse the same startup:
 * clear singletons, start the server with empty lists, set the MDM token, then run
 * MDMApplication.onCreate. The tests cover ScanUrl callbacks, the history-watching service,
 * browser icons, migration of the old status setting, the JSON and URL helpers in Utils, and
 * whitelist expiry in WebSecuritySQL. tearDown stops the server and resets the clock that
 * whitelistRules fixes.
 */
package com.lantavia.websecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.LicenseActivator;
import com.gallator.mdm.advanced.MDMApplication;
import com.gallator.mdm.advanced.TestSupport;
import com.lantavia.websecurity.accessibility.BrowserDescription;

import java.util.*;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class WebSecurityTest {
    static final String RESULT = "com.lantavia.websecurity.URL_SCAN_RESULT";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    /** Starts the app as the MDM does: token set, then Application.onCreate. */
    public static CloudServer startApp() throws Exception {
        // Clearing first makes onCreate build fresh singletons instead of reusing ones tied to an
        // earlier test's application.
        TestSupport.resetSingletons();
        CloudServer server = TestSupport.startCloud("", "");
        // The token has to be in the managed configuration before onCreate runs.
        TestSupport.setMdmToken("token");
        ((MDMApplication) RuntimeEnvironment.getApplication()).onCreate();
        return server;
    }

    public static void waitRefused() throws Exception {
        // Polls until the activation has been refused; tests asserting -204 results call this
        // first, so the licence state is settled.
        TestSupport.await(() -> LicenseActivator.getInstance().CanStartSDK() == -204);
    }

    /** Collects the local URL_SCAN_RESULT broadcasts. */
    public static List<ResultInfo> results(Context c) {
        List<ResultInfo> got = new ArrayList<>();
        // Registers with LocalBroadcastManager, since these results are sent locally; the list
        // fills only as the main looper is idled, so callers idle it before reading.
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                got.add((ResultInfo) i.getSerializableExtra("URL_RESULT"));
            }
        }, new IntentFilter(RESULT));
        return got;
    }

    @Before
    public void setUp() throws Exception {
        server = startApp();
    }

    @After
    public void tearDown() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void scanUrlCallsBackOnMainThreadWithLicenceStatus() throws Exception {
        waitRefused();
        // Both a bare host and a full https URL must get a callback.
        for (String url : new String[]{"example.com", "https://example.org/a"}) {
            // One-element arrays let the lambda hand values back to the test thread.
            ResultInfo[] got = new ResultInfo[1];
            boolean[] onMain = new boolean[1];
            WebSecurity.getInstance().ScanUrl(url, r -> {
                got[0] = r;
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            });
            // The callback is posted to the main thread, so the looper is idled inside each poll.
            TestSupport.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return got[0] != null;
            });
            assertTrue(onMain[0]);
            assertEquals(-204, got[0].resultConnection);
        }
        // The whitelist check passes with a different domain argument, so the match comes from the
        // URL itself.
        WebSecurity.getInstance().InsertUrlInWhiteList("https://example.org/a");
        assertTrue(WebSecuritySQL.getInstance().isInWhiteList("https://example.org/a", "other.org"));
    }

    @Test
    public void historyServiceWatchesInstalledBrowserAndStopsOnRefusal() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        // Only this action starts the watching; an intent without it makes the service stop
        // itself, as the second start below shows.
        WebSecurityService service = Robolectric.buildService(WebSecurityService.class,
                new Intent("START_WEB_SECURITY")).create().startCommand(0, 1).get();
        Uri history = Constants.hashMapBrowsers.get("com.android.chrome")[0];
        // Exactly one observer on the installed browser's history and none for
        // com.android.browser, which is not installed.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(history).size());
        assertTrue(shadowOf(app.getContentResolver())
                .getContentObservers(Constants.hashMapBrowsers.get("com.android.browser")[0]).isEmpty());

        waitRefused();
        List<ResultInfo> got = results(app);
        // A history change yields one result with -204 and no resultUrl, after which the service
        // stops itself.
        app.getContentResolver().notifyChange(history, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(-204, got.get(0).resultConnection);
        assertNull(got.get(0).resultUrl);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = Robolectric.buildService(WebSecurityService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void supportedBrowsersHaveIcons() {
        // 15 browsers, 2 of them legacy with icon id -1; every other icon id must resolve to a
        // drawable, and the app name labels a failure.
        List<BrowserDescription> browsers = WebSecurity.getInstance().getSupportedBrowsers();
        assertEquals(15, browsers.size());
        int legacy = 0;
        for (BrowserDescription b : browsers) {
            if (b.isLegacy()) {
                legacy++;
                assertEquals(-1, b.getIconResId());
            } else {
                assertNotNull(b.getAppName(), app.getDrawable(b.getIconResId()));
            }
        }
        assertEquals(2, legacy);
    }

    @Test
    public void oldStatusIsCarriedOverOnce() throws Exception {
        // The old file stores the status as the string ON or OFF, the new one as a boolean.
        SharedPreferences old = app.getSharedPreferences("LANTAVIA_SETTINGS", 0);
        SharedPreferences now = app.getSharedPreferences("WEB_SECURITY_SDK_SETTINGS", 0);
        for (String value : new String[]{"OFF", "ON"}) {
            boolean on = value.equals("ON");
            // The new value is set to the opposite, so the read shows that the old value wins.
            now.edit().putBoolean("WEB_SECURITY_STATUS", !on).commit();
            old.edit().putString("WEB_SECURITY_STATUS", value).commit();
            // Clearing singletons makes getInstance build SettingsManager again and run the
            // migration.
            TestSupport.resetSingletons();
            assertEquals(on, SettingsManager.getInstance(app).getWebSecurityStatus());
            // The old key is removed after migration, so it is carried over once; the next pass
            // writes it again.
            assertFalse(old.contains("WEB_SECURITY_STATUS"));
        }
    }

    @Test
    public void utilsRules() throws Exception {
        // status_code 0 gives [1]; code 1 maps each word of status_message in order, e.g. phishing
        // 4 and malware 5.
        assertEquals(List.of(1), Utils.getStatusUrl(new JSONObject("{status_code:0}")));
        assertEquals(List.of(4, 5), Utils.getStatusUrl(new JSONObject("{status_code:1,status_message:'phishing and malware'}")));
        assertEquals(List.of(6, 7, 3, 9, 8),
                Utils.getStatusUrl(new JSONObject("{status_code:1,status_message:'miner pua untrusted spam fraud'}")));
        // Code 1 with no message, a non-numeric code, code 2 and a missing code all give an empty
        // list.
        for (String json : new String[]{"{status_code:1}", "{status_code:'x'}", "{status_code:2}", "{}"}) {
            assertEquals(json, List.of(), Utils.getStatusUrl(new JSONObject(json)));
        }
        // Categories must be a JSON array; a plain string gives an empty list.
        assertEquals(List.of("news", "sports"), Utils.getCategoriesForUrl(new JSONObject("{categories:['news','sports']}")));
        assertEquals(List.of(), Utils.getCategoriesForUrl(new JSONObject("{categories:'news'}")));

        assertEquals("example.com", Utils.getDomainFromUrl("https://www.example.com/a/b"));
        assertEquals("sub.example.com", Utils.getDomainFromUrl("http://sub.example.com"));
        assertEquals("", Utils.getDomainFromUrl("example.com/a"));
        assertEquals("example.com", Utils.getDomainFromUrl("http://example.com/r?u=http://www.good.com/"));

        // Strips the invisible mark, lowercases, and encodes space as + and the quote as %27;
        // existing %XX sequences are only lowercased, not encoded again.
        assertEquals("example.com/a+b%27", Utils.decodeString("\u200EExample.COM/A B'"));
        assertEquals("http%3a%2f%2fx.com", Utils.decodeString("HTTP%3A%2F%2FX.com"));

        for (String url : new String[]{"http://x", "https://x", "http%3A%2F%2Fx", "https%3A%2F%2Fx"}) {
            assertTrue(url, Utils.isValidUrl(url));
        }
        for (String url : new String[]{"ftp://x", "x.com", "HTTP://x"}) {
            assertFalse(url, Utils.isValidUrl(url));
        }
    }

    @Test
    public void whitelistRules() {
        WebSecuritySQL db = WebSecuritySQL.getInstance();
        long t = 1_000_000L;
        // A blank URL gives a domain-wide entry and a blank domain a URL-only entry; the
        // apostrophes check that values survive the SQL quoting.
        db.insertUrlInWhiteList(" ", "o'hare.com", "travel,news", t);
        db.insertUrlInWhiteList("http://a.com/O'Hare", " ", null, t);
        DateTimeUtils.setCurrentMillisFixed(t);
        // The domain entry matches any URL on that domain, and its categories are found by domain.
        assertTrue(db.isInWhiteList("http://o'hare.com/x", "o'hare.com"));
        assertEquals("travel,news", db.getCategoriesForUrlOrDomain("x", "o'hare.com"));
        // The URL entry matches that exact URL only, not another path on the same domain.
        assertTrue(db.isInWhiteList("http://a.com/O'Hare", "a.com"));
        assertFalse(db.isInWhiteList("http://a.com/b", "a.com"));

        // The domain entry is still valid at t + 1,800,000 ms and lapses 1 ms later.
        DateTimeUtils.setCurrentMillisFixed(t + 1_800_000L);
        assertTrue(db.isInWhiteList("http://o'hare.com/", "o'hare.com"));
        DateTimeUtils.setCurrentMillisFixed(t + 1_800_001L);
        assertFalse(db.isInWhiteList("http://o'hare.com/", "o'hare.com"));
        // With the clock back at t the domain entry stays gone, so the lookup past the limit
        // removed it; the URL entry, not looked up then, still matches.
        DateTimeUtils.setCurrentMillisFixed(t);
        assertFalse(db.isInWhiteList("http://o'hare.com/", "o'hare.com"));
        assertTrue(db.isInWhiteList("http://a.com/O'Hare", "a.com"));
    }
}
