package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Builds DataStoreFileImpl objects; every call returns a new instance and shares none.
 */
public class DataStoreFileImplCache
{
  /**
   * Version String for VCS
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Creates a file impl for this storage engine.
   * 
   * @return the new file impl, or null if no file specification was given
   */
  public static DataStoreFileImpl getFileImpl(DataStoreStorage aStorage, String aURLPrefix, String aFileSpecification)
  {
    DataStoreFileImpl jfiEntry;
    String sLookupSpec = aFileSpecification;

    // A null specification returns null instead of a file object.
    if (sLookupSpec == null)
    {
      return null;
    }

    if (sLookupSpec.endsWith("/"))
    {
      sLookupSpec = sLookupSpec.substring(0, sLookupSpec.length() - 1);
    }

    // The path is passed as given, trailing '/' included.
    jfiEntry = new DataStoreFileImpl(aStorage, aURLPrefix, aFileSpecification);
    return jfiEntry;
  }

}
