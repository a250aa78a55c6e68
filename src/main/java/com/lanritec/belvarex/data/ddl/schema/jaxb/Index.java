/*
 * Bound to XML by field: attributes for name, type and the two flags, and repeated child elements
 * for the columns. Fields left null are not written, so only the values that were set appear.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An index of a table, over its index columns in order; the primary key is the index marked
 * primarykey.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Index
{
  @XmlAttribute(required = true)
  protected String name;
  @XmlAttribute
  protected String type;
  /**
   * Boxed, so an absent attribute reads as null, which is distinct from false.
   */
  @XmlAttribute
  protected Boolean unique;
  @XmlAttribute
  protected Boolean primarykey;
  /**
   * With field access and no annotation, this maps to repeated "indexColumn" child elements.
   */
  protected List<IndexColumn> indexColumn;

  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  public void setType(String aType)
  {
    type = aType;
  }

  public void setUnique(Boolean aUnique)
  {
    unique = aUnique;
  }

  public void setPrimarykey(Boolean aPrimarykey)
  {
    primarykey = aPrimarykey;
  }

  public List<IndexColumn> getIndexColumn()
  {
    // Created on first access, so callers add columns to the returned live list, and it is never
    // null.
    if (indexColumn == null)
    {
      indexColumn = new ArrayList<IndexColumn>();
    }
    return indexColumn;
  }
}
