package com.lanritec.belvarex.services.soap;

import com.lanritec.apache.axis.types.Time;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.ServiceRequestorPool;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * <code>SOAPUtils</code> contains static utility methods
 * for use by the classes in this package.
 */

public class SOAPUtils
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: SOAPUtils.java,v 1.14.2.1 2007/05/14 16:01:05 builder Exp $");

	public static final String NS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String NS_XSD_2001 = "http://www.w3.org/2001/XMLSchema";
	public static final String NS_XSI_2001 = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String NS_XSD_1999 = "http://www.w3.org/1999/XMLSchema";
	public static final String NS_XSI_1999 = "http://www.w3.org/1999/XMLSchema-instance";

	private static final LogHelper oLog = new LogHelper(SOAPUtils.class);

	/**
	 * Read once when the class is loaded; changing the setting afterwards has no effect on WSDL or
	 * XML generation until the class is loaded again.
	 */
	private final static boolean gOldXMLPageFormat = Settings.getAsBoolean("services/soap/oldxmlpageformat",false);

	/**
	 * This method creates a WSDL document matching the info contained in the parameters.
	 *
	 * @param aParams Parameters for the wsdl. A pyRuleType of "Connect" marks
	 * a Connect rule; a pySOAPType of "BPEL" creates a WSDL for BPEL4WS.
	 * @param aMethodList list of methods. Each 'method' is a rule page.
	 *
	 * @return String The new WSDL.
	 */
	public static String createWSDL(StringMap aParams, List aMethodList)
	{
		// setup
        if (gOldXMLPageFormat)
            oLog.info("Using old XML Page declaration format");

		String ruleType = denull(aParams.getString("pyRuleType"));
		String soapType = denull(aParams.getString("pySOAPType"));
		String packageName = denull(aParams.getString("pyPackageName"));
		String serviceName = denull(aParams.getString("pyServiceName"));
		String namespace = denull(aParams.getString("pyNamespace"));
		String portType = denull(aParams.getString("pyPortType"));
		String serviceURL = denull(aParams.getString("pyServiceURL"));
		String bpelExtensions = denull(aParams.getString("pyBPELExtensions"));
		String sAddImports = denull(aParams.getString("pyAddImports"));
		boolean isConnect = ruleType.equals("Connect");
		boolean isBPEL = soapType.equals("BPEL");
		boolean addImports = sAddImports.equals("true");
		StringBuffer buf = new StringBuffer();
		int methodCount = aMethodList.size();

        // determine default namespace for all service-specific items
		String targetNS = null;
		// An explicit namespace wins. Otherwise Connect uses "urn:<service>", BPEL services use
		// the SOAP-typed URN, and other services use their own SOAP type.
		if (namespace.length() > 0)
			targetNS = namespace;
		else if (isConnect)
			targetNS = "urn:" + serviceName;
		else
			if (isBPEL)
			targetNS = SOAPUtils.createServiceURN("SOAP",packageName,serviceName);
		else
			targetNS = SOAPUtils.createServiceURN(soapType,packageName,serviceName);

		List schemaList = getSchemaList(aMethodList);
		List schemaDefs = getSchemaDefinitions(packageName,schemaList,addImports);
		List arrayTypes = getArrayTypes(aMethodList);

		// main skeleton
		appendDefinitionsHeader(buf,targetNS);
		// The prefixes ns1..nsN are declared here from the schema list's order. Later pyDefault
		// additions to that list get numbers but no declaration in this header.
		appendNamespaceDefinitions(buf,schemaList);
		if (isBPEL)
		{
			if (isConnect)
			{
				String serviceNS = SOAPUtils.createServiceURN("SOAP",packageName,serviceName);
				appendServiceNamespace(buf,serviceNS);
				appendBPELNamespace(buf);
			}
			appendPartnerLinkNamespace(buf);
		}
		// This call writes the ">" that closes the definitions start tag, so every namespace
		// declaration must be appended before it.
		appendDefaultNamespace(buf);

		if (isConnect && isBPEL)
		{
			String serviceNS = SOAPUtils.createServiceURN("SOAP",packageName,serviceName);
			appendServiceImport(buf,serviceName,serviceNS);
		}

		// types
		if ((schemaList.size() > 0) || (arrayTypes.size() > 0))
		{
			appendTypesHeader(buf);

			appendTypeSchemas(buf,schemaDefs);            // imported schemas
			// Connect rules without arrays skip the method schema; for services it is always
			// written, even when it would be empty.
			if ((!isConnect) || (arrayTypes.size() > 0))
			{
				// importList stays null when imports are off; every helper that adds to it checks
				// for null first.
				List importList = addImports ? new LinkedList() : null;
				StringBuffer defsBuf = new StringBuffer();
				appendArrayTypeDefinitions(defsBuf,arrayTypes);
				if (!isConnect)
				{
					for (int i = 0; i < methodCount; i++)
					{
						ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
						String methodName = methodPage.getString("pyCusMethod");
						if (usesComplexData(methodPage))
						{
							appendMethodElements(
								defsBuf,
								methodName,
								"pyMapToKey",
								methodPage.getProperty("pyRequestParameters"),
								methodPage.getProperty("pySchemaReferences"),
								schemaList,
								importList);
							// BPEL operations here are one-way, so no Response element, message,
							// output or binding is generated for them.
							if (!isBPEL)
								appendMethodElements(
									defsBuf,
									methodName + "Response",
									"pyMapFromKey",
									methodPage.getProperty("pyResponseMsgParameters"),
									methodPage.getProperty("pySchemaReferences"),
									schemaList,
									importList);
						}
					}
				}

				appendMethodSchemaHeader(buf,targetNS);
				if (addImports)
					appendNamespaceImports(buf,importList);
				buf.append(defsBuf);
				appendMethodSchemaFooter(buf);
			}

			appendTypesFooter(buf);
		}

		// messages - one for each parameter set in each method
		for (int i = 0; i < methodCount; i++)
		{
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			String methodName = null;
			if (isConnect)
				methodName = methodPage.getString("pySOAPMethod");
			else
				methodName = methodPage.getString("pyCusMethod");

                // check if the method uses complex data if not Connect.
            boolean useDocumentStyle = false;
            if (!isConnect)
                useDocumentStyle = SOAPUtils.usesComplexData(methodPage);

			ClipboardProperty reqHeaders = methodPage.getProperty("pyRequestHeaders");
			appendHeaderMessage(buf,methodName + "Header",reqHeaders);
            if (useDocumentStyle)
                appendSimpleMessage(buf,methodName);
            else
                appendMessageWithParts(buf,methodName,"pyMapFromKey",methodPage.getProperty("pyRequestParameters"),methodPage.getProperty("pySchemaReferences"),schemaList);

			if (!isBPEL)
			{
				ClipboardProperty resHeaders = null;
				if (isConnect)
					resHeaders = methodPage.getProperty("pyResponseHeaders");
				else
					resHeaders = methodPage.getProperty("pyResponseMsgHeaders");

				appendHeaderMessage(buf,methodName + "ResponseHeader",resHeaders);
                if (useDocumentStyle)
                    appendSimpleMessage(buf,methodName + "Response");
                else
				    appendMessageWithParts(buf,methodName + "Response","pyMapToKey",methodPage.getProperty(isConnect ? "pyResponseParameters" : "pyResponseMsgParameters"),methodPage.getProperty("pySchemaReferences"),schemaList);
			}
		}

		// portType
		appendPortTypeHeader(buf,portType);

		for (int i = 0; i < methodCount; i++)
		{
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			String methodName = null;
			if (isConnect)
				methodName = methodPage.getString("pySOAPMethod");
			else
				methodName = methodPage.getString("pyCusMethod");

			appendPortTypes(buf,methodName,!isBPEL);
		}

		appendPortTypeFooter(buf);

		// For BPEL Connect, the binding and service come from the imported WSDL, and the
		// caller-supplied extensions are inserted verbatim.
		if (isConnect && isBPEL)
		{
			// the binding and service elements should be imported from the standard wsdl
			buf.append(bpelExtensions);
		}
		else
		{
			// operation bindings wrapped in binding element
			appendBindingHeader(buf,serviceName);

			for (int i = 0; i < methodCount; i++)
			{
				ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
				String methodName = null;
				String methodNS = null;
                String soapAction = null;
                if (isConnect)
                {
                    methodName = methodPage.getString("pySOAPMethod");
                    methodNS = methodPage.getString("pySOAPURI");
				    soapAction = methodPage.getString("pySOAPAction");
                }
                else
                {
                    methodName = methodPage.getString("pyCusMethod");
                    methodNS = targetNS;
                    // The SOAPAction for services is "<namespace>#<method>"; for example,
                    // "urn:x#Get".
                    soapAction = methodNS + '#' + methodName;
                }

                if ( (!isConnect) && SOAPUtils.usesComplexData(methodPage) )
                {
                    appendOperationHeader(buf,methodName,"document",soapAction);
				    ClipboardProperty reqHeaders = methodPage.getProperty("pyRequestHeaders");
                    appendDocBindings(buf,methodName,methodNS,"input",reqHeaders);
                    if (!isBPEL)
                    {
                        ClipboardProperty resHeaders = methodPage.getProperty("pyResponseMsgHeaders");
                        appendDocBindings(buf,methodName,methodNS,"output",resHeaders);
                    }
                    appendOperationFooter(buf);
                }
                else
                {
				    appendOperationHeader(buf,methodName,"rpc",soapAction);
				    ClipboardProperty reqHeaders = methodPage.getProperty("pyRequestHeaders");
				    appendRPCBindings(buf,methodName,methodNS,"input",reqHeaders);
				    if (!isBPEL)
				    {
					    ClipboardProperty resHeaders = null;
					    if (isConnect)
						    resHeaders = methodPage.getProperty("pyResponseHeaders");
					    else
						    resHeaders = methodPage.getProperty("pyResponseMsgHeaders");

					    appendRPCBindings(buf,methodName,methodNS,"output",resHeaders);
				    }
				    appendOperationFooter(buf);
                } // end: rpc bindings
			} // end: for

			appendBindingFooter(buf);

			appendServiceEndpoint(buf,serviceName,serviceURL);

			if (isBPEL)
				appendPartnerLinkType(buf,serviceName);

		} // end: standard bindings

		// CLOSING TAGS
		appendDefinitionsFooter(buf);

		return buf.toString();
	}

    /*****                                *****/
    ///// Generate WSDL for Service or Connect /////
    /*****                                *****/

	/**
	 * Append the header of the wsdl:definitions element, including the XML header stuff.
	 * @param aBuf Buffer to which to append.
	 * @param aTargetNS targetNamespace for this wsdl.
	 */
	private static void appendDefinitionsHeader(StringBuffer aBuf, String aTargetNS)
	{
		aBuf.append("<?xml version=\"1.0\" ?>\n\n");
		aBuf.append("<definitions targetNamespace=\"" + aTargetNS + "\"\n");
		aBuf.append("\txmlns:tns=\"" + aTargetNS + "\"\n");
		aBuf.append("\txmlns:xsd=\"" + SOAPUtils.NS_XSD_2001 + "\"\n");
		aBuf.append("\txmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"\n");
		aBuf.append("\txmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n");
		aBuf.append("\txmlns:soapenc=\"" + SOAPUtils.NS_SOAP_ENC + "\"\n");
	}

	/**
	 * Append the closing tag of the definitions element.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendDefinitionsFooter(StringBuffer aBuf)
	{
		aBuf.append("</definitions>\n");
	}

	/**
	 * Append namespace definitions for all the imported schemas.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aSchemaList List of full (qualified) names of the schemas imported,
	 * each in the format <classname>:<modelname>.
	 */
	private static void appendNamespaceDefinitions(StringBuffer aBuf, List aSchemaList)
	{
		int schemaCount = aSchemaList.size();
		for (int i = 0; i < schemaCount; i++)
		{
			aBuf.append("\txmlns:ns" + (i + 1) + "=\"urn:");
			aBuf.append((String)aSchemaList.get(i) + "\"\n");
		}
	}

	/**
	 * Namespace for imported service.
	 * @param aBuf Buffer to which to append.
	 * @param aServiceNS Namespace to append.
	 */
	private static void appendServiceNamespace(StringBuffer aBuf, String aServiceNS)
	{
		aBuf.append("\txmlns:sns=\"" + aServiceNS + "\"\n");
	}

	/**
	 * Namespace for BPEL4WS specification.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendBPELNamespace(StringBuffer aBuf)
	{
		aBuf.append("\txmlns:bpws=\"http://schemas.xmlsoap.org/ws/2003/03/business-process/\"\n");
	}

	/**
	 * Default namespace for partner link types.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendPartnerLinkNamespace(StringBuffer aBuf)
	{
		aBuf.append("\txmlns:plnk=\"http://schemas.xmlsoap.org/ws/2003/05/partner-link/\"\n");
	}

	/**
	 * Default WSDL namespace for all unprefixed names (types, messages,
	 * portType, etc.)
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendDefaultNamespace(StringBuffer aBuf)
	{
		aBuf.append("\txmlns=\"http://schemas.xmlsoap.org/wsdl/\">\n\n");
	}

	/**
	 * Import a service.
	 * @param aBuf Buffer to which to append.
	 * @param aServiceName Name of the imported service.
	 * @param aServiceNS Namespace for the imported service.
	 */
	private static void appendServiceImport(StringBuffer aBuf, String aServiceName, String aServiceNS)
	{
		aBuf.append("\t<import location=\"" + aServiceName + ".wsdl\"\n");
		aBuf.append("\t\tnamespace=\"" + aServiceNS + "\"/>\n\n");
	}

	/**
	 * Opening tag for types.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendTypesHeader(StringBuffer aBuf)
	{
		aBuf.append("\t<types>\n");
	}

    /**
     * Closing tag for types.
     * @param aBuf Buffer to which to append.
     */
    private static void appendTypesFooter(StringBuffer aBuf)
    {
        aBuf.append("\t</types>\n\n");
    }

	/**
	 * Append string defining schema for each imported schema.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aSchemaDefs List of strings defining schemas of imported pages,
	 * generated by getSchemaDefinitions().
	 */
	private static void appendTypeSchemas(StringBuffer aBuf, List aSchemaDefs)
	{
		int schemaCount = aSchemaDefs.size();
		for (int i = 0; i < schemaCount; i++)
		{
			aBuf.append((String)aSchemaDefs.get(i));
		}
	}

	/**
	 * Open the schema for a list of elements.
	 * @param aBuf Buffer to which to append.
	 * @param aMethodNS Namespace for this set of methods.
	 */
	private static void appendMethodSchemaHeader(StringBuffer aBuf, String aMethodNS)
	{
		aBuf.append("\t" + "\t" + "<schema targetNamespace=\"" + aMethodNS + "\"\n");
		aBuf.append("\t" + "\t" + "\t" + "elementFormDefault=\"unqualified\"\n");
		aBuf.append("\t" + "\t" + "\t" + "xmlns=\"http://www.w3.org/2001/XMLSchema\">\n");
	}

	/**
	 * Close the schema for a list of elements.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendMethodSchemaFooter(StringBuffer aBuf)
	{
		aBuf.append("\t" + "\t" + "</schema>\n");
	}

	/**
	 * Append the definition for each array element referenced by the methods.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aArrayTypes List of unique Java data types (without the trailing "[]")
	 * that have at least one reference in a set of ClipboardPages parsed by getArrayTypes.
	 */
	private static void appendArrayTypeDefinitions(StringBuffer aBuf, List aArrayTypes)
	{
		int arrayDefCount = aArrayTypes.size();
		for (int i = 0; i < arrayDefCount; i++)
		{
			String arrayType = (String)aArrayTypes.get(i);
			// The array type's first letter is capitalised; for example, "int" becomes
			// "ArrayOfInt". Element references must build this name the same way.
			String arrayTypeName = Character.toUpperCase(arrayType.charAt(0)) + arrayType.substring(1);

			aBuf.append("\t" + "\t" + "\t" + "<complexType name=\"ArrayOf" + arrayTypeName + "\">\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "<complexContent>\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "<restriction base=\"soapenc:Array\">\n");
			aBuf.append(
				"\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "<attribute ref=\"soapenc:arrayType\" wsdl:arrayType=\"xsd:");
			aBuf.append(arrayType + "[]\"/>\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "</restriction>\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "</complexContent>\n");
			aBuf.append("\t" + "\t" + "\t" + "</complexType>\n");
		}
	}

	/**
	 * Append the element (and any necessary imports) for a single method.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the method ("Method" + "Response" for Response type).
	 * @param aMapProperty Property containing the page key name ("pyMapToKey" or "pyMapFromKey").
	 * @param aParams Page list of params defined for the method.
	 * @param aSchemaRefs Page list containing key and schema references.
	 * @param aSchemaList List of schemas to import references to.
	 * @param aImportList List of new schemas to import.
	 */
	private static void appendMethodElements(
		StringBuffer aBuf,
		String aName,
		String aMapProperty,
		ClipboardProperty aParams,
		ClipboardProperty aSchemaRefs,
		List aSchemaList,
		List aImportList)
	{
		aBuf.append("\t" + "\t" + "\t" + "<element name=\"" + aName + "\">\n");

		StringBuffer elemBuf = new StringBuffer();
		int paramCount = aParams.size();
		for (int i = 1; i <= paramCount; i++)
		{
			ClipboardPage paramPage = aParams.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			String mapValue = paramPage.getString(aMapProperty);
			// A first parameter with an empty name marks a parameter list with no entries. Later
			// entries with empty names are not checked.
			if ((i == 1) && (paramName.length() == 0))
				break;
			else if (mapValue.equalsIgnoreCase("primary"))
				mapValue = paramName;

            // declare the element with the appropriate type
            elemBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "<element name=\"" + paramName + "\" type=\"");
			if (paramType.equalsIgnoreCase("page"))
			{
				int schemaCount = aSchemaRefs.size();
				for (int j = 1; j <= schemaCount; j++)
				{
					ClipboardPage schemaPage = aSchemaRefs.getPageValue(j);
					String pageName = schemaPage.getString("pyPageName");
					if (pageName.equalsIgnoreCase(mapValue))
					{
						String className = schemaPage.getString("pyClassName");
                        String modelName = schemaPage.getString("pyModelName");
						String schemaName = className + ':' + modelName;
						if ((aImportList != null) && (!aImportList.contains(schemaName)))
							aImportList.add(schemaName);

						// namespace prefixes are numbered from 1
						int idx = aSchemaList.indexOf(schemaName) + 1;
						elemBuf.append("ns" + idx + ":pagedata");
						break;
					}
				}
			}
			else if (paramType.endsWith("[]"))
			{
				String arrayType = paramType.substring(0, paramType.length() - 2);
				elemBuf.append("tns:ArrayOf");
				// This must match the name built in appendArrayTypeDefinitions, for example
				// "int[]" → "tns:ArrayOfInt". An empty base type (a bare "[]") throws here.
				elemBuf.append(Character.toUpperCase(arrayType.charAt(0)));
				elemBuf.append(arrayType.substring(1));
			}

			else
				elemBuf.append("xsd:" + paramType);

			elemBuf.append("\"/>\n");
		}

        // A method with no parameters still declares its element, as an empty complexType.
        if (elemBuf.length() > 0)
        {
            aBuf.append("\t" + "\t" + "\t" + "\t" + "<complexType>\n");
            aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "<sequence>\n");
            aBuf.append(elemBuf);
            aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "</sequence>\n");
            aBuf.append("\t" + "\t" + "\t" + "\t" + "</complexType>\n");
        }
        else
            aBuf.append("\t" + "\t" + "\t" + "\t" + "<complexType/>\n");

		aBuf.append("\t" + "\t" + "\t" + "</element>\n");
	}

	/**
	 * Append the header elements for a single Method or Method Reponse.
	 * If there are no headers defined, there will be a single element with a
	 * pyParameterName property that is empty. In this case, nothing is
	 * appended.
	 * @param aBuf Buffer to which to append.
	 * @param aMessageName Name of the element.
	 * @param aHeaders List of header parameters.
	 */
	private static void appendHeaderMessage(StringBuffer aBuf, String aMessageName, ClipboardProperty aHeaders)
	{
		// build the header elements - if no headers are defined, skip the message
		// NOTE: if there are no headers, the list may contain
		// one page with no name. Ignore that one.
		int headerCount = aHeaders.size();
		if (headerCount == 0)
			return;
		else if ((headerCount == 1) && (aHeaders.getPageValue(1).getString("pyParameterName").length() == 0))
			return;

		aBuf.append("\t" + "<message name=\"" + aMessageName + "\">\n");

		for (int i = 1; i <= headerCount; i++)
		{
			ClipboardPage headerPage = aHeaders.getPageValue(i);
			String headerName = headerPage.getString("pyParameterName");
			aBuf.append("\t" + "\t" + "<part name=\"" + headerName + "\"\n");
			aBuf.append("\t" + "\t" + "\t" + "type=\"xsd:string\"/>\n");
		}

		aBuf.append("\t" + "</message>\n\n");
	}

    /**
    * Append the simplest possible message type (one part with one
    * element), with a known name and element.
    * @param aBuf Buffer to which to append.
    * @param aName Name of the element.
    */
    private static void appendSimpleMessage(StringBuffer aBuf, String aName)
    {
        aBuf.append("\t" + "<message name=\"" + aName + "\">\n");
        aBuf.append("\t" + "\t" + "<part name=\"parameters\" element=\"tns:");
        aBuf.append(aName + "\"/>\n");
        aBuf.append("\t" + "</message>\n\n");
    }

    /**
	 * Append the specified message element.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the element.
	 * @param aMapProperty Property containing the page key name ("pyMapToKey" or "pyMapFromKey").
	 * @param aParams List of Parameters defined for the element (request or response).
	 * @param aSchemaRefs List of references to data objects.
	 * @param aSchemaList List of schemas that will be imported.
	 */
	private static void appendMessageWithParts(
		StringBuffer aBuf,
		String aName,
		String aMapProperty,
		ClipboardProperty aParams,
		ClipboardProperty aSchemaRefs,
		List aSchemaList)
	{
		aBuf.append("\t" + "<message name=\"" + aName + "\">\n");

		int paramCount = aParams.size();
		for (int i = 1; i <= paramCount; i++)
		{
			ClipboardPage paramPage = aParams.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			String mapValue = paramPage.getString(aMapProperty);
			if ((i == 1) && (paramName.length() == 0))
				break;

            // declare the part with the appropriate type
            aBuf.append("\t" + "\t" + "<part name=\"" + paramName + "\" type=\"");
			if (paramType.equalsIgnoreCase("page"))
			{
				int schemaCount = aSchemaRefs.size();
				for (int j = 1; j <= schemaCount; j++)
				{
					ClipboardPage schemaPage = aSchemaRefs.getPageValue(j);
					String pageName = schemaPage.getString("pyPageName");
					String className = schemaPage.getString("pyClassName");
                    String modelName = schemaPage.getString("pyModelName");
                    String schemaName = className + ':' + modelName;
					if (pageName.equalsIgnoreCase(mapValue))
					{
						// namespace prefixes are numbered from 1
						int idx = aSchemaList.indexOf(schemaName) + 1;
						aBuf.append("ns" + idx + ":pagedata");
						break;
					}
				}
			}
			else if (paramType.endsWith("[]"))
			{
				String arrayType = paramType.substring(0, paramType.length() - 2);
				aBuf.append("tns:ArrayOf");
				aBuf.append(Character.toUpperCase(arrayType.charAt(0)));
				aBuf.append(arrayType.substring(1));
			}

			else
				aBuf.append("xsd:" + paramType);

			aBuf.append("\"/>\n");
		}

		aBuf.append("\t" + "</message>\n\n");
	}

	/**
	 * Opening tag for portType definition.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the portType.
	 */
	private static void appendPortTypeHeader(StringBuffer aBuf, String aName)
	{
		aBuf.append("\t<portType name=\"" + aName + "Type\">\n");
	}

	/**
	 * Close the portType definition.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendPortTypeFooter(StringBuffer aBuf)
	{
		aBuf.append("\t</portType>\n\n");
	}

	/**
	 * Append the specified portType operation.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the operation.
	 * @param doOutput True if the operation has an output message.
	 */
	private static void appendPortTypes(StringBuffer aBuf, String aName, boolean doOutput)
	{
		aBuf.append("\t" + "\t" + "<operation name=\"" + aName + "\">\n");
		aBuf.append("\t" + "\t" + "\t" + "<input message=\"tns:" + aName + "\"/>\n");
		if (doOutput)
			aBuf.append("\t" + "\t" + "\t" + "<output message=\"tns:" + aName + "Response\"/>\n");
		aBuf.append("\t" + "\t" + "</operation>\n");
	}

	/**
	 * Open a binding definition, including the actual binding for SOAP/HTTP.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the binding.
	 */
	private static void appendBindingHeader(StringBuffer aBuf, String aName)
	{
		aBuf.append("\t" + "<binding name=\"" + aName + "Binding\" type=\"tns:" + aName + "Type\">\n");
		aBuf.append("\t" + "\t" + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n");
	}

	/**
	 * Close the binding definition.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendBindingFooter(StringBuffer aBuf)
	{
		aBuf.append("\t" + "</binding>\n\n");
	}

	/**
	 * Declare an operation in a binding section.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the operation
	 * @param aStyle "rpc" or "document".
	 * @param aSOAPAction SOAPAction for the request.
	 */
	private static void appendOperationHeader(StringBuffer aBuf, String aName, String aStyle, String aSOAPAction)
	{
		aBuf.append("\t" + "\t" + "<operation name=\"" + aName + "\">\n");
		aBuf.append("\t" + "\t" + "\t" + "<soap:operation style=\"" + aStyle + "\"");
		// An empty SOAPAction leaves the attribute out entirely.
		if (aSOAPAction.length() > 0)
			aBuf.append(" soapAction=\"" + aSOAPAction + "\"");
		aBuf.append("/>\n");
	}

	/**
	 * Close the operation definition.
	 * @param aBuf Buffer to which to append.
	 */
	private static void appendOperationFooter(StringBuffer aBuf)
	{
		aBuf.append("\t" + "\t" + "</operation>\n");
	}

	/**
	 * Append the correct bindings for the element type.
	 * One soap:header section for each header; one soap:body section.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the binding.
	 * @param aNameSpace Namespace of the operation.
	 * @param aDirection keyword (to be wrapped in <>) - "input" or "output".
	 * @param aHeaders a ClipboardProperty with headers.
	 */
	private static void appendRPCBindings(
		StringBuffer aBuf,
		String aName,
		String aNameSpace,
		String aDirection,
		ClipboardProperty aHeaders)
	{
		aBuf.append("\t" + "\t" + "\t" + "<" + aDirection + ">\n");

		int headerCount = aHeaders.size();
		for (int i = 1; i <= headerCount; i++)
		{
			ClipboardPage headerPage = aHeaders.getPageValue(i);
			String headerName = headerPage.getString("pyParameterName");
			if ((i == 1) && (headerName.length() == 0))
				break;

			aBuf.append("\t" + "\t" + "\t" + "\t" + "<soap:header message=\"tns:" + aName + (aDirection.equals("output") ? "Response" : "") + "Header\"\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "part=\"" + headerName + "\"\n");
			aBuf.append(
				"\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "use=\"encoded\" namespace=\""
					+ aNameSpace
					+ "\"\n");
			aBuf.append(
				"\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n");
		}

		// body is required
		aBuf.append("\t" + "\t" + "\t" + "\t" + "<soap:body ");
		aBuf.append("use=\"encoded\" namespace=\"" + aNameSpace + "\"\n");
		aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n");

		aBuf.append("\t" + "\t" + "\t" + "</" + aDirection + ">\n");
	}

    /**
	 * Append the bindings for a document-style message.
     * One soap:header section for each header; one literal soap:body section.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of the binding.
	 * @param aNameSpace Namespace of the operation.
     * @param aDirection "input" or "output".
	 * @param aHeaders a ClipboardProperty with headers.
	 */
	private static void appendDocBindings(
		StringBuffer aBuf,
		String aName,
		String aNameSpace,
		String aDirection,
		ClipboardProperty aHeaders)
	{
		aBuf.append("\t" + "\t" + "\t" + "<" + aDirection + ">\n");

		int headerCount = aHeaders.size();
		for (int i = 1; i <= headerCount; i++)
		{
			ClipboardPage headerPage = aHeaders.getPageValue(i);
			String headerName = headerPage.getString("pyParameterName");
			if ((i == 1) && (headerName.length() == 0))
				break;

			aBuf.append("\t" + "\t" + "\t" + "\t" + "<soap:header message=\"tns:" + aName + (aDirection.equals("output") ? "Response" : "") + "Header\"\n");
			aBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "part=\"" + headerName + "\"\n");
			aBuf.append(
				"\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "use=\"encoded\" namespace=\""
					+ aNameSpace
					+ "\"\n");
			aBuf.append(
				"\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "\t"
					+ "encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n");
		}

		// body is required
		aBuf.append("\t" + "\t" + "\t" + "\t" + "<soap:body ");
		aBuf.append("use=\"literal\"");
		aBuf.append("/>\n");

		aBuf.append("\t" + "\t" + "\t" + "</" + aDirection + ">\n");
	}

	/**
	 * Append the actual address for a service at the appropriate location.
	 * Also declare a service element.
	 * @param aBuf Buffer to which to append.
	 * @param aServiceName Name of the target service.
	 * @param aServiceEndpoint URL of the service endpoint.
	 */
	private static void appendServiceEndpoint(StringBuffer aBuf, String aServiceName, String aServiceEndpoint)
	{
		aBuf.append("\t" + "<service name=\"" + aServiceName + "Service\">\n");
		aBuf.append("\t" + "\t" + "<port name=\"" + aServiceName + "Port\" binding=\"tns:");
		aBuf.append(aServiceName + "Binding\">\n");
		aBuf.append("\t" + "\t" + "\t" + "<soap:address location=\"" + aServiceEndpoint + "\"/>\n");
		aBuf.append("\t" + "\t" + "</port>\n");
		aBuf.append("\t" + "</service>\n\n");
	}

	/**
	 * partnerLinkType element, using the partner link namespace added above.
	 * @param aBuf Buffer to which to append.
	 * @param aName Name of this service
	 */
	private static void appendPartnerLinkType(StringBuffer aBuf, String aName)
	{
		aBuf.append("\t<plnk:partnerLinkType name=\"" + aName + "PLT\">\n");
		aBuf.append("\t" + "\t" + "<plnk:role name=\"" + aName + "Provider\">\n");
		aBuf.append("\t" + "\t" + "\t" + "<plnk:portType name=\"tns:" + aName + "Type\"/>\n");
		aBuf.append("\t" + "\t" + "</plnk:role>\n");
		aBuf.append("\t" + "</plnk:partnerLinkType>\n\n");
	}

    /**
	 * Return a list of all the array types defined by methods in the list.
	 * Code using the data is responsible for deciding whether to append
	 * the "[]" depending on context.
	 * @param aMethodList Collection of ClipboardPages representing SOAP-oriented rules.
	 *
	 * @return A list of unique Strings describing the data types of arrays (without
	 * the trailing []), defined in all the ClipboardPages in the list.
	 */
	private static List getArrayTypes(List aMethodList)
	{
		List arrayTypes = new ArrayList();
		int methodCount = aMethodList.size();
		for (int i = 0; i < methodCount; i++)
		{
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			ClipboardProperty reqParams = methodPage.getProperty("pyRequestParameters");
			int reqParamCount = reqParams.size();
			for (int j = 1; j <= reqParamCount; j++)
			{
				ClipboardPage paramPage = reqParams.getPageValue(j);
				String paramName = paramPage.getString("pyParameterName");
				String paramType = paramPage.getString("pyDataType");
				if ((j == 1) && (paramName.length() == 0))
					break;

				if (paramType.endsWith("[]"))
				{
					String arrayType = paramType.substring(0, paramType.length() - 2);
					if (!arrayTypes.contains(arrayType))
						arrayTypes.add(arrayType);
				}
			}

			// response
			ClipboardProperty resParams = null;
			// Connect rules keep their response parameters under a different property name than
			// services.
			if (methodPage.getClassName().startsWith("Rule-Connect-"))
				resParams = methodPage.getProperty("pyResponseParameters");
			else
				resParams = methodPage.getProperty("pyResponseMsgParameters");

			int resParamCount = resParams.size();
			for (int j = 1; j <= resParamCount; j++)
			{
				ClipboardPage paramPage = resParams.getPageValue(j);
				String paramName = paramPage.getString("pyParameterName");
				String paramType = paramPage.getString("pyDataType");
				if ((j == 1) && (paramName.length() == 0))
					break;

				if (paramType.endsWith("[]"))
				{
					String arrayType = paramType.substring(0, paramType.length() - 2);
					if (!arrayTypes.contains(arrayType))
						arrayTypes.add(arrayType);
				}
			}
		}

		return arrayTypes;
	}

	/**
	 * Get a list of all schemas used by any of the methods in the list
	 * that use complex data.
	 * @param aMethodList Collection of ClipboardPages representing SOAP-oriented rules.
	 *
	 * @return A list of full (qualified) names of the schemas imported,
	 * each in the format <classname>:<modelname>.
	 */
	private static List getSchemaList(List aMethodList)
	{
		List schemaList = new ArrayList();
		int methodCount = aMethodList.size();
		for (int i = 0; i < methodCount; i++)
		{
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			if (SOAPUtils.usesComplexData(methodPage))
			{
				ClipboardProperty schemas = methodPage.getProperty("pySchemaReferences");
				int schemaCount = schemas.size();
				for (int j = 1; j <= schemaCount; j++)
				{
					ClipboardPage schemaPage = schemas.getPageValue(j);
					String pageName = schemaPage.getString("pyPageName");
					String className = schemaPage.getString("pyClassName");
					String modelName = schemaPage.getString("pyModelName");
					if ((j == 1) && (pageName.length() == 0))
						break;

					String schemaName = className + ':' + modelName;
					if (!schemaList.contains(schemaName))
						schemaList.add(schemaName);
				}
			}
		}

		return schemaList;
	}

	/**
	 * Get a list of schema definitions for each schema used by the methods in the
	 * list.
	 *
	 * @param aPackage Name of the current clipboard's requestor package.
	 * @param aSchemaList List of all schemas defined/imported.
	 * @param aAddImports true if schemas should import other schemas.
	 *
	 * @return A list of strings defining the schema elements for data mapped
	 * by SOAP rule items.
	 */
	private static List getSchemaDefinitions(String aPackage, List aSchemaList, boolean aAddImports)
	{
		List schemaDefs = new LinkedList();
		PRThread currentThread = ThreadContainer.get();
		PRRequestorImpl requestor = null;

		try
		{
			requestor = ServiceRequestorPool.borrowRequestor(aPackage);
			// Both schema definition and envelope building borrow a pooled requestor for the
			// package and run on its STANDARD thread; the caller's ThreadContainer entry is saved
			// first and restored in the finally block, because borrowing may replace it.
			PRThreadImpl thread = (PRThreadImpl)requestor.getThread("STANDARD");

			// the list may grow while definitions are added, so its size is read on every pass
			for (int i = 0; i < aSchemaList.size(); i++)
			{
				String schemaName = (String)aSchemaList.get(i);
				addSchemaDefinition(thread, schemaName, aSchemaList, schemaDefs, aAddImports);
			}
		}
		catch (PRException e)
		{
			// On failure the definitions gathered so far are returned, possibly none, and the WSDL
			// is still built without them.
			oLog.error("Caught exception getting pooled service requestor for package " + aPackage,e);
		}
		finally
		{
			if (requestor != null)
			{
				try
				{
					ServiceRequestorPool.returnRequestor(aPackage, requestor);
				}
				catch (PRException e)
				{
					oLog.warn("Caught exception returning pooled service requestor for package " + aPackage,e);
				}
			}
			// Restore the thread that was current before borrowing, or clear the slot if there was
			// none, so the caller never keeps the pooled requestor's thread.
			if (currentThread != null)
				ThreadContainer.put(currentThread);
			else
				ThreadContainer.clear();
		}

		return schemaDefs;
	}

	/**
	 * Adds a single data object's schema definition to the provided list.
	 *
	 * @param aThread PRThread to use to build the data object template.
	 * @param aSchemaName Schema name in the format <classname>:<modelname>.
	 * @param aSchemaList List of all schemas that are being imported.
	 * @param aSchemaDefs Complete list of schema definitions.
	 * @param aAddImports true to import schemas explicitly.
	 */
	private static void addSchemaDefinition(
		PRThreadImpl aThread,
		String aSchemaName,
		List aSchemaList,
		List aSchemaDefs,
		boolean aAddImports)
	{
		int pos = aSchemaName.indexOf(':');
		// Names without a ':' cannot be split into class and model, so no definition is added for
		// them.
		if (pos < 0)
		{
			oLog.warn("Received invalid schema name in method addSchemaDefinition: " + aSchemaName);
			return;
		}

		String className = aSchemaName.substring(0, pos);
		String modelName = aSchemaName.substring(pos + 1);

		// create an empty page of the class specified in the schema name
		ClipboardPage modelPage = aThread.createPage(className, null);

		// apply the model to the empty page
		try
		{
			// If applying the model fails, the error is logged and the schema is still built from
			// whatever the page holds.
			ServiceHelper.applyModel(aThread, modelPage, modelName);
		}
		catch (PRRuntimeError e)
		{
			oLog.error("Caught exception applying model " + modelName + " to page of class " + className + ", ignoring",e);
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Adding element and attribute declarations for properties of class " + className);
			oLog.debug("Model Page: " + modelPage.getXML());
		}

		// parse all the properties in the model page and declare their types in this schema
		List importList = aAddImports ? new LinkedList() : null;
		StringBuffer buf = new StringBuffer();

		buf.append("\t" + "\t" + "<schema targetNamespace=\"urn:" + aSchemaName + "\"\n");
		buf.append("\t" + "\t" + "\t" + "elementFormDefault=\"unqualified\"\n");
		buf.append("\t" + "\t" + "\t" + "xmlns=\"http://www.w3.org/2001/XMLSchema\">\n");

		StringBuffer typeBuf = new StringBuffer();

        if (gOldXMLPageFormat)
        {
            typeBuf.append("\t" + "\t" + "\t" + "<complexType name=\"pagedata\">\n");
            typeBuf.append("\t" + "\t" + "\t" + "\t" + "<all>\n");
		    appendPropertyDefinitions(typeBuf, "\t" + "\t" + "\t" + "\t" + "\t", modelPage);
            typeBuf.append("\t" + "\t" + "\t" + "\t" + "</all>\n");
            typeBuf.append("\t" + "\t" + "\t" + "</complexType>\n");
        }
        else
        {
            typeBuf.append("\t" + "\t" + "\t" + "<complexType name=\"pagedata\"");
            Dictionary dictionary = aThread.getDictionary();
            ClipboardProperty valueProp = null;
		    if (modelPage.containsKey("Value"))
			    valueProp = modelPage.getProperty("Value");

		    // A "Value" property flagged as simple content makes the whole class a simpleContent
		    // extension of that type. Its other properties can then appear only as attributes.
		    if (valueProp != null && dictionary.fromDefinition(valueProp,"pyIsXSDSimpleContent").equals("true"))
            {
                String xsdType = dictionary.fromDefinition(valueProp, "pyXSDTypeName");
                // An empty pyXSDTypeName falls back to the type mapped from the property's type
                // code, as it does everywhere else.
                if (xsdType.length() == 0)
                    xsdType = SOAPUtils.getSchemaType(valueProp.getType());

                // Create simple content declaration
                typeBuf.append(">\n");
                typeBuf.append("\t" + "\t" + "\t" + "\t" + "<simpleContent>\n");
                typeBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "<extension base=\"" + xsdType + "\">\n");

                // declare any attributes
                appendAttributeDefinitions(aThread, typeBuf, "\t" + "\t" + "\t" + "\t" + "\t" + "\t", modelPage);

                typeBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "</extension>\n");
                typeBuf.append("\t" + "\t" + "\t" + "\t" + "</simpleContent>\n");
                typeBuf.append("\t" + "\t" + "\t" + "</complexType>\n");
            }
            else
            {
                // Create complex content declaration

                // temp buffer to hold content (elements and attributes)
                StringBuffer contentBuf = new StringBuffer();

                // declare any elements
			    StringBuffer elemBuf = new StringBuffer();
                appendElementDefinitions(aThread, elemBuf, "\t" + "\t" + "\t" + "\t" + "\t", modelPage, aSchemaList, importList);
                if (elemBuf.length() > 0)
                {
                    contentBuf.append("\t" + "\t" + "\t" + "\t" + "<sequence>\n");
                    contentBuf.append(elemBuf);
                    contentBuf.append("\t" + "\t" + "\t" + "\t" + "</sequence>\n");
                }

                // declare any attributes
			    appendAttributeDefinitions(aThread, contentBuf, "\t" + "\t" + "\t" + "\t", modelPage);
                if (contentBuf.length() > 0)
                {
                    typeBuf.append(">\n");
                    typeBuf.append(contentBuf);
                    typeBuf.append("\t" + "\t" + "\t" + "</complexType>\n");
                }
                else
                    typeBuf.append("/>\n");
            }
        }

		// The imports are written before the type, because the schema allows imports only at its
		// start; importList is filled by appendElementDefinitions above.
		if (aAddImports)
			appendNamespaceImports(buf, importList);

		buf.append(typeBuf);
		buf.append("\t" + "\t" + "</schema>\n");

		aSchemaDefs.add(buf.toString());
	}

	/**
	 * Append declarations for all the properties in the model page (old XML page format).
	 *
	 * @param aBuf Buffer to which to append.
     * @param aIndent Indent for the generated lines.
	 * @param aModelPage Page resulting from applying a model page to an empty page of one
	 * of the page classes on the structures tab.
	 */
	private static void appendPropertyDefinitions(StringBuffer aBuf, String aIndent, ClipboardPage aModelPage)
	{
		Iterator propIter = aModelPage.keySet().iterator();
		while (propIter.hasNext())
		{
			String propName = (String)propIter.next();
			if (!propName.equals("pxObjClass") && !propName.equals("pxSubscript"))
			{
				aBuf.append(aIndent + "<element name=\"" + propName + "\" minOccurs=\"0\"");

				ClipboardProperty prop = aModelPage.getProperty(propName);
				char mode = prop.getMode();
				// Modes other than these five write no closing "/>" or ">", which leaves the
				// element tag unterminated.
				switch (mode)
				{
					case 'G' : // Page Group
					case 'L' : // Page List
						aBuf.append(">\n");
						aBuf.append(aIndent + "\t<complexType>\n");
						aBuf.append(aIndent + "\t\t<sequence>\n");
						aBuf.append(aIndent + "\t\t\t<element name=\"rowdata\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n");
						aBuf.append(aIndent + "\t\t\t\t<complexType>\n");
						aBuf.append(aIndent + "\t\t\t\t\t<all>\n");

						// parse the first page's properties and generate declarations for them
						Iterator pageIter = prop.iterator();
						// An empty list or group in the model gives an empty <all>.
						if (pageIter.hasNext())
						{
							ClipboardProperty tempProp = (ClipboardProperty)pageIter.next();
							appendPropertyDefinitions(aBuf, aIndent + "\t\t\t\t\t\t", tempProp.getPageValue());
						}

						aBuf.append(aIndent + "\t\t\t\t\t</all>\n");
						// Only Page Groups carry the key attribute on rowdata; Page List rows are
						// positional.
						if (mode == 'G')
							aBuf.append(aIndent + "\t\t\t\t\t<attribute name=\"key\" use=\"required\" type=\"string\"/>\n");
						aBuf.append(aIndent + "\t\t\t\t</complexType>\n");
						aBuf.append(aIndent + "\t\t\t</element>\n");
						aBuf.append(aIndent + "\t\t</sequence>\n");
						aBuf.append(aIndent + "\t</complexType>\n");
						aBuf.append(aIndent + "</element>\n");
						break;

					case 'S' : // Embedded page
						aBuf.append(">\n");
                        aBuf.append(aIndent + "\t<complexType>\n");
                        aBuf.append(aIndent + "\t" + "\t<all>\n");
                        appendPropertyDefinitions(aBuf, aIndent + "\t" + "\t" + "\t", prop.getPageValue());
                        aBuf.append(aIndent + "\t" + "\t" + "</all>\n");
                        aBuf.append(aIndent + "\t" + "</complexType>\n");
						aBuf.append(aIndent + "</element>\n");
						break;

					case 'g' : // String Group
						aBuf.append(">\n");
						aBuf.append(aIndent + "\t<complexType>\n");
						aBuf.append(aIndent + "\t" + "\t<sequence>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t<element name=\"rowdata\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t<complexType>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t" + "\t<simpleContent>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t" + "\t" + "\t<extension base=\"");
						aBuf.append(SOAPUtils.getSchemaType(prop.getType()) + "\">\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t<attribute name=\"key\" use=\"required\" type=\"string\"/>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t" + "\t" + "\t</extension>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t" + "\t</simpleContent>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t</complexType>\n");
						aBuf.append(aIndent + "\t" + "\t" + "\t</element>\n");
						aBuf.append(aIndent + "\t" + "\t</sequence>\n");
						aBuf.append(aIndent + "\t</complexType>\n");
						aBuf.append(aIndent + "</element>\n");
						break;

					case 'l' : // String List: a repeating rowdata element of the value type
						aBuf.append(">\n");
						aBuf.append(aIndent + "\t<complexType>\n");
						aBuf.append(aIndent + "\t" + "\t<sequence>\n");
						aBuf.append(
							aIndent + "\t" + "\t" + "\t<element name=\"rowdata\" minOccurs=\"0\" "
								+ "maxOccurs=\"unbounded\" type=\"");
						aBuf.append(SOAPUtils.getSchemaType(prop.getType()) + "\"/>\n");
						aBuf.append(aIndent + "\t" + "\t</sequence>\n");
						aBuf.append(aIndent + "\t</complexType>\n");
						aBuf.append(aIndent + "</element>\n");
						break;

					case 's' : // just the element declaration, for string and simple values
						aBuf.append(" type=\"" + SOAPUtils.getSchemaType(prop.getType()) + "\"/>\n");
						break;
				}

			}
		}
	}

	/**
	 * Append element declarations for the properties of the model page
	 * that are not declared as XSD attributes.
	 *
	 * @param aThread Thread whose dictionary describes the properties.
	 * @param aBuf Buffer to which to append.
	 * @param aIndent Indent for the generated lines.
	 * @param aModelPage Page resulting from applying a model page to an empty page of one
	 * of the page classes on the structures tab.
	 * @param aSchemaList List of schemas (required) that are being imported.
	 * @param aImportList List of new schemas to import.
	 */
	private static void appendElementDefinitions(
		PRThreadImpl aThread,
		StringBuffer aBuf,
		String aIndent,
		ClipboardPage aModelPage,
		List aSchemaList,
		List aImportList)
	{
		if (aModelPage == null)
			return;

        Dictionary dictionary = aThread.getDictionary();

		// parse all the properties in the model page and declare their types in the schema
		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
		while (propIter.hasNext())
		{
			String propName = (String)propIter.next();
			// pxObjClass and pxSubscript are internal properties and never appear in the schema.
			if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
				continue;

			ClipboardProperty prop = aModelPage.getProperty(propName);

            // attributes are declared separately
            if (dictionary.fromDefinition(prop, "pyIsXSDAttribute").equals("true"))
                continue;

			if (oLog.isDebugEnabled())
				oLog.debug("Adding element declaration for property " + propName + ", mode=" + prop.getModeName());

			String xsdType = null;

            String xsdName = null;
            ClipboardPage embeddedPage = null;

                // main declaration is the name and type of the parm
            xsdName = dictionary.fromDefinition(prop,"pyXSDName");
            if (xsdName.length() == 0)
                xsdName = propName;

			aBuf.append(aIndent + "<element name=\"" + xsdName + "\" minOccurs=\"0\"");

			char mode = prop.getMode();
			switch (mode)
			{
				case 'G' : // Page Group
				case 'L' : // Page List
				case 'S' : // embedded Page
					if (mode == 'S')
						embeddedPage = prop.getPageValue();
					else if (mode == 'L')
					{
						// Page lists are 1-based; the first page is taken as the template for
						// every entry.
						embeddedPage = prop.getPageValue(1);	// first page stands for all entries
						aBuf.append(" maxOccurs=\"unbounded\"");
					}
					else
					{
						// For a Page Group, the page under the key "empty" is used as the template
						// for every member.
						embeddedPage = prop.getPageValue("empty");	// one page stands for all entries
						aBuf.append(" maxOccurs=\"unbounded\"");
					}

					// A nearly empty page refers to the pyDefault schema of its class.
					// A Page Group page always holds one extra property.
					if ((embeddedPage.size() <= 1) || ((mode == 'G') && (embeddedPage.size() <= 2)))
					{
						String schemaName = embeddedPage.getClassName() + ":pyDefault";
						if ((aImportList != null) && (!aImportList.contains(schemaName)))
							aImportList.add(schemaName);

						// namespace prefixes are numbered from 1
						int idx = aSchemaList.indexOf(schemaName) + 1;
						if (idx < 1)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("Adding schema for " + schemaName);

							aSchemaList.add(schemaName);
							idx = aSchemaList.size();
						}

						aBuf.append(" type=\"ns" + idx + ":pagedata\"/>\n");
					}
					else
					{
						aBuf.append(">\n");

						if (oLog.isDebugEnabled())
							oLog.debug("Adding element and attribute declarations for properties of embedded class " + embeddedPage.getClassName());

						StringBuffer contentBuf = new StringBuffer();

                        // parse all the page's properties and declare them in an inline complexType
			            StringBuffer elemBuf = new StringBuffer();
                        appendElementDefinitions(aThread, elemBuf, aIndent + "\t" + "\t" + "\t", embeddedPage, aSchemaList, aImportList);
                        if (elemBuf.length() > 0)
                        {
                            contentBuf.append(aIndent + "\t" + "\t<sequence>\n");
                            contentBuf.append(elemBuf);
                            contentBuf.append(aIndent + "\t" + "\t</sequence>\n");
                        }

						if (mode == 'G')
							contentBuf.append(aIndent + "\t" + "\t<attribute name=\"pyGroupKey\" use=\"required\" type=\"xsd:string\"/>\n");

                        // declare any attributes
			            appendAttributeDefinitions(aThread, contentBuf, aIndent + "\t" + "\t", embeddedPage);
                        if (contentBuf.length() > 0)
                        {
                            aBuf.append(aIndent + "\t<complexType>\n");
                            aBuf.append(contentBuf);
                            aBuf.append(aIndent + "\t</complexType>\n");
                        }
                        else
                            aBuf.append(aIndent + "\t<complexType/>\n");

						aBuf.append(aIndent + "</element>\n");
					}
					break;

				case 'g' : // String Group
					xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
                    if (xsdType.length() == 0)
                        xsdType = SOAPUtils.getSchemaType(prop.getType());

					aBuf.append(" maxOccurs=\"unbounded\">\n");
					aBuf.append(aIndent + "\t<complexType>\n");
					aBuf.append(aIndent + "\t" + "\t<simpleContent>\n");
					aBuf.append(aIndent + "\t" + "\t" + "\t<extension base=\"" + xsdType + "\">\n");
					aBuf.append(aIndent + "\t" + "\t" + "\t" + "\t<attribute name=\"pyGroupKey\" use=\"required\" type=\"xsd:string\"/>\n");
					aBuf.append(aIndent + "\t" + "\t" + "\t</extension>\n");
					aBuf.append(aIndent + "\t" + "\t</simpleContent>\n");
					aBuf.append(aIndent + "\t</complexType>\n");
					aBuf.append(aIndent + "</element>\n");
					break;

				case 'l' : // String List
					xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
                    if (xsdType.length() == 0)
                        xsdType = SOAPUtils.getSchemaType(prop.getType());

					// Here the xsd: prefix is added to the type, so a pyXSDTypeName value must be
					// given without a prefix.
					aBuf.append(" maxOccurs=\"unbounded\" type=\"xsd:" + xsdType + "\"/>\n");
					break;

				case 's' : // String simple property
					xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
                    if (xsdType.length() == 0)
                        xsdType = SOAPUtils.getSchemaType(prop.getType());

                    aBuf.append(" type=\"xsd:" + xsdType + "\"/>\n");
					break;
			}
		}
	}

    /**
     * Append attribute declarations
     *
     * @param aThread Thread whose dictionary describes the properties.
     * @param aBuf Buffer to which to append.
     * @param aIndent Indent for the generated lines.
     * @param aModelPage Page resulting from applying a model page to an empty page of one
     * of the page classes on the structures tab.
     */
    private static void appendAttributeDefinitions(PRThreadImpl aThread, StringBuffer aBuf, String aIndent, ClipboardPage aModelPage)
    {
        if (aModelPage == null)
            return;

        Dictionary dictionary = aThread.getDictionary();

        // parse all the properties in the model page and declare as attributes ONLY those for which the definition is attributed as such
		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
        while (propIter.hasNext())
        {
            String propName = (String)propIter.next();
            if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
                continue;

            ClipboardProperty prop = aModelPage.getProperty(propName);
            if (!dictionary.fromDefinition(prop, "pyIsXSDAttribute").equals("true"))
                continue;

            if (oLog.isDebugEnabled())
                oLog.debug("Adding attribute declaration for property " + propName + ", mode=" + prop.getModeName());

            String xsdName = dictionary.fromDefinition(prop,"pyXSDName");
            if (xsdName.length() == 0)
                xsdName = propName;

            String xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
            if (xsdType.length() == 0)
                xsdType = SOAPUtils.getSchemaType(prop.getType());

            aBuf.append(aIndent + "<attribute name=\"" + xsdName + "\" type=\"xsd:" + xsdType + "\"/>\n");
        }
    }

	/**
	 * Append an import element for each of the listed schemas.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aImportList List of full (qualified) names of the schemas imported,
	 * each in the format <classname>:<modelname>.
	 */
	private static void appendNamespaceImports(StringBuffer aBuf, List aImportList)
	{
		for (int i = 0; i < aImportList.size(); i++)
		{
			String schemaName = (String)aImportList.get(i);
			aBuf.append("\t" + "\t" + "\t" + "<import namespace=\"urn:" + schemaName + "\"/>\n");
		}
	}

    /**
	 * Returns simple type name (without namespace) for a property type.
	 * @param aPropertyType Character representing the property type.
	 *
	 * @return String Name of corresponding simple schema type.
	 */
	private static String getSchemaType(char aPropertyType)
	{
		switch (aPropertyType)
		{
			case 'C' :
				return "time";
			case 'D' :
				return "date";
			case 'M' :
				return "dateTime";
			case 'A' :
				return "double";
			case 'N' :
				return "long";
			case 'R' :
				return "decimal";
			case 'S' :
				return "boolean";
			default :
				return "string";
		}
	}

	/**
	 * Determine whether the method takes complex data (Pages)
	 * as request parms or a method result.
	 *
	 * @param aMethodPage ClipboardPage representing the rule.
	 *
	 * @return true if the method uses complex data, false if arguments
	 *         are all primitive.
	 */
	public static boolean usesComplexData(ClipboardPage aMethodPage)
	{
		ClipboardProperty reqParams = aMethodPage.getProperty("pyRequestParameters");
		int reqParamCount = reqParams.size();
		for (int i = 1; i <= reqParamCount; i++)
		{
			ClipboardPage paramPage = reqParams.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			if ((i == 1) && (paramName.length() == 0))
				break;
			else if (paramType.equalsIgnoreCase("page"))
				return true;
		}

		ClipboardProperty resParams = null;
		// Connect rules read pyResponseParameters; all other rules read pyResponseMsgParameters.
		if (aMethodPage.getClassName().startsWith("Rule-Connect-"))
			resParams = aMethodPage.getProperty("pyResponseParameters");
		else
			resParams = aMethodPage.getProperty("pyResponseMsgParameters");

		int resParamCount = resParams.size();
		for (int i = 1; i <= resParamCount; i++)
		{
			ClipboardPage paramPage = resParams.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			if ((i == 1) && (paramName.length() == 0))
				break;
			else if (paramType.equalsIgnoreCase("page"))
				return true;
		}

		return false;
	}

	/**
	 * Convert a string null into an empty string.
	 * Used to clean data pulled from the clipboard
	 * @param arg String argument.
	 *
	 * @return Same string if it's non-null, empty string if it's null.
	 */
	private static String denull(String arg)
	{
		return (arg == null) ? "" : arg;
	}

	/**
	 * Creates a sample SOAP request envelope for a rule, using a pooled
	 * requestor of the rule's package (pyCusPackage).
	 *
	 * @param aRulePage Page representing the rule.
	 *
	 * @return The envelope, empty if no requestor could be obtained.
	 */
	public static String createSOAPRequestEnvelope(ClipboardPage aRulePage)
	{
		PRThread currentThread = ThreadContainer.get();
		PRRequestorImpl requestor = null;
		String svcPackage = aRulePage.getString("pyCusPackage");
		StringBuffer buf = new StringBuffer();

		try
		{
			// This repeats the assignment made at the declaration, so the saved thread is the
			// same.
			currentThread = ThreadContainer.get();
			requestor = ServiceRequestorPool.borrowRequestor(svcPackage);
			PRThreadImpl thread = (PRThreadImpl)requestor.getThread("STANDARD");
			buildRequestEnvelope(thread, buf, aRulePage);
		}
		catch (PRException e)
		{
			oLog.error("Caught exception getting pooled service requestor for package " + svcPackage,e);
		}
		finally
		{
			if (requestor != null)
			{
				try
				{
					ServiceRequestorPool.returnRequestor(svcPackage, requestor);
				}
				catch (PRException e)
				{
					oLog.warn("Caught exception returning pooled service requestor for package " + svcPackage,e);
				}
			}
			if (currentThread != null)
				ThreadContainer.put(currentThread);
			else
				ThreadContainer.clear();
		}

		return buf.toString();
	}

	/**
	 * Builds a sample SOAP request envelope with empty values.
	 *
	 * The rule page supplies pyCusPackage, pyCusClass, pyCusMethod and the
	 * page lists pyRequestHeaders, pyRequestParameters and pySchemaReferences.
	 * The service type is taken from the rule class name.
	 *
	 * @param aThread PRThread on which this processing is occurring.
	 * @param aBuf Buffer to which to append.
	 * @param aRulePage Page representing the rule that is being called.
	 */
	public static void buildRequestEnvelope(PRThreadImpl aThread, StringBuffer aBuf, ClipboardPage aRulePage)
	{
		String ruleClass = aRulePage.getClassName();
		String svcType = "SOAP";
		// The service type is whatever follows the first 13 characters of the rule class name; for
		// example, a class of "Rule-Service-SOAP" gives "SOAP". Names of 13 characters or fewer
		// keep the default "SOAP".
		if (ruleClass.length() > 13)
			svcType = ruleClass.substring(13);
		String svcPackage = aRulePage.getString("pyCusPackage");
		String svcClass = aRulePage.getString("pyCusClass");
		String svcMethod = aRulePage.getString("pyCusMethod");
		ClipboardProperty headers = aRulePage.getProperty("pyRequestHeaders");
		ClipboardProperty params = aRulePage.getProperty("pyRequestParameters");
		ClipboardProperty pageMappings = aRulePage.getProperty("pySchemaReferences");

		String svcURN = SOAPUtils.createServiceURN(svcType,svcPackage,svcClass);
        boolean isLiteral = SOAPUtils.usesComplexData(aRulePage);

		// first part: namespace declaration
		appendSOAPEnvelopeHeader(aBuf);
		aBuf.append("\nxmlns:ns=\"");
		aBuf.append(svcURN);
		aBuf.append("\">\n");

		// next part: header elements
		int headerCount = headers.size();
		if ((headerCount > 0) &&
			(headers.getPageValue(1).getString("pyParameterName").length() > 0))
		{
			aBuf.append("<SOAP-ENV:Header>\n");
			for (int i = 1; i <= headerCount; i++)
			{
				ClipboardPage headerPage = headers.getPageValue(i);
				String headerName = headerPage.getString("pyParameterName");

				aBuf.append("<ns:");
				aBuf.append(headerName);
				aBuf.append("></ns:");
				aBuf.append(headerName);
				aBuf.append(">\n");
			}
			aBuf.append("</SOAP-ENV:Header>\n");
		}

		// last part: compose the body
		aBuf.append("<SOAP-ENV:Body>\n<ns:");
		aBuf.append(svcMethod);
        // Pages make the request literal, document style, so the encodingStyle attribute is
        // written only for rpc/encoded requests.
        if (!isLiteral)
        {
		    aBuf.append(" SOAP-ENV:encodingStyle=\"");
		    aBuf.append(SOAPUtils.NS_SOAP_ENC);
		    aBuf.append("\"");
        }
		aBuf.append(">\n");

		// parameters of each part
		int paramCount = params.size();
		for (int i = 1; i <= paramCount; i++)
		{
			ClipboardPage paramPage = params.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			String pageName = paramPage.getString("pyMapToKey");
			if ((i == 1) && (paramName.length() == 0))
				break;

			aBuf.append("<");
			aBuf.append(paramName);
			if (paramType.equalsIgnoreCase("page"))
			{
				// page parameters get the empty XML structure of their model
				if (pageName.equalsIgnoreCase("primary"))
					pageName = paramName;

				SOAPUtils.appendElementContent(aThread, aBuf, pageName, pageMappings);
			}
			else if (paramType.endsWith("[]"))
			{
				// add the QName and use the encoding style
				String arrayType = paramType.substring(0, paramType.length() - 2);
				// The Java type name "String" is lower-cased to match the xsd:string type name.
				// Other array element types are used unchanged.
				if (arrayType.equals("String"))
					arrayType = "string";

				aBuf.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:");
				aBuf.append(arrayType);
				// The sample array declares exactly one empty item.
				aBuf.append("[1]\">\n<item></item>\n");
			}
			else
			{
				// this is a number or string. If it's a string, give it a QName.
				if (paramType.trim().equals("String"))
					paramType = "string";

				aBuf.append(" xsi:type=\"xsd:");
				aBuf.append(paramType);
				aBuf.append("\">");
			}

			aBuf.append("</");
			aBuf.append(paramName);
			aBuf.append(">\n");
		}

		aBuf.append("</ns:");
		aBuf.append(svcMethod);
		aBuf.append(">\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
	}

	/**
	 * Append the empty XML content of a page parameter of a request.
	 * @param aThread PRThread on which this processing is occurring.
	 * @param aBuf Buffer to which to append.
	 * @param aPageName Page name referenced by the parameter.
	 * @param aPageMappings list of page names with class and model names.
	 */
	private static void appendElementContent(
		PRThreadImpl aThread,
		StringBuffer aBuf,
		String aPageName,
		ClipboardProperty aPageMappings)
	{
		int schemaCount = aPageMappings.size();
        boolean pageMatchFound = false;
		for (int i = 1; i <= schemaCount; i++)
		{
			ClipboardPage schemaPage = aPageMappings.getPageValue(i);
			String pageName = schemaPage.getString("pyPageName");
			String className = schemaPage.getString("pyClassName");
            String modelName = schemaPage.getString("pyModelName");

			// Matching here is case-sensitive, unlike the equalsIgnoreCase page lookups used when
			// generating the WSDL.
			if (!pageName.equals(aPageName))
				continue;

			// found it, so apply the model to an empty page of the corresponding class
			// Note: catch exceptions here, since schema information may be wrong or inconsistent
			pageMatchFound = true;
			ClipboardPage modelPage = aThread.createPage(className, null);
			try
			{
				ServiceHelper.applyModel(aThread, modelPage, modelName);

                // use a stack to check for circular references
                Stack nameStack = new Stack();

                appendAttributeValues(aThread, aBuf, modelPage);
                appendElementValues(aThread, aBuf, modelPage, nameStack);
			}
			catch (PRRuntimeError e)
			{
				oLog.error("Caught exception applying model " + modelName + " to page of class " + className + ", ignoring",e);
			}
		} // for each page mapping

        // close the start tag when no mapping matched
        if (!pageMatchFound)
            aBuf.append(">");
	}

    /**
     * Append the empty attributes of an element and close its start tag.
     *
     * @param aThread     Thread on which to account for any resources used
     * @param aBuf        String buffer to which to append.
     * @param aModelPage  ModelPage of page to be appended.
     */
    private static void appendAttributeValues(PRThreadImpl aThread, StringBuffer aBuf, ClipboardPage aModelPage)
    {
        boolean hasChildElements = false;   // indicates whether this object has any child elements:

        Dictionary dictionary = aThread.getDictionary();

        // parse all the properties in the model page and declare as attributes ONLY those for which the definition is attributed as such
		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
        while (propIter.hasNext())
        {
            String propName = (String)propIter.next();
            if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
                continue;

            ClipboardProperty prop = aModelPage.getProperty(propName);
            if (dictionary.fromDefinition(prop, "pyIsXSDAttribute").equals("true"))
            {
                String xsdName = dictionary.fromDefinition(prop,"pyXSDName");
                if (xsdName.length() == 0)
                    xsdName = propName;

                // remember to append a space before this tag
                aBuf.append(" " + xsdName + "=\"\"");
                continue;
            }

            // check if this is some element - if so, this object has child elements
            // note that a simple content property is not a child element
            if (!dictionary.fromDefinition(prop, "pyIsXSDSimpleContent").equals("true"))
            {
                hasChildElements = true;
            }
        }

        // A newline follows the start tag only when child elements follow, so simple-content text
        // stays right after ">".
        if (hasChildElements)
            aBuf.append(">\n");
        else
            aBuf.append(">");
    }

	/**
     * Append an empty element for each element property of the model page.
     * Nearly empty embedded pages are filled from their class's pyDefault model.
     *
     * @param aThread     Thread on which to account for any resources used
	 * @param aBuf Buffer to which to append.
	 * @param aModelPage Model page whose properties are appended
     * @param aNameStack Stack of class names being expanded, used by recursive calls to detect circular references
	 */
	private static void appendElementValues(PRThreadImpl aThread, StringBuffer aBuf, ClipboardPage aModelPage, Stack aNameStack)
	{
        Dictionary dictionary = aThread.getDictionary();

		// parse all the properties in the model page
		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
		while (propIter.hasNext())
		{
			String propName = (String)propIter.next();
			if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
				continue;

			ClipboardProperty prop = aModelPage.getProperty(propName);

            // attributes and simple content values were handled with the start tag
		    if (dictionary.fromDefinition(prop,"pyIsXSDAttribute").equals("true")
		        || dictionary.fromDefinition(prop,"pyIsXSDSimpleContent").equals("true"))
                continue;

            ClipboardPage embeddedPage = null;
            String xsdName = dictionary.fromDefinition(prop,"pyXSDName");
            if (xsdName.length() == 0)
                xsdName = propName;

            aBuf.append("<" + xsdName);

			char mode = prop.getMode();
			if ((mode == 'g') || (mode == 'G'))
				aBuf.append(" pyGroupKey=\"\"");

			switch (mode)
			{
				case 'G' : // Page Group
				case 'L' : // Page List
				case 'S' : // embedded Page
				{
					if (mode == 'S')
						embeddedPage = prop.getPageValue();
					else if (mode == 'L')
						embeddedPage = prop.getPageValue(1);
					else
						embeddedPage = prop.getPageValue("empty");

					// This is the inverse of the "nearly empty" test in appendElementDefinitions.
					// Pages with real content are expanded directly; otherwise the pyDefault model
					// is applied below.
					if ((embeddedPage.size() > 1) && ((mode != 'G') || (embeddedPage.size() > 2)))
					{
						appendAttributeValues(aThread, aBuf, embeddedPage);
						appendElementValues(aThread, aBuf, embeddedPage, aNameStack);
						break;
					}

					// nearly empty page: fill it from the pyDefault model unless its class is already being expanded
					String className = embeddedPage.getClassName();
					// The class-name stack stops infinite recursion when a class embeds itself,
					// directly or through other classes. A repeated class gets an empty element.
					if (!aNameStack.contains(className))
					{
						ServiceHelper.applyModel(aThread, embeddedPage, "pyDefault");
						// Push only after the model is applied and pop after recursion, so the
						// stack always holds exactly the classes on the current expansion path.
						aNameStack.push(className);
						appendAttributeValues(aThread, aBuf, embeddedPage);
						appendElementValues(aThread, aBuf, embeddedPage, aNameStack);
						aNameStack.pop();
					}
					else
						aBuf.append(">");
					break;
				}

				case 'g' : // String Group
				case 'l' : // String List
				case 's' : // simple property
					aBuf.append(">");
					break;
			}

			aBuf.append("</" + xsdName + ">\n");
		}
	}

    /**
     * Return the properly formatted string value of a ClipboardProperty.
     * Date, time and date-time values are formatted as XSD values;
     * all other values are XML-encoded strings.
     * @param aProp the property to evaluate
     *
     * @return A string representation of the property.
     */
	private static String getXSDValue(ClipboardProperty aProp)
	{
		if (oLog.isDebugEnabled())
			oLog.debug("Getting value of String property of type " + aProp.getTypeName());

		switch (aProp.getType())
		{
			case 'C' :
				return PRDateFormat.formatXSDTime(aProp.toDate());
			case 'D' :
				return PRDateFormat.formatXSDDate(aProp.toDate());
			case 'M' :
				return PRDateFormat.formatXSDDateTime(aProp.toDate());
			default :
				return XMLUtils.encodeString(aProp.getStringValue());
		}
	}

    /**
	 * Populate a target page with values from a map built from inbound XML.
	 * Nested maps and lists fill embedded pages, page lists and groups
	 * recursively; string values fill scalar properties.
	 *
	 * @param aSourceMap Map that contains the values in java business object form.
	 * @param aTargetPage Target page receiving the values.
	 */
	public static void populateTargetPage(Map aSourceMap, ClipboardPage aTargetPage)
		throws PRException
	{
		if (oLog.isDebugEnabled())
			oLog.debug("Populating page of class " + aTargetPage.getClassName() + " with inbound XML data");

		Iterator keyIter = aSourceMap.keySet().iterator();
		while (keyIter.hasNext())
		{
			String keyVal = (String)keyIter.next();
			Object objVal = aSourceMap.get(keyVal);

			// skip null values
			if (objVal == null)
				continue;

			if (oLog.isDebugEnabled())
				oLog.debug("Looking for property " + keyVal);

			// Every non-null key in the source map is looked up as a property of the target page;
			// key names must therefore match property names.
			ClipboardProperty targetProp = aTargetPage.getProperty(keyVal);

			if (oLog.isDebugEnabled())
				oLog.debug("Found " + targetProp.getModeName() + " property, setting value");

			switch (targetProp.getMode())
			{
				case 'G' : // PageGroup
					if (objVal instanceof List)
					{
						// each map entry is one page of the group
						if (oLog.isDebugEnabled())
							oLog.debug("Adding all complex values to Page Group property");

						Iterator iter = ((List)objVal).iterator();
						while (iter.hasNext())
						{
							Object listVal = iter.next();
							if (listVal instanceof Map)
							{
								Map mapVal = (Map)listVal;
								String groupKey = null;

								// get the key for the current context page in the group and remove it from the map
								if (oLog.isDebugEnabled())
									oLog.debug("Looking for Page Group key value");

								if (mapVal.containsKey("pyGroupKey"))
								{
									Object tempObjVal = mapVal.get("pyGroupKey");
									if (tempObjVal instanceof String)
										groupKey = (String)tempObjVal;
									else
										oLog.warn(
											"Expecting java.lang.String value, got "
												+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
												+ " value instead");

									// pyGroupKey is removed before recursing, so it is not looked
									// up as a property of the group page.
									mapVal.remove("pyGroupKey");
								}
								else
									oLog.warn("Group key is missing, check XML for pyGroupKey attribute");

								// if there was no error, add the key and property list to the PageGroup
								if (groupKey != null)
								{
									if (oLog.isDebugEnabled())
										oLog.debug("Adding Page Group value");

									ClipboardPage targetPage = targetProp.getPageValue(groupKey);
									populateTargetPage(mapVal, targetPage);
								}
							}
							// non-Map entries are skipped
						}
					}
					else if (objVal instanceof Map)
					{
						Map mapVal = (Map)objVal;
						if (gOldXMLPageFormat)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("Adding all complex values to Page Group property");

							Iterator iter = mapVal.keySet().iterator();
							while (iter.hasNext())
							{
								String groupKey = (String)iter.next();
								Object groupVal = mapVal.get(groupKey);
								if (groupVal == null)
									continue; // skip to the next value
								else if (groupVal instanceof Map)
								{
									// this is an embedded page - parse and add it
									if (oLog.isDebugEnabled())
										oLog.debug("Adding Page Group value with key '" + groupKey + "'");

									ClipboardPage targetPage = targetProp.getPageValue(groupKey);
									populateTargetPage((Map)groupVal, targetPage);
								}
								// reject atomic values
								else
									oLog.warn(
										"Expecting java.util.Map value, got "
											+ ServiceHelper.decodeArrayType(groupVal.getClass().getName())
											+ " value instead");
							} // for each embedded page in the group
						} // if old XML Page format
						else
						{
							// a single page of the group; get its key and remove it from the map
							String groupKey = null;

							if (oLog.isDebugEnabled())
								oLog.debug("Looking for Page Group key value");

							if (mapVal.containsKey("pyGroupKey"))
							{
								Object tempObjVal = mapVal.get("pyGroupKey");
								if (tempObjVal instanceof String)
									groupKey = (String)tempObjVal;
								else
									oLog.warn(
										"Expecting java.lang.String value, got "
											+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
											+ " value instead");

								mapVal.remove("pyGroupKey");
							}
							else
								oLog.warn("Group key is missing, check XML for pyGroupKey attribute");

							// if there was no error, add the key and property list to the PageGroup
							if (groupKey != null)
							{
								if (oLog.isDebugEnabled())
									oLog.debug("Adding Page Group value");

								ClipboardPage targetPage = targetProp.getPageValue(groupKey);
								populateTargetPage(mapVal, targetPage);
							}

						} // if new XML page format
					}
					// reject atomic values
					else
						oLog.warn(
							"Expecting java.util.Map value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");
					break;

				case 'L' : // PageList
					if (objVal instanceof List)
					{
						// each element in the List becomes a new page
						if (oLog.isDebugEnabled())
							oLog.debug("Adding all complex values to Page List property");

						Iterator iter = ((List)objVal).iterator();
						while (iter.hasNext())
						{
							Object listVal = iter.next();
							if (listVal instanceof Map)
							{
								if (oLog.isDebugEnabled())
									oLog.debug("Adding Page List value");

								// Index -1 appends a new page at the end of the list for each
								// incoming map.
								ClipboardPage targetPage = targetProp.getPageValue(-1);
								populateTargetPage((Map)listVal, targetPage);
							}
							// reject atomic values
							else
								oLog.warn(
									"Expecting java.util.Map value, got "
										+ ServiceHelper.decodeArrayType(listVal.getClass().getName())
										+ " value instead");
						}
					}
					else if (objVal instanceof Map)
					{
						if (gOldXMLPageFormat)
						{
							// get each map element and process it
							if (oLog.isDebugEnabled())
								oLog.debug("Adding all complex values to Page List property");

							Map mapVal = (Map)objVal;
							int idx = 0;
							// In the old format, list entries are map keys "0", "1", and so on.
							// Reading stops at the first missing index, so a gap drops every later
							// entry; a null value at an index is skipped silently.
							String idxString = String.valueOf(idx++);  // lists start at 0
							while (mapVal.containsKey(idxString))
							{
								Object listVal = mapVal.get(idxString);
								if (listVal instanceof Map)
								{
									if (oLog.isDebugEnabled())
										oLog.debug("Adding Page List value");

									ClipboardPage targetPage = targetProp.getPageValue(-1);
									populateTargetPage((Map)listVal, targetPage);
								}
								else if (listVal != null)
									oLog.warn(
										"Expecting java.util.Map value, got "
											+ ServiceHelper.decodeArrayType(listVal.getClass().getName())
											+ " value instead");

								idxString = String.valueOf(idx++);
							}
						} // if old xml page format
                        else
                        // new format: the map is a single page of the list
                        {
								if (oLog.isDebugEnabled())
									oLog.debug("Adding Page List value");

								ClipboardPage targetPage = targetProp.getPageValue(-1);
								populateTargetPage((Map)objVal, targetPage);
                        }
					}
					// reject atomic values
					else
						oLog.warn(
							"Expecting java.util.List or java.util.Map value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");
					break;

				case 'S' : // Embedded Page
					if (objVal instanceof Map)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Setting Page property value");

						ClipboardPage targetPage = targetProp.getPageValue();
						populateTargetPage((Map)objVal, targetPage);
					}
					else
					{
						oLog.warn(
							"Expecting java.util.Map value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");
					}
					break;

				case 'g' : // String Group
					if (objVal instanceof List)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Adding all scalar values to String Group property");

						Iterator iter = ((List)objVal).iterator();
						while (iter.hasNext())
						{
							Object listVal = iter.next();
							if (listVal instanceof Map)
							{
								Map mapVal = (Map)listVal;
								String groupKey = null;
								String stringVal = null;

								// get the key for the current value in the group
								if (oLog.isDebugEnabled())
									oLog.debug("Looking for String Group key value");

								if (mapVal.containsKey("pyGroupKey"))
								{
									Object tempObjVal = mapVal.get("pyGroupKey");
									if (tempObjVal instanceof String)
										groupKey = (String)tempObjVal;
									else
										oLog.warn(
											"Expecting java.lang.String value, got "
												+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
												+ " value instead");
								}
								else
									oLog.warn("Group key is missing, check XML for pyGroupKey attribute");

								// get the value
								if (mapVal.containsKey("Value"))
								{
									Object tempObjVal = mapVal.get("Value");
									if (tempObjVal instanceof String)
										stringVal = (String)tempObjVal;
									else
										oLog.warn(
											"Expecting java.lang.String value, got "
												+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
												+ " value instead");
								}
								else
									stringVal = "";

								if ((groupKey != null) && (stringVal != null))
								{
									if (oLog.isDebugEnabled())
										oLog.debug("Adding String Group value '" + stringVal + "', key=" + groupKey);

									ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
									SOAPUtils.setXSDValue(newGroupItem, stringVal);
								}
							}
							// reject atomic values
							else
								oLog.warn(
									"Expecting java.util.Map value, got "
										+ ServiceHelper.decodeArrayType(listVal.getClass().getName())
										+ " value instead");
						}
					}
					else if (objVal instanceof Map)
					{
						Map mapVal = (Map)objVal;
						if (gOldXMLPageFormat)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("Adding all scalar values to String Group property");

							Iterator iter = mapVal.keySet().iterator();
							while (iter.hasNext())
							{
								String groupKey = (String)iter.next();
								Object groupVal = mapVal.get(groupKey);
								if (groupVal == null)
									continue; // skip to the next value
								else if (groupVal instanceof String)
								{
									// this is scalar, so add it as a simple string
									String stringVal = (String)groupVal;
									if (oLog.isDebugEnabled())
										oLog.debug("Adding String Group value '" + stringVal + "' with key '" + groupKey + "'");

									ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
									SOAPUtils.setXSDValue(newGroupItem, stringVal);
								}
								// reject non-scalar values
								else
									oLog.warn(
										"Expecting java.lang.String value, got "
											+ ServiceHelper.decodeArrayType(groupVal.getClass().getName())
											+ " value instead");
							} // for values in string group
						} // if old XML page format
						else
						{
							String groupKey = null;
							String stringVal = null;

							// get the key for the current value in the group
							if (oLog.isDebugEnabled())
								oLog.debug("Looking for String Group key value");

							if (mapVal.containsKey("pyGroupKey"))
							{
								Object tempObjVal = mapVal.get("pyGroupKey");
								if (tempObjVal instanceof String)
									groupKey = (String)tempObjVal;
								else
									oLog.warn(
										"Expecting java.lang.String value, got "
											+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
											+ " value instead");
							}
							else
								oLog.warn("Group key is missing, check XML for pyGroupKey attribute");

							// get the value
							if (mapVal.containsKey("Value"))
							{
								Object tempObjVal = mapVal.get("Value");
								if (tempObjVal instanceof String)
									stringVal = (String)tempObjVal;
								else
									oLog.warn(
										"Expecting java.lang.String value, got "
											+ ServiceHelper.decodeArrayType(tempObjVal.getClass().getName())
											+ " value instead");
							}
							else
								stringVal = "";

							if ((groupKey != null) && (stringVal != null))
							{
								if (oLog.isDebugEnabled())
									oLog.debug("Adding String Group value '" + stringVal + "', key=" + groupKey);

								ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
								SOAPUtils.setXSDValue(newGroupItem, stringVal);
							}
						} // if new XML page format
					}
					// reject atomic values
					else
						oLog.warn(
							"Expecting java.util.List value or java.util.Map value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");

					break;

				case 'l' : // String List
					if (objVal instanceof List)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Adding all scalar values to String List property");

						Iterator iter = ((List)objVal).iterator();
						while (iter.hasNext())
						{
							Object listVal = iter.next();
							if (listVal instanceof String)
							{
								// this is scalar, so add it as a simple string
								String stringVal = (String)listVal;
								if (oLog.isDebugEnabled())
									oLog.debug("Adding String List value '" + stringVal + "'");

								ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
								SOAPUtils.setXSDValue(newListItem, stringVal);
							}
							// reject non-scalar values
							else
								oLog.warn(
									"Expecting java.lang.String value, got "
										+ ServiceHelper.decodeArrayType(listVal.getClass().getName())
										+ " value instead");
						}
					}
					else if (objVal instanceof String)
					{
						String stringVal = (String)objVal;
						if (oLog.isDebugEnabled())
							oLog.debug("Adding String List value '" + stringVal + "'");

						ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
						SOAPUtils.setXSDValue(newListItem, stringVal);
					}
					else if ((objVal instanceof Map) && gOldXMLPageFormat)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Adding all scalar values to String List property");

						Map mapVal = (Map)objVal;
						int idx = 0;
						// The same index walk as for page lists: keys "0", "1", and so on,
						// stopping at the first missing index.
						String idxString = String.valueOf(idx++);  // Lists start at 0
						while (mapVal.containsKey(idxString))
						{
							Object listVal = mapVal.get(idxString);
							if (listVal instanceof String)
							{
								String stringVal = (String)listVal;
								if (oLog.isDebugEnabled())
									oLog.debug("Adding String List value '" + stringVal + "'");

								ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
								SOAPUtils.setXSDValue(newListItem, stringVal);
							}
							else if (listVal != null)
								oLog.warn(
									"Expecting java.lang.String value, got "
										+ ServiceHelper.decodeArrayType(listVal.getClass().getName())
										+ " value instead");

							idxString = String.valueOf(idx++);
						} // while index exists
					}
					else
						oLog.warn(
							"Expecting java.util.List or java.lang.String value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");
					break;

				case 's' : // string property
					if (objVal instanceof String)
					{
						String stringVal = (String)objVal;
						if (oLog.isDebugEnabled())
							oLog.debug("Setting String property value to '" + stringVal + "'");

						SOAPUtils.setXSDValue(targetProp, stringVal);
					}
					else
						oLog.warn(
							"Expecting java.lang.String value, got "
								+ ServiceHelper.decodeArrayType(objVal.getClass().getName())
								+ " value instead");
					break;

				default :
					oLog.warn(
						"Target property '"
							+ keyVal
							+ "' of class "
							+ aTargetPage.getClassName()
							+ " has an unsupported property mode: "
							+ targetProp.getModeName());
					break;
			}

		} // for each element in the source map
	}

	/**
	 * Set a String value, taking care to translate each type correctly.
	 * @param aProp the property to set
	 * @param aVal a string containing the value.
	 */
	private static void setXSDValue(ClipboardProperty aProp, String aVal) throws PRException
	{
		if (oLog.isDebugEnabled())
			oLog.debug("Setting value of String property of type " + aProp.getTypeName());

		try
		{
			switch (aProp.getType())
			{
				case 'C' :
					aProp.setValue(PRDateFormat.parseXSDTime(aVal));
					break;
				case 'D' :
					aProp.setValue(PRDateFormat.parseXSDDate(aVal));
					break;
				case 'M' :
					aProp.setValue(PRDateFormat.parseXSDDateTime(aVal));
					break;
				default :
					aProp.setValue(aVal);
			}
		}
		catch (Exception e)
		{
			// Any parse or set failure is rethrown as a PRException carrying the mode name and raw
			// value. The original exception is not chained.
			throw new PRException("Couldn't parse " + aProp.getModeName() + " value '" + aVal + "'");
		}
	}

	/**
	 * Creates the XML string which represents a page.
	 * This is recursive to deal with embedded pages.
	 * The returned string starts by closing the caller's start tag.
	 *
	 * @param aThread Thread whose dictionary describes the properties.
	 * @param aSourcePage Context page with form data
	 * @param aModelPage Empty page of class corresponding to param type in model form
	 *
	 * @return Formatted schema-compliant XML string.
	 */
	public static String createXMLString(PRThreadImpl aThread, ClipboardPage aSourcePage, ClipboardPage aModelPage)
	{
		StringBuffer buf = new StringBuffer();
        if (gOldXMLPageFormat)
        {
		    // since caller formats the parameter tag, close the tag here before calling.
		    buf.append(">");
		    appendXSDPageData(buf,aSourcePage,aModelPage);
        }
        else
        {
			SOAPUtils.appendAttributes(aThread, buf, aSourcePage, aModelPage);
			SOAPUtils.appendElements(aThread, buf, aSourcePage, aModelPage);
        }
		return buf.toString();
	}

	/**
	 * Appends the XML data to the buffer in the old XML page format.
	 * This is recursive to deal with embedded pages.
	 * Each page of a page list or page group and each value of a string
	 * list or string group is wrapped in a rowdata element.
	 *
	 * @param aBuf Buffer to which to append.
	 * @param aSourcePage Context page with form data
	 * @param aModelPage Empty page of class corresponding to param type in model form
	 */
	private static void appendXSDPageData(StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage)
	{
        // parse all the properties in the page and append the appropriate XML for each type
		String modelClassName = aModelPage.getClassName();
		if (oLog.isDebugEnabled())
			oLog.debug("Looking for properties of class " + modelClassName);

		Iterator propIter = aModelPage.keySet().iterator();
		while (propIter.hasNext())
		{
			String propName = (String)propIter.next();
			if (oLog.isDebugEnabled())
				oLog.debug("Looking up property " + propName + " on source page");

			if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
				continue;

			ClipboardProperty sourceProp = aSourcePage.getProperty(propName);
			ClipboardProperty modelProp = aModelPage.getProperty(propName);
			if (sourceProp.hasValidValue())
			{
				if (oLog.isDebugEnabled())
					oLog.debug(propName + " has valid value.");

				Iterator repeatIter = null;
				ClipboardPage modelPage = null;
				ClipboardPage sourcePage = null;
				char propMode = modelProp.getMode();

  				// In the old format, the property tag is opened before the mode is known, so the
  				// closing tag below is written for every mode, including modes that append
  				// nothing.
  				aBuf.append("<" + propName + ">");
				switch (propMode)
				{

					case 'G' : // page group
					case 'L' : // page list: one rowdata element per page
						Iterator modelPageIter = modelProp.iterator();
						if (modelPageIter.hasNext())
						{
							// the first model page describes all pages
							ClipboardProperty modelPageProp = (ClipboardProperty)modelPageIter.next();
							modelPage = modelPageProp.getPageValue();

							repeatIter = sourceProp.iterator();
							while (repeatIter.hasNext())
							{
								ClipboardProperty sourcePageProp = (ClipboardProperty)repeatIter.next();
								if (sourcePageProp.hasValidValue())
								{
									sourcePage = sourcePageProp.getPageValue();
									if (oLog.isDebugEnabled())
										oLog.debug("Appending repeating complex element " + propName);

									aBuf.append("<rowdata");
									// Only groups need the key; list rows are identified by their
									// position.
									if (propMode == 'G')		// page lists are positional and need no key
										aBuf.append(" key=\"" + sourcePageProp.getName() + "\"");

									aBuf.append(">");

									SOAPUtils.appendXSDPageData(aBuf, sourcePage, modelPage);

									aBuf.append("</rowdata>");
								}
							}
						}

						break;

					case 'S' : // embedded page

						modelPage = modelProp.getPageValue();
						sourcePage = sourceProp.getPageValue();
						if (oLog.isDebugEnabled())
							oLog.debug("Appending complex element " + propName);

						SOAPUtils.appendXSDPageData(aBuf, sourcePage, modelPage);
						break;

					case 'g' : // String Group
					case 'l' : // String List
						repeatIter = sourceProp.iterator();
						while (repeatIter.hasNext())
						{
			                sourceProp = (ClipboardProperty)repeatIter.next();
			                if (sourceProp.hasValidValue())
			                {
				                String listVal = SOAPUtils.getXSDValue(sourceProp);
				                if (oLog.isDebugEnabled())
					                oLog.debug("Appending repeating scalar element " + propName + " with value '" + listVal + "'");

				                aBuf.append("<rowdata");
                                if (propMode == 'g')
                                    aBuf.append(" key=\"" + sourceProp.getName() + "\"");

                                aBuf.append(">");
				                aBuf.append(listVal);
                                aBuf.append("</rowdata>");
			                }

						} // foreach value in group or list
						break;

					case 's' : // simple member and string property
			            String stringVal = SOAPUtils.getXSDValue(sourceProp);
			            if (oLog.isDebugEnabled())
				            oLog.debug("Appending scalar element " + propName + " with value '" + stringVal + "'");

			            aBuf.append(stringVal);
						break;

				}

				aBuf.append("</" + propName + ">");
			}
			else if (oLog.isDebugEnabled())
				oLog.debug(propName + " does not have valid value.");

		}
	}

    /**
     * Add the attributes of a page element and close its start tag.
     *
     * @param aThread     Thread on which to account for any resources used
     * @param aBuf Buffer to which to append.
     * @param aSourcePage Page with client-provided data.
     * @param aModelPage  Page used to determine datatypes for all the pages.
     */
    private static void appendAttributes(PRThreadImpl aThread, StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage)
    {
        boolean hasChildElements = false;

        String modelClassName = aModelPage.getClassName();
        if (oLog.isDebugEnabled())
            oLog.debug("Looking for properties of class " + modelClassName);

        Dictionary dictionary = aThread.getDictionary();

		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
        while (propIter.hasNext())
        {
            String propName = (String)propIter.next();
            if (oLog.isDebugEnabled())
                oLog.debug("Looking up property " + propName + " on source page");

            if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
                continue;

            ClipboardProperty modelProp = aModelPage.getProperty(propName);
            if (dictionary.fromDefinition(modelProp,"pyIsXSDAttribute").equals("true"))
            {
                // attribute value (simple only), as defined by the model
                ClipboardProperty sourceProp = aSourcePage.getProperty(propName);

                // The attribute is always written, with an empty value when the source has none,
                // and is named by the property name rather than pyXSDName.
                aBuf.append(" " + propName + "=\"");

                if (sourceProp.hasValidValue())
                {

			        String stringVal = SOAPUtils.getXSDValue(sourceProp);
			        if (oLog.isDebugEnabled())
				        oLog.debug("Appending attribute " + propName + " with value '" + stringVal + "'");
			        aBuf.append(stringVal);
                }
                aBuf.append("\"");

                continue;
            }

            // check if this is some element - if so, this object has child elements
            // note that a simple content property is not a child element
            if (!dictionary.fromDefinition(modelProp,"pyIsXSDSimpleContent").equals("true"))
            {
                hasChildElements = true;
            }
        }

        // A newline follows the start tag only when child elements will be written, so
        // simple-content text sits directly after ">".
        if (hasChildElements)
            aBuf.append(">\n");
        else
            aBuf.append(">");
    }

    /**
     * Add all subelements for this (and descendant) pages.
     *
     * @param aThread     Thread on which to account for any resources used
     * @param aBuf Buffer to which to append.
     * @param aSourcePage Page with client-provided data.
     * @param aModelPage  Page used to determine datatypes for all the pages.
     */
    private static void appendElements(PRThreadImpl aThread, StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage)
    {
        // parse all the properties in the page and append the appropriate XML for each type
        String modelClassName = aModelPage.getClassName();
        if (oLog.isDebugEnabled())
            oLog.debug("Looking for properties of class " + modelClassName);

        Dictionary dictionary = aThread.getDictionary();

		Set sortedSet = new TreeSet(aModelPage.keySet());
		Iterator propIter = sortedSet.iterator();
        while (propIter.hasNext())
        {
            String propName = (String)propIter.next();
            if (oLog.isDebugEnabled())
                oLog.debug("Looking up property " + propName + " on source page");

            if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
                continue;

            // attributes were already added with the start tag
            ClipboardProperty modelProp = aModelPage.getProperty(propName);
            if (dictionary.fromDefinition(modelProp,"pyIsXSDAttribute").equals("true"))
            {
                continue;
            }

            // simple content is written without its own element tags
			boolean isSimpleContent = dictionary.fromDefinition(modelProp,"pyIsXSDSimpleContent").equals("true");

			ClipboardProperty sourceProp = aSourcePage.getProperty(propName);
			if (sourceProp.hasValidValue())
			{
				if (oLog.isDebugEnabled())
					oLog.debug(propName + " has valid value.");

				Iterator repeatIter = null;
				ClipboardPage modelPage = null;
				ClipboardPage sourcePage = null;
				char propMode = modelProp.getMode();
				switch (propMode)
				{

					case 'G' : // page group
					case 'L' : // page list

						Iterator modelIter = modelProp.iterator();
						if (modelIter.hasNext())
						{
                            // the first model page describes all pages
							modelProp = (ClipboardProperty)modelIter.next();
							modelPage = modelProp.getPageValue();

                            // a nearly empty model page is filled from the pyDefault model
                            if ((modelPage.size() <= 1) || ((propMode == 'G') && (modelPage.size() <= 2)))
							{
								if (oLog.isDebugEnabled())
									oLog.debug("Applying model pyDefault to populate embedded page properties");

								ServiceHelper.applyModel(aThread, modelPage, "pyDefault");
							}

                            // add data for each page of the list or group
                           repeatIter = sourceProp.iterator();
                           while (repeatIter.hasNext())
                           {
			                        sourceProp = (ClipboardProperty)repeatIter.next();
			                        // Empty or invalid members of a list or group are skipped
			                        // entirely, with no element written for them.
			                        if (!sourceProp.isEmpty() && sourceProp.hasValidValue())
                                    {
			                            sourcePage = sourceProp.getPageValue();
			                            if (oLog.isDebugEnabled())
			                                oLog.debug("Appending repeating complex element " + propName);

                                        aBuf.append("<" + propName);
                                        if (propMode == 'G')
                                            aBuf.append(" pyGroupKey=\"" + sourceProp.getName() + "\"");

                                            // this inserts attribute info and closes the start tag
                                        SOAPUtils.appendAttributes(aThread, aBuf, sourcePage, modelPage);
                                        SOAPUtils.appendElements(aThread, aBuf, sourcePage, modelPage);
                                        aBuf.append("</" + propName + ">\n");
                                    }
                               }
                           }

                        break;

					case 'S' : // page

                        modelPage = modelProp.getPageValue();
                        // a nearly empty model page is filled from the pyDefault model
                        if (modelPage.size() <= 1)
						{
                            if (oLog.isDebugEnabled())
                                oLog.debug("Applying model pyDefault to populate embedded page properties");

                            ServiceHelper.applyModel(aThread, modelPage, "pyDefault");
						}

                        sourcePage = sourceProp.getPageValue();
					    if (oLog.isDebugEnabled())
					        oLog.debug("Appending complex element " + propName);

                        aBuf.append("<" + propName);

						SOAPUtils.appendAttributes(aThread, aBuf, sourcePage, modelPage);
						SOAPUtils.appendElements(aThread, aBuf, sourcePage, modelPage);

				        aBuf.append("</" + propName + ">\n");

						break;

					case 'g' : // String Group
					case 'l' : // String List
						repeatIter = sourceProp.iterator();
						while (repeatIter.hasNext())
						{
			                sourceProp = (ClipboardProperty)repeatIter.next();
                            // Each string list or group member gets an element even when its value
                            // is invalid; the element is then left empty.
                            aBuf.append("<" + propName);
                            if (propMode == 'g')
                                aBuf.append(" pyGroupKey=\"" + sourceProp.getName() + "\"");
                            aBuf.append(">");

			                if (sourceProp.hasValidValue())
			                {
				                String listVal = SOAPUtils.getXSDValue(sourceProp);
				                if (oLog.isDebugEnabled())
					                oLog.debug("Appending repeating scalar element " + propName + " with value '" + listVal + "'");

				                aBuf.append(listVal);
                            }
                            aBuf.append("</" + propName + ">\n");
				        } // foreach value in group or list
						break;

					case 's' : // simple member and string property
                        // value of propName goes immediately inside this tag
                        if (!isSimpleContent)
                            aBuf.append("<" + propName + ">");

			            String stringVal = SOAPUtils.getXSDValue(sourceProp);
			            if (oLog.isDebugEnabled())
				            oLog.debug("Appending scalar element " + propName + " with value '" + stringVal + "'");

			            aBuf.append(stringVal);

                        // no indent or line feed
                        if (!isSimpleContent)
				            aBuf.append("</" + propName + ">\n");

						break;
				}


			}
			else if (oLog.isDebugEnabled())
					oLog.debug(propName + " does not have valid value.");

        } // for each property in the definition page
    }

	/**
	 * Creates a URN that can be used as a namespace.
	 * The URN is of the form "urn:BelvaRex:<type>:<package>:<class>".
	 * @param aType SOAP or BPEL4WS
	 * @param aPackage Package containing the service
	 * @param aClass Class of the service
	 *
	 * @return Created URN.
	 */
	public static String createServiceURN(String aType, String aPackage, String aClass)
	{
		// For example, ("SOAP","Pkg","Cls") gives "urn:BelvaRex:SOAP:Pkg:Cls".
		return StringUtils.concat(0, "urn:BelvaRex:", aType, ":", aPackage, ":", aClass);
	}

	/**
	 * Append the SOAP namespace declarations to a buffer.
	 * @param aBuf Buffer to which to append.
	 */
	public static void appendSOAPEnvelopeHeader(StringBuffer aBuf)
	{
		aBuf.append("<?xml version=\"1.0\" ?>\n<SOAP-ENV:Envelope\n");
		aBuf.append("xmlns:SOAP-ENV=\"");
		aBuf.append(SOAPUtils.NS_SOAP_ENV);
		aBuf.append("\"\nxmlns:SOAP-ENC=\"");
		aBuf.append(SOAPUtils.NS_SOAP_ENC);
		aBuf.append("\"\nxmlns:xsi=\"");
		aBuf.append(SOAPUtils.NS_XSI_2001);
		aBuf.append("\"\nxmlns:xsd=\"");
		aBuf.append(SOAPUtils.NS_XSD_2001);
		// The Envelope start tag is left open, so callers can add further namespace declarations
		// before closing it.
		aBuf.append("\"");
	}

   	/**
	 * Format data in a schema-correct way from a Java object.
	 *
	 * @param aVal Value to translate to XML.
	 * @param aType Name of the type; types starting with "anyType"
	 * are serialized.
	 *
	 * @return String representation of the object.
	 */
	public static String formatXSDValue(Object aVal, String aType)
	{
		if (aVal == null)
			return "";

		// if the type is "anyType", serialize the object
		if (aType.startsWith("anyType"))
		{
			try
			{
                String strVal = ServiceHelper.serializeObject(aVal);
				return strVal;
			}
			catch (Exception e)
			{
				oLog.error("Couldn't serialize java object", e);
				return "";
			}
		}
		else if (aVal instanceof String)
			return XMLUtils.encodeString((String)aVal);
		else if (aVal instanceof Date)
			return PRDateFormat.formatXSDDate((Date)aVal, TimeZone.getDefault().getID());
		else if (aVal instanceof Calendar)				// Also covers GregorianCalendar
			return PRDateFormat.formatXSDDateTime(((Calendar)aVal).getTime());
		else if (aVal instanceof Time)
			return PRDateFormat.formatXSDTime(((Time)aVal).getAsCalendar().getTime());

		// base64 encode byte streams and leave the rest up to java.
		else if (aVal instanceof byte[])
			return new String(Base64Util.encode((byte[])aVal));
		else
			return XMLUtils.encodeString(aVal.toString());
	}

	/**
	 * Returns true for the SOAP encoding namespace and for both schema-instance namespaces;
	 * everything else, including the envelope namespace, is not special.
	 */
	public static boolean isNamespaceSpecial(String aURI)
	{
		if (SOAPUtils.NS_SOAP_ENC.equals(aURI))
			return true;
        else if (SOAPUtils.NS_XSI_2001.equals(aURI))
            return true;
        else if (SOAPUtils.NS_XSI_1999.equals(aURI))
            return true;

		// note: the envelope namespace is not treated as special
		return false;
	}

    /*****                    *****/
    ///// Methods to deal with numbers /////
    /*****                    *****/

    /**
     * Parse a string into an integer of any size.
     *
     * @param aVal String version of the integer.
     *
     * @return BigInteger value.
     */
    public static BigInteger parseIntegerValue(String aVal)
    {
        // Throws NumberFormatException for text that is not an integer, and NullPointerException
        // for null.
        return new BigInteger(aVal);
    }

     /**
     * Parse a string into a decimal number.
     *
     * @param aVal String version of the number.
     *
     * @return BigDecimal value.
     */
    public static BigDecimal parseDecimalValue(String aVal)
    {
        // Throws NumberFormatException for text that is not a decimal number.
        return new BigDecimal(aVal);
    }
}
