/*
 * Drives StartActivity's request for the camera, read-storage and write-storage permissions by
 * calling back into its package-private methods. needspermissWithCheck goes straight to
 * needspermiss when all are held. Otherwise it passes a request object to rationalespermiss or
 * asks the system directly. onRequestPermissionsResult maps the system's answer to needspermiss,
 * againpermiss or deniedpermiss.
 */
package com.teltatec.eqb.ui;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StartActivityPermissionsDispatcher {
  /**
   * The request code that onRequestPermissionsResult matches; results with any other code are
   * ignored.
   */
  private static final int REQUEST_NEEDSPERMISS = 0;

  private static final String[] PERMISSION_NEEDSPERMISS = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private StartActivityPermissionsDispatcher() {
  }

  static void needspermissWithCheck(StartActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSPERMISS)) {
      target.needspermiss();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_NEEDSPERMISS)) {
        target.rationalespermiss(new NeedspermissPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_NEEDSPERMISS, REQUEST_NEEDSPERMISS);
      }
    }
  }

  static void onRequestPermissionsResult(StartActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_NEEDSPERMISS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.needspermiss();
        } else {
          // When a denial leaves no rationale to show, the system will not prompt again, so
          // againpermiss points the user to settings. Otherwise deniedpermiss closes the screen.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_NEEDSPERMISS)) {
            target.againpermiss();
          } else {
            target.deniedpermiss();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class NeedspermissPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a destroyed activity alive. proceed and
     * cancel do nothing once it has been collected.
     */
    private final WeakReference<StartActivity> weakTarget;

    private NeedspermissPermissionRequest(StartActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      StartActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_NEEDSPERMISS, REQUEST_NEEDSPERMISS);
    }

    @Override
    public void cancel() {
      StartActivity target = weakTarget.get();
      if (target == null) return;
      target.deniedpermiss();
    }
  }
}
