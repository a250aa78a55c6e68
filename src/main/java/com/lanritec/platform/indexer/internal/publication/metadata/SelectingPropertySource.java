package com.lanritec.platform.indexer.internal.publication.metadata;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;
import com.lanritec.platform.indexer.publication.metadata.PredefinedPropertySource;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Default property source for the indexing model imported into the engine.
 * It selects the correct {@link ModelPropertySource} based on the provided model type name.
 */
public class SelectingPropertySource implements PredefinedPropertySource {
  /**
   * RCS version information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: $");
  /**
   * Property sources for all supported modelTypes, indexed by their name.
   */
  private final Map<String, ModelPropertySource> propertySources;
  /**
   * Null object of {@link ModelPropertySource}.
   */
  private final ModelPropertySource emptySource = new ModelPropertySource() {
    @Override
    public String getModelTypeName() {
      // An empty type name means the fallback never collides with a real source.
      return "";
    }

    @Override
    public Set<String> fetchRequiredPropertiesForClass(String className) {
      return ImmutableSet.of();
    }

    @Override
    public Set<String> fetchUnwantedPropertiesForClass(String className) {
      return ImmutableSet.of();
    }
  };

  /**
   * Constructs the property source selector.
   * @param propertySources collection of all possible property source for models
   */
  @Inject
  public SelectingPropertySource(Set<ModelPropertySource> propertySources) {
    // Collectors.toMap throws IllegalStateException if two injected sources report the same model
    // type name.
    this.propertySources = propertySources.stream()
      .collect(Collectors.toMap(ModelPropertySource::getModelTypeName, Function.identity()));
  }

  @Override
  public ModelPropertySource selectPropertySource(String modelType) {
    // Unknown model types get the fallback, which neither adds nor skips any property, so callers
    // never receive null.
    return propertySources.getOrDefault(modelType, emptySource);
  }
}
