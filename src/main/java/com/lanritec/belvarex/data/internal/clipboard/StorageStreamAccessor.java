/*
 * Reads string values out of a serialized storage stream given as bytes. The constructor wraps the
 * bytes in a StorageStream, and when that stream cannot handle complex references it also has a
 * pooled clipboard page adopt the stream. getStringValue then answers through that page when one
 * exists and through the stream otherwise.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

public class StorageStreamAccessor
{
 /**
   * The version.
   **/
  private static final String VERSION = ModuleVersion.register("$Id: StorageStreamAccessor.java 95219 2014-06-25 11:06:16Z DevUser $");
  private static final LogHelper oLog = new LogHelper(StorageStreamAccessor.class);

  private StorageStream mStream;

  private ClipboardPageImpl mPage;
  private boolean mAtomicLookupOnly;
  
  /**
   * Because this constructor is private, callers outside the class must use the byte-array
   * constructor.
   */
  private StorageStreamAccessor()
  {
    
  }
  
  public StorageStreamAccessor(byte[] aStream) throws InvalidStreamError
  {
    mStream = StorageStreamCommonImpl.create(aStream, false, null);
    // Only a stream that cannot resolve complex references gets a page, and getStringValue tests
    // mPage rather than this flag to choose its path.
    mAtomicLookupOnly = ! mStream.canHandleComplexReferences();
    if(mAtomicLookupOnly)
    {
      mPage = (ClipboardPageImpl) ClipboardPageFactoryImpl.acquire();
      mPage.adoptStreamForm(mStream);
    }
  }

  public String getStringValue(String aReference) 
  {
    String result = null;
    try
    {
      if(mPage != null)
      {
        result = mPage.getString(aReference);
      } else
      {
        result = mStream.getStringValueFromStream(aReference);
      }
    } catch (PRRuntimeException e)
    {
      // unresolvable references yield no value
      result = null;
    }
    // Null means either the reference had no value or resolving it threw a PRRuntimeException;
    // callers cannot tell these apart.
    return result;
  }
}
