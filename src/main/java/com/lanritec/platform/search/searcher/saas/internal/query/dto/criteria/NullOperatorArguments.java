package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class represents arguments object for null check operators.
 */
@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"property", "emptyAsNull"})
public class NullOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String property;
  // A Boolean wrapper is used rather than a primitive so that "not set" can be null and be omitted
  // by NON_NULL.
  private final Boolean emptyAsNull;

  /**
   * Creates a simple property arguments object with the emptyAsNull flag.
   *
   * @param property the property to be filtered.
   * @param emptyAsNull the emptyAsNull value.
   */
  public NullOperatorArguments(String property, Boolean emptyAsNull) {
    this.property = property;
    this.emptyAsNull = emptyAsNull;
  }

  /**
   * Creates a simple property arguments object without the emptyAsNull flag.
   *
   * @param property the property to be filtered.
   */
  public NullOperatorArguments(String property) {
    // With a null flag the JSON holds only "property", and the server default for emptyAsNull
    // applies.
    this(property, null);
  }

  @JsonGetter("property")
  String getProperty() {
    return property;
  }

  // Serialized only when the flag was given explicitly; both true and false are sent.
  @JsonGetter("emptyAsNull")
  Boolean getEmptyAsNull() {
    return emptyAsNull;
  }
}
