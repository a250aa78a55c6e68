/*
 * Bound to XML by field as two attributes; name is required when validating, and order is
 * optional.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of an index, at its place (order, from 1) in the index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexColumn
{
  @XmlAttribute(required = true)
  protected String name;
  /** The place of the column in the index, as the schema XML's text (from 1). */
  @XmlAttribute
  protected String order;

  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  public String getOrder()
  {
    return order;
  }

  public void setOrder(String aOrder)
  {
    order = aOrder;
  }
}
