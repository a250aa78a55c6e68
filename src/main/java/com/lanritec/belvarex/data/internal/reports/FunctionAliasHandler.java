/*
 * Parses a field value of the form @@Name(arg, ...) into a function page with one parameter page
 * per argument. It then checks each argument against the parameter list declared by the matching
 * alias-function rule, and later turns a validated function page into SQL text. process first
 * calls performInitialization to flag the step page and find the enclosing report content page,
 * then parseAliasFunction and validateAliasFunction build and check the function page. resolve
 * runs separately on a stored function page. It maps every argument to a column reference,
 * stream-access SQL, a quoted literal or a prepared-value placeholder, and substitutes those into
 * the rule's generated source. All methods share the primary page, thread and context taken at
 * construction, plus the link and stream property handlers. Problems are reported as messages on
 * clipboard pages instead of exceptions, so callers must inspect those pages.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Each instance holds the primary page and thread of one Context, and getInstance builds a new
 * instance on every call, so no instance is shared between contexts.
 */
public class FunctionAliasHandler implements FunctionHandler
{

    /**
     * Registers the revision identifier with ModuleVersion once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: FunctionAliasHandler.java 163643 2015-11-17 08:20:01Z jdoe $");

    private static final LogHelper oLog = new LogHelper(FunctionAliasHandler.class);

    /**
     * Marks a field value as an alias-function call. parseAliasFunction reads the function name
     * from index 2 onward, which depends on this prefix being exactly two characters.
     */
    private static final String FUNCTION_PREFIX = "@@";
    
    /**
     * Set once from the context in the constructor. It supplies the database type, the content
     * page name, the class name and the base table prefix, and it collects most warnings raised by
     * resolve.
     */
    private ClipboardPage primaryPage;

    private PRThread thread;

    private Context context;
    
    /**
     * Expected to return a LinkPropertyInfo from process; resolve and
     * checkTypeCompatibilityAndPopulate cast its result without checking the type.
     */
    private PropertyHandler linkPropertyHandler;

    /**
     * Expected to return a StreamPropertyInfo from process, which both callers cast directly
     * before asking whether the text names an unexposed (stream) property.
     */
    private PropertyHandler streamPropertyHandler;

    /**
     * Result of checkTypeCompatibilityAndPopulate. validateAliasFunction turns each value other
     * than NO_ERROR into one localized message on the function page and then stops validating.
     */
    private enum StatusCode
    {
        NO_ERROR, TYPE_MISMATCH, LITERAL_ENCLOSE_QUOTES, PROPERTY_NOTEXPOSED, PROPERTY_NOTDEFINED
    };

    /**
     * Reads the primary page and thread from the context a single time, so all later work uses the
     * values the context held when the handler was built.
     */
    private FunctionAliasHandler(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler)
    {
        this.context = context;
        this.primaryPage = context.getPrimaryPage();
        this.thread = context.getThread();
        this.streamPropertyHandler = streamPropertyHandler;
        this.linkPropertyHandler = linkPropertyHandler;
    }

    /**
     * Always returns a new handler. Callers pick which property handlers decide link and stream
     * references.
     */
    public static FunctionAliasHandler getInstance(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler)
    {
        return new FunctionAliasHandler(context, streamPropertyHandler, linkPropertyHandler);
    }

    /**
     * The order matters: performInitialization sets the operand flags on the step page and finds
     * the content page that validation reads the database type and report parameters from. For a
     * field without the @@ prefix it returns null, and parseValidateAliasFunction then does
     * nothing.
     */
    @Override
    public void process(ClipboardPage stepPage, ParameterPage paramPage)
    {
        // Step 1 : Perform initialization
        ClipboardPage referencePage = performInitialization(stepPage, paramPage);
        // Step 2 : Parse the function and validation of the parameters for the function.
        parseValidateAliasFunction(referencePage, stepPage, paramPage);
    }

