package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * In order to protect against CSRF, requests are encrypted by default.
 *
 */

public class URLEncryption
{
	private static final String VERSION = ModuleVersion.register("$Id: URLObfuscation.java 175684 2016-02-11 16:47:28Z devuser3 $");

	static final String PYACTIVITY_PARAM  = "pyActivity=";
	static final String PYSTREAM_PARAM    = "pyStream=";
	
	private static final String REDIRECTION_ENCRYPTION_PARAM = "pzuiactionrrr=";

  private static final LogHelper oLog = new LogHelper(URLEncryption.class);

	private URLEncryption()
	{
	}

	/**
	 *
	 * Encrypts a string. If the string contains parameters pyActivity or pyStream, then
	 * everything from the first occurrence of either parameter onward is encrypted;
	 * the part before it is left as is.
	 *
	 * @param thread A thread that will be used for encryption
	 * @param aData The parameter string, a possible subset of the request's query string.
	 * @param originalRequestEncryption An indication whether the original request was
	 * encrypted; selects the pzuiactionzzz prefix instead of pzuiactionrrr.
     * @return The encrypted query string
	 */
	public static String encryptQueryString(IPRThread thread, String aData, boolean originalRequestEncryption)
	{
		String encryptedUrl = aData;

		//  find the first interesting segment and encrypt starting from there
		int i = 0;
		// For example, in "a=1&pyStream=x&pyActivity=y" the index of "pyStream=" is returned, so
		// "a=1&" stays as plain text.
		i = indexOfInterestingSegment(aData, i);
		// When neither parameter is present, the data is returned unchanged and nothing is
		// encrypted.
		if (i > -1)
		{
			String obfuscated = encrypt(thread, aData.substring(i), originalRequestEncryption);
			encryptedUrl =  aData.substring(0,i) + obfuscated;
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug("OriginalURL:" + aData + ", EncryptedURL:" + encryptedUrl );
		}
		return encryptedUrl;
	}


	private static String encrypt(IPRThread thread, String aData, boolean originalRequestEncryption)
	{
	    String sResult;
        try
        {
            String redirectionString = aData;
            // With no thread, the global scope key is used, so the result is not bound to any one
            // requestor.
            if (thread == null){
                // If no thread was provided then use the global encryption key
                if (oLog.isDebugEnabled())
                {
                		oLog.debug("thread is null during encryption. Using global master key", new PRException());
                }
    	       sResult = getCryptoUtils().encryptURLActionString(thread, IPRCrypto.Scope.GLOBAL.getScope(), redirectionString);
            }
            else{
            	sResult = getCryptoUtils().encryptURLActionString(thread, IPRCrypto.Scope.REQUESTOR.getScope(), redirectionString);
            }
        }
        catch (Exception ex)
        {
        	oLog.error("Error encrypting " + aData, ex);
            // If encryption fails, the plain data is returned without a prefix, and the caller
            // cannot tell this apart from success.
            return aData;
        }
        // The prefix shows which kind of encrypted parameter the request carried: pzuiactionzzz
        // for an encrypted original request, pzuiactionrrr otherwise.
        if (originalRequestEncryption) {
           if (oLog.isDebugEnabled()) oLog.debug("Original Request is encrypted, using pzUiactionzzz prefix for encrypting " + aData);
           return "pzuiactionzzz=" + sResult;
        } else {
           return REDIRECTION_ENCRYPTION_PARAM + sResult;
        }
	}
	

    private static IPRCrypto getCryptoUtils()
    {
        return PREngineProvider.getExec().getCrypto();
    }
    

    /**
	 * If URL obfuscation is enabled, then obfuscate the data.
	 * Otherwise simply encrypt it.
	 * @param thread - the thread used for encryption
	 * @param data The parameter string, a possible subset of the request's query string.
	 * @param aKey - key used for obfuscation
	 * @param isObfuscationEnabledForThisRequest - true if obfuscation is enabled for this particular request
     * @param originalRequestEncryption - An indication whether the original request is encrypted or not.
	 * @return The encrypted/obfuscated query string
     */
	public static String obfuscateOrEncryptQueryString(
		IPRThread thread,
		String data,
		final String aKey,
		boolean isObfuscationEnabledForThisRequest,
        boolean originalRequestEncryption)
	{
		try
		{
			return URLObfuscation.isURLObfuscationEnabled(isObfuscationEnabledForThisRequest) 
					? URLObfuscation.obfuscateDataAndLog(data, aKey, isObfuscationEnabledForThisRequest)
                    : encryptQueryString(thread, data, originalRequestEncryption);
		}
		catch (final Exception e)
		{
		     oLog.error("Exception encrypting/obfuscating " + data, e);
		}
		return data;
	}

	/**
	 * return the first of "pyActivity=" or "pyStream=". If neither, return -1.
	 *
	 * @param aData
	 * @param aFromIndex
	 * @return an index into the string to the start of an interesting segment
	 */
	static int indexOfInterestingSegment(final String aData, final int aFromIndex)
	{
		final int firstActivity = aData.indexOf(PYACTIVITY_PARAM, aFromIndex);
		final int firstStream   = aData.indexOf(PYSTREAM_PARAM, aFromIndex);
		
		// Finds the earlier of the two parameters. Because the match ignores word boundaries, a
		// name such as "xpyStream=" also matches.
		if (firstStream == -1)
       	{
           return firstActivity;
       	}
       	else if (firstActivity == -1)
       	{
       	   return firstStream;
       	}
       	else
       	{
       	   return firstActivity < firstStream ? firstActivity : firstStream;
       	}
	}
}
