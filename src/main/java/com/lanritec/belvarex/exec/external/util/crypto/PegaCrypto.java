package com.lanritec.belvarex.exec.external.util.crypto;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

/**
 * Adds system-data and URL-action encryption to the base crypto interface.
 */
public interface PegaCrypto extends IPRCrypto
{
    /**
     * Length in bytes of the key returned by generateRandomKeyForURLEncryption.
     */
    public static final int URL_ENCRYPTION_KEY_LENGTH = 16;
    /**
     * Returns the encryption format for the System Encryption.
     */
    public String encryptSystemData(String data);

    /**
     * Returns the decryption format for the System Encryption.
     */
    public String decryptSystemData(String data);

    /**
     * Takes the current thread, so decryption can depend on per-thread state such as a key held
     * for that thread.
     */
    public String decryptURLActionString(PRThread thread, String actionString);

    /**
     * Generates a random key of <code>URL_ENCRYPTION_KEY_LENGTH</code> size 
     * for URL action encryption
     * @return encryption key
     */
    public byte[] generateRandomKeyForURLEncryption();
}