    /**
     * Builds SQL for one function page. Each parameter with a value becomes SQL text: nested
     * functions recurse, and the reference type decides between a column, stream SQL, a subreport
     * column or a literal. The texts are stored under the patterns {1}, {2} and so on, in order.
     * The alias rule's source is generated and every placeholder is replaced. With
     * usePreparedStatement, literals are appended to the content page's pyPreparedValues list and
     * replaced by indexed references into it instead of being inlined.
     */
    @Override
    public String resolve(ClipboardPage functionPage, ParameterPage parameterPage, boolean usePreparedStatement)
    {
        // The database type is copied onto the function page, and that page is the one passed to
        // getStream at the end, so the generated source can depend on it. It also drives the SQL
        // Server and DB2 branches below.
        String dbType = primaryPage.getString("pyDatabaseType");
        functionPage.putString("pyProductType", dbType);
        String strReportToDisplay = primaryPage.getString("pyReportContentPageName");
        // The content page is found by the name in pyReportContentPageName. That same name is
        // written into every prepared-value placeholder, so the two must agree.
        ClipboardPage cPageCodePegaList = this.thread.getPublicAPI().findPage(strReportToDisplay);
        ClipboardProperty cPropPrepVals = null;
  
        // The content page may be missing; prepared values are then not used.
        if (cPageCodePegaList == null)
        {
            // Turning prepared statements off here is what keeps cPropPrepVals from being used
            // while null at the add below. Nested calls receive the same false value.
            usePreparedStatement = false;
        } 
        else
        {
            cPropPrepVals = cPageCodePegaList.getProperty(".pyPreparedValues");
        }
        // Parameters are handled in list order. paramCount grows only for parameters that have a
        // pyParametersParamValue, so a parameter without one uses no placeholder number, and later
        // parameters each move down by one.
        Iterator iterParams = functionPage.getProperty("pyParameters").iterator();
        int paramCount = 0;
        // Maps a regular expression to its replacement text. Key n is \{\s*n\s*\}, which matches
        // "{2}" and "{ 2 }" but not "{12}", because a closing brace must follow the digits.
        Map map = new HashMap();
        while (iterParams.hasNext())
        {
            ClipboardPage paramPage = ((ClipboardProperty) iterParams.next()).getPageValue();
            String strParamValue = paramPage.getStringIfPresent("pyParametersParamValue");
            String strUserEnteredDataType = paramPage.getString("pyUserEnteredDataType");
            // bIsLiteral marks values that came from constants, report parameters or clipboard
            // property references. Only those values get a DB type derived from the user-entered
            // type, quote handling and prepared-value binding. bInvalidLiteral forces
            // single-quoting when a value failed conversion.
            boolean bIsLiteral = false;
            boolean bInvalidLiteral = false;
            boolean isLinkedReference = false;
            if (strParamValue != null)
            {
                // If the parameter is a function, resolve will be called recursively.
                if (paramPage.getString("pyIsFunction").equals("true"))
                {
                    ClipboardPage paramFunctionPage = paramPage.getProperty("pyFunction").getPageValue();
                    strParamValue = resolve(paramFunctionPage, parameterPage, usePreparedStatement);
                    String paramFunctionReturnType = paramFunctionPage.getString("pyReturnType");
                    paramPage.putString("pyDBDataType", RDDatabaseUtils.getDBColumnType(dbType, paramFunctionReturnType));
                }
                else
                {
                    // The raw text is tested as a linked property first. strParamValNoQuotes keeps
                    // an unquoted form for the stream test and the reference-type test that
                    // follow.
                    LinkPropertyInfo linkedPropInfo = (LinkPropertyInfo) linkPropertyHandler.process(strParamValue, primaryPage);
                    String strParamValNoQuotes = strParamValue;
                    if (linkedPropInfo.isValidLinkProperty())
                    {
                        // The alias refers to a linked property, need to get the DB type of the linked property.
                        String linkedFieldName = "";
                        isLinkedReference = true;
                        // Builds a quoted-prefix reference. For prefix L and property name N it
                        // gives "\"L\"N", which is kept only if no mapped column is found below.
                        linkedFieldName = "\"" + linkedPropInfo.getPrefix() + "\"" + linkedPropInfo.getPropertyName();
                        strParamValNoQuotes = linkedPropInfo.getPrefix() + linkedPropInfo.getPropertyName();
                        strParamValue = linkedFieldName;
                        String propertyDataType = "";
                        String strClassName = linkedPropInfo.getClassName().trim();
                        String strFilterDBColType = "";
                        String propertyName = linkedPropInfo.getPropertyName();
                        try
                        {
                            // Get the Property type from PRPC Rule.
                            propertyDataType = thread.getDictionary().fromDefinition(strClassName,
                                         propertyName, "pyStringType");

                            // Get the respective columnname of this property from DB
                            String columnName = RDDatabaseUtils.getColumnForProperty(strClassName, propertyName, this.context);

                            // Get the DB coltype and fieldname
                            if (columnName == null)
                            {
                                strFilterDBColType = RDDatabaseUtils.getDBColumnType(dbType, propertyDataType);
                            }
                            else
                            {
                                // With a mapped column the value becomes the quoted prefix, a dot
                                // and the column. For prefix L and column c that is "\"L\".c", and
                                // the column's real DB type is used.
                                strParamValue = "\"" + linkedPropInfo.getPrefix() + "\"" + "." + columnName;
                                strFilterDBColType = RDDatabaseUtils.getColumnDataTypeForProperty(strClassName, propertyName, 
                                        this.context);
                            }
                        } 
                        catch (DatabaseException dbex)
                        {
                            // Lookup failures are only logged at debug level. strFilterDBColType
                            // then stays empty, so pyDBDataType is set to an empty string.
                            oLog.debug("Exception Occured: " + dbex);
                        }

                        // Non-SQL Server databases get the uppercased column type as it is. For
                        // SQL Server, TIMESTAMP is renamed DATETIME. The same mapping is repeated
                        // wherever a column type is stored below.
                        if (!dbType.equals("SQLSERVER"))
                        {
                            paramPage.putString("pyDBDataType", strFilterDBColType.toUpperCase());
                        } 
                        else
                        {
                        	strFilterDBColType = strFilterDBColType.toUpperCase();
                            if (strFilterDBColType.equals("TIMESTAMP"))
                                strFilterDBColType = "DATETIME";
                            paramPage.putString("pyDBDataType", strFilterDBColType);
                        }
                    }
                    // Check for the value as property type
                    // If strParamValue does not have the quotes
                    StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(strParamValNoQuotes, primaryPage);
                    if (unexpPropInfo.isValidUnexposedProperty())
                    {
                    	// Raise warning message if used in Filters
                		if(!(PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useStreamInJoinConditions",false)) && !StringUtils.isBlank(unexpPropInfo.getPrefix()) && functionPage.getBoolean("isAFilter"))
                			primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel","One of the Filter conditions involving the following unoptimized properties are not allowed, since they can severely degrade performance:  " + unexpPropInfo.getPrefix() + unexpPropInfo.getPropertyName() + ".  Revise the Filter conditions or optimize these properties."));

                        String unExposedpropDataType = unexpPropInfo.getPropertyType();
                        String unExposedpropPrefix = unexpPropInfo.getPrefix();
                        String unExposedpropAlias = unexpPropInfo.getPropertyName();
                        String unExposedDBType = unexpPropInfo.getColumnType();
                        // The value becomes the SQL that reads the property from its stream, built
                        // from prefix, name and type. The DB type is the column type reported by
                        // the stream handler.
                        strParamValue = RDClipboardUtils.getSQLForStreamAccess(unExposedpropPrefix, unExposedpropAlias,
                                unExposedpropDataType, primaryPage);
                        paramPage.putString("pyDBDataType", unExposedDBType);
                    } 
                    else
                    {
                        // Not stream Property
                        String strPropRef = RDClipboardUtils.getPropertyReferenceType(strParamValNoQuotes, primaryPage);
                        if (strPropRef.equals("StandardReference"))
                        {
                            // Standard property reference
                            // Get corresponding propertyName for the pageName (property)
                            String className = primaryPage.getString(".pyClassName");
                            ClassDefinition cdCurrentClass = RDDatabaseUtils.getClassDefinition(className, context);
                            String strDBFieldName = "";
                            try
                            {
                                // Drops the first character, the leading dot of a standard
                                // reference, so ".Amount" becomes the name "Amount" used for the
                                // column lookup.
                                String propertyName = strParamValue.substring(1);
                                strDBFieldName = StringUtils.concat(0, ".",
                                        RDDatabaseUtils.getColumnForProperty(cdCurrentClass.getName(), propertyName, this.context));
                                if (strDBFieldName == null)
                                    strDBFieldName = strParamValue;
                                
                                // The base table prefix goes in front of the dot-joined column, so
                                // a prefix T and a column amount give an SQL reference shaped like
                                // T.amount.
                                strParamValue = primaryPage.getString("pyBaseTablePrefix") + strDBFieldName;

                                if (!dbType.equals("SQLSERVER"))
                                {
	                                paramPage.putString("pyDBDataType", RDDatabaseUtils.getColumnDataTypeForProperty(className,
	                                        propertyName, this.context).toUpperCase());
                                }
                                else
                                {
                                	String coldbtype = RDDatabaseUtils.getColumnDataTypeForProperty(className,
	                                        propertyName, this.context).toUpperCase();
                                	if (coldbtype.equals("TIMESTAMP"))
                                		coldbtype = "DATETIME";
                                	paramPage.putString("pyDBDataType", coldbtype);
                                }
                                
                                // The property security check runs only when the report definition
                                // on the top-level page has pyEnableSecurityCheck set to true. A
                                // denial adds a message but does not stop building the SQL.
                                ClipboardPage reportDefinitionPage = primaryPage.getTopLevelPage().getPage("pyReportDefinition");
                                if (reportDefinitionPage.getString(".pyEnableSecurityCheck").equalsIgnoreCase("true"))
                                {
	                                // Access is checked for the property name that the security
	                                // API expects, computed from the class info. The check uses
	                                // the thread page's current access group.
	                                String propToUseForSecurityAPI = RDCommonUtils.propToUseForSecurityAPI(thread.getDictionary().getClassInfo(className), propertyName);
	                                // check security
									Boolean haveAccess = ((PegaAPI)this.thread.getPublicAPI()).getPropertySecurity().haveAccess(
			                				className, 
			                				propToUseForSecurityAPI, 
			                				(String)this.thread.getPublicAPI().findPage("pxThread").getString(".pxCurrentAccessGroup"));
			                		if (!haveAccess )
			                		{
			                			primaryPage.addMessage(this.thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
			                										 "You do not have access to the property [" + propertyName + "] on class [" + className + "]"));
			                		}
                                }
                            } 
                            catch (DatabaseException de)
                            {
                            	// A database failure while looking up the column or its type
                            	// becomes a message on the primary page. The value keeps whatever
                            	// text it had reached at that point.
                            	primaryPage.addMessage(de.getMessage());
                            }
                        } 
                        else if (strPropRef.equals("PropertyReference"))
                        {
                            // A clipboard property reference is resolved to its current value now
                            // and then handled as a literal.
                            bIsLiteral = true;
                            strParamValue = RDClipboardUtils.resolvePropertyReference(strParamValue, primaryPage, this.thread);
                            String strTransformedValue = null;
                            // Transform the datatime value to reposective database format.
                            if (strUserEnteredDataType.equalsIgnoreCase("DateTime"))
                            {
                                // DateTime values are put into standard format when they will be
                                // bound as prepared values. When they are inlined, they are turned
                                // into database-specific column text instead.
                                if (usePreparedStatement)
                                    strTransformedValue = RDCommonUtils.convertToPRPCStandardFormat(strParamValue,
                                            strUserEnteredDataType, this.thread);
                                else
                                    strTransformedValue = RDCommonUtils.transformDateTimeToDBColumn(strParamValue, dbType,
                                            strUserEnteredDataType,this.thread);
                            } 
                            else
                                strTransformedValue = RDCommonUtils.convertToPRPCStandardFormat(strParamValue,
                                        strUserEnteredDataType, this.thread);
                            // A null from conversion means the value does not fit the user-entered
                            // type. The message goes on the function page, the unconverted value
                            // is kept, and the invalid flag forces single-quoting below.
                            if (strTransformedValue == null)
                            {
                                bInvalidLiteral = true;
                                functionPage.addMessage(StringUtils.concat(0, this.thread.getPublicAPI()
                                        .getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                "'" + strParamValue + "' is not a valid value"),
                                        " for " + strUserEnteredDataType));
                            }
                            else
                                strParamValue = strTransformedValue;

                            // Only the stored parameter value is wrapped in double quotes for
                            // Text. The SQL text stays bare here and is quoted later if needed.
                            if (strUserEnteredDataType.equalsIgnoreCase("Text"))
                            {
                                paramPage.putString("pyParametersParamValue", '"' + strParamValue + '"');
                            } 
                            else
                                paramPage.putString("pyParametersParamValue", strParamValue);
                        } 
                        else if (!strPropRef.equals("JoinReference") && !strPropRef.equals("AssociationReference")
                                && !strPropRef.equals("IndexReference") || isLinkedReference)
                        {
                            // The text is split at its first dot. "SR.Col" gives prefix SR and
                            // property Col, and a non-empty column alias from the subreport info
                            // replaces Col.
                            if (strPropRef.equals("SubReportColumnReference"))
                            {
                                int dotIndex = strParamValue.indexOf(".");
                                String prefix = strParamValue.substring(0, dotIndex);
                                String propertyName = strParamValue.substring(dotIndex + 1);

                                // Get the sub report column; its alias is used as the column name when present
                                SubreportPropertyInfo colInfo = RDClipboardUtils.getSubReportAliasInfo(strParamValue, primaryPage, this.thread);

                                // Raise warning message if used in Filters
                                if (colInfo.isUnexposed() && !(PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useStreamInJoinConditions",false)) && !StringUtils.isBlank(prefix) && functionPage.getBoolean("isAFilter"))
                                	primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                			"One of the Filter conditions involving the following unoptimized properties are not allowed, since they can severely degrade performance:  " + strParamValue + ".  Revise the Filter conditions or optimize these properties."));

                                if (!(colInfo.getColumnAlias().equals("")))
                                {
                                    propertyName = colInfo.getColumnAlias();

                                }
                                // Produces a quoted-prefix column such as "\"SR\".Col", or
                                // "\"SR\".Alias" when the subreport column has an alias.
                                strParamValue = StringUtils.concat(0, "\"", prefix, "\".", propertyName);
                                // The subreport info entry with a matching pyPrefix is looked up.
                                // If its join type is none, the subreport's own pxSQL, read from
                                // the page named by the prefix, is put inline in parentheses
                                // instead of a column reference.
                                if (((ClipboardPage) RDCommonUtils.findInPageList(prefix, "pyPrefix",
                                        primaryPage.getProperty(".pySource.pySubReportInfo")).get(0)).getString("pyJoinType").equals("none")
                                        )
                                {
                                    strParamValue = "(" + thread.getPublicAPI().findPage(prefix).getString("pxSQL") + ")";
                                }
                                
                                try
                                {
                                    // Any failure while reading the subreport column type becomes
                                    // a message on the primary page, and pyDBDataType keeps its
                                    // previous value.
                                    if (!dbType.equals("SQLSERVER"))
                                    {
                                        paramPage.putString("pyDBDataType", colInfo.getColumnType().toUpperCase());
                                    } 
                                    else
                                    {
                                    	String coldbtype = colInfo.getColumnType().toUpperCase();
                                    	if (coldbtype.equals("TIMESTAMP"))
                                    		coldbtype = "DATETIME";
                                    	paramPage.putString("pyDBDataType", coldbtype);
                                    }
                                }
                                catch (Exception e) 
                                {
                                	primaryPage.addMessage(e.getMessage());
                                }
                            }
                            else if (strPropRef.equals("Invalid") || strPropRef.equals(""))
                            {
                                // Constant(including datetime & and pRf:clipborad property
                                bIsLiteral = true;
                                // Only text with a dot after position 0 has a prefix.
                                // "Param.Region" yields "Param", which is compared to "param"
                                // without regard to case.
                                int dotIndex = strParamValue.indexOf(".");
                                String prefix = "";
                                if (dotIndex > 0)
                                    prefix = strParamValue.substring(0, dotIndex);
                                if (prefix.equalsIgnoreCase("param"))
                                {
                                    String strParamName = strParamValue.substring(dotIndex + 1);
                                    // This first lookup is replaced at the assignment from
                                    // parmPageParamValue below, which repeats the lookup and adds
                                    // a fallback to the default value.
                                    strParamValue = parameterPage.getString(strParamName);
                                    if (strParamValue == null)
                                        strParamValue = "";

                                    // Populate the parmValue with the Paramvalue from parameterPage and if its null then get it from defaultvalue from pyParameterpage.
                                    String parmPageParamValue = parameterPage.getString(strParamName);
                                    if (parmPageParamValue == null)
                                        parmPageParamValue = "";
                                    // An empty or missing report parameter value falls back to the
                                    // default declared in the content page's pyParameters list,
                                    // matched by name without regard to case. If the name appears
                                    // more than once, the last match wins, and if there is no
                                    // match the value stays empty.
                                    if (parmPageParamValue.equals(""))
                                    {
                                        ClipboardProperty pyParametersPage = primaryPage.getProperty(".pyParameters");
                                        Iterator iterParamsPage = pyParametersPage.iterator();
                                        ClipboardProperty cPropParam = null;
                                        while (iterParamsPage.hasNext())
                                        {
                                            cPropParam = (ClipboardProperty) iterParamsPage.next();
                                            String paramName = cPropParam.getPageValue().getProperty(".pyParametersParamName")
                                                    .getStringValue();
                                            if (paramName.equalsIgnoreCase(strParamName))
                                                parmPageParamValue = cPropParam.getPageValue()
                                                        .getProperty(".pyParametersParamDefaultValue").getStringValue();
                                        }
                                    }
                                    strParamValue = parmPageParamValue;
                                    
                                    // Enclose text values in double quotes unless they already are
                                    if (strUserEnteredDataType.equalsIgnoreCase("Text"))
                                    {
                                        // A Text value already wrapped in double quotes is stored
                                        // as it is, so "\"abc\"" stays the same while abc becomes
                                        // "\"abc\"". An empty value is stored as two double
                                        // quotes.
                                        if (! (parmPageParamValue.length() > 0 && parmPageParamValue.charAt(0) == '"' && parmPageParamValue.charAt(parmPageParamValue.length() - 1) == '"'))
                                        {
                                            paramPage.putString("pyParametersParamValue", '"' + strParamValue + '"');
                                        }
                                        else
                                        {
                                            paramPage.putString("pyParametersParamValue", strParamValue);
                                        }
                                    }
                                    else
                                        paramPage.putString("pyParametersParamValue", strParamValue);
                                }
                                // The conversion starts from the resolved value, which for param.
                                // references is the parameter value or its default rather than the
                                // original text.
                                String strTransformedValue = strParamValue; 

                                if (strUserEnteredDataType.equalsIgnoreCase("DateTime"))
                                {
                                    // Symbolic dates are first replaced by a concrete date from
                                    // getStartOrEndDate. The DateTime path passes true,false and
                                    // the Date path passes true,true, and either result is then
                                    // formatted.
                                    if (RDCommonUtils.isSymbolic(strParamValue))
                                    {
                                        strTransformedValue = RDCommonUtils.getInstance().getStartOrEndDate(strParamValue, true,
                                                false, this.thread);
                                    }
                                    
                                    // Like the property-reference branch, prepared DateTime values
                                    // get standard format, and inlined ones get database-specific
                                    // column text.
                                    if (usePreparedStatement)
                                        strTransformedValue = RDCommonUtils.convertToPRPCStandardFormat(strTransformedValue,
                                                strUserEnteredDataType, this.thread);
                                    else
                                        strTransformedValue = RDCommonUtils.transformDateTimeToDBColumn(strTransformedValue,
                                                dbType, strUserEnteredDataType, this.thread);
                                }
                                else
                                {
                                    // For a date, get the start date of a symbolic date; then convert to the PRPCStandard
                                    // format to issue to DB.
                                    if (strUserEnteredDataType.equalsIgnoreCase("Date"))
                                    {
                                        // Symbolic and Date functionality
                                        if (RDCommonUtils.isSymbolic(strParamValue))
                                        {
                                            strTransformedValue = RDCommonUtils.getInstance().getStartOrEndDate(strParamValue, true,
                                                    true, this.thread);
                                        }
                                    }
                                    // Every type other than DateTime, including Text, Integer and
                                    // Decimal, goes through the standard-format conversion, whose
                                    // null result marks the value as invalid.
                                    strTransformedValue = RDCommonUtils.convertToPRPCStandardFormat(strTransformedValue, strUserEnteredDataType, this.thread);
                                }
                                
                                // An invalid constant keeps its original text, flagged so that it
                                // is single-quoted when inlined. Validation should normally have
                                // rejected it earlier.
                                if (strTransformedValue == null)
                                {
                                    bInvalidLiteral = true;
                                    functionPage.addMessage(StringUtils.concat(0, this.thread.getPublicAPI()
                                            .getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                    "'" + strParamValue + "' is not a valid value"),
                                            " for " + strUserEnteredDataType));
                                } 
                                else
                                {
                                    strParamValue = strTransformedValue;
                                }
                            }
                        }
                        else
                        {
                            // If is a join col reference or from a INDEX(attches in Report Definition) , then get the corresponding DB type and field name.
                            int dotIndex = strParamValue.indexOf(".");
                            String prefix = strParamValue.substring(0, dotIndex);
                            String className = RDClipboardUtils.getClassNameForPrefix(prefix, primaryPage);
                            // Unlike the prefix, the property name keeps its leading dot. "J.Name"
                            // gives ".Name", which is used with the prefix's class to find the
                            // column type, while the column name comes from getStandardPropInfo.
                            String propertyName = strParamValue.substring(dotIndex);
                            StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(strParamValue, primaryPage, this.context);
                            strParamValue = StringUtils.concat(0, "\"", prefix, "\".", fieldInfo.getColumnName());
                            try
                            {
                                if (!dbType.equals("SQLSERVER"))
                                {
                                    paramPage.putString("pyDBDataType", RDDatabaseUtils.getColumnDataTypeForProperty(className,
                                            propertyName, this.context).toUpperCase());
                                }
                                else
                                {
                                    String coldbtype = RDDatabaseUtils.getColumnDataTypeForProperty(className,
                                            propertyName, this.context).toUpperCase();
                                    if (coldbtype.equals("TIMESTAMP"))
                                        coldbtype = "DATETIME";
                                    paramPage.putString("pyDBDataType", coldbtype);
                                }
                            }
                            catch (DatabaseException de)
                            {
                                primaryPage.addMessage(de.getMessage());
                            }
                        }
                        // For literals the DB type always comes from the user-entered data type
                        // that validation recorded. It overwrites any type set earlier.
                        if (bIsLiteral)
                        {
                            paramPage.putString("pyDBDataType", RDDatabaseUtils.getDBColumnType(dbType,
                                    paramPage.getString("pyUserEnteredDataType")));
                            // Strip the enclosing double quotes
                            if (strParamValue.startsWith("\"") && strParamValue.endsWith("\""))
                            {
                                int len = strParamValue.length();
                                if (len == 2)
                                    strParamValue = "";
                                else
                                    strParamValue = strParamValue.substring(1, len - 1);
                            }
                            // When inlining, invalid values and all types except DateTime,
                            // Integer, Decimal and Double are wrapped in single quotes. So Text
                            // abc becomes 'abc', Integer 5 stays 5, and DateTime keeps the column
                            // text built above.
                            if (!usePreparedStatement)
                            {
                                if (bInvalidLiteral
                                        || (!strUserEnteredDataType.equalsIgnoreCase("DateTime")
                                        && !strUserEnteredDataType.equalsIgnoreCase("Integer")
                                        && !strUserEnteredDataType.equalsIgnoreCase("Decimal")
                                        && !strUserEnteredDataType.equalsIgnoreCase("Double")))
                                {
                                    // A null from getSafeString means the literal was refused
                                    // under the rule quoted in the message. The literal is then
                                    // replaced by an empty string, so the SQL gets ''.
                                    String strSafeVal = RDCommonUtils.getSafeString(strParamValue);
                                    if (strSafeVal == null)
                                    {
                                        functionPage.addMessage(StringUtils.concat(0, this.thread.getPublicAPI()
                                                .getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                        "Literal should not contain \\% and should have length less than 1024:"),
                                                strParamValue));
                                        strParamValue = "";
                                    }
                                    else
                                        strParamValue = strSafeVal;
                                    strParamValue = StringUtils.concat(0, "'", strParamValue, "'");
                                }
                            }
                        }
                    }
                }
                // The tag is placed inside the prepared-value placeholder after the index. It is
                // empty for VARCHAR columns and for types other than DateTime, Integer, Double and
                // Decimal.
                String prepValTag = "";
                if (paramPage.getString("pyDBDataType").toUpperCase().contains("VARCHAR"))
                {
                    prepValTag = "";
                } 
                else
                {
                    if (strUserEnteredDataType.equalsIgnoreCase("DateTime"))
                    {
                        prepValTag = "DateTime";
                    } 
                    else if (strUserEnteredDataType.equalsIgnoreCase("Integer") || strUserEnteredDataType.equalsIgnoreCase("Double")
                            || strUserEnteredDataType.equalsIgnoreCase("Decimal"))
                    {
                        prepValTag = strUserEnteredDataType;
                    }
                }

                // The value is appended first, so the list size afterwards is its 1-based index.
                // If two values were already present it becomes the third, and a non-DB2
                // placeholder reads {RC.pyPreparedValues(3) Integer} for content page RC and type
                // Integer.
                if (usePreparedStatement && bIsLiteral)
                {
                    cPropPrepVals.add(strParamValue);
                    // On DB2 the placeholder is wrapped in a CAST to the parameter's DB type, and
                    // a plain DECIMAL becomes DECIMAL(31,10).
                    if (dbType.startsWith("DB2"))
                    {
                        String dbDataType = paramPage.getString("pyDBDataType");
                        if (dbDataType.equals("DECIMAL"))
                            dbDataType = "DECIMAL(31,10)";
                        if (dbDataType.startsWith("VARCHAR"))
                        {
                            // Double the size of the VARCHAR
                            int len = strParamValue.length();
                            if (len == 0)
                            {
                                if (strUserEnteredDataType.equalsIgnoreCase("DateTime") || 
                                		strUserEnteredDataType.equalsIgnoreCase("Date") ||
                                		strUserEnteredDataType.equalsIgnoreCase("TimeOfDay"))
                                	len = 8*2;
                                else
                                	len = 1;
                            }
                            else
                                len = (len * 2);
                            strParamValue = " CAST({" + strReportToDisplay + ".pyPreparedValues(" + cPropPrepVals.size() + ") " + prepValTag + "} AS " +
                                    dbDataType + "(" + len + "))";
                        } 
                        else
                        {
                            strParamValue = " CAST({" + strReportToDisplay + ".pyPreparedValues(" + cPropPrepVals.size() + ") " + prepValTag + "} AS " +
                                    dbDataType + ")";
                        }
                    } 
                    else
                    {
                        strParamValue = "{" + strReportToDisplay + ".pyPreparedValues(" + cPropPrepVals.size() + ") " + prepValTag + "}";
                    }
                }
                paramCount++;
                // For the first numbered parameter the key is \{\s*1\s*\}, and any {1} in the rule
                // source is replaced by this parameter's SQL text.
                map.put("\\{\\s*" + paramCount + "\\s*\\}", strParamValue);
            }
        }
        // These keys identify the alias-function rule by its class, the class it applies to and
        // the function name as purpose. getStream renders its source using the function page.
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Rule-Alias-Function");
        keys.put("pyClassName", "Embed-UserFunction");
        keys.put("pyPurpose", functionPage.getString("pyName"));
        String strSource = "";
        try
        {
            strSource = thread.getPublicAPI().getStream(keys, functionPage);
            // A rule source that contains this marker text is still returned after substitution.
            // The incompatibility is only reported as a message on the function page.
            if (strSource.contains("INCOMPATIBLE TYPES ENTERED"))
                functionPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "\t[@baseclass.pyMessageLabel]pzInputParametersToRAFIncompatible\t" + functionPage.getString(".pyName")));
        } 
        catch (Exception ex)
        {
        	// If stream generation fails, the message goes on the primary page and strSource stays
        	// empty, so resolve returns an empty string.
        	primaryPage.addMessage(ex.getMessage());
        }
        Iterator iterKeys = map.keySet().iterator();
        while (iterKeys.hasNext())
        {
            String key = (String) iterKeys.next();
            // The keys are regular expressions, and the values go through Matcher.quoteReplacement
            // so that $ or \ in SQL text is inserted literally and not read as a group reference.
            strSource = strSource.replaceAll(key, Matcher.quoteReplacement((String) map.get(key)));
        }
        return strSource;
    }
    
    /**
     * Parse the alias function in the field name and validate its parameters.
     */
    private void parseValidateAliasFunction(ClipboardPage referencePage, ClipboardPage stepPage, ParameterPage paramPage)
    {
        // pyFieldName holds the text the user typed. pyFunctionPageName is the property on the
        // step page where the parsed function page is stored, such as pySQLFunction.
        String fieldName = paramPage.getString("pyFieldName");
        String functionPageName= paramPage.getString("pyFunctionPageName");

        // content page to be referenced
        if (fieldName.startsWith(FUNCTION_PREFIX))
        {
            // Parse errors are copied to the step page, and the function page is then not stored
            // at all.
            ClipboardPage functionPage = parseAliasFunction(fieldName);
            if (functionPage.hasMessages())
            {
                stepPage.addMessage(functionPage.getMessagesAll());
            }
            else
            {
                // Validation runs on the page read back from the step page, so the types,
                // descriptions and messages it writes end up on the stored function page.
                stepPage.putPage(functionPageName, functionPage);            
                ClipboardPage funcPage = stepPage.getProperty(functionPageName).getPageValue();
                boolean ignoreEmptyParams = false;
                // Empty arguments are skipped during validation only when bIgnoreEmptyParams
                // equals true, compared without regard to case.
                if (paramPage.getString("bIgnoreEmptyParams").equalsIgnoreCase("true"))
                    ignoreEmptyParams = true;

                // FUNC_TODO: Check the return value from validate and do something.
                validateAliasFunction(funcPage, referencePage, ignoreEmptyParams);
            }
        }
    }

    /**
     * Get the function name, parameters in the input alias function.
     */
    private ClipboardPage parseAliasFunction(String fieldName)
    {
        String funcName = "";
        String paramString = "";
        // A page is always returned. Callers tell success from failure by whether it holds
        // messages, never by an exception.
        ClipboardPage funcPage = thread.createPage("Embed-UserFunction", "");

        fieldName = fieldName.trim();
        // Text that lacks the prefix, or is just "@@", returns an empty page without messages.
        if (!fieldName.startsWith(FUNCTION_PREFIX) || fieldName.length() <= 2)
            return funcPage;
        try
        {
            // Validations
            if (fieldName.charAt(2) == ' ')
            {
                funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + fieldName));
                return funcPage;
            }
            if (fieldName.indexOf("(") == -1)
            {
                funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + fieldName));
                return funcPage;
            }

            // FUNC_TODO: Handle special chars/special cases in the function
            // Name and extract the params.

            // Get the function name and parameter string. Check for invalid return values and fail accordingly.
            funcName = fieldName.substring(2, fieldName.indexOf("(")).trim();
            // An empty name, as in "@@(x)", is rejected.
            if (funcName.equals(""))
            {
                funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + fieldName));
                return funcPage;
            }
            
            // The name is stored before the closing parenthesis is checked, so a page rejected
            // below still carries pyName.
            funcPage.putString("pyName", funcName);
            
            // The text must end in ')'. Together with the first '(' this bounds the argument
            // string, so "@@F(a)x" is rejected.
            if (fieldName.indexOf('(') == -1 || fieldName.charAt(fieldName.length() - 1) != ')')
            {
                funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + fieldName));
                return funcPage;
            }
            
            // The argument text lies between the first '(' and the final ')'. "@@F(.A, \"x\")"
            // gives ".A, \"x\"", and "@@F()" gives an empty string, which produces no parameters.
            paramString = fieldName.substring(fieldName.indexOf('(') + 1, fieldName.length() - 1).trim();

            List<String> paramList = new ArrayList<String>();

            // Extract the parameter string into individual parameters and place it in paramList.
            int begin = 0;
            int curr = 0;
            boolean inQuotes = false;

            // The scan splits on commas outside double quotes. A nested @@ call is taken whole up
            // to its balanced closing parenthesis, and the last character flushes the final entry.
            // For example .A, "b,c", @@G(.X, 1) yields .A, "b,c" and @@G(.X, 1).
            while (curr < paramString.length())
            {
                // Each double quote flips the state. A doubled quote inside a string flips it
                // twice, so commas after it stay protected.
                if (paramString.charAt(curr) == '"')  
                    inQuotes = !inQuotes; 
                // Check if the parameter is also a function
                if (curr != paramString.length() - 1)
                {
                    // The brace counter tracks nesting, so @@G(@@H(1), 2) is taken whole. The
                    // inner loop stops at the first character after the outermost parentheses have
                    // balanced.
                    if ( (paramString.charAt(curr) == '@') && (paramString.charAt(curr + 1) == '@'))
                    {
                        boolean leftFound = false;
                        boolean rightFound = false;
                        int braceCounter = 0;
                        while (curr < paramString.length())
                        {
                            if (paramString.charAt(curr) == '(')
                            {
                                leftFound = true;
                                braceCounter++;
                                curr++;
                            }
                            else if (paramString.charAt(curr) == ')')
                            {
                                braceCounter--;
                                if (braceCounter == 0)
                                    rightFound = true;
                                curr++;
                            }
                            else if ( (braceCounter == 0) && leftFound && rightFound)
                                break;
                            else
                                curr++;
                        }

                        // The nested call is stored trimmed. Any text between its closing
                        // parenthesis and the next comma is skipped and dropped, and begin
                        // restarts after that comma.
                        paramList.add(paramString.substring(begin, curr).trim());
                        while ( (curr < paramString.length()) && (paramString.charAt(curr) != ','))
                        {
                            curr++;
                        }
                        curr++; // Skip past the comma
                        begin = curr;
                    }
                    else if ( (inQuotes == false) && (paramString.charAt(curr) == ','))
                    {
                        // Entries longer than two characters have each doubled quote collapsed to
                        // one. "say ""hi""" becomes "say "hi"", which resolve later strips to say
                        // "hi". An empty quoted string "" is two characters long and stays as it
                        // is.
                        String entry = paramString.substring(begin, curr);
                        if (entry.length() > 2)
                            //Replace the double quotes (for the embedded strings)
                            paramList.add(entry.replaceAll("(\")\\1", "$1").trim());
                        else
                            paramList.add(entry.trim());
                        curr++;
                        begin = curr;
                    }
                    else
                        curr++;                   
                } 
                else
                {
                    String entry;
                    // A trailing comma adds no empty argument. "a," yields only a, because the
                    // comma is excluded from the last entry.
                    if (paramString.charAt(curr) == ',')
                    {
                        entry = paramString.substring(begin, curr);
                    }
                    else
                    {
                        entry = paramString.substring(begin);
                    }
                    if (entry.length() > 2)
                        //Replace the double quotes (for the embedded strings)
                        paramList.add(entry.replaceAll("(\")\\1", "$1").trim());
                    else
                        paramList.add(entry.trim());
                    break;
                }

            }
            
            // Each argument becomes its own parameter page, and nested calls are parsed
            // recursively. When a nested call fails, its messages are copied up and parsing stops,
            // leaving only the parameters added so far.
            for (int i = 0; i < paramList.size(); i++)
            {
                ClipboardPage paramPage = thread.createPage("Embed-MethodParams", "");
                String tempstr = paramList.get(i);
                paramPage.putString("pyParametersParamValue", tempstr);
                if (tempstr.startsWith(FUNCTION_PREFIX))
                {
                    ClipboardPage tempfuncPage = parseAliasFunction(tempstr);
                    if (tempfuncPage.hasMessages())
                    {
                        funcPage.addMessage(tempfuncPage.getMessagesAll());
                        return funcPage;
                    }
                    paramPage.putPage(".pyFunction", tempfuncPage);
                    paramPage.putString("pyIsFunction", "true");
                }
                else
                {
                    paramPage.putString("pyIsFunction", "false");
                }
                // Parameters are appended in source order. Validation pairs them with declared
                // parameters by position, and resolve numbers the placeholders the same way.
                funcPage.getProperty(".pyParameters").add(paramPage);
            }
        } 
        catch (Exception e)
        {
            // Any runtime failure while slicing the text is reported as the same syntax error and
            // does not propagate.
            funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                            "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + fieldName));
            return funcPage;
        }
        return funcPage;
    }

    /**
     * Checks the parsed arguments against the rule's declared parameters by position and recurses
     * into nested functions. On the first problem it returns false with one message on the
     * function page. On success it has recorded each argument's declared type and description and
     * whether the function touches unexposed properties.
     */
    private boolean validateAliasFunction(ClipboardPage funcPage, ClipboardPage contentPage, boolean ignoreEmptyParams)
    {
        String funcName = funcPage.getString(".pyName");
        String dbType = contentPage.getString("pyDatabaseType");

        StringMap keys = new HashStringMap();
        keys.put("pyClassName", "Embed-UserFunction");
        keys.put("pxObjClass", "Rule-Alias-Function");
        keys.put("pyPurpose", funcName);
        
        // The database type is placed on the primary page before the rule's action runs, and the
        // action's results are read from paramPage under D_ and P_ keys built from the function
        // name.
        primaryPage.putString(".pyProductType", dbType);

        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
        this.thread.getPublicAPI().doAction(keys, null, paramPage);
        // D_name holds the rule's data, such as the return type and label. P_name holds the
        // declared parameters as StringMaps in declaration order.
        StringMap funcData = (StringMap) paramPage.get("D_" + funcName);
        List funcParams = (ArrayList) paramPage.get("P_" + funcName);
        // Check for the parameter size of the alias function.
        int aliasParamSize = funcParams.size();
        
        // A single declared parameter with an empty name and an empty type counts as zero
        // parameters, so a function called as @@F() with such an entry passes the count checks.
        if (aliasParamSize == 1)
        {
            StringMap firstParam = (StringMap) (funcParams.get(0));
            if (firstParam.getString("pyParametersParamName").equals("") && firstParam.getString("pyParametersDataType").equals(""))
                aliasParamSize = 0;
        }
        int userParamSize = funcPage.getProperty(".pyParameters").size();
        // The rule metadata is copied before any check, so even a function page that fails
        // validation carries its return type, label, usage and description.
        funcPage.putString(".pyReturnType", (funcData.getString("pyReturnType")));
        funcPage.putString(".pyLabel", funcData.getString("pyLabel"));
        funcPage.putString(".pyUsage", funcData.getString("pyUsage"));
        funcPage.putString(".pyDescription", funcData.getString("pyDescription"));
        funcPage.putString(".pyHasUnexposed", "false");

        // If the parameters of the alias function are more than the expected.
        if (userParamSize > aliasParamSize)
        {
            funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                            "\t[@baseclass.pyMessageLabel]TooManyParametersForFunction\t" + funcName));
            return false;
        }

        // Clipboard page lists are 1-based while the declared list is 0-based, hence
        // getPageValue(i) alongside funcParams.get(i - 1).
        for (int i = 1; i <= userParamSize; i++)
        {
            StringMap funcParam = (StringMap) funcParams.get(i - 1);
            String aliasParamType = funcParam.getString("pyParametersDataType");
            String aliasParamDesc = funcParam.getString("pyParametersParamDesc");
            ClipboardPage curParamPage = funcPage.getProperty("pyParameters").getPageValue(i);

            // A nested function is validated before its own type is checked, so its return type is
            // set by the time an SQLFunctionReference reads it. Its unexposed flag is copied to
            // this argument, from where the default case passes it up.
            if (curParamPage.getBoolean(".pyIsFunction") == true)
            {
                if (validateAliasFunction(curParamPage.getPage(".pyFunction"), contentPage, ignoreEmptyParams) == false)
                {
                    return false;
                }
                curParamPage.putString(".pyIsUnexposed", curParamPage.getString(".pyFunction.pyHasUnexposed"));
            }

            String paramName = funcPage.getString(".pyParameters(" + i + ").pyParametersParamValue");
            boolean isOptional = funcParam.getString("pyIsOptional").equalsIgnoreCase("true");
            
            // An empty argument is skipped when empty arguments are ignored or the declared
            // parameter is optional. Every other argument, empty or not, is type-checked.
            if ( !(paramName.equals("") && (ignoreEmptyParams || isOptional)))     
            {
                StatusCode status = checkTypeCompatibilityAndPopulate(paramName, aliasParamType, curParamPage, contentPage);
                switch (status)
                {
                    case TYPE_MISMATCH:
                        //Get the standard value for the input parameter for the alias function.
                        ClipboardProperty standardVal = curParamPage.getProperty(".pyParametersParamStandardValue");
                        boolean showFormat = true;
                        if (aliasParamType.equalsIgnoreCase("Date"))
                            standardVal.setValue("20110101");
                        else if (aliasParamType.equalsIgnoreCase("DateTime"))
                            standardVal.setValue("20110101T010101.000 GMT ");
                        else if (aliasParamType.equalsIgnoreCase("TimeOfDay"))
                            standardVal.setValue("010101");
                        else
                            showFormat = false;

                        String format = RDClipboardUtils.convertStandardToLocalizedFormat(standardVal, aliasParamType);

                        if (showFormat)
                            funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                "\t[@baseclass.pyMessageLabel]ParameterDataTypeMismatchWithFormat\t" + aliasParamDesc + "\t"
                                                        + funcPage.getString(".pyName") + "\t" + aliasParamType + "\t" + format));
                        else
                            funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                            "\t[@baseclass.pyMessageLabel]ParameterDataTypeMismatch\t" + aliasParamDesc + "\t"
                                            + funcPage.getString(".pyName") + "\t" + aliasParamType));
                        return false;

                    case LITERAL_ENCLOSE_QUOTES:
                        funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                "\t[@baseclass.pyMessageLabel]EncloseLiteralValueInDoubleQuotes\t" +
                                                aliasParamDesc + "\t" + funcPage.getString(".pyName")));
                        return false;

                    case PROPERTY_NOTEXPOSED:
                        funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                "\t[@baseclass.pyMessageLabel]PropertyNotExposedAsColumn\t" + aliasParamDesc +
                                                "\t" + funcPage.getString(".pyName")));
                        return false;

                    case PROPERTY_NOTDEFINED:
                        funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                "\t[@baseclass.pyMessageLabel]PropertyNotDefined\t" + paramName ));
                        return false;
                        
                    default:
                            // On success the declared type and description are recorded on the
                            // argument's page, and any unexposed argument marks the whole function
                            // as having unexposed properties.
                            curParamPage.putString(".pyParametersDataType", aliasParamType);
                            curParamPage.putString(".pyParametersParamDesc", aliasParamDesc);

                            if (curParamPage.getBoolean(".pyIsUnexposed"))
                                funcPage.putString(".pyHasUnexposed", "true");
                        break;
                }
            }    
        }

        // If the parameters of the alias function are lesser than expected.
        if ( !ignoreEmptyParams && aliasParamSize > userParamSize)
        {
            for (int i = userParamSize + 1; i <= aliasParamSize; i++)
            {
                StringMap funcParam = (StringMap) funcParams.get(i - 1);
                boolean isOptional = funcParam.getString("pyIsOptional").equalsIgnoreCase("true");
                if (isOptional == false)
                {
                    funcPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                    "\t[@baseclass.pyMessageLabel]TooFewParametersForFunction\t" + funcPage.getString(".pyName")));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the property type is one of the text based type.
     */
    private boolean isTextBasedProperty(String paramType)
    {
        // Identifier, Password, TextEncrypted and Literal all count as text, compared without
        // regard to case. Text itself returns false, and callers compare it directly.
        boolean isTextProp = false;
        if (paramType.equalsIgnoreCase("Identifier") || paramType.equalsIgnoreCase("Password") || 
                paramType.equalsIgnoreCase("TextEncrypted") || paramType.equalsIgnoreCase("Literal"))
        {
            isTextProp = true;
        }
        return isTextProp;        
    }
    
    /**
     * Validates the parameter. First checks for the validity of the parameter, then checks for possible type
     * conversions between the text, integer, double, date and datetime.
     */
    private StatusCode checkTypeCompatibilityAndPopulate(String aliasName, String aliasType, ClipboardPage aliasParamPage,
            ClipboardPage contentPage)
    {
        // DateHandling
        String localeToUse = thread.getLocaleName(0);

        // Spaces are removed from the declared type, so a declared type "Date Time" matches
        // DateTime. The method classifies the argument text as a report parameter, a linked,
        // unexposed or other property reference, or a literal, and records its user-entered type
        // on the argument page.
        aliasType = aliasType.replaceAll(" ", "");
        // For a param. reference the report parameter's declared type is compared. If the content
        // page has no parameter list or no parameter of that name, LITERAL_ENCLOSE_QUOTES is
        // returned.
        if (aliasName.toLowerCase().startsWith("param."))
        {
            ClipboardProperty paramProp = contentPage.getIfPresent(".pyParameters");
            if (paramProp == null) 
                return StatusCode.LITERAL_ENCLOSE_QUOTES;
            Iterator paramIterator = paramProp.iterator();
            String paramName = aliasName.substring(aliasName.indexOf(".") + 1);
            while (paramIterator.hasNext())
            {
                ClipboardPage paramPage = ((ClipboardProperty) paramIterator.next()).getPageValue();
                if (paramName.equalsIgnoreCase(paramPage.getStringIfPresent(".pyParametersParamName")))
                {
                    String paramType = paramPage.getStringIfPresent(".pyParametersParamType");
                    if (isTextBasedProperty(paramType))
                        paramType = "Text";
                    if (isTextBasedProperty(aliasType))
                        aliasType = "Text";
                    paramType = paramType.replaceAll(" ", "");
                    // The recorded type is uppercased before Double is folded into Decimal, so
                    // resolve still sees DOUBLE for a Double parameter.
                    aliasParamPage.putString("pyUserEnteredDataType", paramType.toUpperCase());

                    if (paramType.equalsIgnoreCase("Double"))
                        paramType = "Decimal";
                    if (aliasType.equalsIgnoreCase("Double"))
                        aliasType = "Decimal";
                    
                    // Date & DateTime  functionality                                   
                    if (paramType.equalsIgnoreCase("DateTime") && (aliasType.equalsIgnoreCase("Date") || aliasType.equalsIgnoreCase("TimeOfDay")))
                    	return StatusCode.NO_ERROR;
                    else if (paramType.equalsIgnoreCase("Integer") && aliasType.equalsIgnoreCase("Decimal"))
                        return StatusCode.NO_ERROR;
                    else if ( (paramType.equalsIgnoreCase("True-False") || paramType.equalsIgnoreCase("TrueFalse"))
                           	   && (aliasType.equalsIgnoreCase("True-False") || aliasType.equalsIgnoreCase("TrueFalse")) )
                    	return StatusCode.NO_ERROR;          
                    else if (!paramType.equalsIgnoreCase(aliasType))
                    	return StatusCode.TYPE_MISMATCH;
                    return StatusCode.NO_ERROR;
                }
            }
            return StatusCode.LITERAL_ENCLOSE_QUOTES;
        }
        String propertyType = "";
        String propertyDataType = "";
        String aliasNameCopy = aliasName;
        // Surrounding double quotes are removed for the property lookups only. aliasName keeps
        // them for the literal checks below.
        if (aliasName.startsWith("\"") && aliasName.endsWith("\""))
            aliasNameCopy = aliasName.substring(1, aliasName.length() - 1);
        // Check if property reference is link property reference
        LinkPropertyInfo linkPropInfo = (LinkPropertyInfo) linkPropertyHandler.process(aliasNameCopy, contentPage);

        // A linked property takes its type from the property's rule definition. If there is none
        // it is undefined, and otherwise the same compatibility rules as for report parameters
        // apply.
        if (linkPropInfo.isValidLinkProperty())
        {
            // The alias refers to a linked property
            propertyType = "LinkedReference";
            String strClassName = linkPropInfo.getClassName();
            String propertyName = linkPropInfo.getPropertyName();
            propertyDataType = thread.getDictionary().fromDefinition(strClassName.trim(), propertyName, "pyStringType");
            if (propertyDataType == null)
                return StatusCode.PROPERTY_NOTDEFINED;
            if (isTextBasedProperty(propertyDataType))
                propertyDataType = "Text";
            propertyDataType = propertyDataType.replaceAll(" ", "");
            aliasParamPage.putString("pyUserEnteredDataType", propertyDataType.toUpperCase());

            if (propertyDataType.equalsIgnoreCase("Double"))
                propertyDataType = "Decimal";
            if (aliasType.equalsIgnoreCase("Double"))
                aliasType = "Decimal";
            
            // Date & DateTime  functionality                                   
            if (propertyDataType.equalsIgnoreCase("DateTime") && (aliasType.equalsIgnoreCase("Date") || aliasType.equalsIgnoreCase("TimeOfDay")))
            	return StatusCode.NO_ERROR;
            else if (propertyDataType.equalsIgnoreCase("Integer") && aliasType.equalsIgnoreCase("Decimal"))
                return StatusCode.NO_ERROR;
            else if ( (propertyDataType.equalsIgnoreCase("True-False") || propertyDataType.equalsIgnoreCase("TrueFalse"))
                    && (aliasType.equalsIgnoreCase("True-False") || aliasType.equalsIgnoreCase("TrueFalse")) )
                return StatusCode.NO_ERROR;
            else if (!propertyDataType.equalsIgnoreCase(aliasType))
            	return StatusCode.TYPE_MISMATCH;
        }
        else 
        {
            // Now check for the the unexposed property. Then only check for standard property reference.
            StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(aliasNameCopy, contentPage);
            if (!unexpPropInfo.isValidUnexposedProperty())
            {
                propertyType = RDClipboardUtils.getPropertyReferenceType(aliasNameCopy, contentPage);
            } 
            else
            {
                propertyType = "UnexposedReference";
                propertyDataType = unexpPropInfo.getPropertyType();
            }

            // Text that is neither a stream property nor a recognised reference is treated as a
            // literal.
            if (!unexpPropInfo.isValidUnexposedProperty() && (propertyType.equals("") || propertyType.equals("Invalid")))
            {
                // Literal string can contain strings, integer, double ,dateTime constants. Check for the datatype & value as input
                // strParamValue will be with double quotes for a string
                String strTimeZone = "";
                // A Text argument must be wrapped in double quotes: abc fails while "abc" passes.
                if (aliasType.equalsIgnoreCase("Text") && !(aliasName.startsWith("\"") && aliasName.endsWith("\"")))
                    return StatusCode.LITERAL_ENCLOSE_QUOTES;
                boolean isDoubleQuotesStripped = false;
                if (aliasName.startsWith("\"") && aliasName.endsWith("\""))
                {
                    aliasName = aliasName.substring(1, aliasName.length() - 1);
                    isDoubleQuotesStripped = true;
                }
                // Numbers are parsed by the thread's locale. Since quotes were already removed,
                // "\"12\"" passes as an Integer just like 12.
                if (aliasType.equalsIgnoreCase("Integer"))
                {
                    try
                    {                        
                        PRNumberFormat.parseLocalizedAsInteger(localeToUse, aliasName);
                        aliasParamPage.putString("pyUserEnteredDataType", "Integer".toUpperCase());
                        return StatusCode.NO_ERROR;
                    } catch (NumberFormatException nfe)
                    {
                        /* not an integer */
                        return StatusCode.TYPE_MISMATCH;
                    }
                } 
                else if (aliasType.equalsIgnoreCase("Decimal") || aliasType.equalsIgnoreCase("Double"))
                {
                    try
                    {
                        PRNumberFormat.parseLocalizedAsDouble(localeToUse, aliasName);
                        aliasParamPage.putString("pyUserEnteredDataType", aliasType.toUpperCase());
                        return StatusCode.NO_ERROR;
                    } catch (NumberFormatException nfe)
                    {
                        /* not a double */
                        return StatusCode.TYPE_MISMATCH;
                    }
                } 
                // Any declared type other than the numeric ones needs a quoted literal, so an
                // unquoted date value fails with LITERAL_ENCLOSE_QUOTES before any date parsing.
                if (!isDoubleQuotesStripped)
                    return StatusCode.LITERAL_ENCLOSE_QUOTES;
                if (aliasType.equalsIgnoreCase("DateTime"))
                 {

                    try
                    {
                        // Symbolic values skip parsing and are accepted, since resolve turns them
                        // into concrete dates later.
                        if (!RDCommonUtils.isSymbolic(aliasName))
                            PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, aliasName);
                        aliasParamPage.putString("pyUserEnteredDataType", "DateTime".toUpperCase());
                        return StatusCode.NO_ERROR;
                    } catch (Exception ex)
                    {
                        /* not a datetime */
                        return StatusCode.TYPE_MISMATCH;
                    }
                } else if (aliasType.equalsIgnoreCase("Date"))
                {
                    try
                    {
                        // Text that fails as a date is tried as a date-time. If that works,
                        // DATETIME is recorded, so a Date parameter can still carry a full
                        // timestamp.
                        PRDateFormat.parseAsDate(localeToUse, strTimeZone, null, aliasName);
                        aliasParamPage.putString("pyUserEnteredDataType", "Date".toUpperCase());
                        return StatusCode.NO_ERROR;
                    } catch (Exception ex)
                    {
                        // Check if its a datetime. since by mistake it may be a datetime with type as date.
                        try

                        {

                            if (!RDCommonUtils.isSymbolic(aliasName))
                                PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, aliasName);
                            aliasParamPage.putString("pyUserEnteredDataType", "DateTime".toUpperCase());
                            return StatusCode.NO_ERROR;
                        } catch (Exception e)
                        {
	                      // not a datetime                    	
                          return StatusCode.TYPE_MISMATCH;
                        }
                    }
                } else if (aliasType.equalsIgnoreCase("TimeOfDay"))
                {
                    try
                    {
                        // A declared TimeOfDay accepts, in turn, a time, then a date and then a
                        // date-time, and records whichever matched first.
                        PRDateFormat.parseAsTime(localeToUse, strTimeZone, null, aliasName);
                        aliasParamPage.putString("pyUserEnteredDataType", "TimeOfDay".toUpperCase());
                        return StatusCode.NO_ERROR;
                    } catch (Exception ex)
                    {
                    	//check if its a date since user could have set type to time but entered date
                        try
                        {                                            	
                        	PRDateFormat.parseAsDate(localeToUse, strTimeZone, null, aliasName, true);
        		            aliasParamPage.putString("pyUserEnteredDataType", "Date".toUpperCase());
        		            return StatusCode.NO_ERROR;
                        }
                        catch(Exception ex1) 
                         {
                            //check if its a datetime since user could have set type to time but entered datetime
                            try
                            {
                                if (!RDCommonUtils.isSymbolic(aliasName))
                                    PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, aliasName);
                                aliasParamPage.putString("pyUserEnteredDataType", "DateTime".toUpperCase());
                                return StatusCode.NO_ERROR;
                            }
                            catch(Exception ex2) {
                            	// not a datetime, no match
                            	return StatusCode.TYPE_MISMATCH;
                            }
                         }
                    }
				} else if (aliasType.equalsIgnoreCase("Text") || aliasType.equalsIgnoreCase("Identifier") || aliasType.equalsIgnoreCase("Password"))
                {
                    // Literal string
                    aliasParamPage.putString("pyUserEnteredDataType", "Text".toUpperCase());
                }
            } 
            else
            {
                // It is the property reference
                if (propertyType.equals("UnexposedReference"))
                {
                    // Unexposed properties are flagged on the argument page. Their type comes from
                    // the stream handler and goes through the same compatibility test below.
                    aliasParamPage.putString("pyIsUnexposed", "true");
                } 
                else if (propertyType.equals("PropertyReference"))
                {
                    // Clipboard property references are typed against the primary page rather than
                    // the content page. An unknown property gives PROPERTY_NOTDEFINED.
                    propertyDataType = RDClipboardUtils.getTypeForPropertyReference(aliasName, primaryPage, this.thread);
                    if (propertyDataType == null)
                        return StatusCode.PROPERTY_NOTDEFINED;
                } 
                else if (propertyType.equals("SQLFunctionReference"))
                {
                    // For a nested function, its return type, set earlier when it was validated,
                    // is the type compared.
                    propertyDataType = aliasParamPage.getString(".pyFunction.pyReturnType");
                } 
                else if (propertyType.equals("SubReportColumnReference"))
                {
                    // A subreport column without a type adds a message to the argument page and is
                    // reported as undefined.
                    SubreportPropertyInfo subReportPropInfo = RDClipboardUtils.getSubReportAliasInfo(aliasNameCopy, contentPage, this.thread);
                    if (subReportPropInfo != null)
                        propertyDataType = subReportPropInfo.getPropertyType();
                    if (propertyDataType == null)
                    {
                        aliasParamPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                        return StatusCode.PROPERTY_NOTDEFINED;
                    }
                }
                else
                {
                    // A standard column reference must be both defined and mapped to a database
                    // column. A defined property without a column type gives PROPERTY_NOTEXPOSED.
                    StandardPropertyInfo standardPropertyInfo = RDClipboardUtils.getStandardPropInfo(aliasName, contentPage, this.context);
                    propertyDataType = standardPropertyInfo.getPropertyType();
                    if (propertyDataType == null)
                       return StatusCode.PROPERTY_NOTDEFINED;
                    if (standardPropertyInfo.getColumnType() == null)
                        return StatusCode.PROPERTY_NOTEXPOSED;
                }
                if (isTextBasedProperty(propertyDataType))
                    propertyDataType = "Text";
                propertyDataType = propertyDataType.replaceAll(" ", "");
                aliasParamPage.putString("pyUserEnteredDataType", propertyDataType.toUpperCase());

                //consider decimal type of double if required. Should compare properly in the next section
                if (propertyDataType.equalsIgnoreCase("Double"))
                    propertyDataType = "Decimal";
                if (aliasType.equalsIgnoreCase("Double"))
                    aliasType = "Decimal";
                
                // Date & DateTime  functionality                                   
                if (propertyDataType.equalsIgnoreCase("DateTime") && (aliasType.equalsIgnoreCase("Date") || aliasType.equalsIgnoreCase("TimeOfDay")))
                	return StatusCode.NO_ERROR;
                else if (propertyDataType.equalsIgnoreCase("Integer") && aliasType.equalsIgnoreCase("Decimal"))
                    return StatusCode.NO_ERROR;
                else if ( (propertyDataType.equalsIgnoreCase("True-False") || propertyDataType.equalsIgnoreCase("TrueFalse"))
                    	   && (aliasType.equalsIgnoreCase("True-False") || aliasType.equalsIgnoreCase("TrueFalse")) )
                    return StatusCode.NO_ERROR;
                else if (!propertyDataType.equalsIgnoreCase(aliasType))
                	return StatusCode.TYPE_MISMATCH;
            }
        }                        
        return StatusCode.NO_ERROR;
    }

    /**
     * Get the containing content page and check if this function is used for a SQL or an Expression or any other page.
     */
    private ClipboardPage performInitialization(ClipboardPage stepPage, ParameterPage paramPage)
    {
        // The step page is flagged to record whether the chosen slot, SQL function or left or
        // right operand, holds a function. The flag is true when the field has the @@ prefix and
        // false otherwise, and an unknown slot name sets no flag.
        String fieldName = paramPage.getString("pyFieldName");
        String functionPageName= paramPage.getString("pyFunctionPageName");

        ClipboardPage parameterPage = null;
        
        if (fieldName.startsWith(FUNCTION_PREFIX))
        {
            if (functionPageName.equals("pySQLFunction"))
                stepPage.putString("pyIsFunction", "true");
            else if (functionPageName.equals("pyLeftOperandFunction"))
                stepPage.putString("pyIsLeftOperandAFunction", "true");
            else if (functionPageName.equals("pyRightOperandFunction"))
                stepPage.putString("pyIsRightOperandAFunction", "true");
            String className = stepPage.getClassName();
            parameterPage = stepPage;
            // Starting with the step page itself, parents are followed up to the first page of
            // class Embed-ReportContent or Rule-Obj-Report-Definition. That page supplies the
            // database type and report parameters for validation.
            while (className.equals("Embed-ReportContent") != true && className.equals("Rule-Obj-Report-Definition") != true)
            {
                parameterPage = parameterPage.getParentPage();
                className = parameterPage.getClassName();
            }
        } 
        else
        {
            if (functionPageName.equals("pySQLFunction"))
                stepPage.putString("pyIsFunction", "false");
            else if (functionPageName.equals("pyLeftOperandFunction"))
                stepPage.putString("pyIsLeftOperandAFunction", "false");
            else if (functionPageName.equals("pyRightOperandFunction"))
                stepPage.putString("pyIsRightOperandAFunction", "false");
        }
        // Returns null for non-function fields. parseValidateAliasFunction checks the prefix
        // itself and never uses the value in that case.
        return parameterPage;
    }

}
