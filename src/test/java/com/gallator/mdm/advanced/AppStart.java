package com.gallator.mdm.advanced;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.gallator.mdm.advanced.Activities.MainActivity;
import com.gallator.mdm.advanced.MalwareScan.MalwareScanner;
import com.karumi.dexter.DexterActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cloud.CloudServer;

/**
 * Starts the app under Robolectric as a device would, with the MDM token in the managed
 * configuration and the cloud stand-in running, answers its storage permission request so that its first
 * scan runs, and prints what the home screen shows.
 * Run: mvn test -Dtest=AppStart (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer(0, Paths.get("stubs/cloud/bad-hosts.txt"), Paths.get("stubs/cloud/threats.txt")).start();
        System.setProperty(BdCloudComm.SERVER_PROPERTY, "http://localhost:" + cloud.getPort());

        // the MDM pushes the token; the app process then starts and asks for storage access, which is granted
        MDMApplication app = (MDMApplication) RuntimeEnvironment.getApplication();
        TestSupport.setMdmToken("token-from-the-mdm");
        app.onCreate();
        Intent permissionRequest = shadowOf(app).getNextStartedActivity();
        if (permissionRequest != null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Robolectric.buildActivity(DexterActivity.class, permissionRequest).setup();
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.await(() -> !MalwareScanner.IsScanning());
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textViewStatus)).getText());
        System.out.println("Scan enabled: " + activity.findViewById(R.id.buttonScan).isEnabled());
        System.out.println("Setup screen opened: " + (next == null ? "none" : next.getComponent().getShortClassName()));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
        cloud.stop();
    }
}
