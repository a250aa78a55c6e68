package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.addressing.EndpointReference;
import javax.wsdl.extensions.addressing.UsingAddressing;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.xml.namespace.QName;

/**
 * Provides some abstraction for general XML Schema and WSDL document within a Web Services SOAP context
 */
public interface WebSvcsParser {
	/**
	 * The version string is registered with ModuleVersion when the interface is first initialized,
	 * so the registration happens as soon as any constant of this interface is read.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: WebSvcsParser.java 0 2019-10-10 14:59:57Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	
	/**
	 * Parses the WSDL document found at the given URL, and reports a failure to read or parse it
	 * as a PRException.
	 */
	public void parse (String wsdlURL) throws PRException;

	/**
	 * Parses the WSDL text read from the given Reader instead of from a URL. Failures are reported
	 * as a PRException.
	 */
	public void parse (Reader r) throws PRException;
	
	public void setWSDLURL(String wsdlURL);
	
	public String getWSDLURL();
	
	public String getTargetNamespaceURI();

	/**
	 * Returns the service names found in the parsed document. The list is raw, so callers must
	 * cast each element.
	 */
	public List getServiceNames(QName serviceQName);

	/**
	 * Selects the service that the current-port and per-method lookups below work against.
	 */
	public void setCurrentService(QName serviceQName);
	
	public QName getCurrentService();

	public List getPortList(QName serviceQName);

	/**
	 * The port is selected by its local name only, and is resolved within the current service.
	 */
	public void setCurrentPort(String portLN);
	
	public String getCurrentPort();

	/**
	 * Reports the SOAP version of the binding used by the currently selected port.
	 */
	public String getSOAPVersionForCurrentPort();
	
	public String getSOAPAddressForCurrentPort();
	
	public QName getCurrentBinding();
	
	public QName getCurrentPortType();
	
	/**
	 * The signatures returned here are the keys that every method taking a methodSignature
	 * argument expects.
	 */
	public String[] getSOAPMethodSignatures();
	
	public String getSOAPAction(String methodSignature);

	public String getOperationStyle(String methodSignature);

	public String getEncodedOrLiteral(String methodSignature);

	public String getEncodingStyle(String methodSignature);

	public String getNamespaceURI(String methodSignature);

	public String getParameterOrder(String methodSignature);

	public String getInputMessageName(String methodSignature);

	public String getOutputMessageName(String methodSignature);

	public String[] getRequestHeaders(String methodSignature);

	/**
	 * Tells whether the header part is declared through an element rather than a type, which
	 * decides whether the element QName or the type QName applies.
	 */
	public boolean requestHeaderIsElement(String methodSignature, String headerMsgPartName);

	public QName getRequestHeaderQName(String methodSignature, String headerMsgPartName);

	public String[] getResponseHeaders(String methodSignature);

	public boolean responseHeaderIsElement(String methodSignature, String headerMsgPartName);

	public QName getResponseHeaderQName(String methodSignature, String headerMsgPartName);

	public String[] getRequestParameters(String methodSignature);

	/**
	 * Tells whether the body part is declared through an element rather than a type.
	 */
	public boolean requestParameterIsElement(String methodSignature, String parameterMsgPartName);

	public QName getRequestParameterQName(String methodSignature, String parameterMsgPartName);

	public String[] getResponseParameters(String methodSignature);

	public boolean responseParameterIsElement(String methodSignature, String parameterMsgPartName);

	public QName getResponseParameterQName(String methodSignature, String parameterMsgPartName);

	/**
	 * Checks the named service and returns the result as a String rather than a boolean.
	 */
	public String validateService(QName serviceQName);

	/**
	 * Tells whether the current service offers a port that has a SOAP binding.
	 */
	public boolean hasValidSOAPPort();

	public String getBindingProtocolForCurrentPort();

	/**
	 * Returns the HTTP binding extension of the current port, for use with HTTP-bound services.
	 */
	public HTTPBinding getHTTPBinding();

	public HTTPOperation getHTTPOperation(String methodSignature);

	public HTTPAddress getHTTPAddress();
	
	/**
	 * Reads the HTTP address of the given port rather than the current one.
	 */
	public HTTPAddress getHTTPAddress(Port port);

	public String[] getOperationInputParts(String methodSignature);

