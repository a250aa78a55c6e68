package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to represent an association added to the definition of the report
 * 
 */
public class Association
{
  private static final String VERSION = ModuleVersion
      .register("$Id: Association.java 137377 2015-05-25 05:09:13Z DeveloperOne $");

  private String className;
  private String purpose;
  private String associatedClass;

  private List<Join> joins;

  private String databaseName;

  public Association(String className, String purpose, String associatedClass)
  {
    this.className = className;
    this.purpose = purpose;
    this.associatedClass = associatedClass;

    // Each new association starts with an empty, mutable join list, so getJoins never returns null
    // unless changed elsewhere.
    this.joins = new ArrayList<Join>();
  }

  /**
   * Deep-copies the joins, one new Join per entry, so the copy can be edited without affecting the
   * source. databaseName is not carried over and stays null.
   */
  public Association(Association assoc)
  {
    this(assoc.getClassName(), assoc.getPurpose(), assoc.getAssociatedClass());

    for (Join j : assoc.getJoins())
    {
      joins.add(new Join(j));
    }
  }

  /**
   * @return the className
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * @param className the class to set
   */
  public void setClassName(String className)
  {
    this.className = className;
  }

  /**
   * @return the purpose
   */
  public String getPurpose()
  {
    return purpose;
  }

  /**
   * @param purpose the purpose to set
   */
  public void setPurpose(String purpose)
  {
    this.purpose = purpose;
  }

  /**
   * @return the associatedClass
   */
  public String getAssociatedClass()
  {
    return associatedClass;
  }

  /**
   * @param associatedClass the associatedClass to set
   */
  public void setAssociatedClass(String associatedClass)
  {
    this.associatedClass = associatedClass;
  }

  /**
   * @return the joins
   */
  public List<Join> getJoins()
  {
    // Returns the live list; adding or removing joins through it changes this association.
    return joins;
  }

  /**
   * @return the databaseName
   */
  public String getDatabaseName()
  {
    return databaseName;
  }

  /**
   * @param databaseName the databaseName to set
   */
  public void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

}
