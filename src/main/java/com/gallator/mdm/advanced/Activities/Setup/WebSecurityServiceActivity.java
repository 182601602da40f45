/*
 * Setup step for the web security accessibility service. "Next" opens the system accessibility
 * settings through a result launcher and closes the screen on return only if the service is on.
 * "Not now" stores an opt-out, so MainActivity skips this step from then on. On a fully managed
 * device the opt-out button is hidden, leaving enabling the service as the only way past this
 * screen.
 */
package com.gallator.mdm.advanced.Activities.Setup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.gallator.mdm.advanced.BuildConfig;
import com.gallator.mdm.advanced.R;
import com.gallator.mdm.advanced.Utils.HelperFunctions;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;

public class WebSecurityServiceActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> startActivityForResult;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_web_security_service );

        // No retorno, se o serviço está habilitado, avança.
        startActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The launcher is registered in onCreate because it must exist before the activity
                // starts.
                if( BdAccessibilityService.isAccessibilitySettingsOn( this ) ) {
                    finish();
                }
            }
        );

        ((TextView) findViewById( R.id.txtViewAppVersion )).setText( BuildConfig.VERSION_NAME );

        Button btnNotNow = findViewById( R.id.btnNotNow );
        btnNotNow.setOnClickListener( view -> {
            // The opt-out is saved permanently, so MainActivity won't show this screen again even
            // if the service stays off.
            SharedPreferencesHelper.getInstance( this ).setIgnoreAccessibilityService( true );
            finish();
        } );

        Button buttonPrompt = findViewById( R.id.btnNext );
        buttonPrompt.setOnClickListener( view -> {
            // This opens the general accessibility list, where the user has to find and enable the
            // service.
            Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS );
            startActivityForResult.launch( intent );
        } );

        // Em dispositivo totalmente gerenciado, não permite mostrar o botão de "agora não"
        try {
            if( HelperFunctions.isRunningOnFullyManaged( this ) ) {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                btnNotNow.setVisibility( Button.INVISIBLE );
            }
        } catch( Exception ignored) {}
    }
}
