/*
 * Passes keys to keystore data pages through one static map shared by every instance. A key is
 * stored under the keystore ID and a random name joined by a slash, and reading it removes it. The
 * abstract getMasterKeyFromDataPage leaves running the data page to the subclass.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;

/**
 * The keystore utilities' part that data encryption uses. A key handed to a keystore's data page
 * (a customer data key to wrap, or a wrapped one to unwrap) is stored here under the keystore
 * name and a one-time random number, the data page reads it back by the same name with getCDK,
 * and gives back the master key record; a key is read once and then forgotten.
 * The keystore, certificate and JWK members of KeyStoreUtils, and the run of the data page, are
 * the engine's keystore implementation's, which extends this class.
 */
public abstract class PegaKeyStoreUtils implements KeyStoreUtils
{
  private static final SecureRandom gRandom = new SecureRandom();

  private static final Map<String, byte[]> gHandedKeys = new ConcurrentHashMap<String, byte[]>();

  /**
   * A one-time random number that names one key handed to a data page.
   */
  public String getSecureRandomNumber()
  {
    // Masking with Long.MAX_VALUE clears the sign bit, so the name is a decimal number from 0 to
    // 9223372036854775807; a draw of -1 becomes that maximum.
    return Long.toString(gRandom.nextLong() & Long.MAX_VALUE);
  }

  public void setCDK(String aKeystoreId, String aAlias, byte[] aCDK)
  {
    // The array is cloned, so a caller that wipes or reuses its own array afterwards leaves the
    // stored key intact; a second setCDK for the same pair replaces the first.
    gHandedKeys.put(aKeystoreId + "/" + aAlias, aCDK.clone());
  }

  public byte[] getCDK(String aKeystoreId, String aAlias)
  {
    // remove makes the read destructive: a second getCDK for the same pair, or one for a pair
    // never set, returns null.
    return gHandedKeys.remove(aKeystoreId + "/" + aAlias);
  }

  /**
   * Runs the data page named by the keystore page (its pySourceDataPage, with the keystore page's
   * secureRandom naming the key handed over) with the given access group, and gives back the
   * master key record it returns.
   */
  public abstract CustomMasterKey getMasterKeyFromDataPage(PublicAPI aTools, ClipboardPage aKeystorePage, String aAccessGroup);
}
