package com.lanritec.belvarex.integration.engine.internal.services.soap.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Holds the message data and the WSS profile, keystore and truststore pages
 * used during SOAP security processing.
 */
public abstract class SecurityInfo
{

  private static final String VERSION = ModuleVersion.register("$Id: SecurityInfo.java 104005 2014-09-08 10:17:57Z devuser2 $"); //$NON-NLS-1$

  /**
   * The array is stored and returned as the same reference, so changes made by a caller after
   * setting or getting it show up here too.
   */
  private byte[] dataBytes = null;

  /**
   * All three pages start null and stay null until set, so readers must allow for any of them
   * being absent.
   */
  private ClipboardPage wssProfilePage = null;
  private ClipboardPage truststorePage = null;
  private ClipboardPage keyStorePage = null;

  public SecurityInfo()
  {
    super();
  }
  /**
   * @return the dataBytes
   */
  public byte[] getDataBytes()
  {
    return dataBytes;
  }

  /**
   * @param dataBytes the dataBytes to set
   */
  public void setDataBytes(byte[] dataBytes)
  {
    this.dataBytes = dataBytes;
  }

  /**
   * @return the wssProfilePage
   */
  public ClipboardPage getWssProfilePage()
  {
    return wssProfilePage;
  }

  /**
   * @param wssProfilePage the wssProfilePage to set
   */
  public void setWssProfilePage(ClipboardPage wssProfilePage)
  {
    this.wssProfilePage = wssProfilePage;
  }

  /**
   * @return the keyStorePage
   */
  public ClipboardPage getKeyStorePage()
  {
    return keyStorePage;
  }

  /**
   * @param keyStorePage the keyStorePage to set
   */
  public void setKeyStorePage(ClipboardPage keyStorePage)
  {
    this.keyStorePage = keyStorePage;
  }

  /**
   * @return the truststorePage
   */
  public ClipboardPage getTruststorePage()
  {
    return truststorePage;
  }

  /**
   * @param truststorePage the truststorePage to set
   */
  public void setTruststorePage(ClipboardPage truststorePage)
  {
    this.truststorePage = truststorePage;
  }

}
