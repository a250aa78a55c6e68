/*
 * Turns a clipboard page that describes a report into a ReportContent model, reading each part of
 * the page and writing it into the matching part of the model. convert is the entry point: it
 * creates an empty ReportContent and runs a fixed sequence of private steps over the same page.
 * Those steps cover basic flags, fields, joins, rank, row keys, filters, insert target,
 * application and rule-resolution context, pages and classes, parameters, security, paging,
 * statistics and set queries. The steps share that one ReportContent, and later steps depend on
 * flags that basic sets first, such as the summary flag, the alternate-database flags and the
 * replace-prepared-values flag. Prefixes of 30 or more characters are swapped for short generated
 * ones, which are recorded in the content's prefix map. Sub-reports with embedded content are
 * converted through ModelConverter.from and linked back to this content as their parent.
 */
package com.lanritec.belvarex.data.internal.rd.convert;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.AppContextType;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PartitionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

public class ClipboardConverter {
	
	/**
	 * Registered with ModuleVersion when the class is initialised.
	 */
	private static final String VERSION =
		ModuleVersion.register("$Id: ClipboardConverter.java 204487 2016-07-21 08:55:04Z jdoe $");
	 
	/**
	 * Package-visible logger; basic uses it for a debug message and for forced warnings about
	 * approximation.
	 */
	static final LogHelper oLog = new LogHelper(ClipboardConverter.class);
	 
    /**
     * Passed as the second argument to the clipboard getters throughout the class; nothing in this
     * class assigns it, so those reads all use true.
     */
    private static boolean avoidAutoChaining = true;
	
	/**
	 * Leading text of every shortened prefix that getHashedPrefixAndUpdateContent builds.
	 */
	private static final String HASHED_PREFIX = "HDP";

    /**
     * The order of steps matters. basic must run first, because the summary check below and
     * prepareSubReport both read flags it sets. joins runs before pagesAndClasses, so any
     * hashed-prefix entries come before the base-class entry in the pages-and-classes list.
     * transformSubreportFrom inside joins can also replace the class name that basic stored.
     */
    public static ReportContent convert(ClipboardPage contentPage, PRThread thread) {
		ReportContent content = new ReportContent();
		basic(contentPage, content);
		runtime(contentPage, content, thread);
		listFields(contentPage, content);
		aggregateFields(contentPage, content);
		groupFields(contentPage, content);
		joins(contentPage, content, thread);
		rank(contentPage, content);
		rowKeys(contentPage, content);
		filters(contentPage, content.getFilterInfo());
		// Having filters are read only for summary reports; otherwise the HavingInfo keeps
		// whatever defaults ReportContent gave it.
		if (content.getBasicInfo().isSummary()) {
			havingFilters(contentPage, content.getHavingInfo());
		}
		insert(contentPage, content);
		appContext(contentPage, content);
		ruleResolveContext(contentPage, content, thread);
		pagesAndClasses(contentPage, content);
		parameters(contentPage, content.getParameters());
		security(contentPage, content);
		paging(contentPage, content);
		statistics(contentPage, content); 
		transformSetQueryInfo(contentPage,content);
		return content;
	}
	
    
    /**
     * Builds a filter from only its two operand names, its operator text and its logic label.
     * Every other filter flag keeps the Filter's default, and the filter is appended to the end of
     * the list.
     */
    private static void addFilterForApproxAggregates(FilterInfo filterInfo, String leftOperand, String operator,
			String rightOperand, String logic) {
		Filter f = new Filter();
		f.getLeftOperand().setName(leftOperand);
		f.getRightOperand().setName(rightOperand);
		f.setOperationType(OperationType.enumOf(operator));
		f.setLogic(logic);		
		filterInfo.getFilters().add(f);
	}

