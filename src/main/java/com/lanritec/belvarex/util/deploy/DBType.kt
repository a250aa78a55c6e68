/*
 * Lists the supported databases with their property strings. Resolves a type from configuration
 * text and supplies each database's identifier casing and connection properties.
 */
package com.lanritec.belvarex.util.deploy

enum class DBType(val propString: String) {
    POSTGRES("postgres"),
    MSSQL("mssql"),
    ORACLE("oracledate"),
    DB2LUW("udb"),
    DB2ZOS("db2zos");

    companion object {
        private val validDBTypes by lazy {
            values().asSequence().map(DBType::propString).joinToString(", ")
        }

        /**
         * Matching ignores case, so "POSTGRES" resolves to POSTGRES; unknown text throws
         * IllegalArgumentException listing every accepted string.
         */
        fun getDBTypeFromPropertyString(propString: String): DBType {
            for (type in values()) {
                if (type.propString.equals(propString, true)) {
                    return type
                }
            }
            throw IllegalArgumentException("DB type must be one of: $validDBTypes, Received \"$propString\"")
        }
    }

    // Converts an identifier to the casing this database uses by default.
    fun normalizeIdentifierCasing(name: String): String {
        return when (this) {
            ORACLE, DB2LUW, DB2ZOS -> name.toUpperCase()
            POSTGRES -> name.toLowerCase()
            MSSQL -> name
        }
    }

    fun getDBConnectionProperties(customProperties: String?, dataSchema: String): String {
        // Null custom properties become empty and the database-specific part is appended with no
        // separator, so ORACLE with "a=b;" gives "a=b;oracle.jdbc.V8Compatible=true".
        return "${customProperties ?: ""}${getDBSpecificProps(dataSchema)}"
    }

    private fun getDBSpecificProps(dataSchema: String): String {
        return when (this) {
            // Both DB2 variants set currentSchema to the data schema; MSSQL and POSTGRES add
            // nothing.
            DB2LUW, DB2ZOS -> "currentSchema=$dataSchema"
            ORACLE -> "oracle.jdbc.V8Compatible=true"
            else -> ""
        }
    }
}
