/*
 * Edits a namespace-aware DOM of the schema through named operations on tables, columns, indexes
 * and views, and hands the document back through returnDoc. Every operation finds its target by
 * name through the private lookups. These walk from the database element to tables, then to a
 * table, then to its columns or indexes, so both constructors must leave a database element that
 * holds a tables element. Adders throw DuplicateObjectException when a name is already taken, and
 * the requiring lookups throw UndefinedObjectException when a table is missing. The delete methods
 * only mark elements with a delete attribute and leave them in place.
 */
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
  /**
   * The document every method reads and changes; it is created in a constructor and never
   * replaced.
   */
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
    // Namespace awareness gives created elements the schema namespace and a local name, which
    // child and children match on.
    factory.setNamespaceAware(true);
    mDoc = factory.newDocumentBuilder().newDocument();
    // importNode makes a deep copy owned by the new document, so later edits here never reach the
    // source document.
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
    // A database element holding an empty tables element is the smallest shape the lookups need;
    // tablesElement returns null without it.
    Element database = mDoc.createElementNS(NS, "database");
    database.appendChild(mDoc.createElementNS(NS, "tables"));
    mDoc.appendChild(database);
  }

  /**
   * The namespace every element created here is put in, the one the pega prefix resolves to.
   */
  private static final String NS = PegaNamespaceContext.NAMESPACE_URI;

  /** The column elements of pega_schema.xsd. */
  private static final String[] COLUMN_TYPES = { "char", "varchar", "decimal", "integer", "date", "timestamp", "blob", "clob", "unknown" };

  //==================================================================================================
  //  Tables

  /** Adds a table with no columns. */
  public void addTable(String aTableName) throws DuplicateObjectException
  {
    // The lookup ignores case, so adding PR_A throws when pr_a exists.
    if (findTable(aTableName) != null)
      throw new DuplicateObjectException("The schema already has a table " + aTableName);
    Element table = mDoc.createElementNS(NS, "table");
    table.setAttribute("name", aTableName);
    // Every table gets an empty columns element at once, because addColumn appends to that element
    // without creating it.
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
    // The other != table test lets a table be renamed to its own name in another case, such as
    // pr_a to PR_A, because findTable then finds the table itself.
    if (other != null && other != table)
      throw new DuplicateObjectException("The schema already has a table " + aNewName);
    table.setAttribute("name", aNewName);
  }

  /**
   * Adds a table of the engine database named, unless the schema has it already. The database's
   * name is kept as the document's databaseID when none is set yet.
   */
  public void addTable(String aTableName, String aDbName)
  {
    Element database = mDoc.getDocumentElement();
    // Only the first database name given is kept: a later call with another name leaves databaseID
    // as it was.
    if (aDbName != null && !database.hasAttribute("databaseID"))
      database.setAttribute("databaseID", aDbName);
    // Unlike addTable(String), this method does not treat an existing table as an error; it leaves
    // that table unchanged.
    if (findTable(aTableName) != null)
      return;
    Element table = mDoc.createElementNS(NS, "table");
    table.setAttribute("name", aTableName);
    table.appendChild(mDoc.createElementNS(NS, "columns"));
    tablesElement().appendChild(table);
  }

  /** Adds the table as {@link #addTable(String, String)} does, marked nologging when asked. */
  public void addTableWithNoLogging(String aTableName, String aDbName, boolean aNoLogging)
  {
    addTable(aTableName, aDbName);
    // findTable cannot return null here, because addTable(String, String) adds the table when it
    // is missing; an existing table therefore has its nologging flag set or cleared too.
    Element table = findTable(aTableName);
    if (aNoLogging)
      table.setAttribute("nologging", "true");
    else
      table.removeAttribute("nologging");
  }

  /** Marks the table to be dropped. */
  public void setDeleteForTable(String aTableName) throws UndefinedObjectException
  {
    // The table stays in the document; only the delete attribute records that it is to go.
    requireTable(aTableName).setAttribute("delete", "true");
  }

  /** Marks the table to be dropped with cascade (the objects that depend on it go too). */
  public void setDeleteCascadeForTable(String aTableName) throws UndefinedObjectException
  {
    Element table = requireTable(aTableName);
    table.setAttribute("delete", "true");
    table.setAttribute("cascade", "true");
  }

  /**
   * Partitions the table on the column by the partition function and scheme named, kept in the
   * table's partition element (the ranges added by {@link #addTablePartition} stay).
   */
  public void prepareTablePartition(String aTableName, String aColumnName, String aFunctionName, String aSchemeName)
    throws UndefinedObjectException
  {
    // partitionElement creates the partition element on the first call, so this method and
    // addTablePartition may be called in either order; calling this again overwrites the three
    // attributes.
    Element partition = partitionElement(requireTable(aTableName));
    partition.setAttribute("column", aColumnName);
    partition.setAttribute("function", aFunctionName);
    partition.setAttribute("scheme", aSchemeName);
  }

  /** Adds a range to the table's partitioning: the partition named holds the values below the bound. */
  public void addTablePartition(String aTableName, String aPartitionName, String aLessThan) throws UndefinedObjectException
  {
    Element partition = partitionElement(requireTable(aTableName));
    // Ranges are appended in call order, so p1 below 100 added before p2 below 200 stays first.
    Element range = mDoc.createElementNS(NS, "range");
    range.setAttribute("name", aPartitionName);
    range.setAttribute("lessThan", aLessThan);
    partition.appendChild(range);
  }

  /**
   * Adds the z/OS table space attributes to the table, as an introspection of a z/OS catalog
   * records them (zosattributes with maxrows and locktype); the two flags are kept as its compress
   * and memberCluster children.
   */
  public void addZosAttributes(String aTableName, boolean aCompress, String aLockType, String aMaxRows, boolean aMemberCluster)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element table = requireTable(aTableName);
    // A table may hold only one zosattributes element; the check looks at the first child of that
    // name.
    if (child(table, "zosattributes") != null)
      throw new DuplicateObjectException("Table " + aTableName + " already has z/OS attributes");
    Element zosAttrs = mDoc.createElementNS(NS, "zosattributes");
    // Children are written in the order maxrows, locktype, compress, memberCluster, with the two
    // flags as the text true or false.
    appendText(zosAttrs, "maxrows", aMaxRows);
    appendText(zosAttrs, "locktype", aLockType);
    appendText(zosAttrs, "compress", String.valueOf(aCompress));
    appendText(zosAttrs, "memberCluster", String.valueOf(aMemberCluster));
    table.appendChild(zosAttrs);
  }

  /** Removes the z/OS attributes (and table space) from the table. */
  public void removeZosAttributes(String aTableName) throws UndefinedObjectException
  {
    Element table = requireTable(aTableName);
    Element zosAttrs;
    // The loop removes every zosattributes child, not only the first, and the tablespaceid
    // attribute goes with them; a table that has neither is left as it is.
    while ((zosAttrs = child(table, "zosattributes")) != null)
      table.removeChild(zosAttrs);
    table.removeAttribute("tablespaceid");
  }

  //==================================================================================================
  //  Columns

  public void addVarcharColumn(String aTableName, String aColumnName, boolean aRequired, String aSize)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "varchar", aColumnName, aRequired);
    // The size is stored as given, with no check that it is a number.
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
    // A null size or scale leaves that attribute off, so the decimal element may have neither, one
    // or both.
    if (aSize != null)
      column.setAttribute("size", aSize);
    if (aScale != null)
      column.setAttribute("scale", aScale);
  }

  public void addDecimalColumn(String aTableName, String aColumnName, boolean aRequired, int aSize, int aScale)
    throws UndefinedObjectException, DuplicateObjectException
  {
    // The int overload always writes both attributes, so 10 and 2 become size 10 and scale 2.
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
    // The unknown element keeps the type text exactly as given.
    column.setAttribute("type", aType);
  }

  public boolean doesColumnExist(String aTableName, String aColumnName) throws UndefinedObjectException
  {
    // A missing table throws here rather than answering false, unlike doesTableExist.
    requireTable(aTableName);
    return findColumn(aTableName, aColumnName) != null;
  }

  /**
   * Removes the column from the table; false when it is not there. The indexes that name the
   * column keep it until {@link #removeColumnFromIndex} takes it out of them.
   */
  public boolean removeColumnFromTable(String aTableName, String aColumnName)
  {
    // findColumn also gives null for a missing table, so in that case this returns false instead
    // of throwing.
    Element column = findColumn(aTableName, aColumnName);
    if (column == null)
      return false;
    // The column is removed from its own parent, which is the table's columns element.
    column.getParentNode().removeChild(column);
    return true;
  }

  /**
   * A timestamp column of the enhanced (finer) precision, marked enhanced on its timestamp
   * element.
   */
  public void addEnhancedTimestampColumn(String aTableName, String aColumnName, boolean aRequired)
    throws UndefinedObjectException, DuplicateObjectException
  {
    Element column = addColumn(aTableName, "timestamp", aColumnName, aRequired);
    // Only this method sets enhanced on a new timestamp element; addTimestampColumn leaves the
    // attribute off.
    column.setAttribute("enhanced", "true");
  }

  /** Makes every timestamp column of the table an enhanced one. */
  public void alterTimeStampsToEnhanced(String aTableName) throws UndefinedObjectException
  {
    // A table without a columns element, or without timestamp columns, yields an empty list, so
    // the call changes nothing.
    for (Element column : children(child(requireTable(aTableName), "columns"), "timestamp"))
      column.setAttribute("enhanced", "true");
  }

  /** Drops the column from the table and takes it out of the table's indexes. */
  public void dropColumnFromTable(String aTableName, String aColumnName) throws UndefinedObjectException
  {
    // The table is required first, so a missing table is reported as such and not as a missing
    // column.
    requireTable(aTableName);
    if (!removeColumnFromTable(aTableName, aColumnName))
      throw new UndefinedObjectException("Table " + aTableName + " has no column " + aColumnName);
    // Each index that names the column loses it, and removeColumnFromIndex removes any index left
    // empty, so a one-column index on this column disappears.
    for (String indexName : findIndexesFromTableWithAColumnName(aTableName, aColumnName))
      removeColumnFromIndex(aTableName, indexName, aColumnName);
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
    // The names come back in document order. A missing table, or one with no indexes, gives an
    // empty list, because child returns null and children turns a null parent into no elements.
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
    // A missing index is ignored without error, unlike a missing table.
    if (index == null)
      return;
    // children returns a fresh list, so removing elements from the index during this loop does not
    // disturb the iteration.
    for (Element indexColumn : children(index, "indexColumn"))
      if (aColumnName.equalsIgnoreCase(indexColumn.getAttribute("name")))
        index.removeChild(indexColumn);
    java.util.List<Element> rest = children(index, "indexColumn");
    if (rest.isEmpty())
    {
      index.getParentNode().removeChild(index);
      return;
    }
    // The remaining columns are renumbered 1 to n in document order: A 1, B 2, C 3 with B removed
    // becomes A 1, C 2.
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
    // Index names are unique within a table and are compared without regard to case.
    if (findIndex(table, aIndexName) != null)
      throw new DuplicateObjectException("Table " + aTableName + " already has an index " + aIndexName);
    Element indexes = child(table, "indexes");
    // A table without indexes, including one whose indexes clearIndexesFromTable removed, gets a
    // new indexes element appended after its other children.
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
    // A column may appear in an index only once, compared without regard to case.
    for (Element indexColumn : children(index, "indexColumn"))
      if (aColumnName.equalsIgnoreCase(indexColumn.getAttribute("name")))
        throw new DuplicateObjectException("Index " + aIndexName + " already has the column " + aColumnName);
    Element indexColumn = mDoc.createElementNS(NS, "indexColumn");
    indexColumn.setAttribute("name", aColumnName);
    // The order is one past the current count, so an index with two columns gives the new one
    // order 3; this relies on orders staying contiguous, which removeColumnFromIndex keeps.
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
    // The primary key is found by its primarykey attribute, not by its name, so a key with any
    // name is used.
    for (Element index : children(child(table, "indexes"), "index"))
      if ("true".equals(index.getAttribute("primarykey")))
        primaryKey = index;
    String name;
    if (primaryKey == null)
    {
      name = "PK_" + aTableName;
      try
      {
        // The new key is created unique and marked primarykey, and below it receives the column
        // just as an existing key would.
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

  /** Marks the index of the table to be dropped. */
  public void setDeleteForIndex(String aTableName, String aIndexName) throws UndefinedObjectException
  {
    Element index = findIndex(requireTable(aTableName), aIndexName);
    if (index == null)
      throw new UndefinedObjectException("Table " + aTableName + " has no index " + aIndexName);
    index.setAttribute("delete", "true");
  }

  /**
   * Names the table's indexes after the table, as a copied table needs: where the old table's
   * name is given it is replaced by the table's name in each index name; with none, the primary
   * key is named PK_ and the table's name and the other indexes the table's name, _IDX and their
   * position.
   */
  public void renameAllIndexesOnTable(String aTableName, String aOldTableName) throws UndefinedObjectException
  {
    Element table = requireTable(aTableName);
    // The stored name is used, not the argument, so the new index names keep the table's own case.
    String tableName = table.getAttribute("name");
    int position = 0;
    // Indexes are handled in document order, and position counts only the non-key indexes, so for
    // table T a key and two other indexes become PK_T, T_IDX1 and T_IDX2.
    for (Element index : children(child(table, "indexes"), "index"))
    {
      String name = index.getAttribute("name");
      // Given an old name, every occurrence of it is replaced regardless of case, quoted so that
      // regex characters in names are taken literally: old PR_A, table PR_B and index pr_a_idx1
      // give PR_B_idx1. An index name without the old name is kept.
      if (aOldTableName != null)
        name = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(aOldTableName), java.util.regex.Pattern.CASE_INSENSITIVE)
          .matcher(name).replaceAll(java.util.regex.Matcher.quoteReplacement(tableName));
      else if ("true".equals(index.getAttribute("primarykey")))
        name = "PK_" + tableName;
      else
        name = tableName + "_IDX" + (++position);
      index.setAttribute("name", name);
    }
  }

  /**
   * Adds the column to the table's Cassandra partition key: the column goes into the primary key
   * and is listed in the primary key's partitionkey attribute.
   */
  public void addColumnToPartitionKeyForCassandra(String aTableName, String aColumnName)
    throws UndefinedObjectException, DuplicateObjectException
  {
    // addColumnToPrimaryKey runs first and creates the key named PK_ plus the table name when the
    // table has none, so the primaryKey lookup below finds a key.
    addColumnToPrimaryKey(aTableName, aColumnName, "A", null);
    Element primaryKey = primaryKey(requireTable(aTableName));
    // An absent attribute reads with length 0, so the first column starts the list and later ones
    // are appended after a comma: a then b gives a,b.
    String keys = primaryKey.getAttribute("partitionkey");
    primaryKey.setAttribute("partitionkey", keys.length() == 0 ? aColumnName : keys + "," + aColumnName);
  }

  /**
   * Adds the column to the table's Cassandra clustering key: the primary key's columns that are
   * not in its partition key, in their order.
   */
  public void addColumnToClusterKeyForCassandra(String aTableName, String aColumnName)
    throws UndefinedObjectException, DuplicateObjectException
  {
    // No attribute marks clustering columns: a column belongs to the clustering key by being in
    // the primary key but not in partitionkey.
    addColumnToPrimaryKey(aTableName, aColumnName, "A", null);
  }

  /** Removes all indexes (the primary key among them) from the table. */
  public void clearIndexesFromTable(String aTableName) throws UndefinedObjectException
  {
    // Removing the whole indexes element drops the primary key as well; addIndex creates the
    // element again when an index is next added.
    Element indexes = child(requireTable(aTableName), "indexes");
    if (indexes != null)
      indexes.getParentNode().removeChild(indexes);
  }

  //==================================================================================================
  //  Views

  /**
   * Adds the view of the platform with its SQL, in the view group named after the platform (the
   * database's views follow its tables).
   */
  public void addView(String aViewName, SchemaManager.DatabasePlatform aPlatform, String aSql) throws DuplicateObjectException
  {
    // A view name may be used once per platform, compared without regard to case; the same name
    // may exist for another platform.
    if (findView(aViewName, aPlatform) != null)
      throw new DuplicateObjectException("The schema already has a view " + aViewName + " for " + aPlatform);
    Element database = mDoc.getDocumentElement();
    Element views = child(database, "views");
    if (views == null)
    {
      views = mDoc.createElementNS(NS, "views");
      // The views element goes directly after tables; when tables is the last child,
      // getNextSibling is null and insertBefore appends the element at the end.
      database.insertBefore(views, tablesElement().getNextSibling());
    }
    Element group = null;
    // View groups are matched by the platform's toString, exactly and with case.
    for (Element viewGroup : children(views, "viewGroup"))
      if (aPlatform.toString().equals(viewGroup.getAttribute("name")))
        group = viewGroup;
    if (group == null)
    {
      group = mDoc.createElementNS(NS, "viewGroup");
      group.setAttribute("name", aPlatform.toString());
      views.appendChild(group);
    }
    Element view = mDoc.createElementNS(NS, "view");
    view.setAttribute("name", aViewName);
    // The SQL is stored as the view element's text content.
    view.setTextContent(aSql);
    group.appendChild(view);
  }

  public boolean doesViewExist(String aViewName, SchemaManager.DatabasePlatform aPlatform)
  {
    return findView(aViewName, aPlatform) != null;
  }

  /** Marks the view of the platform to be dropped. */
  public void updateViewForDelete(String aViewName, SchemaManager.DatabasePlatform aPlatform) throws UndefinedObjectException
  {
    Element view = findView(aViewName, aPlatform);
    if (view == null)
      throw new UndefinedObjectException("The schema has no view " + aViewName + " for " + aPlatform);
    view.setAttribute("delete", "true");
  }

  //==================================================================================================
  //  Lookups

  private Element tablesElement()
  {
    // A document without a tables child gives null here, and the table lookups then find nothing.
    return child(mDoc.getDocumentElement(), "tables");
  }

  private Element findTable(String aTableName)
  {
    // Table names are compared without regard to case, as column, index and view names are.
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
    // A null name makes children return every child element, since each column type has its own
    // element name.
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

  /** The view of the name in the platform's view group, or null. */
  private Element findView(String aViewName, SchemaManager.DatabasePlatform aPlatform)
  {
    // The first matching view in the platform's group is returned.
    for (Element viewGroup : children(child(mDoc.getDocumentElement(), "views"), "viewGroup"))
      if (aPlatform.toString().equals(viewGroup.getAttribute("name")))
        for (Element view : children(viewGroup, "view"))
          if (view.getAttribute("name").equalsIgnoreCase(aViewName))
            return view;
    return null;
  }

  /** The table's index marked primarykey, or null. */
  private static Element primaryKey(Element aTable)
  {
    for (Element index : children(child(aTable, "indexes"), "index"))
      if ("true".equals(index.getAttribute("primarykey")))
        return index;
    return null;
  }

  /** The table's partition element, added when it has none. */
  private Element partitionElement(Element aTable)
  {
    Element partition = child(aTable, "partition");
    if (partition == null)
    {
      partition = mDoc.createElementNS(NS, "partition");
      aTable.appendChild(partition);
    }
    return partition;
  }

  /** Appends a child element of the local name holding the text. */
  private void appendText(Element aParent, String aLocalName, String aText)
  {
    Element element = mDoc.createElementNS(NS, aLocalName);
    element.setTextContent(aText);
    aParent.appendChild(element);
  }

  /** Adds a column element of the type. */
  private Element addColumn(String aTableName, String aType, String aColumnName, boolean aRequired)
    throws UndefinedObjectException, DuplicateObjectException
  {
    // The assertion runs only when assertions are enabled; otherwise an element of any name is
    // created.
    assert java.util.Arrays.asList(COLUMN_TYPES).contains(aType) : aType;
    Element table = requireTable(aTableName);
    // Column names are unique within the table regardless of type, compared without regard to
    // case.
    if (findColumn(aTableName, aColumnName) != null)
      throw new DuplicateObjectException("Table " + aTableName + " already has a column " + aColumnName);
    // The element's name is the column type, so a varchar column is a varchar element in the
    // schema namespace.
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
    // Only the first match is returned; text and comment nodes are passed over.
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
    // The result is a new list, not the live NodeList, so callers may remove the elements it holds
    // while iterating over it.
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
    // Nodes created without namespace support have no local name, so their node name is used
    // instead.
    return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
  }

  /**
   * The document this PrddlDom holds.
   */
  public Document returnDoc()
  {
    // The held document itself is returned, so a change made through it is a change to this
    // object's document.
    return mDoc;
  }
}
