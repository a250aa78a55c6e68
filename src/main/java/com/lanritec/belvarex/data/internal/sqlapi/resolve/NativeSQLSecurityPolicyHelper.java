/*
 * Adds attribute-based access control policy filters to a native SQL query. The base class's
 * policy filters are looked up first and kept in a field. Each join's class then gets its own
 * policies merged into its join condition, and the base class filters go into a join condition or
 * into the main WHERE filter set. Each lookup builds a child NativeSQLContent for the class,
 * copies the parent's pxObjClass filter into it, runs it through the SQL report executor in
 * resolution mode and returns the resulting filter info. addSecurityPolicyFiltersForBaseClass must
 * run before addSecurityPolicyFiltersForJoins, which reads the stored base class filters.
 */
package com.lanritec.belvarex.data.internal.sqlapi.resolve;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

public class NativeSQLSecurityPolicyHelper
{
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLSecurityPolicyHelper.java 207411 2016-08-09 07:13:41Z jdoe $"); 
	/**
	 * Set by the pxObjClass filter examined in the current lookup; a policy lookup with this set fails validation.
	 */
	private boolean isObjClassORed = false;
	private static final String NO_PREFIX_OBJCLASS = ".pxObjClass";
	/**
	 * Base class policy filters kept by addSecurityPolicyFiltersForBaseClass; stays null when the
	 * query reads from a subquery, the lookup returns null or no filters, or the statement is an
	 * INSERT or MERGE.
	 */
	private FilterInfo baseClassPolicyInfo = null;
	private static final LogHelper oLog = new LogHelper(NativeSQLSecurityPolicyHelper.class);
	
	void addSecurityPolicyFiltersForBaseClass(NativeSQLContent content, PRThread thread)
	{
		if(content.getFromSubQueryContent() == null)
		{
			FilterInfo policyFInfo = getSecurityPolicyFilters(content,content.getBasicInfo().getClassName(),thread,content.getBasicInfo().getBaseTablePrefix());
			if(policyFInfo != null && !policyFInfo.getFilters().isEmpty())
			{
				// Policies cannot be applied to inserted or merged rows, so the alert is logged
				// and the filters are dropped rather than stored.
				if (content.isInsertWithValues() || content.getBasicInfo().isInsertWithSelect() || content.isMergeWithValue()){
					oLog.alertSecurity(SecurityAlertCode.SECU0012,"Access control policies cannot be enforced in SQL INSERT and MERGE statements");
					return;
				}
				baseClassPolicyInfo = policyFInfo;
			}
		}
	}
	
	void addSecurityPolicyFiltersForJoins(NativeSQLContent content,PRThread thread)
	{
		boolean addBaseClassFilters = true;
		for(Join join : content.getJoins())
		{
			// Joins on a WITH query get no policy lookup.
			if(join.isWithQuery())
			{
				continue;
			}
			FilterInfo policyFInfo = getSecurityPolicyFilters(content, join.getClassName(), thread,join.getPrefix());
			// A cartesian join with policies is turned into an INNER join so the policy filters
			// added to its join condition take effect.
			if((join.getType() == JoinType.CARTESIANPRODUCT) && policyFInfo != null)
			{
				join.setType(JoinType.INNER);
			}
			processPolicyFiltersForJoin(join.getFilterInfo(), policyFInfo, join.getPrefix(),true);
			// Base class filters enter this join's condition only in place of an auto-added
			// pxObjClass filter for the base prefix; the result records whether that happened.
			boolean baseClassFiltersAdded = processPolicyFiltersForJoin(join.getFilterInfo(), baseClassPolicyInfo, content.getBasicInfo().getBaseTablePrefix(),false);
			// A RIGHT OUTER join also pushes its own policy into the main WHERE filters, again
			// only in place of an auto-added pxObjClass filter, and base class filters already in
			// its join condition are not repeated in WHERE; with several such joins the last one
			// decides.
			if(join.getType() == JoinType.RIGHTOUTER)
			{
				processPolicyFiltersForJoin(content.getFilterInfo(), policyFInfo, join.getPrefix(),false);
				addBaseClassFilters = !baseClassFiltersAdded;
			}
		}
		if(addBaseClassFilters)
			addPolicyFilters(content.getFilterInfo(), baseClassPolicyInfo);
	}
	
