package com.lanritec.platform.schemageneration.dbinfo;

import com.lanritec.platform.schemageneration.SchemaGenerationException;

/**
 * The implementations of this class are required to create Tablespace/Lobspace/Table names.
 */
public interface DB2ZosObjectNameProvider
{
    /**
     * Implementations typically build names from these prefixes, so changing them changes every
     * generated DB2 z/OS object name.
     */
    String VERSION = "$Id:$";
    String TABLESPACE_PREFIX = "PGTS";
    String LOBSPACE_PREFIX = "PLOB";
    String LOBTABLE_PREFIX = "AUX_BLOB_PLOB";

    /**
     * Get next TableSpace name for creating PEGA database tables on DB2ZOS.
     *
     * @return table space.
     */
    String getNextAvailableTableSpaceName() throws SchemaGenerationException;

    /**
     * Get next LobSpace name for creating PEGA database tables on DB2ZOS.
     *
     * @return lob table space.
     */
    String getNextAvailableLobSpaceName() throws SchemaGenerationException;

    /**
     * Get next auxiliary lob table name for creating PEGA database tables on DB2ZOS.
     *
     * @return lob table name.
     */
    String getNextAvailableLobTableName() throws SchemaGenerationException;
}
