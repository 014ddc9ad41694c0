package com.calvitro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.guaranteedcontacts";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "2.0.30";
  public static final String GOOGLE_WEB_CLIENT_ID = "your-web-client-id.apps.googleusercontent.com";
  public static final String GOOGLE_IOS_CLIENT_ID = "your-ios-client-id.apps.googleusercontent.com";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;

  public static final String TICKET_APP_TOKEN = "YOUR_TICKET_APP_TOKEN";

  public static final boolean IS_HERMES_ENABLED = true;
}
