/*
 * Holds the arguments of a free-text search: the phrase, the properties to search and an optional
 * fuzziness. Serialization goes through the annotated fields in the order phrase, properties,
 * enableQueryString, fuzziness. NON_NULL drops fuzziness when it is absent. enableQueryString is
 * set to true in the only constructor, so it is always sent as true.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Fuzziness;

import java.util.List;
import java.util.Objects;

/**
 * The class represents arguments object for search operators.
 */
@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"phrase", "properties", "enableQueryString", "fuzziness"})
public class SearchOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @JsonProperty("phrase")
  private final String phrase;
  @JsonProperty("properties")
  private final List<String> properties;
  @JsonProperty("enableQueryString")
  private final boolean enableQueryString;
  @JsonProperty("fuzziness")
  private final Fuzziness fuzziness;

  // A null phrase or a null properties list throws a NullPointerException. ImmutableList.copyOf
  // also rejects null elements, and it copies the list so later changes by the caller are not seen
  // here.
  public SearchOperatorArguments(String phrase, List<String> properties, Fuzziness fuzziness) {
    this.phrase = Objects.requireNonNull(phrase);
    this.properties = ImmutableList.copyOf(properties);
    this.fuzziness = fuzziness;
    this.enableQueryString = true;
  }

    public String getPhrase() {
        return phrase;
    }

    public List<String> getProperties() {
        return properties;
    }

    public Fuzziness getFuzziness() {
        return fuzziness;
    }

    // Includes phrase, properties and fuzziness but not enableQueryString.
    @Override
    public String toString() {
        return "SearchOperatorArguments{" +
                "phrase='" + phrase + '\'' +
                ", properties=" + properties +
                ", fuzziness=" + fuzziness +
                '}';
    }
}
