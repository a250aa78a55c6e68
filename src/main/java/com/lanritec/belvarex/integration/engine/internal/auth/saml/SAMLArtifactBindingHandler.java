/*
 * Singleton SOAP-binding handler that adds artifact generation. generateArtifactId builds a fresh
 * artifact for the service provider named on the SSO configuration page and Base64-encodes it on a
 * single line. Encoding, decoding and signing are inherited unchanged from SAMLSOAPBindingHandler.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.opensaml.xml.util.Base64;

/**
 * SAML handler for the HTTP-Artifact binding (SAML 2.0 bindings 3.6): the browser carries only an
 * artifact, and the message it stands for is resolved over the SOAP back channel, so messages are
 * encoded, decoded, signed and verified as in the SOAP binding.
 */
public class SAMLArtifactBindingHandler extends SAMLSOAPBindingHandler
{
  /** Type code of the SAML 2.0 artifact (bindings 3.6.4). */
  private static final byte[] TYPE_CODE = { 0x00, 0x04 };

  /**
   * One shared SecureRandom supplies every message handle. SecureRandom is thread-safe, so
   * concurrent calls need no locking.
   */
  private static final SecureRandom gRandom = new SecureRandom();

  private static final SAMLArtifactBindingHandler gInstance = new SAMLArtifactBindingHandler();

  protected SAMLArtifactBindingHandler()
  {
    super();
  }

  public static SAMLArtifactBindingHandler getInstance()
  {
    return gInstance;
  }

  /**
   * A new type 0x0004 artifact of the service provider (entity ID pySPIdentifier of the SSO
   * configuration): type code, endpoint index 0, SHA-1 of the entity ID as source ID and a
   * 20-byte random message handle, Base64-encoded.
   */
  public String generateArtifactId(ClipboardPage aSSOConfigPage) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    String entityID = ((ClipboardPageAPI)aSSOConfigPage).getStringIndirect("pySPIdentifier");
    byte[] sourceID = MessageDigest.getInstance("SHA-1").digest(entityID.getBytes("UTF-8"));
    byte[] handle = new byte[20];
    gRandom.nextBytes(handle);
    // A capacity of 44 is the exact artifact length: 2 type-code bytes, 2 endpoint-index bytes, 20
    // SHA-1 bytes and 20 handle bytes. Base64 of 44 bytes is 60 characters.
    ByteArrayOutputStream artifact = new ByteArrayOutputStream(44);
    artifact.write(TYPE_CODE, 0, 2);
    // These two zero bytes form endpoint index 0.
    artifact.write(0);
    artifact.write(0);
    artifact.write(sourceID, 0, sourceID.length);
    artifact.write(handle, 0, handle.length);
    return Base64.encodeBytes(artifact.toByteArray(), Base64.DONT_BREAK_LINES);
  }
}
