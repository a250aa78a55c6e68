/*
 * Fixed metadata for the default system key service. The type is always SYSTEM_DEFAULT,
 * getAlgorithm always returns AES and the rotation interval is always 90. Only the mode and the
 * padding flag are kept as settable state. Asking for credentials or a keystore name throws
 * PRRuntimeException, since default keys have neither.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * Default metadata for the system default key management service.
 */
public class DefaultKeyMetadata implements KMSKeyMetadata {
    private String defaultAlgorithm;
    private String mode;
    private boolean isPaddingNeeded;
    public static final String VERSION = ModuleVersion.register("$Id: DefaultKeyMetadata.java 0 2019-10-10 14:58:59Z - $");
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isPaddingNeeded() {
        return isPaddingNeeded;
    }

    public void setPadding(boolean padding) {
        isPaddingNeeded = padding;
    }

    public DefaultKeyMetadata() {
    }

    @Override
    public String getKeyMetadataType() {
        return KMSConstants.KMSType.SYSTEM_DEFAULT.toString();
    }

    @Override
    public KMSCredential getKMSCredentials() {
        throw new PRRuntimeException("Unsupported method");
    }

    @Override
    public int getKeyRotationInterval() {
        // A constant 90 that no setter or configuration changes; no unit is fixed in this class.
        return 90;
    }

    @Override
    public String getAlgorithm() {
        return  "AES";
    }

    public void setAlgorithm(String algorithm) {
        defaultAlgorithm = "AES";
    }

    @Override
    public String getKeyStoreName() {
        throw new PRRuntimeException("Unsupported method");
    }
}
