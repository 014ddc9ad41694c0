// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values kept in insertion order; toString gives the JSON that JS would receive. */
public class WritableNativeMap implements ReadableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putNull(String key) {
    values.put(key, null);
  }

  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder("{");
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (out.length() > 1) out.append(',');
      out.append(WritableNativeArray.json(entry.getKey())).append(':');
      out.append(WritableNativeArray.json(entry.getValue()));
    }
    return out.append('}').toString();
  }
}
