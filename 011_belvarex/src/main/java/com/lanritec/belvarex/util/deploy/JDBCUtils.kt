/*
 * Loads JDBC drivers from jar paths at runtime and runs schema, table and column checks for
 * several database types over plain JDBC connections. A driver class is loaded in its own
 * URLClassLoader and registered with DriverManager through a forwarding proxy. Connections are
 * then opened through the overridable getConnection, which executeQuery, tryConnection and the
 * column lookup all use. The schema and table checks build SQL for each DBType, run it through
 * executeQuery in scalar mode and read the first column of the first row as a string.
 */
package com.lanritec.belvarex.util.deploy

import com.google.common.annotations.VisibleForTesting
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import java.security.InvalidParameterException
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.util.HashSet
import java.util.Properties
import java.util.logging.Logger

open class JDBCUtils {
  /**
   * Forwards every Driver call to the wrapped driver. DriverManager only hands out a driver whose
   * class is visible to the caller's class loader, so registering this proxy lets it use a driver
   * that was loaded by a child URLClassLoader.
   */
  class ClassLoaderDriverProxy(private val mDriver: Driver) : Driver {
    /**
     * Used by loadDriverClass to tell whether a registered proxy already wraps the requested
     * driver class.
     */
    fun getWrappedDriverClass(): String {
      return mDriver.javaClass.canonicalName
    }

    @Throws(SQLException::class)
    override fun acceptsURL(url: String?): Boolean {
      return mDriver.acceptsURL(url)
    }

    @Throws(SQLException::class)
    override fun connect(url: String?, info: Properties?): Connection? {
      return mDriver.connect(url, info)
    }

    override fun getMajorVersion(): Int {
      return mDriver.majorVersion
    }

    override fun getMinorVersion(): Int {
      return mDriver.minorVersion
    }

    @Throws(SQLFeatureNotSupportedException::class)
    override fun getParentLogger(): Logger? {
      return mDriver.parentLogger
    }

    @Throws(SQLException::class)
    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo>? {
      return mDriver.getPropertyInfo(url, info)
    }

    override fun jdbcCompliant(): Boolean {
      return mDriver.jdbcCompliant()
    }
  }

  @JvmOverloads
  @Throws(Exception::class)
  fun loadDriverClass(aJarPaths: Array<String>, aDriverClass: String, deregisterExisting: Boolean = false) {
    // Only registrations made through ClassLoaderDriverProxy are recognized here. A driver of the
    // same class that was registered directly is not matched.
    val e = DriverManager.getDrivers()

    // the driver might have been previously loaded. If so, return - no need to load again,
    // unless the existing registration should be replaced
    while (e.hasMoreElements()) {
      val o = e.nextElement()
      if (o is ClassLoaderDriverProxy) {
        if (aDriverClass == o.getWrappedDriverClass()) {
          // With deregisterExisting, every proxy wrapping this class is removed, and the loop then
          // goes on to load a fresh copy.
          if (deregisterExisting) {
            DriverManager.deregisterDriver(o)
          } else {
            return
          }
        }
      }
    }

    // Each path is mapped lazily to a URL, and the array below pulls the URLs in order. The sizes
    // match because the map is one-to-one.
    val pathIterator = aJarPaths.asSequence().map(JDBCUtilsLoadDriverClassPathIteratorClosure).iterator()
    val urls = Array<URL>(aJarPaths.size, { _ -> return@Array pathIterator.next() })

    // The parent is this class's loader, so classes that loader already sees are resolved through
    // it before the jars are searched.
    val cl = URLClassLoader(urls, this.javaClass.classLoader)
    // initialize=true runs the driver's static initializer, and a no-argument constructor is
    // required. Any failure, such as a missing class or a wrong type, propagates to the caller.
    val d = Class.forName(aDriverClass, true, cl).newInstance() as Driver
    DriverManager.registerDriver(ClassLoaderDriverProxy(d))
  }

  @Throws(Exception::class)
  fun loadDriverClass(aDriverPaths: String, aDriverClass: String) {
    val paths = splitDriverPaths(aDriverPaths)
    // false keeps any existing proxy for this class, so a repeat call returns early without
    // loading anything.
    loadDriverClass(paths, aDriverClass, false)
  }

