/*
 * Mutable AWS KMS key settings: the master key id, rotation interval, credentials and keystore
 * name are filled through setters and read through the KMSKeyMetadata getters. getKeyMetadataType
 * always reports the AWS type from KMSConstants, and getAlgorithm always throws
 * PRRuntimeException, so callers must not ask this metadata for an algorithm.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class AWSKMSKeyMetadata implements KMSKeyMetadata {

  private String masterKeyId;
  private int keyRotationInterval;
  private KMSCredential kmsCredentials;
  private String keyStoreName;

  public void setKmsCredentials(KMSCredential kmsCredentials) {
    this.kmsCredentials = kmsCredentials;
  }

  public String getMasterKeyId() {
    return masterKeyId;
  }

  public void setMasterKeyId(String masterKeyId) {
    this.masterKeyId = masterKeyId;
  }

  @Override
  public String getKeyMetadataType() {
    return KMSConstants.KMSType.AWS.toString();
  }

  @Override
  public KMSCredential getKMSCredentials() {
    return kmsCredentials;
  }

  @Override
  public int getKeyRotationInterval() {
    return keyRotationInterval;
  }

  public void setKeyRotationInterval(int keyRotationInterval) {
    this.keyRotationInterval = keyRotationInterval;
  }

  @Override
  public String getAlgorithm() {
    throw new PRRuntimeException("Unsupported method");
  }

  public void setKeyStoreName(String keyStoreName) {
    this.keyStoreName = keyStoreName;
  }

  @Override
  public String getKeyStoreName() {
    return keyStoreName;

  }

}
