/*
 * Builds an XML-style Servlet report from values held by the WebEnvironment singleton.
 * ServletStatus writes three sections in order. The first holds the container properties, read as
 * environment strings, plus the temporary directory. Then come one Parameter element for each
 * initialization parameter and one Attribute element for each servlet context attribute, each
 * written with Name and Value attributes. The buffer is acquired from StringBufferFactory and
 * exchanged for the returned string at the end, and loadClass resolves this class during static
 * initialisation so the logger can be bound to it.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is the API or helper class for using the Servlet Context API to
 * provide information to our MBean interface for MBeans that publish some
 * of our Web tier attributes.
 */
public class ServletManagementAPI extends ManagementAPIHelper
{
	/** The copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/** The version id -- checked out revision */
	public static final String VERSION =
			com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ServletManagementAPI.java,v 1.6 2006/04/26 21:06:22 userthree Exp $");

	/**
	 * Holds this class once it is resolved; the logger initialiser below fills it in.
	 */
	static Class ownClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog
		= new com.lanritec.belvarex.priv.LogHelper(
			(null!=ownClass?ownClass:(ownClass=loadClass("com.lanritec.belvarex.priv.management.web.ServletManagementAPI"))));

	private static final String SERVLET = "Servlet";
	private static final String SERVLET_CONTEXT_PROPERTIES = "ServletContextProperties";
	private static final String SERVLET_CONTAINER = "ServletContainer";
	private static final String NAME_AND_VERSION = "NameAndVersion";
	private static final String SERVLET_API_VERSION = "ServletAPIVersion";
	private static final String SERVER_ENVIRONMENT = "ServerEnvironment";
	private static final String REAL_RESOURCE_ROOT_PATH = "RealResourceRootPath";
	private static final String TEMP_DIR = "TemporaryDirectory";
	private static final String INITIALIZATION_PARAMETERS = "InitializationParameters";
	private static final String PARAMETER = "Parameter";
	private static final String SERVLET_CONTEXT_ATTRIBUTES = "ServletContextAttributes";
	private static final String ATTRIBUTE = "Attribute";

	/**
	 * This static method can be used during diagnostics to report the
	 * servlet context properties, the Servlet initialization parameters
	 * and the servlet context attributes.
	 *
	 */
	public static String ServletStatus()
	{
		// Every value in the report is read from this one instance, under fixed com.lanritec.web
		// keys.
		WebEnvironment wenv = WebEnvironment.getInstance();
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, SERVLET);
		appendElementStart(sb, SERVLET_CONTEXT_PROPERTIES);
		appendSimpleElement(sb,SERVLET_CONTAINER,
				wenv.getEnvironmentString("com.lanritec.web.servlet_container"));
		appendSimpleElement(sb,NAME_AND_VERSION,
				wenv.getEnvironmentString("com.lanritec.web.server_name_and_version"));
		appendSimpleElement(sb,SERVLET_API_VERSION,
				wenv.getEnvironmentString("com.lanritec.web.servlet_api_version"));
		appendSimpleElement(sb,SERVER_ENVIRONMENT,
				wenv.getEnvironmentString("com.lanritec.web.server_environment"));
		appendSimpleElement(sb,REAL_RESOURCE_ROOT_PATH,
				wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path"));
		// The tempdir entry is stored as a File object rather than as a string, so it is cast and
		// then converted with toString; an entry of any other type throws ClassCastException.
		appendSimpleElement(sb,TEMP_DIR,
				((File)wenv.getEnvironmentObject("com.lanritec.web.tempdir")).toString());
		appendElementEnd(sb, SERVLET_CONTEXT_PROPERTIES);

		appendElementStart(sb, INITIALIZATION_PARAMETERS);
		// Keys are cast to String, while values may be any object. The Parameter elements appear
		// in the map's own key iteration order.
		Map map = (Map)wenv.getEnvironmentObject("com.lanritec.web.initialization_parameters");
		Iterator it = map.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			Object o = map.get(name);
			String value;
			// String values are used as they are; any other value contributes its toString text.
			if (o instanceof String) {
				value = (String)o;
			}
			else
				value = o.toString();
			appendElementWithAtts(sb,PARAMETER);
			appendAttribute(sb,"Name",name);
			appendAttribute(sb,"Value",value);
			appendElementWithAttsEnd(sb);
		}
		appendElementEnd(sb, INITIALIZATION_PARAMETERS);

		appendElementStart(sb, SERVLET_CONTEXT_ATTRIBUTES);
		map = (Map)wenv.getEnvironmentObject("com.lanritec.web.context_attributes");
		it = map.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			Object o = map.get(name);
			String value;
			if (o instanceof String) {
				value = (String)o;
			}
			else
				value = o.toString();
			value = value.replace('<', '[');
			value = value.replace('>', ']');
			appendElementWithAtts(sb,ATTRIBUTE);
			appendAttribute(sb,"Name",name);
			appendAttribute(sb,"Value",value); // angle brackets replaced above
			appendElementWithAttsEnd(sb);
		}
		appendElementEnd(sb, SERVLET_CONTEXT_ATTRIBUTES);
		finish(sb, SERVLET);
		// Called once, after finish has closed the Servlet element.
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Loads the named class, converting the ClassNotFoundException (checked)
	 * in to a throwable error (unchecked).
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