  @Throws(Exception::class)
  fun loadDriverClassAfterDeRegisteringExisting(aDriverPaths: String, aDriverClass: String) {
    val aJarPaths = splitDriverPaths(aDriverPaths)
    loadDriverClass(aJarPaths, aDriverClass, true)
  }

  @VisibleForTesting
  internal fun splitDriverPaths(aDriverPaths: String): Array<String> {
    // The separator is ':' on Unix-like systems and ';' on Windows.
    val pathsep = System.getProperty("path.separator")
    // The character class with '+' collapses runs of separators. For example, "a.jar::b.jar" gives
    // ["a.jar", "b.jar"]. A leading separator or an empty input still yields an empty first
    // element.
    val regex = Regex("[" + pathsep + "]+")
    return aDriverPaths.split(regex).toTypedArray()
  }

  fun parsePropertiesString(aPropString: String?): Properties {
    val props = Properties()
    if (aPropString != null) {
      if (!aPropString.isEmpty()) {
        // Only trailing empty segments are dropped, so "a=1;" is accepted. In "a=1;;b=2" the empty
        // middle segment has no '=' and throws.
        val propNVs = aPropString.split(";").dropLastWhile { it.isEmpty() }
        for (property in propNVs) {
          if (!property.contains('=')) {
            throw InvalidParameterException("Custom property '$property' is formatted incorrectly.")
          }

          // The split is at the first '=' only, so " b = x=y " gives key "b" and value "x=y". A
          // duplicate key keeps its last value.
          val propKey = property.substringBefore('=').trim { it <= ' ' }
          val propVal = property.substringAfter('=').trim { it <= ' ' }
          props.put(propKey, propVal)
        }
      }
    }
    return props
  }

  /**
   * Any parse error is printed to stderr. Without failOnError the result is an empty Properties
   * rather than null.
   */
  fun parsePropertiesString(aPropString: String?, failOnError: Boolean): Properties? {
    try {
      return parsePropertiesString(aPropString)
    } catch (e: Exception) {
      System.err.println("Exception parsing properties: ${e.message}")
      if (failOnError) {
        System.exit(1)
        // Reached only if System.exit returns. It keeps the method from falling through to the
        // empty result.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
      }
      return Properties()
    }
  }

  @Throws(IOException::class)
  fun parsePropertiesFile(fileName: String): Properties {
    val props = Properties()
    val file = File(fileName)
    // The file is read as UTF-8 text through a Reader, and use closes it even when load throws.
    file.reader(Charsets.UTF_8).use { reader ->
      props.load(reader)
    }
    return props
  }

  @Throws(Exception::class)
  open fun getConnection(aJDBCUrl: String?, aConnectionProperties: Properties?): Connection {
    return DriverManager.getConnection(aJDBCUrl, aConnectionProperties)
  }

  @Throws(Exception::class)
  fun tryConnection(aJDBCUrl: String?, aConnectionProperties: Properties?) {
    // Fetching metadata forces a real connection, and use closes it. Any failure propagates, which
    // is how a caller learns the URL or properties don't work.
    getConnection(aJDBCUrl, aConnectionProperties).use { connection -> connection.getMetaData() }
  }

  @Throws(Exception::class)
  fun executeQuery(aJDBCUrl: String?, aConnectionProperties: Properties?, aQuery: String, aReturnFirstScalarOnly: Boolean): String? {
    getConnection(aJDBCUrl, aConnectionProperties).use { c ->
      c.autoCommit = true
      c.createStatement().use { stmt ->
        val bHasResultSet = stmt.execute(aQuery)
        if (bHasResultSet) {
          // Returning from inside the nested use blocks still closes the result set, the statement
          // and the connection.
          stmt.resultSet.use { rs ->
            if (!aReturnFirstScalarOnly) {
              return writeResultToCSV(rs)
            }
            else {
              val bRow = rs.next()
              if (bRow) {
                return rs.getString(1)
              }
            }
          }
        }
      }
      return ""
    }

  }

  /**
   * Each value is followed by a comma, including the last one, and each row ends with "\n". So two
   * rows of (1, a) give "1,a,\n2,b,\n".
   */
  private fun writeResultToCSV(rs: ResultSet): String {
    val rsmd = rs.metaData
    val colCount = rsmd.columnCount
    val sb = StringBuilder(4096)
    while (rs.next()) {
      for (i in 1..colCount) {
        sb.append(rs.getString(i)).append(",")
      }
      sb.append("\n")
    }
    return sb.toString()
  }

