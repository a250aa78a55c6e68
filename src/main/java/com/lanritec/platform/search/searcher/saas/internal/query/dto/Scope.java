/*
 * Names the class whose instances a query searches, written under the JSON key "class".
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What a query searches: the instances of a class.
 */
public class Scope {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String className;

  public Scope(String className) {
    this.className = className;
  }

  /**
   * The JSON name differs from the getter name.
   */
  @JsonGetter("class")
  public String getClassName() {
    return className;
  }
}
