package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.ByteBuffer;

/**
 * DataKey logical class representation used to encrypt and decrypt data
 */
public class DataKey {
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: DataKey.java 0 2019-10-10 14:58:59Z - $");
    private static final LogHelper oLog = new LogHelper(DataKey.class);

    /**
     * The key buffer may be replaced later through setKey, for example once it has been decrypted,
     * while the IV and version stay fixed from construction.
     */
    private ByteBuffer key;
    private byte[] iv;
    private String keyVersion;

    public DataKey(ByteBuffer key, byte[] iv, String cdkVersion) {
        this.key = key;
        this.iv = iv;
        this.keyVersion = cdkVersion;
    }

    /**
     * Returns key
     *
     * @return key
     */
    public ByteBuffer getKey() {
        return key;
    }

    /**
     * Sets key for this data key
     * @param key - decrypted key
     */
    public void setKey(ByteBuffer key) {
        this.key = key;
    }

    /**
     * Returns iv
     * @return initialization vector as byte array
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Returns the CDK version this data key was created with.
     *
     * @return CDK version
     */
    public String getCDKVersion(){
        return keyVersion;
    }
}
