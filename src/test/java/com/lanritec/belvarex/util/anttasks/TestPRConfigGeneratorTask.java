package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class contains Tests for the Prconfig generator task
 */
public class TestPRConfigGeneratorTask {
	/** Copyright notice */
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	
	/** Method version - typically derived from source control system */
	public static final String VERSION = "$Id:$";

	// "Mocked" parameters for generating prconfig file
	private static final String ENABLE_AGENTS="true";
	private static final String SKIP_UPGRADE_CHECK="false";
	private static final String COL_POP_MODE = "COMMANDLINE_JOB";
	private static final String SYSTEM_NAME = "prpc";
	private static final String ENGINE_TEMP = "/tmp/engine";
	private static final String RULES_SCHEMA = "rules";
	private static final String DATA_SCHEMA = "data";
	private static final String CUSTOMERDATA_SCHEMA = "cdata";
	private static final String STORAGE_VERSION = "7";
	private static final String JDBC_CLASS = "org.postgresql.Driver";
	private static final String JDBC_URL = "jdbc:postgresql://localhost:5432/dbName";
	private static final String JDBC_USERNAME = "dbuser";
	private static final String JDBC_PASSWORD = "dbpassword";
	private static final String INSTALL_TEMP = "/tmp/engine";
	private static final String DB_TYPE = "postgres";
	private static final String IMPORT_MEM_THRESHOLD = "50";
	private static final String CLUSTER_SETTING = "hazelcast";
	
	/** Temporary folder */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	/** Generated PRConfig file */
	private File outFile = null;
	
	/** Verify that the task checks for required arguments */
	@Test(expected=NullPointerException.class)
	public void testArgumentValidation() {
		// An empty project property table and no setters called; the test passes only if execute
		// throws NullPointerException, not BuildException.
		constructTask(new Hashtable<String, Object>()).execute();
	}
	
	/** Verify the default prconfig output */
	@Test
	public void testDefaultOutput() throws IOException, ParserConfigurationException, SAXException {
		constructTaskWithMockOptions(new Hashtable<String, Object>()).execute();
		
		// Read the generated file
		Document prconfig = getGeneratedConfig();
		
		assertDefaultConfig(prconfig);
	}
	
