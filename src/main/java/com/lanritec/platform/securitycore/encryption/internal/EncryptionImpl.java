/*
 * Converts strings into tagged stored forms and back again. encrypt picks a hashing or cipher
 * route by HashingAlgorithm. Most routes end in formatValue, which puts a header byte and a random
 * salt in front of the data, encrypts it with the default cipher and Base64-encodes it behind the
 * default cipher prefix. decrypt reverses this through unformatValue, which reads the prefix to
 * classify a value as default-cipher, bcrypt, or tab-prefixed legacy digest or inverted-Base64
 * text, and returns the payload, algorithm and format version in a DecryptionMetadata.
 * samePasswordAndUpgradeIfRequired uses both to compare two stored passwords of possibly different
 * kinds.
 */
package com.lanritec.platform.securitycore.encryption.internal;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.crypto.IPasswordResult;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;
import com.lanritec.platform.securitycore.encryption.internal.factory.CipherFactory;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;
import com.lanritec.platform.securitycore.hashing.Md5;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.Arrays;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Class responsible for encryption, decryption and secure password comparison.
 */
public class EncryptionImpl implements Encryption, EventSubscriber 
{
	private static final String VERSION = ModuleVersion.register("$Id: EncryptionImpl.java 199677 2017-07-10 10:27:59Z jdoe $");
	private static final LogHelper oLog = new LogHelper(EncryptionImpl.class);
	private static final String UTF_8 = "UTF-8";
	
	/**
	 * Read once from the config. bUseV5OneWayWrapping decides whether ONEWAY results go through
	 * formatValue and whether ONEWAY_SHA1 is allowed at all. bUseV5Portable chooses between the
	 * default cipher and the legacy inverted-Base64 form for PORTABLE.
	 */
	private final boolean bUseV5OneWayWrapping;
	private final boolean bUseV5SHA1;
	private final boolean bUseV5Portable;
	/**
	 * Read by getOneWayType, which maps the value MD5 to ONEWAY and resolves any other value
	 * through HashingAlgorithm.getHashingAlgorithm.
	 */
	private String sOneWayHashAlgorithm;
 
	/**
	 * Supplies both the salt bytes and, for types without a fixed salt length, the salt length
	 * used in formatValue.
	 */
	private Random random;
    /**
     * Obtained once from CipherFactory. Every path that uses it checks for null first and throws
     * CryptographicException instead of dereferencing it.
     */
    private Cipher defaultCipher;
    private final EncryptionConfig config;
    
    @AssistedInject
    public EncryptionImpl(Random random, @Assisted EncryptionConfig config) {
    	// A null config is rejected up front because every field below is read from it.
    	if(config == null) {
    		throw new InvalidParameterException("Invalid EncyrptionConfig encountered");
    	}
    	bUseV5OneWayWrapping = config.useOneWayWrapping();
		bUseV5SHA1 = config.useOneWaySHA1();
        bUseV5Portable = config.useV5Portable();
    	sOneWayHashAlgorithm = config.getOneWayHashAlgorithm();
    	this.config = config;
    	this.random = random;
    	defaultCipher = CipherFactory.getCipher();
    	// Each instance registers the provider and subscribes itself, so a later stop_now shutdown
    	// event reaching onEvent removes the provider again.
    	EncryptionUtils.registerBouncyCastleProvider();    	
    	EventBus.subscribe(ShutdownEvent.class, this);
    }
    
	

	@Override
	/**
	 *  Called on shutdown event so that we can remove the BouncyCastle provider.
	 */
	public void onEvent(Object event) {
		// The bus hands over a plain Object, so the type is checked. Any reason other than exactly
		// stop_now leaves the provider registered.
		if(event instanceof ShutdownEvent) {
			String reason = ((ShutdownEvent)event).getReason();
			if("stop_now".equals(reason)) {
				EncryptionUtils.removeBouncyCastleProvider();
			}
		}
	}
	
	@Override
	public Cipher getCipher() {
		return defaultCipher;
	}
	
	@Override
	public Cipher getCipher(CipherConfig config) {
		// A null config falls back to the shared default cipher. Any other config gets a cipher
		// from CipherFactory on every call.
		if(config == null) {
			return defaultCipher;
		}
		return CipherFactory.getCipher(config);
	}
	
