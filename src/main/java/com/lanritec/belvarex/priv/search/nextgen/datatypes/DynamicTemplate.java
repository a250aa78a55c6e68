/*
 * A named dynamic template that collects match conditions and one mapping field through fluent
 * methods returning this. Conditions are kept in the order they were added, and the mapping field
 * is null until setMapping is called.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic template of a search index mapping: fields not named in the mapping that meet all its
 * match conditions are mapped like the template's mapping definition.
 */
public class DynamicTemplate {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Fixed by the constructor and not checked, so it may be null.
   */
  private final String templateName;

  /** Conditions in the order they were added. */
  private final List<MatchCondition> matchConditions = new ArrayList<MatchCondition>();

  /**
   * Null until setMapping is called, so getMappingDefinition may return null.
   */
  private Field mappingDefinition;

  public DynamicTemplate(String aTemplateName) {
    templateName = aTemplateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public DynamicTemplate addMatchCondition(MatchCondition aCondition) {
    // Duplicates and null are stored as given, without checks.
    matchConditions.add(aCondition);
    return this;
  }

  public List<MatchCondition> getMatchConditions() {
    // Returns the internal list itself, so adding to or removing from it changes this template.
    return matchConditions;
  }

  /**
   * Sets the field whose options every matching field takes; its name is not used.
   */
  public DynamicTemplate setMapping(Field aMapping) {
    mappingDefinition = aMapping;
    return this;
  }

  public Field getMappingDefinition() {
    return mappingDefinition;
  }
}
