// Stand-in for React Native's DeviceEventManagerModule (react-android is an AAR that cannot load
// on the JVM); see README. The host hands the JS side in with
// ReactApplicationContext.setJSEventEmitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
