package com.lanritec.belvarex.priv.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * conclusions are derived attributes stored on the Requestor Page Computing conclusions on the
 * fly will be performed in the activity context, thus will be stored in a weak hash map attached to
 */
public interface Conclusion extends PREngineCache, Serializable, SequencedEntry {
  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public final static String VERSION = ModuleVersion.register("$Id: Conclusion.java 0 2019-10-10 14:59:45Z - $");
  public final static String COPYRIGHT = "Copyright (c) 2004 Example Vendor Inc.";

  /**
   * DEFAULT_PRUNEAT_AGE is 1 hour
   */
  public static final long DEFAULT_PRUNEAT_AGE = 1000 * 60 * 60;

  /**
   * Get the name of the Conclusion.
   *
   * @return Returns name of conclusion
   */
  String getName();

  /**
   * Get the class name for the Conclusion
   *
   * @return Returns class name of the conclusion
   */
  String getTypeName();

  /**
   * If 1 then it is Conclusion else 0
   *
   * @return If 1 Conclusion
   */
  int getTypeID();

  /**
   * Returns empty string if the version of the conclusion does not matters
   *
   * @return Returns version of the conclusion
   */
  String getVersion();

  /**
   * Each conclusion may depend on multiple parameters of the StringMap.
   * For example a WorkParty type of conclusion may depend on pyWorkID as well as pyWorkParty.
   * The first entry may be referred to as being TLDD, the second entry being SLDD.
   *
   * <!-- PLEASE NOTE --> if you return two entries here, you will not have direct access
   * to the level to which the complete dependency applies. The runtime only maintains entries for
   * the TLDD or SLDD level.
   *
   * @return Returns list of dependencies
   */
  String[] getDependencies();

  /**
   * Retrieve the age beyond which a Conclusion can be discarded for memory economy.
   *
   * <!-- PLEASE NOTE --> if you create your own Conclusion implementation you must implement this
   * method. Some base classes may yield DEFAULT_PRUNEAT_AGE if the property is not available.
   *
   * @return Returns discard time for conclusion
   */
  long getPruneAtAge();

  /**
   * Conclusions are accessed from different threads. This allows to track last access of objects
   * when being accessed under different requestors.
   *
   * @param accessTime From when the access occurred
   */
  void setLastAccessTime(long accessTime);

  /**
   * Conclusions are accessed from different threads. This allows to track last access of objects
   * when being accessed under different requestors.
   *
   * @return Returns last access time of the conclusion
   */
  long getLastAccessTime();

  /**
   * Indicates whether instances of a Conclusion should be reflected in the database to be
   * searchable.
   * <p>
   * Standard Activities:
   * </p>
   * <ul>
   * <li>If this function returns <code>true</code>, the dao will persist new instances given and
   * determine the next unique key upon creation of a class of this type</li>
   * <li>If set to <code>false</code>, no database entry will be made</li>
   * </ul>
   *
   * @return <code>true</code> if the conclusion should be reflected in the database
   */
  boolean shouldBeReflectedInDatabase();

  /**
   * Intended for convenience only. An instance has been made permanent by persistLocalLargeObjects
   * or any other dao call that persists the entity into the database.
   *
   * @return <code>true</code> if the conclusion is already in database
   */
  boolean isReflectingInDatabase();

  /**
   * @see Conclusion#isReflectingInDatabase()
   */
  void setReflectingInDatabase();

  /**
   * Dump the Conclusion as a string for debugging purposes.
   *
   * @param aOut Stream to write dump to
   */
  void dump(java.io.PrintWriter aOut);

  /**
   * Retrieve the class instance name for a StringMap.
   *
   * @param aKey
   *            dependency key
   *
   * @return class instance name for a StringMap
   */
  String getNameFromDependency(StringMap aKey);

  // validates that the state of conclusion and writes errors to aOut
  // returns {@code true} if errors were found in the object, {@code false} otherwise
  boolean validate(PRThread aThread, PrintWriter aOut);

  /**
   * determine whether the conclusion requires actual invalidation of attribute
   *
   * @param tAttribute Attribute to be checked
   *
   * @return Returns {@code true} if its required {@code false} otherwise
   */
  boolean requiresInvalidation(String tAttribute);
}
