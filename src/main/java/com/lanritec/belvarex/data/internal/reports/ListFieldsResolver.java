/*
 * Prepares each column page in .pyFields.pyListFields of the primary page so that later report
 * steps can build SQL from it. resolveContent runs three steps before the per-column pass. It
 * gives unsorted columns sort order 99999 and optionally sorts the list, resets .pyIsOrdered, and
 * drops .pzInsKey when an external table lacks a column for it. resolveListFields then sends each
 * column through link, function-alias, stream, standard or sub-report resolution, order-by
 * tagging, alias upper-casing and alias hashing. The alias counters and the order-by counter are
 * instance fields, so numbering runs on across every column one instance handles.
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
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;

/**
 * Instances come only from getInstance; the counters start at zero for each new instance.
 */
public class ListFieldsResolver extends Resolver
{
	private static final String VERSION = ModuleVersion.register("$Id: ListFieldsResolver.java 163643 2015-11-17 08:20:01Z ReportDev $");

	private ClipboardPage primaryPage;
	private PRThread thread;

	private Context context;

	private PropertyHandler streamPropertyHandler;
	private PropertyHandler linkPropertyHandler;
	private FunctionHandler funcAliasHandler;

	/**
	 * Counters per function return type, used to number generated aliases; the second Text
	 * function column gets pyTextValue(2), and both the mapped and unmapped branches share them.
	 */
	private int nTextCount,nBoolCount,nDateCount,nDateTimeCount,nTimeCount,nIntCount,nDecimalCount;
	/**
	 * Incremented for every column setOrderByLogic visits, sorted or not, so its value is that
	 * column's 1-based position in the list.
	 */
	private int nOrderbyCount;

	private ListFieldsResolver(Context context, PropertyHandler streamPropertyHandler,
            PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)
    {
        this.context = context;
        primaryPage = context.getPrimaryPage();
        thread = context.getThread();
        this.streamPropertyHandler = streamPropertyHandler;
        this.linkPropertyHandler = linkPropertyHandler;
        this.funcAliasHandler = funcAliasHandler;
    }

	public static ListFieldsResolver getInstance(Context context, PropertyHandler streamPropertyHandler,
			PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)	{
		return new ListFieldsResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
	}

