/*
 * One node of a dependency tree, with final fields: collectDependents in CaseCrawler reads the
 * class and the key property to build one query, then recurses into the child list.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.List;

/**
 * An association of a case with the instances that belong to it: the instances of a class whose
 * key property holds the key of the instance they depend on, with their own dependents in turn
 * (a case's pulse messages and their replies, its attachments and their files, notes, links).
 */
public class CaseDependency {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String className;
  private final String keyProperty;
  private final List<CaseDependency> dependencies;

  public CaseDependency(String className, String keyProperty) {
    // With an empty list, collectDependents has nothing to loop over and stops at this node.
    this(className, keyProperty, Collections.<CaseDependency>emptyList());
  }

  public CaseDependency(String className, String keyProperty, List<CaseDependency> dependencies) {
    this.className = className;
    this.keyProperty = keyProperty;
    // The list is kept as passed, so later changes a caller makes to it show through
    // getDependencies.
    this.dependencies = dependencies;
  }

  public String getClassName() {
    return className;
  }

  public String getKeyProperty() {
    return keyProperty;
  }

  public List<CaseDependency> getDependencies() {
    return dependencies;
  }
}
