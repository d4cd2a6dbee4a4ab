/*
 * Keeps the application context in a static field from onCreate onward, so static helpers can read
 * resources, and gives React one ReactNativeHost made when the application is constructed.
 */
package com.selrerel.careforyou;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

public class MainApplication extends Application implements ReactApplication {

  private static Context appContext;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this);

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
  }

  public static Context getAppContext() {
    return appContext;
  }

  /**
   * Reads appContext, so it throws NullPointerException if called before onCreate has run.
   */
  public static String getApplicationName() {
    return appContext.getString(R.string.app_name);
  }
}
