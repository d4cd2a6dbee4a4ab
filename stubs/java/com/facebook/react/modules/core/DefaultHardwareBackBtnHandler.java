// Stand-in for React Native's DefaultHardwareBackBtnHandler: the back that JS leaves to the host.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