    /**
     * Gets salt size for the specified algoritym type
	 * @param aType the encryption algorithm
	 * @param defaultValue the default value
	 * @return salt size
	 */
	private int getSaltSize(int aType, int defaultValue) {
		// Types 5 and 6 use fixed salt lengths of 32 and 64 bytes. Their length is therefore not
		// written into formatValue's header byte, and unformatValue restores it from the type.
		// Every other type returns defaultValue.
		if (aType == 5){
			return 32;
		}
		if (aType == 6){
			return 64;
		}
		return defaultValue;
	}

	/**
     * Encrypts the data in 'aInput' together with a random salt using the default cipher and indicates the type of encryption and the salt size that was used.
     *
     * @param aType - the type of the encryption used
     * @param aInput - the data to encrypt
     * @return the default cipher prefix followed by the Base64 encoded cipher text
     */
    @SuppressWarnings("cast")
	private final String formatValue(int aType, byte[] aInput)
	{
    	if(defaultCipher == null) {
    		throw new CryptographicException("formatValue: portable cipher unavailable");
    	}
        int numPad = 0;
    	byte[] fullkey;
    	byte[] salt;
    	byte[] wrapped;
    	byte spec;

    	// Types without a fixed length get 0 here, so a random length from nextInt(6) + 1 is drawn
    	// instead. It has to fit the header byte's low four bits, which unformatValue reads back.
    	numPad = getSaltSize(aType, numPad);
    	if (numPad == 0){
    		numPad = random.nextInt(6) + 1;
    	}
    	salt = new byte[numPad];
    	random.nextBytes(salt);

		// The layout is one header byte, then the salt, then the input. For example, a 3-byte salt
		// and a 16-byte input give 20 bytes, with the input starting at index 4.
		int len = numPad + 1 + aInput.length;
		fullkey = new byte[len];
    	System.arraycopy(salt, 0, fullkey, 1, numPad);
    	System.arraycopy(aInput, 0, fullkey, numPad+1, aInput.length);
    	// The type goes in the high nibble and the salt length in the low nibble. For types 5 and
    	// 6 the low nibble stays 0. For example, type 4 with a 3-byte salt gives 0x43, and type 6
    	// gives 0x60.
    	if (aType == 5 || aType == 6){
    		spec = (byte)(aType << 4);
    	} else {
    		spec = (byte)((aType << 4) + numPad);
    	}
    	fullkey[0] = spec;

    	wrapped = defaultCipher.encrypt(fullkey);
 
    	// Produces the prefixed form that unformatValue tests for first.
    	return StringUtils.concat(0, IPRCrypto.CryptoPrefix.CIPHER_DEFAULT.getPrefix(), new String(Base64Util.encode(wrapped)) );
    }

