/*
 * Shows the call screen as a React Native view and forces it over the lock screen. onCreate passes
 * the "userInCall" extra to the JS component as an initial prop, then wakes the screen and
 * disables the keyguard; onDestroy releases both. Each lifecycle step also sets MainActivity's
 * shared background flag, which the messaging service reads.
 */
package com.selrerel.careforyou;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class CallActivity extends ReactActivity
implements DefaultHardwareBackBtnHandler {
  private ReactRootView mReactRootView;
  private WakeLock wakeLock;
  private KeyguardLock lock;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mReactRootView = new ReactRootView(this);
    // The extras are used without a null check, so the activity must be started with a
    // "userInCall" extra, as answerCall does.
    Bundle b = getIntent().getExtras();
    Bundle props = new Bundle();
    props.putString("userInCall", b.getString("userInCall"));
    mReactRootView.startReactApplication(
      getReactInstanceManager(), "newtel.careforyou", props);
    setContentView(mReactRootView);
    MainActivity.setAppInBackground(false);

      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // The wake lock and keyguard lock are held for the activity's whole life and released only
      // in onDestroy, so the screen stays on until the activity is destroyed.
      wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getSimpleName());
      wakeLock.acquire();
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      lock = km.newKeyguardLock(getClass().getSimpleName());
      lock.disableKeyguard();

    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );

  }
  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // With the call screen in front, a new push counts as foreground and goes to JS instead of
    // raising another native call.
    MainActivity.setAppInBackground(false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MainActivity.setAppInBackground(true);
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    MainActivity.setAppInBackground(true);
    wakeLock.release();
    lock.reenableKeyguard();
  }
}
