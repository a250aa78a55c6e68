package com.lanritec.platform.schemageneration.ddl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.List;

/**
 * This interface defines the shared elements of DDL execution wrappers.
 */
public interface IDDLExecutionWrapper extends DDLWrapper
{
    /**
     * Registered once, when the interface is first initialized.
     */
    public final static String VERSION = ModuleVersion.register("$Id: IDDLExecutionWrapper.java 178003 2016-02-24 12:14:18Z JohnRoe $");

    /**
     * Used to indicate whether or not an executing statement requires a execute as admin or execute as user call.
     *
     * @return the value for the constant EXECUTE_AS_ADMIN or EXECUTE_AS_USER
     */
    int getExecuteAs();

    /**
     * Used to uniquely define a statement execution method.
     *
     * @return true if a statement should be executed using a java.sql.preparedStatement, otherwise false
     */
    boolean usePreparedStatement();

    /**
     * If this is a java.sql.PreparedStatement then the inserts for that prepared statement will be here.
     *
     * @return a list of instances of java.lang.Object that can represent inserted values in a prepared statement, possibly null or empty
     */
    List<Object> getInserts();

    /**
     * The setters below describe the statement for later processing; they do not change the SQL
     * text.
     */
    void setTypeChange(boolean typeChange);

    void setExceedsPageSize(boolean exceedsPageSize);

    void setAffectedClasses(List<String> classNames);

    void setNewColumn(boolean newColumn);

    void setNewColumnName(String columnName);

    void setExecutionSource(String executionSource);

    void setTargetSchemaName(String schemaName);

    void setChangeInAccessibleSchema(boolean accessibleSchema);

    String getOperation();

    String getExecutionSource();

    String getIndexName();

    List<String> getColumnsForIndex();

    /**
     * The int and DBPlatform overloads of these setters are meant to store the same legacy value.
     */
    void setSourceDBType(int sourceDbType);

    void setTargetDBType(int targetDbType);

    void setSourceDBType(DBPlatform sourceDbType);

    void setTargetDBType(DBPlatform targetDbType);

    boolean isGrantFromOtherDB();

    void setOrigin(String origin);
}