	/**
	 * Replaces a pxObjClass filter for prefix with the policy filters and reports whether they
	 * were added. With skipCheck true the first matching filter is removed, if any, and the
	 * policies are always added; with false only a filter whose logic token equals prefix +
	 * "AutoAddedObjClass" qualifies, and nothing is added without one. A match is named
	 * .pxObjClass with this prefix, or named prefix + ".pxObjClass", e.g. B.pxObjClass for prefix
	 * B.
	 */
	private boolean processPolicyFiltersForJoin(FilterInfo fInfo,FilterInfo policyFInfo,String prefix,boolean skipCheck)
	{
		if(policyFInfo == null)
			return false;
		String baseObjClass = prefix + NO_PREFIX_OBJCLASS;
		String autoAddedObjClass = prefix+"AutoAddedObjClass";
		Filter tempF = null;
		for(Filter f : fInfo.getFilters())
		{
			if((skipCheck || autoAddedObjClass.equals(f.getLogic())) && 
					(f.getLeftOperand().getName().equals(NO_PREFIX_OBJCLASS) && prefix.equals(f.getLeftOperand().getPrefix()) ||
							f.getLeftOperand().getName().equals(baseObjClass)))
			{
				tempF = f;
				break;
			}
		}
		removeObjClassFilter(tempF, fInfo);
		if(!skipCheck && tempF == null)
			return false;
		addPolicyFilters(fInfo, policyFInfo);
		return true;
	}
	
	private void addPolicyFilters(FilterInfo filterInfo,FilterInfo policyFInfo)
	{
		if(policyFInfo == null)
			return;
		filterInfo.getFilters().addAll(policyFInfo.getFilters());
		String newLogic;
		String existingRunTimeLogic = filterInfo.getRuntimeLogic();
		if(!StringUtils.isBlank(existingRunTimeLogic))
		{
			// Example: existing runtime logic "1 OR 2" and policy logic "3" give "(1 OR 2) AND
			// (3)", so the parentheses stop the existing OR from widening past the policy.
			newLogic =  "(" + existingRunTimeLogic + ") AND (" + policyFInfo.getPolicyFilterLogic() + ")";
		}
		else
		{
			newLogic = policyFInfo.getPolicyFilterLogic();
		}
		filterInfo.setRuntimeLogic(newLogic);
		// Both the declared and the runtime logic are overwritten with the combined expression.
		filterInfo.setLogic(newLogic);
		
	}
	
