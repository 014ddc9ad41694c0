// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host (React Native's activity delegate, here the example or a test) calls the onHost and
 * activity methods, which reach the registered listeners. Events go to the JS side set with
 * setJSEventEmitter; until then no React instance is active.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;
  private RCTDeviceEventEmitter jsEventEmitter;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return jsEventEmitter != null;
  }

  public void setJSEventEmitter(RCTDeviceEventEmitter emitter) {
    jsEventEmitter = emitter;
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(jsEventEmitter);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = activity;
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }
}
