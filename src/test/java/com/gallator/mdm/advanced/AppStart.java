package com.gallator.mdm.advanced;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.gallator.mdm.advanced.Activities.MainActivity;
import com.gallator.mdm.advanced.Utils.HelperFunctions;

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
 * configuration and the cloud stand-in running, and prints what the home screen shows.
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

        // the MDM pushes the token; the app process then starts
        MDMApplication app = (MDMApplication) RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        restrictions.putString(HelperFunctions.POLICY_ENTITY_TOKEN, "token-from-the-mdm");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        app.onCreate();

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