    /**
     * Returns an object containing the unwrapped data and the type of encryption the data was processed by.
     *
     * @param aInput - the value in its wrapped form
     * @return value of the unwrapped data
     */
    private final DecryptionMetadata unformatValue(String aInput)
    {
    	byte[] result = null;
    	/*
         * Default to unknown cause.
         */
        int type = HashingAlgorithm.UNKNOWN.getValue();
        // ver stays 0 for null, bcrypt and unrecognised input. It becomes 5 for the default cipher
        // form and 4 for tab-prefixed legacy forms. decrypt uses it to choose the PORTABLE route.
        int ver = 0;

        if (aInput != null)
        {
        	/*
        	 * If in 
    	     * 		(default cipher prefix + Base64(wrapped value)) form 
    	     * 
    	     * we can decrypt using the local cipher and pick up the salt
    	     * size from within the decrypted string.
    	     * 
    	     * Since local encryption process can throw an exception handle
    	     * in exceptions in caller.
    	     */
        	if(aInput.startsWith(IPRCrypto.CryptoPrefix.CIPHER_DEFAULT.getPrefix()))
            {
        		if(defaultCipher == null) {
        			throw new CryptographicException("unformatValue: portable cipher unavailable");
        		}
        		ver = 5;
        		// The payload is taken from character five onward, which relies on the default
        		// cipher prefix being five characters long.
        		String cryptdata = aInput.substring(5);
        		byte[] wrapped = Base64Util.decode(cryptdata.getBytes());
        		// Empty Base64 or empty cipher output is reported as a format error rather than
        		// reading a missing header byte.
        		if(wrapped == null || wrapped.length == 0) {
        			throw new CryptographicException("unformatValue: value is not in correct format");
        		}
        		byte[] fullkey = defaultCipher.decrypt(wrapped);
        		if(fullkey == null || fullkey.length == 0) {
        			throw new CryptographicException("unformatValue: value is not in correct format");
        		}

        		// Reverses formatValue's header. Masking with 0xf removes the sign extension of
        		// header bytes at 0x80 or above. For example, header 0x43 gives type 4 and skips 1
        		// + 3 bytes, while 0x60 gives type 6 and skips 1 + 64 bytes.
        		type = fullkey[0] >> 4 & 0xf;
                int numPad = fullkey[0] & 0xf;
            	numPad = getSaltSize(type, numPad);

    			// The rest after the header and salt is the payload. A decrypted value shorter
    			// than 1 + the salt length makes len negative, and the allocation throws.
    			int len = fullkey.length - (1+numPad);
    			result = new byte[len];
    			System.arraycopy(fullkey, 1+numPad, result, 0, len);
            } else if(aInput.startsWith("\t{br}")) {
            	// The bcrypt form carries no payload, so decrypt falls back to returning the whole
            	// input, prefix included.
            	type = HashingAlgorithm.ONEWAY_BCRYPT.getValue();
            } else if (aInput.startsWith("\t")) //At this stage either ONEWAY,PORTABLE
            {
            	ver = 4;
            	// ctype is 0 when everything after the tab is hex, 1 when Base64-only characters
            	// appear, and 2 otherwise.
            	int ctype = checkStringChars(aInput);
            	/* 
            	 * Only a 32 character hex value is treated as ONEWAY, so that
            	 * prefixed stringified cipher text is not taken for a digest.
            	 */
                if (aInput.length() == 33 && ctype == 0){
                	type = HashingAlgorithm.ONEWAY.getValue();
                 }
                else if (ctype <= 1){
                	type = HashingAlgorithm.PORTABLE.getValue();
                }
                if (type != HashingAlgorithm.UNKNOWN.getValue())
                {
        			/*
					 * Data is in legacy (non local cipher) format so follow branches
					 * at this level as before.
					 *
					 * If checking the string chars resulted in an unknown type, then
					 * we shouldn't return anything else.
					 */
                	try
					{
                		// The payload is everything after the tab, as UTF-8 bytes. The swallowed
                		// exception would leave result null, but UTF-8 is always available in
                		// Java.
                		String s = aInput.substring(1);
						result = s.getBytes(UTF_8);

					} catch (UnsupportedEncodingException e){}

                }
            }
        }
        // result can be null for null input or an unknown form, so getInput on the returned
        // metadata can be null.
        return new DecryptionMetadata(result, HashingAlgorithm.getHashingAlgorithm(type), ver);
    }

    /**
    * Inspects the characters after the first one and returns the maximum type implied by those characters.
    *
    * @param aInput the value to inspect
    * @return 0 for hex only, 1 for Base64 characters, 2 for anything else
    */
    private final int checkStringChars(String aInput)
    {
    	int type = 0;
    	int tchar;
    	int len = aInput.length();
    	// Strings of length 0 or 1 have nothing after the leading character and are classed as 2,
    	// which makes unformatValue treat them as unknown.
    	if(len < 2) {
    		return 2;
    	}
    	// Index 0, the tab, is skipped. The highest class wins, so one Base64-only character makes
    	// the whole string 1, and one stray character makes it 2.
    	for (int idx = 1; idx < len; idx++) {
		    tchar = checkChar(aInput.charAt(idx));
		    type = (tchar > type ? tchar : type);
		}
		return type;
    }
    /**
     * Inspects the character and returns the type implied by that character.
     *
     * @param ch The character to test.
     * @return int The type implied by the character.
     */
    private final int checkChar(int ch)
    {
        int type = 0;

        // Upper-case letters and g–z belong to Base64 but not to hex, so they return 1. The
        // letters a–f and the digits are hex and return 0.
        if ((ch >= 'A') && (ch <= 'Z'))
        {
            return 1;
        }
          else if ((ch >= 'a') && (ch <= 'f'))
        {
            return 0;
        }
          else if ((ch >= 'g') && (ch <= 'z'))
        {
            return 1;
        }
          else if ((ch >= '0') && (ch <= '9'))
        {
            return 0;
        }
          else
        {
            // Base64 symbols and padding, together with CR and LF line breaks, count as 1.
            // Anything else, including space and tab, is 2.
            switch (ch)
            {
            case '=':
            case '+':
            case '/':
            case '\r':
            case '\n':
                type = 1;
                break;
            default:
                type = 2;
                break;
            }
        }
        return type;
    }

