/*
 * Collects the metadata gathered about an archive being deployed: size, code-set identity, code
 * jar names, database-name synchronization lists, missing dependencies, and the archives it
 * contains, keyed by file name. Populators fill it through setters and add methods, and callers
 * read it through the ArchiveMetadata getters. Two styles of update coexist: some setters replace
 * the stored collection outright, while others merge non-empty input into a collection created
 * with the object. Inventory-derived lists are built on first read from the aggregated inventory
 * of all contained archives and are then kept.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.AggregateInventory;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.HFixMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MissingDependencies;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.ProductMetadata;
import com.lanritec.belvarex.priv.rulemgmt.RevalidateAndSaveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.RuleMetadata;
import com.lanritec.belvarex.priv.rulemgmt.UpdateDependentAppsMetadata;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ArchiveMetadataImpl implements ArchiveMetadata {
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final long serialVersionUID = 8874269081165262359L;

  /**
   * Stays zero until setLength is called; the application-bundle populator sets it from the
   * bundle's own length.
   */
  private long length = 0;
  private String codeSetName;
  private String codeSetVersion;

  /**
   * handles and ruleTypes, like inventoryInstances, stay empty until their getters first fill them
   * from the inventory; codeJarNames is filled by setCodeJarNames or addCodeJarName instead.
   */
  private List<String> handles = new ArrayList<>();
  private List<String> ruleTypes = new ArrayList<>();
  private List<String> codeJarNames = new ArrayList<>();

  /**
   * Fields that start as the shared immutable empty list are only ever replaced whole by their
   * setters, never appended to.
   */
  private List<String> sqlStatements = Collections.emptyList();
  private List<Inventory.InventoryInstance> inventoryInstances = new ArrayList<>();
  private List<String> missingPrerequisites = Collections.emptyList();
  /**
   * Fields that start as a fresh ArrayList are appended to by their set methods, so repeated calls
   * accumulate.
   */
  private List<HFixMetadata> missingHotfixDependencies = new ArrayList<>();

  private List<String> invalidDatabaseNames = Collections.emptyList();
  private List<String> validDatabaseNames = Collections.emptyList();
  private List<String> missingDatabaseNames = Collections.emptyList();
  private List<MissingDependencies> missingDependencies = new ArrayList<>();
  private List<String> databaseNamesToInsert = Collections.emptyList();
  private List<String> databaseNamesToUpdate = Collections.emptyList();

  private List<ProductMetadata> missingProductDependencies = new ArrayList<>();

  /**
   * Insertion-ordered, so the aggregated inventory visits archives in the order they were first
   * added.
   */
  private Map<String, PegaArchive> pegaArchiveMap = new LinkedHashMap<>();
  private List<RuleMetadata> missingNRRRs = Collections.emptyList();

  /**
   * Keeps every added key in order, duplicates included.
   */
  private List<String> applicationKeys = new LinkedList<>();

  // Structure: <ApplicationPzInsKeys, RevalidateAndSaveMetadata>
  private Map<String, RevalidateAndSaveMetadata> revalidateAndSaveMetadata = new LinkedHashMap<>();

  // structure:
  // <ApplicationPzInsKeys, Set of { RulesetLabelPzInsKey,
  // Set of { ApplicationPzInsKeys, DependentRulesetLabelPzInsKeys } }
  private Map<String, Set<UpdateDependentAppsMetadata>> updateDependentApplicationsMetadata = new LinkedHashMap<>();

  @Override
  public List<String> getSQLStatements() {
    // Read-only view over the current list; setSQLStatements later swaps in a new list, so a view
    // taken earlier keeps showing the old one.
    return Collections.unmodifiableList(this.sqlStatements);
  }

  public void setSQLStatements(List<String> sqlStatements) {
    this.sqlStatements = sqlStatements;
  }

  @Override
  public List<String> getDatabaseNamesToInsert() {
    return Collections.unmodifiableList(this.databaseNamesToInsert);
  }

  public void setDatabaseNamesToInsert(List<String> databaseNamesToInsert) {
    this.databaseNamesToInsert = databaseNamesToInsert;
  }

  @Override
  public List<String> getMissingDatabaseNames() {
    return Collections.unmodifiableList(this.missingDatabaseNames);
  }

  public void setMissingDatabaseNames(List<String> missingDatabaseNames) {
    this.missingDatabaseNames = missingDatabaseNames;
  }

  @Override
  public List<String> getInvalidDatabaseNames() {
    return Collections.unmodifiableList(this.invalidDatabaseNames);
  }

  public void setInvalidDatabaseNames(List<String> invalidDatabaseNames) {
    this.invalidDatabaseNames = invalidDatabaseNames;
  }

  @Override
  public List<String> getValidDatabaseNames() {
    return Collections.unmodifiableList(this.validDatabaseNames);
  }

  public void setValidDatabaseNames(List<String> validDatabaseNames) {
    this.validDatabaseNames = validDatabaseNames;
  }

  @Override
  public List<String> getDatabaseNamesToUpdate() {
    return Collections.unmodifiableList(this.databaseNamesToUpdate);
  }

  public void setDatabaseNamesToUpdate(List<String> databaseNamesToUpdate) {
    this.databaseNamesToUpdate = databaseNamesToUpdate;
  }

  @Override
  public List<HFixMetadata> getMissingHotfixDependencies() {
    // Returns the live list, so callers can modify it directly, unlike the database-name getters.
    return this.missingHotfixDependencies;
  }

  /**
   * Despite the name, this appends rather than replaces: calling it with [a] then [b] leaves [a,
   * b], and null or empty input changes nothing.
   */
  public void setMissingHotfixDependencies(List<HFixMetadata> missingHotfixDependencies) {
    if (!EmptyUtils.isNullOrEmpty(missingHotfixDependencies))
      this.missingHotfixDependencies.addAll(missingHotfixDependencies);
  }

  @Override
  public List<MissingDependencies> getMissingDependencies() {
    return this.missingDependencies;
  }

  /**
   * Appends like setMissingHotfixDependencies; null or empty input is ignored.
   */
  public void setMissingDependencies(List<MissingDependencies> missingDependencies) {
    if (!EmptyUtils.isNullOrEmpty(missingDependencies))
      this.missingDependencies.addAll(missingDependencies);
  }

  @Override
  public List<ProductMetadata> getMissingProductDependencies() {
    return this.missingProductDependencies;
  }

  public void setMissingProductDependencies(List<ProductMetadata> missingProductDependencies) {
    if (!EmptyUtils.isNullOrEmpty(missingProductDependencies))
      this.missingProductDependencies.addAll(missingProductDependencies);
  }

  @Override
  public String getCodeSetName() {
    return codeSetName;
  }

  public void setCodeSetName(String codeSetName) {
    this.codeSetName = codeSetName;
  }

  @Override
  public String getCodeSetVersion() {
    return codeSetVersion;
  }

  public void setCodeSetVersion(String codeSetVersion) {
    this.codeSetVersion = codeSetVersion;
  }

  public void setMissingNRRRs(List<RuleMetadata> missingNRRRs) {
    this.missingNRRRs = missingNRRRs;
  }

  @Override
  public List<RuleMetadata> getMissingNRRRs() {
    return this.missingNRRRs;
  }

  public void setMissingPrerequisites(List<String> missingPrerequisites) {
    this.missingPrerequisites = missingPrerequisites;
  }

  @Override
  public List<String> getMissingPrerequisites() {
    return this.missingPrerequisites;
  }

  public void setLength(long length) {
    this.length = length;
  }

  @Override
  public long getLength() {
    return this.length;
  }

  @Override
  public Map<String, PegaArchive> getPegaArchives() {
    return this.pegaArchiveMap;
  }

  /**
   * Keyed by file name: adding a.jar, b.jar, then another a.jar leaves two entries in the order a,
   * b, with a mapped to the newer archive.
   */
  public void addToPegaArchiveMap(PegaArchive archive) {
    this.pegaArchiveMap.put(archive.getFileName(), archive);
  }

  @Override
  public Inventory getInventory() {
    // A new aggregate is built on every call, so it reflects archives added since the last call;
    // the caching getters below call this on each cache miss.
    AggregateInventory aggregatedInventory = new AggregateInventory();

    for (PegaArchive pa : this.pegaArchiveMap.values()) {
      aggregatedInventory.add(pa.getInventory());
    }

    return aggregatedInventory;
  }

  public void setCodeJarNames(List<String> codeJarNames) {
    this.codeJarNames = codeJarNames;
  }

  @Override
  public List<String> getCodeJarNames() {
    return Collections.unmodifiableList(this.codeJarNames);
  }

  /**
   * Skips null or empty names and appends to whichever list setCodeJarNames last stored.
   */
  public void addCodeJarName(String jarName) {
    if (!EmptyUtils.isNullOrEmpty(jarName)) {
      this.codeJarNames.add(jarName);
    }
  }

  @Override
  public List<Inventory.InventoryInstance> getInventoryInstances() {
    // Fills the cache only while it is empty; if the inventory yields nothing, the next call
    // rebuilds the inventory and tries again, but once filled the list is returned as is even if
    // more archives are added.
    if (EmptyUtils.isNullOrEmpty(this.inventoryInstances)) {
      TreeSet<Inventory.InventoryInstance> instances = getInventory().getCollection(null);
      if (!EmptyUtils.isNullOrEmpty(instances))
        this.inventoryInstances.addAll(instances);
    }

    return this.inventoryInstances;
  }

  @Override
  public List<String> getHandles() {
    if (EmptyUtils.isNullOrEmpty(this.handles)) {
      // Same caching as getInventoryInstances, here over the inventory's keys in the TreeSet's
      // sorted order.
      TreeSet<String> keys = getInventory().getKeys();
      if (!EmptyUtils.isNullOrEmpty(keys))
        this.handles.addAll(keys);
    }

    return this.handles;
  }

  @Override
  public List<String> getRuleTypes() {
    if (EmptyUtils.isNullOrEmpty(this.ruleTypes)) {
      // Same caching, using the inventory's class names in the TreeSet's sorted order.
      TreeSet<String> classes = getInventory().getClasses();
      if (!EmptyUtils.isNullOrEmpty(classes))
        this.ruleTypes.addAll(classes);
    }

    return this.ruleTypes;
  }

  public List<String> getApplicationKeys() {
    return this.applicationKeys;
  }

  /**
   * Appends all keys in the iteration order of the given collection.
   */
  public void addApplicationKeys(Collection<String> keys) {
    this.applicationKeys.addAll(keys);
  }

  @Override
  public Map<String, RevalidateAndSaveMetadata> getRevalidateAndSaveMetadata() {
    return revalidateAndSaveMetadata;
  }

  @Override
  public Map<String, Set<UpdateDependentAppsMetadata>> getUpdateDependentApplicationsMetadata() {
    return updateDependentApplicationsMetadata;
  }

  /**
   * Merges via putAll: an entry whose key already exists is overwritten by the new value, and
   * other existing entries stay.
   */
  public void setRevalidateAndSaveMetadata(Map<String, RevalidateAndSaveMetadata> revalidateAndSaveMetadata) {
    if (!EmptyUtils.isNullOrEmpty(revalidateAndSaveMetadata))
      this.revalidateAndSaveMetadata.putAll(revalidateAndSaveMetadata);
  }

  /**
   * Merges the same way; each key's whole Set is replaced, not combined with the existing Set.
   */
  public void setUpdateDependentApplicationsMetadata(
      Map<String, Set<UpdateDependentAppsMetadata>> updateDependentApplicationsMetadata) {
    if (!EmptyUtils.isNullOrEmpty(updateDependentApplicationsMetadata))
      this.updateDependentApplicationsMetadata.putAll(updateDependentApplicationsMetadata);
  }
}
