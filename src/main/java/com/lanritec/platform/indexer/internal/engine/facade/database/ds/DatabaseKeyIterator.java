/*
 * Reads key rows from a packager's cursor and groups them into KeyCollections tagged with the
 * entity and class name, each holding at most batchSize keys. Rows are read only inside next(), so
 * hasNext reflects the cursor alone, and close releases the packager.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pages through the keys of a class in batches of at most batchSize keys; closing it closes the
 * packager that holds the cursor.
 */
public class DatabaseKeyIterator implements DatabaseIterator<KeyCollection> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexableEntity entity;
    private final String className;
    private final ResultIteratorResultPackager packager;
    private final ResultPageIterator resultIter;
    private final int batchSize;

    public DatabaseKeyIterator(IndexableEntity entity, String className, ResultIteratorResultPackager packager,
            ResultPageIterator resultIter, int batchSize) {
        this.entity = entity;
        this.className = className;
        this.packager = packager;
        this.resultIter = resultIter;
        this.batchSize = batchSize;
    }

    @Override
    public boolean hasNext() {
        return resultIter.hasNext();
    }

    @Override
    public KeyCollection next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // A batch stops at batchSize keys or at the cursor's end, whichever comes first: with
        // batchSize 10 and 25 rows, three calls return 10, 10 and 5 keys, and hasNext is then
        // false. A negative batchSize makes the ArrayList constructor throw.
        final List<String> keys = new ArrayList<>(batchSize);
        try {
            while (keys.size() < batchSize && resultIter.hasNext()) {
                // Each row holds the key under DatabaseKeyReader.KEY_PROPERTY, the column that
                // reader projects. A read failure aborts the whole batch as a
                // DatabaseIndexingException naming the class.
                keys.add(((ClipboardPage) resultIter.next()).getString(DatabaseKeyReader.KEY_PROPERTY));
            }
        } catch (DatabaseException exception) {
            throw new DatabaseIndexingException("Failed reading the instance keys for batch indexing from DB (class '" + className + "')", exception);
        }
        return new KeyCollection(entity, className, keys);
    }

    @Override
    public void close() throws DatabaseException {
        packager.close();
    }
}
