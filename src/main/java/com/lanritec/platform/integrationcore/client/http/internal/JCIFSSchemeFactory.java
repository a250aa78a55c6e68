/*
 * Supplies the HTTP client with an NTLM scheme whose handshake messages come from JCIFS instead of
 * the client's own engine. create wraps a new JCIFSEngine in the client's NTLMScheme. The scheme
 * keeps the handshake state and calls the engine twice: first for the type 1 negotiate message,
 * then for the type 3 response once the server's type 2 challenge has arrived. Both messages are
 * returned as Base64 text.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * NTLM scheme whose messages are made by the JCIFS library (used when the profile enables JCIFS
 * and the library is on the class path, see ComponentsHttpClient.useJCIFS).
 */
class JCIFSSchemeFactory implements AuthSchemeProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public AuthScheme create(HttpContext aContext) {
    // A new engine per scheme instance; the engine keeps no fields, so each message depends only
    // on the arguments of its call.
    return new NTLMScheme(new JCIFSEngine());
  }

  /**
   * NTLM type 1 and type 3 messages built by JCIFS.
   */
  static final class JCIFSEngine implements NTLMEngine {

    /**
     * Flags of the opening message: asks for 56- and 128-bit keys, NTLM2 session security and
     * always-sign, and asks the server to name its target.
     */
    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
        | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
        | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    @Override
    public String generateType1Msg(String aDomain, String aWorkstation) throws NTLMEngineException {
      Type1Message type1 = new Type1Message(TYPE_1_FLAGS, aDomain, aWorkstation);
      return Base64.encode(type1.toByteArray());
    }

    @Override
    public String generateType3Msg(String aUsername, String aPassword, String aDomain, String aWorkstation,
        String aChallenge) throws NTLMEngineException {
      Type2Message type2;
      try {
        type2 = new Type2Message(Base64.decode(aChallenge));
      } catch (IOException ex) {
        // A challenge that JCIFS cannot parse fails the handshake as the client's NTLM exception
        // instead of an IOException.
        throw new NTLMEngineException("Invalid NTLM type 2 message", ex);
      }
      int flags = type2.getFlags();
      // Clears the target type bits that the server set in its challenge; every other challenge
      // flag carries over into the response.
      int type3Flags = flags & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
      Type3Message type3 = new Type3Message(type2, aPassword, aDomain, aUsername, aWorkstation, type3Flags);
      return Base64.encode(type3.toByteArray());
    }
  }
}
