/*
 * Hashes a string with MD5 and returns the digest as lowercase hex text. If the algorithm is
 * unavailable, it logs an error and returns the input unchanged.
 */
package com.belvarex.generated;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class calculateCryptoHash_090101_1693081728582260409 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    java.lang.String pzReturnValue = calculateCryptoHash09_01_01 ( ((java.lang.String) aArgs[0]));
    return pzReturnValue;
  }

  public static final java.lang.String calculateCryptoHash09_01_01( java.lang.String aData)
  {
    // The bytes use the JVM default charset. A null input throws NullPointerException here.
    byte[] dataBytes = aData.getBytes();
 
        try {
	  	MessageDigest md = MessageDigest.getInstance("MD5");
	  	md.update(dataBytes);
	  	byte messageDigest[] = md.digest();
	 
	  	 // Create Hex String
	  	StringBuffer hexString = new StringBuffer();
	  	// Each byte is masked into the range 0 to 255 and written without padding. Byte -1 gives
	  	// ff but byte 10 gives just a, so the text can be shorter than 32 characters.
	  	for (int i=0; i<messageDigest.length; i++)
	  		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	 
	  	return hexString.toString();

	} catch (NoSuchAlgorithmException nsae) {
		oLog.error("Unable to calculate cryptographic hash.", nsae);
		return aData;
	}
  }
  private static final String[] pzMetadataString =  { "calculateCryptoHash","RULE-UTILITY-FUNCTION PEGAAES CALCULATECRYPTOHASH #20210617T022801.538 GMT","09-01-01","20210617T022801.538 GMT","PegaAES","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