	/**
	 * Copies the page's top-level scalar settings into the content's basic info. It also reads the
	 * source page for database choice, class-union options, row keys and approximation.
	 */
	private static void basic(ClipboardPage contentPage, ReportContent content) {
		// The base table prefix is stored only for sub-reports, with any quotes removed by
		// StringUtils.unquote.
		if (contentPage.getBoolean(".pyIsSubReport", avoidAutoChaining)) {
			content.getBasicInfo().setSubReport(true);
			content.getBasicInfo().setBaseTablePrefix(StringUtils.unquote(contentPage.getString(".pyBaseTablePrefix", avoidAutoChaining)));
		}
		content.getBasicInfo().setResultsPageName(contentPage.getString(".pyReportContentPageName", avoidAutoChaining));
		content.getBasicInfo().setClassName(contentPage.getString(".pyClassName", avoidAutoChaining));
		// By default, the applies to class is class name
		content.getBasicInfo().setAppliesToClass(content.getBasicInfo().getClassName());
		// Applies-to is copied at this point, so a later class-name change by
		// transformSubreportFrom leaves it unchanged.
		content.getBasicInfo().setDistinctRows(contentPage.getBoolean(".pyGetDistinctRows", avoidAutoChaining));
		// The timeout is read as a double and cast to long, which drops any fraction, so 30.9
		// becomes 30.
		content.getBasicInfo().setQueryTimeout((long) contentPage.getDouble(".pyQueryTimeoutValue", avoidAutoChaining));
		content.getBasicInfo().setSummary(contentPage.getBoolean(".pxIsSummary", avoidAutoChaining));
		content.getBasicInfo().setStartIndex((long) contentPage.getDouble(".pyStartIndex", avoidAutoChaining));
		content.getBasicInfo().setRowCount((long) contentPage.getDouble(".pyRowCount", avoidAutoChaining));
		content.getBasicInfo().setQueryOnlyMode(contentPage.getBoolean(".pyQueryOnlyMode", avoidAutoChaining));
		content.getBasicInfo().setPropertySecurity(contentPage.getBoolean(".pyEnableSecurityCheck", avoidAutoChaining));
		content.getBasicInfo().setIgnoreOrder(contentPage.getBoolean(".pzIgnoreOrdering", avoidAutoChaining));
		// The page flag is negated: when the do-not-use flag is set, grouping on sort order is
		// turned off.
		content.getBasicInfo().setGroupOnSortOrder(!contentPage.getBoolean(".pyDoNotUseSortOrderForGrouping", avoidAutoChaining));
		content.getBasicInfo().setFilterOnAppContext(contentPage.getBoolean(".pyFilterOnApplicationContext", avoidAutoChaining));
		content.getBasicInfo().setFilterByRuleResolution(contentPage.getBoolean(".pyRuleResolveInstances", avoidAutoChaining));
		content.getBasicInfo().setUserTimeZone(contentPage.getString("pyUserTimeZone", avoidAutoChaining));
		// This engine setting defaults to true when it is absent; when it is false, both
		// alternate-database flags are forced to false whatever the page says.
		boolean reportingDbEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("database/useReportingDatabase", true);
		if (reportingDbEnabled) {
			content.getBasicInfo().setUseAlternateDB(contentPage.getPage("pySource").getBoolean(".pyUseAlternateDB", avoidAutoChaining));
			// The input flag keeps what the source page asked for; prepareSubReport copies it into
			// every embedded sub-report content.
			content.getBasicInfo().setInputUseAlternateDB(content.getBasicInfo().useAlternateDB());
		} else {
			content.getBasicInfo().setUseAlternateDB(false);
			content.getBasicInfo().setInputUseAlternateDB(false);
		}
		content.getBasicInfo().setForceUseStandardDB(contentPage.getPage("pySource").getBoolean(".pyForceUseStandardDB", avoidAutoChaining));
		content.getBasicInfo().setReportViewerMode(contentPage.getBoolean(".pzIsReportViewer", avoidAutoChaining));
		content.getBasicInfo().setReplacePreparedValues(contentPage.getBoolean(".replacePreparedValues", avoidAutoChaining));
		
		// A blank or missing security filter mode falls back to "Read".
		String securityFilterMode = contentPage.getString(".pySecurityFilterMode", avoidAutoChaining);
		if (StringUtils.isBlank(securityFilterMode) || securityFilterMode == null) {
			securityFilterMode = "Read";
		}
		content.getBasicInfo().setSecurityFilterMode(securityFilterMode);		
		// Max records stays -1 when the property is the empty string. Otherwise it is parsed as a
		// long, so non-numeric text throws NumberFormatException.
		long maxRecs = -1;
		String maxRecords = contentPage.getString(".pyMaxRecords", avoidAutoChaining);
		if (!maxRecords.equals("")) {
			maxRecs = Long.parseLong(maxRecords);
		}
		content.getBasicInfo().setMaxRecords(maxRecs);
		ClipboardPage sourcePage = contentPage.getPage(".pySource");
		boolean unionNotApplied = contentPage.getBoolean(".pyUnionNotApplied", avoidAutoChaining);
		content.getBasicInfo().setUnionNotApplied(unionNotApplied);
		// The implementation-class and all-descendants options are honoured only when the
		// union-not-applied flag is false.
		if (sourcePage.getBoolean(".pyUseImplementationClass", avoidAutoChaining) && !unionNotApplied) {
			content.getBasicInfo().setUseImplemenationClass(true);
		}
		// This option is stored as text and compared case-insensitively, so "TRUE" and "true" both
		// enable it.
		if (sourcePage.getString(".pyIncludeAllDescendantclasses", avoidAutoChaining).equalsIgnoreCase("true") && !unionNotApplied) {
			content.getBasicInfo().setIncludeAllDescendantClasses(true);
		} else {
			content.getBasicInfo().setIncludeAllDescendantClasses(false);
		}
		content.getBasicInfo().setRowKeys(sourcePage.getBoolean(".pyRowKeyInfo.pyGetRowKey", avoidAutoChaining));
		ClipboardPage fieldsPage = contentPage.getPage(".pyFields");
		// The sort-fields flag comes from the nested fields page, not the top-level page.
		content.getBasicInfo().setSortFields(fieldsPage.getBoolean(".pyFieldsNeedsSorting", avoidAutoChaining));
		// Approximation counts as allowed only when the source page text equals "true", ignoring
		// case.
		boolean allowApproximation = "true".equalsIgnoreCase(sourcePage.getString("pyAllowApproximation", avoidAutoChaining));
		boolean isVirtualRD = contentPage.getBoolean(".pxIsVirtualRD", avoidAutoChaining);
		boolean isDynamicRD = contentPage.getBoolean(".pxIsDynamicRD", avoidAutoChaining);
		// Virtual and dynamic reports never take the approximation path; for them only the
		// warnings below are logged.
		if(allowApproximation && !isVirtualRD && !isDynamicRD){	
			content.getBasicInfo().setApproximationCheckedFromUI(true);	
			String rdUpdateDateTime;
			String rdPzInsKey;
			/*
			 * Set the current RD's update date time and pzInsKey to the report content
			 */				
			if(contentPage.getParentPage() != null){
				rdUpdateDateTime = contentPage.getParentPage().getString(".pxUpdateDateTime", avoidAutoChaining);
				rdPzInsKey = contentPage.getParentPage().getString(".pzInsKey", avoidAutoChaining);
			}
			else{
				rdUpdateDateTime = contentPage.getString("pyReportContentPage.pyReportDefinition.pxUpdateDateTime", avoidAutoChaining);
				rdPzInsKey = contentPage.getString("pyReportContentPage.pyReportDefinition.pzInsKey", avoidAutoChaining);				
			}				
			content.getBasicInfo().setRdUpdateDateTime( rdUpdateDateTime );
			content.getBasicInfo().setPzInsKey( rdPzInsKey );				
			if (oLog.isDebugEnabled())	{
				oLog.debug("Allowed Approximation was set in Report Content");
			}
		}
		else{
			content.getBasicInfo().setApproximationAllowed(false);
		}	
		// Each warning is logged only when approximation was requested for a virtual or a dynamic
		// report.
		if( allowApproximation && isVirtualRD ){
			oLog.warnForced("SQL generation will be on original tables and not on pr_aggregates table as a Virtual RD is being run");
		}
		if( allowApproximation && isDynamicRD){
			oLog.warnForced("SQL generation will be on original tables and not on pr_aggregates table as a Dynamic RD is being run");
		}	
		// The cached-distinct-values flag is set only by a case-insensitive match on "true"; any
		// other text leaves it false.
		if ("true".equalsIgnoreCase(contentPage.getString(".pyGetCachedDistinctValues", avoidAutoChaining))){
			content.getBasicInfo().setCachedDistinctValues(true);
		} else {
			content.getBasicInfo().setCachedDistinctValues(false);
		}		
	}
	
