package com.lanritec.platform.schemageneration.ddl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.List;

/**
 * This class contains a DDL statement. It knows whether the statement should be executed
 * as the admin user or the schema generation base user.
 */
@Deprecated
public class DDLExecutionWrapper implements IDDLExecutionWrapper
{
    private static final String VERSION = ModuleVersion.register("$Id: DDLExecutionWrapper.java 186628 2016-04-11 08:43:18Z JaneDoe $");

    /**
     * EXECUTE_AS_USER and EXECUTE_AS_ADMIN are the values getExecuteAs returns; UNKNOWN_DB_TYPE
     * means no platform has been set yet.
     */
    public final static int EXECUTE_AS_USER = 0, EXECUTE_AS_ADMIN = 1, UNKNOWN_DB_TYPE = -1;
    private String mStatement;
    private boolean mStatementExecuted;
    private final int mExecuteAs;
    private final boolean mUsePreparedStatement;
    protected List<Object> mInserts;
    private boolean mTypeChange = false, mNewColumn = false;
    private String mNewColumnName;
    private boolean mIsGrantFromOtherDB = false;
    private List<String> mAffectedClassList;
    private String mTableName = null, mColumnName = null, mOperation = null;
    private String mIndexName = null;
    private List<String> mColumnsForIndex = null;
    private String mExecutionSource = null;
    private String mTargetSchemaName = null;
    private boolean mChangeInAccessibleSchema = true;
    private String mMissingDB2DatabaseName = null;
    private boolean mRequired = false;  // Indicates whether or not schema is a mandatory requirement for the specific operations
    private String mDatabaseName = null;  // Indicates against which database statement should be executed.
    private boolean mContainsNonImportableObjects = false; // indicates whether or not object contains non-exportable objects

    private String mOrigin = null; // indicates the source of the statement

    /**
     * Both start unknown, so two untouched wrappers already count as coming from the same vendor.
     */
    private int mSourceDBType = UNKNOWN_DB_TYPE, mTargetDBType = UNKNOWN_DB_TYPE;

    private String mGenerationError = null;
    private boolean mIsConstraintChange = false;
    private boolean mIsView = false;
    public final static String QUESTION_MARK = "?";
    public final static String QUOTATION = "'";

    private boolean exceedsPageSize = false;

    /**
     * Starts empty rather than null, so getComments never returns null unless a caller passes null
     * in.
     */
    private String mComment = "";

    private boolean noSourceFound = false;

    /**
     * Constructs a new DDLExecutionWrapper object.
     *
     * @param aStatement Statement to be executed
     * @param aExecuteAs Indicates whether an admin or user statement is being executed.
     */
    public DDLExecutionWrapper(String aStatement, int aExecuteAs)
    {
        // No insert values means the statement is treated as plain SQL, not a prepared statement.
        this(aStatement, aExecuteAs, null);
    }

    /**
     * Constructs a new DDLExecutionWrapper object which is for execution as admin.
     *
     * @param aStatement A statement
     */
    public DDLExecutionWrapper(String aStatement)
    {
        // When no execution mode is given, the statement runs as admin.
        this(aStatement, EXECUTE_AS_ADMIN);
    }

    /**
     * Constructs a new DDLExecutionWrapper object.
     *
     * @param aStatement    The statement
     * @param aExecuteAs    Defines in what environment the statement will be executed, alias name or authorisation ID
     * @param aInsertValues Values to be filled in the placeholders
     */
    public DDLExecutionWrapper(String aStatement, int aExecuteAs, List<Object> aInsertValues)
    {
        mStatement = aStatement;
        mExecuteAs = aExecuteAs;
        mInserts = aInsertValues;
        // Fixed once here: a null or empty list turns off prepared execution, and later changes to
        // the list do not switch it back on.
        mUsePreparedStatement = (mInserts != null && !mInserts.isEmpty());
    }

    /**
     * Returns the generated DDL.
     *
     * @return DDL statement
     */
    @Override
    public String getStatement()
    {
        return mStatement;
    }

    @Override
    public String getStatementWithParameters()
    {
        // Non-null whenever mUsePreparedStatement is true, because that flag requires a non-empty
        // list.
        List<Object> parameters = getInserts();
        if (mUsePreparedStatement && !EmptyUtils.isNullOrEmpty(mStatement))
        {
            int count = countOccurrencesOf(mStatement, QUESTION_MARK);
            // When the placeholder count does not match the values, the raw statement comes back
            // unchanged instead of being partly filled. For example, 2 placeholders with 3 values
            // gives the original text.
            if (count == 0 || count != parameters.size())
            {
                return mStatement;
            }
            StringBuilder statementObj = new StringBuilder(mStatement);
            int from = 0;
            for (Object value : parameters)
            {
                // Always takes the first remaining placeholder, so values fill left to right. The
                // search resumes after the value just inserted, so its own question marks are skipped.
                int index = statementObj.indexOf(QUESTION_MARK, from);
                int before = statementObj.length();
                fillParameter(statementObj, index, value);
                from = index + 1 + statementObj.length() - before;
            }
            return statementObj.toString();
        }
        return mStatement;
    }

