/*
 * Keeps Externalizable objects as Java-serialized byte arrays in a string-keyed map, which is a
 * ConcurrentHashMap unless the caller passes one in to share. Every write goes through
 * writeExternal and every read through readExternal, so get builds a fresh object from the stored
 * bytes each time. The public save(T) picks a random id, while saveIfAbsent and the protected
 * save(id, object) use the caller's id.
 */
package com.lanritec.fnx.stream.spi.impl;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Repository<T extends Externalizable> {
    private final Map<String, byte[]> storage;

    public Repository() {
        this(new ConcurrentHashMap<>());
    }

    public Repository(Map<String, byte[]> storage) {
        this.storage = storage;
    }

    public String save(T object) {
        return save(writeExternal(object));
    }

    public boolean saveIfAbsent(String id, T object) {
        // Returns true only when the id was new; an existing entry is left untouched.
        return storage.putIfAbsent(id, writeExternal(object)) == null;
    }

    protected boolean save(String id, T object) {
        // Overwrites any existing entry; true means the id had no entry before.
        return storage.put(id, writeExternal(object)) == null;
    }

    public Optional<T> get(String id) {
        var objectBytes = storage.get(id);
        if (objectBytes != null) {
            // Changes to the returned object stay out of storage until it is saved again.
            return Optional.of(readExternal(objectBytes));
        }
        return Optional.empty();
    }

    private String save(byte[] object) {
        var id = generateId();
        // On an id collision it retries with a fresh id; with the default ConcurrentHashMap the
        // check and the insert are one atomic step.
        if (storage.putIfAbsent(id, object) != null) {
            return save(object);
        }
        return id;
    }

    private String generateId() {
        // Hyphens become underscores, giving a 36-character id of hex digits and underscores.
        return UUID.randomUUID().toString().replaceAll("-", "_");
    }

    private byte[] writeExternal(T object) {
        try {
            var byteStream = new ByteArrayOutputStream();
            var objStream = new ObjectOutputStream(byteStream);
            // For an Externalizable object, writeObject calls its writeExternal; flush pushes
            // buffered data into byteStream before the bytes are copied.
            objStream.writeObject(object);
            objStream.flush();
            return byteStream.toByteArray();
        } catch (IOException e) {
            // I/O failures are rethrown as the unchecked StreamServiceException.
            throw new StreamServiceException(ExceptionType.INTERNAL_SPI_EXCEPTION, e);
        }
    }

    private T readExternal(byte[] objectBytes) {
        try {
            var byteStream = new ByteArrayInputStream(objectBytes);
            var objStream = new ObjectInputStream(byteStream);
            // The cast is unchecked, so the stored type is not verified here.
            return (T) objStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new StreamServiceException(ExceptionType.INTERNAL_SPI_EXCEPTION, e);
        }
    }
}
