/*
 * Turns a report definition's saved filters and join conditions, held on clipboard pages, into
 * runtime SQL pieces: column expressions, operations, placeholders of the form
 * {page.pyPreparedValues(n)} and the prepared values those placeholders point at. resolveContent
 * runs five steps in a fixed order, and each step reads state left by earlier ones through the
 * protected fields. conditionIndex numbers the placeholders, bObjFilterFound and the strFilter
 * fields record a user-written pxObjClass filter, and isObjClassFound and isJoinProcessed decide
 * whether a base-table pxObjClass filter is still needed. Filters that resolve to nothing have
 * their label removed from the runtime logic expression instead of producing SQL.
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
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Instances come from getInstance or a subclass constructor. The protected fields below are
 * working state for one resolution. performInitialization resets only isObjClassFound,
 * isJoinProcessed and conditionIndex, so bObjFilterFound and the three strFilter fields keep
 * whatever an earlier resolveContent call on the same instance set.
 */
public class FiltersResolver extends Resolver
{

    private static final String VERSION = ModuleVersion.register("$Id: FiltersResolver.java 189044 2016-04-25 09:06:01Z devuser $");
    private static final LogHelper oLog = new LogHelper(FiltersResolver.class);
    /**
     * Marks an operand as a function alias: processAliasFunction hands any runtime filter name or
     * value starting with these two characters to funcAliasHandler.
     */
    private static final String FUNCTION_PREFIX = "@@";

    protected ClipboardPage primaryPage;
    protected PRThread thread;
    protected Context context;
    protected PropertyHandler streamPropertyHandler;
    protected PropertyHandler linkPropertyHandler;
    protected FunctionHandler funcAliasHandler;
    /**
     * Set by processFilterName when the filter labelled AutoAddedObjClass on .pxObjClass maps to a
     * real column; setObjClassFilters then does not add a second one.
     */
    protected boolean isObjClassFound;
    /**
     * Set by setObjClassFiltersOnClause, which runs once per join page, so it is true whenever
     * .pySource.pyJoinInfo had any entry; setObjClassFilters returns at once in that case.
     */
    protected boolean isJoinProcessed;
    /**
     * Number of the last prepared value handed out. Every new placeholder pre-increments it and
     * the matching value is appended straight after. With 3 prepared values the next placeholder
     * reads pyPreparedValues(4) and the list then holds 4 entries, so indexes are 1-based and
     * track the list size.
     */
    protected int conditionIndex;
    /**
     * strFilterValue, strFilterOperation and strFilterLabel copy the value, operation and label of
     * a user-written .pxObjClass filter seen in resolveFilter. The value and operation are reused
     * in a join's ON clause; the label is removed from the runtime logic for RIGHT and INNER
     * joins.
     */
    protected String strFilterValue;
    protected String strFilterOperation;
    protected String strFilterLabel;
    /**
     * Becomes true when resolveFilter meets a .pxObjClass filter not labelled AutoAddedObjClass;
     * no line in this class sets it back to false.
     */
    protected boolean bObjFilterFound;

    /**
     * primaryPage and thread are read from the context once here, and every method below works on
     * these references rather than asking the context again.
     */
    protected FiltersResolver(Context context, PropertyHandler streamPropertyHandler,  PropertyHandler linkPropertyHandler,
            FunctionHandler funcAliasHandler)
    {
        this.context = context;
        this.primaryPage = context.getPrimaryPage();
        this.thread = context.getThread();
        this.streamPropertyHandler = streamPropertyHandler;
        this.linkPropertyHandler = linkPropertyHandler;
        this.funcAliasHandler = funcAliasHandler;
    }

    /**
     * Returns a new instance on every call, so each caller gets its own working state.
     */
    public static FiltersResolver getInstance(Context context, PropertyHandler streamPropertyHandler,
            PropertyHandler linkPropertyHandler,FunctionHandler funcAliasHandler)
    {

        return new FiltersResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
    }

    /**
     * Any message already on the step page stops processing by throwing SkipProcessingException;
     * otherwise the result is true, as nothing here sets it to false.
     */
    protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
    {
        boolean isValid = true;

        if (stepPage.hasMessages())
            throw new SkipProcessingException("FiltersResolver");

        return isValid;
    }

    /**
     * The order is required. performInitialization comes first because it sets conditionIndex,
     * which every later placeholder builds on. resolveFilters sets bObjFilterFound, the strFilter
     * fields and isObjClassFound, which both pxObjClass steps read. setObjClassJoinFilters sets
     * isJoinProcessed, which makes setObjClassFilters skip the base-table filter when joins exist.
     */
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
    {
        performInitialization(stepPage, paramPage);
        resolveIndexJoin(stepPage, paramPage);
        resolveFilters(stepPage, paramPage);
        setObjClassJoinFilters(stepPage, paramPage);
        setObjClassFilters(stepPage, paramPage);
    }

    /**
     * conditionIndex starts at the current size of pyPreparedValues on the content page, so
     * placeholders added later continue after values already prepared rather than reusing their
     * numbers.
     */
    private void performInitialization(ClipboardPage stepPage, ParameterPage paramPage)
    {
        isObjClassFound = false;
        isJoinProcessed = false;
        ClipboardPage contentPage = RDClipboardUtils.getContentPage(primaryPage, thread);
        conditionIndex = contentPage.getProperty(".pyPreparedValues").size();

        String filterLogic = stepPage.getString(".pyFilters.pyFilterLogic");
        String filterLogicRuntime = stepPage.getString(".pyFilters.pyFilterLogicRunTime");

        // The saved logic is copied into the runtime logic only while the runtime copy is empty.
        // It is wrapped in parentheses so later " AND label" appends bind to the whole expression:
        // "A OR B" becomes "(A OR B)", and an index join then gives "(A OR B) AND I1" instead of
        // "A OR B AND I1". A runtime value already present is left untouched, so repeating this
        // step does not wrap it twice.
        if (!filterLogic.equals("") && filterLogicRuntime.equals(""))
        {
            stepPage.putString(".pyFilters.pyFilterLogicRunTime", "(" + filterLogic + ")");
        }
    }

    /**
     * For every index entry under .pySource.pyIndexInfo, it ANDs the index prefix into the primary
     * page's runtime logic. It also adds a filter labelled with the prefix that compares
     * prefix.pxIndexPurpose with the index name, and a join page that links the index class on
     * .pzInsKey = prefix.pxInsIndexedKey. For the LEFT OUTER index type, compared ignoring case,
     * only the join is added. Filters or joins already present for the same prefix are not added
     * again.
     */
    private void resolveIndexJoin(ClipboardPage stepPage, ParameterPage paramPage)
    {
        // process the source for index join
        ClipboardProperty indexInfo = stepPage.getProperty(".pySource.pyIndexInfo");
        for (Iterator it = indexInfo.iterator(); it.hasNext();)
        {
            ClipboardProperty srcProp = (ClipboardProperty) it.next();
            ClipboardPage indexInfoPage = srcProp.getPageValue();
            String indexName = indexInfoPage.getProperty(".pyIndexName").getStringValue();
            String prefix = indexInfoPage.getProperty(".pyPrefix").getStringValue();
            String indexClassName = indexInfoPage.getProperty(".pyIndexClassName").getStringValue();
            String indexType = indexInfoPage.getString(".pyIndexType");
            // The runtime logic is reread from the primary page on each pass, so several indexes
            // accumulate. Starting from "(A)" with prefixes I1 and I2, the result is "(A) AND I1
            // AND I2"; an empty logic with I1 becomes just "I1".
            String filterLogic = primaryPage.getProperty(".pyFilters.pyFilterLogicRunTime").getStringValue();
            if (!indexType.equalsIgnoreCase("LEFT OUTER"))
            {
                if (filterLogic.equals(""))
                {
                    filterLogic = prefix;
                }
                else
                {
                    filterLogic += (" AND " + prefix);
                }
                primaryPage.putString(".pyFilters.pyFilterLogicRunTime", filterLogic);
            }

            // check if the join condition for the prefix is already provided in the joins.
            ClipboardProperty filterProp = primaryPage.getProperty(".pyFilters.pyFilter");
            ClipboardProperty joinProp = primaryPage.getProperty(".pySource.pyJoinInfo");
            boolean indexJoinAlreadyProcessed = false;
            for (Iterator iterJoinInfo = joinProp.iterator(); iterJoinInfo.hasNext();)
            {
                ClipboardProperty joinProperty = (ClipboardProperty) iterJoinInfo.next();
                // A join counts as already present when its prefix matches with or without
                // surrounding double quotes, because setObjClassFiltersOnClause rewrites join
                // prefixes into the quoted form.
                if (joinProperty.getProperty(".pyPrefix").getStringValue().equalsIgnoreCase(prefix) || joinProperty
                        .getProperty(".pyPrefix").getStringValue().equalsIgnoreCase("\"" + prefix + "\""))
                {
                    indexJoinAlreadyProcessed = true;
                    break;
                }
            }
            // check if the filter condition for the prefix is already provided in the filters.
            boolean indexFilterAlreadyProcessed = false;
            for (Iterator iterFilters = filterProp.iterator(); iterFilters.hasNext();)
            {
                ClipboardProperty filterPropInfo = (ClipboardProperty) iterFilters.next();
                if (filterPropInfo.getProperty(".pyLogicLabel").getStringValue().equalsIgnoreCase(prefix))
                {
                    indexFilterAlreadyProcessed = true;
                    break;
                }
            }

            // The label ANDed into the logic above has to name a filter. For types other than LEFT
            // OUTER, the filter is therefore created here unless one with that label already
            // exists.
            if (!indexFilterAlreadyProcessed && !indexType.equalsIgnoreCase("LEFT OUTER"))
            {
                // add the index filter to the filters
                ClipboardPage filterPropPage;
                filterPropPage = thread.createPage("Embed-ReportFilter", "");
                filterPropPage.putString(".pyFilterName", prefix + ".pxIndexPurpose");
                filterPropPage.putString(".pyFilterValue", indexName);
                filterPropPage.putString(".pyFilterOperation", "=");
                filterPropPage.putString(".pyLogicLabel", prefix);
                filterProp.add(filterPropPage);
            }
            if (!indexJoinAlreadyProcessed)
            {
                //generate the join condition
                ClipboardPage joinsPage = thread.createPage("Embed-ReportJoins", "");
                // The generated join carries its own one-term filter logic "Index" with a single
                // filter labelled Index, which compares the index table's .pzInsKey with
                // prefix.pxInsIndexedKey. The page is inserted at position 1 of the join list
                // rather than appended.
                joinsPage.putString(".pyJoinClassName", indexClassName);
                joinsPage.putString(".pyJoinType", indexType);
                joinsPage.putString(".pyPrefix", prefix);
                joinsPage.putString(".pyFilters.pyFilterLogic", "Index");
                joinsPage.putString(".pyFilters.pyFilter(1).pyFilterName", ".pzInsKey");
                joinsPage.putString(".pyFilters.pyFilter(1).pyFilterOperation", "=");
                joinsPage.putString(".pyFilters.pyFilter(1).pyFilterValue", prefix + ".pxInsIndexedKey");
                joinsPage.putString(".pyFilters.pyFilter(1).pyLogicLabel", "Index");
                //add the joinCondition now
                joinProp.add(1, joinsPage);
            }
        }
    }

