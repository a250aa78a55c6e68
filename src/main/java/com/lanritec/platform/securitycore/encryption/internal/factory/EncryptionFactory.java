/*
 * Contract for turning an EncryptionConfig into an Encryption; SecurityCoreImpl.getEncryption
 * delegates to whichever implementation is injected.
 */
package com.lanritec.platform.securitycore.encryption.internal.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;

public interface EncryptionFactory {
    public final static String VERSION = ModuleVersion.register("$Id: EncryptionImpl.java 199677 2017-07-10 10:27:59Z devuser $");

    Encryption create(EncryptionConfig config);
}
