// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  double getDouble(String name);
}
