/*
 * Keeps a serializable list of hotfix entries, an optional list of product/release pairs the
 * catalog is filtered for, and a timestamp of the last change. Most entry queries and edits lock
 * the entry list itself, match names case-insensitively, and hand back clones rather than the
 * stored entries. Edits to entries, descriptions or the product list restamp LastUpdateDate, which
 * CatalogUtils compares to decide whether a downloaded catalog replaces the installed one.
 * Removed-jar lookups are cached per product and version, and readObject rebuilds that cache after
 * deserialization.
 */
package com.lanritec.belvarex.updatemanager.common;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.updatemanager.dependency.DependencyUtils;
import com.lanritec.belvarex.updatemanager.scan.RuleInventoryGenerator;
import com.lanritec.belvarex.updatemanager.util.PRFileWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Catalog implements Serializable
{
  private static final long serialVersionUID = -4233037745770123963L;

  private static final String VERSION = ModuleVersion.register("$Id: Catalog.java 183610 2016-03-24 14:29:41Z devuser $");

  private static final LogHelper oLog = new LogHelper(Catalog.class);

  /**
   * Also serves as the monitor for the entry methods; no shown method reassigns this field, so
   * every synchronized block locks the same object.
   */
  private List<HotFixEntry> CatalogContents = new ArrayList<>();

  /**
   * Keyed by product name joined directly to version, so "Prod" with "1.0" gives "Prod1.0"; filled
   * lazily by getRemovedJars.
   */
  private Map<String, Set<String>> removedJarsCache = new HashMap<>();

  /**
   * Stays null until a mutator runs; CatalogUtils treats a null date on the installed catalog as
   * older than any downloaded one.
   */
  private Date LastUpdateDate = null;
  
  /**
   * An empty or null list means the catalog applies to every product, as isCatalogFiltered checks.
   */
  private List<ProductReleasePair> filteredProductList = new ArrayList<>();

  public boolean addAll(List<HotFixEntry> aEntries)
  {
    boolean addAll;
    synchronized (CatalogContents)
    {
      // The stamp is set before adding, so even a call that adds nothing marks the catalog as
      // changed.
      LastUpdateDate = new Date();
      addAll = CatalogContents.addAll(aEntries);
    }
    return addAll;
  }
  
  public boolean removeAll(List<HotFixEntry> aEntries)
  {
    boolean removeAll;
    synchronized (CatalogContents)
    {
      LastUpdateDate = new Date();
      removeAll = CatalogContents.removeAll(aEntries);
    }
    return removeAll;
  }
  
  public boolean remove(String aHotFixName)
  {
    boolean removed = false;
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      int entryCount = CatalogContents.size();
      // Walks from the end so removing index i never shifts an entry not yet visited; every
      // case-insensitive match is removed, not just the first.
      for (int i = entryCount - 1; i >= 0; i--)
      {
        entry = CatalogContents.get(i);
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          CatalogContents.remove(i);
          removed = true;
        }
      }
    }
    return removed;
  }
  
  public boolean isCataloged(String aHotFixName)
  {
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Matches system patch against the Catalog to get the superceding patch ID.
   * 
   * @param aObject the system patch: an inventory instance for rules, a code descriptor otherwise
   * @param aType the patch type
   * @return the name of the matching hotfix, or an empty string if none matches
   */
  public String getSuperceedingPatchID(Object aObject, String aType)
  {
    /**
     * for a system patch compare with every Hotfix in Catalog to find out the superceding patch
     */
    synchronized (CatalogContents)
    {
      CodeDescriptor aSystemPatch = null;
      CodeDescriptor aCatalogPatch = null;
      for (HotFixEntry entry : CatalogContents)
      {
        if (!aType.equals(entry.getType()))
        {
          continue;
        }
        if (aType.equals("RULE"))
        {
          // For "RULE" the caller must pass an inventory instance; any other object fails this
          // cast.
          IParInventory.IInventoryInstance ri = (IParInventory.IInventoryInstance)aObject;
          // A rule matches only when its date-time and rule name agree and evaluateRuleSetMatch
          // reports 0 for the two rulesets.
          if (entry.getRuleDetails().getDateTime().equals(ri.getDateTime()) && DependencyUtils.compareRuleName(entry.getRuleDetails(), ri))
          {
            int result = DependencyUtils.evaluateRuleSetMatch(ri.getRuleSet(), entry.getRuleDetails().getRuleSet(), true);
            if (result == 0)
              return entry.getName();
          }
        }
        else if (aType.equals("CODE"))
        {
          aSystemPatch = (CodeDescriptor)aObject;
          aCatalogPatch = (entry.getCodeDetails());
          if (aSystemPatch.getLastModified().equals(aCatalogPatch.getLastModified()) && aSystemPatch.getClassName().equals(aCatalogPatch.getClassName()) && aSystemPatch.getPackage().equals(aCatalogPatch.getPackage()))
          {
            // Version info decides the match when both sides carry it; otherwise the SHA-1 hashes
            // are compared instead.
            if (aSystemPatch.isVersionPresent() && aCatalogPatch.isVersionPresent())
            {
              if (aSystemPatch.getVersionInfo().equals(aCatalogPatch.getVersionInfo()))
              {
                return entry.getName();
              }
            }
            else
            {
              if (aSystemPatch.getSHA1Hash().equals(aCatalogPatch.getSHA1Hash()))
                return entry.getName();
            }
          }
        }
        else
        {
          // Types other than "RULE" and "CODE" compare last-modified time, class name and hash,
          // but not the package.
          aSystemPatch = (CodeDescriptor)aObject;
          aCatalogPatch = (entry.getCodeDetails());
          if (aSystemPatch.getLastModified().equals(aCatalogPatch.getLastModified()) && aSystemPatch.getClassName().equals(aCatalogPatch.getClassName()) && aSystemPatch.getSHA1Hash().equals(aCatalogPatch.getSHA1Hash()))
          {
            return entry.getName();
          }
        }
      }
    } // synch
    // Callers get an empty string, never null, when no catalog entry matches.
    return "";
  }

  public Set<String> getHotFixNames()
  {
    // A TreeSet returns the names sorted and without duplicates; entries with an empty name are
    // skipped.
    Set<String> names = new TreeSet<>();
    synchronized (CatalogContents)
    {
      String name;
      for (HotFixEntry entry : CatalogContents)
      {
        name = entry.getName();
        if (name.length() > 0)
        {
          names.add(name);
        }
      }
    }
    return names;
  }

  // Names of hotfixes targeting the given release and product; a null release matches every hotfix,
  // and hotfixes without a target product match any product.
  public Set<String> getHotFixNamesByProdctAndRelease(String release, String product)
  {
    Set<String> names = new TreeSet<>();
    synchronized (CatalogContents)
    {
      String name;
      for (HotFixEntry entry : CatalogContents)
      {
        name = entry.getName();
        if (name.length() > 0)
        {
          // With release "7.1" and product "P", an entry targeting "7.1" with no product is
          // included, one targeting "7.1" for product "Q" is not; a null release includes every
          // named entry.
          if (release == null
              || (entry.getTargetRelease().equalsIgnoreCase(release) && (entry.getTargetProduct() == null || entry
                  .getTargetProduct().equals(product))))
          {
            names.add(name);
          }
        }
      }
    }
    return names;
  }

  public Set<String> getHotFixNamesByRelease(String release)
  {
     return getHotFixNamesByProdctAndRelease(release, "BelvaRex Process Commander");
  }

  public List<HotFixEntry> getReleaseEntries(String aRelease)
  {
    List<HotFixEntry> entries = new ArrayList<>();
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        if (entry.getTargetRelease().equalsIgnoreCase(aRelease))
        {
          // Clones are returned so callers can change the entries without altering the catalog.
          entries.add(entry.clone());
        }
      }
    }
    return entries;
  }

  /**
   * Get list of HotFixentries based on hotFix Name
   * 
   * @param aHotFixName hotfix name; the part after the first 'X' is matched against entry name endings
   * @return copies of the matching entries
   */
  public List<HotFixEntry> getHotFixEntries(String aHotFixName)
  {
    List<HotFixEntry> entries = new ArrayList<>();
    // Splits on the first 'x' or 'X'. For "HFIX1234" the id is "1234", and any entry whose name
    // ends in "1234" without a digit before it matches, so "HFIX11234" does not. A name without
    // an 'x' gives an empty list.
    String[] splitParts = aHotFixName.split("[Xx]");
    // split drops trailing empty parts, so "HFIX" yields one part and gives an empty list, as does
    // a name with no x.
    if (splitParts == null || splitParts.length < 2)
    {
      return entries;
    }

    // The id is the text between the first and second x, so "HFIX12X3" gives "12", not "12X3".
    String id = splitParts[1];
      
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        String name = entry.getName();
        // The length check covers a name equal to the id, where there is no preceding character to
        // test.
        if (name.endsWith(id)
            && (name.length() == id.length() || !Character.isDigit(name.charAt(name.length() - id.length() - 1))))
        {
          entries.add(entry.clone());
        }
      }
    }
    return entries;
  }

  public String getTargetRelease(String aHotFixName)
  {
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          return entry.getTargetRelease();
        }
      }
    }
    // This sentinel is returned only when no entry has the name; a found entry returns its own
    // release.
    return "UNKNOWN_TARGET_RELEASE";
  }

  public String getTargetProduct(String aHotFixName)
  {
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          return entry.getTargetProduct();
        }
      }
    }
    // A found entry may return null here, since entries may have no target product.
    return "UNKNOWN_TARGET_PRODUCT";
  }

  public String getDescription(String aHotFixName)
  {
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          return entry.getDescription();
        }
      }
    }
    // Fallback text when the hotfix is not in the catalog.
    return "Summary of this hotfix is not available. Please contact PegaSupport for more details. ";
  }

  public List<HotFixEntry> getValidForDependencyHotFixEntries(String aHotFixName)
  {
    List<HotFixEntry> entries = new ArrayList<>();
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        // Every entry with the name that is valid for dependency is included, each as a clone.
        if (entry.getName().equalsIgnoreCase(aHotFixName))
        {
          if (entry.isValidForDependency())
          {
            entries.add(entry.clone());
          }
        }
      }
    }
    return entries;
  }

  /**
   * Last update Date is set each time entries or products are added, removed or set,
   * and each time a description is changed using setDescription.
   **/

  public Date getLastUpdateDate()
  {
    synchronized (CatalogContents)
    {
      // Read under the same lock the entry mutators use when they restamp the date.
      return LastUpdateDate;
    }
  }

  public boolean setDescription(String aPatchID, String aDescription)
  {
    boolean isUpdated = false;
    synchronized (CatalogContents)
    {
      HotFixEntry entry;
      for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
      {
        entry = it.next();
        // All matching entries get the description, and the date changes only when at least one
        // matched.
        if (entry.getName().equalsIgnoreCase(aPatchID))
        {
          entry.setDescription(aDescription);
          LastUpdateDate = new Date();
          isUpdated = true;
        }
      }
    }
    return isUpdated;
  }

  public void dumpCatalog()
  {
    try
    {
      // Each line lists fields separated by "<", joins ruleset and version with "#", and ends in
      // CRLF; any exception is logged and not rethrown.
      PRFileWriter objFW = new PRFileWriter("/UPDATEMANAGER/" + "Inventory" + ".txt", false);
      synchronized (CatalogContents)
      {
        HotFixEntry entry;
        for (Iterator<HotFixEntry> it = CatalogContents.iterator(); it.hasNext();)
        {
          entry = it.next();
          StringBuffer sbEntry = new StringBuffer();
          sbEntry.append(entry.getName()).append("<");
          sbEntry.append(entry.getTargetRelease()).append("<");
          sbEntry.append(entry.getType()).append("<");
          if (entry.getType().equals("RULE"))
          {
            // A rule entry without rule details writes only its name, release and type.
            IParInventory.IInventoryInstance objII = entry.getRuleDetails();
            if (objII != null)
            {
              sbEntry.append(objII.getRuleName()).append("<");
              sbEntry.append(objII.getClassName()).append("<");
              sbEntry.append(objII.getRuleSet()).append("#");
              sbEntry.append(objII.getRuleSetVersion()).append("<");
              sbEntry.append(objII.getDateTime()).append("<");
              sbEntry.append(objII.getInsKey()).append("<");
            }
          }
          else
          {
            CodeDescriptor objCD = entry.getCodeDetails();
            sbEntry.append(objCD.getClassName()).append("<");
            sbEntry.append(objCD.getPackage()).append("<");
            sbEntry.append(objCD.getSHA1Hash()).append("<");
            sbEntry.append(objCD.getJar()).append("<");
          }
          objFW.append(sbEntry.toString());
          objFW.append("\r\n".getBytes());
        }
        // Committed once, after every entry has been written under the lock.
        objFW.commit();
      }
    }
    catch (Exception e)
    {
      oLog.error(e.getMessage(), e);
    }
  }

  public Iterator<HotFixEntry> iterator()
  {
    // Iterates the live list rather than a copy, and this method takes no lock.
    return CatalogContents.iterator();
  }
  

  /**
   * Generate set of {Rulesetname, Rulesetversion} pairs for a collection of hotfixes.
   * @param hotfixIds null not allowed.
   * @return the ruleset name/version pairs of the rule-resolved rule entries of those hotfixes
   */
  public Set<RuleInventoryGenerator.NameVersionPair> getContainedRulesets(Collection<String> hotfixIds)
  {
    if(hotfixIds == null)
      throw new IllegalArgumentException("hotfixIds cannot be null");
    
    Set<RuleInventoryGenerator.NameVersionPair> rsPairs = new HashSet<RuleInventoryGenerator.NameVersionPair>();
    
    synchronized (this.CatalogContents)
    {
      for(HotFixEntry entry : CatalogContents)
      {
        // Only rule entries whose details are rule-resolved count; the set merges hotfixes that
        // share a ruleset name and version.
        if(entry.getType().equals("RULE") && entry.getRuleDetails()
            .isRuleResolved() && hotfixIds.contains(entry.getName()))
        {
          rsPairs.add(new RuleInventoryGenerator.NameVersionPair(entry.getRuleDetails().getRuleSetName(), entry.getRuleDetails()
              .getRuleSetVersion()));
        }
      }
    }
    
    return rsPairs;
  }


  /**
   * Generate set of Keys for non-rule-resolved hotfixes.
   * @param hotfixIds null not allowed
   * @return the keys of the non-rule-resolved rule entries of those hotfixes
   */
  public Set<String> getNonRuleResolvedKeys(Collection<String> hotfixIds)
  {
    if(hotfixIds == null)
      throw new IllegalArgumentException("hotfixIds cannot be null");
    
    Set<String> keys = new HashSet<String>();
    
    synchronized (this.CatalogContents)
    {
      for(HotFixEntry entry : CatalogContents)
      {
        // The complement of getContainedRulesets: rule entries that are not rule-resolved
        // contribute their keys.
        if(entry.getType().equals("RULE") && !entry.getRuleDetails()
            .isRuleResolved() && hotfixIds.contains(entry.getName()))
        {
          keys.add(entry.getRuleDetails().getKey());
        }
      }
    }
    
    return keys;
  }
  
  /*
   * Filtered Product Changes
   */
  
  public boolean isCatalogFiltered(){
    // CatalogUtils rejects a filtered catalog only when none of the installed products passes
    // checkFilterForProduct.
    return (filteredProductList != null && !filteredProductList.isEmpty());
  }
  
  public List<ProductReleasePair> getProductList(){
    return this.filteredProductList;
  }
  
  public void setProductList(List<ProductReleasePair> productsToSet){
    // The given list itself is stored, so later changes by the caller show here; passing null
    // leaves the catalog unfiltered.
    synchronized(this.filteredProductList){
      this.LastUpdateDate = new Date();
      this.filteredProductList = productsToSet;
    }
  }
  
  public boolean addProducts(List<ProductReleasePair> productsToAdd){
    boolean addAll;
    synchronized(this.filteredProductList){
      this.LastUpdateDate = new Date();
      addAll = this.filteredProductList.addAll(productsToAdd);
    }
    return addAll;
  }
  
  public boolean removeProducts(List<ProductReleasePair> productsToRemove){
    boolean removeAll;
    synchronized(this.filteredProductList){
      this.LastUpdateDate = new Date();
      removeAll = this.filteredProductList.removeAll(productsToRemove);
    }
    return removeAll;
  }

  
  public boolean checkFilterForProduct(ProductReleasePair pair)
  {
    // Uses List.contains, so matching depends on the pair's equals method.
    return this.filteredProductList.contains(pair);
  }
  
  public Date getPackageDate(String patchID)
  {
    // Unlike the other lookups, this match is case-sensitive and returns null when no entry has
    // the ID.
    for(HotFixEntry entry : CatalogContents)
    {
      if(entry.getName().equals(patchID))
        return entry.getPackageDate();
    }
    return null;
  }
  
  public Set<String> getRemovedJars(String productName , String productVersion)
  {
    // A cache hit returns the same set instance handed out earlier.
    Set<String> jarsToRemove = removedJarsCache.get(productName+productVersion);
    
    if(jarsToRemove != null)
    {
      return jarsToRemove;
    }
    
    jarsToRemove = new HashSet<String>();
    for(HotFixEntry entry : CatalogContents)
    {
      // productName must be non-null; entries with no target product never match.
      if(productName.equals(entry.getTargetProduct()) && productVersion.equals(entry.getTargetRelease()))
      {
        jarsToRemove.addAll(entry.getJarsToRemove());
      }
    }
    removedJarsCache.put(productName+productVersion, jarsToRemove);
    return jarsToRemove;
  }
  
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    // When the stream holds no value for the cache field it stays null, so it is recreated here to
    // keep getRemovedJars working.
    stream.defaultReadObject();
    if(removedJarsCache == null)
    {
      removedJarsCache = new HashMap<String, Set<String>>();
    }
  }
  
}
