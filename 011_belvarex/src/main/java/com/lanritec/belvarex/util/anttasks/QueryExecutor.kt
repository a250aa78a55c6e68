package com.lanritec.belvarex.util.anttasks

import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import java.io.BufferedReader
import java.io.FileReader

/** Ant task for running one or more JDBC queries against a database.  This is done by either specifying an explicit
 * SQL query via the `query` attribute, or by providing a pointer to a file that contains a set of SQL queries in the
 * `file` attribute.  In the case of the `file` attribute, the delimiter used for the SQL statements can be modified
 * via the `delimiter` attribute.
 *
 * If the `result` attribute is specified together with `query`, the result of the query is stored into a
 * property of the specified name.  */
open class QueryExecutor : DatabaseTask() {

    /** The SQL statement to execute  */
    lateinit var query: String
    /** the file containing the SQL statement(s) to be executed  */
    var file: String? = null
    /** the character used to delimit SQL commands within the SQL file; when not set, the last non-whitespace
     * character of the file is used, or a semicolon.  */
    var delimiter: String? = null

    /** string to hold the value of the result identifier  */
    var result: String? = null

    /** value indicating whether an explicitly specified query statement should be executed as a scalar query or not.
     * Only explicitly specified statements, not statements loaded from file are considered as possibly being a scalar
     * query. Files are treated as being a sequence of independent statements.  */
    var isScalar = true

    /** Whether debug messages should be written to the log.  */
    var isDebug = false

    /** Continue the build process even if an exception occurs.  */
    var isContinueonerror = false

    private fun dbg(msg: String) {
        if (isDebug) log(msg)
    }

    @Deprecated(message = "Use driverClass instead", replaceWith = ReplaceWith("driverClass = aDriverclass"), level = DeprecationLevel.ERROR)
    fun setDriverclass(aDriverclass: String) {
        driverClass = aDriverclass
    }

    private fun reportFailure(msg: String, t: Throwable?) {
        if (null == t) {
            log(msg, Project.MSG_ERR)
        } else {
            log(msg, t, Project.MSG_ERR)
            t.printStackTrace()
        }

        if (!isContinueonerror) {
            throw BuildException(msg, t)
        }
    }

    /**
     * An explicit non-empty delimiter wins; otherwise the last non-whitespace character of the
     * script is used, or ';' when the script is empty or all whitespace.
     */
    private fun determineDelimiter(aSQL: String): String {
        val delim = delimiter
        return if (delim == null || "" == delim) {
            var lastChr = ';'

            // use the last non-whitespace character of the script
            for (i in aSQL.length downTo 1) {
                lastChr = aSQL[i - 1]
                if (!lastChr.isWhitespace()) break
            }

            // The delimiter is returned quoted, so the character matches only itself.
            Regex.escape(Character.toString(lastChr).apply { dbg("Using delimiter '$this'.") })
        } else {
            delim
        }
    }

    override fun executeDBTask() {

        if (isDebug) {
            dbg("Attempting to connect using the following connection info: ")
            dbg("JDBC URL: $url")
            dbg("JDBC Driver Class: $driverClass")
            dbg("JDBC Driver File(s): $drivers")
            dbg("JDBC Connection Properties: ")

            for ((key, value) in connectionProperties.entries) {
                dbg("\t$key: ${if ("password".equals(key.toString(), ignoreCase = true)) "********" else value}")
            }
        }

        var filePath = file
        // A non-empty file takes precedence; query and result are then ignored and every statement
        // runs with the same isScalar flag.
        if (filePath != null && filePath.isNotEmpty()) {
            val bufSql = StringBuilder(4096)
            try {
                BufferedReader(FileReader(filePath)).use { input ->
                    input.lineSequence().forEach { bufSql.append(it).append("\n") }
                }
            } catch (e: Exception) {
                // With continueonerror set, a read failure leaves an empty or partial buffer, so
                // later steps run on whatever was loaded.
                reportFailure("Unable to load SQL script: $filePath", e)
            }

            val sqlStatements = bufSql.toString()

            dbg("Load sql script '$filePath'.")

            val fileDelimiter = determineDelimiter(sqlStatements)
            // An explicit delimiter is used as a regex, so characters such as '.' or '|' match more than
            // themselves. Trailing empty pieces are dropped: "a;b;\n" gives "a", "b", "\n".
            val stmts = sqlStatements.split(fileDelimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (stmt in stmts) {
                // blank statements are skipped
                if(stmt.trim { it <= ' ' } != "") {
                    try {
                        dbg("Executing statement: $stmt")

                        jdbcUtils.executeQuery(url, connectionProperties, stmt, isScalar)

                    } catch (e: Exception) {
                        reportFailure("Unable to execute sql query: \n\t$stmt", e)
                    }
                }
            }
        } else {
            var resultStr: String? = null

            try {
                dbg("Executing statement: $query")

                // The query result is cast to String?, so a non-string result is reported as a
                // failure through reportFailure.
                resultStr = jdbcUtils.executeQuery(url, connectionProperties, query, isScalar) as String?
            } catch (e: Exception) {
                reportFailure("Unable to execute sql query: \n\t$query", e)
            }

            // setNewProperty never overwrites an existing property; after a failed query the
            // property is set to null.
            result?.let { project.setNewProperty(it, resultStr) }
        }
    }
}
