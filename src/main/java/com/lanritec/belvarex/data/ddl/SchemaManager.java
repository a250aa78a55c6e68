package com.lanritec.belvarex.data.ddl;

import com.datastax.driver.core.Session;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Database;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;
import com.lanritec.belvarex.data.ddl.schema.jaxb.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.serialize.MessageWarner;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class represents the XML model for PR's relational database schema(s), which is an XML
 * representation of the system's relational database schema.
 * 
 * <p>
 * <b>Reading in the Schema</b>
 * </p>
 * 
 * <p>
 * The SchemaManager is built from an XML schema definition (a file, a URL or an input stream),
 * from an existing DOM, or by introspecting a live database connection. XML input is parsed with
 * schema validation enabled.
 * </p>
 * 
 * <p>
 * <b>Interacting with the Schema </b>
 * </p>
 * 
 * <p>
 * The SchemaManager makes use of XSLT transformations (XSLT 2.0 with Saxon) in creating DDL for
 * the schema (1) based on the XML definition of the schema(s), and (2) based on an input XML
 * document that represents another schema definition (e.g. an introspected database), against
 * which the update and alter DDL is computed.
 * </p>
 * 
 * <p>
 * XPath expressions used by this class are evaluated with a PegaNamespaceContext so that the
 * "pega" prefix can be used for the schema element names.
 * </p>
 * 
 * <p>
 * <b>Custom expressions</b>
 * </p>
 * 
 * <p>
 * Methods taking an XPath expression or {@link XPathFilter}s mark the matching nodes as custom
 * and apply the "custom" variant of the XSLT transformation to them only.
 * </p>
 * 
 * @see SchemaManagerTransformerException
 */
public final class SchemaManager {

    /** Schema type used when the schema is not split. */
    public static final String  SCHEMA_TYPE_SINGLE         = null;

    /** Logger used by {@link #writeMessage(String, PrintStream, Throwable)}. */
    private static Logger       oLogger                    = Logger.getLogger("install");

    /** Flag that indicates whether we will generate Oracle Character Strings (Varchar2) */
    private boolean mUseCharacterSemanticsForOracle = true;

    protected boolean isUseQuotedColumnNames() {
        return mUseQuotedColumnNames;
    }

    protected boolean isUseCharacterSemanticsForOracle() {
        return mUseCharacterSemanticsForOracle;
    }

    /** Metadata for managing the DOM. */
    private final Document mDoc;
    /** The schema the last update transformation was applied to. */
    SchemaManager mApplyToSchema;
    /** List of SAX Exceptions that stores Document Validation errors */
    final List<SAXParseException> mExceptions              = new ArrayList<SAXParseException>();
    /** Handle for Input file Properties for DDL Generation */
    private Properties setupProperties ;
    
    /**
     * The dbType and outputMode members are used by the SchemaManager and its
     * generated Transformers.
     */
    private Properties properties;
    /** The output mode of the generated DDL. */
    private OutputMode outputMode = null;
    /** Flag to indicate whether a multi tenant install is performed */
    private boolean mIsMultiTenantInstall = false;
    /** Flag to indicate whether truncate statements are suppressed */
    private boolean mSuppressTruncate = false;
    /** Flag to indicate whether to delete constraints */
    private boolean mDeleteConstraints = true;
    /** Flag to indicate whether to always use Database Default Quotation Method */
    private boolean mUseQuotedColumnNames = true;
    /** Flag to indicate whether the database supported UNICODE strings */
    private boolean mDatabaseIsUnicode = false;
    /** Flag to indicate which Data Base Platform is Used */
    private DatabasePlatform mDBPlatform = null;
    /** Flag to indicate whether the database should to be re-organized */
    private boolean mReorgTable = false;

    private static final int    MZOSTBLSPNAMESIZE          = 8;
    /**
     * The name of the database-identifier attribute in the pega_schema.xsd file.
     */
    private static final String DATABASE_ID_ATTRIBUTE      = "databaseID";

    /** Prefix of the table spaces on z/OS. */
    private String              mZOSTablespacePrefix       = "PGTS";
    /** Prefix of the lob table spaces on z/OS. */
    private String              mZOSLobTablespacePrefix    = "PLOB";
    
    /** Current sequential number of the last table space on z/OS. */
    private int                 mCurrTblNum                = -1;
    /** Current sequential number of the last lob table space on z/OS. */
    private int                 mCurrLobNum                = -1;
    private SchemaManagerEntityResolver mEntityResolver;

    SchemaManagerAdapter mAdapter;
    private Introspector mIntrospector;

    /**
     * Constructor reading the schema from an XML input stream.
     * 
     * @param aInputStream   XML Input File
     * @param aPlatform      Platform  for DDL Generation
     * @throws ParserConfigurationException  Exception generated on parsing errors
     * @throws InvalidSchemaXMLException     Schema XML Exception
     * @throws IOException
     */
    @Deprecated
    public SchemaManager(InputStream aInputStream, DatabasePlatform aPlatform) throws ParserConfigurationException, InvalidSchemaXMLException, IOException {
    	// Deprecated path: the builder is configured with the default adapter and custom
    	// properties, then handed to the builder constructor, so parsing and init run there.
    	this(new SchemaManagerBuilder()
    			.createFromXml(aInputStream)
    			.setPlatform(aPlatform)
    			.setAdapter(new SchemaManagerBasicEnvironmentAdapter())
    			.setCustomProperties(null));
    }
    
    @Deprecated
    public SchemaManager(InputStream aInputStream, DatabasePlatform aPlatform, Properties aProperties) throws ParserConfigurationException, InvalidSchemaXMLException, IOException {
        // Same as the two-argument form, but the given properties go through
        // processSetupDatabaseproperties, so "pega.override.*" and the other known keys can change
        // entity values and flags.
        this(new SchemaManagerBuilder()
                .createFromXml(aInputStream)
                .setPlatform(aPlatform)
                .setAdapter(new SchemaManagerBasicEnvironmentAdapter())
                .setCustomProperties(aProperties));
    }

    /**
     * Helper function to parse an InputStream containing an XML representing a PRDDL
     * configuration document into a DOM.
     * 
     * @param aInputStream is the InputStream containing an XML Database Schema
     *            document.
     * @return A DOM Document representing the passed in Input Stream
     * @throws ParserConfigurationException
     * @throws InvalidSchemaXMLException if we find a parsing issue from the parsed
     *             document.
     */
    private Document createDomDocumentFromXmlInputStream(final InputStream aInputStream) throws ParserConfigurationException,
            InvalidSchemaXMLException {
        // Get Document Builder
        final DocumentBuilder builder = getDocumentBuilder();


        // Parse errors from the validating parser are not thrown. The error handler set in
        // getDocumentBuilder collects them in mExceptions, so the list has to be checked after
        // parse() returns.
        try {
            // Parse the input file to get a Document object
            final Document doc = builder.parse(aInputStream);
            // Any collected validation error rejects the whole document. No partially valid DOM is
            // returned.
            if (!mExceptions.isEmpty()) {
                // Found validation errors.
                throw new InvalidSchemaXMLException(mExceptions);
            }
            return doc;
        } catch (final SAXException ex) {
            // SAX and I/O failures are both wrapped as InvalidSchemaXMLException, so callers
            // handle one exception type for any unusable input.
            throw new InvalidSchemaXMLException("Found errors when attempting to parse XML.", ex);
        } catch (final IOException ex) {
            throw new InvalidSchemaXMLException("There was an error parsing an input stream to create a SchemaManager", ex);
        }
    }
    
    /**
     * Stores the properties and applies each recognized key to entity values or flags.
     * Unrecognized keys are ignored. The default setup values are applied at the end whether or
     * not any properties were given.
     */
    private void processSetupDatabaseproperties(Properties aProperties) {
    	
    	setupProperties = aProperties;
    		
    		// A null property set is allowed. Only the defaults from setDefaultSetupValues are
    		// applied.
    		if (setupProperties != null) {
    			Set<Object> keys = setupProperties.keySet();
    			for (Object k : keys) {
    				// The cast assumes every key is a String, which holds for properties loaded
    				// from a file or set through setProperty.
    				String key = (String) k;
    				if (key.startsWith("pega.override.")) {
    					String entityKey = key;
    					// Worked example: "pega.override.host_name" becomes
    					// "pega_override_host_name" after the dots are replaced, and then
    					// "pega_host_name" once "_override_" is collapsed.
    					entityKey = entityKey.replace(".", "_").replace("_override_", "_"); // change pega.override.host_name to pega_host_name
    					// Override keys are checked first, so a key that starts with
    					// "pega.override." never reaches the branches below.
    					setEntityValue(entityKey,setupProperties.getProperty(key));
    					mAdapter.logInfo("Found override property " + key + " processing as Entity " + entityKey,null);
    				} 	else if ("pega.base.user".equals(key) && (setupProperties.getProperty(key) != null)){
    						// The base and admin users already default to "NULL" from init; a
    						// present value replaces that default.
    						setBaseSchemaUser(setupProperties.getProperty(key));
    				}
    				else if ("pega.admin.user".equals(key) && (setupProperties.getProperty(key) != null)){
    					setAdminSchemaUser(setupProperties.getProperty(key));
    				}

    				/** Handle DB2 ZOS specific entities */
    				else if (key.toLowerCase().startsWith("db2zos/")) {
    					// The prefix test ignores case, but split() matches "db2zos/" exactly. So
    					// "db2zos/foo" gives ["", "foo"] and sets entity "foo", while "DB2ZOS/foo"
    					// does not split and is skipped.
    					String[] splitArray = key.split("db2zos/");
    					// Only a key with exactly one "db2zos/" and a non-empty remainder is
    					// applied.
    					if (splitArray.length == 2) {
     						setEntityValue(splitArray[1], setupProperties.getProperty(key));
     					}
    				} else if ("oraclecharactersemantics".equalsIgnoreCase(key)) {
    					mAdapter.logInfo("Using Oracle character semantics",null);
    					// Only the text "true" (any case) turns character semantics on; any other
    					// value, including an empty one, turns it off.
    					mUseCharacterSemanticsForOracle = "true".equalsIgnoreCase(setupProperties.getProperty(key));
    				} else if ("usequotedcolumnnames".equalsIgnoreCase(key)) {
    					mAdapter.logInfo("Using quoted column names",null);
    					// The opposite default from the line above: quoting stays on unless the
    					// value is exactly "false" (any case).
    					mUseQuotedColumnNames = !"false".equalsIgnoreCase(setupProperties.getProperty(key));
    				} else if ("isunicode".equalsIgnoreCase(key)) {
    					mAdapter.logInfo("isunicode = " + setupProperties.getProperty(key),null);
    					// Unicode is off unless the value is "true". The flag is applied later to
    					// varchar columns by setUnicode in the constructors.
    					mDatabaseIsUnicode = "true".equalsIgnoreCase(setupProperties.getProperty(key));
    				} else if ("pega_enable_reorg".equalsIgnoreCase(key)) {
    					mAdapter.logInfo("pega_enable_reorg = " + setupProperties.getProperty(key),null);
    					// Reorg is off unless the value is "true". init publishes the result as
    					// the "pega_enable_reorg" entity.
    					mReorgTable = "true".equalsIgnoreCase(setupProperties.getProperty(key));
    				}
    			}
    		}
    		
    		// Runs after the loop so that a "pega.override.enable_nologging" property has already
    		// been stored as the entity this step reads.
    		this.setDefaultSetupValues();

    		return;
    }


    /**
     * Initializes the properties and entity values with default values.
     * 
     * @param aPlatform
     * @param aRuleSchemaQualfier - schema, e.g. PRPC, UNICA (per environment)to
     *            which the schema is being applied (e.g., "rules," or "data")
     * @param aDataSchemaQualifier - data schema to which the schema is being
     *            applied (e.g., Pega_PUB, Pega_DATA)
     * @param aUseNoClasspathEntityResolver
     * @param aCustomProperties
     */

    private void init(DatabasePlatform aPlatform, String aRuleSchemaQualfier, String aDataSchemaQualifier,
    		boolean aUseNoClasspathEntityResolver,
                Properties aCustomProperties) {
    	
    	// Order matters in init. The entity resolver must exist before any setEntityValue call,
    	// because entity values live in the resolver. properties must exist before setMode, which
    	// writes "#OUTPUT_MODE" into it.
    	mAdapter.logDebug("Initializing properties with default values",null);

    	// The no-classpath resolver is chosen by the URL constructor; the builder and Document
    	// constructors pass false.
    	if (aUseNoClasspathEntityResolver) {
    		mEntityResolver = new NoClasspathEntityResolver(mAdapter);
    	} else {
    		mEntityResolver = new SchemaManagerEntityResolver(mAdapter);    		
    	}

    	properties = new Properties();
        // Every instance starts in DDL_LIST mode; callers change it with setMode afterwards.
        setMode(OutputMode.DDL_LIST);
        // z/OS gets the EBCDIC CCSID as both a property and the "ccsid" entity. A "db2zos/ccsid"
        // property processed next can replace the entity value.
        if(aPlatform == DatabasePlatform.ZOS) {
            properties.setProperty("#CCSID","EBCDIC");
            properties.setProperty("#DBOWNR","PRPC");
            setEntityValue("ccsid", "EBCDIC");
        }
        // The literal "NULL" text is the default user name, set before the properties are
        // processed so "pega.base.user" and "pega.admin.user" can override it.
        setBaseSchemaUser("NULL");
        setAdminSchemaUser("NULL");

        // Override property files if present.
        this.processSetupDatabaseproperties(aCustomProperties);
        // Qualifiers are set after the properties, so they replace any rules_schema_qual or
        // data_schema_qual entity given through an override property.
        setRulesAndDataSchemaQualifiers(aRuleSchemaQualfier, aDataSchemaQualifier);
        
        // These three entities are written last so they reflect the flags after the properties
        // changed them.
        setEntityValue("use_quoted_column_names",  String.valueOf(mUseQuotedColumnNames));
        setEntityValue("pega_enable_reorg",        String.valueOf(mReorgTable));
        setEntityValue("oracle_character_semantics", String.valueOf(mUseCharacterSemanticsForOracle));    
    }
    

   /**
    * Helper function to parse a File representing a XML representing a PRDDL configuration
    * document into a DOM of type Document.
    * 
    * @param aInputFile File that contains the DDL.
    * 
    * @return Document of type Document containing the DDL.
    * 
    * @throws ParserConfigurationException
    * @throws InvalidSchemaXMLException
    */
   private Document createDomDocumentFromDirectory(final String aInputFile) 
   throws ParserConfigurationException, InvalidSchemaXMLException {

	   // Get Document Builder
	   final DocumentBuilder builder = getDocumentBuilder();

	   // Same validation rule as the stream variant: errors collected by the error handler are
	   // only detected after parse() returns.
	   try {

		   // The string is passed to DocumentBuilder.parse(String), which treats it as a URI; the
		   // URL constructor relies on this by passing URL.toString().
		   mAdapter.logDebug("Parsing input file",null);
		   // Parse the input file to get a Document object
		   final Document doc = builder.parse(aInputFile);

		   if (!mExceptions.isEmpty()) {

			   // Throw validation errors.
			   throw new InvalidSchemaXMLException(mExceptions); 
		   }else {
			   return doc;  
		   }
	   } catch (final SAXException ex) {
		   throw new InvalidSchemaXMLException("Found errors when attempting to parse XML.", ex);
	   } catch (final IOException ex) {
		   throw new InvalidSchemaXMLException("There was an error parsing an input stream to create a SchemaManager", ex);
	   }

   }

    /**
     * Constructor for when we populate the schema manager from a database.. This is the
     * simplest form where we reflect on the database and leave the set up parameters to
     * be default. Here are the settings that are defaulted:
     * 
     * <ul>
     * <li>Output mode is set to DDL_LIST</li>
     * <li>The Use character semantics for oracle is set to true</li>
     * <li>The Use quoted Column names is by default set to true</li>
     * </ul>
     * 
     * You can adjust these settings after generation using public accessors provided in the
     * schema manager.
     * 
     * @param aSchema Schema that is being reflected against. (Represents the database schema if applicable)
     * @param aConnection  Live Database Connection
     * @throws ParserConfigurationException
     * @throws SQLException
     * @throws InvalidSchemaXMLException
     * @throws JAXBException
     */
    public SchemaManager(String aSchema, Connection aConnection) throws ParserConfigurationException, SQLException, InvalidSchemaXMLException, JAXBException {
    	// Introspecting constructor: the platform comes from the connection's metadata, not from a
    	// parameter.
    	this(new SchemaManagerBuilder()
    			.setSchema(aSchema)
    			.setSchemaType(SchemaManager.SCHEMA_TYPE_SINGLE)
    			.setAdapter(new SchemaManagerBasicEnvironmentAdapter())
    			.createByIntrospectingConnection(aConnection));
    }
    
