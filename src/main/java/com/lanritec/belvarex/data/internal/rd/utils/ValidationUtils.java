package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.rd.reference.InvalidReferenceException;
import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * ValidationUtils provides generic functions to validate or verify something with rules and
 * database table.
 * </p>
 */
public class ValidationUtils
{
    /**
     * VERSION string
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: ValidationUtils.java 207693 2016-08-11 23:17:59Z jdoe $");

    static final LogHelper oLog = new LogHelper(ValidationUtils.class);

    /**
     * Returns true if the two databases are Join compatible
     * 
     * @param sourceDatabaseName1 The database that needs to be accessed to process the Join
     * @param sourceDatabaseName2 The other database that needs to be accessed to process the Join
     * @return true, if the databases can be joined
     */
    public static boolean isJoinCompatible(String sourceDatabaseName1, String sourceDatabaseName2)
    {
        // The connection manager is fetched before the name check, so the cast runs even when both
        // names are equal; a null sourceDatabaseName2 throws a NullPointerException.
        JdbcConnectionManager connMgr = (JdbcConnectionManager) DatabaseImpl
                .getConnectionManager();
        // Equal names short-circuit, so areSameDatabase is consulted only for two different names
        // that may still point at the same physical database.
        return sourceDatabaseName2.equals(sourceDatabaseName1)
                || connMgr.areSameDatabase(sourceDatabaseName1, sourceDatabaseName2);
    }

    /**
     * Returns true if there are duplicate parentheses
     * 
     * @param reference The string to check.
     * @return Returns true if there are duplicate parentheses
     */
    public static boolean isDuplicateParentheses(String reference)
    {
        // Comparing the first and last index of each character detects a second occurrence; a
        // string with no parentheses gives -1 for both and so returns false.
        int openBraceIndex = reference.indexOf("(");
        int closeBraceIndex = reference.indexOf(")");
        // Only repeats of the same character count, so "a)b(" is not reported even though the
        // order is reversed.
        return openBraceIndex != reference.lastIndexOf("(")
                || closeBraceIndex != reference.lastIndexOf(")");
    }

    /**
     * Page list, Page group, String list and String group properties must have an index
     * specified.
     * 
     * @param index
     * @param propInfo
     * @return true if wrong
     */
    public static boolean isEmptyIndexForReference(String index, ImmutablePropertyInfo propInfo)
    {
        // Value and page modes fall through to false even with an empty index, because only list
        // and group modes need a subscript.
        if ((propInfo.isModePageList() || propInfo.isModePageGroup() || propInfo.isModeStringList()
                || propInfo.isModeStringGroup()) && (index == null || index.isEmpty()))
        {
            return true;
        }
        return false;
    }

