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
 * This is an interface that allows access to the information that can be gathered from any WSDL file.
 */
public interface WebSvcsParser {
	/**
	 * Access to one parsed WSDL; one of the parse methods must run once before any getter, and
	 * most getters act on the current service and port set through the setters.
	 */
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
			.register("$Id: WebSvcsParser.java 69724 2013-09-24 19:19:02Z SamTaylor $");

	/**
	 * Parse needs to be called only once before any other get methods are called on it.
	 *
	 * @param wsdlUrl
	 *            The URL of the WSDL file.
	 * @throws PRException
	 *             If URL cannot be read or parsed.
	 */
	public abstract void parse(String wsdlUrl) throws PRException;

	/**
	 * Parse needs to be called only once before any other get methods are called on it.
	 *
	 * @param wsdlFileReader
	 *            The reader for the WSDL file that needs to be parsed
	 * @throws PRException
	 *             If the WSDL cannot be read or parsed.
	 */
	public abstract void parse(Reader wsdlFileReader) throws PRException;

	/**
	 * Sets the WSDL url in the class variable that has to be passed to the WSDL4J API for parsing. This call allows parsing relative locations to this WSDL url.
	 *
	 * @param wsdlURL
	 *            the url of the WSDL file that has to be parsed
	 */
	public abstract void setWSDLURL(String wsdlURL);

	/**
	 * Returns the WSDL url that is being parsed.
	 *
	 * @return the WSDL URL
	 */
	public abstract String getWSDLURL();

	/**
	 * This getter method gets the target URI Namespace of the WSDL file as defined by the targetNamespace attribute in the definition element.
	 *
	 * @return A String containing the targetNamespace attribute value of the definitions tag
	 */
	public abstract String getTargetNamespaceURI();

	/**
	 * This method gets the names of the services that are defined in the WSDL file.
	 *
	 * @return A list of the service names defined in the WSDL file.
	 */
	public abstract List getServiceNames(QName svcName);

	/**
	 * Returns the currently selected service name, as set by the {@link #setCurrentService} method.
	 *
	 * @return currently selected service name
	 */
	public abstract QName getCurrentService();

	/**
	 * This method sets the currently selected service.
	 */
	public abstract void setCurrentService(QName serviceName);

	/**
	 * Returns a list of all PORT names supported by the service.
	 * <p>
	 *
	 * @param serviceName
	 *            The QName representation of the service name.
	 * @return The list of defined port names defined in the WSDL file
	 */
	public abstract List getPortList(QName serviceName);

	/**
	 * Sets the currently selected PORT name.
	 * <p>
	 *
	 * @param portName
	 *            the name of the port to be set
	 */
	public abstract void setCurrentPort(String portName);

	/**
	 * Gets the currently selected PORT name.
	 * <p>
	 *
	 * @return the current port name
	 */
	public abstract String getCurrentPort();

	/**
	 * @return the SOAP version of the current port as a String
	 */
	public abstract String getSOAPVersionForCurrentPort();

	/**
	 * @return the SOAP url as a String
	 */
	public abstract String getSOAPAddressForCurrentPort();

	/**
	 * This gets the binding name in the form {namespaceURI}bindingName where the namespaceURI is the targetNamespaceURI
	 *
	 * @return the binding name of the current port
	 */
	public abstract QName getCurrentBinding();

	/**
	 * This gets the portType name of the current port
	 *
	 * @return the portType name of the current port
	 */
	public abstract QName getCurrentPortType();

	/**
	 * Returns the method signatures of the operations supported by the service.
	 *
	 * @return an array of Strings that are the Method Signature
	 */
	public abstract String[] getSOAPMethodSignatures();

	/**
	 * This method retrieves the SOAP Action information for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return SOAP action corresponding to the operation method
	 */
	public abstract String getSOAPAction(String methodSignature);

	/**
	 * This method retrieves the style for the operation method whose signature is passed
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return style of the operation message
	 */
	public abstract String getOperationStyle(String methodSignature);

	/**
	 * This method retrieves the use information for the operation method whose signature is passed
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return use information specifying that contents in the message are encoded or literal
	 */
	public abstract String getEncodedOrLiteral(String methodSignature);

	/**
	 * This method retrieves the encoding style information for the operation method whose signature is passed
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return the encoding style of the operation message
	 */
	public abstract String getEncodingStyle(String methodSignature);

	/**
	 * This method retrieves the namespace URI information for the operation method whose signature is passed
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return the namespace URI for the body content
	 */
	public abstract String getNamespaceURI(String methodSignature);

