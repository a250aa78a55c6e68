/*
 * Unit tests check that DataAdminDBTable's getters return its constructor arguments and that
 * toString renders them in a fixed bracketed order. Two shared fixtures, built once, cover the
 * three-argument constructor and the four-argument one that adds a database name.
 */
package com.lanritec.belvarex.util.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.junit.Assert;
import org.junit.Test;

public class TestDataAdminDBTable
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String pyTableName = "SomeTable";
  private static final String pyClassName = "SomeClass";
  private static final String pzInsKey = "SomeKey";
  private static final String pyDatabaseName = "SomeDatabase";

  /**
   * The three-argument constructor leaves the database name null, as testGetDatabaseName expects.
   */
  private static final DataAdminDBTable dadt = new DataAdminDBTable(pyTableName, pyClassName, pzInsKey);
  private static final DataAdminDBTable dadt2 = new DataAdminDBTable(pyTableName, pyClassName, pzInsKey, pyDatabaseName);

  @Test
  public void testToString()
  {
    // Order is instance key, table name, class name, then the database name only when present,
    // e.g. [SomeKey,SomeTable,SomeClass,SomeDatabase].
    Assert.assertEquals("[" + pzInsKey + "," + pyTableName + "," + pyClassName + "]", dadt.toString());
    Assert.assertEquals("[" + pzInsKey + "," + pyTableName + "," + pyClassName + "," + pyDatabaseName + "]", dadt2.toString());

    // An empty or null database name is left out entirely, giving the same text as the
    // three-argument form.
    DataAdminDBTable emptyDB_dadt = new DataAdminDBTable(pyTableName, pyClassName, pzInsKey, "");
    Assert.assertEquals("[" + pzInsKey + "," + pyTableName + "," + pyClassName + "]", emptyDB_dadt.toString());
    
    DataAdminDBTable nullDB_dadt = new DataAdminDBTable(pyTableName, pyClassName, pzInsKey, null);
    Assert.assertEquals("[" + pzInsKey + "," + pyTableName + "," + pyClassName + "]", nullDB_dadt.toString());
  }

  @Test
  public void testGetInsKey()
  {
    Assert.assertEquals(pzInsKey, dadt.getInsKey());
    Assert.assertEquals(pzInsKey, dadt2.getInsKey());
  }

  @Test
  public void testGetTableName()
  {
    Assert.assertEquals(pyTableName, dadt.getTableName());
    Assert.assertEquals(pyTableName, dadt2.getTableName());
  }

  @Test
  public void testGetClassName()
  {
    Assert.assertEquals(pyClassName, dadt.getClassName());
    Assert.assertEquals(pyClassName, dadt2.getClassName());
  }

  @Test
  public void testGetDatabaseName()
  {
    Assert.assertNull(pyDatabaseName, dadt.getDatabaseName());
    Assert.assertEquals(pyDatabaseName, dadt2.getDatabaseName());
  }

}
