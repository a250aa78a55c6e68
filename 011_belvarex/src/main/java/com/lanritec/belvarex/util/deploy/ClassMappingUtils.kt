package com.lanritec.belvarex.util.deploy

import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException

const val OTHER_TABLE = "pr_other"

// Finds the table a class is mapped to, falling back to its parent classes.
@Throws(SQLException::class)
fun getClassMapping(className: String, conn: Connection, baseTable: String): String {
    val query = "select pyTableName from $baseTable where pxObjClass = 'Data-Admin-DB-Table' and pyClassName = ?"

    // Only the first matching row is used; a class with no row falls through to its parent.
    conn.prepareStatement(query).use { stmt ->
        stmt.setString(1, className)
        stmt.executeQuery().use {rs ->
            if (rs.next())
                return rs.getString(1)
        }
    }

    val lastIndexOfDash = className.lastIndexOf('-')
    if (lastIndexOfDash == -1) {
        // if there's no dash (i.e.: no parent) then the class is not mapped.
        return OTHER_TABLE
    }

    // A trailing dash is dropped first, then the next pass cuts back to the prior dash: "A-B-C"
    // becomes "A-B-", then "A-B", then "A-", then "A", which gives OTHER_TABLE.
    val parentClassName =
        if (lastIndexOfDash == className.length - 1) {
            className.substring(0, className.length - 1)
        } else {
            className.substring(0, lastIndexOfDash + 1)
        }

    return getClassMapping(parentClassName, conn, baseTable)
}

/**
 * True when the metadata query returns at least one table row for the normalized schema and table
 * names.
 */
@Throws(SQLException::class)
fun doesTableExist(
    schemaName: String,
    tableName: String,
    conn: Connection,
    dbType: DBType
) = conn.metaData.getTables(
    null,
    dbType.normalizeIdentifierCasing(schemaName),
    dbType.normalizeIdentifierCasing(tableName),
    arrayOf("TABLE")
).use(ResultSet::next)
