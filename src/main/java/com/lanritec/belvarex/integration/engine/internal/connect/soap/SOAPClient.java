/*
 * Posts one SOAP request per execute call and reports the outcome through the same map it reads
 * its settings from. execute reads and checks the settings, and may rewrite the envelope with
 * WS-Addressing headers through addAddressingHeaders. It then sets the HTTP headers for SOAP 1.1
 * or 1.2, sends the request, stores the raw response and scans it with findFault. Each outcome
 * ends in setStatus, which writes a Good or Fail status and a message for the caller to read from
 * the map.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.soap;

import com.lanritec.belvarex.integration.engine.internal.connect.http.HTTPClientUtils;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends the SOAP request of a connector (ServiceUtils.executeSOAPRequest) over HTTP and puts the
 * response, the SOAP fault if any, and the status back into the service definition map.
 * <p>
 * Read from the map: pySOAPURL (endpoint), pySOAPVersion ("1.1" or "1.2", default "1.1"),
 * pySOAPAction, pySOAPTimeout (milliseconds), pyRequestEnvelope (the SOAP envelope) and, when the
 * "addressing" module is in the module list, pySOAPAddressingNS, pyAddressingAction, pyReplyTo and
 * pyFaultTo. Written to the map: pyResponseEnvelope, pyHTTPResponseCode, pySOAPFaultCode,
 * pySOAPFaultString, and the status under HTTPClientUtils.STATUSKEY_VALUE ("Good" or "Fail") and
 * HTTPClientUtils.STATUSKEY_MESSAGE.
 */
public class SOAPClient
{
  private static final String VERSION = ModuleVersion.register("$Id: SOAPClient.java 0 2019-10-10 14:59:55Z - $");

  private static final LogHelper oLog = new LogHelper(SOAPClient.class);

  /** The module that adds the WS-Addressing headers to the request envelope. */
  public static final String MODULE_ADDRESSING = "addressing";

  private static final String DEFAULT_ADDRESSING_NS = "http://www.w3.org/2005/08/addressing";

  private final List mModulesList;
  /**
   * This map is shared with the caller: execute writes its results into it, so the caller reads
   * the outcome from the object it passed in.
   */
  private final Map mParams;
  /**
   * In the shown code this is used only to count request and response data volume.
   */
  private final IExecutable mTools;

  public SOAPClient(List aModulesList, Map aCommonParamsMap, IExecutable aTools)
  {
    mModulesList = aModulesList;
    mParams = aCommonParamsMap;
    mTools = aTools;
  }