	/**
	 * The work pool comes from the thread's own page, not from the report content page.
	 */
	private static void runtime(ClipboardPage contentPage, ReportContent content, PRThread thread) {
	    String currentWorkPool = thread.getThreadPage().getString(".pxCurrentWorkPool");
	    content.getRuntimeInfo().setWorkPool(currentWorkPool);
	}

	/**
	 * Builds one ListField for each entry under the list fields property. An entry's sort order of
	 * 0 is replaced by 99999, so orders 2, 0, 1 are stored as 2, 99999, 1. A sort type counts as
	 * descending only when it is exactly "DESC", so "desc" or an empty value gives ASC.
	 */
	private static void listFields(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty fieldInfo = contentPage.getProperty(".pyFields.pyListFields");
		for (Iterator it = fieldInfo.iterator(); it.hasNext();) {
			ClipboardPage fieldInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String name = fieldInfoPage.getString(".pyFieldName", avoidAutoChaining);
			String label = fieldInfoPage.getString(".pyFieldLabel", avoidAutoChaining);
			int sortOrder = fieldInfoPage.getInteger(".pySortOrder", avoidAutoChaining);
			String sortType = fieldInfoPage.getString(".pySortType", avoidAutoChaining);
			boolean isOrderByField = fieldInfoPage.getBoolean(".pyIsOrderByField", avoidAutoChaining);
			int order = sortOrder != 0 ? sortOrder : 99999;
			SortType type = SortType.ASC;
			if (sortType != null && sortType.equals("DESC")) {
				type = SortType.DESC;
			}
			content.getListFields().add(new ListField(name, label, order, type, isOrderByField));
		}
	}
	/**
	 * Each aggregate entry holds its function name on the outer page and its field details on a
	 * nested page. The name, label and sort settings follow the same rules as listFields, and the
	 * function text is mapped through AggregateType.enumOf.
	 */
	private static void aggregateFields(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty fieldInfo = contentPage.getProperty(".pyFields.pyAggregate");
		for (Iterator it = fieldInfo.iterator(); it.hasNext();) {
			ClipboardPage fieldInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String aggregateFunction = fieldInfoPage.getString(".pyAggregateFunction", avoidAutoChaining);
			ClipboardPage aggregatePage = fieldInfoPage.getPage(".pyAggregateField");
			String name = aggregatePage.getString(".pyFieldName", avoidAutoChaining);
			String label = aggregatePage.getString(".pyFieldLabel", avoidAutoChaining);
			int sortOrder = aggregatePage.getInteger(".pySortOrder", avoidAutoChaining);
			String sortType = aggregatePage.getString(".pySortType", avoidAutoChaining);
			boolean isOrderByFiled = aggregatePage.getBoolean(".pyIsOrderByField", avoidAutoChaining);
			int order = sortOrder != 0 ? sortOrder : 99999;
			SortType type = SortType.ASC;
			if (sortType != null && sortType.equals("DESC")) {
				type = SortType.DESC;
			}
			content.getAggregateFields().add(
					new AggregateField(name, label, order, type, isOrderByFiled, AggregateType
							.enumOf(aggregateFunction)));
		}
	}
	
	/**
	 * Group-by entries keep their field on a nested page. Order and sort type follow the same
	 * rules as listFields: 0 becomes 99999, and only an exact "DESC" is descending.
	 */
	private static void groupFields(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty fieldInfo = contentPage.getProperty(".pyFields.pyGroupBy");
		for (Iterator it = fieldInfo.iterator(); it.hasNext();) {
			ClipboardPage fieldInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			ClipboardPage groupPage = fieldInfoPage.getPage(".pyGroupByField");
			String name = groupPage.getString(".pyFieldName", avoidAutoChaining);
			String label = groupPage.getString(".pyFieldLabel",  avoidAutoChaining);
			int sortOrder = groupPage.getInteger(".pySortOrder", avoidAutoChaining);
			String sortType = groupPage.getString(".pySortType", avoidAutoChaining);
			boolean isOrderByFiled = groupPage.getBoolean(".pyIsOrderByField", avoidAutoChaining);
			int order = sortOrder != 0 ? sortOrder : 99999;
			SortType type = SortType.ASC;
			if (sortType != null && sortType.equals("DESC")) {
				type = SortType.DESC;
			}
			content.getGroupFields().add(new GroupField(name, label, order, type, isOrderByFiled));
		}
	}

	/**
	 * These steps run in a fixed order, and each one can add hashed prefixes. Hashed names are
	 * numbered by the current size of the prefix map, so this order decides which number each long
	 * prefix gets.
	 */
	private static void joins(ClipboardPage contentPage, ReportContent content, PRThread thread) {
		transformClassJoins(contentPage, content);
		transformAssociations(contentPage, content, thread);
		transformDeclareIndexJoins(contentPage, content);
		transformSubreportJoins(contentPage, content, thread);
		transformSubreportFrom(contentPage, content, thread);
	}

