/*
 * Adds one size attribute to the base column and maps it by field under JAXB.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of type char, of the given size in characters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Char extends Column
{
  @XmlAttribute
  protected String size;

  public String getSize()
  {
    return size;
  }

  public void setSize(String aSize)
  {
    size = aSize;
  }
}
