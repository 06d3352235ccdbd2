package com.tallatia.mobile.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tallatia.mobile.verifime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "verifimeProd";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "1.6.1-verifime-prod";
  public static final String FLAVOR_brand = "verifime";
  public static final String FLAVOR_endpoint = "prod";
}
