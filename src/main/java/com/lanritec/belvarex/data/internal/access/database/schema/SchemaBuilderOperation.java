/*
 * Lists the schema operations a builder can run. Each constant supplies three things: the
 * introspection options to gather before the operation, a message format with one %s placeholder,
 * and a display name from toString that uses a space in place of the underscore. Because toString
 * is overridden, name() and toString() differ, so lookups by valueOf need the underscore form such
 * as CREATE_TABLE.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.IntrospectionOption;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The enum contains the List of Operation along with associated IntrospectionOptions
 */
@SuppressWarnings("hiding")
public enum SchemaBuilderOperation
{
    /**
     * The Operation CREATE_TABLE which will enumerates all tables,columns and indexes
     */
    CREATE_TABLE
    {

        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            // A new array is built on each call, so a caller can change the returned options
            // without affecting other calls.
            return new IntrospectionOption[]
            {IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes,IntrospectionOption.oNoLogging};
        }

        @Override
        public String getMessage()
        {
            // The %s is filled with String.format, so String.format(msg, "DROP VIEW") gives
            // "Currently DROP VIEW  Operation is in Progress..." with the double space kept as
            // written.
            return "Currently %s  Operation is in Progress. You can perform Create Table operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            // This spaced form is what string concatenation and String.valueOf produce for the
            // constant.
            return "CREATE TABLE";
        }

    },
    /**
     * UPDATE_TABLE uses the same four options as CREATE_TABLE, including oNoLogging.
     */
    UPDATE_TABLE
    {

        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            return new IntrospectionOption[]
            {IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes,IntrospectionOption.oNoLogging};
        }

        @Override
        public String getMessage()
        {
            return "Currently %s  Operation is in Progress. You can perform Update Table operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "UPDATE TABLE";
        }
    },
    /**
     * View operations gather only view metadata, without tables, columns or indexes.
     */
    CREATE_VIEW
    {
        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            return new IntrospectionOption[]
            {IntrospectionOption.oViews};
        }

        @Override
        public String getMessage()
        {
            return "Currently %s  Operation is in Progress. You can perform Create View operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "CREATE VIEW";
        }
    },
    /**
     * DROP_TABLE needs only the table list, so columns and indexes are not introspected.
     */
    DROP_TABLE
    {
        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            return new IntrospectionOption[]
            {IntrospectionOption.oTables};
        }

        @Override
        public String getMessage()
        {
            return "Currently %s  Operation is in Progress. You can perform Drop Table operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "DROP TABLE";
        }
    },
    DROP_VIEW
    {

        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            return new IntrospectionOption[]
            {IntrospectionOption.oViews};
        }

        @Override
        public String getMessage()
        {
            return "Currently %s  Operation is in Progress. You can perform Drop View operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "DROP VIEW";
        }
    },
    /**
     * The Operation Change Column which will enumerates all tables and columns
     */
    CHANGE_COLUMN
    {

        // Unlike the table operations, CHANGE_COLUMN requests no indexes and no oNoLogging.
        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            return new IntrospectionOption[]
            {IntrospectionOption.oTables, IntrospectionOption.oColumns};
        }

        @Override
        public String getMessage()
        {
            // This template uses a single space and a lowercase "progress", unlike the other
            // constants, so text comparisons across operations will differ.
            return "Currently %s Operation is in progress. You can perform Change Column operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "CHANGE COLUMN";
        }

    },
    /**
     * The Operation Create Index which will enumerates all tables,columns and indexes
     */
    CREATE_INDEX
    {

        @Override
        public IntrospectionOption[] getIntrospectionOptions()
        {
            // The option set matches CREATE_TABLE except that oNoLogging is left out.
            return new IntrospectionOption[]
            {IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes};
        }

        @Override
        public String getMessage()
        {
            return "Currently %s  Operation is in Progress. You can perform Create Index operation after PegaSchemaBuilder.applySchemaChanges";
        }

        @Override
        public String toString()
        {
            return "CREATE INDEX";
        }

    };

    private static final String VERSION = ModuleVersion
            .register("$Id: SchemaBuilderOperation.java 200182 2016-06-24 05:42:35Z devuser $");

    /**
     * 
     * @return The introspectionOptions for all operations
     */
    public abstract IntrospectionOption[] getIntrospectionOptions();

    /**
     * 
     * @return The Message for all operations
     */
    public abstract String getMessage();
}
