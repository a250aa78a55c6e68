/*
 * Lets subclass tasks look up settings from a prconfig XML file, where each env element's name and
 * value attributes form one entry. The file is parsed on the first getConfigProp call, and the
 * result is kept in mProps for later calls, so configFile must be set before that call.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base task that reads the name/value attributes of the "env" elements
 * of a prconfig XML file and exposes them as configuration properties.
 */
public abstract class PRConfigAntTask extends Task {
	private Properties mProps=null;
	private String configFile;
	private static final String VERSION="$Id: PRConfigAntTask.java 127306 2015-03-09 18:47:14Z RobinTester $";

	public PRConfigAntTask() {
		super();
	}

	public void setConfigFile(String config) {
		configFile = config;
	}
	
	protected String getConfigProp(String key) {
		if (mProps==null) {
			readConfig();
		} 
		// Returns null for a name that no env element defined.
		return mProps.getProperty(key);
	}

	private void readConfig() {
		if (configFile==null) {
			throw new BuildException("configFile has not been set");
		}
		mProps=new Properties();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // The parser is set not to expand entity references and not to resolve external
	        // general or parameter entities.
	        factory.setExpandEntityReferences(false);
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = factory.newDocumentBuilder();            
			Document prconfig=builder.parse(new File(configFile));
			NodeList envs=prconfig.getElementsByTagName("env");
			// getElementsByTagName finds env elements at any depth, in document order, so a later
			// element with the same name replaces an earlier one.
			for (int i=0; i<envs.getLength(); ++i) {
				Node n=envs.item(i);
				String key=n.getAttributes().getNamedItem("name").getNodeValue();
				String value=n.getAttributes().getNamedItem("value").getNodeValue();
				mProps.put(key, value);
			}
		} catch (ParserConfigurationException e) {
			// Each failure becomes a BuildException that carries its cause, which stops the build
			// at the first config lookup.
			throw new BuildException("Error caught creating document builder", e);
		} catch (SAXException e) {
			throw new BuildException("Error caught parsing xml file " + configFile, e);
		} catch (IOException e) {
			throw new BuildException("Error reading from file " + configFile, e);
		}
	}

}
