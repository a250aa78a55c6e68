/*
 * Holds offline sync packages in a ConcurrentHashMap kept in this JVM's memory and shared
 * statically by all instances. The constructor creates the map, and each accessor creates it again
 * if it is still null. Map operations are thread safe, so callers need no locking of their own.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.offlinesyncmap;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains {@link ConcurrentHashMap} of offline sync request.
 * 
 *
 */
public class OfflineSyncNodeMap {

  private static final String VERSION = ModuleVersion.register("$Id: OfflineSyncNodeMap.java 207291 2016-11-03 10:39:00Z AlexMorgan $");
  static final String DEFAULT = "default";
  protected static final LogHelper oLog = new LogHelper(OfflineSyncNodeMap.class);
  private static ConcurrentHashMap<String, String> mOfflineSync = null;

  /**
   * Initialize offline De sync map requests 
   */
  private void initOfflineSyncNodeMap() {
    try {
      synchronized (this) {
        if (mOfflineSync == null) {
          mOfflineSync = new ConcurrentHashMap<>();

        }
      }
    } catch (Exception exp) {
      // The failure is logged but not rethrown, so the map can stay null after this call.
      String errorMessage = "Unable to obtain OfflineSync Concurrent Hash Map instance. Possibly out of JVM memory.";
      oLog.error(errorMessage + " : " + exp.getMessage(), exp);
    }
  }

  public OfflineSyncNodeMap() {
    initOfflineSyncNodeMap();
  }

  public boolean put(String key, String syncPackage) {

    if (mOfflineSync == null) {
      initOfflineSyncNodeMap();
    }

    // Returns true only when this put replaced a value already stored under the key. For example,
    // putting "a" twice returns false and then true. ConcurrentHashMap rejects null keys and
    // values with NullPointerException.
    return null != mOfflineSync.put(key, syncPackage);
  }

  public String get(String key) {

    if (mOfflineSync == null) {
      initOfflineSyncNodeMap();
    }

    return mOfflineSync.get(key);
  }

  public String remove(String key) {

    if (mOfflineSync == null) {
      initOfflineSyncNodeMap();
    }

    return mOfflineSync.remove(key);
  }

}
