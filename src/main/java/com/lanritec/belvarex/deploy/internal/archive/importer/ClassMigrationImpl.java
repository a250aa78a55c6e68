/*
 * Holds a class name with its source and target tables for a class migration. The table-name
 * getters return each table's fully qualified name as the table reports it.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ClassMigration;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.io.Serializable;

/** A class whose instances move from one table to another. */
public class ClassMigrationImpl implements ClassMigration, Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    private final String mClassName;
    private final DatabaseTable mSource;
    private final DatabaseTable mTarget;

    public ClassMigrationImpl(String aClassName, DatabaseTable aSource, DatabaseTable aTarget)
    {
        mClassName = aClassName;
        mSource = aSource;
        mTarget = aTarget;
    }

    /**
     * The fields are fixed at construction, and nothing here checks them for null. The name
     * getters ask the tables for their names on every call.
     */
    @Override public String getClassName() { return mClassName; }
    @Override public DatabaseTable getSourceTable() { return mSource; }
    @Override public DatabaseTable getTargetTable() { return mTarget; }
    @Override public String getSourceTableName() { return mSource.getFullyQualifiedTableName(); }
    @Override public String getTargetTableName() { return mTarget.getFullyQualifiedTableName(); }
}
