/*
 * Adds precision and scale attributes to the base column and maps them by field.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of type decimal, of the given precision (size) and scale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Decimal extends Column
{
  /**
   * Written as java.lang.Integer because this package defines its own Integer column class, which
   * would otherwise shadow it. A null value leaves the attribute out when marshalled.
   */
  @XmlAttribute
  protected java.lang.Integer size;
  @XmlAttribute
  protected java.lang.Integer scale;

  public void setSize(java.lang.Integer aSize)
  {
    size = aSize;
  }

  public void setScale(java.lang.Integer aScale)
  {
    scale = aScale;
  }
}
