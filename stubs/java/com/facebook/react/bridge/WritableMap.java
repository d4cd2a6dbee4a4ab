// Stand-in for React Native's WritableMap: the map handed to JS, kept as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native's WritableMap is an interface.
 */
public class WritableMap extends JSONObject {
  public void putString(String key, String value) {
    try {
      put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
