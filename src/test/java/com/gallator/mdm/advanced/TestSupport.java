package com.gallator.mdm.advanced;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.gallator.mdm.advanced.Utils.HelperFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.junit.Assert;
import org.robolectric.Shadows;

import cloud.CloudServer;

/**
 * Test helpers. Robolectric keeps static state between tests, so each test starts by clearing the
 * singletons that hold an earlier test's application.
 */
public final class TestSupport {

    private static final String[] SINGLETONS = {
            "com.gallator.mdm.advanced.MDMApplication#malwareScanner",
            "com.gallator.mdm.advanced.MalwareScan.MalwareScanner#isScanning",
            "com.gallator.mdm.advanced.Utils.SharedPreferencesHelper#instance",
            "com.bd.android.shared.LicenseActivator#mInstance",
            "com.karumi.dexter.Dexter#instance",
            "com.bd.android.shared.scheduler.BDTaskScheduler#mInstance",
            "com.bd.android.shared.accessibility.BdAccessibilityService#sRunningService",
            "com.bd.android.shared.accessibility.BdAccessibilityService#sListeners",
            "com.lantavia.scanner.Scanner#mInstance",
            "com.lantavia.scanner.SettingsManager#mInstance",
            "com.lantavia.websecurity.SettingsManager#mInstance",
            "com.lantavia.websecurity.WebSecurity#mInstance",
            "com.lantavia.websecurity.WebSecuritySQL#mInstance",
            "com.lantavia.websecurity.WebSecurityTasks#mInstance",
            "com.lantavia.websecurity.WebSecurityLicense#mInstance",
            "com.lantavia.websecurity.accessibility.AccessibilityUtils#mInstance",
            "com.lantavia.websecurity.accessibility.BrowserMonitor#mInstance",
    };

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            if (Collection.class.isAssignableFrom(field.getType())) {
                ((Collection<?>) field.get(null)).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    /** Waits up to 20 s for background work to make done true, running the main looper meanwhile. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(10)) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the cloud stand-in on a free port with the given lists and points the app at it. */
    public static CloudServer startCloud(String badHosts, String threats) throws Exception {
        Path hosts = Files.createTempFile("bad-hosts", ".txt");
        Path hashes = Files.createTempFile("threats", ".txt");
        Files.writeString(hosts, badHosts);
        Files.writeString(hashes, threats);
        CloudServer server = new CloudServer(0, hosts, hashes).start();
        System.setProperty(BdCloudComm.SERVER_PROPERTY, "http://localhost:" + server.getPort());
        return server;
    }

    /** Points the app at a port where nothing listens. */
    public static void cloudDown() {
        System.setProperty(BdCloudComm.SERVER_PROPERTY, "http://localhost:9");
    }

    /** Sets the MDM token in the managed configuration, as the MDM does; null removes it. */
    public static void setMdmToken(String token) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        if (token != null) {
            restrictions.putString(HelperFunctions.POLICY_ENTITY_TOKEN, token);
        }
        Shadows.shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }
}
