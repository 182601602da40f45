/*
 * Robolectric tests of app start-up and the home screen. They start with no MDM token, where
 * nothing activates and Scan is disabled, and with a token, where the licence is asked, storage is
 * requested through Dexter and the first scan marks the device clean. They also cover a start
 * after storage was denied, and home-screen scans that show progress, then threat and clean
 * results, then the About dialog. Helpers compare the status text, shield drawable and progress
 * views.
 */
package com.gallator.mdm.advanced;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.gallator.mdm.advanced.Activities.MainActivity;
import com.gallator.mdm.advanced.MalwareScan.MalwareScanner;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;
import com.karumi.dexter.DexterActivity;
import com.lantavia.scanner.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Under Robolectric the runtime application is the app's own MDMApplication class, which the
     * cast relies on.
     */
    private final MDMApplication app = (MDMApplication) RuntimeEnvironment.getApplication();
    private SharedPreferencesHelper prefs;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        prefs = SharedPreferencesHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    /**
     * Compares the status text with a string resource, and the shield with the drawable resource
     * it was created from.
     */
    private void assertScreen(Activity main, int text, int shield) {
        assertEquals(app.getString(text), ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());
        ImageView image = main.findViewById(R.id.shieldImage);
        assertEquals(shield, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * The scanning state: progress bar visible, Scan button gone, and the status showing the
     * R.string.verificando text.
     */
    private boolean progressShown(Activity main) {
        return main.findViewById(R.id.progressBarScanning).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.buttonScan).getVisibility() == View.GONE
                && app.getString(R.string.verificando).equals(((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());
    }

    /** J1, J2 without a token: flag cleared, nothing starts, home screen says not activated. */
    @Test
    public void startWithoutToken() {
        // Set true first so the test shows that onCreate clears it.
        prefs.setAuthenticated(true);
        TestSupport.setMdmToken(null);
        app.onCreate();
        assertFalse(prefs.isAuthenticated());
        // No activity was started, so no permission request was made.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The scanner was never initialized, so getInstance throws.
        assertThrows(NotInitializedException.class, Scanner::getInstance);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertScreen(main, R.string.addon_not_activated, R.drawable.shield_icon_gray);
        assertFalse(main.findViewById(R.id.buttonScan).isEnabled());
        // Without a token, RunScan starts nothing.
        MDMApplication.RunScan();
        assertFalse(MalwareScanner.IsScanning());
        assertEquals(LicenseActivator.STATUS_NOT_ACTIVATED, LicenseActivator.getInstance().CanStartSDK());
    }

    /** J1 with a token: flag stored, licence asked and refused, Dexter asks, its answer runs a scan. */
    @Test
    public void startWithToken() throws Exception {
        cloud = TestSupport.startCloud("", "");
        TestSupport.setMdmToken("token");
        app.onCreate();
        assertTrue(prefs.isAuthenticated());
        Intent dexter = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // No scan and no clean flag before the permission request is answered.
        assertFalse(MalwareScanner.IsScanning() || prefs.isDeviceClean());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions already granted, building Dexter's activity delivers the grant,
        // which starts the scan.
        Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        // Both cloud lists are empty, so the scan finds nothing and eventually stores the device
        // as clean.
        TestSupport.await(prefs::isDeviceClean);
        assertFalse(MalwareScanner.IsScanning());
        // The licence answer arrives asynchronously, so this waits for the refused status.
        TestSupport.await(() -> LicenseActivator.getInstance().CanStartSDK() == LicenseActivator.STATUS_REFUSED);
    }

    /** J1 on a later start after storage was denied: Dexter's rationale goes on to the request, whose answer runs a scan. */
    @Test
    public void startAfterStorageWasDenied() throws Exception {
        cloud = TestSupport.startCloud("", "");
        TestSupport.setMdmToken("token");
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : storage) {
            // Makes Dexter show its rationale first; the test then expects it to go on to the
            // system request.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        app.onCreate();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(app).grantPermissions(storage);
        // Two results of 0, which is PERMISSION_GRANTED, one for each storage permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        TestSupport.await(prefs::isDeviceClean);
    }

    /** J2, J3: Scan shows progress (again after pause/resume), then threats (red) or clean (green); one scan at a time; About. */
    @Test
    public void scanFromHomeScreen() throws Exception {
        // A one-byte file whose SHA-256 the cloud lists as a threat.
        File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
        Files.write(apk.toPath(), new byte[] {1});
        // The digest as unsigned hex padded to 64 characters, so leading zeros that BigInteger
        // drops come back.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(new byte[] {1})));
        cloud = TestSupport.startCloud("", hash + " Android.Trojan\n");
        TestSupport.setMdmToken("token");
        app.onCreate();
        // Privacy, accessibility and, below, storage and battery are satisfied so that
        // MainActivity opens no setup screen.
        prefs.setAgreedPrivacyPolicy(true);
        prefs.setIgnoreAccessibilityService(true);
        prefs.setDeviceClean(true); // shown in black, so the threat scan must turn it red
        SetupTest.grantStorageAndBattery(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        CountDownLatch hold = new CountDownLatch(1); // keeps the scanner's queue busy
        // The first progress callback blocks on the latch, so the scan started by the click waits
        // behind this one.
        Scanner.getInstance().ScanStorage(new IResponseScan() {
            public void ResponseScanInProgress(int type, String pkg, int progress) {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }

            public void ResponseScanFinished(ArrayList<ResultInfo> results) {
            }
        });
        main.findViewById(R.id.buttonScan).performClick();
        // The second RunScan starts nothing while a scan is running.
        MDMApplication.RunScan(); // no second scan while one runs
        // Pause and resume must bring back the progress views.
        controller.pause().resume();
        assertTrue(MalwareScanner.IsScanning() && progressShown(main));
        // Releasing the latch lets the queued scans finish.
        hold.countDown();
        TestSupport.await(() -> !progressShown(main));
        assertScreen(main, R.string.problems_found, R.drawable.shield_icon_red_exclamation);
        assertEquals(app.getColor(R.color.Red), ((TextView) main.findViewById(R.id.textViewStatus)).getCurrentTextColor());

        // A different byte gives a different hash, so the next scan finds no threat.
        Files.write(apk.toPath(), new byte[] {2});
        main.findViewById(R.id.buttonScan).performClick();
        TestSupport.await(() -> !progressShown(main));
        assertScreen(main, R.string.device_clean, R.drawable.shield_icon_green);
        assertEquals(app.getColor(R.color.Black), ((TextView) main.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        // Counts icon-update broadcasts over the whole test: one for each of the two scans started
        // from the button.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.gallator.mdm.advanced.UPDATE_ICON_ACTION".equals(i.getAction())).count());

        main.findViewById(R.id.buttonAbout).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_disclaimer), shadowOf(about).getMessage().toString());
    }
}
