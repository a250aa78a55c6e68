/*
 * Builds the WITH-clause body that reduces the rule summary table to the rule instances that win
 * rule resolution for one report base table. getRuleResolutionQuery emits six named common table
 * expressions in a fixed order. Two ranked CTEs are assembled from the select, from, join and
 * where helpers, and two best-candidate CTEs read those ranked CTEs by name. A CTE of rules that
 * are not rule resolved is added, and a final union ties everything together. The instance fields
 * isMT and useLayerCakeSchemaChanges are read once at construction and steer every helper. The
 * per-call layer-cake flag chooses between joining an app_rulesets CTE and an inline ruleset index
 * subquery.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.RuleResolveContext;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates SQL query fragments to be used in the rule resolution queries.
 * 
 * The generated fragments follow this pattern:
 * 
 * rr_inheritance_[suffix] AS (
 *   ranked fragment to select resolved rules where class inheritance is taken into account in the resolution.
 * )
 * , bc_inheritance_[suffix] AS (
 *   best candidates obtained from the rr_inheritance
 * )
 * , rr_wo_inheritance_[suffix] AS (
 *   ranked fragment where class inheritance is not taken into account in the resolution.
 * )
 * , bc_wo_inheritance_[suffix] AS (
 *   best candidates obtained from the rr_wo_inheritance
 * )
 * , non_rr_rules_[suffix] AS (
 *   fragment to select the rules that are not rule resolved
 * )
 * , resolved_rules_[suffix] AS (
 *   bc_inheritance_[suffix] UNION ALL bc_wo_inheritance_[suffix] UNION ALL non_rr_rules_[suffix] 
 * )
 */
public class SqlRuleResolutionGenerator extends SqlBaseQueryGenerator implements RuleResolutionGenerator {
	
    private static final String VERSION = ModuleVersion.register("$Id: SqlRuleResolutionGenerator.java 182112 2016-03-16 14:15:05Z sampleauthor $");    
	static final LogHelper oLog = new LogHelper(SqlRuleResolutionGenerator.class);
	/**
	 * Read once when the generator is built. When true, every aliased table ("r", "c", "prbase")
	 * gets tenant conditions appended, so one instance must not be reused across environments of
	 * differing kinds.
	 */
	private boolean isMT = DataProviderBridge.get().isMultiTenantEnvironment();
    /**
     * Defaults to true when the setting is absent. When true, rule kinds are filtered on
     * pzClassType and versions are matched on the combined pzRuleSetVersionMinorPatch column. When
     * false, rule kinds come from Rule-Obj-Class lookups and versions are compared part by part in
     * the WHERE clause.
     */
    private boolean useLayerCakeSchemaChanges = PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useLayerCakeSchemaChanges", true);
	
	/**
	 * Runs setRuleResolutionTableNames before any fragment is built, since the helpers resolve
	 * table names through getTableNameForClass. The returned text starts directly with the first
	 * CTE name and has no WITH keyword, so the caller must supply it and must also define any
	 * app_rulesets CTE that the layer-cake joins refer to.
	 */
	@Override
	public String getRuleResolutionQuery(RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) throws ConfigurationException, DatabaseException {
        setRuleResolutionTableNames(thread);
		
		// Lower-cased prefix becomes the name suffix: a prefix of "PR" yields "_pr", giving names
		// like rr_inheritance_pr and resolved_rules_pr. This keeps CTE names distinct per base
		// table prefix.
		final String aliasSuffix = "_" + basicInfo.getBaseTablePrefix().toLowerCase();
		final StringBuilder sb = new StringBuilder();
		
		// Order matters: the bc_ CTEs select from the rr_ CTEs by name, and resolved_rules selects
		// from the bc_ and non_rr CTEs, so each must be declared after what it reads.
		sb.append("rr_inheritance").append(aliasSuffix).append(" AS ");
		// Rule resolution is always passed as true here. The false case belongs to non_rr_rules,
		// and appendWhereClause throws if it is asked for.
		sb.append("( ").append(getRankedFragment(rrContext, basicInfo, aliasSuffix, true, true, thread)).append(" ) ");
		
		sb.append(", ");
		sb.append("bc_inheritance").append(aliasSuffix).append(" AS ");
		sb.append("( ").append(getBestCandidatesFragment(true, rrContext, aliasSuffix, basicInfo, thread)).append(" ) ");
		
		sb.append(", ");
		sb.append("rr_wo_inheritance").append(aliasSuffix).append(" AS ");
		sb.append("( ").append(getRankedFragment(rrContext, basicInfo, aliasSuffix, false, true, thread)).append(" ) ");
		
		sb.append(", ");
		sb.append("bc_wo_inheritance").append(aliasSuffix).append(" AS ");
		sb.append("( ").append(getBestCandidatesFragment(false, rrContext, aliasSuffix, basicInfo, thread)).append(" ) ");
		
		sb.append(", ");
		sb.append("non_rr_rules").append(aliasSuffix).append(" AS ");
		sb.append("( ").append(getNonRuleResolvedRulesFragment(rrContext.isIncludeCircumstanceRules(), aliasSuffix, basicInfo, thread)).append(" ) ");
		
		sb.append(", ");
		sb.append("resolved_rules").append(aliasSuffix).append(" AS ");
		sb.append("( ").append(getResolvedRulesFragment(aliasSuffix)).append(" ) ");
		
		return sb.toString();
	}
	
