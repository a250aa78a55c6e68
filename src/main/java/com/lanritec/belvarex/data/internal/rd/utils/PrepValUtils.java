package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Timestamp;

public class PrepValUtils {

    private static final String VERSION = ModuleVersion.register("$Id: PrepValUtils.java 179344 2016-03-02 05:12:10Z cwhite $");
    public static final String AUTO_ADDED_TENANT_SHARED_ID = "[:AutoAddedTenantSharedId]";
    public static final String AUTO_ADDED_TENANT_ID = "[:AutoAddedTenantId]";

    /**
     * Gets the prep expression for the content
     * 
     * @param content
     * @return
     */
    public static String getPreparedExpression(ReportContent content) {
        return getPreparedExpression(content, (PropertyType) null);
    }

    public static String getPreparedExpression(ReportContent content, PropertyType type) {
        return Services.getDefaultPreparedValueService().getPreparedExpression(content, type);
    }

    /**
     * Gets the prepared values format from the default prepared value service.
     * 
     * @param queryOnlyMode
     * @param type
     * @param iIndex
     * @param resultsPage
     * @return
     */
    public static String getPrepValuesFormat(boolean queryOnlyMode, PropertyType type, int iIndex, String resultsPage) {
        return Services.getDefaultPreparedValueService().getPrepValuesFormat(queryOnlyMode, type, iIndex, resultsPage);
    }

    /**
     * Adds the prepared value to the root content's prepared values, keyed by the value's prepared expression.
     * 
     * @param val
     * @param content
     */
    public static void addPreparedValue(Value val, ReportContent content) {
        // Values are always stored on the top-level report, so sub-reports share one prepared
        // value map.
        ReportContent root = getRootContent(content);
        // Keyed by the value's prepared expression, so a second value with the same expression
        // replaces the first.
        root.getPreparedValues().put(val.get(), val);
    }

    private static ReportContent getRootContent(ReportContent content) {
        ReportContent root = content;
        // Follows parent links up to the report with no parent.
        while (root.getBasicInfo().getParent() != null) {
            root = root.getBasicInfo().getParent();
        }
        return root;
    }

    /**
     * The method adds tenantid and tenantsharedid to the prepared values. This stores to a place common to parent report and sub
     * report content.
     * 
     * @param content
     *            - The report content
     * @param thread
     */
    public static void addTenantIdToPreparedValuesForMT(ReportContent content, PRThread thread) {

        // If it is a sub-report return
        if (content.getBasicInfo().isSubReport()) {
            return;
        }

        if (PREngineProvider.getData().isMultiTenantEnvironment()) {

            // Assumes the requestor is a PegaRequestor; anything else throws ClassCastException.
            String tenantId = ((PegaRequestor) thread.getRequestor()).getTenantIDHash();
            if (StringUtils.isBlank(tenantId)) {
                return;
            }

            Value val = null;

            // Query-only mode uses a fixed placeholder name as the key; the replace mode inlines
            // the quoted literal; otherwise a fresh prepared expression is built.
            if (content.getBasicInfo().isQueryOnlyMode()) {
                val = new Value(AUTO_ADDED_TENANT_ID, tenantId);
            } else if (content.getBasicInfo().isReplacePreparedValuesSet()) {
                val = getAppropriateValue(tenantId, content, ColumnType.VARCHAR,
                        content.getBasicInfo().getDatabaseType(), null, 'A', false);
            } else {
                String prepExpression = getPreparedExpression(content);
                val = new Value(prepExpression, tenantId);
            }
            addPreparedValue(val, content);

            // The shared tenant id is added only when the tenant is not the shared one
            if (!"shared".equals(tenantId)) {

                if (content.getBasicInfo().isQueryOnlyMode()) {
                    val = new Value(AUTO_ADDED_TENANT_SHARED_ID, "shared");
                } else if (content.getBasicInfo().isReplacePreparedValuesSet()) {
                    val = getAppropriateValue("shared", content, ColumnType.VARCHAR,
                            content.getBasicInfo().getDatabaseType(), null, 'A', false);
                } else {
                    String prepExpression = getPreparedExpression(content);
                    val = new Value(prepExpression, "shared");
                }
                addPreparedValue(val, content);
            }
        }
    }

    /**
     * Creates a new Value object by finding the appropriate prepared expression format
     * 
     * @param value
     * @param content
     * @param type
     * @param dbType
     * @param type2
     * @return
     */
    public static Value getAppropriateValue(String value, ReportContent content, ColumnType type, DatabaseType dbType, PropertyType type2, char subType) {
        return getAppropriateValue(value, content, type, dbType, type2, subType, false);
    }

