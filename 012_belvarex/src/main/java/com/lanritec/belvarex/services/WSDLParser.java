package com.lanritec.belvarex.services;

import com.ibm.wsdl.util.xml.DOM2Writer;
import com.lanritec.apache.axis.utils.ClassUtils;
import com.lanritec.apache.axis.wsdl.symbolTable.Type;
import com.lanritec.apache.axis.wsdl.symbolTable.TypeEntry;
import com.lanritec.apache.axis.wsdl.toJava.Emitter;
import com.lanritec.apache.axis.wsdl.toJava.Utils;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.WebSvcsParser;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WSDLParser
implements WebSvcsParser
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: WSDLParser.java,v 1.45 2006/06/14 16:25:10 jdoe Exp $");

	/**
	 * The class literal is cached in a static field and created lazily through classForName.
	 */
	private static final LogHelper oLog = new LogHelper(WSDLParser.wsdlParserClass == null ? (wsdlParserClass = classForName("com.lanritec.belvarex.services.WSDLParser")) : WSDLParser.wsdlParserClass);

	private static final PRCompiler gCompiler = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler();
	private static final PRClassLoader gLoader = (PRClassLoader) ((PRNodeImpl) PREnvironment.getNodeContainer()).getClassLoader();

	private static final String
		NS_URI_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/", //$NON-NLS-1$
		NS_URI_JAVA = "http://schemas.xmlsoap.org/wsdl/java/", //$NON-NLS-1$
		NS_URI_JMS = "http://schemas.xmlsoap.org/wsdl/jms/", //$NON-NLS-1$
		NS_URI_EJB = "http://schemas.xmlsoap.org/wsdl/ejb/", //$NON-NLS-1$
		NS_URL_SQL = "http://schemas.lanritec.com/wsdl/sql/", //$NON-NLS-1$
		NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/", //$NON-NLS-1$
		NS_URI_XSD2001 = "http://www.w3.org/2001/XMLSchema", //$NON-NLS-1$
		NS_URI_XSD2000 = "http://www.w3.org/2000/XMLSchema", //$NON-NLS-1$
		NS_URI_XSD1999 = "http://www.w3.org/1999/XMLSchema"; //$NON-NLS-1$

	private static final int
		MSG_DIRECTION_IN = 0,
		MSG_DIRECTION_OUT = 1;

	/**
	 * This is the maximum number of type-reference hops followed by resolveComplexType.
	 */
	private static final int MAX_TYPE_DEPTH = 50;

	//location of the engine classes, added to the compile path of generated Axis sources
	private static String gEnginePath;

	private Definition mWSDLInstance = null;

	private Document mWSDLDoc = null;

	private Node
		//the service node selected for web service invocation
		ndWSDLService = null,
		//the port node selected for web service invocation
		ndWSDLPort = null,
		//the binding node selected for web service invocation
		ndWSDLBinding = null,
		//the portType node selected for web service invocation
		ndWSDLPortType = null;

	private int mTypeDepth = 0;

	private Binding thisBinding = null;

	private Port thisPort = null;

	private Service thisService = null;

	private String thisBindingProtocol = null;

	private String defaultJMSBindingType = ""; //$NON-NLS-1$

	private List thisBindingOperations = null;

	private String mWSDLURL = null;

	private Emitter mEmitter = null;

	private Binding mCurrentBinding = null;

	static Class wsdlParserClass;

	static
	{
		gEnginePath = null;
		// The engine's location is found from where a known engine class was loaded. It is needed
		// later to compile the generated sources.
		gEnginePath = InitialConfiguration.findPathElement("com/lanritec/belvarex/engine/context/InitialConfiguration.class"); //$NON-NLS-1$
	}

	public WSDLParser()
	{
	}

	public WSDLParser(final String aWSDLURL)
	throws PRException
	{
		mWSDLURL = aWSDLURL;

		// Parsing happens while the object is constructed, so a failing URL or malformed WSDL
		// means no parser is created.
		parse(PRServiceUtils.resolveURL(aWSDLURL));
	}

	public final void parse(final String aSource)
	throws PRException
	{
		parse(new StringReader(aSource));
	}

	public final void parse(final Reader aReader)
	throws PRException
	{
		// The DOM is kept next to the WSDL model. Most of the name-based queries walk this DOM
		// directly.
		mWSDLDoc = XMLParserBase.parseDocument(aReader);

		try
		{
			WSDLFactory factory = WSDLFactory.newInstance();
			WSDLReader reader = factory.newWSDLReader();

			String documentBaseURI = null;

			if (mWSDLURL != null)
			{
				int pos = mWSDLURL.lastIndexOf("/"); //$NON-NLS-1$

				documentBaseURI = pos > -1 ? mWSDLURL.substring(0, pos + 1) : null;
			}

			mWSDLInstance = reader.readWSDL(documentBaseURI, mWSDLDoc);
		}
		catch (final WSDLException e)
		{
			throw new PRException("Couldn't parse WSDL document", e); //$NON-NLS-1$
		}
	}

	public void setWSDLURL(final String aWSDLURL)
	{
		mWSDLURL = aWSDLURL;
	}

	public String getWSDLURL()
	{
		return mWSDLURL;
	}

	/**
	 *  return the name of the first service found in this wsdl.
	 *
	 *@return    The serviceName value
	 */
	public final String getServiceName()
	{
		if (ndWSDLService == null)
		{
			Node ndService = getServiceNode();

			if (ndService == null)
			{
				return null;
			}
		}

		return getNamedAttributeValue(ndWSDLService, null, "name"); //$NON-NLS-1$
	}

	/**
	 *  return the name of the first port found in this wsdl.
	 *
	 *@return    The portName value
	 */
	public final String getPortName()
	{
		if (ndWSDLService == null)
		{
			Node ndService = getServiceNode();

			if (ndService == null)
			{
				return null;
			}
		}

		return getNamedAttributeValue(ndWSDLPort, null, "name"); //$NON-NLS-1$
	}

	/**
	 *  return the name of the first binding found in this wsdl.
	 *
	 *@return    The bindingName value
	 */
	public final String getBindingName()
	{
		if (ndWSDLBinding == null)
		{
			getBindingNode();
		}

		return getNamedAttributeValue(ndWSDLBinding, null, "name"); //$NON-NLS-1$
	}

	/**
	 *  return the name of the first portType found in this wsdl.
	 *
	 *@return    The portTypeName value
	 */
	public final String getPortTypeName()
	{
		if (ndWSDLPortType == null)
		{
			getPortTypeNode();
		}

		return getNamedAttributeValue(ndWSDLPortType, null, "name"); //$NON-NLS-1$
	}

	/**
	 *  return the names of all operations of the portType found in this wsdl.
	 *
	 *@return    The method names
	 */
	public final String[] getSOAPMethods()
	{
		if (ndWSDLPortType == null)
		{
			getPortTypeNode();
		}

		String[] methodNames = null;

		if (ndWSDLPortType.hasChildNodes())
		{
			NodeList nlOperations = ndWSDLPortType.getChildNodes();
			String[] tmpMethodNames = new String[nlOperations.getLength()];
			int methodCount = 0;

			for (int i = 0; i < nlOperations.getLength(); i++)
			{
				if (nlOperations.item(i).getNodeType() == Node.ELEMENT_NODE
						&& (nlOperations.item(i).getLocalName()).equals("operation") //$NON-NLS-1$
						&& (nlOperations.item(i).getNamespaceURI()).equals(NS_URI_WSDL))
				{
					tmpMethodNames[methodCount++] = getNamedAttributeValue(nlOperations.item(i), null, "name"); //$NON-NLS-1$
				}
			}

			methodNames = new String[methodCount];

			for (int j = 0; j < methodCount; j++)
			{
				methodNames[j] = tmpMethodNames[j];
			}
		}
		else
		{
			methodNames = new String[0];
		}

		return methodNames;
	}

	/**
	 *  return the parameter names of the input message of the named method.
	 *
	 *@param  methodName   the method name of this operation.
	 *@return              The request parameter names
	 */
	public final String[] getRequestParameters(final String methodName)
	{
		Node ndMessage = getInputMessageNode(methodName);

		String[] params = null;

		int paramCount = 0;

		if (ndMessage != null)
		{
			NodeList nlParts = ndMessage.getChildNodes();
			String[] tmpParams = new String[nlParts.getLength()];

			for (int i = 0; i < nlParts.getLength(); i++)
			{
				Node nd = nlParts.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part")) //$NON-NLS-1$
				{
					tmpParams[paramCount++] = getNamedAttributeValue(nd, null, "name"); //$NON-NLS-1$
				}
			}

			params = new String[paramCount];

			for (int j = 0; j < paramCount; j++)
			{
				params[j] = tmpParams[j];
			}
		}
		else
		{
			params = new String[0];
		}

		return params;
	}

	/**
	 *  return the soap object type of the named request parameter of the
	 *  named method.
	 *
	 *@param  methodName   the method name of this operation.
	 *@param  param        the parameter name.
	 *@return              The requestParameterType value
	 */
	public final String getRequestParameterType(final String methodName, final String param)
	{
		Node ndMessage = getInputMessageNode(methodName);

		if (ndMessage != null)
		{
			NodeList nl = ndMessage.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(param)) //$NON-NLS-1$
				{
					String opStyle = getOperationStyle(methodName);

					// Any style other than "rpc" or an empty string, including "document", reads
					// the part's element attribute and resolves it through the schemas. RPC reads
					// the type attribute.
					if (!opStyle.equals("rpc") && !opStyle.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						return resolveComplexType(getNamedAttributeValue(nd, null, "element")); //$NON-NLS-1$
					}

					return getNamedAttributeValue(nd, null, "type"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 * Returns the name of the element for a document-literal request parameter.
	 * This value will be {@code null} if the method is not document-literal,
	 * if the parameter does not exist, if the parameter is not based on an
	 * element, or if the WSDL document is not structured as expected.
	 *
	 * @param aMethodName The name of the method being executed.
	 * @param aParameterName The name of the parameter.
	 * @return The name of the element, or {@code null} if the method is not
	 * document-literal, the parameter does not exist, the parameter has a type
	 * instead of an element, or the WSDL document is not structured as expected.
	 */
	public final String getRequestParameterElementName(String aMethodName, String aParameterName)
	{
		Node ndMessage = getInputMessageNode(aMethodName);

		if (ndMessage != null)
		{
			NodeList nl = ndMessage.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(aParameterName)) //$NON-NLS-1$
				{
					String opStyle = getOperationStyle(aMethodName);

					// Element names are returned only for operations whose style is "document".
					if (opStyle.equals("document")) //$NON-NLS-1$
					{
						return getNamedAttributeValue(nd, null, "element"); //$NON-NLS-1$
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 *  return the parameter names of the output message of the named method.
	 *
	 *@return              The response parameter names
	 */
	public final String[] getResponseParameters(final String methodName)
	{
		Node ndMessage = getOutputMessageNode(methodName);

		String[] params = null;

		int paramCount = 0;

		if (ndMessage != null)
		{
			NodeList nlParts = ndMessage.getChildNodes();

			String[] tmpParams = new String[nlParts.getLength()];

			for (int i = 0; i < nlParts.getLength(); i++)
			{
				Node nd = nlParts.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part")) //$NON-NLS-1$
				{
					tmpParams[paramCount++] = getNamedAttributeValue(nd, null, "name"); //$NON-NLS-1$
				}
			}

			params = new String[paramCount];

			for (int j = 0; j < paramCount; j++)
			{
				params[j] = tmpParams[j];
			}
		}
		else
		{
			params = new String[0];
		}

		return params;
	}

	/**
	 *  return the soap object type of the named response parameter of the
	 *  named method.
	 *
	 *@param  methodName   the method name of this operation.
	 *@param  param        the parameter name.
	 *@return              The responseParameterType value
	 */
	public final String getResponseParameterType(final String methodName, final String param)
	{
		Node ndMessage = getOutputMessageNode(methodName);

		if (ndMessage != null)
		{
			NodeList nl = ndMessage.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(param)) //$NON-NLS-1$
				{
					String opStyle = getOperationStyle(methodName);

					if (!opStyle.equals("rpc") && !opStyle.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						return resolveComplexType(getNamedAttributeValue(nd, null, "element")); //$NON-NLS-1$
					}

					return getNamedAttributeValue(nd, null, "type"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 * Returns the name of the element for a document-literal response parameter.
	 * This value will be {@code null} if the method is not document-literal,
	 * if the parameter does not exist, if the parameter is not based on an
	 * element, or if the WSDL document is not structured as expected.
	 *
	 * @param aMethodName The name of the method being executed.
	 * @param aParameterName The name of the parameter.
	 * @return The name of the element, or {@code null} if the method is not
	 * document-literal, the parameter does not exist, the parameter has a type
	 * instead of an element, or the WSDL document is not structured as expected.
	 */
	public final String getResponseParameterElementName(String aMethodName, String aParameterName)
	{
		Node ndMessage = getOutputMessageNode(aMethodName);

		if (ndMessage != null)
		{
			NodeList nl = ndMessage.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("part") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(aParameterName)) //$NON-NLS-1$
				{
					String opStyle = getOperationStyle(aMethodName);

					if (opStyle.equals("document")) //$NON-NLS-1$
					{
						return getNamedAttributeValue(nd, null, "element"); //$NON-NLS-1$
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 *  return the header part names of the binding input of the named method.
	 *
	 *@return              The request header names
	 */
	public final String[] getRequestHeaders(final String methodName)
	{
		Node ndOpBindingInput = getBindingOperationInputNode(methodName);

		String[] headers = null;

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String[] tmpHeaders = new String[nl.getLength()];
			int headerCount = 0;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header")) //$NON-NLS-1$
				{
					// Header names are the part attributes of soap:header elements, not element
					// names.
					tmpHeaders[headerCount++] = getNamedAttributeValue(nd, null, "part"); //$NON-NLS-1$
				}
			}

			headers = new String[headerCount];

			for (int j = 0; j < headers.length; j++)
			{
				headers[j] = tmpHeaders[j];
			}
		}
		else
		{
			headers = new String[0];
		}

		return headers;
	}

	/**
	 *  return the soap object type of the named request header of the
	 *  named method.
	 *
	 *@param  methodName  the method name of this operation.
	 *@param  hdrName     the header name.
	 *@return             The requestHeaderType value
	 */
	public final String getRequestHeaderType(final String methodName, final String hdrName)
	{
		Node ndOpBindingInput = getBindingOperationInputNode(methodName);

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String msgType = null;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "part")).equals(hdrName)) //$NON-NLS-1$
				{
					msgType = getNamedAttributeValue(nd, null, "message"); //$NON-NLS-1$
					break;
				}
			}

			if (msgType == null)
			{
				return null;
			}

			// The message lookup compares local names only, so a header message with a prefix
			// matches a message with the same name in any namespace.
			String msgName = getLocalNamePart(msgType);

			//OK, we've got the name of the message, now search for it.
			Element elemDoc = mWSDLDoc.getDocumentElement();
			NodeList nlMessage = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

			for (int k = 0; k < nlMessage.getLength(); k++)
			{
				Node nd = nlMessage.item(k);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("message") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(msgName)) //$NON-NLS-1$
				{
					NodeList nl2 = nd.getChildNodes();

					for (int j = 0; j < nl2.getLength(); j++)
					{
						Node n = nl2.item(j);

						if (n.getNodeType() == Node.ELEMENT_NODE
								&& (n.getNamespaceURI()).equals(NS_URI_WSDL)
								&& (n.getLocalName()).equals("part") //$NON-NLS-1$
								&& (getNamedAttributeValue(n, null, "name")).equals(hdrName)) //$NON-NLS-1$
						{
							return resolveComplexType(getNamedAttributeValue(n, null, "element")); //$NON-NLS-1$
						}
					}

					// Once the named message has been found, the search stops, even if the header
					// part was not in it.
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the name of the element for a document-literal request header.
	 * This value will be {@code null} if the method is not document-literal,
	 * if the header does not exist, if no element is attached, or if the WSDL
	 * document is not structured as expected.
	 *
	 * @param aMethodName The name of the method being executed.
	 * @param aHeaderName The name of the header.
	 * @return The name of the element, or {@code null} if the method is not
	 * document-literal, the header does not exist, no element is attached, or
	 * if the WSDL document is not structured as expected.
	 */
	public final String getRequestHeaderElementName(String aMethodName, String aHeaderName)
	{
		Node ndOpBindingInput = getBindingOperationInputNode(aMethodName);

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String msgType = null;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "part")).equals(aHeaderName)) //$NON-NLS-1$
				{
					msgType = getNamedAttributeValue(nd, null, "message"); //$NON-NLS-1$
					break;
				}
			}

			if (msgType == null)
			{
				return null;
			}

			String msgName = getLocalNamePart(msgType);

			//OK, we've got the name of the message, now search for it.
			Element elemDoc = mWSDLDoc.getDocumentElement();
			NodeList nlMessage = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

			for (int k = 0; k < nlMessage.getLength(); k++)
			{
				Node nd = nlMessage.item(k);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("message") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(msgName)) //$NON-NLS-1$
				{
					NodeList nl2 = nd.getChildNodes();

					for (int j = 0; j < nl2.getLength(); j++)
					{
						Node n = nl2.item(j);

						if (n.getNodeType() == Node.ELEMENT_NODE
								&& (n.getNamespaceURI()).equals(NS_URI_WSDL)
								&& (n.getLocalName()).equals("part") //$NON-NLS-1$
								&& (getNamedAttributeValue(n, null, "name")).equals(aHeaderName)) //$NON-NLS-1$
						{
							return getNamedAttributeValue(n, null, "element"); //$NON-NLS-1$
						}
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 *  return the header part names of the binding output of the named method.
	 *
	 *@return              The response header names
	 */
	public final String[] getResponseHeaders(final String methodName)
	{
		Node ndOpBindingInput = getBindingOperationOutputNode(methodName);

		String[] headers = null;

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String[] tmpHeaders = new String[nl.getLength()];
			int headerCount = 0;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header")) //$NON-NLS-1$
				{
					tmpHeaders[headerCount++] = getNamedAttributeValue(nd, null, "part"); //$NON-NLS-1$
				}
			}

			headers = new String[headerCount];

			for (int j = 0; j < headers.length; j++)
			{
				headers[j] = tmpHeaders[j];
			}
		}
		else
		{
			headers = new String[0];
		}

		return headers;
	}

	/**
	 *  return the soap object type of the named response header of the
	 *  named method.
	 *
	 *@param  methodName  the method name of this operation.
	 *@param  hdrName     the header name.
	 *@return             The responseHeaderType value
	 */
	public final String getResponseHeaderType(final String methodName, final String hdrName)
	{
		Node ndOpBindingInput = getBindingOperationOutputNode(methodName);

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String msgType = null;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "part")).equals(hdrName)) //$NON-NLS-1$
				{
					msgType = getNamedAttributeValue(nd, null, "message"); //$NON-NLS-1$
					break;
				}
			}

			if (msgType == null)
			{
				return null;
			}

			String msgName = getLocalNamePart(msgType);

			//OK, we've got the name of the message, now search for it.
			Element elemDoc = mWSDLDoc.getDocumentElement();
			NodeList nlMessage = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

			for (int k = 0; k < nlMessage.getLength(); k++)
			{
				Node nd = nlMessage.item(k);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("message") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(msgName)) //$NON-NLS-1$
				{
					NodeList nl2 = nd.getChildNodes();

					for (int j = 0; j < nl2.getLength(); j++)
					{
						Node n = nl2.item(j);

						if (n.getNodeType() == Node.ELEMENT_NODE
								&& (n.getNamespaceURI()).equals(NS_URI_WSDL)
								&& (n.getLocalName()).equals("part") //$NON-NLS-1$
								&& (getNamedAttributeValue(n, null, "name")).equals(hdrName)) //$NON-NLS-1$
						{
							return resolveComplexType(getNamedAttributeValue(n, null, "element")); //$NON-NLS-1$
						}
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the name of the element for a document-literal response header.
	 * This value will be {@code null} if the method is not document-literal,
	 * if the header does not exist, if no element is attached, or if the WSDL
	 * document is not structured as expected.
	 *
	 * @param aMethodName The name of the method being executed.
	 * @param aHeaderName The name of the header.
	 * @return The name of the element, or {@code null} if the method is not
	 * document-literal, the header does not exist, no element is attached, or
	 * if the WSDL document is not structured as expected.
	 */
	public final String getResponseHeaderElementName(String aMethodName, String aHeaderName)
	{
		Node ndOpBindingInput = getBindingOperationOutputNode(aMethodName);

		if (ndOpBindingInput != null)
		{
			NodeList nl = ndOpBindingInput.getChildNodes();
			String msgType = null;

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("header") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "part")).equals(aHeaderName)) //$NON-NLS-1$
				{
					msgType = getNamedAttributeValue(nd, null, "message"); //$NON-NLS-1$
					break;
				}
			}

			if (msgType == null)
			{
				return null;
			}

			String msgName = getLocalNamePart(msgType);

			//OK, we've got the name of the message, now search for it.
			Element elemDoc = mWSDLDoc.getDocumentElement();
			NodeList nlMessage = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

			for (int k = 0; k < nlMessage.getLength(); k++)
			{
				Node nd = nlMessage.item(k);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals("message") //$NON-NLS-1$
						&& (getNamedAttributeValue(nd, null, "name")).equals(msgName)) //$NON-NLS-1$
				{
					NodeList nl2 = nd.getChildNodes();

					for (int j = 0; j < nl2.getLength(); j++)
					{
						Node n = nl2.item(j);

						if (n.getNodeType() == Node.ELEMENT_NODE
								&& (n.getNamespaceURI()).equals(NS_URI_WSDL)
								&& (n.getLocalName()).equals("part") //$NON-NLS-1$
								&& (getNamedAttributeValue(n, null, "name")).equals(aHeaderName)) //$NON-NLS-1$
						{
							return getNamedAttributeValue(n, null, "element"); //$NON-NLS-1$
						}
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 *  return the style value of this SOAP operation.
	 *
	 *@param  methodName  the SOAP method name
	 *@return             The operationStyle value
	 */
	public final String getOperationStyle(final String methodName)
	{
		Node ndBindingOp = getBindingOperationNode(methodName);

		if (ndBindingOp != null)
		{
			NodeList nl = ndBindingOp.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("operation")) //$NON-NLS-1$
				{
					String opStyle = getNamedAttributeValue(nd, null, "style"); //$NON-NLS-1$

					if (opStyle != null)
					{
						return opStyle;
					}

					//this is the correct node so we can quit here.
					break;
				}
			}
		}

		//if the style is not set at the operation level we have to take it from the
		//wsdl binding level.
		return getDefaultOperationStyle();
	}

	/**
	 *  return the soapAction value of this SOAP operation.  This will always be
	 *  a direct child of the named binding operation node.
	 *
	 *@param  methodName  the SOAP method name
	 *@return             The sOAPAction value
	 */
	public final String getSOAPAction(final String methodName)
	{
		Node ndBindingOp = getBindingOperationNode(methodName);

		if (ndBindingOp != null)
		{
			NodeList nl = ndBindingOp.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("operation")) //$NON-NLS-1$
				{
					String opAction = getNamedAttributeValue(nd, null, "soapAction"); //$NON-NLS-1$

					if (opAction != null)
					{
						return opAction;
					}

					// A soap:operation without soapAction yields null.
					return null;
				}
			}
		}

		return null;
	}

	/**
	 *  Gets the namespaceURI for the method parameters.  This value is
	 *  stored in the soap:body of the binding operation input.
	 *
	 *@param  methodName  the SOAP method name
	 *@return             The namespaceURI value
	 */
	public final String getNamespaceURI(final String methodName)
	{
		Node ndBindingOpInput = getBindingOperationInputNode(methodName);

		if (ndBindingOpInput != null)
		{
			NodeList nl = ndBindingOpInput.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("body")) //$NON-NLS-1$
				{
					return getNamedAttributeValue(nd, null, "namespace"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 *  Are parameters encoded or literal?
	 *
	 *@param  methodName  the soap method in this wsdl document
	 *@return             The encodedOrLiteral value
	 */
	public final String getEncodedOrLiteral(final String methodName)
	{
		Node ndBindingOpInput = getBindingOperationInputNode(methodName);

		if (ndBindingOpInput != null)
		{
			NodeList nl = ndBindingOpInput.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("body")) //$NON-NLS-1$
				{
					return getNamedAttributeValue(nd, null, "use"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 *  Gets the encoding style of the parameters.
	 *
	 *@param  methodName  the soap method in this wsdl document
	 *@return             The encodingStyle value
	 */
	public final String getEncodingStyle(final String methodName)
	{
		Node ndBindingOpInput = getBindingOperationInputNode(methodName);

		if (ndBindingOpInput != null)
		{
			NodeList nl = ndBindingOpInput.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
						&& (nd.getLocalName()).equals("body")) //$NON-NLS-1$
				{
					return getNamedAttributeValue(nd, null, "encodingStyle"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	/**
	 *  Gets the parameter order in the document for the named method.
	 *
	 *@param  methodName  the SOAP method
	 *@return             The parameterOrder value
	 */
	public final String getParameterOrder(final String methodName)
	{
		Node nd = getPortTypeOperationNode(methodName);

		return getNamedAttributeValue(nd, null, "parameterOrder"); //$NON-NLS-1$
	}

	/**
	 *  Gets the targetNamespaceURI of the WSDL document
	 *
	 *@return    The targetNamespaceURI value
	 */
	public final String getTargetNamespaceURI()
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();

		return getNamedAttributeValue(elemDoc, null, "targetNamespace"); //$NON-NLS-1$
	}

	/**
	 *  Gets the SOAP URL for the web service
	 *
	 *@return    The soapURL value
	 */
	public final String getSOAPURL()
	{
		if (ndWSDLService == null)
		{
			Node ndService = getServiceNode();

			if (ndService == null)
			{
				return null;
			}
		}

		Node ndPort = ndWSDLPort;
		// The port recorded by getServiceNode is the one whose address is used, even though this
		// method only checks the service field.
		NodeList nl = ndPort.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
					&& (nd.getLocalName()).equals("address")) //$NON-NLS-1$
			{
				return getNamedAttributeValue(nd, null, "location"); //$NON-NLS-1$
			}
		}

		return null;
	}

	/**
	 *  Find the namespaceURI associated with the named prefix in the root document
	 *  element.
	 *
	 *@param  prefix  the ns prefix
	 *@return         The namespaceURIForPrefix value
	 */
	public final String getNamespaceURIForPrefix(final String prefix)
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NamedNodeMap nm = elemDoc.getAttributes();

		if (prefix == null || prefix.equals("")) //$NON-NLS-1$
		{
			//find the root namespace
			for (int j = 0; j < nm.getLength(); j++)
			{
				Node n = nm.item(j);

				// A default namespace declaration appears as an attribute with local name "xmlns".
				// Its value is returned when no prefix is given.
				if (n.getNodeType() == Node.ATTRIBUTE_NODE
						&& (n.getLocalName()).equals("xmlns")) //$NON-NLS-1$
				{
					return n.getNodeValue();
				}
			}

			return null;
		}

		for (int i = 0; i < nm.getLength(); i++)
		{
			Node nd = nm.item(i);

			// For a prefixed declaration such as xmlns:tns, the attribute's prefix is "xmlns" and
			// its local name is the declared prefix.
			if (nd.getNodeType() == Node.ATTRIBUTE_NODE
					&& nd.getPrefix() != null
					&& (nd.getPrefix()).equals("xmlns") //$NON-NLS-1$
					&& (nd.getLocalName()).equals(prefix))
			{
				return nd.getNodeValue();
			}
		}

		return null;
	}

	private String getPrefixForNamespace(final String nsURI)
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NamedNodeMap nm = elemDoc.getAttributes();

		for (int i = 0; i < nm.getLength(); i++)
		{
			Node nd = nm.item(i);

			if (nd.getNodeType() == Node.ATTRIBUTE_NODE
					&& nd.getPrefix() != null
					&& (nd.getPrefix()).equals("xmlns") //$NON-NLS-1$
					&& (nd.getNodeValue()).equals(nsURI))
			{
				// This is the reverse lookup. The first declaration bound to the URI wins when
				// several prefixes share it.
				return nd.getLocalName();
			}
		}

		return null;
	}

	private String[] getNamespaceList()
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NamedNodeMap nm = elemDoc.getAttributes();

		String[] tmpResult = new String[nm.getLength()];
		int nsCount = 0;

		for (int i = 0; i < nm.getLength(); i++)
		{
			Node nd = nm.item(i);
			String ns = nd.getNamespaceURI();
			String attrNm = nd.getLocalName();

			if (nd.getNodeType() == Node.ATTRIBUTE_NODE
					&& (ns.equals("xmlns") || attrNm.equals("xmlns"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				tmpResult[nsCount++] = getNamedAttributeValue(nd, ns, attrNm);
			}
		}

		String[] result = new String[nsCount];

		for (int j = 0; j < nsCount; j++)
		{
			result[j] = tmpResult[j];
		}

		return null;
	}

	private String getDefaultOperationStyle()
	{
		if (ndWSDLBinding == null)
		{
			getBindingNode();
		}

		NodeList nl = ndWSDLBinding.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_SOAP)
					&& (nd.getLocalName()).equals("binding")) //$NON-NLS-1$
			{
				return getNamedAttributeValue(nd, null, "style"); //$NON-NLS-1$
			}
		}

		// This fallback reads thisBindingProtocol, so getBindingProtocol must have run before it
		// whenever no soap:binding is present.
		if (thisBindingProtocol.equalsIgnoreCase("Java") //$NON-NLS-1$
				|| thisBindingProtocol.equalsIgnoreCase("JMS") //$NON-NLS-1$
				|| thisBindingProtocol.equalsIgnoreCase("EJB") //$NON-NLS-1$
				|| thisBindingProtocol.equalsIgnoreCase("RDB")) //$NON-NLS-1$
		{
			return ""; //$NON-NLS-1$
		}
		//The default value for the style is document.

		return "document"; //$NON-NLS-1$
	}

	private String getNamedAttributeValue(final Node nd, final String attrNS, final String attrName)
	{
		if (nd == null || attrName == null || attrName.equals("")) //$NON-NLS-1$
		{
			return null;
		}

		NamedNodeMap nm = nd.getAttributes();
		// A null attrNS matches attributes that are in no namespace, which covers the plain
		// attributes of WSDL elements.
		Node nnd = nm.getNamedItemNS(attrNS, attrName);

		if (nnd == null)
		{
			return null;
		}

		return nnd.getNodeValue();
	}

	/**
	 *  returns the local name part of any named QName Reference.
	 *
	 *@param  arg  the QName reference to parse.
	 *@return      The localNamePart value
	 */
	public final String getLocalNamePart(final String arg)
	{
		// Everything after the first colon is the local name. For example, "tns:Quote" gives
		// "Quote", and "Quote" is returned unchanged.
		int pos = arg.indexOf(":"); //$NON-NLS-1$

		if (pos > -1)
		{
			return arg.substring(pos + 1);
		}

		return arg;
	}

	/**
	 *  returns the namespace prefix part of any named QName Reference.
	 *
	 *@param  arg  the QName reference to parse.
	 *@return      The namespacePrefixPart value
	 */
	public final String getNamespacePrefixPart(final String arg)
	{
		// A reference without a colon has no prefix, so null is returned rather than an empty
		// string.
		int pos = arg.indexOf(":"); //$NON-NLS-1$

		if (pos > -1)
		{
			return arg.substring(0, pos);
		}

		return null;
	}

	/**
	 *  Get the wsdl:service node that corresponds to this web service.
	 *
	 *@return    The serviceNode value
	 */
	private Node getServiceNode()
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NodeList nlService = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "service"); //$NON-NLS-1$

		for (int i = 0; i < nlService.getLength(); i++)
		{
			Node ndService = nlService.item(i);

			if (ndService.hasChildNodes())
			{
				NodeList nlPorts = ndService.getChildNodes();

				for (int k = 0; k < nlPorts.getLength(); k++)
				{
					Node ndPort = nlPorts.item(k);

					// The chosen service is the first, in document order, that has a port with a
					// SOAP, Java, JMS, EJB or SQL address. The service and the port are recorded
					// together.
					if (ndPort.hasChildNodes())
					{
						NodeList nl = ndPort.getChildNodes();

						for (int j = 0; j < nl.getLength(); j++)
						{
							String lclName = nl.item(j).getLocalName();
							String ns = nl.item(j).getNamespaceURI();

							if (lclName != null
									&& lclName.equals("address") //$NON-NLS-1$
									&& ns != null
									&& (ns.equals(NS_URI_JAVA)
									|| ns.equals(NS_URI_SOAP)
									|| ns.equals(NS_URI_JMS)
									|| ns.equals(NS_URI_EJB)
									|| ns.equals(NS_URL_SQL)))
							{
								//found the service node.
								ndWSDLService = ndService;
								ndWSDLPort = ndPort;

								return ndService;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 *  Get the wsdl:binding node that corresponds to this web service.
	 *
	 *@return    The bindingNode value
	 */
	private Node getBindingNode()
	{
		if (ndWSDLPort == null)
		{
			//can't get the binding name until we know the port name.
			Node ndService = getServiceNode();

			if (ndService == null)
			{
				return null;
			}
		}

		// The binding is found through the binding attribute of the port selected by
		// getServiceNode.
		String sBinding = getNamedAttributeValue(ndWSDLPort, null, "binding"); //$NON-NLS-1$
		String bindingName = getLocalNamePart(sBinding);

		Element elemDoc = mWSDLDoc.getDocumentElement();
		NodeList nlBindings = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "binding"); //$NON-NLS-1$

		for (int i = 0; i < nlBindings.getLength(); i++)
		{
			Node ndBinding = nlBindings.item(i);
			String thisBindingName = getNamedAttributeValue(ndBinding, null, "name"); //$NON-NLS-1$

			// Binding and portType names are matched by local name only. The prefix of the
			// reference is dropped.
			if (thisBindingName.equals(bindingName))
			{
				ndWSDLBinding = ndBinding;

				return ndBinding;
			}
		}

		return null;
	}

	/**
	 *  Get the wsdl:portType node that corresponds to this web service.
	 *
	 *@return    The portTypeNode value
	 */
	private Node getPortTypeNode()
	{
		if (ndWSDLBinding == null)
		{
			//can't get the portType name until we know the binding.
			getBindingNode();
		}

		String sBindingType = getNamedAttributeValue(ndWSDLBinding, null, "type"); //$NON-NLS-1$
		String bindingType = getLocalNamePart(sBindingType);

		Element elemDoc = mWSDLDoc.getDocumentElement();
		NodeList nlPortTypes = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "portType"); //$NON-NLS-1$

		for (int i = 0; i < nlPortTypes.getLength(); i++)
		{
			Node ndPortType = nlPortTypes.item(i);
			String portTypeName = getNamedAttributeValue(ndPortType, null, "name"); //$NON-NLS-1$

			if (portTypeName.equals(bindingType))
			{
				ndWSDLPortType = ndPortType;

				return ndPortType;
			}
		}

		return null;
	}

	private Node getPortTypeOperationNode(final String methodName)
	{
		//the wsdl:portType node for this web service
		if (ndWSDLPortType == null)
		{
			getPortTypeNode();
		}

		NodeList nl = ndWSDLPortType.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
					&& (nd.getLocalName()).equals("operation") //$NON-NLS-1$
					&& (getNamedAttributeValue(nd, null, "name")).equals(methodName)) //$NON-NLS-1$
			{
				return nd;
			}
		}

		return null;
	}

	private Node getBindingOperationNode(final String methodName)
	{
		if (ndWSDLBinding == null)
		{
			getBindingNode();
		}

		NodeList nl = ndWSDLBinding.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
					&& (nd.getLocalName()).equals("operation") //$NON-NLS-1$
					&& (getNamedAttributeValue(nd, null, "name")).equals(methodName)) //$NON-NLS-1$
			{
				return nd;
			}
		}

		return null;
	}

	private Node getBindingOperationInputNode(final String methodName)
	{
		Node ndBindingOp = getBindingOperationNode(methodName);
		NodeList nl = ndBindingOp.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
					&& (nd.getLocalName()).equals("input")) //$NON-NLS-1$
			{
				return nd;
			}
		}

		return null;
	}

	private Node getBindingOperationOutputNode(final String methodName)
	{
		Node ndBindingOp = getBindingOperationNode(methodName);
		NodeList nl = ndBindingOp.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
					&& (nd.getLocalName()).equals("output")) //$NON-NLS-1$
			{
				return nd;
			}
		}

		return null;
	}

	private Node getMessageNode(final String methodName, final int direction)
	{
		//the wsdl:portType node for this web service
		if (ndWSDLPortType == null)
		{
			getPortTypeNode();
		}

		String s = null;

		// Directions other than MSG_DIRECTION_IN and MSG_DIRECTION_OUT yield null.
		if (direction == MSG_DIRECTION_IN)
		{
			s = "input"; //$NON-NLS-1$
		}
		else if (direction == MSG_DIRECTION_OUT)
		{
			s = "output"; //$NON-NLS-1$
		}
		else
		{
			return null;
		}

		Node ndPortTypeOp = getPortTypeOperationNode(methodName);

		Node ndInput = null;

		if (ndPortTypeOp != null)
		{
			NodeList nl = ndPortTypeOp.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
						&& (nd.getLocalName()).equals(s))
				{
					ndInput = nd;

					break;
				}
			}
		}

		if (ndInput == null)
		{
			return null;
		}

		String msgType = getNamedAttributeValue(ndInput, null, "message"); //$NON-NLS-1$
		String msgName = getLocalNamePart(msgType);

		//OK, we've got the name of the message, now search for it.
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NodeList nlMessages = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

		for (int j = 0; j < nlMessages.getLength(); j++)
		{
			Node nd = nlMessages.item(j);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL)
					&& (nd.getLocalName()).equals("message") //$NON-NLS-1$
					&& (getNamedAttributeValue(nd, null, "name")).equals(msgName)) //$NON-NLS-1$
			{
				return nd;
			}
		}

		return null;
	}

	private Node getInputMessageNode(final String methodName)
	{
		return getMessageNode(methodName, MSG_DIRECTION_IN);
	}

	private Node getOutputMessageNode(final String methodName)
	{
		return getMessageNode(methodName, MSG_DIRECTION_OUT);
	}

	private String resolveComplexType(final String compType)
	{
		// A chain of type="..." references longer than MAX_TYPE_DEPTH (50) is cut off here, and
		// the name reached so far is returned unchanged.
		if (mTypeDepth > MAX_TYPE_DEPTH)
		{
			//guard against endless recursion through circular type references.
			return compType;
		}

		if (compType == null)
		{
			return null;
		}

		Element elemDoc = mWSDLDoc.getDocumentElement();

		String typeLocalName = getLocalNamePart(compType);
		String typeNSPart = getNamespacePrefixPart(compType);
		String typeNamespace = getNamespaceURIForPrefix(typeNSPart);

		NodeList nlTypes = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "types"); //$NON-NLS-1$

		//If we can't find a <types> node then we can't resolve the complex
		//type so just return what we got.

		if (nlTypes.getLength() > 0)
		{
			// Only the first wsdl:types element is searched. Schemas in any later types element
			// are never consulted.
			Node ndTypes = nlTypes.item(0);

			if (ndTypes.hasChildNodes())
			{
				NodeList schemaList = ndTypes.getChildNodes();

				for (int i = 0; i < schemaList.getLength(); i++)
				{
					if (schemaList.item(i).getNodeType() == Node.ELEMENT_NODE
							&& schemaList.item(i).getLocalName().equals("schema") //$NON-NLS-1$
							&& typeNamespace != null
							&& typeNamespace.equals(getNamedAttributeValue(schemaList.item(i), null, "targetNamespace"))) //$NON-NLS-1$
					{
						//FIXME: what about a <schema> node that doesn't have any namespace info at all?

						Node ndSchemaObj = getNamedSchemaObject(schemaList.item(i), typeLocalName);

						if (ndSchemaObj != null)
						{
							// A schema object with children, such as an inline complexType, is
							// returned under the name it was asked for, not the name of any nested
							// type.
							if (ndSchemaObj.hasChildNodes())
							{
								//nested content such as a complexType is not resolved any further
								return compType;
							}
							else
							{
								//try to resolve the type attribute
								String attrType = getNamedAttributeValue(ndSchemaObj, null, "type"); //$NON-NLS-1$

								if (attrType == null)
								{
									//couldn't do anything here so return what we got.
									return compType;
								}

								// Each hop through a type attribute counts one level. An element
								// whose type names another element adds one more hop, and so on
								// until the limit is reached.
								mTypeDepth++;

								String result = resolveComplexType(attrType);

								// The depth counter is reset to zero once a chain of type
								// references has been followed, so the next top-level lookup
								// starts with the full allowance of MAX_TYPE_DEPTH steps.
								mTypeDepth = 0;

								return result;
							}
						}
					}
				}
			}

			return compType;
		}

		return compType;
	}

	private Node getNamedSchemaObject(final Node ndSchema, final String typeName)
	{
		if (ndSchema == null || typeName == null)
		{
			return null;
		}

		if (ndSchema.hasChildNodes())
		{
			NodeList nl = ndSchema.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getLocalName().equals("element") //$NON-NLS-1$
						|| nd.getLocalName().equals("complexType")) //$NON-NLS-1$
						&& getNamedAttributeValue(nd, null, "name").equals(typeName)) //$NON-NLS-1$
				{
					return nd;
				}
			}
		}

		return null;
	}

	/**
	 * Returns a List of HashMaps containing parameter mappings for JMS Properties
	 * in the address of a JMS binding.
	 * @return a List of HashMaps containing parameter properties for the JMS header.
	 */
	private List getJMSPropertiesInAddress()
	{
		ArrayList propList = null;

		if (!thisBindingProtocol.equalsIgnoreCase("JMS")) //$NON-NLS-1$
		{
			return propList;
		}

		Map ptMap = thisService.getPorts();
		Port pt = null;

		Iterator iter = ptMap.keySet().iterator();
		String portName = ""; //$NON-NLS-1$

		// Every port of the service is visited, so the port used is the one the map returns last.
		while (iter.hasNext())
		{
			portName = (String) iter.next();

			if (portName != null)
			{
				pt = (Port) ptMap.get(portName);
			}
		}

		if (pt == null)
		{
			return propList;
		}

		List exList = pt.getExtensibilityElements();

		if (exList != null)
		{
			Iterator it = exList.iterator();

			while (it.hasNext())
			{
				UnknownExtensibilityElement exEl = (UnknownExtensibilityElement) it.next();

				if (oLog.isDebugEnabled())
				{
					oLog.debug("Local Part: " + exEl.getElementType().getLocalPart()); //$NON-NLS-1$
					oLog.debug("Prefix: " + exEl.getElement().getPrefix()); //$NON-NLS-1$
				}

				if (exEl.getElementType().getLocalPart().equals("address")) //$NON-NLS-1$
				{
					Element el = exEl.getElement();

					if (el.hasChildNodes())
					{
						NodeList nl = el.getChildNodes();
						int len = nl.getLength();

						for (int j = 0; j < len; j++)
						{
							Node tmnode = nl.item(j);

							if (tmnode.getNodeType() == Node.ELEMENT_NODE && "propertyValue".equals(tmnode.getLocalName())) //$NON-NLS-1$
							{
								if (propList == null)
								{
									propList = new ArrayList();
								}

								Element tmel = (Element) tmnode;
								HashMap hm = new HashMap();

								hm.put("name", tmel.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
								hm.put("mapfrom", "Constant"); //$NON-NLS-1$ //$NON-NLS-2$
								hm.put("value", tmel.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$

								String type = tmel.getAttribute("type"); //$NON-NLS-1$
								int pos = type.indexOf(":"); //$NON-NLS-1$

								if (pos > -1)
								{
									// A type written with a prefix is turned into {namespace}local
									// form, for example "xsd:string" into the namespace of the xsd
									// prefix followed by "string".
									type = "{" + getNamespaceURIForPrefix(type.substring(0, pos)) + "}" + type.substring(pos + 1); //$NON-NLS-1$ //$NON-NLS-2$
								}

								hm.put("type", type); //$NON-NLS-1$

								propList.add(hm);
							}
						}
					}
				}
			}
		}

		return propList;
	}

	/**
	 *  Search the bindings of this web service to find out its
	 *  binding protocol.
	 *
	 *@return                         The bindingProtocol value
	 */
	public final String getBindingProtocol()
	{
		if (thisBindingProtocol != null)
		{
			return thisBindingProtocol;
		}

		Map bMap = mWSDLInstance.getBindings();

		if (bMap != null)
		{
			Iterator iter = bMap.keySet().iterator();

			while (iter.hasNext())
			{
				QName bdName = (QName) iter.next();
				Binding bd = (Binding) bMap.get(bdName);
				List exList = bd.getExtensibilityElements();

				if (exList != null && exList.size() > 0)
				{
					UnknownExtensibilityElement exEl;

					try
					{
						// The first extensibility element of a binding decides the outcome. If the
						// WSDL library has parsed it as a known type, the cast fails and the
						// protocol is read from the DOM instead.
						exEl = (UnknownExtensibilityElement) exList.get(0);
					}
					catch (final ClassCastException e)
					{
						//the extensibility element is a known type (e.g. SOAP), so read the
						//protocol from the document instead.
						return getBindingProtocolViaDoc();
					}

					if (oLog.isDebugEnabled())
					{
						oLog.debug("Local Part: " + exEl.getElementType().getLocalPart()); //$NON-NLS-1$
						oLog.debug("Prefix: " + exEl.getElement().getPrefix()); //$NON-NLS-1$
					}

					if (exEl.getElementType().getLocalPart().equals("binding")) //$NON-NLS-1$
					{
						//we found the bindings
						thisBinding = bd;
						// The protocol name is taken from the prefix of the binding extension
						// element, for example "jms" from jms:binding. The prefix therefore
						// decides the protocol that is detected here.
						thisBindingProtocol = exEl.getElement().getPrefix();

						if (thisBindingProtocol.equalsIgnoreCase("JMS")) //$NON-NLS-1$
						{
							defaultJMSBindingType = exEl.getElement().getAttribute("type"); //$NON-NLS-1$
						}

						//Retrieve the service corresponding to the binding
						thisService = findServicebyBinding(thisBinding);

						return thisBindingProtocol;
					}
				}
			}
		}

		// An empty string marks a completed lookup that found no protocol. Later calls return it
		// at once, because the cached value is no longer null.
		if (thisBindingProtocol == null)
		{
			//something went wrong
			thisBindingProtocol = ""; //$NON-NLS-1$
		}

		return thisBindingProtocol;
	}

	private String getBindingProtocolViaDoc()
	{
		Element elemDoc = mWSDLDoc.getDocumentElement();
		NodeList nlBinding = elemDoc.getElementsByTagNameNS(NS_URI_WSDL, "binding"); //$NON-NLS-1$

		if (nlBinding.getLength() > 0)
		{
			// Only the first wsdl:binding in the document is examined, together with the first
			// recognized binding child element it contains.
			Node ndBinding = nlBinding.item(0);

			if (ndBinding.hasChildNodes())
			{
				NodeList nlChilds = ndBinding.getChildNodes();

				for (int k = 0; k < nlChilds.getLength(); k++)
				{
					Node ndChild = nlChilds.item(k);
					String lclName = ndChild.getLocalName();
					String ns = ndChild.getNamespaceURI();

					if (lclName != null
							&& lclName.equals("binding") //$NON-NLS-1$
							&& ns != null)
					{
						if (ns.equals(NS_URI_SOAP))
						{
							thisBindingProtocol = "SOAP"; //$NON-NLS-1$
						}
						else if (ns.equals(NS_URI_JMS))
						{
							thisBindingProtocol = "JMS"; //$NON-NLS-1$

							NamedNodeMap nm = ndChild.getAttributes();

							for (int j = 0; j < nm.getLength(); j++)
							{
								Node n = nm.item(j);

								if (n.getNodeType() == Node.ATTRIBUTE_NODE
										&& (n.getNodeName()).equals("type")) //$NON-NLS-1$
								{
									defaultJMSBindingType = n.getNodeValue();
									break;
								}
							}
						}
						else if (ns.equals(NS_URI_JAVA))
						{
							thisBindingProtocol = "Java"; //$NON-NLS-1$
						}
						else if (ns.equals(NS_URI_EJB))
						{
							thisBindingProtocol = "EJB"; //$NON-NLS-1$
						}
						else if (ns.equals(NS_URL_SQL))
						{
							thisBindingProtocol = "SQL"; //$NON-NLS-1$
						}
					}

					if (thisBindingProtocol != null)
					{
						break;
					}
				}
			}
		}

		if (thisBindingProtocol == null)
		{
			//something went wrong
			thisBindingProtocol = ""; //$NON-NLS-1$
		}

		return thisBindingProtocol;
	}

	/**
	 *  Get the binding operations that correspond to the methods in the definitions
	 *
	 *@return            The bindingOperations
	 */
	public final List getBindingOperations()
	{
		if (thisBindingOperations != null)
		{
			return thisBindingOperations;
		}

		if (thisBinding != null)
		{
			thisBindingOperations = thisBinding.getBindingOperations();
		}
		else
		{
			Map bMap = mWSDLInstance.getBindings();

			if (bMap != null)
			{
				Iterator iter1 = bMap.keySet().iterator();

				while (iter1.hasNext())
				{
					QName bdName = (QName) iter1.next();
					thisBinding = (Binding) bMap.get(bdName);

					// Every binding is visited. The binding and operation list kept are those of
					// the last binding the map returns.
					if (thisBinding != null)
					{
						thisBindingOperations = thisBinding.getBindingOperations();
					}
				}
			}
		}
		return thisBindingOperations;
	}

	/**
	 * Retrieve the ExtensibilityElement of binding's parent: port
	 * @return The port's extensibility element.
	 */
	public final ExtensibilityElement getPortAddress()
	{
		UnknownExtensibilityElement exEl = null;

		if (thisPort == null)
		{
			// Working out the protocol also records the binding and its service, which the code
			// below needs.
			if (thisBindingProtocol == null)
			{
				thisBindingProtocol = getBindingProtocol();
			}

			if (thisService == null)
			{
				return exEl;
			}
			else
			{
				Map ptMap = thisService.getPorts();
				// The current port is chosen as the last port returned by the service's port map.
				Iterator iter = ptMap.keySet().iterator();
				String portName = ""; //$NON-NLS-1$

				while (iter.hasNext())
				{
					portName = (String) iter.next();

					if (portName != null)
					{
						thisPort = (Port) ptMap.get(portName);
					}
				}
			}
		}

		if (thisPort == null)
		{
			return exEl;
		}

		List exList = thisPort.getExtensibilityElements();

		if (exList != null)
		{
			Iterator it = exList.iterator();

			while (it.hasNext())
			{
				exEl = (UnknownExtensibilityElement) it.next();

				if (oLog.isDebugEnabled())
				{
					oLog.debug("Port extensibility element local part: " + exEl.getElementType().getLocalPart()); //$NON-NLS-1$
					oLog.debug("Port extensibility element prefix: " + exEl.getElement().getPrefix()); //$NON-NLS-1$
				}

				// The first extensibility element named "address" is returned. If there is none,
				// the last element examined is returned.
				if (exEl.getElementType().getLocalPart().equals("address")) //$NON-NLS-1$
				{
					return exEl;
				}
			}
		}

		return exEl;
	}

	/**
	 * Retrieve JMS connection related info: JNDI name, ConnectionFactory, etc.
	 * @return A Map object which contains the related jms binding data.
	 */
	public final Map getJMSAddress()
	{
		Hashtable ht = new Hashtable();

		if (!thisBindingProtocol.equalsIgnoreCase("JMS")) //$NON-NLS-1$
		{
			return ht;
		}

		Map ptMap = thisService.getPorts();
		Port pt = null;

		Iterator iter = ptMap.keySet().iterator();
		String portName = ""; //$NON-NLS-1$

		while (iter.hasNext())
		{
			portName = (String) iter.next();

			if (portName != null)
			{
				pt = (Port) ptMap.get(portName);
			}
		}

		if (pt == null)
		{
			return ht;
		}

		List exList = pt.getExtensibilityElements();

		if (exList != null)
		{
			Iterator it = exList.iterator();

			while (it.hasNext())
			{
				UnknownExtensibilityElement exEl = (UnknownExtensibilityElement) it.next();

				if (oLog.isDebugEnabled())
				{
					oLog.debug("Local Part: " + exEl.getElementType().getLocalPart()); //$NON-NLS-1$
					oLog.debug("Prefix: " + exEl.getElement().getPrefix()); //$NON-NLS-1$
				}

				//Note, if there is more than one port, only the last one is used.
				if (exEl.getElementType().getLocalPart().equals("address")) //$NON-NLS-1$
				{
					ht.put("destinationStyle", exEl.getElement().getAttribute("destinationStyle")); //$NON-NLS-1$ //$NON-NLS-2$
					ht.put("jndiDestinationName", exEl.getElement().getAttribute("jndiDestinationName")); //$NON-NLS-1$ //$NON-NLS-2$
					ht.put("jndiConnectionFactoryName", exEl.getElement().getAttribute("jndiConnectionFactoryName")); //$NON-NLS-1$ //$NON-NLS-2$

					return ht;
				}
			}
		}

		return ht;
	}

	/**
	 * Retrieve all the methods' names defined in the wsdl.
	 * @return Array of the methods' names
	 */
	public final String[] getMethods()
	{
		String[] methodNames = null;
		Map bMap = mWSDLInstance.getBindings();

		if (bMap != null)
		{
			Iterator iter = bMap.keySet().iterator();

			while (iter.hasNext())
			{
				QName bdName = (QName) iter.next();
				Binding bd = (Binding) bMap.get(bdName);

				if (bd != null)
				{
					List ops = bd.getBindingOperations();

					if (ops != null && ops.size() > 0)
					{
						// The array is rebuilt for each binding, so the names come from the last
						// binding with operations that the map returns.
						methodNames = new String[ops.size()];

						Iterator it = ops.iterator();
						int idx = 0;

						while (it.hasNext())
						{
							BindingOperation bop = (BindingOperation) it.next();
							methodNames[idx] = bop.getName();
							idx++;
						}
					} //has bop
				} //bd !=null
			} //bMap iteration
		} //bmap != null

		return methodNames;
	}

	// if ignoreName is true, then used sig like operator(in, out)
	private String getPortTypeOpSignature(final Node aPortTypeOpNode)
	{
		return getPortTypeOpSignature(aPortTypeOpNode, false);
	}

	private String getPortTypeOpSignature(final Node aPortTypeOpNode, final boolean ignoreName)
	{
		if (aPortTypeOpNode == null)
		{
			return null;
		}

		// <operation name="ns0:EchoOperation">
		//   	<input name="ns0:EchoOperationIn" message="ns0:EchoOperationRequest"/>
		//   	<output name="ns0:EchoOperationOut" message="ns0:EchoOperationResponse"/>
		// </operation>

		String ptOpName = getNamedAttributeValue(aPortTypeOpNode, null, "name"); //$NON-NLS-1$
		String ptOpInputName = null;
		String ptOpOutputName = null;
		Node ptOpInputNode = null;
		Node ptOpOutputNode = null;

		NodeList nl = aPortTypeOpNode.getChildNodes();

		if (nl == null)
		{
			return null;
		}

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL))
			{
				if (nd.getLocalName().equals("input")) //$NON-NLS-1$
				{
					ptOpInputNode = nd;
				}
				else if (nd.getLocalName().equals("output")) //$NON-NLS-1$
				{
					ptOpOutputNode = nd;
				}
			}
		}

		// The format is name(in=InName, out=OutName). A missing input or output is left out, and
		// with ignoreName only the "in=" and "out=" markers remain, for example "Echo(in=, out=)".
		String result = ptOpName + "("; //$NON-NLS-1$

		if (ptOpInputNode != null)
		{
			result += "in="; //$NON-NLS-1$

			ptOpInputName = getNamedAttributeValue(ptOpInputNode, null, "name"); //$NON-NLS-1$

			if (!ignoreName && ptOpInputName != null)
			{
				result += ptOpInputName;
			}

			if (ptOpOutputNode != null)
			{
				result += ", "; //$NON-NLS-1$
			}
		}

		if (ptOpOutputNode != null)
		{
			result += "out="; //$NON-NLS-1$

			ptOpOutputName = getNamedAttributeValue(ptOpOutputNode, null, "name"); //$NON-NLS-1$

			if (!ignoreName && ptOpOutputName != null)
			{
				result += ptOpOutputName;
			}
		}

		result += ")"; //$NON-NLS-1$

		return result;
	}

	// for SOAP operations
	private String getSignature(final Node aBindingOpNode)
	{
		if (aBindingOpNode == null)
		{
			return null;
		}

		// <operation name="ns0:EchoOperation">
		//   	<input name="ns0:EchoOperationIn" message="ns0:EchoOperationRequest"/>
		//   	<output name="ns0:EchoOperationOut" message="ns0:EchoOperationResponse"/>
		// </operation>

		String bindingOpName = getNamedAttributeValue(aBindingOpNode, null, "name"); //$NON-NLS-1$
		String bindingInputName = null;
		String bindingOutputName = null;
		Node ndBindingInput = null;
		Node ndBindingOutput = null;

		NodeList nl = aBindingOpNode.getChildNodes();

		if (nl == null)
		{
			return null;
		}

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node nd = nl.item(i);

			if (nd.getNodeType() == Node.ELEMENT_NODE
					&& (nd.getNamespaceURI()).equals(NS_URI_WSDL))
			{
				if (nd.getLocalName().equals("input")) //$NON-NLS-1$
				{
					ndBindingInput = nd;
				}
				else if (nd.getLocalName().equals("output")) //$NON-NLS-1$
				{
					ndBindingOutput = nd;
				}
			}
		}

		String result = bindingOpName + "("; //$NON-NLS-1$

		// TODO
		// The assumption here is if no name is defined in the binding definition
		// fetches only names in portType, however that may be not be accurate.
		// Further investigation is need here.
		if (ndBindingInput != null)
		{
			result += "in="; //$NON-NLS-1$

			bindingInputName = getNamedAttributeValue(ndBindingInput, null, "name"); //$NON-NLS-1$

			if (bindingInputName != null)
			{
				result += bindingInputName;
			}

			if (ndBindingOutput != null)
			{
				result += ", "; //$NON-NLS-1$
			}
		}

		if (ndBindingOutput != null)
		{
			result += "out="; //$NON-NLS-1$

			bindingOutputName = getNamedAttributeValue(ndBindingOutput, null, "name"); //$NON-NLS-1$

			if (bindingOutputName != null)
			{
				result += bindingOutputName;
			}
		}

		result += ")"; //$NON-NLS-1$

		return result;
	}

	private String getBindingOpSignature(final BindingOperation bop)
	{
		return getBindingOpSignature(bop, false);
	}

	private String getBindingOpSignature(final BindingOperation bop, final boolean ignoreName)
	{
		String sig = null;

		if (bop != null)
		{
			BindingInput bi = bop.getBindingInput();
			BindingOutput bo = bop.getBindingOutput();

			sig = bop.getName() + "("; //$NON-NLS-1$

			if (bi != null)
			{
				sig += "in="; //$NON-NLS-1$

				String biName = bi.getName();

				if (!ignoreName && biName != null)
				{
					/*
					 * The name attribute of input/output is optional, so two operations that
					 * are otherwise the same can produce different signatures when names are
					 * included. Callers pass ignoreName to compare signatures without them.
					 */
					sig += biName;
				}

				if (bo != null)
				{
					sig += ", "; //$NON-NLS-1$
				}
			}

			if (bo != null)
			{
				sig += "out="; //$NON-NLS-1$

				String boName = bo.getName();

				if (!ignoreName && boName != null)
				{
					sig += boName;
				}
			}

			sig += ")"; //$NON-NLS-1$
		}

		return sig;
	}

	/**
	 * Get service given the binding
	 * @param       bnd        The binding that the service is derived from.
	 * @return      The corresponding service of one binding.
	 */
	public final Service findServicebyBinding(final Binding bnd)
	{
		Service svc = null;
		Map sMap = mWSDLInstance.getServices();
		Iterator iter = sMap.keySet().iterator();

		while (iter.hasNext())
		{
			QName sName = (QName) iter.next();

			if (sName != null)
			{
				svc = (Service) sMap.get(sName);
				Map pMap = svc.getPorts();
				Iterator it = pMap.keySet().iterator();

				while (it.hasNext())
				{
					String ptName = (String) it.next();

					if (ptName != null)
					{
						Port pt = (Port) pMap.get(ptName);

						// The port's binding is compared by identity, which relies on both coming
						// from the same Definition instance.
						if (pt.getBinding() == bnd)
						{
							return svc;
						} //found
					} //is port
				} //iterate ports
			} //sName != null
		} //iterate services

		// When no port uses the binding, the last service visited is returned rather than null.
		return svc;
	}

	/**
	 * Retrieve the JMS message type from the corresponding wsdl.
	 * @param   aMethodName the name of the method whose message type is to be retrieved.
	 * @return  the jms message type of the method. e.g. map, text, object, stream, bytes
	 */
	public final String getJMSMessageType(final String aMethodName)
	{
		// A style set on the operation replaces the type declared on the binding. Otherwise the
		// binding default recorded by getBindingProtocol is used.
		String msgType = defaultJMSBindingType;

		Node ndBindingOp = getBindingOperationNode(aMethodName);

		if (ndBindingOp != null)
		{
			NodeList nl = ndBindingOp.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node nd = nl.item(i);

				if (nd.getNodeType() == Node.ELEMENT_NODE
						&& (nd.getNamespaceURI()).equals(NS_URI_JMS)
						&& (nd.getLocalName()).equals("operation")) //$NON-NLS-1$
				{
					String opMsgType = getNamedAttributeValue(nd, null, "type"); //$NON-NLS-1$

					if (opMsgType != null)
					{
						msgType = opMsgType;
					}

					// this is the correct node so we can quit here.
					break;
				}
			}
		}

		// For example, "TextMessage" gives "text" and "BytesMessage" gives "bytes". A type without
		// "Message" is simply lower-cased.
		int pos = msgType.indexOf("Message"); //$NON-NLS-1$

		if (pos > -1)
		{
			return StringUtils.toLowerCase(null, msgType.substring(0, pos));
		}
		else
		{
			return StringUtils.toLowerCase(null, msgType);
		}
	}

	/**
	 * Retrieve the parameter definition of JMS property (header) from the corresponding wsdl.
	 * @param   aOperationIndex  the binding operation index.
	 * @return  A list of HashMaps which store the JMS property information.
	 */
	public final List getJMSMessageRequestProperties(final int aOperationIndex)
	{
		List propList = getJMSPropertiesInAddress();

		if (propList == null)
		{
			propList = new ArrayList();
		}

		List ops = getBindingOperations();
		BindingOperation bop = (BindingOperation) ops.get(aOperationIndex);

		Operation op = bop.getOperation();
		String opName = op.getName();
		BindingInput bin = bop.getBindingInput();
		List exList = bin.getExtensibilityElements();

		if (exList != null)
		{
			Iterator it = exList.iterator();

			while (it.hasNext())
			{
				UnknownExtensibilityElement exEl = (UnknownExtensibilityElement) it.next();

				if (oLog.isDebugEnabled())
				{
					oLog.debug("jmsLocal Part: " + exEl.getElementType().getLocalPart()); //$NON-NLS-1$
					oLog.debug("jmsPrefix: " + exEl.getElement().getPrefix()); //$NON-NLS-1$
				}

				if ("property".equals(exEl.getElementType().getLocalPart())) //$NON-NLS-1$
				{
					HashMap hm = new HashMap();

					hm.put("name", exEl.getElement().getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
					hm.put("mapfrom", "Clipboard"); //$NON-NLS-1$ //$NON-NLS-2$

					String part = exEl.getElement().getAttribute("part"); //$NON-NLS-1$
					String[] parts = getOperationInputParameters(aOperationIndex);

					// A property whose part is not among the operation's input parameters is left
					// out of the list.
					for (int i = 0; i < parts.length; i++)
					{
						if (part.equals(parts[i]))
						{
							hm.put("type", getInputParameterType(aOperationIndex, i)); //$NON-NLS-1$
							// A property mapped from the clipboard takes its value from the input
							// parameter with the same part name, written as ".op_part", for
							// example ".getQuote_symbol".
							hm.put("value", "." + opName + "_" + part); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

							propList.add(hm);

							break;
						}
					}
				}

				if ("propertyValue".equals(exEl.getElementType().getLocalPart())) //$NON-NLS-1$
				{
					HashMap hm = new HashMap();

					hm.put("name", exEl.getElement().getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
					hm.put("value", exEl.getElement().getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
					hm.put("mapfrom", "Constant"); //$NON-NLS-1$ //$NON-NLS-2$

					String type = exEl.getElement().getAttribute("type"); //$NON-NLS-1$
					int pos = type.indexOf(":"); //$NON-NLS-1$

					if (pos > -1)
					{
						type = "{" + getNamespaceURIForPrefix(type.substring(0, pos)) + "}" + type.substring(pos + 1); //$NON-NLS-1$ //$NON-NLS-2$
					}

					hm.put("type", type); //$NON-NLS-1$

					propList.add(hm);
				}
			}
		}

		return propList;
	}

	/**
	 * Retrieve the input message name of a method from the corresponding wsdl.
	 * @param   aMethodName the name of the method whose input message name is to be retrieved.
	 * @return  the message name
	 */
	public final String getInputMessageName(final String aMethodName)
	{
		String msgName = ""; //$NON-NLS-1$

		Element el = (Element) getInputMessageNode(aMethodName);

		if (el != null)
		{
			msgName = el.getAttribute("name"); //$NON-NLS-1$
		}

		return msgName;
	}

	/**
	 *  Get the output message name of a wsdl method
	 *
	 *@param  aMethodName                method name
	 *@return                            The method's output message name
	 */
	public final String getOutputMessageName(final String aMethodName)
	{
		String msgName = ""; //$NON-NLS-1$

		Element el = (Element) getOutputMessageNode(aMethodName);

		if (el != null)
		{
			msgName = el.getAttribute("name"); //$NON-NLS-1$
		}

		return msgName;
	}

	/**
	 *  Return a string representation of the WSDL document parsed by this object.
	 *
	 *@return    The xML value
	 */
	public final String toString()
	{
		return "<?xml version='1.0' encoding='UTF-8'?>" + DOM2Writer.nodeToString(mWSDLDoc.getDocumentElement());
	}

	/**
	 *  Get all the parameter names (of the input message) of the aOperationIndex-th operation.
	 *
	 *@param  aOperationIndex            index of the operation
	 *@return                            All input message parameter names.
	 */
	public final String[] getOperationInputParameters(final int aOperationIndex)
	{
		List ops = getBindingOperations();
		BindingOperation bop = (BindingOperation) ops.get(aOperationIndex);

		Operation op = bop.getOperation();
		List order = op.getParameterOrdering();

		Input in = op.getInput();

		if (in == null)
		{
			return null;
		}

		Message msg = in.getMessage();
		// Input parts follow the operation's parameterOrder when one is declared.
		List parts = msg.getOrderedParts(order);

		String[] partNames = new String[parts.size()];

		for (int idx = 0; idx < parts.size(); idx++)
		{
			partNames[idx] = ((Part) parts.get(idx)).getName();
		}

		return partNames;
	}

	/**
	 *  Get the type of a specific parameter (of the input message) of
	 *  the aOperationIndex-th operation.
	 *
	 *@param  aOperationIndex            index of the operation
	 *@param  aPartIndex                 index of the parameter
	 *@return                            The parameter type
	 */
	public final String getInputParameterType(final int aOperationIndex, final int aPartIndex)
	{
		String partType = ""; //$NON-NLS-1$

		List ops = getBindingOperations();
		BindingOperation bop = (BindingOperation) ops.get(aOperationIndex);

		Operation op = bop.getOperation();
		List order = op.getParameterOrdering();

		Input in = op.getInput();
		Message msg = in.getMessage();

		List parts = msg.getOrderedParts(order);

		if (parts.size() > 0)
		{
			partType = ((Part) parts.get(aPartIndex)).getTypeName().toString();
		}

		return partType;
	}

	/**
	 *  Get all the parameter names (of the output message) of the aOperationIndex-th operation.
	 *
	 *@param  aOperationIndex    index of the operation
	 *@return                    The returned message parameter names
	 */
	public final String[] getOperationOutputParameters(final int aOperationIndex)
	{
		List ops = getBindingOperations();

		BindingOperation bop = (BindingOperation) ops.get(aOperationIndex);
		Operation op = bop.getOperation();

		Output out = op.getOutput();

		if (out == null)
		{
			return null;
		}

		Message msg = out.getMessage();
		Map parts = msg.getParts();

		String[] partNames = new String[parts.size()];

		if (parts.size() > 0)
		{
			Iterator iter = parts.keySet().iterator();

			// Parts are listed in the iteration order of the map returned by getParts, not in
			// parameterOrder as for input parts.
			for (int idx = 0; idx < parts.size() && iter.hasNext(); idx++)
			{
				partNames[idx] = ((Part) parts.get((String) iter.next())).getName();
			}
		}

		return partNames;
	}

	/**
	 *  Get the type of a specific parameter (of the output message) of
	 *  the aOperationIndex-th operation.
	 *
	 *@param  aOperationIndex    index of the operation
	 *@param  aPartIndex         index of the parameter
	 *@return                    The parameter type
	 */
	public final String getOutputParameterType(final int aOperationIndex, final int aPartIndex)
	{
		String partType = ""; //$NON-NLS-1$

		List ops = getBindingOperations();

		BindingOperation bop = (BindingOperation) ops.get(aOperationIndex);
		Operation op = bop.getOperation();

		Output out = op.getOutput();

		if (out == null)
		{
			return partType;
		}

		Message msg = out.getMessage();

		Map parts = msg.getParts();

		if (parts.size() > 0)
		{
			Iterator iter = parts.keySet().iterator();

			for (int idx = 0; idx < parts.size() && iter.hasNext(); idx++)
			{
				String partKey = (String) iter.next();

				if (idx == aPartIndex)
				{
					partType = ((Part) parts.get(partKey)).getTypeName().toString();

					break;
				}
			}
		}

		return partType;
	}

	/**
	 *  Get the type of a parameter.
	 *
	 *@param  aInput             if it is the parameter of the Input message
	 *@param  aOperationIndex    index of the operation
	 *@param  aPartIndex         index of the parameter
	 *@return                    The returned native type, e.g. java.lang.String
	 */
	public final String getParameterNativeType(final boolean aInput, final int aOperationIndex, final int aPartIndex)
	{
		String nativeType = ""; //$NON-NLS-1$

		String partType;

		if (aInput)
		{
			partType = getInputParameterType(aOperationIndex, aPartIndex);
		}
		else
		{
			partType = getOutputParameterType(aOperationIndex, aPartIndex);
		}

		if (partType == null)
		{
			return nativeType;
		}

		QName typeName = QName.valueOf(partType);

		String typeNamePrefix = mWSDLInstance.getPrefix(typeName.getNamespaceURI());

		// Types whose prefix starts with "tns" are mapped to a Java class name built from the
		// package derived from their namespace. Any other type is looked up in the typeMapping
		// entries of the binding.
		if (typeNamePrefix.startsWith("tns")) //$NON-NLS-1$
		{
			String pkg = Utils.makePackageName(typeName.getNamespaceURI());

			// The package name "DefaultNamespace" is treated as having no package, so only the
			// local part is returned.
			if (pkg != null && !pkg.equals("DefaultNamespace")) //$NON-NLS-1$
			{
				nativeType = pkg + "." + typeName.getLocalPart(); //$NON-NLS-1$
			}
			else
			{
				nativeType = typeName.getLocalPart();
			}
		}
		else
		{
			String typeNameString = typeNamePrefix + ":" + typeName.getLocalPart(); //$NON-NLS-1$

			List exList = thisBinding.getExtensibilityElements();

			if (exList != null)
			{
				for (int idx = 0; idx < exList.size(); idx++)
				{
					UnknownExtensibilityElement exEl = (UnknownExtensibilityElement) exList.get(idx);

					if (exEl.getElementType().getLocalPart().equals("typeMapping")) //$NON-NLS-1$
					{
						Element el = exEl.getElement();

						NodeList nl = el.getChildNodes();
						int len = nl.getLength();

						for (int j = 0; j < len; j++)
						{
							Node tmnode = nl.item(j);

							if (tmnode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element tmel = (Element) tmnode;

								// A mapping entry matches on the prefixed form "prefix:local", and
								// its formatType attribute is returned as the native type.
								if (tmel.getAttribute("typeName").equals(typeNameString)) //$NON-NLS-1$
								{
									nativeType = tmel.getAttribute("formatType"); //$NON-NLS-1$

									return nativeType;
								}
							}
						}
					}
				}
			}
		}

		return nativeType;
	}

	/**
	 *  Remove all the child nodes that are not attributes.
	 *
	 *@param  node  the node to be process.
	 */
	private void removeNonAttrChildrenNodes(final Node node)
	{
		NamedNodeMap attrs = null;

		if (node.hasAttributes())
		{
			attrs = node.getAttributes();

			if (attrs == null || attrs.getLength() == 0)
			{
				if (node.hasChildNodes())
				{
					NodeList children = node.getChildNodes();

					// Children are removed from last to first, because each removal shifts the
					// live child list.
					for (int i = children.getLength() - 1; i > -1; i--)
					{
						node.removeChild(children.item(i));
					}
				}

				return;
			}
		}

		if (node.hasChildNodes())
		{
			NodeList children = node.getChildNodes();

			for (int i = children.getLength() - 1; i > -1; i--)
			{
				Node childNode = children.item(i);
				// A child is kept only when an attribute with the same namespace and local name
				// exists. Element children normally have no such attribute, so in practice this
				// clears the element's content.
				Node attrNode = attrs.getNamedItemNS(childNode.getNamespaceURI(), childNode.getLocalName());

				if (attrNode == null)
				{
					node.removeChild(childNode);
				}
			}
		}
	}

	/**
	 * From WSDL portType operations, locate message names.
	 * Message names will be used to extract the corresponding node.
	 * @param   aMessageList          to be added with locate
	 * @param   aOperations           nodes
	 */
	private void getMessageNamesFromPortTypeOperations(final List aMessageList, final List aOperations)
	{
		if (aOperations == null)
		{
			return;
		}

		for (int i = 0; i < aOperations.size(); i++)
		{
			Element operation = (Element) aOperations.get(i);

			//Only the first input and the first output message are used here;
			//messages referenced by binding headers are collected separately.
			NodeList inputList = operation.getElementsByTagNameNS(NS_URI_WSDL, "input"); //$NON-NLS-1$

			if (inputList != null && inputList.getLength() > 0)
			{
				// The prefix of the message reference is dropped, and a message name may be added
				// more than once.
				aMessageList.add(getLocalNamePart(getNamedAttributeValue(inputList.item(0), null, "message"))); //$NON-NLS-1$
			}

			NodeList outputList = operation.getElementsByTagNameNS(NS_URI_WSDL, "output"); //$NON-NLS-1$

			if (outputList != null && outputList.getLength() > 0)
			{
				aMessageList.add(getLocalNamePart(getNamedAttributeValue(outputList.item(0), null, "message"))); //$NON-NLS-1$
			}
		}
	}

	/**
	 * From WSDL extension elements list which may be contained in BindingOperation
	 * (bindingInput or BindingOutput), locate message names.
	 * Message names will be used to extract the corresponding node.
	 * @param   aMessageList          to be added with locate
	 * @param   aExtElems             elements
	 */
	private void getMessageNamesFromEEList(final List aMessageList, final List aExtElems)
	{
		for (int i = 0; i < aExtElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) aExtElems.get(i);

			String msgName = null;

			if (ee instanceof SOAPHeader)
			{
				msgName = ((SOAPHeader) ee).getMessage().getLocalPart();
			}
			else if (ee instanceof SOAPHeaderFault)
			{
				msgName = ((SOAPHeaderFault) ee).getMessage().getLocalPart();
			}
			else
			{
				continue;
			}

			// Header message names are not duplicated in the list.
			if (!aMessageList.contains(msgName))
			{
				aMessageList.add(msgName);
			}
		}
	}

	/**
	 * from WSDL binding operations, locate message names.
	 * Message names will be used to extract the corresponding node.
	 * @param   aMessageList          to be added with locate
	 * @param   aBindingOp            operation
	 */
	private void getMessageNamesFromBindingOperation(final List aMessageList, final BindingOperation aBindingOp)
	{
		if (aBindingOp == null || aMessageList == null)
		{
			return;
		}

		BindingInput bi = aBindingOp.getBindingInput();

		if (bi != null)
		{
			List extElems = bi.getExtensibilityElements();
			getMessageNamesFromEEList(aMessageList, extElems);
		}

		BindingOutput bo = aBindingOp.getBindingOutput();

		if (bo != null)
		{
			List extElems = bo.getExtensibilityElements();
			getMessageNamesFromEEList(aMessageList, extElems);
		}
	}

	/**
	 * Comes up with a unique message name for a SOAP header message.
	 * @param   aMsgName              the default new message name
	 * @param   aMsgNames             the existing message names
	 */
	private String createUniqueHeaderMessageName(final String aMsgName, final List aMsgNames)
	{
		// With no clash the name is the message name plus "Header". Otherwise a counter from 1
		// upward is appended until the name is unused: if "QuoteHeader1" is taken, the result is
		// "QuoteHeader2".
		String newMsgName = aMsgName + "Header"; //$NON-NLS-1$

		if (!aMsgNames.contains(aMsgName))
		{
			return newMsgName;
		}

		int ctr = 1;

		while (aMsgNames.contains(newMsgName + ctr))
		{
			ctr++;
		}

		return newMsgName + ctr;
	}

	/**
	 * Create a new message under definition or types.
	 * @param  aDefElem                                  root node of the WSDL
	 * @param  aNewMsgName                               name of the new message
	 * @param  aPartElem                                 part associated with the message.
	 */
	private void createNewMessage(final Element aDefElem, final String aNewMsgName, final Element aPartElem)
	{
		// <wsdl:message name="getFavoriteWeatherElement">
		//		<wsdl:part name="geoPoint" type="tns:GeoPoint"/>
		//	</wsdl:message>
		Document doc = aDefElem.getOwnerDocument();
		Element message = doc.createElementNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

		message.setAttribute("name", aNewMsgName); //$NON-NLS-1$
		// A deep copy is attached, so the original part element stays in its old message until it
		// is removed separately.
		message.appendChild(aPartElem.cloneNode(true));

		NodeList messages = aDefElem.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$
		// The new message is inserted before the last existing wsdl:message in document order,
		// which keeps it among the message declarations.
		aDefElem.insertBefore(message, messages.item(messages.getLength() - 1));
	}

	/**
	 * Removes a part from a message.
	 * @param aMessage                                   the message node
	 * @param aPartElem                                  part
	 */
	private void removePartFromOldMessage(final Element aMessage, final Element aPartElem)
	{
		aMessage.removeChild(aPartElem);
	}

	/**
	 * Assign another new message association.
	 * @param   aHeaderElement        to be updated with association
	 * @param   aNewMsgName           message
	 */
	private void updateSoapHeaderMessageName(final Element aHeaderElement, final String aNewMsgName)
	{
		aHeaderElement.setAttribute("message", aNewMsgName); //$NON-NLS-1$
	}

	/**
	 * Processes the SOAP headers of a binding input or output so that each
	 * header points to a message with only one part. When the referenced
	 * message has more than one part, the header's part is moved into a new
	 * message and the header is updated to reference that new message.
	 * @param   aDefElem              root node of the WSDL
	 * @param   aElem                 input or output node
	 * @param   aMessageNames         all the unique message names
	 * @param   aOldMsgPartToNewMsgParts contains old Message to message|part.
	 */
	@SuppressWarnings("unchecked")
	private void processInputOrOuputForSOAPHeader(final Element aDefElem, final Element aElem, final List aMessageNames, final Map aOldMsgPartToNewMsgParts)
	throws PRException
	{
		NodeList headers = aElem.getElementsByTagNameNS(NS_URI_SOAP, "header"); //$NON-NLS-1$

		for (int i = 0; i < headers.getLength(); i++)
		{
			Element header = (Element) headers.item(i);
			String msg = getNamedAttributeValue(header, null, "message"); //$NON-NLS-1$

			String msgNsPrefix = null;

			int pos = msg.indexOf(":"); //$NON-NLS-1$

			if (pos > -1)
			{
				msgNsPrefix = msg.substring(0, pos);
				msg = msg.substring(pos + 1);
			}

			String part = getNamedAttributeValue(header, null, "part"); //$NON-NLS-1$

			String msgPart = msg + "|" + part; //$NON-NLS-1$

			String newMsgPart = (String) aOldMsgPartToNewMsgParts.get(msgPart);

			// A mapping from a message|part pair to itself records a header message that already
			// has a single part, so it needs no change.
			if (newMsgPart != null && newMsgPart.equals(msgPart))
			{
				//The old message contains only one part and has already been processed
				continue;
			}

			// The pair was split off while handling an earlier header, so this header is pointed
			// at the same new message rather than splitting the part a second time.
			if (newMsgPart != null && !newMsgPart.equals(msgPart))
			{
				// The stored value has the form "newMessage|part", so the text before the bar is
				// the new message name. For example, "GetQuoteHeader|auth" gives "GetQuoteHeader".
				String newMsgName = newMsgPart.substring(0, newMsgPart.indexOf("|")); //$NON-NLS-1$
				updateSoapHeaderMessageName(header, newMsgName);

				continue;
			}

			//now checking messages.
			NodeList messages = aDefElem.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

			for (int j = 0; j < messages.getLength(); j++)
			{
				Element message = (Element) messages.item(j);

				String msgName = getNamedAttributeValue(message, null, "name"); //$NON-NLS-1$

				if (msgName.equals(msg))
				{
					NodeList parts = message.getElementsByTagNameNS(NS_URI_WSDL, "part"); //$NON-NLS-1$

					Element partElem = null;

					// Only messages with more than one part are split. A message with exactly one
					// part is recorded as mapping to itself and left in place.
					if (parts.getLength() > 1)
					{
						// Message pointed by SOAP Header should contain only one part
						for (int k = 0; k < parts.getLength(); k++)
						{
							partElem = (Element) parts.item(k);

							String partName = getNamedAttributeValue(partElem, null,
									"name"); //$NON-NLS-1$

							if (partName.equals(part))
							{
								break;
							}
						}

						if (partElem == null)
						{
							throw new PRException("Unable to find part '" + part + "' in message '" + msg + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}

						// The new name is added to the shared list straight away, so a later split
						// of the same message receives a different numeric suffix.
						String newMsgName = createUniqueHeaderMessageName(msg, aMessageNames);
						createNewMessage(aDefElem, newMsgName, partElem);
						aMessageNames.add(newMsgName);
						// The part is copied into the new message before it is removed from the
						// old one, because createNewMessage works from this element.
						removePartFromOldMessage(message, partElem);

						aOldMsgPartToNewMsgParts.put(msgPart, newMsgName + "|" + part); //$NON-NLS-1$
						// The recorded mapping holds the name without a prefix. Only the header
						// attribute gets the original prefix back, so it still resolves in the
						// same namespace.
						if (msgNsPrefix != null)
						{
							newMsgName = msgNsPrefix + ":" + newMsgName;
						}

						updateSoapHeaderMessageName(header, newMsgName);

						// Whatever the label suggests, this continue applies to the inner loop
						// over messages, so the search goes on through the remaining message
						// elements.
						continue;
					}
					else
					{
						aOldMsgPartToNewMsgParts.put(msgPart, msgPart);
					}

					break;
				}
			}
		}
	}

	/**
	 * Makes each SOAP Header of the binding point to a message that has only one part.
	 * @param  aDefElement, root node of the WSDL
	 * @throws PRException                               if error occurs
	 */
	private void normalizeSOAPHeaderElements(final Element aDefElement)
	throws PRException
	{
		Map oldMsgPartToNewMsgParts = new HashMap();

		List messageNames = new ArrayList();
		NodeList messages = aDefElement.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

		for (int i = 0; i < messages.getLength(); i++)
		{
			messageNames.add(getNamedAttributeValue(messages.item(i), null, "name")); //$NON-NLS-1$
		}

		NodeList bindings = aDefElement.getElementsByTagNameNS(NS_URI_WSDL, "binding"); //$NON-NLS-1$
		// Only the first wsdl:binding in the document has its headers processed.
		Element binding = (Element) bindings.item(0);

		NodeList bindingOps = binding.getElementsByTagNameNS(NS_URI_WSDL, "operation"); //$NON-NLS-1$

		// Because processing is done in binding-operation order, the same message|part pair reused
		// by several headers is split only once. The shared map redirects every later header.
		for (int i = 0; i < bindingOps.getLength(); i++)
		{
			Element bOp = (Element) bindingOps.item(i);

			NodeList inputs = bOp.getElementsByTagNameNS(NS_URI_WSDL, "input"); //$NON-NLS-1$

			if (inputs.getLength() > 0)
			{
				// Only the first wsdl:input and the first wsdl:output of each binding operation
				// are examined.
				processInputOrOuputForSOAPHeader(aDefElement, (Element) inputs.item(0),
						messageNames, oldMsgPartToNewMsgParts);
			}

			NodeList outputs = bOp.getElementsByTagNameNS(NS_URI_WSDL, "output"); //$NON-NLS-1$

			if (outputs.getLength() > 0)
			{
				processInputOrOuputForSOAPHeader(aDefElement, (Element) outputs.item(0),
						messageNames, oldMsgPartToNewMsgParts);
			}
		}
	}

	/**
	 *  Given the signatures of the methods to be called, return the corresponding
	 *  (partial) WSDL document. The most leaf tags in the document include:
	 *  <service/>
	 *     <port/>
	 *  <binding/>
	 *     <operation/>
	 *  <portType/>
	 *     <operation/>
	 *  <message/>
	 *     <part/>
	 *  Binding operations, their corresponding portType operations and their
	 *  messages are removed if they are not among the given methods.
	 *
	 *@param  aMethodNames     all the method signatures
	 *
	 *@return                  return a partial WSDL document in the form of String
	 *
	 *@throws  Exception       if the WSDL document is not structured as expected
	 */
	public final String generatePartialDocument(final String[] aMethodNames)
	throws Exception
	{
		// If the document contains imports, normalize the document first and
		// generate the partial document from the normalized copy, using the
		// current service and port.
		if (containsImports())
		{
			// With imports present, the whole partial document is built from a normalized copy in
			// which imports have been inlined. The service and port chosen on this parser are
			// carried over to the copy.
			String normalizedWSDLDoc = normalizeWSDLImports();
			WSDLParser wsdlParser = new WSDLParser();
			wsdlParser.parse(normalizedWSDLDoc);

			QName qnService = getCurrentService();
			String sPortName = getCurrentPort();
			List serviceNames = wsdlParser.getServiceNames(new QName(NS_URI_SOAP, "address")); //$NON-NLS-1$

			// Normalization can move the service into the target namespace of the root document.
			// When the original QName is no longer present, the same local name is tried under the
			// copy's target namespace.
			if (serviceNames.contains(qnService))
			{
				wsdlParser.setCurrentService(qnService);
				wsdlParser.setCurrentPort(sPortName);
			}
			else
			{
				QName qnNewServiceName = new QName(wsdlParser.getTargetNamespaceURI(), qnService.getLocalPart());
				wsdlParser.setCurrentService(qnNewServiceName);
				wsdlParser.setCurrentPort(sPortName);
			}

			return wsdlParser.generatePartialDocument(aMethodNames);
		}

		Node definitionNode = null;
		Vector messageNameList = new Vector();
		Node portTypeNode = null;
		Node bindingNode = null;
		Node serviceNode = null;
		Node servicePortNode = null;

		Vector methodList = new Vector();

		for (int i = 0; i < aMethodNames.length; i++)
		{
			// Null and blank signatures are dropped, so they can never match a binding operation.
			if (aMethodNames[i] != null && !aMethodNames[i].trim().equals("")) //$NON-NLS-1$
			{
				methodList.add(aMethodNames[i]);
			}
		}

		Element docElem = mWSDLDoc.getDocumentElement();

		if (docElem == null)
		{
			throw new Exception("Invalid WSDL: WSDL document contains no <definition/> node."); //$NON-NLS-1$
		}

		// The clone keeps the root element's attributes, including its namespace declarations, and
		// loses all of its children. It becomes the shell into which the selected pieces are
		// appended.
		definitionNode = docElem.cloneNode(true);

		removeNonAttrChildrenNodes(definitionNode);

		Element defElem = docElem;
		QName qnService = thisService.getQName();
		String svcNmNS = qnService.getNamespaceURI();
		String svcNmLocalPart = qnService.getLocalPart();
		NodeList serviceNodeList = defElem.getElementsByTagNameNS(NS_URI_WSDL, "service"); //$NON-NLS-1$

		if (serviceNodeList == null || serviceNodeList.getLength() == 0)
		{
			throw new Exception("Invalid WSDL: No <service/> node(s) were found."); //$NON-NLS-1$
		}

		for (int i = 0; i < serviceNodeList.getLength(); i++)
		{
			Element serviceElem = (Element) serviceNodeList.item(i);

			String tgtSvcName = getNamedAttributeValue(serviceElem, null, "name"); //$NON-NLS-1$

			// A service name written with a prefix is resolved through the root element's
			// declarations. Without a prefix, the document's targetNamespace is assumed.
			int pos = tgtSvcName.indexOf(":"); //$NON-NLS-1$
			String tgtSvcNameNS = pos > -1 ? getNamespaceURIForPrefix(tgtSvcName.substring(0, pos)) : getTargetNamespaceURI();
			String tgtSvcNameLocalName = tgtSvcName.substring(pos + 1);

			if (!tgtSvcNameNS.equals(svcNmNS) || !tgtSvcNameLocalName.equals(svcNmLocalPart))
			{
				continue;
			}

			serviceNode = serviceElem.cloneNode(true);

			break;
		}

		String portName = getCurrentPort();

		// look for the <wsdl:port/> that is equal to the portName.
		NodeList nlPorts =
				((Element) serviceNode).getElementsByTagNameNS(NS_URI_WSDL, "port"); //$NON-NLS-1$

		String thisPortName = null;

		for (int i = 0; i < nlPorts.getLength(); i++)
		{
			Node ndPort = nlPorts.item(i);
			thisPortName = getNamedAttributeValue(ndPort, null, "name"); //$NON-NLS-1$

			// When the port matches, the cloned service is emptied and only this port is attached
			// again, so the partial document declares a single port.
			if (thisPortName.equals(portName))
			{
				removeNonAttrChildrenNodes(serviceNode);
				servicePortNode = ndPort;
				serviceNode.appendChild(servicePortNode);
			}
		}

		String bindingName = getNamedAttributeValue(servicePortNode, null, "binding"); //$NON-NLS-1$

		int cPos = bindingName.indexOf(":"); //$NON-NLS-1$
		String ns = null;
		String lclName = bindingName;

		if (cPos > -1)
		{
			String nsPfx = bindingName.substring(0, cPos);
			ns = getNamespaceURIForPrefix(nsPfx);
			lclName = bindingName.substring(cPos + 1);
		}

		boolean bFoundBinding = false;
		NodeList bindingList = defElem.getElementsByTagNameNS(NS_URI_WSDL, "binding"); //$NON-NLS-1$

		if (bindingList == null || bindingList.getLength() == 0)
		{
			throw new Exception("Invalid WSDL: Couldn't locate the <binding/> " //$NON-NLS-1$
					+ bindingName + "."); //$NON-NLS-1$
		}

		String theBindingName = null;

		for (int i = 0; i < bindingList.getLength(); i++)
		{
			if (bFoundBinding)
			{
				break;
			}

			Node binding = bindingList.item(i);

			theBindingName = getNamedAttributeValue(binding, null, "name"); //$NON-NLS-1$

			if (!lclName.equals(theBindingName))
			{
				continue;
			}

			bFoundBinding = true;
			bindingNode = ((Element) binding).cloneNode(true);
			NodeList bindingOpList = ((Element) bindingNode).getElementsByTagNameNS(NS_URI_WSDL, "operation"); //$NON-NLS-1$

			if (bindingOpList == null || bindingOpList.getLength() == 0)
			{
				throw new Exception("Invalid WSDL: Couldn't locate any <operation/> " //$NON-NLS-1$
						+ "nodes belonging to <binding/>  {" +  //$NON-NLS-1$
						ns + "}:" + lclName + "."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Operations are removed from last to first, because each removal shifts the positions
			// of the nodes that follow it in the live list.
			for (int j = bindingOpList.getLength() - 1; j > -1; j--)
			{
				String opSignature = getSignature(bindingOpList.item(j));

				// The signatures produced by getSignature must equal the caller's strings exactly,
				// for example "Echo(in=EchoIn, out=EchoOut)".
				if (!methodList.contains(opSignature))
				{
					bindingNode.removeChild(bindingOpList.item(j));
				}
			}

			// get the portType node
			String portTypeName = getNamedAttributeValue(bindingNode, null, "type"); //$NON-NLS-1$
			cPos = portTypeName.indexOf(":"); //$NON-NLS-1$

			portTypeName = cPos > -1 ? portTypeName.substring(cPos + 1) : portTypeName;

			boolean bFoundPortType = false;
			NodeList portTypeList = defElem.getElementsByTagNameNS(NS_URI_WSDL, "portType"); //$NON-NLS-1$

			if (portTypeList == null || portTypeList.getLength() == 0)
			{
				throw (new Exception("Invalid WSDL: Couldn't locate the <portType/> " + //$NON-NLS-1$
						"element that corresponds to <binding/> {" + //$NON-NLS-1$
						ns + "}:" + lclName + ".")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			String ptName = null;

			// The portType list is scanned backwards. If names are duplicated, the last matching
			// portType is the one used.
			for (int j = portTypeList.getLength() - 1; j > -1; j--)
			{
				if (bFoundPortType)
				{
					break;
				}

				Node portType = portTypeList.item(j);

				ptName = getNamedAttributeValue(portType, null, "name"); //$NON-NLS-1$

				if (!portTypeName.equals(ptName))
				{
					continue;
				}

				bFoundPortType = true;
				portTypeNode = ((Element) portType).cloneNode(true);

				NodeList ptOps = ((Element) portTypeNode).getElementsByTagNameNS(NS_URI_WSDL, "operation"); //$NON-NLS-1$

				if (ptOps == null || ptOps.getLength() == 0)
				{
					throw new Exception("Invalid WSDL: WSDL document contains no <operation/> " + //$NON-NLS-1$
							"node(s) in the corresponding <portType/>."); //$NON-NLS-1$
				}

				// portType operations to keep; their messages are added to messageNameList
				List ptOpList = new Vector();

				/**
				 * Find matching nodes in the portType for nodes in the binding via both signature and parameter names
				 */
				for (int k = 0; k < methodList.size(); k++)
				{
					boolean bFoundPtOpNode = false;

					//the methodSignature looks like "addSession_ARRAYOFint(in=addSession_ARRAYOFintRequest...)"
					String methodSignature = (String) methodList.get(k);
					// Every requested signature must correspond to an operation of the current
					// binding. If none is found, bindingOpSig is null and the document is
					// rejected.
					BindingOperation bop = findBindingOpBySig(methodSignature);
					String bindingOpSig = getBindingOpSignature(bop);

					if (bindingOpSig == null)
					{
						throw new Exception("Invalid WSDL: Can't locate portType/operation for binding " + methodSignature); //$NON-NLS-1$
					}

					getMessageNamesFromBindingOperation(messageNameList, bop);
					for (int l = 0; l < ptOps.getLength(); l++)
					{
						Node ptOpNode = ptOps.item(l);

						String portOpSig = getPortTypeOpSignature(ptOpNode);

						// The first match is tried with input and output names included, so
						// overloaded operations that share a name are told apart.
						if (portOpSig.equals(bindingOpSig))
						{
							bFoundPtOpNode = true;
							ptOpList.add(ptOpNode);

							break;
						}
					}

					if (!bFoundPtOpNode)
					{
						Node matchingOpNode = null;
						// On the second pass the input and output names are ignored. A match
						// counts only if it is unique: a second hit clears the flag and the lookup
						// fails.
						bindingOpSig = getBindingOpSignature(bop, true);

						for (int l = 0; l < ptOps.getLength(); l++)
						{
							Node ptOpNode = ptOps.item(l);
							String portOpSig = getPortTypeOpSignature(ptOpNode, true);

							if (portOpSig.equals(bindingOpSig))
							{
								if (bFoundPtOpNode)
								{
									bFoundPtOpNode = false;

									break;
								}

								bFoundPtOpNode = true;
								matchingOpNode = ptOpNode;
							}
						}

						if (!bFoundPtOpNode)
						{
							throw new Exception("Invalid WSDL: Can't locate portType/operation for binding " + methodSignature); //$NON-NLS-1$
						}

						ptOpList.add(matchingOpNode);
					}
				}

				// remove those what are not in ptOpList
				for (int k = ptOps.getLength() - 1; k > -1; k--)
				{
					Node ptOpNode = ptOps.item(k);

					if (ptOpList.contains(ptOpNode))
					{
						continue;
					}

					portTypeNode.removeChild(ptOpNode);
				}

				//got all message names from what left in ptOpList
				getMessageNamesFromPortTypeOperations(messageNameList, ptOpList);
			}
		}

		/**
		 * Construct a new partial WSDL document.
		 */
		//add <types/>
		NodeList typeList = defElem.getElementsByTagNameNS(NS_URI_WSDL, "types"); //$NON-NLS-1$

		// Only the first wsdl:types element is carried into the partial document.
		if (typeList != null && typeList.getLength() > 0)
		{
			((Element) definitionNode).appendChild(((Element) typeList.item(0)).cloneNode(true));
		}

		//add <message/>
		NodeList msgList = defElem.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

		if (msgList != null && msgList.getLength() > 0)
		{
			for (int i = 0; i < msgList.getLength(); i++)
			{
				String msgName = getNamedAttributeValue(msgList.item(i), null, "name"); //$NON-NLS-1$

				if (!messageNameList.contains(msgName))
				{
					continue;
				}

				((Element) definitionNode).appendChild(((Element) msgList.item(i)).cloneNode(true));
			}
		}

		//append <portType/> <binding/> <service/>
		((Element) definitionNode).appendChild(portTypeNode);
		((Element) definitionNode).appendChild(bindingNode);
		((Element) definitionNode).appendChild(serviceNode);

		String result = "<?xml version='1.0' encoding='UTF-8'?>\n" + DOM2Writer.nodeToString(definitionNode); //$NON-NLS-1$

		return result;
	}

	public final String[] getSOAPMethodSignatures()
	{
		if (mCurrentBinding == null)
		{
			return new String[0];
		}

		List bindingOps = mCurrentBinding.getBindingOperations();
		String[] methodNames = new String[bindingOps.size()];

		for (int i = 0; i < bindingOps.size(); i++)
		{
			BindingOperation bOp = (BindingOperation) bindingOps.get(i);
			methodNames[i] = getBindingOpSignature(bOp);
		}

		return methodNames;
	}

	private BindingOperation findBindingOpBySig(final String methodSig)
	{
		// Every lookup by signature depends on a binding having been chosen through
		// setCurrentPort.
		Binding binding = mCurrentBinding;

		List bindingOps = binding.getBindingOperations();

		for (int i = 0; i < bindingOps.size(); i++)
		{
			BindingOperation bindingOp = (BindingOperation) bindingOps.get(i);
			String sig = getBindingOpSignature(bindingOp);

			// Signatures are compared with the input and output names included, in the format
			// produced by getBindingOpSignature.
			if (sig.equals(methodSig))
			{
				mCurrentBinding = binding;
				return bindingOp;
			}
		}

		return null;
	}

	public final String[] getRequestParametersBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		List bindingPartList = getSOAPRequestBodyParts(bindingOp);

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Input input = op.getInput();

		if (input == null)
		{
			return null;
		}

		Message message = input.getMessage();

		List messagePartList = message.getOrderedParts(null);
		List partList = null;

		// When soap:body lists parts, only those parts are returned, in message order. Header
		// parts are therefore left out.
		if (bindingPartList != null && bindingPartList.size() > 0)
		{
			partList = new Vector();

			for (int i = 0; i < messagePartList.size(); i++)
			{
				Part part = (Part) messagePartList.get(i);

				if (bindingPartList.contains(part.getName()))
				{
					partList.add(part);
				}
			}
		}
		else
		{
			partList = messagePartList;
		}

		String[] results = new String[partList.size()];

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);
			results[i] = part.getName();
		}

		return results;
	}

	public final String getRequestParameterTypeBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Input input = op.getInput();

		if (input == null)
		{
			return null;
		}

		Message message = input.getMessage();

		// FIXME: I think I need to get the parts from the binding now.
		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				// If the operation style is document, need to get the element
				// and then resolve it instead of the type (for RPC).
				String opStyle = getOperationStyleBySig(methodSig);

				QName type = null;

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					type = part.getElementName();
				}
				else
				{
					type = part.getTypeName();
				}

				//rebuild complex type QName reference.
				String prefix = getPrefixForNamespace(type.getNamespaceURI());
				// A namespace without a declared prefix gives a bare local name with no colon.
				String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				typeName += type.getLocalPart();
				return resolveComplexType(typeName);
			}
		}

		return null;
	}

	public final QName getRequestParameterQNameBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Input input = op.getInput();

		if (input == null)
		{
			return null;
		}

		Message message = input.getMessage();

		// FIXME: I think I need to get the parts from the binding now.
		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					return part.getElementName();
				}
				else
				{
					return part.getTypeName();
				}
			}
		}

		return null;
	}

	public final String getRequestParameterElementNameBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Input input = op.getInput();

		if (input == null)
		{
			return null;
		}

		Message message = input.getMessage();

		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					QName type = part.getElementName();
					String prefix = getPrefixForNamespace(type.getNamespaceURI());
					String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
					typeName += type.getLocalPart();
					return typeName;
				}
				else
				{
					return null;
				}
			}
		}

		return null;
	}

	public final String[] getResponseParametersBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		List bindingPartList = getSOAPResponseBodyParts(bindingOp);

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Output output = op.getOutput();

		if (output == null)
		{
			return null;
		}

		Message message = output.getMessage();

		List messagePartList = message.getOrderedParts(null);
		List partList = null;

		if (bindingPartList != null && bindingPartList.size() > 0)
		{
			partList = new Vector();

			for (int i = 0; i < messagePartList.size(); i++)
			{
				Part part = (Part) messagePartList.get(i);

				if (bindingPartList.contains(part.getName()))
				{
					partList.add(part);
				}
			}
		}
		else
		{
			partList = messagePartList;
		}

		String[] results = new String[partList.size()];

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);
			results[i] = part.getName();
		}

		return results;
	}

	public final QName getResponseParameterQNameBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Output output = op.getOutput();

		if (output == null)
		{
			return null;
		}

		Message message = output.getMessage();

		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					return part.getElementName();
				}
				else
				{
					return part.getTypeName();
				}
			}
		}

		return null;
	}

	public final String getResponseParameterTypeBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Output output = op.getOutput();

		if (output == null)
		{
			return null;
		}

		Message message = output.getMessage();

		// FIXME: I think I need to get the parts from the binding now.
		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				// If the operation style is document, need to get the element
				// and then resolve it instead of the type (for RPC).
				String opStyle = getOperationStyleBySig(methodSig);

				QName type = null;

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					type = part.getElementName();
				}
				else
				{
					type = part.getTypeName();
				}

				//rebuild complex type QName reference.
				String prefix = getPrefixForNamespace(type.getNamespaceURI());
				String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				typeName += type.getLocalPart();
				return resolveComplexType(typeName);
			}
		}

		return null;
	}

	public final String getResponseParameterElementNameBySig(final String methodSig, final String paramName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		Output output = op.getOutput();

		if (output == null)
		{
			return null;
		}

		Message message = output.getMessage();

		// FIXME: I think I need to get the parts from the binding now.
		List partList = message.getOrderedParts(null);

		for (int i = 0; i < partList.size(); i++)
		{
			Part part = (Part) partList.get(i);

			if (part.getName().equals(paramName))
			{
				// Only document style operations have element based parts.
				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					QName type = part.getElementName();
					String prefix = getPrefixForNamespace(type.getNamespaceURI());
					String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
					typeName += type.getLocalPart();
					return typeName;
				}
				else
				{
					return null;
				}
			}
		}

		return null;
	}

	private List getSOAPRequestHeaders(final BindingOperation bindingOp)
	{
		Vector headers = new Vector();
		BindingInput bi = bindingOp.getBindingInput();

		if (bi == null)
		{
			return headers;
		}

		List extElems = bi.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);
			QName elemType = ee.getElementType();

			// Header elements are recognized by their QName and must be instances of SOAPHeader.
			if (elemType.equals(new QName(NS_URI_SOAP, "header"))) //$NON-NLS-1$
			{
				SOAPHeader header = (SOAPHeader) ee;
				headers.add(header);
			}
		}

		return headers;
	}

	private List getSOAPResponseHeaders(final BindingOperation bindingOp)
	{
		Vector headers = new Vector();
		BindingOutput bo = bindingOp.getBindingOutput();

		if (bo == null)
		{
			return headers;
		}

		List extElems = bo.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);
			QName elemType = ee.getElementType();

			if (elemType.equals(new QName(NS_URI_SOAP, "header"))) //$NON-NLS-1$
			{
				SOAPHeader header = (SOAPHeader) ee;
				headers.add(header);
			}
		}

		return headers;
	}

	private List getSOAPRequestBodyParts(final BindingOperation bindingOp)
	{
		BindingInput bi = bindingOp.getBindingInput();

		if (bi == null)
		{
			return null;
		}

		List extElems = bi.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);
			QName elemType = ee.getElementType();

			if (elemType.equals(new QName(NS_URI_SOAP, "body"))) //$NON-NLS-1$
			{
				// An empty list or null means every part of the message goes into the body.
				// Callers then fall back to all of the message's parts.
				SOAPBody body = (SOAPBody) ee;
				return body.getParts();
			}
		}

		return null;
	}

	private List getSOAPResponseBodyParts(final BindingOperation bindingOp)
	{
		BindingOutput bo = bindingOp.getBindingOutput();

		if (bo == null)
		{
			return null;
		}

		List extElems = bo.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);
			QName elemType = ee.getElementType();

			if (elemType.equals(new QName(NS_URI_SOAP, "body"))) //$NON-NLS-1$
			{
				SOAPBody body = (SOAPBody) ee;
				return body.getParts();
			}
		}

		return null;
	}

	public final String[] getRequestHeadersBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Vector results = new Vector();
		List headers = getSOAPRequestHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);

			String partName = header.getPart();
			results.add(partName);
		}

		String[] sResults = new String[results.size()];

		for (int i = 0; i < results.size(); i++)
		{
			sResults[i] = (String) results.get(i);
		}

		return sResults;
	}

	/**
	 *
	 *@param  aMethodSig                      Signature of the method.
	 *@param  aHeaderName             Name of the header.
	 *@return                         The requestHeaderElementName value
	 */
	public final String getRequestHeaderElementNameBySig(final String aMethodSig, final String aHeaderName)
	{
		BindingOperation bindingOp = findBindingOpBySig(aMethodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (aHeaderName == null)
		{
			return null;
		}

		List headers = getSOAPRequestHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);

			String partName = header.getPart();

			if (partName.equals(aHeaderName))
			{
				QName msgName = header.getMessage();
				Message msg = mWSDLInstance.getMessage(msgName);
				Part part = msg.getPart(partName);
				QName elemQName = part.getElementName();
				return convertToQNameReference(elemQName);
			}
		}

		return null;
	}

	/**
	 *
	 *@param  aMethodSig                      Signature of the method.
	 *@param  aHeaderName             Name of the header.
	 *@return                         The requestHeaderUse value
	 */
	public final String getRequestHeaderUseBySig(final String aMethodSig, final String aHeaderName)
	{
		BindingOperation bindingOp = findBindingOpBySig(aMethodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (aHeaderName == null)
		{
			return null;
		}

		List headers = getSOAPRequestHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);

			String partName = header.getPart();

			if (partName.equals(aHeaderName))
			{
				return header.getUse();
			}
		}

		return null;
	}

	public final String getRequestHeaderTypeBySig(final String methodSig, final String headerName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (headerName == null)
		{
			return null;
		}

		List headers = getSOAPRequestHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader soapHeader = (SOAPHeader) headers.get(i);
			String partName = soapHeader.getPart();

			if (partName.equals(headerName))
			{
				QName msgName = soapHeader.getMessage();

				Message msg = mWSDLInstance.getMessage(msgName);
				Part part = msg.getPart(partName);
				QName qnHdrType = null;

				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					qnHdrType = part.getElementName();
				}
				else
				{
					qnHdrType = part.getTypeName();
				}

				//rebuild complex type QName reference.
				String prefix = getPrefixForNamespace(qnHdrType.getNamespaceURI());
				String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				typeName += qnHdrType.getLocalPart();
				return typeName;
			}
		}

		return null;
	}

	/**
	 *
	 *@param  aMethodSig                      Signature of the method.
	 *@param  aHeaderName             Name of the header.
	 *@return                         The responseHeaderElementName value
	 */
	public final String getResponseHeaderElementNameBySig(final String aMethodSig, final String aHeaderName)
	{
		BindingOperation bindingOp = findBindingOpBySig(aMethodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (aHeaderName == null)
		{
			return null;
		}

		List headers = getSOAPResponseHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);
			String partName = header.getPart();

			if (partName.equals(aHeaderName))
			{
				QName msgName = header.getMessage();
				Message msg = mWSDLInstance.getMessage(msgName);
				Part part = msg.getPart(partName);
				QName elemQName = part.getElementName();
				return convertToQNameReference(elemQName);
			}
		}

		return null;
	}

	/**
	 *
	 *@param  aMethodSig                      Signature of the method.
	 *@param  aHeaderName             Name of the header.
	 *@return                         The responseHeaderUse value
	 */
	public final String getResponseHeaderUseBySig(final String aMethodSig, final String aHeaderName)
	{
		BindingOperation bindingOp = findBindingOpBySig(aMethodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (aHeaderName == null)
		{
			return null;
		}

		List headers = getSOAPResponseHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);

			String partName = header.getPart();

			if (partName.equals(aHeaderName))
			{
				return header.getUse();
			}
		}

		return null;
	}

	public final String getResponseHeaderTypeBySig(final String methodSig, final String headerName)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		if (headerName == null)
		{
			return null;
		}

		List headers = getSOAPResponseHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader soapHeader = (SOAPHeader) headers.get(i);
			String partName = soapHeader.getPart();

			if (partName.equals(headerName))
			{
				QName msgName = soapHeader.getMessage();

				Message msg = mWSDLInstance.getMessage(msgName);
				Part part = msg.getPart(partName);
				QName qnHdrType = null;

				String opStyle = getOperationStyleBySig(methodSig);

				if (opStyle.equals("document")) //$NON-NLS-1$
				{
					qnHdrType = part.getElementName();
				}
				else
				{
					qnHdrType = part.getTypeName();
				}

				//rebuild complex type QName reference.
				String prefix = getPrefixForNamespace(qnHdrType.getNamespaceURI());
				String typeName = prefix != null && !prefix.equals("") ? prefix + ":" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				typeName += qnHdrType.getLocalPart();
				return typeName;
			}
		}

		return null;
	}

	public final String[] getResponseHeadersBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Vector results = new Vector();

		List headers = getSOAPResponseHeaders(bindingOp);

		for (int i = 0; i < headers.size(); i++)
		{
			SOAPHeader header = (SOAPHeader) headers.get(i);

			String partName = header.getPart();
			results.add(partName);
		}

		String[] sResults = new String[results.size()];

		for (int i = 0; i < results.size(); i++)
		{
			sResults[i] = (String) results.get(i);
		}

		return sResults;
	}

	public final String getSOAPActionBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		List extElems = bindingOp.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);

			if (ee.getElementType().equals(new QName(NS_URI_SOAP, "operation"))) //$NON-NLS-1$
			{
				SOAPOperation soapOp = (SOAPOperation) ee;
				return soapOp.getSoapActionURI();
			}
		}

		return null;
	}

	public final String getParameterOrderBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		Operation op = bindingOp.getOperation();

		if (op == null)
		{
			return null;
		}

		List l = op.getParameterOrdering();

		if (l != null)
		{
			String paramOrder = ""; //$NON-NLS-1$

			for (int i = 0; i < l.size(); i++)
			{
				// The names in parameterOrder are joined with single spaces, for example "a b c".
				paramOrder += (String) l.get(i);
				paramOrder += " "; //$NON-NLS-1$
			}

			return paramOrder.trim();
		}
		else
		{
			return null;
		}
	}

	public final String getNamespaceURIBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		BindingInput bi = bindingOp.getBindingInput();

		if (bi == null)
		{
			return null;
		}

		List extElems = bi.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);

			if (ee.getElementType().equals(new QName(NS_URI_SOAP, "body"))) //$NON-NLS-1$
			{
				SOAPBody soapBody = (SOAPBody) ee;
				return soapBody.getNamespaceURI();
			}
		}

		return null;
	}

	public final String getOperationStyleBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		String style = null;

		List extElems = bindingOp.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);

			if (ee.getElementType().equals(new QName(NS_URI_SOAP, "operation"))) //$NON-NLS-1$
			{
				SOAPOperation soapOp = (SOAPOperation) ee;
				style = soapOp.getStyle();

				break;
			}
		}

		// If binding operation doesn't have style then grab it from the binding
		// and if it's not specified there set it to document.
		if (style == null || style.equals("")) //$NON-NLS-1$
		{
			List elems = mCurrentBinding.getExtensibilityElements();

			for (int i = 0; i < elems.size(); i++)
			{
				ExtensibilityElement ee = (ExtensibilityElement) elems.get(i);

				if (ee.getElementType().equals(new QName(NS_URI_SOAP, "binding"))) //$NON-NLS-1$
				{
					SOAPBinding soapBinding = (SOAPBinding) ee;

					style = soapBinding.getStyle();

					if (style == null || style.equals("")) //$NON-NLS-1$
					{
						//default to document.
						style = "document"; //$NON-NLS-1$
					}
				}
			}
		}

		return StringUtils.toLowerCase(null, style);
	}

	public final String getEncodedOrLiteralBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		BindingInput bi = bindingOp.getBindingInput();

		if (bi == null)
		{
			return null;
		}

		List extElems = bi.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);

			if (ee.getElementType().equals(new QName(NS_URI_SOAP, "body"))) //$NON-NLS-1$
			{
				SOAPBody soapBody = (SOAPBody) ee;
				return soapBody.getUse();
			}
		}

		return null;
	}

	public final String getEncodingStyleBySig(final String methodSig)
	{
		BindingOperation bindingOp = findBindingOpBySig(methodSig);

		if (bindingOp == null)
		{
			return null;
		}

		BindingInput bi = bindingOp.getBindingInput();

		if (bi == null)
		{
			return null;
		}

		List extElems = bi.getExtensibilityElements();

		for (int i = 0; i < extElems.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) extElems.get(i);

			if (ee.getElementType().equals(new QName(NS_URI_SOAP, "body"))) //$NON-NLS-1$
			{
				SOAPBody soapBody = (SOAPBody) ee;
				List encStyles = soapBody.getEncodingStyles();

				if (encStyles == null)
				{
					return null;
				}

				String encStyle = ""; //$NON-NLS-1$

				// Several encoding style URIs are joined with single spaces.
				for (int j = 0; j < encStyles.size(); j++)
				{
					String s = (String) encStyles.get(j);
					encStyle += s;
					encStyle += " "; //$NON-NLS-1$
				}

				return encStyle.trim();
			}
		}

		return null;
	}

	/**
	 * Retrieves the current service if one is selected.
	 * @return the QName of the the current service, or {@code null} if one
	 * does not exist.
	 */
	public final QName getCurrentService()
	{
		if (thisService == null)
		{
			return null;
		}

		return thisService.getQName();
	}

	/**
	 * Sets the current service based on its QName. Note that it is allowed
	 * to set the current service to a non-existent entry.
	 * @param aServiceName The QName of the service.
	 */
	public final void setCurrentService(final QName aServiceName)
	{
		thisService = mWSDLInstance.getService(aServiceName);
	}

	/**
	 * Retrieves all the service names that have ports with the specified
	 * QName.
	 * @param aExtElem The name of the extensibility element.
	 * @return A List of Services with matching ports, or ALL names if
	 * aExtElem is null.
	 */
	public final List getServiceNames(final QName aExtElem)
	{
		List results = new ArrayList();
		Map serviceMap = mWSDLInstance.getServices();
		Iterator smItr = serviceMap.keySet().iterator();

		// A null filter returns every service name without looking at its ports.
		if (aExtElem == null)
		{
			// caller wants ALL relevant service names
			while (smItr.hasNext())
			{
				results.add(smItr.next());
			}

			return results;
		}

		while (smItr.hasNext())
		{
			QName key = (QName) smItr.next();
			Service service = (Service) serviceMap.get(key);

			Map portMap = service.getPorts();
			Iterator pmItr = portMap.keySet().iterator();

			while (pmItr.hasNext())
			{
				String portKey = (String) pmItr.next();
				Port port = (Port) portMap.get(portKey);

				if (containsExtElem(port, aExtElem))
				{
					results.add(key);
					break;
				}
			}
		}

		return results;
	}

	/**
	 * Retrieves the current port if one is selected.
	 * @return the name of the the current port, or {@code null} if one
	 * does not exist.
	 */
	public final String getCurrentPort()
	{
		if (thisPort == null)
		{
			return null;
		}

		return thisPort.getName();
	}

	/**
	 * Sets the current port based on its name, and the current binding from
	 * that port. The port is looked up in the current service.
	 * @param aPortName The name of the port.
	 */
	public final void setCurrentPort(final String aPortName)
	{
		if (aPortName == null)
		{
			return;
		}

		// The port must exist in the current service, because its binding is read from it
		// immediately afterwards.
		thisPort = thisService.getPort(aPortName);

		mCurrentBinding = thisPort.getBinding();
	}

	/**
	 * Retrieves the names of all the ports with the specified element that
	 * are available for the current service.
	 * @param aExtElem The extension element that must be contained by any
	 * port returned.
	 * @return A List of port names that contain the specified element.
	 */
	public final List getPortList(final QName aExtElem)
	{
		List results = new ArrayList();

		if (thisService != null)
		{
			Map portMap = thisService.getPorts();
			Iterator pmItr = portMap.keySet().iterator();

			while (pmItr.hasNext())
			{
				String portKey = (String) pmItr.next();
				Port port = (Port) portMap.get(portKey);

				if (containsExtElem(port, aExtElem))
				{
					results.add(portKey);
				}
			}
		}

		return results;
	}

	/**
	 * Retrieves the SOAP address of the current port if one is selected.
	 * @return the SOAP address of the the current port, or {@code null} if
	 * one does not exist.
	 */
	public final String getSOAPAddressForCurrentPort()
	{
		if (thisPort == null)
		{
			return null;
		}

		List eeList = thisPort.getExtensibilityElements();

		for (int i = 0; i < eeList.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) eeList.get(i);

			if (ee instanceof SOAPAddress)
			{
				return ((SOAPAddress) ee).getLocationURI();
			}
		}

		return null;
	}

	/**
	 * Helper method that checks for the existence of a specific extension
	 * element in a Port.
	 * @param aPort The Port instance.
	 * @param aExtElem The extension element to look for.
	 * @return {@code true} if the port contains the specified element;
	 * {@code false} otherwise.
	 */
	private boolean containsExtElem(final Port aPort, final QName aExtElem)
	{
		List eeList = aPort.getExtensibilityElements();

		for (int i = 0; i < eeList.size(); i++)
		{
			ExtensibilityElement ee = (ExtensibilityElement) eeList.get(i);

			// Extensibility elements are matched by their QName, for example soap:address.
			if (ee.getElementType().equals(aExtElem))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Converts a QName object to the logical QName reference. The namespace
	 * prefix is extracted from the document.
	 * @param aQName The QName object to convert.
	 * @return The QName reference using the document's namespace prefix.
	 */
	private String convertToQNameReference(final QName aQName)
	{
		if (aQName == null)
		{
			return null;
		}

		String ns = aQName.getNamespaceURI();
		String lp = aQName.getLocalPart();
		String prefix = getPrefixForNamespace(ns);

		// A namespace with no declared prefix produces "null:local".
		return prefix + ":" + lp; //$NON-NLS-1$
	}

	/**
	 * Determines if the document contains any imports.
	 * @return {@code true} if the document has imports; {@code false} otherwise.
	 */
	private boolean containsImports()
	{
		boolean bResult = false;

		NodeList nlImports = mWSDLDoc.getElementsByTagNameNS(NS_URI_WSDL,
				"import"); //$NON-NLS-1$

		if (nlImports.getLength() > 0)
		{
			return true;
		}

		return bResult;
	}

	/**
	 * Normalizes the document to use a single namespace.
	 * @return The WSDL document with imports resolved, or {@code null} if
	 * the root element is not a wsdl:definitions element.
	 * @throws Exception if the document location is empty or {@code null},
	 * or if the imports cannot be resolved.
	 */
	public final String normalizeWSDLImports()
	throws Exception
	{
		if (mWSDLURL == null || mWSDLURL.equals("")) //$NON-NLS-1$
		{
			throw new Exception(
					"<wsdl:import/> elements can't be resolved because the aDocumentLocation of the original document was not specified."); //$NON-NLS-1$
		}

		// Clone the document first
		Element newDocElem = (Element) mWSDLDoc.getDocumentElement().cloneNode(
				true);

		// Only a root wsdl:definitions element is normalized. Any other root element gives null.
		if (!newDocElem.getLocalName().equals("definitions") //$NON-NLS-1$
				|| !newDocElem.getNamespaceURI().equals(NS_URI_WSDL))
		{
			return null;
		}

		NodeList imports = newDocElem.getElementsByTagNameNS(
				NS_URI_WSDL, "import"); //$NON-NLS-1$

		List nlNormalizedDoc = null;

		if ((imports != null) && (imports.getLength() > 0))
		{
			String targetNS = getNamedAttributeValue(newDocElem, null,
					"targetNamespace"); //$NON-NLS-1$

			oLog.debug("Attempting to normalize WSDL document into the '" //$NON-NLS-1$
					+ targetNS + "' namespace."); //$NON-NLS-1$

			nlNormalizedDoc = normalizeWSDLDefinition(targetNS,
					newDocElem, new HashMap(), new ArrayList(),
					mWSDLURL);
			newDocElem = (Element) nlNormalizedDoc.get(0);
		}
		else
		{
			oLog.infoForced("Document contained no wsdl:import elements."); //$NON-NLS-1$
		}

		String sNewWSDLDoc =
				"<?xml version='1.0' encoding='UTF-8'?>\n" + DOM2Writer.nodeToString(newDocElem);

		return sNewWSDLDoc;
	}

	/**
	 * Returns a unique namespace prefix in the form "s" followed by the
	 * smallest number possible greater than or equal to zero.
	 */
	private String getNewUniqueNSPrefix(final Map aNormalNamespaceMap)
	{
		int i = 0;
		String prefix = "s"; //$NON-NLS-1$
		String newPrefix = prefix + i;

		while (aNormalNamespaceMap.keySet().contains(newPrefix))
		{
			// The result is the smallest free suffix: if s0 and s1 are taken, s2 is returned.
			newPrefix = prefix + (++i);
		}

		return newPrefix;
	}

	/**
	 * Find a namespace map entry with a value matching the provided namespace.
	 * @param aNSMap The namespace map to search.
	 * @param aNamespace The namespace to search for.
	 * @return The matching namespace key, or {@code null} if not found.
	 */
	private String getNSPrefix(final Map aNSMap, final String aNamespace)
	{
		Iterator nsItr = aNSMap.keySet().iterator();

		while (nsItr.hasNext())
		{
			String key = (String) nsItr.next();
			String val = (String) aNSMap.get(key);

			if (val.equals(aNamespace))
			{
				return key;
			}
		}

		return null;
	}

	/**
	 * Normalizes the attributes contained in all the elements in the array.
	 * @param aNodes The element collection to process.
	 * @param aAttrNS The namespace of the attribute to check (null if any NS).
	 * @param aAttrName The name of the attribute to check,
	 * @param aLocalTargetNamespace The local target namespace for the document.
	 * @param aNormalizedTargetNamespace The normalized target namespace for the document.
	 * @param aLocalNSMap The list of local namespace mappings.
	 * @param aNormalizedNSMap The list of normalized namespace mappings.
	 */
	private void normalizeAttributes(final NodeList aNodes, final String aAttrNS, final String aAttrName, final String aLocalTargetNamespace, final String aNormalizedTargetNamespace, final Map aLocalNSMap, final Map aNormalizedNSMap)
	{
		if (aNodes == null)
		{
			return;
		}

		String ntnsPrefix = getNSPrefix(aNormalizedNSMap, aNormalizedTargetNamespace);
		String ltnsPrefix = getNSPrefix(aNormalizedNSMap, aLocalTargetNamespace);

		for (int i = 0; i < aNodes.getLength(); i++)
		{
			Element elem = (Element) aNodes.item(i);
			NamedNodeMap attrs = elem.getAttributes();
			Attr attr = (Attr) attrs.getNamedItemNS(aAttrNS, aAttrName);

			if (attr != null)
			{
				String sQnameRef = attr.getNodeValue();
				String sQnameRefPrefix = getNamespacePrefixPart(sQnameRef);
				// A reference without a prefix is read as pointing into this document's own target
				// namespace.
				sQnameRefPrefix = (sQnameRefPrefix == null || sQnameRefPrefix.equals("")) ? ltnsPrefix : sQnameRefPrefix; //$NON-NLS-1$
				String sQnameRefNS = (String) aLocalNSMap.get(sQnameRefPrefix);
				sQnameRefNS = (sQnameRefNS == null) ? (String) aNormalizedNSMap.get(sQnameRefPrefix) : sQnameRefNS;
				String nsPrefix = getNSPrefix(aNormalizedNSMap, sQnameRefNS);

				// References into the local target namespace are redirected to the prefix of the
				// normalized target namespace, because the imported definitions end up there.
				if (sQnameRefNS.equals(aLocalTargetNamespace))
				{
					nsPrefix = ntnsPrefix;
				}

				attr.setNodeValue(rePrefixQNameRef(nsPrefix, attr.getNodeValue()));
			}
		}
	}

	/**
	 * A QName reference is of the form <prefix>:<qname>.  This method replaces
	 * the prefix with the new prefix value.
	 * @param aNewPrefix The new namespace prefix to use.
	 * @param aValue The QName reference to manipulate.
	 * @return The new QName reference.
	 */
	private String rePrefixQNameRef(final String aNewPrefix, final String aValue)
	{
		int pos = aValue.indexOf(":"); //$NON-NLS-1$
		String localPart = (pos > -1) ? aValue.substring(pos + 1) : aValue;

		// For example, prefix "s1" and value "tns:Foo" give "s1:Foo", and value "Foo" gives
		// "s1:Foo" as well.
		return aNewPrefix + ":" + localPart; //$NON-NLS-1$
	}

	/**
	 * Resolves a relative URL into an absolute URL.
	 * @param aImportLocation The document location to retrieve.  Could be a file: or http:.
	 * @param aPreviousLocation The previous document location.
	 * @return The absolute location for the WSDL document normalization algorithm.
	 * @throws MalformedURLException if the URL is malformed and cannot be resolved.
	 */
	private String getAbsoluteDocumentLocation(final String aImportLocation, final String aPreviousLocation)
	throws MalformedURLException
	{
		if (aPreviousLocation != null)
		{
			URL originalURL = new URL(aPreviousLocation);
			URL newURL = new URL(originalURL, aImportLocation);
			return newURL.toString();
		}
		else
		{
			return aImportLocation;
		}
	}

	/**
	 * Bare schemas need to be wrapped in a wsdl:definitions element with
	 * a wsdl:types element.
	 * @param aSchema The <xsd:schema/> element.
	 * @param aTargetNamespace The TNS for this schema.
	 * @throws PRException if the wrapping document can't be parsed.
	 */
	private Document wrapBareXMLSchema(final Element aSchema, final String aTargetNamespace)
	throws PRException
	{
		Document resultDoc = null;

		// The wrapper binds s0 and the target namespace to the schema's namespace and provides an
		// empty types element, into which the schema is imported.
		String aNewWSDLDoc = "<?xml version='1.0' encoding='UTF-8'?>\n"; //$NON-NLS-1$

		aNewWSDLDoc += "<definitions xmlns=\""; //$NON-NLS-1$
		aNewWSDLDoc += NS_URI_WSDL;
		aNewWSDLDoc += "\" targetNamespace=\""; //$NON-NLS-1$
		aNewWSDLDoc += aTargetNamespace;
		aNewWSDLDoc += "\" xmlns:s0=\""; //$NON-NLS-1$
		aNewWSDLDoc += aTargetNamespace;
		aNewWSDLDoc += "\">"; //$NON-NLS-1$

		aNewWSDLDoc += "<types/>"; //$NON-NLS-1$

		aNewWSDLDoc += "</definitions>"; //$NON-NLS-1$

		resultDoc = XMLParserBase.parseDocument(aNewWSDLDoc);
		Element docElem = resultDoc.getDocumentElement();
		NodeList typesList =
				docElem.getElementsByTagNameNS(NS_URI_WSDL, "types"); //$NON-NLS-1$

		if (typesList != null && typesList.getLength() > 0)
		{
			Element types = (Element) typesList.item(0);
			Node impSchemaNode = resultDoc.importNode(aSchema, true);

			types.appendChild(impSchemaNode);
		}

		return resultDoc;
	}

	private boolean isSupportedXMLSchemaNamespace(final String aNamespace)
	{
		if (aNamespace != null
				&& (aNamespace.equals(NS_URI_XSD2001)
				|| aNamespace.equals(NS_URI_XSD2000)
				|| aNamespace.equals(NS_URI_XSD1999)))
		{
			return true;
		}

		return false;
	}

	private NodeList getXMLSchemaNodes(final Element aRootElem)
	{
		// The schema namespace versions are tried from newest to oldest. The first version that
		// finds any schema wins, so schemas of mixed versions are not gathered together.
		NodeList result = aRootElem.getElementsByTagNameNS(NS_URI_XSD2001,
				"schema"); //$NON-NLS-1$

		if (result != null && result.getLength() > 0)
		{
			return result;
		}

		result = aRootElem.getElementsByTagNameNS(NS_URI_XSD2000,
				"schema"); //$NON-NLS-1$

		if (result != null && result.getLength() > 0)
		{
			return result;
		}

		result = aRootElem.getElementsByTagNameNS(NS_URI_XSD1999,
				"schema"); //$NON-NLS-1$

		return result;
	}

	/**
	 * This is the normalization algorithm.</br>
	 * Input - Takes as input the document location (URL) and the targetnamespace
	 *         for the resulting document.</br>
	 * Output - Return a list of the nodes in the input document after the
	 *          normalization algorithm has run.</br>
	 * @param aTargetNamespace The requested target namespace for the normalized document.
	 * @param aDocument The document node block to normalize.
	 * @param aNormalNamespaceMap The working namespace map for the normalized
	 * document.
	 * @param aImportedDocuments The location of previously imported files.  This
	 * array is used to avoid circular imports.
	 * @param aDocumentLocation The location of the document being normalized,
	 * used to resolve relative import locations.
	 * @return the list of nodes under definition node in normalized wsdl
	 * @throws Exception if an exception occurs processing this normalization request.
	 */
	private List normalizeWSDLDefinition(final String aTargetNamespace, final Element aDocument, final Map aNormalNamespaceMap, List aImportedDocuments, final String aDocumentLocation)
	throws Exception
	{
		// currentNSs holds this document's own prefix bindings. aNormalNamespaceMap is shared by
		// every document along the import chain.
		Map currentNSs = new HashMap();

		NamedNodeMap defAttrs = aDocument.getAttributes();
		String currentTNS =
				defAttrs.getNamedItemNS(null, "targetNamespace").getNodeValue(); //$NON-NLS-1$

		// Add prefix/namespace mappings to the list of namespaces we're tracking/normalizing
		for (int i = 0; i < defAttrs.getLength(); i++)
		{
			Attr attr = (Attr) defAttrs.item(i);
			String attrName = attr.getName();

			if (attrName != null && attrName.equals("xmlns")) //$NON-NLS-1$
			{
				continue;
			}

			String ns = getNamespacePrefixPart(attrName);

			ns = (ns == null) ? "" : ns; //$NON-NLS-1$

			String nsPrefix = attr.getLocalName();

			if (ns.equals("xmlns")) //$NON-NLS-1$
			{
				String nsURI = attr.getValue();

				currentNSs.put(nsPrefix, nsURI);

				// Don't override existing prefix mappings
				if (!aNormalNamespaceMap.containsKey(nsPrefix)
						&& !aNormalNamespaceMap.containsValue(nsURI))
				{
					aNormalNamespaceMap.put(nsPrefix, nsURI);
				}
				else if (aNormalNamespaceMap.containsKey(nsPrefix)
						&& !aNormalNamespaceMap.containsValue(nsURI))
				{
					aNormalNamespaceMap.put(getNewUniqueNSPrefix(aNormalNamespaceMap), nsURI);
				}
			}
		}

		// If the current TNS is not in the normal namespace map then add it as
		// another possibly unique namespace prefix.
		if (!aNormalNamespaceMap.containsValue(currentTNS))
		{
			aNormalNamespaceMap.put(getNewUniqueNSPrefix(aNormalNamespaceMap), currentTNS);
		}

		NodeList types = aDocument.getElementsByTagNameNS(NS_URI_WSDL,
				"types"); //$NON-NLS-1$

		for (int i = 0; i < types.getLength(); i++)
		{
			Element type = (Element) types.item(i);
			NodeList schemas = getXMLSchemaNodes(type);

			if (schemas != null)
			{
				Map schemaNSs = new HashMap();

				for (int j = 0; j < schemas.getLength(); j++)
				{
					Element schema = (Element) schemas.item(j);
					String schemaTNS = schema.getAttribute("targetNamespace"); //$NON-NLS-1$
					String schemaTNSPrefix = getNSPrefix(currentNSs, schemaTNS);

					if (schemaTNSPrefix != null)
					{
						schemaNSs.put("xmlns:" + schemaTNSPrefix, schemaTNS); //$NON-NLS-1$
					}
				}

				// The following code inserts any missing schema TNSs into the
				// schema node's list of namespaces.  If we have more than one schema
				// then we need to make sure they're all in each node.
				for (int j = 0; j < schemas.getLength(); j++)
				{
					Element schema = (Element) schemas.item(j);
					Iterator schemaNSItr = schemaNSs.keySet().iterator();

					while (schemaNSItr.hasNext())
					{
						String attrName = (String) schemaNSItr.next();
						Attr attr = schema.getAttributeNode(attrName);

						if (attr == null)
						{
							String attrVal = (String) schemaNSs.get(attrName);
							attr = aDocument.getOwnerDocument().createAttribute(attrName);
							attr.setValue(attrVal);
							schema.setAttributeNode(attr);
						}
					}
				}
			}
		}

		// Don't import the same file twice!
		if (aImportedDocuments == null)
		{
			aImportedDocuments = new ArrayList();

			// Make sure we don't accidentally try to import the original file.
			aImportedDocuments.add(mWSDLURL);
		}

		// Find all the import elements and import them, if they
		// have not already been imported.
		NodeList nlImports = aDocument.getElementsByTagNameNS(
				NS_URI_WSDL, "import"); //$NON-NLS-1$

		// Every pass removes the current import from the live list, so the index stays put.
		for (int i = 0; i < nlImports.getLength(); )
		{
			Element ndImport = (Element) nlImports.item(i);
			String impNS = ndImport.getAttributeNodeNS(null, "namespace").getNodeValue(); //$NON-NLS-1$
			String impLocation = ndImport.getAttributeNodeNS(null, "location").getNodeValue(); //$NON-NLS-1$

			try
			{
				// A relative import location is resolved against the location of the document that
				// contains the import, not against the top-level WSDL.
				impLocation = getAbsoluteDocumentLocation(impLocation, aDocumentLocation);
			}
			catch (MalformedURLException mue)
			{
				String msg = "Couldn't resolve the wsdl:import location URL '" + impLocation + "'."; //$NON-NLS-1$ //$NON-NLS-2$

				oLog.error(msg);
				throw new Exception(msg);
			}

			// A location that has already been imported is dropped, which ends circular import
			// chains.
			if (aImportedDocuments.contains(impLocation))
			{
				// Remove the import and get out
				aDocument.removeChild(ndImport);
				continue;
			}

			// Keep a list of the doc locations of the imported documents.  Make
			// sure to avoid importing same document twice!
			aImportedDocuments.add(impLocation);
			Document impDoc = XMLParserBase.parseDocument(
					PRServiceUtils.resolveURL(impLocation));
			Element docElement = impDoc.getDocumentElement();
			List newWSDLElements = null;

			if (docElement != null)
			{
				if (docElement.getNamespaceURI().equals(NS_URI_WSDL)
						&& docElement.getLocalName().equals("definitions")) //$NON-NLS-1$
				{
					// Process <definitions> elements
					newWSDLElements =
							normalizeWSDLDefinition(aTargetNamespace, impDoc.getDocumentElement(),
									aNormalNamespaceMap, aImportedDocuments, impLocation);
				}
				else if (isSupportedXMLSchemaNamespace(docElement.getNamespaceURI())
						&& docElement.getLocalName().equals("schema")) //$NON-NLS-1$
				{
					// Process <schema> elements
					Document wrappedDoc = wrapBareXMLSchema(docElement, impNS);
					newWSDLElements =
							normalizeWSDLDefinition(aTargetNamespace, wrappedDoc.getDocumentElement(),
									aNormalNamespaceMap, aImportedDocuments, impLocation);
				}

				// Insert the normalized nodes of the imported document in place
				// of this wsdl:import.
				for (int j = 0; (newWSDLElements != null) && (j < newWSDLElements.size()); j++)
				{
					Node importedNode =
							aDocument.getOwnerDocument().importNode((Node) newWSDLElements.get(j),
									true);
					// The imported nodes are placed at the position of the import element before
					// that element is removed, which keeps the document order.
					aDocument.insertBefore(importedNode, ndImport);
				}
			}

			aDocument.removeChild(ndImport);
		}

		// <!ELEMENT wsdl:message (wsdl:documentation?,wsdl:part)>
		// <!ELEMENT wsdl:part (#PCDATA)>
		NodeList messages = aDocument.getElementsByTagNameNS(NS_URI_WSDL, "message"); //$NON-NLS-1$

		for (int i = 0; i < messages.getLength(); i++)
		{
			Element message = (Element) messages.item(i);
			NodeList parts =
					message.getElementsByTagNameNS(NS_URI_WSDL, "part"); //$NON-NLS-1$

			// <part/> elements have "type" and/or "element" attributes
			normalizeAttributes(parts, null, "type", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$
			normalizeAttributes(parts, null, "element", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$
		}

		// <!ELEMENT wsdl:portType ((wsdl:documentation)?,wsdl:operation+)>
		// <!ELEMENT wsdl:operation ((wsdl:documentation)?,(wsdl:input?|wsdl:output?),wsdl:fault*)>
		// <!ELEMENT wsdl:input (wsdl:documentation?)>
		// <!ELEMENT wsdl:output (wsdl:documentation?)>
		// <!ELEMENT wsdl:fault (wsdl:documentation?)>
		NodeList portTypes = aDocument.getElementsByTagNameNS(NS_URI_WSDL, "portType"); //$NON-NLS-1$

		for (int i = 0; i < portTypes.getLength(); i++)
		{
			Element portType = (Element) portTypes.item(i);
			NodeList operations =
					portType.getElementsByTagNameNS(NS_URI_WSDL, "operation"); //$NON-NLS-1$

			for (int j = 0; j < operations.getLength(); j++)
			{
				Element operation = (Element) operations.item(j);

				NodeList inputs =
						operation.getElementsByTagNameNS(NS_URI_WSDL, "input"); //$NON-NLS-1$

				normalizeAttributes(inputs, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$

				NodeList outputs =
						operation.getElementsByTagNameNS(NS_URI_WSDL, "output"); //$NON-NLS-1$

				normalizeAttributes(outputs, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$

				NodeList faults =
						operation.getElementsByTagNameNS(NS_URI_WSDL, "fault"); //$NON-NLS-1$

				normalizeAttributes(faults, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$
			}
		}

		String tnsPrefix = getNSPrefix(aNormalNamespaceMap, aTargetNamespace);

		NodeList bindings =
				aDocument.getElementsByTagNameNS(NS_URI_WSDL, "binding"); //$NON-NLS-1$

		for (int i = 0; i < bindings.getLength(); i++)
		{
			Element binding = (Element) bindings.item(i);
			Attr attrType = binding.getAttributeNodeNS(null, "type");
			// Binding types and port bindings are always given the prefix of the requested target
			// namespace, because the portTypes and bindings they refer to end up in that
			// namespace.
			String bindingType = rePrefixQNameRef(tnsPrefix, attrType.getNodeValue());

			attrType.setNodeValue(bindingType);

			NodeList bindingOperations =
					binding.getElementsByTagNameNS(NS_URI_WSDL, "operation"); //$NON-NLS-1$

			for (int j = 0; j < bindingOperations.getLength(); j++)
			{
				Element bOperation = (Element) bindingOperations.item(j);
				NodeList inputs =
						bOperation.getElementsByTagNameNS(NS_URI_WSDL, "input"); //$NON-NLS-1$

				if (inputs.getLength() > 0)
				{
					Element input = (Element) inputs.item(0);
					NodeList soapHeaders =
							input.getElementsByTagNameNS(NS_URI_SOAP, "header"); //$NON-NLS-1$

					normalizeAttributes(soapHeaders, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$

					NodeList soapHeaderFaults =
							input.getElementsByTagNameNS(NS_URI_SOAP, "headerfault"); //$NON-NLS-1$

					normalizeAttributes(soapHeaderFaults, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$
				}

				NodeList outputs =
						bOperation.getElementsByTagNameNS(NS_URI_WSDL, "output"); //$NON-NLS-1$

				if (outputs.getLength() > 0)
				{
					Element output = (Element) outputs.item(0);
					NodeList soapHeaders =
							output.getElementsByTagNameNS(NS_URI_SOAP, "header"); //$NON-NLS-1$

					normalizeAttributes(soapHeaders, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$

					NodeList soapHeaderFaults =
							output.getElementsByTagNameNS(NS_URI_SOAP, "headerfault"); //$NON-NLS-1$

					normalizeAttributes(soapHeaderFaults, null, "message", currentTNS, aTargetNamespace, currentNSs, aNormalNamespaceMap); //$NON-NLS-1$
				}
			}
		}

		NodeList services =
				aDocument.getElementsByTagNameNS(NS_URI_WSDL, "service"); //$NON-NLS-1$

		for (int i = 0; i < services.getLength(); i++)
		{
			Element service = (Element) services.item(i);
			NodeList ports =
					service.getElementsByTagNameNS(NS_URI_WSDL, "port"); //$NON-NLS-1$

			for (int j = 0; j < ports.getLength(); j++)
			{
				Element port = (Element) ports.item(j);
				Attr bindingAttr = port.getAttributeNodeNS(null, "binding");
				bindingAttr.setNodeValue(rePrefixQNameRef(tnsPrefix, bindingAttr.getNodeValue()));
			}
		}

		List results = new ArrayList();

		// If the document is in the same TNS add the namespace prefix
		// information to the top and get out.
		if (currentTNS.equals(aTargetNamespace))
		{
			NamedNodeMap attrs = aDocument.getAttributes();
			Iterator nsItr = aNormalNamespaceMap.keySet().iterator();

			while (nsItr.hasNext())
			{
				String prefix = (String) nsItr.next();
				String namespaceURI = (String) aNormalNamespaceMap.get(prefix);
				Node attr = attrs.getNamedItem("xmlns:" + prefix); //$NON-NLS-1$

				if (attr == null)
				{
					// The attribute is created by the document that owns aDocument.
					Attr newAttr = aDocument.getOwnerDocument().createAttribute("xmlns:" + prefix); //$NON-NLS-1$
					newAttr.setValue(namespaceURI);
					aDocument.setAttributeNode(newAttr);
				}
				else
				{
					attr.setNodeValue(namespaceURI);
				}
			}

			results.add(aDocument);
		}
		else
		{
			// Add the element nodes from the document into a list and return
			// them.
			NodeList childNodes = aDocument.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node child = childNodes.item(i);

				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					results.add(childNodes.item(i));
				}
			}
		}

		return results;
	}

	/**
	 * Answers if the specified type name is defined in the WSDL document.
	 * @pre This method should only be called after the {@link #generateAxisClientClasses} method.
	 * @param aTypeQName The QName value of the type to test.
	 * @return {@code true} if the specified type name is valid; {@code false}
	 * if it is not.
	 */
	public final boolean typeIsDefined(final QName aTypeQName)
	{
		if (mEmitter == null)
		{
			return false;
		}

		if (mEmitter.getSymbolTable().getType(aTypeQName) != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Answers if the specified element name is defined in the WSDL document.
	 * @param aElemQName The QName value of the element to test.
	 * @return {@code true} if the specified element name is valid; {@code false}
	 * if it is not.
	 */
	public final boolean elementIsDefined(final QName aElemQName)
	{
		if (mEmitter == null)
		{
			return false;
		}

		if (mEmitter.getSymbolTable().getElement(aElemQName) != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Answers whether the specified type is a "built-in" W3C type.
	 * @param aTypeQName The qname to test.
	 * @return {@code true} if the type is an internal type; {@code false} if it is not.
	 */
	public final boolean isBuiltInType(final QName aTypeQName)
	{
		String namespaceURI = aTypeQName.getNamespaceURI();

		if (!NS_URI_XSD2001.equals(namespaceURI)
				&& !NS_URI_XSD2000.equals(namespaceURI)
				&& !NS_URI_XSD1999.equals(namespaceURI))
		{
			return false;
		}

		return true;
	}

	/**
	 * Answers if the specified type is a simple type.  Builtin W3C types
	 * simply return true.
	 * @param aTypeQName The QName value of the type to test.
	 * @return {@code true} if the specified type name is a simple type;
	 * {@code false} if it is not.
	 */
	public final boolean isSimpleType(final QName aTypeQName)
	{
		if (mEmitter == null)
		{
			return false;
		}

		if (isBuiltInType(aTypeQName))
		{
			return true;
		}

		Type type = mEmitter.getSymbolTable().getType(aTypeQName);

		if (type != null)
		{
			return type.isSimpleType();
		}

		return false;
	}

	/**
	 * Answers if the specified element has a simple type or a
	 *  built-in W3C type as its type.
	 * @param aElemQName The QName value of the element to test.
	 * @return {@code true} if the specified element name is a simple type or
	 *  an internal type; {@code false} if it is not.
	 */
	public final boolean elementHasSimpleType(final QName aElemQName)
	{
		if (mEmitter == null)
		{
			return false;
		}

		com.lanritec.apache.axis.wsdl.symbolTable.Element elem = mEmitter.getSymbolTable().getElement(aElemQName);

		if (elem != null)
		{
			TypeEntry typeEntry = elem.getRefType();

			if (typeEntry != null && isBuiltInType(typeEntry.getQName()))
			{
				return true;
			}

			if (typeEntry != null)
			{
				return typeEntry.isSimpleType();
			}
		}

		return false;
	}

	/**
	 * @param   aElemQName        the Qname to test.
	 * @return  The WSDL element type as a QName
	 */
	public final QName getElementType(final QName aElemQName)
	{
		if (mEmitter == null)
		{
			return null;
		}

		com.lanritec.apache.axis.wsdl.symbolTable.Element elem = mEmitter.getSymbolTable().getElement(aElemQName);

		if (elem != null)
		{
			TypeEntry typeEntry = elem.getRefType();

			if (typeEntry != null)
			{
				return typeEntry.getQName();
			}
		}

		return null;
	}

	/**
	 * Retrieves the name of the Axis class generated for the specified type (if any)
	 * @param aTypeQName The QName of the type to use.
	 * @return The name of the Axis class used to model the specified
	 * type or {@code null} if a class isn't generated.
	 */
	public final String getAxisClassForType(final QName aTypeQName)
	{
		if (mEmitter == null)
		{
			return null;
		}

		Type type = mEmitter.getSymbolTable().getType(aTypeQName);

		if (type != null)
		{
			return type.getName();
		}

		return null;
	}

	/**
	 * Retrieves the name of the Axis class generated for the specified element (if any)
	 * @param aElemQName The QName of the element to use.
	 * @return The name of the Axis class used to model the specified
	 * element or {@code null} if a class isn't generated.
	 */
	public final String getAxisClassForElement(final QName aElemQName)
	{
		if (mEmitter == null)
		{
			return null;
		}

		com.lanritec.apache.axis.wsdl.symbolTable.Element elem = mEmitter.getSymbolTable().getElement(aElemQName);

		if (elem != null)
		{
			TypeEntry typeEntry = elem.getRefType();

			if (typeEntry != null)
			{
				return typeEntry.getName();
			}
		}

		return null;
	}

	/**
	 * Returns the name of the Axis binding stub class.
	 * @param aBindingQName The qname of the binding node.
	 * @return The full name of the binding stub class or {@code null} if there
	 * is no binding stub class.
	 */
	public final String getAxisBindingStubClass(final QName aBindingQName)
	{
		if (mEmitter == null)
		{
			return null;
		}

		// Two stub class name patterns are tried, because the generator may add "Stub" or
		// "_BindingStub" to the binding's Java name.
		String bindingClassName = mEmitter.getJavaName(aBindingQName);
		String bindingStubName = bindingClassName + "Stub"; //$NON-NLS-1$
		List classList = mEmitter.getGeneratedClassNames();

		if (classList.contains(bindingStubName))
		{
			return bindingStubName;
		}

		bindingStubName = bindingClassName + "_BindingStub"; //$NON-NLS-1$

		if (classList.contains(bindingStubName))
		{
			return bindingStubName;
		}

		return null;
	}

	/**
	 * Tells if the specified Axis client Class is initialized or not.
	 * @param aClassName The name of the Axis class to test.
	 * @return Whether the specified Axis client class is initialized or not.
	 */
	public final boolean axisClientIsInitialized(final String aClassName)
	{
		// peekClass is used only to check whether the class is already present.
		return gLoader.peekClass(aClassName) != null;
	}

	/**
	 * Initializes the Axis classnames in the specified list of classes.
	 * @param aClassList The list of classes to initialize.
	 */
	public final void initializeAxisClientClasses(final List aClassList)
	{
		int classCount = aClassList.size();

		for (int i = 0; i < classCount; i++)
		{
			String className = (String) aClassList.get(i);
			ClassUtils.setClassLoader(className, gLoader);

			// Array forms of the classes are registered too, so arrays of generated types load
			// through the same loader.
			String arrayName = ServiceHelper.encodeArrayType(className + "[]"); //$NON-NLS-1$
			ClassUtils.setClassLoader(arrayName, gLoader);
		}
	}

	/**
	 * Tells if the Axis client for this WSDL has been generated or not.
	 * @return Whether the Axis client has been generated or not.
	 */
	public final boolean axisClientIsGenerated()
	{
		return mEmitter != null;
	}

	/**
	 * Generates the Axis client classes for the specified WSDL data, or this
	 * parser's data if {@code null} is specified instead.
	 * @param aWSDLURL The WSDL location, if any.
	 * @param aWSDLData The WSDL data, if any.
	 * @return The list of generated classes from Axis. They are loaded into the
	 * classloader.
	 * @throws PRException if there is a problem reading the WSDL data.
	 */
	public final List generateAxisClientClasses(final String aWSDLURL, final String aWSDLData)
	throws PRException
	{
		// Classes are regenerated only when there is no emitter yet or the WSDL location has
		// changed. Otherwise the cached emitter is reused.
		boolean doGeneration = mEmitter == null;

		if (aWSDLURL != null && aWSDLURL.length() > 0)
		{
			if (!aWSDLURL.equals(mWSDLURL))
			{
				mWSDLURL = aWSDLURL;
				doGeneration = true;
			}
		}

		if (doGeneration)
		{
			// Inline WSDL data takes priority over fetching from the location.
			if (aWSDLData != null && aWSDLData.length() > 0)
			{
				mWSDLDoc = XMLParserBase.parseDocument(aWSDLData);
			}
			else if (mWSDLURL != null && mWSDLURL.length() > 0)
			{
				Reader reader = PRServiceUtils.resolveURL(mWSDLURL);
				mWSDLDoc = XMLParserBase.parseDocument(reader);
			}

			if (mWSDLDoc != null)
			{
				mEmitter = generateAxisClientClasses(mWSDLURL, mWSDLDoc);
			}
		}

		if (mEmitter == null)
		{
			throw new PRException("Couldn't generate Axis classes for WSDL: " + aWSDLURL); //$NON-NLS-1$
		}
		else
		{
			List classList = mEmitter.getGeneratedClassNames();
			int classCount = classList.size();

			for (int i = 0; i < classCount; i++)
			{
				String className = (String) classList.get(i);
				ClassUtils.setClassLoader(className, gLoader);
				// Invalidating each generated class and its array form makes the loader pick up
				// the newly compiled classes instead of older copies.
				gLoader.invalidate(className);

				String arrayName = ServiceHelper.encodeArrayType(className + "[]"); //$NON-NLS-1$
				ClassUtils.setClassLoader(arrayName, gLoader);
				gLoader.invalidate(arrayName);
			}
		}

		return mEmitter.getGeneratedClassNames();
	}

	/**
	 * Generates and compiles the Axis client classes for the specified
	 * WSDL document.
	 * @param aWSDLURL The WSDL location.
	 * @param aWSDLDoc The WSDL document.
	 * @return The {@code Emitter} object that generated the classes.
	 * @throws PRException if there is a problem reading the WSDL data.
	 */
	private static Emitter generateAxisClientClasses(final String aWSDLURL, final Document aWSDLDoc)
	throws PRException
	{
		if (oLog.isInfoEnabled())
		{
			oLog.info("Generating Axis client source files..."); //$NON-NLS-1$
		}

		String targetDir = gCompiler.getSourcePath();
		Emitter emitter = new Emitter();

		emitter.setVerbose(oLog.isInfoEnabled());
		emitter.setServerSide(false);
		// The emitter writes the sources into the compiler's source path, and the compile step
		// reads them from there.
		emitter.setNowrap(true);
		emitter.setWrapArrays(true);
		emitter.setOutputDir(targetDir);
		emitter.setDebug(oLog.isDebugEnabled());

		try
		{
			emitter.run(aWSDLURL, aWSDLDoc);
		}
		catch (final Exception e)
		{
			oLog.error("Couldn't parse WSDL file.  " + e.getMessage()); //$NON-NLS-1$
			throw new PRException("Couldn't parse WSDL file.  " + e.getMessage(), e); //$NON-NLS-1$
		}

		compileAxisClientClasses(emitter);

		return emitter;
	}

	/**
	 * Given the {@code Emitter} object, compiles the Axis client files
	 * generated from this parser.
	 * @param aEmitter The {@code Emitter} object.
	 * @throws PRException if there are no client source files, or if they
	 * fail to compile.
	 */
	private static void compileAxisClientClasses(final Emitter aEmitter)
	throws PRException
	{
		List fileList = aEmitter.getGeneratedFileNames();

		if (fileList == null || fileList.size() == 0)
		{
			throw new PRException("No Axis source files were generated for WSDL file"); //$NON-NLS-1$
		}

		if (oLog.isInfoEnabled())
		{
			oLog.info("Compiling Axis client source files..."); //$NON-NLS-1$
		}

		String javaDir = gCompiler.getSourcePath();
		// Compilation works on a copy of the shared compiler, so the path changes do not leak into
		// the node-wide instance.
		PRCompiler compilerCopy = gCompiler.copy();

		compilerCopy.setSourcePath(javaDir);
		compilerCopy.setCompileDir(javaDir);
		compilerCopy.addDefaultPaths(javaDir);
		// The engine location is added to the class path so generated sources can compile against
		// the engine classes.
		compilerCopy.addDefaultPaths(gEnginePath);
		compilerCopy.setVerboseDiag(oLog.isInfoEnabled());

		int javaFileCount = fileList.size();
		String[] javaFiles = new String[javaFileCount];

		for (int i = 0; i < javaFileCount; i++)
		{
			String fileName = (String) fileList.get(i);

			// only Java source files are passed to the compiler
			if (fileName.endsWith(".java")) //$NON-NLS-1$
			{
				javaFiles[i] = fileName;
			}
		}

		String logFileName = "build.log"; //$NON-NLS-1$
		StringBuffer logBuf = new StringBuffer();
		logBuf.setLength(0);

		if (!PRServiceUtils.compileJava(compilerCopy, javaFiles, logFileName, logBuf))
		{
			throw new PRException("Couldn't compile generated Axis source files: " + logBuf); //$NON-NLS-1$
		}
	}

	static Class classForName(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final java.lang.ClassNotFoundException e)
		{
			// A missing class is reported as an Error, because this runs during static
			// initialization.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
