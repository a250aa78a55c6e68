package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class represents a column to be updated in a sql query.
 *
 */
public class UpdateField extends Field
{
  private static final String VERSION = ModuleVersion.register("$Id: UpdateField.java 180149 2016-03-07 05:31:55Z AlexMorgan $");

  private String value;

  public UpdateField(String name, String value)
  {
    super(name);
    // This passes the inherited columnType back to its own setter, so the column type stays
    // whatever Field already holds after super(name).
    setColumnType(columnType);
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
