/*
 * Holds the name and version of an application listed in a System-Runtime-Context's pyApps, and
 * reads from and writes to an Embed-AppInfo page. Equality and hashing compare the upper-cased
 * name and version, so "MyApp"/"01.01" equals "MYAPP"/"01.01". Hash-based collections and list
 * lookups therefore treat such entries as one.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Objects;
import java.util.Optional;

public class SystemRuntimeContextApplication
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   private String appName;

   private String appVersion;

   private ClipboardPage source;

   SystemRuntimeContextApplication(ClipboardPage src)
   {
      this(
         src.getString("pyAppName"),
         src.getString("pyAppVersion"));
      // The setters run before the source is stored, so a page lacking pyAppName or pyAppVersion
      // fails with a NullPointerException and nothing is kept.
      this.source = src;
   }

   SystemRuntimeContextApplication(String appName, String appVersion)
   {
      this.setAppName(appName);
      this.setAppVersion(appVersion);
   }

   public String getAppName()
   {
      return appName;
   }

   public void setAppName(String appName)
   {
      // Null is rejected here, so both fields are non-null after construction.
      Objects.requireNonNull(appName);
      this.appName = appName;
   }

   public String getAppVersion()
   {
      return appVersion;
   }

   public void setAppVersion(String appVersion)
   {
      Objects.requireNonNull(appVersion);
      this.appVersion = appVersion;
   }

   public ClipboardPage toClipboardPage(PublicAPI tools)
   {
      ClipboardPage cp = tools.createPage("Embed-AppInfo", "");
      cp.getProperty("pyAppName").setValue(appName);
      cp.getProperty("pyAppVersion").setValue(appVersion);
      // The source page is merged after the two fields are set, the same order
      // SystemRuntimeContext uses.
      Optional.ofNullable(source)
              .ifPresent(s -> cp.putAll(s, (byte) 0));
      return cp;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (o == null || getClass() != o.getClass())
      {
         return false;
      }
      SystemRuntimeContextApplication appEntry = (SystemRuntimeContextApplication) o;
      return Objects.equals(normalize(appName), normalize(appEntry.appName)) &&
         Objects.equals(normalize(appVersion), normalize(appEntry.appVersion));
   }

   @Override
   public int hashCode()
   {
      // Hashes the same normalized values that equals compares, so equal entries always get the
      // same hash.
      return Objects.hash(normalize(appName), normalize(appVersion));
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this)
                        .add("name", appName)
                        .add("version", appVersion)
                        .toString();
   }

   private static String normalize(String value)
   {
      // The no-argument toUpperCase uses the JVM's default locale, so case-insensitive matches
      // depend on that locale.
      return Optional.ofNullable(value)
                     .map(String::toUpperCase)
                     .orElse(null);
   }
}