    /**
     * Each filter page goes through four steps whose order matters. processLinkProperty writes
     * pyRuntimeFilterNameProp and pyRuntimeFilterValueProp. processAliasFunction reads those to
     * detect function aliases, first on the left side and then on the right. resolveFilter in
     * filters mode then builds the runtime SQL from them.
     */
    private void resolveFilters(ClipboardPage stepPage, ParameterPage paramPage)
    {
        // first process the filters
        ClipboardProperty filterProp = stepPage.getProperty(".pyFilters.pyFilter");
        for (Iterator it = filterProp.iterator(); it.hasNext();)
        {
            ClipboardProperty cp = (ClipboardProperty) it.next();
            ClipboardPage filterPage = cp.getPageValue();
            processLinkProperty(filterPage, paramPage);
            processAliasFunction(filterPage, true);
            processAliasFunction(filterPage, false);
            resolveFilter(filterPage, paramPage, true);
        }
    }

    /**
     * Both runtime properties are written on every call. Each holds either the linked property's
     * prefix and name joined with no separator, or the raw text when the handler does not report a
     * valid link property. The link handler is fetched from LinkPropertyHandler.getInstance for
     * the context each time.
     */
    private void processLinkProperty(ClipboardPage stepPage, ParameterPage paramPage)
    {
        //get the filter and filter values
        String filterName = stepPage.getString(".pyFilterName");
        String filterValue = stepPage.getString(".pyFilterValue");
        LinkPropertyInfo linkedFilterNameInfo = (LinkPropertyInfo) LinkPropertyHandler.getInstance(context).process(filterName, primaryPage);
        LinkPropertyInfo linkedFilterValueInfo = (LinkPropertyInfo) LinkPropertyHandler.getInstance(context).process(filterValue, primaryPage);
        //filterName:
        if (linkedFilterNameInfo.isValidLinkProperty())
        {
            String linkedFilterName = linkedFilterNameInfo.getPrefix() + linkedFilterNameInfo.getPropertyName();
            stepPage.putString(".pyRuntimeFilterNameProp", linkedFilterName);
        }
        else
            stepPage.putString(".pyRuntimeFilterNameProp", filterName);

        //filterValue:
        if (linkedFilterValueInfo.isValidLinkProperty())
        {
            String linkedFilterValue = linkedFilterValueInfo.getPrefix()+ linkedFilterValueInfo.getPropertyName();
            stepPage.putString(".pyRuntimeFilterValueProp", linkedFilterValue);
        }
        else
            stepPage.putString(".pyRuntimeFilterValueProp",filterValue);
    }

    /**
     * The right side is skipped when pyIgnoreRHS is "true" in any letter case. An operand starting
     * with the function prefix is passed to funcAliasHandler on a fresh parameter page from the
     * session. That page names pyLeftOperandFunction or pyRightOperandFunction, the same
     * properties processFilterName and processFilterValue later read for FunctionReference
     * operands. Operands without the prefix cause no call.
     */
    private void processAliasFunction(ClipboardPage stepPage, boolean isLeftOperand)
    {

        if(!isLeftOperand){
            String ignoreRHS= stepPage.getString(".pyIgnoreRHS");
            if(ignoreRHS.equalsIgnoreCase("true")){
                return;
            }
        }
        ParameterPage paramPage =  PREngineProvider.getSession().ctorParameterPage();
        if(isLeftOperand){
            if(stepPage.getString(".pyRuntimeFilterNameProp").startsWith(FUNCTION_PREFIX)){
                paramPage.putString("pyFieldName", stepPage.getString(".pyRuntimeFilterNameProp"));
                paramPage.putString("pyFunctionPageName", "pyLeftOperandFunction");
                paramPage.putString("bIgnoreEmptyParams", "false");
                funcAliasHandler.process(stepPage, paramPage);
            }

        }
            else if(stepPage.getString(".pyRuntimeFilterValueProp").startsWith(FUNCTION_PREFIX)){
                    paramPage.putString("pyFieldName", stepPage.getString(".pyRuntimeFilterValueProp"));
                    paramPage.putString("pyFunctionPageName", "pyRightOperandFunction");
                    paramPage.putString("bIgnoreEmptyParams", "false");
                    funcAliasHandler.process(stepPage, paramPage);
            }

    }

    /**
     * Working record for one operand of a filter while resolveFilter runs. referenceType starts
     * null, meaning not yet classified, and is filled in this order: function flag, unexposed
     * stream property, then RDClipboardUtils.getPropertyReferenceType. value ends up as the
     * operand's SQL text. lookupFromStream marks that the operand must be read through stream SQL
     * because the other side is an unexposed subreport column.
     */
    class FieldInfo
    {
        public FieldInfo(){
            this.propertyType="";
            this.value="";
        }

        public String value;
        public String propertyType;
        public String columnType= "";
        public String referenceType;
        public boolean lookupFromStream;
        public StreamPropertyInfo streamPropInfo;
        public SubreportPropertyInfo subreportPropInfo;

        /**
         * Used for log output; the stream and subreport info objects are left out.
         */
        public String toString()
        {
            StringBuilder sb= new StringBuilder();
            sb.append("FieldInfo: [ Value: ").append(value).append(", Property type: ").append(propertyType);
            sb.append(", Column type: ").append(columnType).append(", Reference type: ").append(referenceType);
            sb.append(", Lookup: ").append(lookupFromStream).append(" ]");
            return sb.toString();
        }
    }

