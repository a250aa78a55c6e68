package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//
// static container for JDBCFileImpl entries
// we simply manage it as a map (name->JDBCFileImpl)

public class JDBCFileImplCache
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: JDBCFileImplCache.java,v 1.2 2006/04/26 21:05:51 devuser Exp $");

  /**
   * Shared by all threads; each single get/put/remove is synchronized, but a get followed by a put
   * is not, so two callers may both build an entry and the later put wins.
   */
  private static final Map oEntries = Collections.synchronizedMap(
    new HashMap());

  /**
   * Returns null for a null specification; otherwise one cached instance per key, built on first
   * request with the storage and prefix of that call.
   */
  static public JDBCFileImpl getFileImpl(JDBCStorage aStorage,
    String aURLPrefix, String aFileSpecification)
  {
    // special case for directories
    String sLookupSpec = aFileSpecification;
    if(sLookupSpec==null) return null;
    // Strips one trailing slash so "a/b/" and "a/b" share a key; "a/b//" still keys as "a/b/".
    if(sLookupSpec.endsWith("/")) {
      sLookupSpec = sLookupSpec.substring(0,sLookupSpec.length()-1);
    }

    // do we have it ?
    JDBCFileImpl jfiEntry = (JDBCFileImpl)oEntries.get(sLookupSpec);
    if(jfiEntry==null) {
      // nope, build a new instance and store it for further reference
      jfiEntry = new JDBCFileImpl(aStorage, aURLPrefix, aFileSpecification);
      oEntries.put(sLookupSpec,jfiEntry);
    }

    return jfiEntry;
  }        // getFileImpl

  /**
   * Keeps the entry but clears its cached content; an unknown or null specification does nothing.
   */
  static public void resetEntry(String aFileSpecification)
  {
    // special case for directories
    String sLookupSpec = aFileSpecification;
    if(sLookupSpec==null) return;
    if(sLookupSpec.endsWith("/")) {
      sLookupSpec = sLookupSpec.substring(0,sLookupSpec.length()-1);
    }

    // do we have it ?
    JDBCFileImpl jfiEntry = (JDBCFileImpl)oEntries.get(sLookupSpec);
    if(jfiEntry!=null) {
      jfiEntry.clearCachedContent();
    }
  }

  static public void removeEntry(String aFileSpecification)
  {
    // special case for directories
    String sLookupSpec = aFileSpecification;
    if(sLookupSpec==null) return;
    if(sLookupSpec.endsWith("/")) {
      sLookupSpec = sLookupSpec.substring(0,sLookupSpec.length()-1);
    }

    // remove it
    JDBCFileImpl jfiEntry = (JDBCFileImpl)oEntries.remove(sLookupSpec);
    if(jfiEntry!=null) {
      jfiEntry.clearCachedContent();
    }
  }        // removeEntry

} // JDBCFileImplCache
