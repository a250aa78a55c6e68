/*
 * Contract for the data code import needs; implementations supply only the resource filter, while
 * the defaults handle a per-code-set version system setting and third-party jar lookup.
 * getCodeSetDASSName builds the setting key from the fixed parts, doesCodeSetDASSExist reads it
 * under a fixed owner and treats a non-null result as present, and createCodeSetDASS writes a
 * version under it. doesThirdPartyJarExistInCodeSet scans the engine's third-party jar list.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.Serializable;

/**
 * Interface that exposes the data members and methods needed by
 * code import processing.
 *
 */
public interface CodeImportProcessDataModel extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Together with the default part this forms the setting key. For example, code set "X" gives
   * "properties/com.lanritec.belvarex.bootstrap.codeset.version.X/default".
   */
  static final String CODE_SET_DASS_VERSION_PART = "properties/com.lanritec.belvarex.bootstrap.codeset.version.";
  static final String CODE_SET_DASS_DEFAULT_PART = "/default";

  /**
   * Plain concatenation with no checks: a null code set name yields
   * "...codeset.version.null/default".
   */
  static String getCodeSetDASSName(String codeSetName)
  {
    return CODE_SET_DASS_VERSION_PART + codeSetName + CODE_SET_DASS_DEFAULT_PART;
  }

  default boolean doesCodeSetDASSExist(String codeSetName)
  {
    SystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
    String codeSetProper = getCodeSetDASSName(codeSetName);
    return systemSettings.getDynamic("Pega-Engine", codeSetProper) != null;
  }

  default void createCodeSetDASS(String codeSetName, String codeSetVersion) throws DatabaseException
  {
    SystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
    String codeSetProper = getCodeSetDASSName(codeSetName);
    // The write skips the permission check; a false result becomes an unchecked PRRuntimeException
    // naming the key and value, not the declared DatabaseException.
    if(!systemSettings.setDynamicWithoutCheckingPermission("Pega-Engine", codeSetProper, codeSetVersion))
    {
      throw new PRRuntimeException("Failed to create DASS: owner=Pega-Engine, key=" + codeSetProper + ", value=" + codeSetVersion);
    }
  }

  default boolean doesThirdPartyJarExistInCodeSet(String jar, String codeSetName, String codeSetVersion)
  {
    ClipboardPage jarsListPage = PREngineProvider.getDeploy().getRuleMgmtUtils().getThirdPartyJars();
    PXResultsIterator iter = new PXResultsIterator(jarsListPage);
    // Linear scan returning true at the first page whose jar, code set and version all match,
    // ignoring case; an empty list returns false.
    while(iter.hasNext())
    {
      ClipboardPage jarPage = iter.next();
      if(jarPage.getString("pyJar").equalsIgnoreCase(jar) && jarPage.getString("pyCodeset").equalsIgnoreCase(codeSetName) && jarPage.getString("pyCodesetVersion").equalsIgnoreCase(codeSetVersion) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * @return A filter for the resources to import
   */
  ResourceFilter getResourceFilter();
}
