package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * ProcessCommander exception for when the database table mapping for a class has
 * a problem.
 * <p>
 * <b>IMPORTANT:</b> Users should not import this class but instead use the class
 * {@link DatabaseException}.
 *
 * @see DatabaseException
 */
public class BadTableMappingException extends DatabaseException {

    /**
     * Registering the source revision string makes this class's revision known to the module
     * version registry when the class loads; the field itself is never read here.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: BadTableMappingException.java 31 2009-06-24 13:38:04Z ernsg $");

    /** Automatically generated serial version UID */
    static final long serialVersionUID = 1605070119251920000L;

    // ID of the DBException message for a rule table that is missing a column
    private static final String sRuleTableMissingColumn = "Database-BadTableMapping-RuleTableMissingColumn";

    /**
     * Constructor for an exception where run-time creates an error from a PRPreparedStmtExeception
     * @param aCause the original error being wrapped
     * @param aMsgID message ID
     * @param aMsgInserts message inserts
     * @param aSeverity the exception severity
     * @param aSQL the statement that was being prepared
     * @param aSQLInserts values set in the statement at the time it failed
     */
    public BadTableMappingException(Throwable aCause,
                                    String aMsgID, String[] aMsgInserts, int aSeverity,                                    
                                    String aSQL, String[] aSQLInserts)
    {
      // This passes no separate description, so the superclass constructor without aDescr decides
      // what description, if any, is kept.
      super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }

    /**
     * @param aDescr description of the cause for the error, used for logging and localization (English text) 
     */
    private BadTableMappingException(Throwable aCause,
            String aMsgID, String[] aMsgInserts, int aSeverity, String aDescr,                                   
            String aSQL, String[] aSQLInserts)
    {
        // This is private so that only the static factory methods below can attach an English
        // description together with a message ID; callers outside go through those factories.
        super(aCause, aMsgID, aMsgInserts, aSeverity, aDescr, aSQL, aSQLInserts);
    }

    /**
     * This uses severity 30 with only a plain message, no message ID and no SQL, so the message is
     * not localized through a message rule.
     */
    public BadTableMappingException(String aMsg)
    {
        // The null first argument means there is no wrapped cause; the two trailing nulls leave
        // the SQL text and its bound values unset.
        super (null, 30, aMsg, null, null);
    }
    
    /**
     * This matches the plain-message constructor above but keeps the original error as the cause.
     */
    public BadTableMappingException(Throwable aCause, String aMsg)
    {
        // The severity of 30 is the same one used by every factory in this class, so all table
        // mapping errors report at one level.
        super (aCause, 30, aMsg, null, null);
    }
    
    /**
     * Creates a {@link BadTableMappingException} for when a DatabaseColumn column has an
     * unsupported type.
     * 
     * @param aDBName database name
     * @param aTableName full table name
     * @param aColumnName column name
     * @param aColumnType name of the column's SQL type
     * @param aCause text describing the cause for this issue; used for logging and localization
     * @param aSQL SQL statement that failed with this problem
     * @param aSQLInserts parameters bound in aSQL to cause the problem
     * @return the column exception
     */
    public static BadTableMappingException createBadColumnTypeException(String aDBName,
                                                                String aTableName,
                                                                String aColumnName,
                                                                String aColumnType,
                                                                String aCause,
                                                                String aSQL, String[] aSQLInserts)
    {
        // The order of the inserts, column, database, table and then type, must match the
        // placeholders of the "UnsupportedColumnType" message; reordering them puts values in the
        // wrong slots.
        return new BadTableMappingException (null,
                "Database-BadTableMapping-UnsupportedColumnType",      //$NON-NLS-1$
                new String[]{ aColumnName, aDBName, aTableName, aColumnType }, 
                30, aCause, aSQL, aSQLInserts);
    }

    /**
     * Creates a {@link BadTableMappingException} for when a DatabaseColumn column has an
     * unsupported type.
     * All parameters are used to describe the error
     * 
     * @param aDBName database name
     * @param aCatalogName catalog name
     * @param aSchemaName schema name
     * @param aTableName full table name
     * @param aColumnName column name
     * @param aColumnType name of the column's SQL type
     * @param aDBTypeName DBMS specific type name of the column
     * @param aCause text describing the cause for this issue; used for logging and localization
     * @param aSQL SQL statement that failed with this problem
     * @param aSQLInserts parameters bound in aSQL to cause the problem
     * @return the column exception
     */
    public static BadTableMappingException createBadColumnTypeException(String aDBName,
                                                                        String aCatalogName,
                                                                        String aSchemaName,
                                                                        String aTableName,
                                                                        String aColumnName,
                                                                        String aColumnType,
                                                                        String aDBTypeName,
                                                                        String aCause,
                                                                        String aSQL, String[] aSQLInserts)
    {
        // This reuses the same message ID as the shorter overload, adding catalog, schema and DBMS
        // type name after the first four inserts, so the message can use the extra placeholders
        // while the first four keep their meaning.
        return new BadTableMappingException (null,
                "Database-BadTableMapping-UnsupportedColumnType",      //$NON-NLS-1$
                new String[]{ aColumnName, aDBName, aTableName, aColumnType, aCatalogName, aSchemaName, aDBTypeName }, 
                30, aCause, aSQL, aSQLInserts);
    }

