/*
 * Checks the camera and external-storage write permissions for an activity and asks the user only
 * for those not yet granted. The public check filters the list through permissionNeeded, then
 * sends one request with the caller's request code. The answer arrives later through the
 * activity's permission-result callback, so a false return means "wait for the user", not
 * "denied".
 */
package com.evtetec.sentouin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraPermission {

    /**
     * カメラのパーミッション利用許諾ダイアログ
     */
    public static boolean checkAndRequestPermissions(Activity activity, int requestCode) {
        // Check Camera permissions
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        String[] permissionNeeded = permissionNeeded(activity, permissions);
        // Returns true only when every permission is already granted; otherwise the dialog is
        // shown and false comes back at once.
        if (permissionNeeded.length > 0) {
            ActivityCompat.requestPermissions(activity, permissionNeeded, requestCode);
            return false;
        }
        return true;
    }

    private static String[] permissionNeeded(Activity activity, String[] permissions) {
        List<String> permissionNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
            }
        }
        // An empty array means nothing is missing.
        return permissionNeeded.toArray(new String[0]);
    }


}
