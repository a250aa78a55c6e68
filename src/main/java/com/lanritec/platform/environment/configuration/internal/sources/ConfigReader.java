/*
 * Reads the XML configuration as a SAX handler. parse sends the stream to a namespace-aware parser
 * with DOCTYPE and external entities turned off, and the callbacks route each element by its local
 * name. An env element's name and value attributes become a string setting. A res element of type
 * javax.sql.DataSource has its other attributes gathered as properties and turned into a
 * DataSource by the factory. Text inside any element is logged as an error and dropped. Results
 * build up in two maps, which getConfig and getDataSources return after parsing.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.configuration.internal.ConfigurationUtils;
import com.lanritec.platform.environment.configuration.internal.DataSourceCreationException;
import com.lanritec.platform.environment.configuration.internal.DataSourceFactory;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigReader extends DefaultHandler {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(ConfigReader.class);

    /**
     * Holds the text seen since the last start tag. SAX may deliver characters in several chunks,
     * so chunks are appended here and only read at the end tag.
     */
    private CharArrayWriter contents = new CharArrayWriter();
    private Map<String, String> settings = new HashMap<>();
    private Map<String, DataSource> dataSources = new HashMap<>();
    /**
     * When this is null, DataSource creation is off, and res entries are logged and skipped.
     */
    private final DataSourceFactory dataSourceFactory;


    public ConfigReader() {
        this(new DataSourceFactory());
    }

    public ConfigReader(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Every exception, whether from parser setup, IO or SAX, is logged rather than thrown. The
     * maps then hold whatever entries were read before the failure.
     */
    public void parse(InputStream is) {
        try {
            this.doParse(is);
        } catch( Exception e) {
            slf4jLog.error("Error processing prconfig.xml file. File may be malformed.", e);
        }
    }

    public Map<String, String> getConfig() {
        return this.settings;
    }

    public Map<String, DataSource> getDataSources() {
        return this.dataSources;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        this.contents.write(ch, start, length);
    }

    @Override
    public void startElement(String nameSpaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Resetting at each start tag means an end tag sees only text after the latest start tag.
        // In <belvarex> <env .../> </belvarex>, the env end sees nothing, and the root end sees
        // only the trailing whitespace.
        this.contents.reset();
        this.assesTagStart(localName, attributes);
    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {
        this.assesTagEnd(localName, contents.toString());
    }

    /**
     * Only the local name is compared. Any other tag, including the belvarex root, adds nothing.
     */
    private void assesTagStart(String tagName, Attributes attributes) {
        if ("env".equals(tagName)) {
            this.readEnvironmentConfiguration(attributes, this.settings);
        } else if ("res".equals(tagName)) {
            this.readResourceConfiguration(attributes, this.dataSources);
        } else if ("belvarex".equals(tagName)) {
            // we do nothing on new root element
        }
    }

    public void assesTagEnd(String tagName, String content) {
        // Whitespace-only text passes. In <env name='a' value='b'>x</env> the error is logged, but
        // the setting was already stored at the start tag and stays.
        if (content != null && content.trim().length() > 0) {
            slf4jLog.error("Unexpected content for tag \"" + tagName + "\" (" + content + ") ignored");
        }
    }

    private void readEnvironmentConfiguration(Attributes source, Map<String, String> destination) {
        String name = source.getValue("name");
        String value = source.getValue("value");
        // Only the name is normalized; the value is stored as written. A name that normalizes to
        // null, or a missing value attribute, drops the entry. A later env with the same
        // normalized name replaces the earlier one.
        name = ConfigurationUtils.normalizeName(name);
        if (name == null || value == null) {
            slf4jLog.error("Invalid 'env' name or value ignored: Name = \"" + name + "\" Value = \"" + value + "\"");
        } else {
            destination.put(name, value);
        }
    }

    private void readResourceConfiguration(Attributes source, Map<String, DataSource> destination) {
        String name = source.getValue("name");
        String type = source.getValue("type");

        name = ConfigurationUtils.normalizeName(name);

        if (name == null || type == null) {
            slf4jLog.error("Invalid 'res' name or type ignored: Name = \"" + name + "\" Type = \"" + type + "\"");
        } else {
            // Parameters are gathered before the type check, so they are also built for entries
            // that are then ignored.
            Properties params = this.readResourceParameters(source);

            if ("javax.sql.DataSource".equals(type)) {
                if (shouldReadDataSourceConfiguration()) {
                    // If the factory fails, createDataSourceDefinition returns null, and that null
                    // is still put under the name.
                    destination.put(name, this.createDataSourceDefinition(name, params));
                } else {
                    slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, StringUtils.concat(0, "Ignoring 'res DataSource' \"", name, "\" because container supplies a JNDI context"));
                }
            } else {
                slf4jLog.error("Ignoring 'res' \"" + name + "\", only 'javax.sql.DataSource' permitted for res 'type'");
            }
        }
    }

    private boolean shouldReadDataSourceConfiguration() {
        return this.dataSourceFactory != null;
    }

    private Properties readResourceParameters(Attributes source) {
        Properties params = new Properties();

        // Every attribute except name and type becomes a property keyed by its local name. For
        // example, name='db' type='javax.sql.DataSource' url='u' user='x' gives url=u and user=x.
        int numAttr = source.getLength();

        for (int i = 0; i < numAttr; ++i) {
            String pname = source.getLocalName(i);
            if (!"name".equals(pname) && !"type".equals(pname)) {
                String pvalue = source.getValue(i);
                params.put(pname, pvalue);
            }
        }
        return params;
    }

    private DataSource createDataSourceDefinition(String name, Properties params) {
        DataSource ds = null;
        try {
            ds = this.dataSourceFactory.createDataSource(name, params);
        } catch (DataSourceCreationException e) {
            slf4jLog.error("Error creating 'res' \"" + name + "\"", e);
        }
        return ds;
    }

    private void doParse(InputStream aStream) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory saxParserFactory  = SAXParserFactory.newInstance();

        /**
         * Features secured from XXE
         */

        /** Disallow DOCTYPE declarations */
        saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        saxParserFactory.setValidating(false);

        // Namespace awareness makes SAX fill in localName in the callbacks. Without it, the local
        // name may be empty and no tag would match.
        saxParserFactory.setNamespaceAware(true);

        // Turning off external general and parameter entities stops their content being pulled
        // into the document.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);



        SAXParser parser = saxParserFactory.newSAXParser();
        // An InputStreamReader with no charset decodes with the platform default, so the XML
        // declaration's encoding is not used for decoding.
        InputSource source = new InputSource(new InputStreamReader(aStream)) ;
        parser.parse(source, this);
    }

}