    private void fillParameter(StringBuilder statement, int index, Object parameter)
    {
        if (parameter instanceof String)
        {
            // Strings are wrapped in single quotes as written, with no escaping of quotes inside
            // the value.
            String value = QUOTATION + parameter + QUOTATION;
            statement.replace(index, index + 1, value);
        }
        else if (parameter instanceof Integer)
        {
            statement.replace(index, index + 1, String.valueOf(parameter));
        }
        else
        {
            // Values other than String and Integer (Long, null and so on) make this throw; a null
            // value fails here with a NullPointerException.
            throw new UnsupportedOperationException("Support for the following parameter type is not supported: " + parameter.getClass());
        }
    }

    private int countOccurrencesOf(String text, String sub)
    {
        if (text == null || sub == null || text.length() == 0 || sub.length() == 0)
        {
            return 0;
        }
        int count = 0;
        int pos = 0;
        int idx;
        while ((idx = text.indexOf(sub, pos)) != -1)
        {
            ++count;
            // Counting skips past each match, so matches never overlap. For example, "??" counted
            // for "?" gives 2.
            pos = idx + sub.length();
        }
        return count;
    }

    /**
     * get the needed execution method for this statement
     *
     * @return the needed execution method for this statement
     */
    @Override
    public int getExecuteAs()
    {
        return mExecuteAs;
    }

    @Override
    public boolean usePreparedStatement()
    {
        return mUsePreparedStatement;
    }

    @Override
    public List<Object> getInserts()
    {
        return mInserts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Any value other than EXECUTE_AS_ADMIN is shown as EXECUTE_AS_USER.
        String userStatement = (mExecuteAs == EXECUTE_AS_ADMIN) ? "EXECUTE_AS_ADMIN" : "EXECUTE_AS_USER";
        return "(" + userStatement + ", \"" + mStatement + "\")";
    }

    @Override
    public boolean isTypeChange()
    {
        return mTypeChange;
    }

    @Override
    public void setTypeChange(boolean aTypeChange)
    {
        mTypeChange = aTypeChange;
    }

    @Override
    public void setAffectedClasses(List<String> aClassList)
    {
        mAffectedClassList = aClassList;
    }

    @Override
    public List<String> getAffectedClasses()
    {
        return mAffectedClassList;
    }

    @Override
    public boolean isNewColumn()
    {
        return mNewColumn;
    }

    @Override
    public void setNewColumn(boolean aNewColumn)
    {
        mNewColumn = aNewColumn;
    }

    @Override
    public String getNewColumnName()
    {
        return mNewColumnName;
    }

    @Override
    public void setNewColumnName(String aColName)
    {
        mNewColumnName = aColName;
    }

    public void setTableName(String aTableName)
    {
        mTableName = aTableName;
    }

    @Override
    public String getTableName()
    {
        return mTableName;
    }

    @Override
    public String getColumnName() { return mColumnName; }

    @Override
    public String getOperation() { return mOperation; }

    public void setColumnName(String aColumnName)
    {
        mColumnName = aColumnName;
    }

    public void setOperation(String aOperation)
    {
        mOperation = aOperation;
    }

    @Override
    public String getIndexName()
    {
        return mIndexName;
    }

    public void setIndexName(String aIndexName)
    {
        mIndexName = aIndexName;
    }

    @Override
    public List<String> getColumnsForIndex()
    {
        return mColumnsForIndex;
    }

    public void setColumnsForIndex(List<String> aColumnsForIndex)
    {
        mColumnsForIndex = aColumnsForIndex;
    }

    @Override
    public String getExecutionSource()
    {
        return mExecutionSource;
    }

    @Override
    public void setExecutionSource(String aExecutionSource)
    {
        mExecutionSource = aExecutionSource;
    }

    @Override
    public String getTargetSchemaName()
    {
        return mTargetSchemaName;
    }

    @Override
    public boolean isChangeInAccessibleSchema()
    {
        return mChangeInAccessibleSchema;
    }

    @Override
    public void setTargetSchemaName(String aSchemaName)
    {
        mTargetSchemaName = aSchemaName;
    }

    @Override
    public void setChangeInAccessibleSchema(boolean aAccessibleSchema)
    {
        mChangeInAccessibleSchema = aAccessibleSchema;
    }

    @Override
    public String getMissingDB2DatabaseName()
    {
        return mMissingDB2DatabaseName;
    }

