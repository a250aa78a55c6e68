package com.lanritec.belvarex.util.anttasks

import com.google.common.annotations.VisibleForTesting
import com.lanritec.belvarex.util.deploy.DBType
import com.lanritec.belvarex.util.deploy.JDBCUtils
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task
import java.util.Properties

/**
 * A base class for setting up database tasks.
 *
 * This class extends [Task], additionally providing common mechanisms for connecting to a database
 * via JDBC.
 *
 * Subclasses of this class should implement the `executeDBTask()` method. This method provides a
 * simple way to connect to the database using the properties configured for this [DatabaseTask]
 * instance. You should then independently close all [java.sql.Statement]s, [java.sql.ResultSet]s
 * and [java.sql.Connection]s before returning from `executeDBTask()`.
 *
 * Some functionality may be optional in subclasses of [DatabaseTask], which you can configure via
 * the `Constructor`; an example being that validations of the configured properties may not always
 * be necessary.
 *
 * @param validateArguments Whether or not the properties configured for this task should be
 *   validated. Defaults to `true`.
 */
abstract class DatabaseTask @JvmOverloads constructor(
        private val validateArguments: Boolean = true
) : Task() {

    /**
     * Must be non-empty when validateArguments is true; dbTypeAsEnum parses it on every read.
     */
    var dbType: String by notEmptyLateInitStringProperty()

    /**
     * The [DBType] matching the configured [dbType].
     *
     * @return an [DBType]
     */
    val dbTypeAsEnum: DBType
        get() = DBType.getDBTypeFromPropertyString(dbType)

    /**
     * Comma-separated list of driver jar and zip file paths.
     */
    var drivers: String? = null

    var driverClass: String by notEmptyLateInitStringProperty()

    /**
     * The full JDBC connection URL of the database to connect to.
     */
    var url: String by notEmptyLateInitStringProperty()

    /**
     * The username for connecting to the database.
     */
    var user: String? = null

    /**
     * The password for connecting to the database.
     *
     * There is no guarantee of security while this is stored in memory.
     */
    var password: String? = null

    open var rulesSchema: String by notEmptyLateInitStringProperty()

    /**
     * When true, no driver jar is loaded and drivers need not be set.
     */
    var driverOnClassPath: Boolean = false

    /**
     * When dataSchema is unset or empty, the getter falls back to rulesSchema and stores it, so
     * later reads keep that value even if rulesSchema changes afterwards.
     */
    var dataSchema: String by notEmptyLateInitStringProperty(
            customGetter = { field: String? -> if (isEmpty(field)) rulesSchema.also { dataSchema = it } else field }
    )

    /**
     * Additional JDBC connection properties.
     *
     * An unresolved `${jdbc.custom.connection.properties}` placeholder is stored as an empty string.
     */
    var properties: String? = null
        set(jdbcProperties) {
            // The placeholder match ignores case; any other value, including null, is stored as
            // given.
            field = if (!"\${jdbc.custom.connection.properties}".equals(jdbcProperties, true)) jdbcProperties else ""
        }

    @VisibleForTesting
    internal var jdbcUtilsForTesting: JDBCUtils? = null

    /**
     * The [JDBCUtils] instance for this task.
     */
    protected val jdbcUtils: JDBCUtils by lazy {
        // A preset test instance skips driver loading entirely. Because this is lazy, the choice
        // is fixed on first access.
        jdbcUtilsForTesting ?: run {
            val jdbcUtils = JDBCUtils()
            if (driverOnClassPath.not()) {
                try {
                    // The drivers!! throws if drivers is null, and that failure is reported below
                    // as the same BuildException as a failed load, with the cause dropped.
                    jdbcUtils.loadDriverClass(drivers!!, driverClass)
                } catch (e: Exception) {
                    throw BuildException("Unable to load driver class from the following path(s): ${drivers!!}")
                }
            }
            jdbcUtils
        }
    }

    /**
     * The [Properties] for connecting to the database for this task.
     *
     * This is parsed from [properties], with [user] and [password] added when they are set.
     */
    protected val connectionProperties: Properties by lazy {
        // Built once on first access, so later changes to user, password or properties have no
        // effect. User and password override any same-named keys parsed from properties.
        jdbcUtils.parsePropertiesString(properties).apply {
            if (user.isNullOrEmpty().not()) {
                put(USER_PROP, this@DatabaseTask.user)
            }
            if (password.isNullOrEmpty().not()) {
                put(PASSWORD_PROP, this@DatabaseTask.password)
            }
        }
    }

    /**
     * Ant maps the legacy driverJar attribute onto drivers.
     */
    @Suppress("unused") // Ant calls this method reflectively.
    @Deprecated("(use property 'drivers' instead)", ReplaceWith("drivers = jdbcJar"))
    fun setDriverJar(jdbcJar: String) {
        drivers = jdbcJar
    }

    /**
     * Executes a [DatabaseTask].
     * This can be overridden to provide alternative execution behavior.
     */
    override fun execute() {
        // Validation runs before the subclass work, so a misconfigured task fails before any
        // connection is attempted.
        validate()
        executeDBTask()
    }

    /**
     * Executes all the tasks that are mentioned in a [DatabaseTask].
     */
    abstract fun executeDBTask()

    /**
     * Validates the input properties.
     * Validates credentials, required driver jar, etc.
     */
    protected fun validate() {
        // Only validate the parameters if validateArguments is set to true
        if (validateArguments) {
            if (driverOnClassPath.not() && drivers.isNullOrEmpty()) {
                throw BuildException("Invalid DB Driver")
            }

            // Credentials count as present when both user and password are set, or when any custom
            // properties string is set, even if it holds no credentials.
            if ((user.isNullOrEmpty() || password.isNullOrEmpty()) && properties.isNullOrEmpty()) {
                throw BuildException("Credentials must be provided either in prpcUtils.properties (Or) as Command Line arguements.")
            }
        }
    }

    /**
     * This function returns true if the input string is null or empty
     *
     * @param value - String value
     * @return - Boolean value
     */
    protected fun isEmpty(value: String?) = value == null || value.isEmpty()

    /**
     * The veto rejects empty strings only while validateArguments is true; reading before any
     * value is set is left to LateInitVetoableProperty.
     */
    @Suppress("SameParameterValue")
    protected fun notEmptyLateInitStringProperty(
            customGetter: (String?) -> String? = { field: String? -> field },
            customSetter: (String) -> String = { it -> it }
    ): LateInitVetoableProperty<String> = LateInitVetoableProperty<String>(
            { _: String?, newValue: String -> if (validateArguments) newValue.isNotEmpty() else true },
            customGetter,
            customSetter
    )

    companion object {
        // Key names used in the JDBC connection Properties.
        const val USER_PROP = "user"
        const val PASSWORD_PROP = "password"
    }
}
