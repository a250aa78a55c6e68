/*
 * Carries one wrapped data key and its bookkeeping between the key caches and their users as a
 * serializable bean. Every field is set through its setter and read back unchanged. Nothing is
 * checked, so any field may be null or zero until a setter fills it.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import java.io.Serializable;
import java.util.Date;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A cipher data key as the key caches hold it: the key in its wrapped (encrypted) form with the
 * initialisation vector it was wrapped with, its id, the version of the key format, when it was
 * made and after how many days it is to be rotated.
 */
public class EncryptedDataKey implements Serializable
{
  /**
   * A fixed serial version lets serialized copies be read back while the fields stay compatible.
   */
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: EncryptedDataKey.java $");

  private String mKid;
  private byte[] mEncryptedDataKey;
  private byte[] mIv;
  private Date mCreationDate;
  private int mRotationInterval;
  private String mCDKVersion;

  public String getKid()
  {
    return mKid;
  }

  public void setKid(String aKid)
  {
    mKid = aKid;
  }

  /**
   * The array itself is returned, not a copy, so a caller's changes reach the cached key; the same
   * holds for getIv and both setters.
   */
  public byte[] getEncryptedDataKey()
  {
    return mEncryptedDataKey;
  }

  public void setEncryptedDataKey(byte[] aEncryptedDataKey)
  {
    mEncryptedDataKey = aEncryptedDataKey;
  }

  public byte[] getIv()
  {
    return mIv;
  }

  public void setIv(byte[] aIv)
  {
    mIv = aIv;
  }

  public Date getCreationDate()
  {
    return mCreationDate;
  }

  public void setCreationDate(Date aCreationDate)
  {
    mCreationDate = aCreationDate;
  }

  /** Days after its creation at which the key is rotated. */
  public int getRotationInterval()
  {
    return mRotationInterval;
  }

  public void setRotationInterval(int aRotationInterval)
  {
    mRotationInterval = aRotationInterval;
  }

  public String getCDKVersion()
  {
    return mCDKVersion;
  }

  public void setCDKVersion(String aCDKVersion)
  {
    mCDKVersion = aCDKVersion;
  }
}
