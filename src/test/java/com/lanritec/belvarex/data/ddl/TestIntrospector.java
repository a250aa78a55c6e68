/*
 * Connects to a local PostgreSQL database and introspects two named tables of schema public into
 * the JAXB schema model. It then checks the table names, one column's model type and the order of
 * the indexes. The database must be running and accept the given credentials; otherwise
 * getConnection throws and the test errors.
 */
package com.lanritec.belvarex.data.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanritec.belvarex.data.ddl.schema.jaxb.Clob;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Column;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Database;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Index;
import com.lanritec.belvarex.data.ddl.schema.jaxb.IndexColumn;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;

import org.junit.Test;

/**
 * Reads tables of the bootstrap database (bin/setup-db.sh) into the schema model.
 */
public class TestIntrospector
{
  private static Database introspect(Connection aConnection, String... aTables) throws Exception
  {
    // The builder holds the connection and narrows introspection to the listed tables and their
    // indexes, and its adapter field is passed on to the POSTGRES introspector.
    SchemaManagerBuilder builder = new SchemaManagerBuilder().setSchema("public")
        .createByIntrospectingConnection(aConnection).filterOnTablesAndIndexes(Arrays.asList(aTables));
    return Introspector.getIntrospector(SchemaManager.DatabasePlatform.POSTGRES, builder.adapter)
        .createDatabaseJaxbObjectByIntrospection(builder);
  }

  @Test
  public void primaryKeyIndexesAndColumnTypesAreRead() throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex"))
    {
      // PR_FILE_STORE is passed in upper case but comes back as pr_file_store, so the filter
      // matches names regardless of case.
      Database database = introspect(c, "PR_FILE_STORE", "pr_data_admin");
      List<String> names = new ArrayList<>();
      for (Table table : database.getTables().getTable())
      {
        names.add(table.getName());
      }
      // The model's table order is not relied on; sorting with a null comparator uses natural
      // String order.
      names.sort(null);
      assertEquals("[pr_data_admin, pr_file_store]", names.toString());

      Table dataAdmin = PrddlDomReaderUtils.getTableElement("pr_data_admin", database);
      // The list mixes column kinds, so the element's subclass carries its type; the second
      // column, pysetting, must be a Clob.
      Column setting = dataAdmin.getColumns().getCharOrDecimalOrInteger().get(1);
      assertEquals("pysetting", setting.getName());
      assertTrue("text is a clob", setting instanceof Clob);

      List<Index> indexes = PrddlDomReaderUtils.getTableElement("pr_file_store", database).getIndexes().getIndex();
      assertEquals(2, indexes.size());
      // The primary key comes first and is not repeated among the other indexes.
      assertEquals("pzabsname_pk", indexes.get(0).getName());
      assertEquals("path_index", indexes.get(1).getName());
      IndexColumn column = indexes.get(1).getIndexColumn().get(0);
      assertEquals("pzpath", column.getName());
    }
  }
}
