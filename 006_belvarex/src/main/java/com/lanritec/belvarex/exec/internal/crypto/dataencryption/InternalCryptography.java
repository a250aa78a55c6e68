/*
 * Keeps one internal AES key for application data and the cached master key for system data, both
 * stored under key ID "0". The application key is a random 32-byte value wrapped by
 * PRCryptoImpl.encryptPortable, saved with a random 16-byte IV in a System-DataEncryption-CDK
 * record and cached in CDKCache. The byte-level cryptographyOperation creates that key on first
 * use and runs AES-CBC with PKCS7 padding through Bouncy Castle. The String overload adds or
 * strips the CIPHER_INTERNAL prefix and Base64 around that call. System master keys come from
 * KeyGenerator and are encrypted with the application key before they are saved. Their wrapped
 * form sits in SystemCDKCache, unless custom metadata supplies a plain key from a data page, and
 * the JCE helpers use them to encrypt or decrypt CDKs.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.EncryptedDataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * This class provides API to generate , encrypt and decrypt data keys using
 * master key
 * 
 * Master key can be stored in cache, pega DB or custom keystore locations.
 */
@SuppressWarnings({ "unchecked" })
public class InternalCryptography {

	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: InternalCryptography.java 0 2019-10-10 14:58:59Z - $");

	private static final LogHelper oLog = new LogHelper(InternalCryptography.class);
	
	// Shared instance that getInstance creates on its first call and returns on every later call.
	private static InternalCryptography internalCryptography;
	private KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
	// Both caches are static and are looked up by name when the class loads. Each holds at most
	// the entry under "0", because every put and get in this class uses that key.
	private static IKeyCache<String, EncryptedDataKey> keyManagementCache = 
			KeyCacheManager.getInstance().getCache("CDKCache");
	
	// System-data counterpart of keyManagementCache: it is filled by saveInSystemCache and
	// updateCustomMasterKeyInCache and read by the two CMK methods.
	private static IKeyCache<String, EncryptedDataKey> systemKeyManagementCache = 
			KeyCacheManager.getInstance().getCache("SystemCDKCache");
	
	// Instances come only from getInstance.
	private InternalCryptography() {
	}

	/**
	 * This method ensures that cache used for system data encryption is initialised 
	 * 
	 */

	private void ensureSystemCDKCacheIsNotNULL() {

		// Looks the cache up again when the static field is null, so the get and put calls that
		// follow have an object to work on.
		if (systemKeyManagementCache == null) {
			oLog.debug("systemKeyManagementCache cache is NULL");
			systemKeyManagementCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");
		}

	}
	
	
	/**
	 * This method ensures that cache used for application data encryption is initialised 
	 * 
	 */
	private void ensureCDKCacheIsNotNULL() {

		// Same re-lookup as for the system cache, applied to the application-data cache.
		if (keyManagementCache == null) {
			oLog.debug("keyManagementCache cache is NULL");
			keyManagementCache = KeyCacheManager.getInstance().getCache("CDKCache");
		}

	}
	

	/**
	 * Returns instance of this singleton class
	 * 
	 */
	public static InternalCryptography getInstance() {
		// The first call builds the instance and later calls return the stored one.
		if (internalCryptography == null) {
			internalCryptography = new InternalCryptography();
		}
		return internalCryptography;
	}

