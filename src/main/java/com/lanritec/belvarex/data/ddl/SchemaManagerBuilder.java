/*
 * A mutable builder whose package-private fields SchemaManager reads directly when build passes it
 * in. Every setter stores one value and returns the builder so calls can be chained. No setter
 * clears another, so a builder can hold more than one source at once, and validation is left to
 * the SchemaManager constructor.
 */
package com.lanritec.belvarex.data.ddl;

import com.datastax.driver.core.Session;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

/**
 * Collects what a SchemaManager is built from: a schema XML stream or file, a PrddlDom, or a
 * database to introspect (a JDBC connection, optionally limited to some tables, or a Cassandra
 * session), with the platform, schema name and type, adapter and setup properties.
 */
public class SchemaManagerBuilder
{
  /**
   * Defaults to the plain logging adapter, so a builder always has an adapter unless setAdapter is
   * given null.
   */
  SchemaManagerAdapter adapter = new SchemaManagerBasicEnvironmentAdapter();
  /**
   * Null until setPlatform or setCassandraSession assigns it.
   */
  SchemaManager.DatabasePlatform platform;
  /** Like the Document and URL constructors of SchemaManager, "NULL" until a schema is set. */
  String schema = "NULL";
  String schemaType;
  Properties customProperties;
  InputStream inputStream;
  String sourceFileName;
  PrddlDom prddlDom;
  Connection connection;
  Session session;
  List<String> tableNames;
  java.util.Set<IntrospectionOption> introspectionOptions;

  public SchemaManagerBuilder createFromXml(InputStream aInputStream)
  {
    inputStream = aInputStream;
    return this;
  }

  public SchemaManagerBuilder createByIntrospectingConnection(Connection aConnection)
  {
    connection = aConnection;
    return this;
  }

  public SchemaManagerBuilder filterOnTablesAndIndexes(List<String> aTableNames)
  {
    tableNames = aTableNames;
    return this;
  }

  /** Limits an introspection to the one table (and its indexes). */
  public SchemaManagerBuilder filterOnTableAndIndexes(String aTableName)
  {
    // This replaces any list set earlier by filterOnTablesAndIndexes, and the list it creates
    // cannot be changed.
    tableNames = java.util.Collections.singletonList(aTableName);
    return this;
  }

  /**
   * The kinds of objects an introspection is to read. They are kept with the builder; the
   * introspector reads the tables with their columns and indexes whatever is asked.
   */
  public SchemaManagerBuilder limitIntrospectionToObjects(IntrospectionOption... aOptions)
  {
    // A new set is made on each call, so the last call wins. An empty argument list leaves an
    // empty set rather than null.
    introspectionOptions = java.util.EnumSet.noneOf(IntrospectionOption.class);
    java.util.Collections.addAll(introspectionOptions, aOptions);
    return this;
  }

  /** Builds from the schema DOM given (a copy taken of a SchemaManager, or one built anew). */
  public SchemaManagerBuilder createFromPrddlDom(PrddlDom aDom)
  {
    prddlDom = aDom;
    return this;
  }

  /** The schema manager of what this builder was given. */
  public SchemaManager build()
  {
    // The manager reads this builder's fields at construction, so setters called after build have
    // no effect on it.
    return new SchemaManager(this);
  }

  public SchemaManagerBuilder setCassandraSession(Session aSession)
  {
    session = aSession;
    // A session also fixes the platform to CASSANDRA, but a later setPlatform call overrides that.
    platform = SchemaManager.DatabasePlatform.CASSANDRA;
    return this;
  }

  public SchemaManagerBuilder setPlatform(SchemaManager.DatabasePlatform aPlatform)
  {
    platform = aPlatform;
    return this;
  }

  public SchemaManagerBuilder setAdapter(SchemaManagerAdapter aAdapter)
  {
    adapter = aAdapter;
    return this;
  }

  public SchemaManagerBuilder setCustomProperties(Properties aProperties)
  {
    customProperties = aProperties;
    return this;
  }

  public SchemaManagerBuilder setSchema(String aSchema)
  {
    schema = aSchema;
    return this;
  }

  public SchemaManagerBuilder setSchemaType(String aSchemaType)
  {
    schemaType = aSchemaType;
    return this;
  }

  /**
   * The introspector given to this builder; none is, so the SchemaManager uses the one of its
   * platform.
   */
  Introspector getIntrospector()
  {
    return null;
  }
}