	public String[] getOperationOutputParts(String methodSignature);

	/**
	 * Tells whether the current service offers a port that has an HTTP binding.
	 */
	public boolean hasValidHTTPPort();
	
	public String getHTTPRelativeURIScheme(String methodSignature);
	
	/**
	 * Collects the JMS binding settings into a raw map.
	 */
	public Map retrieveJMSBindingInformation();

	public Input getInput(String inputMessageName);

	public Output getOutput(String outputMessageName);

	public Operation getOperation(String OperationName);
	
	public UsingAddressing getUsingAddressing();
	
	/**
	 * Returns the addressing action headers for the given method as a raw list.
	 */
	public List resolveAddressingActionHeader(String methodSignature);

	public EndpointReference getEndpointReference();
	
	public Definition getDefinition();
	
	/**
	 * Redeclared here so that implementations describe the parser state in their own way.
	 */
	public String toString();
	
	/**
	 * Gets the unqualified name of the first defined service in the WSDL document
	 */
	public String getServiceName();
	
	/**
	 * Gets the unqualified name of the first defined port in the WSDL document
	 */
	public String getPortName();
	
	/* Gets the value of the attribute "location" (or "namespace")
	 * for the first "address" element found in the WSDL document
	 */
	public String getSOAPURL();
	
	/* Gets the model that represents the "address" element found
	 * the WSDL document
	 */
	public ExtensibilityElement getPortAddress();
	
	/**
	 * Gets the unqualified name of the first defined binding in the WSDL document
	 */
	public String getBindingName();
	
	/**
	 * Gets the list of operations in the default binding.
	 * Each entry in the list represents an "operation" element in the WSDL.
	 */
	public List getBindingOperations();
	
	/**
	 * Gets the unqualified name of the first defined portType in the WSDL document
	 */
	public String getPortTypeName();

	/**
	 * Gets the abbreviated API methods signatures for the operations in the default binding.
	 * The returned arrays of strings contain sequentially the operation name
	 * and an abbreviated list of the parameter names and types:
     *
	 * <ul>
	 * <li>	M					method
	 * <li>	.operationname=N	string with operation name (same as method name)
	 * <li>	.T					start parameter list
	 * <li>	.S					parameter type is string
	 * <li>	.I					parameter type is int
	 * <li>	.S					next parameter, same list as previous parameter
	 * <li>	.T					
	 * <li>	.(urn:clipmodule.ServiceParams.MethodInput)ClipMethodInput
	 * <li>	.S
	 * <li>	.(urn:clipmodule.ServiceParams.MethodInput2)ClipMethodInput2
	 * <li>	.S
	 * </ul>
	 */
	public String[]	getMethods();
	

	/**
	 * Gets the "soapAction" attribute Of the default operation binding for the specified
	 * method signature.
	 */
	public String getSOAPActionBySig(String methodSig);
	
	/**
	 * Gets the "style" attribute Of the default operation for the specified
	 * method signature
	 */
	public String getOperationStyleBySig(String methodSig);
	
	/**
	 * Gets the "use" attribute Of the default input operation for the specified
	 * method signature
	 */
	public String getEncodedOrLiteralBySig(String methodSig);
	
	/**
	 * Gets the "encodingStyle" attribute Of the default input operation for the specified
	 * method signature
	 */
	public String getEncodingStyleBySig(String methodSig);
	
	/**
	 * Gets the "namespace" attribute Of the default input operation for the specified
	 * method signature
	 */
	public String getNamespaceURIBySig(String methodSig);
	
	/**
	 * Gets the "parameterOrder" attribute Of the default input operation for the specified
	 * method signature
	 */
	public String getParameterOrderBySig(String methodSig);

	/**
	 * Gets the message (part) names of the input SOAP header parameters
	 * for a method signature (from the Input element of the specified operation)
	 */
	public String[] getRequestHeadersBySig(String methodSig);
	
