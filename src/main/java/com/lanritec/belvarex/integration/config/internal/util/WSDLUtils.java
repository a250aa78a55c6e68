/*
 * Builds a WSDL document as text in one StringBuffer, in a fixed order. First come the definitions
 * start tag with its namespace declarations, a types section and one message set per method. Then
 * come the portType, then either the binding, service and partner link type or caller-supplied
 * BPEL text, and finally the closing tag. The schema list from getSchemaList is the shared state:
 * a schema's position plus one is its nsN prefix in declarations, element types and message parts,
 * and getSchemaDefinitions may append pyDefault schemas to it. serveWSDL reads a package's service
 * rules on its service requestor and feeds them through the constructor and createWSDL.
 */
package com.lanritec.belvarex.integration.config.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates the WSDL document of a SOAP service or connector from the service parameters and the
 * method (rule) pages, and serves the WSDL of a service package over HTTP GET.
 */
public class WSDLUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: WSDLUtils.java 0 2019-10-10 14:59:55Z - $");

	private static final LogHelper oLog = new LogHelper(WSDLUtils.class);

	/**
	 * Read once when the class is loaded; changing the setting afterwards has no effect on WSDL
	 * generation until the class is loaded again.
	 */
	private final static boolean gOldXMLPageFormat = SOAPUtils.gOldXMLPageFormat;

	/**
	 * Read only by createWSDL; any key it needs that the map lacks becomes an empty string through
	 * denull.
	 */
	private final StringMap mParams;
	/**
	 * Each entry is cast to ClipboardPage when it is used.
	 */
	private final List mMethodList;

	/**
	 * @param aParams Parameters for the wsdl (see createWSDL(StringMap, List)).
	 * @param aMethodList list of methods. Each 'method' is a rule page.
	 */
	public WSDLUtils(StringMap aParams, List aMethodList)
	{
		mParams = aParams;
		mMethodList = aMethodList;
	}

	/**
	 * @return The WSDL document for the parameters and methods given to the constructor.
	 */
	public String createWSDL()
	{
		// Nothing is cached: every call rebuilds the schema list, the schema definitions and the
		// document.
		return createWSDL(mParams, mMethodList);
	}

	/**
	 * This method creates a WSDL document matching the info contained in the parameters.
	 *
	 * @param aParams Parameters for the wsdl. A pyRuleType of "Connect" marks
	 * a Connect rule; a pySOAPType of "BPEL" creates a WSDL for BPEL4WS.
	 * @param aMethodList list of methods. Each 'method' is a rule page.
	 *
	 * @return String The new WSDL.
	 */
	private static String createWSDL(StringMap aParams, List aMethodList)
	{
		// setup
        if (gOldXMLPageFormat)
            oLog.info("Using old XML Page declaration format");

		// denull turns absent parameters into "". A missing pyRuleType therefore makes a service,
		// a missing pySOAPType selects neither Connect nor BPEL, and the URN is then built from an
		// empty SOAP type.
		String ruleType = denull(aParams.getString("pyRuleType"));
		String soapType = denull(aParams.getString("pySOAPType"));
		String packageName = denull(aParams.getString("pyPackageName"));
		String serviceName = denull(aParams.getString("pyServiceName"));
		String namespace = denull(aParams.getString("pyNamespace"));
		String portType = denull(aParams.getString("pyPortType"));
		String serviceURL = denull(aParams.getString("pyServiceURL"));
		String bpelExtensions = denull(aParams.getString("pyBPELExtensions"));
		String sAddImports = denull(aParams.getString("pyAddImports"));
		// These tests are case-sensitive, so "connect", "bpel" or "TRUE" select the service,
		// non-BPEL and no-import paths.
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

		// Only methods that use complex data contribute schemas; the list order fixes the nsN
		// numbering used everywhere below.
		List schemaList = getSchemaList(aMethodList);
		// pyTenantName is passed without denull, because null there means the current thread's
		// tenant.
		List schemaDefs = getSchemaDefinitions(packageName,schemaList,addImports,aParams.getString("pyTenantName"));
		// Array types are collected from every method's request and response parameters, whether
		// or not the method uses complex data.
		List arrayTypes = getArrayTypes(aMethodList);

		// main skeleton
		appendDefinitionsHeader(buf,targetNS);
		// The prefixes ns1..nsN are declared here from the schema list's order. Later pyDefault
		// additions to that list get numbers but no declaration in this header.
		appendNamespaceDefinitions(buf,schemaList);
		// BPEL adds the plnk prefix in both cases. Only a BPEL Connect also imports the plain SOAP
		// service, so it alone needs sns and bpws.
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

		// The import follows the definitions start tag and comes before types. Its relative
		// location is <serviceName>.wsdl, and its namespace is the plain SOAP URN declared as sns
		// above.
		if (isConnect && isBPEL)
		{
			String serviceNS = SOAPUtils.createServiceURN("SOAP",packageName,serviceName);
			appendServiceImport(buf,serviceName,serviceNS);
		}

		// types
		if ((schemaList.size() > 0) || (arrayTypes.size() > 0))
		{
			// Written only when there is at least one schema or array type.
			appendTypesHeader(buf);

			appendTypeSchemas(buf,schemaDefs);            // imported schemas
			// Connect rules without arrays skip the method schema; for services it is always
			// written, even when it would be empty.
			if ((!isConnect) || (arrayTypes.size() > 0))
			{
				// importList stays null when imports are off; every helper that adds to it checks
				// for null first.
				List importList = addImports ? new LinkedList() : null;
				// Method elements go to a separate buffer first because building them fills
				// importList, and the imports must precede them in the schema.
				StringBuffer defsBuf = new StringBuffer();
				// ArrayOf types come first in the method schema, ahead of the elements that refer
				// to them.
				appendArrayTypeDefinitions(defsBuf,arrayTypes);
				if (!isConnect)
				{
					for (int i = 0; i < methodCount; i++)
					{
						ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
						String methodName = methodPage.getString("pyCusMethod");
						// Only complex-data methods get wrapper elements. The same test picks
						// document style for their messages and bindings below, so element and
						// message names stay in step.
						if (SOAPUtils.usesComplexData(methodPage))
						{
							// The request element carries the method name and resolves page
							// parameters through pyMapToKey.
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

				// The method schema's target namespace is targetNS, which tns also names, so
				// tns:ArrayOf... and tns:<method> references resolve into it.
				appendMethodSchemaHeader(buf,targetNS);
				// importList is non-null here because addImports created it.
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
			// The name property differs by rule kind. The portType and binding loops make the same
			// choice, so operations, messages and bindings share one name.
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			String methodName = null;
			if (isConnect)
				methodName = methodPage.getString("pySOAPMethod");
			else
				methodName = methodPage.getString("pyCusMethod");

                // check if the method uses complex data if not Connect.
            boolean useDocumentStyle = false;
            // Connect rules always use rpc messages, with one part per parameter.
            if (!isConnect)
                useDocumentStyle = SOAPUtils.usesComplexData(methodPage);

			ClipboardProperty reqHeaders = methodPage.getProperty("pyRequestHeaders");
			// Written only when the method has named headers; the binding's soap:header entries
			// refer to this <method>Header name.
			appendHeaderMessage(buf,methodName + "Header",reqHeaders);
            // Document style gets one part pointing at the tns:<method> element declared above;
            // rpc style lists each parameter as a typed part.
            if (useDocumentStyle)
                appendSimpleMessage(buf,methodName);
            else
                appendMessageWithParts(buf,methodName,"pyMapFromKey",methodPage.getProperty("pyRequestParameters"),methodPage.getProperty("pySchemaReferences"),schemaList);

			// No response message is written for BPEL, matching the input-only operations and
			// bindings.
			if (!isBPEL)
			{
				// Response headers come from pyResponseHeaders for Connect and from
				// pyResponseMsgHeaders for services. The response parts likewise come from
				// pyResponseParameters or pyResponseMsgParameters.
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

		// The portType is named pyPortType + "Type", while the binding's type attribute is built
		// from pyServiceName. The two match only when both parameters are equal, as serveWSDL sets
		// them.
		for (int i = 0; i < methodCount; i++)
		{
			ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
			String methodName = null;
			if (isConnect)
				methodName = methodPage.getString("pySOAPMethod");
			else
				methodName = methodPage.getString("pyCusMethod");

			// BPEL operations get an input only.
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
                    // Connect takes its operation namespace and SOAPAction from the rule itself;
                    // an empty pySOAPAction leaves soapAction out of the binding.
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

                // This is the same complex-data test used for the messages, so a document-style
                // message always gets a document-style binding.
                if ( (!isConnect) && SOAPUtils.usesComplexData(methodPage) )
                {
                    appendOperationHeader(buf,methodName,"document",soapAction);
				    ClipboardProperty reqHeaders = methodPage.getProperty("pyRequestHeaders");
                    // Both styles read request headers from pyRequestHeaders.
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

			// The endpoint address is pyServiceURL as given; serveWSDL builds it from the context
			// URI and the request path.
			appendServiceEndpoint(buf,serviceName,serviceURL);

			// Only BPEL services reach this branch, since BPEL Connect takes the other one. The
			// partner link type refers to the portType named after the service.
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
		// Leaves the definitions start tag open: later helpers add namespace attributes to it, and
		// appendDefaultNamespace closes it.
		aBuf.append("<?xml version=\"1.0\" ?>\n\n");
		aBuf.append("<definitions targetNamespace=\"" + aTargetNS + "\"\n");
		// tns and the target namespace share one value, so every tns: reference points at this
		// document's own messages, bindings and method schema.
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
			// Prefix numbers follow list order from 1, and each namespace is "urn:" plus the
			// class:model name. This is the same string addSchemaDefinition uses as its schema's
			// targetNamespace; for example, a second entry "Data-Order:pyDefault" gives ns2 =
			// "urn:Data-Order:pyDefault".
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
		// The location is relative: <serviceName>.wsdl.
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
			// Each entry is a whole schema element built by addSchemaDefinition, written in the
			// order the definitions were made.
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
		// Unqualified element form leaves the local elements of these types outside the target
		// namespace. The default namespace is XML Schema, yet the element types below are still
		// written with the xsd: prefix declared on definitions.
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

			// Follows the SOAP-encoded array pattern: a restriction of soapenc:Array whose
			// wsdl:arrayType is always put in the xsd namespace, so "int" gives xsd:int[].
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
		// Parameter pages are 1-based.
		int paramCount = aParams.size();
		for (int i = 1; i <= paramCount; i++)
		{
			ClipboardPage paramPage = aParams.getPageValue(i);
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyDataType");
			// A map value of "primary", in any case, is replaced by the parameter name before it
			// is matched against the page names of the schema references.
			String mapValue = paramPage.getString(aMapProperty);
			// A first parameter with an empty name marks a parameter list with no entries. Later
			// entries with empty names are not checked.
			if ((i == 1) && (paramName.length() == 0))
				break;
			else if (mapValue.equalsIgnoreCase("primary"))
				mapValue = paramName;

            // declare the element with the appropriate type
            elemBuf.append("\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "<element name=\"" + paramName + "\" type=\"");
			// A page parameter takes the first schema reference whose pyPageName matches the map
			// value, ignoring case. With no match nothing is written, and the type attribute is
			// left empty.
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
						// A schema absent from the list has index -1 and so gives prefix ns0.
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

			// Every branch ends the same type attribute here. A type that is neither a page nor an
			// array has been written verbatim under xsd:, so "string" becomes xsd:string, with no
			// mapping or check.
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
			// Every header part is typed xsd:string, whatever the header's data type. The part
			// name is what the binding's soap:header refers to.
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
        // The single part is always named "parameters" and points at the element with the same
        // name as the message, declared in the method schema.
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
			// An empty first name means there are no parameters, which leaves an empty message
			// element.
			if ((i == 1) && (paramName.length() == 0))
				break;

            // declare the part with the appropriate type
            aBuf.append("\t" + "\t" + "<part name=\"" + paramName + "\" type=\"");
			// Same lookup as appendMethodElements, but without the "primary" replacement and
			// without adding imports.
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
		// pyPortType gets the fixed suffix "Type"; for example, "Orders" gives OrdersType.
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
		// The binding is named <name>Binding and refers to the portType tns:<name>Type.
		// appendServiceEndpoint's port refers back to the same binding name.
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

			// Names the header message that appendHeaderMessage wrote. For method Get, input
			// refers to tns:GetHeader and output to tns:GetResponseHeader, with the header name as
			// the part.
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
		// The rpc body is SOAP-encoded in the operation's namespace, which is targetNS for
		// services and pySOAPURI for Connect.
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
		// Only the body is literal; the headers above stay encoded, as in the rpc bindings.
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
		// Service, port and binding names all derive from the service name: Orders gives
		// OrdersService, OrdersPort and tns:OrdersBinding.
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
		// The role and the portType reference follow the same naming: Orders gives OrdersPLT,
		// OrdersProvider and tns:OrdersType.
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
		// Types are kept without duplicates, in order of first appearance: method by method,
		// request before response. That order fixes the order of the ArrayOf types.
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

				// Only the last "[]" is removed, so "int[][]" is recorded as "int[]".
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

			// The response property is chosen by the page's class prefix, not by the pyRuleType
			// parameter that createWSDL uses.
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
		// Names are kept in first-seen order without duplicates; a name's position plus one
		// becomes its nsN prefix.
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
					// An empty page name on the first entry means there are no references; empty
					// names on later entries are still added.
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
	 * @param aTenantName Tenant of the service requestor; null for the current thread's tenant.
	 *
	 * @return A list of strings defining the schema elements for data mapped
	 * by SOAP rule items.
	 */
	private static List getSchemaDefinitions(String aPackage, final List aSchemaList, final boolean aAddImports, String aTenantName)
	{
		// Final, because it is shared with the runnable below, which fills it while the requestor
		// is locked.
		final List schemaDefs = new LinkedList();
		// The definitions are built on the STANDARD thread of the package's service requestor,
		// locked for the run; the caller's thread stays current afterwards.
		PRThread currentThread = ThreadContainer.get();
		try
		{
			// Resolves the package to its service requestor; both the lock and the STANDARD thread
			// come from that requestor.
			String packageName = PREngineProvider.getSession().getRequestorInfoForPackage(aPackage);
			// Without an explicit tenant, the tenant of the caller's own requestor is used. It is
			// read before control moves to the service requestor.
			String tenantID = aTenantName != null ? aTenantName : ((IPRRequestor)currentThread.getRequestor()).getTenantName();
			PREngineProvider.getSession().doWithRequestorLocked(packageName, 1, 0L, null, null, null, null,
				new EngineRunnable()
				{
					public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
					{
						IPRThread thread = (IPRThread)aRequestor.getThread("STANDARD");
						// the list may grow while definitions are added, so its size is read on every pass
						for (int i = 0; i < aSchemaList.size(); i++)
						{
							String schemaName = (String)aSchemaList.get(i);
							// addSchemaDefinition can append pyDefault schemas to aSchemaList. For
							// example, with [A:M], a nearly empty embedded page of class B adds
							// B:pyDefault as entry 2, and the next pass builds its schema too.
							addSchemaDefinition(thread, schemaName, aSchemaList, schemaDefs, aAddImports);
						}
						return null;
					}
				},
				PREngineProvider.getSession().getTenantInformationCache().getInfoForName(tenantID).getTenantIdentifier());
		}
		catch (RuntimeException e)
		{
			// On failure the definitions gathered so far are returned, possibly none, and the WSDL
			// is still built without them.
			oLog.error("Caught exception running with the service requestor for package " + aPackage, e);
		}
		finally
		{
			// With no caller thread, there is nothing to put back.
			if (currentThread != null)
				ThreadContainer.put(currentThread);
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
		IPRThread aThread,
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

		// The name is split at the first colon, so "A:B:C" gives class "A" and model "B:C".
		String className = aSchemaName.substring(0, pos);
		String modelName = aSchemaName.substring(pos + 1);

		// create an empty page of the class specified in the schema name
		ClipboardPage modelPage = aThread.createPage(className, null);

		// apply the model to the empty page
		try
		{
			// If applying the model fails, the error is logged and the schema is still built from
			// whatever the page holds.
			RuleExecutionUtils.applyModel(aThread, modelPage, modelName);
		}
		catch (PRRuntimeError e)
		{
			oLog.error("Caught exception applying model " + modelName + " to page of class " + className + ", ignoring",e);
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Adding element and attribute declarations for properties of class " + className);
			// getXML renders the whole page, so it runs only with debug logging on.
			oLog.debug("Model Page: " + modelPage.getXML());
		}

		// parse all the properties in the model page and declare their types in this schema
		List importList = aAddImports ? new LinkedList() : null;
		// importList is kept per schema: it collects the pyDefault schemas this schema refers to,
		// for the import elements written before the type.
		StringBuffer buf = new StringBuffer();

		// The target namespace is "urn:" plus the class:model name, matching the nsN declaration
		// on definitions.
		buf.append("\t" + "\t" + "<schema targetNamespace=\"urn:" + aSchemaName + "\"\n");
		buf.append("\t" + "\t" + "\t" + "elementFormDefault=\"unqualified\"\n");
		buf.append("\t" + "\t" + "\t" + "xmlns=\"http://www.w3.org/2001/XMLSchema\">\n");

		StringBuffer typeBuf = new StringBuffer();

        // In the old format appendPropertyDefinitions declares every nested page inline, so
        // importList stays empty and no import is written.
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
		    // The Value property counts only when the model put it on the page.
		    if (modelPage.containsKey("Value"))
			    valueProp = modelPage.getProperty("Value");

		    // A "Value" property flagged as simple content makes the whole class a simpleContent
		    // extension of that type. Its other properties can then appear only as attributes.
		    if (valueProp != null && dictionary.fromDefinition(valueProp,"pyIsXSDSimpleContent").equals("true"))
            {
                // The extension base below is written without a prefix, so it resolves in this
                // schema's default namespace, XML Schema. The type name is used as given, for
                // example "string".
                String xsdType = dictionary.fromDefinition(valueProp, "pyXSDTypeName");
                // An empty pyXSDTypeName falls back to the type mapped from the property's type
                // code, as it does everywhere else.
                if (xsdType.length() == 0)
                    xsdType = getSchemaType(valueProp.getType());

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
                // Nested pages may add entries to aSchemaList and importList while their elements
                // are declared.
                appendElementDefinitions(aThread, elemBuf, "\t" + "\t" + "\t" + "\t" + "\t", modelPage, aSchemaList, importList);
                if (elemBuf.length() > 0)
                {
                    contentBuf.append("\t" + "\t" + "\t" + "\t" + "<sequence>\n");
                    contentBuf.append(elemBuf);
                    contentBuf.append("\t" + "\t" + "\t" + "\t" + "</sequence>\n");
                }

                // declare any attributes
			    appendAttributeDefinitions(aThread, contentBuf, "\t" + "\t" + "\t" + "\t", modelPage);
                // Attributes go after the sequence, because XML Schema requires attribute
                // declarations to follow the content model. With neither elements nor attributes,
                // the type is written as an empty complexType element.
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

		// Definitions are added in the order the schemas are processed, which is list order.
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
		// Iterates in the page's key order, unsorted; an all group is order-free, so element order
		// does not matter here.
		Iterator propIter = aModelPage.keySet().iterator();
		while (propIter.hasNext())
		{
			String propName = (String)propIter.next();
			if (!propName.equals("pxObjClass") && !propName.equals("pxSubscript"))
			{
				// Every property is optional in the old format.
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
							// Only the first list or group entry is declared, and it stands for
							// all rows.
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
						// The value type from getSchemaType has no prefix, so it resolves in the
						// default XML Schema namespace.
						aBuf.append(getSchemaType(prop.getType()) + "\">\n");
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
						aBuf.append(getSchemaType(prop.getType()) + "\"/>\n");
						aBuf.append(aIndent + "\t" + "\t</sequence>\n");
						aBuf.append(aIndent + "\t</complexType>\n");
						aBuf.append(aIndent + "</element>\n");
						break;

					case 's' : // just the element declaration, for string and simple values
						// For example, a property of type code 'N' gives type="long".
						aBuf.append(" type=\"" + getSchemaType(prop.getType()) + "\"/>\n");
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
		IPRThread aThread,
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
		// Names are sorted in String order, so the sequence order is stable between runs; capitals
		// sort first, so "Zip" comes before "amount".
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
            // A pyXSDName on the property definition renames the element; an empty one keeps the
            // property name.
            if (xsdName.length() == 0)
                xsdName = propName;

			// Every element is optional.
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
						// For example, an embedded Data-Address page that holds only its class
						// gives "Data-Address:pyDefault". If that name is not yet in a list of two
						// entries, it is appended as entry 3 and referenced as ns3:pagedata.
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
                        // Indented three tabs deeper, to sit inside the complexType and sequence
                        // around the nested elements.
                        appendElementDefinitions(aThread, elemBuf, aIndent + "\t" + "\t" + "\t", embeddedPage, aSchemaList, aImportList);
                        if (elemBuf.length() > 0)
                        {
                            contentBuf.append(aIndent + "\t" + "\t<sequence>\n");
                            contentBuf.append(elemBuf);
                            contentBuf.append(aIndent + "\t" + "\t</sequence>\n");
                        }

						// Every Page Group entry carries its group key in the required pyGroupKey
						// attribute, placed after the sequence and before the dictionary-flagged
						// attributes.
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
					// The extension base has no prefix, so it resolves in the default XML Schema
					// namespace.
					xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
                    if (xsdType.length() == 0)
                        xsdType = getSchemaType(prop.getType());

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
                        xsdType = getSchemaType(prop.getType());

					// Here the xsd: prefix is added to the type, so a pyXSDTypeName value must be
					// given without a prefix.
					aBuf.append(" maxOccurs=\"unbounded\" type=\"xsd:" + xsdType + "\"/>\n");
					break;

				case 's' : // String simple property
					xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
                    if (xsdType.length() == 0)
                        xsdType = getSchemaType(prop.getType());

                    // For example, a property of type code 'D' without pyXSDTypeName gives
                    // xsd:date.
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
    private static void appendAttributeDefinitions(IPRThread aThread, StringBuffer aBuf, String aIndent, ClipboardPage aModelPage)
    {
        if (aModelPage == null)
            return;

        Dictionary dictionary = aThread.getDictionary();

        // parse all the properties in the model page and declare as attributes ONLY those for which the definition is attributed as such
		Set sortedSet = new TreeSet(aModelPage.keySet());
		// Sorted like the elements, so attribute order is stable between runs.
		Iterator propIter = sortedSet.iterator();
        while (propIter.hasNext())
        {
            String propName = (String)propIter.next();
            if (propName.equals("pxObjClass") || propName.equals("pxSubscript"))
                continue;

            ClipboardProperty prop = aModelPage.getProperty(propName);
            // Only properties flagged as XSD attributes are taken, which is exactly the set
            // appendElementDefinitions skips.
            if (!dictionary.fromDefinition(prop, "pyIsXSDAttribute").equals("true"))
                continue;

            if (oLog.isDebugEnabled())
                oLog.debug("Adding attribute declaration for property " + propName + ", mode=" + prop.getModeName());

            String xsdName = dictionary.fromDefinition(prop,"pyXSDName");
            if (xsdName.length() == 0)
                xsdName = propName;

            String xsdType = dictionary.fromDefinition(prop,"pyXSDTypeName");
            if (xsdType.length() == 0)
                xsdType = getSchemaType(prop.getType());

            // The xsd: prefix is always added here, so a pyXSDTypeName value must have no prefix.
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
			// Only the namespace is given, with no schemaLocation; the schemas themselves sit in
			// the same types section.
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
		// Maps single-character type codes to XML Schema type names without a prefix; any other
		// code gives "string".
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
	 * Serves the WSDL of a service class over HTTP GET ("...?wsdl"). The path tokens are
	 * "/&lt;type&gt;/&lt;package&gt;/&lt;class&gt;", in a multi-tenant system led by the tenant
	 * hash; the WSDL is built from the Rule-Service-&lt;type&gt; rules of that package and class,
	 * read with the package's service requestor, and written to the response map.
	 *
	 * @throws PRRuntimeException when the path names no service rules, or they cannot be read
	 */
	public static void serveWSDL(String aContextURI, String[] aTokens, Map aRequestMap, Map aResponseMap, String aTenantName, String aEncoding)
		throws UnsupportedEncodingException
	{
		// When aTokens[1] is a service type such as SOAP, the type is at index 1, the package at 2
		// and the class at 3. Otherwise index 1 holds the tenant hash and everything moves one
		// place along; fewer tokens than that throw ArrayIndexOutOfBoundsException.
		int first = isServiceType(aTokens[1]) ? 1 : 2;
		final String soapType = aTokens[first];
		final String packageName = aTokens[first + 1];
		final String className = aTokens[first + 2];

		// Filled inside the runnable and read after doWithRequestorLocked returns.
		final List methodList = new ArrayList();
		String requestorInfo = PREngineProvider.getSession().getRequestorInfoForPackage(packageName);
		PREngineProvider.getSession().doWithRequestorLocked(requestorInfo, 1, 0L, null, null, null, null,
			new EngineRunnable()
			{
				public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
				{
					IPRThread thread = (IPRThread)aRequestor.getThread("STANDARD");
					ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
					// Lists the rules of class Rule-Service-<type> whose pyCusPackage and
					// pyCusClass equal the package and class from the path.
					listPage.putString("pyObjClass", "Rule-Service-" + soapType);
					listPage.putString("pyMaxRecords", "0");
					addCondition(listPage, "pyCusPackage", packageName);
					addCondition(listPage, "pyCusClass", className);
					try
					{
						thread.getDatabase().list(listPage, false);
						ClipboardProperty results = listPage.getProperty("pxResults");
						for (int i = 1; i <= results.size(); i++)
						{
							// Each list result is opened by its pzInsKey to get the full rule
							// page.
							methodList.add(thread.getDatabase().open(results.getPageValue(i).getString("pzInsKey"), false));
						}
					}
					catch (DatabaseException e)
					{
						// A database failure becomes a PRRuntimeException naming the rule type,
						// package and class.
						throw new PRRuntimeException("Couldn't read the Rule-Service-" + soapType + " rules of " + packageName + "." + className, e);
					}
					return null;
				}
			},
			PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantName).getTenantIdentifier());

		// An empty result stops here with a PRRuntimeException, before any response entry is set.
		if (methodList.isEmpty())
		{
			throw new PRRuntimeException("No Rule-Service-" + soapType + " rules found for " + packageName + "." + className);
		}

		// Rebuilds the path from index 1 on, tenant hash included, so the endpoint becomes, for
		// example, <context>/PRSOAPServlet/SOAP/Pkg/Cls.
		StringBuffer path = new StringBuffer();
		for (int i = 1; i < aTokens.length; i++)
		{
			path.append('/').append(aTokens[i]);
		}
		StringMap params = new HashStringMap();
		// The rule type is always Service, with the class as both service and portType name.
		// pyNamespace and pyAddImports are not set, so the target namespace comes from
		// createServiceURN and no imports are written.
		params.putString("pyRuleType", "Service");
		params.putString("pySOAPType", soapType);
		params.putString("pyPackageName", packageName);
		params.putString("pyServiceName", className);
		params.putString("pyPortType", className);
		params.putString("pyServiceURL", aContextURI + "/PRSOAPServlet" + path);
		params.putString("pyTenantName", aTenantName);
		String wsdlData = new WSDLUtils(params, methodList).createWSDL();

		// The charset in the content type and the encoding of the bytes both come from aEncoding;
		// an unknown name makes getBytes throw UnsupportedEncodingException.
		aResponseMap.put("com.lanritec.web.response.content_type", "text/xml;charset=" + aEncoding);
		aResponseMap.put("com.lanritec.web.response.http_status", Integer.valueOf(200));
		aResponseMap.put("com.lanritec.web.response.result_bytes", wsdlData.getBytes(aEncoding));
	}

	private static boolean isServiceType(String aToken)
	{
		// Case-sensitive, except for sap.
		return aToken.equals("SOAP") || aToken.equals("dotNet") || aToken.equals("BPEL") || aToken.equalsIgnoreCase("sap");
	}

	private static void addCondition(ClipboardPage aListPage, String aField, String aValue)
	{
		ClipboardPage condition = aListPage.getProperty("pyCondition").getPageValue(-1);
		condition.putString("pyConditionFieldName", aField);
		condition.putString("pyConditionOperation", "=");
		condition.putString("pyConditionValue1", aValue);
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
}