  // Doubles single quotes so a value can be embedded in a quoted SQL string literal
  private fun escapeSqlLiteral(value: String): String {
    return value.replace("'", "''")
  }

  // Leaves plain and already-delimited identifiers as they are, otherwise delimits the identifier with double quotes
  private fun enquoteIdentifier(identifier: String): String {
    if (SIMPLE_IDENTIFIER.matches(identifier)) {
      return identifier
    }
    // Requires more than two characters, so `""` is not kept as is but quoted again. A quoted name
    // with an inner quote, such as `"a"b"`, is escaped and wrapped.
    if (identifier.length > 2 && identifier.startsWith('"') && identifier.endsWith('"') &&
        !identifier.substring(1, identifier.length - 1).contains('"')) {
      return identifier
    }
    // Embedded double quotes are doubled. For example, my"tab becomes "my""tab".
    return "\"" + identifier.replace("\"", "\"\"") + "\""
  }

  @Throws(Exception::class)
  fun doesSchemaExist(aJDBCUrl: String?, aConnectionProperties: Properties?, dbType: DBType, aSchema: String, requireDB2Schema: Boolean): Boolean {
    if (aSchema.isEmpty()) {
      throw IllegalArgumentException(SCHEMA_EMPTY_ERROR)
    }

    // For DB2 a schema is treated as present unless the caller requires it, and createSchema skips
    // DB2 by the same rule.
    if ((dbType == DBType.DB2ZOS || dbType == DBType.DB2LUW) && !requireDB2Schema) {
      return true
    }

    val aSQL = when (dbType) {
      // The value is upper-cased before matching. MSSQL and Postgres also upper-case the catalog
      // column, so their match ignores case. The other types compare against the stored name
      // directly.
      DBType.MSSQL -> "SELECT NAME FROM SYS.SCHEMAS WHERE UPPER(NAME) = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
      DBType.DB2LUW -> "SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
      DBType.POSTGRES -> "SELECT nspname FROM pg_namespace WHERE upper(nspname) = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
      DBType.ORACLE -> "SELECT USERNAME FROM ALL_USERS WHERE USERNAME = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
      DBType.DB2ZOS -> "SELECT CREATOR FROM SYSIBM.SYSTABLES WHERE CREATOR = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
    }
    val result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true)
    // Scalar mode yields "" when no row matched and null for a NULL first column, and both count
    // as absent.
    return result != null && result != ""
  }

  @Throws(Exception::class)
  fun createSchema(aJDBCUrl: String?, aConnectionProperties: Properties?, dbType: DBType, aSchema: String, requireDB2Schema: Boolean) {
    if (aSchema.isEmpty()) {
      throw IllegalArgumentException(SCHEMA_EMPTY_ERROR)
    }

    if ((dbType == DBType.DB2ZOS || dbType == DBType.DB2LUW) && !requireDB2Schema) {
      return
    }

    // Plain names stay bare and other names are double-quoted. The same quoted text is used both
    // as the Oracle user and as its password.
    val schemaIdentifier = enquoteIdentifier(aSchema)
    val aSQL = when (dbType) {
      DBType.MSSQL -> "CREATE SCHEMA $schemaIdentifier"
      DBType.POSTGRES -> "CREATE SCHEMA $schemaIdentifier"
      DBType.ORACLE -> "CREATE USER $schemaIdentifier IDENTIFIED BY $schemaIdentifier"
      DBType.DB2ZOS -> "CREATE SCHEMA $schemaIdentifier"
      DBType.DB2LUW -> "CREATE SCHEMA $schemaIdentifier"
      else -> throw Exception("Database type not recognized :" + dbType)
    }

    executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true)
  }

  @Throws(Exception::class)
  fun doesTableExist(aJDBCUrl: String?, aConnectionProperties: Properties?, dbType: DBType, aSchema: String, aTableName: String): Boolean {
    if (aSchema.isEmpty()) {
      throw IllegalArgumentException(SCHEMA_EMPTY_ERROR)
    }
    if (aTableName.isEmpty()) {
      throw IllegalArgumentException(TABLE_EMPTY_ERROR)
    }

    val aSQL = when (dbType) {
      // DB2 and Oracle compare upper-cased names, while Postgres and MSSQL pass the names through
      // with their case unchanged.
      DBType.DB2LUW -> "SELECT COUNT(*) FROM SYSCAT.TABLES WHERE TABSCHEMA = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "' and TABNAME = '" + escapeSqlLiteral(aTableName.toUpperCase()) + "'"
      DBType.POSTGRES -> "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '${escapeSqlLiteral(aSchema)}' AND TABLE_NAME = '${escapeSqlLiteral(aTableName)}'"
      DBType.MSSQL -> "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '${escapeSqlLiteral(aSchema)}' AND TABLE_NAME = '${escapeSqlLiteral(aTableName)}'"
      DBType.ORACLE -> "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = '" + escapeSqlLiteral(aTableName.toUpperCase()) + "' AND OWNER = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "'"
      DBType.DB2ZOS -> "SELECT COUNT(*) FROM SYSIBM.SYSTABLES WHERE CREATOR = '" + escapeSqlLiteral(aSchema.toUpperCase()) + "' AND NAME ='" + escapeSqlLiteral(aTableName.toUpperCase()) + "'"
    }

    val result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true)
    // COUNT(*) always returns a row. Any count other than "0" counts as present.
    return result != null && result != "0"
  }

  @Throws(Exception::class)
  fun getMissingColumnsForTable(url: String, connectionProperties: Properties, dbType: DBType, schema: String, table: String,
                                desiredColumns: Set<String>): Set<String> {
    val allColumns = getColumnsForTable(url, connectionProperties, dbType, schema, table)
    // Desired names are upper-cased only for the comparison, and the originals are returned. For
    // example, {"id", "Name"} against {"ID"} gives {"Name"}.
    return desiredColumns.filterTo(HashSet()) { !allColumns.contains(it.toUpperCase()) }
  }

  @Throws(Exception::class)
  private fun getColumnsForTable(url: String, connectionProperties: Properties, dbType: DBType, schema: String, table: String): Set<String> {
    val formattedSchema = dbType.normalizeIdentifierCasing(schema)
    val formattedTable = dbType.normalizeIdentifierCasing(table)
    val columns = HashSet<String>()
    getConnection(url, connectionProperties).use { conn ->
      conn.metaData.getColumns(null, formattedSchema, formattedTable, "%").use { rs ->
        while (rs.next()) {
          // Rows for other tables matched by the pattern are skipped. For example, MY_TAB as a
          // pattern also matches MYXTAB.
          if (formattedTable.equals(rs.getString(TABLE_NAME_DESCRIPTION), ignoreCase = true)) {
            val s: String = rs.getString(COLUMN_NAME_DESCRIPTION)
            columns.add(s.toUpperCase())
          }
        }
      }
    }
    return columns
  }

  @Throws(Exception::class)
  fun isTableEmpty(aJDBCUrl: String?, aConnectionProperties: Properties?, dbType: DBType, aSchema: String, aTableName: String): Boolean {
    // Postgres and MSSQL keep the given case. Other types upper-case the names before quoting, so
    // "my tab" becomes "MY TAB".
    val aSQL =
      if (dbType == DBType.POSTGRES || dbType == DBType.MSSQL) {
        "select count(*)" + " from " + enquoteIdentifier(aSchema) + '.' + enquoteIdentifier(aTableName)
      } else {
        "select count(*)" + " from " + enquoteIdentifier(aSchema.toUpperCase()) + '.' + enquoteIdentifier(aTableName.toUpperCase())
      }
    val result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true)
    // The count row arrives as a string, and "0" or a null value means the table is empty.
    return result == null || result == "0"
  }

  companion object {
    private const val TABLE_NAME_DESCRIPTION = "TABLE_NAME"
    private const val COLUMN_NAME_DESCRIPTION = "COLUMN_NAME"
    private const val SCHEMA_EMPTY_ERROR = "Schema cannot be empty"
    private const val TABLE_EMPTY_ERROR = "Table name cannot be empty"
    /**
     * matches needs the whole string to fit, so "MY_SCHEMA1" passes, while "1abc" and "my-schema"
     * get quoted.
     */
    private val SIMPLE_IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_$#]*")
  }
}
