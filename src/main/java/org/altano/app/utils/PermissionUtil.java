/*
 * Decides how to handle the CALL_PHONE permission and reports exactly one of four outcomes to a
 * listener. Below Android M the permission counts as granted. Otherwise a denied permission is
 * sorted into previously denied (the system wants a rationale), first ask, or disabled. A
 * per-permission flag in PreferencesUtil tells the first ask apart from later ones.
 */
package org.altano.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {

    private static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Returns true only on Android M or newer when the permission is not yet granted; older
     * versions grant at install time.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            return (permissionResult != PackageManager.PERMISSION_GRANTED);
        }

        return false;
    }

    /**
     * The context must be an Activity whenever the permission is missing, because of the cast to
     * read the rationale flag; the first-ask flag is cleared before onPermissionAsk, so a second
     * call without a rationale reports disabled.
     */
    public static void checkPermission(Context context, PermissionAskListener listener) {
        String permission = Manifest.permission.CALL_PHONE;
        if (shouldAskPermission(context, permission)) {
            if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                listener.onPermissionPreviouslyDenied();
            } else {
                if (PreferencesUtil.isFirstTimeAskingPermission(context, permission)) {
                    PreferencesUtil.firstTimeAskingPermission(context, permission);
                    listener.onPermissionAsk();
                } else {
                    listener.onPermissionDisabled();
                }
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    public interface PermissionAskListener {
        void onPermissionAsk();
        void onPermissionPreviouslyDenied();
        void onPermissionGranted();
        void onPermissionDisabled();
    }
}
