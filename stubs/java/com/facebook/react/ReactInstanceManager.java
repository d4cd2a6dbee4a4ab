// Stand-in for React Native's ReactInstanceManager, with no JS engine: starting it creates the
// context on the main looper after the call returns, as React Native does in the background.
package com.facebook.react;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
  private ReactContext mCurrentReactContext;

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  ReactInstanceManager(Context applicationContext) {
    mApplicationContext = applicationContext;
  }

  public void createReactContextInBackground() {
    new Handler(Looper.getMainLooper()).post(() -> {
      // Each call makes a fresh context; React Native refuses a second initial creation.
      mCurrentReactContext = new ReactApplicationContext(mApplicationContext);
      for (ReactInstanceEventListener listener : mListeners) {
        listener.onReactContextInitialized(mCurrentReactContext);
      }
    });
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.remove(listener);
  }
}
