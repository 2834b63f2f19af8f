package de.velnerex.crm;

public final class BuildConfig {
   public static final String APPLICATION_ID = "de.velnerex.crm.v231.enterprise";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FLAVOR = "customer";
   public static final int VERSION_CODE = 837;
   public static final String VERSION_NAME = "DEMO-APP 23.1.13 (837)";
}
