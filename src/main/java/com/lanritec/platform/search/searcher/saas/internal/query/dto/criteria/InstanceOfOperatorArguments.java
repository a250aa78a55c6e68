/*
 * Exposes a ClassCriteria as the arguments of a class-membership check. Each getter reads the
 * wrapped ClassCriteria at serialization time, giving "class", "withDescendants" and an optional
 * nested "criteria" in that order. NON_NULL leaves out null class names and criteria. withCriteria
 * builds a new arguments object around the ClassCriteria that classCriteria.withCriteria returns.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.ClassCriteria;

/**
 * The class represents arguments object for 'instanceOf' operators.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"class", "withDescendants", "criteria"})
public class InstanceOfOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClassCriteria classCriteria;

  public InstanceOfOperatorArguments(ClassCriteria classCriteria) {
    this.classCriteria = classCriteria;
  }

  @JsonGetter("class")
  public String getClassName() {
    return classCriteria.getClassName();
  }

  // A primitive boolean, so NON_NULL never drops it and the key is always written.
  @JsonGetter("withDescendants")
  public boolean isWithDescendants() {
    return classCriteria.isWithDescendants();
  }

  // The nested expression serializes as a JSON object; it is omitted when ClassCriteria returns
  // null.
  @JsonGetter("criteria")
  public BooleanExpression getCriteria() {
    return classCriteria.getCriteria();
  }

  // Returns a new instance around classCriteria.withCriteria's result rather than assigning to the
  // final field of this one.
  public InstanceOfOperatorArguments withCriteria(BooleanExpression booleanExpression) {
    return new InstanceOfOperatorArguments(classCriteria.withCriteria(booleanExpression));
  }
}
