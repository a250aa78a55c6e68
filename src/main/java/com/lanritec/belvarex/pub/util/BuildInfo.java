/*
 * Exposes build and version identifiers as static strings. Each field starts with a compiled
 * default. When the class loads, the static block reads BuildInfo.properties from this class's
 * package and replaces each default whose key is present and whose value doesn't start with '$'.
 * The getters return the fields as they stand afterwards. Two methods join selected fields into
 * newline-separated key=value text under different key schemes. A read failure other than a
 * missing resource makes class initialization fail.
 */
package com.lanritec.belvarex.pub.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildInfo
{
  /**
   * Defaults that stay in force when the resource is absent or lacks the key.
   */
  private static String BUILD_NAME = "PRPC-0.0.1-SNAPSHOT";
  private static String BUILD_DATE = "2018-07-19 14.59 EDT";
  private static String BUILD_MAJORVERSION = "08";
  private static String BUILD_MINORVERSION = "05";
  private static String BUILD_LABEL = "not_for_customer_distribution";
  /**
   * Same text that isInternal searches for, together with SNAPSHOT.
   */
  public static final String DEV = "DEV";
  public static final String SNAPSHOT = "SNAPSHOT";
  private static String BUILD_MAINTENANCE_VERSION = "5";
  private static String BUILD_DISPLAY_VERSION = "8.5.5";
  private static String CODE_BUILD = "coreCode-0.0.1-SNAPSHOT";
  /**
   * Only field the static block never overrides, so getCodeSetName always returns this default.
   */
  private static String CODESET_NAME = "Pega-EngineCode";
  private static String CODESET_VERSION = "08-05-06";
  /**
   * Overwritten from the same buildDate key as BUILD_DATE, so the two match whenever the resource
   * sets that key.
   */
  private static String CODESET_PATCH = "2018-07-19 14.59 EDT";
  private static String APPLICATION_MAJORVERSION = "8";
  private static String APPLICATION_MINORVERSION = "";
  private static String PRO_COM_PATCH_VERSION = "99";
  private static String SOURCE_REVISION = "056b6e74ae60667f8b780df4600982c9dabb626a";
  private static String SOURCE_URL = "unknown";

  public static String getPegaProcessCommanderRSPatchVersion()
  {
    return PRO_COM_PATCH_VERSION;
  }

  public static String getBuildName()
  {
    return BUILD_NAME;
  }

  public static boolean isInternal()
  {
    // Case-insensitive substring test. The default name contains SNAPSHOT, so this is true unless
    // the resource supplies a name with neither marker; a name such as "release-dev" also counts
    // as internal.
    return (BUILD_NAME.toUpperCase().contains("DEV")) || (BUILD_NAME.toUpperCase().contains("SNAPSHOT"));
  }

  public static String getBuildDate()
  {
    return BUILD_DATE;
  }

  public static String getMajorVersion()
  {
    return BUILD_MAJORVERSION;
  }

  public static String getMinorVersion()
  {
    return BUILD_MINORVERSION;
  }

  public static String getApplicationMajorVersion()
  {
    return APPLICATION_MAJORVERSION;
  }

  public static String getApplicationMinorVersion()
  {
    return APPLICATION_MINORVERSION;
  }

  public static String getMaintenanceVersion()
  {
    return BUILD_MAINTENANCE_VERSION;
  }

  public static String getLabel()
  {
    return BUILD_LABEL;
  }

  public static String getCodeSetName()
  {
    return CODESET_NAME;
  }

  public static String getCodeSetVersion()
  {
    return CODESET_VERSION;
  }

  public static String getCodeSetPatch()
  {
    return CODESET_PATCH;
  }

  public static String getCodeBuild()
  {
    return CODE_BUILD;
  }

  public static String getSourceRevision()
  {
    return SOURCE_REVISION;
  }

  public static String getSourceURL()
  {
    return SOURCE_URL;
  }

  public static String getDisplayVersion() {
    return BUILD_DISPLAY_VERSION;
  }

  // Unexpanded placeholders (starting with '$') fall back to the default
  private static String propertyValue(Properties properties, String name, String defaultValue)
  {
    String value = properties.getProperty(name, defaultValue);
    // Example: a stored value of "$buildName" yields defaultValue, while "1.2" is returned as is.
    // Each caller passes a field that holds a literal default.
    return (value.startsWith("$")) ? defaultValue : value;
  }

  public static String getBuildInfoProperties() {
    // Keys carry a buildInfo. prefix. Source revision and URL are included, but codeset name,
    // patch date and the application and patch versions are not. Lines are joined with '\n' and
    // there is no trailing newline.
    String buildproperties = "buildInfo.buildName=" + getBuildName() + "\nbuildInfo.buildDate=" + getBuildDate()
        + "\nbuildInfo.majorVersion=" + getMajorVersion() + "\nbuildInfo.minorVersion=" + getMinorVersion()
        + "\nbuildInfo.maintenanceVersion=" + getMaintenanceVersion() + "\nbuildInfo.displayVersion="
        + getDisplayVersion() + "\nbuildInfo.label=" + getLabel() + "\nbuildInfo.coreCode.build.name=" + getCodeBuild()
        + "\nbuildInfo.codesetVersion=" + getCodeSetVersion() + "\nbuildInfo.sourceRevision=" + getSourceRevision()
        + "\nbuildInfo.sourceURL=" + getSourceURL();

    return buildproperties;
  }

  public static String getBuildProperties()
  {
    // Flat key names. Includes codeset name and patch date, but not source revision or URL.
    String buildproperties = "buildname=" + getBuildName() + "\nbuilddate=" + getBuildDate() + "\nmajorversion="
        + getMajorVersion() + "\nminorversion=" + getMinorVersion() + "\nmaintenanceversion=" + getMaintenanceVersion()
        + "\ndisplayversion=" + getDisplayVersion() + "\nbuildlabel=" + getLabel() + "\ncodebuild=" + getCodeBuild()
        + "\ncodesetname=" + getCodeSetName() + "\ncodesetversion=" + getCodeSetVersion() + "\ncodesetpatchdate="
        + getCodeSetPatch();
    return buildproperties;
  }

  /**
   * Runs after the field initializers above, because static initialization follows source order,
   * so every propertyValue call sees the compiled default.
   */
  static
  {
    Properties buildInfoProps = new Properties();
    try {
      // A relative name resolves against this class's package. A null result means the resource is
      // absent, and every default is kept.
      InputStream propIn = BuildInfo.class.getResourceAsStream("BuildInfo.properties");
      Throwable primaryError = null;
      try { if (propIn != null) {
          buildInfoProps.load(propIn);

          BUILD_NAME = propertyValue(buildInfoProps, "buildName", BUILD_NAME).toString();
          BUILD_DATE = propertyValue(buildInfoProps, "buildDate", BUILD_DATE).toString();

          BUILD_MAJORVERSION = propertyValue(buildInfoProps, "majorVersion", BUILD_MAJORVERSION).toString();
          BUILD_MINORVERSION = propertyValue(buildInfoProps, "minorVersion", BUILD_MINORVERSION).toString();

          BUILD_LABEL = propertyValue(buildInfoProps, "buildLabel", BUILD_LABEL).toString();
          BUILD_MAINTENANCE_VERSION = propertyValue(buildInfoProps, "maintenanceVersion", BUILD_MAINTENANCE_VERSION)
              .toString();

          BUILD_DISPLAY_VERSION = propertyValue(buildInfoProps, "displayVersion", BUILD_DISPLAY_VERSION).toString();

          CODE_BUILD = propertyValue(buildInfoProps, "codeBuildName", CODE_BUILD).toString();

          CODESET_VERSION = propertyValue(buildInfoProps, "codeset", CODESET_VERSION).toString();
          CODESET_PATCH = propertyValue(buildInfoProps, "buildDate", CODESET_PATCH).toString();

          APPLICATION_MAJORVERSION = propertyValue(buildInfoProps, "applicationMajorVersion", APPLICATION_MAJORVERSION)
              .toString();
          APPLICATION_MINORVERSION = propertyValue(buildInfoProps, "applicationMinorVersion", APPLICATION_MINORVERSION)
              .toString();

          PRO_COM_PATCH_VERSION = propertyValue(buildInfoProps, "pegaProcessCommanderRSPatchVersion",
              PRO_COM_PATCH_VERSION).toString();

          SOURCE_REVISION = propertyValue(buildInfoProps, "sourceRevision", SOURCE_REVISION).toString();

          SOURCE_URL = propertyValue(buildInfoProps, "sourceURL", SOURCE_URL).toString();
        }
      }
      catch (Throwable error)
      {
        // Recorded before the rethrow so that the finally block can attach a close failure to it
        // as suppressed rather than lose this error.
        primaryError = error; throw error;
      } finally {
        // With no earlier error, a failure in close propagates as its own IOException.
        if (propIn != null) if (primaryError != null) try { propIn.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else propIn.close();
      }
    }
    catch (FileNotFoundException fnf) {
      // Both exception kinds become ExceptionInInitializerError, so the class fails to initialize
      // and later uses get NoClassDefFoundError.
      throw new ExceptionInInitializerError(fnf);
    } catch (IOException io) {
      throw new ExceptionInInitializerError(io);
    }
  }
}
