/*
 * Mutable holder for one column of a database index: the name and order are filled in through
 * setters and read back through the IndexColumn getters.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.IndexColumn;

public class IndexColumnImpl implements IndexColumn
{
  private static final String VERSION = ModuleVersion.register("$Id: IndexColumnImpl.java 154927 2015-09-23 09:38:32Z cbrown $");
  private String mColumnName;
  private String mOrder;
  private int mOrdinalPosition;

  public void setName(String aColumnName) {
    mColumnName = aColumnName;
  }
  /**
   * The order string is stored as given, with no check of its value.
   */
  public void setOrder(String aOrder) {
    mOrder = aOrder;
  }

  @Override
  public String getName()
  {
    return mColumnName;
  }
  @Override
  public String getOrder()
  {
    return mOrder;
  }
  @Override
  public int getOrdinalPosition()
  {
    return mOrdinalPosition;
  }

}
