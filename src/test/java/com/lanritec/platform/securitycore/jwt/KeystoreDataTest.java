package com.lanritec.platform.securitycore.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeystoreDataTest
{
    @Test
    public void secretKeyIsGivenOnlyForThePasswordItWasLoadedWith()
    {
        KeystoreData data = new KeystoreData("ks", KeyStoreConstants.KeyStoreTypeEnum.JKS, 0);
        data.addUnloadedSecretKey("sig");
        assertTrue(data.isUnloadedSecretKey("sig"));

        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        data.put("sig", new KeyStore.SecretKeyEntry(key), "digest-1");
        data.removeUnloadedSecretKey("sig");

        assertEquals(key, data.getKey("sig", "digest-1"));
        assertNull(data.getKey("sig", "digest-2"));
        assertEquals(KeyStoreConstants.KeyStoreEntryType.SECRET_KEY, data.getKeyType("sig"));
        assertFalse(data.isUnloadedSecretKey("sig"));
        assertFalse(data.isExpired());
    }
}
