package com.zenmero.bluebubble;

public final class Manifest {
  public static final class permission {
    /**
       Permission to use the Location service
     */
    public static final String ACCESS_FINE_LOCATION=android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
       Allows the app to make phone calls
     */
    public static final String CALL_PHONE="android.permission.CALL_PHONE";
    public static final String C2D_MESSAGE = "com.zenmero.bluebubble.gcm.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.zenmero.bluebubble.permission.MAPS_RECEIVE";
  }
}