	/**
	 * Returns the policy filters for className, or null when ABAC is disabled or the class defines
	 * no policy.
	 */
	private FilterInfo getSecurityPolicyFilters(NativeSQLContent parentContent, String className, PRThread thread,
	        String baseTablePrefix)
	{
		if (!thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled())
		{
			return null;
		}
		NativeSQLContent content = new NativeSQLContent();
		content.getBasicInfo().setContentSource("SOURCE_NATIVESQL");
		content.getBasicInfo().setClassName(className);
		// The results page name comes from the current time in milliseconds; the page is removed
		// after the run.
		content.getBasicInfo().setResultsPageName("RV" + System.currentTimeMillis());
		content.getBasicInfo().setSelectAllFromSource(true);
		String currentWorkPool = thread.getThreadPage().getString(".pxCurrentWorkPool");
		content.getRuntimeInfo().setWorkPool(currentWorkPool);
		// In query-only mode the child is not linked to the parent; its prepared values are copied
		// to the parent at the end instead.
		if(!parentContent.getBasicInfo().isQueryOnlyMode())
			content.getBasicInfo().setParent(parentContent);
		content.getBasicInfo().setReplacePreparedValues(parentContent.getBasicInfo().isReplacePreparedValuesSet());
		content.getBasicInfo().setBaseTablePrefix(baseTablePrefix);
		String securityFilterMode = parentContent.getBasicInfo().getSecurityFilterMode();
		if ( StringUtils.isBlank(securityFilterMode) ) {
			securityFilterMode = "Read";
		}
		content.getBasicInfo().setSecurityFilterMode( securityFilterMode );
		FilterInfo fInfo = parentContent.getFilterInfo();
		// True for the base class lookup, which lets an unprefixed pxObjClass filter count as the
		// base class's.
		boolean isParentContent = parentContent.getBasicInfo().getBaseTablePrefix().equals(baseTablePrefix);
		Filter objClassFilter = null;
		// Reset before each lookup so a flag from an earlier class cannot fail this one.
		isObjClassORed = false;
		objClassFilter= addObjClassFilterIfPresent(fInfo, content,thread, baseTablePrefix, isParentContent);
		FilterInfo policyFilterInfo=getSecurityPolicyFiltersForClass(content, thread);
		validatePoliciesExistWhenObjClassORed(content, policyFilterInfo);
		// The pxObjClass filter copied into the child is removed from the parent only when
		// policies came back.
		removeObjClassFilter(policyFilterInfo !=null ? objClassFilter : null, fInfo);
		if(parentContent.getBasicInfo().isQueryOnlyMode())
			parentContent.setSecurityPreparedValues(content.getPreparedValues());
		return policyFilterInfo;
	}
	
	private void validatePoliciesExistWhenObjClassORed(NativeSQLContent content, FilterInfo policyFilterInfo)
    {
		if(policyFilterInfo != null && isObjClassORed)
    	{
    		String msg="pxObjClass cannot be associated with OR in the filter logic when security policies exist";
    		if(content.getBasicInfo().getParent() != null)
    			content.getBasicInfo().getParent().getMessages().add(msg);
    		else
    			content.getMessages().add(msg);
    		// The message goes on the parent when one is linked, otherwise on the child, before
    		// ValidationUtils raises it.
    		ValidationUtils.throwException(msg,content);
    	}
    }
	
	private void removeObjClassFilter(Filter objClassFilter,FilterInfo filterInfo)
	{
		if(objClassFilter != null)
		{
			filterInfo.getFilters().remove(objClassFilter);
			// The filter's logic token is also taken out of the runtime expression.
			String newLogic = LogicUtils.removeTokenFromExpression(filterInfo.getRuntimeLogic(), objClassFilter.getLogic());
			// "EMPTY_STRING" marks an expression with no tokens left
			if(newLogic.equals("EMPTY_STRING"))
			{
				newLogic = "";
			}
			filterInfo.setRuntimeLogic(newLogic);
		}
	}
	
	private Filter addObjClassFilterIfPresent(FilterInfo parentFilterInfo,NativeSQLContent content,PRThread thread,String basePrefix,boolean isParentContent)
	{
		// Only the first pxObjClass filter matching the prefix is used.
		for(Filter f : parentFilterInfo.getFilters())
		{
			if(isObjClassFilter(basePrefix, f, isParentContent))
			{
				return processObjClassFilter(parentFilterInfo, content, thread, f);	
			}
		}
		return null;
	}
	
	private Filter processObjClassFilter(FilterInfo parentFilterInfo,NativeSQLContent content,PRThread thread,Filter f)
	{
		// When pxObjClass sits in an OR, nothing is copied to the child and null is returned, so
		// the parent keeps the filter and the flag makes any policy hit fail validation.
		isObjClassORed = isObjClassORed(parentFilterInfo,f,thread);
		if(isObjClassORed)
			return null;
		else
		{
			addFilterAndSetLogic(content, f);
			return f;
		}
	}
	