    /**
     * Returns the configured one-way encryption type. 
     * 
     * @return the one way hash algorithm
     */
    private HashingAlgorithm getOneWayType() {
    	HashingAlgorithm rc;
    	// Only the exact string MD5 is special-cased. A null or unrecognised name is resolved
    	// entirely by HashingAlgorithm.getHashingAlgorithm.
    	if("MD5".equals(sOneWayHashAlgorithm)) {
    		rc = HashingAlgorithm.ONEWAY;
    	} else {
    		rc = HashingAlgorithm.getHashingAlgorithm(sOneWayHashAlgorithm);
    	}
    	return rc;

    }
    
    @Override
    public String encrypt(HashingAlgorithm hashAlgorithm, String aInput) { 
    	// aInput must not be null because trim is called first. The SHA-512, SHA-256 and SHA-1
    	// cases digest aInput as given, while the other cases use trimmedInput.
    	String trimmedInput = aInput.trim();
		String result = null;
		byte[] firstRound = null;
		try {
			// Each case does one of three things. It sets firstRound for wrapping by formatValue
			// at the end, returns a tab-prefixed legacy string directly, or, for bcrypt, sets
			// result for the {br} prefix below.
			switch (hashAlgorithm) {
			case ONEWAY_SHA512:
				firstRound = EncryptionUtils.digestString(aInput, 6).getBytes();
				break;
			case ONEWAY_SHA256:
				firstRound = EncryptionUtils.digestString(aInput, 5).getBytes();
				break;
			case ONEWAY_SHA1:
				// SHA-1 has no unwrapped tab-prefixed form here, so it requires one-way wrapping
				// to be enabled.
				if (bUseV5OneWayWrapping){
					firstRound = EncryptionUtils.digestString(aInput, 2).getBytes();
				} else {
					throw new PRRuntimeError("encrypt(): Must specify crypto/v5oneway=true when using one way SHA1 encryption");
				}
				break;
			case ONEWAY:
				{
					if (bUseV5OneWayWrapping){
						String oneway = EncryptionUtils.digestString(trimmedInput);
						firstRound = oneway.getBytes(UTF_8);
					}
					else
					{
						// With wrapping off, the result is a tab plus the digest string.
						// unformatValue classes it as ONEWAY only when that string is 32 hex
						// characters.
						String oneway = EncryptionUtils.digestString(trimmedInput);
						return StringUtils.concat(0, "\t", oneway);
					}
				} 
				break;
			case ONEWAY_BCRYPT:
				{
					// Method 7 produces a bcrypt hash with its own salt. It skips formatValue and
					// only gets the tab-{br} prefix.
					String onewayPassword = EncryptionUtils.digestString(trimmedInput, 7);
					result = onewayPassword;
				}
				break;
			case PORTABLE:
			case PORTABLE_V5:
				if(bUseV5Portable) {
					if(defaultCipher == null) {
			    		throw new CryptographicException("encrypt: portable cipher unavailable");
					}
					firstRound = defaultCipher.encrypt(trimmedInput.getBytes(UTF_8));
					// PORTABLE_V5 is recorded as PORTABLE, so the header carries the PORTABLE
					// type. unformatValue then reports version 5, and decrypt uses the cipher
					// route.
					hashAlgorithm = HashingAlgorithm.PORTABLE;
				} else {
					// The legacy form is a tab plus inverted-Base64 text, which unformatValue
					// classes as PORTABLE version 4 when every character is Base64.
					String portable = encryptPortableV4(trimmedInput);
					return StringUtils.concat(0, "\t", portable);
				}
				break;
			case SITE_SPECIFIC:
				throw new CryptographicException("encrypt: Encryption using site cipher not supported");			
			case AWS:
				throw new CryptographicException("encrypt: Encryption using keystore not supported");			
			// Unlisted algorithms leave firstRound null, so encrypt returns null. A swallowed
			// encoding exception has the same effect.
			default:
				break;
			}
		} catch (UnsupportedEncodingException e) {
		}
		if(hashAlgorithm != HashingAlgorithm.ONEWAY_BCRYPT) {
			// The algorithm's value becomes the header type, for example PORTABLE after the
			// PORTABLE_V5 replacement above.
			result = firstRound == null ? null : formatValue(hashAlgorithm.getValue(), firstRound);
		} else {
			result = StringUtils.concat(0, "\t{br}", result);
		}
		return result;
    }
    /**
    * Encrypts the aInput string using a fixed set of portable (non crypto hardware-based) algorithms.
    *
    * @param aInput string to encrypt.
    * @return the encrypted string
    */
    private final String encryptPortableV4(String aInput)
    {
        byte[] buffer = null;
        String result = "";
        ByteArrayOutputStream baos = null;
        try
        {
        	buffer = aInput.getBytes(UTF_8);
            baos = new ByteArrayOutputStream();
            OutputStream bos = new BufferedOutputStream(baos);
            OutputStream encodedStream = Base64Util.createEncodingOutputStream(bos);
            for (int i = 0; i < buffer.length; i++)
            {
                // Each byte is inverted as 255 minus its signed value. write keeps only the low 8
                // bits. For example, 'A' (65) becomes 190, and a UTF-8 byte of -61 gives 316,
                // which is written as 60.
                int b = 255 - buffer[i];
                encodedStream.write(b);
            }
            // The streams are flushed and closed from the outside in, so all encoded output
            // reaches baos before it is read.
            encodedStream.flush();
            bos.flush();
            baos.flush();
            encodedStream.close();
            bos.close();
            baos.close();
            result = baos.toString(UTF_8);
        }
        catch (Exception e)
        {
           // On failure the empty string set at the start is returned.
           oLog.error("Exception occurred encoding data",e);
           if(baos != null) {
        	   baos.reset();
           }
        }
        return result;
    }