    /**
     * Used for DB2/ZOS schema generation, the name of the database that should hold the pega tables.
     *
     * @param aMissingDB2DatabaseName The name of the DB2 Database to use as PEGA table storage.
     */
    public void setMissingDB2DatabaseName(String aMissingDB2DatabaseName)
    {
        mMissingDB2DatabaseName = aMissingDB2DatabaseName;
    }

    /**
     * @return True if this statement is required, false if failure is allowable.
     */
    @Override
    public boolean isRequiredChange()
    {
        return mRequired;
    }

    /**
     * Marks whether this statement is a required change.
     *
     * @param required true if the statement must succeed
     */
    public void setRequiredChange(boolean required)
    {
        mRequired = required;
    }

    /**
     * gets the database in which this statement should be executed.
     *
     * @return the name of the database
     */
    @Override
    public String getDatabaseName()
    {
        return mDatabaseName;
    }

    /**
     * Sets the database in which this statement should be executed.
     *
     * @param aDatabaseName The name of the database
     */
    public void setDatabaseName(String aDatabaseName)
    {
        mDatabaseName = aDatabaseName;
    }

    @Override
    public boolean containsNonImportableObjects()
    {
        return mContainsNonImportableObjects;
    }

    public void setContainsNonImportableObjects(boolean containsDBSpecificObjects)
    {
        mContainsNonImportableObjects = containsDBSpecificObjects;
    }

    @Override
    public int getSourceDBType()
    {
        return mSourceDBType;
    }

    @Override
    public void setSourceDBType(int aSourceDBType)
    {
        mSourceDBType = aSourceDBType;
    }

    @Override
    public void setSourceDBType(DBPlatform aSourceDBType)
    {
        // Stores the platform's legacy int, so the int and DBPlatform setters share a single
        // field.
        mSourceDBType = aSourceDBType.getLegacyInt();
    }

    @Override
    public int getTargetDBType()
    {
        return mTargetDBType;
    }

    @Override
    public void setTargetDBType(int aTargetDBType)
    {
        mTargetDBType = aTargetDBType;
    }

    @Override
    public void setTargetDBType(DBPlatform aTargetDBType)
    {
        mTargetDBType = aTargetDBType.getLegacyInt();
    }

    @Override
    public boolean wasExportedFromSameDBVendor()
    {
        // Compares legacy ints only, so two UNKNOWN_DB_TYPE values also count as the same vendor.
        return mTargetDBType == mSourceDBType;
    }

    @Override
    public boolean isGrantFromOtherDB()
    {
        return mIsGrantFromOtherDB;
    }

    /**
     * One-way flag: once set, it cannot be cleared.
     */
    public void setIsGrantFromOtherDB()
    {
        mIsGrantFromOtherDB = true;
    }

    @Override
    public String getHotfixID()
    {
        // This wrapper never carries a hotfix ID, so callers must not ask it for one.
        throw new UnsupportedOperationException("This DDLExecutionWrapper is not a hotfix");
    }

    @Override
    public String getOrigin()
    {
        return mOrigin;
    }

    @Override
    public void setOrigin(String aOrigin)
    {
        mOrigin = aOrigin;
    }

    @Override
    public boolean isStatementExecuted()
    {
        return mStatementExecuted;
    }

    @Override
    public void setStatementExecuted(boolean aStatementExecuted)
    {
        mStatementExecuted = aStatementExecuted;
    }

    public void setGenerationError(String aErrorMsg)
    {
        mGenerationError = aErrorMsg;
    }

    @Override
    public String getGenerationError()
    {
        return mGenerationError;
    }

    public boolean isConstraintChange()
    {
        return mIsConstraintChange;
    }

    public void setIsConstraintChange(boolean isConstraint)
    {
        mIsConstraintChange = isConstraint;
    }

    public void setIsView(boolean isView)
    {
        mIsView = isView;
    }

    @Override
    public boolean isView()
    {
        return mIsView;
    }

    /*
     * Indicate if a DDL statement exceeds the page size.
     */
    @Override
    public boolean exceedsPageSize()
    {
        return exceedsPageSize;
    }

    @Override
    public void setExceedsPageSize(boolean aExceedsPageSize)
    {
        exceedsPageSize = aExceedsPageSize;
    }

    public void prependToStatement(String prefix){
        // Changes only the text of the statement; insert values and the prepared-statement flag
        // stay as they were.
        mStatement = prefix + mStatement;
    }

    @Override
    public void addComments(String comments)
    {
        // Replaces any earlier comment rather than appending to it.
        mComment = comments;
    }

    @Override
    public String getComments()
    {
        return mComment;
    }

    public void setNoSourceFoundDuringGeneration(boolean noSourceFound)
    {
        this.noSourceFound = noSourceFound;
    }

    public boolean noSourceFoundDuringGeneration()
    {
        return noSourceFound;
    }
}
