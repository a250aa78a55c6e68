/*
 * Hands out Cipher instances, each call constructing a new CipherDefault, either with its default
 * settings or from the given CipherConfig; the class keeps no state between calls.
 */
package com.lanritec.platform.securitycore.encryption.internal.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.internal.CipherDefault;

@SuppressWarnings({"squid:S1118"})
public class CipherFactory {
    private static final String VERSION = ModuleVersion.register("$Id: PRCryptoImpl.java 199677 2017-07-10 10:27:59Z devuser $");

    // Private, so the class is reached only through its static getCipher methods.
    private CipherFactory() {
    }

    public static Cipher getCipher() {
        return new CipherDefault();
    }

    public static Cipher getCipher(CipherConfig config) {
        return new CipherDefault(config);
    }


}