	/**
	 * This method retrieves the parameterOrder information for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The unique method signature for the operation defined in the PortType
	 * @return The parameter order of the operation message
	 */
	public abstract String getParameterOrder(String methodSignature);

	/**
	 * This method retrieves the input message for a particular method.
	 *
	 * @param methodSignature
	 *            The method signature returned from getSOAPMethodSignatures
	 * @return The message that has to be passed as input to that method defined in the PortType of the WSDL
	 */
	public abstract String getInputMessageName(String methodSignature);

	/**
	 * This method retrieves the output message for a particular method.
	 *
	 * @param methodSignature
	 *            The method signature returned from getSOAPMethodSignatures
	 * @return The message that has to be passed as output to that method defined in the PortType of the WSDL
	 */
	public abstract String getOutputMessageName(String methodSignature);

	/**
	 * This method retrieves the request headers for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @return An Array of String values :request headers for the operation method
	 */
	public abstract String[] getRequestHeaders(String methodSignature);

	/**
	 * This method checks whether an element is defined as a Part for a header
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param headerName
	 *            The request header name to check
	 * @return boolean value indicating whether header is an element
	 */
	public abstract boolean requestHeaderIsElement(String methodSignature, String headerName);

	/**
	 * This method gets the QName for a header
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param headerName
	 *            The request header name
	 * @return QName indicating namespace URI and local name for the header part
	 */
	public abstract QName getRequestHeaderQName(String methodSignature, String headerName);

	/**
	 * This method retrieves the response headers for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @return An Array of String values : response headers for the operation method
	 */
	public abstract String[] getResponseHeaders(String methodSignature);

	/**
	 * This method checks whether an element is defined as a Part for a header
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param headerName
	 *            The response header name to check
	 * @return boolean value indicating whether header is an element
	 */
	public abstract boolean responseHeaderIsElement(String methodSignature, String headerName);

	/**
	 * This method gets the QName for a header
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param headerName
	 *            The response header name
	 * @return QName indicating namespace URI and local name for the header part
	 */
	public abstract QName getResponseHeaderQName(String methodSignature, String headerName);

	/**
	 * This method retrieves the request parameters for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @return An Array of String values : request parameters for the operation method
	 */
	public abstract String[] getRequestParameters(String methodSignature);

	/**
	 * This method checks whether an element is defined as a Part for a parameter
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param paramName
	 *            The request parameter name
	 * @return boolean value indicating whether parameter is an element
	 */
	public abstract boolean requestParameterIsElement(String methodSignature, String paramName);

	/**
	 * This method gets the QName for a parameter
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param paramName
	 *            The request parameter name
	 * @return QName indicating namespace URI and local name for the parameter part
	 */
	public abstract QName getRequestParameterQName(String methodSignature, String paramName);

	/**
	 * This method retrieves the response parameters for the operation method whose signature is passed.
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @return An Array of String values : response parameters for the operation method
	 */
	public abstract String[] getResponseParameters(String methodSignature);

	/**
	 * This method checks whether an element is defined as a Part for a parameter
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param paramName
	 *            The response parameter name
	 * @return boolean value indicating whether parameter is an element
	 */
	public abstract boolean responseParameterIsElement(String methodSignature, String paramName);

	/**
	 * This method gets the QName for a response parameter
	 *
	 * @param methodSignature
	 *            The signature of the operation defined in the PortType of the WSDL
	 * @param paramName
	 *            The response parameter name
	 * @return QName indicating namespace URI and local name for the parameter part
	 */
	public abstract QName getResponseParameterQName(String methodSignature, String paramName);

	/**
	 * This method determines if the SOAP information of the given service is valid.
	 *
	 * @param serviceName
	 *            The QName representation of the service name.
	 * @return A String value indicating if the specified SOAP service is valid or not.
	 */
	public abstract String validateService(QName serviceName);

	/**
	 * @return true if the current port is a valid SOAP port
	 */
	public abstract boolean hasValidSOAPPort();

	/**
	 * This method returns the WSDL4J specific protocol of the current binding
	 */
	public abstract String getBindingProtocolForCurrentPort();

	/**
	 * Returns the HTTP binding element of the current binding.
	 */
	public abstract HTTPBinding getHTTPBinding();

	/**
	 * Returns the HTTP operation element for the given operation.
	 */
	public abstract HTTPOperation getHTTPOperation(String operation);

	/**
	 * Returns the HTTP address element of the current port.
	 */
	public abstract HTTPAddress getHTTPAddress();

