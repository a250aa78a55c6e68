/*
 * Builds a cursor query over every instance of a class that returns only the key property of each
 * row; DatabaseKeyIterator consumes and closes the resulting packager.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;

import java.util.Collections;

/**
 * Lists the keys (pzInsKey) of every instance of a class, through a cursor.
 */
public class DatabaseKeyReader {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Taken from the KEYS filter, so the column projected here is the same key property that
     * DatabaseKeyIterator reads and KEYS filters on.
     */
    static final String KEY_PROPERTY = DataModelFilterType.KEYS.getFilterProperty();

    /**
     * @return an open packager whose rows hold the instance keys of the class; the caller closes it
     */
    public ResultIteratorResultPackager fetchKeysFor(String className, LowLevelDatabaseAccess lldb) throws DatabaseException {
        final BasicListSpecification spec = lldb.getBasicListSpec(className);
        InstanceSelector.builder()
                .filter(DataModelFilterType.ALL, null)
                .projection(Collections.singletonList(KEY_PROPERTY))
                .build()
                .populateListSpecification(spec);
        // Applied after the selector filled the spec, so this setting is the one in force.
        spec.setListEntireClassGroup(false);
        return lldb.createIteratingPackager(spec);
    }
}