    /**
     * Decrypts the given string.<br>
     * Handles the following formats:<br>
     * <code>"\tB64(plain)"</code><br>
     * <code>"\thex(digest)"</code><br>
     * <code>"\t{br}bcrypt password"</code><br>
     * <code>default cipher prefix + "B64(cipher)"</code><br>
     *
     */
    @Override
    public String decrypt(String aInput)
    {
   		oLog.debug("Decrypting value");
   		// Values carrying the AWS KMS prefix are rejected before any parsing.
   		if(aInput != null && aInput.startsWith(IPRCrypto.CryptoPrefix.AWS_KMS.getPrefix())) {
   			oLog.debug("Decryption using AWS KMS Keystore");
			throw new CryptographicException("Decryption with keystore not supported");			
   		}
    	DecryptionMetadata metadata = unformatValue(aInput);
    	byte[] innerValue = metadata.getInput();
    	int ver = metadata.getVersion();
   		byte[] decryptValue = null;
   	   	String result = null;
   	   
    	HashingAlgorithm hashAlgorithm = metadata.getAlgorithm();
        switch(hashAlgorithm)
        {
            case ONEWAY_SHA512:
            case ONEWAY_SHA256:
            case ONEWAY_SHA1:
            case ONEWAY:
            case ONEWAY_BCRYPT:
                // Hashes cannot be reversed, so the stored digest bytes themselves are the result.
                // That is what samePasswordAndUpgradeIfRequired compares. For ONEWAY_BCRYPT the
                // payload is null.
                decryptValue = innerValue;
                break;
            case PORTABLE:
                // Version 5 came from the default cipher form and version 4 from the tab-prefixed
                // legacy text. Any other version leaves decryptValue null.
                if(ver == 5) {
                	if(defaultCipher == null) {
                		throw new CryptographicException("decrypt: portable cipher unavailable");
                	}
					decryptValue = defaultCipher.decrypt(innerValue);
                } else if(ver == 4) {
                	return decryptPortableV4(innerValue);
                }
                break;
            case SITE_SPECIFIC: 
        		throw new CryptographicException("Decryption with SiteCipher is not supported");			
            default:
                break;
        }

        try {
        	// Anything not decoded returns aInput unchanged. This covers null input, unknown
        	// formats and bcrypt values.
        	result = decryptValue == null ? aInput : new String(decryptValue, UTF_8);
        } catch(UnsupportedEncodingException e) {}
        
        return result;
    }