	/**
	 * Each class join gets its type from getJoinType and its prefix shortened when it is 30 or
	 * more characters long. The shortened prefix is also added to pages-and-classes, and the
	 * join's own filters are read from its entry page.
	 */
	private static void transformClassJoins(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty joinInfo = contentPage.getProperty(".pySource.pyJoinInfo");
		for (Iterator it = joinInfo.iterator(); it.hasNext();) {
			ClipboardPage joinInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String joinClass = joinInfoPage.getString(".pyJoinClassName", avoidAutoChaining);
			String joinPrefix = joinInfoPage.getString(".pyPrefix", avoidAutoChaining);
			String joinType = joinInfoPage.getString(".pyJoinType", avoidAutoChaining);
			JoinType type = getJoinType(joinType);
			joinPrefix = getHashedPrefixAndUpdateContent(joinPrefix, joinClass, true, content);
			Join join = new Join(joinPrefix, joinClass, type);
			filters(joinInfoPage, join.getFilterInfo());
			content.getJoins().add(join);
		}
	}
	/**
	 * For each association entry, the association rule is looked up by class name and purpose.
	 * Each step of its multi-step join list is then turned into a Join attached to the
	 * association, not to the content's own join list.
	 */
	private static void transformAssociations(ClipboardPage contentPage, ReportContent content, PRThread thread) {
		ClipboardProperty joinInfo = contentPage.getProperty(".pySource.pyAssociations");
		for (Iterator it = joinInfo.iterator(); it.hasNext();) {
			ClipboardPage joinInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String className = joinInfoPage.getString(".pyClassName", avoidAutoChaining);
			String purpose = joinInfoPage.getString(".pyPurpose",  avoidAutoChaining);
			String associatedClass = joinInfoPage.getString(".pyAssociatedClass", avoidAutoChaining);
			Association association = new Association(className, purpose, associatedClass);
			ClipboardPage associationPage = getAssociationPage(association, thread);
			for (Iterator joinIt = associationPage.getProperty(".pyJoinInfoMultiStep").iterator(); joinIt.hasNext();) {
				ClipboardPage multiStepJoinPage = ((ClipboardProperty) joinIt.next()).getPageValue();
				String joinClass = multiStepJoinPage.getString(".pyJoinClassName", avoidAutoChaining);
				String joinPrefix = multiStepJoinPage.getString(".pyPrefix", avoidAutoChaining);
				String joinType = multiStepJoinPage.getString(".pyJoinType",  avoidAutoChaining);
				JoinType type = getJoinType(joinType);
				// This call records the hashed prefix in the content's map and pages-and-classes;
				// the Join below is built with the prefix as read from the page.
				getHashedPrefixAndUpdateContent(joinPrefix, joinClass, true, content);
				Join join = new Join(joinPrefix, joinClass, type);
				filters(multiStepJoinPage, join.getFilterInfo());
				association.getJoins().add(join);
			}
			content.getAssociations().add(association);
		}
	}