    /**
     * Classifies both operands and rejects unexposed or mismatched subreport combinations by
     * adding messages to the filter page. It then resolves the left side with processFilterName
     * and, if that side mapped to something, the right side with processFilterValue. With
     * filtersMode true, the operands come from the runtime properties written by
     * processLinkProperty and a user .pxObjClass filter is recorded. With false, they come from
     * .pyFilterName and .pyFilterValue, and unexposed-property messages say Join instead of
     * Filter.
     */
    protected void resolveFilter(ClipboardPage stepPage, ParameterPage paramPage, boolean filtersMode)
    {
        // Read on each call, with false as the default. While false, unexposed properties that
        // carry a prefix, and unexposed subreport columns, are refused with a message.
        boolean useStreamInJoinConditions= PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useStreamInJoinConditions", false);
        String filterName;
        String filterValue;

        if (filtersMode)
        {
            filterName = stepPage.getString(".pyRuntimeFilterNameProp");
            filterValue = stepPage.getString(".pyRuntimeFilterValueProp");

            // A user-written pxObjClass filter is remembered here so the later pxObjClass steps
            // can reuse its value and operation and, for some joins, drop its label. The
            // automatically added filter is excluded by its label.
            if(filterName.equals(".pxObjClass") && !stepPage.getString("pyLogicLabel").equals("AutoAddedObjClass") ){
                this.strFilterValue= stepPage.getString(".pyFilterValue");
                this.strFilterOperation= stepPage.getString(".pyFilterOperation");
                this.strFilterLabel= stepPage.getString(".pyLogicLabel");
                bObjFilterFound=true;
            }
        }
        else{
            filterName = stepPage.getString(".pyFilterName");
            filterValue = stepPage.getString(".pyFilterValue");
        }

        FieldInfo fnInfo = new FieldInfo();
        FieldInfo fvInfo= new FieldInfo();

        // A filter saved without an operation is treated as "=" from here on, and the default is
        // written back to the page.
        if(stepPage.getString(".pyFilterOperation").equals(""))
            stepPage.putString(".pyFilterOperation", "=");

        // Set to true for filters whose property cannot be mapped to a column
        boolean skipFilter = false;
        ClipboardPage contentPage = RDClipboardUtils.getContentPage(primaryPage, thread);

        // Check for function
        if (stepPage.getString("pyIsLeftOperandAFunction").equals("true"))
            fnInfo.referenceType = "FunctionReference";

        // Function flags are checked first, so a function operand is not looked up as a property.
        if (stepPage.getString("pyIsRightOperandAFunction").equals("true"))
            fvInfo.referenceType = "FunctionReference";

        // Get the property reference type of field name
        // And check for unexposed property
        if (fnInfo.referenceType == null)
        {
            // Only operands not already marked as functions reach the stream handler, and an
            // unexposed property found there takes precedence over the type
            // getPropertyReferenceType would give.
            fnInfo.streamPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(filterName, primaryPage);

            if (fnInfo.streamPropInfo.isValidUnexposedProperty())
                fnInfo.referenceType = "UnexposedPropertyRef";
        }

        // Get the property reference type of field value
        // And check for unexposed property
        if (!stepPage.getBoolean("pyIgnoreRHS"))
        {
            // The stream lookup for the right side is skipped when pyIgnoreRHS is true, but the
            // general reference type below is still resolved for it.
            if (fvInfo.referenceType == null)
            {
                fvInfo.streamPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(filterValue, primaryPage);

                if (fvInfo.streamPropInfo.isValidUnexposedProperty())
                    fvInfo.referenceType = "UnexposedPropertyRef";
            }
        }
        if (fnInfo.referenceType == null)
            fnInfo.referenceType = RDClipboardUtils.getPropertyReferenceType(filterName, primaryPage);

        if (fvInfo.referenceType == null)
            fvInfo.referenceType = RDClipboardUtils.getPropertyReferenceType(filterValue, primaryPage);

        if (fnInfo.referenceType != null && fnInfo.referenceType.equals("SubReportColumnReference"))
        {
            fnInfo.subreportPropInfo = RDClipboardUtils.getSubReportAliasInfo(filterName, primaryPage, thread);

            // When the subreport alias can no longer be found, the filter is abandoned: a warning
            // is logged, a message is added, and nothing runtime is written for it, not even
            // pyRunTimeFilterName.
            if (fnInfo.subreportPropInfo == null)
            {
                oLog.warn(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                return;
            }

            // With stream access in join conditions disabled, an unexposed subreport column is
            // rejected outright. A null subreportPropInfo never reaches this point, since the
            // filter is abandoned after the warning above.
            if (!useStreamInJoinConditions && fnInfo.subreportPropInfo.isUnexposed())
            {
                addDoNotUseUnexposedMessage(filterName, stepPage, filtersMode);
            }
            else
            {
                // Even with stream access allowed, two mismatches are rejected. One is an
                // unexposed subreport column compared with a right side that is neither an
                // unexposed property, empty, nor a PropertyReference. The other is an exposed
                // subreport column compared with an unexposed property. The message is added, but
                // processing continues.
                if ( (fnInfo.subreportPropInfo.isUnexposed() && !fvInfo.referenceType.equals("UnexposedPropertyRef") && !fvInfo.referenceType.equals("") && !fvInfo.referenceType.equals("PropertyReference"))
                        || (!fnInfo.subreportPropInfo.isUnexposed() && fvInfo.referenceType.equals("UnexposedPropertyRef")))
                {
                    stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidSubReptFilter") );
                }
            }

            // An unexposed subreport column on the left forces the right side to be read through
            // stream SQL, which processFilterValue honours through lookupFromStream.
            if (fnInfo.subreportPropInfo.isUnexposed())
                fvInfo.lookupFromStream = true;
        }

        if (fvInfo.referenceType!= null && fvInfo.referenceType.equals("SubReportColumnReference"))
        {
            // Mirrors the left-side checks for a subreport column on the right. Here an unexposed
            // subreport column accepts only an unexposed property on the left, with no exemption
            // for empty or PropertyReference types.
            fvInfo.subreportPropInfo = RDClipboardUtils.getSubReportAliasInfo(filterValue, primaryPage, thread );

            if (fvInfo.subreportPropInfo == null)
            {
                oLog.warn(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                return;
            }

            if (!useStreamInJoinConditions && fvInfo.subreportPropInfo.isUnexposed())
            {
                addDoNotUseUnexposedMessage(filterValue, stepPage, filtersMode);
            }
            else
            {
                if ( (fvInfo.subreportPropInfo.isUnexposed() && !fnInfo.referenceType.equals("UnexposedPropertyRef"))
                        || (!fvInfo.subreportPropInfo.isUnexposed() &&fnInfo.referenceType.equals("UnexposedPropertyRef")) )
                {
                    stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidSubReptFilter"));
                }
            }
            // An unexposed subreport column on the right makes processFilterName read an exposed
            // left column through stream SQL instead of by its column name.
            if (fvInfo.subreportPropInfo.isUnexposed())
                fnInfo.lookupFromStream = true;

        }

        // Only the first offending side gets a message because of the else-if. An unexposed
        // property with an empty prefix belongs to the base table and is allowed even while the
        // setting is off.
        if (!useStreamInJoinConditions)
        {
            if (fnInfo.referenceType != null
                    && fnInfo.referenceType.equals("UnexposedPropertyRef")
                    && !"".equalsIgnoreCase(fnInfo.streamPropInfo
                        .getPrefix()))
            {
                addDoNotUseUnexposedMessage(filterName, stepPage, filtersMode);
            }
            else if (fvInfo.referenceType != null
                    && fvInfo.referenceType.equals("UnexposedPropertyRef")
                    && !"".equalsIgnoreCase(fvInfo.streamPropInfo
                        .getPrefix()))
            {
                addDoNotUseUnexposedMessage(filterValue, stepPage, filtersMode);
            }
        }

        // The above if/elseif block checks for unexposed property in filters
        StandardPropertyInfo fnPropInfo = new StandardPropertyInfo();

        // Process filter name
        skipFilter = processFilterName(stepPage, paramPage, contentPage, filtersMode, fnInfo, fvInfo, fnPropInfo);

        if ((fnInfo.propertyType.equals("Date Time") || fnInfo.propertyType.equals("DateTime") ||
                fnInfo.propertyType.equals("Integer") || fnInfo.propertyType.equals("Double") ||
                fnInfo.propertyType.equals("Decimal")) && stepPage.getBoolean(".pyCaseInsensitive"))
        {
            // Case-insensitive comparison does not apply to these types, so it is turned off instead of raising an error.
            stepPage.putString(".pyCaseInsensitive", "false");
        }

        // processFilterName returns true only when the left side is not a function, not unexposed,
        // has no column type and is not a subreport column, so it cannot be mapped to a column.
        if (!skipFilter)
        // Process filter value
            processFilterValue(stepPage, paramPage, contentPage, filtersMode, fnInfo, fvInfo, fnPropInfo);
        else
        // If skipFilter is true, then remove the current label from pyFilterLogicRunTime
            // and continue processing the filters.
        {
            // The logic is read from the primary page's filters, and the trimmed result is written
            // to the filter page's parent page.
            String oldLogic = primaryPage.getString(".pyFilters.pyFilterLogicRunTime");
            String filterLabel = stepPage.getString(".pyLogicLabel");
            String newLogic = RDCommonUtils.getInstance().removeTokenFromExpression(oldLogic, filterLabel);

            // A result of the literal text EMPTY_STRING is stored as a real empty string.
            if (newLogic.equals("EMPTY_STRING"))
                newLogic = "";

            stepPage.getParentPage().putString(".pyFilterLogicRunTime", newLogic);
        }

    }

    /**
     * Produces the SQL for the left operand and writes it to pyRunTimeFilterName; fnPropInfo
     * receives the same column name, column type and property type for later date handling.
     * Functions resolve through funcAliasHandler, unexposed properties through stream SQL, exposed
     * columns through their column name or stream SQL, and subreport columns through the quoted
     * prefix plus the column alias. Returns true when none of these applies, which tells
     * resolveFilter to drop the filter.
     */
    private boolean processFilterName(ClipboardPage stepPage, ParameterPage paramPage, ClipboardPage contentPage,
            boolean filtersMode, FieldInfo fnInfo, FieldInfo fvInfo, StandardPropertyInfo fnPropInfo)
    {
        boolean skipFilter = false;
        String filterName = filtersMode ? stepPage.getString(".pyRuntimeFilterNameProp") : stepPage
                .getString(".pyFilterName");

        // Get the column name for each of the operand
        // Convert the filter name to SQL
        if (fnInfo.referenceType.equals("FunctionReference"))
        {
            ClipboardPage functionPage = stepPage.getProperty("pyLeftOperandFunction").getPageValue();
            // isAFilter is set only for the duration of the resolve call and removed afterwards,
            // so the function page keeps no trace of it.
            functionPage.putString("isAFilter", "true");

            fnInfo.value = funcAliasHandler.resolve(functionPage, paramPage, true);

            functionPage.remove("isAFilter");

            // Set the conditionIndex to the index of the last prepared value
            conditionIndex = contentPage.getProperty(".pyPreparedValues").size();

            fnInfo.propertyType = functionPage.getString("pyReturnType");
            // A function has no mapped column, so its column type is looked up from the primary
            // page's database type and the function's declared return type.
            fnInfo.columnType = RDDatabaseUtils.getDBColumnType(primaryPage.getString("pyDatabaseType"), fnInfo.propertyType);

            // set the column name for the propertyInfo
            fnPropInfo.setPrefixColumnName(fnInfo.value);
            fnPropInfo.setColumnType(fnInfo.columnType);
            fnPropInfo.setPropertyType(fnInfo.propertyType);

        }
        else if (fnInfo.referenceType.equals("UnexposedPropertyRef"))
        {
            fnInfo.propertyType = fnInfo.streamPropInfo.getPropertyType();
            fnInfo.columnType = fnInfo.streamPropInfo.getColumnType();

            String propPrefix = fnInfo.streamPropInfo.getPrefix();
            String propNameWithoutPrefix = fnInfo.streamPropInfo.getPropertyName();

            fnInfo.value = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propNameWithoutPrefix, fnInfo.propertyType, primaryPage);

            // set the column name for the fnPropInfo
            fnPropInfo.setPrefixColumnName(fnInfo.value);
            fnPropInfo.setColumnType(fnInfo.columnType);
            fnPropInfo.setPropertyType(fnInfo.propertyType);

        }
        else
        {
            StandardPropertyInfo tmpFilterPropInfo = RDClipboardUtils.getStandardPropInfo(filterName, primaryPage, context);
            if("CLOB".equals(tmpFilterPropInfo.getColumnType()))
                    stepPage.putString(".pyIsLHSClob", "true");

            fnPropInfo.copyFrom(tmpFilterPropInfo);

            // Processing only for the exposed properties.
            if (fnPropInfo.getColumnType() != null && !fnPropInfo.getColumnType().equals(""))
            {

                // Applies when the right side is unexposed, or when an unexposed subreport column
                // on the right set lookupFromStream. An exposed left column of one of the four
                // listed reference types is then also read through stream SQL, using its prefix
                // and property name.
                if ((fvInfo.referenceType.equals("UnexposedPropertyRef") || fnInfo.lookupFromStream)
                        && (fnInfo.referenceType.equalsIgnoreCase("StandardReference")
                        || fnInfo.referenceType.equalsIgnoreCase("AssociationReference")
                        || fnInfo.referenceType.equalsIgnoreCase("JoinReference")
                        || fnInfo.referenceType.equalsIgnoreCase("LinkedReference")))
                {
                    fnInfo.propertyType = fnPropInfo.getPropertyType();
                    fnInfo.columnType = fnPropInfo.getColumnType();

                    String propPrefix = fnPropInfo.getPrefix();
                    String propNameWithoutPrefix = fnPropInfo.getPropertyName();

                    // getSQLForStreamAccess is given the name with a leading dot, so "pyLabel"
                    // becomes ".pyLabel" while ".pyLabel" stays as it is.
                    if (!propNameWithoutPrefix.startsWith("."))
                        propNameWithoutPrefix = "." + propNameWithoutPrefix;

                    fnInfo.value = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propNameWithoutPrefix, fnInfo.propertyType, primaryPage);

                    // set the column name for the fnPropInfo
                    fnPropInfo.setPrefixColumnName(fnInfo.value);
                    fnPropInfo.setColumnType(fnInfo.columnType);
                    fnPropInfo.setPropertyType(fnInfo.propertyType);

                }
                else
                {
                    String baseTablePrefix = primaryPage.getString("pyBaseTablePrefix");
                    // Join prefixes are double-quoted and the base table prefix is not. With base
                    // prefix B, "B.PYID" is kept, while "J1.PYID" becomes "\"J1\".PYID". The
                    // column name must contain a dot, otherwise substring(0, -1) throws
                    // StringIndexOutOfBoundsException.
                    String prefixColumnName = fnPropInfo.getPrefixColumnName();

                    // Quote the prefix unless it is the base table prefix
                    if(prefixColumnName.substring(0,prefixColumnName.indexOf(".")).equalsIgnoreCase(baseTablePrefix))
                    {
                        fnInfo.value = prefixColumnName;
                    }
                    else
                    {
                        fnInfo.value = "\"" + prefixColumnName.substring(0, prefixColumnName.indexOf(".")) + "\"." +
                                prefixColumnName.substring(prefixColumnName.indexOf(".") + 1);
                        fnPropInfo.setPrefixColumnName(fnInfo.value);
                    }
                    fnInfo.columnType = fnPropInfo.getColumnType();
                    fnInfo.propertyType = fnPropInfo.getPropertyType();
                }

                // Finding the automatically added pxObjClass filter mapped to a column tells
                // setObjClassFilters that this filter is already present.
                if (filterName.equals(".pxObjClass") && stepPage.getString("pyLogicLabel").equals("AutoAddedObjClass") )
                    isObjClassFound = true;
            }
            else
            {
                // With no column type, the left side is usable only as a subreport column. It is
                // written as "\"prefix\".alias", with the alias, property type and column type
                // taken from the subreport info; anything else makes the filter skipped.
                if (fnInfo.referenceType.equals("SubReportColumnReference"))
                {
                    stepPage.putString(".pySubReportReferenceTypeLHS", fnInfo.referenceType);

                    fnInfo.value = "\"" + fnPropInfo.getPrefix() + "\"." + fnInfo.subreportPropInfo.getColumnAlias();
                    fnInfo.propertyType = fnInfo.subreportPropInfo.getPropertyType();
                    fnInfo.columnType = fnInfo.subreportPropInfo.getColumnType();

                    fnPropInfo.setPrefixColumnName(fnInfo.value);
                    fnPropInfo.setColumnType(fnInfo.columnType);
                    fnPropInfo.setPropertyType(fnInfo.propertyType);
                }
                else
                    skipFilter = true;
            }
        }

        // Written in every case that reaches here; a skipped filter gets the empty string that
        // FieldInfo starts with.
        stepPage.putString("pyRunTimeFilterName", fnInfo.value);

        return skipFilter;
    }