	/**
	 * Every helper appends to the same builder, so the call order below is the SQL clause order;
	 * moving a call would produce invalid SQL.
	 */
	private String getRankedFragment(RuleResolveContext rrContext, BasicInfo basicInfo, String aliasSuffix, boolean isClassInheritanceEnabled, boolean isRuleResolutionEnabled, PRThread thread) {
		StringBuilder sb = new StringBuilder();
		
		// Select stmt for rr_inheritance CTE and rr_wo_inheritance CTE
		appendSelectClause(sb, basicInfo.isLayerCakeResolution(), isClassInheritanceEnabled, rrContext);
		
		// From stmt for rr_inheritance CTE and rr_wo_inheritance CTE
		appendFromClause(sb);
		
		// Inner join to the class ancestor for rr_inheritance CTE
		appendJoinToClassAncestors(sb, isClassInheritanceEnabled, rrContext.getResolveOnClass(), basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode(), thread);
		
		// Inner join to the ruleset index for rr_inheritance CTE and rr_wo_inheritance CTE
		appendJoinToRulesetIndex(sb, rrContext, aliasSuffix, basicInfo.isLayerCakeResolution(), basicInfo.getDatabaseType(), thread);
		
		// Where stmt for rr_inheritance CTE and rr_wo_inheritance CTE
		appendWhereClause(sb, isClassInheritanceEnabled, isRuleResolutionEnabled, rrContext, basicInfo, thread);
		
		return sb.toString();
	}
	
	/**
	 * rank_idx orders the candidates inside one group: lower ruleset order first, then higher
	 * pyRuleSetVersion. group_idx gives each distinct group one number across the whole result, so
	 * the best-candidate step can partition by it. Example: two rows with the same pxInsId and
	 * pyClass, from rulesets at order 1 and order 2, share a group_idx and get rank_idx 1 and 2.
	 */
	private void appendSelectClause(StringBuilder sb, boolean layerCakeResolution, boolean isClassInheritanceEnabled, RuleResolveContext rrContext) {
        final String resolveOnClass = rrContext.getResolveOnClass();
        final boolean includeCircumstanceRules = rrContext.isIncludeCircumstanceRules();
        // Circumstance columns are appended to the partition so that each circumstanced variant of
        // a rule is ranked and resolved on its own, instead of competing with the base rule.
        final String partitionClauseForCircumstanceRules = includeCircumstanceRules ? ", \"r\".pyCircumstanceProp, \"r\".pyCircumstanceVal, \"r\".pyCircumstanceDateProp, \"r\".pyCircumstanceDate, \"r\".pyRuleStarts, \"r\".pyRuleEnds" : "";
		sb.append("SELECT \"r\".pzInsKey, \"r\".pyRuleAvailable, \"r\".pyClassName, \"r\".pyRuleSet, ");

        // The selected circumstance columns are needed later: with circumstance rules included,
        // the layer-cake best-candidate join compares them against alias "s".
        if (includeCircumstanceRules) {
            sb.append("\"r\".pyCircumstanceProp, \"r\".pyCircumstanceVal, \"r\".pyCircumstanceDateProp, \"r\".pyCircumstanceDate, \"r\".pyRuleStarts, \"r\".pyRuleEnds, ");
        }    

		// Layer-cake queries order by pzRuleSetOverallOrder from the app_rulesets CTE. The other
		// path orders by pzRuleSetIndex from the ruleset index subquery, where the personal
		// ruleset row has index -1 and so ranks ahead of all others.
		if (layerCakeResolution) {
			// These columns are selected only in layer-cake mode because only the layer-cake
			// best-candidate join reads them from alias "s".
			sb.append("\"r\".pyRuleSetVersion, \"r\".pxInsId, \"r\".pyClass, ");
			
			if (isClassInheritanceEnabled) {
				// With no resolve-on class there is no "c" join, so pyClassName is part of the
				// partition and each defining class is resolved separately. With a resolve-on
				// class, pyClassName leaves the partition and ascending "c".pxHeight is the first
				// sort key. This condition must match the one in appendJoinToClassAncestors, or
				// "c" would be referenced without being joined.
				if ( StringUtils.isBlank(resolveOnClass) ) {
					sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass, \"r\".pyClassName" + partitionClauseForCircumstanceRules + " ORDER BY \"i\".\"pzRuleSetOverallOrder\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
					sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass, \"r\".pyClassName" + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
				} else {			
					sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass " + partitionClauseForCircumstanceRules + " ORDER BY \"c\".pxHeight,\"i\".\"pzRuleSetOverallOrder\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
					sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass " + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
				}
			} else {
				sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + " ORDER BY \"i\".\"pzRuleSetOverallOrder\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
				sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
			}
		} else {
			if (isClassInheritanceEnabled) {
				if ( StringUtils.isBlank(resolveOnClass) ) {
					sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass, \"r\".pyClassName" + partitionClauseForCircumstanceRules + " ORDER BY \"i\".\"pzRuleSetIndex\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
					sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass, \"r\".pyClassName" + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
				} else {
					sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + " ORDER BY \"c\".pxHeight, \"i\".\"pzRuleSetIndex\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
					sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
				}
			} else {
				sb.append("RANK() OVER (PARTITION BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + " ORDER BY \"i\".\"pzRuleSetIndex\", \"r\".pyRuleSetVersion DESC) AS \"rank_idx\", ");
				sb.append("DENSE_RANK() OVER (ORDER BY \"r\".pxInsId, \"r\".pyClass" + partitionClauseForCircumstanceRules + ") AS \"group_idx\" ");
			}
		}
	}
	
