/*
 * All-files-access step for Android 11 and higher. The button opens the system settings page for
 * this app through a result launcher. When the user comes back, the screen checks the permission
 * itself. If it was granted, it also asks for the runtime storage permission and closes; otherwise
 * it stays so the user can try again.
 */
package com.gallator.mdm.advanced.Activities.Setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.gallator.mdm.advanced.BuildConfig;
import com.gallator.mdm.advanced.R;
import com.gallator.mdm.advanced.Utils.HelperFunctions;

public class StoragePermissionActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> startActivityForResult;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_storage_permission );

        // The Activity Result API requires the launcher to be registered before the activity is
        // started, which is why this is done in onCreate.
        startActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The returned result code is not used; the current permission state decides
                // whether the step is complete.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() ) {
                    // Solicita também a permissão de armazenamento em tempo de execução
                    HelperFunctions.StorageRuntimePermission(this);
                    finish();
                }
            }
        );

        ((TextView) findViewById( R.id.txtViewAppVersion )).setText( BuildConfig.VERSION_NAME );

        Button btnNext = findViewById( R.id.btnNext );
        btnNext.setOnClickListener( view -> {
            // Below Android 11 the button does nothing; MainActivity opens this screen only on
            // Android 11 and higher.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                requestAccessPermissions();
            }
        } );
    }

    private void requestAccessPermissions() {
        // The package URI opens the all-files-access toggle for this app instead of the full app
        // list.
        Uri uri = Uri.parse( "package:" + BuildConfig.APPLICATION_ID );
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        startActivityForResult.launch( intent );
    }
}
