/*
 * An Ant task that writes an XML file whose root element holds a flat list of env elements, each a
 * name and value attribute pair. Ant passes the attributes in through the setters. execute checks
 * that the required ones are set, generatePRConfig builds the DOM, and an identity transform
 * writes it to outFile. Database settings come from the task attributes for three fixed entries
 * and from project properties for each name in externalDBNames. The inner DatabaseNameConfig turns
 * each entry into env elements through the same makeEnvElement helper.
 */
package com.lanritec.belvarex.util.anttasks;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PRConfigGeneratorTask extends Task {
    private static final String VERSION = "$Id:$";

    /**
     * String forms "false" and "true", written as env values and compared against
     * useClusterEncryption.
     */
    private static final String FALSE = Boolean.FALSE.toString();
    private static final String TRUE = Boolean.TRUE.toString();

    /**
     * Prefix of every per-database env name: an entry named X yields names such as
     * database/databases/X/url.
     */
    private static final String DB_CONFIG_PREFIX = "database/databases/";

    /**
     * Comma-separated names of extra databases, each resolved from project properties by
     * collectExternalDBProps.
     */
    private String externalDBNames;
    private File outFile;
    private String enableAgents;
    private String skipUpgradeCheck;
    private String colPopMode;
    private String systemName;
    private String engineTempDir;
    private String rulesSchema;
    private String dataSchema;
    private String storageVersion;
    private String jdbcClass;
    private String jdbcURL;
    private String jdbcUserName;
    private String jdbcPassword;
    private String installTempDir;
    private String dbType;
    private String customerDataSchema;
    private String importMemThreshold;
    private String clusterSetting;
    /**
     * Unlike the other attributes this one is optional and is not checked by validateProperties.
     * Any value other than a case-insensitive "true", null included, writes false.
     */
    private String useClusterEncryption;

    @Override
    public void execute() throws BuildException {
        // Runs before any DOM work, so a missing attribute stops the task before anything is built
        // or written.
        validateProperties();

        try {
            Document prconfig = generatePRConfig();

            DOMSource source = new DOMSource(prconfig);
            StreamResult result = new StreamResult(outFile);
            
            TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();

            // External entity injection prevention
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            // newTransformer with no stylesheet is an identity transform, so the DOM is serialized
            // as built.
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);

        } catch (ParserConfigurationException | TransformerException e) {
            // Parser and transformer failures are wrapped so that Ant reports them as build
            // failures. The NullPointerException thrown by validateProperties is not wrapped here.
            throw new BuildException("Error caught generating prconfig", e);
        }
    }

    /**
     * Checks only for null, so an empty string passes. Each failure throws NullPointerException
     * naming the attribute, not BuildException.
     */
    private void validateProperties() {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(enableAgents, "enableAgents is required");
        Objects.requireNonNull(skipUpgradeCheck, "skipUpgradeCheck is required");
        Objects.requireNonNull(colPopMode, "colPopMode is required");
        Objects.requireNonNull(systemName, "systemName is required");
        Objects.requireNonNull(engineTempDir, "engineTempDir is required");
        Objects.requireNonNull(rulesSchema, "rulesSchema is required");
        Objects.requireNonNull(dataSchema, "dataSchema is required");
        Objects.requireNonNull(storageVersion, "storageVersion is required");
        Objects.requireNonNull(jdbcClass, "jdbcClass is required");
        Objects.requireNonNull(jdbcURL, "jdbcURL is required");
        Objects.requireNonNull(jdbcUserName, "jdbcUserName is required");
        Objects.requireNonNull(jdbcPassword, "jdbcPassword is required");
        Objects.requireNonNull(installTempDir, "installTempDir is required");
        Objects.requireNonNull(dbType, "dbType is required");
        Objects.requireNonNull(customerDataSchema, "customerDataSchema is required");
        Objects.requireNonNull(importMemThreshold, "importMemThreshold is required");
        Objects.requireNonNull(clusterSetting, "clusterSetting is required");
        Objects.requireNonNull(externalDBNames, "externalDBNames is required");

    }

    /**
     * Env elements are added in a fixed order: general settings, the cluster encryption flag, then
     * the per-database blocks in list order.
     */
    private Document generatePRConfig() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setExpandEntityReferences(false);
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        Document prconfig = builder.newDocument();
        Element root = prconfig.createElement("belvarex");

        root.appendChild(makeEnvElement("initialization/minimalStartup", TRUE, prconfig));
        root.appendChild(makeEnvElement("agent/enable", enableAgents, prconfig));
        root.appendChild(makeEnvElement("asyncExecutor/enable", FALSE, prconfig));
        root.appendChild(makeEnvElement("passivation/SkipUpgradeCheckingDuringSave", skipUpgradeCheck, prconfig));
        root.appendChild(makeEnvElement("ColpopJobs/Mode", colPopMode, prconfig));
        root.appendChild(makeEnvElement("Identification/SystemName", systemName, prconfig));
        root.appendChild(makeEnvElement("Initialization/usenativelibrary", FALSE, prconfig));
        root.appendChild(makeEnvElement("initialization/explicittempdir", engineTempDir, prconfig));
        // The base table name is a fixed literal, while its schema comes from rulesSchema.
        root.appendChild(makeEnvElement("database/baseTable/name", "pr4_base", prconfig));
        root.appendChild(makeEnvElement("database/baseTable/schema", rulesSchema, prconfig));
        root.appendChild(makeEnvElement("database/othertable/schema", dataSchema, prconfig));
        root.appendChild(makeEnvElement("database/storageVersion", storageVersion, prconfig));
        root.appendChild(makeEnvElement("database/drivers", jdbcClass, prconfig));
        root.appendChild(
                makeEnvElement("deployment/import/uncommittedmemorythresholdmb", importMemThreshold, prconfig));
        // clusterSetting feeds both the cluster protocol and the messaging provider entries, so
        // the two always carry the same value.
        root.appendChild(makeEnvElement("identification/cluster/protocol", clusterSetting, prconfig));
        root.appendChild(makeEnvElement("messaging/provider", clusterSetting, prconfig));
        // isNullOrEmpty keeps equalsIgnoreCase from running on null. For example, "TRUE" or "True"
        // gives true, while "yes" or an unset attribute gives false. Exactly one encryption
        // element is written either way.
        if (!Strings.isNullOrEmpty(useClusterEncryption) && useClusterEncryption.equalsIgnoreCase(TRUE)) {
            root.appendChild(makeEnvElement("cluster/encryption/enabled", TRUE, prconfig));
        } else {
            root.appendChild(makeEnvElement("cluster/encryption/enabled", FALSE, prconfig));
        }

        List<DatabaseNameConfig> dbs = new ArrayList<>();
        // For example, installTempDir "/tmp/inst" and dbType "oracle" give
        // "/tmp/inst/oracle.conf".
        String propFilePath = installTempDir + "/" + dbType + ".conf";

        // The first two entries share the JDBC URL, user, password and properties file and differ
        // only in schema. The third entry writes just a default schema.
        dbs.add(new DatabaseNameConfig("BelvaRex", jdbcURL, jdbcUserName, jdbcPassword, rulesSchema, propFilePath));
        dbs.add(new DatabaseNameConfig("PegaDATA", jdbcURL, jdbcUserName, jdbcPassword, dataSchema, propFilePath));
        dbs.add(new DatabaseNameConfig("CustomerData", customerDataSchema));
        // External entries come after the fixed ones, so their env elements follow in the order
        // their names were listed.
        dbs.addAll(collectExternalDBProps());
        
        for (DatabaseNameConfig db : dbs) {
            db.appendDBConfig(root, prconfig);
        }

        // Root is attached only after all of its children are added; until this point the document
        // has no element.
        prconfig.appendChild(root);

        return prconfig;
    }

    /**
     * Shared by the task and by DatabaseNameConfig. The element is created but not attached, so
     * every caller must append it.
     */
    private Node makeEnvElement(String name, String value, Document doc) {
        Element env = doc.createElement("env");
        env.setAttribute("name", name);
        env.setAttribute("value", value);
        return env;
    }

    /**
     * Splits on commas, trims each name and drops empty ones. For example, " a, ,b" gives entries
     * a and b, and an empty string gives an empty list.
     */
    private List<DatabaseNameConfig> collectExternalDBProps() {
        return Arrays.stream(externalDBNames.split(","))
                     .map(String::trim)
                     .filter(name -> !Strings.isNullOrEmpty(name))
                     .map(name -> new DatabaseNameConfig(name, getProject()))
                     .collect(Collectors.toList());
    }

    public void setExternalDBNames(String externalDBNames) {
        this.externalDBNames = externalDBNames;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setEnableAgents(String enableAgents) {
        this.enableAgents = enableAgents;
    }

    public void setSkipUpgradeCheck(String skipUpgradeCheck) {
        this.skipUpgradeCheck = skipUpgradeCheck;
    }

    public void setColPopMode(String colPopMode) {
        this.colPopMode = colPopMode;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setEngineTempDir(String engineTempDir) {
        this.engineTempDir = engineTempDir;
    }

    public void setRulesSchema(String rulesSchema) {
        this.rulesSchema = rulesSchema;
    }

    public void setDataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
    }

    public void setStorageVersion(String storageVersion) {
        this.storageVersion = storageVersion;
    }

    public void setJdbcClass(String jdbcClass) {
        this.jdbcClass = jdbcClass;
    }

    public void setJdbcURL(String jdbcURL) {
        this.jdbcURL = jdbcURL;
    }

    public void setJdbcUserName(String jdbcUserName) {
        this.jdbcUserName = jdbcUserName;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }

    public void setInstallTempDir(String installTempDir) {
        this.installTempDir = installTempDir;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public void setCustomerDataSchema(String customerDataSchema) {
        this.customerDataSchema = customerDataSchema;
    }

    public void setImportMemThreshold(String importMemThreshold) {
        this.importMemThreshold = importMemThreshold;
    }

    public void setClusterSetting(String clusterSetting) {
        this.clusterSetting = clusterSetting;
    }

    public void setUseClusterEncryption(String useClusterEncryption) {
        this.useClusterEncryption = useClusterEncryption;
    }

    /**
     * A non-static inner class, so appendDBConfig can call the enclosing task's makeEnvElement.
     * Schema-only entries emit just defaultSchema and forceComponentConnectionBroker.
     */
    class DatabaseNameConfig {
        private final String name;
        private final String url;
        private final String userName;
        private final String password;
        private final Optional<String> schema;
        private final Optional<String> propFile;
        private final boolean schemaOnly;

        /**
         * Schema-only entry. The empty url, user and password are never written because schemaOnly
         * is true. Optional.of throws NullPointerException on a null schema.
         */
        public DatabaseNameConfig(String name, String schema) {
            this(name, "", "", "", Optional.of(schema), Optional.empty(), true);
        }

        /**
         * Reads NAME.url, NAME.userName and NAME.password, which must exist, and NAME.schema and
         * NAME.propertiesFile, which may be absent. For example, name reports reads reports.url. A
         * missing required key or a non-String value throws BuildException.
         */
        public DatabaseNameConfig(String name, Project proj) {
            this(name, getPropertyValue(name, "url", proj.getProperties()),
                       getPropertyValue(name, "userName", proj.getProperties()),
                       getPropertyValue(name, "password", proj.getProperties()),
                       getPropertyValueOptional(name, "schema", proj.getProperties()),
                       getPropertyValueOptional(name, "propertiesFile", proj.getProperties()),
                       false);
        }

        /**
         * Full entry. Optional.of requires both schema and propFile to be non-null.
         */
        public DatabaseNameConfig(String name, String url, String userName, String password, String schema,
                String propFile) {
            this(name, url, userName, password, Optional.of(schema), Optional.of(propFile), false);
        }

        private DatabaseNameConfig(String name, String url, String userName, String password, Optional<String> schema,
                Optional<String> propFile, boolean schemaOnly) {
            this.name = name;
            this.url = url;
            this.userName = userName;
            this.password = password;
            this.schema = schema;
            this.schemaOnly = schemaOnly;
            this.propFile = propFile;
        }

        /**
         * A full entry writes url, userName and password, then propertiesFile and defaultSchema
         * when present, then forceComponentConnectionBroker. That is between four and six
         * elements, against two for a schema-only entry.
         */
        public void appendDBConfig(Element root, Document doc) {
            if (!schemaOnly) {
                root.appendChild(makeEnvElement(DB_CONFIG_PREFIX + this.name + "/url", this.url, doc));
                root.appendChild(makeEnvElement(DB_CONFIG_PREFIX + this.name + "/userName", this.userName, doc));
                root.appendChild(makeEnvElement(DB_CONFIG_PREFIX + this.name + "/password", this.password, doc));
                propFile.ifPresent(propFileValue -> root
                        .appendChild(makeEnvElement(DB_CONFIG_PREFIX + this.name + "/propertiesFile", propFileValue, doc)));
            }
            
            schema.ifPresent(schemaVal -> root
                    .appendChild(makeEnvElement(DB_CONFIG_PREFIX + this.name + "/defaultSchema", schemaVal, doc)));
            root.appendChild(
                    makeEnvElement(DB_CONFIG_PREFIX + this.name + "/forceComponentConnectionBroker", FALSE, doc));
        }
    }

    /**
     * Looks up "dbName.propName" among the project properties; a missing key gives an empty
     * Optional. The cast runs inside map, so a non-String value throws BuildException here instead
     * of a ClassCastException later.
     */
    private static Optional<String> getPropertyValueOptional(String dbName, String propName, Hashtable<String, Object> properties) {
        String fullPropName = dbName + "." + propName;
        Optional<Object> value = Optional.ofNullable(properties.get(fullPropName));
        
        return value.map(v -> {
            try {
                return (String) v;
            } catch (ClassCastException e) {
                throw new BuildException("Expected " + fullPropName + " to be a String, but was actually " + v.getClass().getName());
            }
        });
        
    }
    
    /**
     * fullPropName is rebuilt here only for the error message; a present value is returned
     * unchanged.
     */
    private static String getPropertyValue(String dbName, String propName, Hashtable<String, Object> properties) {
        String fullPropName = dbName + "." + propName;
        
        return getPropertyValueOptional(dbName, propName, properties)
                .orElseThrow(() -> new BuildException("Missing " + propName + " for DB " + dbName + ". Please specify it in prpcUtils.properties as " + fullPropName));
    }
}
