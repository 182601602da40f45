/*
 * Robolectric tests of the setup screens that MainActivity opens in order: privacy policy,
 * all-files access, battery optimization exemption and accessibility service. They also check that
 * each step closes once its grant is seen. Static helpers set the app-op, power and accessibility
 * states the screens read. setUp starts each test with all-files access refused.
 */
package com.gallator.mdm.advanced;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.gallator.mdm.advanced.Activities.MainActivity;
import com.gallator.mdm.advanced.Activities.Setup.*;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        prefs = SharedPreferencesHelper.getInstance(app);
        // MODE_ERRORED refuses all-files access, so the storage step is needed.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
    }

    /** Robolectric has no external dirs, which Environment.isExternalStorageManager() needs. */
    static void allFilesAccess(Context app, int mode) {
        ShadowEnvironment.addExternalDir("sdcard");
        // The mode is set for the app's uid and package, the pair the app-op check looks up.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    static void grantStorageAndBattery(Context app) {
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        // The shadow PowerManager reports the app as exempt from battery optimization.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private void assertOpens(Class<?> step) {
        // Each call takes one queued intent; a null step means no activity was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(step == null ? null : step.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private static void press(int button) {
        // Clicks a button of the last dialog shown, then idles the main looper so work posted by
        // the click runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enableService() {
        // Master switch on, with only our service listed.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, BdAccessibilityService.class).flattenToString());
    }

    /** J4 and the setup order: privacy (Cancel stores nothing, OK agrees), all-files, battery, accessibility. */
    @Test
    public void privacyStepThenStepsInOrder() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertOpens(PrivacyPolicyActivity.class);
        Activity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        privacy.findViewById(R.id.btnNext).performClick();
        // Cancel leaves the privacy screen open and stores nothing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(privacy.isFinishing() || prefs.getAgreedPrivacyPolicy());
        privacy.findViewById(R.id.btnNext).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(privacy.isFinishing() && prefs.getAgreedPrivacyPolicy());

        // Each pause and resume of the home screen checks the steps again and opens the first one
        // not yet met.
        main.pause().resume();
        assertOpens(StoragePermissionActivity.class);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        main.pause().resume();
        assertOpens(BatteryOptimizationActivity.class);
        grantStorageAndBattery(app);
        main.pause().resume();
        assertOpens(WebSecurityServiceActivity.class);
        enableService();
        main.pause().resume();
        // With every step met, nothing opens.
        assertOpens(null);
    }

    /** J5, J6: each step opens its system screen and closes only once granted. */
    @Test
    public void storageAndBatteryStepsCloseOnceGranted() {
        Activity storage = Robolectric.buildActivity(StoragePermissionActivity.class).setup().get();
        storage.findViewById(R.id.btnNext).performClick();
        // Settings is started for a result, so the step checks the grant again when the result
        // comes back.
        Intent settings = shadowOf(storage).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Whatever the result code, the step closes only when the re-checked app-op is allowed, as
        // the second result shows.
        shadowOf(storage).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(storage.isFinishing());
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        shadowOf(storage).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(storage.isFinishing());

        ActivityController<BatteryOptimizationActivity> battery = Robolectric.buildActivity(BatteryOptimizationActivity.class).setup();
        battery.get().findViewById(R.id.btnNext).performClick();
        // The battery request is a plain start, so its grant is checked again on resume instead.
        Intent request = shadowOf(battery.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        assertFalse(battery.get().isFinishing());
        grantStorageAndBattery(app);
        battery.pause().resume();
        assertTrue(battery.get().isFinishing());
    }

    /** J7: closes once our service is on; "not now" is remembered; hidden on a fully managed device. */
    @Test
    public void accessibilityStep() {
        Activity step = Robolectric.buildActivity(WebSecurityServiceActivity.class).setup().get();
        step.findViewById(R.id.btnNext).performClick();
        Intent settings = shadowOf(step).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        enableService();
        shadowOf(step).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(step.isFinishing());

        // Switching accessibility off makes the step necessary again.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        step = Robolectric.buildActivity(WebSecurityServiceActivity.class).setup().get();
        assertEquals(View.VISIBLE, step.findViewById(R.id.btnNotNow).getVisibility());
        step.findViewById(R.id.btnNotNow).performClick();
        assertTrue(step.isFinishing() && prefs.getIgnoreAccessibilityService());
        prefs.setAgreedPrivacyPolicy(true);
        grantStorageAndBattery(app);
        // Clears queued intents so that assertOpens sees only what MainActivity starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With privacy, storage and battery met and accessibility ignored, nothing opens.
        assertOpens(null);

        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        ComponentName admin = new ComponentName("com.mdm", "com.mdm.Admin");
        dpm.setActiveAdmin(admin);
        // A device owner makes the device fully managed; INVISIBLE hides the button but keeps its
        // layout space, unlike GONE.
        dpm.setDeviceOwner(admin);
        step = Robolectric.buildActivity(WebSecurityServiceActivity.class).setup().get();
        assertEquals(View.INVISIBLE, step.findViewById(R.id.btnNotNow).getVisibility());
    }
}