	/** Verify simple case of single external database */
	@Test
	public void testSingleExternalDB() throws IOException, ParserConfigurationException, SAXException {
		Hashtable<String, Object> props = new Hashtable<>();
		// The last two arguments are schema and properties file name.
		addDBProps("MyTestDB", "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", "test", "test.properties", props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		// The property entries are read only for names listed here.
		task.setExternalDBNames("MyTestDB");
		task.execute();
		
		// Read the generated file
		Document prconfig = getGeneratedConfig();
		
		// Assert the default config
		assertDefaultConfig(prconfig);

		// Assert the external database parameters
		assertExternalDBProps("MyTestDB",  "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", "test", "test.properties", prconfig);
	}
	
	/** Verify external database without optional properties is processed correctly */
	@Test
	public void testOptionalExternalDBProps() throws IOException, ParserConfigurationException, SAXException {
		Hashtable<String, Object> props = new Hashtable<>();
		// Null schema and properties file leave those keys out, so the optional path is exercised.
		addDBProps("MyTestDB", "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", null, null, props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		task.setExternalDBNames("MyTestDB");
		task.execute();
		
		// Read the generated file
		Document prconfig = getGeneratedConfig();
		
		// Assert the default config
		assertDefaultConfig(prconfig);

		// Assert the external database parameters
		assertExternalDBProps("MyTestDB",  "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", null, null, prconfig);
	}
	
	/** Verify that the url property is mandatory */
	@Test
	public void testURLMandatory() throws IOException {
		Hashtable<String, Object> props = new Hashtable<>();
		// With no url key, execute must throw BuildException; any other exception fails the test
		// instead of being caught.
		addDBProps("MyTestDB", null, "testuser", "testpass", "test", "test.properties", props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		task.setExternalDBNames("MyTestDB");
		
		try {
			task.execute();
			// Reached only if execute returns normally.
			Assert.fail("Expected Build to fail");
		} catch (BuildException e) {
			// Nothing to do here - we expect this
		}
	}
	
	/** Verify that the user property is mandatory */
	@Test
	public void testUserMandatory() throws IOException {
		Hashtable<String, Object> props = new Hashtable<>();
		addDBProps("MyTestDB", "jdbc:postgresql://localhost:5432/test", null, "testpass", "test", "test.properties", props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		task.setExternalDBNames("MyTestDB");
		
		try {
			task.execute();
			Assert.fail("Expected Build to fail");
		} catch (BuildException e) {
			// Nothing to do here - we expect this
		}
	}
	
	/** Verify that the password property is mandatory */
	@Test
	public void testPasswordMandatory() throws IOException {
		Hashtable<String, Object> props = new Hashtable<>();
		addDBProps("MyTestDB", "jdbc:postgresql://localhost:5432/test", "testuser", null, "test", "test.properties", props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		task.setExternalDBNames("MyTestDB");
		
		try {
			task.execute();
			Assert.fail("Expected Build to fail");
		} catch (BuildException e) {
			// Nothing to do here - we expect this
		}
	}
	
	/** Verify that multiple external databases can be added */
	@Test
	public void testMultipleExternalDBs() throws IOException, ParserConfigurationException, SAXException {
		Hashtable<String, Object> props = new Hashtable<>();
		addDBProps("MyTestDB", "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", "test", "test.properties", props);
		addDBProps("MySecondTestDB", "jdbc:postgresql://localhost:5432/test2", "testuser2", "testpass2", null, null, props);
		
		PRConfigGeneratorTask task = constructTaskWithMockOptions(props);
		// A comma followed by a space separates names, so the task has to trim around each name
		// for both databases to be found.
		task.setExternalDBNames("MyTestDB, MySecondTestDB");
		task.execute();
		
		// Read the generated file
		Document prconfig = getGeneratedConfig();
		
		// Assert the default config
		assertDefaultConfig(prconfig);

		// Assert the external database parameters
		assertExternalDBProps("MyTestDB",  "jdbc:postgresql://localhost:5432/test", "testuser", "testpass", "test", "test.properties", prconfig);
		assertExternalDBProps("MySecondTestDB", "jdbc:postgresql://localhost:5432/test2", "testuser2", "testpass2", null, null, prconfig);
	}
	
	/**
	 * Compares the external database parameters that should be present with those in the document
	 * @param dbName - The name of the external database
	 * @param dbURL - The database URL
	 * @param dbUser - The database username
	 * @param dbPass - The database password
	 * @param dbSchema - The database schema (null if not defined)
	 * @param dbProps - The database properties file (null if not defined)
	 * @param prconfig - The XML DOM of the parsed prconfig document
	 */
	private void assertExternalDBProps(String dbName, String dbURL, String dbUser, String dbPass, String dbSchema, String dbProps, Document prconfig) {
		// Assert the preset database properties
		assertExpectedConfig("database/databases/" + dbName + "/url", dbURL, prconfig);
		assertExpectedConfig("database/databases/" + dbName + "/userName", dbUser, prconfig);
		assertExpectedConfig("database/databases/" + dbName + "/password", dbPass, prconfig);
		
		// Optional settings must be missing entirely when not supplied, not written empty.
		if (dbProps != null)
			assertExpectedConfig("database/databases/" + dbName + "/propertiesFile", dbProps, prconfig);
		else
			assertNoConfig("database/databases/" + dbName + "/propertiesFile", prconfig);
		
		if (dbSchema != null)
			assertExpectedConfig("database/databases/" + dbName + "/defaultSchema", dbSchema, prconfig);
		else
			assertNoConfig("database/databases/" + dbName + "/defaultSchema", prconfig);
		
		// Expected as "false" for every external database whatever its input.
		assertExpectedConfig("database/databases/" + dbName + "/forceComponentConnectionBroker", "false", prconfig);
	}
	
	/**
	 * Add external database properties to the list
	 * @param dbName - The name of the database
	 * @param dbURL - The database URL (null if not set)
	 * @param dbUser - The database username (null if not set)
	 * @param dbPass - The database password (null if not set)
	 * @param dbSchema - The database schema (null if not set)
	 * @param dbProps - The database properties file (null if not set)
	 * @param props - The properties table
	 */
	private void addDBProps(String dbName, String dbURL, String dbUser, String dbPass, String dbSchema, String dbProps, Hashtable<String,Object> props) {
		// Null means "omit the key", which lets tests check both a missing mandatory property and
		// an absent optional one.
		if (dbURL != null)
			props.put(dbName + ".url", dbURL);
		if (dbUser != null)
			props.put(dbName + ".userName", dbUser);
		if (dbPass != null)
			props.put(dbName + ".password", dbPass);
		// The input key is "schema" but the generated setting is "defaultSchema", as checked in
		// assertExternalDBProps.
		if (dbSchema != null)
			props.put(dbName + ".schema", dbSchema);
		if (dbProps != null)
			props.put(dbName + ".propertiesFile", dbProps);
	}
	
	/**
	 * Assert all of the default prconfig settings for the test are present
	 * @param prconfig - The DOM of the prconfig.xml file
	 */
	private void assertDefaultConfig(Document prconfig) {
		assertExpectedConfig("agent/enable", ENABLE_AGENTS, prconfig);
		// Fixed values not set by any setter in constructTaskWithMockOptions.
		assertExpectedConfig("asyncExecutor/enable", "false", prconfig);
		assertExpectedConfig("passivation/SkipUpgradeCheckingDuringSave", SKIP_UPGRADE_CHECK, prconfig);
		assertExpectedConfig("ColpopJobs/Mode", COL_POP_MODE, prconfig);
		assertExpectedConfig("Identification/SystemName", SYSTEM_NAME, prconfig);
		assertExpectedConfig("Initialization/usenativelibrary", "false", prconfig);
		// Lower-case "initialization" here, unlike "Initialization" above; the names are matched
		// case-sensitively.
		assertExpectedConfig("initialization/explicittempdir", ENGINE_TEMP, prconfig);
		
		// validate the default schema properties
		assertExpectedConfig("database/baseTable/name", "pr4_base", prconfig);
		assertExpectedConfig("database/baseTable/schema", RULES_SCHEMA, prconfig);
		assertExpectedConfig("database/othertable/schema", DATA_SCHEMA, prconfig);
		
		// static properties
		assertExpectedConfig("database/storageVersion", STORAGE_VERSION, prconfig);
		assertExpectedConfig("database/drivers", JDBC_CLASS, prconfig);
		assertExpectedConfig("deployment/import/uncommittedmemorythresholdmb", IMPORT_MEM_THRESHOLD, prconfig);
		assertExpectedConfig("identification/cluster/protocol", CLUSTER_SETTING, prconfig);
		
		// database details
		assertExpectedConfig("database/databases/BelvaRex/url", JDBC_URL, prconfig);
		assertExpectedConfig("database/databases/BelvaRex/userName", JDBC_USERNAME, prconfig);
		assertExpectedConfig("database/databases/BelvaRex/password", JDBC_PASSWORD, prconfig);
		// Derived from two inputs: "/tmp/engine" + "/" + "postgres" + ".conf" gives
		// "/tmp/engine/postgres.conf".
		assertExpectedConfig("database/databases/BelvaRex/propertiesFile", INSTALL_TEMP + "/" + DB_TYPE + ".conf", prconfig);
		assertExpectedConfig("database/databases/BelvaRex/defaultSchema", RULES_SCHEMA, prconfig);
		assertExpectedConfig("database/databases/BelvaRex/forceComponentConnectionBroker", "false", prconfig);
		
		// PegaDATA shares the main JDBC URL and credentials with BelvaRex and differs only in
		// default schema.
		assertExpectedConfig("database/databases/PegaDATA/url", JDBC_URL, prconfig);
		assertExpectedConfig("database/databases/PegaDATA/userName", JDBC_USERNAME, prconfig);
		assertExpectedConfig("database/databases/PegaDATA/password", JDBC_PASSWORD, prconfig);
		assertExpectedConfig("database/databases/PegaDATA/propertiesFile", INSTALL_TEMP + "/" + DB_TYPE + ".conf", prconfig);
		assertExpectedConfig("database/databases/PegaDATA/defaultSchema", DATA_SCHEMA, prconfig);
		assertExpectedConfig("database/databases/PegaDATA/forceComponentConnectionBroker", "false", prconfig);
		
		// Only schema and broker flag are checked for CustomerData; its connection settings are
		// not asserted.
		assertExpectedConfig("database/databases/CustomerData/defaultSchema", CUSTOMERDATA_SCHEMA, prconfig);
		assertExpectedConfig("database/databases/CustomerData/forceComponentConnectionBroker", "false", prconfig);
	}

	/**
	 * Reads the generated prconfig.xml file
	 * @return DOM of prconfig.xml file
	 */
	private Document getGeneratedConfig() throws ParserConfigurationException, SAXException, IOException {
		// Create a new parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// Do not expand entity reference nodes
		factory.setExpandEntityReferences(false);
		
		// Enable secure processing to limit external entity access
		factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		// Parse the output file and return the DOM
		return builder.parse(outFile);
	}
	
	/**
	 * Assert that a configuration element with a specified value exists in a parsed prconfig.xml file
	 * @param name - The fully qualified name of the setting
	 * @param value - The expected value of the setting 
	 * @param doc - The XML DOM for the prconfig.xml file 
	 */
	private void assertExpectedConfig(String name, String value, Document doc) {
		// Matches on the name attribute of every env element; an env element without a name
		// attribute makes getNamedItem return null and the lambda throw. Only the first match is
		// checked, so a duplicate setting with another value would pass unnoticed.
		Optional<Node> node = getNodeStream(doc.getElementsByTagName("env"))
				.filter(n -> name.equals(n.getAttributes().getNamedItem("name").getNodeValue()) )
				.findFirst();
		
		// Checked before get() so a missing setting fails with its name instead of
		// NoSuchElementException.
		Assert.assertTrue("Did not fine setting named " + name, node.isPresent());
		
		// Assumes the matched element has a value attribute; without one this throws rather than
		// failing the assertion.
		Assert.assertEquals(value, node.get().getAttributes().getNamedItem("value").getNodeValue());
	}
	
	/**
	 * Assert that a configuration element with the given name is NOT present
	 * @param name - The fully qualified name of the setting
	 * @param doc - The XML DOM for the prconfig.xml file 
	 */
	private void assertNoConfig(String name, Document doc) {
		// A fresh stream is taken because a stream can be consumed only once.
		Stream<Node> nodeStream = getNodeStream(doc.getElementsByTagName("env"));
		Assert.assertFalse("Should not have found setting with name " + name, 
				nodeStream.anyMatch(n -> name.equals(n.getAttributes().getNamedItem("name").getNodeValue())));
	}

	/**
	 * Converts XML NodeList to Stream<Node>
	 * @param list - the XML NodeList
	 * @return Stream<Node> - the stream of nodes
	 */
	private Stream<Node> getNodeStream(NodeList list) {
		// NodeList is not Iterable, so indexes 0 to getLength()-1 are mapped to nodes; an empty
		// list gives an empty stream.
		return IntStream.range(0, list.getLength()).mapToObj(i -> list.item(i));
	}
	
	/** Constructs a PRConfigGeneratorTask using the given project properties */
	private PRConfigGeneratorTask constructTask(Hashtable<String, Object> properties) {
		PRConfigGeneratorTask task = new PRConfigGeneratorTask();
		
		Project mockProj = Mockito.mock(Project.class);
		// The task reads external database settings from project properties, so the mock returns
		// the caller's table, keyed as "<dbName>.url" and similar.
		Mockito.when(mockProj.getProperties()).thenReturn(properties);
		task.setProject(mockProj);
		
		return task;
	}
	
	/** Constructs a PRConfigGeneratorTask using mocked settings and specified properties */
	private PRConfigGeneratorTask constructTaskWithMockOptions(Hashtable<String, Object> properties) throws IOException {
		PRConfigGeneratorTask task = constructTask(properties);
		
		// A new folder per call keeps each generated prconfig.xml apart; outFile is remembered so
		// getGeneratedConfig parses the file this task wrote.
		outFile = new File(temp.newFolder(), "prconfig.xml");
		
		// initialize the task with the following properties
		task.setOutFile(outFile);
		task.setEnableAgents(ENABLE_AGENTS);
		task.setSkipUpgradeCheck(SKIP_UPGRADE_CHECK);
		task.setColPopMode(COL_POP_MODE);
		task.setSystemName(SYSTEM_NAME);
		task.setEngineTempDir(ENGINE_TEMP);
		task.setRulesSchema(RULES_SCHEMA);
		task.setDataSchema(DATA_SCHEMA);
		task.setStorageVersion(STORAGE_VERSION);
		task.setJdbcClass(JDBC_CLASS);
		task.setJdbcURL(JDBC_URL);
		task.setJdbcUserName(JDBC_USERNAME);
		task.setJdbcPassword(JDBC_PASSWORD);
		task.setInstallTempDir(INSTALL_TEMP);
		task.setDbType(DB_TYPE);
		task.setCustomerDataSchema(CUSTOMERDATA_SCHEMA);
		task.setImportMemThreshold(IMPORT_MEM_THRESHOLD);
		task.setClusterSetting(CLUSTER_SETTING);
		
		// Default to no external DBs
		task.setExternalDBNames("");

		return task;
	}
}