	private boolean isObjClassFilter(String basePrefix,Filter f,boolean isParentContent)
	{
		// An unprefixed pxObjClass counts only for the base class lookup; otherwise its prefix
		// must equal basePrefix.
		return NO_PREFIX_OBJCLASS.equals(f.getLeftOperand().getName()) && (isParentContent && f.getLeftOperand().getPrefix() == null ||
				basePrefix.equals(f.getLeftOperand().getPrefix()));
	}
	
	private void addFilterAndSetLogic(NativeSQLContent content,Filter f)
	{
		// The copy is renamed to the unprefixed .pxObjClass because the child queries this class
		// alone.
		Filter newFilter = new Filter(f);
		newFilter.getLeftOperand().setName( NO_PREFIX_OBJCLASS);
		convertMVToString(f, newFilter);
		Object[] opInfo = f.getOperationType().getRuntimePrefixSuffixAndOperation();
		OperatorType runtimeFilterOperation = (OperatorType) opInfo[0];
		if(runtimeFilterOperation == OperatorType.LIKE || runtimeFilterOperation == OperatorType.NOTLIKE)
		{
			// Percent wildcards are stripped from LIKE and NOT LIKE values, e.g. %abc% becomes
			// abc.
			newFilter.getRightOperand().setName(newFilter.getRightOperand().getName().replace("%", ""));
		}
		content.getFilterInfo().getFilters().add(newFilter);
		// The child's logic is just this filter's token.
		content.getFilterInfo().setLogic(f.getLogic());
		content.getFilterInfo().setRuntimeLogic(f.getLogic());
	}
	
	private void convertMVToString(Filter f,Filter newFilter)
	{
		// Two or more runtime values become one right operand name, each value quoted by
		// StringUtils.quote and joined with commas; a single value leaves the copied name alone.
		if (f.getRuntimeValues().size() > 1 ) 
		{
			DelimitedStrings delimitedString = new DelimitedStrings(",");
			for ( Value val : f.getRuntimeValues() ) {
				delimitedString.add( StringUtils.quote(val.getResolvedValue()));
			}
			newFilter.getRightOperand().setName(delimitedString.toString());
		}
	}
	
	private FilterInfo getSecurityPolicyFiltersForClass(NativeSQLContent content, PRThread thread) 
	{
		content.setResolutionMode(true);
		ClipboardPage tempPage = thread.createPage(content.getBasicInfo().getClassName(),
		        "NativeSQLTempPage");
		PegaAPI pega = (PegaAPI) thread.getPublicAPI();
		ParameterPage paramPage = thread.getPublicAPI().getParameterPage();
		// Falls back to a new parameter page when none exists.
		if ( paramPage == null ) paramPage = new ParameterPage();
		PRStackFrame frame = pega.pushStackFrame(paramPage, tempPage, true, false, PRStackFrame.Type.DEFAULT,
		        "NativeSQL", content.getBasicInfo().getClassName(), "");
		// The finally block pops the frame and removes both the temporary page and the results
		// page even when execution throws.
		try 
		{
			ReportSource.SQL.getReportExecutor().execute( content, paramPage, thread );
		}
		finally 
		{
			pega.popStackFrame(frame, false);
			thread.removePage(tempPage);
			thread.removePage(content.getBasicInfo().getResultsPageName());
		}
		// Any message the run left on the child is raised as a runtime exception.
		if(content.hasMessages())
		{
			throw new PRRuntimeException(content.getMessages().toString());
		}
		// null here means no policy for the class, which callers treat as nothing to add.
		if(!content.getBasicInfo().isPolicyDefinedOnBaseClass())
			return null;
		return content.getFilterInfo();
	}
	
	private boolean isObjClassORed(FilterInfo parentFilterInfo,Filter f,PRThread thread) 
	{
		// Tokens come from the parent's declared logic, not its runtime logic.
		List<String> tokens = LogicUtils.getTokenListFromLogic(parentFilterInfo.getLogic(),
		        parentFilterInfo.getFilters(), false, "", thread);
		return ObjClassFilterUtils.isObjClassORed(tokens,f.getLogic());
	}
}
