/*
 * Storage contract behind the key-value stores: reads, plain and version-checked writes in a
 * persistent form and a session-tagged ephemeral form, removal by key or by parent, and cleanup of
 * entries by session. Each operation reports storage failure through the checked
 * PersistenceException. MODE names the two kinds of entry.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

public interface KeyValueStorePersistence {

  enum MODE {
    PERSISTENT, EPHEMERAL
  }

  Optional<Value> get(String key) throws PersistenceException;

  ImmutableList<Value> getAll(String parent) throws PersistenceException;

  void putPersistent(String key, String value) throws PersistenceException;

  void putEphemeral(String sessionId, String key, String value) throws PersistenceException;

  /**
   * currentVersion is the version the caller expects the stored entry to have; the outcome comes
   * back as the returned PutResult.
   */
  PutResult compareAndPutPersistent(String key, long currentVersion, String newValue) throws PersistenceException;

  PutResult compareAndPutEphemeral(String sessionId, String key, long currentVersion, String newValue) throws PersistenceException;

  void removerAll(String parent) throws PersistenceException;

  void remove(String key) throws PersistenceException;

  /**
   * Varargs lets several sessions be cleared in one call; the registry's unregister passes a
   * single id.
   */
  void clearSessions(String... sessionIds) throws PersistenceException;

  void clearFailedSessions() throws PersistenceException;

  ImmutableList<Value> getAll() throws PersistenceException;

  void truncate() throws PersistenceException;

  int entries() throws PersistenceException;
}
