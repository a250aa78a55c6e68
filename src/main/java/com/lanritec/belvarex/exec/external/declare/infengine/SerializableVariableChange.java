package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * Implementation of VariableChange for Caching and Cloning.
 */

public class SerializableVariableChange implements Serializable
{

  /**
   * Fixed at 1; changing fields without changing this makes older cached streams load into the new
   * layout.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Static field, so it is not part of the serialized form.
   */
  private static final String VERSION = ModuleVersion.register("$Id: SerializableVariableChange.java 156648 2015-10-05 09:06:30Z DeveloperF $");

  /**
   * Snapshot of a VariableChange that holds plain values and page streams instead of live
   * clipboard objects, so it can be cached and cloned through serialization.
   */
  private String mParentPagePath;
  private String mClassName;
  private String mPropertyName;
  private int mFlavor;
  private int mScope;
  private char mEvaluationMode;
  private char mPropertyMode;
  private String mPropertyKey;
  private boolean mIsTarget;
  private String mRulesThatUseString;
  private long mAccessCount;

  /**
   * Both paths default to "" rather than null, unlike the other string fields.
   */
  private String mPropertyPath = "";
  private String mFullPropertyPath = "";

  /**
   * Streamed page bytes; toString prints only their length, and prints null when no stream is set.
   */
  private byte[] mPropertyPageStream;
  private byte[] mParentPageStream;

  private String mPropertyPageStreamKey;

  /**
   * Each element is an inner class instance and serializes together with its enclosing
   * SerializableVariableChange.
   */
  private List<SerializableReferenceAndContext> mReferences;

  /**
   * @return the mParentPagePath
   */
  public String getParentPagePath()
  {
    return mParentPagePath;
  }

  /**
   * @param aParentPagePath the mParentPagePath to set
   */
  public void setParentPagePath(String aParentPagePath)
  {
    mParentPagePath = aParentPagePath;
  }


  /**
   * @return the mClassName
   */
  public String getClassName()
  {
    return mClassName;
  }

