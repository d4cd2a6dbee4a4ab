// Stand-in for React Native's ReactApplication: the Application that hands ReactActivity its host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
