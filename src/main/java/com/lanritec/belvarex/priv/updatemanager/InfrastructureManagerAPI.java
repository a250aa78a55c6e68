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
 * API to update the hotfix catalog. HFIX Maker will use this to update catalog with information about newly created hotfixes
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface InfrastructureManagerAPI {

  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: InfrastructureManagerAPI.java 164046 2015-11-18 11:49:19Z JaneDoe $");

  /**
   * Associates a hotfix with a required hotfix. If either hotfix is not known, an exception is thrown.
   * A hotfix may only have one dependency.
   * @param id the hotfix which has a dependency.
   * @param dependencyID the dependency.
   * @return the hotfix's ID if successful. If a hotfix's dependency is not known, the catalog is not updated, but the
   * dependencyID for the hotfix is unknown. On error, null is returned and the catalog file is not updated.
   */
  String checkDependency(String id, String dependencyID);

  /**
   * Returns the HotFixID if the dependencies are in the catalog. If any of the dependencies are on the file system they will be loaded
   * and processed.  The start of this method explicitly does not support multiple dependencies for a product and release.
   * @param ID
   * @param requiredHotfixes
   * @return String with status
   */
  String checkDependency(String ID, List<ProductReleasePair> requiredHotfixes);

  /**
   * Creates a package for a hotfix ID within a Product and Release. Creates code, rules and schema sub-packages based on the data in the catalog.
   * @param id the hotfix's ID for which a package will be created.
   * @param product the name of the product associated with the hotfix
   * @param release the name of the release associated with the hotfix
   * @return a string value indicating the status, with a PASS on success, or a message along the lines of FAIL-description of problem
   */
  String createPackage(String id, String product, String release);
  /**
   * Overload that also takes release information for the package; the status string follows the
   * same PASS / FAIL form as the three-argument version.
   */
  String createPackage(String id, String product, String release, HotfixReleaseInformation releaseInformation);
  /**
   * Variant that covers several product/release pairs for one product in a single package instead
   * of one release name.
   */
  String createPackage(String id, String product, List<ProductReleasePair> productReleases, HotfixReleaseInformation releaseInformation);

  /**
   * Updates the Description for the hotfix Id.
   * @param id the ID for the hotfix
   * @param description the description of the hotfix
   * @return String with status
   */
  String refreshHFixDescription(String id, String description);

  /**
   * Updates the catalog by looking at all of the products/releases that have the release specified
   * @param release the release for which we want to update the catalog
   * @return String indicating the status of the operation. Does it start with a FAIL?
   */
  public String reCatalogByRelease(String release);

  /**
   * Updates the catalog for all hotfixes associated with the following
   * @param product the name of the product associated with the hotfix
   * @param release the name of the release associated with the hotfix
   * @return String indicating the status of the operation. Does it start with a FAIL?
   */
  public String reCatalog(String product, String release);
  /**
   * Catalogs the give package.
   * @param product the name of the product package
   * @param release the name of the release on the package
   * @param packageName
   * @param savePath
   * @return String with status
   * @throws Exception
   */
  public String doCatalog(String product, String release, String packageName, String savePath) throws Exception;

  /**
   * Catalogs the give package.
   * @param product the name of the product package
   * @param release the name of the release on the package
   * @param packageName
   * @param savePath
   * @param inventoryPath
   * @param whiteListOfHotfixes
   * @param isFullInventory
   * @param blackListOfHotfixes
   * @return String with status
   * @throws Exception
   */
  public String doCatalog(String product, String release, String packageName, String savePath, String inventoryPath,
                          List<String> whiteListOfHotfixes, boolean isFullInventory, List<String> blackListOfHotfixes) throws Exception;

  /**
   * Catalogs the give package.
   * @param product the name of the product package
   * @param release the name of the release on the package
   * @param packageName
   * @param savePath
   * @param inventoryPath
   * @param whiteListOfHotfixes
   * @param isFullInventory
   * @return String with status
   * @throws Exception
   */
  public String doCatalog(String product, String release, String packageName, String savePath, String inventoryPath,
                          List<String> whiteListOfHotfixes, boolean isFullInventory) throws Exception;
  /**
   * Updates the catalog by looking in all the configured destinations and searching for .zip Hotfix files
   * @return a string that indicates the status of the operation. Does it start with FAIL? Error code?
   */
  public String doCatalog(String product, String release);

  /**
   * Removes Hotfix from catalog
   * @param Id the Id of the Hotfix
   * @return String with status
   */
  String removeFromCatalog(String Id);

  /**
   * Sets the HFIX as critical
   * @param Id the Id of the Hotfix
   * @throws PRException
   */
  void setHFixAsCritical(String Id) throws PRException;

  /**
   * Sets the HFIX as not critical
   * @param sID the Id of the Hotfix
   * @throws PRException
   */
  void setHFixAsNonCritical(String sID) throws PRException;

  /** Set if a hotfix is FNIBUM. If a hotfix id is unknown, the catalog is not updated and no exception is thrown.
   * @param sID the hotfix's id
   * @param fNIBUM if the hotfix is FNIBUM
   * @param schema the DBSchema for which we would like to set the flag
   * @throws DatabaseException
   */
  void setIsFNIBUM(String sID, boolean fNIBUM, Database schema) throws DatabaseException;

  /** Set the dependencies for a hotfix id. This will overwrite existing dependencies for the hotfix if the hotfix was already known
   * in the catalog.
   * @param sID the id for which we want to set the dependencies
   * @param dependencies the list of hotfix ids that are required for this hotfix
   * @param schema the DBSchema for which we would like to set the flag
   * @throws DatabaseException
   */
  void setDependencyList(String sID, List<String> dependencies, Database schema) throws DatabaseException;

  /** Adds a dependency relationship between two hotfixes. If the particular relationship is already known, no errors are thrown.
   * @param sID the id for which we want to set the dependencies
   * @param sRequired the single dependency required for this hotfix
   * @param schema the DBSchema for which we would like to set the flag
   * @throws DatabaseException
   */
  void addDependency(String sID, String sRequired, Database schema) throws DatabaseException;

  /** Adds dependency relationships between a hotfix and its dependencies. If a particular relationship is already known, no errors are thrown.
   * @param sID the id for which we want to set the dependencies
   * @param required a list of the dependencies this hotfix requires
   * @param schema the DBSchema for which we would like to set the flag
   * @throws DatabaseException
   */
  void addDependency(String sID, List<String> required, Database schema) throws DatabaseException;

  /** Remove a dependency relationship from a hotfix. If the particular relationship does not exist, no errors are thrown.
   * @param sID the id for which we want to set the dependencies
   * @param sRequired the single dependency required for this hotfix
   * @param schema the DBSchema for which we would like to set the flag
   * @throws DatabaseException
   */
  void removeDependency(String sID, String sRequired, Database schema) throws DatabaseException;

  /**
   * Saves the catalog at the given location.
   * @param source the designated location
   * @param schema indicates which DBSchema we should pull the catalog out of
   * @throws PRException
   * @throws IOException
   */
  void save(PRFile source, com.lanritec.belvarex.pub.database.Database schema) throws PRException, IOException;

  /**
   * Counterpart of save that writes the catalog for V5, matching getVersionFiveCatalogFile; the
   * same schema argument chooses which DB the catalog comes from.
   */
  void saveV5(PRFile source, com.lanritec.belvarex.pub.database.Database schema) throws PRException, IOException;

  /**
   * Returns a catalog.zip object from the DB schema.
   * @param prodName what product are we looking for (eg, pegaUPDATE for the real catalog).
   * @param prodVersion what version are we looking for
   * @param schema the DBSchema that holds the catalog
   * @return the file from being a BLOB in the DB.
   * @throws DatabaseException
   * @throws InvalidStreamError 
   * @throws IOException 
   * @throws PRException 
   * @throws ClassNotFoundException 
   */
  PRFile getCatalogFile(String prodName, String prodVersion, Database schema) throws DatabaseException, InvalidStreamError, PRException, IOException, ClassNotFoundException;

  /**
   * Obtain the V6+ catalog file
   * @param schema the DB Schema from which the catalog should be found
   * @return the catalog file
   * @throws DatabaseException if we have a DB error retrieving the catalog file
   * @throws InvalidStreamError 
   * @throws IOException 
   * @throws PRException 
   * @throws ClassNotFoundException 
   */
  PRFile getVersionSixCatalogFile(Database schema) throws DatabaseException, InvalidStreamError, PRException, IOException, ClassNotFoundException;
  
  /**
   * Obtain the V5 catalog file
   * @param schema the DB Schema from which the catalog should be found
   * @return the catalog file
   * @throws DatabaseException if we have a DB error retrieving the catalog file
   * @throws InvalidStreamError 
   * @throws IOException 
   * @throws PRException 
   * @throws ClassNotFoundException 
   */
  PRFile getVersionFiveCatalogFile(Database schema) throws DatabaseException, InvalidStreamError, PRException, IOException, ClassNotFoundException;

  /** Convert a release type from the PRPC format to the catalog format. PRPC master may be something like
   * 6.1(SP1) or similar, which will get interpreted as 61SP1. 6.1 will get interpreted as 61.
   * @param prpcRelease as a string in the prpc format: 6.0, 6.1, 6.1(SP1) etc
   * @return the catalog format for the release
   */
  String convertPRPCReleaseToCatalogFormat(String prpcRelease);


  /** Delete local catalog (if any)
   * @throws IOException if we can't access the local catalog
   */
  void clearCatalog() throws IOException;

  /**
   * Method to use to validate a class/jar in a hotfix to make sure it is not also in
   * another hotfix.
   * 
   * @param productReleaseList the list of product-releases in which to look
   * @param hotfixID the ID of the hotfix we want to verify
   * @param className the class name we wan't to verify
   * @param packageName the package name we want to verify
   * @param schema database to use
   * @return true if there is a code class with the supplied classname and packagename in another HF.
   * @throws DatabaseException
   * @throws InvalidStreamError
   */
  boolean validateCodeInstanceNotInOtherHotfix(List<ProductReleasePair> productReleaseList, String hotfixID, String className,
                                               String packageName, Database schema) throws DatabaseException, InvalidStreamError;
}
