/*
 * Builds public JSON Web Key sets from JWT configuration beans or key pairs, and parses and
 * searches existing sets, using Nimbus JOSE types. For a bean, getJWKSet picks the signature bean
 * for the "Generation" profile and the encryption bean otherwise, and getJWK turns that bean's
 * public key into an RSA or EC JWK. When the bean's key ID differs from the keystore's, a second
 * JWK for the same key is added under the keystore ID. JSON output is re-parsed with Gson and
 * pretty-printed.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTConfigBean;
import com.lanritec.platform.securitycore.jwt.JWTEncryptionBean;
import com.lanritec.platform.securitycore.jwt.JWTSignatureBean;
import com.lanritec.platform.securitycore.jwt.KeyPairMetaData;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class JWTJWKGenerator implements JWKGenerator {

	private static final String VERSION = ModuleVersion.register("$Id: JWTJWKGenerator.java 138083 2016-12-06 05:53:03Z devuser $");

	static LogHelper oLog = new LogHelper(JWTJWKGenerator.class);


	/*
	 * Generate JSON String of a JWK Set from the corresponding JWT Config Bean
	 */
	@Override
	public String generateJWKSetJSONString(JWTBean jwtBean) {
		String jwkSetStr = null;
		JWKSet jwkSet = getJWKSet(jwtBean);
		if(jwkSet != null) {
			// Nimbus emits compact JSON; parsing it into a Gson tree and serializing that with
			// pretty printing yields indented output with the same content.
			jwkSetStr = jwkSet.toJSONObject().toJSONString();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonParser jp = new JsonParser();
			JsonElement je = jp.parse(jwkSetStr);
			jwkSetStr = gson.toJson(je);
		}
		return jwkSetStr;
	}

	@Override
	public String generateJWKSetJSONString(List<KeyPairMetaData> listOfKeyPairs) {
		List<JWK> listOfJwks = new ArrayList<>();
		RSAKey rsaKey;
		for(KeyPairMetaData eachKeyPair : listOfKeyPairs){
			// Every key pair is treated as RSA: the public key is cast to RSAPublicKey, so another
			// key type throws ClassCastException, and each JWK is tagged for signature use with
			// RS256.
			rsaKey = new RSAKey.Builder((RSAPublicKey)eachKeyPair.getKeypair().getPublic()).keyID(eachKeyPair.getKid()).keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256).build();
			listOfJwks.add(rsaKey);
		}
		return convertJWKsToStringFormat(listOfJwks);
	}


	@Override
	public String convertJWKsToStringFormat(List<JWK> listOfJwks){
		String result = "";
		// A null or empty list gives an empty string rather than a JSON set with no keys.
		if(listOfJwks != null && !listOfJwks.isEmpty()) {
			String jwkSetStrFromList = new JWKSet(listOfJwks).toJSONObject().toJSONString();
			Gson gsonFromList = new GsonBuilder().setPrettyPrinting().create();
			JsonParser jp1 = new JsonParser();
			JsonElement je1 = jp1.parse(jwkSetStrFromList);
			result = gsonFromList.toJson(je1);
		}
		return result;
	}

	/**
	 * Get the kid stored in the keystore for the key alias of the bean
	 *
	 * @param bean
	 * @return
	 */
	private String getOriginalKID(JWTConfigBean bean) {
		return bean.getKeystoreData().getKID(bean.getAlias());
	}

	/**
	 * Check if custom kid is used in bean
	 *
	 * @param bean
	 * @return
	 */
	private boolean isCustomKIDUsed(JWTConfigBean bean) {
		// Without keystore data there is no original kid to compare against, so only the bean's
		// own key ID is published.
		if (bean.getKeystoreData() == null)
			return false;

		String actualKID = bean.getKeystoreData().getKID(bean.getAlias());
		// Example: bean key ID "custom-1" with keystore kid "abc" returns true, so getJWKSet also
		// publishes the key under "abc".
		return (!actualKID.equals(bean.getKeyID()));
	}

	private JWKSet getJWKSet(JWTBean jwtbean){
		oLog.debug("Generating JSON web key set from JWT bean.\n Getting certificate from the keystore.");
		List<JWK> listOfJwks = new ArrayList<>();
		// Exact, case-sensitive match; any other profile type, including null, goes to the
		// encryption branch.
		if("Generation".equals(jwtbean.getProfileType())) {
			JWTSignatureBean signatureBean = jwtbean.getSignatureBean();
			Algorithm alg = new JWSAlgorithm(signatureBean.getAlgorithm());
			// The first JWK carries the bean's configured key ID; with a custom kid the same
			// public key is added again under the keystore kid, so it is present under both IDs.
			JWK jwk = getJWK(alg, signatureBean, signatureBean.getKeyID());
			listOfJwks.add(jwk);
			if (isCustomKIDUsed(signatureBean)) {
				listOfJwks.add(getJWK(alg, signatureBean, getOriginalKID(signatureBean)));
			}
		} else {
			JWTEncryptionBean encryptionBean = jwtbean.getEncryptionBean();
			Algorithm alg = new JWEAlgorithm(encryptionBean.getKeyEncryptionAlgorithm());
			JWK jwk = getJWK(alg, encryptionBean, encryptionBean.getKeyID());
			listOfJwks.add(jwk);
			if (isCustomKIDUsed(encryptionBean)) {
				listOfJwks.add(getJWK(alg, encryptionBean, getOriginalKID(encryptionBean)));
			}
		}
		JWKSet jwkSet = new JWKSet(listOfJwks);
		return jwkSet;
	}

	/*
	 * Get JSON web key
	 */
	@Override
	public JWK getJWK(Algorithm alg, JWTConfigBean bean, String kid) {
		oLog.debug("Getting JSON web key");

		Object jwk = null;
		KeyUse use = bean.use;
		PublicKey publicKey = bean.getPublicKey();
		if (publicKey == null) {
			String errorMessage = "Public key certificate is not configured";
			oLog.error(errorMessage);
			throw new PRRuntimeException(errorMessage);
		}
		// RSA families are checked before EC, and an algorithm in neither throws. For EC, the
		// curve is taken from the key's own parameters rather than from the algorithm.
		if(JWSAlgorithm.Family.RSA.contains(alg) || JWEAlgorithm.Family.RSA.contains(alg)) {
			oLog.debug("Algorithm family - RSA");
			// With kid suppression on, the key is published without a kid when the requested kid
			// equals the bean's key ID ignoring case. The keystore-kid entry keeps its kid unless
			// it matches that ID ignoring case.
			if(bean.getSuppressKID() && kid.equalsIgnoreCase(bean.getKeyID()))
				jwk = new RSAKey.Builder((RSAPublicKey)publicKey).keyUse(use).algorithm(alg).build();
			else
				jwk = new RSAKey.Builder((RSAPublicKey)publicKey).keyID(kid).keyUse(use).algorithm(alg).build();
		} else if (JWSAlgorithm.Family.EC.contains(alg) || JWEAlgorithm.Family.ECDH_ES.contains(alg)){
			oLog.debug("Algorithm family - EC");
			// An EC algorithm paired with a non-EC public key is reported as the algorithm being
			// absent from the keystore.
			if(publicKey instanceof ECPublicKey) {
				ECParameterSpec ecParameters = ((ECPublicKey)publicKey).getParams();
				Curve curve = Curve.forECParameterSpec(ecParameters);
				if(bean.getSuppressKID() && kid.equalsIgnoreCase(bean.getKeyID()))
					jwk = new ECKey.Builder(curve, (ECPublicKey)publicKey).keyUse(use).algorithm(alg).build();
				else
					jwk = new ECKey.Builder(curve, (ECPublicKey)publicKey).keyID(kid).keyUse(use).algorithm(alg).build();
			} else {
				String errorMessage = String.format("Specified algorithm is not present in keystore - %s", alg);
				oLog.error(errorMessage);
				throw new PRRuntimeException(errorMessage);
			}
		} else {
			String errorMessage = String.format("Algorithm not supported - %s", alg);
			oLog.error(errorMessage);
			throw new PRRuntimeException(errorMessage);
		}
		return (JWK) jwk;
	}

	/*
	 * Get JSON web key set
	 */
	@Override
	public JWKSet getJWKSet(String jwks) {
		try {
			// Parse failures are logged with their cause but rethrown as an unchecked
			// PRRuntimeException that does not carry it.
			return JWKSet.parse(jwks);
		} catch (ParseException e) {
			oLog.error("Error parsing JSON web key", e);
			throw new PRRuntimeException("Error parsing JSON web key");
		}
	}

	@Override
	public JWKSet getJWKSet(URL url) throws IOException, ParseException {
		// Loads and parses the set from the URL; unlike the String overload, I/O and parse errors
		// reach the caller as checked exceptions.
		return JWKSet.load(url);
	}

	@Override
	public String getJWK(String jwks, String kid) {
		JWKSet jwkSet = getJWKSet(jwks);
		JWK jwk = jwkSet.getKeyByKeyId(kid);
		// A kid absent from the set gives null rather than an exception, while an unparseable set
		// still throws from getJWKSet.
		return (jwk == null) ? null : jwk.toJSONObject().toJSONString();
	}
}
