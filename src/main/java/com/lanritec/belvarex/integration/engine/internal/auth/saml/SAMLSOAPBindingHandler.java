/*
 * Singleton handler that wraps outgoing SAML messages in a SOAP 1.1 envelope and unwraps incoming
 * ones, overriding encode and decode of SAMLPostBindingHandler and keeping its other behaviour.
 * encode places the marshalled message text from SAMLHelper between literal envelope tags. decode
 * parses the envelope with a DocumentBuilderFactory from XMLParserBase, checks the root element,
 * and returns the first element child of the Body as UTF-8 bytes.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.opensaml.common.SAMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.opensaml.xml.util.XMLHelper;

/**
 * SAML handler for the SOAP binding (SAML 2.0 bindings 3.2): the back-channel messages (logout
 * requests and responses, artifact resolution) travel as the single child of a SOAP 1.1 Body,
 * unencoded, and carry their XML signature inside the message as in the POST binding.
 */
public class SAMLSOAPBindingHandler extends SAMLPostBindingHandler
{
  private static final LogHelper oLog = new LogHelper(SAMLSOAPBindingHandler.class);

  /**
   * Package-private so other classes in this package can match SOAP 1.1 elements against the same
   * namespace.
   */
  static final String NS_SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

  private static final SAMLSOAPBindingHandler gInstance = new SAMLSOAPBindingHandler();

  protected SAMLSOAPBindingHandler()
  {
    super();
  }

  public static SAMLSOAPBindingHandler getInstance()
  {
    return gInstance;
  }

  /** The message in a SOAP 1.1 envelope. */
  @Override
  public String encode(SAMLObject aMessage)
  {
    // The message text is inserted by plain string concatenation, and the envelope gets no Header
    // element.
    return "<soap11:Envelope xmlns:soap11=\"" + NS_SOAP11_ENV + "\"><soap11:Body>"
        + SAMLHelper.getSAMLObjectASString(aMessage) + "</soap11:Body></soap11:Envelope>";
  }

  /** The SAML message of a SOAP envelope: the XML of the Body's first child element. */
  @Override
  public InputStream decode(String aEnvelope) throws UnsupportedEncodingException
  {
    Document doc;
    try {
      // The checks below compare namespace URIs and local names, which DOM fills in only for a
      // namespace-aware parse. This factory must therefore be namespace-aware, or every envelope
      // is rejected.
      doc = XMLParserBase.getSafeDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(aEnvelope)));
    }
    catch (Exception e) {
      throw new PRRuntimeException("Unable to parse SAML SOAP message", e);
    }
    Element envelope = doc.getDocumentElement();
    if (!NS_SOAP11_ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
      throw new PRRuntimeException("SAML SOAP message is not a SOAP 1.1 envelope: {" + envelope.getNamespaceURI() + "}" + envelope.getLocalName());
    }
    // Each Body child of the envelope is scanned in order. Within a Body the first element node is
    // returned, skipping whitespace text and comments, and any later elements are ignored.
    for (Node child = envelope.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && "Body".equals(child.getLocalName()) && NS_SOAP11_ENV.equals(child.getNamespaceURI())) {
        for (Node message = child.getFirstChild(); message != null; message = message.getNextSibling()) {
          if (message.getNodeType() == Node.ELEMENT_NODE) {
            String xml = XMLHelper.nodeToString(message);
            if (oLog.isDebugEnabled()) {
              oLog.debug("SAML message of SOAP envelope : " + xml);
            }
            // The extracted XML is re-encoded as UTF-8 bytes, whatever encoding the envelope text
            // declared.
            return new ByteArrayInputStream(xml.getBytes("UTF-8"));
          }
        }
      }
    }
    throw new PRRuntimeException("SAML SOAP message has no message in its Body");
  }
}