	/**
	 * Gets the element name of a SOAP header parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestHeaderElementName(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the element name of a SOAP header parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Input element of the specified operation)
	 * given a custom method signature
	 */
	public String getRequestHeaderElementNameBySig(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the type name of a SOAP header parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestHeaderType(String methodSig,
										String headerMsgPartName);
	
	/**
	 * Gets the type name of a SOAP header parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Input element of the specified operation)
	 * given a custom method signature 
	 */
	public String getRequestHeaderTypeBySig(String methodSig,
										String headerMsgPartName);

	/**
	 * Gets the "use" attribute Of the default input operation for the specified
	 * header parameter and method signature
	 */
	public String getRequestHeaderUseBySig(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the message (part) names of the output SOAP header parameters
	 * for a method signature (from the Output element of the specified operation)
	 */
	public String[] getResponseHeadersBySig(String methodSig);
	
	/**
	 * Gets the element name of a SOAP header parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseHeaderElementName(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the element name of a SOAP header parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Output element of the specified operation)
	 * given a custom method signature
	 */
	public String getResponseHeaderElementNameBySig(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the type name of a SOAP header parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseHeaderType(String methodSig,
										String headerMsgPartName);
	
	/**
	 * Gets the type name of a SOAP header parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Output element of the specified operation)
	 * given a custom method signature 
	 */
	public String getResponseHeaderTypeBySig(String methodSig,
										String headerMsgPartName);

	/**
	 * Gets the "use" attribute Of the default output operation for the specified
	 * header parameter and method signature
	 */
	public String getResponseHeaderUseBySig(String methodSig,
												String headerMsgPartName);
	
	/**
	 * Gets the message (part) names of the input SOAP body parameters
	 */
	public String[] getRequestParametersBySig(String methodSig);


	/**
	 * Gets the qualified name of the input SOAP body parameter
	 * with the specified local name for a method signature - 
     * The parameter must be defined as an element (from the 'element' attribute 
     * of the message part in the Input element of the specified operation)
	 */
	public QName getRequestParameterQNameBySig(String methodSig, String parameterMsgPartName);

	/**
	 * Gets the element name of a SOAP body parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestParameterElementName(String methodSig,
												String parameterMsgPartName);
	
	/**
	 * Gets the element name of a SOAP body parameter given a custom method signature
	 * that is defined as an element (from the 'element' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestParameterElementNameBySig(String methodSig,
												String parameterMsgPartName);
	
	/**
	 * Gets the type name of a SOAP body parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestParameterType(String methodSig,
											String parameterMsgPartName);
	
	/**
	 * Gets the type name of a SOAP body parameter given a custom method signature
	 * that is defined as a type (from the 'type' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getRequestParameterTypeBySig(String methodSig,
											String parameterMsgPartName);

	/**
	 * Gets the message (part) names of the output SOAP body parameters
	 */
	public String[] getResponseParametersBySig(String methodSig);
	
	/**
	 * Gets the qualified name of the output SOAP body parameter
	 * with the specified local name for a method signature - 
     * The parameter must be defined as an element (from the 'element' attribute 
     * of the message part in the Output element of the specified operation)
	 */
	public QName getResponseParameterQNameBySig(String methodSig, String parameterMsgPartName);

	/**
	 * Gets the element name of a SOAP body parameter that is defined
	 * as an element (from the 'element' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseParameterElementName(String methodSig,
												String parameterMsgPartName);
	
	/**
	 * Gets the element name of a SOAP body parameter given a custom method signature
	 * that is defined as an element (from the 'element' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseParameterElementNameBySig(String methodSig,
												String parameterMsgPartName);
	
	/**
	 * Gets the type name of a SOAP body parameter that is defined
	 * as a type (from the 'type' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseParameterType(String methodSig,
											String parameterMsgPartName);
	
	/**
	 * Gets the type name of a SOAP body parameter given a custom method signature
	 * that is defined as a type (from the 'type' attribute of the message part
	 * in the Output element of the specified operation)
	 */
	public String getResponseParameterTypeBySig(String methodSig,
											String parameterMsgPartName);
	
	/**
	 * Gets the parameter names of the input parameters
	 * for the specified operation index
	 * (from the Input part element of the specified operation)
	 */
	public String[] getOperationInputParameters(int opIndex);
	
	/**
	 * Gets the parameter type of the input parameter
	 * given the operation index and parameter index
     *
	 * from the 'element' attribute of the message part
	 * in the Input element of the specified operation)
	 */
	public String getInputParameterType(int opIndex, int parameterIndex);
	
	/**
	 * Gets the parameter names of the output parameters
	 * for the specified operation index
	 * (from the Output part element of the specified operation)
	 */
	public String[] getOperationOutputParameters(int opIndex);
	
	/**
	 * Gets the parameter type of the output parameter
	 * given the operation and parameter indices
     * (currently from the 'element' attribute of the message part
     * in the Output element of the specified operation)
	 */
	public String getOutputParameterType(int opIndex, int parameterIndex);
	
	/**
	 * Gets the native type mapping for an XML parameter type
	 * given an operation index, parameter index,
	 * and whether the parameter is from an input or output context
	 * @param inputContext
	 * @param opIndex
	 * @param parameterIndex
	 */
	public String getParameterNativeType(boolean inputContext,
														int opIndex, int parameterIndex);
	
	/**
	 * Gets the namespace URI for the the specified namespace prefix
	 */
	public String getNamespaceURIForPrefix(String prefix);

	/**
	 * Gets the name part of a QName (Qualified Name) value
	 */
	public String getLocalNamePart(String QName);

	/**
	 * Gets the namespace prefix part of a QName (Qualified Name) value
	 */
	public String getNamespacePrefixPart(String QName);
	
	/* 
	 * Gets the binding protocol for the set of bindings
	 */
	public String getBindingProtocol();
	
	/* Given the name of a JMS message as found in the WSDL
	 * get the message type (Text, Bytes)
	 */
	public String getJMSMessageType(String messageName);
	
	/* Given the index of a JMS message operation as found in the WSDL,
	 * get a list of request properties
	 */
	public List getJMSMessageRequestProperties(int messageOpIndex);
	
	/**
	 * Sets the package name. This name is used to determine the Java package
	 * of the Axis custom data classes generated from the parsing of the WSDL
	 * (which happens before the generation of the client binding classes)
	 */
	public void setPackageName(String packageName);
	
	/**
	 * Determines if a data type has been previously defined, either as a complex type
	 * or as a declared type.
	 */
	public boolean typeIsDefined(QName typeQName);
	
	/**
	 * Determines if an element has been previously defined
	 */
	public boolean elementIsDefined(QName typeQName);
	
	/**
	 * Determines if a data type is a built-in XML Schema type
	 */
	public boolean isBuiltInType(QName typeQName);
	
	/**
	 * Determines if a data type is a built-in or declared simple type
	 */
	public boolean isSimpleType(QName typeQName);

	/**
	 * Determines if an element is defined with a simple type
	 */
	public boolean elementHasSimpleType(QName elementQName);
	
	/**
	 * Get the qualified type name of an element
	 */
	public QName getElementType(QName elementQName);
	
	/**
	 * Get the Java class (including package qualifier) from Axis generated data classes
	 * to use with a data type as defined in the WSDL
	 */
	public String getAxisClassForType(QName typeQName);
	
	/**
	 * Get the Java class (including package qualifier) from Axis generated data classes
	 * to use with a request or response data element as defined in the WSDL
	 */
	public String getAxisClassForElement(QName elementQName);
	
	/**
	 * Get the Java class (including package qualifier) from Axis generated binding classes
	 * to use with a web service request
	 */
	public String getAxisBindingStubClass(QName portName);
	
	/**
	 * Tells whether the Axis client classes are already present under the given local path.
	 */
	public boolean axisClientIsInitialized(String localPath);
	
	/**
	 * Accepts string data in the same layout that generateAxisClientClasses returns.
	 */
	public void initializeAxisClientClasses(List stringData);

	/**
	 * Tells whether the Axis client classes have been generated for this parser.
	 */
	public boolean axisClientIsGenerated();

	/**
	 * Generates the Java data and binding classes to use with Axis RPC/Encoded processing
	 * @param outputPath
	 * @param packageName
	 * @return
	 * List of string data containing the generated classes in the format:
     *
	 * <p>"0", "NumberOfGeneratedClasses (as a String)"	- string array length declaration
	 * <p>"1", "qualified class name" - first generated class (string array length declaration)
	 * <p>"2", "source code for the first class"
	 * <p>"3", "qualified class name" - second generated class (string array length declaration)
	 * <p>"4", "source code for the second class"
	 * <br>&nbsp;
     *
	 */
	public List generateAxisClientClasses(String outputPath, String packageName)
																			throws PRException;

}