    public static boolean isInvalidIndexForListReference(String index, ImmutablePropertyInfo propInfo)
    {
        // List modes require an integer subscript such as "3"; a null index also fails here
        // because Integer.parseInt throws NumberFormatException for null.
        if ((propInfo.isModePageList() || propInfo.isModeStringList()) && !isValidSubscript(index))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the index can be parsed as an integer
     * 
     * @param index
     * @return true if the index is numeric
     */
    private static boolean isValidSubscript(String index)
    {
        try
        {
            // Values outside the int range, such as "3000000000", are rejected as well as
            // non-numeric text.
            Integer.parseInt(index);
        }
        catch (NumberFormatException ne)
        {
            return false;
        }
        return true;
    }

    public static boolean isInvalidIndexForGroupReference(String index,
            ImmutablePropertyInfo propInfo)
    {
        // Group subscripts are names, so a purely numeric index such as "2" is treated as invalid
        // for a group, the reverse of the list rule.
        if ((propInfo.isModePageGroup() || propInfo.isModeStringGroup()) && isValidSubscript(index))
        {
            return true;
        }
        return false;
    }

    public static boolean isColumnTypesCompatible(ColumnType columnType1, ColumnType columnType2)
    {

        // Both sides are normalized first, so INT and MONEY compare as compatible, as do CLOB and
        // NVARCHAR2.
        columnType1 = getApplicableColType(columnType1);
        columnType2 = getApplicableColType(columnType2);

        return (columnType1 == columnType2);
    }

    /**
     * Every numeric column type collapses to DECIMAL and every character type to VARCHAR; all
     * other types are returned unchanged and must match exactly. A null argument throws a
     * NullPointerException from the switch.
     */
    private static ColumnType getApplicableColType(ColumnType columnType1)
    {
        ColumnType returnType;

        switch (columnType1)
        {
        case INT:
        case INT4:
        case INTEGER:
        case DECIMAL:
        case DOUBLE:
        case NUMBER:
        case NUMERIC:
        case FLOAT:
        case TINYINT:
        case SMALLINT:
        case INT2:
        case BIGINT:
        case INT8:
        case REAL:
        case FLOAT4:
        case FLOAT8:
        case MONEY:
            returnType = ColumnType.DECIMAL;
            break;
        case TEXT:
        case CLOB:
        case CHAR:
        case BPCHAR:
        case VARCHAR:
        case VARCHAR2:
        case LONG_VARCHAR:
        case NTEXT:
        case NCHAR:
        case NVARCHAR:
        case NVARCHAR2:
            returnType = ColumnType.VARCHAR;
            break;
        default:
            returnType = columnType1;
        }

        return returnType;
    }

    /**
     * Returns true if the reference is symbolic else return false
     * 
     * @param sReference The name of reference to be resolved
     * @return Returns boolean true if the reference is symbolic else false
     */
    public static boolean isSymbolicReference(String sReference)
    {
        return Services.getDefaultValidationsService().toSymbolicReference(sReference).isPresent();
    }

    /**
     * Returns true if the reference is a function reference else return false
     * 
     * @param sReference The name of reference to be resolved
     * @return Returns boolean true if the reference is a function reference else false
     */
    public static boolean isFunctionReference(String sReference)
    {
        return Services.getDefaultValidationsService().isFunctionReference(sReference);
    }

    /**
     * Returns true if the reference is a literal reference. Returns true, if the "." character does
     * not exist in the string. It also returns true if the String starts and ends with quotes, or
     * if the reference is just ".".
     * 
     * @param sReference, the name of the reference to be resolved.
     * @return Returns true, if the reference is literal.
     */
    public static boolean isLiteralReference(String sReference)
    {
        // Any string without a dot counts as literal, so a plain word like "abc" is literal while
        // "a.b" is not, unless it is wrapped in double quotes or is the single ".".
        return (sReference.indexOf(".") == -1
                || (sReference.startsWith("\"") && sReference.endsWith("\"")) || "."
                .equals(sReference));
    }

    /**
     * Returns true, if the reference is a parameter reference.
     * 
     * @param sReference, the name of the reference to be resolved.
     * @return Returns true if the reference is a parameter reference
     */
    public static boolean isParameterReference(String sReference)
    {
        // The match is case-insensitive, so "Param.x" and "PARAM.x" are both parameter references.
        return sReference.toLowerCase().startsWith("param.");
    }

    /**
     * Returns true, if the reference is wildcard reference
     * 
     * @param sReference, the name of the reference to be resolved.
     * @return Returns true if the reference is wildcard reference
     */
    public static boolean isWildcardReference(String sReference)
    {
        return "*".equals(sReference);
    }

    /**
     * Checks if referenceType is direct reference or not
     * 
     * @param referenceType type of the reference
     * @return return true if referenceType is a direct reference
     */
    public static boolean isDirectReference(ReferenceType referenceType)
    {
        // Starts true and only the listed types keep it; any other type, including one added to
        // the enum later, is not direct.
        boolean isDirectReference = true;
        switch (referenceType)
        {
        case STANDARD:
        case STREAM:
        case LINK:
        case KLASS:
        case INDEX:
        case ASSOCIATION:
        case SUBREPORT:
            break;
        default:
            isDirectReference = false;
        }

        return isDirectReference;
    }

    /**
     * Returns true, if the provided reference is a reference that we support
     * 
     * @param sReference, the name of the reference to be resolved.
     * @return True, if the reference is a supported reference
     */
    public static boolean isSupportedReference(String sReference)
    {
        boolean bSupported = true;

        // Blank is checked first so the later checks never see an empty or null value; any of the
        // four conditions makes the reference unsupported.
        if (StringUtils.isBlank(sReference) || isFunctionReference(sReference)
                || isLiteralReference(sReference) || isParameterReference(sReference))
        {
            bSupported = false;
        }

        return bSupported;
    }

    /**
     * Returns true if the prefix is a subReport prefix.
     * 
     * @param sPrefix
     * @param subReportList
     * @return boolean
     */
    public static boolean isSubReportPrefix(String sPrefix, List<SubReport> subReportList)
    {
        return Services.getDefaultValidationsService().isSubReportPrefix(sPrefix, subReportList);
    }

    /**
     * Returns true if the prefix is a subReport prefix.
     * 
     * @param sPrefix
     * @param sourceSubReport
     * @return boolean
     */
    public static boolean isSubReportPrefix(String sPrefix, SubReport sourceSubReport)
    {
        return Services.getDefaultValidationsService().isSubReportPrefix(sPrefix, sourceSubReport);
    }

    /**
     * Returns true if the prefix is a JOIN prefix.
     * 
     * @param sPrefix
     * @param reportContent
     * @return boolean
     */
    public static boolean isJoinPrefix(String sPrefix, ReportContent reportContent)
    {
        return CommonUtils.getPrefixTypeAndClass(sPrefix, reportContent) != null;
    }

    /**
     * Returns true, if the prefix can be identified as a Base Prefix
     * 
     * @param sPrefix
     * @param reportContent
     * @return boolean
     */
    public static boolean isBasePrefix(String sPrefix, ReportContent reportContent)
    {
        return Services.getDefaultValidationsService().isBasePrefix(reportContent, sPrefix);
    }

    /**
     * Checks if any of the subreports specified in the prefix list has a join type equal to 'None'.
     * If yes, return true
     * 
     * @param prefix specified by the user
     * @param subReportList
     * @return boolean
     */
    public static boolean isDoNotJoinSubReport(String prefix, List<SubReport> subReportList)
    {
        // Only the first match decides nothing here: every subreport with a matching prefix is
        // checked until one has join type NONE.
        for (SubReport sr : subReportList)
        {
            // The second condition also matches a subreport whose prefix is the quoted prefix
            if ((sr.getPrefix().equals(prefix) || sr.getPrefix().equals(StringUtils.quote(prefix)))
                    && (sr.getType() == JoinType.NONE))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first subreport matching the prefix and returns whether it returns multiple rows.
     * Returns false if no subreport matches.
     * 
     * @param prefix specified by the user
     * @param subReportList
     * @return boolean
     */
    public static boolean isReturnMultipleRowsSubReport(String prefix, List<SubReport> subReportList)
    {
        for (SubReport sr : subReportList)
        {
            // The second condition also matches a subreport whose prefix is the quoted prefix
            if (sr.getPrefix().equals(prefix) || sr.getPrefix().equals(StringUtils.quote(prefix)))
            {
                // The first subreport whose prefix matches wins; later subreports with the same
                // prefix are ignored.
                return sr.isMultipleRows();
            }
        }
        return false;
    }

    /**
     * Performs a DB query to check that the chain of apps passed exists in the passed application.
     * Note that this does not check the order of apps in the list
     * 
     * @param applicationsList list of applications in the app chain
     * @param appName the hash of the top level application
     * @param requestor the PRThread on which the operation should run
     * @return true if the app chain passed exists in the passed application
     * @throws DatabaseException if the query fails
     */
    public static boolean validateApplicationChain(String[] applicationsList, String appName,
            PRThread requestor) throws DatabaseException
    {
        String sourcePageName = "AppChain";

        StringBuilder queryString = new StringBuilder();
        String returnPropName = "pzAppName";

        int prvCnt = 0;
        ClipboardPage sourcePage = null;

        // A temporary list page receives the query results and carries the prepared value bound to
        // the query parameter.
        sourcePage = requestor.createPage("Code-Pega-List", sourcePageName);
        sourcePage.putString("pyObjClass", "Rule-Application");
        // The application hash is passed as a prepared value, not concatenated into the SQL, and
        // is referenced below as pyPreparedValues(1).
        sourcePage.getProperty(".pyPreparedValues").add(appName);
        // A value of 0 is passed for pyMaxRecords so the full set of rows for the hash is
        // returned.
        sourcePage.putString("pyMaxRecords", "0");

        // With prvCnt incremented to 1 the placeholder becomes "{AppChain.pyPreparedValues(1)} ",
        // matching the single value added above.
        String prefix = "{" + sourcePageName + ".pyPreparedValues(";
        String suffix = ")} ";

        // query appchain table
        queryString.append("SELECT pzAppName AS \"pzAppName\" ").append(
            "FROM {CLASS:System-Application-Hierarchy-Flat} ").append("WHERE pzTopAppHash = ")
                .append(prefix).append(++prvCnt).append(suffix);

        requestor.getDatabase().executeRDB(queryString.toString(), sourcePage);

        ClipboardProperty resultProp = sourcePage.getProperty("pxResults");

        Set<String> stringSet = new HashSet<String>();
        // With no pxResults the set stays empty, so any non-empty applicationsList returns false
        // and an empty one returns true.
        if (resultProp != null)
        {
            for (Iterator iterator = resultProp.iterator(); iterator.hasNext();)
            {
                ClipboardProperty prop = (ClipboardProperty) iterator.next();
                ClipboardPage page = prop.getPageValue();

                stringSet.add(page.getString(returnPropName));
            }
        }
        // The page is removed before the membership check so it does not stay on the clipboard on
        // either return path; an exception from executeRDB skips this removal.
        if (sourcePage != null)
        {
            sourcePage.removeFromClipboard();
        }
        for (int i = 0; i < applicationsList.length; i++)
        {
            // Double quotes are stripped in place, so the caller's array is modified; the check is
            // membership only and ignores order and duplicates.
            applicationsList[i] = applicationsList[i].replaceAll("\"", "");
            if (!stringSet.contains(applicationsList[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the passed value for wildcard characters
     * 
     * @param value
     * @param dbType
     * @return true if the value contains a wildcard character for the database type
     */
    public static boolean containsWildcardCharacter(String value, DatabaseType dbType)
    {
        // '_' and '%' are wildcards on every database type; a backslash counts only on PostgreSQL,
        // and '[' counts on SQL Server only when the system setting returns true.
        return (((value.indexOf('_') > -1) || (value.indexOf('%') > -1))
                || ((DatabaseType.POSTGRESQL == dbType) && (value.indexOf('\\') > -1)) || ((DatabaseType.SQLSERVER == dbType)
                && (value.indexOf('[') > -1) && treatSQLServerExtendedWildCardsAsliterals()));
    }

    /**
     * Get the associated Dynamic System Setting to see if SQL Server extended wildcard characters
     * needs to be treated as literals or wildcard
     * 
     * @return, boolean value for the Dynamic System setting
     */
    public static boolean treatSQLServerExtendedWildCardsAsliterals()
    {
        boolean bTreatAsLiteral;

        String dssValue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting",
            "reporting/treatSQLServerExtendedWildcardAsLiteral");

        // Boolean.valueOf yields true only for "true" ignoring case, so a missing or null setting
        // means false.
        bTreatAsLiteral = Boolean.valueOf(dssValue).booleanValue();

        return bTreatAsLiteral;
    }

    /**
     * This method is used to identify if a given column is a text property
     * 
     * @param propertyType the type of the property that needs to be validated.
     * @return Returns true, if the property is a text property.
     */
    public static boolean isTextProperty(PropertyType propertyType)
    {
        return Services.getDefaultValidationsService().isTextProperty(propertyType);
    }

    /**
     * Adds the message to the validation content if in the validation mode OR throws user resolve
     * report exception
     * 
     * @param message string describing the exception
     * @param reportContent content of the report definition
     */
    public static void throwException(String message, ReportContent reportContent)
    {
        // In validation mode the message is collected under the current section and nothing is
        // thrown, so callers must continue after this call.
        if (reportContent.isValidationMode())
        {
            reportContent.getValidationContent().getValidationMsg()
                    .get(reportContent.getValidationContent().getCurrentSection()).add(message);
            return;
        }

        // Set queries that are not metadata unions use the constructor taking 0 as its first
        // argument, while all other cases use the message-only constructor.
        if (reportContent.getBasicInfo().isSetQuery()
                && !reportContent.getBasicInfo().isMetadataUnion())
        {
            throw new UserResolveReportException(0, message);
        }
        throw new UserResolveReportException(message);
    }

    /**
     * Adds the 'reason' if it does not already exist as reason for invalid property reference in
     * case in the validation mode OR throw invalid reference exception
     *
     * @param reference
     * @param reason string describing the exception
     * @param cause exception
     * @param reportContent content of the report definition
     */
    public static void throwInvalidReferenceException(String reference, String reason,
            Throwable cause, ReportContent reportContent)
    {
        if (reportContent.isValidationMode())
        {
            List<String> reasonList = reportContent.getValidationContent().getValidationMsg()
                    .get(reportContent.getValidationContent().getCurrentSection());
            // Duplicate reasons are dropped within the current section only; the same reason may
            // still appear under another section.
            if (!reasonList.contains(reason))
            { // Avoid duplicate errors
                reportContent.getValidationContent().getValidationMsg()
                        .get(reportContent.getValidationContent().getCurrentSection()).add(reason);
            }
            return;
        }

        // A cause takes priority, so the set-query form is chosen only when no cause is given.
        if (cause != null)
        {
            throw new InvalidReferenceException(reference, reason, cause);
        }
        else if (reportContent.getBasicInfo().isSetQuery()
                && !reportContent.getBasicInfo().isMetadataUnion())
        {
            throw new InvalidReferenceException(0, reference, reason);
        }
        throw new InvalidReferenceException(reference, reason);
    }

    /**
     * This method is used to identify if a given column is a number property
     * 
     * @param propertyType the type of the property that needs to be validated.
     * @return Returns true, if the property is a number property.
     */
    public static boolean isNumericProperty(PropertyType propertyType)
    {
        // A null property type is not numeric rather than an error.
        if (propertyType != null)
        {
            switch (propertyType)
            {
            case DOUBLE:
            case INTEGER:
            case DECIMAL:
            case NUMBER:
            case AMOUNT:
                return true;
            default:
                break;
            }
        }
        return false;

    }

    public static void throwSecurityException(String message, ReportContent reportContent,
            PRSecurityException securityException)
    {
        // The violation flag is set before throwing so it remains recorded on the report content
        // after the exception.
        reportContent.getBasicInfo().setSecurityViolated(true);

        // Content coming from the SOURCE_SEARCH source logs the security exception and raises
        // ContentExecutionException; every other source raises UserResolveReportException without
        // logging.
        if ("SOURCE_SEARCH".equals(reportContent.getBasicInfo().getContentSource()))
        {
            oLog.error(message, securityException);
            throw new ContentExecutionException(message);
        }
        throw new UserResolveReportException(message);
    }

    public static void throwPropertySecurityException(String property, ReportContent reportContent)
    {
        reportContent.getBasicInfo().setSecurityViolated(true);

        String message = "A ReadProperty access control policy is defined on property '" + property
                + "'.  This property can be displayed, but it cannot be used to filter, sort, "
                + "group, or rank query results, or in SQL functions.";

        throw new UserResolveReportException(message);
    }

    /**
     * Unlike the overload taking ReportContent, this one does not set the security-violated flag.
     */
    public static void throwPropertySecurityException(String property)
    {
        String message = "A ReadProperty access control policy is defined on property '" + property
                + "'.  This property can be displayed, but it cannot be used to filter, sort, "
                + "group, or rank query results, or in SQL functions.";

        throw new UserResolveReportException(message);
    }

    public static void throwPropertyEncryptionSecurityException(String property,
            ReportContent reportContent)
    {
        reportContent.getBasicInfo().setSecurityViolated(true);

        String message = "Property '"
                + property
                + "' is encrypted, and can only be displayed in report results or used in the"
                + " left-hand side of a filter with the Is Equal or Is Not Equal operators.  It cannot "
                + "be used for ranking, sorting, or aggregating results.";

        throw new UserResolveReportException(message);
    }

    /**
     * This overload throws the same message but leaves the report's security-violated flag
     * unchanged.
     */
    public static void throwPropertyEncryptionSecurityException(String property)
    {
        String message = "Property '"
                + property
                + "' is encrypted, and can only be displayed in report results or used in the"
                + " left-hand side of a filter with the Is Equal or Is Not Equal operators.  It cannot "
                + "be used for ranking, sorting, or aggregating results.";

        throw new UserResolveReportException(message);
    }

    /**
     * returns true if it is an internal system property e.g., pzInsKey, pxCreateDateTime
     */
    public static boolean isInternalProperty(String propertyName)
    {
        return Services.getDefaultValidationsService().isInternalProperty(propertyName);
    }
}