	/**
	 * This method will generate a new master key , save it in DB and cache and
	 * return it
	 * 
	 * @param prThread ; thread to perform save/open operations, a thread is borrowed when null
	 *
	 */
	public EncryptedDataKey generateAndSaveMasterKeyForAppData(PRThread prThread) {

		oLog.debug("Generating Key CDK Record");
		boolean isBorrowedThread = false;
		try {
			// The flag records that this method borrowed the thread, so the finally block returns
			// only a thread it took and never one the caller passed in.
			if (prThread == null) {
				prThread = PREngineProvider.getSession().borrowThread("BROWSER");
				isBorrowedThread = true;
			}

			// The 32-byte random key is never stored in plain form. Only its
			// encryptPortable-wrapped bytes go to the record and cache, and getInternalKey unwraps
			// them on each use. The 16-byte random value becomes the CBC IV for every later
			// encryption with this key.
			byte[] internalKey = PRCryptoImpl.getInstance().encryptPortable(DataKeyProvider.generateRandomKey(32));
			KeyDataBytes keyData = new KeyDataBytes(internalKey, DataKeyProvider.generateRandomKey(16));

			ClipboardPage cdkPage = prThread
					.createPage("System-DataEncryption-CDK", "");
			cdkPage.putString("pxObjClass", "System-DataEncryption-CDK");
			cdkPage.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
			// The ID is fixed at "0" because cryptographyOperation looks up only that entry.
			cdkPage.putString("pyCDKID", "0");
			cdkPage.putObject("pyEncryptedCDK", keyData);

			// The save runs before the cache put, so a failed save throws and leaves the cache
			// without an entry; the next call will try again to generate a key.
			KMSCryptoUtilsImpl.dbOperationWithSecurityRole("save",cdkPage,prThread.getDatabase(),prThread,true,false,null,false);

			EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
			internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
			internalEncryptedDataKey.setIv(keyData.getIVBytes());
			internalEncryptedDataKey.setKid(cdkPage.getString("pyCDKID"));
			ensureCDKCacheIsNotNULL();
			keyManagementCache.put(cdkPage.getString("pyCDKID"),
					internalEncryptedDataKey);
			return internalEncryptedDataKey;
		} catch (Exception e) {
			oLog.error("Failed to save CDK Key page", e);
			throw new PRRuntimeException("Failed to save CDK Key page", e);
		} finally {
			// Runs on success and on failure alike, so a borrowed thread always goes back to the
			// session.
			if (isBorrowedThread) {
				PREngineProvider.getSession().returnThread(prThread);
			}
		}
	}

	/**
	 * This method will save master key in cache and return it
	 * 
	 * @param keyData ; containing key bytes and initialization vector bytes
	 * @param cache cache in which the key is stored
	 * @return EncryptedDataKey
	 *
	 */
	public EncryptedDataKey saveInCache(KeyDataBytes keyData, IKeyCache<String, EncryptedDataKey> cache) {
		// The key bytes are stored exactly as given and the new entry replaces any earlier one
		// under "0". getInternalKey later applies decryptPortable to them, so callers must pass
		// bytes that encryptPortable has already wrapped.
		EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
		internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
		internalEncryptedDataKey.setIv(keyData.getIVBytes());
		internalEncryptedDataKey.setKid("0");
		cache.put("0", internalEncryptedDataKey);
		return internalEncryptedDataKey;
	}

	
	/**
	 * This method will encrypt the given master key, save it in the system cache and return it
	 * 
	 * @param plainKey master key in plain text
	 * @param systemCdkCache cache in which the key is stored
	 *
	 */
	public EncryptedDataKey saveInSystemCache(byte[] plainKey,IKeyCache<String, EncryptedDataKey> systemCdkCache) {

		// The plain key is wrapped here so that cache readers can unwrap it through getInternalKey
		// just as they do for other entries.
		byte[] masterKeyToBeSavedInCache = PRCryptoImpl.getInstance().encryptPortable(plainKey);

		KeyDataBytes keyData = new KeyDataBytes(masterKeyToBeSavedInCache, DataKeyProvider.generateRandomKey(16));

		EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
		internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
		internalEncryptedDataKey.setIv(keyData.getIVBytes());
		internalEncryptedDataKey.setKid("0");
		systemCdkCache.put("0", internalEncryptedDataKey);
		return internalEncryptedDataKey;
	}

	
	/**
	 * This method will 
	 * 1. generate new masterKey
	 * 2. encrypt it with the application data key and save it in DB
	 * 
	 * @param kmsKeyMetaData metadata containing the algorithm for the new masterKey
	 * @param prThread on which this opearation would be done
	 * @param className; class in which master key needs to be saved
	 * @param isNew true to save a new record, false to update the existing one
	 * @return master key in plain text, or null when saving fails
	 *
	 */
	public byte[] generateNewMasterKeyForSystemDataAndSaveInDB(KMSKeyMetadata kmsKeyMetaData ,PRThread prThread,String className 
			,boolean isNew)
					throws NoSuchAlgorithmException, NoSuchProviderException {
		String operation = null;


		// getKey uses the provider's default key size for the metadata's algorithm.
		byte[] newMasterKeyInPlainText = getKey(kmsKeyMetaData.getAlgorithm());
		
		// The new key is encrypted with the application-data AES key, which cryptographyOperation
		// may create at this point if the cache has none. The stored record can therefore be read
		// only through that same key and its IV.
		byte[] newMasterKeyEncryptedWithDefaultCipher = cryptographyOperation(newMasterKeyInPlainText, Cipher.ENCRYPT_MODE, prThread);
		KeyDataBytes keyData = new KeyDataBytes(newMasterKeyEncryptedWithDefaultCipher, DataKeyProvider.generateRandomKey(16));
		
		ClipboardPage masterKeyRecord = prThread.createPage(className, "");
		masterKeyRecord.putString("pxObjClass", className);
		masterKeyRecord.putString("pyCDKID", "0");
		masterKeyRecord.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
		masterKeyRecord.putObject("pyEncryptedCDK", keyData);

		// A new record is saved directly, while an existing one is first opened and then written
		// with saveDeferred.
		if(isNew) {
			operation= "save";
		}
		else {
			ClipboardPage dbRecord = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open",masterKeyRecord,prThread.getDatabase(),prThread,true,false,null,false);
			if(dbRecord != null) {
				masterKeyRecord.putObject("pyEncryptedCDK", keyData);
				masterKeyRecord.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
				operation = "saveDeferred";
			}
		}
		try {
			// Failures here are logged and turned into a null return instead of an exception.
			KMSCryptoUtilsImpl.dbOperationWithSecurityRole(operation,masterKeyRecord,prThread.getDatabase(),prThread,false,false,null,false);


			return newMasterKeyInPlainText;
		}
		catch(Exception ex) {
			oLog.error("Exception in saving master key :" + ex.getMessage());
		}


		return null;
	}

	
	/**
	 * This method will 
	 *  update the master key in the system cache
	 * 
	 * @param masterKey new key
	 *
	 */
	public void updateCustomMasterKeyInCache(byte[] masterKey) {
		// The bytes go to the system cache unchanged, and decryptSystemCDKWithCMK later unwraps
		// them with decryptPortable, so masterKey must already be in encryptPortable form.
		KeyDataBytes keyData = new KeyDataBytes(masterKey, DataKeyProvider.generateRandomKey(16));
		ensureSystemCDKCacheIsNotNULL();
		saveInCache(keyData, systemKeyManagementCache);
	}

