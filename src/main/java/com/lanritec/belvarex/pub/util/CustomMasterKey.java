package com.lanritec.belvarex.pub.util;

/**
 * A customer-supplied master key for system data encryption, as a key-store data page hands it
 * over (see KeyStoreUtils.getMasterKeyObject and loadMasterKeyForSystemDataEncryption). In remote
 * encryption mode the content decryption key (CDK) and its encrypted form (ECDK) come from the
 * customer's key service; otherwise the plain master key encrypts the CDKs locally.
 */
public interface CustomMasterKey
{
  /** The plain master key. */
  public byte[] getMasterKey();

  /** The plain content decryption key supplied in remote encryption mode. */
  public byte[] getCDK();

  /** The encrypted content decryption key supplied in remote encryption mode. */
  public byte[] getECDK();

  /** Whether the CDK and ECDK are supplied by a remote key service rather than derived here. */
  public boolean isRemoteEncryptionModeEnabled();
}
