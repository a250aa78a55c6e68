package com.lanritec.belvarex.util.deploy;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class parses the belvarex DB schema definition xml and returns
 * information about the schema.
 *
 * Information can be retrieved by instantiating the class and then calling one
 * of the get*() methods on it.
 */
public class MasterSchemaParser {

    private static final String VERSION = "$Id: MasterSchemaParser.java 117260 2014-12-17 20:12:42Z jdoe $";
    private static final String mUsageMessage = "-f filepath";
    private static final String DEFAULT_XML_RESOURCE = "/schema/belvarex-master.xml";
    private static final Logger oLog = Logger.getLogger(MasterSchemaParser.class.getSimpleName());
    private final String mXMLResource;

    /**
     * This constructor takes the name of the XML resource to parse. Parsing
     * happens on each call to one of the get*() methods.
     *
     * @param aXMLResource Path to the resource that holds the XML
     */
    public MasterSchemaParser(final String aXMLResource) {
        if (aXMLResource == null) {
            throw new IllegalArgumentException("File parameter in MasterSchemaParser constructor cannot be null.");
        }
        mXMLResource = aXMLResource;
    }

    /**
     * This constructor uses the default xml resource file.
     */
    public MasterSchemaParser() {
        mXMLResource = DEFAULT_XML_RESOURCE;
    }

    /**
     * Generic API access to extract desired parts of the XML
     *
     * @throws IllegalArgumentException
     */
    public Set<String> parse(final MasterSchemaObject... aMSO) throws IllegalArgumentException {
        //Note: No cache is used for the XML Document. Therefore, each call to this method parses the XML resource.
        final Set<String> elements = Sets.newHashSet();
        final Document aDocument = getMasterSchemaAsDocument();
        // Each object fills itself from the same Document and the results are merged into one set,
        // so a name found by two objects, such as a table and a view with the same name, appears
        // once.
        for (final MasterSchemaObject mso : aMSO) {
            mso.populateElements(aDocument);
            elements.addAll(mso.getElements());
        }
        return elements;
    }

    private Document getMasterSchemaAsDocument() {
        final DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The stream is closed by try-with-resources whether parsing succeeds or throws.
        try (final InputStream mXMLStream = getMasterSchemaAsStream()) {
            final DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
            // External entities are resolved by this resolver rather than by the parser's default
            // lookup, so DTD and entity references in the XML are answered from classpath
            // resources.
            aDocumentBuilder.setEntityResolver(new MasterSchemaParser.SchemaManagerEntityResolver());
            return aDocumentBuilder.parse(mXMLStream);
        } catch (ParserConfigurationException pCex) {
            throw new DeployRuntimeException("Parser configuration error", pCex);
        } catch (SAXException sAex) {
            throw new DeployRuntimeException("Error parsing XML stream ", sAex);
        } catch (IOException iOex) {
            throw new DeployRuntimeException("Error reading from stream", iOex);
        }
    }

    /**
     * The resource name is looked up relative to this class, so a name without a leading slash
     * resolves inside this class's package.
     */
    private InputStream getMasterSchemaAsStream() {
        try {
            return getClass().getResource(mXMLResource).openStream();
        } catch (IOException e) {
            throw new DeployRuntimeException("Error opening XML stream", e);
        } catch (java.lang.NullPointerException npe) {
            throw new DeployRuntimeException("Error opening XML stream, resource " + mXMLResource + " could not be found!", npe);
        }

    }

    /**
     * Get a List of the Rules Tables and all of their Rules Views.
     * This list is conceptually:
     * addAll(getRulesTableList);
     * addAll(getRulesViewList);
     *
     * @return Set of String names of tables and views
     */
    public Set<String> getRuleTablesWithViews() {
        final MasterSchemaView msv = new MasterSchemaView(SchemaType.RULES);
        final MasterSchemaTable mst = new MasterSchemaTable(SchemaType.RULES);
        return parse(msv, mst);
    }

    /**
     * Get a List of the Rules Tables without any of their Rules Views.
     * This list is conceptually:
     * addAll(getRulesTableList);
     * and ONLY the tables. It does not have the views.
     *
     * @param skipTruncates if true, tables marked as truncate are left out
     * @return Set of String names of Tables
     */
    public Set<String> getRuleTablesNoViews(boolean skipTruncates) {
        final MasterSchemaTable mst = new MasterSchemaTable(skipTruncates, SchemaType.RULES);
        return parse(mst);
    }

    /**
     * Get a List of the Data Tables and all of their Data Views.
     * This list is conceptually:
     * addAll(getDataTableList());
     * addAll(getDataViewList());
     *
     * @return Set of String names of Tables and Views
     */
    public Set<String> getDataTablesWithViews() {
        final MasterSchemaTable mst = new MasterSchemaTable(SchemaType.DATA);
        final MasterSchemaView msv = new MasterSchemaView(SchemaType.DATA);
        return parse(mst, msv);
    }

