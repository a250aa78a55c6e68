/*
 * Holds the two vocabularies of the schema change log as nested enums, and the class itself cannot
 * be instantiated. changeSource maps each constant to the display text stored as the change source
 * and checks incoming text against those values. operationType renders its constant names with
 * blanks, and that text is what ColumnRenderer puts into each DDL wrapper as the operation.
 */
package com.lanritec.platform.schemageneration.ddl;

/**
 * Values written to the schema change log (pr_changelog): what caused a change (pyChangeSource)
 * and which operation it was (pyOperation).
 */
public final class ChangeLogConstants
{
    public static final String VERSION = "$Id:$";

    private ChangeLogConstants()
    {
    }

    /**
     * The origin of a schema change. DDL whose execution source is none of these runs without a
     * change-log entry.
     */
    public enum changeSource
    {
        /**
         * Each constant carries the text that is stored; toString and getValue both return it, not
         * the constant name.
         */
        IMPORT("Import"),
        OPTIMIZATION("Optimization"),
        MODIFY_DATABASE("Modify Database"),
        CLONE_TABLE("Clone Table"),
        PEGA_SCHEMA_DESIGNER("Schema Designer"),
        UPGRADECUSTOMERTABLES("Upgrade Customer Tables");

        private final String value;

        changeSource(String aValue)
        {
            value = aValue;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return value;
        }

        /**
         * @return true if aSource is the value of one of the change sources
         */
        public static boolean isValidChangeSource(String aSource)
        {
            // The match is on the stored text and is case-sensitive: "Import" is valid, "IMPORT"
            // is not, and null never matches, because equals is called on the constant's value.
            for (changeSource source : values())
            {
                if (source.value.equals(aSource))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The operation recorded in pyOperation; its text is the name with blanks for underscores,
     * e.g. "CREATE TABLE".
     */
    public enum operationType
    {
        CREATE_TABLE,
        DROP_TABLE,
        ADD_COLUMN,
        DROP_COLUMN,
        MODIFY_COLUMN,
        MODIFY_COLUMN_SIZE,
        CREATE_INDEX,
        CREATE_INDEX_STARTED,
        CREATE_INDEX_FINISHED,
        CREATE_INDEX_FAILED,
        DROP_INDEX_FINISHED,
        DROP_INDEX_FAILED,
        DEFRAGMENT_TABLE_STARTED,
        DEFRAGMENT_TABLE_FINISHED,
        DEFRAGMENT_TABLE_FAILED,
        UPDATESTATS_TABLE_STARTED,
        UPDATESTATS_TABLE_FINISHED,
        UPDATESTATS_TABLE_FAILED,
        RE_POPULATION,
        SELECT_QUERY_EXECUTION,
        SELECT_QUERY_EXECUTION_NOT_SUPPORTED,
        SELECT_QUERY_FAILED;

        @Override
        public String toString()
        {
            // Example: MODIFY_COLUMN_SIZE becomes "MODIFY COLUMN SIZE". Renaming a constant
            // changes the text written to the log.
            return name().replace('_', ' ');
        }
    }
}
