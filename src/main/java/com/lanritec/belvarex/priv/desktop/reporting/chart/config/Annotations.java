/*
 * Collects the annotation groups of a chart in one mutable list: addGroup appends to it, getGroups
 * hands back that same list rather than a copy, and setGroups swaps in a caller's list.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class Annotations
{
  public final static String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
                                           .register("$Id: Annotations.java 0 2019-10-10 14:59:44Z - $");

  private List<AnnotationGroup> groups = new ArrayList<>();

  public void addGroup(AnnotationGroup group)
  {
    groups.add(group);
  }

  public List<AnnotationGroup> getGroups()
  {
    return groups;
  }

  /**
   * @param aGroups the groups to set
   */
  public void setGroups(List<AnnotationGroup> aGroups)
  {
    groups = aGroups;
  }

  

}