	/**
	 * Returns the HTTP address element of the given port.
	 *
	 * @param port
	 *            the WSDL port
	 * @return the HTTP address element of the port
	 */
	public abstract HTTPAddress getHTTPAddress(Port port);

	/**
	 * Returns the JMS binding information of the service.
	 *
	 * @return A map where each of the property name is a key and value is a value to that key.
	 */
	public abstract Map retrieveJMSBindingInformation();

	/**
	 * Returns the input parts of the given operation.
	 */
	public abstract String[] getOperationInputParts(String operationName);

	/**
	 * Output counterpart of getOperationInputParts.
	 */
	public abstract String[] getOperationOutputParts(String operationName);

	/**
	 * @return true if the current port is a valid HTTP port
	 */
	public abstract boolean hasValidHTTPPort();

	/**
	 * Returns the scheme used to process relative URIs for the given method.
	 */
	public abstract String getHTTPRelativeURIScheme(String methodSignature);

	/**
	 * Sets the package name used for generated classes.
	 *
	 * @param PackageName
	 *            the package name
	 */
	public abstract void setPackageName(String PackageName);

	/**
	 * Input, Output and Operation are the WSDL4J objects for the given method signature.
	 */
	public abstract Input getInput(String methodSignature);

	public abstract Output getOutput(String methodSignature);

	public abstract Operation getOperation(String methodSignature);

	// WS-Addressing support
	public abstract UsingAddressing getUsingAddressing();

	/**
	 * Action header values for WS-Addressing; may hold more than one entry.
	 */
	public abstract List resolveAddressingActionHeader(String methodSignature);

	public abstract EndpointReference getEndpointReference();

	/**
	 * Get the Definition on which this WSDL file is based.
	 */
	public abstract Definition getDefinition();

	/**
	 * Returns a string description of this parser.
	 */
	@Override
	public abstract String toString();

	/**
	 * @return the name of the current service
	 */
	public abstract String getServiceName();

	/**
	 * @return the name of the current port
	 */
	public abstract String getPortName();

	/**
	 * Returns the SOAP URL address of the current port.
	 *
	 * @return the SOAP URL
	 */
	public abstract String getSOAPURL();

	/**
	 * @return the address element of the current port
	 */
	public abstract ExtensibilityElement getPortAddress();

	/**
	 * @return the name of the current binding
	 */
	public abstract String getBindingName();

	/**
	 * @return list of operations defined for the current binding
	 */
	public abstract List getBindingOperations();

	/**
	 * Returns the portType name of the current port as a String; getCurrentPortType returns it as
	 * a QName.
	 */
	public abstract String getPortTypeName();

	/**
	 * @return all the methods as array of String
	 */
	public abstract String[] getMethods();

	/**
	 * The BySig methods take the signature returned by getSOAPMethodSignatures, like their
	 * unsuffixed twins.
	 */
	public abstract String getSOAPActionBySig(String methodSignature);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return the operation style of the given method
	 */
	public abstract String getOperationStyleBySig(String methodSignature);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return the encoded or literal value of the current method in String form
	 */
	public abstract String getEncodedOrLiteralBySig(String methodSignature);

	public abstract String getEncodingStyleBySig(String methodSignature);

	public abstract String getNamespaceURIBySig(String methodSignature);

	public abstract String getParameterOrderBySig(String methodSignature);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return header array
	 */
	public abstract String[] getRequestHeadersBySig(String methodSignature);

	/**
	 * Header and parameter lookups come in three forms each: element name, type and, for headers,
	 * use; each exists with and without BySig.
	 */
	public abstract String getRequestHeaderElementName(String methodSignature, String headerName);

	public abstract String getRequestHeaderElementNameBySig(String methodSignature, String headerName);

	public abstract String getRequestHeaderType(String methodSignature, String headerName);

	public abstract String getRequestHeaderTypeBySig(String methodSignature, String headerName);

	public abstract String getRequestHeaderUseBySig(String methodSignature, String headerName);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return header array
	 */
	public abstract String[] getResponseHeadersBySig(String methodSignature);

	public abstract String getResponseHeaderElementName(String methodSignature, String headerName);

	public abstract String getResponseHeaderElementNameBySig(String methodSignature, String headerName);

	public abstract String getResponseHeaderType(String methodSignature, String headerName);

	public abstract String getResponseHeaderTypeBySig(String methodSignature, String headerName);

	public abstract String getResponseHeaderUseBySig(String methodSignature, String headerName);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return parameter names
	 */
	public abstract String[] getRequestParametersBySig(String methodSignature);