  /**
   * @param aClassName the mClassName to set
   */
  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }
  /**
   * @return the mPropertyName
   */
  public String getPropertyName()
  {
    return mPropertyName;
  }

  /**
   * @param aPropertyName the mPropertyName to set
   */
  public void setPropertyName(String aPropertyName)
  {
    mPropertyName = aPropertyName;
  }

  /**
   * @return the mFlavor
   */
  public int getFlavor()
  {
    return mFlavor;
  }

  /**
   * @param aFlavor the mFlavor to set
   */
  public void setFlavor(int aFlavor)
  {
    mFlavor = aFlavor;
  }

  /**
   * @return the mScope
   */
  public int getScope()
  {
    return mScope;
  }

  /**
   * @param aScope the mScope to set
   */
  public void setScope(int aScope)
  {
    mScope = aScope;
  }

  /**
   * @return the mEvaluationMode
   */
  public char getEvaluationMode()
  {
    return mEvaluationMode;
  }

  /**
   * @param aEvaluationMode the mEvaluationMode to set
   */
  public void setEvaluationMode(char aEvaluationMode)
  {
    mEvaluationMode = aEvaluationMode;
  }

  /**
   * @return the mPropertyMode
   */
  public char getPropertyMode()
  {
    return mPropertyMode;
  }

  /**
   * @param aPropertyMode the mPropertyMode to set
   */
  public void setPropertyMode(char aPropertyMode)
  {
    mPropertyMode = aPropertyMode;
  }


  /**
   * @return the mPropertyPath
   */
  public String getPropertyPath()
  {
    return mPropertyPath;
  }

  /**
   * @param aPropertyPath the mPropertyPath to set
   */
  public void setPropertyPath(String aPropertyPath)
  {
    mPropertyPath = aPropertyPath;
  }

  /**
   * @return the mFullPropertyPath
   */
  public String getFullPropertyPath()
  {
    return mFullPropertyPath;
  }

  /**
   * @param aFullPropertyPath the mFullPropertyPath to set
   */
  public void setFullPropertyPath(String aFullPropertyPath)
  {
    mFullPropertyPath = aFullPropertyPath;
  }

  /**
   * @return the mPropertyPageStream
   */
  public byte[] getPropertyPageStream()
  {
    return mPropertyPageStream;
  }

  /**
   * @param aPropertyPageStream the mPropertyPageStream to set
   */
  public void setPropertyPageStream(byte[] aPropertyPageStream)
  {
    mPropertyPageStream = aPropertyPageStream;
  }

  /**
   * @return the mParentPageStream
   */
  public byte[] getParentPageStream()
  {
    return mParentPageStream;
  }

  /**
   * @param aParentPageStream the mParentPageStream to set
   */
  public void setParentPageStream(byte[] aParentPageStream)
  {
    mParentPageStream = aParentPageStream;
  }

  /**
   * @return the mPropertyPageStreamKey
   */
  public String getPropertyPageStreamKey()
  {
    return mPropertyPageStreamKey;
  }

  /**
   * @param aPropertyPageStreamKey the mPropertyPageStreamKey to set
   */
  public void setPropertyPageStreamKey(String aPropertyPageStreamKey)
  {
    mPropertyPageStreamKey = aPropertyPageStreamKey;
  }

  /**
   * @return the mReferences
   */
  public List<SerializableReferenceAndContext> getReferences()
  {
    return mReferences;
  }

  /**
   * @param aReferences the mReferences to set
   */
  public void setReferences(List<SerializableReferenceAndContext> aReferences)
  {
    mReferences = aReferences;
  }

  /**
   * @return the mPropertyKey
   */
  public String getPropertyKey()
  {
    return mPropertyKey;
  }

  /**
   * @param mPropertyKey the mPropertyKey to set
   */
  public void setPropertyKey(String mPropertyKey)
  {
    this.mPropertyKey = mPropertyKey;
  }

  /**
   * @return the mRulesThatUseString
   */
  public String getRulesThatUseString()
  {
    return mRulesThatUseString;
  }

  /**
   * @param mRulesThatUseString the mRulesThatUseString to set
   */
  public void setRulesThatUseString(String mRulesThatUseString)
  {
    this.mRulesThatUseString = mRulesThatUseString;
  }

  /**
   * @return the mIsTarget
   */
  public boolean isTarget()
  {
    return mIsTarget;
  }

  /**
   * @param mIsTarget the mIsTarget to set
   */
  public void setIsTarget(boolean mIsTarget)
  {
    this.mIsTarget = mIsTarget;
  }
  
  /**
   * @return the mAccessCount
   */
  public long getAccessCount()
  {
    return mAccessCount;
  }
  /**
   * @param accessCount the mAccessCount to set
   */
  public void setAccessCount(long accessCount)
  {
    this.mAccessCount = accessCount;
  }

  /**
   * Non-static inner class: every instance keeps a reference to its outer object, which is
   * serialized along with it, so it can only be created through an existing
   * SerializableVariableChange.
   */
  public class SerializableReferenceAndContext implements Serializable
  {

    private static final long serialVersionUID = 1L;

    private String mTopLevelPageName;
    private String mFullPropertyPath = "";

    private byte[] mParentPageStream;
    private String mParentPagePath;

    /**
     * False by default; when true the reference's parent comes from the changed property's parent
     * rather than from its own mParentPageStream.
     */
    private boolean copyReferenceParentFromChangedPropertyParent = false;

    /**
     * @return the mTopLevelPageName
     */
    public String getTopLevelPageName()
    {
      return mTopLevelPageName;
    }

    /**
     * @param mTopLevelPageName the mTopLevelPageName to set
     */
    public void setTopLevelPageName(String mTopLevelPageName)
    {
      this.mTopLevelPageName = mTopLevelPageName;
    }

    /**
     * @return the mFullPropertyPath
     */
    public String getFullPropertyPath()
    {
      return mFullPropertyPath;
    }

    /**
     * @param mFullPropertyPath the mFullPropertyPath to set
     */
    public void setFullPropertyPath(String mFullPropertyPath)
    {
      this.mFullPropertyPath = mFullPropertyPath;
    }

    /**
     * @return the mParentPageStream
     */
    public byte[] getParentPageStream()
    {
      return mParentPageStream;
    }

    /**
     * @param mParentPageStream the mParentPageStream to set
     */
    public void setParentPageStream(byte[] mParentPageStream)
    {
      this.mParentPageStream = mParentPageStream;
    }

    /**
     * @return the mParentPagePath
     */
    public String getParentPagePath()
    {
      return mParentPagePath;
    }

    /**
     * @param mParentPagePath the mParentPagePath to set
     */
    public void setParentPagePath(String mParentPagePath)
    {
      this.mParentPagePath = mParentPagePath;
    }

    public boolean isCopyReferenceParentFromChangedPropertyParent()
    {
      return copyReferenceParentFromChangedPropertyParent;
    }

    public void setCopyReferenceParentFromChangedPropertyParent(boolean copyReferenceParentFromChangedPropertyParent)
    {
      this.copyReferenceParentFromChangedPropertyParent = copyReferenceParentFromChangedPropertyParent;
    }

    @Override
    public String toString()
    {
      // Prints the stream length instead of the bytes, to keep log output short.
      return "SerializableReferenceAndContext [mTopLevelPageName=" + mTopLevelPageName + ", mFullPropertyPath="
          + mFullPropertyPath + ", mParentPageStream=" + (mParentPageStream != null ? mParentPageStream.length : null)
          + ", mParentPagePath=" + mParentPagePath + ", copyReferenceParentFromChangedPropertyParent="
          + copyReferenceParentFromChangedPropertyParent + "]";
    }

  }

  @Override
  public String toString()
  {
    // Stream fields show as sizes or null; mReferences is printed through each element's toString.
    return "SerializableVariableChange [mParentPagePath=" + mParentPagePath + ", mClassName=" + mClassName + ", mPropertyName=" + mPropertyName
        + ", mFlavor=" + mFlavor + ", mScope=" + mScope + ", mEvaluationMode=" + mEvaluationMode + ", mPropertyMode=" + mPropertyMode
        + ", mPropertyKey=" + mPropertyKey + ", mIsTarget=" + mIsTarget + ", mRulesThatUseString=" + mRulesThatUseString + ", mAccessCount="
        + mAccessCount + ", mPropertyPath=" + mPropertyPath + ", mFullPropertyPath=" + mFullPropertyPath + ", mPropertyPageStream size="
        + (mPropertyPageStream != null ? mPropertyPageStream.length : null) + ", mParentPageStream="
        + (mParentPageStream != null ? mParentPageStream.length : null) + ", mPropertyPageStreamKey=" + mPropertyPageStreamKey + ", mReferences="
        + mReferences + "]";
  }

}
