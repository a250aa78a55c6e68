package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.List;

/**
 * Administrative operations on the hotfix catalog. Most operations report their outcome as a
 * returned message string rather than by throwing.
 */
public interface InfrastructureManagerAPI
{
  /**
   * The VERSION variable is set to an id tag for this file
   */
  public static final String VERSION = ModuleVersion.register("$Id: InfrastructureManagerAPI.java 0 2019-10-10 14:59:52Z - $");

  /**
   * Checks the chain of dependencies of this hotfix is part of the installed catalog.
   * Message returned by this may say the full chain of dependencies being satisfied, or return
   * a message saying which dependency of the dependencies is not part of the catalog being installed.
   * 
   * @param aPackageName Package with hotfix being checked
   * @param aReleaseName Target release to verify this hotfix against
   * @return Message describing result of the validation
   */
  public String checkDependency(final String aPackageName, final String aReleaseName);

  /**
   * Checks the chain of dependencies of this hotfix is part of the installed catalog.
   * Message returned by this may say the full chain of dependencies being satisfied, or return
   * a message saying which dependency of the dependencies is not part of the catalog being installed.
   * 
   * @param aPackageName Package with hotfix being checked
   * @param aReleases List of {@link ProductReleasePair}s indicating releases to verify this hotfix against
   * @return Message describing results of the validation
   */
  public String checkDependency(final String aPackageName, final List<ProductReleasePair> aReleases);

  /**
   * Generate a hotfix file, with the packageName given at the given release.
   * 
   * @param aPackageName Name of folder containing the hotfix contents.
   * @param aDir Name of folder in which to create hotfix file.
   * @param aRelease Release name.
   * @return message describing the outcome of the creation
   */
  public String createPackage(final String aPackageName, final String aDir, final String aRelease);

  /**
   * Generate a hotfix file, with hotfix contents in a given folder and release information.
   * 
   * @param aPackageName Name of folder containing the hotfix contents.
   * @param aDir Name of folder in which to create hotfix file.
   * @param aRelease Release name.
   * @param aHRInfo object containing release details to be saved in the hotfix.
   * @return message describing the outcome of the creation
   */
  public String createPackage(final String aPackageName, final String aDir, final String aRelease,
      final HotfixReleaseInformation aHRInfo);

  /**
   * Generate a hotfix file, with hotfix contents in a given folder and release information.
   * 
   * @param aPackageName Name of folder containing the hotfix contents.
   * @param aDir Name of folder in which to create hotfix file.
   * @param aReleases List of {@link ProductReleasePair}s indicating releases of this hotfix.
   * @param aHRInfo object containing release details to be saved in the hotfix.
   * @return message describing the outcome of the creation
   */
  public String createPackage(final String aPackageName, final String aDir, final List<ProductReleasePair> aReleases,
      final HotfixReleaseInformation aHRInfo);

  /**
   * Define a hotfix's description after creation.
   * 
   * @param aHotfix the hotfix to have its description defined
   * @param aDescription the hotfix description
   * @return message describing whether the update was successful or not.
   */
  public String refreshHFixDescription(final String aHotfix, final String aDescription);

  /**
   * Reload the distribution catalog for the given release.
   * 
   * @param aRelease release version
   * @return resulting catalog
   */
  public String reCatalogByRelease(final String aRelease);

  /**
   * Reload the distribution catalog for the given hotfix and release.
   * 
   * @param aHotfix hotfix identifier
   * @param aRelease release version
   * @return resulting catalog
   */
  public String reCatalog(final String aHotfix, final String aRelease);

  /** Load the distribution catalog with the data for the given package, hotfix and release. */
  public String doCatalog(final String apackageName, final String apastedData, final String aHotfix, final String aRelease)
      throws Exception;

  /**
   * Load the distribution catalog with the data, replacing any release specific entries.
   * 
   * @param aPackageName the name of the package to be loaded
   * @param aPastedData the data to be loaded
   * @param aCatalogName Name of the hotfix included in the catalog
   * @param aRelease Release version
   * @param aBranch The branch of the files being loaded into the catalog
   * @param aRulesToImport List of the rule files to import
   * @param aDeletePreviousCatalog flag to indicate clearing out all previous hotfixes found in the catalog
   * @param aDllsToImport List of the libraries to import
   * @return return the message describing the load (affected hotfixes or error)
   * @throws Exception the exception that describes the reason that the catalog load failed.
   */
  public String doCatalog(final String aPackageName, final String aPastedData, final String aCatalogName, final String aRelease, final String aBranch, final List<String> aRulesToImport, final boolean aDeletePreviousCatalog, final List<String> aDllsToImport)
      throws Exception;

  /**
   * Load the distribution catalog with the data, replacing any release specific entries.
   * 
   * @param aPackageName the name of the package to be loaded
   * @param aPastedData the data to be loaded
   * @param aCatalogName Name of the hotfix included in the catalog
   * @param aRelease Release version
   * @param aBranch The branch of the files being loaded into the catalog
   * @param aRulesToImport List of the rule files to import
   * @param aDeletePreviousCatalog flag to indicate clearing out all previous hotfixes found in the catalog
   * @return return the message describing the load (affected hotfixes or error)
   * @throws Exception the exception that describes the reason that the catalog load failed.
   */
  public String doCatalog(final String aPackageName, final String aPastedData, final String aCatalogName, final String aRelease, final String aBranch, final List<String> aRulesToImport, final boolean aDeletePreviousCatalog)
      throws Exception;

