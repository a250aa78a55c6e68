/*
 * Reads the database settings from a Properties object on each access, with no caching, and copies
 * them onto a DatabaseTask. Required keys throw IllegalArgumentException naming the key when they
 * are missing or empty. Optional keys may give null.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.util.anttasks.DatabaseTask
import java.util.Properties

/**
 * The database connection settings of setupDatabase.properties.
 */
class SetupDatabaseProperties(private val props: Properties) {
    val dbType: DBType
        get() = DBType.getDBTypeFromPropertyString(required("pega.database.type"))
    val driverClass: String
        get() = required("pega.jdbc.driver.class")
    val driverJar: String?
        get() = props.getProperty("pega.jdbc.driver.jar")
    val jdbcUrl: String
        get() = required("pega.jdbc.url")
    val jdbcUser: String?
        get() = props.getProperty("pega.jdbc.username")
    val jdbcPassword: String?
        get() = props.getProperty("pega.jdbc.password")
    val rulesSchema: String
        get() = required("rules.schema.name")

    /**
     * The data schema, or the rules schema when no data schema is set.
     */
    val dataSchema: String
        get() = props.getProperty("data.schema.name").let { if (it.isNullOrEmpty()) rulesSchema else it }

    /**
     * The custom connection properties followed by those the database type needs.
     */
    val databaseConnectionProperties: String
        get() = dbType.getDBConnectionProperties(props.getProperty("jdbc.custom.connection.properties"), dataSchema)

    /**
     * Each getter reads the properties again, and a missing required key throws before later
     * fields are set, leaving the task partly filled.
     */
    fun fillOutDatabaseTaskConnectionInfo(task: DatabaseTask) {
        task.dbType = dbType.propString
        task.driverClass = driverClass
        task.drivers = driverJar
        task.url = jdbcUrl
        task.user = jdbcUser
        task.password = jdbcPassword
        task.properties = databaseConnectionProperties
        task.rulesSchema = rulesSchema
        task.dataSchema = dataSchema
    }

    private fun required(name: String): String =
        props.getProperty(name).let { if (it.isNullOrEmpty()) throw IllegalArgumentException("$name must be set in setupDatabase.properties") else it }
}
