package com.lanritec.belvarex.session.external.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritec.platform.securitycore.jwt.KeyStoreConstants;
import com.lanritec.platform.securitycore.jwt.KeystoreData;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeystoreDataHandlerTest
{
    @Test
    public void jsonWebKeySetKeysAreCachedUnderTheirThumbprint() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAKey jwk = new RSAKey.Builder((RSAPublicKey) pair.getPublic()).build();

        KeystoreData data = KeystoreDataHandler.getInstance().initializeKeystore("idp", new JWKSet(jwk), 60, null);

        String kid = jwk.computeThumbprint().toString();
        assertEquals(kid, data.getKID(kid));
        assertEquals(KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE, data.getKeyType(kid));
        assertTrue(data.isPublicKeyPresent(ByteBuffer.wrap(pair.getPublic().getEncoded())));
        assertFalse(data.isPublicKeyPresent(ByteBuffer.wrap(new byte[] { 1, 2, 3 })));
    }

    @Test
    public void secretKeyOfAKeystoreWaitsForItsPasswordAndThenGetsItsKeyId() throws Exception
    {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        SecretKeySpec secret = new SecretKeySpec(new byte[32], "AES");
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("pw".toCharArray());
        keystore.setEntry("sig", new KeyStore.SecretKeyEntry(secret), password);

        KeystoreData data = KeystoreDataHandler.getInstance().initializeKeystore("ks", keystore, 60, null);
        assertEquals(KeyStoreConstants.KeyStoreTypeEnum.PKCS12, data.getKeyStoreType());
        assertTrue(data.isUnloadedSecretKey("sig"));
        assertNull(data.getKID("sig"));

        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keystore.getEntry("sig", password);
        KeystoreDataHandler.getInstance().setSecretKeyKID(data, "sig", entry, null);
        data.put("sig", entry, "digest");
        KeystoreDataHandler.getInstance().removeLoadedSecretKey(data, "sig");

        assertFalse(data.isUnloadedSecretKey("sig"));
        assertNotNull(data.getKID("sig"));
        assertNotNull(data.getKey("sig", "digest"));
        assertNull(data.getKey("sig", "other"));
    }
}
