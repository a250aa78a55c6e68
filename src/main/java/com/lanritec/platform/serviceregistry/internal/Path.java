/*
 * Wraps a slash-separated key that must be non-blank, start with '/' and not end with '/', and
 * splits it at its last slash into a parent and a last segment. from is the only way to build one
 * and checks the key up front; both accessors check it again before splitting.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang.StringUtils;

public class Path {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String SEPARATOR = "/";

  private String key;

  private Path(String key) {
    this.key = key;
  }

  public static Path from(String key) {
    validateEntry(key);
    return new Path(key);
  }

  private static void validateEntry(String entry) {
    Preconditions.checkArgument(StringUtils.isNotBlank(entry), "entry should not be blank");
    Preconditions.checkArgument(entry.startsWith(SEPARATOR), "entry [%s] should start with '/'", entry);
    // The root "/" fails this check, so it can never be a Path itself and only appears as a
    // returned parent.
    Preconditions.checkArgument(!entry.endsWith(SEPARATOR), "entry [%s] should not end with '/'", entry);
  }

  public String getParent() {
    validateEntry(key);
    // For "/a/b/c" the last slash is at index 4, giving parent "/a/b" and last part "c".
    int lastSlash = key.lastIndexOf(SEPARATOR);
    // A single-segment key such as "/a" has its only slash at index 0, so its parent is the root
    // "/" and not an empty string.
    if (lastSlash == 0) {
      return "/";
    }
    return key.substring(0, lastSlash);
  }

  public String getLastPart() {
    validateEntry(key);
    int lastSlash = key.lastIndexOf(SEPARATOR);
    return key.substring(lastSlash + 1);
  }

}