	/**
	 * Declared index joins become Index entries. The index class, not the index name, is what gets
	 * paired with a hashed prefix in pages-and-classes.
	 */
	private static void transformDeclareIndexJoins(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty joinInfo = contentPage.getProperty(".pySource.pyIndexInfo");
		for (Iterator it = joinInfo.iterator(); it.hasNext();) {
			ClipboardPage joinInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String prefix = joinInfoPage.getString(".pyPrefix", avoidAutoChaining);
			String name = joinInfoPage.getString(".pyIndexName", avoidAutoChaining);
			String indexClass = joinInfoPage.getString(".pyIndexClassName", avoidAutoChaining);
			String joinType = joinInfoPage.getString(".pyIndexType", avoidAutoChaining);
			JoinType type = getJoinType(joinType);
			prefix = getHashedPrefixAndUpdateContent(prefix, indexClass, true, content);
			Index ind = new Index(prefix, name, indexClass, type);
			content.getIndexes().add(ind);
		}
	}		
	/**
	 * Each sub-report join entry gets its join type here; everything else is read by
	 * prepareSubReport.
	 */
	private static void transformSubreportJoins(ClipboardPage contentPage, ReportContent content, PRThread thread) {
		ClipboardProperty joinInfo = contentPage.getProperty(".pySource.pySubReportInfo");
		for (Iterator it = joinInfo.iterator(); it.hasNext();) {
			ClipboardPage joinInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String joinType = joinInfoPage.getString(".pyJoinType",  avoidAutoChaining);
			JoinType type = getJoinType(joinType);
			SubReport sr = prepareSubReport(content, thread, joinInfoPage, type);
			content.getSubreports().add(sr);
		}
	}
	/**
	 * The sub-report-from page is always processed, with join type NONE. It is attached only when
	 * it produced embedded content. In that case the report's class becomes the sub-report's class
	 * and the all-descendants option is switched off.
	 */
	private static void transformSubreportFrom(ClipboardPage contentPage, ReportContent content, PRThread thread) {
		ClipboardProperty subReportFrom = contentPage.getProperty(".pySource.pySubReportFrom");
		ClipboardPage subReportFromPage = subReportFrom.getPageValue();
		JoinType joinType = JoinType.NONE;
		SubReport sr = prepareSubReport(content, thread, subReportFromPage, joinType );
		if (sr.getContent() != null) {
			content.getBasicInfo().setIncludeAllDescendantClasses(false);
			content.getBasicInfo().setClassName(sr.getContent().getBasicInfo().getClassName());
			content.setSubreportFrom(sr);
		}
	}
	/**
	 * Builds a SubReport from one entry page. The prefix may be hashed, but with false passed, so
	 * it is not added to pages-and-classes. How embedded content is handled depends on the
	 * replace-prepared-values flag set in basic. Without the flag, a page is converted only when
	 * it has more than one property. With the flag, the embedded page is first stamped with
	 * sub-report settings and then always converted.
	 */
	private static SubReport prepareSubReport(ReportContent content, PRThread thread,
			ClipboardPage joinInfoPage, JoinType type) {
		String prefix = joinInfoPage.getString(".pyPrefix", avoidAutoChaining);
		String name = joinInfoPage.getString(".pyReportName", avoidAutoChaining);
	    String subClass = joinInfoPage.getString(".pyClassName", avoidAutoChaining);
	    prefix = getHashedPrefixAndUpdateContent(prefix, subClass, false, content);
		SubReport sr = new SubReport(prefix, name, subClass, type);
		sr.setIgnoreFilters(joinInfoPage.getBoolean(".pyIgnoreOriginalFilters", avoidAutoChaining));
		sr.setMultipleRows(joinInfoPage.getBoolean(".pyReturnMultipleRows", avoidAutoChaining));
		ReportContent embeddedContent = null;
		ClipboardProperty embeddedContentProperty = joinInfoPage.getIfPresent(".pyContent");
		if (!content.getBasicInfo().isReplacePreparedValuesSet() && embeddedContentProperty != null) {
			ClipboardPage embeddedContentPage = embeddedContentProperty.getPageValue();					    	   
			// A page with at most one property carries no report content
			if (embeddedContentPage.size() > 1) {
				embeddedContent = ModelConverter.from(embeddedContentPage, thread);
				// The alternate-database flag only spreads from parent to sub-report as true; a
				// parent value of false leaves the sub-report's own value in place.
				if (content.getBasicInfo().useAlternateDB()) {
					embeddedContent.getBasicInfo().setUseAlternateDB(true);
				}
				embeddedContent.getBasicInfo().setInputUseAlternateDB(content.getBasicInfo().isInputUseAlternateDB());
				embeddedContent.getBasicInfo().setForceUseStandardDB(content.getBasicInfo().isForceUseStandardDB());				
				// Linking the parent lets the embedded content refer back to the report that
				// contains it.
				embeddedContent.getBasicInfo().setParent(content);
				sr.setContent(embeddedContent);
			}		
		} 		
		// Replace Prepared Values
		else if (content.getBasicInfo().isReplacePreparedValuesSet() && embeddedContentProperty != null) {	
			ClipboardPage embeddedContentPage = embeddedContentProperty.getPageValue();
			// These writes change the embedded clipboard page itself before conversion, so the
			// converted sub-report uses the outer prefix as both its table prefix and its page
			// name, and is marked as a sub-report that ignores ordering.
			embeddedContentPage.putString("pyBaseTablePrefix", prefix);
			embeddedContentPage.putString("pyReportContentPageName", prefix);
			embeddedContentPage.putString("pyIsSubReport", "true");
			embeddedContentPage.putString("pzIgnoreOrdering", "true");
			embeddedContent = ModelConverter.from(embeddedContentPage, thread);
			if (content.getBasicInfo().useAlternateDB()) {
				embeddedContent.getBasicInfo().setUseAlternateDB(true);
			}
			embeddedContent.getBasicInfo().setInputUseAlternateDB(content.getBasicInfo().isInputUseAlternateDB());
			embeddedContent.getBasicInfo().setForceUseStandardDB(content.getBasicInfo().isForceUseStandardDB());				
			embeddedContent.getBasicInfo().setParent(content);
			embeddedContent.getBasicInfo().setReplacePreparedValues(content.getBasicInfo().isReplacePreparedValuesSet());
			sr.setContent(embeddedContent);  
		}	
			 
		// Sub-report parameters are read only when the entry page has its own parameters property;
		// otherwise the SubReport's parameter list stays as created.
		ClipboardProperty overrideParameters = joinInfoPage.getIfPresent(".pyParameters");
		if (overrideParameters != null) {
			parameters(joinInfoPage, sr.getParameters());
		}		
		// Each column copies its names, alias and prefix as text. A property type of "unexposed"
		// turns on stream access. Data type and aggregate function are mapped to enums only when
		// they are not blank.
		ClipboardProperty columnsInfo = joinInfoPage.getProperty(".pyColumns");
		for (Iterator cIt = columnsInfo.iterator(); cIt.hasNext();) {
			ClipboardPage columnPage = ((ClipboardProperty) cIt.next()).getPageValue();
			SubReport.Column column = new SubReport.Column();
			column.setName(columnPage.getString(".pyFieldName", avoidAutoChaining));
			column.setEchoName(columnPage.getString(".pyEchoFieldName", avoidAutoChaining));
			column.setAlias(columnPage.getString(".pyAlias", avoidAutoChaining));
			column.setRuntimeAlias(columnPage.getString(".pxAlias", avoidAutoChaining));
			column.setPrefix(columnPage.getString(".pyPrefix", avoidAutoChaining));
			String propAccess = columnPage.getString(".pzPropertyType", avoidAutoChaining);
			if (propAccess.equals("unexposed")) {
				column.setStreamAccess(true);
			}
			String propertyType = columnPage.getString(".pyDataType", avoidAutoChaining);
			if (!StringUtils.isBlank(propertyType)) {
				column.setPropertyType(PropertyType.enumOf(propertyType));
			}
			String aggregateType = columnPage.getString(".pyAggregateFunction", avoidAutoChaining);
			if (!StringUtils.isBlank(aggregateType)) {
				column.setAggregateType(AggregateType.enumOf(aggregateType));
			}
			sr.getColumns().add(column);
		}
		// The sub-report's own filters are read from the same entry page, using the same rules as
		// top-level filters.
		filters(joinInfoPage, sr.getFilterInfo());
		return sr;
	}	
	
