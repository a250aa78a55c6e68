package com.lanritec.belvarex.cleanscript;

import com.beust.jcommander.DynamicParameter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.lanritec.belvarex.cleanscript.exception.JarLoaderException;
import com.lanritec.belvarex.util.NullUtils;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects command-line -D properties, derives JDBC settings and schema names from them, loads
 * driver JARs and opens the database connection. Call construct once before using the getters.
 */
public class CleanupScriptParameters {

	public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	public static final String VERSION = "$Id: JDBCParameters.java 197711 2016-06-14 09:59:16Z ExampleUser $";
	private static Logger log = Logger.getLogger(CleanupScriptParameters.class.getName());
	public static final String JDBC_USER = "user";
	public static final String JDBC_PASS = "password";
	public static final String PEGA_JDBC_USER = "pega.jdbc.username";
	public static final String PEGA_JDBC_PASS = "pega.jdbc.password";
	public static final String PEGA_JDBC_DRIVER_URL = "pega.jdbc.url";
	public static final String PEGA_DATA_SCHEMA = "data.schema.name";
	public static final String PEGA_RULES_SCHEMA = "rules.schema.name";
	public static final String PEGA_JDBC_DRIVER_JAR = "pega.jdbc.driver.jar";
	public static final String PEGA_JDBC_DRIVER_CLASS = "pega.jdbc.driver.class";
	private static final String UNABLETO_LOAD_JAR = "Unable to load the jar:\n";
	public static final String PEGA_JDBC_CUSTOM_PROPERTIES = "jdbc.custom.connection.properties";

	/**
	 * All six fields stay null until constructProperties runs; postValidate then requires each of
	 * them to be non-empty, except username and password when custom properties are set.
	 */
	private String username, password, driverURL, driverClass, rulesSchema, dataSchema;

	/**
	 * Only these properties are passed to Driver.connect, so the keys here are the JDBC names
	 * "user" and "password", not the pega.* names.
	 */
	private Properties jdbcProperties = new Properties();
	private Map<String, String> otherProperties = new HashMap<String, String>();

	private static final String USAGEMESSAGE = new StringBuilder()

			.append("\n Usage: com.lanritec.belvarex.install.CleanupScriptGenerator")
			.append("\n -<property name> <value>").append("\n VALID PROPERTIES INCLUDE:")
			.append("\n -pega.jdbc.driver.class           : REQUIRED").append("\n -pega.jdbc.url                    : REQUIRED")
			.append("\n -pega.jdbc.username               : REQUIRED unless custom properties set")
			.append("\n -pega.jdbc.password               : REQUIRED unless custom properties set")
			.append("\n -jdbc.custom.connection.properties: OPTIONAL").append("\n -pega.jdbc.driver.jar1            : REQUIRED")
			.append("\n -pega.jdbc.driver.jar2            : OPTIONAL, required on z/OS")
			.append("\n -pega.jdbc.driver.jar3            : OPTIONAL, required on z/OS")
			.append("\n -rules.schema.name                : OPTIONAL").append("\n -data.schema.name                 : OPTIONAL")
			.append("\n -script.output.path               : OPTIONAL")
			.append("\n -user.temp.dir                    : REQUIRED unless script.output.path is not set").toString();

	/**
	 * Filled by JCommander from -Dkey=value arguments. Only the throwaway instance built in
	 * parseArguments is parsed into; this instance's map is never read.
	 */
	@DynamicParameter(names = "-D", description = "Dynamic parameters go here")
	public Map<String, String> dynamicParams = new HashMap<String, String>();

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the rulesSchema
	 */
	public String getRulesSchema() {
		return rulesSchema;
	}

	/**
	 * @return the dataSchema
	 */
	public String getDataSchema() {
		return dataSchema;
	}

	/**
	 * @return the driverURL
	 */
	public String getDriverURL() {
		return driverURL;
	}

	/**
	 * @return the driverClass
	 */
	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * A method which allows to add other properties required for the deployment
	 * 
	 * @param propertyName
	 * @param propertyValue
	 */
	protected void addOtherProperty(String propertyName, String propertyValue) {
		// The message starts with the name itself, so a null or empty name yields a message with
		// no useful key.
		NullUtils.notEmpty(propertyName, propertyName + "cannot be NULL");
		this.otherProperties.put(propertyName, propertyValue);
	}

	/**
	 * A JDBC Property is a specific property used for connecting to PEGA DBMS
	 * 
	 * @param propertyName
	 * @param propertyValue
	 */
	protected void addJDBCProperty(String propertyName, String propertyValue) {
		NullUtils.notEmpty(propertyName, propertyName + "cannot be NULL");
		this.jdbcProperties.put(propertyName, propertyValue);
	}

	/**
	 * @return the jdbcProperties
	 */
	public Properties getJDBCProperties() {
		return jdbcProperties;
	}

	/**
	 * Returns the otherProperties map which is unmodifiable
	 * 
	 * @return the otherProperties
	 */
	public Map<String, String> getOtherProperties() {
		// The view is read-only, but it follows the map, so later addOtherProperty calls show
		// through it.
		return Collections.unmodifiableMap(otherProperties);
	}

