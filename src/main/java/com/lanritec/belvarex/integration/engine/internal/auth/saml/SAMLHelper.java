/*
 * Stateless static helpers used by the SAML binding handlers and the sign-on steps. The
 * marshalling helper turns any OpenSAML object into XML text and is reused by getAssertionList and
 * by the SOAP encoder. The builder helpers create new objects through OpenSAML's global
 * Configuration, which must already be initialised before any of them run. The readers pull single
 * values out of parsed assertions and return null rather than throwing when a piece is absent.
 * Credential loading and session recording reach the engine through the PublicAPI passed in.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensaml.Configuration;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import javax.xml.namespace.QName;

/**
 * SAML 2.0 helpers of the single sign-on service provider: SAML objects as XML text, the parts of
 * an assertion the sign-on and logout steps read (session index, name ID, attributes, the
 * InResponseTo of its subject confirmation), the issuer of outgoing requests, message IDs, signing
 * credentials from the configured keystore, and the session record single logout finds the
 * operator by.
 */
public final class SAMLHelper
{
  private static final LogHelper oLog = new LogHelper(SAMLHelper.class);

  private SAMLHelper()
  {
  }

  /** The XML text of a SAML object (marshalled if it has no DOM yet). */
  public static String getSAMLObjectASString(XMLObject aObject)
  {
    try {
      // Reusing the cached DOM keeps the XML of a parsed or signed object as it is; only an object
      // with no DOM is marshalled.
      Element element = aObject.getDOM();
      if (element == null) {
        Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(aObject);
        element = marshaller.marshall(aObject);
      }
      return XMLHelper.nodeToString(element);
    }
    catch (Exception e) {
      // Every failure is wrapped in a PRRuntimeException naming the element. That includes a type
      // with no registered marshaller, where the null marshaller throws NullPointerException
      // inside the try.
      throw new PRRuntimeException("Unable to marshall SAML object " + aObject.getElementQName(), e);
    }
  }

  /** The session index of the assertion's first authentication statement, or null. */
  public static String fetchSessionIndexFromAssertion(Assertion aAssertion)
  {
    // The loop returns on its first pass, so only the first AuthnStatement counts, and an
    // assertion with none yields null. That statement's session index may itself be null.
    for (AuthnStatement statement : aAssertion.getAuthnStatements()) {
      return statement.getSessionIndex();
    }
    return null;
  }

  /** The value of the assertion subject's name ID, or null. */
  public static String getNameIDFromSubject(Assertion aAssertion)
  {
    if (aAssertion.getSubject() == null) {
      return null;
    }
    NameID nameID = aAssertion.getSubject().getNameID();
    return nameID == null ? null : nameID.getValue();
  }

  /**
   * Records the signed-on session (Data-Admin-SessionInfo keyed by pySessionIndex, with the
   * operator in pyOperatorId): an identity provider's logout request names the session index, and
   * the logout step finds the operator whose requestors end by it. The identity provider's name
   * ID identifies the operator.
   */
  public static void saveRequestorInfoTODB(ClipboardPage aAuthServicePage, String aSessionIndex, String aNameID, PublicAPI aTools)
  {
    // With no session index a logout request could not find the record, so nothing is saved; null
    // or a zero-length index returns at once.
    if (aSessionIndex == null || aSessionIndex.length() == 0) {
      return;
    }
    try {
      ClipboardPage sessionPage = aTools.createPage("Data-Admin-SessionInfo", "");
      sessionPage.putString("pySessionIndex", aSessionIndex);
      // A missing name ID is stored as an empty operator rather than null.
      sessionPage.putString("pyOperatorId", aNameID == null ? "" : aNameID);
      // Any failure of the create or the save is only logged below, so sign-on continues even when
      // the record was not written.
      aTools.getDatabase().save(sessionPage, true, false);
    }
    catch (Exception e) {
      oLog.error("Unable to save the SAML session info of session index " + aSessionIndex, e);
    }
  }

  /** The attributes of all assertions of the response; see getAttributesMapFromAssertion. */
  public static Map<String, String> getAttribtesMap(Response aResponse)
  {
    // LinkedHashMap keeps the order in which attribute names are first seen. An attribute repeated
    // in a later assertion or statement overwrites the earlier value and keeps its original
    // position.
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    for (Assertion assertion : aResponse.getAssertions()) {
      getAttributesMapFromAssertion(attributes, assertion);
    }
    return attributes;
  }

  /**
   * Adds the attributes of the assertion's attribute statements to the map by attribute name; the
   * values of a multi-valued attribute are joined with commas.
   */
  public static void getAttributesMapFromAssertion(Map<String, String> aAttributes, Assertion aAssertion)
  {
    for (AttributeStatement statement : aAssertion.getAttributeStatements()) {
      for (Attribute attribute : statement.getAttributes()) {
        StringBuilder value = new StringBuilder();
        for (XMLObject valueObject : attribute.getAttributeValues()) {
          // Values are read only from the cached DOM, which a parsed response has, and a value
          // object without a DOM is skipped. Example: values " a " and "b" become "a,b".
          String text = valueObject.getDOM() != null ? valueObject.getDOM().getTextContent() : null;
          if (text == null) {
            continue;
          }
          if (value.length() > 0) {
            value.append(',');
          }
          value.append(text.trim());
        }
        // The entry is put even when every value was skipped, so such an attribute maps to an
        // empty string.
        aAttributes.put(attribute.getName(), value.toString());
      }
    }
  }

