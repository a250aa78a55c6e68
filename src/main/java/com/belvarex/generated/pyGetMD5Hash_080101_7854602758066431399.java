/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hexadecimal characters. It
 * returns null for null input or when the digest algorithm is unavailable. invoke passes its
 * single argument through and returns the result unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class pyGetMD5Hash_080101_7854602758066431399 extends pega_processarchitect_utilities implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_processarchitect_utilities.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    String pzReturnValue = pyGetMD5Hash08_01_01((java.lang.String)aArgs[0]/*inputString*/ );
    return pzReturnValue;
  }

  

public static final String pyGetMD5Hash08_01_01( String inputString) 
  {
    String md5Hash = null;
    byte[] buf = null;

    if (inputString != null)
    {
      try
      {
        MessageDigest mdEnc=MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // JVMs whose default charsets differ.
        mdEnc.update(inputString.getBytes()); //Hash algorithm
        buf = mdEnc.digest();
      }  //Return Null if MD5 is unavailable
      catch (NoSuchAlgorithmException ae)
      {
        oLog.error(ae.getMessage());
        return md5Hash;
      }
      
      // lowercase hex encoding of the digest
      StringBuffer sb = new StringBuffer(2*buf.length);
      for (int i=0;i<buf.length;i++)
      {

        // Masking before the shift drops the sign extension of negative bytes. For example, byte
        // 0xAF gives h 10 and l 15, which are written as "af".
        int h = (buf[i] & 0xF0) >> 4;
        int l = buf[i] & 0x0F;

        {
          // Nibble values 10 to 15 map to 'a' to 'f', and 0 to 9 map to '0' to '9'.
          if (h>9){
              sb.append((char) ((int) 'a' + (h - 10)));
          }
          else{
              sb.append((char) ((int) '0' + h));
          }
        }
        {
          if (l>9){
              sb.append((char) ((int) 'a' + (l - 10)));
          }
          else{
              sb.append((char) ((int) '0' + l));
          }
        }
      }

      md5Hash = sb.toString();
      return md5Hash;
    }
    
    // Reached only for null input, so null is returned.
    return md5Hash;
  }

  private static final String[] pzMetadataString = { "pyGetMD5Hash",
            "RULE-UTILITY-FUNCTION UTILITIES PYGETMD5HASH #20180713T141334.589 GMT",
            "08-01-01", "20180713T141334.589 GMT", "Pega-ProcessArchitect", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
