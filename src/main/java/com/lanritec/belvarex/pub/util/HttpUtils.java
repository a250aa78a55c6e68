/*
 * Gets single header values out of a request's header map, taking both list-valued and plain
 * entries, and feeds selected headers into the thread's LogContext; addHeadersToLogContext relies
 * on getHeaderValue for the lookup and the joining.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the HTTP headers of a service request, as the request map holds them: header names in
 * lower case, each mapped to the list of its values (or to a single String).
 */
public class HttpUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: HttpUtils.java $");

  private static final LogHelper oLog = new LogHelper(HttpUtils.class);

  private HttpUtils()
  {
  }

  /**
   * The value of an HTTP header, or null if the map has no such header. A header sent more than
   * once has its values joined with ", " when aJoinMultipleValues is set; otherwise it gives
   * null, with a warning.
   */
  public static String getHeaderValue(Map aHeaderMap, String aKey, boolean aJoinMultipleValues)
  {
    if (aHeaderMap == null) {
      oLog.warn("HTTP header map is null");
      return null;
    }
    // The key is tried as given and then lower-cased, so "Content-Type" still finds an entry
    // stored as "content-type".
    Object value = aHeaderMap.get(aKey);
    if (value == null && aKey != null) {
      value = aHeaderMap.get(aKey.toLowerCase());
    }
    if (value == null) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(StringUtils.concat(0, "HTTP header value '", aKey, "' not found"));
      }
      return null;
    }
    if (!(value instanceof List)) {
      return value.toString();
    }
    List values = (List) value;
    if (values.size() == 1) {
      return (String) values.get(0);
    }
    // An empty list gives null, the same as a missing header.
    if (values.isEmpty()) {
      return null;
    }
    if (!aJoinMultipleValues) {
      oLog.warn(StringUtils.concat(0, "HTTP header '", aKey, "' is a multi-part value"));
      return null;
    }
    // For ["gzip", "br"] the join gives "gzip, br"; elements go through StringBuilder.append, so a
    // null element appears as "null".
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        joined.append(", ");
      }
      joined.append(values.get(i));
    }
    return joined.toString();
  }

  /**
   * Puts each header whose name matches aNameRegex (case ignored) into the thread's log context,
   * under its name, so that log lines of the request carry it; values of a repeated header are
   * joined with ", ". The caller clears the log context when the request ends.
   */
  public static void addHeadersToLogContext(Map<String, Object> aHeaderMap, String aNameRegex)
  {
    if (aHeaderMap == null || aNameRegex == null) {
      return;
    }
    // The regex must match the whole name (matches, not find), so "x-request-.*" picks
    // "x-request-id" but not "my-x-request-id".
    Pattern pattern = Pattern.compile(aNameRegex, Pattern.CASE_INSENSITIVE);
    for (Iterator<Map.Entry<String, Object>> it = aHeaderMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Object> header = it.next();
      if (header.getKey() != null && pattern.matcher(header.getKey()).matches()) {
        // Looked up by the map's own key, so the exact lookup hits; joining is on, so a repeated
        // header goes in as one value, and a header with no usable value is skipped.
        String value = getHeaderValue(aHeaderMap, header.getKey(), true);
        if (value != null) {
          LogContext.put(header.getKey(), value);
        }
      }
    }
  }
}
