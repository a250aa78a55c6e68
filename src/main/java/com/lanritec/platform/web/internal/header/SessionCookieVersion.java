package com.lanritec.platform.web.internal.header;

import com.lanritec.belvarex.priv.web.HTTPOperationException;

/**
 * The versions of the session cookie, each with its version identifier and expected length.
 */
public enum SessionCookieVersion {

  /**
   * VERSION_0 is recognised by length alone, so its identifier is never compared.
   */
  VERSION_0("0", 33),
  VERSION_1("A",34);

  private String mValue;
  private int mRequestorIdLength;

  SessionCookieVersion(String aValue, int aCookieLength){
    this.mValue = aValue;
    this.mRequestorIdLength = aCookieLength;
  }

  public String getVersion()
  {
    return mValue;
  }

  public int getLength()
  {
    return mRequestorIdLength;
  }

  /**
   * This will return the version based on the cookie length if the length didn't match with
   * the existing length it will return based on its value else it will throw {@link HTTPOperationException}
   *
   * @param aValue actual cookie value
   * @return session cookie version
   */
  public static SessionCookieVersion get(String aValue){
    // Length is checked first, so a 33-character value is VERSION_0 even if it ends in "A".
    SessionCookieVersion version = null;

    int length = aValue.length();
    String versionIdentifier = getVersionIdentifer(aValue);

    // A value of any other length counts as VERSION_1 only if its last character is "A"; anything
    // else is refused with 403.
    if(VERSION_0.mRequestorIdLength == length){
      version = VERSION_0;
    }
    else if(versionIdentifier.equals(VERSION_1.getVersion())){
      version = VERSION_1;
    } else {
      throw new HTTPOperationException(403,"Invalid cookie version");
    }
    return version;
  }

  /**
   *
   * @param aValue cookie value.
   * @return the cookie version identifier.
   */
  private static String getVersionIdentifer(String aValue){
    // An empty value gives substring(-1), which throws and is turned into a 403.
    String versionIdentifier = null ;
    int length = aValue.length();
    try{
      versionIdentifier = aValue.substring(length - 1);
    }
    catch (StringIndexOutOfBoundsException e){
      throw new HTTPOperationException(403,"Invalid version cookie identifier",e);

    }
    return versionIdentifier;
  }
}