    /**
    * Decrypts the aInput string using a fixed set of portable (non crypto hardware-based) algorithms.
    *
    * @param aInput string to decrypt
    * @return the decrypted string
    */
    private String decryptPortableV4(byte[] aInput)
    {
        String result = "";
        int pos = 0;
        // The buffer is sized to the encoded length, which is always at least the decoded length
        // because Base64 expands data.
        byte[] sb = ByteArrayFactory.acquire(aInput.length);
		try {
		        ByteArrayInputStream bais = new ByteArrayInputStream(aInput);
	            InputStream is = Base64Util.decode(bais);
	            int b;
	            while ((b = is.read()) != -1) {
		            // Undoes the inversion. For example, a read of 190 gives 65, which is 'A', and
		            // 60 gives 195, which is stored as the byte -61.
		            sb[pos++] = (byte)(255 - b);
	            }
	
	            is.close();
	            result = new String(sb, 0, pos, UTF_8);
		} catch (Exception e)
		{
		   // Any failure before the String is built leaves the empty string as the result.
		   oLog.error("Exception occurred decoding data",e);
		}

        return result;
    }
    
    /**
     * Carries unformatValue's findings to decrypt and to the password comparison. The payload is
     * cloned on construction, but getInput returns the held array itself.
     */
    private static final class DecryptionMetadata {
    	private final byte[] input;
    	private final HashingAlgorithm algorithm;
    	private final int version;
    	
    	public DecryptionMetadata(byte[] input, HashingAlgorithm algorithm, int version) {
    		super();
    		this.input = Arrays.clone(input);
    		this.algorithm = algorithm;
    		this.version = version;
    	}

		public byte[] getInput() {
			return input;
		}

		public HashingAlgorithm getAlgorithm() {
			return algorithm;
		}

		public int getVersion() {
			return version;
		}
    }
    
	@Override
	public final IPasswordResult samePasswordAndUpgradeIfRequired(String pw1, String pw2,
			boolean upgradePasswordHash) {
		// Two nulls count as the same password with no upgrade. Exactly one null is a mismatch.
		if(pw1 == null && pw2 == null) {
			return new PasswordResult(true, null);
		}
		if(pw1 == null || pw2 == null) {
			return new PasswordResult(false, null);
		}
		/*
		 * Determine the encryption algorithm for both passwords and perform
		 * further checks on that basis.
		 */	
		String decrypt1 = decrypt(pw1);
		// Each value is parsed a second time here, only to learn its type code.
		int type1 = unformatValue(pw1).getAlgorithm().getValue();
		String decrypt2 = decrypt(pw2);
		int type2 = unformatValue(pw2).getAlgorithm().getValue();

		boolean bResult = false;
		// Equal types compare the decrypted strings. For PORTABLE these are plaintexts, for
		// one-way types they are digests, and for bcrypt or unrecognised forms they are the whole
		// input strings.
		if(type1 == type2) {
			bResult = decrypt1.equals(decrypt2);
		} else if(!isOneWay(type1) && !isOneWay(type2)) {
			// both are not ONEWAYS so simple compare
			bResult = decrypt1.equals(decrypt2);
		} else {
			// one was oneway the other was not: hash the unwrapped value of the
			// other password with the same one way algorithm and compare
			// eg. encryptedPassword1 might be MD5 and encryptedPassword2 might be SHA256
			if(isOneWay(type1)) {
				// Type 7 is bcrypt. The hash holds its own salt, so BCrypt.checkpw tests the other
				// side's decrypted value against it directly.
				if(type1 == 7) {
				// one way bcrypt, in this case bcrypt hash contains the salt so no need to
				// encrypt and just perform simple password check
					decrypt1 = decrypt1.substring(5); //skip the "\t{br}" prefix
					bResult =  BCrypt.checkpw(decrypt2, decrypt1);
				} else {//other known MD5/SHA1/SHA256/SHA512
					// Re-encrypts the other side's decrypted value with the one-way algorithm,
					// then decrypts it back to a bare digest, so both sides hold comparable
					// digests. The random salt added by formatValue is stripped again by decrypt.
					decrypt2 = decrypt(encrypt(HashingAlgorithm.getHashingAlgorithm(type1), decrypt2));
				}
			} else {
				if(type2 == 7) {
					// one way bcrypt, in this case bcrypt hash contains the salt so no need to
					// encrypt and just perform simple password check
					decrypt2 = decrypt2.substring(5); //skip the "\t{br}" prefix
					bResult = BCrypt.checkpw(decrypt1, decrypt2);
				} else { //other known MD5/SHA1/SHA256/SHA512
					decrypt1 = decrypt(encrypt(HashingAlgorithm.getHashingAlgorithm(type2), decrypt1));
				}
			}
			// Skipped when either side is bcrypt, because checkpw has already set bResult.
			if ((type1 != 7) && (type2 != 7)) {
			//compare with the normal matching password one-way hash
				bResult = decrypt1.equals(decrypt2);
			}
		}
		HashingAlgorithm oneWayType = getOneWayType();
		String password = null;
		// The upgrade depends only on pw1's type, not on bResult. encrypt receives pw2 exactly as
		// passed.
		if(upgradePasswordHash && type1 != oneWayType.getValue()) {
				// salt and hash the password and return in the response
				// so that it can be saved created from pw2
				password = encrypt(oneWayType, pw2);
		}
		return new PasswordResult(bResult, password);
	}
	private boolean isOneWay(int aType) {
		// bcrypt counts as one-way too, which sends mixed bcrypt comparisons through checkpw.
		return aType == HashingAlgorithm.ONEWAY.getValue() || 
			   aType == HashingAlgorithm.ONEWAY_SHA1.getValue() ||
			   aType == HashingAlgorithm.ONEWAY_SHA256.getValue()||
			   aType == HashingAlgorithm.ONEWAY_SHA512.getValue()||
			   aType == HashingAlgorithm.ONEWAY_BCRYPT.getValue();
	}