	/**
	 * Returns false for summary reports, matching "true" in any letter case, so no list columns
	 * are resolved for them.
	 */
	protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
		String isSummary =  stepPage.getString(".pxIsSummary");
		if(isSummary.equalsIgnoreCase("true"))
			return false;
		return true;
	}

	/**
	 * Any message left on the step page aborts further processing by throwing instead of returning
	 * false.
	 */
	protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
		if(stepPage.hasMessages())
			throw new SkipProcessingException("ListFieldsResolver");
		return true;
	}
	
	/**
	 * Order matters. Sorting runs first so that the order-by counter matches sorted positions.
	 * .pyIsOrdered is reset before setOrderByLogic may set it to true. .pzInsKey is removed before
	 * the columns are resolved.
	 */
	protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        setDefaultSortOrderAndSort();
        initIsOrdered();
        removeInsKeyField();
	    if(!resolveListFields(stepPage,paramPage))
		    return;
	}

    private void initIsOrdered()
    {
        primaryPage.putString(".pyIsOrdered", "false");
    }

    private void setDefaultSortOrderAndSort()
    {
        ClipboardProperty listFieldsInfo =
                    primaryPage.getProperty(".pyFields.pyListFields");

        Iterator it = listFieldsInfo.iterator();
        while (it.hasNext())
        {
            ClipboardPage listFieldsPage = ((ClipboardProperty) it.next()).getPageValue();
            // Sort order 0 means unsorted; 99999 puts such columns after every explicitly ordered
            // one, and setOrderByLogic ignores both values.
            if (listFieldsPage.getInteger("pySortOrder") == 0)
            {
                listFieldsPage.putString("pySortOrder", "99999");
            }
        }

        String fieldsNeedSorting = primaryPage.getString(".pyFields.pyFieldsNeedsSorting");
        if (fieldsNeedSorting.equalsIgnoreCase("true"))
        {
            ClipboardProperty pageList = primaryPage.getProperty(".pyFields.pyListFields");
            // Sorts by pySortOrder first and pySortType second, with one direction flag per key
            // and empty comparator names.
            String sortKey[] = {"pySortOrder", "pySortType"};
            boolean sortOrder[] = {true, false};
            String comparator[] = {"", ""};
            ((PegaAPI) thread.getPublicAPI()).sortPageList(pageList, sortKey, sortOrder, comparator);
        }

    }

    private void removeInsKeyField()
    {
        /*
         * Remove the '.pzInsKey' property from the list columns if the class is mapped to an external table
         * and the property has no mapped column there.
         */
        try {
            ClassDefinition classDef = RDDatabaseUtils.getClassDefinition(primaryPage.getString(".pyClassName"), context);
            if (classDef != null && classDef.isMappedToExternalTable()) {
                ClipboardProperty cpListFields =
                        primaryPage.getProperty(".pyFields.pyListFields");

                Iterator it = cpListFields.iterator();
                while (it.hasNext()) {
                    ClipboardProperty cpCurrProp = (ClipboardProperty) it.next();
                    ClipboardPage listFieldsPage = cpCurrProp.getPageValue();
                    String fieldName = listFieldsPage.getString(".pyFieldName");

                    // Only the .pzInsKey entry is a candidate for removal.
                    if (!fieldName.equals(".pzInsKey")) {
                        continue;
                    }

                    String columnName = RDDatabaseUtils.getColumnForProperty(primaryPage.getString(".pyClassName"), fieldName, context);

                    // Removes the first unmapped .pzInsKey entry and returns at once, so the
                    // iterator is not advanced after the list has changed.
                    if (columnName == null) {
                        cpCurrProp.removeFromClipboard();
                        return;
                    }
                }
            }
        }
        catch (DatabaseException dbe)
        {
            // A database failure becomes a message on the primary page and is not thrown.
            primaryPage.addMessage(dbe.getMessage());
        }
    }

	/**
	 * Per column, the steps run in this order because later ones read fields written by earlier
	 * ones, such as .pyRuntimeFieldName and .pySelectClause.
	 */
	private boolean resolveListFields(ClipboardPage stepPage, ParameterPage paramPage) {
		ClipboardProperty listFieldsInfo = primaryPage.getProperty(".pyFields.pyListFields");
		ClipboardPage listFieldsPage;
		String databaseType = primaryPage.getString(".pyDatabaseType");
		Iterator it = listFieldsInfo.iterator();
		while(it.hasNext()){
			listFieldsPage = ((ClipboardProperty)it.next()).getPageValue();
			processLinkProperty(listFieldsPage);
			processAliasFunction(listFieldsPage);
			resolveAliasFunction(listFieldsPage,paramPage);
			// Stops at the first column whose stream resolution leaves messages; the remaining
			// columns stay unresolved and false is returned.
			if(!resolveStreamProperty(listFieldsPage))
				return false;
			resolveFields(listFieldsPage);
			setOrderByLogic(listFieldsPage);
			// The check is an exact match, so only the spelling POSTGRESQL skips alias
			// upper-casing.
			if(!databaseType.equals("POSTGRESQL"))
	            setColumnAliasUpper(listFieldsPage);
	        
			hashColumnAlias(listFieldsPage);
		}
		return true;
	}

	private void processLinkProperty(ClipboardPage stepPage)
    {
        String fieldName = stepPage.getString(".pyFieldName");
        LinkPropertyInfo linkedPropInfo = (LinkPropertyInfo)linkPropertyHandler.process(fieldName, primaryPage);
        // A valid link property is replaced by its prefix and property name joined with no
        // separator; otherwise the field name is used as is.
        if(linkedPropInfo.isValidLinkProperty()){
            String linkedFieldName = linkedPropInfo.getPrefix() + linkedPropInfo.getPropertyName();
            stepPage.putString(".pyRuntimeFieldName", linkedFieldName);
        }
        else
            stepPage.putString(".pyRuntimeFieldName", fieldName);
    }

    private void processAliasFunction(ClipboardPage stepPage)
    {
        // A runtime name starting with @@ marks a function alias; a fresh parameter page tells the
        // handler to work on the pySQLFunction page, which resolveAliasFunction reads later.
        if(stepPage.getString(".pyRuntimeFieldName").startsWith("@@"))
        {
            ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
            paramPage.putString("pyFieldName", stepPage.getString(".pyRuntimeFieldName"));
            paramPage.putString("pyFunctionPageName", "pySQLFunction");
            paramPage.putString("bIgnoreEmptyParams", "false");

            funcAliasHandler.process(stepPage, paramPage);
        }
    }

	private void resolveAliasFunction(ClipboardPage stepPage, ParameterPage paramPage) {
		String isFunction = stepPage.getString(".pyIsFunction");
		if(!isFunction.equalsIgnoreCase("true"))
			return;

		ClipboardPage functionPage = stepPage.getProperty("pySQLFunction").getPageValue();
		// The SQL text built by the handler becomes this column's select clause.
		String source = funcAliasHandler.resolve(functionPage, paramPage, true);
		stepPage.putString("pySelectClause",source);

		String returnType = functionPage.getString("pyReturnType");

        stepPage.putString(".pyDataType", returnType);
        // The database column type is derived from the database type and the function's return
        // type.
        stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), returnType) );

        // Unmapped columns get a generated column alias; mapped columns keep theirs and only get the actual property name.
        if(!stepPage.getBoolean(".pyIsMappedColumn"))
        {
            // For an unmapped third Integer function column, pxColumnAlias becomes
            // pyIntegerValue(3) and is copied to .pyActualPropertyName. A return type outside this
            // list sets no alias and increments no counter, so the copy takes whatever alias was
            // already there.
            if(returnType.equalsIgnoreCase("Text") || returnType.equalsIgnoreCase("String"))
                stepPage.putString("pxColumnAlias","pyTextValue(" + ++nTextCount + ")");
            else if(returnType.equalsIgnoreCase("TrueFalse"))
                stepPage.putString("pxColumnAlias","pyBooleanValue(" + ++nBoolCount + ")");
            else if(returnType.equalsIgnoreCase("Date"))
                stepPage.putString("pxColumnAlias","pyDateValue(" + ++nDateCount + ")");
            else if(returnType.equalsIgnoreCase("DateTime"))
                stepPage.putString("pxColumnAlias","pyDateTimeValue(" + ++nDateTimeCount + ")");
            else if(returnType.equalsIgnoreCase("Time"))
                stepPage.putString("pxColumnAlias","pyTimeValue(" + ++nTimeCount + ")");
            else if(returnType.equalsIgnoreCase("Integer"))
                stepPage.putString("pxColumnAlias","pyIntegerValue(" + ++nIntCount + ")");
            else if(returnType.equalsIgnoreCase("Decimal") || returnType.equalsIgnoreCase("Double") )
                stepPage.putString("pxColumnAlias","pyDecimalValue(" + ++nDecimalCount + ")");
            stepPage.putString(".pyActualPropertyName", stepPage.getString(".pxColumnAlias"));
        }
        else
        {
            // Mapped columns keep their alias; only the actual property name is numbered, from the
            // same counters as unmapped ones.
            if(returnType.equalsIgnoreCase("Text") || returnType.equalsIgnoreCase("String"))
                stepPage.putString("pyActualPropertyName","pyTextValue(" + ++nTextCount + ")");
            else if(returnType.equalsIgnoreCase("TrueFalse"))
                stepPage.putString("pyActualPropertyName","pyBooleanValue(" + ++nBoolCount + ")");
            else if(returnType.equalsIgnoreCase("Date"))
                stepPage.putString("pyActualPropertyName","pyDateValue(" + ++nDateCount + ")");
            else if(returnType.equalsIgnoreCase("DateTime"))
                stepPage.putString("pyActualPropertyName","pyDateTimeValue(" + ++nDateTimeCount + ")");
            else if(returnType.equalsIgnoreCase("Time"))
                stepPage.putString("pyActualPropertyName","pyTimeValue(" + ++nTimeCount + ")");
            else if(returnType.equalsIgnoreCase("Integer"))
                stepPage.putString("pyActualPropertyName","pyIntegerValue(" + ++nIntCount + ")");
            else if(returnType.equalsIgnoreCase("Decimal") || returnType.equalsIgnoreCase("Double") )
                stepPage.putString("pyActualPropertyName","pyDecimalValue(" + ++nDecimalCount + ")");
        }

		stepPage.putString(".pyClassOfField",primaryPage.getString(".pyClassName"));
	}

    private boolean resolveStreamProperty(ClipboardPage stepPage)
    {
        // Function columns are already resolved and count as success.
        String isFunction = stepPage.getString(".pyIsFunction");
        if(isFunction.equalsIgnoreCase("true"))
            return true;

        String fieldName = stepPage.getString(".pyRuntimeFieldName");

        StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo)streamPropertyHandler.process(fieldName, primaryPage);
        // resolveFields reads this flag and skips columns marked unexposed.
        stepPage.putString(".pyIsUnexposed",unexpPropInfo.isValidUnexposedProperty()?"true":"false");

        if(unexpPropInfo.isValidUnexposedProperty()){
            String propDataType    = unexpPropInfo.getPropertyType();
            String propPrefix      = unexpPropInfo.getPrefix();
            String propAlias       = unexpPropInfo.getPropertyName();
            String propClassName   = unexpPropInfo.getClassName();
            String propDBType      = unexpPropInfo.getColumnType();

            // Unexposed properties are read through stream-access SQL built from the prefix,
            // property name and type.
            stepPage.putString(".pySelectClause",RDClipboardUtils.getSQLForStreamAccess(propPrefix, propAlias, propDataType,primaryPage));
            stepPage.putString(".pyClassOfField",propClassName);
            stepPage.putString(".pyPreFix",propPrefix);
            stepPage.putString(".pyDataType",propDataType);

            if(!stepPage.getBoolean(".pyIsMappedColumn"))
                stepPage.putString(".pxColumnAlias",propAlias.substring(1));
            stepPage.putString(".pyColumnDataType", propDBType);
            
            /**
             * SubreportColumnReference
             */
            if(primaryPage.getBoolean("pyIsSubReport"))
                stepPage.putString(".pyActualPropertyName",propAlias.substring(1));
        }
        // Success means no messages were added to the column page.
        return !stepPage.hasMessages();
    }

	private void resolveFields(ClipboardPage stepPage) {
		String isFunction = stepPage.getString(".pyIsFunction");
		if(isFunction.equalsIgnoreCase("true"))
			return;

		String isUnexposed = stepPage.getString(".pyIsUnexposed");
		if(isUnexposed.equalsIgnoreCase("true"))
			return;

		String strFieldName = stepPage.getString(".pyRuntimeFieldName");

		StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(strFieldName,
					primaryPage, context);

		String strPrefix = fieldInfo.getPrefix();
		String strDBFieldName = fieldInfo.getColumnName();
	    String strPropertyName = fieldInfo.getPropertyName();
		String className = fieldInfo.getClassName();
        boolean bSelectClauseAlreadyPopulated = false;

		// An empty class name means the field is not a standard property, so it is checked for
		// being a sub-report reference.
		if(className.equals(""))
		{
			String propRefType = RDClipboardUtils.getPropertyReferenceType(strFieldName, primaryPage);

			if(propRefType.equals("SubReportDirectReference") || propRefType.equals("SubReportColumnReference"))
			{
				stepPage.putString(".pySubReportReferenceType",propRefType);
				
				SubreportPropertyInfo colInfo = RDClipboardUtils.getSubReportAliasInfo(strFieldName, primaryPage, thread);
				
				// Without alias info the sub-report has changed: a localized message is added and
				// the method returns with no select clause written.
				if(colInfo == null){
					stepPage.addMessage(thread.getPublicAPI()
									.getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
				    return;
				}
				stepPage.putString(".pyDataType",colInfo.getPropertyType());
				stepPage.putString(".pyColumnDataType",colInfo.getColumnType());
				stepPage.putString(".pyClassOfField",colInfo.getClassName());
				stepPage.putString(".pyActualPropertyName", colInfo.getPropertyName());
				stepPage.putString(".pySubReportPropertyPrefix",colInfo.getPrefix());
				strPropertyName = colInfo.getColumnAlias();
				// The first sub-report entry whose pyPrefix equals this prefix supplies the join
				// type.
				String strSubRptBaseTableJoinType = ((ClipboardPage)RDCommonUtils.findInPageList(strPrefix, "pyPrefix", primaryPage.getProperty(".pySource.pySubReportInfo")).get(0)).getString("pyJoinType");
                if(strSubRptBaseTableJoinType.equals("none"))
				{   // Without a join the sub report's SQL is used directly as the select clause
                    stepPage.putString("pySelectClause", "("+thread.getPublicAPI().findPage(strPrefix).getString("pxSQL")+")");
                    bSelectClauseAlreadyPopulated = true;
				}
			}
			// In this branch the database field name is the property name, which for sub-report
			// references is now the sub-report column alias.
			strDBFieldName = strPropertyName;
		}
		else
		{
			stepPage.putString("pyClassOfField", fieldInfo.getClassName());
			stepPage.putString(".pyDataType" ,fieldInfo.getPropertyType());
			stepPage.putString(".pyColumnDataType", fieldInfo.getColumnType());
            if(primaryPage.getBoolean("pyIsSubReport"))
                stepPage.putString(".pyActualPropertyName", strPropertyName);
		}

        // Columns stored as CLOB, in any letter case, are flagged.
        if("CLOB".equalsIgnoreCase(stepPage.getString(".pyColumnDataType")))
        {
            stepPage.putString(".pyIsClob", "true");
        }

		// A prefix other than the base table prefix is stored and double-quoted; prefix SR with
		// column COL gives the select clause "SR".COL, while the base prefix stays unquoted.
		if(!strPrefix.equals(primaryPage.getString("pyBaseTablePrefix"))){
			stepPage.putString(".pyPreFix",strPrefix);
			strPrefix = "\"" + strPrefix + "\"";
		}

	    stepPage.putString(".pxDBFieldName",strDBFieldName.toUpperCase());

        // Keeps the parenthesized sub-report SQL when there is no join.
        if(!bSelectClauseAlreadyPopulated)
            stepPage.putString(".pySelectClause", strPrefix+"."+strDBFieldName);

		// Mapped columns keep their existing alias.
		if(!stepPage.getBoolean(".pyIsMappedColumn"))
		{
		    stepPage.putString(".pxColumnAlias", strPropertyName);
		}
	}

	private void setOrderByLogic(ClipboardPage stepPage) {
		nOrderbyCount++;
		// Only explicit sort orders, neither 99999 nor 0, produce tags.
		if(stepPage.getInteger(".pySortOrder")!= 99999 && stepPage.getInteger(".pySortOrder") != 0)
		{
			ClipboardProperty orderByTag = stepPage.getParentPage().
				getProperty(".pyOrderByTagsForList");

			// The fourth column with sort order 2 adds key A2, whose value is "4", two spaces and
			// its sort type; the tags are stored on the page holding the list.
			orderByTag.add("A"+stepPage.getString(".pySortOrder"),
				nOrderbyCount+"  "+stepPage.getString(".pySortType"));

			primaryPage.putString("pyIsOrdered","true");

			ClipboardProperty orderByTagForPartition = stepPage.getParentPage()
					.getProperty(".pyPartitionByTags");

			// Partition tags map P plus the sort order to the column's select clause.
			orderByTagForPartition.add("P" + stepPage.getString(".pySortOrder"), stepPage
					.getString(".pySelectClause") );

		}
	}

    private void setColumnAliasUpper(ClipboardPage stepPage)
    {
        // Upper-casing applies only to sub-reports.
        String isSubReport = primaryPage.getString(".pyIsSubReport");
        if(!isSubReport.equalsIgnoreCase("true"))
            return;

        String columnAlias = stepPage.getString(".pxColumnAlias");
        stepPage.putString(".pxColumnAlias", columnAlias.toUpperCase());
    }


    private void hashColumnAlias(ClipboardPage stepPage)
    {
        String hashedValue = null;
        String listSubscript = stepPage.getString(".pxListSubscript") ;
        // Sub-report references hash the actual property name and other columns hash the column
        // alias, both with the list subscript and marker L.
        if(stepPage.getString("pySubReportReferenceType").contains("SubReport"))
        {
            String alias = stepPage.getString(".pyActualPropertyName");
            hashedValue = RDCommonUtils.hashColumnAlias(alias, listSubscript, "L");
        }
        else
        {
            String alias = stepPage.getString(".pxColumnAlias");
            hashedValue = RDCommonUtils.hashColumnAlias(alias, listSubscript, "L");
        }
        
        // A null result leaves the hashing flags unchanged.
        if(hashedValue != null)
        {
            stepPage.putString(".pyUseHashedValue", "true");
            stepPage.putString(".pyHashedValue", hashedValue);
        }
    }
}
