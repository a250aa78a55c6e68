/*
 * Yields the instances for a sequence of keys by opening each key on its own through the low-level
 * database access, looking one instance ahead.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Instances of an external class cannot be listed through a cursor, so each one is opened by its
 * key; keys that open no instance are skipped. It holds no cursor, so closing does nothing.
 */
public class DatabaseExternalInstanceIterator implements DatabaseIterator<ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final LowLevelDatabaseAccess lldb;
    private final Iterator<String> keys;
    /**
     * One-item look-ahead: hasNext fills it and next hands it out and clears it, so repeated
     * hasNext calls open no further key.
     */
    private ClipboardPage nextPage;

    public DatabaseExternalInstanceIterator(LowLevelDatabaseAccess lldb, Iterator<String> keys) {
        this.lldb = lldb;
        this.keys = keys;
    }

    @Override
    public boolean hasNext() {
        // Keys that open to null are passed over: for keys A, B and C where B opens nothing, the
        // loop lands on A, then later skips B and lands on C. A database failure ends iteration
        // with a DatabaseIndexingException naming the key.
        while (null == nextPage && keys.hasNext()) {
            final String key = keys.next();
            try {
                nextPage = lldb.openById(key);
            } catch (DatabaseException exception) {
                throw new DatabaseIndexingException("Failed opening the external instance '" + key + "' for indexing", exception);
            }
        }
        return null != nextPage;
    }

    @Override
    public ClipboardPage next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final ClipboardPage page = nextPage;
        nextPage = null;
        return page;
    }

    @Override
    public void close() {
    }
}