  /** The response's assertions as XML text. */
  public static List<String> getAssertionList(Response aResponse)
  {
    List<String> assertions = new ArrayList<String>();
    for (Assertion assertion : aResponse.getAssertions()) {
      assertions.add(getSAMLObjectASString(assertion));
    }
    return assertions;
  }

  /** The InResponseTo of the first subject confirmation that carries one, or null. */
  public static String getInResponseToFromAssertionsList(List<Assertion> aAssertions)
  {
    for (Assertion assertion : aAssertions) {
      if (assertion.getSubject() == null) {
        continue;
      }
      for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
        // The first confirmation in document order that has an InResponseTo wins. Confirmations
        // without data are skipped, and an empty list gives null.
        if (confirmation.getSubjectConfirmationData() != null && confirmation.getSubjectConfirmationData().getInResponseTo() != null) {
          return confirmation.getSubjectConfirmationData().getInResponseTo();
        }
      }
    }
    return null;
  }

  /**
   * A new SAML object of the given type, built for its DEFAULT_ELEMENT_NAME (ELEMENT_NAME for the
   * few types that declare only that).
   */
  public static XMLObject buildXMLObject(Class<? extends XMLObject> aType)
  {
    QName name;
    try {
      Field field;
      // The fallback covers types that declare only ELEMENT_NAME. field.get(null) reads the static
      // constant. Any reflection failure, including a type with neither field, becomes a
      // PRRuntimeException.
      try {
        field = aType.getField("DEFAULT_ELEMENT_NAME");
      }
      catch (NoSuchFieldException e) {
        field = aType.getField("ELEMENT_NAME");
      }
      name = (QName)field.get(null);
    }
    catch (Exception e) {
      throw new PRRuntimeException("No element name for SAML type " + aType.getName(), e);
    }
    // Builders are looked up by element name in the global registry, so an unregistered element,
    // or a Configuration that was never initialised, gives null here.
    XMLObjectBuilder builder = Configuration.getBuilderFactory().getBuilder(name);
    if (builder == null) {
      throw new PRRuntimeException("No builder exists for SAML object " + name.getLocalPart());
    }
    // Namespace, local name and prefix all come from the constant, so the element carries the
    // type's standard prefix.
    return builder.buildObject(name.getNamespaceURI(), name.getLocalPart(), name.getPrefix());
  }

  /** An Issuer element naming the service provider's entity ID. */
  public static Issuer createIssuer(String aEntityID)
  {
    XMLObjectBuilder builder = Configuration.getBuilderFactory().getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
    // The Issuer is built from the element name alone, so no Format attribute is set; the caller's
    // entity ID becomes its text.
    Issuer issuer = (Issuer)builder.buildObject(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(aEntityID);
    return issuer;
  }

  /** A random message ID (a letter followed by hex digits, as xsd:ID requires). */
  public static String getSecureRandomID()
  {
    try {
      // A new generator is made on each call. Creating its random source can throw
      // NoSuchAlgorithmException, which is the only checked failure.
      return new SecureRandomIdentifierGenerator().generateIdentifier();
    }
    catch (NoSuchAlgorithmException e) {
      throw new PRRuntimeException("No secure random generator for SAML message IDs", e);
    }
  }

  /** The signing credential: private key and certificate of the alias in the named keystore. */
  public static BasicX509Credential getCredential(String aKeystoreName, String aAlias, String aPassword, PublicAPI aTools)
  {
    try {
      KeyStore keystore = KeyStoreUtilsImpl.getInstance(aTools).getKeystore(aKeystoreName, aTools);
      // A null password is passed on as a null char array. A wrong password, or a non-private key
      // under the alias, makes getKey or the cast throw, which is wrapped below. An unknown alias
      // returns null and is caught by the check that follows.
      PrivateKey key = (PrivateKey)keystore.getKey(aAlias, aPassword == null ? null : aPassword.toCharArray());
      X509Certificate certificate = (X509Certificate)keystore.getCertificate(aAlias);
      if (key == null || certificate == null) {
        throw new PRRuntimeException("Keystore " + aKeystoreName + " holds no key and certificate for alias " + aAlias);
      }
      BasicX509Credential credential = new BasicX509Credential();
      credential.setEntityCertificate(certificate);
      credential.setPrivateKey(key);
      return credential;
    }
    catch (PRRuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new PRRuntimeException("Unable to read signing credential " + aAlias + " from keystore " + aKeystoreName, e);
    }
  }

  /**
   * The signing (aSigning) or decryption password when the configuration takes it from a rule
   * utility function ("RUF" password source): the expression in pyOriginalSignaturePasswordRUF or
   * pyOriginalDecryptionPasswordRUF, evaluated through the authentication ExpressionHelper, which
   * no part of this version holds; so this fails naming it.
   */
  public static String getRUFPassword(ClipboardPage aSSOConfigPage, boolean aSigning, PublicAPI aTools)
  {
    // Always throws, naming the property chosen by aSigning and quoting its current value; no
    // password is ever returned.
    throw new UnsupportedOperationException("The " + (aSigning ? "signature" : "decryption")
        + " password from the rule utility function expression " + aSSOConfigPage.getString(aSigning ? "pyOriginalSignaturePasswordRUF" : "pyOriginalDecryptionPasswordRUF")
        + ": its evaluator (ExpressionHelper) is held by no part of this version");
  }
}
