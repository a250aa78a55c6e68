package com.lanritec.belvarex.priv.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Cached dictionary entry. It is serializable, and it records access and load times so that
 * eviction can use age and use.
 */
public interface Conclusion extends PREngineCache, Serializable, SequencedEntry {

  /**
   * Constant VERSION from ModuleVersion.register()
   */
  static final String VERSION = ModuleVersion.register("$Id: Conclusion.java 102007 2014-08-22 05:43:35Z AlexMorgan $");

  /**
   * Default Prune age is 1 hour
   */
  static final long DEFAULT_PRUNEAT_AGE = 60 * 60 * 1000;

  /**
   * return the (class) name of the conclusion. If multiple attributes were used to construct the name, then the first
   * (alphabetical order) is arbitrarily returned.
   */
  public String getName();

  /**
   * Type name of the conclusion, for example the sType of a subtype.
   */
  public String getTypeName();

  /**
   * return the prid of the conclusion. If multiple attributes were used to construct the prid, then the first
   * (alphabetical order) is arbitrarily returned.
   */
  public int getTypeID();
  
  /**
   * returns the version of the database row pointed to by this conclusion.
   */
  public String getVersion();
  
  /**
   * returns an array of dependencies for this conclusion. Dependencies are expressed in attribute names
   */
  public String[] getDependencies();
  
  /**
   * Return the value in milliseconds since January 1, 1970 GMT that this object should be pruned.
   */
  public long getPruneAtAge();

  /**
   * set the last access time for this class info.
   */
  public void setLastAccessTime(long arg);

  /**
   * get the last access time for this class info. This value is returned in milliseconds since January 1, 1970 GMT.
   */
  public long getLastAccessTime();

  /**
   * set the time when the conclusion was loaded to the cache
   */
  public void setLoadTimeToMemory();

  /**
   * returns the time when the conclusion was loaded to the cache
   */
  public long getLoadTimeToMemory();  
  
  /**
   * returns if this conclusion type is required to be reflected in the database
   */
  public boolean shouldBeReflectedInDatabase();
  
  /**
   * Use to check if this conclusion is already reflecting in the database
   * If shouldBeReflectedInDatabase() returns false, this will also return false
   */
  public boolean isReflectingInDatabase();

  /**
   * A successful insert against the database was performed
   */
  public void setReflectingInDatabase();
  
  /**
   * Dump the data
   */
  public void dump(PrintWriter out);

  /**
   * returns the name for this conclusion initialized from a given dependency value store
   */
  public String getNameFromDependency(StringMap dependencyValues);

  /**
   * @param thr @param out
   * @return true if the object is valid; false if not
   */
  public boolean validate(PRThread thr, PrintWriter out);

  /**
   * Lets a refresh drop only those conclusions that the given key affects.
   */
  public boolean requiresInvalidation(String refreshKey);
  
}
