/*
 * Setup step that asks the system to exempt this app from battery optimization. The button opens
 * the system request dialog for this package. onResume finishes the screen once the exemption is
 * granted, which also happens when the user returns from that dialog, and MainActivity then runs
 * its next check.
 */
package com.gallator.mdm.advanced.Activities.Setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallator.mdm.advanced.BuildConfig;
import com.gallator.mdm.advanced.R;

public class BatteryOptimizationActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_battery_optimization );

        ((TextView) findViewById( R.id.txtViewAppVersion )).setText( BuildConfig.VERSION_NAME );

        Button btnNext = findViewById( R.id.btnNext );
        btnNext.setOnClickListener( view -> {
            Intent intent = new Intent();
            intent.setAction( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request action needs a package: URI naming the app the exemption is for.
            intent.setData( Uri.parse( "package:" + BuildConfig.APPLICATION_ID ) );
            startActivity( intent );
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService( Context.POWER_SERVICE );
        // This also runs on the first display, so the screen closes at once if the app is already
        // exempt.
        if( powerManager.isIgnoringBatteryOptimizations( BuildConfig.APPLICATION_ID ) ) {
            finish();
        }
    }
}
