package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.util.Date;

/**
 * This is an entity to embody the installation status of a hot fix with regards to a single jar file.
 * 
 * It provides details on if it was installed and if not the cause of the error
 * 
 */
public class CodeInstallInfoImpl extends EntryInstallInfoAbstract implements CodeInstallInfo {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 660108168640727426L;

  /**
   * Install status of one hotfix entry for one class or jar, with the location data used to find
   * it in a code inventory.
   */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: CodeInstallInfoImpl.java 131147 2015-04-08 19:54:54Z jdoe $");

  private final String jar;
  private final String className;
  private final String packageName;
  private final String module;
  private final Date lastModified;
  private final String hash;

  /**
   * className must be non-null or the contains check throws NullPointerException. For example
   * "Outer$Inner" is marked not valid for the scanner.
   */
  public CodeInstallInfoImpl(String id, HotfixInstallStatus.HotFixEntryInstallStatus status, String jar, String className, String packageName, String module,
      Date lastModified, String hash, Date updateDateTime, Date saveDateTime) {
    // If class name is nested (contain $ sign)
    // then don't bother going through scanner (since can't be compared anyway)
    super(id, status, !className.contains("$"), updateDateTime, saveDateTime);
    this.jar = jar;
    this.className = className;
    this.packageName = packageName;
    this.module = module;
    this.lastModified = lastModified;
    this.hash = hash;
  }

  @Override
  public String getJar() {
    return jar;
  }

  @Override
  public String getClassName() {
    return this.className;
  }

  @Override
  public String getPackageName() {
    return this.packageName;
  }

  @Override
  public boolean isJar() {
    // The check ignores case, so "lib.Jar" counts as a jar, the same rule CodeInventoryImplList
    // uses for keys.
    return this.className.toUpperCase().endsWith(".JAR");
  }

  @Override
  public String getModule() {
    return module;
  }

  @Override
  public Date getLastModified() {
    return lastModified;
  }

  @Override
  public String getHash() {
    return hash;
  }

}
