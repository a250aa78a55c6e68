/*
 * Wraps the credential string for a Google Cloud KMS keystore and reports the GCP KMS type, so the
 * management service can parse that string as a service account key.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * Google Cloud KMS credential
 */

public class GoogleCloudCredential implements KMSCredential {

  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: GoogleCloudCredential.java 0 2019-10-10 14:58:59Z - $");

  /**
   * Holds the decrypted credential JSON, never the Base64 or encrypted form stored on the keystore
   * page.
   */
  private final String credentials;

  public GoogleCloudCredential(String credentials) {
    this.credentials = credentials;
  }

  @Override
  public String getCredentialType() {
    return KMSConstants.KMSType.GCP.toString();
  }

  public String getCredentials() {
    return credentials;
  }

}
