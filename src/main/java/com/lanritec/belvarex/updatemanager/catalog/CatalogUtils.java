package com.lanritec.belvarex.updatemanager.catalog;

import com.google.common.io.Files;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.api.CatalogManager;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.security.HotfixSignatureVerifier;
import com.lanritec.belvarex.updatemanager.util.ManageStorageSystem;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CatalogUtils
{
  private static final String VERSION = ModuleVersion.register(
      "$Id: CatalogUtils.java 166025 2015-12-02 15:04:13Z devuser $");
  
  private static final LogHelper oLog = new LogHelper(CatalogUtils.class);
  
  // Setting that, when true, applies the non-internal build restrictions even on internal builds.
  public static final String FORCE_GA_BUILD_LABEL_RESTRICTIONS = "updatemanager/catalogutils/forcegabuildlabelrestrictions";
  
  private CatalogUtils() {}
  
  /**
   * Deletes the directory tree depth-first and stops at the first entry that cannot be deleted, so
   * a false result may leave part of the tree in place.
   */
  public static synchronized boolean deleteDir(PRFile dir)
  {
    if(!deleteSubDir(dir))
      return false;
    return dir.delete();
  }
  
  /**
   * Empties a directory but keeps the directory itself. A plain file is left alone and reported as
   * success.
   */
  public static synchronized boolean deleteSubDir(PRFile dir)
  {
    if (dir.isDirectory())
    {
      for (String child : dir.list() )
      {
        boolean success = deleteDir(new PRFile(dir, child));
        if (!success) 
          return false;
      }
    }
    return true;
  }
  
  /**
   * Strips the last extension only, so "a.tar.gz" gives "a.tar" and "CATALOG.ZIP" gives "CATALOG".
   */
  public static String getFileName(String filename)
  {
    return Files.getNameWithoutExtension(filename);
  }
  
  /**
   * Always forces the overwrite, so a catalog older than the installed one still replaces it.
   */
  public static void processCatalogZip(PRFile aCatalogZip, PRThread aThread) throws IOException, PRException
  {
    processCatalogZip(aCatalogZip, true, aThread);
  }
  
  public static void processCatalogZip(PRFile aCatalogZip, boolean forceCatalogOverwrite, PRThread aThread) throws IOException, PRException
  {
    // A null zip falls back to the shared default location under /UPDATEMANAGER/Common.
    if(null == aCatalogZip)
    {
      aCatalogZip = new PRFile("/UPDATEMANAGER/Common/CATALOG.ZIP");
    }
    if (fileHasNoContents(aCatalogZip))
    {
      throw new PRException("Invalid CATALOG.ZIP file.");
    }

    // The working directory sits next to the zip and is named after the requestor, so concurrent
    // requestors inflate into separate folders.
    PRFile oTempDir = createWorkingDirectory(aCatalogZip, aThread);

    CatalogUtils.processCatalogZip(aCatalogZip, forceCatalogOverwrite, aThread, oTempDir);
  }

  /**
   * Inflates a catalog .zip file into a working directory, verifies its signatures and, when allowed,
   * installs the contained catalog. The working directory is deleted afterwards.
   * @param aCatalogZip Catalog .zip file to process
   * @param forceCatalogOverwrite whether to install the catalog even if it is not newer than the current one
   * @param aThread executing thread, may be null
   * @param oTempDir working directory to inflate the .zip file into
   * @throws IOException in case of a failure extracting the distribution
   * @throws PRException in case of verification/validation failures.
   */
  static void processCatalogZip(PRFile aCatalogZip, boolean forceCatalogOverwrite, PRThread aThread, PRFile oTempDir) throws IOException, PRException
  {
    try
    {
      // The signatures are checked only after inflating, so the finally block must also clean up
      // after a failed verification.
      ManageStorageSystem.inflate(aCatalogZip, oTempDir);

      // Signature check
      verifyCatalogSignature(aCatalogZip, oTempDir);
      
      // Verify contents exist
      PRFile oCatalogFile = new PRFile(oTempDir, "CATALOG.PEGA");
      // A missing or zero-length CATALOG.PEGA is rejected before deserializing so that no empty
      // catalog is installed.
      if( fileHasNoContents(oCatalogFile) )
      {
        throw new PRException("Invalid CATALOG.PEGA file.");
      }
      Catalog catalogFromDL = (Catalog)MiscUtils.deSerializeFromFile(oCatalogFile);

      // Outside internal builds, reject catalogs filtered for products that are not installed.
      if( !isThisDevTest() && catalogIsFilteredForDifferentSystem(catalogFromDL, aThread) )
      {
        throw new PRException("The catalog in the DL file is not built for this product.\nThis catalog is built for: " +  catalogFromDL.getProductList());
      }
      
      // Install the catalog on internal builds, when forced, or when it is newer than the current one.
      if (isThisDevTest() || forceCatalogOverwrite || shouldOverwriteCurrentCatalog(catalogFromDL))
      {
        // copy the Build.csv to the build directory
        PRFile oBuildCSV = new PRFile(oTempDir, "Build.csv");
        // Build.csv is optional: it is copied only when present and non-empty.
        if (!fileHasNoContents(oBuildCSV))
        {
          MiscUtils.copyFileToDirectory(oBuildCSV, new PRFile("/UPDATEMANAGER/build/"));
        }

        // copy the CATALOG.PEGA to the catalog directory
        PRFile catalogDirectory = new PRFile("/UPDATEMANAGER/catalog/");
        // The catalog directory is created on first install. Without it the copy into it would
        // have nowhere to go.
        if (!catalogDirectory.exists())
        {
          catalogDirectory.mkdirs();
        }
        MiscUtils.copyFileToDirectory(oCatalogFile, catalogDirectory);

        // Load the new catalog
        CatalogManager.refreshCatalog(true);
      }
    }
    finally
    {
      // Runs on success and on every failure, so the inflated files never outlive the call. A
      // failed delete is ignored.
      deleteDir(oTempDir);
    }
  }

  private static void verifyCatalogSignature(PRFile aCatalogZip, PRFile oTempDir)
      throws PRException
  {
    // Create Verifier
    HotfixSignatureVerifier verifier = new HotfixSignatureVerifier(new ProviderFactory());

    // Check signatures
    try
    {
      // Any verification failure is rethrown with the zip name prepended and logged, so the log
      // shows which file was rejected.
      verifier.verifySignatures(new PRFileHolder(oTempDir));
    }
    catch (PRException e)
    {
      // Dump the reason that we failed signature verification into the log.
      String errorMsg = "Signature verification failed for " + aCatalogZip.getName();
      oLog.error(errorMsg);
      throw new PRException(errorMsg + ": " + e.getMessage(), e);
    }
  }

  /**
   * True only on internal builds where the force setting is off or absent. Setting it to true
   * makes internal builds behave like released ones.
   */
  private static boolean isThisDevTest()
  {
    boolean forceGABuildLabel = PREngineProvider.getExec().getSettings().getAsBoolean(FORCE_GA_BUILD_LABEL_RESTRICTIONS, false);
    return !forceGABuildLabel && BuildInfo.isInternal();
  }

  /**
   * The installed catalog is replaced only when it has no date or its date is strictly earlier.
   * Equal dates keep the current catalog.
   */
  private static boolean shouldOverwriteCurrentCatalog(Catalog catalogFromDL) throws PRException, IOException
  {
    Catalog catalogFromSystem = CatalogManager.getCatalogInstance();
    Date systemCatalogDate = catalogFromSystem.getLastUpdateDate();
    Date dlCatalogDate = catalogFromDL.getLastUpdateDate();
    return systemCatalogDate == null || systemCatalogDate.before(dlCatalogDate);
  }

  /**
   * An unfiltered catalog applies to every system. A filtered one is rejected only when none of
   * the installed product/release pairs is in its filter.
   */
  private static boolean catalogIsFilteredForDifferentSystem(Catalog catalog, PRThread thread)
  {
    if (catalog.isCatalogFiltered())
    {
      if (thread != null)
      {
        List<ProductReleasePair> installedProds = ProductInfoReader.getProductInstallInfoList(thread.getDatabase());
        return installedProds.stream().noneMatch(catalog::checkFilterForProduct);
      }
      else
      {
        oLog.warn("Updating the Catalog without a thread.  Unable to validate the Catalog is applicable to installed products.");
      }
    }
    return false;
  }

  /**
   * A missing file and a zero-length file are treated alike.
   */
  private static boolean fileHasNoContents(PRFile file)
  {
    return !file.exists() || file.length() <= 0;
  }

  static PRFile createWorkingDirectory(PRFile aCatalogZip, PRThread aThread)
  {
    // Without a thread every caller shares the same "temp" folder beside the zip.
    if(null == aThread)
    {
      return new PRFile(aCatalogZip.getParentFile(), "temp");
    }
    else
    {
      return new PRFile(aCatalogZip.getParentFile(), aThread.getRequestor().getId());
    }
  }
  
  /**
   * Get the Catalog object out of the catalog zip file.
   * @param aCatalogZip catalog .zip file; the default location is used when null
   * @param aThread executing thread, may be null
   * @return the deserialized catalog
   * @throws PRException if the file is invalid or cannot be read
   */
  public static Catalog getCatalogFromCatalogZipFile(PRFile aCatalogZip, PRThread aThread) throws PRException
  {
    // Stays null until the working directory is chosen, so the finally block deletes nothing when
    // validation fails first.
    PRFile oTempDir = null;
   
    try
    {
      if(null == aCatalogZip)
      {
        aCatalogZip = new PRFile("/UPDATEMANAGER/Common/CATALOG.ZIP");
      }
      if (fileHasNoContents(aCatalogZip))
      {
        throw new PRException("Invalid CATALOG.ZIP file.");
      }
      
      oTempDir = createWorkingDirectory(aCatalogZip, aThread);
      ManageStorageSystem.inflate(aCatalogZip, oTempDir);
      
      // Signature check
      verifyCatalogSignature(aCatalogZip, oTempDir);
      
      PRFile oCatalogFile = new PRFile(oTempDir, "CATALOG.PEGA");
      // Unlike processCatalogZip, an empty CATALOG.PEGA is not pre-checked here; reading errors
      // surface as PRException through the catch below.
      return (Catalog)MiscUtils.deSerializeFromFile(oCatalogFile);
    }
    catch(IOException ioe)
    {
      throw new PRException(ioe.getMessage(), ioe);
    }
    finally
    {
      if(oTempDir != null)
      {
        deleteDir(oTempDir);
      }
    }
  }
}
