package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A class that inhibits creation of instances but allows examing/creating PRException
 * alternates specific to database errors.
 */
public class ExceptionInformation
{
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register(
        "$Id: ExceptionInformation.java,v 1.7 2006/04/26 21:10:33 asmith Exp $");

    private static final com.lanritec.belvarex.priv.LogHelper oLog =
        new com.lanritec.belvarex.priv.LogHelper(com.lanritec.belvarex.engine.database.ExceptionInformation.class);

    /**
     * SQL States that relate to a failed connection.
     */
    private static final Set mConnectionErrorStates = new HashSet(Arrays.asList(new String[] {
                "08", // connection exception
                "24", // invalid cursor state
                "61",
                "62",
            }));
 
    private ExceptionInformation() {
        /* intentionally left blank */
    }

    /**
     * Examine the SQL state of an SQLException and return true if it
     * represents a connection problem. A missing or too short SQL state
     * is treated as a connection problem.
     */
    public static boolean isConnectionException(SQLException aEx) 
    {
        String sqlState = aEx.getSQLState();
        // A state that is null or shorter than two characters is treated as a connection failure.
        // This errs toward reporting a lost connection.
        if (sqlState == null || sqlState.length() < 2)
        {
            return true;
        }
        // Only the two-character SQLSTATE class is compared. For example, "08S01" gives "08",
        // which is a connection class.
        String stateClass = sqlState.substring(0, 2);
        return mConnectionErrorStates.contains(stateClass);
    }
    
    /**
     * Scans an exception chain to find the first SQLException in it.
     */
    private static SQLException findSQLException(DatabaseException aEx) 
    {
        Throwable cause = aEx.getCause();
        // This walks the cause chain until it reaches the first SQLException, or returns null when
        // the chain ends. A chain that loops back on itself would never end here.
        while (cause != null) {
            if (cause instanceof SQLException)
            {
                return (SQLException) cause;
            }
            else if (cause instanceof PRException)
            {
                cause = ((PRException) cause).getCause();
                continue;
            }
            else if (cause instanceof PRRuntimeError)
            {
                cause = ((PRRuntimeError) cause).getCause();
                continue;
            }
            else if (cause instanceof PRRuntimeException)
            {
                cause = ((PRRuntimeException) cause).getCause();
                continue;
            }
            else
            {
                cause = cause.getCause();
            }
        }
        return null;
    }

    /**
     * Factory method that creates a DatabaseException related to the call
     * @param aEx     the exception that occured for the SQL Statement
     * @param aDescr  description of the operation and failure
     * @param aSQL    the SQL statement being executed
     * @param aSQLInserts the inserts into that SQL (if params, the values of the params)
     */
    static DatabaseException createExceptionDueToDBFailure(
            SQLException aEx, int aSeverity, String aDescr, String aDBName, String aSQL, String[] aSQLInserts)
    {
        if (isConnectionException(aEx))
        {
            return new ConnectionException(aEx, aSeverity, aDescr, aDBName, aSQL, aSQLInserts);
        }
        else {
            return new DatabaseException(aEx, aSeverity, aDescr, aSQL, aSQLInserts);
        }
    }
    
    /**
     * Factory method that creates a DatabaseException from a message id and its inserts.
     */
    static DatabaseException createExceptionDueToDBFailure(SQLException aCause, String aMsgID, String[] aMsgInserts,
            int aSeverity, String aSQL, String[] aSQLInserts, String aDBName)
    {
        if (isConnectionException(aCause)) 
        {
            return new ConnectionException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts, aDBName);
        }
        else
        {
            return new DatabaseException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
        }
    }        

    /**
     * This is true when the SQLState has at least a two-character class. It is the exact opposite
     * of the missing-state case in isConnectionException.
     */
    static boolean exceptionHasSQLState(SQLException aEx)
    {
        String sqlState = aEx.getSQLState();
        return sqlState != null && sqlState.length() >= 2;
    }
}