    /**
     * Builds the DOM from a Cassandra session. The builder has no connection, so the platform
     * comes from the builder's platform field.
     */
    public SchemaManager(String aSchema, Session aSession) throws ParserConfigurationException, SQLException, InvalidSchemaXMLException, JAXBException {
        this(new SchemaManagerBuilder()
                .setSchema(aSchema)
                .setSchemaType(SchemaManager.SCHEMA_TYPE_SINGLE)
                .setAdapter(new SchemaManagerBasicEnvironmentAdapter())
                .setCassandraSession(aSession));
    }


    /**
     * Constructor that introspects the connection using the given adapter.
     * 
     *@param aSchema Schema that is being reflected against. (Represents the database schema if applicable)
     *@param aConnection  Live Database Connection
     *@param aAdapter
     * 
     * @throws ParserConfigurationException
     * @throws SQLException
     * @throws InvalidSchemaXMLException
     * @throws JAXBException
     */
    
    public SchemaManager(String aSchema, Connection aConnection,
            SchemaManagerAdapter aAdapter) throws ParserConfigurationException,
            SQLException, InvalidSchemaXMLException, JAXBException {
        // Same as the two-argument introspecting constructor, but log output goes through the
        // given adapter.
        this(new SchemaManagerBuilder()
                .setSchema(aSchema)
                .setSchemaType(SchemaManager.SCHEMA_TYPE_SINGLE)
                .setAdapter(aAdapter)
                .createByIntrospectingConnection(aConnection));
    }
    
    /**
     * Central constructor. mAdapter is set first because init and the parse helpers log through
     * it. The platform must be known before the introspector and init, which both depend on it.
     */
    SchemaManager(SchemaManagerBuilder aBuilder) {
    	try {
    		mAdapter = aBuilder.adapter; 
    		// A live connection always wins over an explicitly set platform, so the platform
    		// matches the database that is introspected.
    		mDBPlatform = aBuilder.connection == null ? aBuilder.platform : PrddlDomReaderUtils.getDatabasePlatform(aBuilder.connection);
    		// A builder-supplied introspector replaces the platform default, for example for a
    		// Cassandra session.
    		mIntrospector = aBuilder.getIntrospector() == null ? Introspector.getIntrospector(mDBPlatform, mAdapter) : aBuilder.getIntrospector();
    		// The single schema name is used as both the rules and data qualifier, so
    		// isSplitSchema() is false unless one of them is changed later.
    		init(mDBPlatform, aBuilder.schema, aBuilder.schema, false, aBuilder.customProperties);
    		// Source precedence without a connection or session: file name, then input stream,
    		// then the PrddlDom held by the builder.
    		if(aBuilder.connection == null && aBuilder.session ==null){
    			if (aBuilder.sourceFileName != null){
    				mDoc = this.createDomDocumentFromDirectory(aBuilder.sourceFileName); 
    			}else if (aBuilder.inputStream != null) {
    				mDoc = createDomDocumentFromXmlInputStream(aBuilder.inputStream);
    			}else {
    				// Assumes the builder holds a PrddlDom when no file or stream was given.
    				mDoc = aBuilder.prddlDom.returnDoc();
    			}
    		}else {
    			// Any connection or session means introspection; a file or stream also set on the
    			// builder is ignored.
    			mDoc = createDomDocumentFromDbIntrospection(aBuilder);
    			
    		}
    		// Runs after mDoc is assigned, because it marks varchar columns in the DOM. It uses
    		// the "isunicode" value read during init.
    		setUnicode(Boolean.toString(mDatabaseIsUnicode));
    	} catch(SQLException ex) {
            // Checked failures are rethrown unchecked, so this constructor declares no exceptions;
            // the public constructors still declare them for callers.
            throw new DatabaseException(ex);
        } catch (ParserConfigurationException ex) {
            throw new XmlException(ex);
        } catch (PropertyException ex) {
            throw new XmlException(ex);
        } catch (JAXBException ex) {
            throw new XmlException(ex);
        } catch (InvalidSchemaXMLException ex) {
            throw new XmlException(ex);
        } catch (InvalidSchemaPropertyException ex) {
            throw new XmlException(ex);
        }
    }

    /**
     * @param aRulesSchemaQualifier
     * @param aDataSchemaQualifier
     */
    private void setRulesAndDataSchemaQualifiers(String aRulesSchemaQualifier, String aDataSchemaQualifier) {
        // These are helpful to know in the transformation, to handle different
        // scenarios (split schema versus single schema).
        setRulesSchemaQualifier(aRulesSchemaQualifier);
        setDataSchemaQualifier(aDataSchemaQualifier);
    }

    /**
     * Constructor with all parameters. This is a legacy constructor for supporting database introspection. 
     * The preferred approach is using the Builder to set parameters. 
     * 
     * @param aSchema added to support schema introspection
     * @param aConnection
     * @param aTableNames added to support granular introspection.
     * @param aSchemaType
     * @param aProperites
     * @throws ParserConfigurationException
     * @throws SQLException
     * @throws InvalidSchemaXMLException
     * @throws JAXBException
     */
    @Deprecated
    public SchemaManager(String aSchema, Connection aConnection, List<String> aTableNames, String aSchemaType, Properties aProperites) 
    throws ParserConfigurationException, SQLException, InvalidSchemaXMLException, JAXBException {
    	this(new SchemaManagerBuilder()
    			.setSchema(aSchema)
    			.createByIntrospectingConnection(aConnection)
    			.filterOnTablesAndIndexes(aTableNames)
    			.setSchemaType(aSchemaType)
    			.setAdapter(new SchemaManagerBasicEnvironmentAdapter())
    			.setCustomProperties(aProperites));
    }

    /**
     * Constructor using the default adapter.
     * 
     * @param dom
     * @param aPlatform
     */
    @Deprecated
    public SchemaManager(Document dom, DatabasePlatform aPlatform) {
        // Defaults to the basic adapter and no custom properties.
        this(dom, aPlatform, new SchemaManagerBasicEnvironmentAdapter(), null);
    }

    @Deprecated
    public SchemaManager(Document dom, DatabasePlatform aPlatform, SchemaManagerAdapter aAdapter) {
    	// No custom properties, so only defaults and the "NULL" qualifiers apply.
    	this(dom, aPlatform, aAdapter, null);
    }
    
    @Deprecated
    public SchemaManager(Document dom, DatabasePlatform aPlatform, SchemaManagerAdapter aAdapter, Properties aProperties) {
    	// Unlike the builder path, the given DOM is used as is: it is not parsed or validated
    	// again.
    	try {
    		mAdapter = aAdapter;
    		mAdapter.logDebug("Calling SchemaManager(Document, DatabasePlatform, SchemaManagerAdapter)", null);
    		mDBPlatform = aPlatform;
    		mAdapter.logDebug("Exiting SchemaManager(Document, DatabasePlatform, SchemaManagerAdapter)" + mAdapter.getDbNameConfigMap(), null);
    		// Both qualifiers are the literal "NULL", so callers normally set the real qualifiers
    		// afterwards through setRulesSchemaQualifier and setDataSchemaQualifier.
    		init(aPlatform, "NULL", "NULL", false, aProperties);
    		mDoc = dom;
    		// Fills in the unicode attribute on the caller's own DOM, because mDoc is that same
    		// object.
    		setUnicode(Boolean.toString(mDatabaseIsUnicode));
    		mAdapter.logDebug("Exiting SchemaManager(Document, DatabasePlatform, SchemaManagerAdapter)", null);
        } catch (InvalidSchemaXMLException ex) {
            throw new XmlException(ex);
        } catch (InvalidSchemaPropertyException ex) {
            throw new XmlException(ex);
        }
    }
    /**
     * Constructor that reads the master XML from a URL, using the default adapter. 
     * 
     * @param aMasterXMLURL
     * @param aPlatform
     * @throws ParserConfigurationException
     * @throws InvalidSchemaXMLException
     * @throws IOException
     */
    public SchemaManager(final URL aMasterXMLURL, final DatabasePlatform aPlatform)
    throws ParserConfigurationException, InvalidSchemaXMLException, IOException {
    	// Uses the basic adapter and otherwise behaves like the three-argument URL form.
    	this(aMasterXMLURL, aPlatform, new SchemaManagerBasicEnvironmentAdapter());
    }
	@Deprecated
    public SchemaManager(final URL aMasterXMLURL, final DatabasePlatform aPlatform, SchemaManagerAdapter aAdapter) 
    throws ParserConfigurationException, InvalidSchemaXMLException, IOException {
    	// The adapter must be set before init, which logs through it.
    	mAdapter = aAdapter;
    	mAdapter.logDebug("Calling SchemaManager(URL, DatabasePlatform, SchemaManagerAdapter", null);
    	// Uses the no-classpath entity resolver, unlike the other constructors, and passes no
    	// custom properties.
    	init(aPlatform, "NULL", "NULL", true, null);
    	// The URL text is handed to the parser as a URI, so relative includes resolve against the
    	// URL's location.
    	mDoc = this.createDomDocumentFromDirectory(aMasterXMLURL.toString());
    	mAdapter.logDebug("Exiting SchemaManager(URL, DatabasePlatform, SchemaManagerAdapter", null);
    }

    /**
     * Builds a query to perform an XPath operation using pega prefix, and then runs it on
     * the DOM.
     * 
     * @param aExpression - XPath expression to run on the DOM
     * @param aStartNode - Node where the search begins (e.g., could start at the top of
     *            the doc, or from <code>mDoc.getDoc().getFirstChild()</code> )
     * @return NodeList
     * @throws SchemaManagerTransformerException
     */
    private static NodeList xPathQuery(final String aExpression, final Object aStartNode) throws SchemaManagerTransformerException {
        // Now build the XPath Expression Object
        final XPath xPath = new XPathFactoryImpl().newXPath();
        // Set the namespace context
        xPath.setNamespaceContext(new PegaNamespaceContext());
        // Now run the query
        try {
            // The result is cast to NodeList, so the expression must select nodes. An expression
            // returning a number or string fails at evaluation time.
            return (NodeList) xPath.evaluate(aExpression, aStartNode, XPathConstants.NODESET);
        } catch (final XPathExpressionException e) {

            // The expression text is put in the message so the failing query can be seen in logs.
            throw new SchemaManagerTransformerException("Problem running XPath expression " + aExpression + " on the DOM.", e);
        }
    }

    /**
     * Utility method to set tablespace attributes on z/OS. Assigns new sequential table space
     * names to every table and to its LOB columns.
     * 
     * @param aDBName
     * @param aConn
     * @throws SQLException
     * @throws SchemaManagerTransformerException
     */
    public void setTablespaceAttributes(String aDBName, Connection aConn) throws SQLException, SchemaManagerTransformerException {

        // -1 means "not yet known". The first call reads the next free number from the catalog;
        // later calls keep counting from memory, so names stay unique across repeated calls on one
        // instance.
        if (mCurrTblNum == -1) {
            // This value has not been initialized so let's obtain from the current DB.
            mCurrTblNum = getSequenceNumber(mZOSTablespacePrefix,aDBName, aConn);
        }

        // LOB table spaces have their own counter, so table and LOB names use independent
        // sequences.
        if (mCurrLobNum == -1) {
            // This value has not been initialized so let's obtain from the current DB.
            mCurrLobNum = getSequenceNumber(mZOSLobTablespacePrefix,aDBName, aConn);
        }

        // Every table in the DOM gets a new table space, including tables that already have a
        // tablespaceid, which is overwritten.
        NodeList tableNodes = xPathQuery("//pega:table", mDoc);
        Element curTable;

        for (int i = 0; i < tableNodes.getLength(); i++) {

            curTable = (Element) tableNodes.item(i);
            // Post-increment: the name uses the current number and the counter then points at the
            // next free one. With the counter at 42 and prefix "PGTS" this table gets "PGTS0042"
            // and the next table "PGTS0043".
            curTable.setAttribute("tablespaceid", createTablespaceName(mZOSTablespacePrefix,mCurrTblNum++));
            // Get the LOB columns
            NodeList columnNodes = xPathQuery("./pega:columns/*[self::pega:blob or self::pega:clob] " + "[not(@delete) or @delete='false']", curTable);
            // Only blob and clob columns not marked for deletion get a LOB table space, numbered
            // in document order.
            for (int x=0; x < columnNodes.getLength();x++) {
                // Now set the LOB attribute
                ((Element)columnNodes.item(x)).setAttribute("lobtablespaceid", createTablespaceName(mZOSLobTablespacePrefix,mCurrLobNum++));
            }
        }
    }

    /**
     * Utility method to set tablespace attributes on z/OS from the existing table spaces
     * of the database.
     * 
     * @param aDBName
     * @param aSchema
     * @param aConn
     * @throws SQLException
     * @throws SchemaManagerTransformerException
     */
    public void setTablespaceAttributes(String aDBName, String aSchema, Connection aConn) throws SQLException, SchemaManagerTransformerException {
        // Copies existing table space assignments from the z/OS catalog into the DOM instead of
        // generating new names. Only table spaces whose names start with "PGTS" are considered.
        StringBuilder query = new StringBuilder();
        query.append("select tsp.name as tablespacename, tbl.name as tablename, tsp.lockrule, tsp.maxrows").append(
                " from SYSIBM.SYSTABLES tbl").append(
                " inner join SYSIBM.SYSTABLESPACE tsp on tsp.dbname = tbl.dbname and tsp.name = tbl.tsname").append(
                " where tsp.DBNAME = ? and tbl.creator = ?" + " and tbl.type = 'T' and tsp.name like 'PGTS%'").append(
                " order by tsp.name");

        // aDBName and aSchema are bound as parameters. The table space prefix is fixed in the SQL
        // text and does not follow mZOSTablespacePrefix.
        PreparedStatement ps = aConn.prepareStatement(query.toString());
        ps.setString(1, aDBName);
        ps.setString(2, aSchema);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String tableSpaceName = rs.getString(1);
            String tableName = rs.getString(2);
            String lockRule = rs.getString(3);
            int maxRows = rs.getInt(4);
            // Each matching catalog row updates every DOM table with that name, compared without
            // regard to case.
            setTableAttributes(tableName, tableSpaceName, lockRule, maxRows);
        }
        // The result set and statement are closed only on the normal path; an exception before
        // this point leaves them open.
        rs.close();
        ps.close();

        // Second pass: auxiliary LOB tables in "PLOB" table spaces, mapped back to their base
        // table and column through SYSAUXRELS.
        query = new StringBuilder();
        query.append("select tsp.name as tablespacename, aux.colname, aux.tbname as tablename").append(
                " from SYSIBM.SYSAUXRELS aux").append(
                " inner join SYSIBM.SYSTABLES tbl on tbl.creator = aux.tbowner and tbl.name = aux.auxtbname").append(
                " inner join SYSIBM.SYSTABLESPACE tsp on tsp.dbname = tbl.dbname and tsp.name = tbl.tsname").append(
                " where tsp.DBNAME = ? and tbl.creator = ?" + " and tbl.type = 'X' and tsp.name like 'PLOB%'").append(
                " order by tsp.name");