  /** Load the distribution catalog with the data for the given package and hotfix. */
  public String doCatalog(String apackageName, String apastedData, String aHotfix);

  /** Remove a hotfix from the catalog */
  public String removeFromCatalog(String aHotfix);

  /** Set the hotfix to be Critical */
  public void setHFixAsCritical(String aHotfix) throws PRException;

  /** Set the hotfix to be Non-Critical */
  public void setHFixAsNonCritical(String aHotfix) throws PRException;

  /**
   * Set/Unset the FNIBUM flag for a given hotfix.
   * 
   * @param aHotfix Name of the hotfix to change the flag.
   * @throws DatabaseException If there are issues with getting/saving the catalog properties to the database
   */
  public void setIsFNIBUM(String aHotfix, boolean pisFNIBUM, Database aDB) throws DatabaseException;

  /**
   * Set a new dependency list for this hotfix.
   * 
   * @param aHotfix Hotfix name.
   * @param aDependencies list of hotfix-name with dependency relations.
   * @throws DatabaseException If there are issues with getting/saving the catalog properties to the database
   */
  public void setDependencyList(String aHotfix, List<String> aDependencies, Database aDB) throws DatabaseException;

  /**
   * Add a new dependency for this hotfix, on top of any of the other already defined dependencies.
   * 
   * @param aHotfix
   *        Hotfix name.
   * @param aDependency
   *        Hotfix name to be added as a dependency.
   * @throws DatabaseException
   *         If there are issues with getting/saving the catalog properties to the database
   */
  public void addDependency(String aHotfix, String aDependency, Database aDB) throws DatabaseException;

  /**
   * Add a list of dependencies for this hotfix, on top of any of the other already defined dependencies.
   * 
   * @param aHotfix
   *        Hotfix name.
   * @param aDependencies
   *        list of hotfix names which are to be added as dependencies.
   * @throws DatabaseException
   *        If there are issues with getting/saving the catalog properties to the database
   */
  public void addDependency(String aHotfix, List<String> aDependencies, Database aDB) throws DatabaseException;

  /**
   * Removes the dependency between the given hotfix and a given dependency.
   * 
   * @param aHotfix
   *        Hotfix name.
   * @param aDependency
   *        Hotfix name to be removed from the dependency list of the given hotfix.
   * @throws DatabaseException
   *         If there are issues with getting/saving the catalog properties to the database
   */
  public void removeDependency(String aHotfix, String aDependency, Database aDB) throws DatabaseException;

  /**
   * Store the hotfix catalog in the given file.
   * 
   * @param aFile Requested file to be saved.
   * @param aDB Database connection.
   * @throws PRException Exception
   */
  public void save(PRFile aFile, Database aDB) throws PRException, IOException;

  /**
   * Store the version 5 hotfix catalog in the given file.
   * 
   * @param aFile Requested file to be saved.
   * @param aDB Database connection.
   * @throws PRException Exception
   */

  public void saveV5(PRFile aFile, Database aDB) throws PRException, IOException;

  /**
   * Fetch the catalog file for a given product and release.
   * 
   * @param aProduct Product name
   * @param aRelease Release name
   * @return The catalog file for the given product and release
   */
  public PRFile getCatalogFile(String aProduct, String aRelease, Database aDB) throws DatabaseException, InvalidStreamError,
      PRException, IOException, ClassNotFoundException;

  /**
   * Fetch the version 6 file catalog.
   * 
   * @param aDB Database connection.
   * @return The catalog file for the whole Version 6 catalog.
   */
  public PRFile getVersionSixCatalogFile(Database aDB) throws DatabaseException, InvalidStreamError,
      PRException, IOException, ClassNotFoundException;

  /**
   * Fetch the version 5 file catalog.
   * 
   * @param aDB Database connection.
   * @return The catalog file for the whole Version 5 catalog.
   */
  public PRFile getVersionFiveCatalogFile(Database aDB) throws DatabaseException, InvalidStreamError,
      PRException, IOException, ClassNotFoundException;

  /**
   * Converts a release name into the catalog format.
   * 
   * @param aPrpcRelease release name.
   * @return Catalog release name.
   */
  public String convertPRPCReleaseToCatalogFormat(String aPrpcRelease);

  /** Clear the catalog */
  public void clearCatalog() throws IOException;

  /**
   * Validate that the given code instance is not packaged in any hotfix other than the current one
   * for the products in the given releases.
   * 
   * @param aReleases The releases (Product and Release) to check against
   * @param aCurrentHfix The current hotfix
   * @param aModuleOfCodeInstance Module
   * @param aJarOfCodeInstance Jar file name
   * @param aClassOfCodeInstance Class file name
   * @param aDB Database connection.
   * @return True if only the current hotfix contains that code in question in the given products, False otherwise.
   */
  public boolean validateCodeInstanceNotInOtherHotfix(List<ProductReleasePair> aReleases, String aCurrentHfix, String aModuleOfCodeInstance, String aJarOfCodeInstance, String aClassOfCodeInstance, Database aDB)
      throws DatabaseException, InvalidStreamError;
}