  public void execute()
  {
    String endpoint = getString("pySOAPURL");
    // Any value other than exactly "1.2", including empty or "1.2 " with a trailing blank, selects
    // SOAP 1.1.
    boolean isSOAP12 = "1.2".equals(getString("pySOAPVersion"));
    String soapAction = getString("pySOAPAction");
    String envelope = getString("pyRequestEnvelope");

    // getString turns a missing key into "", so an absent or null endpoint ends here with Fail and
    // nothing is sent.
    if (endpoint.length() == 0)
    {
      setStatus(false, "No SOAP endpoint (pySOAPURL) given");
      return;
    }
    if (mModulesList != null)
    {
      // Every listed module must be "addressing". The first other name fails the call before
      // anything is sent, e.g. ["addressing", "x"] fails naming x. An empty list passes and leaves
      // the envelope as it is.
      for (int i = 0; i < mModulesList.size(); i++)
      {
        if (!MODULE_ADDRESSING.equals(mModulesList.get(i)))
        {
          setStatus(false, "SOAP module cannot be engaged: " + mModulesList.get(i));
          return;
        }
      }
      // After the loop every entry is "addressing", so this holds exactly when the list is
      // non-empty.
      if (mModulesList.contains(MODULE_ADDRESSING))
      {
        envelope = addAddressingHeaders(envelope, endpoint, soapAction, isSOAP12);
      }
    }

    HttpPost post = new HttpPost(endpoint);
    String timeout = getString("pySOAPTimeout");
    // One value sets both the connect and the socket timeout, in milliseconds, after trimming
    // blanks. An empty value keeps the client's defaults.
    if (timeout.length() > 0)
    {
      int millis = Integer.parseInt(timeout.trim());
      post.setConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).build());
    }
    if (isSOAP12)
    {
      // SOAP 1.2 carries the action as a parameter of the media type and leaves it out when empty,
      // e.g. action urn:x gives ...; action="urn:x".
      post.setHeader("Content-Type", "application/soap+xml; charset=UTF-8" + (soapAction.length() > 0 ? "; action=\"" + soapAction + "\"" : ""));
    }
    else
    {
      post.setHeader("Content-Type", "text/xml; charset=UTF-8");
      // SOAP 1.1 always sends the SOAPAction header in quotes, so an empty action goes out as two
      // quote marks.
      post.setHeader("SOAPAction", "\"" + soapAction + "\"");
    }
    post.setEntity(new StringEntity(envelope, StandardCharsets.UTF_8));
    // The request is counted in UTF-8 bytes before the send, so the request volume grows even when
    // the call then fails.
    mTools.getServiceUtils().incrementConnectRequestDataVolume(envelope.getBytes(StandardCharsets.UTF_8).length);

    // createSystem builds the client from JVM system properties such as proxy settings.
    // try-with-resources closes it again after each call.
    try (CloseableHttpClient client = HttpClients.createSystem())
    {
      HttpResponse response = client.execute(post);
      int statusCode = response.getStatusLine().getStatusCode();
      // A response with no entity counts as an empty body, which skips fault parsing below.
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      mTools.getServiceUtils().incrementConnectResponseDataVolume(body.getBytes(StandardCharsets.UTF_8).length);
      // The code and envelope are stored before fault parsing. They stay in the map even when a
      // body that is not XML makes findFault throw and the catch reports Fail.
      mParams.put("pyHTTPResponseCode", String.valueOf(statusCode));
      mParams.put("pyResponseEnvelope", body);

      // A SOAP fault comes back with HTTP status 500 (SOAP 1.1) or 400/500 (SOAP 1.2); its code and
      // text are handed back beside the envelope.
      String[] fault = body.length() > 0 ? findFault(body, isSOAP12) : null;
      // A fault wins over the status code: a 500 that carries a fault reports the fault code and
      // text. Only without a fault does a status of 300 or more fail, e.g. 404 with phrase Not
      // Found gives "HTTP status 404 Not Found".
      if (fault != null)
      {
        mParams.put("pySOAPFaultCode", fault[0]);
        mParams.put("pySOAPFaultString", fault[1]);
        setStatus(false, "SOAP fault " + fault[0] + ": " + fault[1]);
      }
      else if (statusCode >= 300)
      {
        setStatus(false, "HTTP status " + statusCode + " " + response.getStatusLine().getReasonPhrase());
      }
      else
      {
        // Good needs both no fault and a status below 300; the message is then empty.
        setStatus(true, "");
      }
    }
    catch (Exception e)
    {
      // Any failure while sending, reading or parsing lands here, after whatever results were
      // already stored in the map.
      oLog.error("SOAP request to " + endpoint + " failed", e);
      setStatus(false, "SOAP request to " + endpoint + " failed: " + e);
    }
  }

  /**
   * Inserts wsa:To, wsa:Action, wsa:MessageID, wsa:ReplyTo and wsa:FaultTo at the start of the
   * envelope's Header, adding a Header when the envelope has none.
   */
  private String addAddressingHeaders(String aEnvelope, String aEndpoint, String aSOAPAction, boolean aIsSOAP12)
  {
    // Both values fall back. An empty pySOAPAddressingNS uses the standard WS-Addressing
    // namespace, and an empty pyAddressingAction uses the SOAP action.
    String wsaNS = getString("pySOAPAddressingNS");
    if (wsaNS.length() == 0)
      wsaNS = DEFAULT_ADDRESSING_NS;
    String action = getString("pyAddressingAction");
    if (action.length() == 0)
      action = aSOAPAction;

    // Each header declares the wsa prefix itself, so the block fits wherever it is inserted,
    // whatever prefixes the envelope uses. The endpoint, action and addresses are escaped, and
    // MessageID gets a fresh random UUID on each call.
    StringBuffer headers = new StringBuffer();
    headers.append("<wsa:To xmlns:wsa=\"").append(wsaNS).append("\">").append(escape(aEndpoint)).append("</wsa:To>");
    headers.append("<wsa:Action xmlns:wsa=\"").append(wsaNS).append("\">").append(escape(action)).append("</wsa:Action>");
    headers.append("<wsa:MessageID xmlns:wsa=\"").append(wsaNS).append("\">urn:uuid:").append(UUID.randomUUID()).append("</wsa:MessageID>");
    appendEndpointReference(headers, "ReplyTo", wsaNS, getString("pyReplyTo"));
    appendEndpointReference(headers, "FaultTo", wsaNS, getString("pyFaultTo"));

    // An existing Header gets the block right after its start tag, ahead of any headers already in
    // it.
    int headerPos = indexOfElement(aEnvelope, "Header");
    if (headerPos >= 0)
    {
      int insertPos = aEnvelope.indexOf('>', headerPos) + 1;
      // A self-closing Header is opened up. For "<s:Header/>" the '>' is at index 10, insertPos is
      // 11 and index 9 is '/'. The name "s:Header" is then read, giving "<s:Header>" + headers +
      // "</s:Header>" followed by the rest.
      if (aEnvelope.charAt(insertPos - 2) == '/')
      {
        int nameEnd = headerPos + 1;
        while (" />\t\r\n".indexOf(aEnvelope.charAt(nameEnd)) < 0)
          nameEnd++;
        String headerName = aEnvelope.substring(headerPos + 1, nameEnd);
        return aEnvelope.substring(0, insertPos - 2) + ">" + headers + "</" + headerName + ">" + aEnvelope.substring(insertPos);
      }
      return aEnvelope.substring(0, insertPos) + headers + aEnvelope.substring(insertPos);
    }
    // Without a Header, a new one goes right before Body, reusing Body's prefix: "<soap:Body"
    // gives the prefix "soap:". An envelope with neither element is returned unchanged.
    int bodyPos = indexOfElement(aEnvelope, "Body");
    if (bodyPos < 0)
      return aEnvelope;
    String prefix = aEnvelope.substring(bodyPos + 1, aEnvelope.indexOf("Body", bodyPos));
    String envNS = aIsSOAP12 ? SOAPUtils.NS_SOAP12_ENV : SOAPUtils.NS_SOAP_ENV;
    // An unprefixed Body gets a Header that declares the envelope namespace of the chosen version
    // as its default namespace.
    String headerElem = "<" + prefix + "Header" + (prefix.length() == 0 ? " xmlns=\"" + envNS + "\"" : "") + ">" + headers + "</" + prefix + "Header>";
    return aEnvelope.substring(0, bodyPos) + headerElem + aEnvelope.substring(bodyPos);
  }

  private static void appendEndpointReference(StringBuffer aBuf, String aName, String aWsaNS, String aAddress)
  {
    // An empty address leaves out the whole ReplyTo or FaultTo element.
    if (aAddress.length() > 0)
    {
      aBuf.append("<wsa:").append(aName).append(" xmlns:wsa=\"").append(aWsaNS).append("\"><wsa:Address>")
          .append(escape(aAddress)).append("</wsa:Address></wsa:").append(aName).append('>');
    }
  }

  /** Position of the start tag of the envelope element with the given local name, any prefix. */
  private static int indexOfElement(String aXML, String aLocalName)
  {
    // Visits every '<' and reads the name up to the first blank, '/' or '>'. It matches the bare
    // name or any name ending in ':' plus the local name. For "Body", "<soapenv:Body>" matches but
    // "<BodyPart>" does not.
    int pos = 0;
    while ((pos = aXML.indexOf('<', pos)) >= 0)
    {
      int end = pos + 1;
      while (end < aXML.length() && " />\t\r\n".indexOf(aXML.charAt(end)) < 0)
        end++;
      String name = aXML.substring(pos + 1, end);
      if (name.equals(aLocalName) || name.endsWith(":" + aLocalName))
        return pos;
      pos = end;
    }
    return -1;
  }

  /**
   * The fault code and fault text of a SOAP fault in the response envelope, null when the body
   * holds no Fault element.
   */
  private static String[] findFault(String aEnvelope, boolean aIsSOAP12) throws Exception
  {
    // Namespace-aware parsing finds the fault by the envelope namespace, whatever prefix the
    // server used. A response containing a DOCTYPE is rejected with an exception, which execute
    // reports as Fail.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(aEnvelope)));
    String envNS = aIsSOAP12 ? SOAPUtils.NS_SOAP12_ENV : SOAPUtils.NS_SOAP_ENV;
    // The namespace follows the request's version, so a fault in the other version's namespace is
    // not found. The status then depends on the HTTP code alone.
    NodeList faults = doc.getElementsByTagNameNS(envNS, "Fault");
    if (faults.getLength() == 0)
      return null;
    Element fault = (Element)faults.item(0);
    if (aIsSOAP12)
    {
      // SOAP 1.2: env:Code/env:Value and env:Reason/env:Text
      return new String[] { firstText(fault, envNS, "Value"), firstText(fault, envNS, "Text") };
    }
    // SOAP 1.1: unqualified faultcode and faultstring
    return new String[] { firstText(fault, null, "faultcode"), firstText(fault, null, "faultstring") };
  }

  private static String firstText(Element aParent, String aNS, String aLocalName)
  {
    // Without a namespace the match is by tag name, which fits the unprefixed SOAP 1.1 fault
    // children. The first match among all descendants in document order wins, and no match gives
    // "".
    NodeList nodes = aNS == null ? aParent.getElementsByTagName(aLocalName) : aParent.getElementsByTagNameNS(aNS, aLocalName);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }

  private static String escape(String aText)
  {
    // Only &, < and > are replaced, with & first so the entities added afterwards are not escaped
    // again; e.g. "a<b&c" becomes "a&lt;b&amp;c".
    return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private String getString(String aKey)
  {
    // A missing key or a null value reads as "", so callers test the length instead of null.
    Object value = mParams.get(aKey);
    return value == null ? "" : value.toString();
  }

  private void setStatus(boolean aGood, String aMessage)
  {
    // Each call overwrites both status keys, so the last call decides what the caller sees.
    mParams.put(HTTPClientUtils.STATUSKEY_VALUE, aGood ? "Good" : "Fail");
    mParams.put(HTTPClientUtils.STATUSKEY_MESSAGE, aMessage);
  }
}