    /**
     * Get a List of the Data Tables without any of their Data Views.
     * This list is conceptually:
     * addAll(getDataTableList());
     * and ONLY the tables. It does not have the views.
     *
     * @return Set of String names of Tables
     */
    public Set<String> getDataTablesNoViews() {
        final MasterSchemaTable mst = new MasterSchemaTable(SchemaType.DATA);
        return parse(mst);
    }

    /**
     * Get a List of all the DB Tables and Views in the Master Schema xml
     * document.
     * <p>
     * This is going to include the Cust-Data
     *
     * @return Set of String names of Tables and Views
     */
    public Set<String> getAllTablesWithViews() {
        final MasterSchemaTable mst = new MasterSchemaTable(SchemaType.RULES, SchemaType.DATA, SchemaType.CUSTOMERDATA, SchemaType.PEGAIH);
        final MasterSchemaView msv = new MasterSchemaView(SchemaType.RULES, SchemaType.DATA, SchemaType.CUSTOMERDATA, SchemaType.PEGAIH);
        return parse(mst, msv);
    }

    /**
     * Get a List of all the Rules and Data DB Tables in the Master Schema xml
     * document.
     *
     * @return Set of String names of Tables
     */
    public Set<String> getAllTablesNoViews() {
        final MasterSchemaTable mst = new MasterSchemaTable(SchemaType.RULES, SchemaType.DATA);
        return parse(mst);
    }

    /**
     * Get a List of all the Rules Views.
     *
     * @return Set of String names of Views
     */
    public Set<String> getRuleViews() {
        final MasterSchemaView msv = new MasterSchemaView(SchemaType.RULES);
        return parse(msv);
    }

    /**
     * Get a List of all the Data Views.
     *
     * @return Set of String names of Views
     */
    public Set<String> getDataViews() {
        final MasterSchemaView msv = new MasterSchemaView(SchemaType.DATA);
        return parse(msv);
    }

    /**
     * Returns all non-qualified Tables and Views.
     *
     * @return Set of String names of Tables and Views
     */
    public Set<String> getAllNonQualified() {
        final MasterSchemaTable mst = new MasterSchemaTable();
        final MasterSchemaView msv = new MasterSchemaView();
        return parse(mst, msv);
    }

    /**
     * Returns all Columns.
     *
     * @return Set of String names of Columns
     */
    public Set<String> getAllColumns() {
        final MasterSchemaColumn msc = new MasterSchemaColumn();
        return parse(msc);
    }

