package com.sylenia.tripod.live;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sylenia.tripod.live";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIVE_BACKEND_URL = System.getProperty("tripod.liveBackendUrl", "https://backend.example/live-backend/");
  public static final String SERVER_URL = System.getProperty("tripod.serverUrl", "wss://backend.example/live-backend/vantage");
  public static final String CONSOLE_BACKEND_URL = System.getProperty("tripod.consoleBackendUrl", "https://backend.example/console-backend/rest/");
}
