package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Decides what properties and the values of those properties to fetch from the database. An
 * immutable value object with a fluent builder for creation.
 */
public class InstanceSelector {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final DataModelFilterType filterType;
  private final List<String> filterElements;
  private final List<String> projectionElements;

  private InstanceSelector(Builder builder) {
    this.filterType = Objects.requireNonNull(
        builder.filterType, "InstanceSelector.filterType cannot be null");
    // Copied into immutable lists, so later changes to the builder's collections do not affect the
    // selector.
    this.filterElements =
        null == builder.filterElements ? ImmutableList.of() : ImmutableList.copyOf(builder.filterElements);
    this.projectionElements =
        null == builder.projectionElements ? null : ImmutableList.copyOf(builder.projectionElements);
  }

  /**
   * @return a builder that <b>must</b> be invoked with filter elements to get applied.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Convenience over {@link #builder()}.
   */
  public static InstanceSelector filter(DataModelFilterType type, Collection<String> filterElements) {
    return builder()
        .filter(type, filterElements)
        .build();
  }

  public DataModelFilterType getFilterType() {
    return filterType;
  }

  public List<String> getFilterElements() {
    return filterElements;
  }

  public List<String> getProjectionElements() {
    return projectionElements;
  }

  /**
   * Adds the additional query info to the original query spec to select only the desired instances.
   *
   * @param spec a specification
   */
  public void populateListSpecification(BasicListSpecification spec) {
    // Any type but ALL adds an IN condition on that type's filter property; an empty element list
    // still adds the condition.
    if (DataModelFilterType.ALL != getFilterType()) {
      spec.addInCondition(getFilterType().getFilterProperty(), getFilterElements().toArray(new String[0]));
    }
    // A null projection leaves the spec's output properties untouched.
    if (null != getProjectionElements()) {
      spec.setOutputProperties(getProjectionElements().toArray(new String[0]));
    }
  }

  /**
   * Mutable and not thread safe; build fails with NullPointerException if filter was never called.
   */
  public static class Builder {

    private DataModelFilterType filterType;
    private Collection<String> filterElements;
    private List<String> projectionElements;

    public Builder filter(DataModelFilterType filterType, Collection<String> filterElements) {
      this.filterType = filterType;
      this.filterElements = filterElements;
      return this;
    }

    public Builder projection(List<String> elements) {
      this.projectionElements = elements;
      return this;
    }

    public InstanceSelector build() {
      return new InstanceSelector(this);
    }

  }

}
