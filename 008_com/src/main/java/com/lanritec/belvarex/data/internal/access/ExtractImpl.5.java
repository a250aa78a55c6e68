package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable
{

    private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

    private ConnectionManager mConnMgr = null;
    private ExtractCmdLineArgs cmdLineArgs = null;
    Map<String, String> columnToPropertyMap = new HashMap<>();

    /**
     * Standard sorting and fail-on-error apply only when neither the command line nor the extract
     * disables them.
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     */
    private boolean isSortingAndFailOnErrorEnabled(ExtractParameters aParam)
    {
        // All three conditions must hold: with no-sort or ignore-error on the command line, or
        // standard sorting skipped by the extract, this returns false.
        return !cmdLineArgs.isNoSort() && !aParam.skipStandardSorting() && !cmdLineArgs.isIgnoreError();
    }

    /**
     * Store the last update time of the extract to the database
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     */
    private void updateExtractTimeToDB(ExtractParameters aParam, PALDuration timer, EngineDatabase mPRDatabase, Timestamp aLastUpdate)
    {
        // The connection's own auto-commit setting is captured before it is switched off, so the
        // finally block can restore it before the connection goes back to the pool.
        boolean autoCommit = true;

        DatabaseConnection pegaExtractTimeConn = null;
        try
        {
            String className = "Pega-Extract-Time";

            pegaExtractTimeConn = getConnection(className, mPRDatabase);
            autoCommit = pegaExtractTimeConn.getAutoCommit();
            // Auto-commit is turned off so the write is committed or rolled back as one unit,
            // depending on what writeLastUpdateToDb reports.
            pegaExtractTimeConn.setAutoCommit(false);

            boolean success = writeLastUpdateToDb(aParam, pegaExtractTimeConn, aLastUpdate);
            if (success)
            {
                pegaExtractTimeConn.commit();
            }
            else
            {
                pegaExtractTimeConn.rollback();
            }
        }
        catch (DatabaseException | SQLException sqlEx)
        {
            // Database and SQL failures are logged and not rethrown, so a failed time update never
            // stops the caller.
            oLog.error("Exception in updateExtractTimeToDB: ", sqlEx);
        }
        finally
        {
            // The timer is stopped on every path, including after an exception, so the recorded
            // duration always covers the whole update.
            if (timer != null)
                timer.stopTiming();

            if (pegaExtractTimeConn != null)
            {
                try
                {
                    // If restoring auto-commit fails, the inner finally still returns the
                    // connection to the pool.
                    pegaExtractTimeConn.setAutoCommit(autoCommit);
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Exception in updateExtractTimeToDB: ", sqlEx);
                }
                finally
                {
                    mConnMgr.returnConnection(pegaExtractTimeConn);
                    oLog.debug("Returned Connection For " + pegaExtractTimeConn);
                }
            }
        }
    }

    /**
     * Determine if an extraction filter of type 'only data since last extraction' should be created
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     * 
     * @return True if either mIsLastExtractionFilter or mUseLastUpdate are true; false otherwise.
     */
    private boolean isIncrementalExtractionEnabled(ExtractParameters aParam)
    {
        boolean result = false;
        if (aParam.mIsLastExtractionFilter
                ||  
                aParam.mUseLastUpdate)
        {
            result = true;
        }

        return result;
    }

    void checkDatabaseType(String databaseName, PRThread thread)
    {
        // An unsupported database only produces a warning; extraction is not stopped here.
        boolean isTargetDBQualifiedForExtraction = thread.getDatabase()
                .isSupportedDatabaseForExtraction(databaseName, thread);

        if (!isTargetDBQualifiedForExtraction)
            oLog.warn("The database " + databaseName + " is not supported for extraction");
    }

    /*
     * Applies a positive timeout in seconds to the query; blank or invalid values leave it unset.
     */
    private void setSelectQueryTimeout(String queryTimeout, ReportContent content)
    {
        if (!StringUtils.isBlank(queryTimeout))
        {
            try
            {
                Long selectQueryTimeout = Long.parseLong(queryTimeout);
                // Zero and negative values are ignored, so the query keeps its existing timeout.
                if (selectQueryTimeout > 0)
                {
                    content.getBasicInfo().setQueryTimeout(selectQueryTimeout);
                    oLog.debug("Select Query Timeout Set to " + selectQueryTimeout + "s");
                }
            }
            catch (NumberFormatException e)
            {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error retrieving Query Timeout from DSS BIX/selectQueryTimeout", e);
                }
            }
        }
    }

    void updateColumnToPropertyMapping(ResultSetMetaData metaData, ReportContent content)
    {
        // clear the map in case it gets reused
        columnToPropertyMap.clear();

        try
        {
            // Create map between alias and property name for column name re-mapping later on
            for (int i = 1; i <= metaData.getColumnCount(); i++)
            {
                String columnName = metaData.getColumnName(i);
                for (ListField field : content.getListFields())
                {
                    // Only hashed-value fields are mapped, and the first field whose hashed value
                    // matches the column name wins. Columns without a match stay out of the map.
                    if (field.isHashedValue() && field.getHashedValue().equals(columnName))
                    {
                        columnToPropertyMap.put(columnName, field.getPropertyName());
                        break;
                    }
                }
            }

        }
        catch (SQLException ex)
        {
            oLog.error(
                    "SQL error while fetching the result: errorCode = " + ex.getErrorCode() + " error :", ex);
        }
    }

    private String getZipFileNameForDDLOnCloud(String mDbSchemaFile, String mDbManifestSchemaFile,
            ExtractParameters aParam)
    {
        String zipFileName;
        // Returns null when neither schema file name is set. The DDL schema file takes precedence
        // over the manifest schema file.
        if (mDbSchemaFile == null && mDbManifestSchemaFile == null)
        {
            zipFileName = null;
        }
        else
        {
            String fileName = mDbSchemaFile != null ? mDbSchemaFile : mDbManifestSchemaFile;

            // The timestamp is the text after the last underscore once "_GMT" is removed. For
            // example, "x_2020-01-01 10:00_GMT" gives "2020-01-01 10:00", and after the
            // replacements below the name ends in "2020-01-0110.00". A name with no underscore is
            // used whole.
            fileName = fileName.replace("_GMT", "");
            String timeStamp = fileName.substring(fileName.lastIndexOf("_") + 1);

            zipFileName = "BIXDDL_" + aParam.getClassName() + "_" + aParam.getPurpose() + "_" + timeStamp;

            // Replace ':' and remove ' ' in the name
            zipFileName = zipFileName.replace(":", ".");
            zipFileName = zipFileName.replace(" ", "");
        }
        return zipFileName;
    }

    /**
     * 
     * Gets a connection for a data class.
     */
    private DatabaseConnection getConnection(String className, EngineDatabase mPRDatabase) throws ConfigurationException,
            DatabaseException
    {
        // The data class is resolved to its table, and the connection is opened on that table's
        // database.
        EngineDatabaseTable table = ((ClassMapImpl) DataProviderBridge.get().getClassMap())
                .getDataStoreTableName(className, mPRDatabase);

        return (DatabaseConnectionImpl) mConnMgr.getConnection(table.getDBName(), null, true);
    }

    /**
     * Remove clauses which are not designed for extraction
     * 
     * @param content
     */
    private void clearUnwantedProperties(ReportContent content)
    {
        String functionality = null;

        // App Context
        if (content.getBasicInfo().isFilterOnAppContext())
        {
            functionality = "AppContext";
            content.getBasicInfo().setFilterOnAppContext(false);
        }

        // Rule resolution
        if (content.getBasicInfo().isFilterByRuleResolution())
        {
            functionality = "RuleResolution";
            content.getBasicInfo().setFilterByRuleResolution(false);
        }

        // Alternate DB
        content.getBasicInfo().setUseAlternateDB(false);

        // Report viewer
        content.getBasicInfo().setReportViewerMode(false);

        // Ranking
        if (content.getBasicInfo().isRanked())
        {
            functionality = "Ranking";
            content.getBasicInfo().setRanked(false);
        }

        // Insert with select
        if (content.getBasicInfo().isInsertWithSelect())
        {
            functionality = "InsertWithSelect";
            content.getBasicInfo().setInsertWithSelect(false);
        }

        // Implementation class
        if (content.getBasicInfo().isUseImplementationClass())
        {
            functionality = "Use Implementation Class";
            content.getBasicInfo().setUseImplemenationClass(false);
        }

        // Disabled IncludeAllDescendantClasses
        if (content.getBasicInfo().isIncludeAllDescendantClasses())
        {
            functionality = "Include Descendant Classes";
            content.getBasicInfo().setIncludeAllDescendantClasses(false);
        }

        // Joins
        if (!content.getJoins().isEmpty())
        {
            functionality = "Joins";
            content.getJoins().clear();
        }

        // Associations
        if (!content.getAssociations().isEmpty())
        {
            functionality = "Associations";
            content.getAssociations().clear();
        }

        // Indexes
        if (!content.getIndexes().isEmpty())
        {
            functionality = "Indexes";
            content.getIndexes().clear();
        }

        // Sub-report
        if (!content.getSubreports().isEmpty())
        {
            functionality = "Subreports";
            content.getSubreports().clear();
        }

        // Having filters
        if (content.getHavingInfo().hasFilters())
        {
            functionality = "having Filters";
            content.getHavingInfo().getFilters().clear();
            content.getHavingInfo().setLogic("");
        }

        // Set queries
        if (!content.getSetQueries().isEmpty())
        {
            functionality = "Set Queries";
            content.getSetQueries().clear();
            content.setSetOperationInfo("");
        }

        // always unset summary
        content.getBasicInfo().setSummary(false);
        
        // group fields are dropped
        content.getGroupFields().clear();
        
        // Only the last unsupported feature found is named in the warning, because each check
        // overwrites functionality; if none was found, nothing is logged.
        if (!StringUtils.isBlank(functionality))
        {
            oLog.warn(functionality + " is not supported in Extracts");
        }

    }

}
