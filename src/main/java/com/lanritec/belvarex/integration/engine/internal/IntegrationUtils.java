/*
 * Stateless static helpers that the connectors and services call for null-safe tests, defaults and
 * small conversions; none depends on another's results except the blank tests, which build on
 * isBlank.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Small value helpers of the connectors and services: blank and null tests, defaults, flags read
 * from option maps, URL encoding, file extensions and service invocation ids.
 */
public final class IntegrationUtils
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  private IntegrationUtils()
  {
  }

  /**
   * True if the string is null, empty or only white space.
   */
  public static boolean isBlank(String aValue)
  {
    // trim removes tabs and line breaks as well as spaces, so "\t\n" counts as blank.
    return aValue == null || aValue.trim().length() == 0;
  }

  /**
   * True if the string holds something other than white space.
   */
  public static boolean hasValue(String aValue)
  {
    return !isBlank(aValue);
  }

  /**
   * The string if it has a value, else null (so that a blank setting reads as none).
   */
  public static String hasValueOrNull(String aValue)
  {
    return hasValue(aValue) ? aValue : null;
  }

  /**
   * The value, or the default where the value is null.
   */
  public static <T> T nullValue(T aValue, T aDefault)
  {
    return aValue != null ? aValue : aDefault;
  }

  public static boolean hasData(Collection<?> aCollection)
  {
    return aCollection != null && !aCollection.isEmpty();
  }

  public static boolean hasData(Map<?, ?> aMap)
  {
    return aMap != null && !aMap.isEmpty();
  }

  /**
   * A Boolean as a boolean, null being false.
   */
  public static boolean safeUnbox(Boolean aValue)
  {
    return aValue != null && aValue.booleanValue();
  }

  /**
   * Equality of two strings where null equals only null.
   */
  public static boolean stringsEqual(String aFirst, String aSecond)
  {
    // stringsEqual(null, "") is false, since an empty string is not null.
    return aFirst == null ? aSecond == null : aFirst.equals(aSecond);
  }

  /**
   * A flag of an option map or parameter: a Boolean, or text that reads "true" in any case.
   */
  public static boolean parseBoolean(Object aValue)
  {
    if (aValue instanceof Boolean)
      return ((Boolean) aValue).booleanValue();
    // Only "true" in any case passes after trimming, so " TRUE " is true while "yes" or "1" is
    // false.
    return aValue != null && Boolean.parseBoolean(aValue.toString().trim());
  }

  /**
   * The option of the given key as text, or null where it is not set.
   */
  public static String getString(Map<String, ?> aOptions, String aKey)
  {
    Object value = aOptions.get(aKey);
    return value != null ? value.toString() : null;
  }

  /**
   * The value encoded for a URL query or form body in UTF-8.
   */
  public static String urlEncode(String aValue)
  {
    try
    {
      // Form encoding turns spaces into "+", so "a b&c" becomes "a+b%26c".
      return URLEncoder.encode(aValue, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the Java platform, so this is not expected to happen;
      // wrapping it spares callers a checked exception.
      throw new IllegalStateException(e);
    }
  }

  /**
   * The extension of a file name or path (the text after the last dot of its last segment), or
   * an empty string where it has none.
   */
  public static String getFileExtension(String aFilePath)
  {
    if (aFilePath == null)
      return "";
    // Cutting at the last slash or backslash first keeps dots in directory names out:
    // "dir.v2/readme" gives "", and "C:\in\report.tar.gz" gives "gz".
    String name = aFilePath.substring(Math.max(aFilePath.lastIndexOf('/'), aFilePath.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    // "file." gives an empty extension, and ".bashrc" gives "bashrc".
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * A new id for a service invocation, unique across the nodes.
   */
  public static String getServiceInvocationId()
  {
    // A random UUID needs no coordination between nodes; uniqueness rests on its 122 random bits.
    return UUID.randomUUID().toString();
  }
}
