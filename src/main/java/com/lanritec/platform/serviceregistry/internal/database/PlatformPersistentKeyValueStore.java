/*
 * Key-value store whose writes are persistent entries that are not tied to any session. Each call
 * passes straight through to KeyValueStorePersistence, and a PersistenceException is wrapped in a
 * KeyValueStoreException whose message names the key, parent or value involved. It holds no state
 * beyond the persistence reference. Unlike the ephemeral store it has no invalidated flag, so it
 * never rejects a call before reaching storage.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

import javax.inject.Inject;

public class PlatformPersistentKeyValueStore implements KeyValueStore {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final KeyValueStorePersistence keyValueStorePersistence;

  @Inject
  public PlatformPersistentKeyValueStore(KeyValueStorePersistence keyValueStorePersistence) {
    this.keyValueStorePersistence = keyValueStorePersistence;
  }

  @Override
  public Optional<Value> get(String key) throws KeyValueStoreException {
    try {
      return keyValueStorePersistence.get(key);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot get value associated with key [" + key + "]", e);
    }
  }

  @Override
  public ImmutableList<Value> getAll(String parent) throws KeyValueStoreException {
    try {
      return keyValueStorePersistence.getAll(parent);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot get all values belonging to parent [" + parent + "]", e);
    }
  }

  @Override
  public void put(String key, String value) throws KeyValueStoreException {
    try {
      // No session id is passed, so unlike the ephemeral put the entry is not tagged with any
      // session.
      keyValueStorePersistence.putPersistent(key, value);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot put persistent entry [" + key + "] -> [" + value + "]", e);
    }
  }

  @Override
  public PutResult compareAndPut(String key, long currentVersion, String newValue) throws KeyValueStoreException {
    try {
      // currentVersion is the version the caller expects the entry to have; the outcome comes back
      // as the returned PutResult.
      return keyValueStorePersistence.compareAndPutPersistent(key, currentVersion, newValue);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot update persistent entry [" + key + "] -> [" + newValue + "]", e);
    }
  }

  @Override
  public void removeAll(String parent) throws KeyValueStoreException {
    try {
      // This is the same persistence call the ephemeral store's removeAll makes.
      keyValueStorePersistence.removerAll(parent);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot remove all entries belonging to parent [" + parent + "]", e);
    }
  }

  @Override
  public void remove(String key) throws KeyValueStoreException {
    try {
      keyValueStorePersistence.remove(key);
    } catch (PersistenceException e) {
      throw new KeyValueStoreException("Cannot remove key [" + key + "]", e);
    }
  }

}