	/**
	 * This method will 
	 * get key in plain text from cache entry
	 * 
	 * @param keyManagementData cache entry holding the encrypted key
	 *
	 */
	private byte[] getInternalKey(EncryptedDataKey keyManagementData) {
		oLog.debug("Getting key ");
		try {
			// Any unwrap failure, including a null entry field, surfaces as PRRuntimeException.
			return PRCryptoImpl.getInstance()
					.decryptPortable(keyManagementData.getEncryptedDataKey());
		} catch (Exception ex) {
			oLog.error("Failed to get intenal key", ex);
			throw new PRRuntimeException("Failed to get intenal key", ex);
		}
	}

	/**
	 * This method will 
	 * generate new data key
	 * 
	 * @param algorithm algorithm for which key needs to be generated
	 *

	 */
	public static byte[] getKey(String algorithm ) throws NoSuchAlgorithmException, NoSuchProviderException {

		// Because init receives only a SecureRandom, the key length is the provider default for
		// the algorithm.
		KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
		keyGen.init(new SecureRandom());
		Key key = keyGen.generateKey();
		byte[] masterKey = key.getEncoded();
		return masterKey;	
	}
	
	

	/**
	 * Method which encrypts application data key with same algorithm and CMK as that of 
	 * system data. Returns null when the platform master key is not in cache.
	 * 
	 *  @param kmsKeyMetaData meta data for key generated for encrypting system data
	 *  @param plaintext application data key
	 */
	public byte[] encryptCDKWithGivenAlgorithmAndCMK(KMSKeyMetadata kmsKeyMetaData, byte[] plaintext) {
		
		String algorithm = kmsKeyMetaData.getAlgorithm();
		Key key = null;
		
		// Custom metadata supplies a plain key from its data page. Otherwise the wrapped platform
		// key under "0" is unwrapped and used as the key.
		if(kmsKeyMetaData instanceof CustomKeyMetadata) {

			oLog.debug("***Custom case, so fetching master key from Data page ");
			byte[] plainTextKey = ((CustomKeyMetadata)kmsKeyMetaData).getMasterKeyFromDataPage().getMasterKey();
			key = new SecretKeySpec(plainTextKey, algorithm);
		}
		else {
			ensureSystemCDKCacheIsNotNULL();
			oLog.debug(" Encrypting CDK with Master key generated by platform ");
			EncryptedDataKey keyManagementData = systemKeyManagementCache.get("0");
			
			// A missing cache entry yields null instead of an exception, so callers must check the
			// result.
			if (keyManagementData == null ) {
				oLog.error(" Master key not found in cache. Fetching from DB");
				return null;

			}
			else {

				key =  new SecretKeySpec(getInternalKey(keyManagementData) , algorithm);
			}

		}
		try {

			// A Cipher built from the metadata algorithm alone uses the provider's default mode
			// and padding and receives no IV. decryptSystemCDKWithCMK must therefore use the same
			// algorithm string to reverse the result.
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(plaintext);
		}

		catch(Exception e) {
			oLog.error("Failed to encryptCDKWithGivenAlgorithmAndCMK : " + e.getMessage());
			throw new PRRuntimeException(e);	
		}	
	}

