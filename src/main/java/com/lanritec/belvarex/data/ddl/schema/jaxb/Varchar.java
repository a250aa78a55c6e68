package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of type varchar, of the given size in characters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Varchar extends Column
{
  @XmlAttribute
  protected java.lang.Integer size;

  public java.lang.Integer getSize()
  {
    return size;
  }

  public void setSize(java.lang.Integer aSize)
  {
    size = aSize;
  }
}
