// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Values kept in order; toString gives the JSON that JS would receive. */
public class WritableNativeArray implements ReadableArray {
  private final List<Object> values = new ArrayList<>();

  public void pushString(String value) {
    values.add(value);
  }

  public void pushMap(ReadableMap value) {
    values.add(value);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder("[");
    for (Object value : values) {
      if (out.length() > 1) out.append(',');
      out.append(json(value));
    }
    return out.append(']').toString();
  }

  static String json(Object value) {
    if (!(value instanceof String)) return String.valueOf(value);
    return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