    /**
     * Flags are matched by substring search in the spec, so "-f" matches "f+" but also any other
     * flag whose letters occur anywhere in the spec, for example "-rt".
     */
    private static Map<String, String> processCmdArgs(String aCmdSpec, String[] aArgs) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < aArgs.length; i++) {
            String arg = aArgs[i];
            if (isFlag(arg)) {
                String flag = arg.substring(1);
                int pos = aCmdSpec.indexOf(flag);
                // An unknown flag ends the whole JVM with exit code 1, not just this method.
                if (pos == -1) {
                    oLog.log(Level.SEVERE, "Unrecognized parameter '" + arg + "'");
                    oLog.info(mUsageMessage);
                    System.exit(1);
                }
                // A flag followed by '+' in the spec takes the next argument as its value, so "-f
                // path" stores "path" under the key "-f", with the dash kept.
                if (hasArg(aCmdSpec, flag)) {
                    // When a value-taking flag is the last argument, aArgs[i] here runs past the
                    // end of the array and throws ArrayIndexOutOfBoundsException.
                    i++;
                    m.put(arg, aArgs[i]);
                } else {
                    // A flag without a value maps to "", which main tests with != null, so mere
                    // presence switches the option on.
                    m.put(arg, "");
                }
            }
        }
        return m;
    }

    /**
     * A lone "-" is not a flag because the length must exceed one.
     */
    private static boolean isFlag(String aArg) {
        if (aArg != null && aArg.length() > 1 && aArg.indexOf("-") == 0) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param aSpec the command spec
     * @param aFlag
     * @return boolean true if there is a + sign after flag
     */
    private static boolean hasArg(String aSpec, String aFlag) {
        int pos = aSpec.indexOf(aFlag);
        // This check compares against pos + 1 instead of pos + aFlag.length(), so it only stops an
        // out-of-range read for one-letter flags at the end of the spec, such as "o" in "f+rto+".
        if (aSpec.length() == pos + 1) {
            return false;
        }
        if (aSpec.charAt(pos + aFlag.length()) == '+') {
            return true;
        }
        return false;
    }

    /*
     * The following main(String[]) and test(String) methods are merely to
     * test this class.
     */
    public static void main(String[] args) {
        // The spec "f+rto+" declares -f and -o as taking values and -r and -t as plain switches.
        Map<String, String> mArgs = processCmdArgs("f+rto+", args);
        String xmlFilePath = mArgs.get("-f");
        boolean getRulesTableList = mArgs.get("-r") != null;
        boolean test = mArgs.get("-t") != null;

        // -r takes precedence when both -r and -t are given.
        if (getRulesTableList) {
            String outputFile = mArgs.get("-o");
            printRulesTableList(xmlFilePath, outputFile);
        } else if (test) {
            test(xmlFilePath);
        } else {
            oLog.warning("No valid parameter passed: either -t or -r are required");
            oLog.info(mUsageMessage);
        }
    }

    /**
     *
     * @param xmlFilePath A path to a belvarex-master.xml resource. If null,
     * the default resource is used.
     * @param outputFile to print the list into instead of default System.out
     */
    public static void printRulesTableList(String xmlFilePath, String outputFile) {
        MasterSchemaParser msp;
        if (xmlFilePath != null) {
            msp = new MasterSchemaParser(xmlFilePath);
        } else {
            msp = new MasterSchemaParser();

        }
        // Truncate-marked tables are left out of the printed list.
        Set<String> rulesTables = msp.getRuleTablesNoViews(true);
        PrintStream ps = null;
        // The stream is never closed; for a file target, output depends on PrintStream flushing
        // before the JVM exits.
        try {
            ps = getPrintStream(outputFile);
            // A HashSet gives no ordering, so the printed table order is unspecified.
            for (String table : rulesTables) {
                ps.println(table);
            }
        } catch (IOException e) {
            oLog.log(Level.SEVERE, "Unable to write to output file", e);
            System.exit(1);
        }
    }

    private static final PrintStream getPrintStream(String filename) throws IOException {
        // A null or empty file name sends the output to System.out.
        if (filename == null || "".equals(filename)) {
            return System.out;
        }
        return new PrintStream(new File(filename));
    }

    /**
     * This method is merely to test this class.
     *
     * @param xmlFilePath Set to the resource to parse. If null, the default
     * is used.
     */
    private static void test(String xmlFilePath) {
        MasterSchemaParser msp;
        if (xmlFilePath != null) {
            msp = new MasterSchemaParser(xmlFilePath);
        } else {
            msp = new MasterSchemaParser();

        }
        Set<String> aSet = msp.getRuleTablesWithViews();
        oLog.info("RULES TABLES");
        int count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getDataTablesWithViews();
        oLog.info("DATA TABLES");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getRuleViews();
        oLog.info("RULE VIEWS");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getDataViews();
        oLog.info("DATA VIEWS");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getAllTablesWithViews();
        oLog.info("ALL TABLES WITH VIEWS");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getAllTablesNoViews();
        oLog.info("ALL TABLES WITH NO VIEWS");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getAllNonQualified();
        oLog.info("ALL NON QUALIFIED");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

        aSet = msp.getAllColumns();
        oLog.info("ALL COLUMNS");
        count = 0;
        for (String s : aSet) {
            oLog.info(count + " " + s);
            count++;
        }

    }

    /**
     * Local implementation of the org.xml.sax.EntityResolver interface for the
     * XML parser. Resolves entities from the schema resources on the classpath.
     */
    private class SchemaManagerEntityResolver implements EntityResolver {

        SchemaManagerEntityResolver() {
            super();
        }

        @Override
        public InputSource resolveEntity(String aPublicID, String aSystemID) {
            InputStream stream;
            // Any system ID ending in "dynamic.ent", in any letter case, is answered from the
            // dynamic properties resource regardless of its path.
            if (aSystemID.toLowerCase().endsWith("dynamic.ent")) {
                return getDynamicProperties();
            }

            stream = null;
            // Only the last path segment of the system ID is kept, so every referenced file is
            // looked for directly under the schema folder, first absolute on the classpath.
            stream = this.getClass().getResourceAsStream("/schema/" + aSystemID.substring(aSystemID.lastIndexOf('/') + 1));
            if (stream == null) {
                // The fallback path has no leading slash, so it is resolved relative to this
                // class's package.
                stream = this.getClass().getResourceAsStream("schema/" + aSystemID.substring(aSystemID.lastIndexOf('/') + 1));
            }
            // If neither lookup finds the file, the InputSource wraps a null stream.
            return new InputSource(stream);
        }

        private InputSource getDynamicProperties() {
            InputStream stream;
            stream = null;
            stream = this.getClass().getResourceAsStream("/schema/dynamic.ent");
            if (stream == null) {
                stream = this.getClass().getResourceAsStream("schema/dynamic.ent");
            }
            StringWriter entityWriter = new StringWriter();
            if (stream == null) {
                // When dynamic.ent is missing, an empty string is passed, and the
                // InputSource(String) constructor treats it as a system ID, not as entity content.
                return new InputSource(entityWriter.toString());
            } else {
                // The empty prefix adds no bytes, so the parser reads only dynamic.ent's content.
                return new InputSource(new SequenceInputStream(new ByteArrayInputStream(entityWriter.toString().getBytes()), stream));
            }
        }
    } // END CLASS SchemaManagerEntityResolver
}
