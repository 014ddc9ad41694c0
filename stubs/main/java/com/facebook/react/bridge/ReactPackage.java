// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<?> createViewManagers(ReactApplicationContext reactContext);
}
