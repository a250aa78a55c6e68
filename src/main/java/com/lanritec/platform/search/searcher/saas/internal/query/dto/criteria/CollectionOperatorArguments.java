package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The class represents arguments object for operators on collections.
 */
@JsonPropertyOrder({"property", "literals"})
public class CollectionOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String property;
  private final List<String> literals;

  /**
   * Creates a new collection operator arguments object.
   *
   * @param property the property for the arguments collection.
   * @param literals the literals for the arguments collection.
   */
  public CollectionOperatorArguments(String property, List<String> literals) {
    // The list is stored by reference, not copied, so later changes by the caller show up in the
    // serialized literals.
    this.property = property;
    this.literals = literals;
  }

  // Package-private getters are serialized only because @JsonGetter marks them explicitly.
  @JsonGetter("property")
  String getProperty() {
    return property;
  }

  @JsonGetter("literals")
  List<String> getLiterals() {
    return literals;
  }
}
