/*
 * Describes one sort entry: an int position, an optional sort type and the projected field it
 * applies to. Only the field can be changed after construction.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;

public class Order
{
  private static final String VERSION = ModuleVersion.register("$Id: Order.java 161649 2015-11-04 14:37:55Z JaneDoe $");
  private int order;
  private SortType type;
  private ProjectionField field;

  public Order(int order)
  {
    this.order = order;
  }

  public Order(int order, SortType type)
  {
    this.order = order;
    this.type = type;
  }

  public Order(int order, SortType type, ProjectionField field)
  {
    this.order = order;
    this.type = type;
    this.field = field;
  }

  public int getOrder()
  {
    return this.order;
  }

  public SortType getType()
  {
    return this.type;
  }

  public ProjectionField getField()
  {
    return this.field;
  }

  public void setField(ProjectionField field)
  {
    this.field = field;
  }

  /**
   * Null type and field are left out, so new Order(2) prints as Order{order=2}; order is a
   * primitive and always appears.
   */
  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this).omitNullValues().add("order", this.order).add("type", this.type).add("field", this.field).toString();
  }
}