	/**
	 * 
	 * @param kmsKeyMetaData meta data for master key for decryption of application data i.e. algorithm , type
	 * @param ciphertext bytes of master key which needs to be decrypted
	 */

	public byte[] decryptSystemCDKWithCMK(KMSKeyMetadata kmsKeyMetaData, byte[] ciphertext) {


		oLog.debug("Decrypting CDK with CMK :" + kmsKeyMetaData.getKeyMetadataType());
		Key key = null;
		byte[] plainTextCDK = null;
		String algorithm = kmsKeyMetaData.getAlgorithm();

		// Key selection mirrors encryptCDKWithGivenAlgorithmAndCMK, so the ciphertext decrypts
		// only with the key and algorithm that produced it.
		if(kmsKeyMetaData instanceof CustomKeyMetadata) {
			byte[] plainTextKey = ((CustomKeyMetadata)kmsKeyMetaData).getMasterKeyFromDataPage().getMasterKey();
			oLog.debug("Got key by using custom keystore");
			key = new SecretKeySpec(plainTextKey, algorithm);
		}
		else {
			ensureSystemCDKCacheIsNotNULL();
			EncryptedDataKey keyManagementData = systemKeyManagementCache.get("0");
			// Without a cached key the method returns null instead of failing.
			if(keyManagementData == null) {
				oLog.error("Master key not found in cache");
				return null;
			}
			key = new SecretKeySpec(getInternalKey(keyManagementData) , algorithm);
		}	
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong key or algorithm usually makes doFinal fail on padding, and that failure is
			// rethrown as PRRuntimeException.
			plainTextCDK = cipher.doFinal(ciphertext);
		} catch (Exception ex) {
			oLog.error("Failed to decrypt key :" + ex.getMessage());
			throw new PRRuntimeException(ex);
		}
		oLog.debug("Decrypting CDK with CMK :" + kmsKeyMetaData.getKeyMetadataType() + " successful");
		return plainTextCDK;
	}

	
	/**
	 * 
	 * Perform cryptography operation for application data
	 * @param input input byte array
	 * @param cipherMode encrypt/decrypt
	 * @param prThread ; thread
	 * @return byte array of output
	 */
	public byte[] cryptographyOperation(byte[] input, int cipherMode, PRThread prThread) {
		try {
			ensureCDKCacheIsNotNULL();
			EncryptedDataKey keyManagementData = keyManagementCache.get("0");
			// Double-checked creation: the unlocked read covers the common case, and the re-read
			// under the class lock ensures only one thread generates and saves a key while the
			// others pick up the cached entry.
			if(keyManagementData == null) {
				synchronized (InternalCryptography.class) {
					keyManagementData = keyManagementCache.get("0");
					if(keyManagementData == null) {
						keyManagementData = generateAndSaveMasterKeyForAppData(prThread);
					}
				}
			}
			// The IV comes from the cache entry and not from the message. Ciphertext carries no
			// IV, and decryption relies on the same stored IV.
			byte[] IV = keyManagementData.getIv();
			byte[] key = getInternalKey(keyManagementData);
			oLog.debug("IV length : "+IV.length + " , key size : " + key.length);
			// The unwrapped key length selects the AES variant; a 32-byte key from
			// generateAndSaveMasterKeyForAppData gives AES-256.
			KeyParameter kp = new KeyParameter(key);
			CipherParameters params = new ParametersWithIV(kp, IV);
			CBCBlockCipher aes = new CBCBlockCipher(new AESEngine());
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(aes, new PKCS7Padding());
			if (cipherMode == Cipher.ENCRYPT_MODE) {
				
				cipher.init(true, params);
				// getOutputSize includes padding. A 20-byte input needs 32 bytes, and an exact
				// 16-byte input also needs 32 because PKCS7 always adds a block, so the full array
				// is the ciphertext.
				byte[] output = new byte[cipher.getOutputSize(input.length)];

				int len = cipher.processBytes(input, 0, input.length, output, 0);
				cipher.doFinal(output, len);
				return output;
			} else {
				cipher.init(false, params);
				// For decryption getOutputSize is only an upper bound. The padding is removed in
				// doFinal, so len1 + len2 trims the result. For example, 32 bytes of ciphertext
				// from 20 bytes of text give len1 = 16 and len2 = 4, which yields 20 bytes.
				byte[] output = new byte[cipher.getOutputSize(input.length)];

				int len1 = cipher.processBytes(input, 0, input.length, output, 0);
				int len2 = cipher.doFinal(output, len1);
				byte[] rawdata = new byte[len1 + len2];
				
				System.arraycopy(output, 0, rawdata, 0, rawdata.length);
				return rawdata;
			}
		} catch (Exception ex) {
			oLog.error("cryptography operation failed, mode:" + cipherMode, ex);
			throw new PRRuntimeException("cryptography operation failed, mode:" + cipherMode, ex);
		}
	}

	
	/**
	 * Decrypt / Encrypt application data using master key from internal cache 
	 * 
	 * @param input text encrypt/decrypt
	 * @param cipherMode encrypt/decrypt
	 * @param prThread ; thread to perform cryptography operations
	 */
	public String cryptographyOperation(String input, int cipherMode, PRThread prThread ) {
		oLog.debug("Start CryptographyOperation, mode is " + cipherMode);
		// Only the two JCE mode constants are accepted; anything else fails before any key lookup.
		if (cipherMode != Cipher.ENCRYPT_MODE && cipherMode != Cipher.DECRYPT_MODE) {
			throw new PRRuntimeException("Invalid cipher mode ");
		}
		if (StringUtils.isEmpty(input)) {
			oLog.error("Input text is empty");
			throw new PRRuntimeException("Input text is empty");
		}
		// The prefix marks text as encrypted. Encrypting prefixed text or decrypting unprefixed
		// text returns the input unchanged, so repeated encryption does not nest and plain values
		// pass through decryption.
		if ((input.startsWith(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix()) && (cipherMode == Cipher.ENCRYPT_MODE))
				|| (cipherMode == Cipher.DECRYPT_MODE)
						&& !input.startsWith(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix())) {
			return input;
		}
		try {
			if (cipherMode == Cipher.ENCRYPT_MODE) {
				byte[] inputBytes = input.getBytes("UTF-8");
				byte[] output = cryptographyOperation(inputBytes, Cipher.ENCRYPT_MODE, prThread);
				// Output is the prefix followed by Base64 of the AES ciphertext of the UTF-8
				// bytes; the decrypt branch undoes these steps in reverse order.
				return IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix() + Base64.encode(output);
			} else {
				String cipherText = input.substring(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix().length());
				byte[] cipherTextBytes = Base64.decode(cipherText);
				byte[] output = cryptographyOperation(cipherTextBytes, Cipher.DECRYPT_MODE, prThread);
				return new String(output, "UTF-8");
			}
		} catch (Exception ex) {
			// Errors from Base64, charset handling or the byte-level call are logged and rethrown
			// as PRRuntimeException.
			oLog.error(ex);
			throw new PRRuntimeException(ex);
		}
	}

}
