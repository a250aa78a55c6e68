/*
 * Computes a lowercase hexadecimal MD5 digest of a string after upper-casing it, using the
 * standard MessageDigest API. If the algorithm is unavailable, it logs an error and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getMD5HashForString_090101__3012805319608633073 extends pegaaes_pegaaes implements Function{

	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getMD5HashForString09_01_01((String)aArgs[0]);
		return pzReturnValue;
	}


	public static final String getMD5HashForString09_01_01(String sValue){
			String eValue = null;
	        
	        try {

	            MessageDigest md1 = MessageDigest.getInstance("MD5");
	            // Upper-casing first makes the hash ignore case, so "abc" and "ABC" give the same
	            // digest. toUpperCase and getBytes use the default locale and charset. A null
	            // sValue throws NullPointerException, which is not caught.
	            String upperCaseKey = sValue.toUpperCase();
	            md1.update(upperCaseKey.getBytes());
	            byte [] bd1 = md1.digest();
	            StringBuffer hexString = new StringBuffer();
	            for (int i=0; i<bd1.length; i++) {
	                // Masking with 0xff maps a signed byte into 0..255, so -1 prints "ff" instead
	                // of a negative value. A byte of 10 prints "a" and is padded to "0a", which
	                // gives 32 characters for the 16-byte digest.
	                String hex=Integer.toHexString(0xff & bd1[i]);
	                if(hex.length()==1) hexString.append('0');
	                hexString.append(hex);
	            }
	            eValue = hexString.toString();
	        
	        
	        } catch (NoSuchAlgorithmException e) {
	            oLog.error("Error while encripting");
	        }
	        // eValue is null only when the NoSuchAlgorithmException branch ran.
	        return eValue;
	}



			
			private static final String[] pzMetadataString = new String[] {
			"getMD5HashForString",
			"RULE-UTILITY-FUNCTION PEGAAES GETMD5HASHFORSTRING--(STRING) #20210617T022801.823 GMT",
			"09-01-01",
			"20210617T022801.823 GMT",
			"PegaAES",
			"Final",
		};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