	public abstract QName getRequestParameterQNameBySig(String methodSignature, String paramName);

	public abstract String getRequestParameterElementName(String methodSignature, String paramName);

	public abstract String getRequestParameterElementNameBySig(String methodSignature, String paramName);

	public abstract String getRequestParameterType(String methodSignature, String paramName);

	public abstract String getRequestParameterTypeBySig(String methodSignature, String paramName);

	/**
	 * @param methodSignature
	 *            The signature of the operation defined in the WSDL as a PortType and used for SOAP communication.
	 * @return parameter names array
	 */
	public abstract String[] getResponseParametersBySig(String methodSignature);

	public abstract QName getResponseParameterQNameBySig(String methodSignature, String paramName);

	public abstract String getResponseParameterElementName(String methodSignature, String paramName);

	public abstract String getResponseParameterElementNameBySig(String methodSignature, String paramName);

	public abstract String getResponseParameterType(String methodSignature, String paramName);

	/**
	 * Index-based methods below number methods and parameters from zero.
	 */
	public abstract String getResponseParameterTypeBySig(String methodSignature, String paramName);

	/*
	 * Index-based access to operation parameters
	 */

	/**
	 * @param methodIndex
	 *            the index of the referenced method
	 * @return an array of String values
	 */
	public abstract String[] getOperationInputParameters(int methodIndex);

	/**
	 * @param methodIndex
	 *            the index of the referenced method
	 * @param inputParmIndex
	 *            a value of zero represents the first input 'parameter' for the referenced method
	 * @return the type of the input parameter
	 */
	public abstract String getInputParameterType(int methodIndex, int inputParmIndex);

	/**
	 * @param methodIndex
	 *            the index of the referenced method
	 * @return an array of String values
	 */
	public abstract String[] getOperationOutputParameters(int methodIndex);

	/**
	 * @param methodIndex
	 *            the index of the referenced method
	 * @param outputParmIndex
	 *            the index of the output parameter
	 * @return type
	 */
	public abstract String getOutputParameterType(int methodIndex, int outputParmIndex);

	/**
	 * input chooses between input (true) and output (false) parameters for the given indices.
	 */
	public abstract String getParameterNativeType(boolean input, int methodIndex, int pIndex);

	/**
	 * @param prefix
	 *            namespace prefix defined in the WSDL
	 * @return namespace URI
	 */
	public abstract String getNamespaceURIForPrefix(String prefix);

	/**
	 * @param fullName
	 *            QName
	 * @return local name
	 */
	public abstract String getLocalNamePart(String fullName);

	/**
	 * @param fullName
	 *            QName
	 * @return namespace prefix
	 */
	public abstract String getNamespacePrefixPart(String fullName);

	/**
	 * Returns the binding protocol of the current port.
	 *
	 * @return a String representation of the current Port protocol.
	 */
	public abstract String getBindingProtocol();

	/**
	 * @param messageType
	 *            the message name
	 * @return the JMS message type associated with the message
	 */
	public abstract String getJMSMessageType(String messageType);

	/**
	 * JMS request properties for the method at the given index.
	 */
	public abstract List getJMSMessageRequestProperties(int methodIndex);

	// XML schema type and element lookups
	public abstract boolean typeIsDefined(QName typeName);

	/**
	 * All schema lookups take a QName, so namespace and local name both must match.
	 */
	public abstract boolean elementIsDefined(QName typeName);

	public abstract boolean isBuiltInType(QName typeName);

	public abstract boolean isSimpleType(QName typeName);

	public abstract boolean elementHasSimpleType(QName typeName);

	public abstract QName getElementType(QName element);

	/**
	 * Returns the Axis Java class name generated for a type or element.
	 */
	public abstract String getAxisClassForType(QName typeName);

	public abstract String getAxisClassForElement(QName element);

	// Axis client class support
	public abstract String getAxisBindingStubClass(QName bindingStubClass);

	public abstract boolean axisClientIsInitialized(String topPackage);

	public abstract void initializeAxisClientClasses(List listOfClassesToLoad);

	/**
	 * Returns <code>true</code> if and only if this parser was initialized using a generated Axis proxy class
	 * 
	 * @return the status of the client generation
	 */
	public abstract boolean axisClientIsGenerated();

	/**
	 * Generates the Axis client classes into targetPkgName; may throw PRException.
	 */
	public abstract List generateAxisClientClasses(String targetPkgName, String refPkgName) throws PRException;

}
