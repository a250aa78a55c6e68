package com.lanritec.belvarex.data.ddl;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A copy of the schema DOM of a SchemaManager that can be changed on its own and built into a
 * new SchemaManager (SchemaManagerBuilder.prddlDom), or a new schema DOM built table by table
 * (the extract's tables, see BIXSchemaGenerator). The document has the shape of pega_schema.xsd:
 * a database of tables, each with its columns (one element per column type) and indexes.
 */
public class PrddlDom
{
  private final SchemaManagerAdapter mAdapter;
  private final Document mDoc;

  /**
   * Copies the given document.
   *
   * @throws JAXBException declared for the JAXB view of the copy that callers take of it
   */
  public PrddlDom(SchemaManagerAdapter aAdapter, Document aDoc) throws ParserConfigurationException, JAXBException
  {
    mAdapter = aAdapter;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    mDoc = factory.newDocumentBuilder().newDocument();
    mDoc.appendChild(mDoc.importNode(aDoc.getDocumentElement(), true));
    mAdapter.logDebug("Copied the schema DOM", null);
  }

  /**
   * An empty schema: a database with no tables, to which tables and columns are added.
   *
   * @throws JAXBException declared, as for the copying constructor, for the JAXB view callers take
   */
  public PrddlDom(SchemaManagerAdapter aAdapter) throws ParserConfigurationException, JAXBException
  {
    mAdapter = aAdapter;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    mDoc = factory.newDocumentBuilder().newDocument();
    Element database = mDoc.createElementNS(NS, "database");
    database.appendChild(mDoc.createElementNS(NS, "tables"));
    mDoc.appendChild(database);
  }

  private static final String NS = PegaNamespaceContext.NAMESPACE_URI;

  /** The column elements of pega_schema.xsd. */
  private static final String[] COLUMN_TYPES = { "char", "varchar", "decimal", "integer", "date", "timestamp", "blob", "clob", "unknown" };

  //==================================================================================================
  //  Tables

  /** Adds a table with no columns. */
  public void addTable(String aTableName) throws DuplicateObjectException
  {
    if (findTable(aTableName) != null)
      throw new DuplicateObjectException("The schema already has a table " + aTableName);
    Element table = mDoc.createElementNS(NS, "table");
    table.setAttribute("name", aTableName);
    table.appendChild(mDoc.createElementNS(NS, "columns"));
    tablesElement().appendChild(table);
  }

  public boolean doesTableExist(String aTableName)
  {
    return findTable(aTableName) != null;
  }

  /** Gives the table another name, one no other table has. */
  public void renameTable(String aOldName, String aNewName) throws UndefinedObjectException, DuplicateObjectException
  {
    Element table = requireTable(aOldName);
    Element other = findTable(aNewName);
    if (other != null && other != table)
      throw new DuplicateObjectException("The schema already has a table " + aNewName);
    table.setAttribute("name", aNewName);
  }

  //==================================================================================================
  //  Columns

  public void addVarcharColumn(String aTableName, String aColumnName, boolean aRequired, String aSize)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "varchar", aColumnName, aRequired);
    column.setAttribute("size", aSize);
  }

  public void addVarcharColumn(String aTableName, String aColumnName, boolean aRequired, int aSize)
    throws UndefinedObjectException, DuplicateObjectException
  {
    addVarcharColumn(aTableName, aColumnName, aRequired, String.valueOf(aSize));
  }

  public void addCharColumn(String aTableName, String aColumnName, boolean aRequired, int aSize)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "char", aColumnName, aRequired);
    column.setAttribute("size", String.valueOf(aSize));
  }

  /** A decimal column; a null size or scale leaves the database's default. */
  public void addDecimalColumn(String aTableName, String aColumnName, boolean aRequired, String aSize, String aScale)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "decimal", aColumnName, aRequired);
    if (aSize != null)
      column.setAttribute("size", aSize);
    if (aScale != null)
      column.setAttribute("scale", aScale);
  }

  public void addDecimalColumn(String aTableName, String aColumnName, boolean aRequired, int aSize, int aScale)
    throws UndefinedObjectException, DuplicateObjectException
  {
    addDecimalColumn(aTableName, aColumnName, aRequired, String.valueOf(aSize), String.valueOf(aScale));
  }

  public void addTimestampColumn(String aTableName, String aColumnName, boolean aRequired)
    throws UndefinedObjectException, DuplicateObjectException
  {
    addColumn(aTableName, "timestamp", aColumnName, aRequired);
  }

  /**
   * A character large object column. The schema gives large objects no size, so the size the
   * caller names (that some databases need for long text) is not kept in the document.
   */
  public void addClobColumn(String aTableName, String aColumnName, boolean aRequired, String aSize)
    throws UndefinedObjectException, DuplicateObjectException
  {
    addColumn(aTableName, "clob", aColumnName, aRequired);
  }

  /** A column of a type the schema has no element for: the type is kept as its text. */
  public void addArbitraryColumn(String aTableName, String aColumnName, boolean aRequired, String aType)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "unknown", aColumnName, aRequired);
    column.setAttribute("type", aType);
  }

  public boolean doesColumnExist(String aTableName, String aColumnName) throws UndefinedObjectException
  {
    requireTable(aTableName);
    return findColumn(aTableName, aColumnName) != null;
  }

  /**
   * Removes the column from the table; false when it is not there. The indexes that name the
   * column keep it until {@link #removeColumnFromIndex} takes it out of them.
   */
  public boolean removeColumnFromTable(String aTableName, String aColumnName)
  {
    Element column = findColumn(aTableName, aColumnName);
    if (column == null)
      return false;
    column.getParentNode().removeChild(column);
    return true;
  }

  /** Marks the column required (not null) or not. */
  public void alterColumnRequired(String aTableName, String aColumnName, boolean aRequired) throws UndefinedObjectException
  {
    Element column = findColumn(aTableName, aColumnName);
    if (column == null)
      throw new UndefinedObjectException("Table " + aTableName + " has no column " + aColumnName);
    if (aRequired)
      column.setAttribute("required", "true");
    else
      column.removeAttribute("required");
  }

  /** The names of the table's indexes that have the column among theirs. */
  public java.util.List<String> findIndexesFromTableWithAColumnName(String aTableName, String aColumnName)
  {
    java.util.List<String> names = new java.util.ArrayList<String>();
    for (Element index : children(child(findTable(aTableName), "indexes"), "index"))
      for (Element indexColumn : children(index, "indexColumn"))
        if (aColumnName.equalsIgnoreCase(indexColumn.getAttribute("name")))
          names.add(index.getAttribute("name"));
    return names;
  }

  /**
   * Takes the column out of the index; the columns after it move up one position. An index left
   * with no columns is removed.
   */
  public void removeColumnFromIndex(String aTableName, String aIndexName, String aColumnName) throws UndefinedObjectException
  {
    Element index = findIndex(requireTable(aTableName), aIndexName);
    if (index == null)
      return;
    for (Element indexColumn : children(index, "indexColumn"))
      if (aColumnName.equalsIgnoreCase(indexColumn.getAttribute("name")))
        index.removeChild(indexColumn);
    java.util.List<Element> rest = children(index, "indexColumn");
    if (rest.isEmpty())
    {
      index.getParentNode().removeChild(index);
      return;
    }
    for (int i = 0; i < rest.size(); i++)
      rest.get(i).setAttribute("order", String.valueOf(i + 1));
  }

  //==================================================================================================
  //  Indexes

  /** Adds an index with no columns, neither unique nor the primary key. */
  public void addIndex(String aTableName, String aIndexName) throws UndefinedObjectException, DuplicateObjectException
  {
    addIndex(aTableName, aIndexName, false, false);
  }

  /** Adds an index with no columns. */
  public void addIndex(String aTableName, String aIndexName, boolean aUnique, boolean aPrimaryKey)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element table = requireTable(aTableName);
    if (findIndex(table, aIndexName) != null)
      throw new DuplicateObjectException("Table " + aTableName + " already has an index " + aIndexName);
    Element indexes = child(table, "indexes");
    if (indexes == null)
    {
      indexes = mDoc.createElementNS(NS, "indexes");
      table.appendChild(indexes);
    }
    Element index = mDoc.createElementNS(NS, "index");
    index.setAttribute("name", aIndexName);
    if (aUnique)
      index.setAttribute("unique", "true");
    if (aPrimaryKey)
      index.setAttribute("primarykey", "true");
    indexes.appendChild(index);
  }

  /**
   * Adds the column as the index's next column. The schema keeps a column's position in the
   * index, not its sort direction, so the direction ("A" or "D") and the last argument are not
   * kept.
   */
  public void addColumnToIndex(String aTableName, String aIndexName, String aColumnName, String aDirection, Object aUnused)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element index = findIndex(requireTable(aTableName), aIndexName);
    if (index == null)
      throw new UndefinedObjectException("Table " + aTableName + " has no index " + aIndexName);
    for (Element indexColumn : children(index, "indexColumn"))
      if (aColumnName.equalsIgnoreCase(indexColumn.getAttribute("name")))
        throw new DuplicateObjectException("Index " + aIndexName + " already has the column " + aColumnName);
    Element indexColumn = mDoc.createElementNS(NS, "indexColumn");
    indexColumn.setAttribute("name", aColumnName);
    indexColumn.setAttribute("order", String.valueOf(children(index, "indexColumn").size() + 1));
    index.appendChild(indexColumn);
  }

  /**
   * Adds the column to the table's primary key (the index marked primarykey, named PK_ and the
   * table's name when the table has none yet), after the columns already in it.
   */
  public void addColumnToPrimaryKey(String aTableName, String aColumnName, String aDirection, Object aUnused)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element table = requireTable(aTableName);
    Element primaryKey = null;
    for (Element index : children(child(table, "indexes"), "index"))
      if ("true".equals(index.getAttribute("primarykey")))
        primaryKey = index;
    String name;
    if (primaryKey == null)
    {
      name = "PK_" + aTableName;
      try
      {
        addIndex(aTableName, name, true, true);
      }
      catch (DuplicateObjectException e)
      {
        // An index of that name that is not the primary key: its name cannot be taken.
        throw new UndefinedObjectException("Table " + aTableName + " has an index " + name + " that is not its primary key");
      }
    }
    else
    {
      name = primaryKey.getAttribute("name");
    }
    addColumnToIndex(aTableName, name, aColumnName, aDirection, aUnused);
  }

  /** Removes all indexes (the primary key among them) from the table. */
  public void clearIndexesFromTable(String aTableName) throws UndefinedObjectException
  {
    Element indexes = child(requireTable(aTableName), "indexes");
    if (indexes != null)
      indexes.getParentNode().removeChild(indexes);
  }

  //==================================================================================================
  //  Lookups

  private Element tablesElement()
  {
    return child(mDoc.getDocumentElement(), "tables");
  }

  private Element findTable(String aTableName)
  {
    for (Element table : children(tablesElement(), "table"))
      if (table.getAttribute("name").equalsIgnoreCase(aTableName))
        return table;
    return null;
  }

  private Element requireTable(String aTableName) throws UndefinedObjectException
  {
    Element table = findTable(aTableName);
    if (table == null)
      throw new UndefinedObjectException("The schema has no table " + aTableName);
    return table;
  }

  private Element findColumn(String aTableName, String aColumnName)
  {
    Element table = findTable(aTableName);
    if (table == null)
      return null;
    for (Element column : children(child(table, "columns"), null))
      if (column.getAttribute("name").equalsIgnoreCase(aColumnName))
        return column;
    return null;
  }

  private Element findIndex(Element aTable, String aIndexName)
  {
    for (Element index : children(child(aTable, "indexes"), "index"))
      if (index.getAttribute("name").equalsIgnoreCase(aIndexName))
        return index;
    return null;
  }

  /** Adds a column element of the type. */
  private Element addColumn(String aTableName, String aType, String aColumnName, boolean aRequired)
    throws UndefinedObjectException, DuplicateObjectException
  {
    assert java.util.Arrays.asList(COLUMN_TYPES).contains(aType) : aType;
    Element table = requireTable(aTableName);
    if (findColumn(aTableName, aColumnName) != null)
      throw new DuplicateObjectException("Table " + aTableName + " already has a column " + aColumnName);
    Element column = mDoc.createElementNS(NS, aType);
    column.setAttribute("name", aColumnName);
    if (aRequired)
      column.setAttribute("required", "true");
    child(table, "columns").appendChild(column);
    return column;
  }

  /** The first child element of the local name, or null. */
  private static Element child(Element aParent, String aLocalName)
  {
    if (aParent == null)
      return null;
    for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && aLocalName.equals(localName(n)))
        return (Element) n;
    return null;
  }

  /** The child elements of the local name (all child elements when it is null); none for a null parent. */
  private static java.util.List<Element> children(Element aParent, String aLocalName)
  {
    java.util.List<Element> result = new java.util.ArrayList<Element>();
    if (aParent == null)
      return result;
    NodeList nodes = aParent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node n = nodes.item(i);
      if (n instanceof Element && (aLocalName == null || aLocalName.equals(localName(n))))
        result.add((Element) n);
    }
    return result;
  }

  private static String localName(Node aNode)
  {
    return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
  }

  /**
   * The document this PrddlDom holds.
   */
  public Document returnDoc()
  {
    return mDoc;
  }
}
