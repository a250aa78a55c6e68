/*
 * Groups a prefix, a name, an index class and a JoinType with one FilterInfo of its own. Callers
 * fill that FilterInfo through getFilterInfo, since no setter replaces it. The copy constructor
 * keeps the four plain fields and builds a new FilterInfo, so the two objects share no filter
 * list.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;

public class Index
{

  private static final String VERSION = ModuleVersion
          .register("$Id: Index.java 161649 2015-11-04 14:37:55Z DeveloperTwo $");
  /**
   * Indexed class prefix
   */
  private String prefix;

  /**
   * Indexed class name
   */
  private String name;

  private JoinType type;

  /*
   * Interface Index information
   */
  private String indexClass;

  private FilterInfo filterInfo;

  public Index(String prefix, String name, String indexClass, JoinType type)
  {
    this.prefix = prefix;
    this.name = name;
    this.indexClass = indexClass;
    this.type = type;

    // Starts empty, so getFilterInfo never returns null for an Index built here.
    filterInfo = new FilterInfo();
  }

  public Index(Index index)
  {
    prefix = index.getPrefix();
    name = index.getName();
    indexClass = index.getIndexClass();
    type = index.getType();

    // Only the filters, logic and distinct flag carry over. Logic tokens, tenant prefixes, runtime
    // logic and class overrides start at their defaults in the copy.
    filterInfo = new FilterInfo(index.getFilterInfo());
  }

  /**
   * getter method for prefix
   */
  public String getPrefix()
  {
    return prefix;
  }

  /**
   * setter method for prefix
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  /**
   * getter method for name
   */
  public String getName()
  {
    return name;
  }

  /**
   * seted method for name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  public JoinType getType()
  {
    return type;
  }

  public void setType(JoinType type)
  {
    this.type = type;
  }

  public String getIndexClass()
  {
    return indexClass;
  }

  public void setIndexClass(String indexClass)
  {
    this.indexClass = indexClass;
  }

  public FilterInfo getFilterInfo()
  {
    return filterInfo;
  }

}
