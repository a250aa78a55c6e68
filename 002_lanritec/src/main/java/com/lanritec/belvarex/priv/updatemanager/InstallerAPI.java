package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface InstallerAPI extends Serializable, ProgressEmitter
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: InstallerAPI.java 0 2019-10-10 14:59:52Z - $");

  /**
   * Selects which parts of the hotfixes are installed. STANDARD covers all parts, and the other
   * two values split code and schema from rules and data.
   */
  public enum InstallMode {
    STANDARD,
    CODE_AND_SCHEMA_ONLY,
    RULES_AND_DATA_ONLY
  }
  
  /**
   * Throws DLValidationException when the uploaded DL is not acceptable.
   */
  public void validateDL(PRThread thread) throws DLValidationException;
  
  public List<HotfixStatus> getHotfixList() throws InstallException;
  
  /**
   * Set hotfixes to be installed.
   * 
   * @param hotfixIds - List of hotfix names.
   */
  public void setSelectedHotfixes(List<String> hotfixIds);
  
  public List<HotfixStatus> runScan(PRThread thread) throws InstallException;
  
  public List<HotfixStatus> installSelectedHotfixes(PRThread thread) throws InstallException;

  /**
   * Installs the selected hotfixes for the given platform and release.
   * 
   * @param thread the PRThread handling the request.
   * @param platformName the platform to install for.
   * @param releaseName the release to install for.
   * @return The list of installed hotfixes
   * @throws InstallException
   */
  public List<HotfixStatus> installSelectedHotfixes(PRThread thread, String platformName, String releaseName) throws InstallException;
  
  /**
   * Releases the resources held by the installer.
   */
  public void close();
  
  public void setAutoCommit(boolean commit);
  
  public void setCommitEarlierHotfixes(boolean commitHotfixes);
  
  /**
   * Returns a boolean outcome but also declares InstallException for failures.
   */
  public boolean applyDDL(PRThread thread) throws InstallException;
  
  public boolean hasSchemaChanges(PRThread thread) throws InstallException;
  
  public List<? extends DDLWrapper> getSchemaChanges(PRThread thread) throws InstallException;

  public void populateHotfixDetails(ClipboardPage hotfix, HotfixStatus hotfixStatus, PRThread thread);

  public String getHotfixReadme(String readmeFilename) throws InstallException;
  
  public List<HotfixStatus> getInstallResults();

  /**
   * Checks if there were code changes in the installed hotfixes.
   * 
   * @return true if there are code changes, false otherwise
   */
  public boolean hasCodeChangesInInstalled();

  /**
   * @return A map containing the product name as a key, with values being the library directories
   *         that need to be compiled.
   * @throws InstallException
   */
  public Map<String, List<String>> getRuleUtitliyLibrariesToCompile() throws InstallException;

  public void setInstallMode(InstallMode mode);
}
