/*
 * Turns a literal-style SOAP request into calls on a ServiceAPI. parse builds a DOM from the
 * reader and checks that the root is a SOAP 1.1 or 1.2 Envelope. It then passes every soap:Header
 * entry to setRequestHeader and each parameter element to addRequestParameter as serialized XML
 * text. For RPC/literal, the first Body element also sets the service method or is checked against
 * it. firstChildElement and nextElement walk element children only, so whitespace text and
 * comments between elements are skipped.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap;

import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRException;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a SOAP request envelope of a literal style (document/literal, RPC/literal) into the
 * service API. Literal content is mapped by the service's XML rules, so each header entry and each
 * parameter is handed over as the XML text of its element: the header entries of soap:Header by
 * local name, and as parameters the children of soap:Body (document/literal) or the children of
 * the method element in soap:Body (RPC/literal, whose element name is the service method). The
 * encoded styles go through {@link SOAPRequestHandler}.
 */
public class SOAPRequestParser
{
  private static final LogHelper oLog = new LogHelper(SOAPRequestParser.class);

  private final ServiceAPI mServiceAPI;
  private String mSOAPNamespaceURI = null;

  public SOAPRequestParser(ServiceAPI aServiceAPI)
  {
    mServiceAPI = aServiceAPI;
  }

  /** The SOAP envelope namespace of the parsed request (SOAP 1.1 or 1.2). */
  public String getSOAPNamespaceURI()
  {
    return mSOAPNamespaceURI;
  }

  public void parse(Reader aReader, String aStyleAndUse) throws PRException
  {
    Document doc;
    try {
      doc = XMLParserBase.getSafeDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(aReader));
    }
    catch (PRException e) {
      // A PRException raised while parsing passes through unchanged, so its own message is not
      // replaced by the 400-prefixed text below.
      throw e;
    }
    catch (Exception e) {
      throw new PRException("400:Couldn't parse SOAP request envelope", e);
    }
    Element envelope = doc.getDocumentElement();
    String ns = envelope.getNamespaceURI();
    // A parser that is not namespace-aware leaves ns null, which fails this check. Past it, ns is
    // one of the two envelope namespaces, so ns.equals below never has a null receiver.
    if (!"Envelope".equals(envelope.getLocalName()) || !(SOAPUtils.NS_SOAP_ENV.equals(ns) || SOAPUtils.NS_SOAP12_ENV.equals(ns))) {
      throw new PRException("400:invalid SOAP Envelope root element: {" + ns + "}" + envelope.getLocalName());
    }
    mSOAPNamespaceURI = ns;

    Element body = null;
    for (Element child = firstChildElement(envelope); child != null; child = nextElement(child)) {
      // Every element child of the Envelope must share its namespace, so a SOAP 1.2 Body inside a
      // SOAP 1.1 Envelope is refused here.
      if (!ns.equals(child.getNamespaceURI())) {
        throw new PRException("400:invalid SOAP Envelope namespace URI: " + child.getNamespaceURI());
      }
      // Headers are read only before the Body, and several Header elements before it are each read
      // in turn. A Header after the Body, a second Body or any other element falls to the error
      // below.
      if ("Header".equals(child.getLocalName()) && body == null) {
        for (Element entry = firstChildElement(child); entry != null; entry = nextElement(entry)) {
          // Each direct header entry is keyed by its local name alone, so its prefix and namespace
          // are not part of the key.
          mServiceAPI.setRequestHeader(entry.getLocalName(), toXML(entry));
        }
      }
      else if ("Body".equals(child.getLocalName()) && body == null) {
        body = child;
      }
      else {
        throw new PRException("400:invalid SOAP Envelope child element: " + child.getLocalName());
      }
    }
    if (body == null) {
      throw new PRException("400:SOAP Envelope has no Body element");
    }

    Element paramParent = body;
    // The style is compared without case. Any other value, null included, takes the Body's own
    // children as the parameters.
    if (SOAPUtils.RPC_LITERAL.equalsIgnoreCase(aStyleAndUse)) {
      Element method = firstChildElement(body);
      if (method == null) {
        throw new PRException("400:SOAP Body has no method element");
      }
      String serviceMethod = mServiceAPI.getServiceMethod();
      // An empty service method is filled from the element name. Otherwise the names must match
      // with case, so an action getQuote against element GetQuote is refused.
      if (serviceMethod == null || serviceMethod.length() == 0) {
        mServiceAPI.setServiceMethod(method.getLocalName());
      }
      else if (!serviceMethod.equals(method.getLocalName())) {
        throw new PRException("400:the SOAP envelope method element '" + method.getLocalName() + "' does not match the service method name '" + serviceMethod + "' specified by the SOAP Action header");
      }
      paramParent = method;
    }
    // Parameters are added in document order. With no element children, nothing is added and no
    // error is raised.
    for (Element param = firstChildElement(paramParent); param != null; param = nextElement(param)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Literal SOAP parameter '" + param.getLocalName() + "'");
      }
      mServiceAPI.addRequestParameter(toXML(param));
    }
  }

  private static Element firstChildElement(Node aParent)
  {
    Node n = aParent.getFirstChild();
    while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
      n = n.getNextSibling();
    }
    return (Element)n;
  }

  private static Element nextElement(Node aNode)
  {
    Node n = aNode.getNextSibling();
    while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
      n = n.getNextSibling();
    }
    return (Element)n;
  }

  private static String toXML(Element aElement) throws PRException
  {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      // The declaration is left out so each header or parameter text starts directly with its
      // element.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(aElement), new StreamResult(out));
      return out.toString();
    }
    catch (Exception e) {
      throw new PRException("Couldn't serialize SOAP element " + aElement.getLocalName(), e);
    }
  }
}
