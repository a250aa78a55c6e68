/*
 * Session-bound view of the key-value store. Writes go to persistence as ephemeral entries tagged
 * with the session id, while reads and removals use the same untagged calls as the persistent
 * store, so they are not limited to this session's entries. After invalidate, every public
 * operation fails with IllegalStateException before touching storage. Storage failures are
 * rethrown as KeyValueStoreException, naming the key, parent or value and keeping the original
 * cause.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

public class PlatformEphemeralKeyValueStore implements KeyValueStore {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String sessionId;
  private final KeyValueStorePersistence keyValueStorePersistence;

  /**
   * Volatile so an invalidate on one thread is seen by later calls on any thread; nothing sets it
   * back to false.
   */
  private volatile boolean invalidated;

  /**
   * Package-private, so stores are created only from this package, each tied to one session id.
   */
  PlatformEphemeralKeyValueStore(String sessionId, KeyValueStorePersistence keyValueStorePersistence) {
    this.sessionId = sessionId;
    this.keyValueStorePersistence = keyValueStorePersistence;
    this.invalidated = false;
  }

  @VisibleForTesting
  String getSessionId() {
    return sessionId;
  }

  @Override
  public Optional<Value> get(String key) throws KeyValueStoreException {
    // The check runs before the storage call, so an invalidated store never reaches persistence;
    // the message names the session id.
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      return keyValueStorePersistence.get(key);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot get value associated with key [" + key + "]", e);
    }
  }

  @Override
  public ImmutableList<Value> getAll(String parent) throws KeyValueStoreException {
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      return keyValueStorePersistence.getAll(parent);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot get all values belonging to parent [" + parent + "]", e);
    }
  }

  @Override
  public void put(String key, String value) throws KeyValueStoreException {
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      // Passing sessionId tags the entry with this session, which is what lets clearSessions for
      // that id find it.
      keyValueStorePersistence.putEphemeral(sessionId, key, value);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot put ephemeral entry [" + key + "] -> [" + value + "] for session: " + sessionId, e);
    }
  }

  @Override
  public PutResult compareAndPut(String key, long currentVersion, String newValue) throws KeyValueStoreException {
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      // Version-checked writes are also stored as ephemeral and tagged with the session, the same
      // as put.
      return keyValueStorePersistence.compareAndPutEphemeral(sessionId, key, currentVersion, newValue);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot update persistent entry [" + key + "] -> [" + newValue + "] for session: " + sessionId, e);
    }
  }

  @Override
  public void removeAll(String parent) throws KeyValueStoreException {
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      // Removal by parent is not limited to this session's entries; it is the same removerAll call
      // the persistent store makes.
      keyValueStorePersistence.removerAll(parent);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot remove all entries belonging to parent [" + parent + "]", e);
    }
  }

  @Override
  public void remove(String key) throws KeyValueStoreException {
    Preconditions.checkState(!invalidated, "Sessions %s has been invalidated", sessionId);
    try {
      keyValueStorePersistence.remove(key);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot remove key [" + key + "]", e);
    }
  }

  /**
   * Only sets the flag; it removes no entries from storage itself.
   */
  void invalidate() {
    invalidated = true;
  }
}