		/* (non-Javadoc)
	 * @see com.lanritec.platform.securitycore.encryption.Encryption#getConfig()
	 */
	@Override
	public EncryptionConfig getConfig() {
		return config;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.securitycore.encryption.Encryption#digestString(java.lang.String)
	 */
	@Override
	public final String digestString(String aString)
	{
		// Method 1 is the MD5 route through the Md5 class.
		return digestString(aString, 1);
	}
	
	
	@Override
	public final String digestString(String aString, int method)
	{
		if (aString == null)
		{
			return null;
		}

		if (method == 1)
		{
			/*
			 * Get the digest.
			 */
			Md5 md5 = new Md5(aString);
			md5.processString();
			return md5.getStringDigest();
		}
		
		if (method == 7) {
			// A fresh salt with cost 12 is generated on every call, so repeated calls give
			// different strings. Checks must go through BCrypt.checkpw, not string equality.
			return BCrypt.hashpw(aString, BCrypt.gensalt(12));
		}
		
		if (method != 2 && method != 5 && method != 6) {
			// For any method outside 1, 2, 5, 6 and 7, getMethod has no name, so the message shows
			// null.
			throw new CryptographicException("digestString(): Unknown hash method '" + getMethod(method) + "'");
		}

		/*
		 * Use Java hash class then
		 */
		MessageDigest md;
		try
		{
			// getMethod maps 2, 5 and 6 to the names MessageDigest expects. The raw digest bytes
			// are then Base64-encoded into the returned string.
			md = MessageDigest.getInstance(getMethod(method));
			byte[] cipherText = md.digest(aString.getBytes(UTF_8));
			/*
			 * Base64-encode the digest.
			 */
			byte[] strBytes = Base64Util.encode(cipherText);
			return new String(strBytes, UTF_8);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new CryptographicException("digestString(): Unable to find provider for" + getMethod(method), ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new CryptographicException("digestString(): Unable to encode with UTF-8", ex);
		}
	}

	private String getMethod(int method)
	{
		// Also used only to name methods in error messages. Unknown codes return null.
		switch(method){
		case 1:
			return "MD5";
		case 2:
			return "SHA-1";
		case 5:
			return "SHA-256";
		case 6:
			return "SHA-512";
		case 7:
			return "BCRYPT";
		default:
			return null;
		}
	}
}