	/**
	 * Alias "r" set here is the one every other ranked-fragment helper refers to.
	 */
	private void appendFromClause(StringBuilder sb) {
		sb.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r\" ");
	}
	
	private void appendJoinToClassAncestors(StringBuilder sb, boolean isClassInheritanceEnabled, 
			                                String resolveOnClass, String resultsPageName, 
			                                boolean isQueryOnlyMode, PRThread thread) {
		// Same gate as the pxHeight ordering and the pxLeafClassName filter. All three must stay
		// in step, because they are the only places alias "c" is used.
		if (isClassInheritanceEnabled && !StringUtils.isBlank(resolveOnClass)) {
			sb.append("INNER JOIN ").append(getTableNameForClass("Data-Rule-ClassAncestor")).append(" \"c\" ");
			sb.append("ON (\"r\".pyClassName = \"c\".pxClassName) ");
			
			if (isMT) {
				sb.append(" AND ").append(getTenantConditions("\"c\"", thread, resultsPageName, isQueryOnlyMode));
			}
		}
	}
	
	private void appendJoinToRulesetIndex(StringBuilder sb, 
			                              RuleResolveContext rrContext,
			                              final String aliasSuffix, 
			                              boolean layerCakeResolution,
			                              DatabaseType databaseType,
			                              PRThread thread) {
	
		// app_rulesets plus suffix is never defined in this class; it must already be declared
		// earlier in the same WITH clause.
		if (layerCakeResolution) {
			if (useMergeJoin(databaseType)) {
				sb.append("INNER MERGE JOIN ");
			} else {
				sb.append("INNER JOIN ");
			}
			sb.append("app_rulesets").append(aliasSuffix).append(" \"i\" ");
		    sb.append("ON (\"r\".pyRuleSet = \"i\".\"pzRuleSetName\") ");
			// Same major version is required, and the rule's minor-patch value must not exceed the
			// application's. Example: a rule at '01-02' matches an application at '01-05' but not
			// one at '01-01'. The comparison is on the column values as stored.
			sb.append("AND (\"r\".pzRuleSetVersionMajor = \"i\".\"pzRuleSetVersionMajor\" AND \"r\".pzRuleSetVersionMinorPatch <= \"i\".\"pzRuleSetVersionMinorPatch\") ");
		} else {
			if (useMergeJoin(databaseType)) {
				sb.append("INNER MERGE JOIN ( ");
			} else {
				sb.append("INNER JOIN ( ");
			}

			// UNION ALL is used since the row order of this subquery does not matter and no duplicate check is needed
			sb.append("SELECT ");
			sb.append("\"i\".pzRuleSetName AS \"pzRuleSetName\", \"i\".pzRuleSetIndex AS \"pzRuleSetIndex\", \"i\".pzRuleSetVersionMajor AS \"pzRuleSetVersionMajor\", ");
			sb.append("\"i\".pzRuleSetVersionMinor AS \"pzRuleSetVersionMinor\", \"i\".pzRuleSetVersionPatch AS \"pzRuleSetVersionPatch\" ");
			if (useLayerCakeSchemaChanges) {
				sb.append(", \"i\".pzRuleSetVersionMinorPatch AS \"pzRuleSetVersionMinorPatch\" ");
			}
			sb.append("FROM ").append(getTableNameForClass("System-RuleSet-Index")).append(" \"i\" ");
			sb.append("WHERE \"i\".pzRuleSetListHash = ").append(rrContext.getRuntimeRulesetHash().get()).append(" ");
			
			// A personal ruleset row is added only when the runtime value exists and is not blank.
			// It is given index -1 so that it sorts ahead of every listed ruleset in rank_idx.
			if (rrContext.getRuntimePersonalRuleset() != null && !StringUtils.isBlank(rrContext.getRuntimePersonalRuleset().get())) {
				sb.append("UNION ALL ");
				sb.append("SELECT ");
				sb.append("CAST(").append(rrContext.getRuntimePersonalRuleset().get()).append(" AS VARCHAR(128)) AS \"pzRuleSetName\", -1 AS \"pzRuleSetIndex\", ");
				sb.append("1 AS \"pzRuleSetVersionMajor\", 1 AS \"pzRuleSetVersionMinor\", 1 AS \"pzRuleSetVersionPatch\" ");
				if (useLayerCakeSchemaChanges) {
					sb.append(", '01-01' AS \"pzRuleSetVersionMinorPatch\" ");
				}
				// Some databases need a FROM clause even for a SELECT of constants, so the
				// database type picks what is appended here.
				sb.append(QueryUtils.getFromDummy(databaseType));
			}
			
			sb.append(") \"i\" ");		
			sb.append("ON (\"r\".pyRuleSet = \"i\".\"pzRuleSetName\") ");
			// When the schema changes are off, version matching is done instead by
			// getRuleSetsFilterFragment in the WHERE clause.
			if (useLayerCakeSchemaChanges) {
				sb.append("AND (\"r\".pzRuleSetVersionMajor = \"i\".\"pzRuleSetVersionMajor\" AND \"r\".pzRuleSetVersionMinorPatch <= \"i\".\"pzRuleSetVersionMinorPatch\") ");
			}
		}
	}
	
	/**
	 * The merge hint is only ever used on SQL Server, and only when the dynamic setting parses as
	 * true. Boolean.valueOf returns false for null or for any text other than "true" in any case.
	 */
	private boolean useMergeJoin(DatabaseType databaseType) {
		return (databaseType == DatabaseType.SQLSERVER) && Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "reporting/useMergeHintForRRquery"));
	}
		
	private void appendWhereClause(StringBuilder sb, boolean isClassInheritanceEnabled, boolean isRuleResolutionEnabled, RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) {
		sb.append("WHERE ");
		// A base class of Data-Rule-Summary filters on the object class, while any other base
		// class filters on the applies-to class. Either way the value comes from the runtime
		// applies-to class.
		if (basicInfo.getClassName().equals("Data-Rule-Summary")) {
			sb.append("\"r\".pxObjClass");
		} else {
			sb.append("\"r\".pyClass");
		}
		
		sb.append(" = ").append(rrContext.getRuntimeAppliesToClass().get()).append(" AND ");
		
		// The leaf class is bound to the runtime resolve-on class when it is given. Otherwise it
		// is tied to each rule's own pyClassName.
		if (isClassInheritanceEnabled && !StringUtils.isBlank(rrContext.getResolveOnClass())) {
			sb.append("\"c\".pxLeafClassName = ");
			if (rrContext.getRuntimeResolveOnClass() != null && !StringUtils.isBlank(rrContext.getRuntimeResolveOnClass().get())) {
				sb.append(rrContext.getRuntimeResolveOnClass().get()).append(" AND ");
			} else {
				sb.append("\"r\".pyClassName AND ");
			}
		}
		
		// A NULL pyRuleAvailable fails this test, because comparing NULL is never true, so rows
		// with a NULL value are dropped here. The non-rule-resolved fragment keeps them by
		// wrapping the column in COALESCE.
		sb.append("\"r\".pyRuleAvailable != 'No' AND ");

        // Without circumstance rules, only base rules with no circumstance type and no start or
        // end date are candidates.
        if (!rrContext.isIncludeCircumstanceRules()) {
            sb.append("\"r\".pyCircumstanceType IS NULL AND ");
            sb.append("\"r\".pyRuleStarts IS NULL AND ");
            sb.append("\"r\".pyRuleEnds IS NULL AND ");
        }
		
		if (!useLayerCakeSchemaChanges) {
			sb.append(getRuleSetsFilterFragment()).append("AND ");
		}
		
		// pzClassType 0 marks rules with inheritance and resolution, and 1 marks rules with
		// resolution only; non_rr_rules uses 2. The fallback path expresses the same split through
		// Rule-Obj-Class flags.
		if (isClassInheritanceEnabled && isRuleResolutionEnabled) {
			// Rules supporting inheritance and rule resolution
			if (useLayerCakeSchemaChanges) {
				sb.append("\"r\".pzClassType = 0");
			} else {
				sb.append(getRuleTypesFilterFragment(isClassInheritanceEnabled, isRuleResolutionEnabled, basicInfo, thread));
			}
		} else if (!isClassInheritanceEnabled && isRuleResolutionEnabled) {
			// Rules supporting rule resolution but not inheritance
			if (useLayerCakeSchemaChanges) {
				sb.append("\"r\".pzClassType = 1");
			} else {
				sb.append(getRuleTypesFilterFragment(isClassInheritanceEnabled, isRuleResolutionEnabled, basicInfo, thread));
			}
		} else {
			// Reached only when rule resolution is disabled. getRuleResolutionQuery never passes
			// false, so this guards other callers.
			throw new IllegalArgumentException("With this set of arguments, you should be invoking the non rule resolved fragments method.");
		}
		
		if (isMT) {
			sb.append(" AND ").append(getTenantConditions("\"r\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
		}
	}
	
	/**
	 * Limits "r".pyClass to concrete rule classes whose inheritance and resolution flags equal the
	 * given booleans, rendered as the strings 'true' or 'false'. It is used only when the schema
	 * changes are off; the assert states this but is checked only when assertions are enabled.
	 */
	private String getRuleTypesFilterFragment(boolean isClassInheritanceEnabled, boolean isRuleResolutionEnabled, BasicInfo basicInfo, PRThread thread) {
		assert !useLayerCakeSchemaChanges;
		StringBuilder sb = new StringBuilder();
		
		// PostgreSQL gets a correlated EXISTS and other databases get an IN subquery; both test
		// the same conditions on "prbase".
		if ( basicInfo.getDatabaseType() == DatabaseType.POSTGRESQL) {
		    // PostgreSQL uses a correlated EXISTS instead of an IN subquery
			sb.append("EXISTS ( SELECT 1 FROM ");
			sb.append(getTableNameForClass("Rule-Obj-Class")).append(" \"prbase\" ");
			sb.append("WHERE \"prbase\".pyClassInheritance = '").append(String.valueOf(isClassInheritanceEnabled)).append("' AND ");
			sb.append("\"prbase\".pyRuleResolution = '").append(String.valueOf(isRuleResolutionEnabled)).append("' AND ");
			sb.append("\"prbase\".pyClassType = 'Concrete' AND \"prbase\".pxObjClass = 'Rule-Obj-Class' AND \"prbase\".pyClassName LIKE 'Rule%%' AND ");
			sb.append("\"prbase\".pyClassName = \"r\".pyClass");
			if ( isMT ) {
				sb.append(" AND ").append(getTenantConditions("\"prbase\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
			}
			sb.append(")");
		} else {
			sb.append("( ");
			sb.append("\"r\".pyClass IN ");
			sb.append("( ");
			sb.append("SELECT \"prbase\".pyClassName ");
			sb.append("FROM ").append(getTableNameForClass("Rule-Obj-Class")).append(" \"prbase\" ");
			sb.append("WHERE \"prbase\".pyClassInheritance = '").append(String.valueOf(isClassInheritanceEnabled)).append("' AND ");
			sb.append("\"prbase\".pyRuleResolution = '").append(String.valueOf(isRuleResolutionEnabled)).append("' AND ");
			sb.append("\"prbase\".pyClassType = 'Concrete' AND \"prbase\".pxObjClass = 'Rule-Obj-Class' AND \"prbase\".pyClassName LIKE 'Rule%%' ");
			if (isMT) {
				sb.append(" AND ").append(getTenantConditions("\"prbase\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
			}
			sb.append(") ");
			sb.append(") ");
		}
		
		return sb.toString();
	}
	
	/**
	 * Each version part passes when the rule's part is NULL or the application's part is -1.
	 * Otherwise the major parts must be equal and the minor part must be at most the
	 * application's. The patch part is checked only when the minor parts are equal, and any patch
	 * passes under a lower minor. Example with the application at 07.10.05: 07.09.20 passes,
	 * 07.10.05 passes and 07.10.06 fails.
	 */
	private String getRuleSetsFilterFragment() {
		assert !useLayerCakeSchemaChanges;
		StringBuilder sb = new StringBuilder();
		
		sb.append("( ");
		sb.append("( ");
		sb.append("\"r\".pzRuleSetVersionMajor IS NULL OR \"i\".\"pzRuleSetVersionMajor\" = -1 OR ");
		sb.append("\"r\".pzRuleSetVersionMajor = \"i\".\"pzRuleSetVersionMajor\" ");
		sb.append(") ");
		
		sb.append("AND ");
		
		sb.append("( ");
		sb.append("\"r\".pzRuleSetVersionMinor IS NULL OR \"i\".\"pzRuleSetVersionMinor\" = -1 OR ");
		sb.append("\"r\".pzRuleSetVersionMinor <= \"i\".\"pzRuleSetVersionMinor\" ");
		sb.append(") ");
		
		sb.append("AND ");
		
		sb.append("( ");
		sb.append("\"r\".pzRuleSetVersionPatch IS NULL OR \"i\".\"pzRuleSetVersionPatch\" = -1 OR ");
		sb.append("\"r\".pzRuleSetVersionMinor < \"i\".\"pzRuleSetVersionMinor\" OR ");
		sb.append("( ");
		sb.append("\"r\".pzRuleSetVersionMinor = \"i\".\"pzRuleSetVersionMinor\" AND ");
		sb.append("\"r\".pzRuleSetVersionPatch <= \"i\".\"pzRuleSetVersionPatch\" ");
		sb.append(") ");
		sb.append(") ");
		
		sb.append(") ");
		
		return sb.toString();
	}
	
	/**
	 * Within each group, keeps the top-ranked candidate that is not hidden by a Withdrawn row in
	 * the same ruleset at an equal or higher version or rank. Blocked winners are then removed.
	 * joinAlias selects which ranked CTE is read.
	 */
	private String getBestCandidatesFragment(boolean isClassInheritanceEnabled, RuleResolveContext rrContext, String aliasSuffix, BasicInfo basicInfo, PRThread thread) {
		StringBuilder sb = new StringBuilder();
		String joinAlias = (isClassInheritanceEnabled ? "rr_inheritance" : "rr_wo_inheritance") + aliasSuffix;
		
		// Layer-cake path: withdrawn rows are looked up again in the rule summary table. The RIGHT
		// OUTER JOIN together with "r".pzInsKey IS NULL keeps only the "s" rows that no such
		// withdrawn row matches. A Withdrawn candidate matches itself, because its version is at
		// least its own, so it is dropped as well.
		if (basicInfo.isLayerCakeResolution()) {
			sb.append("SELECT ");
		    sb.append("\"r\".pzInsKey ");
            sb.append("FROM ( ");
            
            sb.append("SELECT ");
            sb.append("\"r\".pzInsKey, \"r\".pyRuleAvailable ");         
            sb.append("FROM ( ");
            
            sb.append("SELECT \"s\".pzInsKey, \"s\".pyRuleAvailable, ");
            sb.append("RANK() OVER (PARTITION BY \"s\".\"group_idx\" ORDER BY \"s\".\"rank_idx\") AS \"finalRank\" ");               
            sb.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r\" ");
            sb.append("INNER JOIN ");
			sb.append("app_rulesets").append(aliasSuffix).append(" \"i\" ");
            sb.append("ON ( \"r\".pyRuleSet = \"i\".\"pzRuleSetName\" AND ");
            sb.append("(\"r\".pzRuleSetVersionMajor = \"i\".\"pzRuleSetVersionMajor\" AND \"r\".pzRuleSetVersionMinorPatch <= \"i\".\"pzRuleSetVersionMinorPatch\") AND ");
			
            if (isClassInheritanceEnabled) {
            	sb.append("\"r\".pzClassType = 0 AND ");
            } else {
            	sb.append("\"r\".pzClassType = 1 AND ");
            }
            
            if (!rrContext.isIncludeCircumstanceRules()) {
                sb.append("\"r\".pyCircumstanceType IS NULL AND \"r\".pyRuleStarts IS NULL AND \"r\".pyRuleEnds IS NULL AND ");
            }
            // The Withdrawn test sits in the ON clause of the inner side, so the outer join still
            // returns every "s" row and only the matches are used to exclude.
            sb.append("\"r\".pyRuleAvailable = 'Withdrawn' ) ");
            sb.append("RIGHT OUTER JOIN ").append(joinAlias).append(" \"s\" ");
            sb.append("ON ( \"r\".pxInsId = \"s\".pxInsId AND ");
            sb.append("\"r\".pyClass = \"s\".pyClass AND ");
            if (isClassInheritanceEnabled) {
            	sb.append("\"r\".pyClassName = \"s\".pyClassName AND ");
            }
            // A candidate is hidden only by a withdrawal in its own ruleset, at the same or a
            // later version.
            sb.append("\"r\".pyRuleSet = \"s\".pyRuleSet AND \"r\".pyRuleSetVersion >= \"s\".pyRuleSetVersion ");
            
            if (rrContext.isIncludeCircumstanceRules()) {
                // COALESCE maps NULLs to 'x' or CURRENT_TIMESTAMP on both sides, so two NULL
                // circumstance values compare equal. A plain equality on NULLs would never match,
                // and the withdrawal would be ignored.
                sb.append("	AND COALESCE(\"r\".pyCircumstanceProp, 'x') = COALESCE(\"s\".pyCircumstanceProp, 'x') AND COALESCE(\"r\".pyCircumstanceVal, 'x') = COALESCE(\"s\".pyCircumstanceVal, 'x') AND COALESCE(\"r\".pyCircumstanceDateProp, 'x') = COALESCE(\"s\".pyCircumstanceDateProp, 'x') AND COALESCE(\"r\".pyCircumstanceDate, CURRENT_TIMESTAMP) = COALESCE(\"s\".pyCircumstanceDate, CURRENT_TIMESTAMP) AND COALESCE(\"r\".pyRuleStarts, CURRENT_TIMESTAMP) = COALESCE(\"s\".pyRuleStarts, CURRENT_TIMESTAMP) AND COALESCE(\"r\".pyRuleEnds, CURRENT_TIMESTAMP) = COALESCE(\"s\".pyRuleEnds, CURRENT_TIMESTAMP)");
            }          
            sb.append(") ");                            
            sb.append("WHERE \"r\".pzInsKey IS NULL ");
            sb.append(") \"r\" ");
            // RANK gives tied candidates the same finalRank of 1, so ties all survive into the
            // result.
            sb.append("WHERE \"r\".\"finalRank\" = 1 ");
            sb.append(") \"r\" ");
            // Blocked is removed only after ranking. A Blocked winner therefore hides the
            // lower-ranked candidates in its group rather than letting them through.
            sb.append("WHERE \"r\".pyRuleAvailable != 'Blocked' ");
		} else {
			// Other path: a self join of the ranked CTE stands in for the withdrawn lookup.
			// Example: one group holds rank 1 (Withdrawn, ruleset A), rank 2 (ruleset A) and rank
			// 3 (ruleset B). Rank 1 matches itself and rank 2 is matched by rank 1, so both drop.
			// Rank 3 gets finalRank 1 and wins.
			sb.append("SELECT ");
		    sb.append("\"bc\".pzInsKey ");     
		    sb.append("FROM ( ");         
		    
		    sb.append("SELECT "); 
		    sb.append("\"tmp\".pzInsKey, \"tmp\".pyRuleAvailable ");         
		    sb.append("FROM ( ");         
		    
		    sb.append("SELECT ");
		    sb.append("\"second\".pzInsKey, \"second\".pyRuleAvailable, ");
		    sb.append("RANK() OVER (PARTITION BY \"second\".\"group_idx\" ORDER BY \"second\".\"rank_idx\") AS \"finalRank\" ");               
		    sb.append("FROM ").append(joinAlias).append(" \"first\" "); 
		    sb.append("RIGHT OUTER JOIN ").append(joinAlias).append(" \"second\" "); 
		    sb.append("ON ( ");
		    sb.append("\"first\".\"group_idx\" = \"second\".\"group_idx\" AND ");
		    if (isClassInheritanceEnabled) {
			    sb.append("\"first\".pyClassName = \"second\".pyClassName AND ");
		    }
		    sb.append("\"first\".pyRuleSet = \"second\".pyRuleSet AND ");
		    sb.append("\"first\".pyRuleAvailable = 'Withdrawn' AND ");
		    sb.append("coalesce(\"first\".\"rank_idx\", 0) <= \"second\".\"rank_idx\" ");                                    
		    sb.append(") ");                            
		    // "first" columns are NULL only for "second" rows that no Withdrawn row at an equal or
		    // better rank matched.
		    sb.append("WHERE \"first\".\"rank_idx\" IS NULL ");
		    sb.append(") \"tmp\" ");
		    sb.append("WHERE \"tmp\".\"finalRank\" = 1 ");
		    sb.append(") \"bc\" ");
		    sb.append("WHERE \"bc\".pyRuleAvailable != 'Blocked' ");
		}
		
		return sb.toString();
	}
	
	/**
	 * Selects every available rule of the kinds that are not rule resolved. COALESCE treats a NULL
	 * availability as 'Yes', so those rows are kept. The layer-cake path joins app_rulesets on the
	 * ruleset name only, with no version check.
	 */
	private String getNonRuleResolvedRulesFragment(boolean includeCircumstancesRules, String aliasSuffix, BasicInfo basicInfo, PRThread thread) {
		StringBuilder sb = new StringBuilder();
		boolean layerCakeResolution = basicInfo.isLayerCakeResolution();

		if (layerCakeResolution) {
            sb.append("SELECT ");
            sb.append("\"r\".pzInsKey ");
            sb.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r\" ");
            sb.append("INNER JOIN ");
			sb.append("app_rulesets").append(aliasSuffix).append(" \"i\" ");
            sb.append("ON (\"r\".pyRuleSet = \"i\".\"pzRuleSetName\") ");
			sb.append("WHERE ");
            sb.append("COALESCE(\"r\".pyRuleAvailable, 'Yes') != 'No' AND ");
            
            if (!includeCircumstancesRules) {
                sb.append("\"r\".pyCircumstanceType IS NULL AND \"r\".pyRuleStarts IS NULL AND \"r\".pyRuleEnds IS NULL AND ");
            }
            sb.append("\"r\".pzClassType = 2 ");
		} else {
	        sb.append("SELECT ");
	        sb.append("\"r\".pzInsKey ");
	        sb.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r\" ");
	        sb.append("WHERE ");        
	        sb.append("COALESCE(\"r\".pyRuleAvailable, 'Yes') != 'No' AND ");
	        
	        if (!includeCircumstancesRules) {
	            sb.append("\"r\".pyCircumstanceType IS NULL AND \"r\".pyRuleStarts IS NULL AND \"r\".pyRuleEnds IS NULL AND ");
	        }
	        
			if (useLayerCakeSchemaChanges) {
				sb.append("\"r\".pzClassType = 2 ");
			} else {
				// Passing false twice selects classes that have neither inheritance nor rule
				// resolution, matching pzClassType = 2 on the other branch.
				sb.append(getRuleTypesFilterFragment(false, false, basicInfo, thread));
			}
		}
        
		// Tenant conditions apply to both branches above, since both use alias "r".
		if (isMT) {
			sb.append(" AND ").append(getTenantConditions("\"r\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
		}
        
		return sb.toString();
	}
	
	/**
	 * UNION ALL keeps every row without removing duplicates. The three sources are filtered on
	 * different pzClassType values, or on different inheritance and resolution flag pairs, before
	 * being combined.
	 */
	private String getResolvedRulesFragment(String aliasSuffix) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT pzInsKey FROM ").append("bc_inheritance").append(aliasSuffix).append(" ");
		sb.append("UNION ALL ");
		sb.append("SELECT pzInsKey FROM ").append("bc_wo_inheritance").append(aliasSuffix).append(" ");
		sb.append("UNION ALL ");
		sb.append("SELECT pzInsKey FROM ").append("non_rr_rules").append(aliasSuffix).append(" ");
		
		return sb.toString();
	}
	
	public static void main(String [] args) {
		RuleResolveContext rrContext = new RuleResolveContext();
		final String resolveOnClass = "";
		
		rrContext.setResolveOnClass(resolveOnClass);
		rrContext.setRuntimeResolveOnClass(new Value(resolveOnClass));
		rrContext.setRuntimeRulesetHash(new Value("{Tmp1374850318.pyPreparedValues(2)}", "")); 
		rrContext.setRuntimeAppliesToClass(new Value("{Tmp1374850318.pyPreparedValues(3)}", "Rule-Obj-Report-Definition")); 
		rrContext.setRuntimePersonalRuleset(new Value("{Tmp1374850318.pyPreparedValues(4)}", "@sampleuser"));
	}
}
