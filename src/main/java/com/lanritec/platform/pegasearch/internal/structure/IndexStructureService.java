/*
 * Builds the index structure a query uses for a class and its descendants by asking a description
 * helper about each class in turn. The class's own description decides whether any structure
 * exists at all. Descendants are then added after it, each with its own description or an empty
 * one. The finished map is frozen into a Structure that also records the distinct index names. The
 * describe hook is what subclasses replace to send every class to one custom index.
 */
package com.lanritec.platform.pegasearch.internal.structure;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.StructureProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The index structure of a class and the descendants a query takes in: for each of them the
 * description of the index it lies in. A class that is not indexed itself has no structure.
 */
public class IndexStructureService implements StructureProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexDescriptionHelper descriptionHelper;
  private final Collection<String> indexProperties;

  public IndexStructureService(IndexDescriptionHelper descriptionHelper, Collection<String> indexProperties) {
    this.descriptionHelper = descriptionHelper;
    this.indexProperties = indexProperties;
  }

  @Override
  public Optional<ClassIndexStructure> getIndexStructure(String className, Set<String> descendants, String tenantId) {
    Optional<IndexDescription> own = describe(className, tenantId, indexProperties);
    if (!own.isPresent()) {
      return Optional.empty();
    }
    Map<String, Optional<IndexDescription>> structure = new LinkedHashMap<>();
    structure.put(className, own);
    if (descendants != null) {
      for (String descendant : descendants) {
        // computeIfAbsent keeps the class's own entry if it also appears among the descendants. A
        // descendant with no description is still recorded, as an empty Optional.
        structure.computeIfAbsent(descendant, d -> describe(d, tenantId, indexProperties));
      }
    }
    return Optional.of(new Structure(structure));
  }

  protected Optional<IndexDescription> describe(String className, String tenantId, Collection<String> properties) {
    return descriptionHelper.describe(className, tenantId, properties);
  }

  /**
   * Holds an immutable copy of the map in insertion order, with the class first; the index name
   * set counts only present descriptions.
   */
  static final class Structure implements ClassIndexStructure {
    private final Map<String, Optional<IndexDescription>> structure;
    private final Set<String> indices;

    Structure(Map<String, Optional<IndexDescription>> structure) {
      this.structure = ImmutableMap.copyOf(structure);
      ImmutableSet.Builder<String> names = ImmutableSet.builder();
      structure.values().forEach(d -> d.ifPresent(description -> names.add(description.getName())));
      this.indices = names.build();
    }

    @Override
    public Optional<IndexDescription> getIndexDescription(String className) {
      return structure.getOrDefault(className, Optional.empty());
    }

    @Override
    public Map<String, Optional<IndexDescription>> getStructure() {
      return structure;
    }

    @Override
    public Set<String> getUniqueIndicesNames() {
      return indices;
    }

    /**
     * True when all described classes share one index. Classes with empty descriptions do not
     * count, so one indexed class with unindexed descendants still gives true.
     */
    @Override
    public boolean containedInSingleIndex() {
      return indices.size() == 1;
    }
  }
}
