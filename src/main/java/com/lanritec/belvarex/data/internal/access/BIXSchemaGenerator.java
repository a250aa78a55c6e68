/*
 * Generates DDL scripts for BI extract target tables and for the two manifest tables,
 * pr_extract_summary and pr_extract_details. For each table, a PrddlDom model is built, either
 * from the extract node's properties or from a fixed column list. That model becomes a target
 * SchemaManager, which is compared against the live table introspected through the connection.
 * Differences come back as update DDL. When there are none, the full CREATE DDL is emitted inside
 * comment markers instead. The explanatory note and the z/OS tablespace and LOB counters are
 * instance state, so successive calls on one generator share them. Every failure is rethrown as
 * ExtractDDLGenerationException.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.ddl.DuplicateObjectException;
import com.lanritec.belvarex.data.ddl.PrddlDom;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.UndefinedObjectException;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.database.schema.SchemaDesignerHelper;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class BIXSchemaGenerator {

    private static final String VERSION = ModuleVersion
            .register("$Id: BIXSchemaGenerator.java 196838 2016-06-09 11:02:45Z DevUserA $");
    private static final LogHelper oLog = new LogHelper(BIXSchemaGenerator.class);

    private static final String EXTRACT_DETAILS = "pr_extract_details";
    private static final String EXTRACT_SUMMARY = "pr_extract_summary";

    /**
     * Used to look up DBInfo, which supplies both the database type and the default schema.
     */
    private EngineDatabase db = null;
    /**
     * True until the first commented-out CREATE block is written. Later blocks from the same
     * instance, including across target and manifest calls, appear without repeating the note.
     */
    private boolean isCommentInstructionRequired = true;

    /*
     * Tablespace and LOB numbers carried over between DDL generations so that DB2 z/OS tables
     * use the same or incremented number range.
     */
    private int tableSpcNum;
    private int lobNum;

    BIXSchemaGenerator(EngineDatabase db) {
        this.db = db;
    }

    /**
     * Generate the DDL statements for the target tables of the given extract.
     * 
     * @param aParam
     *            ExtractParameters must be supplied.
     * @param conn
     *            Connection must be supplied.
     * @param isMT
     *            isMT must be supplied to decide if MT related colums needs to be created?
     * @param extractInstance
     *            used to resolve the target table names.
     * @return List<String> containing list of DDL statements for all the Target Tables for the given Extract.
     */
    List<String> getDDLForTargetTables(ExtractParameters aParam, DatabaseConnectionImpl conn, boolean isMT,
            ExtractImpl extractInstance) {
        // Each map value is the IOData for one target table; tables are processed in the map's
        // iteration order.
        Iterator headerNodeIter = aParam.getExtractNodes().entrySet().iterator();

        DatabaseInformationImpl dbInfo = null;
        SchemaManager.DatabasePlatform dbPlatform = null;
        String databaseName = aParam.getDatabaseName();
        String message;
        try {
            // Both lookups are done once for all tables. A DatabaseException or SQLException is
            // converted into ExtractDDLGenerationException naming the database.
            dbInfo = (DatabaseInformationImpl) db.getDBInfo(databaseName);
            dbPlatform = SchemaManager.getDatabasePlatform(conn.getRawConnection());
        } catch (DatabaseException e) {
            throw new ExtractDDLGenerationException("Error while getting DBInfo: " + databaseName, e);
        } catch (SQLException e) {
            throw new ExtractDDLGenerationException("Error while getting database platform for " + databaseName, e);
        }
        int dbType = dbInfo.getDatabaseType();

        List<String> ddlStatements = new ArrayList<String>();

        while (headerNodeIter.hasNext()) {

            Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
            IOData curNode = (IOData) mapEntry.getValue();

            String tableName = extractInstance.getTableName(aParam, curNode);
            // The 30-character limit counts the name as returned, including any schema prefix; for
            // example, "bi.sales" counts as 8 characters.
            if (tableName.length() > 30) {
                message = "Error in writing DDL. Table Name " + tableName + " cannot be more than 30 characters";
                throw new ExtractDDLGenerationException(message);
            }

            String targetSchema;
            // The name is split at the first dot, so "bi.sales" gives schema "bi" and table
            // "sales". An undotted name uses the extract database's default schema, which is null
            // if that lookup failed.
            if (!tableName.contains(".")) {
                targetSchema = getDefaultSchemaName(aParam, false);
            } else {
                int dotIndex = tableName.indexOf(".");
                targetSchema = tableName.substring(0, dotIndex);
                tableName = tableName.substring(dotIndex + 1);
            }

            // A new adapter is created for each table, and the same instance is shared by that
            // table's dom and its schema managers.
            SchemaManagerEngineAdapter adapter = new SchemaManagerEngineAdapter(databaseName);
            PrddlDom dom = prepareDomForTargetTable(tableName, curNode, dbType, isMT, adapter);

            ddlStatements.addAll(getDDLStatementsForGivenDom(dom, dbPlatform, databaseName, tableName, conn,
                    targetSchema, adapter));
        }
        return ddlStatements;
    }

    /**
     * Builds one column per property. The column is named by mOutputName, falling back to mName
     * when that is blank. Tenant-name properties in MT mode, and value-group or value-list types,
     * always become varchar columns; every other type is mapped through addColumnToDom.
     */
    private PrddlDom prepareDomForTargetTable(String tableName, IOData curNode, int dbType, boolean isMT,
            SchemaManagerEngineAdapter adapter) {
        Iterator curNodeProps = curNode.mProperties.iterator();
        PrddlDom dom = null;
        try {
            dom = new PrddlDom(adapter);
            dom.addTable(tableName);
            String columnName;
            String precision;
            while (curNodeProps.hasNext()) {

                PropertyData curProp = (PropertyData) curNodeProps.next();

                columnName = curProp.mOutputName;
                String propType = curProp.mType;
                precision = getPrecisionBasedOnDBType(propType, dbType, curProp.mPrecision, curProp.mIsIndexOrKey);

                if (StringUtils.isBlank(columnName)) {
                    columnName = curProp.mName;
                }

                // The tenant-name test comes first, so in MT mode it overrides whatever the
                // property's type would produce.
                if (isMT && curProp.mIsTenantName) {
                    dom.addVarcharColumn(tableName, columnName, false, precision);
                } else if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(propType)) {
                    dom.addVarcharColumn(tableName, columnName, false, precision);
                } else {
                    addColumnToDom(tableName, columnName, precision, dbType, dom, propType);
                }
            }
        } catch (Exception e) {
            // Any failure, including the UndefinedObjectException or DuplicateObjectException
            // declared by the column adders, is wrapped with the table name.
            throw new ExtractDDLGenerationException("Error in forming prddl dom for table " + tableName, e);
        }
        return dom;
    }

    /**
     * Derives a precision string. A blank precision defaults to "18" for Integer and "32"
     * otherwise, and numeric types on database types 2 and 3 then get "31". Index or key columns
     * are overridden even when a precision was given. Numeric ones get 31 on types 2/3, 38 on
     * types 1/4 and 64 elsewhere, and any non-numeric key gets 64. For example, a Text key with
     * precision "20" ends as "64".
     */
    private String getPrecisionBasedOnDBType(String propType, int dbType, String precision, boolean isIndexOrKey) {
        String finalPrecision = precision;
        if (StringUtils.isBlank(precision)) {
            // propType must be non-null here, because equals is called on it.
            finalPrecision = (propType.equals("Integer")) ? "18" : "32";
            if (dbType == 2 || dbType == 3) {
                if (DatabaseUtilsCommonImpl.getInstance().isNumericType(propType)) {
                    // numeric precision is capped at 31 for these database types
                    finalPrecision = "31";
                }
            }
        }
        if (isIndexOrKey) {
            if (DatabaseUtilsCommonImpl.getInstance().isNumericType(propType)) {
                if (dbType == 2 || dbType == 3) {
                    finalPrecision = "31";
                } else if (dbType == 4 || dbType == 1) {
                    finalPrecision = "38";
                } else {
                    finalPrecision = "64";
                }
            } else {
                finalPrecision = "64";
            }
        }

        return finalPrecision;
    }

    private void addColumnToDom(String tableName, String columnName, String precision, int dbType, PrddlDom dom,
            String propType) throws UndefinedObjectException, DuplicateObjectException {

        // LongText is handled before the enum lookup and becomes a CLOB, sized "5M" on types 2 and
        // 3 and with a null size otherwise.
        if ("LongText".equals(propType)) {
            dom.addClobColumn(tableName, columnName, false, getColumnSizeForLongText(dbType));
            return;
        }
        PropertyType type = PropertyType.enumOf(propType);
        // Types without a case fall to default and add no column, so such properties are silently
        // left out of the table.
        switch (type) {
        case TEXT:
        case IDENTIFIER:
            dom.addVarcharColumn(tableName, columnName, false, precision);
            break;

        case INTEGER:
            dom.addDecimalColumn(tableName, columnName, false, precision, null);
            break;

        case DECIMAL:
        case DOUBLE:
            // Precision is read as a base-10 integer and raised by 9 when below 9, leaving room
            // for the fixed scale of 9. For example, "5" becomes "14", while "12" is unchanged.
            int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
            if (precision_num < 9) {
                precision = Integer.toString(precision_num + 9);
            }
            dom.addDecimalColumn(tableName, columnName, false, precision, "9");
            break;
        case DATETIME:
        case TIMEOFDAY:
            // DATETIME and TIMEOFDAY share a timestamp column, whose kind depends on the database
            // type.
            addTimeStampColumn(tableName, columnName, false, dbType, dom);
            break;
        case DATE:
            // DATE values are stored in an 8-character varchar rather than a date column.
            dom.addVarcharColumn(tableName, columnName, false, "8");
            break;

        case TRUEFALSE:
            // The leading space matters because the arbitrary definition is the column name plus
            // this text, e.g. "pyFlag SMALLINT". Database type 1 uses BIT instead.
            String colType = " SMALLINT";
            if (dbType == 1) {
                colType = " BIT";
            }
            dom.addArbitraryColumn(tableName, columnName, false, columnName + colType);
            break;

        case PASSWORD:
        case TEXTENCRYPTED:
            // Fixed width of 70, regardless of the computed precision.
            dom.addVarcharColumn(tableName, columnName, false, "70");
            break;
        default:
            break;
        }

    }

    private void addTimeStampColumn(String tableName, String columnName, boolean required, int dbType, PrddlDom dom)
            throws UndefinedObjectException, DuplicateObjectException {
        // Database type 4 gets the enhanced timestamp variant; all others get the plain timestamp
        // column.
        if (dbType == 4) {
            dom.addEnhancedTimestampColumn(tableName, columnName, required);
        } else {
            dom.addTimestampColumn(tableName, columnName, required);
        }
    }

    /**
     * Returns null for every type except 2 and 3, leaving the CLOB size to addClobColumn's
     * handling of null.
     */
    private String getColumnSizeForLongText(int dbType) {
        String columnSize = null;
        if (dbType == 2 || dbType == 3) {
            columnSize = "5M";
        }
        return columnSize;
    }

    /**
     * Generate the DDL statements for the manifest summary and details tables.
     * 
     * @param aParam
     *            is ExtractParams object.
     * @param conn
     *            is database Connection.
     */
    public List<String> getDDLForManifestTables(ExtractParameters aParam, DatabaseConnectionImpl conn, boolean isMT) {
        // Summary DDL is generated before details DDL, and both use the manifest database's
        // default schema and platform.
        List ddlStatements = new ArrayList();
        String manifestDBName = aParam.getManifestDbName();

        DatabaseInformationImpl dbInfo = null;
        SchemaManager.DatabasePlatform dbPlatform = null;
        try {
            dbInfo = (DatabaseInformationImpl) db.getDBInfo(manifestDBName);
            dbPlatform = SchemaManager.getDatabasePlatform(conn.getRawConnection());
        } catch (DatabaseException e) {
            throw new ExtractDDLGenerationException("Error while getting DBInfo: " + manifestDBName, e);
        } catch (SQLException e) {
            throw new ExtractDDLGenerationException("Error while getting database platform for " + manifestDBName, e);
        }
        int dbType = dbInfo.getDatabaseType();
        String targetSchema = getDefaultSchemaName(aParam, true);

        SchemaManagerEngineAdapter adapter = new SchemaManagerEngineAdapter(manifestDBName);
        PrddlDom domForManifestSummary = prepareDomForManifestSummary(isMT, dbType, adapter);
        ddlStatements.addAll(getDDLStatementsForGivenDom(domForManifestSummary, dbPlatform, manifestDBName,
                EXTRACT_SUMMARY, conn, targetSchema, adapter));

        PrddlDom domForManifestDetails = prepareDomForManifestDetails(isMT, dbType, adapter);
        ddlStatements.addAll(getDDLStatementsForGivenDom(domForManifestDetails, dbPlatform, manifestDBName,
                EXTRACT_DETAILS, conn, targetSchema, adapter));

        return ddlStatements;
    }

    /**
     * The target SchemaManager describes the wanted table, and the source SchemaManager is read
     * from the existing targetSchema.tableName through the connection. getUpdateDDL yields only
     * the statements needed to move from source to target.
     */
    private List<String> getDDLStatementsForGivenDom(PrddlDom dom, SchemaManager.DatabasePlatform dbPlatform,
            String dbName, String tableName, DatabaseConnectionImpl conn, String targetSchema,
            SchemaManagerEngineAdapter adapter) {

        List<String> currentDDLList = new ArrayList<String>();
        List<String> ddlStatements = new ArrayList<String>();
        try {
            SchemaManager targetSchemaMngr = new SchemaManagerBuilder().createFromPrddlDom(dom).setAdapter(adapter)
                    .setPlatform(dbPlatform).build();
            SchemaManager sourceSchemaMngr = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(
                    targetSchema, tableName, conn, dbName);

            // This needs to be done for DB2 zOS table creation
            if (SchemaManager.DatabasePlatform.ZOS == dbPlatform) {
                // The z/OS database name comes from the adapter's configuration under the
                // "db2zos/dbname" key.
                String zosDBName = adapter.getDbNameConfigMap().get("db2zos/dbname");

                // Counters are applied only once positive, so the first table starts from
                // SchemaManager's own values. They are read back after setTablespaceAttributes so
                // the next table continues from there.
                if (tableSpcNum > 0) {
                    targetSchemaMngr.setCurrTblNum(tableSpcNum);
                }
                if (lobNum > 0) {
                    targetSchemaMngr.setCurrLobNum(lobNum);
                }
                targetSchemaMngr.setTablespaceAttributes(zosDBName, conn.getRawConnection());

                tableSpcNum = targetSchemaMngr.getCurrTblNum();
                lobNum = targetSchemaMngr.getCurrLobNum();
            }

            currentDDLList = targetSchemaMngr.getUpdateDDL(sourceSchemaMngr, dbPlatform, targetSchema);
            // An empty update list means the table needs no changes, so its CREATE DDL is written
            // commented out for use only when the table is absent.
            if (currentDDLList.isEmpty()) {
                if (isCommentInstructionRequired) {
                    String comment = "/* The following CREATE statements should be "
                            + "un-commented before running this script if the destination tables do not already exist "
                            + "in the destination database */\n";
                    ddlStatements.add(comment);
                    isCommentInstructionRequired = false;
                }
                List<String> existingTableDDL = targetSchemaMngr.getCreateDDL(dbPlatform, targetSchema);
                for (String sql : existingTableDDL) {
                    sql = "/*" + sql + "*/";
                    ddlStatements.add(sql);
                }
            } else {
                ddlStatements.addAll(currentDDLList);
            }
        } catch (Exception e) {
            throw new ExtractDDLGenerationException("Error in generating DDL for table " + tableName, e);
        }
        return ddlStatements;
    }

    /**
     * Summary table with a composite primary key of pxExtractIdentifier and pxExtractDateTime,
     * both added as required. Counts use decimal(18,0), while elapsed time and checksum use
     * decimal(18,9). MT mode adds a tenant name and a shared-instance count. The three commit
     * timestamps are added after the key is defined.
     */
    PrddlDom prepareDomForManifestSummary(boolean isMT, int dbType, SchemaManagerEngineAdapter adapter) {
        String tableName = EXTRACT_SUMMARY;
        PrddlDom dom = null;
        try {
            dom = new PrddlDom(adapter);
            dom.addTable(tableName);
            dom.addVarcharColumn(tableName, "pxExtractIdentifier", true, "256"); // is PK
            dom.addVarcharColumn(tableName, "pxApplication", false, "64");
            dom.addDecimalColumn(tableName, "pxTotalClassInstanceCount", false, 18, 0);
            addTimeStampColumn(tableName, "pxExtractDateTime", true, dbType, dom); // is PK
            addTimeStampColumn(tableName, "pxExtractEndDateTime", false, dbType, dom);
            dom.addDecimalColumn(tableName, "pxExtractElapsedTime", false, 18, 9);
            dom.addDecimalColumn(tableName, "pxFailedClassInstanceCount", false, 18, 0);
            dom.addDecimalColumn(tableName, "pzCheckSum", false, 18, 9);
            if (isMT) {
                dom.addVarcharColumn(tableName, "pzTenantName", false, "64"); // MT specific
                dom.addDecimalColumn(tableName, "pxTotalSharedInstanceCount", false, 18, 0); // MT specific
            }
            dom.addColumnToPrimaryKey(tableName, "pxExtractIdentifier", null, null);
            dom.addColumnToPrimaryKey(tableName, "pxExtractDateTime", null, null);
            addTimeStampColumn(tableName, "pxStartCommitDateTime", false, dbType, dom);
            addTimeStampColumn(tableName, "pxEndCommitDateTime", false, dbType, dom);
            addTimeStampColumn(tableName, "pxLastSuccessFulCommitDateTime", false, dbType, dom);

        } catch (Exception e) {
            throw new ExtractDDLGenerationException("Error in forming prddldom for manifest EXTRACT_SUMMARY Table", e);
        }
        return dom;
    }

    /**
     * Details table keyed by extract identifier, extract time and table name, all three added as
     * required. It holds insert and instance counts, and MT mode adds the tenant name and two
     * shared counts.
     */
    private PrddlDom prepareDomForManifestDetails(boolean isMT, int dbType, SchemaManagerEngineAdapter adapter) {
        String tableName = EXTRACT_DETAILS;
        PrddlDom dom = null;

        try {
            dom = new PrddlDom(adapter);
            dom.addTable(tableName);
            dom.addVarcharColumn(tableName, "pxExtractIdentifier", true, "256"); // is PK
            addTimeStampColumn(tableName, "pxExtractDateTime", true, dbType, dom); // is PK
            dom.addVarcharColumn(tableName, "pxTableName", true, "255"); // is PK
            dom.addDecimalColumn(tableName, "pxTotalInsertsCount", false, 18, 0);
            dom.addDecimalColumn(tableName, "pxTotalInstanceCount", false, 18, 0);
            if (isMT) {
                dom.addVarcharColumn(tableName, "pzTenantName", false, "64"); // MT specific
                dom.addDecimalColumn(tableName, "pxTotalSharedInsertsCount", false, 18, 0); // MT specific
                dom.addDecimalColumn(tableName, "pxTotalSharedInstanceCount", false, 18, 0); // MT specific
            }
            dom.addColumnToPrimaryKey(tableName, "pxExtractIdentifier", null, null);
            dom.addColumnToPrimaryKey(tableName, "pxExtractDateTime", null, null);
            dom.addColumnToPrimaryKey(tableName, "pxTableName", null, null);
        } catch (Exception e) {
            throw new ExtractDDLGenerationException("Error in forming prddldom for manifest EXTRACT_DETAILS Table", e);
        }

        return dom;
    }

    /**
     * Returns the default schema of the extract database or of the manifest database, as reported by its DBInfo.
     * 
     * @param aParam
     * @param isManifestDB
     * @return String
     */
    private String getDefaultSchemaName(ExtractParameters aParam, boolean isManifestDB) {
        // On a DatabaseException the error is logged and null is returned, and that null schema is
        // passed on to DDL generation.
        String tempschemaName = null;
        try {
            String databaseName;
            if (isManifestDB) {
                databaseName = aParam.getManifestDbName();
            } else {
                databaseName = aParam.getDatabaseName();
            }
            DatabaseInformationImpl dbInfo = null;
            dbInfo = (DatabaseInformationImpl) db.getDBInfo(databaseName);
            tempschemaName = dbInfo.getDefaultSchema();
        } catch (DatabaseException e) {
            oLog.error(("Unable to determine schema name for class " + aParam.getClassName()), e);
        }
        return tempschemaName;
    }
}