	/**
	 * Rank type and partition type are set only when the page text is not blank, so blank values
	 * keep RankInfo's defaults. The row count and the row-count parameter name are stored as read.
	 */
	private static void rank(ClipboardPage contentPage, ReportContent content) {
		ClipboardPage rankPage = contentPage.getPage(".pyReportRank");
		String name = rankPage.getString(".pyRankField.pyFieldName", avoidAutoChaining);
		String rankType = rankPage.getString(".pyRankType", avoidAutoChaining);
		if (!StringUtils.isBlank(rankType)) {
			content.getRankInfo().setRankType(RankType.enumOf(rankType));
		}
		String partitionType = rankPage.getString(".pyPartitionType", avoidAutoChaining);
		if (!StringUtils.isBlank(partitionType)) {
			content.getRankInfo().setPartitionType(PartitionType.enumOf(partitionType));
		}
		int rows = rankPage.getInteger(".pyRows", avoidAutoChaining);
		content.getRankInfo().setRows(rows);
		content.getRankInfo().getField().setName(name);
		String rowsparam = rankPage.getString(".pyRowsParam", avoidAutoChaining);
		content.getRankInfo().setRowsParam(rowsparam);
	}
	/**
	 * Row keys are scalar string values, copied in page order.
	 */
	private static void rowKeys(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty rowKeys = contentPage.getProperty(".pySource.pyRowKeyInfo.pyRowKeys");
		for (Iterator it = rowKeys.iterator(); it.hasNext();) {
			ClipboardProperty rowKeyProperty = ((ClipboardProperty) it.next());
			String rowKey = rowKeyProperty.getStringValue();
			content.getRowKeys().add(rowKey);
		}
	}
	/**
	 * Reads one filters page into a FilterInfo; it is shared by the top-level report, class joins,
	 * association joins and sub-reports. Before the logic is stored, every whole word "and" or
	 * "or" in any case is made uppercase, so "1 and (2 Or 3)" becomes "1 AND (2 OR 3)". Because
	 * the word-boundary anchors require whole words, "band" or "order" are left alone.
	 */
	private static void filters(ClipboardPage contentPage, FilterInfo filterInfo) {
		ClipboardPage filtersPage = contentPage.getPage(".pyFilters");
		filterInfo.setDistinct(filtersPage.getBoolean(".pyGetDistinctRows", avoidAutoChaining));
		String filterLogic = filtersPage.getString(".pyFilterLogic", avoidAutoChaining);
		filterLogic = filterLogic.replaceAll("\\b[Aa][nN][dD]\\b", "AND").replaceAll("\\b[oO][rR]\\b", "OR");
		filterInfo.setLogic(filterLogic);
		ClipboardProperty filters = filtersPage.getProperty(".pyFilter");
		for (Iterator it = filters.iterator(); it.hasNext();) {
			ClipboardPage filterPage = ((ClipboardProperty) it.next()).getPageValue();
			Filter f = new Filter();
			f.getLeftOperand().setName(filterPage.getString(".pyFilterName", avoidAutoChaining));
			f.getRightOperand().setName(filterPage.getString(".pyFilterValue", avoidAutoChaining));
			f.setEchoName(filterPage.getString(".pyEchoFilterName", avoidAutoChaining));
			String operationType = filterPage.getString(".pyFilterOperation", avoidAutoChaining);
			// An empty operation is treated as equality.
			if (operationType.equals("")) {
				operationType = "=";
			}
			f.setOperationType(OperationType.enumOf(operationType));
			
			// For the is-true and is-false operations, the right operand is overwritten with the
			// literal "true" or "false", whatever value the page held.
			if (f.getOperationType() == OperationType.ISTRUE || f.getOperationType() == OperationType.ISFALSE) {
				f.getRightOperand().setName(
						(f.getOperationType() == OperationType.ISTRUE) ? "true" : "false");
			}
			f.setLogic(filterPage.getString(".pyLogicLabel", avoidAutoChaining));
			
			f.setNullIfEmpty(filterPage.getBoolean(".pyUseNullIfEmpty", avoidAutoChaining));
			f.setCaseInsensitive(filterPage.getBoolean(".pyCaseInsensitive", avoidAutoChaining));
			f.setIgnoreRHS(filterPage.getBoolean(".pyIgnoreRHS", avoidAutoChaining));
			f.setConvertedValue(filterPage.getString(".pyConvertedFilterValue", avoidAutoChaining));
			f.setDateIncomplete(filterPage.getBoolean(".pyIsDTInComplete", avoidAutoChaining));
			f.setIgnoreEscapingWildCards(filterPage.getBoolean(".pyIgnoreEscapingWildCards", avoidAutoChaining));
			filterInfo.getFilters().add(f);
		}
	}
	
	/**
	 * Reads having filters the same way as plain filters, but without distinct, echo name or the
	 * extra value flags. The aggregate function for each side is applied only when the getter
	 * returned a non-null value. The logic text gets the same AND/OR case normalisation as
	 * filters.
	 */
	private static void havingFilters(ClipboardPage contentPage, HavingInfo havingInfo) {
		ClipboardPage hFiltersPage = contentPage.getPage(".pyHavingFilters");
		String filterLogic = hFiltersPage.getString(".pyFilterLogic", avoidAutoChaining);
		filterLogic = filterLogic.replaceAll("\\b[Aa][nN][dD]\\b", "AND").replaceAll("\\b[oO][rR]\\b", "OR");
		havingInfo.setLogic(filterLogic);
		ClipboardProperty filters = hFiltersPage.getProperty(".pyFilter");
		for (Iterator it = filters.iterator(); it.hasNext();) {
			ClipboardPage hFilterPage = ((ClipboardProperty) it.next()).getPageValue();
			Filter f = new Filter();
			String leftOperandAggType = hFilterPage.getStringIfPresent(".pyLHSAggregateFunction", avoidAutoChaining);
			String rightOperandAggType = hFilterPage.getStringIfPresent(".pyRHSAggregateFunction", avoidAutoChaining);			
			f.getLeftOperand().setName(hFilterPage.getString(".pyFilterName", avoidAutoChaining));
			if(leftOperandAggType != null){
				f.getLeftOperand().setAggregateType(leftOperandAggType);
			}
			f.getRightOperand().setName(hFilterPage.getString(".pyFilterValue", avoidAutoChaining));
			if(rightOperandAggType != null){
				f.getRightOperand().setAggregateType(rightOperandAggType);
			}
		
			String operationType = hFilterPage.getString(".pyFilterOperation", avoidAutoChaining);
			if (operationType.equals("")) {
				operationType = "=";
			}
			f.setOperationType(OperationType.enumOf(operationType));
			f.setLogic(hFilterPage.getString(".pyLogicLabel", avoidAutoChaining));
			f.setNullIfEmpty(hFilterPage.getBoolean(".pyUseNullIfEmpty", avoidAutoChaining));
			f.setCaseInsensitive(hFilterPage.getBoolean(".pyCaseInsensitive", avoidAutoChaining));
			havingInfo.getFilters().add(f);
		}
	}
	

