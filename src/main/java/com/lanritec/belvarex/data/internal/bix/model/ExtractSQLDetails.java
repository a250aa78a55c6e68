/*
 * Bundles what is needed to run one extract query: the query text, its prepared statement, the
 * values to bind, the last-extract and start-commit timestamps, and an error flag. Every field is
 * set once in the constructor and read through getters only.
 */
package com.lanritec.belvarex.data.internal.bix.model;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Timestamp;
import java.util.List;

/**
 * 
 * Instances of the class ExtractSQLDetails represents SQL Details of extract
 */
public class ExtractSQLDetails {

    private static final String VERSION = ModuleVersion.register("$Id: ExtractSQLDetails.java 174951 2016-02-09 10:21:58Z SamRivers $");
    private static final LogHelper oLog = new LogHelper(ExtractSQLDetails.class);
    private DatabasePreparedStatement stmt;
    private String sqlQuery;
    private List prepValues;
    private Timestamp lastExtractTime;
    private Timestamp startCommitDateTime;
    private boolean errBool = false;

    /**
     * The query text comes first and the statement second, although the fields are assigned in a
     * different order; the list is kept as a raw type, so its element types are not checked.
     */
    public ExtractSQLDetails(String aSelectStatement,DatabasePreparedStatement aStmt,List aPrepValues,Timestamp aLastExtractTime, Timestamp aStartCommitDateTime, boolean aErrBool) {
         super();
         this.stmt = aStmt;
         this.prepValues = aPrepValues;
         this.sqlQuery = aSelectStatement;
         this.lastExtractTime = aLastExtractTime;
         this.startCommitDateTime = aStartCommitDateTime;
         this.errBool = aErrBool;
    }

    public DatabasePreparedStatement getStmt() {
        return stmt;
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    /**
     * Returns the same list reference that was passed in, so any change a caller makes is seen by
     * every other holder of this object.
     */
    public List getPrepValues() {
        return prepValues;
    }

    public Timestamp getLastExtractTime() {
        return lastExtractTime;
    }

    public boolean isErrBool() {
        return errBool;
    }

    public Timestamp getStartCommitDateTime() {
        return startCommitDateTime;
    }
         
    
    
}
