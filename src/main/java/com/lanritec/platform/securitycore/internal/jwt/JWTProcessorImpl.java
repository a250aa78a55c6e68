/*
 * Builds plain, signed and encrypted JSON Web Tokens from a JWTBean, and parses incoming tokens
 * back into that same bean. For generation, JWTClaimsBuilder produces the claims, and
 * JWTSignatureGenerator or JWTEncrypter does the signing or encryption. For processing, the token
 * is parsed and handled by its concrete type. Plain and encrypted tokens are first checked against
 * the bean's security mode, then signatures are verified or the token is decrypted, and the claims
 * are validated. Finally the claims map, header JSON and payload JSON are written back into the
 * bean. The injected JWKGenerator is passed to every signature verifier the class creates.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.google.inject.Inject;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTConstants;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;
import com.lanritec.platform.securitycore.jwt.JWTSignatureBean;

import java.security.KeyStoreException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

public class JWTProcessorImpl implements JWTProcessor
{

    private static final String VERSION = ModuleVersion.register("$Id: JWTProcessorImpl.java 179292 2017-03-21 19:36:28Z jsmith $");
    static LogHelper oLog = new LogHelper(JWTProcessorImpl.class);
    /**
     * Key source handed to each JWTSignatureVerifier built here, both when validating tokens and
     * when building key selectors.
     */
    private JWKGenerator jwkgenerator;
    
    @Inject
    public JWTProcessorImpl(JWKGenerator jwkgenerator)
    {
    	this.jwkgenerator = jwkgenerator;
	}

	/**
	 * The bean's "ContentType" entry becomes the cty header and is removed from the bean's own
	 * map, so it is not added again as a custom parameter. The typ header is set to JWT, and the
	 * remaining entries and critical names follow. When the headers map is null nothing is set,
	 * not even typ, and the critical set is ignored.
	 */
	public PlainHeader buildHeaderForPlainJWT(PlainHeader.Builder builder, JWTBean bean)
	{
		final Map<String,Object> headersMap = bean.getHeaders();
		final Set<String> critParam = bean.getCriticalHeader();
		if (headersMap != null)
		{
			final String contentType = (String) headersMap.get("ContentType");
			if (contentType != null)
			{
				builder.contentType(contentType);
				headersMap.remove("ContentType");
			}
			builder.type(new JOSEObjectType("JWT"));
			builder.customParams(headersMap).criticalParams(critParam);
		}
		return builder.build();
	}

	@Override
	public String generatePlainJWT(JWTBean bean)
	{
		oLog.debug("Generating a plain JWT ");
		
		PlainHeader.Builder builder = new PlainHeader.Builder();
		final PlainHeader header = buildHeaderForPlainJWT(builder, bean);

		JWTClaimsSet.Builder claimBuilder = new JWTClaimsSet.Builder();
		final JWTClaimsSet claimsSet = new JWTClaimsBuilder().buildClaims(claimBuilder, bean);

		PlainJWT jwt = new PlainJWT(header, claimsSet);
		// An unsecured token serializes with an empty signature part after the final dot.
		final String plainJWTStr = jwt.serialize();

		return plainJWTStr;

	}

	@Override
	public SignedJWT generateSignedJWT(JWTBean bean)
	{
		// Claims are built first and then passed, together with the bean, to the signature
		// generator.
		return new JWTSignatureGenerator().generateSignedJWT(bean, new JWTClaimsBuilder().buildClaims(new JWTClaimsSet.Builder(), bean));
	}
	
	@Override
	public String generateEncryptedJWT(JWTBean bean){
		Payload payload = null;

		// In ENCRYPTION mode the payload is the claims set as JSON. In any other mode it is the
		// already signed JWT held in the encryption bean, which nests a signed token inside the
		// encrypted one; that bean must then be set.
		if(JWTConstants.SecurityMode.ENCRYPTION.equals(bean.getSecurityMode()))
		{
			payload = new Payload(new JWTClaimsBuilder().buildClaims(new JWTClaimsSet.Builder(), bean).toJSONObject());
		}
		else
		{
			payload = new Payload(bean.getEncryptionBean().getSignedJWT());
		}
		return new JWTEncrypter().generateEncryptedJWT(bean,payload);
	}
	
	@Override
	public void processGeneratedJsonWebToken(JWTBean jwtProcessingBean, final String generatedJWT) throws ParseException
	{
		PegaConfigurableJWTProcessor<SecurityContext> configProcessor;

		configProcessor = new PegaConfigurableJWTProcessor();
		
        Integer clockskew = jwtProcessingBean.getClockskew();

        CustomJWTClaimsVerifier claimsVerifier = new CustomJWTClaimsVerifier();
        // The value is read through an int getter, so it is never null. Zero or less leaves the
        // verifier's own skew setting untouched.
        if(clockskew.intValue() > 0)
        {
        	claimsVerifier.setMaxClockSkew(clockskew);
        }
        // The same processor is passed to the signature verifiers and used directly for plain
        // tokens, so this claims verifier is attached for every path.
        configProcessor.setJWTClaimsSetVerifier(claimsVerifier);

		if(oLog.isDebugEnabled())
		{
			oLog.debug("Parsing generated JWT");
		}

        // A malformed string fails here with ParseException, before any mode check.
        JWT jwt = JWTParser.parse(generatedJWT);

		try
		{
			// Signed tokens are verified whatever the bean's security mode is; only plain and
			// encrypted tokens are checked against it.
			if (jwt instanceof SignedJWT)
			{
				final SignedJWT signedJWT = (SignedJWT) jwt;
				new JWTSignatureVerifier(jwkgenerator).validateSignature(jwtProcessingBean, generatedJWT, configProcessor, signedJWT);
			}
			else if (jwt instanceof PlainJWT)
			{
								
				oLog.debug("JWT is Plain");				
				// Plain tokens are accepted only when the mode is NONE.
				if(!JWTConstants.SecurityMode.NONE.equals(jwtProcessingBean.getSecurityMode()))
				{
					String err = "JWT processing profile can not process plain token.";
					oLog.error(err);
					throw new PRRuntimeException(err);
				}
				
				try
				{
					// No security context is supplied. A BadJOSEException keeps its message in the
					// wrapped error, while a JOSEException is only attached as the cause.
					configProcessor.process(jwt, null);	
				}
				catch (BadJOSEException e)
				{
					throw new PRRuntimeException("Exception encountered while processing plain JWT : " + e.getMessage(), e);
				}
				catch (JOSEException e)
				{
					throw new PRRuntimeException("Exception encountered while processing plain JWT", e);
				}
				
			}
			else if (jwt instanceof EncryptedJWT)
			{
				// Encrypted tokens are accepted only in DECRYPTION or
				// DECRYPTION_AND_SIGNATURE_VERIFICATION mode.
				if(!(JWTConstants.SecurityMode.DECRYPTION.equals(jwtProcessingBean.getSecurityMode()) || JWTConstants.SecurityMode.DECRYPTION_AND_SIGNATURE_VERIFICATION.equals(jwtProcessingBean.getSecurityMode())))
				{
					String err = "JWT processing profile can not process encrypted token.";
					oLog.error(err);
					throw new PRRuntimeException(err);
				}

				oLog.debug("JWT is Encrypted");
				JWTDecrypter jwtDecrypter = new JWTDecrypter();
	    		jwtDecrypter.processEncryptedJWT((EncryptedJWT) jwt, jwtProcessingBean,generatedJWT);
	    		if(JWTConstants.SecurityMode.DECRYPTION_AND_SIGNATURE_VERIFICATION.equals(jwtProcessingBean.getSecurityMode()))
	    		{
		    		// With signature verification, the decrypted payload must itself be a signed
		    		// JWT; a null result means it is not.
		    		SignedJWT signedJWT = ((EncryptedJWT) jwt).getPayload().toSignedJWT();
		    		if(signedJWT == null)
		    		{
		    			String err = "Encrypted JWT token does not contain Signed JWT";
		    			oLog.error(err);
		    			throw new PRRuntimeException(err);
		    		}
	    			new JWTSignatureVerifier(jwkgenerator).validateSignature(jwtProcessingBean, generatedJWT, configProcessor, signedJWT);
	    			// From here on the inner signed token replaces the encrypted one, so the
	    			// claims, header JSON and payload JSON below come from it.
	    			jwt = signedJWT;
	    		}
		    		
			}
			else
			{
				oLog.debug("JSON web token should be plain or signed");
				throw new PRRuntimeException("JSON web token should be plain or signed");
			}
		}
		catch (KeyStoreException ex)
		{
			// Key store failures from signature verification are rethrown unchecked.
			throw new PRRuntimeException(ex);
		}
		
		oLog.debug("Validating claims");
		// Claim validation runs after whichever branch accepted the token and before anything is
		// written into the bean.
		new JWTClaimsVerifier().validateClaims(jwt, jwtProcessingBean);
		
		JWTClaimsSet jwtClaimsSet = jwt.getJWTClaimsSet();
		Map<String, Object> claimsMap = jwtClaimsSet.getClaims();
		jwtProcessingBean.setClaims(claimsMap);

		oLog.debug("Setting header and payload json strings");
		String headerJSON = jwt.getHeader().toJSONObject().toJSONString();
		jwtProcessingBean.setHeaderJSON(headerJSON);
		oLog.debug("headerJSON - " + headerJSON);
		String payloadJSON = jwt.getJWTClaimsSet().toJSONObject().toJSONString();
		jwtProcessingBean.setPayloadJSON(payloadJSON);
		oLog.debug("payloadJSON - " + payloadJSON);
		
	}
	
	@Override
	public JWSKeySelector<SecurityContext> getJWSKeySelector(SignedJWT signedJWT, JWSHeader header,	JWTSignatureBean sigBean)
	{
		return new JWTSignatureVerifier(jwkgenerator).getJWSKeySelector(signedJWT, header, sigBean);
	}

	@Override
	public Map<String, Object> getClaimsMap(String accessToken) throws ParseException {
		// This only parses the token; none of the decryption, signature or claim checks in
		// processGeneratedJsonWebToken run here.
		JWT jwt = JWTParser.parse(accessToken);
		JWTClaimsSet jwtClaimsSet = jwt.getJWTClaimsSet();
		Map<String, Object> claimsMap = jwtClaimsSet.getClaims();
		return claimsMap;
	}

	@Override
	public String getKID(String accessToken) {
		try {
			JWT jwt = JWTParser.parse(accessToken);
			// The token must be a signed JWT, since any other kind fails this cast. A malformed
			// string is logged and rethrown as PRRuntimeException.
			return (((SignedJWT)jwt).getHeader().getKeyID());
		} catch (ParseException e) {
			oLog.error("Failed to get kid", e);
			throw new PRRuntimeException("Failed to get kid", e);
		}
	}

}
