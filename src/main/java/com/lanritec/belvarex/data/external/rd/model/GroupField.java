package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;

/**
 * Class encapsulating group fields in UCS format. A group field is of the form
 * fieldAlias.fieldName, and corresponds to the group by clause when generating
 * queries.
 */
public class GroupField extends ProjectionField
{
  /** version string */
  private static final String VERSION = ModuleVersion
                  .register("$Id: GroupField.java 180146 2016-03-07 05:30:18Z DeveloperThree $");

  /**
   * Constructor without sequence
   * 
   * @param name
   * @param label
   */
  public GroupField(String name, String label)
  {
    // All construction is delegated to ProjectionField; GroupField adds no state of its own.
    super(name, label);
  }

  /**
   * Constructor with sequence, and no order by
   * 
   * @param name
   * @param label
   * @param sequence
   * @param sortType
   */
  public GroupField(String name, String label, int sequence, SortType sortType)
  {
    super(name, label, sequence, sortType);
  }

  /**
   * Constructor with sequence, order by and order by clause (Group by uses this
   * construcotr)
   * 
   * @param name
   * @param label
   * @param sequence
   * @param sortType
   * @param isOrderByFiled
   */
  public GroupField(String name, String label, int sequence, SortType sortType, boolean isOrderByFiled)
  {
    // This is the only constructor that passes the order-by flag; the other two leave it to the
    // ProjectionField defaults.
    super(name, label, sequence, sortType, isOrderByFiled);
  }

}
