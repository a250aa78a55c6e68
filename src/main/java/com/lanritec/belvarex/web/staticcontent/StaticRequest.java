/*
 * Holds the state of one static-resource request: its name, URL, opened stream and a lookup status
 * that callers set as they resolve the resource. The JavaScript, bundle and not-cacheable flags
 * are worked out once in the constructor from the name and rule type given there, so a later
 * setResourceName leaves them unchanged. Callers using checksummed names set the marker index
 * first, then call normalizeResourceName, then read getNormalizedResourceName.
 */
package com.lanritec.belvarex.web.staticcontent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.InputStream;

public class StaticRequest
{
  /**
   * Registers this class's version string with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register(
  "$Id: StaticRequest.java 15320 2011-10-13 01:34:56Z SampleUser $");


  public static final int STATUS_NOT_FOUND = 1;
  public static final int STATUS_FORCE_DB_LOOKUP = 2;
  public static final int STATUS_FOUND = 3;

  private String mResourceName;
  private String mResourceURL;
  
  private InputStream mInputStream = null;
  
  /**
   * Stays STATUS_NOT_FOUND until setStatus records one of the three status constants.
   */
  private int mStatus = STATUS_NOT_FOUND;
  
  private boolean mIsJavaScript;
  private boolean mIsBundleType;
  
  /**
   * -1 means no marker has been set; normalizeResourceName needs a value from 0 to the name
   * length, or substring throws.
   */
  private int mCheckSumMarkerIndex = -1;
  private String mNormalizedFileName = null; 
  private String mRuleType;  
  
  private boolean isNotCacheable;


  public StaticRequest(String aResourceName, String aRuleType)
  {      
    mResourceName = aResourceName;    
    // indexOf greater than 0 requires ".js" after the first character, so a name that begins with
    // ".js" is not flagged.
    mIsJavaScript = StringUtils.toLowerCase(null, aResourceName).indexOf(".js") > 0;
    mRuleType = aRuleType;
    mIsBundleType = "Rule-File-Bundle".equals(mRuleType);
    // The prefix check is case-sensitive.
    isNotCacheable = mResourceName.startsWith("ServiceExport/");
  }
  
  protected String getResourceName()
  {
    return mResourceName;
  }

  public void setResourceName(String aResource)
  {
      mResourceName = aResource;
  }

  /**
   * Returns the URL for the resource
   */
  protected String getResourceURL() {
	return mResourceURL;
  }

  /**
   * Set URL for the resource
   */
  public void setResourceURL(String aResourceURL) {
	mResourceURL = aResourceURL;
  }


  public InputStream getInputStream()
  {
      return mInputStream;
  }
  
  public void setInputStream(InputStream aInputStrem)
  {
      mInputStream = aInputStrem;
  }
  
  public void setStatus(int aStatus)
  {
     mStatus = aStatus;
  }
  
  public int getStatus()
  {
     return mStatus;
  }

  public boolean isJavaScript()
  {
      return mIsJavaScript;
  }

  public void setChecksumMarkerIndex(int aCheckSumMarkerIndex)
  {
     mCheckSumMarkerIndex = aCheckSumMarkerIndex;
  }

  // Cuts the name at the checksum marker and re-appends the original file extension
  public void normalizeResourceName()
  {
     // Example: "lib/main.abc123.js" with marker index 8 gives "lib/main", then extension "js", so
     // the result is "lib/main.js".
     String sFileName = mResourceName.substring(0,  mCheckSumMarkerIndex);
     // The extension is taken from the last dot of the full name, not of the cut part.
     int nFileSep = mResourceName.lastIndexOf('.');
     if (nFileSep !=-1)
     {
        String sFileExtension = mResourceName.substring(nFileSep + 1);
        mNormalizedFileName = StringUtils.concat(
                                0, 
                                sFileName, 
                                ".", 
                                sFileExtension);
     }
     else
     {
        // With no dot anywhere, the cut name is used as is.
        mNormalizedFileName = sFileName;
     }
  }
  
  public String getNormalizedResourceName()
  {
     return mNormalizedFileName;
  }

  public String getRuleType()
  {
     return mRuleType;
  }

  public boolean isBundleType()
  {
     return mIsBundleType;
  }
  
  public boolean isNotCacheable() {
	return this.isNotCacheable;
  }
    
}
