/*
 * Builds list queries over a class through the low-level database access. Single instances are
 * opened by key directly. Key-only reads and class-wide reads go through an InstanceSelector,
 * which fills a list specification that yields an iterating packager. fetchSingleInstanceKeys
 * reuses fetchInstancesForClass and closes the packager itself, while fetchInstancesForClass
 * leaves closing to its caller.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;

import java.util.Collections;

/**
 * Reads indexable instances from the database: one instance by its key, whole or with its key
 * properties only, or every instance of a class that an {@link InstanceSelector} picks.
 */
public class DatabaseInstanceReader {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * @return the instance of the given key, or null when no such instance exists
     */
    public ClipboardPage fetchSingleInstance(IndexableEntity entity, String pzInsKey, LowLevelDatabaseAccess lldb)
            throws DatabaseException {
        return lldb.openById(pzInsKey);
    }

    /**
     * @return the instance of the given key with only the entity's key properties, or null when no
     * such instance exists
     */
    public ClipboardPage fetchSingleInstanceKeys(IndexableEntity entity, String pzInsKey, LowLevelDatabaseAccess lldb)
            throws DatabaseException {
        // Filtering on KEYS with a one-element list narrows the query to this instance, and the
        // projection limits its row to the entity's key properties.
        final InstanceSelector selector = InstanceSelector.builder()
                .filter(DataModelFilterType.KEYS, Collections.singletonList(pzInsKey))
                .projection(entity.getKeyProperties())
                .build();
        final ResultIteratorResultPackager packager = fetchInstancesForClass(entity.getDbClassName(), selector, lldb);
        // The finally block closes the packager whether a row is read, no row is found (null
        // result) or reading throws; only the first row is read.
        try {
            final ResultPageIterator resultIter = packager.getResultIter();
            return resultIter.hasNext() ? (ClipboardPage) resultIter.next() : null;
        } finally {
            packager.close();
        }
    }

    /**
     * @return an open packager over the selected instances of the class; the caller closes it
     */
    public ResultIteratorResultPackager fetchInstancesForClass(String className, InstanceSelector instanceSelector,
            LowLevelDatabaseAccess lldb) throws DatabaseException {
        final BasicListSpecification spec = lldb.getBasicListSpec(className);
        instanceSelector.populateListSpecification(spec);
        // Set after populateListSpecification, so this later call decides the class-group setting
        // whatever the selector wrote into the spec.
        spec.setListEntireClassGroup(false);
        return lldb.createIteratingPackager(spec);
    }
}