	/**
	 * provides a way to get a JDBCProperty
	 * 
	 * @param propertyName
	 * @return
	 */
	public String getJDBCProperty(String propertyName) {
		return this.jdbcProperties.getProperty(propertyName);
	}

	/**
	 * A method to get a non JDBC property
	 * 
	 * @param propertyName
	 * @return
	 */
	public String getOtherProperty(String propertyName) {
		return this.otherProperties.get(propertyName);
	}

	private final List<URL> addedJars = new ArrayList<>();

	/**
	 * The only method which needs to be called to construct the parameters
	 * required for generating the scripts
	 * 
	 * @param args
	 * @throws JarLoaderException
	 */
	public void construct(String[] args) throws JarLoaderException {
		// The order matters: postValidate checks fields that constructProperties sets, and
		// addOutputPath comes last so script.output.path is only stored once the arguments have
		// parsed.
		constructProperties(args);
		postValidate();
		addOutputPath();
	}

	protected void postValidate() {
		if (NullUtils.isNullOrEmpty(getOtherProperty(PEGA_JDBC_CUSTOM_PROPERTIES))) {
			NullUtils.notEmpty(getUsername(), "UserName cannot be null (or) empty");
			NullUtils.notEmpty(getPassword(), "Password cannot be null (or) empty");
		}
		NullUtils.notEmpty(getRulesSchema(), "RulesSchema cannot be null (or) empty");
		NullUtils.notEmpty(getDataSchema(), "DataSchema cannot be null (or) empty");
		NullUtils.notEmpty(getDriverClass(), "DriverClass cannot be null (or) empty");
		NullUtils.notEmpty(getDriverURL(), "DriverURL cannot be null (or) empty");
	}

	private void addOutputPath() {
		String outputFilePath = getOtherProperty("script.output.path");
		// script.output.path wins, and user.temp.dir is only read when it is null or empty. If
		// both are empty, the usage text becomes the failure message.
		if (NullUtils.isNullOrEmpty(outputFilePath)) {
			outputFilePath = getOtherProperty("user.temp.dir");
		}
		NullUtils.notEmpty(outputFilePath, USAGEMESSAGE);

		// The path is trimmed only for the directory check; the value stored afterwards is
		// untrimmed.
		File oFile = new File(outputFilePath.trim());
		if (!oFile.isDirectory()) {
			throw new IllegalArgumentException("script.output.path (Or) user.temp.dir is not a valid directory");
		}

		addOtherProperty("script.output.path", outputFilePath);

	}

	protected void constructProperties(final String[] pegaArguments) throws JarLoaderException {
		NullUtils.notEmpty(pegaArguments, "Arguments must be provided");
		// Every populate step reads otherProperties, so the arguments must be parsed first.
		parseArguments(pegaArguments);
		populateJDBCUserName();
		populateJDBCPassword();
		// The rules schema must be set before the data schema, because the data schema falls back
		// to it.
		populateRulesSchema();
		populateDataSchema();
		populateJDBCDriverURL();
		populateJDBCDriverClass();
		// Custom properties go in after user and password, so a "user" or "password" entry in them
		// replaces the value from pega.jdbc.username or pega.jdbc.password.
		populateJDBCCustomProperties();
		// Runs last, so a jar that exists but has a bad URL only fails after all properties are
		// set.
		loadJDBCDriverJars();
	}

	/**
	 * Populating JDBC Username
	 * 
	 */
	protected void populateJDBCUserName() {
		/*
		 * Populating from other properties list
		 */
		String tempUser = getOtherProperty(PEGA_JDBC_USER);
		if (!NullUtils.isNullOrEmpty(tempUser)) {
			username = tempUser;
			addJDBCProperty(JDBC_USER, tempUser);
		}
	}

	protected void populateJDBCPassword() {
		String tempPassword = getOtherProperty(PEGA_JDBC_PASS);
		if (!NullUtils.isNullOrEmpty(tempPassword)) {
			password = tempPassword;
			addJDBCProperty(JDBC_PASS, tempPassword);
		}
	}

	protected void populateJDBCDriverURL() {
		String tempDriverURL = getOtherProperty(PEGA_JDBC_DRIVER_URL);
		if (!NullUtils.isNullOrEmpty(tempDriverURL)) {
			driverURL = tempDriverURL;
			addJDBCProperty(PEGA_JDBC_DRIVER_URL, tempDriverURL);
		}
	}

	protected void populateJDBCDriverClass() {
		String tempDriverClass = getOtherProperty(PEGA_JDBC_DRIVER_CLASS);
		if (!NullUtils.isNullOrEmpty(tempDriverClass)) {
			driverClass = tempDriverClass;
			addJDBCProperty(PEGA_JDBC_DRIVER_CLASS, tempDriverClass);
		}
	}

