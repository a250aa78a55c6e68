/*
 * An immutable JSON value object made by its Builder, in which the property is required and the
 * order is optional.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A property the results are sorted by; without an order the service's default applies.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"property", "sortOrder"})
public class SortableProperty {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // Jackson writes these constants by their names, "ASC" and "DESC".
  public enum SortOrder {
    ASC,
    DESC
  }

  private final String property;
  // When null, the order is left out of the JSON.
  private final SortOrder sortOrder;

  private SortableProperty(Builder builder) {
    this.property = builder.property;
    this.sortOrder = builder.sortOrder;
  }

  @JsonGetter("property")
  public String getProperty() {
    return property;
  }

  @JsonGetter("sortOrder")
  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public static class Builder {
    private final String property;
    private SortOrder sortOrder;

    public Builder(String property) {
      // Requiring the property when the builder is created makes a missing one fail at once,
      // rather than when the JSON is written.
      this.property = Objects.requireNonNull(property);
    }

    public Builder sortOrder(SortOrder sortOrder) {
      this.sortOrder = sortOrder;
      return this;
    }

    public SortableProperty build() {
      return new SortableProperty(this);
    }
  }
}
