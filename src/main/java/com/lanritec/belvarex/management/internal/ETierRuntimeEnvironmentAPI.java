/*
 * Produces the XML answers for the runtime environment operations: each public static method opens
 * a root element with initialize, appends child elements, closes the root with finish and returns
 * the buffer's text. RuntimeEnvironmentInfo combines the inherited runtime data with the engine's
 * JCE capability text. LookupJavaClass reports where a class was loaded from.
 * JAXPImplementationClassesInfo names the parser and factory classes that the JAXP lookup
 * currently selects.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.CommonRuntimeEnvironment;
import com.lanritec.belvarex.pub.util.JavaUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
* e-tier implementation of the runtime environment for JMX
*
*/

public class ETierRuntimeEnvironmentAPI
        extends CommonRuntimeEnvironment {
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005 Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierRuntimeEnvironmentAPI.java,v 1.1 2006/05/22 23:29:10 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.management.internal.ETierRuntimeEnvironmentAPI.class);
    private static final String RUNTIME_INFO = "RuntimeEnvironmentInfo";
    private static final String JAVA_CLASS_LOOKUP = "JavaClassLookup";
    private static final String CLASS_NAME = "ClassName";
    private static final String LOCATION = "Location";
    private static final String JAXP_IMPLEMENTATION_CLASSES_INFO = "JAXPImplementationClassesInfo";
    private static final String DOM_PARSER_CLASS = "DOMParserClass";
    private static final String DOM_PARSER_FACTORY_CLASS = "DOMParserFactoryClass";
    private static final String SAX_PARSER_CLASS = "SAXParserClass";
    private static final String SAX_PARSER_FACTORY_CLASS = "SAXParserFactoryClass";
    private static final String JCE_CAPABILITIES  = "JCECapabilities";



    public static String RuntimeEnvironmentInfo() {
        StringBuffer sb = StringBufferFactory.acquire(3000);
        // initialize must come before the content and finish after it, so that the runtime and JCE
        // elements sit inside the RuntimeEnvironmentInfo root.
        initialize(sb, RUNTIME_INFO);
        getRuntimeEnvironment(sb);
        getJCECapabilities(sb);
        finish(sb, RUNTIME_INFO);
        return StringBufferFactory.exchangeForString(sb);
    }

	public static String LookupJavaClass(String aClass) {
        StringBuffer sb = StringBufferFactory.acquire(3000);		
        initialize(sb, JAVA_CLASS_LOOKUP);
        // Path-style names are turned into dotted names, e.g. "java/lang/String" or
        // "java\lang\String" becomes "java.lang.String"; a null name fails here with a
        // NullPointerException.
        final String classname = aClass.replace('\\', '.').replace('/', '.');
        String location = null;
        // Under a security manager the lookup runs inside doPrivileged, so this code's own
        // permissions are checked rather than those of the whole calling stack; without one it is
        // called directly.
        if (System.getSecurityManager() == null) {
        	location = _getClassLocation_privact(classname);
        }
        else {
	       	location = (String) AccessController.doPrivileged(new PrivilegedAction() {
	       		public Object run() { return _getClassLocation_privact(classname) ; }
	       	});
        }       
        // A null or empty location becomes the fixed text "class not found"; the ClassName element
        // still shows the name as given, before the dot conversion.
        if (location == null || location.length() == 0) {
            location = "class not found";
        }
        appendSimpleElement(sb, CLASS_NAME, aClass);
        appendSimpleElement(sb, LOCATION, location);
        finish(sb, JAVA_CLASS_LOOKUP);
        return StringBufferFactory.exchangeForString(sb);
    }
	
	protected static String _getClassLocation_privact (String aClassName) {
        return JavaUtils.getClassLocation(aClassName);		
	}

    public static String JAXPImplementationClassesInfo() {
        StringBuffer   sb = StringBufferFactory.acquire(3000);
        initialize(sb, JAXP_IMPLEMENTATION_CLASSES_INFO);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Any failure while building a parser skips finish and lets processException write the
        // message into the buffer instead, so the caller still gets a string back.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            appendSimpleElement(sb, DOM_PARSER_CLASS, db.getClass().getName());
            appendSimpleElement(sb, DOM_PARSER_FACTORY_CLASS, dbf.getClass().getName());
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            appendSimpleElement(sb, SAX_PARSER_CLASS, sp.getClass().getName());
            appendSimpleElement(sb, SAX_PARSER_FACTORY_CLASS, spf.getClass().getName());
            finish(sb, JAXP_IMPLEMENTATION_CLASSES_INFO);
        }
        catch (Exception e) {
            String msg = "Exception occurred obtaining class information: " + e.getMessage();
            processException(sb, msg, JAXP_IMPLEMENTATION_CLASSES_INFO);
        }

        return (StringBufferFactory.exchangeForString(sb));
    }
    
    private static void getJCECapabilities (StringBuffer sb) {
        // The engine's crypto utilities supply the whole capability description, which is placed
        // as the text of a single JCECapabilities element.
        String jce = PREngineProvider.getExec().getPRCryptoUtils().formatJCECapabilityInfo();
        appendSimpleElement(sb, JCE_CAPABILITIES, jce);    	
    }

}
