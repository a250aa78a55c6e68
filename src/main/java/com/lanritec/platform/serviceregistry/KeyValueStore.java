/*
 * Defines a store of string keys whose reads return Value objects. Writes either overwrite or go
 * through compareAndPut, which takes a version and returns a PutResult. Every operation can fail
 * with KeyValueStoreException.
 */
package com.lanritec.platform.serviceregistry;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

public interface KeyValueStore {

    long NEW_VERSION = 0L;

    Optional<Value> get(final String key) throws KeyValueStoreException;

    ImmutableList<Value> getAll(final String key) throws KeyValueStoreException;

    void put(final String key, final String value) throws KeyValueStoreException;

    PutResult compareAndPut(final String key, final long version, final String value) throws KeyValueStoreException;

    void removeAll(final String key) throws KeyValueStoreException;

    void remove(final String key) throws KeyValueStoreException;
}
