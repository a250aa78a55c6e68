/*
 * An Ant task that reads the engine code-set version from a database into an Ant property. execute
 * first calls validate, which stops the build on any missing or unsupported setting. It then loads
 * the JDBC driver and builds connection properties from the properties string plus user and
 * password. Next it tests a connection and runs the query from buildQueryForCodeSetVersion. Ant
 * calls the setters from the task's attributes before execute, and the property named by
 * codeSetVersion receives the query result.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GetPegaEngineCodesetVersion extends Task
{
	public static final String VERSION = "$Id: GetPegaEngineCodesetVersion.java $";

	private boolean debug;
	private String dbType;
	private String drivers;
	private String driverClass;
	private String url;
	private String user;
	private String password;
	private String rulesSchema;
	private String properties;
	private String codeSetVersion;
	private String connectionName = null;

	/**
	 * Names are kept in lowercase; validate lowercases dbType before the lookup, so "MSSQL" is
	 * accepted.
	 */
	private static final HashSet<String> databases;

	static
	{
		final String[] platformArray = { "mssql", "oracledate", "udb", "db2zos",
		"postgres" };
		databases = new HashSet<String>(Arrays.asList(platformArray));
	}

	@Override
	public void execute() throws BuildException
	{
		validate();

		final JDBCUtils ju = new JDBCUtils();
		try
		{
			ju.loadDriverClass(drivers, driverClass.trim());
		}
		catch (final Exception e)
		{
			throwFailureException("Unable to load driver class from the following path(s): "
					+ drivers);
		}

		final Properties connProps = ju.parsePropertiesString(properties);
		if (user != null && !"".equals(user))
		{
			// User and password are added after parsing, so they replace any user or password keys
			// given in the properties string.
			connProps.put("user", user);
		}

		if (password != null && !"".equals(password))
		{
			connProps.put("password", password);
		}

		if (debug)
		{
			dbg("Attempting to connect using the following connection info: ");
			dbg("JDBC URL: " + url);
			dbg("JDBC Driver Class: " + driverClass);
			dbg("JDBC Driver File(s): " + drivers);
			dbg("JDBC Driver Class loaded from: " + driverClass.getClass().getResource('/' + driverClass.getClass().getName().replace(".", "/") + ".class"));
			dbg("JDBC Connection Properties: ");
			final Iterator cpItr = connProps.entrySet().iterator();
			while (cpItr.hasNext())
			{
				final Map.Entry cpe = (Map.Entry) cpItr.next();
				// never write the password value to the log
				dbg("\t" + cpe.getKey() + ": " + ("password".equals(cpe.getKey()) ? "********" : cpe.getValue()));
			}
		}

		try
		{
			ju.tryConnection(url, connProps);
		}
		catch (final Exception ex)
		{
			throwFailureException(
					"Failed to connect using provided properties. "
							+ ex.getMessage(), ex);
		}

		final String query = buildQueryForCodeSetVersion();
		String result = null;
		try
		{
			// The query can match several rows, ordered highest version first; how they are turned
			// into one string is decided by executeQuery.
			result = ju.executeQuery(url, connProps, query, true);

		}
		catch (final Exception ex)
		{
			// Unlike the other failures, this one builds the BuildException directly, so its
			// message never gets the connectionName prefix.
			throw new BuildException(
					"Failed to execute the query with the given details. "
							+ ex.getMessage(), ex);
		}

		// An empty or null result is only logged and does not stop the build. Ant's setNewProperty
		// leaves an already defined property unchanged.
		if (result == null || result.length() == 0)
		{
			getProject().log("Failed to get pzCodeSetVersion");
		}
		getProject().setNewProperty(codeSetVersion, result);

	}

	private boolean validate() throws BuildException
	{
		if (dbType == null || "".equalsIgnoreCase(dbType)
				|| !databases.contains(dbType.toLowerCase()))
		{
			throwFailureException("dbType must be one of: mssql, oracledate, udb, db2zos, postgres, Recieved "
					+ dbType);
		}

		if (rulesSchema == null || "".equalsIgnoreCase(rulesSchema))
		{
			throwFailureException("rulesSchema is a required property");
		}

		if (drivers == null || "".equalsIgnoreCase(drivers))
		{
			throwFailureException("drivers is a required property");
		}

		if (driverClass == null || "".equalsIgnoreCase(driverClass))
		{
			throwFailureException("driverClass is a required property");
		}

		if (url == null || "".equalsIgnoreCase(url))
		{
			throwFailureException("url is a required property");
		}

		// Credentials fail only if user or password is blank and the properties string is also
		// blank. For example, user "a" with an empty password and empty properties fails. Any
		// non-empty properties string passes, because its contents are not checked here.
		if ((user == null || "".equalsIgnoreCase(user))
				|| (password == null || "".equalsIgnoreCase(password)))
		{
			if (properties == null || "".equalsIgnoreCase(properties))
			{
				getProject()
						.log("credentials must be provided either in connection properties or user and password",
								Project.MSG_ERR);
				throwFailureException("credentials must be provided either in connection properties or user and password");
			}
		}

		return true;

	}

	private void throwFailureException(final String message)
	{
		throwFailureException(message, null);
	}

	/**
	 * With connectionName "rules", a missing url produces "Connection validation failed for the
	 * rules:\nurl is a required property"; without a name, only the message is used.
	 */
	private void throwFailureException(final String message, final Throwable t)
	{
		final String messageToWrite = ((connectionName != null) ? "Connection validation failed for the "
				+ connectionName + ":\n"
				: "") + message;

		if (t == null)
		{
			throw new BuildException(messageToWrite);
		}
		else
		{
			throw new BuildException(messageToWrite, t);
		}
	}

	private void dbg(final String msg)
	{
		// The flag is checked here too, so callers may call dbg without testing debug themselves.
		if (debug)
		{
			getProject().log(msg);
		}
	}

	public void setDebug(final boolean debug)
	{
		this.debug = debug;
	}

	public void setDBType(final String dbType)
	{
		this.dbType = dbType;
	}

	public void setDrivers(final String drivers)
	{
		this.drivers = drivers;
	}

	public void setDriverClass(final String driverClass)
	{
		this.driverClass = driverClass;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public void setUser(final String user)
	{
		this.user = user;
	}

	public void setPassword(final String password)
	{
		this.password = password;
	}

	public void setRulesSchema(final String rulesSchema)
	{
		this.rulesSchema = rulesSchema;
	}

	public void setProperties(final String properties)
	{
		this.properties = properties;
	}

	public void setConnectionName(final String name)
	{
		this.connectionName = name;
	}

	public void setCodeSetVersion(final String codeSetVersion)
	{
		this.codeSetVersion = codeSetVersion;
	}

	/**
	 * rulesSchema is joined in unquoted as the table qualifier, so "RULES" gives "... FROM
	 * RULES.PR_ENGINECLASSES WHERE PZCODESET = 'pega-enginecode' ORDER BY PZCODESETVERSION DESC".
	 */
	private String buildQueryForCodeSetVersion()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT(PZCODESETVERSION) AS \"PZCODESETVERSION\"")
				.append(" FROM ")
				.append(rulesSchema)
				.append(".")
				.append("PR_ENGINECLASSES")
				.append(" WHERE PZCODESET = 'pega-enginecode'")
				.append(" ORDER BY PZCODESETVERSION DESC");
		return sb.toString();
	}
}
