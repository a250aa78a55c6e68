/*
 * Maps a view by field to an element whose attributes carry the name, type and dependencies and
 * whose text carries the query. JAXB allows XmlValue only on a class with no child element
 * properties, so new fields here must be attributes.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A view: its query, and the comma separated names of the tables it is built on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class View
{
  @XmlAttribute(required = true)
  protected String name;
  @XmlAttribute
  protected String schematype;
  @XmlAttribute
  protected String dependentOnTable;
  /**
   * The query is the element's text content, not a child element.
   */
  @XmlValue
  protected String query;

  public String getName()
  {
    return name;
  }

  public String getDependentOnTable()
  {
    return dependentOnTable;
  }
}
