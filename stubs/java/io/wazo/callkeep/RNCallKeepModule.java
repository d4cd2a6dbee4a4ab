// Stand-in for CallKeep's React Native module: what JS would be told is logged as ReactNativeJS.
package io.wazo.callkeep;

import android.content.pm.PackageManager;
import android.util.Log;

public class RNCallKeepModule {
  /**
   * Ignores requestCode, which CallKeep checks against its own.
   */
  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = true;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    Log.i("ReactNativeJS", "RNCallKeep hasPermissions " + granted);
  }
}
