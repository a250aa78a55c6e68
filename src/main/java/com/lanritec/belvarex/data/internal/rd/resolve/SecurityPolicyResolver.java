/*
 * Applies row-level security policies to a report's content when attribute-based access control is
 * on. resolve first collects the base class, each set-query class and each index, association and
 * join class, then asks the policy metadata which nearest ancestor class with a policy covers each
 * one. The results go into two instance maps. If any policy was found, the base and join passes
 * copy each policy's filters into the matching filter info. They relabel the copied filters, add
 * pxObjClass restriction filters and AND the combined policy logic into the runtime logic. The
 * maps must be filled by skipPolicyProcessing before either pass reads them, so the order of calls
 * in resolve matters.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.rd.convert.ModelConverter;
import com.lanritec.belvarex.data.internal.rd.reference.FunctionReferenceParser;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Resolver registered under the name SecurityPolicy; its instance fields carry state from the
 * grouping step into the policy-copying step of one resolve call.
 */
public class SecurityPolicyResolver implements Resolver
{

	private static final String VERSION =
			ModuleVersion.register("$Id: SecurityPolicyResolver.java 207693 2016-08-11 23:17:59Z SampleUser $");
	
	final static LogHelper oLog = new LogHelper(SecurityPolicyResolver.class);
	/**
	 * Keyed by nearest ancestor policy class name; both base and join grouping write here, so each
	 * policy page is converted to a ReportContent at most once per instance.
	 */
	private Map<String,ReportContent> nearestAncestorClasstoContentMap = new HashMap<>();
	/**
	 * Key is BASE_PREFIX or JOIN_PREFIX followed by a class name, so a class used both as base and
	 * as join keeps two groupings. The value maps an ancestor name, or NO_POLICY, to the classes
	 * it covers.
	 */
	private Map<String,Map<String,List<String>>> classtoNACAndListMap = new HashMap<>();
	/**
	 * Set by getObjClassfilter when the report's pxObjClass filter is combined with OR in the
	 * filter logic; read by skipPolicyProcessing to raise a validation error.
	 */
	private boolean isObjClassORed = false;
	/**
	 * True while the content comes from search; makes getPolicyClassFilter write class names
	 * without quotes.
	 */
	private boolean fromSearch = false;
	private static final String BASE_PREFIX = "BASE_PREFIX";
	private static final String JOIN_PREFIX = "JOIN_PREFIX";

	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
	{
		// These early exits leave the RowLevelSecurityApplied flag unchanged, unlike the skip path
		// below.
		if(content.getBasicInfo().isSetQuery() || content.getBasicInfo().isQueryOnlyMode() || !thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled())
			return;
		// skip resolve for BIX reports
		if("SOURCE_BIX".equals(content.getBasicInfo().getContentSource()))
			return;
		// Besides deciding, this call fills nearestAncestorClasstoContentMap and
		// classtoNACAndListMap, which both process calls below depend on.
		if(skipPolicyProcessing(content, paramPage, thread))
		{
			content.getBasicInfo().setRowLevelSecurityApplied(false);
			return;
		}
		content.getBasicInfo().setRowLevelSecurityApplied(true);

		// Base class and set queries are handled before index, association and join classes.
		processBaseClassPolicy(content, thread);
		processjoinClassesPolicy(content,thread);
	}
	/**
	 * Groups the report's base and join classes by their nearest ancestor class with a policy.
	 * Returns true when no policy applies, so that policy processing can be skipped.
	 */
	private boolean skipPolicyProcessing(ReportContent content, ParameterPage paramPage, PRThread thread)
	{
		// Base and join classes are kept in separate maps because grouping stores them under
		// different key prefixes.
		Map<String,List<String>> classtoListMap = new HashMap<>();
		Map<String,List<String>> joinClasstoListMap = new HashMap<>();
		processAppliestoClass(content, classtoListMap, paramPage, thread);
		processJoinClasses(content, joinClasstoListMap, thread);
		String securityFilterMode = content.getBasicInfo().getSecurityFilterMode();
		if(securityFilterMode == null || StringUtils.isBlank(securityFilterMode))
			securityFilterMode = "Read"; // default to Read
		// A null or blank filter mode falls back to Read before both grouping calls, so base and
		// join lookups use the same mode.
		groupClassesBasedOnNearestAncestorClass(content, classtoListMap, false, securityFilterMode, thread);
		groupClassesBasedOnNearestAncestorClass(content, joinClasstoListMap, true, securityFilterMode, thread);

		// Non-empty means at least one class got a policy page that was not skipped, so the report
		// must be filtered.
		if(!nearestAncestorClasstoContentMap.isEmpty())
		{
			if(isObjClassORed)
			{
				String msg = "pxObjClass cannot be associated with OR in the filter logic.";
				ValidationUtils.throwException(msg, content);
			}
			// Post-processing runs for the main content and for each set query, each looked up by
			// its own class name.
			postProcessOnContent(content);
			for(SubReport sr: content.getSetQueries())
			{
				postProcessOnContent(sr.getContent());
			}
			return false;
		}

		// Even with no policy found, an ORed pxObjClass filter is rejected when the report has
		// joins.
		if(isObjClassORed && !content.getJoins().isEmpty())
		{
			String msg = "pxObjClass cannot be associated with OR in the filter logic.";
			ValidationUtils.throwException(msg, content);
		}

		if(content.getBasicInfo().getContentSource() != null && !"SOURCE_BIX".contentEquals(content.getBasicInfo().getContentSource()))
		{
			content.getBasicInfo().setSkipWhenPolicyNotFound(true);
		}
		return true;
	}
	/**
	* to skip security policy evaluation and processing for classes where ABAC is not enabled
	*/
	private boolean skipSecurityPolicyProcessingForClass(String className, PRThread thread)
	{
		// Per-class check; classes for which this returns true are never put into the grouping
		// maps.
		return !thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabledForClass(thread.getPublicAPI(), className);
	}
	private void postProcessOnContent(ReportContent content) 
	{
		// A base class counts as having a policy when its grouping has several groups or one group
		// other than NO_POLICY. For example, {NO_POLICY:[A]} gives false, while {X:[A,B]} and
		// {NO_POLICY:[A], X:[B]} give true.
		Map<String,List<String>> nearestAncestorClasstoClassListMap = classtoNACAndListMap.get(BASE_PREFIX + content.getBasicInfo().getClassName());
		if((nearestAncestorClasstoClassListMap != null &&  (nearestAncestorClasstoClassListMap.size() > 1 || (nearestAncestorClasstoClassListMap.size() == 1 && !nearestAncestorClasstoClassListMap.containsKey("NO_POLICY")))) )
		{
			content.getBasicInfo().setBaseClassHasPolicy(true);
			// The logic is wrapped in parentheses as runtime logic before a token is removed from
			// it.
			if(!StringUtils.isBlank(content.getFilterInfo().getLogic()) && StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()))
				content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ")");

