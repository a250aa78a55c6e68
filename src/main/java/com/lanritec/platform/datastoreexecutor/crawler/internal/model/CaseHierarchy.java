/*
 * Models one node of a case type tree: the class name of the case type, child nodes for its
 * sub-case types, and a set of class names. The getters return the stored collections themselves,
 * so callers build the tree by adding to them directly.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CaseHierarchy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String caseTypeClass;
  private List<CaseHierarchy> subCaseTypeList;
  private Set<String> classesInHierarchy;

  public CaseHierarchy(String parentCasetypeClass) {
    this.caseTypeClass = parentCasetypeClass;
    this.subCaseTypeList = new ArrayList<>();
    // A LinkedHashSet keeps class names in first-insertion order and ignores a name added twice.
    this.classesInHierarchy = new LinkedHashSet<>();
  }

  public CaseHierarchy(String parentCasetypeClass, List<CaseHierarchy> subCaseTypeList) {
    this.caseTypeClass = parentCasetypeClass;
    this.subCaseTypeList = subCaseTypeList;
  }

  public List<CaseHierarchy> getSubCasesList() {
    return subCaseTypeList;
  }

  public String getClassName() {
    return caseTypeClass;
  }

  public Set<String> getClassesInHierarchy() {
    return classesInHierarchy;
  }
}
