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
  @XmlAttribute
  protected java.lang.Integer order;

  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  public void setOrder(java.lang.Integer aOrder)
  {
    order = aOrder;
  }
}
