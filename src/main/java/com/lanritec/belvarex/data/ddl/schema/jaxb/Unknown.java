/*
 * Records the database's own type name in one attribute, so an unmapped column still appears in
 * the marshalled table.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of an introspected table whose database type has no column type of the schema; the
 * table is then listed under the parse errors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Unknown extends Column
{
  @XmlAttribute
  protected String type;

  public void setType(String aType)
  {
    type = aType;
  }
}