	/**
	 * A non-empty target class turns the report into an insert-with-select. Each insert field
	 * keeps only its name, and blank privilege names are skipped.
	 */
	private static void insert(ClipboardPage contentPage, ReportContent content) {
		ClipboardPage insertPage = contentPage.getPage(".pyInsertInfo");
		String className = insertPage.getString(".pyClassName", avoidAutoChaining);
		content.getInsertInfo().setTargetClass(className);
		if (className != null && !className.equals("")) {
			content.getBasicInfo().setInsertWithSelect(true);
		}
		ClipboardProperty insertFields = insertPage.getProperty(".pyFields");
		for (Iterator it = insertFields.iterator(); it.hasNext();) {
			ClipboardPage insertFieldInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String name = insertFieldInfoPage.getString(".pyFieldName", avoidAutoChaining);
			content.getInsertInfo().getInsertFields().add(new InsertField(name));
		}
		ClipboardProperty privileges = insertPage.getProperty(".pySecurity.pyPrivilegeList");
		for (Iterator it = privileges.iterator(); it.hasNext();) {
			ClipboardPage privilege = ((ClipboardProperty) it.next()).getPageValue();
			String privilegeName = privilege.getString(".pyPrivilegeName", avoidAutoChaining);
			if (privilegeName != null && !privilegeName.equals("")) {
				content.getInsertInfo().getPrivileges().add(privilegeName);
			}
		}
	}
	
	/**
	 * The application name, version and include list are stored as read; a blank mode falls back
	 * to APPALL.
	 */
	private static void appContext(ClipboardPage contentPage, ReportContent content) {
		ClipboardPage acPage = contentPage.getPage(".pyAppContextInfo");
		String name = acPage.getString(".pyApplicationName", avoidAutoChaining);
		String version = acPage.getString(".pyApplicationVersion", avoidAutoChaining);
		String mode = acPage.getString(".pyApplicationContextMode", avoidAutoChaining);
		String includeApps = acPage.getString(".pyApplicationList", avoidAutoChaining);
		content.getAppContext().setName(name);
		content.getAppContext().setVersion(version);
		content.getAppContext().setIncludeApps(includeApps);
		if (!StringUtils.isBlank(mode)) {
			content.getAppContext().setMode(AppContextType.enumOf(mode));
		} else {
			content.getAppContext().setMode(AppContextType.APPALL);
		}
	}

	/**
	 * The circumstance-rules flag comes from the thread's parameter page, not from the report
	 * content page, and is interpreted with StringUtils.interpretBoolean.
	 */
	private static void ruleResolveContext(ClipboardPage contentPage, ReportContent content, PRThread thread) {
		String resolveOnClass = contentPage.getString(".pyResolveOnClass", avoidAutoChaining);
		content.getRuleResolveContext().setResolveOnClass(resolveOnClass);
		ParameterPage paramPage = thread.getPublicAPI().getParameterPage();		
		content.getRuleResolveContext().setIncludeCircumstanceRules(StringUtils.interpretBoolean(paramPage.getString("pyIncludeCircumstanceRules")));
	}

	/**
	 * The list always starts with an entry pairing an empty page name with the report's class.
	 * Each further entry is added only when both its page name and its class are non-null.
	 */
	private static void pagesAndClasses(ClipboardPage contentPage, ReportContent content) {
		PageClass pc = new PageClass("", contentPage.getString(".pyClassName", avoidAutoChaining));
		content.getPagesAndClasses().add(pc);
		ClipboardProperty pagesAndClasses = contentPage.getProperty(".pyPagesAndClasses");
		for (Iterator it = pagesAndClasses.iterator(); it.hasNext();) {
			ClipboardPage pagesAndClassesPage = ((ClipboardProperty) it.next()).getPageValue();
			String pageName = pagesAndClassesPage.getString("pyPagesAndClassesPage", avoidAutoChaining);
			String pageClass = pagesAndClassesPage.getString("pyPagesAndClassesClass", avoidAutoChaining);
			if (pageName != null && pageClass != null) {
				pc = new PageClass(pageName, pageClass);
				content.getPagesAndClasses().add(pc);
			}
		}
	}
	/**
	 * Shared by the top-level report and by sub-report parameter overrides. Entries with a null
	 * name are skipped, and a null type gives a Parameter with a null PropertyType.
	 */
	private static void parameters(ClipboardPage contentPage, List<Parameter> parameters) {
		ClipboardProperty params = contentPage.getProperty(".pyParameters");
		for (Iterator it = params.iterator(); it.hasNext();) {
			ClipboardPage parameterPage = ((ClipboardProperty) it.next()).getPageValue();
			String name = parameterPage.getString(".pyParametersParamName", avoidAutoChaining);
			String type = parameterPage.getString(".pyParametersParamType", avoidAutoChaining);
			String defaultValue = parameterPage.getString(".pyParametersParamDefaultValue", avoidAutoChaining);
			if (name != null) {
				PropertyType paramType = (type != null) ? PropertyType.enumOf(type) : null;
				Parameter p = new Parameter(name, paramType, defaultValue);
				parameters.add(p);
			}
		}
	}