	/**
	 * The populate rules schema sets rules schema from the other props if
	 * specified. Otherwise sets the rules schema equal to the user name
	 * 
	 */
	protected void populateRulesSchema() {
		String tempRulesSchema = getOtherProperty(PEGA_RULES_SCHEMA);
		if (!NullUtils.isNullOrEmpty(tempRulesSchema)) {
			rulesSchema = tempRulesSchema.toUpperCase();
		} else if (NullUtils.isNullOrEmpty(rulesSchema)) {
			// Falls back to the user name in upper case, for example "pegauser" becomes
			// "PEGAUSER". If pega.jdbc.username is also absent, the rules schema stays unset and
			// postValidate reports it.
			String tempUser = getOtherProperty(PEGA_JDBC_USER);
			if (!NullUtils.isNullOrEmpty(tempUser)) {
				rulesSchema = tempUser.toUpperCase();
			}

		}
	}

	/**
	 * The populate data schema sets the data schema from the other props if
	 * specified. Otherwise the data schema set is same as rules schema
	 * 
	 */
	protected void populateDataSchema() {
		String tempDataSchema = getOtherProperty(PEGA_DATA_SCHEMA);
		if (!NullUtils.isNullOrEmpty(tempDataSchema)) {
			dataSchema = tempDataSchema.toUpperCase();
		} else if (!NullUtils.isNullOrEmpty(rulesSchema)) {
			// This copies the already upper-cased rules schema, so both schemas end up in the same
			// case.
			dataSchema = this.rulesSchema;
		}
	}

	/**
	 * Populates user-defined JDBC connection properties
	 * 
	 */
	protected void populateJDBCCustomProperties() {
		getJDBCProperties()
				.putAll(new JDBCUtils().parsePropertiesString(getOtherProperty(PEGA_JDBC_CUSTOM_PROPERTIES), false));
	}

	/**
	 * Loads up to three user-defined JDBC driver JARs
	 * 
	 * @throws JarLoaderException
	 */
	protected void loadJDBCDriverJars() throws JarLoaderException {

		// The keys read are pega.jdbc.driver.jar1 to jar3. The bare pega.jdbc.driver.jar key is
		// never read.
		for (int i = 1; i <= 3; i++) {
			addJar(getOtherProperty(PEGA_JDBC_DRIVER_JAR + Integer.toString(i)));
		}

	}

	/**
	 * parseArguments will perform the basic parsing of the user arguments. This can
	 * throw error if the arguments are invalid. Also it will print the usage
	 * message as needed.
	 * 
	 * @param args
	 */
	protected void parseArguments(String[] args) {
		JCommander jc = null;
		CleanupScriptParameters parameters = null;
		try {
			// A fresh instance is parsed so JCommander only fills its dynamicParams, and the
			// values are then copied into this object.
			parameters = new CleanupScriptParameters();
			jc = new JCommander(parameters);
			jc.parse(args);
		} catch (ParameterException pe) {
			// The usage text is logged at INFO level before the exception is thrown, so the caller
			// decides how the failure is reported.
			printUsage();
			throw new IllegalArgumentException("Error while generating parsing arguments", pe);
		}
		processArguments(parameters.dynamicParams);
	}

	/**
	 * A method which will help to process arguments which have been provided
	 * 
	 * @param parsedArgs
	 */
	private void processArguments(Map<String, String> parsedArgs) {
		for (Map.Entry<String, String> argEntry : parsedArgs.entrySet()) {
			this.addOtherProperty(argEntry.getKey(), argEntry.getValue());
		}
	}

	/**
	 * private method to help maintain the addedJars
	 * 
	 * @param fileName
	 * @throws JarLoaderException
	 */
	private void addJar(String fileName) throws JarLoaderException {
		// Names that are empty, do not end in ".jar", or point to no existing file are skipped
		// silently, with no error.
		if (!NullUtils.isNullOrEmpty(fileName) && fileName.endsWith(".jar")) {
			File possibleFileToAdd = new File(fileName);
			if (possibleFileToAdd.exists()) {
				try {
					this.addedJars.add(new File(fileName).toURI().toURL());
				} catch (MalformedURLException e) {
					throw new JarLoaderException(UNABLETO_LOAD_JAR, e);
				}
			}
		}
	}

	/**
	 * A method helping to create a URLClassLoader from the available JARs
	 * 
	 * @return
	 */

	private URLClassLoader createURLClassLoaderFromAddedJars() {
		// Uses the caller's context loader as parent. If no jar was added, the driver must already
		// be visible through that parent.
		return URLClassLoader.newInstance(this.addedJars.toArray(new URL[this.addedJars.size()]));
	}

	/**
	 * A method which helps to get the Connection required for Cleanup Script
	 * generation
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		try {
			URLClassLoader latestJars = this.createURLClassLoaderFromAddedJars();
			// The driver is instantiated directly instead of going through DriverManager, because
			// DriverManager would reject a driver loaded by this separate class loader.
			Driver driver = (Driver) Class.forName(this.getDriverClass(), true, latestJars).newInstance();
			return driver.connect(this.getDriverURL(), this.getJDBCProperties());
		} catch (IllegalAccessException | InstantiationException | ClassNotFoundException ex) {
			// Only the exception's text goes into the message; the cause is not chained.
			throw new SQLException("Exception while loading driver class:\n" + ex);
		}
	}

	private void printUsage() {
		log.log(Level.INFO, USAGEMESSAGE);
	}

}
