/*
 * Binds the root "database" XML element through JAXB field access, writing child elements in the
 * order tables, views, parse-errors. The Tables and Views wrappers each hold one list, created
 * empty on the first get call. Callers therefore add entries to the list that get returns.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of a schema: its tables, its view groups and, for an introspected database, the
 * tables left out because of columns of an unknown type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "tables", "views", "parseErrors" })
@XmlRootElement(name = "database")
public class Database
{
  // Written as an attribute of the database element rather than as a child element.
  @XmlAttribute
  protected String databaseID;
  protected Tables tables;
  protected Views views;
  // Uses the same Tables wrapper as the schema's tables, under the element name parse-errors
  // instead of the field name.
  @XmlElement(name = "parse-errors")
  protected Tables parseErrors;

  public Tables getTables()
  {
    return tables;
  }

  public void setTables(Tables aTables)
  {
    tables = aTables;
  }

  public Views getViews()
  {
    return views;
  }

  public Tables getParseErrors()
  {
    return parseErrors;
  }

  public void setParseErrors(Tables aParseErrors)
  {
    parseErrors = aParseErrors;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Tables
  {
    protected List<Table> table;

    public List<Table> getTable()
    {
      // The getter never returns null, even when no table elements were read.
      if (table == null)
      {
        table = new ArrayList<Table>();
      }
      return table;
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Views
  {
    protected List<ViewGroup> viewGroup;

    public List<ViewGroup> getViewGroup()
    {
      if (viewGroup == null)
      {
        viewGroup = new ArrayList<ViewGroup>();
      }
      return viewGroup;
    }
  }
}
