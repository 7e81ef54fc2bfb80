package com.velvira.mindos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String ANDROID_APP_ICON = "ic_launcher";
  public static final String ANDROID_APP_ICON_ROUND = "ic_launcher_round";
  public static final String ANDROID_BUNDLE_ID = "com.velvira.mebot";
  public static final String ANDROID_IOS_LOGIN_CLIENTID = "com.velvira.mindos.login";
  public static final String ANDROID_IOS_LOGIN_REDIRECTURI = "https://auth.example/__/auth/handler";
  public static final String API_ENV = "PROD";
  public static final String API_ORIGIN = "https://api.example";
  public static final String APPLICATION_ID = "com.velvira.mebot";
  public static final String APP_DISPLAY_NAME = "Me.bot";
  public static final String APP_MODE = "production";
  public static final String APP_NAME_ANDROID = "Mebot";
  public static final String APP_SCHEME = "mebot";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "1.3.15.2504242109";
  public static final String BUNDLE_ID = "com.velvira.mindos";
  public static final String COMMIT_COUNT = "3536";
  public static final String FIREBASE_GOOGLE_SERVICE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final String H5_HOME_DOMAIN = "mobile.example";
  public static final String IOS_ACTION_BUNDLE_ID = "com.velvira.mindos.action";
  public static final String IOS_ACTION_NAME = "Save to Mebot";
  public static final String IOS_APP_GROUP_ID = "group.com.velvira.mindos";
  public static final String IOS_APP_ICON = "AppIcon";
  public static final String IOS_GOOGLE_SERVICE_URL_SCHEMA = "com.googleusercontent.apps.YOUR_IOS_GOOGLE_CLIENT_ID";
  public static final String IOS_LIVE_ACTIVITIES_BUNDLE_ID = "com.velvira.mindos.liveactivities";
  public static final String IOS_SHARE_BUNDLE_ID = "com.velvira.mindos.share";
  public static final String IOS_WIDGET_BUNDLE_ID = "com.velvira.mindos.widget";
  public static final String PACKAGE_VERSION = "1.3.15";
  public static final String PC_H5_ORIGIN = "https://web.example";
  public static final String PRODUCT_NAME = "MindOS";
  public static final String VERSION_NAME = "1.3.15";
  public static final int VERSION_CODE = 3536;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
