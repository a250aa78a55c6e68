package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Management result that carries its content as a byte array.
 */
public class PegaManagementBytesResult extends PegaManagementResultBase<String>
{
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The String type argument is unused here; the content lives in the byte array.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PegaManagementBytesResult.java 0 2019-10-10 14:59:46Z - $");
	
	public PegaManagementBytesResult()
	{
		super();
	}
    
	private byte[] mBytes;
	
	/**
	 * Sets bytes content
	 * @param aBytes
	 * 		the content
	 */
	public void setBytes( byte[] aBytes )
	{
		// Stores the caller's array by reference, so later changes to it show through.
		mBytes = aBytes;
	}
	
	/**
	 * Gets the bytes content
	 * @return the content
	 */
	public byte[] getBytes()
	{
		return mBytes;
	}
}
