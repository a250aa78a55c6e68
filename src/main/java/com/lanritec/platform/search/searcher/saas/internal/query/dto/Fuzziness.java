/*
 * An immutable JSON value object made by its Builder, in which every field is optional. An unset
 * field stays null and NON_NULL leaves it out, so a Fuzziness with nothing set serializes as {}.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * How loosely the words of a full text search may match: the edit distance allowed ("AUTO", "1",
 * "2"), how many leading characters must match exactly, and how many variants a word may expand
 * to.
 */
@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"editDistance", "prefixLength", "maxExpansions"})
public class Fuzziness {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // Held as a string because the distance may be a word such as "AUTO" as well as a number.
  private final String editDistance;
  // Boxed so that "not set" can be null. The builder takes int, so once a value is set it cannot
  // be reset to null.
  private final Integer prefixLength;
  private final Integer maxExpansions;

  private Fuzziness(Builder builder) {
    this.editDistance = builder.editDistance;
    this.prefixLength = builder.prefixLength;
    this.maxExpansions = builder.maxExpansions;
  }

  @JsonGetter("editDistance")
  public String getEditDistance() {
    return editDistance;
  }

  @JsonGetter("prefixLength")
  public Integer getPrefixLength() {
    return prefixLength;
  }

  @JsonGetter("maxExpansions")
  public Integer getMaxExpansions() {
    return maxExpansions;
  }

  @Override
  public String toString() {
    // Unset fields appear as "null" in this text.
    return "Fuzziness{editDistance=" + editDistance + ", prefixLength=" + prefixLength
        + ", maxExpansions=" + maxExpansions + '}';
  }

  public static class Builder {
    private String editDistance;
    private Integer prefixLength;
    private Integer maxExpansions;

    /**
     * The value is not checked here; any string, or null, is passed on as it is.
     */
    public Builder editDistance(String editDistance) {
      this.editDistance = editDistance;
      return this;
    }

    public Builder prefixLength(int prefixLength) {
      this.prefixLength = prefixLength;
      return this;
    }

    public Builder maxExpansions(int maxExpansions) {
      this.maxExpansions = maxExpansions;
      return this;
    }

    public Fuzziness build() {
      return new Fuzziness(this);
    }
  }
}
