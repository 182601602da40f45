/*
 * Static helpers for a device-management app: reading the token the MDM pushes as managed
 * configuration, creating the foreground-service notification channel, asking for storage
 * permissions, and checking whether the device is fully managed.
 */
package com.gallator.mdm.advanced.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.gallator.mdm.advanced.R;

import java.util.List;

public class HelperFunctions {

    /** Key of the token in the managed configuration that the MDM pushes (res/xml/app_restrictions.xml). */
    public static final String POLICY_ENTITY_TOKEN = "policyEntityToken";
    /**
     * Echoed back to the activity's onRequestPermissionsResult so the result can be matched to
     * this request.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * @return the token that the MDM set in the managed configuration, or null when absent
     */
    public static String getPolicyEntityToken( Context context ) {
        // getSystemService can return null; the token is then reported as absent.
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService( Context.RESTRICTIONS_SERVICE );
        if( restrictionsManager == null ) return null;
        // The restrictions Bundle reflects what the MDM has currently set for this app.
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        return restrictions != null ? restrictions.getString( POLICY_ENTITY_TOKEN ) : null;
    }

    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK version before
     * calling this.
     */
    @RequiresApi( Build.VERSION_CODES.O )
    public static void createChannels( Context context ) {
        // Creating a channel whose id already exists keeps the existing channel and only updates
        // its name and description.
        NotificationChannel channel = new NotificationChannel( context.getString( R.string.FGND_SERVICES_ID ),
                context.getString( R.string.notif_cat_foreground_services ), NotificationManager.IMPORTANCE_LOW );
        channel.setDescription( context.getString( R.string.notif_cat_foreground_services_desc ) );
        context.getSystemService( NotificationManager.class ).createNotificationChannel( channel );
    }

    public static void StorageRuntimePermission( Activity activity ) {
        // The request is asynchronous; the answer reaches the activity's
        // onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions( activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST );
    }

    /**
     * @return true when an active device admin of this device is its owner
     */
    public static boolean isRunningOnFullyManaged( Context context ) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
        // getActiveAdmins returns null when no admin is active, which counts as not fully managed.
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if( admins == null ) return false;
        for( ComponentName admin : admins ) {
            // Returns true as soon as any active admin's package is the device owner.
            if( devicePolicyManager.isDeviceOwnerApp( admin.getPackageName() ) ) return true;
        }
        return false;
    }
}
