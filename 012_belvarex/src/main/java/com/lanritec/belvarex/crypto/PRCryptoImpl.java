package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRRandom;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;

/**
 * Perform encryption or decryption.
 */
public class PRCryptoImpl
	implements IPRCrypto
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRCryptoImpl.java,v 1.5 2006/04/26 21:10:58 devuser Exp $");
	
	private static final LogHelper oLog = new LogHelper(PRCryptoImpl.class);

	public static final int UNKNOWN = -1;
	public static final int ONEWAY = 0;
	public static final int PORTABLE = 1;
	public static final int SITE_SPECIFIC = 2;
	
	private static final IPRCrypto gInstance = getInstance();
		
	// Wrap one-way values in the V5 format instead of the V4 format
	private final boolean bUseV5OneWayWrapping;

	private final boolean bUseV5Portable;
	
	// Cipher for portable values and for wrapping formatted values
	private final IPRCipher portableCipher = new PRCipherDefault();

	private final IPRCipher siteCipher;
	
	// Hidden constructor
	private PRCryptoImpl()
	{
		bUseV5OneWayWrapping = Settings.getAsBoolean("crypto/v5oneway",false);
		bUseV5Portable = Settings.getAsBoolean("crypto/v5portable",true);

		IPRCipher theCipher = null;

		String sCipherClass = Settings.getSetting("crypto/sitecipherclass",null);
		if (sCipherClass != null) {
			Class aCipherClass = null;
			try {
				aCipherClass = Class.forName(sCipherClass);
			} catch (Exception e) {
				oLog.error("Unable to load cipher class for site-specific passwords",e);
			}

			if (aCipherClass != null) {
				try {
					theCipher = (IPRCipher)aCipherClass.newInstance();
				} catch (InstantiationException e) {
					oLog.error("No cipher class for site-specific passwords",e);
				} catch (IllegalAccessException e) {
					oLog.error("No cipher class for site-specific passwords",e);
				}
			}
		}
		siteCipher = theCipher;
	}

	// For JUnit testing only
	private PRCryptoImpl(boolean aV5OneWay, boolean aV5Portable, IPRCipher aSiteCipher)
	{
		bUseV5OneWayWrapping = aV5OneWay;
		bUseV5Portable = aV5Portable;
		siteCipher = aSiteCipher;
	}

	/**
	 * Get the singleton global access.
	 */
	public final static synchronized IPRCrypto getInstance()
	{
		if (gInstance != null) {
			return gInstance;
		} else {
			// Used during static initialization, before the singleton
			// exists, so just create an instance.
			return new PRCryptoImpl();
		}
	}
	
	/**
	 * Create an instance with the given policy, for unit testing.
	 * @param aV5OneWay true to use V5 mechanism for one-way wrapping
	 * @param aV5Portable true to use V5 mechanism for portable encryption
	 * @param aSiteCipherClassName Cipher to use for site-specific
	 * @param aSiteCipher Cipher object to use for site-specific (replaced if aSiteCipherClassName is non-null)
	 */
	public final static IPRCrypto getInstanceForJUnit(boolean aV5OneWay, boolean aV5Portable, String aSiteCipherClassName, IPRCipher aSiteCipher) throws Exception
	{
		if (aSiteCipherClassName != null) {
			try {
				Class theClass = Class.forName(aSiteCipherClassName);
				aSiteCipher = (IPRCipher)theClass.newInstance();
			} catch (Exception e) {
				oLog.error("Problem creating site-specific cipher ");
				throw e;
			}
		}

		IPRCrypto theInstance = new PRCryptoImpl(aV5OneWay,aV5Portable,aSiteCipher);
		return theInstance;
	}
	
	/**
	 * Get the portable cipher.
	 */
	public final IPRCipher getPortableCipher()
	{
		return portableCipher;
	}

	/**
	 * Get the site specific cipher.
	 */
	public final IPRCipher getSiteCipher()
	{
		return siteCipher;
	}
	
	/**
	 * Get a cipher.
	 * @param aAlgorithm A valid JCE cipher name.
	 * @param aKey Byte key.
	 * @param aKeylen Length of key.
	 * @param aParams Used to initialize the algorithm. Usually null.
	 */
	public final IPRCipher getCipher(String aAlgorithm,
		byte[] aKey, int aKeylen, byte[] aParams)
	{
		return new PRCipherDefault(aAlgorithm,aKey,aKeylen,aParams);
	}

	/**
	 * Add header data.
	 */
	private final String formatValue(int aType, byte[] aInput)
	{
		// Add a byte of information that tells the type of encryption
		// the number of random salt bytes we used, and then that number
		// of random salt bytes.
		// This is included so that it's hard to see duplicate values.
		Random random = PRRandom.getInstance();
		
		// Random value from [1,6]
		int numPad = 0;
		while (numPad==0) {
			numPad = random.nextInt(7);
		}

		//   Bits 0-3 Number of salt bytes
		//   Bits 4+ Encryption type
		byte spec = (byte)((aType<<4)+numPad);

		byte[] salt = new byte[numPad];
		random.nextBytes(salt);
		
		// Concatenate extra data with input
		int len = 1 + numPad + aInput.length;
		byte[] fullkey = new byte[len];

		// Header information
		fullkey[0] = spec;
		
		// Salt bytes
		System.arraycopy(salt,0,fullkey,1,numPad);

		// Bytes of data to encrypt
		System.arraycopy(aInput,0,fullkey,1+numPad,aInput.length);
		
		// Encrypt the whole value
		byte[] wrapped = portableCipher.encrypt(fullkey);

		// Convert to printable characters and add prefix to indicate the format version
		String result = StringUtils.concat(0,"\t{pr}",new String(Base64Util.encode(wrapped)));
		
		return result;
	}
	
	/**
	 * Remove header data.
	 */
	private final byte[] unformatValue(String aInput, int[] aType)
	{
		byte[] result = null;
		int type = UNKNOWN;
		int ver = 0;

		if (aInput != null) {
			if (aInput.startsWith("\t{pr}")) {
				ver = 5;
				
				// Remove the V5 prefix
				String cryptdata = aInput.substring(5);
				
				// Unwrap the value
				byte[] wrapped = Base64Util.decode(cryptdata.getBytes());
				
				// Unwrap the extra information on the portable cipher
				byte[] fullkey = portableCipher.decrypt(wrapped);
				
				// Type is four most significant bits
				type = ((int)fullkey[0]>>4)&0xF;

				// Low order nibble is added pad length
				int numPad = ((int)fullkey[0])&0xF;

				int len = fullkey.length - (1+numPad);
				result = new byte[len];

				// Copy the actual unencrypted protected data over
				System.arraycopy(fullkey,1+numPad,result,0,len);
			} else if (aInput.startsWith("\t")) {
				ver = 4;

				// Determine type of text value this string object contains.
				int ctype = checkStringChars(aInput);
				if ((aInput.length()==33)&&(ctype==0)) {
					// Could only have been created as a one-way value
					type = ONEWAY;
				} else if (ctype<=1) {
					// Could have been from either one-way or portable encryption,
					// but contains only base-64 characters, so treat as portable.
					type = PORTABLE;
				}

				if (type!=UNKNOWN) {
					try {
						// There was no wrapper information on one-way or portable values. 
						result = aInput.substring(1).getBytes("UTF-8");
					} catch (UnsupportedEncodingException ex) {}
				}
			}
		}

		if (aType != null) {
			if (aType.length>=2) {
				aType[0] = type;
				aType[1] = ver;
			} else if (aType.length>=1) {	
				aType[0] = type;
			}
		}

		return result;
	}

	/**
	 * Using what can be stored as a string, determine what type of
	 * content encryption would be required to store the value.
	 *   0: hex
	 *   1: base-64 string
	 *   2: non-base-64 character
	 */
	private final int checkStringChars(String aInput)
	{
		int type = 0;

		int len = aInput.length();

		// Too short to hold an encoded value
		if (len<2) {
			return 2;
		}

		// Skip the leading prefix character.
		for (int idx = 1; idx<len; idx++) {
			int tchar = checkChar(aInput.charAt(idx));
			type = (tchar>type)?tchar:type;
		}
		return type;
	}
	
	/**
	 * Determine what type of content encryption would be required to store the value.
	 *   0: hex
	 *   1: base-64 string
	 *   2: non-base-64 character
	 */
	private final int checkChar(int ch)
	{
		// A-Z, not hex
		if ((ch>='A')&&(ch<='Z')) {
			return 1;
		}

		// a-f, possibly hex
		if ((ch>='a')&&(ch<='f')) {
			return 0;
		}

		//g-z, not hex
		if ((ch>='g')&&(ch<='z')) {
			return 1;
		}
	
		// 0-9, possibly hex
		if ((ch>='0')&&(ch<='9')) {
			return 0;
		}

		// Not hex
		switch (ch) {
		// NewLine
		case 0x0a:
			return 1;

		// return
		case 0x0d:
			return 1;

		// Plus
		case 0x2b:
			return 1;
	
		// Slash
		case 0x2f:
			return 1;

		// equals
		case 0x3d:
			return 1;
		}

		return 2;
	}
	
	/**
	 * Encrypt a string using the global crypto object and the specified algorithm.
	 */
	public final String encryptOneWay(String aInput)
	{
		return encrypt(ONEWAY,aInput);
	}

	/**
	 * Encrypt a string using the global crypto object and the specified algorithm.
	 */
	public final String encryptPortable(String aInput)
	{
		return encrypt(PORTABLE,aInput);
	}

	/**
	 * Encrypt a string (based on defaults) using whatever structures are available.
	 */
	public final String encrypt(String aInput)
	{
		int type = (siteCipher==null)?PORTABLE:SITE_SPECIFIC;
		return encrypt(type,aInput);
	}
	
	/**
	 * Encrypt a string using the global crypto object and the specified algorithm.
	 */
	public final String encrypt(int aType, String aInput)
	{
		// Work on a trimmed input to avoid white space ambiguity.
		String trimmedInput = aInput.trim();
		
		String result = null;
		byte[] firstRound = null;

		try {
			switch (aType) {
			case ONEWAY:
				if (bUseV5OneWayWrapping) {
					// Calculate a digest so the password cannot be read back.
					firstRound = PRCryptoUtils.digestString(trimmedInput).getBytes("UTF-8");
					break;
				} else {
					// Don't bother encrypting with encryption routine.
					String oneway = PRCryptoUtils.digestString(trimmedInput);
					return StringUtils.concat(0,"\t",oneway);
				}

			case PORTABLE:
				if (bUseV5Portable) {
					// portableCipher.encrypt() always needs bytes, not a String.
					firstRound = portableCipher.encrypt(trimmedInput.getBytes("UTF-8"));
					break;
				} else {
					String portable = encryptPortableV4(trimmedInput);
					return StringUtils.concat(0,"\t",portable);
				}

			case SITE_SPECIFIC:
				if (siteCipher==null) {
					throw new CryptographicException("encrypt: No site-specific cipher algorithm");
				}

				firstRound = siteCipher.encrypt(trimmedInput.getBytes("UTF-8"));
				break;
			}
		} catch (UnsupportedEncodingException e) { }

		result = (firstRound == null)?null:formatValue(aType,firstRound);
		
		return result;
	}

	// V4 portable format: each byte inverted, then base-64 encoded.
	private final String encryptPortableV4(String aInput)
	{
		String result = "";
		byte[] buffer = null;
		ByteArrayOutputStream baos = null;
		try {  
			buffer = aInput.getBytes("UTF-8");
		    baos = new ByteArrayOutputStream();
		    OutputStream bos = new BufferedOutputStream(baos);
		    OutputStream encodedStream = Base64Util.encode(bos);
		    for (int i = 0; i < buffer.length; i++) {
		        int b = (255 - buffer[i]); 
		        encodedStream.write(b);
		      }
		    encodedStream.flush();
		    bos.flush();
		    result = baos.toString("UTF-8");
		} 
		catch (Exception e) {
			oLog.error("Exception occurred encoding data",e);
			if (baos!=null)
				baos.reset();
		} 
		return result;
	}

	/**
	 * Decrypt a string using the global crypto object and the specified algorithm.
	 */
	public final String decrypt(String aInput)
	{
		int[] checkType = IntArrayFactory.acquire(2);
		byte[] innerValue = unformatValue(aInput,checkType);
		int type = checkType[0];
		int ver = checkType[1];
		IntArrayFactory.release(checkType);

		byte[] decryptValue = null;
		String result = null;
												  
		switch (type) {
		case ONEWAY:
			// Cannot do anything since this is one-way only
			decryptValue = innerValue;
			break;

		case PORTABLE:
			if (ver==5) {
				decryptValue = portableCipher.decrypt(innerValue);
				break;
			} else if (ver==4) {
				String portable = decryptPortableV4(innerValue);
				return portable;
			}
			break;

		case SITE_SPECIFIC:
			if (siteCipher==null) {
				throw new CryptographicException("decrypt: No site-specific cipher algorithm");
			}
			decryptValue = siteCipher.decrypt(innerValue);
			break;
		}

		try {
			// There was a possibility that the passed-in aInput wasn't 
			// recognized as having been produced from an encrypt call,
			// so this handles the case when decryption is not required.
			result = (decryptValue==null)?aInput:new String(decryptValue,"UTF-8");
		} catch (UnsupportedEncodingException ex) { }
		
		return result;
	}

	// V4 portable format: base-64 decoded, then each byte inverted.
	protected final String decryptPortableV4(byte[] aInput)
	{
		String result = "";
		int pos = 0;
		byte[] sb = ByteArrayFactory.acquire(aInput.length);

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(aInput);
		    InputStream is = Base64Util.decode(bais);
			int b;
			while ((b=is.read())!=-1) {
				sb[pos++] = (byte)(255-b);
			}
			is.close();
			result = new String(sb,0,pos,"UTF-8");
		} 
		catch (Exception e) {  
			oLog.error("Exception occurred decoding data",e);
		}
		return result;
	}

	/**
	 * Check if two strings represent the same password.
	 * This handles both one-way and portable encryption types, and 
	 * will re-encrypt when necessary.
	 *
	 * @return true if the passwords are the same.
	 */
	public final boolean samePassword(String pw1, String pw2)
	{
		if (pw1==null && pw2==null)
			return true;
		if (pw1==null || pw2==null)
			return false;
		
		int[] checkType = IntArrayFactory.acquire(2);
		String decrypt1;
		String decrypt2;
		int type1;
		int type2;

		unformatValue(pw1,checkType);
		decrypt1 = decrypt(pw1);
		type1 = checkType[0];

		unformatValue(pw2,checkType);
		decrypt2 = decrypt(pw2);
		type2 = checkType[0];

		IntArrayFactory.release(checkType);
		
		boolean bResult = false;
						
		if (type1==type2) {
			bResult = decrypt1.equals(decrypt2);
		} else if ((type1==ONEWAY)||(type2==ONEWAY)) {
			// Bring the other value into one-way form before comparing.
			if (type1==ONEWAY) {
				decrypt2 = decrypt(encryptOneWay(decrypt2));
			} else {
				decrypt1 = decrypt(encryptOneWay(decrypt1));
			}
			bResult = decrypt1.equals(decrypt2);
		} else {
			// Neither value is one-way, so both decrypt to clear text.
			bResult = decrypt1.equals(decrypt2);
		}
			 		
		return bResult;
	}

	/**
	 * Prompt command line.
	 */
	public static void main(String[] args)
		throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		String type = inputString(in,"Encryption type","oneway");

		int useType = UNKNOWN;
		if ("oneway".equalsIgnoreCase(type)) {
			useType = ONEWAY;
		} else if ("portable".equalsIgnoreCase(type)) {
			useType = PORTABLE;
		} else if ("site".equalsIgnoreCase(type)) {
			useType = SITE_SPECIFIC;
		} else {
			System.err.println("Use oneway, portable or site");
			return;
		}	

		PRCryptoImpl ci = (PRCryptoImpl)getInstance();

		while (true) {
			String cleartext = inputString(in,"cleartext",null);

			if (cleartext == null) {
				return;
			}

			System.out.println(cleartext);
			
			String testencrypt = ci.encrypt(useType,cleartext);
			for (int idx=0; idx<10; idx++) {
				String encrypt = ci.encrypt(useType,cleartext);
				String decrypt = ci.decrypt(encrypt);

				if (useType!=ONEWAY) {
					if (!cleartext.equals(decrypt)) {
						System.out.println("!!! round-trip failure"); 
					}
				}

				if (!ci.samePassword(testencrypt,encrypt)) {
					System.out.println("!!! samePassword failure"); 
				}

				System.out.println(""+encrypt+"\t\t->\t"+decrypt);
			}
		}
	}

	private static String inputString(BufferedReader in, String prompt, String defaultValue)
		throws IOException
	{
		System.out.print(prompt);
		System.out.print(" [");
		System.out.print(defaultValue);
		System.out.println("] : ");
		System.out.flush();

		String value = in.readLine();
		if ((value == null) || (Collator.getInstance().compare(value, "") == 0)) {
			value = defaultValue;
		}

		return value;
	}
}
