package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/*
 * This class will perform all the join related activities.
 * All the join criteria for joined pages/join rules will be
 * resolved here.
 */
public class JoinsResolver extends FiltersResolver {
	
	private static final String VERSION = ModuleVersion.register("$Id: JoinsResolver.java 193197 2016-05-17 08:48:57Z SampleAuthor $");
	static final LogHelper oLog = new LogHelper(JoinsResolver.class);

	/**
	 * Runs in a fixed order: runtime logic is seeded first so the generated tenant, class and
	 * policy criteria are ANDed onto it, and join filters are resolved before prefixes are
	 * checked.
	 */
	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		
		//Initialize Runtime logic with logic on UI rendering
		initRuntimeFilterLogic(content);
		
		//add generate filters
		addGeneratedFilters(content, thread);
		
		// Resolve filters in Joins and make sure that all the fields used in join filter conditions  
		// are already accounted. 
		resolveJoins(content, thread);
		
		//Validate join conditions
		validateJoinConditions(content, thread);
		
	}
	
	private void initRuntimeFilterLogic(ReportContent content) {
		for (Join join: content.getJoins()) {
			FilterInfo fi = join.getFilterInfo();
			// Wraps the designer logic in parentheses so the " AND ..." terms appended later
			// cannot change how its ORs group. An existing runtime logic is left untouched.
			if(!StringUtils.isBlank(fi.getLogic()) && StringUtils.isBlank(fi.getRuntimeLogic()))
				fi.setRuntimeLogic("(" + fi.getLogic() + ")");
		}
	}
	
	private void addGeneratedFilters(ReportContent content, PRThread thread) {
		for (Join join : content.getJoins()) {
			// Each join gets criteria only for the tables its own ON clause refers to, not for
			// every table in the report.
			setGeneratedFilterCriteriaInOnClause(join, content, thread);
		}
	}
	
	private void resolveJoins(ReportContent content, PRThread thread) {
		List<String> prefixes = new ArrayList<String>();
		for(Join join: content.getJoins()) {
			
			// Join prefixes must be unique across the report. A repeated prefix raises a
			// validation error before its filters are resolved.
			if(!prefixes.contains(join.getPrefix()))
				prefixes.add(join.getPrefix());
			else {
				ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", 
						"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzUniqueJoinPrefixViolation\t"+join.getPrefix()),
						content);
			}
			
			super.resolveFilters(join.getFilterInfo(), content, thread);
		}
	}
	
	/**
	 * A join condition should "only" have the current table and previously used table columns.
	 * If we use a future defined table column in the join condition, then we need to throw the exception.
	 * i.e. AS D JOIN A on A.pyID = D.PyID - is wrong
	 * For example: A INNER JOIN B INNER JOIN C on B.xyz = A.xyz and C.pyType = A.PyType is not allowed
	 * where as --> A INNER JOIN B on B.xyz = A.xyz INNER JOIN C on C.pyType = A.PyType is allowed
	 */
	private void validateJoinConditions(ReportContent content, PRThread thread) {
		
		// Holds the base table plus every join seen so far, so a condition may refer only to
		// tables declared at or before its own join.
		Set<String> prefixes = new HashSet<String>();
		prefixes.add(content.getBasicInfo().getBaseTablePrefix());
		
		for(Join join: content.getJoins()) {
			
			prefixes.add(join.getPrefix());
			
			for(Filter filter: join.getFilterInfo().getFilters()) {
				
				// Only direct column references carry a table prefix to check. Other operand
				// kinds, such as constants or parameters, are skipped.
				if(ValidationUtils.isDirectReference(filter.getLeftOperand().getReferenceType())) {
					if(!prefixes.contains(filter.getLeftOperand().getPrefix())) {
						ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", 
								"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzReorderJoinCondition\t"+filter.getLeftOperand().getPrefix()),
								content);
					}	
				}
				
				if(ValidationUtils.isDirectReference(filter.getRightOperand().getReferenceType())) {
					if(!prefixes.contains(filter.getRightOperand().getPrefix())) {
						ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", 
								"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzReorderJoinCondition\t"+filter.getRightOperand().getPrefix()),
								content);
					}
				}
			}
		}
	}

	/*
	 * Adds tenant and class criteria for every prefix used in the join criteria.
	 */
	private void setGeneratedFilterCriteriaInOnClause(Join join, ReportContent content, PRThread thread) {
		
		// A TreeSet keeps the prefixes sorted, so the generated criteria and the logic string are
		// built in the same order on every run.
		Set<String> filterPrefixes = getAllPrefixes(join, content);
		
		for (String prefix : filterPrefixes) {
			addTenantCriteriaForPrefix(prefix, join, content, thread);
			addJoinCriteriaForPrefix(prefix, join, content, thread);
		}
		
	}
	
	private Set<String> getAllPrefixes(Join join, ReportContent content) {
		
		Set<String> filterPrefixes = new TreeSet<String>();
		
		//Parse all the prefixes to consider for TenantID/ClassName filters on JOIN--> Table 1, Table2.....
		for (Filter f : join.getFilterInfo().getFilters()) {
			String prefixToAdd = getPrefix(f.getLeftOperand().getName(), content);
			if(prefixToAdd != null)
				filterPrefixes.add(prefixToAdd);
			
			prefixToAdd = getPrefix(f.getRightOperand().getName(), content);
			if(prefixToAdd != null)
				filterPrefixes.add(prefixToAdd);
		}		
		
		return filterPrefixes;
	}
	
	private String getPrefix(String reference, ReportContent content) {
		
		String baseTablePrefix = content.getBasicInfo().getBaseTablePrefix();
		String prefixToAdd = baseTablePrefix;
		// An index of 0 means a leading dot, as in ".pyID", which is a base-table property and
		// keeps the base prefix. "B.pyID" yields "B".
		if (reference.indexOf(".") > 0) { //If data obj property, then extract prefix
			prefixToAdd = reference.substring(0, reference.indexOf("."));
			
			// Quoted join prefixes are unquoted before hashing so they match the stored form. The
			// base prefix is never unquoted.
			if(!prefixToAdd.equals(baseTablePrefix) && prefixToAdd.startsWith("\"") && prefixToAdd.endsWith("\""))
				prefixToAdd = StringUtils.unquote(prefixToAdd);
			
			prefixToAdd = ResolverUtils.getHashedPrefix(content, prefixToAdd);
		}
		
		boolean isSubReportPrefix = ValidationUtils.isSubReportPrefix(prefixToAdd, content.getSubreports());
		if((ValidationUtils.isBasePrefix(prefixToAdd, content) || ValidationUtils.isJoinPrefix(prefixToAdd, content)) && !isSubReportPrefix) {/* If a join/base prefix then proceed */
			
			return prefixToAdd;
		} else {
			// A subreport prefix maps to the base table, so class and tenant criteria are still
			// applied to the outer table when a subreport is referenced. Other unknown prefixes
			// yield null and are skipped.
			if(isSubReportPrefix/*Aggregate Sub-reports*/)
				return baseTablePrefix;/*Apply pxObjClass/tenantID for S1 if it is used in S2*/
			
			return null;
		}
	}

	private void addTenantCriteriaForPrefix(String prefix, Join join,
			ReportContent content, PRThread thread) {
		
		String className = null;
		if (prefix.equals(content.getBasicInfo().getBaseTablePrefix()))
			className = content.getBasicInfo().getClassName();
		else //Join prefix then find class name other way
			className = CommonUtils.getClassNameForJoinPrefix(prefix, content.getJoins());
		
		CommonUtils.addTenantCriteriaForPrefixAndVisibility(join.getFilterInfo(), className, prefix, thread);
	}

	
	// Adds pxObjClass and pxPolicy filters on every table whose data is being used in the report.
	protected void addJoinCriteriaForPrefix(String prefix, Join join, ReportContent content, PRThread thread) {

		String filterName = null;
		String filterValue = null;
		OperationType filterOperation = OperationType.EQ;
		
		if (prefix.equals(content.getBasicInfo().getBaseTablePrefix())) {
			filterName = ".pxObjClass";
			filterValue = content.getBasicInfo().getClassName();
		} else {
			filterName = prefix+".pxObjClass";
			filterValue = CommonUtils.getClassNameForJoinPrefix(prefix, content.getJoins());		
		}
		
		try {
			// With no exposed pxObjClass column and no policy logic there is nothing to add. A
			// policy still proceeds even when the class column is not exposed.
			if(!DatabaseUtils.isObjClassExposed(filterValue, thread) && StringUtils.isBlank(join.getFilterInfo().getPolicyFilterLogic()))
				return;
		} catch (DatabaseException e) {
			throw new UnexpectedResolveReportException(e);
		}
		
		//If policy on base class and current preifx is master, then add join policy which was defined on table, after adjusting the field name
		if(prefix.equals(content.getBasicInfo().getBaseTablePrefix()) && content.getBasicInfo().isPolicyDefinedOnBaseClass()) {
			
			String policyFilterLogic = content.getFilterInfo().getPolicyFilterLogic();
			List<String> tokens = LogicUtils.getTokenListFromLogic(policyFilterLogic, content.getFilterInfo().getFilters(), false ,"",thread);
			
			for(String token: tokens) {
				if(!token.equals("(") && !token.equals(")") && !token.equals("AND") && !token.equals("OR")) {
					for(Filter f: content.getFilterInfo().getFilters()) {
						if(token.equals(f.getLogic())) {
							Filter filter = new Filter(f);
							join.getFilterInfo().getFilters().add(filter);
							break;
						}
					}
				}
			}
			
			String logic = join.getFilterInfo().getRuntimeLogic();
			if(!StringUtils.isBlank(logic))
				logic += " AND ";
			logic += policyFilterLogic;
			
			join.getFilterInfo().setRuntimeLogic(logic);
			
			return;//pxObjClass filter is already added via filters from base report
		}
		
		//If policy on join class, then add policy filter
		if(prefix.equals(join.getPrefix()) && !StringUtils.isBlank(join.getFilterInfo().getPolicyFilterLogic())) {
			
			String policyFilterLogic = join.getFilterInfo().getPolicyFilterLogic();
			
			String logic = join.getFilterInfo().getRuntimeLogic();
			if(!StringUtils.isBlank(logic))
				logic += " AND ";
			logic += policyFilterLogic;
			
			join.getFilterInfo().setRuntimeLogic(logic);
			
			return;
		}
		
		try {
			if(!DatabaseUtils.isObjClassExposed(filterValue, thread))
				return;
		} catch (DatabaseException e) {
			throw new UnexpectedResolveReportException(e);
		}
		
		// The label "<prefix>AutoAddedObjClass" marks the generated filter, so a second call for
		// the same prefix adds nothing.
		if(isPrefixAdded(prefix+"AutoAddedObjClass", join.getFilterInfo().getFilters()))
			return;
		
		boolean isClassGroup = CommonUtils.isClassGroup(filterValue, thread);
		// For a class group, a prefix match covers every class beneath it, such as "Work-X"
		// matching "Work-X-Sub".
		if(isClassGroup)
			filterOperation = OperationType.STARTSWITH;
		
		Filter f = getJoinCriteria(filterName, filterValue, filterOperation, prefix+"AutoAddedObjClass", content);
		join.getFilterInfo().getFilters().add(f);
		
		String logic = join.getFilterInfo().getRuntimeLogic();
		if(!StringUtils.isBlank(logic))
			logic += " AND ";
		logic += prefix+"AutoAddedObjClass";
		join.getFilterInfo().setRuntimeLogic(logic);
		
	}
	
	private Filter getJoinCriteria(String leftOperand, String rightOperand, OperationType opType, String logic, ReportContent content) {
		
		Filter f = new Filter();
		f.getLeftOperand().setName(leftOperand);
		
		// when the classOverride field is being applied--> override the generated class criteria with the same
		FilterInfo.ClassOverride classOverride = content.getFilterInfo().getClassOverride();
		String unionOverride = content.getFilterInfo().getUnionClassOverride();
		
		// A class override on the same field replaces the generated criterion. For subreports it
		// applies only when the subreport has its own filter logic.
		if(classOverride != null && leftOperand.equals(classOverride.getName()) && (!content.getBasicInfo().isSubReport() || !StringUtils.isBlank(content.getFilterInfo().getLogic()))) {
			
			if(!StringUtils.isBlank(unionOverride)) {
				// A union override is written as a quoted list, but the operation is still EQ.
				f.getRightOperand().setName(formatClassName(unionOverride));
				f.setOperationType(OperationType.EQ);
			} else {
				f.getRightOperand().setName(classOverride.getValue());
				f.setOperationType(classOverride.getOperationType());
			}
			
		} else {
			f.getRightOperand().setName(rightOperand);
			f.setOperationType(opType);
		}
		
		f.setLogic(logic);
		
		return f;
	}
	
	/**
	 * This method formats the class names separarted by comma with quotes
	 */
	private String formatClassName(String className) {

		String formattedClass = "";
		if (!StringUtils.isBlank(className)) {
			// Spaces are stripped and each name is quoted, for example "A, B" becomes
			// "\"A\",\"B\"". A blank input is returned unchanged.
			List<String> listOfClasses = new ArrayList<String>(Arrays.asList(className.replaceAll(" ", "").split(",")));
			for (String clazz : listOfClasses) {
				formattedClass += ("\"" + clazz + "\",");
			}
			return formattedClass.substring(0, formattedClass.lastIndexOf(","));
		}

		return className;
	}
	
	private boolean isPrefixAdded(String prefix, List<Filter> filters) {
		
		for(Filter f: filters) {
			if(prefix.equals(f.getLogic())) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String getName(){
		return "Join";
	}

}
