/*
 * Holds one purge or archive result as a plain object whose fields map, through the Class and
 * Property annotations, to properties of the class PurgeResultPojo. Values are set once through
 * the ten-argument constructor and are read back only through getters, because the class has no
 * setters. The no-argument constructor leaves every field null.
 */
package com.lanritec.platform.logicaldatastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegaclass.Property;

import java.sql.Timestamp;

@com.lanritec.platform.pegaclass.Class(name = "PurgeResultPojo")
public class PurgeMetadataDescriptor
{
    private static final String VERSION = ModuleVersion.register("$Id: PurgeMetadataDescriptor.java 207390 2016-08-08 18:26:08Z PatSample $");


    /**
     * pzInsKey and pyInsKey are separate fields mapped to separate properties, and neither is
     * derived from the other.
     */
    @Property(name = "pzInsKey")
    private String pzInsKey;


    @Property(name = "pySchemaName")
    private String schemaName;


    @Property(name = "pyTableName")
    private String tableName;


    @Property(name = "pyKeyColumnName")
    private String keyColumnName;


    @Property(name = "pySearchIndexName")
    private String searchIndexName;


    @Property(name = "pyInsKey")
    private String insKey;


    /**
     * The database date-time is exposed under the property name timeStamp, not a py-prefixed name.
     */
    @Property(name = "timeStamp")
    private Timestamp currentDBDateTime;


    @Property(name = "pyObjClass")
    private String objClass;


    /**
     * This is a boxed Long, so a missing count is null rather than zero.
     */
    @Property(name = "pyClassCount")
    private Long classCount;


    @Property(name = "pyArchiveStatus")
    private String archiveStatus;


    public PurgeMetadataDescriptor()
    {
        // Class needs one
    }


    /**
     * Arguments come in field order. The py-prefixed parameters fill fields without the prefix,
     * and the last argument, pyRulesetStatus, is stored in archiveStatus.
     */
    public PurgeMetadataDescriptor(final String pzInsKey,
                                   final String schemaName,
                                   final String tableName,
                                   final String pyKeyColumnName,
                                   final String pySearchIndexName,
                                   final String pyInsKey,
                                   final Timestamp currentDbDateTime,
                                   final String pyObjClass,
                                   final Long pyClassCount,
                                   final String pyRulesetStatus)
    {
        this.pzInsKey = pzInsKey;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.keyColumnName = pyKeyColumnName;
        this.searchIndexName = pySearchIndexName;
        this.insKey = pyInsKey;
        this.currentDBDateTime = currentDbDateTime;
        this.objClass = pyObjClass;
        this.classCount = pyClassCount;
        this.archiveStatus = pyRulesetStatus;
    }


    public String getPzInsKey()
    {
        return pzInsKey;
    }


    public String getSchemaName()
    {
        return schemaName;
    }


    public String getTableName()
    {
        return tableName;
    }


    public String getKeyColumnName()
    {
        return keyColumnName;
    }


    public String getSearchIndexName()
    {
        return searchIndexName;
    }


    public String getInsKey()
    {
        return insKey;
    }


    public Timestamp getCurrentDBDateTime()
    {
        return currentDBDateTime;
    }


    public String getObjClass()
    {
        return objClass;
    }


    public Long getClassCount()
    {
        return classCount;
    }


    /**
     * Returns the value passed as pyRulesetStatus to the constructor, which maps to the property
     * pyArchiveStatus.
     */
    public String getPyArchiveStatus()
    {
        return archiveStatus;
    }
}
