/*
 * An immutable JSON value object built through its Builder. Inner hits are collected in the
 * builder and copied on build.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collapses the results to one per value of a property (the latest version of a rule, say), with
 * the hits kept inside each group.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"property", "innerHits"})
public class Collapse {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String property;
  // NON_EMPTY drops this list from the JSON when it is empty, and drops the property when it is
  // null.
  private final List<InnerHit> innerHits;

  private Collapse(Builder builder) {
    this.property = builder.property;
    // copyOf takes a snapshot, so adding more inner hits to the builder afterwards does not change
    // this Collapse. A null inner hit makes build throw NullPointerException.
    this.innerHits = ImmutableList.copyOf(builder.innerHits);
  }

  @JsonGetter("property")
  public String getProperty() {
    return property;
  }

  @JsonGetter("innerHits")
  public List<InnerHit> getInnerHits() {
    return innerHits;
  }

  public static class Builder {
    private String property;
    private final List<InnerHit> innerHits = new ArrayList<>();

    public Builder property(String property) {
      // Rejects null immediately. If property is never set, it stays null and NON_EMPTY leaves it
      // out of the JSON.
      this.property = Objects.requireNonNull(property);
      return this;
    }

    public Builder innerHit(InnerHit innerHit) {
      innerHits.add(innerHit);
      return this;
    }

    public Collapse build() {
      return new Collapse(this);
    }
  }
}
