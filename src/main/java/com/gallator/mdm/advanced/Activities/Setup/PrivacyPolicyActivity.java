/*
 * Shows the privacy policy text, rendered from HTML, and records the user's acceptance. The
 * continue button opens a confirmation dialog. OK stores the agreement and closes the screen;
 * cancel leaves the screen open, so MainActivity's first check still fails and nothing else moves
 * forward.
 */
package com.gallator.mdm.advanced.Activities.Setup;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.gallator.mdm.advanced.BuildConfig;
import com.gallator.mdm.advanced.R;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_privacy_policy );

        ((TextView) findViewById( R.id.txtViewAppVersion )).setText( BuildConfig.VERSION_NAME );

        ((TextView) findViewById( R.id.textViewTermos )).setText(
                HtmlCompat.fromHtml( getString( R.string.privacy_policy_terms ), HtmlCompat.FROM_HTML_MODE_LEGACY )
        );

        Button buttonProsseguir = findViewById( R.id.btnNext );
        buttonProsseguir.setOnClickListener( view -> new AlertDialog.Builder( PrivacyPolicyActivity.this )
                .setTitle( getString( R.string.confirmacao ) )
                .setMessage( getString( R.string.aceite_politica_privacidade ) )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setPositiveButton( android.R.string.ok, ( di, i ) -> {
                    // The flag is saved before finish so that MainActivity's next onResume sees
                    // the agreement and moves on to the next step.
                    SharedPreferencesHelper.getInstance( this ).setAgreedPrivacyPolicy( true );
                    finish();
                } )
                .setNegativeButton( android.R.string.cancel, null )
                .show()
        );
    }
}
