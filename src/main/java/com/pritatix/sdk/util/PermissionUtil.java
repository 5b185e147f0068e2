/*
 * Requests a group of runtime permissions and calls PermissionGrant once they are all held. Below
 * API 23, or when every permission is already granted, the callback runs at once. Otherwise a
 * one-shot lifecycle listener is registered on the Application before the system request starts.
 * The next onActivityResumed of the same activity comes after the permission dialog closes, and
 * that is when the grants are checked again. The listener removes itself on that resume, or when
 * the activity is destroyed first.
 */
package com.pritatix.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 运行时权限申请
 * 已授权或系统低于 6.0 时立即回调；否则申请权限，系统授权框关闭、activity 重新 resume 时检查结果，授权则回调
 */
public class PermissionUtil {

    /**
     * Receives the caller's requestCode back, so one implementation can tell several requests
     * apart.
     */
    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * @param type 权限组：1 读写图片（分享图片用）
     */
    public static void requestPermission(final Activity activity, final int requestCode, String rationale,
                                         final PermissionGrant permissionGrant, int type) {
        // An unknown type yields an empty array. isGranted returns true for an empty array, so the
        // callback fires at once.
        final String[] permissions = getPermissions(type);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isGranted(activity, permissions)) {
            permissionGrant.onPermissionGranted(requestCode);
            return;
        }

        for (String permission : permissions) {
            // The rationale toast is shown at most once per call, for the first permission the
            // system says needs explaining. A blank rationale skips it.
            if (!PreCheck.isAnyBlank(rationale) && activity.shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }

        final Application application = activity.getApplication();
        // Registered before requestPermissions so that the resume following the system dialog is
        // not missed.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Resumes of other activities are ignored, and the listener stays registered until
                // this activity resumes or is destroyed.
                if (resumed != activity) {
                    return;
                }
                // Unregistering first keeps the check one-shot, so later resumes of the same
                // activity do not fire the callback again.
                application.unregisterActivityLifecycleCallbacks(this);
                if (isGranted(activity, permissions)) {
                    permissionGrant.onPermissionGranted(requestCode);
                } else {
                    // On denial nothing is called back; the caller only sees that the callback
                    // never comes.
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "permission denied, requestCode: " + requestCode);
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    private static String[] getPermissions(int type) {
        // Type 1 maps to one permission chosen by API level: READ_MEDIA_IMAGES from 33,
        // READ_EXTERNAL_STORAGE from 29, and WRITE_EXTERNAL_STORAGE below that.
        if (type == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[0];
    }

    private static boolean isGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; true requires every one to be granted.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
