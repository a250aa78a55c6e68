package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * This interface holds export metadata that is not code: dependencies, non-versioned rules and
 * data for revalidating and updating dependent apps.
 */
public interface IExportMetadata
{
  static final String VERSION = ModuleVersion.register("$Id: IExportMetadata.java 146848 2015-08-05 08:38:10Z DevEcho $");

  Set<RuleMetadata> getNonVersionedRuleMetadata();

  Set<ProductMetadata> getProductDependencyMetadata();

  Set<HFixMetadata> getHFixDependencyMetadata();
  
  /**
   * <p>This method shall return the information about all non code artifacts that
   * must be:</p>
   * <ul>
   * <li>revalidated</li>
   * <li>saved</li>
   * <li>updated </li>
   * </ul>
   * @return the aggregation per app of RevalidateAndSaveMetadata that contains all info for above.
   */
  RevalidateAndSaveMetadata getRevalidateAndSaveMetadata();
  
  Set<UpdateDependentAppsMetadata> getUpdateDependentAppsMetadata();

  void addNonVersionedRuleMetadata(String aRuleType, String aInsName, String aRulesetName, String aInsKey);
  
  // Removes the non versioned rule metadata entry matching the given instance key.
  void removeNonVersionedRuleMetadata(String aInsKey);

  void addProductDependencyMetadata(ProductMetadata productMetadata);

  void addHFixDependencyMetadata(HFixMetadata hfixMetadata);
  
  /**
   * <p>This method shall record the needed metadata about an App that will need to be:</p>
   * <ul>
   * <li>saved</li>
   * <li>revalidated</li>
   * <li>updated whenever apps that depend on it are updated</li>
   * </ul>
   * @param revalidateAndSaveMetadata
   */
  void addRevalidateAndSaveMetadata(RevalidateAndSaveMetadata revalidateAndSaveMetadata);
  
  /**
   * This method shall record the metadata needed for dependent apps for when this archive gets imported.
   * @param updateDependentAppsMetadata Metadata for its dependent apps
   */
  void addUpdateDependentAppsMetadata(UpdateDependentAppsMetadata updateDependentAppsMetadata);
}
