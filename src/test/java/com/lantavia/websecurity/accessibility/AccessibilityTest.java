/*
 * Drives the accessibility side of web security: BrowserMonitor fed by BdAccessibilityService, and
 * the per-browser parsers that read the address bar from a node tree. Each test starts the app
 * through WebSecurityTest.startApp, so the licence is refused, and reads the monitor's private
 * fields by reflection because nothing else shows its state before the licence check. Node gives a
 * working view-id search and counts its calls, which shows whether the monitor ever walked a
 * window. The parser test builds trees with node() and runs each parser through url().
 */
package com.lantavia.websecurity.accessibility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.websecurity.ResultInfo;
import com.lantavia.websecurity.WebSecurity;
import com.lantavia.websecurity.WebSecurityTasks;
import com.lantavia.websecurity.WebSecurityTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = WebSecurityTest.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A private field of the monitor: it has no other outlet before the licence check. */
    private static Object monitor(String name) throws Exception {
        // Reads from the current singleton; the name has to match the declared field exactly or
        // getDeclaredField throws.
        Field f = BrowserMonitor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(BrowserMonitor.getInstance());
    }

    private static BdAccessibilityService startService() {
        // Only create() runs, which is enough for the service to reach the monitor.
        return Robolectric.buildService(BdAccessibilityService.class).create().get();
    }

    @Test
    public void statusReadsFalseUnlicensedAndOffStopsTheListener() throws Exception {
        WebSecurityTest.waitRefused();
        SharedPreferences prefs = app.getSharedPreferences("WEB_SECURITY_SDK_SETTINGS", 0);
        WebSecurity ws = WebSecurity.getInstance();
        // The stored status is true, yet the getter reads false while the licence is refused.
        assertTrue(prefs.getBoolean("WEB_SECURITY_STATUS", false));
        assertFalse(ws.GetWebSecurityStatus());
        BdAccessibilityService on = startService();
        assertSame(on, monitor("mBdAccessibilityService"));

        ws.SetWebSecurityStatus(false);
        assertFalse(prefs.getBoolean("WEB_SECURITY_STATUS", true));
        // A second service started while the status is off leaves the monitor holding the first
        // one.
        startService();
        assertSame(on, monitor("mBdAccessibilityService"));
        ws.update();
        // The executor is taken before dispose, so the test can still wait on it afterwards.
        Field tasks = WebSecurityTasks.class.getDeclaredField("mThreadExecutor");
        tasks.setAccessible(true);
        ExecutorService executor = (ExecutorService) tasks.get(WebSecurityTasks.getInstance());
        WebSecurity.dispose();
        assertThrows(NotInitializedException.class, WebSecurity::getInstance);
        // dispose makes getInstance throw, and the executor must finish within 5 s, so the check
        // queued by update ends too.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS)); // no queued check outlives dispose
    }

    @Test
    public void chromeEventIsDroppedAtLicence() throws Exception {
        WebSecurityTest.waitRefused();
        List<ResultInfo> got = WebSecurityTest.results(app);
        BdAccessibilityService service = startService();
        // A root with no id holding a url_bar child, the shape the parser searches for.
        Node root = node(null, null, node("com.android.chrome:id/url_bar", "example.com/a"));
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        service.onAccessibilityEvent(event);

        assertSame(service, monitor("mBdAccessibilityService"));
        ((ExecutorService) monitor("mThreadExecutor")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Zero searches and no results: the event was dropped before any parser looked at the
        // window.
        assertEquals(0, root.searches);
        assertTrue(got.isEmpty());
    }

    /** Robolectric's search by view id finds nothing; this one walks the tree as the framework does. */
    private static class Node extends AccessibilityNodeInfo {
        int searches;

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            // Counts calls on the node it is called on; only the root's count is checked.
            searches++;
            List<AccessibilityNodeInfo> out = new ArrayList<>();
            find(this, viewId, out);
            return out;
        }

        /**
         * Depth-first, checking each node before its children.
         */
        private static void find(AccessibilityNodeInfo n, String id, List<AccessibilityNodeInfo> out) {
            if (id.equals(n.getViewIdResourceName())) {
                out.add(n);
            }
            for (int i = 0; i < n.getChildCount(); i++) {
                find(n.getChild(i), id, out);
            }
        }
    }

    /**
     * A null id and text suit container nodes; children are attached through the Robolectric
     * shadow.
     */
    private static Node node(String id, String text, AccessibilityNodeInfo... children) {
        Node n = new Node();
        n.setViewIdResourceName(id);
        n.setText(text);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(n).addChild(child);
        }
        return n;
    }

    private static String url(Browser browser, int versionCode, AccessibilityNodeInfo... children) {
        // The version code is set before collectData so version-dependent rules apply; the root is
        // wrapped in the monitor's inner class, which needs the monitor instance.
        browser.appVersionCode = versionCode;
        browser.collectData(BrowserMonitor.getInstance().new RootInActiveWindowNodeInfo(node(null, null, children)));
        return browser.getURL();
    }

    @Test
    public void parsersReadTheUrlBarUnlessItIsBeingEdited() {
        String c = "com.android.chrome:id/";
        // First version code the parser treats as 58 or later; one below gets the older rules.
        int v58 = 302908300;
        assertEquals("http://example.com/a", url(new Chrome(), 0, node(c + "url_bar", "example.com/a")));
        assertEquals("https://example.com/a", url(new Chrome(), 0, node(null, null, node(c + "url_bar", "https://example.com/a"))));
        assertEquals("about:blank", url(new Chrome(), 0, node(c + "url_bar", "about:blank")));
        assertNull(url(new Chrome(), 0, node(c + "progress", "example.com")));
        // Chrome 58+ cannot tell loading apart, so a visible delete button means the bar is being edited
        assertEquals("http://example.com/a", url(new Chrome(), v58 - 1, node(c + "url_bar", "example.com/a"), node(c + "delete_button", "x")));
        assertNull(url(new Chrome(), v58, node(c + "url_bar", "example.com/a"), node(c + "delete_button", "x")));
        assertEquals("http://example.com/a", url(new Chrome(), v58, node(c + "url_bar", "example.com/a")));

        String e = "com.microsoft.emmx:id/";
        // This parser returns null whenever a delete_button node is present, even with null text
        // and version 0.
        assertNull(url(new Edge(), 0, node(e + "url_bar", "example.com/a"), node(e + "delete_button", null)));
        assertEquals("http://example.com/a", url(new Edge(), 0, node(e + "url_bar", "example.com/a")));
        // Brave has no delete-button id and Huawei detects loading: both always read the bar
        assertEquals("http://example.com/a", url(new Brave(), 0, node("com.brave.browser:id/url_bar", "example.com/a")));
        String h = "com.huawei.browser:id/";
        assertEquals("http://example.com/a", url(new HuaweiBrowser(), 0, node(h + "url_bar", "example.com/a"), node(h + "delete_button", null)));

        String d = "com.duckduckgo.mobile.android:id/";
        // The URL is read from omnibarTextInput, not from the empty container.
        assertEquals("http://example.com/a", url(new DuckDuckGo(), 0, node(d + "omniBarContainer", ""), node(d + "omnibarTextInput", "example.com/a")));
        String y = "com.yandex.browser:id/";
        // Null even though the title node holds a URL, because the omnibar shows text that is not
        // a URL.
        assertNull(url(new Yandex(), 0, node(y + "bro_omnibar", "Pesquisar"), node(y + "bro_omnibar_address_title_text", "example.com/a")));
    }
}
