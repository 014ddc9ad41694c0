// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
