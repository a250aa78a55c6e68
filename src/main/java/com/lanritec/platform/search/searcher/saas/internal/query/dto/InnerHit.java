/*
 * An immutable JSON value object made by its Builder, used in the inner hits of a Collapse.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The hits kept inside each collapsed group: how many, sorted by which property.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"size", "sortableProperty"})
public class InnerHit {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // Being a primitive, size is never null, so NON_NULL never drops it; when the builder never sets
  // it, it is written as "size": 0.
  private final int size;
  // Left out of the JSON when null.
  private final SortableProperty sortableProperty;

  private InnerHit(Builder builder) {
    this.size = builder.size;
    this.sortableProperty = builder.sortableProperty;
  }

  @JsonGetter("size")
  public int getSize() {
    return size;
  }

  @JsonGetter("sortableProperty")
  public SortableProperty getSortableProperty() {
    return sortableProperty;
  }

  public static class Builder {
    private int size;
    private SortableProperty sortableProperty;

    /**
     * The value is not checked here, so a negative size passes through unchanged.
     */
    public Builder size(int size) {
      this.size = size;
      return this;
    }

    public Builder sortableProperty(SortableProperty sortableProperty) {
      this.sortableProperty = sortableProperty;
      return this;
    }

    public InnerHit build() {
      return new InnerHit(this);
    }
  }
}