			for(Filter f: content.getFilterInfo().getFilters())
			{
				// Only the first pxObjClass filter is handled. Its label is removed from the
				// runtime logic and the result is stored as both runtime and design logic, while
				// the filter itself stays in the list.
				if(f.getLeftOperand().getName().equals(".pxObjClass") && !StringUtils.isBlank(content.getFilterInfo().getLogic()))
				{
					String newLogic = LogicUtils.removeTokenFromExpression(content.getFilterInfo().getRuntimeLogic(), f.getLogic());
					// LogicUtils returns this marker when nothing is left, and it is turned into
					// an empty logic string here.
					if(newLogic.equals("EMPTY_STRING"))
						newLogic = "";
					content.getFilterInfo().setRuntimeLogic(newLogic);
					content.getFilterInfo().setLogic(newLogic);
					break;
				}
			}
		}

	}
	private void processAppliestoClass(ReportContent content, Map<String,List<String>> classtoListMap, ParameterPage paramPage, PRThread thread)
	{
		if(skipSecurityPolicyProcessingForClass(content.getBasicInfo().getClassName(), thread)) {
			return;
		}
		List<String> baseClassList = new ArrayList<>();

		// For implementation-class or metadata-union reports, the classes come from the
		// comma-separated union override with spaces removed, so "A, B" becomes [A, B]. A blank
		// override leaves an empty list, and each set query gets its own entry.
		if((content.getBasicInfo().isUseImplementationClass() && content.getBasicInfo().isIncludeAllDescendantClasses()) ||
				content.getBasicInfo().isMetadataUnion())
		{
			if(!StringUtils.isBlank(content.getFilterInfo().getUnionClassOverride()))
			{
				baseClassList.addAll(Arrays.asList(content.getFilterInfo().getUnionClassOverride().replaceAll(" ","").split(",")));
			}
			classtoListMap.put(content.getBasicInfo().getClassName(), baseClassList);

			for(SubReport sr: content.getSetQueries())
			{
				List<String> setReportClassList = new ArrayList<>();
				if(!StringUtils.isBlank(sr.getContent().getFilterInfo().getUnionClassOverride()))
				{
					setReportClassList.addAll(Arrays.asList(sr.getContent().getFilterInfo().getUnionClassOverride().replaceAll(" ","").split(",")));
				}
				classtoListMap.put(sr.getContent().getBasicInfo().getClassName(), setReportClassList);
			}
		}
		else
		{
			// Otherwise the pxObjClass filter is resolved first. Native SQL takes the filter's EQ
			// values or falls back to every class in the table, and other sources use the class
			// group members or the class itself, then narrow the list by the filter.
			Optional<Filter> objClassFilter = getObjClassfilter(content, paramPage, thread);
			if("SOURCE_NATIVESQL".equals(content.getBasicInfo().getContentSource()))
			{
				baseClassList = getDefaultClassForSecurity(content, objClassFilter);
				if(baseClassList.isEmpty())
					baseClassList.addAll(getAllClassesInTable(content.getBasicInfo().getClassName(), thread));
			}
			else
			{
				if(CommonUtils.isClassGroup(content.getBasicInfo().getClassName(), thread))
				{
					baseClassList.addAll(CommonUtils.getClassesInClassGroup(content.getBasicInfo().getClassName(),thread));
				}
				else
					baseClassList.add(content.getBasicInfo().getClassName());
			}
			baseClassList = getFilteredClassList(baseClassList, objClassFilter, thread);
			classtoListMap.put(content.getBasicInfo().getClassName(), baseClassList);
		}
	}
	private void processJoinClasses(ReportContent content, Map<String,List<String>> joinClasstoListMap, PRThread thread)
	{
		// Index, association and join classes all land in one map; the containsKey checks stop a
		// class shared by several joins from being looked up again.
		for(Index ind: content.getIndexes())
		{
			if(!joinClasstoListMap.containsKey(ind.getIndexClass()))
			{
				updateClasstoListMap(joinClasstoListMap,ind.getIndexClass(), thread);
			}
		}
		for(Association asn: content.getAssociations())
		{
			for(Join join: asn.getJoins())
			{
				if(!joinClasstoListMap.containsKey(join.getClassName()))
				{
					updateClasstoListMap(joinClasstoListMap,join.getClassName(), thread);
				}
			}

		}
		for(Join join: content.getJoins())
		{
			if(!joinClasstoListMap.containsKey(join.getClassName()))
			{
				updateClasstoListMap(joinClasstoListMap,join.getClassName(), thread);
			}
		}
	}
	private void updateClasstoListMap(Map<String,List<String>> classtoListMap, String className, PRThread thread)
	{
		if(skipSecurityPolicyProcessingForClass(className, thread)) {
			return;
		}
		List<String> joinClassList = new ArrayList<>();
		// Each join class is expanded to the members returned for it as a class group.
		joinClassList.addAll(CommonUtils.getClassesInClassGroup(className, thread));
		classtoListMap.put(className,joinClassList);
	}
	

	/* this method will query the metadata API with list of classes and add the classes under
	 * the nearest ancestor class in nearestAncestorClasstoClassListMap Map
	 * */
	public void groupClassesBasedOnNearestAncestorClass(ReportContent content, Map<String,List<String>> classtoListMap,
			boolean isJoin, String securityFilterMode, PRThread thread)
	{
		// The policy list is read by position: element i describes classList element i, which is
		// why index advances on every path through the inner loop.
		for(Map.Entry<String, List<String>> entry: classtoListMap.entrySet())
		{
			String className = entry.getKey();
			List<String> classList = entry.getValue();
			Map<String,List<String>> nearestAncestorClasstoClassListMap = new HashMap<>();
			//call metadata API here
			List<ClipboardPage> policyList = null;
			try
			{
				// A security exception here is rethrown through ValidationUtils with the class
				// list appended to its message.
				policyList = SecurityPolicyUtils.getPolicyMetadataList(classList, securityFilterMode, thread);
			}
			catch(PRSecurityException ex)
			{
				String msg = ex.getMessage() + " -- " + classList.toString();
				ValidationUtils.throwSecurityException(msg, content, ex);
			}
			int index = 0;
			for(ClipboardPage policyContentPage: policyList)
			{
				if(policyContentPage != null)
				{
					String uniquePolicyClassName = policyContentPage.getString(".pyNearestAncestorWithPolicy");
					boolean discoveryPolicyNotApplied = policyContentPage.getBoolean(".pyDiscoveryPoliciesNotApplied");
					boolean isFiltersAlwaysFalse = policyContentPage.getBoolean(".pyFiltersAreAlwaysFalse");

					// base classes whose discovery policies were not applied are left out of the security filter
					if(discoveryPolicyNotApplied && !isJoin)
					{
						// The skipped base class still advances index so later pages stay aligned
						// with their classes.
						index++;
						continue;
					}
					// A policy page is converted only the first time its ancestor is seen. When
					// the metadata says its filters are always false, the converted filters are
					// replaced by a single dummy filter.
					if(!nearestAncestorClasstoContentMap.containsKey(uniquePolicyClassName))
					{
						ReportContent policyContent = ModelConverter.from(policyContentPage, thread);
						policyContent.getBasicInfo().setPolicyClassName(uniquePolicyClassName);
						nearestAncestorClasstoContentMap.put(uniquePolicyClassName, policyContent);
						if(isFiltersAlwaysFalse)
							addDummyFilter(policyContent);
					}
					// For example, classList [A-X, A-Y] with both pages naming ancestor A yields
					// {A:[A-X, A-Y]}.
					updateNearestAncestorClasstoClassListMap(nearestAncestorClasstoClassListMap, uniquePolicyClassName, classList.get(index));
				}
				else
					updateNearestAncestorClasstoClassListMap(nearestAncestorClasstoClassListMap, "NO_POLICY", classList.get(index));
				index++;
			}

			// Stored under the same prefix scheme that processPolicyForClass uses to read it back.
			if(isJoin)
				classtoNACAndListMap.put(JOIN_PREFIX + className, nearestAncestorClasstoClassListMap);
			else
				classtoNACAndListMap.put(BASE_PREFIX + className, nearestAncestorClasstoClassListMap);
		}
	}
	private void updateNearestAncestorClasstoClassListMap(Map<String,List<String>> nearestAncestorClasstoClassListMap, String uniquePolicyClassName, String className)
	{
		// Get-or-create: the first class for an ancestor creates its list, and later classes
		// append to it.
		List<String> groupingList = nearestAncestorClasstoClassListMap.get(uniquePolicyClassName);
		
		if(groupingList == null)
		{
			groupingList = new ArrayList<>();
			nearestAncestorClasstoClassListMap.put(uniquePolicyClassName, groupingList);
		}
		groupingList.add(className);
	}
	private void processBaseClassPolicy(ReportContent content, PRThread thread)
	{
		processPolicyForBaseClass(content, thread);

		for(SubReport sr: content.getSetQueries())
		{
			processPolicyForBaseClass(sr.getContent(), thread);
		}
	}
	private void processjoinClassesPolicy(ReportContent content, PRThread thread)
	{
		processPolicyForJoinClass(content, thread);
		for(SubReport sr: content.getSetQueries())
		{
			processPolicyForJoinClass(sr.getContent(), thread);
		}
	}
	private void processPolicyForJoinClass(ReportContent content, PRThread thread)
	{
		for(Index ind: content.getIndexes())
		{
			// Each index first gets a pxIndexPurpose filter, labelled with the index prefix and
			// ANDed into its logic, before policy filters are copied in.
			ind.getFilterInfo().getFilters().add(getFilter(ind));
			updateFilterLogic(ind);
			processPolicyForClass(content, ind.getPrefix(), ind.getIndexClass(), ind.getFilterInfo(), thread);
		}

		for(Association asn: content.getAssociations())
		{
			for(Join join: asn.getJoins())
			{
				processPolicyForClass(content, join.getPrefix(), join.getClassName(), join.getFilterInfo(), thread);
			}

		}
		for(Join join: content.getJoins())
		{
			processPolicyForClass(content, join.getPrefix(), join.getClassName(), join.getFilterInfo(), thread);
		}
	}

	public void processPolicyForBaseClass(ReportContent content, PRThread thread)
	{
		// Runs only when the content is flagged as having a policy on its base class.
		if(!content.getBasicInfo().isPolicyDefinedOnBaseClass())
			return;
		processPolicyForClass(content, content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName(), content.getFilterInfo(),thread);
		// Note the trailing space here, unlike the wrapping in postProcessOnContent.
		if(!StringUtils.isBlank(content.getFilterInfo().getLogic()) && StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()))
			content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ") ");
		String runtimeLogic = content.getFilterInfo().getRuntimeLogic();
		// Policy logic is ANDed onto existing logic: runtime "(1 AND 2) " with policy "(P)"
		// becomes "(1 AND 2)  AND ( (P) )". With no prior logic, the policy logic is used alone.
		if(!StringUtils.isBlank(runtimeLogic))
			runtimeLogic += " AND ( " + content.getFilterInfo().getPolicyFilterLogic() + " )";
		else
			runtimeLogic = content.getFilterInfo().getPolicyFilterLogic();
		content.getFilterInfo().setRuntimeLogic(runtimeLogic);
		content.getFilterInfo().setLogic(runtimeLogic);
	}
	private void processPolicyForClass(ReportContent content, String prefix, String className, FilterInfo fInfo, PRThread thread)
	{
		String policyObjClassFilterLogic = null;
		// Reset on every call so a search flag from earlier content does not carry over.
		fromSearch = false;
		if("SOURCE_SEARCH".equals(content.getBasicInfo().getContentSource()))
			fromSearch = true;

		// The prefix tells base from join so the lookup matches the key written during grouping.
		String classMapPrefix = ValidationUtils.isBasePrefix(prefix, content) ? BASE_PREFIX : JOIN_PREFIX;
		Map<String,List<String>> nearestAncestorClasstoClassListMap = classtoNACAndListMap.get(classMapPrefix + className);
		// No grouping means the class was skipped (ABAC off for it), so no policy filters are
		// added.
		if(nearestAncestorClasstoClassListMap == null)
			return;
		int index = 0;
		boolean isObjClassExposed;
		try 
		{
			isObjClassExposed = DatabaseUtils.isObjClassExposed(className, thread);
		} 
		catch (DatabaseException ex) 
		{
			throw new UnexpectedResolveReportException(ex);
		} 

		// Each ancestor group gets its own index, which numbers filter labels. With an exposed
		// pxObjClass column, groups are joined by OR. For example, NO_POLICY for [C] plus X for
		// [A] can give "( pAutoAddedPolicyObjClass0 ) OR ( pAutoAddedPolicyObjClass1 AND (P) )",
		// depending on key order.
		for(String nearestAncestorClass: nearestAncestorClasstoClassListMap.keySet())
		{
			List<String> classListForPolicy = nearestAncestorClasstoClassListMap.get(nearestAncestorClass);
			ReportContent policyContent = nearestAncestorClasstoContentMap.get(nearestAncestorClass);
			if(policyContent != null)
			{
				copyPolicyFilters(prefix,fInfo, policyContent.getFilterInfo(), policyContent.getBasicInfo().getPolicyClassName(), index, content, thread);
				copyPolicyPagesAndParamsToContent(content, policyContent);
				// without an exposed pxObjClass column the policy filter logic is used as is
				if(!isObjClassExposed)
					policyObjClassFilterLogic = fInfo.getPolicyFilterLogic();
			}
			if(isObjClassExposed)
			{
				
				if(!content.isPegaBIFlow())
				{
					policyObjClassFilterLogic = updatePolicyFilterLogic(fInfo,policyObjClassFilterLogic,prefix,classListForPolicy,index,content.getBasicInfo().getBaseTablePrefix());
				}
				else
				{
					// Pega BI flow: no pxObjClass filter is added
					policyObjClassFilterLogic = fInfo.getPolicyFilterLogic();
				}
			}
			// Cleared so the next group starts without this group's policy logic.
			fInfo.setPolicyFilterLogic(null);
			index++;
		}

		// The combined logic is wrapped once more so callers can AND it as a single term.
		if(!StringUtils.isBlank(policyObjClassFilterLogic))
			fInfo.setPolicyFilterLogic("(" + policyObjClassFilterLogic + ")");
	}

	private void copyPolicyFilters(String prefix, FilterInfo fInfo, FilterInfo policyFilterInfo, String policyClassName, int index, ReportContent content, PRThread thread)
	{
		// The policy's own logic is wrapped in parentheses before it becomes the starting policy
		// logic of fInfo.
		if(!StringUtils.isBlank(policyFilterInfo.getLogic()))
			policyFilterInfo.setLogic("(" + policyFilterInfo.getLogic() + ")");
		fInfo.setPolicyFilterLogic(policyFilterInfo.getLogic());
		for(Filter filter: policyFilterInfo.getFilters())
		{
			// A new Filter is built from each policy filter, so the label, policy flags and
			// prefixed operand set below go on the new one.
			Filter f = new Filter(filter);
			prefixFilterLabelWithPolicy(prefix, f, fInfo, index);
			f.setPolicyCondition(true);
			f.setPolicyClassName(policyClassName);
			setPrefixForLeftOperand(f.getLeftOperand(), prefix, content, thread);
			fInfo.getFilters().add(f);
		}
	}
	private void setPrefixForLeftOperand(Filter.SelectionField leftOperand, String prefix, ReportContent content, PRThread thread) 
	{
		// Columns of the base table keep their names unchanged. For a join, each dot-leading
		// function parameter or plain column gets the prefix, so prefix J1 turns ".Name" into
		// "J1.Name".
		if(ValidationUtils.isBasePrefix(prefix, content))
			return;

		if(leftOperand.isFunction())
		{
			Function function = FunctionReferenceParser.getInstance().parse(leftOperand.getName(),thread,content);
			for(FunctionParameter param: function.getParameters())
			{
				if(param.getName().indexOf(".") == 0)
					param.setName(prefix + param.getName());
			}
			leftOperand.setFunction(function);
		}
		else
			leftOperand.setName(prefix + leftOperand.getName());
	}
	private void prefixFilterLabelWithPolicy(String prefix, Filter filter, FilterInfo fInfo, int index)
	{
		String filterLogic = fInfo.getPolicyFilterLogic();

		// Four replacements cover a label between spaces, after "(", before ")" and alone in
		// parentheses. With prefix J1 and index 0, "(A AND B)" becomes "(J1POLICY0A AND B)" when
		// processing A, and B's later pass completes it.
		filterLogic = filterLogic.replace(" " + filter.getLogic() + " ", " " + prefix + "POLICY" + index + filter.getLogic() + " ");
		filterLogic = filterLogic.replace("(" + filter.getLogic() + " ", "(" + prefix + "POLICY" + index + filter.getLogic() + " ");
		filterLogic = filterLogic.replace(" " + filter.getLogic() + ")", " " + prefix + "POLICY" + index + filter.getLogic() + ")");
		filterLogic = filterLogic.replace("(" + filter.getLogic() + ")", "(" + prefix + "POLICY" + index + filter.getLogic() + ")");
		
		fInfo.setPolicyFilterLogic(filterLogic);

		// The filter's own label gets the same prefix and index, so it still matches its token in
		// the rewritten logic.
		filter.setLogic(prefix + "POLICY" + index + filter.getLogic());
	}
	private String updatePolicyFilterLogic(FilterInfo fInfo, String policyObjClassFilterLogic,
			String prefix, List<String> classList, int index, String baseTablePrefix)
	{
		StringBuilder sb = new StringBuilder();
		if(!StringUtils.isBlank(policyObjClassFilterLogic))
			sb.append(policyObjClassFilterLogic).append(" OR ");

		// The label is built from prefix and index. With prefix J1 and index 1, an earlier "(
		// J1AutoAddedPolicyObjClass0 AND (P) )" becomes that text followed by " OR (
		// J1AutoAddedPolicyObjClass1 AND (Q) )".
		String logic = prefix + "AutoAddedPolicyObjClass" + index;
		fInfo.getFilters().add(getPolicyClassFilter(prefix, classList, logic, baseTablePrefix));
		sb.append("( ").append(logic);
		if(!StringUtils.isBlank(fInfo.getPolicyFilterLogic()))
			sb.append(" AND ").append(fInfo.getPolicyFilterLogic());
		sb.append(" )");
		return sb.toString();
	}
	private void copyPolicyPagesAndParamsToContent(ReportContent content, ReportContent policyContent)
	{
		// Policy pages, classes and parameters are appended to the report content, so policy
		// filters that refer to them can be resolved.
		for(PageClass pageClass: policyContent.getPagesAndClasses())
			content.getPagesAndClasses().add(pageClass);

		for(Parameter param: policyContent.getParameters())
			content.getParameters().add(param);
	}
	private Filter getPolicyClassFilter(String prefix, List<String> classList, String logic, String baseTablePrefix)
	{

		Filter f = new Filter();
		// On the base table the column stays unqualified; the runtime name always uses the quoted
		// prefix.
		if(prefix.equals(baseTablePrefix))
			f.getLeftOperand().setName(".pxObjClass");
		else
			f.getLeftOperand().setName(prefix + ".pxObjClass");

		f.setRuntimeName(new Value(StringUtils.quote(prefix) + ".pxObjClass"));
		StringBuilder sb = new StringBuilder();
		String sep = "";
		// Classes [A, B] give "\"A\",\"B\"" normally and "A,B" for search content, joined as one
		// right operand for an EQ filter.
		for(String className: classList)
		{
			sb.append(sep);
			if(fromSearch)
				sb.append(className);
			else
				sb.append("\"").append(className).append("\"");
			sep= ",";
		}
		f.getRightOperand().setName(sb.toString());
		f.setOperationType(OperationType.EQ);
		f.setLogic(logic);
		f.setPolicyCondition(true);
		return f;
	}
	private List<String> getFilteredClassList(List<String> classList, Optional<Filter> objClassfilter, PRThread thread)
	{
		if(objClassfilter.isPresent())
		{
			classList = ObjClassFilterUtils.applyFilter(classList, objClassfilter.get(), thread);
		}
		return classList;
	}
	private Optional<Filter> getObjClassfilter(ReportContent content, ParameterPage paramPage, PRThread thread)
	{
		// Only the first pxObjClass filter with non-blank logic is used. If it is ORed, the flag
		// is set and no filter is returned.
		Iterator it = content.getFilterInfo().getFilters().iterator();
		while(it.hasNext())
		{
			Filter f = (Filter)it.next();
			if(f.getLeftOperand().getName().equals(".pxObjClass")
					&& !StringUtils.isBlank(content.getFilterInfo().getLogic()))
			{
				List<String> tokens = LogicUtils.getTokenListFromLogic(content.getFilterInfo().getLogic(), content.getFilterInfo().getFilters(), false, "",thread);
				isObjClassORed = ObjClassFilterUtils.isObjClassORed(tokens,f.getLogic());
				if(isObjClassORed)
					return Optional. empty();
				if(!StringUtils.isBlank(content.getFilterInfo().getLogic()) && StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()))
					content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ")");
				// resolve the pxObjClass filter and its values
				FiltersResolver filtersResolver = new FiltersResolver();
				filtersResolver.resolveFilter(f, content, thread);
				if(f.getRightOperand().isLateResolve())
					new RuntimeResolver().resolveFilterValue(f, content.getFilterInfo(), content, false, paramPage, thread);
				// The resolved runtime values move into the returned copy and are cleared from the
				// report's filter.
				Filter objClassFilter = new Filter(f);
				for(Value value: f.getRuntimeValues())
					objClassFilter.getRuntimeValues().add(value);
				f.getRuntimeValues().clear();
				return Optional.of(objClassFilter);
			}
		}
		return Optional. empty();
	}
	private List<String> getDefaultClassForSecurity(ReportContent content, Optional<Filter> objClassFilter)
	{
		List<String> classesForSecurityCheck = new ArrayList<>();
		// With no filter, the report class is checked. EQ takes the resolved values, and any other
		// operator yields an empty list, which sends native SQL to the all-classes-in-table
		// fallback.
		if(!objClassFilter.isPresent())
			classesForSecurityCheck.add(content.getBasicInfo().getClassName());
		else if(objClassFilter.get().getOperationType() == OperationType.EQ)
		{
			for(Value value: objClassFilter.get().getRuntimeValues())
			{
				classesForSecurityCheck.add(value.getResolvedValue());
			}

		}
		return classesForSecurityCheck;
	}
	private List<String> getAllClassesInTable(String className, PRThread thread)
	{
		List<String> classList = new ArrayList<>();
		DatabaseTableImpl dt;
		try
		{
			// Lists every class definition mapped to the same table as the given class.
			ClassDefinition classDef = thread.getDatabase().getClassDef(className);
			dt = (DatabaseTableImpl)classDef.getTable();

			Collection<ClassDefinition> classesMapped = PREngineProvider.getData().getClassMap().getClassesInTable(dt, (IPRThread) thread);
			for(ClassDefinition cd: classesMapped)
			{
				String classInTable = cd.getName();
				classList.add(classInTable);	
			}
		}
		catch (DatabaseException e)
		{
			// Lookup failures are logged and abort resolution instead of returning a partial list.
			oLog.error("Caught exception while getting the classes in table ", e);
			throw new UnexpectedResolveReportException(e);
		}
		return classList;
	}
	private Filter getFilter(Index ind)
	{
		// The filter's logic label is the index prefix itself, matching the token that
		// updateFilterLogic adds.
		return createFilter(ind.getPrefix() + ".pxIndexPurpose", ind.getName(), OperationType.EQ,  ind.getPrefix());
	}
	private Filter createFilter(String leftOperand, String rightOperand, OperationType opType, String logic)
	{
		Filter f = new Filter();
		f.getLeftOperand().setName(leftOperand);
		f.getRightOperand().setName(rightOperand);
		f.setOperationType(opType);
		f.setLogic(logic);
		return f;
	}
	private void updateFilterLogic(Index ind)
	{
		String logic = ind.getFilterInfo().getLogic();
		// Blank logic becomes just the prefix. Otherwise it is ANDed, so logic "1" with prefix I1
		// becomes "1 AND I1".
		if(StringUtils.isBlank(logic))
			logic = ind.getPrefix();
		else
			logic = logic + " AND " + ind.getPrefix();
		ind.getFilterInfo().setLogic(logic);
	}
	private void addDummyFilter(ReportContent policyContent)
	{
		//clear all existing filters
		policyContent.getFilterInfo().getFilters().clear();
		// The policy is left with one NEQ filter labelled Dummy, and the policy logic is set to
		// that label.
		Filter f = new Filter();
		f.getLeftOperand().setName("@@pxUpperCase(\"Dummy\")");
		f.getRightOperand().setName("DUMMY");
		f.setOperationType(OperationType.NEQ);
		f.setLogic("Dummy");
		policyContent.getFilterInfo().getFilters().add(f);
		policyContent.getFilterInfo().setLogic("Dummy");
	}

	@Override
	public String getName()
	{
		// Name under which this resolver identifies itself.
		return "SecurityPolicy";
	}
}
