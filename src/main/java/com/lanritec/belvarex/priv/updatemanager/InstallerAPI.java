package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * APIs for the PatchLoadWorker.perform(String, PRRequestContext) method.
 * 
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface InstallerAPI extends Serializable, ProgressEmitter
{
  /** Version information.
   */
  public static final String VERSION = ModuleVersion.register("$Id: InstallerAPI.java 178003 2016-02-24 12:14:18Z JaneDoe $");

  /**
   * Validates the hotfix DL to ensure that we can run a hotfix installation.
   * @throws DLValidationException if we have a problem with this DL.
   */
  public void validateDL(PRThread aPRThread) throws DLValidationException;
  
  /**
   * Returns the list of selected hotfixes.
   */
  public List<HotfixStatus> getHotfixList() throws InstallException;

  /**
   * Sets the hotfix list to use. This must be done before trying to perform an installation.
   * 
   * @param hotfixList  A list of the String IDs of the hotfixs we want to select for installation.
   */
  public void setSelectedHotfixes(List<String> hotfixList);

  /**
   * Runs a scan on the system. This must be done before doing an installation.
   */
  public List<HotfixStatus> runScan(PRThread aPRThread) throws InstallException;

  /** 
   * Install the previously selected hotfixes.
   */
  public List<HotfixStatus> installSelectedHotfixes(PRThread aPRThread) throws InstallException;

  /**
   * Install the previously selected hotfixes, packaging the given and specific product and release.
   * @param aPRThread - the PRThread for whom we want to install hotfixes.
   * @param aPackageRuleName - the product name that we're packaging
   * @param aPackageVersionLabel - the product release label that we're packaging
   * @return - the list of installed hotfixes
   * @throws InstallException - if we have any problems with the installation.
   */
  public List<HotfixStatus> installSelectedHotfixes(PRThread aPRThread, String aPackageRuleName, String aPackageVersionLabel) throws InstallException;

  /** Close any internal windows, threads, and so on for this instance.
   */
  public void close();

  /** Do we want to commit after each hotfix is done?
   */
  public void setAutoCommit(boolean aCommitAll);

  /**
   * Do we want to commit earlier hotfixes at the beginning of the run
   * @param commitEarlierHotfixes commit hotfixes that are more general
   */
  public void setCommitEarlierHotfixes(boolean commitEarlierHotfixes);

  /**
   * <p>Commit the DDL changes to the database schema.</p>
   * 
   * @param aPRThread an instance of the PRThread from within which this method is called.
   * @return true if some schema change need to be done (e.g. table created); false if no schema change is needed
   */
  public boolean applyDDL(PRThread aPRThread) throws InstallException;

  /**
   * Return true if the hf files in the installer contain SchemaChanges
   * @param aPRThread an instance of the PRThread from within which this method is called
   * @return true if there exist one or more schema records. false otherwise
   */
  public boolean hasSchemaChanges(PRThread aPRThread)  throws InstallException;

  
  /** Get a list of Wrapper Records for schema changes.
   * Returns a null list if there are no schema changes.
   * 
   * @param aPRThread an instance of the PRThread from within which this method is called
   * @return a list of {@link DDLWrapper}
   * */
  public List<? extends DDLWrapper> getSchemaChanges(PRThread aPRThread)  throws InstallException;

  /** Populate information from HotfixStatus into a Clipboard page structure for rendering.
   */
  public void populateHotfixDetails(ClipboardPage aHotfixPage, HotfixStatus aHotfixToPopulate, PRThread aPRThread);

  /** Write out the readme information for this installer to a local file.
   * @param readmeFile the file to which we want to write the readme.
   * @throws InstallException - on problem with the DL or problem retrieving the readme.
   */
  public String getHotfixReadme(String readmeFile) throws InstallException;
  
  /** Returns the results of a successful install process. 
   */
  public List<HotfixStatus> getInstallResults();

  /** Are there code changes for installed hotfixes
   */
  public boolean hasCodeChangesInInstalled();
  
  /**
   * Getter for the rule utilities whose jars need to be compiled. The map returned 
   * here represents each module (key) and the list of rule utility library names within
   * this module.
   */
  public Map<String, List<String>> getRuleUtilityLibrariesToCompile() throws InstallException;
  
  /**
   * This enum represents the various modes in which we are allowed to
   * install hot fixes.
   */
  public enum InstallMode {STANDARD, CODE_AND_SCHEMA_ONLY, RULES_AND_DATA_ONLY};

  /**
   * Sets the install mode.
   */
  public void setInstallMode(InstallMode aMode);

}
