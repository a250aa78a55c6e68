/*
 * Edits the installed hotfix catalog that CatalogManager loads. Every edit takes the
 * CatalogManager class lock, gets the catalog instance and changes the live entries whose name
 * matches the id, ignoring case. It then writes the whole catalog back to CATALOG_PATH through
 * store. Missing dependencies, and new hotfixes of a product release, are pulled in from the
 * catalogs inside the DL zip files of DL_DIRECTORY. catalogsOfDLs expands and closes those files
 * one at a time. The String-returning methods report failure as a FAIL- text or null, and the void
 * ones throw PRException or DatabaseException.
 */
package com.lanritec.belvarex.updatemanager.api;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.updatemanager.HotfixReleaseInformation;
import com.lanritec.belvarex.priv.updatemanager.InfrastructureManagerAPI;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.catalog.CatalogUtils;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.install.DLFileImpl;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The hotfix catalog's administration on this system. It works on what the update manager keeps
 * in the engine's file storage: the installed catalog (/UPDATEMANAGER/catalog/CATALOG.PEGA, loaded
 * through CatalogManager), its hotfix entries (description, criticality, FNIBUM flag, dependencies,
 * code details) and the catalogs carried by the DL files in the installer input folder. The
 * installed catalog is the only one the update manager keeps, so the database arguments do not
 * choose another one.
 * <p>
 * Building hotfix packages, cataloging hotfix packages from their inventories, catalog files kept
 * per product and release in a database and the version 5 catalog format have no place in the
 * program: those methods throw UnsupportedOperationException saying what is missing.
 * <p>
 * Status strings are PASS, or FAIL- followed by the reason.
 */
public class InfrastructureManagerAPIImpl implements InfrastructureManagerAPI
{
  private static final LogHelper oLog = new LogHelper(InfrastructureManagerAPIImpl.class);

  /**
   * Where store writes the whole catalog after each change, through PRFileInternal in the engine's
   * file storage.
   */
  static final String CATALOG_PATH = "/UPDATEMANAGER/catalog/CATALOG.PEGA";

  /**
   * Folder scanned by catalogsOfDLs; only .zip files directly in it are read.
   */
  static final String DL_DIRECTORY = "/UPDATEMANAGER/INSTALLER/INPUT/";

  static final String PASS = "PASS";

  /**
   * Prefix of every failure status. The reason follows with no space, for example "FAIL-Hotfix HF1
   * is not in the catalog".
   */
  static final String FAIL = "FAIL-";

  private static final String NO_PACKAGER = "Creating a hotfix package needs the hotfix's code, rules and schema sources and a hotfix packager, which the program does not hold";

  private static final String NO_CATALOGER = "Cataloging hotfix packages from their inventories needs the hotfix cataloger, which the program does not hold";

  /** A change made to each catalog entry of a hotfix. */
  private interface EntryChange
  {
    /**
     * Called once for each catalog entry whose name matches, so a hotfix with entries for several
     * product releases is changed in all of them.
     */
    void apply(HotFixEntry aEntry);
  }

