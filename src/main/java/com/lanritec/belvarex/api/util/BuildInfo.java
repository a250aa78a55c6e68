/*
 * Forwards each static build-information query through AppServerBridgeToPega, which loads or
 * reuses the platform delegate and calls the method named in gDescriptor. Results come back as
 * strings. The result is null when no delegate can be obtained, and any failure arrives as a
 * RuntimeException.
 */
package com.lanritec.belvarex.api.util;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

public class BuildInfo
{
  private static final String VERSION = "$Id: BuildInfo.java 0 2024-03-15 20:51:46Z - $";

  /**
   * Shared by every call, since none of the forwarded methods takes arguments.
   */
  private static final Object[] gEmptyArgs = {};

  /**
   * Row 0 names the target class. Method index i selects row i+1, so index 0 calls getBuildName
   * and index 7 calls getDisplayVersion. Inserting a row shifts every later index.
   */
  private static final Object[][] gDescriptor = {
    {"com.lanritec.belvarex.pub.util.BuildInfo", BuildInfo.class},
    {"getBuildName", new Class[0]},
    {"getBuildDate", new Class[0]},
    {"getMajorVersion", new Class[0]},
    {"getMinorVersion", new Class[0]},
    {"getLabel", new Class[0]},
    {"getBuildProperties", new Class[0]},
    {"getMaintenanceVersion", new Class[0]},
    {"getDisplayVersion", new Class[0]}
  };

  public static String getBuildName()
  {
    // The null source instance marks a static call.
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 0, null, gEmptyArgs);
  }

  public static String getBuildDate()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 1, null, gEmptyArgs);
  }

  public static String getMajorVersion()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 2, null, gEmptyArgs);
  }

  public static String getMinorVersion()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 3, null, gEmptyArgs);
  }

  public static String getLabel()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 4, null, gEmptyArgs);
  }

  public static String getBuildProperties()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 5, null, gEmptyArgs);
  }

  public static String getMaintenanceVersion()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 6, null, gEmptyArgs);
  }

  public static String getDisplayVersion()
  {
    return (java.lang.String) AppServerBridgeToPega.invokeMethod(gDescriptor, 7, null, gEmptyArgs);
  }

}
