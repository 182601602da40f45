/*
 * Home screen that shows the device's protection status, starts a malware scan and sends the user
 * through the setup screens until every requirement is met. Each onResume registers a broadcast
 * receiver, reloads the activation flag from preferences, draws the shield and status text, then
 * calls HasAllPermissions. That method opens the first unmet setup screen. Each setup screen
 * finishes itself once its requirement is satisfied, which brings this activity back to onResume,
 * so the checks advance one step per resume. The receiver listens for UPDATE_ICON_ACTION, treats
 * it as the end of a scan and redraws the status, and onPause unregisters it.
 */
package com.gallator.mdm.advanced.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.gallator.mdm.advanced.Activities.Setup.BatteryOptimizationActivity;
import com.gallator.mdm.advanced.Activities.Setup.PrivacyPolicyActivity;
import com.gallator.mdm.advanced.Activities.Setup.StoragePermissionActivity;
import com.gallator.mdm.advanced.Activities.Setup.WebSecurityServiceActivity;
import com.gallator.mdm.advanced.BuildConfig;
import com.gallator.mdm.advanced.MDMApplication;
import com.gallator.mdm.advanced.MalwareScan.MalwareScanner;
import com.gallator.mdm.advanced.R;
import com.gallator.mdm.advanced.Utils.HelperFunctions;
import com.gallator.mdm.advanced.Utils.SharedPreferencesHelper;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MainActivity";
    private Button buttonScan;
    private Button buttonAbout;
    private BroadcastReceiver mBroadcastReceiver;
    private TextView textViewStatus;
    private CircularProgressIndicator progressBarScanning;
    /**
     * Reloaded from preferences on every onResume, and read by the receiver so that it ignores
     * broadcasts while the add-on is not activated.
     */
    public static boolean isAuthenticated = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        // Create channel to show notifications
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Notification channels exist only from Android 8 (API 26), and notifications posted
            // there need a channel.
            HelperFunctions.createChannels( this );
        }

        // Screen objects
        progressBarScanning = findViewById( R.id.progressBarScanning );
        textViewStatus = findViewById( R.id.textViewStatus );

        buttonScan = findViewById( R.id.buttonScan );
        // Hands the scan to the application and switches the screen to its scanning state at once.
        // The UPDATE_ICON broadcast, or a later onResume that finds no scan running, brings the
        // buttons back.
        buttonScan.setOnClickListener( view -> {
            MDMApplication.RunScan();

            buttonScan.setVisibility( View.GONE );
            buttonAbout.setVisibility( View.GONE );
            textViewStatus.setText( R.string.verificando );
            progressBarScanning.setVisibility( View.VISIBLE );
        } );

        buttonAbout = findViewById( R.id.buttonAbout );
        // The OK button has a null listener, so it only closes the dialog.
        buttonAbout.setOnClickListener( view -> new AlertDialog.Builder( MainActivity.this )
                .setTitle( getString( R.string.about ) )
                .setMessage( getString( R.string.about_disclaimer ) )
                .setPositiveButton( android.R.string.ok, null )
                .show()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cria o receiver
        Log.i( LOG_TAG, "Registrando receivers" );
        // Called on every resume and paired with the unregister in onPause, so the receiver is
        // active only while this screen is in the foreground. A new receiver object replaces the
        // field each time.
        listenMDMServiceIntents();
        isAuthenticated = SharedPreferencesHelper.getInstance( this ).isAuthenticated();

        // The scan button stays visible but can't be pressed until the add-on is activated.
        buttonScan.setEnabled( isAuthenticated );

        ImageView imageViewShield = findViewById( R.id.shieldImage );
        // There are three states: not activated shows a gray shield; activated with a clean result
        // shows green; activated with problems shows a red exclamation.
        if( isAuthenticated ) {
            if( SharedPreferencesHelper.getInstance( this ).isDeviceClean() ) {
                textViewStatus.setText( R.string.device_clean );
                textViewStatus.setTextColor( getColor( R.color.Black ) );
                imageViewShield.setImageDrawable( AppCompatResources.getDrawable( this, R.drawable.shield_icon_green ) );
            } else {
                textViewStatus.setText( R.string.problems_found );
                textViewStatus.setTextColor( getColor( R.color.Red ) );
                imageViewShield.setImageDrawable( AppCompatResources.getDrawable( this, R.drawable.shield_icon_red_exclamation ) );
            }
        } else {
            textViewStatus.setText( R.string.addon_not_activated );
            textViewStatus.setTextColor( getColor( R.color.Red ) );
            imageViewShield.setImageDrawable( AppCompatResources.getDrawable( this, R.drawable.shield_icon_gray ) );
        }

        // Verifica as permissões necessárias
        if( !HasAllPermissions() ) {
            return;
        }

        // A scan keeps running while this screen is away, so the progress view is restored on
        // return and the buttons stay hidden.
        if( MalwareScanner.IsScanning() ) {
            buttonScan.setVisibility( View.GONE );
            buttonAbout.setVisibility( View.GONE );
            textViewStatus.setText( R.string.verificando );
            progressBarScanning.setVisibility( View.VISIBLE );
        } else {
            buttonScan.setVisibility( View.VISIBLE );
            buttonAbout.setVisibility( View.VISIBLE );
            progressBarScanning.setVisibility( View.GONE );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered; the catch only logs that
        // case.
        try {
            Log.i( LOG_TAG, "Removendo receivers" );
            if( mBroadcastReceiver != null ) {
                unregisterReceiver( mBroadcastReceiver );
            }
        }
        catch( Exception e ) {
            Log.e( LOG_TAG, "Erro no onPause", e );
        }
    }

    private void listenMDMServiceIntents() {
        // Cria o intent filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.gallator.mdm.advanced.UPDATE_ICON_ACTION" );

        // Cria o broadcast receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                if( intent == null ) return;

                try {
                    String action = intent.getAction();
                    Log.i( LOG_TAG, "Recebido intent com a ação: " + action );

                    if( "com.gallator.mdm.advanced.UPDATE_ICON_ACTION".equals( action ) ) {
                        // Broadcasts are ignored until the add-on is activated.
                        if( !isAuthenticated ) return;

                        // The broadcast is taken as the end of a scan, so the buttons come back
                        // and the progress indicator is hidden.
                        buttonScan.setVisibility( View.VISIBLE );
                        buttonAbout.setVisibility( View.VISIBLE );
                        progressBarScanning.setVisibility( View.GONE );

                        ImageView imageViewShield = findViewById( R.id.shieldImage );
                        if( isAuthenticated ) {
                            // The result is read from preferences, so the clean flag must be
                            // stored before this broadcast is sent for the shield to show it.
                            if( SharedPreferencesHelper.getInstance( MainActivity.this ).isDeviceClean() ) {
                                textViewStatus.setText( R.string.device_clean );
                                textViewStatus.setTextColor( getColor( R.color.Black ) );
                                imageViewShield.setImageDrawable( AppCompatResources.getDrawable( MainActivity.this, R.drawable.shield_icon_green ) );
                            } else {
                                textViewStatus.setText( R.string.problems_found );
                                textViewStatus.setTextColor( getColor( R.color.Red ) );
                                imageViewShield.setImageDrawable( AppCompatResources.getDrawable( MainActivity.this, R.drawable.shield_icon_red_exclamation ) );
                            }
                        } else {
                            textViewStatus.setText( R.string.addon_not_activated );
                            imageViewShield.setImageDrawable( AppCompatResources.getDrawable( MainActivity.this, R.drawable.shield_icon_gray ) );
                        }
                    }
                } catch( Exception e ) {
                    Log.e( LOG_TAG, "Erro no BroadcastReceiver", e );
                }
            }
        };

        // Registra o receiver com o Intent filter para o Android
        registerReceiver( mBroadcastReceiver, intentFilter );
    }

    /**
     * Checks the setup steps in a fixed order: privacy policy, all-files access (Android 11+), the
     * storage runtime prompt (Android 10 and lower), battery exemption, then accessibility unless
     * the user opted out. Each blocking step opens its screen and returns false. The result is
     * true only when every blocking step passes.
     */
    private boolean HasAllPermissions() {
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance( this );

        // Privacy consent comes first, so no permission screen appears until the policy is
        // accepted.
        if( !prefs.getAgreedPrivacyPolicy() ) {
            startActivity( new Intent( this, PrivacyPolicyActivity.class ) );
            return false;
        }

        // Exibe a tela de permissão de acesso a todos os arquivos - Android 11+
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() ) {
            startActivity( new Intent( this, StoragePermissionActivity.class ) );
            return false;
        }

        // No Android 10 e inferior, exibe o prompt do sistema para solicitar a permissão de acessar o armazenamento
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R && checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Unlike the other steps, this one does not return false, so the checks below still
            // run while the system prompt is open.
            HelperFunctions.StorageRuntimePermission( this );
        }

        // Verifica as permissões do sistema
        // Verifica se as otimizações de bateria estão ativadas
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService( Context.POWER_SERVICE );
        if( !powerManager.isIgnoringBatteryOptimizations( BuildConfig.APPLICATION_ID ) ) {
            startActivity( new Intent( this, BatteryOptimizationActivity.class ) );
            return false;
        }

        // O usuário optou por ignorar o serviço de acessibilidade?
        if( !prefs.getIgnoreAccessibilityService() ) {
            // Verifica se o serviço de acessibilidade está ativado
            if( !BdAccessibilityService.isAccessibilitySettingsOn( this ) ) {
                startActivity( new Intent( this, WebSecurityServiceActivity.class ) );
                return false;
            }
        }

        return true;
    }
}