	/**
	 * Only non-empty privilege names are added to the content's privileges, in page order.
	 */
	private static void security(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty privileges = contentPage.getProperty(".pySecurity.pyPrivilegeList");
		for (Iterator it = privileges.iterator(); it.hasNext();) {
			ClipboardPage privilege = ((ClipboardProperty) it.next()).getPageValue();
			String privilegeName = privilege.getString(".pyPrivilegeName", avoidAutoChaining);
			if (privilegeName != null && !privilegeName.equals("")) {
				content.getPrivileges().add(privilegeName);
			}
		}
	}	
	/**
	 * Paging is read only when the paging property is present; otherwise PagingInfo keeps its
	 * defaults.
	 */
	private static void paging(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty pagingProperty = contentPage.getIfPresent(".pyPaging");
		if (pagingProperty != null) {
			ClipboardPage pagingPage = pagingProperty.getPageValue();
			content.getPagingInfo().setEnabled(pagingPage.getBoolean(".pyPagingEnabled", avoidAutoChaining));
			content.getPagingInfo().setIndex(pagingPage.getInteger(".pyPageIndex", avoidAutoChaining));
			content.getPagingInfo().setSize(pagingPage.getInteger(".pyPageSize", avoidAutoChaining));
			content.getPagingInfo().setReturnTotalCount(pagingPage.getBoolean(".pyReturnTotalResultCount", avoidAutoChaining));
		}
	}	
	/**
	 * Statistics are read only when the stats property is present; each value is copied as a
	 * string.
	 */
	private static void statistics(ClipboardPage contentPage, ReportContent content) {
		ClipboardProperty statsProperty = contentPage.getIfPresent(".pyReportStatsInfo");
		if (statsProperty != null) {
			ClipboardPage statsPage = statsProperty.getPageValue();
			content.getReportStatistics().setInsKey(statsPage.getString(".pyReportInsKey", avoidAutoChaining));
			content.getReportStatistics().setModeOfExecution(statsPage.getString(".pyModeofExecution", avoidAutoChaining));
			content.getReportStatistics().setClassName(statsPage.getString(".pyReportClassName", avoidAutoChaining));
			content.getReportStatistics().setStreamName(statsPage.getString(".pyReportStreamName", avoidAutoChaining));			
		}
	}	
	/**
	 * Looks up the association rule by running doAction with a key map of object class, class name
	 * and purpose. The results come back on a fresh parameter page under "A_" plus the purpose, so
	 * purpose "Owner" is read from "A_Owner". That value is an array of JSON strings. Each string
	 * is adopted into a page taken from the new page's multi-step join list with index -1.
	 */
	private static ClipboardPage getAssociationPage(Association asn, PRThread thread) {
		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-Obj-Association");
		keys.putString("pyClassName", asn.getClassName());
		keys.putString("pyPurpose", asn.getPurpose());
		ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
		thread.getPublicAPI().doAction(keys, null, paramPage);
		ClipboardPage associationPage = thread.createPage("Rule-Obj-Association", "");
		String[] joinInfoArr = (String[]) paramPage.get("A_" + asn.getPurpose());
		ClipboardProperty joinInfoMultiStep = associationPage.getProperty(".pyJoinInfoMultiStep");
		for (String joinInfo : joinInfoArr) {
			ClipboardPage currentPage = joinInfoMultiStep.getPageValue(-1); 
			// A malformed JSON string ends the whole conversion with
			// UnexpectedResolveReportException instead of skipping that step.
			try {	        
	            currentPage.adoptJSONObject(joinInfo);
	        } catch (InvalidParameterException ex) {
	            throw new UnexpectedResolveReportException(ex);
	        } catch (InvalidStreamError ex) {
	            throw new UnexpectedResolveReportException(ex);
	        }
		}
		return associationPage;
	}
	/**
	 * Maps join text by exact match: "INNER", "LEFT OUTER" and "RIGHT OUTER". Any other text, such
	 * as "inner" or "FULL OUTER", gives NONE, while null throws IllegalArgumentException.
	 */
	private static JoinType getJoinType(String joinType) {
		if (joinType == null) {
			throw new IllegalArgumentException("Join type cannot be null");
		}
		JoinType type = JoinType.NONE;
		if (joinType.equals("INNER")) {
			type = JoinType.INNER;
		} else if (joinType.equals("LEFT OUTER")) {
			type = JoinType.LEFTOUTER;
		} else if (joinType.equals("RIGHT OUTER")) {
			type = JoinType.RIGHTOUTER;
		}
		return type;
	}
	/**
	 * Prefixes shorter than 30 characters are returned unchanged. Longer ones become the fixed
	 * leading text plus the prefix's first character plus the current size of the prefix map. For
	 * example, a 35-character prefix starting with "R", hashed while the map is empty, becomes
	 * "HDPR0", and the next long prefix gets the number 1. The original-to-hashed pair is stored
	 * in the map, and the pair with the class is added to pages-and-classes only when asked.
	 */
	private static String getHashedPrefixAndUpdateContent(String prefix, String className, boolean updatePagesAndClasses, ReportContent content) {
		if (prefix.length() < 30) {
			return prefix;
		}
		String hashedPrefix = HASHED_PREFIX + prefix.substring(0, 1) + content.getPrefixToHashedPrefixMap().size();
		content.getPrefixToHashedPrefixMap().put(prefix, hashedPrefix);
		if (updatePagesAndClasses) {
			content.getPagesAndClasses().add(new PageClass(hashedPrefix, className));
		}
		return hashedPrefix;
	}
	/**
	 * Set operation logic is stored uppercased, and only when it is not empty. Each set query
	 * entry becomes a SubReport with an empty report name and join type NONE. An entry whose
	 * prefix and subclass are both empty throws IllegalArgumentException, but one empty value
	 * alone is accepted.
	 */
	private static void transformSetQueryInfo(ClipboardPage contentPage,ReportContent content) {
		ClipboardPage setQueryPage = contentPage.getPage(".pySource.pySetQueries");
		String setOperationLogic = setQueryPage.getString("pySetOperationLogic", avoidAutoChaining);
		if(!setOperationLogic.isEmpty()) {
			content.setSetOperationInfo(setOperationLogic.toUpperCase());
		}
		ClipboardProperty setQueryInfo = setQueryPage.getProperty(".pySetQueryInfo");
		for (Iterator it = setQueryInfo.iterator(); it.hasNext();) {
			ClipboardPage setQueryInfoPage = ((ClipboardProperty) it.next()).getPageValue();
			String prefix = setQueryInfoPage.getString(".pyPrefix", avoidAutoChaining);
		    String subClass = setQueryInfoPage.getString(".pySubClassName", avoidAutoChaining);
		    if(prefix.isEmpty() && subClass.isEmpty()) {
		    	throw new IllegalArgumentException("Prefix and ClassName should not be null");
		    }
		    SubReport sr = new SubReport(prefix, "", subClass, JoinType.NONE);
		    content.getSetQueries().add(sr);
		}
	}
}