        ps = aConn.prepareStatement(query.toString());
        ps.setString(1, aDBName);
        ps.setString(2, aSchema);
        rs = ps.executeQuery();
        while (rs.next()) {
            String tableSpaceName = rs.getString(1);
            String column = rs.getString(2);
            String tableName = rs.getString(3);
            // The base table name (aux.tbname) is used, so the lobtablespaceid lands on the column
            // of the base table in the DOM.
            setTableColumnAttributes(tableName, tableSpaceName, column);
        }
        rs.close();
        ps.close();

    }

    /**
     * Utility method to set tablespace attributes on z/OS for a single table.
     * 
     * @param aDBName
     * @param aSchema
     * @param aTableName
     * @param aConn
     * @throws SQLException
     * @throws SchemaManagerTransformerException
     */
    public void setTablespaceAttributes(String aDBName, String aSchema, String aTableName, Connection aConn) throws SQLException,
            SchemaManagerTransformerException {
        // z/OS catalog names are stored in upper case, so the table name is upper-cased before it
        // is bound.
        String upperCaseTableName = aTableName.toUpperCase();
        StringBuilder query = new StringBuilder();
        query.append("select tsp.name as tablespacename, tbl.name as tablename, tsp.lockrule, tsp.maxrows").append(
                " from SYSIBM.SYSTABLES tbl").append(
                " inner join SYSIBM.SYSTABLESPACE tsp on tsp.dbname = tbl.dbname and tsp.name = tbl.tsname").append(
                " where tsp.DBNAME = ? and tbl.creator = ?" + " and tbl.type = 'T' and tsp.name like 'PGTS%'").append(
                " and tbl.name = ?");

        PreparedStatement ps = aConn.prepareStatement(query.toString());
        ps.setString(1, aDBName);
        ps.setString(2, aSchema);
        // Same query as the all-tables variant, limited to one table by name.
        ps.setString(3, upperCaseTableName);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String tableSpaceName = rs.getString(1);
            String tableName = rs.getString(2);
            String lockRule = rs.getString(3);
            int maxRows = rs.getInt(4);
            setTableAttributes(tableName, tableSpaceName, lockRule, maxRows);
        }
        rs.close();
        ps.close();

        query = new StringBuilder();
        query.append("select tsp.name as tablespacename, aux.colname, aux.tbname as tablename").append(
                " from SYSIBM.SYSAUXRELS aux").append(
                " inner join SYSIBM.SYSTABLES tbl on tbl.creator = aux.tbowner and tbl.name = aux.auxtbname").append(
                " inner join SYSIBM.SYSTABLESPACE tsp on tsp.dbname = tbl.dbname and tsp.name = tbl.tsname").append(
                " where tsp.DBNAME = ? and tbl.creator = ?" + " and tbl.type = 'X' and tsp.name like 'PLOB%'").append(
                " and tbl.name = ?");

        ps = aConn.prepareStatement(query.toString());
        ps.setString(1, aDBName);
        ps.setString(2, aSchema);
        ps.setString(3, upperCaseTableName);
        rs = ps.executeQuery();
        while (rs.next()) {
            String tableSpaceName = rs.getString(1);
            String column = rs.getString(2);
            String tableName = rs.getString(3);
            // Same mapping as in the all-tables variant: the column of the base table gets the LOB
            // table space.
            setTableColumnAttributes(tableName, tableSpaceName, column);
        }
        rs.close();
        ps.close();

    }

    /**
     * Utility method to help setTableSpaceAttributes set attributes specific to tables.
     * 
     * @param aTablename
     * @param aTablespaceName
     * @param aLockRule
     * @param aMaxRows
     * @throws SchemaManagerTransformerException
     */
    private void setTableAttributes(final String aTablename, final String aTablespaceName, final String aLockRule, final int aMaxRows)
            throws SchemaManagerTransformerException {

        // Now build the XPath Expression Object
        final XPath xPath = new XPathFactoryImpl().newXPath();
        // Set the namespace context
        xPath.setNamespaceContext(new PegaNamespaceContext());

        // Expressions are built from the catalog name, lower-cased on both sides so DOM names
        // match regardless of case.
        String expression = null;
        NodeList tempNodes = null;
        Element curTable;
        Element zosAttrs;
        Element theNode;
        try {

            // Now run the query
            // Now convert the name to compare to all lower case.
            expression = "//pega:table[lower-case(@name) = '" + aTablename.toLowerCase() + "']";
            // A table name that matches nothing leaves the DOM unchanged, with no error.
            tempNodes = (NodeList) xPath.evaluate(expression, mDoc, XPathConstants.NODESET);

        } catch (final XPathExpressionException e) {

            throw new SchemaManagerTransformerException("Problem running XPath expression " + expression + " on the DOM.", e);
        }
        // Every call appends a new zosattributes element to each matching table; calling twice for
        // one table gives it two.
        for (int i = 0; i < tempNodes.getLength(); i++) {

            curTable = (Element) tempNodes.item(i);
            // Set the table space information
            curTable.setAttribute("tablespaceid", aTablespaceName);
            // Add the z/OS specific attributes of the table space.
            zosAttrs = mDoc.createElement("pega:zosattributes");
            curTable.appendChild(zosAttrs);
            theNode = mDoc.createElement("pega:maxrows");
            theNode.setTextContent(String.valueOf(aMaxRows));
            zosAttrs.appendChild(theNode);
            String lockRule;
            // Catalog lock rule codes: "P" maps to PAGE, "R" to ROW; any other code is written as
            // UNKNOWN, not rejected.
            if ("P".equals(aLockRule)) {
                lockRule = "PAGE";
            } else if ("R".equals(aLockRule)) {
                lockRule = "ROW";
            } else {
                lockRule = "UNKNOWN";
            }
            theNode = mDoc.createElement("pega:locktype");
            theNode.setTextContent(lockRule);
            zosAttrs.appendChild(theNode);
        }
    }

    /**
     * Utility method that updates LOB pointers on columns in the DOM representing
     * the tables in question.
     * 
     * @param aTablename - Name of the table in question.
     * @param aTablespaceName - Name of the lob table space.
     * @param columnName - Name of the column in question.
     * 
     * @throws SchemaManagerTransformerException
     */

    private void setTableColumnAttributes(final String aTablename, final String aTablespaceName, String columnName) throws SchemaManagerTransformerException {

        // Now build the XPath Expression Object
        final XPath xPath = new XPathFactoryImpl().newXPath();
        // Set the namespace context
        xPath.setNamespaceContext(new PegaNamespaceContext());

        // Table and column names are both lower-cased on each side of the comparison.
        String expression = null;
        NodeList tempNodes = null;

        Element curColumn;
        try {

            // Now run the query
            // Now convert the names to compare to all lower case.
            expression = "//pega:table[lower-case(@name) = '" + aTablename.toLowerCase() + "']" + "/pega:columns/*[lower-case(@name)='" + columnName.toLowerCase() + "']";
            tempNodes = (NodeList) xPath.evaluate(expression, mDoc, XPathConstants.NODESET);

        } catch (final XPathExpressionException e) {

            throw new SchemaManagerTransformerException("Problem running XPath expression " + expression + " on the DOM.", e);
        }

        // All matching columns get the same LOB table space; no match changes nothing.
        for (int i = 0; i < tempNodes.getLength(); i++) {

            curColumn = (Element) tempNodes.item(i);

            // Now update the table column
            curColumn.setAttribute("lobtablespaceid", aTablespaceName);
        }

    }

    /**
     * Helper method for getting sequence number.
     *
     * @param aPrefix Used to qualify the table space
     * @param aDBName Name of the database holding the table spaces
     * @param conn Database connection
     * @return sequence number
     * @throws SQLException
     */
    private static int getSequenceNumber(String aPrefix, String aDBName, Connection conn) throws SQLException {
        // The suffix width is what is left of the 8-character z/OS name after the prefix. For
        // "PGTS" it is 4, for a 3-character prefix it is 5.
        int prefLength = aPrefix.length();
        int suffLength = MZOSTBLSPNAMESIZE - prefLength;
        String dbName = aDBName;
        // 0 is returned when no database name is given or no usable name is found, so numbering
        // then starts at the lowest suffix.
        int seqNumber = 0;
        if (dbName != null && dbName.length() > 0) {
            StringBuilder tablespaceQuery = new StringBuilder();
            // The query keeps names with the given prefix whose suffix is neither all "N"
            // characters nor outside the "00..." to "99..." range, newest first. The string
            // comparison can still let non-digit suffixes through, which the loop below handles.
            tablespaceQuery.append("select NAME from SYSIBM.SYSTABLESPACE where DBNAME = ?")
                    .append(" and LEFT(NAME, ").append(prefLength)
                    .append(") = ?")
                    .append(" and RIGHT(NAME, ").append(suffLength)
                    .append(") <> LEFT('").append("NNNNNNN', ").append(suffLength)
                    .append(") and RIGHT(NAME, ").append(suffLength)
                    .append(") BETWEEN RIGHT ('00000000', ").append(suffLength)
                    .append(") and RIGHT('99999999', ").append(suffLength).append(")")
                    .append(" order by NAME desc");
                
            String prepTblSpQuery = tablespaceQuery.toString();
            PreparedStatement tblSpQueryStmt = conn.prepareStatement(prepTblSpQuery);
            tblSpQueryStmt.setString(1, dbName);
            tblSpQueryStmt.setString(2, aPrefix);
            ResultSet tblSpContainer = tblSpQueryStmt.executeQuery();
            String tableString = null;
            boolean hasNonNumericChar = false;
            // The descending order means the first all-digit suffix is the highest number in use.
            while (tblSpContainer.next()) {
                // The names are ordered descending, so the first name with a numeric suffix
                // holds the highest sequence number. Names with non-numeric suffixes are skipped.
                tableString = tblSpContainer.getString(1);
                // Assumes every returned name is at least as long as the prefix, which the
                // LEFT(NAME, prefLength) filter ensures.
                String tableStringSuffix = tableString.substring(prefLength);
                hasNonNumericChar = false;
                for (char c : tableStringSuffix.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        hasNonNumericChar = true;
                    }
                }
                // Stops at the first all-digit suffix. If none is found, hasNonNumericChar remains
                // true from the last row and 0 is returned.
                if (!hasNonNumericChar) {
                    break;
                }
            }
            if (tableString != null && !hasNonNumericChar) {
                // Reads exactly up to the 8th character. Worked example: prefix "PGTS" and highest
                // name "PGTS0041" give suffix "0041", and the method returns 42.
                String suffIntString = tableString.substring(prefLength, MZOSTBLSPNAMESIZE);
                seqNumber = new Integer(suffIntString).intValue() + 1;                    }
            // Closed only on the normal path; an SQL failure before this point leaves them open.
            tblSpContainer.close();
            tblSpQueryStmt.close();
        }
        return seqNumber;
    }

    /**
     * Creates a new Table Space name using the passed in parameter aPrefix and
     * sequence number.
     * 
     * @param aPrefix Used to qualify the table space
     * @param aSeqNum The sequence number to append.
     * @return a new Table Space name
     */
    private static String createTablespaceName(String aPrefix, int aSeqNum) {
        /* Build the name. According to z/OS restrictions the name has 8 characters. */
        StringBuilder tablespaceName = new StringBuilder(aPrefix);
        // Convert sequence number to a string.
        String seqString = Integer.toString(aSeqNum);
        // Filler Characters
        String fillerString = "00000000";
        // Get appropriate sized filler
        fillerString = fillerString.substring(0, MZOSTBLSPNAMESIZE - aPrefix.length() - seqString.length());
        // Append filler to the sequence number and construct name
        tablespaceName.append(fillerString).append(seqString);

        // Upper-cased so a lower-case prefix still gives a catalog-style name.
        return tablespaceName.toString().toUpperCase();
    }

    /**
     * @return the mZOSTablespacePrefix
     */
    public String getZOSTablespacePrefix() {
        return mZOSTablespacePrefix;
    }


    /**
     * @return the mZOSLobTablespacePrefix
     */
    public String getZOSLobTablespacePrefix() {
        return mZOSLobTablespacePrefix;
    }

    /**
     * @param aZOSTablespacePrefix the mZOSTablespacePrefix to set
     */
    public void setZOSTablespacePrefix(String aZOSTablespacePrefix) {
        // Affects only names generated later by setTablespaceAttributes(String, Connection). A
        // counter already read from the catalog is not read again for a new prefix.
        this.mZOSTablespacePrefix = aZOSTablespacePrefix;
    }

    /**
     * @param aZOSLobTablespacePrefix the mZOSLobTablespacePrefix to set
     */
    public void setZOSLobTablespacePrefix(String aZOSLobTablespacePrefix) {
        // Same rule as the table space prefix: the LOB counter is not reset when this changes.
        this.mZOSLobTablespacePrefix = aZOSLobTablespacePrefix;
    }

    /**
     * Called by custom-expression-generating methods, this method returns an instance of SchemaManager from
     * the custom expression generated.
     * 
     * @param expression
     * @param aPlatform
     * @return
     * @throws SchemaManagerTransformerException
     */
    private SchemaManager getSchemaManagerFromCustomExpression(String expression, 
                                                               DatabasePlatform aPlatform)
            throws SchemaManagerTransformerException {
        // Works on a clone of this DOM with the matching nodes marked custom="true". If nothing
        // matches, the returned document is this manager's unmarked DOM.
        Document customDOM = getTopLevelDocument(expression);
        //getting a new SchemaManager with the custom-expression DOM
        SchemaManager newSchemaManager = null;

        // Built through the deprecated Document constructor, so the copy starts with defaults and
        // "NULL" qualifiers. Everything below copies this manager's state over those defaults.
        newSchemaManager = new SchemaManager(customDOM,
                                                 aPlatform);

        // Mode, tenancy, truncate suppression, schema name, entity values and update type are
        // copied so the custom transformation behaves like one run on this manager. Flags not
        // copied here, such as deleteConstraints, keep their defaults.
        newSchemaManager.setMode(this.getMode());
        newSchemaManager.setMultiTenantInstall(getMultiTenantInstall());
        newSchemaManager.setSuppressTruncate(getSuppressTruncate());
        newSchemaManager.setSchemaName(getSchemaName());
        // Entity values are copied one by one, overwriting the defaults set by the new manager's
        // init, including the "NULL" qualifiers.
        for (Map.Entry<String, String> entry : getEntityValues().entrySet()) {
            newSchemaManager.setEntityValue(entry.getKey(), entry.getValue());
        }
        newSchemaManager.setEntityValueList(getEntityValueList());
        // Copied so an update run on a custom manager inside getUpdateDDLForData uses the same
        // change type.
        newSchemaManager.updateType = updateType;
        return newSchemaManager;
    }

    /**
     * Called by custom-expression-generating methods, this method returns an instance of SchemaManager from
     * the custom expression generated on the DOM of the passed in SchemaManager.
     * 
     * @param aSchmMgr
     * @param expression
     * @param aPlatform
     * @return
     * @throws SchemaManagerTransformerException
     */
    private SchemaManager getSchemaManagerFromCustomExpression(SchemaManager aSchmMgr,
                                                               String expression, 
                                                               DatabasePlatform aPlatform)
            throws SchemaManagerTransformerException {
        // Same as the other overload, but the expression is applied to the given manager's DOM,
        // while the settings still come from this manager.
        Document doc = aSchmMgr.getDocument();
        // When nothing matches, the given manager's original DOM is used unmarked.
        Document customDOM = getTopLevelDocument(expression, doc);
        //getting a new SchemaManager with the custom-expression DOM
        SchemaManager newSchemaManager = null;

        newSchemaManager = new SchemaManager(customDOM,
                                                 aPlatform);
        newSchemaManager.setMode(this.getMode());
        newSchemaManager.setMultiTenantInstall(getMultiTenantInstall());
        newSchemaManager.setSuppressTruncate(getSuppressTruncate());
        newSchemaManager.setSchemaName(getSchemaName());
        for (Map.Entry<String, String> entry : getEntityValues().entrySet()) {
            newSchemaManager.setEntityValue(entry.getKey(), entry.getValue());
        }
        newSchemaManager.setEntityValueList(getEntityValueList());
        newSchemaManager.updateType = updateType;
        return newSchemaManager;
    }

    /**
     * This method generates a new DOM based on an XPath expression and adds
     * the custom attribute to the new DOM nodes.
     * 
     * @param expression
     * @return
     * @throws SchemaManagerTransformerException
     */
    private Document getTopLevelDocument(final String expression)
            throws SchemaManagerTransformerException {
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        // A deep clone, so the custom attribute never touches mDoc and the same manager can be
        // filtered repeatedly with different expressions.
        Document newDoc = (Document) mDoc.cloneNode(true);
        NodeList tempNodes = null;
        try {
            // Evaluated on the clone, so the nodes found belong to newDoc.
            tempNodes = (NodeList) xPath.evaluate(expression, newDoc, XPathConstants.NODESET);
        } catch (final XPathExpressionException e) {

            throw new SchemaManagerTransformerException("Problem running XPath expression " + expression + " on the DOM.", e);
        }
        Element tempElement = null;
        for (int i = 0; i < tempNodes.getLength(); i++) {
            Node tempNode = tempNodes.item(i);
            // Every match must be an element; an expression that selects attributes or text fails
            // with ClassCastException here.
            tempElement = (Element) tempNode;
            tempElement.setAttribute("custom","true");
        }
        // With at least one match the owner document is newDoc, the marked clone. With none the
        // unmarked mDoc is returned, and the custom stylesheet then sees no marked nodes.
        return (tempNodes.getLength() != 0) ? tempNodes.item(0).getOwnerDocument() : mDoc;
    }

    /**
     * This method generates a new DOM based on an XPath expression and adds
     * the custom attribute to the new DOM nodes.
     * 
     * @param expression
     * @param doc
     * @return
     * @throws SchemaManagerTransformerException
     */
    private Document getTopLevelDocument(final String expression,
                                         Document doc)

            throws SchemaManagerTransformerException {
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        // Clones the given document so that manager's DOM is never marked.
        Document newDoc = (Document) doc.cloneNode(true);
        NodeList tempNodes = null;
        try {
            tempNodes = (NodeList) xPath.evaluate(expression, newDoc, XPathConstants.NODESET);
        } catch (final XPathExpressionException e) {

            throw new SchemaManagerTransformerException("Problem running XPath expression " + expression + " on the DOM.", e);
        }
        Element tempElement = null;
        for (int i = 0; i < tempNodes.getLength(); i++) {
            Node tempNode = tempNodes.item(i);
            tempElement = (Element) tempNode;
            tempElement.setAttribute("custom","true");
        }
        return (tempNodes.getLength() != 0) ? tempNodes.item(0).getOwnerDocument() : doc;
    }

    
    /**
     * Schema type is stored on the schema node for each table.
     * 
     * @param aSchemaType the schema type to set on all tables.
     * @throws SchemaManagerTransformerException
     */
    public void setSchemaType(String aSchemaType) throws SchemaManagerTransformerException {

        // Applies the schema type to every table, overwriting any existing schematype value.
        setSchemaType(this.mDoc, aSchemaType, new XPathFilter("//pega:table"));
    }

    /**
     * Sets the schematype attribute on the set of table nodes returned from the
     * filter.
     * 
     * @param aDoc
     * @param aSchemaType
     * @param aFilter
     * @throws SchemaManagerTransformerException
     */
    private static void setSchemaType(Document aDoc, String aSchemaType, XPathFilter aFilter) throws SchemaManagerTransformerException {

        // Every node the filter selects must be an element, or the cast below fails.
        NodeList tableNodes = xPathQuery(aFilter.getFilterExpression(), aDoc);
        Element curTable;

        for (int i = 0; i < tableNodes.getLength(); i++) {

            curTable = (Element) tableNodes.item(i);
            // A null schema type is passed to setAttribute as is.
            curTable.setAttribute("schematype", aSchemaType);
        }
    }

    /**
     * Gets back a list of DDL statements to create a database.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @return <code>List<String></code> of DDL to run
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateDDL(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

        // A null schema leaves the "schema" parameter unset for the stylesheet.
        return getCreateDDL(aPlatform, null);
    }

    public List<String> getCreateDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Runs on the full DOM with no custom marking.
        return applyTransformation("xslt/belvarex-master-create.xsl", aPlatform, aSchema).getDDL();
    }
    
    /**
     * Gets back a list of DDL statements to create a database from custom expression.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomCreateDDL(DatabasePlatform aPlatform,
                                           String expression)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

        // The null schema becomes an unset "schema" parameter, as in getCreateDDL.
        return getCustomCreateDDL(aPlatform, null, expression);
    }

    /**
     * @param aPlatform
     * @param aSchema
     * @param expression
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getCustomCreateDDLTR(DatabasePlatform aPlatform,
                                                   String aSchema,
                                                   String expression)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Unlike getCustomCreateDDL, the entity values are not copied a second time here; the copy
        // made in getSchemaManagerFromCustomExpression is the one used.
        SchemaManager customManager = getSchemaManagerFromCustomExpression(expression,
                                                                               aPlatform);

        // Returns the full result, errors included, instead of only the DDL list.
        return customManager.applyTransformation("xslt/belvarex-master-create-custom.xsl",
                                                 aPlatform, aSchema);
    }

    /**
     * Gets back a list of DDL statements to create a database from custom expression.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - String
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomCreateDDL(DatabasePlatform aPlatform, String aSchema,
                                           String expression)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Entity values and the entity value list are copied again after the custom manager is
        // built, repeating what getSchemaManagerFromCustomExpression already did.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        for (Map.Entry<String, String> entry : getEntityValues().entrySet()) {
            customManager.setEntityValue(entry.getKey(), entry.getValue());
        }
        customManager.setEntityValueList(getEntityValueList());

        return customManager.applyTransformation("xslt/belvarex-master-create-custom.xsl",
                                                 aPlatform, aSchema).getDDL();
    }

    /**
     * Gets back a list of DDL statements to drop the objects selected by a custom expression.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomDropDDL(DatabasePlatform aPlatform,
                                         String aSchema, String expression) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Only nodes matched by the expression are marked, so only they are rendered by the
        // drop-custom stylesheet.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customManager.applyTransformation("xslt/belvarex-master-drop-custom.xsl",
                                                 aPlatform, aSchema).getDDL();
    }

    public TransformationResult getCustomDropDDLTR(DatabasePlatform aPlatform,
                                                   String aSchema, String expression)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same as getCustomDropDDL but returns errors along with the statements.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customManager.applyTransformation("xslt/belvarex-master-drop-custom.xsl",
                                                 aPlatform, aSchema);
    }

    /**
     * Gets back a list of DDL statements to alter a database from custom expression.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            alter to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomAlterDDL(SchemaManager aApplyToSchema,
                                          DatabasePlatform aPlatform, String aSchema,
                                          String expression) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Only this manager's DOM is filtered. aApplyToSchema is passed unfiltered, unlike
        // getCustomUpdateDDL, which filters both sides.
        mAdapter.logDebug("Getting custom \"alter\" DDL",null);
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customManager.applyTransformation("xslt/belvarex-master-alter-custom.xsl", aApplyToSchema,
                                                 aPlatform, aSchema).getDDL();
    }

    /**
     * Gets back a list of DDL statements to alter a database.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            alter to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getAlterDDL(SchemaManager aApplyToSchema, DatabasePlatform aPlatform, 
            String aSchema) throws IOException,InvalidSchemaXMLException, SchemaManagerTransformerException {

        // No filtering: the whole DOM is compared against aApplyToSchema.
        return applyTransformation("xslt/belvarex-master-alter.xsl", aApplyToSchema, aPlatform, aSchema).getDDL();
    }

    /**
     * Gets back a list of DDL statements to create all UDF objects in the database.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateUserDefinedFunctions(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Null schema, so the stylesheet runs without a "schema" parameter.
        return getCreateUserDefinedFunctions(aPlatform, null);
    }

    /**
     * Gets back a list of DDL statements to create all UDF objects in the database.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - Schema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateUserDefinedFunctions(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Goes through the filtered create path, so only user-defined functions are marked custom
        // and rendered.
        return getCreateDDL(aPlatform, aSchema, XPathFilter.RENDER_USER_DEFINED_FUNCTIONS);
    }

    /**
     * Gets back a list of DDL statements to create all objects in the database except
     * UDF.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateAllButUserDefinedFunctions(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Null schema, as in the other single-argument forms.
        return getCreateAllButUserDefinedFunctions(aPlatform, null);
    }

    /**
     * Gets back a list of DDL statements to create all objects in the database except
     * UDF.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - String
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateAllButUserDefinedFunctions(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // The inverse filter selects everything except user-defined functions.
        return getCreateDDL(aPlatform, aSchema, XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS));
    }

    /**
     * Gets back a list of DDL statements to create rules tables.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - String
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateRulesDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Selects tables whose schematype list contains "rules".
        return getCreateDDL(aPlatform, aSchema, XPathFilter.GetSchemaTypeFilter("rules"));

    }

    /**
     * Gets back a list of DDL statements to create data tables.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - String
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateDataDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Selects tables whose schematype list contains "data".
        return getCreateDDL(aPlatform, aSchema, XPathFilter.GetSchemaTypeFilter("data"));
    }

    /**
     * Gets back a list of DDL statements to update a database.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            update to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema -
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDDL(SchemaManager aApplyToSchema, DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // No filtering: the full DOM is compared against aApplyToSchema.
        return applyTransformation("xslt/belvarex-master-update.xsl", aApplyToSchema, aPlatform, aSchema).getDDL();
    }

    /**
     * Gets a TransformationResult object that stores the list of DDL statements, as well as
     * any errors that occur during the transformation of the specific DDL statements.
     * 
     * @param aApplyToSchema
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getUpdateDDLTR(SchemaManager aApplyToSchema, DatabasePlatform aPlatform,
            String aSchema) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Same as getUpdateDDL, but the caller also gets the errors the stylesheet reported.
        return applyTransformation("xslt/belvarex-master-update.xsl", aApplyToSchema, aPlatform, aSchema);
    }


    public List<String> getUpdateDDL(SchemaManager aApplyToSchema, DatabasePlatform aPlatform) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Null schema leaves the "schema" parameter unset.
        return getUpdateDDL(aApplyToSchema, aPlatform, null);
    }

    /**
     * Gets a list of SchemaChanges objects, each storing the list of statements for one type
     * of schema change - Tables, Tables-Dependents, and UDF.
     * 
     * @param aApplyToSchema
     * @param aPlatform
     * @param aSchema
     * @param aDataType
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<SchemaChanges> getUpdateDDLForData(SchemaManager aApplyToSchema, DatabasePlatform aPlatform,
                                                         String aSchema, String aDataType) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Builds three change sets in a fixed order: tables, then dependents, then user-defined
        // functions. The type is set before each call because the transformation reads it as the
        // "updateType" parameter.
        List<SchemaChanges> ddlChanges = new LinkedList<SchemaChanges>();
        XPathFilter dataFilter = XPathFilter.GetSchemaTypeFilter(aDataType);
        try {
            // Truncate is suppressed for all three passes so no data rows are removed.
            setSuppressTruncate(true);
            setUpdateType(DDLChangeType.TABLES);
            // The data filter alone: only tables of the requested schema type.
            List<String> ddlForTables =
                getUpdateDDL(aApplyToSchema, aPlatform, aSchema, dataFilter);
            ddlChanges.add(new SchemaChangesImpl(DDLChangeType.TABLES,
                                                 ddlForTables,
                                                 false));
            setUpdateType(DDLChangeType.TABLES_DEPENDENTS);
            // Two filters joined with intersect: objects of the data type that are not
            // user-defined functions.
            List<String> ddlForTableandDepen =
                getUpdateDDL(aApplyToSchema, aPlatform, aSchema, dataFilter,
                             XPathFilter.InverseFilter
                                 (XPathFilter.RENDER_USER_DEFINED_FUNCTIONS));
            ddlChanges.add(new SchemaChangesImpl(DDLChangeType.TABLES_DEPENDENTS,
                                                 ddlForTableandDepen,
                                                 true));
            setUpdateType(DDLChangeType.UDF);
            // User-defined functions restricted to the data type.
            List<String> ddlForUDF =
                getUpdateDDL(aApplyToSchema, aPlatform, aSchema,
                             XPathFilter.RENDER_USER_DEFINED_FUNCTIONS,
                             dataFilter);
            ddlChanges.add(new SchemaChangesImpl(DDLChangeType.UDF,
                                                 ddlForUDF, true));
        } finally {
            // Always restores the defaults, even when a pass throws. Any earlier suppressTruncate
            // value is not kept: it ends as false.
            setUpdateType(DDLChangeType.ALL);
            setSuppressTruncate(false);
        }
        return ddlChanges;
    }

    /**
     * Gets back a list of DDL statements to update a database from custom expression.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            update to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - schema
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomUpdateDDL(SchemaManager aApplyToSchema,
                                           DatabasePlatform aPlatform, String aSchema,
                                           String expression) throws IOException, InvalidSchemaXMLException,
                                                                     SchemaManagerTransformerException {
        mAdapter.logDebug("Getting custom \"update\" DDL",null);
        // Both sides are filtered with the same expression, so the comparison sees only the
        // selected objects on each.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        // The target's DOM is cloned and marked, but its settings are copied from this manager.
        SchemaManager customApplyToSchema =
            this.getSchemaManagerFromCustomExpression(aApplyToSchema, expression,
                                                      aPlatform);
        // The filtered target is passed as the apply-to schema, so multiTenantInstall is read from
        // its DOM, not from the flag.
        return customManager.applyTransformation("xslt/belvarex-master-update-custom.xsl",
                                                 customApplyToSchema, aPlatform, aSchema).getDDL();
    }

    /**
     * Gets back a TransformationResult object to update a database from custom expression.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            update to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema - schema
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getCustomUpdateDDLTR(SchemaManager aApplyToSchema,
                                                     DatabasePlatform aPlatform, String aSchema,
                                                     String expression) throws IOException,
                                                                               InvalidSchemaXMLException,
                                                                               SchemaManagerTransformerException {
        // The log text says "alter", but the update-custom stylesheet is applied, just as in
        // getCustomUpdateDDL.
        mAdapter.logDebug("Getting custom \"alter\" DDL",null);
        SchemaManager customManager =
            this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        SchemaManager customApplyToSchema =
            this.getSchemaManagerFromCustomExpression(aApplyToSchema, expression,
                                                      aPlatform);
        return customManager.applyTransformation("xslt/belvarex-master-update-custom.xsl",
                                                 customApplyToSchema, aPlatform, aSchema);
    }

    List<String> getCustomCopyDDL(DatabasePlatform aPlatform, String expression) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Null schema leaves the "schema" parameter unset.
        return getCustomCopyDDL(aPlatform, null, expression);
    }

    List<String> getCustomCopyDDL(DatabasePlatform aPlatform, String aSchema, String expression) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);

        // Only the nodes matched by the expression are rendered by the copy stylesheet.
        return customManager.applyTransformation("xslt/belvarex-master-copy-custom.xsl", aPlatform, aSchema).getDDL();
    }


    /**
	 * Gets back a list of DDL statements to copy ALL tables
	 * 
	 * @param aPlatform
	 *            - DatabasePlatform (e.g DatabasePlatform.LUW)
	 * @return DDL
	 * @throws IOException
	 * @throws InvalidSchemaXMLException
	 * @throws SchemaManagerTransformerException
	 */
    List<String> getCopyTablesDDL(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Both nulls select every table.
        return getCopyTablesDDL(aPlatform, null, null);
    }

    List<String> getCopyTablesDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Null table name selects every table.
        return getCopyTablesDDL(aPlatform, aSchema, null);
    }

    /**
	 * Called to retrieve a list of DDL statements to create ALL tables or the specified one.
	 * 
	 * @param aPlatform
	 *            - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema
     * @param aTableName
     * @return  List<String> w/ DDL statements
	 * @throws IOException
	 * @throws InvalidSchemaXMLException
	 * @throws SchemaManagerTransformerException
	 */
    synchronized List<String> getCopyTablesDDL(DatabasePlatform aPlatform, String aSchema, String aTableName) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {
        
        // The table name is put into the XPath as a quoted literal and compared exactly, with case
        // kept. With a name, "except //pega:index" drops that table's indexes from the matches,
        // leaving them to getCopyIndexesDDL.
        String expression = aTableName == null ? "//pega:table" 
                    : "//pega:table[@name='" + aTableName + "'] except //pega:index";
        // Synchronized on this manager, although the DOM is cloned, so this instance is not
        // changed by the filtering.
        SchemaManager customTableManager = getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customTableManager.applyTransformation("xslt/belvarex-master-copy-custom.xsl", aPlatform, aSchema).getDDL();
    }

    /**
     * Called to retrieve a TransformationResult object to create ALL tables or the specified one.
     * 
     * @param aPlatform
     * @param aSchema
     * @param aTableName
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    TransformationResult getCopyTablesDDLTR(DatabasePlatform aPlatform, String aSchema, String aTableName) throws IOException,
    InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Same expression rules as getCopyTablesDDL; this form also returns the errors.
        String expression = aTableName == null ? "//pega:table" 
                : "//pega:table[@name='" + aTableName + "'] except //pega:index";
        SchemaManager customTableManager = getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customTableManager.applyTransformation("xslt/belvarex-master-copy-custom.xsl", aPlatform, aSchema);
    }

	/**
	 * Gets back a list of DDL statements to copy ALL table indexes
	 * 
	 * @param aPlatform
	 *            - DatabasePlatform (e.g DatabasePlatform.LUW)
	 * @return DDL
	 * @throws IOException
	 * @throws InvalidSchemaXMLException
	 * @throws SchemaManagerTransformerException
	 */
    List<String> getCopyIndexesDDL(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Both nulls select every index.
        return getCopyIndexesDDL(aPlatform, null, null);
    }

    List<String> getCopyIndexesDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Null table name selects every index.
        return getCopyIndexesDDL(aPlatform, aSchema, null);
    }
    
    /**
	 * Called to retrieve a list of DDL statements creating ALL indexes, or the
	 * indexes from the specified table.
	 * 
	 * @param aPlatform
	 *            - DatabasePlatform (e.g DatabasePlatform.LUW)
	 * @param aSchema
	 * @param aTableName
	 *            table name to get indexes from
	 * @return List<String> w/ DDL statements
	 * @throws IOException
	 * @throws InvalidSchemaXMLException
	 * @throws SchemaManagerTransformerException
	 */
    synchronized List<String> getCopyIndexesDDL(DatabasePlatform aPlatform, String aSchema, String aTableName) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {
        
        // Selects indexes under the named table; the name is compared exactly, with case kept.
        String expression = aTableName == null ? "//pega:index" 
                : "//pega:index[ancestor::pega:table/@name='" + aTableName + "']";
        SchemaManager customTableManager = getSchemaManagerFromCustomExpression(expression, aPlatform);

        return customTableManager.applyTransformation("xslt/belvarex-master-copy-custom.xsl", aPlatform, aSchema).getDDL();
    }

    /**
     * Gets back a list of DDL statements to update a database from custom expression.
     * 
     * @param aApplyToSchema a <code>SchemaManager</code> of the schema that we are applying the
     *            update to
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param expression - the XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCustomUpdateDDL(SchemaManager aApplyToSchema,
                                           DatabasePlatform aPlatform,
                                           String expression) throws IOException, InvalidSchemaXMLException,
                                                                     SchemaManagerTransformerException {

        // Null schema leaves the "schema" parameter unset.
        return getCustomUpdateDDL(aApplyToSchema, aPlatform, null, expression);
    }

    /**
     * Gets a list of strings that disable all triggers.
     * 
     * @param aPlatform
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDisableTriggers(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Null schema leaves the "schema" parameter unset.
        return getDisableTriggers(aPlatform, null);
    }



    /**
     * Gets a list of strings that disable all triggers.
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDisableTriggers(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        
        // The same stylesheet serves enable and disable; the triggerMode parameter picks which one
        // is produced.
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.DISABLE, aSchema).getDDL();
    }

    public TransformationResult getDisableTriggersTR(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
    SchemaManagerTransformerException {
        
        // Same as getDisableTriggers but keeps the errors.
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.DISABLE, aSchema);
    }

    private TransformationResult getCustomDisableTriggers(DatabasePlatform aPlatform,
                                                          String aSchema, String expression)
            throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Only the triggers under nodes matched by the expression are rendered, by the custom
        // trigger stylesheet.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        return customManager.applyTransformation("xslt/triggerEnableOrDisable-custom.xsl", 
                                                 aPlatform, TriggerMode.DISABLE,aSchema);
    }

    private TransformationResult getCustomEnableTriggers(DatabasePlatform aPlatform,
                                                          String aSchema, String expression)
            throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Same as getCustomDisableTriggers with ENABLE mode.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        return customManager.applyTransformation("xslt/triggerEnableOrDisable-custom.xsl", 
                                                 aPlatform, TriggerMode.ENABLE, aSchema);
    }


    /**
     * Gets a list of strings that enable all triggers.
     * 
     * @param aPlatform
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getEnableTriggers(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Null schema leaves the "schema" parameter unset.
        return getEnableTriggers(aPlatform, null);
    }

    /**
     * Gets a list of strings that enable all triggers.
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getEnableTriggers(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Enable mode of the shared trigger stylesheet.
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.ENABLE, aSchema).getDDL();
    }

    /**
     * Returns a TransformationResult object containing a list of DDL statements
     * that enable all triggers and a list of any errors that occur during the transformation.
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getEnableTriggersTR(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
    SchemaManagerTransformerException {

        // Same as getEnableTriggers but keeps the errors.
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.ENABLE, aSchema);
    }


    /**
     * Generates a list of DDL statements that drop the objects for a certain schema applied on the DOM.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @return List<String> statements to drop the DDL.
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDropDDL(DatabasePlatform aPlatform) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Null schema leaves the "schema" parameter unset.
        return this.getDropDDL(aPlatform, null);
    }



    /**
     * Generates a list of DDL statements that drop the objects for a certain schema applied on the DOM.
     * 
     * @param aPlatform - DatabasePlatform (e.g DatabasePlatform.LUW)
     * @param aSchema
     * @return List<String> statements to drop the DDL.
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDropDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Runs the full drop stylesheet on the unfiltered DOM.
        return applyTransformation("xslt/belvarex-master-drop.xsl", aPlatform, aSchema).getDDL();
    }

    public List<String> getDropConstraintsDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Which statements the constraints stylesheet produces depends on the parameters passed,
        // such as "deleteConstraints".
        return applyTransformation("xslt/belvarex-modify-constraints.xsl", aPlatform, aSchema).getDDL();
    }

    public List<String> getAddConstraintsDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Uses the same stylesheet and parameters as getDropConstraintsDDL; the output follows the
        // current deleteConstraints flag.
        return applyTransformation("xslt/belvarex-modify-constraints.xsl", aPlatform, aSchema).getDDL();
    }
    public List<String> getDropTablespaceDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Table spaces referenced by the DOM, including tablespaceid values set by
        // setTablespaceAttributes.
        return applyTransformation("xslt/drop-tablespaces.xsl", aPlatform, aSchema).getDDL();
    }

    public TransformationResult getDropTablespaceDDLTR(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
    SchemaManagerTransformerException {
        return applyTransformation("xslt/drop-tablespaces.xsl", aPlatform, aSchema);
    }
    /**
     * Method to transform DML for the current database platform.
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDML(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Full DOM, no filtering.
        return applyTransformation("xslt/update-dml.xsl", aPlatform, aSchema).getDDL();
    }
    
    /**
     * Method to transform DML for the current database platform that will be custom filtered to a 
     * specific subset of tables dictated by the custom expression.
     * 
     * @param aPlatform
     * @param aSchema
     * @param expression custom XPath expression for filtering the DOM.
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    private TransformationResult getCustomUpdateDMLTR(DatabasePlatform aPlatform, String aSchema, String expression)
            throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // TriggerMode.ENABLE is passed only because this overload sets a triggerMode parameter; it
        // does not come from the caller.
        SchemaManager customManager = this.getSchemaManagerFromCustomExpression(expression, aPlatform);
        return customManager.applyTransformation("xslt/update-dml-custom.xsl", 
                                                 aPlatform, TriggerMode.ENABLE, aSchema);
    }

    public List<String> getUpdateDML(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Filters, when given, are combined with intersect in getUpdateDMLTR.
        return getUpdateDMLTR(aPlatform, aSchema, aFilters).getDDL();
    }

    public String getMultitenantRulesDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Returns the raw stylesheet output as one string; entity references in it are not
        // replaced.
        return applyTransformationForRawResult("xslt/render-tenant-for-rules.xsl", aPlatform, aSchema);
    }

    public String getMultitenantDataDDL(DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
       // Raw output, as for the rules variant.
       return applyTransformationForRawResult("xslt/render-tenant-for-data.xsl", aPlatform, aSchema);
    }

    public TransformationResult getUpdateDMLTR(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException,
            SchemaManagerTransformerException {
        // Filters are joined so a node must match all of them. Example: filters A and B give "(A)
        // intersect (B)".
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters =
                            filters.concat(" intersect (" + filter.getFilterExpression() +
                                           ")");
                }
            }
            return this.getCustomUpdateDMLTR(aPlatform, aSchema, filters);
        }
        // With no filters, this manager is its own apply-to schema, so multiTenantInstall is read
        // from this DOM.
        return applyTransformation("xslt/update-dml.xsl", this, aPlatform, aSchema);
    }

    /**
     * Returns the list of DDL necessary to load the data for the rules tables
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDMLForRules(DatabasePlatform aPlatform, String aSchema) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Only tables whose schematype list contains "rules" are rendered.
        return getUpdateDMLTR(aPlatform, aSchema, XPathFilter.GetSchemaTypeFilter("rules")).getDDL();
    }

    /**
     * Returns the list of DDL necessary to load the data for the data tables
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDMLForData(DatabasePlatform aPlatform, String aSchema) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Only tables whose schematype list contains "data" are rendered.
        return getUpdateDMLTR(aPlatform, aSchema, XPathFilter.GetSchemaTypeFilter("data")).getDDL();
    }

    /**
     * Returns the list of DDL necessary to load the data for the customerdata tables
     * 
     * @param aPlatform
     * @param aSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDMLForCustomerData(DatabasePlatform aPlatform, String aSchema) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        // Only tables whose schematype list contains "customerdata" are rendered.
        return getUpdateDMLTR(aPlatform, aSchema, XPathFilter.GetSchemaTypeFilter("customerdata")).getDDL();
    }

    /**
     * Applies an XSLT transformation (described by the URI passed in) to the stored DOM and
     * parses the result into a list of statements and a list of errors.
     * 
     * @param aXSLT A full XSLT file URI in the classpath that represents an XSLT that performs
     *            specific operations on the DOM.
     * @param aPlatform The specific target DBMS for this transform (e.g. DBMS.LUW for DB2
     *            Universal Database v8)
     * @param aSchema
     * @return <code>TransformationResult</code> containing the transformed DDL and errors.
     * 
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    private TransformationResult applyTransformation(final String aXSLT, DatabasePlatform aPlatform, String aSchema) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        try {
            // The schema name is stored in the entity resolver before the transformer is built, so
            // resources resolved during the transformation see it. A null here also clears a
            // previous name.
            this.setSchemaName(aSchema);
            
            // A new Saxon transformer is built for every call; none is cached.
            Transformer transformer = getTransformer(aXSLT, aPlatform);
            StringWriter resultWriter = new StringWriter();
            // Every stylesheet gets the same base parameters; a stylesheet that does not declare
            // one of them ignores it.
            transformer.setParameter("mode", this.getMode().toString());
            transformer.setParameter("multiTenantInstall", Boolean.toString(this.getMultiTenantInstall()));
            transformer.setParameter("suppressTruncate", Boolean.toString(this.getSuppressTruncate()));
			transformer.setParameter("isSplitSchema", Boolean.toString(isSplitSchema()));
			transformer.setParameter("deleteConstraints", Boolean.toString(this.getDeleteConstraints()));
			// "schema" is left unset when null, so the stylesheet's own default is used.
			if (aSchema != null){
   			transformer.setParameter("schema",aSchema);
			}
			transformer.transform(new DOMSource(mDoc), new StreamResult(resultWriter));
			// Output is first parsed as XML; entity references are replaced before parsing.
			return parseXMLInToTransformationResult(resultWriter.toString());
        } catch (TransformerException ex) {
            throw new SchemaManagerTransformerException("Error during XSLT transformation.", ex);
        } 
    }
    
    /*
     * Applies an XSLT transformation and returns the raw transformation output.
     */
    private String applyTransformationForRawResult(final String aXSLT, DatabasePlatform aPlatform, String aSchema) throws IOException, InvalidSchemaXMLException,
    SchemaManagerTransformerException {
    	
    	
				// Same parameters as applyTransformation, but the output is returned unparsed.
				try {
					this.setSchemaName(aSchema);

					Transformer transformer = getTransformer(aXSLT, aPlatform);
					StringWriter resultWriter = new StringWriter();
					transformer.setParameter("mode", this.getMode().toString());
					transformer.setParameter("multiTenantInstall",
							Boolean.toString(this.getMultiTenantInstall()));
					transformer.setParameter("suppressTruncate",
							Boolean.toString(this.getSuppressTruncate()));
					transformer.setParameter("isSplitSchema",
							Boolean.toString(isSplitSchema()));
					transformer.setParameter("deleteConstraints",
							Boolean.toString(this.getDeleteConstraints()));
					if (aSchema != null) {
						transformer.setParameter("schema", aSchema);
					}
					transformer.transform(new DOMSource(mDoc),
							new StreamResult(resultWriter));
					// Entity references are left as they are, unlike the parsed variants.
					return  resultWriter.toString();
				} catch (TransformerException ex) {
					throw new SchemaManagerTransformerException(
							"Error during XSLT transformation.", ex);
			}
    }

    private TransformationResult applyTransformation(final String aXSLT, DatabasePlatform aPlatform, 
            TriggerMode triggerMode, String aSchema) throws IOException,
            InvalidSchemaXMLException, SchemaManagerTransformerException {

        try {
            this.setSchemaName(aSchema);

            Transformer transformer = getTransformer(aXSLT, aPlatform);
            StringWriter resultWriter = new StringWriter();

            // triggerMode is only set in this overload, so the trigger stylesheets must be run
            // through it.
            transformer.setParameter("triggerMode", triggerMode.toString());
            transformer.setParameter("mode", this.getMode().toString());
            transformer.setParameter("multiTenantInstall", Boolean.toString(this.getMultiTenantInstall()));
            transformer.setParameter("suppressTruncate", Boolean.toString(this.getSuppressTruncate()));
			transformer.setParameter("isSplitSchema", Boolean.toString(isSplitSchema()));
			transformer.setParameter("deleteConstraints", Boolean.toString(this.getDeleteConstraints()));
			if (aSchema != null){
				transformer.setParameter("schema", aSchema);
			}
			transformer.transform(new DOMSource(mDoc), new StreamResult(resultWriter));

            return parseXMLInToTransformationResult(resultWriter.toString());
        } catch (TransformerException ex) {
            throw new SchemaManagerTransformerException("Error during XSLT transformation.", ex);
        } 
    }
    /**
     * Determines whether the DOM contains a column with the given name.
     * 
     * @param aColumnName - name of the column.
     * @return
     * @throws SchemaManagerTransformerException
     */
    private boolean containsColumn(String aColumnName) throws SchemaManagerTransformerException {
    	// For MSSQL and Teradata the name is used as given; other platforms store names in a fixed case.
    	String correctlyCasedColumnName = null;
    	// MSSQL and Teradata names are compared as given. PostgreSQL names are compared in lower
    	// case and all other platforms in upper case, so "pzTenantId" is looked up as "pztenantid"
    	// or "PZTENANTID".
    	if (mDBPlatform != DatabasePlatform.MSSQL && mDBPlatform != DatabasePlatform.TERADATA) {
    	  if (mDBPlatform == DatabasePlatform.POSTGRES) {
  			correctlyCasedColumnName = aColumnName.toLowerCase();
  		} else {
  			correctlyCasedColumnName = aColumnName.toUpperCase();
  		}
    	} else {
    		correctlyCasedColumnName = aColumnName;
    	}
    	// Matches a column of that exact name in any table.
    	String expressionToEvaluate = "//pega:columns/*[@name='" + correctlyCasedColumnName + "']";
    	int columnCount = 0;

    	columnCount = getCountFromDOM(expressionToEvaluate);

    	return (columnCount > 0);
    }

    /**
     * Determines whether the installed database supports multi tenant by checking for the
     * pzTenantId column.
     */
    boolean isInstalledDatabaseMultitenant() throws SchemaManagerTransformerException {
    	// Any table having this column counts the whole DOM as multi-tenant.
    	return containsColumn("pzTenantId");
    }


    /**
     * Evaluates how many nodes fit the XPath expression.
     */
    public int getCountFromDOM(String expression) throws SchemaManagerTransformerException {

        try {
            final XPath xPath = new XPathFactoryImpl().newXPath();
            xPath.setNamespaceContext(new PegaNamespaceContext());
            // The expression must select nodes; a number or string result fails the cast.
            NodeList tempNodes = (NodeList) xPath.evaluate(expression, mDoc, XPathConstants.NODESET);

            return tempNodes.getLength();
        } catch (final XPathExpressionException e) {

            throw new SchemaManagerTransformerException("Problem evaluating how many nodes fit the XPath expression: " + expression, e);
        }
    }

    /**
     * @param aXSLT
     * @param aApplyToSchema
     * @param aPlatform
     * @param aSchema
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    private TransformationResult applyTransformation(final String aXSLT,
                                                     SchemaManager aApplyToSchema,
                                                     DatabasePlatform aPlatform,
                                                     String aSchema)
            throws IOException,
                   InvalidSchemaXMLException,
            SchemaManagerTransformerException {

        // Compares this manager's DOM (the desired schema) against aApplyToSchema.
        mAdapter.logDebug(String.format("Applying transformation \"%s\" to apply to schema \"%s\"", aXSLT, aApplyToSchema), null);
        try {
            this.setSchemaName(aSchema);

            Transformer transformer = this.getTransformer(aXSLT, aPlatform);
            StringWriter resultWriter = new StringWriter();

            transformer.setParameter("mode", this.getMode().toString());
            // Tenancy is taken from the target schema's DOM, not from this manager's
            // multiTenantInstall flag.
            transformer.setParameter("multiTenantInstall", Boolean.toString(aApplyToSchema.isInstalledDatabaseMultitenant()));
            transformer.setParameter("suppressTruncate", Boolean.toString(this.getSuppressTruncate()));
			transformer.setParameter("isSplitSchema", Boolean.toString(isSplitSchema()));
			transformer.setParameter("deleteConstraints", Boolean.toString(this.getDeleteConstraints()));
			// Only this overload passes updateType, so only update and alter transformations see
			// it.
			transformer.setParameter("updateType", this.getUpdateType());
			if (aSchema != null){
				transformer.setParameter("schema", aSchema);
			}
			// Set before transform() because the URI resolver holds this manager and may read the
			// target during the transformation. The field keeps the last target afterwards.
			mApplyToSchema = aApplyToSchema;
			transformer.transform(new DOMSource(mDoc), new StreamResult(resultWriter));
			mAdapter.logDebug("Finished applying transformation", null);
			return parseXMLInToTransformationResult(resultWriter.toString());
		} catch (TransformerException ex) {
			// Logs the stylesheet name before rethrowing, since the wrapped exception does not
			// carry it.
			mAdapter.logDebug(String
					.format("Encountered error when applying transormation \"%s\"",
							aXSLT), null);
			throw new SchemaManagerTransformerException(
					"Error during XSLT transformation.", ex);
		}
	}

    /**
     * The DDL change type used by update transformations.
     */
    private DDLChangeType updateType = DDLChangeType.ALL;

    /**
     * Get the update type.
     *
     * @return DDLChangeType which specifies the DDL change type.
     */
    private DDLChangeType getUpdateType() {
        return updateType;
    }

    /**
     * Set the update type.
     *
     * @param updateType which specifies the DDL change type.
     */
    private void setUpdateType(DDLChangeType updateType) {
        this.updateType = updateType;
    }

    /**
     * The stylesheet is read from the classpath relative to this class, with entity references
     * resolved through mEntityResolver so the entity values of this manager fill it in.
     */
    SAXSource getSAXSource(String aXSLT) throws SAXException {
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setEntityResolver(mEntityResolver);
        // A missing resource gives a null stream, which surfaces as an error when the transformer
        // factory reads the source.
        return new SAXSource(xmlReader, new InputSource(this.getClass().getResourceAsStream(aXSLT)));
    }

    /**
     * Creates a Saxon transformer for the given XSLT resource.
     * 
     * @param aXSLT
     * @param aPlatform
     * @throws SchemaManagerTransformerException
     */
    private Transformer getTransformer(String aXSLT, DatabasePlatform aPlatform) throws SchemaManagerTransformerException {

        // use Saxon (XSLT 2.0)
        TransformerFactory transformerFactory = new TransformerFactoryImpl();
        // also, set the SchemaManagerURIResolver
        transformerFactory.setURIResolver(new SchemaManagerURIResolver(this, aPlatform));
        Transformer transformer = null;

        try {
            SAXSource saxSource = this.getSAXSource(aXSLT);
            transformer = transformerFactory.newTransformer(saxSource);
        } catch (SAXException ex) {
            // The stack trace is printed besides the exception being rethrown.
            ex.printStackTrace();
            throw new SchemaManagerTransformerException("SAX exception getting a transformer: " + aXSLT, ex);
        } catch (TransformerConfigurationException ex) {
            throw new SchemaManagerTransformerException("Transformer configuration exception getting a transformer: " + aXSLT, ex);
        }

        // The cast requires Saxon's transformer; TransformerFactoryImpl is created directly above,
        // so that holds.
        Controller controller = ((net.sf.saxon.jaxp.TransformerImpl) transformer).getUnderlyingController();
        // xsl:message output is reported as warnings instead of ending the transformation.
        controller.setMessageEmitter(new MessageWarner());
        // Transformation errors go to a listener that has this manager.
        controller.setErrorListener(new TransformerErrorListenerImpl(this));
        return transformer;
    }

    /**
     * This method parses the passed in XML String aXMLString into an <code>Document</code>
     * object and then parses out the <ddl> elements and <code>error</code> elements
     * to create a TransformationResult object. This TransformationResult object stores a List
     * of DDL statements, as well as any errors encountered during the transformation process.
     * 
     * @param aXMLString
     * @return
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException 
     */
    private TransformationResult parseXMLInToTransformationResult(String aXMLString) throws InvalidSchemaXMLException,
    SchemaManagerTransformerException {
    	// The String ddl list to build
    	List<String> ddl = new ArrayList<String>();
    	// The error list to build
    	List<String> errors = new ArrayList<String>();
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// Entity references are replaced by resolveEntities before parsing, so the parser does not
    	// have to expand them.
    	factory.setExpandEntityReferences(false);
    	// Namespace aware, although "//ddl" and "//error" match only unprefixed elements in no
    	// namespace.
    	factory.setNamespaceAware(true);

    	// Use a document builder
    	final DocumentBuilder builder;
    	try {
    		builder = factory.newDocumentBuilder();
    	} catch (ParserConfigurationException ex) {
    		throw new RuntimeException(ex);
    	}

    	try {
    		// Query string to grab the statements from
    		final String ddlFilter = "//ddl";

    		// parse the XML string in to a org.w3c.dom.Document object
    		Document sqlDoc = builder.parse(new InputSource(new StringReader(resolveEntities(aXMLString))));
    		NodeList stmts = xPathQuery(ddlFilter,sqlDoc); 
 
    		// Statements keep their document order, which is the order they are to be run.
    		for (int stmtIdx = 0; stmtIdx < stmts.getLength(); stmtIdx++) {
    			ddl.add(stmts.item(stmtIdx).getTextContent());
    		}

                //
                // Check to see if any of the DDL statements contain any errors
                //
                final String errorFilter = "//error";
                
                NodeList errorStmts = xPathQuery(errorFilter, sqlDoc);
                // The result always has an error list; it is empty when the stylesheet reported
                // nothing.
                if(errorStmts.getLength() > 0) {
                    // Errors encountered; set values in the errors List
                    for (int errorStmtIdx = 0; errorStmtIdx < errorStmts.getLength();errorStmtIdx++) {
                        errors.add(errorStmts.item(errorStmtIdx).getTextContent());
                    }
                }

    	} catch (SAXException ex) {
    		throw new InvalidSchemaXMLException("Found an error while parsing the XML.", ex);
    	} catch (IOException ex) {
    		throw new InvalidSchemaXMLException("There was an I/O error parsing an XML String generated by the XSLT transformation",ex);
    	} 

    	return new TransformationResult(ddl, errors);
    }
	/**
	 * Replaces the entity references in the string with their values.
	 * 
	 * @param aXMLString
	 * @return
	 */
	private String resolveEntities(final String aXMLString) {
		// Plain text replacement, one pass per entity. Example: with "baseuser" = "PEGA",
		// "&baseuser;" becomes "PEGA". A value that itself contains an entity reference is
		// replaced only if that entity comes later in the map's iteration order.
		String rv = aXMLString;
		for (Map.Entry<String, String> entry : getEntityValues().entrySet()) {
			rv = rv.replace("&" + entry.getKey() + ";", entry.getValue());
		}
		return rv;
	}
    
   /**
    * Gets a document builder for the SchemaManager so we can do a Schema
    * validation
    * 
    * @throws ParserConfigurationException
    */
   private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
	   mAdapter.logDebug("Getting document builder",null);
	   DocumentBuilderFactory factory = createDocumentBuilderFactory(); 
	   DocumentBuilder builder = factory.newDocumentBuilder();
	   // The error handler stores validation errors in mExceptions instead of throwing, which is
	   // why callers check the list after parsing.
	   builder.setErrorHandler(new SchemaManagerErrorHandler(this));
	   // Entities and external resources referenced by the schema XML are resolved through this
	   // manager's resolver.
	   builder.setEntityResolver(mEntityResolver);
	   return builder;
   }
   /**
    * Produces a document builder factory
    * @return
    * @throws ParserConfigurationException
    */
   private DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
	   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	   // Entity references are kept as nodes in the DOM, so the stylesheets' entity values are
	   // filled in later instead of at parse time.
	   factory.setExpandEntityReferences(false);
	   factory.setNamespaceAware(true);
	   // Validation plus the schema language attribute set below means W3C XML Schema validation,
	   // not DTD validation.
	   factory.setValidating(true);
	   // XInclude is on so a master file can pull in other schema files.
	   factory.setXIncludeAware(true);
	   setFactoryToUseSchemaValidation(factory);
	   return factory;
   }
   /**
    * @param factory
    */
   private void setFactoryToUseSchemaValidation(DocumentBuilderFactory factory) {
	   // This JAXP attribute switches validation to XML Schema; without it, setValidating(true)
	   // would expect a DTD.
	   factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
   }

   /**
    * Creates a DOM representation of the schema based on just database introspection
    * 
    * @param aBuilder the builder holding the introspection settings
    * @return
    * @throws SQLException
    * @throws JAXBException
    * @throws PropertyException
    * @throws ParserConfigurationException
    */
	private Document createDomDocumentFromDbIntrospection(SchemaManagerBuilder aBuilder) throws SQLException, JAXBException, PropertyException, ParserConfigurationException {

		// The introspector builds the JAXB model; the table and index filters and the schema name
		// come from the builder.
		Database databaseNode = mIntrospector.createDatabaseJaxbObjectByIntrospection(aBuilder);
		Document doc = createDomDocFromJaxbDatabase(databaseNode);
		// The schema type is mapped first, so "BelvaRex" and "PegaDATA" become "rules" and "data"
		// on every table.
		if (aBuilder.schemaType != null) {
			try {
        		setSchemaType(doc, mapSchemaType(aBuilder.schemaType), new XPathFilter("//pega:table"));
            } catch (SchemaManagerTransformerException e) {
            	// Rethrown unchecked because this method does not declare
            	// SchemaManagerTransformerException.
            	throw new RuntimeException("Error encountered when setting schema type",e);
            }
		}
		return doc;
	}
		   
    /**
     * Creates a DOM document from a JAXB "Database" object.
     * 
     * @param aDatabaseNode - The "database" JAXB element.
     * @return - DOM document representation.
     * @throws JAXBException
     * @throws PropertyException
     * @throws ParserConfigurationException
     */
    private Document createDomDocFromJaxbDatabase(Database aDatabaseNode) throws JAXBException, PropertyException, ParserConfigurationException {
        mAdapter.logDebug("Creating new XML document builder",null);
        // Create the document node.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // A plain, non-validating builder: the introspected model is not checked against the
        // schema file.
        Document doc = builder.newDocument();
        // The JAXB context is loaded with this class's loader so the generated schema classes are
        // found.
        JAXBContext jc = JAXBContext.newInstance("com.lanritec.belvarex.data.ddl.schema.jaxb", getClass().getClassLoader());
        Marshaller marshaller = jc.createMarshaller();
        // Marshalled as a fragment, so no XML declaration is written into the document.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        // Vendor property of the JAXB reference implementation; it supplies the namespace prefix
        // mapping through SchemaManagerClosure.
        marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new SchemaManagerClosure(this));
        // Create the DOM object representation
        marshaller.marshal(aDatabaseNode, doc);
        NodeList nList = doc.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            // Each top-level child is cast to Element; a JAXB marshal into a new Document gives
            // just the root element.
            Element n = (Element) nList.item(i);
            // The name comparison is by qualified name, so the root must carry the "pega" prefix
            // for the attributes below to be set.
            if (!"pega:database".equalsIgnoreCase(n.getNodeName())) {
                continue;
            }
            // Explicitly set default namespaces and attributes since we can't inject them to the JAXB DOM creation
            n.setAttribute("xmlns", "http://www.lanritec.com/prpc");
            n.setAttribute("xmlns:" + "pega", "http://www.lanritec.com/prpc");
            n.setAttribute("xmlns:" + "xsi", "http://www.w3.org/2001/XMLSchema-instance");
            n.setAttribute("xmlns:xi", "http://www.w3.org/2001/XInclude");
            n.setAttribute("xsi:schemaLocation", "http://www.lanritec.com/prpc pega_schema.xsd");
            break;
        }
        return doc;
    }

    /**
     * Returns the current mode used in generating DDL.
     * 
     * @return
     */
    public OutputMode getMode() {

        return outputMode;
    }

    /**
     * Sets the output mode for the SchemaManager, which determines what type of
     * output will be generated.
     * 
     * @param aMode
     */
    public void setMode(OutputMode aMode) {

        // The "#OUTPUT_MODE" property is kept in step with the field; properties must already
        // exist, which init ensures.
        properties.setProperty("#OUTPUT_MODE", aMode.toString());
        outputMode = aMode;
    }

    public void setCurrTblNum(int aCurrTblNum) {
        // Set to -1 to have the next setTablespaceAttributes call read the number from the catalog
        // again.
        mCurrTblNum = aCurrTblNum;
    } 

    public int getCurrTblNum() {
        return mCurrTblNum;
    }

    public void setCurrLobNum(int aCurrLobNum) {
        // Same rule as setCurrTblNum, for LOB table spaces.
        mCurrLobNum = aCurrLobNum;
    }
    public int getCurrLobNum() {
        return mCurrLobNum;
    }
    
    /**
     * Indicates to the SchemaManager whether to perform a MultiTenant install.
     */
    public boolean getMultiTenantInstall() {
        return mIsMultiTenantInstall;
    }

    /**
     * Indicates to the SchemaManager whether to perform a MultiTenant install.
     * 
     * @param aIsMTInstall
     */
    public void setMultiTenantInstall(boolean aIsMTInstall) {
        // Used as a transformation parameter, except in update and alter, where tenancy is read
        // from the target schema's DOM.
        mIsMultiTenantInstall = aIsMTInstall;
    }
    
    /**
     * In the case of altering an existing schema, this will set the transformations to keep
     * data rows and not generate statements to truncate data from tables.
     * 
     * @param aSuppress Defaulted to false.
     */
    public void setSuppressTruncate(boolean aSuppress) {
        // getUpdateDDLForData sets this and then always resets it to false.
        mSuppressTruncate = aSuppress;
    }

    /**
     * In the case of altering an existing schema, this will return the
     * truncate flag which defaulted to false.
     * 
     * @return
     */
    public boolean getSuppressTruncate() {
        return mSuppressTruncate;
    }

    /**
     * Returns the DeleteConstraints flag.
     */
    public boolean getDeleteConstraints() {
        return mDeleteConstraints;
    }

    /**
     * Set the DeleteConstraints flag.
     * 
     * @param aDelConstraints
     */
    public void setDeleteConstraints(boolean aDelConstraints) {
        // Passed to every transformation as the "deleteConstraints" parameter; true by default.
        mDeleteConstraints = aDelConstraints;
    }

    /**
     * Builds the entity value map given input value.
     * @param aValues Assumes that entity values are of the format &lt;EntityRef1Name&gt;=&lt;EntityRef1Value&gt;,&lt;EntityRef2Name&gt;=&lt;EntityRef2Value&gt;
     */
    public void setEntityValues(String aValues) {
    	// The string form is stored in the entity resolver as a list; it does not go through the
    	// map entries below.
    	setEntityValueList(aValues);
    }
    
    /**
     * Sets the entity values based on the passed in map
     * @param aEntityMap
     */
    public void setEntityValues(Map<String, String> aEntityMap) {
        mAdapter.logDebug("Setting entity values",null);
        // Entries are added to, and override, existing values; entities not in the map are kept.
        Iterator<Map.Entry<String, String>>entityIt = aEntityMap.entrySet().iterator();
        while(entityIt.hasNext()) {
            Map.Entry<String, String> entry = entityIt.next();
            getEntityValues().put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Allows users to get the value associated with an entity to be used by
     * a transformation.
     * 
     * @param key
     * @return String value to be applied in the transformation.
     */
    public String getEntityValue(String key) {
        // Returns null for an unknown key.
        return getEntityValues().get(key);
    }

    /**
     * Allows users to set the entity value associated with a key to be used by
     * a transformation.
     * 
     * @param key
     * @param value
     */
    public void setEntityValue(String key, String value) {
    	getEntityValues().put(key, value);
    }

    /**
     * Indicates whether the rules and data schema qualifiers differ.
     */
    public boolean isSplitSchema() {
        // A missing qualifier counts as an empty string, so two missing qualifiers are not split,
        // while one missing and one set are.
        String rulesSchema = getEntityValues().get("rules_schema_qual")!=null?getEntityValues().get("rules_schema_qual"):"";
        String dataSchema = getEntityValues().get("data_schema_qual")!=null?getEntityValues().get("data_schema_qual"):"";;

        // The qualifiers are compared with case kept: "PRPC" and "prpc" count as split.
        return !rulesSchema.equals(dataSchema);
    }

    /**
     * Prints out the generated DOM
     * 
     * @param aDoc the document to print
     * @return formatted XML String
     * @throws IOException
     */
    public static String printDocument(Document aDoc) throws IOException, SchemaManagerTransformerException {
        // Uses the default JAXP transformer, not Saxon.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new SchemaManagerTransformerException("There was an error grabbing a new Transformer from the Factory", e);
        }
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The indent amount is an output property of the Xalan-style JAXP transformer; another
        // implementation may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
        StringWriter out = new StringWriter();
        try {
            transformer.transform(new DOMSource(aDoc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new SchemaManagerTransformerException("There was an error with the transformation of the DOM.", e);
        }
        return out.toString();
    }

    /**
     * Gets the directly the private DOM
     * 
     * @return Document
     */
    Document getDOM() {

        return mDoc;
    }

    /**
     * Gets the DOM as a StreamSource. <b>Use this with care, as the DOM can be very large.</b>
     * 
     * @return StreamSource containing the DOM.
     * @throws TransformerException
     */
    public StreamSource getDOMAsStreamSource() throws TransformerException {

        StreamSource rv = null;
        StringWriter writer = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Indents by 4, unlike printDocument, which uses 2.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(mDoc), new StreamResult(writer));
        // The whole DOM is serialized into memory before the stream is returned.
        rv = new StreamSource(new StringReader(writer.getBuffer().toString()));

        return rv;
    }

    /**
     * Override the method to provide a printed version of the DOM as a String.
     */
    @Override
    public String toString() {
        // Returns null instead of throwing when printing fails; the failure is only logged at
        // debug level.
        try {
            return printDocument(this.mDoc);
        } catch (Exception e) {
            mAdapter.logDebug("Ran into an exception with printDocument()",e);
        }

        return null;
    }

    /**
     * Shared implementation to support output to System.out or to the static logger if initialized.
     * 
     * @param aMsg
     * @param aPS
     * @param aExceptionWithCause
     */
    static void writeMessage(String aMsg, PrintStream aPS, Throwable aExceptionWithCause) {
        // oLogger is set when the class loads, so the else branch runs only if it is cleared
        // elsewhere.
        if (oLogger != null) {
            // Only System.out means informational; any other stream, such as System.err, is logged
            // as a warning.
            if (aPS == System.out) {
                if (aExceptionWithCause == null) {
                    oLogger.info(aMsg);
                } else {
                    oLogger.log(Level.INFO, aMsg, aExceptionWithCause);
                }
            } else {
                if (aExceptionWithCause == null) {
                    oLogger.warning(aMsg);
                } else {
                    oLogger.log(Level.WARNING, aMsg, aExceptionWithCause);
                }
            }
        } else {
            aPS.println(aMsg);
            if (aExceptionWithCause != null) {
                aExceptionWithCause.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the DDL to drop the triggers, for the platform of the given connection.
     * 
     * @param aSchema
     * @param aConnection a live JDBC {@link Connection} object
     * @return DDL to drop the triggers
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     * @throws SQLException
     */
    public List<String> getDropTriggerDDL(String aSchema, Connection aConnection) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException, SQLException {
    	// The platform is read from the connection, not taken from this manager's platform.
    	return applyTransformation("xslt/belvarex-master-droptriggers.xsl", PrddlDomReaderUtils.getDatabasePlatform(aConnection), aSchema).getDDL();
    }
    
    /**
     * Gets a list of DDL Statements to the creation of objects filtered by the SchemaType, SchemaObject, or any objects conditioned
     * by property default checks.
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getCreateDDL(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // All filters must match: "(A) intersect (B) intersect (C)". Each filter expression must
        // therefore be a node set.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")"; 
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            // With filters, the custom create stylesheet renders only the intersected nodes.
            return getCustomCreateDDL(aPlatform, aSchema, filters);
        }
        return applyTransformation("xslt/belvarex-master-create.xsl", aPlatform, aSchema).getDDL();
    }
    
    /**
     * Gets a TransformationResult object that stores a list of DDL statements needed to create 
     * objects based on the SchemaType, SchemaObject, or objects conditioned by property default checks.
     * 
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getCreateDDLTR(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same filter join as getCreateDDL; this form returns errors as well.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")"; 
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            return getCustomCreateDDLTR(aPlatform, aSchema, filters);
        }
        return applyTransformation("xslt/belvarex-master-create.xsl", aPlatform, aSchema);
    }

    /**
     * Gets a list of DDL Statements to drop objects filtered by SchemaType, SchemaObject or any object conditioned
     * by property defaults checks.
     * @param aPlatform The Database Platform
     * @param aSchema The Schema for Database
     * @param aFilters Any Filters that are being accounted for
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDropDDL(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same filter join as getCreateDDL, applied to the drop-custom stylesheet.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            return getCustomDropDDL(aPlatform, aSchema, filters);
        }
        // Without filters, the drop-custom stylesheet runs on the DOM with no custom marking.
        return applyTransformation("xslt/belvarex-master-drop-custom.xsl", aPlatform, aSchema).getDDL();
    }

    /**
     * Gets a TransformationResult object that stores a list of DDL statements needed to drop objects
     * filtered by SchemaType, SchemaObject or any object conditioned
     * by property defaults checks.
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getDropDDLTR(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            return getCustomDropDDLTR(aPlatform, aSchema, filters);
        }
        // Same as getDropDDL without filters, but the errors are kept.
        return applyTransformation("xslt/belvarex-master-drop-custom.xsl", aPlatform, aSchema);
    }

    /**
     * Gets a list of DDL statements that update a database filtered by SchemaType, SchemaObject
     * or any object conditioned by property defaults checks.
     * @param aApplyToSchema
     * @param aPlatform The database platform
     * @param aSchema The database schema
     * @param aFilters The filters that are being used to control DDL
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getUpdateDDL(SchemaManager aApplyToSchema, DatabasePlatform aPlatform, String aSchema,
                               XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException,
                                                               SchemaManagerTransformerException {

        // Filters are joined with intersect in getUpdateDDLTR.
        return getUpdateDDLTR(aApplyToSchema, aPlatform, aSchema, aFilters).getDDL();
    }

    /**
     * Gets a TransformationResult object that stores a list of DDL statements needed to update objects
     * filtered by SchemaType, SchemaObject or any object conditioned
     * by property defaults checks (as well as a list of error statements).
     *
     * @param aApplyToSchema
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getUpdateDDLTR(SchemaManager aApplyToSchema, DatabasePlatform aPlatform, String aSchema,
                                         XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException,
                                                                        SchemaManagerTransformerException {
        // With filters, both this DOM and the target are filtered with the joined expression
        // before they are compared.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            return getCustomUpdateDDLTR(aApplyToSchema, aPlatform, aSchema, filters);
        }
        // Without filters, the whole DOM is compared against aApplyToSchema.
        return applyTransformation("xslt/belvarex-master-update.xsl", aApplyToSchema, aPlatform, aSchema);
    }
    
    /**
     * Returns a list of DDL Statements to disable triggers filtered by SchemaType, SchemaObject, or any object 
     * conditioned by property default checks.
     * @param aPlatform
     * @param aSchema schema
     * @param aFilters a set of additional filters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getDisableTriggers(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same filter join as getCreateDDL; only matching triggers are disabled.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }

            return getCustomDisableTriggers(aPlatform, aSchema, filters).getDDL();
        }
        // No filters: disable every trigger in the DOM.
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.DISABLE, aSchema).getDDL();
    }

    /**
     * Returns a TransformationResult object that stores a list of DDL Statements to disable 
     * triggers filtered by SchemaType, SchemaObject, or any object 
     * conditioned by property default checks.
     * 
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getDisableTriggersTR(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same as getDisableTriggers but keeps the errors.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }

            return getCustomDisableTriggers(aPlatform, aSchema, filters);
        }
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.DISABLE, aSchema);
    }

    /**
     * Returns a TransformationResult object that returns a list of DDL Statements to enable 
     * triggers filtered by SchemaType, SchemaObject, or any object 
     * conditioned by property default checks.
     * 
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public TransformationResult getEnableTriggersTR(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same filter join; only matching triggers are enabled.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            return getCustomEnableTriggers(aPlatform, aSchema, filters);
        }
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.ENABLE, aSchema);
    }

    /**
     * Returns a list of DDL statements to enable triggers filtered by SchemaType, SchemaObject, or any object 
     * conditioned by property default checks.
     * 
     * @param aPlatform
     * @param aSchema
     * @param aFilters
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public List<String> getEnableTriggers(DatabasePlatform aPlatform, String aSchema, XPathFilter... aFilters) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        // Same filter join; returns only the statements.
        if (aFilters.length > 0) {
            String filters = "";
            boolean firstFilter = true;
            for (XPathFilter filter : aFilters) {
                if (firstFilter) {
                    filters = "(" + filter.getFilterExpression() + ")";
                    firstFilter = false;
                } else {
                    filters = filters.concat(" intersect (" + filter.getFilterExpression() +")");
                }
            }
            
            return getCustomEnableTriggers(aPlatform, aSchema, filters).getDDL();
        }
        return applyTransformation("xslt/triggerEnableOrDisable.xsl", aPlatform, TriggerMode.ENABLE, aSchema).getDDL();
    }

    /**
     * Sets the rules schema entity values.
     * @param rulesSchema
     */
    public void setRulesSchemaQualifier(String rulesSchema) {
        // Sets both the bare qualifier and a table-prefix form ending in a dot. Example: "PRPC"
        // gives "PRPC" and "PRPC."; "PRPC." gives "PRPC." for both. A null value throws
        // NullPointerException at endsWith.
        setEntityValue("rules_schema_qual", rulesSchema);
        setEntityValue("rules_schema_tbl_qual", rulesSchema + (rulesSchema.endsWith(".") ? "" : "."));
    }
    
    /**
     * Sets the data schema entity values.
     * @param dataSchema
     */
    public void setDataSchemaQualifier(String dataSchema) {
        // Same two-entity rule as the rules qualifier, for the data schema.
        setEntityValue("data_schema_qual", dataSchema);
        setEntityValue("data_schema_tbl_qual", dataSchema + (dataSchema.endsWith(".") ? "" : "."));
    }

    /**
     * Sets the customer data schema entity values.
     * @param customerDataSchema
    */
    public void setCustomerDataSchemaQualifier(String customerDataSchema) {
        // Same two-entity rule, for the customer data schema.
        setEntityValue("customerdata_schema_qual", customerDataSchema);
        setEntityValue("customerdata_schema_tbl_qual", customerDataSchema + (customerDataSchema.endsWith(".") ? "" : "."));
    }

    /**
     * Sets the default setup values.
     */
    private void setDefaultSetupValues() {
        // Setup default logging.
        if (getEntityValue("pega_enable_nologging") == null) {
            // set default.. as not specified
            this.setEntityValue("pega_enable_nologging", "false");
            // A missing value is stored as "false" first, so later reads of the entity find a
            // value.
            enableLogging();
            mAdapter.logInfo("Setting default Entity Value for pega_enable_nologging = " + getEntityValue("pega_enable_nologging"),null); 
        } else {
            // setup logging according to specified value
            if (getEntityValue("pega_enable_nologging").contentEquals("true")) {
                enableNoLogging();
            } else {
                enableLogging();
            }
            mAdapter.logInfo("Using specified Entity Value for pega_enable_nologging = " + getEntityValue("pega_enable_nologging"),null); 

        }
    }
    /** 
     * Method to enable logging on possible log entries.
     */
    private void enableLogging(){
        // Entity created to allow DB2 to create tables without logging.
        this.setEntityValue("pega_nologging", "--"); //Comment out the section for no logging.
        // Entity used by Oracle to add in the Logging tag for lob columns.
        this.setEntityValue("pega_logging", "  "); 
    }
    
    /** 
     * Method to disable logging on possible log entries.
     */
    private void enableNoLogging(){
        // Entity created to allow DB2 to create tables without logging.
        this.setEntityValue("pega_nologging", "  ");
        // Entity used by Oracle to add in the Logging tag for lob columns.
        this.setEntityValue("pega_logging", "--"); 
    }

    public Collection<String> listColumnsForTable(String aSchemaType, String aTableName) throws SchemaManagerTransformerException, UndefinedObjectException {
    	// Accepts "BelvaRex", "PegaDATA" or a raw schema type; null means any type.
    	String schemaType = mapSchemaType(aSchemaType);
    	// Table names are compared case-insensitively. @schematype is a comma-separated list, so a
    	// table can belong to several types.
    	String findTableQuery = "/pega:database/pega:tables/pega:table[lower-case(@name) = '" + aTableName.toLowerCase() + "'"; 
    	if (schemaType != null) {
    		findTableQuery +=  " and tokenize(@schematype, ',')[.='" + schemaType + "']"; 
    	}
    	findTableQuery += "]";
    	NodeList tableNodes = xPathQuery(findTableQuery, mDoc);
    	// No matching table throws instead of returning an empty collection.
    	if (tableNodes.getLength() == 0) {
    		throw new UndefinedObjectException(String.format("Table \"%s\" is not defined", aTableName));
    	}
    	// Only the first matching table is used when several match.
    	NodeList columnNames = xPathQuery("pega:columns/*/@name", tableNodes.item(0));
    	Collection<String> result = new ArrayList<String>(columnNames.getLength()); 
    	
        for (int columnIdx = 0; columnIdx < columnNames.getLength(); columnIdx++) {
            Node columnNodeName = columnNames.item(columnIdx); 
            result.add(columnNodeName.getTextContent());
        }

        return result;
    }
    
    public Collection<String> listTablesForSchema(String aSchemaType) throws SchemaManagerTransformerException, UndefinedObjectException {
    	// Null matches every table whatever its schema type.
    	String schemaType = mapSchemaType(aSchemaType);
    	String findTableQuery = "/pega:database/pega:tables/pega:table"; 
    	
    	if (schemaType != null) {
    		findTableQuery +=  "[tokenize(@schematype, ',')[.='" + schemaType + "']]"; 
    	}
    	findTableQuery += "/@name";
    	NodeList tableNodes = xPathQuery(findTableQuery, mDoc);
    	// An empty result throws; the message shows the mapped type, which is null when no type
    	// was given.
    	if (tableNodes.getLength() == 0) {
    		throw new UndefinedObjectException(String.format("No tables for schema type \"%s\" are defined", schemaType));
    	}
    	
    	Collection<String> result = new ArrayList<String>(tableNodes.getLength());
        for (int tableIdx = 0; tableIdx < tableNodes.getLength(); tableIdx++) {
            Node tableNode = tableNodes.item(tableIdx); 
            result.add(tableNode.getTextContent());
        }

        return result;
    }

    /**
     * Main method interface to allow operations from the command line.
     * 
     * @param args
     */
    public static void main(String[] args) {
        CommandLineArguments parsedArguments;
        try {
            parsedArguments = new CommandLineArguments(args);
            if (parsedArguments.haveNoArguments()) {
                parsedArguments.printUsage();
                return;
            }
            // Any failure is printed to standard error. main returns normally, so the exit status
            // does not show the failure.
            parsedArguments.operation.perform(parsedArguments);
        } catch (Exception ex) {
            System.err.println("Encountered error");
            ex.printStackTrace();
        }
    }
    
    /**
     * Collects an error for every table that was ignored because of unrecognized columns.
     * @return
     * @throws IOException 
     * @throws SchemaManagerTransformerException 
     */
    public List<SchemaParseError> getSchemaParseErrors() throws SchemaManagerTransformerException, IOException {
    	List<SchemaParseError> result = new LinkedList<SchemaParseError>();
    	// Get all tables with unrecognized columns
    	NodeList problemTables = xPathQuery("/pega:database/pega:parse-errors/pega:table", mDoc);
    	for (int tableIdx = 0; tableIdx < problemTables.getLength(); tableIdx++) {
    		Node tableNode = problemTables.item(tableIdx);
    		
    		// Each problem table is expected to have a name attribute, and each unknown column a
    		// name and type; a missing one throws NullPointerException.
    		String tableName = tableNode.getAttributes().getNamedItem("name").getTextContent();
    		StringBuilder errorMessage = new StringBuilder("The table ");
    		errorMessage.append(tableName);
    		errorMessage.append(" was ignored because the following column(s) were not recognized: ");
    		
    		NodeList unknownColumns = xPathQuery("pega:columns/pega:unknown", tableNode);

    		
    		for (int columnIdx = 0; columnIdx < unknownColumns.getLength(); columnIdx++) {
    			Node unknownNode = unknownColumns.item(columnIdx);
    			NamedNodeMap attributes = unknownNode.getAttributes();
    			String columnName = attributes.getNamedItem("name").getTextContent(); 
    			String columnType = attributes.getNamedItem("type").getTextContent();
    			// Example message: "The table T was ignored because the following column(s) were
    			// not recognized: A: x, B: y".
    			errorMessage.append(columnName + ": " + columnType);
    			if (columnIdx < unknownColumns.getLength() - 1) {
    				errorMessage.append(", ");
    			}
    		}
 
    		result.add(new SchemaParseError(errorMessage.toString()));
    	}
    	
    	return result;
    }
    /**
     * Sets the value of the database identifier attribute on the root of the
     * schema document.
     * 
     * @param aDatabaseID The value to set to the databaseID
     */
    public void setDatabaseID(String aDatabaseID) {
        // Assumes the document's first child is the database element; a leading comment or
        // processing instruction makes the cast fail.
        Element databaseElement = (Element) mDoc.getFirstChild();
        databaseElement.setAttribute(DATABASE_ID_ATTRIBUTE, aDatabaseID);
    }
    
    /**
     * Gets the value of the database identifier set on the root of the schema
     * document.
     * 
     * @return the value of the databaseID attribute on the root entity.
     */
    public Object getDatabaseID() {
        // Same first-child rule as setDatabaseID. A missing attribute returns an empty string, not
        // null.
        Element databaseElement = (Element) mDoc.getFirstChild();
        return databaseElement.getAttribute(DATABASE_ID_ATTRIBUTE);
    }

    
    /** Used for helping with setting the default unicode setting when loading xml */ 
    private void setUnicode(String aUnicode) throws InvalidSchemaXMLException, InvalidSchemaPropertyException{
        try {
            // The constructors always pass "true" or "false", so this check only matters for other
            // callers.
            if (aUnicode == null || aUnicode.isEmpty()) {
                throw new InvalidSchemaPropertyException("unicode default cannot be null or empty");
            }
            XPath xPath = new XPathFactoryImpl().newXPath();
            xPath.setNamespaceContext(new PegaNamespaceContext());
            // Only varchar columns with no unicode attribute and not marked for deletion are
            // selected, so explicit per-column values survive.
            NodeList columnNodes = (NodeList) xPath.evaluate("//pega:columns/*[self::pega:varchar] " + "[not(@unicode)] [not(@delete) or @delete='false']", mDoc,XPathConstants.NODESET);
            for (int x=0; x < columnNodes.getLength();x++) {
                // Only columns without a unicode attribute are selected, so explicit values are not overwritten.
                ((Element)columnNodes.item(x)).setAttribute("unicode", aUnicode);
            }
        } catch (XPathExpressionException Ex){
                throw new InvalidSchemaXMLException("failed to set default unicode default value of '" + aUnicode + "' ", Ex);
        }
    }
    /**
     * Returns the number of index nodes, based on the XPath expression on the DOM
     * @param manager
     * @param aExpression
     * @return
     * @throws XPathExpressionException
     */
    public int getIndexNodeCount(final SchemaManager manager, final String aExpression) throws XPathExpressionException {
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        Document doc = manager.getDOM();
        // Evaluated from the given manager's root element, not from this manager, so relative
        // expressions start at the database element.
        NodeList dbIndexNodes = (NodeList) xPath.evaluate(aExpression, doc.getDocumentElement(), XPathConstants.NODESET);
        return dbIndexNodes.getLength();
    }
    /**
     * Maps the BelvaRex and PegaDATA labels to the schema types used in the DOM.
     * @param aSchemaType
     * @return
     */
    private String mapSchemaType(String aSchemaType) {
        // Only the two labels are translated, with case ignored; any other value is lower-cased,
        // so "DATA" and "data" match the same tables.
        if ("BelvaRex".equalsIgnoreCase(aSchemaType)) {
            return "rules";
        } else if ("PegaDATA".equalsIgnoreCase(aSchemaType)) {
            return "data";
        } else {
            return aSchemaType == null ? null : aSchemaType.toLowerCase();
        }
    }
    
    /**
     * Lists the triggers that depend on pr4_rule_vw or pr_sys_updatescache, with their tables.
     * @return
     * @throws XPathExpressionException
     * @throws DOMException
     */
    public List<String> getTriggerNameAndTable() throws XPathExpressionException, DOMException {
        List<String> triggerInfoList = new ArrayList<String>();
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        Document tempDom = getDOM();
        // dependentOn is a comma-separated list, compared in lower case against the two names.
        NodeList tempNodes = (NodeList) xPath.evaluate("//pega:trigger[tokenize(lower-case(@dependentOn), ',')[.='pr4_rule_vw'] or tokenize(lower-case(@dependentOn), ',')[.='pr_sys_updatescache']]", tempDom.getDocumentElement(), XPathConstants.NODESET);
        if (tempNodes.getLength() > 0) {
        	for (int i = 0; i < tempNodes.getLength(); i++) {
        		Node triggerNode = tempNodes.item(i);
        		String triggerName = triggerNode.getAttributes().getNamedItem("name").getNodeValue();
        		// The trigger is expected exactly three levels below its table element; a
        		// different nesting reads the wrong ancestor or throws.
        		String tableName = triggerNode.getParentNode().getParentNode().getParentNode().getAttributes().getNamedItem("name").getNodeValue();
        		triggerInfoList.add("Trigger Name: " + triggerName + "  Table Name: " + tableName);
        	}
        }
        return(triggerInfoList);
    }
    
    /** 
     * Getter to the document.
     */
    
    Document getDocument(){
    	return mDoc;
    }
    /**
     * Will get all tables and views of the schema.
     * @param aPlatform
     * @return
     * @throws IOException
     * @throws XPathExpressionException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public NodeList getTopLevelSchema(DatabasePlatform aPlatform)
            throws IOException, XPathExpressionException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        Document tempDom = getDOM();
        // Tables and views in document order, mixed in one list.
        NodeList tempNodes = (NodeList) xPath.evaluate("//pega:table | //pega:view", tempDom.getDocumentElement(),
                                                       XPathConstants.NODESET);
        
        return tempNodes;
    }
    /**
     * Will get all meta-data pertaining for a specific schema object.
     * @param aPlatform
     * @return
     * @throws IOException
     * @throws XPathExpressionException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    public NodeList getMetaDataForSchemaObject(DatabasePlatform aPlatform) throws IOException, XPathExpressionException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        final XPath xPath = new XPathFactoryImpl().newXPath();
        xPath.setNamespaceContext(new PegaNamespaceContext());
        Document tempDom = getDOM();
        // Views are included only when they have a direct text child.
        NodeList tempNodes = (NodeList) xPath.evaluate("//pega:table | //pega:columns | //pega:index | //pega:view[text()]",
        		tempDom.getDocumentElement(),XPathConstants.NODESET);
        return tempNodes;
    }
    
    /**
     * Getter to obtain a create table element based on a table name 
     * @param aTableName
     * @return
     */
    public Table getTableElement(String aTableName) {
    	return PrddlDomReaderUtils.getTableElement(aTableName, mDoc);
    }
    /**
     * Getter to obtain a list of the views dependent on a table
     * @param aTableName
     */
    public List<String> getDependantViews(String aTableName) {
    	return PrddlDomReaderUtils.getDependentViews(aTableName, mDoc);
    }
    /**
     * Getter to obtain a create view element based a table name
     * @param aTableName
     * @return 
     */
    public View getViewElement(String aTableName) throws XPathExpressionException, JAXBException {
    	return PrddlDomReaderUtils.getViewElement(aTableName,mDoc);
    }

    /**
     * Utility method to determine the database platform of a connection
     * @param aConnection The JDBC connection to the database
     * @return
     * @throws SQLException
     */
    public static DatabasePlatform getDatabasePlatform(final Connection aConnection) throws SQLException {
    	return PrddlDomReaderUtils.getDatabasePlatform(aConnection);
    }
    /**
     * Check schema for triggers for the specified schema
     * @param aSchema Schema for database
     * @param aConnection The database connection
     * @return
     * @throws SQLException
     */
    public static boolean checkSchemaForTriggers(String aSchema, Connection aConnection) throws SQLException{
    	return PrddlDomReaderUtils.checkSchemaForTriggers(aSchema, aConnection);
    }
    /**
     * Method that can be used to obtain the current users schema name.  This is useful when only a database connection is specified
     * @param aConn
     * @return
     * @throws SQLException
     */
    public  static String getDefaultSchemaName(Connection aConn) throws SQLException{
    	return PrddlDomReaderUtils.getDefaultSchemaName(aConn);
    }

    /**
     * Retrieve a list of tables a specific view depends on.
     * 
     * @param aViewName View name to identify dependent tables for.
     * @return List<String> containing dependent tables.
     */
    public List<String> getDependantTables(final String aViewName) {
    	return PrddlDomReaderUtils.getDependentTables(aViewName, this.mDoc);
    }

	/**
	 * @param baseUser Name of the base user of the database
	 */
    public void setBaseSchemaUser(String baseUser){
	    // A null user is logged as a configuration error and the previous value, "NULL" by
	    // default, stays.
	    if (baseUser != null) {
	    	this.setEntityValue("baseuser", baseUser);
	    }else {
	    	try {
	    		// The exception is thrown only to be logged with a stack trace; callers do not see
	    		// it.
	    		throw new InvalidSchemaPropertyException("Base user cannot be null object");
	    	} catch (InvalidSchemaPropertyException e) {
				mAdapter.logError("Incorrect configuration: ", e);
	    	}
	    }
	}
	/**
	 * @param adminUser Name of the admin user of the database
	 */
    public void setAdminSchemaUser(String adminUser){
	    // Same null handling as setBaseSchemaUser.
	    if (adminUser != null) {
	    	this.setEntityValue("adminuser", adminUser);
	    }else {
	    	try {
	    		throw new InvalidSchemaPropertyException("Admin user cannot be null object");
	    	} catch (InvalidSchemaPropertyException e) {
				mAdapter.logError("Incorrect configuration: ", e);
	    	}
	    }
	}

	/**
	 *  Retrieves a PrddlDom representation of the XML
	 */
	public PrddlDom retrievePrddlDomRepresentation() {
		try {
			// Checked failures are rethrown unchecked so callers need not handle them.
			return new PrddlDom(mAdapter, mDoc);
		} catch (ParserConfigurationException ex) {
			throw new XmlException(ex);
		} catch (JAXBException ex) {
			throw new XmlException(ex);
		}
	}
    /**
   	 * Adds a value to the map, appending it comma separated to an existing value.
     * @param key
     * @param value
     * @param map
     */
    private void addValuestoMap(final String key, final String value, Map<String, String> map) {
            String currentValue;
            // Repeated values for one key are joined with commas. Example: "a" then "b" gives
            // "a,b".
            if (map.containsKey(key)) {
                    // Append to current mapping.
                    currentValue = map.get(key);
                    currentValue += "," + value;
            } else {
                    // Create initial mapping.
                    currentValue = value;
            }
            map.put(key, currentValue);
    }
    /**
   	 * Closes a JDBC result set, and catches SQL exceptions if they occur.
     * @param rs
     */
    private void closeResultSet(final ResultSet rs) {
        // A null result set is ignored, and a close failure is only logged, so cleanup never
        // throws.
        if (rs != null) {
                try {
                        rs.close();
                } catch (SQLException e) {
                        if (mAdapter != null) {
                        	mAdapter.logWarning("Unable to close the resultset while retrieving dependent tables for procedure ",e);
                        }
                }
        }
    }
    /**
     *  Closes a JDBC prepared statement, and catches SQL exceptions if they occur.
     * @param pstmt
     */
    private void closePreparedStatement(final PreparedStatement pstmt) {
            // Same rule as closeResultSet, for prepared statements.
            if (pstmt != null) {
                    try {
                            pstmt.close();
                    } catch (SQLException e) {
                            if (mAdapter != null) {
    	                            mAdapter.logWarning("Unable to close the statement while retrieving dependent tables for procedure ",e);  
                            }
                    }
            }
    }
    
    private Map<String, String> getEntityValues(){
    	// Entity values live in the resolver, so anything resolved during parsing or
    	// transformation sees changes made through this class.
    	return mEntityResolver.getEntityValues();
    }
    
    private String getEntityValueList() {
        return mEntityResolver.getEntityValueList();
    }

    void setEntityValueList(String aEntityValueList){
    	mEntityResolver.setEntityValueList(aEntityValueList);
    }
    

    String getSchemaName() {
        return mEntityResolver.getSchemaName();
    }

    private void setSchemaName(String aSchemaName) {
    	mEntityResolver.setSchemaName(aSchemaName);
    }

    /** Accessors used by SchemaManagerClosure. */
    static Document access$000(SchemaManager aManager) {
        return aManager.mDoc;
    }

    /**
     * Lets SchemaManagerClosure run the shared XPath query with the "pega" namespace context.
     */
    static NodeList access$100(String aExpression, Object aStartNode) throws SchemaManagerTransformerException {
        return xPathQuery(aExpression, aStartNode);
    }

    /**
     * Gives SchemaManagerClosure the platform chosen at construction.
     */
    static DatabasePlatform access$200(SchemaManager aManager) {
        return aManager.mDBPlatform;
    }

    /**
     * Lets SchemaManagerClosure run a transformation on the given manager with the full set of
     * standard parameters.
     */
    static TransformationResult access$300(SchemaManager aManager, String aXSLT, DatabasePlatform aPlatform, String aSchema)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
        return aManager.applyTransformation(aXSLT, aPlatform, aSchema);
    }

    /**
     * The form of the statements a transformation produces: single statements to run one by one
     * (no terminator), or a script whose statements end with the platform's separator. The name
     * is handed to the stylesheets as the "mode" parameter.
     */
    public enum OutputMode {
        DDL_LIST, DDL_SCRIPT
    }

    /**
	 * DatabasePlatform defines the platforms that the ddl generator can support.
	 *
	 */
	public enum DatabasePlatform {
	    /** Microsoft Sql Server Platform*/
	    MSSQL("mssql"),
	    /** Oracle Platform */
	    ORACLE("oracledate"),
	    /** IBM Linux, Windows, Unix DB2 Platform */
	    LUW("udb"),
	    /** IBM Mainframe Db2 z/OS Platform */
	    ZOS("db2zos"),
	    /** PostGres Platform */
	    POSTGRES("postgres"),
	    /** Teradata Platform */
	    TERADATA("teradata"),
	    /** Apache Cassandra  */
	    CASSANDRA("cassandra");

	    /**
	     * The label, not the constant name, is what toString returns, and it is the text given to
	     * stylesheets and resolvers. ORACLE, for example, yields "oracledate".
	     */
	    private final String mLabel;

	    @Override
	    public String toString() {
	        return mLabel;
	    }

	    DatabasePlatform(String aLabel) {
	        mLabel = aLabel;
	    }
	}
}