    public static Value getAppropriateValue(String value, ReportContent content, ColumnType type, DatabaseType dbType, PropertyType type2,
            char subType, boolean addType) {
        Value val = null;

        // In replace mode the value is inlined as a SQL literal rather than bound as a parameter.
        if (content.getBasicInfo().isReplacePreparedValuesSet()) {
            // The char 'A' marks the case with no subtype; type2 and subType choose which Value
            // constructor is used.
            if ((type2 != null) && (subType == 'A')) {
                val = new Value(getExactPreparedValue(value, type, content.getBasicInfo().getDatabaseType()), value, type2);
            } else if ((type2 == null) && (subType != 'A')) {
                val = new Value(getExactPreparedValue(value, type, content.getBasicInfo().getDatabaseType()), value, subType);
            } else {
                val = new Value(getExactPreparedValue(value, type, content.getBasicInfo().getDatabaseType()), value);
            }
        } else {
            // Column type is attached when requested or when the column is a Unicode type
            // (NVARCHAR, NVARCHAR2, NTEXT).
            boolean isAddingType = isColumnTypeNeededInValueObject(type, addType);
            if ((type2 != null) && (subType == 'A')) {
                val = new Value(getPreparedExpression(content, type2), value, type2, (isAddingType ? type : null));
            } else if ((type2 == null) && (subType != 'A')) {
                val = new Value(getPreparedExpression(content), value, type2, (isAddingType ? type : null), subType);
            } else {
                val = new Value(getPreparedExpression(content), value);
            }
        }
        return val;
    }

    private static boolean isColumnTypeNeededInValueObject(ColumnType type, boolean addType) {
        return type != null && (addType || columnSupportsUnicodeData(type));
    }

    private static boolean columnSupportsUnicodeData(ColumnType type) {
        return type.equals(ColumnType.NVARCHAR) || type.equals(ColumnType.NVARCHAR2) || type.equals(ColumnType.NTEXT);
    }

    /**
     * In QueryOnlyMode, the given value is used as the prep expression with an empty value.
     * 
     * @param value
     * @param type
     * @param type2
     * @param subType
     * @param addType
     * @return
     */
    public static Value getAppropriateValueInQueryOnlyMode(String value, ColumnType type, PropertyType type2, char subType, boolean addType) {
        Value val = null;

        if ((type2 != null) && (type != null) && addType) {
            val = new Value(value, "", type2, type);
        } else if ((type2 != null) && (subType == 'A')) {
            val = new Value(value, "", type2);
        } else if ((type2 == null) && (subType != 'A')) {
            val = new Value(value, "", subType);
        } else {
            val = new Value(value, "");
        }
        return val;
    }

    /**
     * This is useful when there is no support of prepared statements. We will append ' to front and back for string types. We
     * will wrap date inside timestamp
     * 
     * @param preparedValue
     * @param cType
     * @param dbType
     * @return
     */
    private static String getExactPreparedValue(String preparedValue, ColumnType cType, DatabaseType dbType) {

        switch (cType) {

            case CHAR:
            case VARCHAR:
            case VARCHAR2:
            case CLOB:
            case TEXT:
            case NTEXT:
            case NVARCHAR:
            case NVARCHAR2:
            case BPCHAR:
            case LONG_VARCHAR:
            case BIT:
                // Embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
                preparedValue = "'" + escapeQuotes(preparedValue) + "'";
                break;
            case DATE:
            case DATETIME:
            case TIMESTAMP:

                // For Oracle, the TDateTime String is converted explicitly with TO_TIMESTAMP.
                if (dbType.equals(DatabaseType.ORACLE)) {
                    StringBuilder prepValue = new StringBuilder();
                    prepValue.append("TO_TIMESTAMP(SUBSTR(").append("'");
                    prepValue.append(escapeQuotes(preparedValue)).append("',1,19)").append(",'YYYYMMDD\"T\"HH24MISSxFF')");
                    preparedValue = prepValue.toString();
                    break;
                } else {

                    Timestamp val = null;
                    long l = PRDateFormat.parseIDTtoLong(preparedValue);
                    // Long.MIN_VALUE means the value is not in internal date-time form, so it is
                    // parsed as a general date and converted before retrying.
                    if (l == Long.MIN_VALUE) {
                        String str = PRDateFormat.formatInternalDateTime(PRDateFormat.parseAsDate(null, null, null, preparedValue));
                        l = PRDateFormat.parseIDTtoLong(str);
                    }
                    val = new Timestamp(l);
                    // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM time zone,
                    // wrapped in quotes.
                    preparedValue = "'" + val.toString() + "'";
                    break;
                }

        }
        return preparedValue;
    }

    /**
     * Doubles single quotes so that the value stays within a SQL string literal.
     * 
     * @param value
     * @return
     */
    private static String escapeQuotes(String value) {
        // String.valueOf turns a null into the text "null" instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }
}
