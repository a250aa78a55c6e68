/*
 * Turns a keystore record's name or page into a java.security.KeyStore and answers questions about
 * its entries. A name is resolved through requireKeystoreInstance, which opens the record;
 * getKeystore then decodes the store file and decrypts its password, and the entry methods read
 * aliases, certificates and keys from the result. Every such call reopens the record and reloads
 * the store, and only getKID and invalidateKeyStore go through the engine's keystore cache. Read
 * failures come back as PRRuntimeException, except in the thumbprint and SKI lookups, which throw
 * IOException.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.platform.securitycore.jwt.KeyStoreConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The engine's keystore utilities: keystores and truststores are Data-Admin-Security-Keystore
 * instances (keyed by pyKeystore) whose pyFileSource holds the store file in Base64, with its type
 * in pyKeystoreType (JKS by default, PKCS12, JWK, MicrosoftExchangeKeys) and its password,
 * encrypted, in pyKeystorePassword. Keystores held in a key management service (pyKeystoreLocation
 * names one) or referenced from a data page are read by the classes that serve those sources, which
 * this version does not hold; the members that need them fail naming what is missing.
 * Lookups without a PublicAPI run with the calling thread's.
 */
public class KeyStoreUtilsImpl extends PegaKeyStoreUtils
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper(KeyStoreUtilsImpl.class);

  /**
   * These are the class and property names of the keystore records. LOCATION_DATA_PAGE is the
   * pyKeystoreLocation value that checkFileSource refuses as a data-page reference.
   */
  private static final String KEYSTORE_CLASS = "Data-Admin-Security-Keystore";
  private static final String PROP_KEYSTORE = "pyKeystore";
  private static final String PROP_FILE_SOURCE = "pyFileSource";
  private static final String PROP_TYPE = "pyKeystoreType";
  private static final String PROP_PASSWORD = "pyKeystorePassword";
  private static final String PROP_LOCATION = "pyKeystoreLocation";
  private static final String LOCATION_DATA_PAGE = "Reference to data page";

  /** The key management services a keystore's location may name (as KMSMetadataManagerDelegate). */
  private static final Set<String> KMS_LOCATIONS = new HashSet<String>(Arrays.asList(
      "Microsoft Azure Key Vault", "Amazon Key Management Service (KMS)", "HashiCorp Vault",
      "Google Cloud KMS", "Data page KMS"));

  /**
   * A single shared instance built when the class loads. It has no instance fields, so sharing it
   * carries no per-caller state.
   */
  private static final KeyStoreUtilsImpl INSTANCE = new KeyStoreUtilsImpl();

  private KeyStoreUtilsImpl()
  {
  }

  public static KeyStoreUtilsImpl getInstance(PublicAPI aTools)
  {
    // Every caller gets the same instance; the PublicAPI is supplied per call instead.
    return INSTANCE;
  }

  private static PublicAPI currentTools()
  {
    // The overloads without a PublicAPI all come here, so they need a processing thread bound to
    // the caller and fail at once without one.
    PRThread thread = ThreadContainer.get();
    if (thread == null)
      throw new PRRuntimeException("No current processing thread, unable to read a keystore.");
    return thread.getPublicAPI();
  }

  private static UnsupportedOperationException missing(String aWhat)
  {
    return new UnsupportedOperationException(aWhat + ": no part of this version holds it");
  }

  // ---------------------------------------------------------------------------------------------
  // Keystore instances and stores

  public ClipboardPage getKeystoreInstance(String aKeystoreId) throws DatabaseException
  {
    return getKeystoreInstance(aKeystoreId, currentTools());
  }

  public ClipboardPage getKeystoreInstance(String aKeystoreId, PublicAPI aPublicAPI) throws DatabaseException
  {
    ParameterPage keys = new ParameterPage();
    keys.putString("pxObjClass", KEYSTORE_CLASS);
    keys.putString(PROP_KEYSTORE, aKeystoreId);
    // The record is opened by its class and pyKeystore key. A record that does not exist may come
    // back as null, which requireKeystoreInstance turns into an error.
    return aPublicAPI.getDatabase().open(keys, false);
  }

  private ClipboardPage requireKeystoreInstance(String aKeystoreName, PublicAPI aPublicAPI)
  {
    try
    {
      // Both a null page and a DatabaseException become a PRRuntimeException that names the
      // keystore, so callers handle only unchecked errors.
      ClipboardPage page = getKeystoreInstance(aKeystoreName, aPublicAPI);
      if (page == null)
        throw new PRRuntimeException("Unable to find " + KEYSTORE_CLASS + " " + aKeystoreName);
      return page;
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException("Unable to open keystore instance " + aKeystoreName, e);
    }
  }

  public KeyStore getKeystore(String aKeystoreName)
  {
    return getKeystore(aKeystoreName, currentTools());
  }

  public KeyStore getKeystore(String aKeystoreName, PublicAPI aPublicAPI)
  {
    // Opens the record, then loads its store; both steps throw unchecked errors.
    return getKeystore(requireKeystoreInstance(aKeystoreName, aPublicAPI), aPublicAPI);
  }

  public KeyStore getKeystore(ClipboardPage aKeystorePage)
  {
    return getKeystore(aKeystorePage, currentTools());
  }

  /**
   * Loads the store file of the keystore page with its password.
   */
  public KeyStore getKeystore(ClipboardPage aKeystorePage, PublicAPI aPublicAPI)
  {
    // This runs first, so KMS and data-page records fail before any file decoding is tried.
    checkFileSource(aKeystorePage);
    String type = aKeystorePage.getString(PROP_TYPE);
    if (StringUtils.isBlank(type))
      type = KeyStoreConstants.KeyStoreTypeEnum.JKS.toString();
    String source = aKeystorePage.getString(PROP_FILE_SOURCE);
    try
    {
      KeyStore keystore = KeyStore.getInstance(type);
      // A blank file source loads a null stream, which gives an empty store of the given type. Any
      // failure, such as an unknown type, bad Base64 or a wrong password, is wrapped with the
      // keystore's name.
      keystore.load(StringUtils.isBlank(source) ? null : new ByteArrayInputStream(Base64Util.decodeToByteArray(source)),
          getPasswordFromSource(aKeystorePage));
      return keystore;
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Unable to load keystore " + aKeystorePage.getString(PROP_KEYSTORE), e);
    }
  }

  private void checkFileSource(ClipboardPage aKeystorePage)
  {
    // KMS names must match a KMS_LOCATIONS entry exactly, while the data-page location is compared
    // without case. Any other location, blank included, goes on to load the file source.
    if (isKeystoreSourceLocationKMS(aKeystorePage))
      throw missing("Keystore held in " + aKeystorePage.getString(PROP_LOCATION));
    if (LOCATION_DATA_PAGE.equalsIgnoreCase(aKeystorePage.getString(PROP_LOCATION)))
      throw missing("Keystore referenced from a data page");
  }

  /**
   * The keystore page's password, decrypted; null when it has none.
   */
  public char[] getPasswordFromSource(ClipboardPage aKeystorePage)
  {
    String encrypted = aKeystorePage.getString(PROP_PASSWORD);
    // A blank password gives null, which getKeystore passes to KeyStore.load.
    if (StringUtils.isBlank(encrypted))
      return null;
    // The password is decrypted by the engine's crypto service on each call and handed back only
    // as a char array.
    return PREngineProvider.getExec().getCrypto().decrypt(encrypted).toCharArray();
  }

  public String getJWKKeyStore(String aKeystoreName)
  {
    return getJWKKeyStore(aKeystoreName, currentTools());
  }

  public String getJWKKeyStore(String aKeystoreName, PublicAPI aPublicAPI)
  {
    return getJWKKeyStore(requireKeystoreInstance(aKeystoreName, aPublicAPI), aPublicAPI);
  }

  public String getJWKKeyStore(ClipboardPage aKeystorePage)
  {
    return getJWKKeyStore(aKeystorePage, currentTools());
  }

  /**
   * The JSON text (a JWK set, or the Microsoft Exchange key metadata) that the keystore page's file
   * holds.
   */
  public String getJWKKeyStore(ClipboardPage aKeystorePage, PublicAPI aPublicAPI)
  {
    checkFileSource(aKeystorePage);
    String source = aKeystorePage.getString(PROP_FILE_SOURCE);
    // A blank file gives the empty string rather than null. Otherwise the Base64 text is decoded
    // and read as UTF-8.
    if (StringUtils.isBlank(source))
      return "";
    return new String(Base64Util.decodeToByteArray(source), java.nio.charset.StandardCharsets.UTF_8);
  }

  public String getKeystoreSourceLocationType(String aKeyStoreName)
  {
    // Returns the record's raw pyKeystoreLocation, which is null or blank when the record sets
    // none.
    return requireKeystoreInstance(aKeyStoreName, currentTools()).getString(PROP_LOCATION);
  }

  public boolean isKeystoreSourceLocationKMS(String aKeyStoreName)
  {
    return isKeystoreSourceLocationKMS(requireKeystoreInstance(aKeyStoreName, currentTools()));
  }

  public boolean isKeystoreSourceLocationKMS(ClipboardPage aKeyStore)
  {
    // A null or unlisted location is not in the set, so the result is false.
    return KMS_LOCATIONS.contains(aKeyStore.getString(PROP_LOCATION));
  }

  /**
   * True when the store of the page holds trusted certificates only (a truststore), false when it
   * holds key entries.
   */
  public boolean validate(PublicAPI aPublicAPI, ClipboardPage aKeystorePage)
  {
    KeyStore keystore = getKeystore(aKeystorePage, aPublicAPI);
    try
    {
      Enumeration<String> aliases = keystore.aliases();
      // An empty store is not counted as a truststore, and one key entry is enough for false. For
      // example, two trusted certificates and one private key give false.
      if (!aliases.hasMoreElements())
        return false;
      while (aliases.hasMoreElements())
      {
        if (!keystore.isCertificateEntry(aliases.nextElement()))
          return false;
      }
      return true;
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read keystore " + aKeystorePage.getString(PROP_KEYSTORE), e);
    }
  }

  public void invalidateKeyStore(String aKeystoreName)
  {
    // Only the named entry of the engine keystore cache is dropped. getKeystore in this class
    // reads the record directly and is not affected.
    PREngineProvider.getExec().getSecurityCacheProvider().getKeystoreCache().remove(aKeystoreName);
  }

  public void loadKeystore(InputStream aInputStream)
  {
    throw missing("Keystore import from an import document");
  }

  public long getDataPageReloadTime(ClipboardPage aKeystorePage)
  {
    return getDataPageReloadTime(aKeystorePage, currentTools());
  }

  public long getDataPageReloadTime(ClipboardPage aKeystorePage, PublicAPI aPublicAPI)
  {
    throw missing("Keystore referenced from a data page");
  }

  // ---------------------------------------------------------------------------------------------
  // Entries

  public List<String> getKeyStoreAliases(String aKeystoreName)
  {
    try
    {
      // Collections.list copies the enumeration into a list in the store's alias order.
      return Collections.list(getKeystore(aKeystoreName).aliases());
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read keystore " + aKeystoreName, e);
    }
  }

  /** The encoded certificates of every alias of the keystore that has one. */
  public List<byte[]> getAllCertificates(String aKeystoreName)
  {
    KeyStore keystore = getKeystore(aKeystoreName);
    List<byte[]> certificates = new ArrayList<byte[]>();
    try
    {
      // Aliases without a certificate are skipped. Catching Exception also covers encoding
      // failures from getEncoded.
      for (String alias : Collections.list(keystore.aliases()))
      {
        Certificate certificate = keystore.getCertificate(alias);
        if (certificate != null)
          certificates.add(certificate.getEncoded());
      }
      return certificates;
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Unable to read the certificates of keystore " + aKeystoreName, e);
    }
  }

  public Certificate getCertificate(String aKeyStoreName, String aAlias)
  {
    try
    {
      // KeyStore.getCertificate gives null for an alias not in the store, and callers below pass
      // that null on.
      return getKeystore(aKeyStoreName).getCertificate(aAlias);
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read certificate " + aAlias + " of keystore " + aKeyStoreName, e);
    }
  }

  public byte[] getCertificateByAlias(String aKeystoreId, String aAlias)
  {
    Certificate certificate = getCertificate(aKeystoreId, aAlias);
    if (certificate == null)
      return null;
    try
    {
      return certificate.getEncoded();
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Unable to encode certificate " + aAlias + " of keystore " + aKeystoreId, e);
    }
  }

  /** The issuer name and serial number of the certificate, separated by a space. */
  public String getCertificateIssuerNameAndSerialByAlias(String aKeystoreId, String aAlias)
  {
    X509Certificate certificate = (X509Certificate) getCertificate(aKeystoreId, aAlias);
    if (certificate == null)
      return null;
    // For example, issuer CN=Test CA,O=Example with serial 4660 gives "CN=Test CA,O=Example 4660":
    // the name in RFC 2253 form and the serial in decimal.
    return certificate.getIssuerX500Principal().getName() + " " + certificate.getSerialNumber();
  }

  /**
   * The key identifier that the key store cache gives the key of that alias.
   */
  public String getKID(String aKeystoreName, String aCertificateAlias)
  {
    // This always uses the calling thread's PublicAPI, so it needs a bound processing thread.
    return PREngineProvider.getExec().getSecurityCacheProvider().getKeystoreCache().getKID(aKeystoreName, aCertificateAlias, currentTools());
  }

  public PublicKey getPublicKey(String aKeystoreName, String aAlias) throws DatabaseException, KeyStoreException
  {
    Certificate certificate = getKeystore(aKeystoreName).getCertificate(aAlias);
    return certificate == null ? null : certificate.getPublicKey();
  }

  public Key getKey(String aKeystoreName, String aAlias, String aPassword)
  {
    try
    {
      // A null password reaches getKey as a null char array.
      return getKeystore(aKeystoreName).getKey(aAlias, aPassword == null ? null : aPassword.toCharArray());
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Unable to read key " + aAlias + " of keystore " + aKeystoreName, e);
    }
  }

  public boolean isPublicKeyPresent(String aKeystoreName, ByteBuffer aPublicKeyBf)
  {
    KeyStore keystore = getKeystore(aKeystoreName);
    try
    {
      for (String alias : Collections.list(keystore.aliases()))
      {
        Certificate certificate = keystore.getCertificate(alias);
        // ByteBuffer.equals compares only the remaining bytes, so aPublicKeyBf must have its
        // position at the start of the encoded key and its limit at its end. The first matching
        // certificate ends the search.
        if (certificate != null && ByteBuffer.wrap(certificate.getPublicKey().getEncoded()).equals(aPublicKeyBf))
          return true;
      }
      return false;
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read keystore " + aKeystoreName, e);
    }
  }

  public String getAndValidateJWKByURL(String aJwkJsonUrl, String aKid)
  {
    throw missing("JWK set retrieval by URL (JWKGenerator implementation)");
  }

  public Certificate getCertificateUsingThumbprint(byte[] aThumbprint, String aKeystoreName, boolean aUseKMS) throws IOException
  {
    if (aUseKMS)
      throw missing("Certificates of keystores held in a key management service");
    KeyStore keystore = getKeystore(aKeystoreName);
    try
    {
      for (String alias : Collections.list(keystore.aliases()))
      {
        Certificate certificate = keystore.getCertificate(alias);
        // The thumbprint is the SHA-1 digest of the certificate's DER encoding, so aThumbprint
        // must hold the 20 raw digest bytes. The first match in alias order is returned.
        if (certificate != null && Arrays.equals(sha1(certificate), aThumbprint))
          return certificate;
      }
      return null;
    }
    catch (KeyStoreException e)
    {
      throw new IOException("Unable to read keystore " + aKeystoreName, e);
    }
  }

  public String getBase64EncodedThumbprintFromKeystore(String aKeystoreName, String aAlias, boolean aUseKMS)
  {
    if (aUseKMS)
      throw missing("Certificates of keystores held in a key management service");
    Certificate certificate = getCertificate(aKeystoreName, aAlias);
    if (certificate == null)
      return null;
    // The 20-byte digest encodes to 28 characters of standard Base64, ending in one '=' pad.
    return java.util.Base64.getEncoder().encodeToString(sha1(certificate));
  }

  private static byte[] sha1(Certificate aCertificate)
  {
    try
    {
      return MessageDigest.getInstance("SHA-1").digest(aCertificate.getEncoded());
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Unable to compute the certificate thumbprint", e);
    }
  }

  public X509Certificate getCertificateFromTrustStoreByIssuerNameSerial(String aTruststoreId, String aIssuerName, BigInteger aSerialNumber)
  {
    KeyStore truststore = getKeystore(aTruststoreId);
    try
    {
      for (String alias : Collections.list(truststore.aliases()))
      {
        Certificate certificate = truststore.getCertificate(alias);
        if (certificate instanceof X509Certificate)
        {
          X509Certificate x509 = (X509Certificate) certificate;
          // The serial is compared first, so the issuer string is parsed only when the serial
          // matches. X500Principal equality compares canonical forms, so spacing and case
          // differences in the name still match, while a malformed name throws
          // IllegalArgumentException.
          if (x509.getSerialNumber().equals(aSerialNumber)
              && new javax.security.auth.x500.X500Principal(aIssuerName).equals(x509.getIssuerX500Principal()))
            return x509;
        }
      }
      return null;
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read truststore " + aTruststoreId, e);
    }
  }

  /**
   * The certificate whose subject key identifier extension (2.5.29.14, an OCTET STRING wrapping
   * the identifier) holds the given identifier.
   */
  public X509Certificate getCertificateFromTrustStoreBySKI(String aTruststoreId, byte[] aSubjectKeyId) throws IOException
  {
    KeyStore truststore = getKeystore(aTruststoreId);
    try
    {
      for (String alias : Collections.list(truststore.aliases()))
      {
        Certificate certificate = truststore.getCertificate(alias);
        if (certificate instanceof X509Certificate)
        {
          // For example, a 20-byte identifier arrives as 0x04 0x16 0x04 0x14 followed by the 20
          // bytes, 24 in all, and bytes 4 to 24 are compared. The fixed skip of 4 holds only while
          // both lengths fit the one-byte form, that is, for identifiers of at most 125 bytes.
          byte[] extension = ((X509Certificate) certificate).getExtensionValue("2.5.29.14");
          // DER: OCTET STRING (extension value) { OCTET STRING (key identifier) }
          if (extension != null && extension.length > 4
              && Arrays.equals(Arrays.copyOfRange(extension, 4, extension.length), aSubjectKeyId))
            return (X509Certificate) certificate;
        }
      }
      return null;
    }
    catch (KeyStoreException e)
    {
      throw new IOException("Unable to read truststore " + aTruststoreId, e);
    }
  }

  public String getCertificateAlias(String aKeystoreName, Certificate aCertificate)
  {
    try
    {
      // The result is null when no entry of the store holds an equal certificate.
      return getKeystore(aKeystoreName).getCertificateAlias(aCertificate);
    }
    catch (KeyStoreException e)
    {
      throw new PRRuntimeException("Unable to read keystore " + aKeystoreName, e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // System data encryption

  public CustomMasterKey getMasterKeyObject()
  {
    throw missing("Master key of system data encryption");
  }

  public boolean loadMasterKeyForSystemDataEncryption(CustomMasterKey aMasterKey)
  {
    throw missing("Master key of system data encryption");
  }

  @Override
  public CustomMasterKey getMasterKeyFromDataPage(PublicAPI aTools, ClipboardPage aKeystorePage, String aAccessGroup)
  {
    throw missing("Master key record of a keystore's data page");
  }
}
