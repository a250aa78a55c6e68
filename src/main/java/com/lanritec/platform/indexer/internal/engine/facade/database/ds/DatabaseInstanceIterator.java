/*
 * Adapts a packager's result cursor to a DatabaseIterator of pages, reading one row per next() and
 * keeping the entity only to name its class in errors. The caller must close it to release the
 * packager's cursor.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.NoSuchElementException;

/**
 * Walks the instance pages of a packager's cursor one by one; closing it closes the packager.
 */
public class DatabaseInstanceIterator implements DatabaseIterator<ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexableEntity entity;
    private final ResultIteratorResultPackager packager;
    private final ResultPageIterator resultIter;

    public DatabaseInstanceIterator(IndexableEntity entity, ResultIteratorResultPackager packager, ResultPageIterator resultIter) {
        this.entity = entity;
        this.packager = packager;
        this.resultIter = resultIter;
    }

    @Override
    public boolean hasNext() {
        return resultIter.hasNext();
    }

    @Override
    public ClipboardPage next() {
        // Checking hasNext first turns reading past the end into the standard
        // NoSuchElementException.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            // Each row is cast to ClipboardPage. A DatabaseException from the cursor is rethrown
            // as a DatabaseIndexingException with the entity's database class name, since next()
            // declares no checked exceptions.
            return (ClipboardPage) resultIter.next();
        } catch (DatabaseException exception) {
            throw new DatabaseIndexingException("Failed reading the instances for indexing from DB (class '" + entity.getDbClassName() + "')", exception);
        }
    }

    @Override
    public void close() throws DatabaseException {
        packager.close();
    }
}
