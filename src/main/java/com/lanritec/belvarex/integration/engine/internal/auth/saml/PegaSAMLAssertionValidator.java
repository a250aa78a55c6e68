package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import org.apache.wss4j.dom.validate.SamlAssertionValidator;

/**
 * The validator of the assertions of an identity provider's SAML response: WSS4J's SAML assertion
 * validation (subject confirmation, validity period, signature of bearer assertions). The response
 * protocol validator turns the bearer signature requirement off for an unsigned assertion of a
 * signed response.
 */
public class PegaSAMLAssertionValidator extends SamlAssertionValidator
{
}
