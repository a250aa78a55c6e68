/*
 * Binds a table to XML by field: four attributes plus a columns element and an indexes element,
 * written in that order. Columns are held in one mixed list whose element name picks the Column
 * subclass. getColumns creates its holder on demand, but getIndexes returns null until setIndexes
 * is called.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A table: its columns, one element per column type, and its indexes. The views and routines
 * that refer to it are kept as comma separated names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "columns", "indexes" })
public class Table
{
  @XmlAttribute(required = true)
  protected String name;
  // Holds the comma separated type names that XPathFilter.GetSchemaTypeFilter splits and matches.
  @XmlAttribute
  protected String schematype;
  @XmlAttribute
  protected String referredViews;
  @XmlAttribute
  protected String referredRoutines;
  protected Columns columns;
  protected Indexes indexes;

  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  public String getReferredViews()
  {
    return referredViews;
  }

  public void setReferredViews(String aReferredViews)
  {
    referredViews = aReferredViews;
  }

  public void setReferredRoutines(String aReferredRoutines)
  {
    referredRoutines = aReferredRoutines;
  }

  public Columns getColumns()
  {
    // Created on first access, so callers can add columns without checking for null.
    if (columns == null)
    {
      columns = new Columns();
    }
    return columns;
  }

  public Indexes getIndexes()
  {
    // Unlike getColumns, this is not created lazily, so a table without indexes gives null here.
    return indexes;
  }

  public void setIndexes(Indexes aIndexes)
  {
    indexes = aIndexes;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Columns
  {
    /**
     * Reading XML, the element name chooses the subclass, for example "varchar" gives Varchar.
     * Writing XML, the object's class chooses the name. Mixed column types stay in their document
     * order in one list.
     */
    @XmlElements({
        @XmlElement(name = "char", type = Char.class),
        @XmlElement(name = "varchar", type = Varchar.class),
        @XmlElement(name = "decimal", type = Decimal.class),
        @XmlElement(name = "integer", type = Integer.class),
        @XmlElement(name = "date", type = Date.class),
        @XmlElement(name = "timestamp", type = Timestamp.class),
        @XmlElement(name = "blob", type = Blob.class),
        @XmlElement(name = "clob", type = Clob.class),
        @XmlElement(name = "unknown", type = Unknown.class) })
    protected List<Column> charOrDecimalOrInteger;

    public List<Column> getCharOrDecimalOrInteger()
    {
      if (charOrDecimalOrInteger == null)
      {
        charOrDecimalOrInteger = new ArrayList<Column>();
      }
      return charOrDecimalOrInteger;
    }
  }
}
