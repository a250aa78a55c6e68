/*
 * Builds class index structures for one custom index. It keeps the inherited walk over the class
 * and its descendants but sends every description to the custom description helper, with the index
 * name fixed at construction. So every known class in the structure names the same index, and an
 * unknown one has an empty description.
 */
package com.lanritec.platform.pegasearch.internal.structure;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;

import java.util.Collection;
import java.util.Optional;

/**
 * The index structure of a class held in a custom index: the class and its descendants all lie in
 * that one index.
 */
public class CustomIndexStructureService extends IndexStructureService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final CustomIndexDescriptionHelper descriptionHelper;
  private final String customIndexName;

  public CustomIndexStructureService(CustomIndexDescriptionHelper descriptionHelper, String customIndexName,
                                     Collection<String> indexProperties) {
    super(descriptionHelper, indexProperties);
    this.descriptionHelper = descriptionHelper;
    this.customIndexName = customIndexName;
  }

  /**
   * Called by the inherited getIndexStructure for the class and for each descendant, with the
   * index properties given at construction.
   */
  @Override
  protected Optional<IndexDescription> describe(String className, String tenantId, Collection<String> properties) {
    return descriptionHelper.describe(customIndexName, className, tenantId, properties);
  }
}
