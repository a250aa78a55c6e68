/*
 * Holds a data key buffer together with its IV and the version string of the key it was made
 * under, so the three travel as one value between crypto calls.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.ByteBuffer;

/**
 * DataKey aggregates key, IV and version used for generating the key.
 * 
 *
 */
public class DataKey  {

	private ByteBuffer key;
	private byte[] iv;
	private String keyVersion;
	private static final String VERSION = ModuleVersion.register("$Id: DataKey.java 138083 2017-06-16 05:53:03Z asmith $");
	private static final LogHelper oLog = new LogHelper(DataKey.class);
	
	/**
	 * Stores the references as given without copying, so if a caller later changes the buffer or
	 * the IV array, this key changes with it.
	 */
	public DataKey(ByteBuffer key, byte[] iv, String cdkVersion) {
		this.key = key;
		this.iv = iv;
		this.keyVersion = cdkVersion;		
	}
			
	public ByteBuffer getKey() {
		return key;
	}
	
	/**
	 * Only the key can be replaced after construction; the IV and version stay as they were passed
	 * in.
	 */
	public void setKey(ByteBuffer key) {
		this.key = key;
	}
	public byte[] getIv() {
		return iv;
	}
	
	public String getCDKVersion() {
		return keyVersion;
	}
	
	
}
