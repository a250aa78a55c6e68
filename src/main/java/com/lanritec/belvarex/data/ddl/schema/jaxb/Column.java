/*
 * JAXB binding of a table column: name and optional required flag as XML attributes, with the
 * concrete subclass element carrying the type.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A column of a table; the element that holds it (char, varchar, decimal, ...) names its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ Char.class, Varchar.class, Decimal.class, Integer.class, Date.class, Timestamp.class, Blob.class,
    Clob.class, Unknown.class })
public class Column
{
  // Must be present as an attribute when bound to XML.
  @XmlAttribute(required = true)
  protected String name;
  @XmlAttribute
  protected Boolean required;

  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  // An absent attribute leaves the field null, which reads as not required.
  public boolean isRequired()
  {
    return required != null && required;
  }

  public void setRequired(Boolean aRequired)
  {
    required = aRequired;
  }
}
