/*
 * Decrypts a password only when the IPRCrypto prefix check marks it as encrypted; otherwise
 * returns it unchanged, so configurations may hold plain text.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

import javax.inject.Inject;

/**
 * Password decryptor helper
 */
public class PasswordDecryptor {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IPRCrypto crypto;

    @Inject
    public PasswordDecryptor(IPRCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * Package-private; called by CassandraConnectionManager.get before opening a session.
     */
    String decryptPasswordIfEncrypted(String password) {
        return IPRCrypto.CryptoPrefix.isEncrypted(password) ? crypto.decrypt(password) : password;
    }
}
