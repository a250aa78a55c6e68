/*
 * Holds the identity and metadata of one jar entry in mutable fields. Jar, package and class name
 * identify the file; hash, timestamps, codeset, codeset version, patch date and state describe the
 * stored copy. The timestamp setters drop sub-second precision so values compare at whole seconds.
 * isSameFile matches on the three identity fields alone, so the same file from different codeset
 * versions or patches counts as one.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * A ResourceDescriptor describes a class in a jar.
 */
public class ResourceDescriptorImpl 
	implements Serializable, ResourceDescriptor 
{
  private static final String VERSION = "$Id: ResourceDescriptorImpl.java 5935 2010-08-24 19:53:53Z devuser4 $";
  
  private static final long serialVersionUID = 1L;
	
  /**
   * Jar, package and class name start as empty strings; the other text and time fields stay null
   * until set.
   */
  protected String mJar = "";
  protected String mPackage = "";
  protected String mClassName = "";
  protected String mVersionInfo = null;
  protected String mSHA1Hash = null;
  protected Timestamp mLastModified = null;
  protected String mCodeset = null;
  protected String mCodesetVersion = null;
  protected Timestamp mPatchdate = null;
  protected int mState = 0;
  
  //By default we will not force single patch level per version.
  protected boolean mForceSinglePatchLevel = false;
  
  public boolean isForceSinglePatchLevel() {
    return mForceSinglePatchLevel;
  }
  
  public void setForceSinglePatchLevel(boolean aForceSinglePatchLevel) {
    mForceSinglePatchLevel = aForceSinglePatchLevel;
  }

	
	
  public String getJar()
  {
    return mJar;
  }
  
  public void setJar(String aJar)
  {
    mJar = aJar;
  }
  
  public String getPackage()
  {
    return mPackage;
  }
  
  public void setPackage(String aPackage)
  {
    mPackage = aPackage;
  }
  
  public String getClassName()
  {
    return mClassName;
  }
  
  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }
  
  public String getVersionInfo()
  {
    return mVersionInfo;
  }
  
  public void setVersionInfo(String aVersionInfo)
  {
    mVersionInfo = aVersionInfo;
  }
  
  public String getSHA1Hash() 
  {
    return mSHA1Hash;
  }
  
  public void setSHA1Hash(String aSHA1Hash)
  {
    mSHA1Hash = aSHA1Hash;
  }	
  
  public Timestamp getLastModified() 
  {
    return mLastModified;
  }

  /**
   * Keeps the caller's Timestamp object and zeroes its nanoseconds, so the caller's instance
   * changes too. A null argument throws at setNanos. Example: 12:00:05.789 becomes 12:00:05.000.
   */
  public void setLastModified(Timestamp aLastModified)
  {
    mLastModified = aLastModified;
    
    // truncate to whole seconds
    mLastModified.setNanos(0);
  }

  /**
   * Builds a new Timestamp from epoch milliseconds and drops the sub-second part, so 1500 ms
   * becomes 1000 ms.
   */
  public void setLastModified(long aLastModified)
  {
    mLastModified = new Timestamp(aLastModified);

    // truncate to whole seconds
    mLastModified.setNanos(0);
  }
  
  public String getCodeset() 
  {
    return mCodeset;
  }
  
  public void setCodeset(String aCodeset)
  {
    mCodeset = aCodeset;
  }
  
  public String getCodesetVersion() 
  {
    return mCodesetVersion;
  }
  
  public void setCodesetVersion(String aCodesetVersion)
  {
    mCodesetVersion = aCodesetVersion;
  }
  
  public Timestamp getPatchdate() 
  {
    return mPatchdate;
  }
  
  /**
   * Like setLastModified, this keeps the caller's Timestamp and truncates it; the argument must
   * not be null.
   */
  public void setPatchdate(Timestamp aPatchdate)
  {
    mPatchdate = aPatchdate;
    
    // truncate to whole seconds
    mPatchdate.setNanos(0);
  }
  
  public int getState() 
  {
    return mState;
  }

  public void setState(int mState) {
    this.mState = mState;
  }

  /**
   * Objects.equals lets null names match each other instead of throwing, but theOtherDescriptor
   * itself must not be null.
   */
  @Override
  public boolean isSameFile(ResourceDescriptor theOtherDescriptor)
  {
    return Objects.equals(getJar(), theOtherDescriptor.getJar()) &&
           Objects.equals(getPackage(), theOtherDescriptor.getPackage()) &&
           Objects.equals(getClassName(), theOtherDescriptor.getClassName());
    //we don't compare code set version and patchdate
  }
}