  @Override
  public String checkDependency(String id, String dependencyID)
  {
    // Every edit in this class holds this lock around load, change and store, so two edits cannot
    // interleave and lose one change when the file is rewritten.
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // Both ids must be cataloged. Otherwise nothing changes and null is returned, the same
        // answer as on an I/O failure.
        if (!catalog.isCataloged(id) || !catalog.isCataloged(dependencyID))
        {
          oLog.error("Dependency of " + id + " on " + dependencyID + " not set: both hotfixes must be in the catalog");
          return null;
        }
        // A hotfix has only one dependency.
        change(catalog, id, e -> e.setDependencies(new ArrayList<>(Collections.singletonList(dependencyID))));
        // change cannot miss here, because id was found in the catalog above.
        store(catalog);
        // Success returns the id, not PASS.
        return id;
      }
      catch (IOException | PRException e)
      {
        oLog.error("Dependency of " + id + " on " + dependencyID + " not set: " + e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * The hotfix's dependencies that target one of the given products and releases must be in the
   * catalog. Those that are not are looked for in the catalogs of the DL files in the installer
   * input folder, and added to the catalog from there.
   */
  @Override
  public String checkDependency(String ID, List<ProductReleasePair> requiredHotfixes)
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // An uncataloged hotfix fails at once, before any DL file is opened.
        if (!catalog.isCataloged(ID))
          return FAIL + "Hotfix " + ID + " is not in the catalog";
        List<String> missing = new ArrayList<>();
        for (HotFixEntry entry : entries(catalog, ID))
        {
          // Only entries targeting one of the required product releases are checked. pair yields
          // null for an entry lacking a product or release, and that null matches no pair in the
          // list.
          if (!requiredHotfixes.contains(pair(entry)))
            continue;
          for (String dependency : entry.getDependencies())
          {
            // missing holds each dependency once, in the order it was first met.
            if (!catalog.isCataloged(dependency) && !missing.contains(dependency))
              missing.add(dependency);
          }
        }
        if (!missing.isEmpty())
        {
          List<HotFixEntry> found = new ArrayList<>();
          for (Catalog dlCatalog : catalogsOfDLs())
          {
            for (Iterator<HotFixEntry> it = dlCatalog.iterator(); it.hasNext();)
            {
              HotFixEntry entry = it.next();
              // A dependency found in several DL catalogs is collected from each of them, but
              // entries that are equal are taken once. For example, with missing [HF2, HF3] and
              // HF2 found, HF2's entries are added and the result is "FAIL-Dependencies of HF1 not
              // in the catalog: HF3".
              if (missing.contains(entry.getName()) && !found.contains(entry))
                found.add(entry);
            }
          }
          for (HotFixEntry entry : found)
            missing.remove(entry.getName());
          if (!found.isEmpty())
          {
            // Found entries are stored even when others are still missing, so a partial addition
            // persists after a FAIL.
            catalog.addAll(found);
            store(catalog);
          }
          if (!missing.isEmpty())
            return FAIL + "Dependencies of " + ID + " not in the catalog: " + String.join(", ", missing);
        }
        // Success returns the id, not PASS.
        return ID;
      }
      catch (IOException | PRException e)
      {
        return FAIL + e.getMessage();
      }
    }
  }

  @Override
  public String createPackage(String id, String product, String release)
  {
    throw new UnsupportedOperationException(NO_PACKAGER);
  }

  @Override
  public String createPackage(String id, String product, String release, HotfixReleaseInformation releaseInformation)
  {
    throw new UnsupportedOperationException(NO_PACKAGER);
  }

  @Override
  public String createPackage(String id, String product, List<ProductReleasePair> productReleases, HotfixReleaseInformation releaseInformation)
  {
    throw new UnsupportedOperationException(NO_PACKAGER);
  }

  @Override
  public String refreshHFixDescription(String id, String description)
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // setDescription reports false for an unknown id, and the file is then left unwritten.
        if (!catalog.setDescription(id, description))
          return FAIL + "Hotfix " + id + " is not in the catalog";
        store(catalog);
        return PASS;
      }
      catch (IOException | PRException e)
      {
        return FAIL + e.getMessage();
      }
    }
  }

  @Override
  public String reCatalogByRelease(String release)
  {
    throw new UnsupportedOperationException(NO_CATALOGER);
  }

  @Override
  public String reCatalog(String product, String release)
  {
    throw new UnsupportedOperationException(NO_CATALOGER);
  }

  @Override
  public String doCatalog(String product, String release, String packageName, String savePath) throws Exception
  {
    throw new UnsupportedOperationException(NO_CATALOGER);
  }

  @Override
  public String doCatalog(String product, String release, String packageName, String savePath, String inventoryPath,
                          List<String> whiteListOfHotfixes, boolean isFullInventory, List<String> blackListOfHotfixes) throws Exception
  {
    throw new UnsupportedOperationException(NO_CATALOGER);
  }

  @Override
  public String doCatalog(String product, String release, String packageName, String savePath, String inventoryPath,
                          List<String> whiteListOfHotfixes, boolean isFullInventory) throws Exception
  {
    throw new UnsupportedOperationException(NO_CATALOGER);
  }

  /**
   * Adds to the catalog the hotfixes of the product and release that the catalogs of the DL files
   * (.zip) in the installer input folder hold and the catalog does not.
   */
  @Override
  public String doCatalog(String product, String release)
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        ProductReleasePair wanted = new ProductReleasePair(product, release);
        List<HotFixEntry> added = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Catalog dlCatalog : catalogsOfDLs())
        {
          for (Iterator<HotFixEntry> it = dlCatalog.iterator(); it.hasNext();)
          {
            HotFixEntry entry = it.next();
            // An entry matches when its target product and release equal the ones asked for. An
            // entry lacking either gives null from pair and never matches.
            if (wanted.equals(pair(entry)) && !catalog.isCataloged(entry.getName()) && !added.contains(entry))
            {
              added.add(entry);
              // names lists each new hotfix once, though it may bring several entries. The result
              // is, for example, "PASS: HF1, HF2", or just "PASS" when nothing was new.
              if (!names.contains(entry.getName()))
                names.add(entry.getName());
            }
          }
        }
        if (!added.isEmpty())
        {
          catalog.addAll(added);
          store(catalog);
        }
        return PASS + (names.isEmpty() ? "" : ": " + String.join(", ", names));
      }
      catch (IOException | PRException | RuntimeException e)
      {
        // Unlike the other status methods, this one also turns runtime exceptions into a FAIL-
        // status.
        return FAIL + e.getMessage();
      }
    }
  }

  @Override
  public String removeFromCatalog(String Id)
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // remove reports false for an unknown id, and the file is then left unwritten.
        if (!catalog.remove(Id))
          return FAIL + "Hotfix " + Id + " is not in the catalog";
        store(catalog);
        return PASS;
      }
      catch (IOException | PRException e)
      {
        return FAIL + e.getMessage();
      }
    }
  }

  @Override
  public void setHFixAsCritical(String Id) throws PRException
  {
    // The method reference serves as an EntryChange because it takes one HotFixEntry.
    setCriticality(Id, HotFixEntry::setToCritical);
  }

  @Override
  public void setHFixAsNonCritical(String sID) throws PRException
  {
    setCriticality(sID, HotFixEntry::setToNonCritical);
  }

  private void setCriticality(String aID, EntryChange aChange) throws PRException
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // An unknown hotfix is an error here, unlike in editKnown, which leaves it silently.
        if (!change(catalog, aID, aChange))
          throw new PRException("Hotfix " + aID + " is not in the catalog");
        store(catalog);
      }
      catch (IOException e)
      {
        // The IOException is rewrapped so that PRException is the only checked exception thrown.
        throw new PRException(e.getMessage(), e);
      }
    }
  }

  @Override
  public void setIsFNIBUM(String sID, boolean fNIBUM, Database schema) throws DatabaseException
  {
    editKnown(sID, e -> e.setFNIBUM(fNIBUM));
  }

  @Override
  public void setDependencyList(String sID, List<String> dependencies, Database schema) throws DatabaseException
  {
    // A fresh copy is made for each entry, so entries never share a list and later changes to the
    // caller's list do not reach them.
    editKnown(sID, e -> e.setDependencies(new ArrayList<>(dependencies)));
  }

  @Override
  public void addDependency(String sID, String sRequired, Database schema) throws DatabaseException
  {
    addDependency(sID, Collections.singletonList(sRequired), schema);
  }

  @Override
  public void addDependency(String sID, List<String> required, Database schema) throws DatabaseException
  {
    editKnown(sID, e -> {
      // Works on a copy of the entry's list, keeping its order and adding each required id only if
      // absent: [A] plus [B, A] gives [A, B].
      List<String> dependencies = new ArrayList<>(e.getDependencies());
      for (String dependency : required)
      {
        if (!dependencies.contains(dependency))
          dependencies.add(dependency);
      }
      e.setDependencies(dependencies);
    });
  }

  @Override
  public void removeDependency(String sID, String sRequired, Database schema) throws DatabaseException
  {
    editKnown(sID, e -> {
      List<String> dependencies = new ArrayList<>(e.getDependencies());
      // remove(Object) drops only the first equal element. An absent id leaves the list as it was,
      // though it is still set back.
      dependencies.remove(sRequired);
      e.setDependencies(dependencies);
    });
  }

  /**
   * Changes the entries of a hotfix and stores the catalog; an unknown hotfix leaves the catalog
   * as it is.
   */
  private void editKnown(String aID, EntryChange aChange) throws DatabaseException
  {
    synchronized (CatalogManager.class)
    {
      try
      {
        Catalog catalog = CatalogManager.getCatalogInstance();
        // store is skipped when no entry matched, so the file stays untouched.
        if (change(catalog, aID, aChange))
          store(catalog);
      }
      catch (IOException | PRException e)
      {
        throw new DatabaseException(e, "Unable to update hotfix " + aID + " in the catalog: " + e.getMessage());
      }
    }
  }

  @Override
  public void save(PRFile source, Database schema) throws PRException, IOException
  {
    synchronized (CatalogManager.class)
    {
      // Writes the in-memory catalog to the given file rather than to CATALOG_PATH; the catalog
      // itself is not changed.
      MiscUtils.serializeToFile(source, CatalogManager.getCatalogInstance());
    }
  }

  @Override
  public void saveV5(PRFile source, Database schema) throws PRException, IOException
  {
    throw new UnsupportedOperationException("The version 5 catalog format is not part of the program");
  }

  @Override
  public PRFile getCatalogFile(String prodName, String prodVersion, Database schema)
  {
    throw new UnsupportedOperationException("The program keeps no catalog files per product and release in a database; the installed catalog is "
        + CATALOG_PATH);
  }

  /**
   * The installed catalog's file: the catalog of version 6 and later.
   */
  @Override
  public PRFile getVersionSixCatalogFile(Database schema) throws PRException
  {
    // Only existence is checked; the file is not read here.
    PRFile file = new PRFileInternal(CATALOG_PATH);
    if (!file.exists())
      throw new PRException("No catalog is installed (" + CATALOG_PATH + ")");
    return file;
  }

  @Override
  public PRFile getVersionFiveCatalogFile(Database schema)
  {
    throw new UnsupportedOperationException("The version 5 catalog format is not part of the program");
  }

  @Override
  public String convertPRPCReleaseToCatalogFormat(String prpcRelease)
  {
    return ReleaseInformationProvider.convertReleaseToCatalogFormat(prpcRelease);
  }

  @Override
  public void clearCatalog() throws IOException
  {
    CatalogManager.clearCatalog();
  }

  @Override
  public boolean validateCodeInstanceNotInOtherHotfix(List<ProductReleasePair> productReleaseList, String hotfixID, String className,
                                                      String packageName, Database schema) throws DatabaseException
  {
    try
    {
      Catalog catalog = CatalogManager.getCatalogInstance();
      synchronized (CatalogManager.class)
      {
        for (Iterator<HotFixEntry> it = catalog.iterator(); it.hasNext();)
        {
          HotFixEntry entry = it.next();
          // Skipped are RULE entries, the hotfix's own entries (matched ignoring case) and entries
          // outside the given product releases. Any remaining entry whose code details name the
          // same class and package answers true.
          if ("RULE".equals(entry.getType()) || entry.getName().equalsIgnoreCase(hotfixID) || !productReleaseList.contains(pair(entry)))
            continue;
          CodeDescriptor code = entry.getCodeDetails();
          // className and packageName must not be null; they are compared case-sensitively.
          if (code != null && className.equals(code.getClassName()) && packageName.equals(code.getPackage()))
            return true;
        }
      }
      return false;
    }
    catch (IOException | PRException e)
    {
      throw new DatabaseException(e, "Unable to read the catalog: " + e.getMessage());
    }
  }

  /** The live entries of a hotfix (the catalog's own lookups hand out copies). */
  private static List<HotFixEntry> entries(Catalog aCatalog, String aID)
  {
    List<HotFixEntry> entries = new ArrayList<>();
    for (Iterator<HotFixEntry> it = aCatalog.iterator(); it.hasNext();)
    {
      HotFixEntry entry = it.next();
      // The match ignores case, so hf1 and HF1 select the same entries; an unknown id gives an
      // empty list.
      if (entry.getName().equalsIgnoreCase(aID))
        entries.add(entry);
    }
    return entries;
  }

  private static boolean change(Catalog aCatalog, String aID, EntryChange aChange)
  {
    List<HotFixEntry> entries = entries(aCatalog, aID);
    for (HotFixEntry entry : entries)
      aChange.apply(entry);
    // True when at least one entry was changed, which is what decides whether callers store.
    return !entries.isEmpty();
  }

  private static ProductReleasePair pair(HotFixEntry aEntry)
  {
    // Both target product and release must be non-empty. Otherwise the result is null, which
    // equals no ProductReleasePair.
    if (aEntry.getTargetProduct() == null || aEntry.getTargetProduct().isEmpty()
        || aEntry.getTargetRelease() == null || aEntry.getTargetRelease().isEmpty())
      return null;
    return new ProductReleasePair(aEntry.getTargetProduct(), aEntry.getTargetRelease());
  }

  /** Writes the catalog back where CatalogManager loads it from. */
  private static void store(Catalog aCatalog) throws PRException, IOException
  {
    // Rewrites the whole catalog file each time; every caller holds the CatalogManager lock.
    MiscUtils.serializeToFile(new PRFileInternal(CATALOG_PATH), aCatalog);
  }

  /**
   * The catalogs of the DL files in the installer input folder, each checked against its
   * signatures as the installer does.
   */
  private static List<Catalog> catalogsOfDLs() throws IOException, PRException
  {
    List<Catalog> catalogs = new ArrayList<>();
    // listFiles gives null for a missing or unlistable folder, which yields no catalogs.
    PRFile[] files = new PRFileInternal(DL_DIRECTORY).listFiles();
    if (files == null)
      return catalogs;
    for (PRFile file : files)
    {
      // The ".zip" ending is matched ignoring case, so A.ZIP counts.
      if (!file.isFile() || !file.getName().toLowerCase().endsWith(".zip"))
        continue;
      DLFileImpl dl = new DLFileImpl(file.getAbsolutePath());
      try
      {
        dl.expandDLFile();
        PRFile catalogZip = dl.getCatalogZipFile();
        // A DL file without a catalog is logged and skipped. An exception while expanding or
        // reading ends the whole scan.
        if (catalogZip != null && catalogZip.exists())
          catalogs.add(CatalogUtils.getCatalogFromCatalogZipFile(catalogZip, ThreadContainer.get()));
        else
          oLog.warn("DL file " + file.getName() + " holds no catalog");
      }
      finally
      {
        // Closed even when expanding or reading fails, before the exception leaves the scan.
        dl.close();
      }
    }
    return catalogs;
  }
}
