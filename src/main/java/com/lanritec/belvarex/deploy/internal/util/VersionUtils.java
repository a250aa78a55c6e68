package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Utility class to encapsulate useful version canonical information
 */
public class VersionUtils
{
  private static final String VERSION = ModuleVersion
      .register("$Id: VersionUtils.java 203349 2016-07-13 15:21:39Z JaneRoe $");

  /**
   * The format is exactly three two-digit groups, so fixed-width comparison stands in for numeric
   * order.
   */
  private static final String rsvString = "^(\\d\\d)-(\\d\\d)-(\\d\\d)$";
  private static final Pattern rsvPattern = Pattern.compile(rsvString);


  /**
   * These constants are plain strings in the same format, so they can be compared with the methods
   * below.
   */
  public static final String V_51SP2 = "05-01-29";
  public static final String V_54SP3 = "05-04-39";
  public static final String V_55SP1 = "05-05-19";
  public static final String V_61SP1 = "06-01-19";
  public static final String V_61SP2 = "06-01-29";
  public static final String V_62SP2 = "06-02-29";
  public static final String V_710 = "07-10-01";
  public static final String V_717 = "07-10-15";
  public static final String V_72 = "07-10-23";
  public static final String V_721 = "07-10-25";
  public static final String V_722 = "07-10-27";
  public static final String V_73 = "07-10-31";


  private VersionUtils()
  {
  }


  /**
   * @param a a version string, precondition: is properly formatted
   *
   * @param b a version string, precondition: is properly formatted
   *
   * @return the boolean a is lexicographically less than b
   */
  public static boolean versionIsLessThan(String a, String b)
  {
    // String order equals version order only because each field is zero-padded to two digits. For
    // example, "05-04-39" < "06-01-19".
    return lexicographicCompare(a, b) < 0;
  }


  public static boolean versionIsLessThanOrEqual(String a, String b)
  {
    return lexicographicCompare(a, b) <= 0;
  }


  /**
   * Returns the version number with the patch number decreased by one.
   *
   * @param version a version string precondition: is properly formatted
   *
   * @return the version with the patch decremented
   */
  public static String getVersionNumberOneLessThan(String version)
  {
    validateVersionFormat(version);
    int i = getPatchVersion(version);
    if (i == 1)
    {
      // Patch 01 is rejected, but patch 00 passes the pattern and would give -1. Only numbering
      // that starts at 01 is guarded.
      throw new IllegalArgumentException("Cannot subtract from patch version 01");
    }
    else
    {
      i--;
    }
    return replacePatchWithVersion(version, i);
  }


  private static int getPatchVersion(String version)
  {
    Matcher matcher = getVersionMatcher(version);
    // The return value is ignored because callers have already validated the format; without
    // matches() the group calls throw IllegalStateException.
    matcher.matches(); // force setting of groups
    return Integer.parseInt(matcher.group(3));
  }


  private static void validateVersionFormat(String version)
  {
    if (!isVersionValid(version))
    {
      throw new IllegalArgumentException("Invalid ruleset version " + version);
    }
  }


  public static boolean isVersionValid(String version)
  {
    boolean isValid = version != null && getVersionMatcher(version).matches();
    return isValid;
  }


  @Nonnull
  private static Matcher getVersionMatcher(String version)
  {
    return rsvPattern.matcher(version);
  }


  /**
   * Replace the two digit patch number with the passed result. Ideally there would be some validation in the call, but
   * generally, this should only be called in the context of 'private'
   *
   * @param version
   *
   * @param patch
   *
   */
  public static String replacePatchWithVersion(String version, int patch)
  {
    // This keeps "MM-mm-" (the first 6 characters) and appends a two-digit patch. For example,
    // "07-10-23" with 22 gives "07-10-22". A patch of 100 or more produces three digits, which
    // breaks the format.
    return version.substring(0, 6) + pad(patch);
  }


  /**
   * @param version
   *          precondition: in standard form
   *
   * @return major version
   */
  public static int getMajorVersion(String version)
  {
    validateVersionFormat(version);
    String majorVersionString = version.split("-")[0]; // split on /-/
    return Integer.parseInt(majorVersionString);
  }


  private static int lexicographicCompare(String a, String b)
  {
    Matcher matcherA = getVersionMatcher(a);
    Matcher matcherB = getVersionMatcher(b);
    if (!matcherA.matches())
    {
      throw new IllegalArgumentException("Invalid ruleset version " + a);
    }
    if (!matcherB.matches())
    {
      throw new IllegalArgumentException("Invalid ruleset version " + b);
    }
    return a.compareTo(b);
  }


  private static String pad(int i)
  {
    // A negative number gets no padding; for example, -1 gives "-1".
    return (i < 10 ? "0" : "") + i;
  }
}
