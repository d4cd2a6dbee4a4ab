// Stand-in for React Native's ReactActivity: loads the main component into a ReactRootView.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Back is not overridden, so it finishes at once; React Native first hands it to JS.
 */
public class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler {

  protected String getMainComponentName() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getMainComponentName() != null) {
      ReactRootView rootView = new ReactRootView(this);
      rootView.startReactApplication(getReactInstanceManager(), getMainComponentName(), null);
      setContentView(rootView);
    }
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
