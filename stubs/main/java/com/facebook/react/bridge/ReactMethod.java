// Stand-in for React Native's bridge (react-android is an AAR whose bridge runs on Android-only
// native libraries and needs androidx artifacts no registry here serves); see README.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {}
