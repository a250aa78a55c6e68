/*
 * Enumerates SQL statement kinds, each paired with its lowercase keyword.
 */
package com.lanritec.platform.datastore;

public enum SQLOperationType
{
  SELECT("select"),
  UPDATE("update"),
  INSERT("insert"),
  DELETE("delete"),
  MERGE("merge");

  /**
   * Set once per constant by the constructor and read through getStringRepresentation.
   */
  private String stringRepresentation;

  private SQLOperationType(String StringRepresentation)
  {
    this.stringRepresentation = StringRepresentation;
  }

  public String getStringRepresentation()
  {
    return stringRepresentation;
  }
}