    /**
     * Resolves the right operand and sets the runtime operation and value. It ends early when
     * pyIgnoreRHS is true and converts column, function, stream and subreport references to SQL.
     * Filters with an empty value are dropped from the runtime logic, and multi-valued values go
     * to parseMultiValuedFiltersForStringType. Otherwise it strips quotes, resolves param
     * references and turns literal values into numbered prepared values. Every new placeholder
     * shares conditionIndex, so numbering stays aligned with the content page's pyPreparedValues
     * list.
     */
    private void processFilterValue(ClipboardPage stepPage, ParameterPage paramPage, ClipboardPage contentPage,
            boolean filtersMode, FieldInfo fnInfo, FieldInfo fvInfo, StandardPropertyInfo fnPropInfo)
    {
        boolean isFilterValueEmpty = false;
        String reportToDisplay = primaryPage.getString("pyReportContentPageName");
        fvInfo.value = filtersMode ? stepPage.getString(".pyRuntimeFilterValueProp") : stepPage.getString(".pyFilterValue");


        // If the field ignoreRHS is true, then dont process the right hand side of the expression
        if (stepPage.getBoolean("pyIgnoreRHS"))
        {
            // Nothing for the right side is written; the left side already written by
            // processFilterName stays.
            return;
        }

        //validate the filtervalue
        if (!RDCommonUtils.validateFilterValue(stepPage, context))
        {

            // An invalid value is only logged and reported on the primary page; resolution carries
            // on with the same value.
            oLog.debug(fvInfo.value + " is not a valid Filter Value FilerResolver");
            oLog.debug(fvInfo.value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
            primaryPage.addMessage(fvInfo.value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
        }

        ClipboardPage cpResultPage = contentPage;

        if (cpResultPage != null)
        {
            ClipboardProperty cpPreparedValues = cpResultPage.getProperty(".pyPreparedValues");
            // The operation is lower-cased here and again before the runtime operation is derived,
            // so a saved "StartsWith" is compared as "startswith" and the tests below use
            // lower-case forms.
            String filterOperation = stepPage.getProperty(".pyFilterOperation").getStringValue().toLowerCase();
            String convertedFilterValue = stepPage.getString(".pyConvertedFilterValue");

            // A non-empty pyConvertedFilterValue replaces the raw value before any classification.
            if (!convertedFilterValue.equals(""))
            {
                fvInfo.value = convertedFilterValue;
            }

            boolean isFilterValueColumnReference = false;
            boolean isFilterValueFunction = false;

            // Get the reference type of filter value and process the RH of the filterCondition expression accordingly
            if (fvInfo.referenceType.equals("FunctionReference"))
            {
                ClipboardPage functionPage = stepPage.getProperty("pyRightOperandFunction").getPageValue();
                functionPage.putString("isAFilter", "true");

                fvInfo.value = funcAliasHandler.resolve(functionPage, paramPage , true);
                functionPage.remove("isAFilter");
                // Marked as a function, so it is neither upper-cased in Java nor bound as a
                // prepared value. The index is resynced after resolve for the same reason as on
                // the left side.
                isFilterValueFunction = true;

                // Set the conditionIndex to the index of the last prepared value
                conditionIndex = cpPreparedValues.size();
            }
            else if (fvInfo.referenceType.equals("UnexposedPropertyRef"))
            {
                String propType = fvInfo.streamPropInfo.getPropertyType();
                String propPrefix = fvInfo.streamPropInfo.getPrefix();
                String propNameWithoutPrefix = fvInfo.streamPropInfo.getPropertyName();

                // An unexposed property on the right is read through stream SQL and then treated
                // like a column reference, so it gets no prepared value.
                fvInfo.value = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propNameWithoutPrefix, propType, primaryPage);

                isFilterValueColumnReference = true;
            }
            else if ((!fnInfo.referenceType.equals("UnexposedPropertyRef") && !fvInfo.lookupFromStream)
                    || !(fvInfo.referenceType.equalsIgnoreCase("StandardReference")
                    || fvInfo.referenceType.equalsIgnoreCase("AssociationReference")
                    || fvInfo.referenceType.equalsIgnoreCase("JoinReference")
                    || fvInfo.referenceType.equalsIgnoreCase("LinkedReference")))
            {
                // This branch is taken unless the left side is unexposed, or lookupFromStream is
                // set, while the right side is a standard, association, join or linked reference.
                // That case goes to the final else and reads the right side through stream SQL.
                // Values whose type matches none of the inner cases pass through unchanged.
                if (fvInfo.referenceType.equalsIgnoreCase("PropertyReference"))
                {
                    // The resolved value is not marked as a column reference, so it continues like
                    // a literal and can become a prepared value.
                    fvInfo.value = RDClipboardUtils.resolvePropertyReference(fvInfo.value, primaryPage, thread);
                }
                else
                {
                    if (fvInfo.referenceType.equalsIgnoreCase("StandardReference"))
                    {
                        StandardPropertyInfo filterValInfo = RDClipboardUtils.getStandardPropInfo(fvInfo.value, primaryPage, context);

                        if("CLOB".equals(filterValInfo.getColumnType()))
                                stepPage.putString(".pyIsRHSClob", "true");

                        fvInfo.value = filterValInfo.getPrefixColumnName();

                        isFilterValueColumnReference = true;
                    }
                    else if (fvInfo.referenceType.equalsIgnoreCase("AssociationReference") || fvInfo.referenceType
                            .equalsIgnoreCase("JoinReference") || fvInfo.referenceType.equalsIgnoreCase("IndexReference"))
                    {
                        StandardPropertyInfo filterValInfo = RDClipboardUtils.getStandardPropInfo(fvInfo.value, primaryPage, context);

                        if("CLOB".equals(filterValInfo.getColumnType()))
                                stepPage.putString(".pyIsRHSClob", "true");

                        fvInfo.value = filterValInfo.getPrefixColumnName();
                        // The prefix before the first dot is quoted: "J1.PYNAME" becomes
                        // "\"J1\".PYNAME". The value must contain a dot, or substring with index
                        // -1 throws.
                        fvInfo.value = "\"" + fvInfo.value.substring(0, fvInfo.value.indexOf(".")) + "\"" + fvInfo.value.substring(fvInfo.value.indexOf("."));

                        isFilterValueColumnReference = true;
                    }
                    else if (fvInfo.referenceType.equalsIgnoreCase("LinkedReference"))
                    {
                        fvInfo.value = "\"" + fvInfo.value.substring(0, fvInfo.value.indexOf(".")) + "\"" + fvInfo.value.substring(fvInfo.value.indexOf("."));

                        isFilterValueColumnReference = true;
                    }
                    else if (fvInfo.referenceType.equals("SubReportColumnReference"))
                    {
                        // The subreport is found by the text before the first dot among the
                        // .pySource.pySubReportInfo pages, taking the first match. With join type
                        // "none", the pxSQL of the page with that name is embedded as a
                        // parenthesised subquery, and "=" and "!=" become " IN " and " NOT IN ".
                        // Case-insensitive comparison only adds a message there. Otherwise the
                        // value becomes the quoted prefix plus the subreport column alias.
                        if (((ClipboardPage)((RDCommonUtils.findInPageList(fvInfo.value.substring(0, fvInfo.value.indexOf(".")), "pyPrefix",
                                primaryPage.getProperty(".pySource.pySubReportInfo"))).get(0))).getString("pyJoinType").equals("none"))
                        {
                            if (stepPage.getString(".pyCaseInsensitive").equals("true"))
                            {
                                oLog.debug(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzDoNotJoinSubReportInRHSIgnoreCase"));
                                stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzDoNotJoinSubReportInRHSIgnoreCase"));
                            }

                            fvInfo.value = "(" + thread.getPublicAPI().findPage(fvInfo.value.substring(0, fvInfo.value.indexOf("."))).getString("pxSQL") + ")";

                            if (filterOperation.equals("="))
                                filterOperation = " IN ";
                            else if (filterOperation.equals("!="))
                                filterOperation = " NOT IN ";
                        }
                        else
                        {
                            fvInfo.value = "\"" + fvInfo.value.substring(0, fvInfo.value.indexOf(".")) + "\"." + (RDClipboardUtils.getSubReportAliasInfo(fvInfo.value, primaryPage, thread)).getColumnAlias();
                        }

                        isFilterValueColumnReference = true;
                    }
                }
            }
            else
            {
                // Read the filter value property from the stream
                StandardPropertyInfo filterValInfo = RDClipboardUtils.getStandardPropInfo(fvInfo.value, primaryPage, context);
                // In this final case the right side is a column read through stream SQL, because
                // the left side is unexposed or must come from the stream. Its name gets a leading
                // dot just like the left side's.
                String propType = filterValInfo.getPropertyType();
                String propPrefix = filterValInfo.getPrefix();
                String propNameWithoutPrefix = filterValInfo.getPropertyName();

                if (!propNameWithoutPrefix.startsWith("."))
                    propNameWithoutPrefix = "." + propNameWithoutPrefix;

                fvInfo.value = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propNameWithoutPrefix, propType, primaryPage);

                isFilterValueColumnReference = true;
            }

            // A value of "" or a pair of empty double quotes counts as empty unless
            // pyUseNullIfEmpty is "true", or the operation tests for NULL, or it is istrue or
            // isfalse, which need no value. For example, value "" with operation "=" drops the
            // filter's label from the logic.
            if ((fvInfo.value.equals("") || fvInfo.value.equals("\"\""))
                    && !stepPage.getString("pyUseNullIfEmpty").equals("true")
                    && !filterOperation.toUpperCase().endsWith("NULL")
                    && !filterOperation.equalsIgnoreCase("istrue")
                    && !filterOperation.equalsIgnoreCase("isfalse"))
            {
                isFilterValueEmpty = true;
            }

            // Computed before the empty check is applied; its result is used only when the value
            // is not empty.
            boolean isMultiValued = RDClipboardUtils.parseMultiValuedFilters(fvInfo.value, filterOperation, false, stepPage);

            if (isFilterValueEmpty)
            {
                // Here the logic is read from and written to the filter page's parent, unlike the
                // skipped-filter case in resolveFilter.
                String oldLogic = stepPage.getParentPage().getString(".pyFilterLogicRunTime");
                String filterLabel = stepPage.getString(".pyLogicLabel");
                String newLogic = RDCommonUtils.getInstance().removeTokenFromExpression(oldLogic, filterLabel);

                if (newLogic.equals("EMPTY_STRING"))
                    newLogic = "";
                stepPage.getParentPage().putString(".pyFilterLogicRunTime", newLogic);
            }
            else if (isMultiValued)
            {
                //Parse for the multi-valued filter
                conditionIndex = RDClipboardUtils.parseMultiValuedFiltersForStringType(fnInfo.value, conditionIndex,
                        reportToDisplay, cpPreparedValues, stepPage);
            }
            else
            {
                boolean isQuoteStripped = false;

                // A quoted literal loses its outer quotes and the bare text is written back, so
                // "\"Open\"" becomes "Open". Once stripped, it is taken literally and not treated
                // as a param reference.
                if (fvInfo.value.startsWith("\"") && fvInfo.value.endsWith("\""))
                {
                    fvInfo.value = fvInfo.value.substring(1, fvInfo.value.length() - 1);

                    stepPage.putString(".pyFilterValue", fvInfo.value);

                    if (filtersMode)
                        stepPage.putString(".pyRuntimeFilterValueProp", fvInfo.value);

                    isQuoteStripped = true;
                }

                //Check for param field
                if (!isQuoteStripped && (fvInfo.value.startsWith("param.") || fvInfo.value.startsWith("Param.")))
                {
                    // A param. or Param. reference is resolved against the parameter page, then
                    // re-examined because the resolved value may itself be multi-valued, quoted or
                    // empty.
                    fvInfo.value = RDClipboardUtils.resolveParameterReference(fvInfo.value, primaryPage, paramPage);

                    //Again check if the new value is Multi-value filter
                    isMultiValued = RDClipboardUtils.parseMultiValuedFilters(fvInfo.value, filterOperation, false, stepPage);

                    //Generate prepared value statements for each value separated by delimiter
                    if (isMultiValued)
                    {
                        // parseMultiValuedFiltersForStringType numbers its placeholders from
                        // conditionIndex and returns the last index used, which keeps the counter
                        // aligned with the prepared values list.
                        conditionIndex = RDClipboardUtils.parseMultiValuedFiltersForStringType(fnInfo.value, conditionIndex,
                                reportToDisplay, cpPreparedValues, stepPage);
                    }
                    else
                    {
                        //Strip the start and end quotes if any
                        if (fvInfo.value.startsWith("\"") && fvInfo.value.endsWith("\""))
                        {
                            fvInfo.value = fvInfo.value.substring(1, (fvInfo.value.length() - 1));
                            isQuoteStripped = true;
                        }

                        // A parameter that resolves to empty drops the filter the same way as an
                        // empty literal, unless pyUseNullIfEmpty is "true". isFilterValueEmpty
                        // then blocks writing any runtime operation or value.
                        if (fvInfo.value.equals("") && !stepPage.getString("pyUseNullIfEmpty").equals("true"))
                        {
                            String oldLogic = stepPage.getParentPage().getString(".pyFilterLogicRunTime");
                            String filterLabel = stepPage.getString(".pyLogicLabel");
                            String newLogic = RDCommonUtils.getInstance().removeTokenFromExpression(oldLogic, filterLabel);

                            if (newLogic.trim().equals("EMPTY_STRING"))
                                newLogic = "";
                            isFilterValueEmpty = true;
                            stepPage.getParentPage().putString(".pyFilterLogicRunTime", newLogic);
                        }

                        stepPage.putString(".pyFilterValue", fvInfo.value);

                        if (filtersMode)
                            stepPage.putString(".pyRuntimeFilterValueProp", fvInfo.value);
                    }
                }

                //Get the runtime filter operation and filter value

                if (!isFilterValueEmpty)
                {
                    // With pyUseNullIfEmpty "true", an empty value turns the filter into an IS
                    // NULL test unless the saved operation already mentions NULL.
                    if (fvInfo.value.equals("") && stepPage.getString("pyUseNullIfEmpty").equals("true")
                            && !stepPage.getString(".pyFilterOperation").contains("NULL"))
                    {
                        stepPage.putString(".pyFilterOperation", "IS NULL");
                        filterOperation = "IS NULL";
                    }

                    // if not is multi-valued, the generate the filter condition
                    if (!isMultiValued)
                    {
                        String runTimeFilterOperation = filterOperation;

                        // Case-insensitive matching upper-cases literal values in Java. Column and
                        // function values are instead wrapped in UPPER() further down, and only
                        // when the left property type is Text.
                        if (stepPage.getString(".pyCaseInsensitive").equals("true") && (!isFilterValueColumnReference && !isFilterValueFunction))
                            fvInfo.value = fvInfo.value.toUpperCase();

                        String runTimeFilterValue = fvInfo.value;

                        filterOperation=filterOperation.toLowerCase();
                        boolean areRunTimeValsPopulated = false;

                        //Check if the filter operation is simple or LIKE based
                        String[] retArr =RDCommonUtils.getRuntimeSuffixAndOperation(filterOperation);
                        // Index 0 of the returned array is the runtime SQL operation; indexes 1
                        // and 2 are the text placed before and after the value when a LIKE
                        // prepared value is built.
                        runTimeFilterOperation= retArr[0];

                        if ((isFilterValueColumnReference || isFilterValueFunction))
                        {
                            // A column or function on the right gets no prepared LIKE value to
                            // carry the surrounding text, so LIKE and NOT LIKE fall back to "="
                            // and "!=".
                            if (runTimeFilterOperation.equals("LIKE"))
                                runTimeFilterOperation = "=";

                            if (runTimeFilterOperation.equals("NOT LIKE"))
                                runTimeFilterOperation = "!=";

                            if (stepPage.getString(".pyCaseInsensitive").equals("true") && (fnInfo.propertyType.equals("Text")))
                                runTimeFilterValue = "UPPER(" + fvInfo.value + ")";
                        }
                        else
                        {
                            if (runTimeFilterOperation.indexOf("LIKE") > -1)
                            {
                                // The placeholder index is pre-incremented and the matching value
                                // is appended a few lines below, keeping the two in step.
                                runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + ++conditionIndex + ")}";

                                String result = null;

                                //Handling Escape character only if the filter value contains a LIKE wildcard
                                if(!stepPage.getString("pyLogicLabel").endsWith("AutoAddedObjClass") && (fvInfo.value.indexOf('_') >= 0 || fvInfo.value.indexOf('%') >= 0)){
                                    // Only one wildcard kind is escaped: '_' when the value has
                                    // one, otherwise '%'. For "a_b%" only the underscore is
                                    // escaped, giving "a/_b%". Filters whose label ends in
                                    // AutoAddedObjClass are left unescaped.
                                    char specialChar = fvInfo.value.indexOf('_') >= 0 ? '_' : '%';
                                    result = handleEscapeChar(fvInfo.value, stepPage, specialChar);
                                }else{
                                    result = fvInfo.value;
                                }
                                cpPreparedValues.add(retArr[1] + result + retArr[2]);
                            }
                        }
                        // Comparison operations end with "=" or start with ">" or "<". LIKE-based
                        // ones match none of these, so the placeholder built for them above is
                        // kept.
                        if(filterOperation.endsWith("=") || filterOperation.startsWith(">") || filterOperation.startsWith("<"))
                        {
                            if (!isFilterValueColumnReference && !isFilterValueFunction)
                            {
                                //Get the field type to frame the DB type to be used
                                String strDBType = "";

                                // The type tag inside the placeholder is empty for VARCHAR
                                // columns, DateTime for date-time properties, and the property
                                // type itself for Integer, Double and Decimal. The VARCHAR test
                                // comes first. For example, an Integer property with
                                // conditionIndex 4 and content page R yields
                                // "{R.pyPreparedValues(5) Integer}".
                                if (fnInfo.columnType.toUpperCase().indexOf("VARCHAR") >= 0)
                                    strDBType = "";
                                else if (fnInfo.propertyType.equals("Date Time") || fnInfo.propertyType.equals("DateTime"))
                                    strDBType = "DateTime";
                                else if (fnInfo.propertyType.equalsIgnoreCase("Integer") || fnInfo.propertyType.equalsIgnoreCase("Double")
                                        || fnInfo.propertyType.equalsIgnoreCase("Decimal"))
                                    strDBType = fnInfo.propertyType;

                                // Date and time values are prepared separately
                                if (fnInfo.propertyType.toLowerCase().indexOf("Date".toLowerCase()) < 0
                                        && fnInfo.propertyType.toLowerCase().indexOf("Time".toLowerCase()) < 0)
                                {
                                    runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + ++conditionIndex + ") " + strDBType + "}";
                                    cpPreparedValues.add(fvInfo.value);
                                }
                                else
                                {
                                    // Property types containing "date" or "time" in any case go to
                                    // processDateTimeFilters, which receives fnPropInfo and
                                    // returns the new conditionIndex. areRunTimeValsPopulated then
                                    // keeps the generic writes below from setting the runtime
                                    // operation and value.
                                    String dbType = primaryPage.getString("pyDatabaseType");
                                    conditionIndex = RDClipboardUtils.processDateTimeFilters(fvInfo.value, fnPropInfo, reportToDisplay,
                                            conditionIndex, cpPreparedValues, dbType, stepPage, thread);

                                    areRunTimeValsPopulated = true;
                                }
                            }
                            else
                            {
                                //Only Convert case when the field type is Text
                                if (stepPage.getString(".pyCaseInsensitive").equals("true") && (isFilterValueColumnReference || isFilterValueFunction))
                                {
                                    if (fnInfo.propertyType.equals("Text"))
                                    {
                                        fvInfo.value = "UPPER(" + fvInfo.value + ")";
                                        runTimeFilterValue = fvInfo.value;
                                    }
                                }
                            }
                        }
                        else if (filterOperation.toUpperCase().endsWith("NULL"))
                        {
                            // NULL tests take no value, so the runtime value is empty.
                            runTimeFilterValue = "";
                        }
                        else if(filterOperation.equalsIgnoreCase("istrue") || filterOperation.equalsIgnoreCase("isfalse")){
                            // The lower-cased operation without its "is" prefix becomes the value:
                            // "istrue" gives "true", upper-cased to "TRUE" for case-insensitive
                            // filters. The filter is rewritten as an "=" comparison with that
                            // value as a prepared value.
                            fvInfo.value = filterOperation.substring(2);

                            stepPage.putString(".pyFilterOperation","=");
                            if (stepPage.getString(".pyCaseInsensitive").equals("true"))
                                fvInfo.value = fvInfo.value.toUpperCase();

                            stepPage.putString(".pyFilterValue", fvInfo.value);

                            if (filtersMode)
                                stepPage.putString(".pyRuntimeFilterValueProp", fvInfo.value);

                            runTimeFilterOperation = "=";
                            runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + ++conditionIndex + ")}";
                            cpPreparedValues.add(fvInfo.value);

                        }
                        // Writes the runtime operation and value. pyFilterValueUI shows the
                        // processed value for literals and functions, but the saved pyFilterValue
                        // for column and stream references.
                        if (!areRunTimeValsPopulated)
                        {
                            stepPage.putString("pyRunTimeFilterOperation", runTimeFilterOperation);
                            stepPage.putString("pyRunTimeFilterValue", runTimeFilterValue);

                            if (!isFilterValueColumnReference)
                                stepPage.putString("pyFilterValueUI", fvInfo.value);
                            else
                                stepPage.putString("pyFilterValueUI", stepPage.getString("pyFilterValue"));

                        }
                    }
                }
            }
        }
    }

    /**
     * For every join page of the step, it first adds pxObjClass conditions to the join's ON
     * clause, then possibly to the main WHERE clause for outer joins, and then may drop the user's
     * pxObjClass label. The ON step runs first and quotes the join prefix that the WHERE step
     * reads.
     */
    private void setObjClassJoinFilters(ClipboardPage stepPage, ParameterPage paramPage)
    {
     // Goto the join property and get coditionInfo page of each
        ClipboardProperty joinInfoProp = stepPage.getProperty(".pySource.pyJoinInfo");
        for(Iterator it = joinInfoProp.iterator() ; it.hasNext() ; )
        {
            ClipboardPage joinInfoPage = ((ClipboardProperty)it.next()).getPageValue();

            setObjClassFiltersOnClause(joinInfoPage, paramPage);
            setObjClassFiltersWhereClause(joinInfoPage, paramPage);
            disableObjClassJoinFilters(joinInfoPage, paramPage);
        }
    }

    /**
     * Collects the distinct table prefixes used on both sides of the join's own filters. For each
     * prefix whose class exposes pxObjClass and is not mapped to an external table, it adds a
     * filter comparing prefix.pxObjClass with that prefix's class, ANDed into the join's logic
     * under the label prefix + AutoAddedObjClass. Finally it quotes the join's prefix.
     */
    private void setObjClassFiltersOnClause(ClipboardPage stepPage, ParameterPage paramPage){

        // Set for every join page, which tells setObjClassFilters that joins exist.
        isJoinProcessed = true;
        String baseTablePrefix = primaryPage.getString(".pyBaseTablePrefix");
        String baseClassName = primaryPage.getString(".pyClassName");
        ClipboardPage filtersPage = stepPage.getProperty(".pyFilters").getPageValue();
        ClipboardProperty filterProp = filtersPage.getProperty(".pyFilter");
        String filterLogic = filtersPage.getString("pyFilterLogic");

        // Wrapped in parentheses before any " AND label" is appended, so "X OR Y" later becomes
        // "(X OR Y) AND BAutoAddedObjClass" without changing its grouping.
        if(!filterLogic.equals(""))
        {
            filterLogic = "(" + filterLogic + ")";
             filtersPage.putString("pyFilterLogic", filterLogic);

        }

        //create an ordered SET to store the prefixes of the OBJClass that was added to the filters for join
        SortedSet filterPrefixes = new TreeSet();

        ClipboardPage filterPage = null;
        String filterName = "";
        String filterValue = "";
        String filterOperation = "";

        //Find all the unique prefixes involved in the join conditions and add to
        //the above SET
        for(Iterator iterJoinConditions = filterProp.iterator(); iterJoinConditions.hasNext();)
        {
            // The sorted set keeps prefixes unique, so conditions are added in prefix order
            // however often a prefix appears in the join's filters.
            filterPage = ((ClipboardProperty)iterJoinConditions.next()).getPageValue();
            filterName = filterPage.getString(".pyFilterName");
            filterValue = filterPage.getString(".pyFilterValue");
            boolean isSubRepConfig = false;

            String prefixToAdd = baseTablePrefix;
            // An operand without a dot, or one starting with a dot such as ".pxInsKey", belongs to
            // the base table. With base prefix B, ".pxInsKey" gives B, and "\"J1\".pxRef" gives J1
            // once its quotes are removed, so quoted and bare forms collapse into one entry.
            if(filterName.indexOf(".") > 0)
            {
                prefixToAdd = filterName.substring(0, filterName.indexOf("."));
                if ( !prefixToAdd.equals(baseTablePrefix) && prefixToAdd.startsWith("\"") && prefixToAdd.endsWith("\"") )
                    prefixToAdd = prefixToAdd.substring(1, prefixToAdd.length() - 1);
            }

            // Subreport prefixes get no pxObjClass condition; isSubRepConfig remembers that the
            // left side was one.
            boolean isSubRepPrefix = RDClipboardUtils.isSubReportPrefix(prefixToAdd, primaryPage);

            if (!filterPrefixes.contains(prefixToAdd) && ! isSubRepPrefix)
            {
                filterPrefixes.add(prefixToAdd);
            }
            else if (isSubRepPrefix)
                isSubRepConfig = true;

            prefixToAdd = baseTablePrefix;
            if(filterValue.indexOf(".") > 0)
            {
                prefixToAdd = filterValue.substring(0, filterValue.indexOf("."));
                if ( !prefixToAdd.equals(baseTablePrefix) && prefixToAdd.startsWith("\"") && prefixToAdd.endsWith("\"") )
                    prefixToAdd = prefixToAdd.substring(1, prefixToAdd.length() - 1);
            }

            if (!filterPrefixes.contains(prefixToAdd) && ! RDClipboardUtils.isSubReportPrefix(prefixToAdd, primaryPage))
            {
                filterPrefixes.add(prefixToAdd);
            }

            // prefixToAdd now holds the right side's prefix. A subreport on the left compared with
            // a "param" value, in any case, adds the base table prefix so the base class still
            // gets its condition.
            if (isSubRepConfig && "param".equalsIgnoreCase(prefixToAdd))
                filterPrefixes.add(baseTablePrefix);
        }

         //for each prefix found in the filters, add the ObjClass condition
        for(Iterator prefixIter = filterPrefixes.iterator(); prefixIter.hasNext();)
        {
            boolean isObjFilterBaseTable = false;
            String prefixToAdd = (String) prefixIter.next();

            // Both branches build the same base-table name and value. isObjFilterBaseTable makes
            // the condition written below use the user's own pxObjClass value and operation
            // instead of the base class name.
            if(prefixToAdd.equals(baseTablePrefix))
            {
                if (bObjFilterFound)
                {
                    filterName = ".pxObjClass";
                    filterValue = baseClassName;
                    isObjFilterBaseTable=true;
                }
                else
                {
                    filterName = ".pxObjClass";
                    filterValue = baseClassName;
                }
            }
            else
            {
                filterName = prefixToAdd + ".pxObjClass";
                // A join prefix's class comes from getClassNameForJoinPrefix on the primary page.
                filterValue = RDClipboardUtils.getClassNameForJoinPrefix(prefixToAdd , primaryPage);
            }

            filterOperation = "=";
            boolean isObjClassExposed = true;
            // If the column lookup throws, the message goes on the join page and the property
            // still counts as exposed.
            try
            {
                if(RDDatabaseUtils.getColumnForProperty(filterValue, "pxObjClass", context) == null)
                {
                    isObjClassExposed = false;
                }
            }
            catch(DatabaseException ex)
            {
                oLog.debug(ex.getMessage(), ex);
                stepPage.addMessage(ex.getMessage());
            }

            boolean isMappedToExternal = false;
            try
            {
                ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(filterValue, context);
                if (classDefinition != null && classDefinition.isMappedToExternalTable())
                    isMappedToExternal = true;
            }
            catch (DatabaseException ex)
            {
                oLog.debug(ex.getMessage(), ex);
                stepPage.addMessage(ex.getMessage());
            }

            // Classes mapped to an external table get no pxObjClass condition, and the put below
            // is skipped for them as well.
            if (isMappedToExternal)
                continue;


            // The label check prevents a second condition for a prefix that already has one in the
            // join's filter list. A class group compares with StartsWith instead of "=".
            if (isObjClassExposed && RDCommonUtils.findInPageList(prefixToAdd + "AutoAddedObjClass", "pyLogicLabel", filterProp).isEmpty())
            {
                boolean isClassGroup = RDDatabaseUtils.isClassGroup(filterValue, context);
                if(isClassGroup)
                    filterOperation = "StartsWith";

               ClipboardPage joinConditionPage = filterProp.getPageValue(-1);
                if(isObjFilterBaseTable)
                {
                    joinConditionPage.putString("pyFilterName", filterName);
                    joinConditionPage.putString("pyFilterValue", strFilterValue);
                    joinConditionPage.putString("pyFilterOperation", strFilterOperation);
                    joinConditionPage.putString(".pyLogicLabel", prefixToAdd + "AutoAddedObjClass");
                }
                else
                {
                    joinConditionPage.putString("pyFilterName", filterName);
                    joinConditionPage.putString("pyFilterValue", filterValue);
                    joinConditionPage.putString("pyFilterOperation", filterOperation);
                    joinConditionPage.putString(".pyLogicLabel", prefixToAdd + "AutoAddedObjClass");
                }

                // The join logic is reread on each pass so conditions accumulate: "(X)" with
                // prefixes B and J1 becomes "(X) AND BAutoAddedObjClass AND J1AutoAddedObjClass".
                filterLogic = filtersPage.getString("pyFilterLogic");

                if(!filterLogic.equals(""))
                    filterLogic = filterLogic + " AND ";

                filterLogic =  filterLogic + prefixToAdd + "AutoAddedObjClass";
                filtersPage.putString("pyFilterLogic", filterLogic);
            }
            //Add the join filter page to the context page.
            filtersPage.put(filterProp);
        }

        String prefix = stepPage.getString(".pyPrefix");

        // The prefix is quoted unless it already starts and ends with a double quote, so "J1"
        // becomes "\"J1\"" and a second pass leaves it alone. resolveIndexJoin accepts both forms
        // for this reason.
        if(!prefix.startsWith("\"") || !prefix.endsWith("\""))
        {
            stepPage.putString(".pyPrefix", "\"" + prefix + "\"");
        }
    }

    /**
     * For outer joins, adds a pxObjClass filter to the main filters and ANDs its label into the
     * main runtime logic. For LEFT joins the condition targets the base table prefix and base
     * class; for other outer joins it targets the join's own prefix and class. Non-outer joins
     * return at once, as do RIGHT joins on a subreport prefix.
     */
    private void setObjClassFiltersWhereClause(ClipboardPage stepPage, ParameterPage paramPage){
        String joinType = stepPage.getString(".pyJoinType");

        if(!joinType.contains("OUTER"))
        {
            return;
        }

        String joinClassName = stepPage.getString(".pyJoinClassName");
        // setObjClassFiltersOnClause has already run for this page, so the prefix read here is in
        // its quoted form.
        String joinPrefix = stepPage.getString(".pyPrefix");

        if ( RDClipboardUtils.isSubReportPrefix(joinPrefix, primaryPage) && joinType.contains("RIGHT"))
        {
            return;
        }

        String reportToDisplay = primaryPage.getString("pyReportContentPageName");
        // The content page is found by the name stored in pyReportContentPageName, and its
        // pyPreparedValues list receives the class value.
        ClipboardPage resultPage = thread.getPublicAPI().findPage(reportToDisplay);
        ClipboardProperty preparedValues = resultPage.getProperty(".pyPreparedValues");

        String baseClassName = primaryPage.getString(".pyClassName");


        if(joinType.contains("LEFT"))
        {
            joinPrefix = primaryPage.getString("pyBaseTablePrefix");
            joinClassName = baseClassName;
        }
        ClipboardProperty filterProp = primaryPage.getProperty(".pyFilters.pyFilter");

        boolean isObjClassExposed = true;

        try
        {
            if(RDDatabaseUtils.getColumnForProperty(joinClassName, "pxObjClass", context) == null)
                isObjClassExposed = false;
        }
        catch(DatabaseException ex)
        {
            stepPage.addMessage(ex.getMessage());
        }

        boolean isMappedToExternal = false;

        try
        {
            ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(joinClassName, context);
            if (classDefinition != null && classDefinition.isMappedToExternalTable())
                isMappedToExternal = true;
        }
        catch (DatabaseException ex)
        {
            oLog.debug(ex.getMessage(), ex);
            stepPage.addMessage(ex.getMessage());
        }

        // Nothing is added for a LEFT join when the user wrote their own pxObjClass filter, since
        // that filter already constrains the base table this condition would target.
        boolean isAutoAddedObjClass = ((bObjFilterFound && joinType.contains("LEFT"))?true:false);

        if (!isAutoAddedObjClass && !isMappedToExternal && isObjClassExposed
                && (RDCommonUtils.findInPageList(joinPrefix + "AutoAddedObjClass", ".pyLogicLabel", filterProp)).isEmpty())
        {
            ClipboardPage filterPage = thread.createPage("Embed-ReportFilter", "");
            filterPage.putString(".pyFilterName",joinPrefix + ".pxObjClass");
            filterPage.putString(".pyLogicLabel", joinPrefix + "AutoAddedObjClass");
            filterPage.putString(".pyRunTimeFilterName", joinPrefix + ".pxObjClass");
            // The placeholder index is pre-incremented and the value appended below, so
            // placeholder n points at the nth prepared value.
            filterPage.putString(".pyRunTimeFilterValue", "{" + reportToDisplay + ".pyPreparedValues(" + ++conditionIndex + ")}");

            boolean isWorkPool = RDDatabaseUtils.isClassGroup(joinClassName, context);
            if(isWorkPool){
                // A class group is matched by prefix: class C becomes the value "C%", with LIKE as
                // the runtime operation.
                filterPage.putString(".pyFilterValue",joinClassName+'%');
                filterPage.putString(".pyFilterOperation", "StartsWith");
                filterPage.putString(".pyRunTimeFilterOperation", "LIKE");
                preparedValues.add(joinClassName+'%');
            }
            else{
                filterPage.putString(".pyFilterValue",joinClassName);
                filterPage.putString(".pyFilterOperation", "=");
                filterPage.putString(".pyRunTimeFilterOperation", "=");
                preparedValues.add(joinClassName);
            }

            filterProp.add(filterPage);
            // The label is ANDed into the primary page's runtime logic, or becomes the whole logic
            // when that was empty.
            String filterLogic = primaryPage.getProperty(".pyFilters.pyFilterLogicRunTime").getStringValue();
            if(filterLogic.equals(""))
                filterLogic = joinPrefix+"AutoAddedObjClass";
            else
                filterLogic = filterLogic + " AND "+ joinPrefix+"AutoAddedObjClass";

            primaryPage.putString(".pyFilters.pyFilterLogicRunTime", filterLogic);

        }

    }

    /**
     * Runs only when the user wrote a pxObjClass filter and the join type contains RIGHT or INNER.
     * The user's label is removed from the main runtime logic, because setObjClassFiltersOnClause
     * may already have placed that filter's value and operation in the join's ON clause for the
     * base table. Any exception is logged and turned into a message on the join page.
     */
    private void disableObjClassJoinFilters(ClipboardPage stepPage, ParameterPage paramPage)
    {

        if(!bObjFilterFound)
            return;

        String joinType = stepPage.getString(".pyJoinType");
        if(!joinType.contains("RIGHT") && !joinType.contains("INNER"))
            return;

        try
        {
            //Disable labels
            String oldLogic = primaryPage.getString(".pyFilters.pyFilterLogicRunTime");
            String newLogic = RDCommonUtils.getInstance().removeTokenFromExpression(oldLogic, this.strFilterLabel);
            if (newLogic.equals("EMPTY_STRING"))
                newLogic = "";
            primaryPage.putString(".pyFilters.pyFilterLogicRunTime", newLogic);
        }
        catch(Exception ex)
        {
            oLog.debug(ex.getMessage(), ex);
            stepPage.addMessage(ex.getMessage());
        }
    }

    /**
     * Adds the base pxObjClass filter for the report's data source class when no joins were
     * processed, no user pxObjClass filter exists and no auto-added one was found mapped. The
     * class must also expose pxObjClass and not be mapped to an external table. Exposure and
     * external mapping are checked against pyClassName, while the filter value uses
     * .pySource.pyDataSource.
     */
    private void setObjClassFilters(ClipboardPage stepPage, ParameterPage paramPage)
    {

        // If any join was processed do not add the OBJClass at the end.
        if ( isJoinProcessed)
            return;

        // If OBJClass is given in filter, no need to add AutoaddededObjClass.
        if ( bObjFilterFound )
            return;

        String className = primaryPage.getString("pyClassName");
        ClipboardProperty filterProp = primaryPage.getProperty(".pyFilters.pyFilter");

        boolean bIsObjClassExposed = true;
        try
        {
            if(RDDatabaseUtils.getColumnForProperty(className, "pxObjClass", context) == null)
                bIsObjClassExposed = false;
        }
        catch(DatabaseException ex)
        {
            oLog.debug(ex.getMessage(), ex);
            stepPage.addMessage(ex.getMessage());
        }

        boolean isMappedToExternal = false;
        try
        {
            ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(className, context);
            if (classDefinition != null && classDefinition.isMappedToExternalTable())
                isMappedToExternal = true;
        }
        catch (DatabaseException ex)
        {
            oLog.debug(ex.getMessage(), ex);
            stepPage.addMessage(ex.getMessage());
        }

        if(!isObjClassFound && bIsObjClassExposed && !isMappedToExternal)
        {
            String reportToDisplay = primaryPage.getString("pyReportContentPageName");
            ClipboardPage resultPage = thread.getPublicAPI().findPage(primaryPage.getString("pyReportContentPageName"));
            ClipboardProperty preparedValues = resultPage.getProperty(".pyPreparedValues");
            String objClassName = primaryPage.getString(".pySource.pyDataSource");
            ClipboardPage filterPage = thread.createPage("Embed-ReportFilter","");
            filterPage.putString(".pyFilterName", ".pxObjClass");
            filterPage.putString(".pyLogicLabel", "AutoAddedObjClass");
            // The runtime name uses the base table prefix, so the condition applies to the main
            // table's pxObjClass column.
            filterPage.putString(".pyRunTimeFilterName", primaryPage.getString("pyBaseTablePrefix") + ".pxObjClass");

            filterPage.putString(".pyRunTimeFilterValue", "{" + reportToDisplay + ".pyPreparedValues(" + ++conditionIndex + ")}");
            // Class groups are matched by prefix, as in the join WHERE step: the value gets a '%'
            // suffix and LIKE becomes the runtime operation.
            boolean isWorkPool = RDDatabaseUtils.isClassGroup(objClassName, context);
            if(isWorkPool){
                filterPage.putString(".pyFilterValue",objClassName+'%');
                filterPage.putString(".pyFilterOperation", "StartsWith");
                filterPage.putString(".pyRunTimeFilterOperation", "LIKE");
                preparedValues.add(objClassName+'%' );
            }
            else{
                filterPage.putString(".pyFilterValue",objClassName);
                filterPage.putString(".pyFilterOperation", "=");
                filterPage.putString(".pyRunTimeFilterOperation", "=");
                preparedValues.add(objClassName);
            }

            filterProp.add(filterPage);
        }

        // The label is added whenever the class is exposed and not external, even when
        // isObjClassFound meant no filter was added here. "" becomes "AutoAddedObjClass", "(A)"
        // becomes "(A) AND AutoAddedObjClass", and logic already containing the label is not
        // extended. Otherwise the logic is written back unchanged.
        String filterLogic = primaryPage.getProperty(".pyFilters.pyFilterLogicRunTime").getStringValue();
        if(bIsObjClassExposed && !isMappedToExternal){
          if(filterLogic.equals("") || filterLogic.equals("AutoAddedObjClass"))
            filterLogic = "AutoAddedObjClass";
          else if(!filterLogic.contains("AutoAddedObjClass"))
            filterLogic = filterLogic + " AND AutoAddedObjClass";
        }
        primaryPage.putString(".pyFilters.pyFilterLogicRunTime", filterLogic);
    }

    /**
     * Picks the first of "/", "[", "]", "|" and "&" absent from the value as the escape character,
     * keeping "/" if all five occur. Every occurrence of the wildcard is prefixed with it, and the
     * choice is stored in pyEscapeChar. For example, "50%" with '%' gives "50/%", and "a/b_c" with
     * '_' gives "a/b[_c". replaceAll is regex based, but '_' and '%' are plain in a pattern and
     * none of the candidates is special in a replacement.
     */
    private String handleEscapeChar(String value, ClipboardPage stepPage, char specialChar)
    {
        String result = null;
        String strEscapeChar = "/";

        if (value.indexOf("/") == -1)
            strEscapeChar = "/";
        else if (value.indexOf("[") == -1)
            strEscapeChar = "[";
        else if (value.indexOf("]") == -1)
            strEscapeChar = "]";
        else if (value.indexOf("|") == -1)
            strEscapeChar = "|";
        else if (value.indexOf("&") == -1)
            strEscapeChar = "&";

        result = value.replaceAll(String.valueOf(specialChar), strEscapeChar + specialChar);
        stepPage.putString("pyEscapeChar", strEscapeChar);

        return result;
    }

    /**
     * The assembled English sentence, with Filter or Join chosen by filtersMode and the offending
     * operand named, is passed as the text to localize and added to the filter page.
     */
    private void addDoNotUseUnexposedMessage(String filter, ClipboardPage stepPage, boolean filtersMode)
    {
        String msg = "";

        if(filtersMode)
            msg = "Filter";
        else
            msg = "Join";

        stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "One of the "
                + msg + " conditions involving the following unoptimized properties are not allowed, since they can severely degrade "
                + "performance:  " + filter + ".  Revise the " + msg + " conditions or optimize these properties."));
    }
}
