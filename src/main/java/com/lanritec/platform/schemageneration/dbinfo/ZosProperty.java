/*
 * Each constant maps a DB2 z/OS setting to the short property name stored below "db2zos/".
 * ColumnRenderer reads them through DB2ZosPropertyProvider.getOrDefault to fill the storage group,
 * allocation, buffer pool, lock and logging clauses of LOB table spaces and auxiliary indexes. The
 * constant names are what code refers to; the strings are what the stored settings use.
 */
package com.lanritec.platform.schemageneration.dbinfo;

/**
 * The DB2 z/OS settings of a database (read as "&lt;database&gt;/db2zos/&lt;name&gt;") that
 * schema generation places in the DDL it renders for z/OS.
 */
public enum ZosProperty
{
    /**
     * The strings are the stored names and must keep their exact spelling; the constant names can
     * differ, as IDX_BUFERPOOL does.
     */
    DATABASE_NAME("dbname"),
    DATABASE_OWNER("dbownr"),
    DATABASE_USER("dbuser"),
    ENCODING("ccsid"),
    JAVA_WLM("wlmudf"),
    LOB_BUFFERPOOL("blbbfp"),
    LOB_STORAGE_GRP("blbstg"),
    LOB_LOCKSIZE("blblck"),
    LOB_LOCKMAX("blblcm"),
    LOB_LOGGING("blblog"),
    LOB_PRIMARY_ALLOC("blbpri"),
    LOB_SECONDARY_ALLOC("blbsec"),
    IDX_BUFERPOOL("idxbp"),
    IDX_STORAGE_GRP("idxstg"),
    IDX_PRIMARY_ALLOC("idxpri"),
    IDX_SECONDARY_ALLOC("idxsec"),
    TS_BUFFERPOOL("ts32bp"),
    TS_STORAGE_GRP("tspstg"),
    TS_LOCKSIZE("tsplck"),
    TS_LOCKMAX("tsplcm"),
    TS_PRIMARY_ALLOC("tsppri"),
    TS_SECONDARY_ALLOC("tspsec");

    public static final String VERSION = "$Id:$";

    private final String propName;

    ZosProperty(String aPropName)
    {
        propName = aPropName;
    }

    /**
     * @return the setting's name below "db2zos/" as the setup properties write it, e.g. "dbname"
     */
    public String getTraditionalPropName()
    {
        return propName;
    }

    /**
     * @return the setting's name below "db2zos/", in lower case, e.g. "dbname"
     */
    public String getLowerCasedPropName()
    {
        // Every name listed is already lower case, so for these constants both getters return the
        // same text.
        return propName.toLowerCase();
    }
}
