/*
 * Hosts the main React Native component and keeps two static values that other classes read. The
 * first is the appInBackground flag, which this activity and CallActivity update from their
 * lifecycle callbacks. The second is the ReactContext, captured by a listener added in onCreate
 * and removed in onDestroy. The messaging service uses both to choose between sending an incoming
 * call to JS and raising a native call screen.
 */
package com.selrerel.careforyou;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import io.wazo.callkeep.RNCallKeepModule;

public class MainActivity extends ReactActivity {

  /**
   * Starts true, so a push handled before any activity is created takes the background,
   * native-call path.
   */
  private static boolean appInBackground = true;

  /**
   * Null until the first React context initializes, and never cleared here, so callers must
   * null-check it, as onMessageReceived does.
   */
  private static ReactContext reactContext;
  private ReactInstanceManager.ReactInstanceEventListener listener;
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent() calls see the newest extras, not the ones
    // from the first launch.
    setIntent(intent);
  }

  public static ReactContext getReactNativeContext() {
    return reactContext;
  }

  public static void setAppInBackground(boolean b) {
    appInBackground = b;
  }

  public static boolean isAppInBackground() {
    return appInBackground;
  }

  @Override
  protected void onResume() {
    super.onResume();
    appInBackground = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    appInBackground = true;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    appInBackground = false;
    super.onCreate(savedInstanceState);

    ReactInstanceManager mReactInstanceManager = getReactNativeHost().getReactInstanceManager();
    listener = new ReactInstanceManager.ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext context) {
        // The static field keeps this context after the activity is destroyed.
        MainActivity.reactContext = context;
      }
    };
    mReactInstanceManager.addReactInstanceEventListener(listener);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().removeReactInstanceEventListener(listener);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only results for request code 1337 reach the CallKeep module; an interrupted request returns
    // an empty array and is ignored.
    if (grantResults.length > 0 && requestCode == 1337) {
      RNCallKeepModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "newtel.careforyou";
  }
}
