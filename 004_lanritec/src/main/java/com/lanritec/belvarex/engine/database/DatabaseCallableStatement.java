package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Subclass of the PreparedStatement which represents CallableStatements
 *
 */
class DatabaseCallableStatement extends DatabasePreparedStatement
{
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Acme Software";

    /** version of the file as known to the source repository */
    public static final String VERSION =
        ModuleVersion.register("$Id: DatabaseCallableStatement.java,v 1.3 2007/04/13 13:24:12 asmith Exp $");

    /**
     * Marker recorded in place of an insert value for a parameter registered as an output, so that
     * slot is known to carry no input.
     */
    protected static final String sInsertOut = "<out>";

    protected DatabaseCallableStatement(CallableStatement aCallableStmt,
                                        String aSQL,
                                        String aSQLOperation,
                                        String aTableName,
                                        DatabaseConnection aConnection,
                                        PRThreadImpl aThread)
    {
        // A callable statement is passed up as the prepared statement with a null third argument;
        // the getters and setters here cast mPreparedStmt back to CallableStatement.
        super(aCallableStmt, aSQL, null, aSQLOperation, aTableName, aConnection, aThread);
    }

    /**
     * Returns the Object value for aParamIndex.
     *
     * @param aParamIndex
     * @return   The Object value for aParamIndex.
     * @throws SQLException
     */
    protected Object getObject(int aParamIndex)
        throws SQLException
    {
        // The getters read output parameters, so they are only meaningful after the statement has
        // run and the index was registered through registerOutParameter.
        return ((CallableStatement)mPreparedStmt).getObject(aParamIndex);
    }

    /**
     * Returns the int value for aParamIndex.
     *
     * @param aParamIndex
     * @return   The int value for aParamIndex.
     * @throws SQLException
     */
    protected int getInt(int aParamIndex)
        throws SQLException
    {
        return ((CallableStatement)mPreparedStmt).getInt(aParamIndex);
    }

    /**
     * Returns the Timestamp value for aParamIndex.
     *
     * @param aParamIndex
     * @return   The Timestamp value for aParamIndex.
     * @throws SQLException
     */
    protected Timestamp getTimestamp(int aParamIndex)
        throws SQLException
    {
        return ((CallableStatement)mPreparedStmt).getTimestamp(aParamIndex);
    }

    /**
     * Returns the String value for aParamIdx.
     *
     * @param aParamIdx
     * @return   The String value for aParamIdx.
     * @throws SQLException
     */
    protected String getString(int aParamIdx)
        throws SQLException
    {
        return ((CallableStatement)mPreparedStmt).getString(aParamIdx);
    }

    /**
     * Sets the int value aValue into the prepared statement variable aParamIndex.
     *
     * @param aParamIndex
     * @param aValue
     * @throws SQLException
     */
    protected void setInt(int aParamIndex, int aValue)
        throws SQLException
    {
        ((CallableStatement)mPreparedStmt).setInt(aParamIndex, aValue);
    }

    /**
     * Sets the Object value aValue into the prepared statement variable aParamIndex.
     *
     * @param aParamIndex
     * @param aValue
     * @throws SQLException
     */
    protected void setObject(int aParamIndex, Object aValue)
        throws SQLException
    {
        ((CallableStatement)mPreparedStmt).setObject(aParamIndex, aValue);
    }

    protected void registerOutParameter(int aParameterIndex, int aSQLType)
        throws SQLException
    {
        // The marker is recorded before the driver call, so it stays in place even if registering
        // the output parameter throws.
        setInsert(aParameterIndex, sInsertOut);
        ((CallableStatement)mPreparedStmt).registerOutParameter(aParameterIndex, aSQLType);
    }
}