    /**
     * Creates a {@link BadTableMappingException} for when a DatabaseColumn key property
     * does not fit into the column.
     * 
     * @param aDBName database name
     * @param aTableName full table name
     * @param aColumnName column name for where the key property is too large
     * @param aColumnSize actual size of the column
     * @param aPropertySize actual size of the property
     * @param aPropertyVal value for the property
     * @param aInstanceClass name of the instance type the key belongs to
     * @param aCause text describing the cause for this issue; used for logging and localization
     * @param aSQL SQL statement that failed with this problem
     * @param aSQLInserts parameters bound in aSQL to cause the problem
     * @return the column exception
     */
    public static BadTableMappingException createKeyPropertyTooBigException(String aDBName,
                                                                String aTableName,
                                                                String aColumnName,
                                                                int aColumnSize,
                                                                int aPropertySize,
                                                                String aPropertyVal,
                                                                String aInstanceClass,
                                                                String aCause,
                                                                String aSQL, String[] aSQLInserts)
    {
            // values containing tabs are not shown in the message
            if ( aPropertyVal.indexOf('\t') != -1)
            {
                // Any value that holds a tab is replaced with a fixed placeholder instead of being
                // shown. A null aPropertyVal throws NullPointerException at the indexOf check
                // above, before the exception is built.
                aPropertyVal = "<value cannot be displayed here>"; //$NON-NLS-1$
            }
        // The SQL text appears twice: once as the eighth message insert so it can be shown in the
        // message, and again as aSQL so it is kept as the failing statement. The sizes are turned
        // into text, so 4000 and 4096 become the inserts "4000" and "4096".
        return new BadTableMappingException (null,
                "Database-BadTableMapping-KeyPropertyTooBig", 
                new String[]{ aColumnName, aDBName,
                        aTableName, String.valueOf(aColumnSize), String.valueOf(aPropertySize), aPropertyVal, aInstanceClass, aSQL }, 
                30, aCause, aSQL, aSQLInserts);
    }

    /**
     * Creates a {@link BadTableMappingException} for when a DatabaseColumn CLOB property
     * does not fit into the column.
     * 
     * @param aDBName database name
     * @param aTableName full table name
     * @param aColumnName column name for where the property is too large
     * @param aColumnSize actual size of the column
     * @param aPropertySize actual size of the property
     * @param aPropertyVal value for the property
     * @param aInstanceClass name of the instance type the property belongs to
     * @param aCause text describing the cause for this issue; used for logging and localization
     * @param aSQL SQL statement that failed with this problem
     * @param aSQLInserts parameters bound in aSQL to cause the problem
     * @return the column exception
     */
    public static BadTableMappingException createClobPropertyTooBigException(String aDBName,
                                                                            String aTableName,
                                                                            String aColumnName,
                                                                            int aColumnSize,
                                                                            int aPropertySize,
                                                                            String aPropertyVal,
                                                                            String aInstanceClass,
                                                                            String aCause,
                                                                            String aSQL, String[] aSQLInserts)
    {
        // values containing tabs are not shown in the message
        if ( aPropertyVal.indexOf('\t') != -1 )
        {
            // This is the same tab rule as for key properties, and a null value fails the same
            // way. Long CLOB values are otherwise passed into the message unchanged.
            aPropertyVal = "<value cannot be displayed here>"; //$NON-NLS-1$
        }
        // The inserts have the same layout as in the KeyPropertyTooBig message, so both messages
        // can use the same placeholder positions.
        return new BadTableMappingException (null,
                "Database-BadTableMapping-ClobPropertyTooBig",  //$NON-NLS-1$
                new String[]{ aColumnName, aDBName,
                              aTableName, String.valueOf(aColumnSize), String.valueOf(aPropertySize), aPropertyVal, aInstanceClass, aSQL }, 
                30, aCause, aSQL, aSQLInserts);
    }
    
    /**
     * Creates a {@link BadTableMappingException} for when a rule table is missing
     * a column.
     * 
     * @param aDBName database name
     * @param aTableName full table name
     * @param aColumnName column name that is missing
     * @param aInstanceClass name of the instance type that is wrongly mapped
     * @param aCause text describing the cause for this issue; used for logging and localization
     * @return the column exception
     */
    public static BadTableMappingException createRuleTableMissingColumnException(
                                                                           String aDBName,
                                                                           String aTableName,
                                                                           String aColumnName,
                                                                           String aInstanceClass,
                                                                           String aCause)
    {
        // The instance class comes first in the inserts here, not the column. No SQL is attached
        // because the missing column is found without a failing statement.
        return new BadTableMappingException (null,
                sRuleTableMissingColumn, new String[]{ aInstanceClass, aDBName, aTableName, aColumnName }, 
                30, aCause, null, null);
    }
    
}
