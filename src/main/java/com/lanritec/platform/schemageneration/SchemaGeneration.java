package com.lanritec.platform.schemageneration;

import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

/**
 * Should be implemented to provide a tableRenameUtil or a TableFactory.
 */
public interface SchemaGeneration
{
    /**
     * Plain constant, not registered through ModuleVersion like the other interfaces in this
     * package.
     */
    String VERSION = "$Id:$";

    /**
     * Returns a TableFactory for schema generation.
     */
    TableFactory getTableFactory();

    /**
     * Returns a TableRenameUtil for schema generation.
     */
    TableRenameUtil getTableRenameUtil();
}
