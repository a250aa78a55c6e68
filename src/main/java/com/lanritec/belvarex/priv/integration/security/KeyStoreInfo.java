/*
 * Pairs a key store, fixed at construction, with a key password that can be set or replaced later.
 */
package com.lanritec.belvarex.priv.integration.security;

import java.security.KeyStore;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A loaded key store together with the password of its keys, as the SSL set-up of connectors
 * needs both.
 */
public class KeyStoreInfo
{
  public static final String VERSION = ModuleVersion.register("$Id: KeyStoreInfo.java $");

  private final KeyStore mKeystore;

  /**
   * Not final and not set by the constructor, so it reads null until setKeyStorePass is called.
   */
  private String mKeyStorePass;

  public KeyStoreInfo(KeyStore aKeystore)
  {
    mKeystore = aKeystore;
  }

  public KeyStore getKeystore()
  {
    return mKeystore;
  }

  public String getKeyStorePass()
  {
    return mKeyStorePass;
  }

  public void setKeyStorePass(String aKeyStorePass)
  {
    mKeyStorePass = aKeyStorePass;
  }
}
