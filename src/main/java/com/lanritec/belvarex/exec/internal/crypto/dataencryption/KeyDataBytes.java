/*
 * Serializable pair of key bytes and initialization vector bytes, checked to be non-empty at
 * construction and read back through the getters.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.Serializable;

public class KeyDataBytes implements Serializable
{
	private static final LogHelper oLog = new LogHelper(KeyDataBytes.class);
	private static final String VERSION = ModuleVersion.register("$Id: KeyDataBytes.java 179706 2017-07-20 11:06:11Z devuser $");
	private static final long serialVersionUID = 1L;
	private byte []mKey;
	private byte []mIV;

	/**
	 * Null or zero-length arrays are logged and throw PRRuntimeException; valid arrays are stored
	 * by reference, so later changes to the caller's arrays show through the getters.
	 */
	public KeyDataBytes(byte []aKey, byte []aIV){
		if ((aKey == null) || (aKey.length == 0)){
			this.oLog.error("aKey is invalidate");
			throw new PRRuntimeException("aKey is invalidate");
		}
		if ((aIV == null) || (aIV.length == 0)){
			 this.oLog.error("aIV is invalidate");
			 throw new PRRuntimeException("aIV is invalidate");
		}
		this.mKey = aKey;
		this.mIV = aIV;
	}
	
	public byte[] getKeyBytes()
	{
		return this.mKey;
	}
	
	public byte[] getIVBytes()
	{
		return this.mIV;
	}
}
