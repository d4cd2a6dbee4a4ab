// Stand-in for React Native's ReactContext, with no JS engine: a call on a JS module is logged
// under the tag ReactNativeJS (method, then arguments).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {

  public ReactContext(Context base) {
    super(base);
  }

  /**
   * Works with no JS instance loaded; React Native throws then.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          Log.i("ReactNativeJS", method.getName() + " " + TextUtils.join(" ", args));
          return null;
        }));
  }
}
