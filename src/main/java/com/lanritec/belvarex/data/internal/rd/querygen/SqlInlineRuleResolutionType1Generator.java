/*
 * Builds the SQL text of a rule resolution subquery that returns the pzInsKey of each winning
 * rule, as one parenthesized UNION ALL of three SELECTs split by pzClassType 0, 1 and 2.
 * getRuleResolutionQuery calls setRuleResolutionTableNames before any fragment is built, since
 * every fragment looks up its tables through the inherited getTableNameForClass. The type 0 and
 * type 1 fragments keep a candidate rule r1 only when no rival r2 with the same pxInsId and
 * pyClass ranks ahead of it. Type 0 also ranks by class ancestor height when a resolve-on class is
 * set, and type 2 applies no ranking at all. Values taken from RuleResolveContext are appended to
 * the text as they stand, so they must already read as valid SQL expressions.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.RuleResolveContext;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Declares no instance fields of its own, so each call builds its query only from its arguments
 * and whatever state setRuleResolutionTableNames leaves in the base class.
 */
public class SqlInlineRuleResolutionType1Generator extends SqlBaseQueryGenerator implements RuleResolutionGenerator {

	/**
	 * Runs ModuleVersion.register once, when the class loads, and keeps the value it returns.
	 */
	private static final String VERSION = ModuleVersion
			.register("$Id: SqlInlineRuleResolutionType1Generator.java 182112 2016-03-16 14:15:05Z devuser $"); //$NON-NLS-1$

	static final LogHelper oLog = new LogHelper(SqlInlineRuleResolutionType1Generator.class);

	public SqlInlineRuleResolutionType1Generator() {}

	/**
	 * Returns text of the form "( A UNION ALL B UNION ALL C ) ". Fragments A and B end in a space,
	 * so the UNION ALL keywords can follow them directly without a separator.
	 */
	@Override
	public String getRuleResolutionQuery(RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) throws ConfigurationException, DatabaseException {
		//Resolve the table names used by the query fragments below
		this.setRuleResolutionTableNames(thread);
		StringBuilder query = new StringBuilder();
		query.append("( ");
		query.append(this.getFragmentWithBothCIandRREnabled(rrContext, basicInfo, thread));
		query.append("UNION ALL ");
		query.append(this.getFragmentWithCIDisabled(rrContext, basicInfo, thread));
		query.append("UNION ALL ");
		query.append(this.getFragmentWithCIandRRDisabled(rrContext, basicInfo, thread));
		query.append(") ");
		return query.toString();
	}

	/**
	 * Builds the type 0 SELECT. It joins each rule r1 to its entry i1 in the ruleset list chosen
	 * by hash, and to its class ancestor row a1 when a resolve-on class is set. It then drops r1
	 * if a rival r2 ranks ahead of it, using the same joins under the aliases i2 and a2.
	 */
	private String getFragmentWithBothCIandRREnabled(RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) {
		// This plain value decides only whether the ancestor table and the personal ruleset row
		// are joined. The runtime resolve-on value, read further down, decides which leaf class
		// the ancestor rows must match.
		String resolveOnClass = rrContext.getResolveOnClass();
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
			query.append("\"r1\".pzInsKey ");
		query.append("FROM ");
			// i1 is a derived table holding every stored System-RuleSet-Index row, plus at most
			// one literal row. The WHERE clause then keeps only the rows of one list, selected by
			// its hash.
			query.append("( ");
			query.append("SELECT ");
			query.append("\"i1\".pzRuleSetName AS pzRuleSetName, ");
			query.append("\"i1\".pzRuleSetIndex AS pzRuleSetIndex, ");
			query.append("\"i1\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
			query.append("\"i1\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
			query.append("\"i1\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
			query.append("\"i1\".pzRuleSetListHash AS pzRuleSetListHash ");
			query.append("FROM ").append(getTableNameForClass("System-RuleSet-Index")).append(" \"i1\" ");
			// The supplier is null-checked before get() is called. The literal personal row is
			// added only when its value is non-blank and a resolve-on class is given.
			if ((rrContext.getRuntimePersonalRuleset() != null) && !(StringUtils.isBlank(rrContext.getRuntimePersonalRuleset().get())) && !(StringUtils.isBlank(resolveOnClass))) {
				query.append("UNION ALL ");
				query.append("SELECT ");
				query.append("CAST(").append(rrContext.getRuntimePersonalRuleset().get()).append(" AS VARCHAR(128)) AS pzRuleSetName, ");
				// Index -1 sorts ahead of every list entry, so a personal rule wins any tie on
				// class height. Its version parts of -1 skip the version range test.
				query.append("-1 AS pzRuleSetIndex, ");
				query.append("-1 AS pzRuleSetVersionMajor, ");
				query.append("-1 AS pzRuleSetVersionMinor, ");
				query.append("-1 AS pzRuleSetVersionPatch, ");
				// The literal row takes the runtime hash, so it passes the list hash filter
				// further down along with the stored rows of that list.
				query.append("CAST(").append(rrContext.getRuntimeRulesetHash().get()).append(" AS VARCHAR(255)) AS pzRuleSetListHash ");
				query.append(QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
			}
			query.append(") \"i1\", ");
		// These are comma joins: the WHERE clause turns the cross product of i1, r1 and a1 into
		// the real join.
		query.append(getTableNameForClass("Data-Rule-Summary")).append(" \"r1\" ");
		//Only include class ancestor info when a resolve-on class is given
		if (!(StringUtils.isBlank(resolveOnClass))) {
			query.append( " ,").append(getTableNameForClass("Data-Rule-ClassAncestor")).append( " \"a1\" ");
		}
		query.append("WHERE ");
			// Only the personal ruleset and runtime resolve-on suppliers are null-checked. The
			// ruleset hash and applies-to suppliers must be non-null here, because get() is called
			// on them directly.
			query.append("\"i1\".pzRuleSetListHash = ").append(rrContext.getRuntimeRulesetHash().get()).append(" AND ");
			query.append("\"i1\".pzRuleSetName = \"r1\".pyRuleSet AND ");
			// When the queried class is Data-Rule-Summary itself, the applies-to value is matched
			// against pxObjClass; for any other class it is matched against pyClass.
			if (basicInfo.getClassName().equals("Data-Rule-Summary"))
			{
				query.append("\"r1\".pxObjClass");
			}
			else
			{
				query.append("\"r1\".pyClass");
			}
			query.append(" = ").append(rrContext.getRuntimeAppliesToClass().get()).append(" AND ");
			// Each alias taking part in the join gets its own tenant conditions, and a1 gets them
			// only when it has been joined.
			if (DataProviderBridge.get().isMultiTenantEnvironment()) {
				query.append(this.getTenantConditions("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
				if (!(StringUtils.isBlank(resolveOnClass))) {
					query.append(this.getTenantConditions("\"a1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
				}
			}
			// This excludes rules marked 'No', circumstanced rules and rules with start or end
			// dates. Blocked rules still take part in ranking and are only dropped from the output
			// at the end.
			query.append("\"r1\".pyRuleAvailable != 'No' AND ");
			query.append("\"r1\".pyCircumstanceType IS NULL AND ");
			query.append("\"r1\".pyRuleStarts IS NULL AND ");
			query.append("\"r1\".pyRuleEnds IS NULL AND ");
			//Restrict this fragment to class type 0
			query.append("\"r1\".pzClassType = 0 AND ");
			//The rule's ruleset version must be covered by the ruleset list entry
			query.append("( ");
			// Example with the list entry at 07-02-05: a rule at 07-01-09 passes because its minor
			// 1 is below 2, so its patch is not compared. A rule at 07-02-06 fails on patch, and
			// one at 08-01-01 fails on major. A null part passes its own test.
			query.append("( \"r1\".pzRuleSetVersionMajor IS NULL OR \"i1\".pzRuleSetVersionMajor = -1 OR \"r1\".pzRuleSetVersionMajor = \"i1\".pzRuleSetVersionMajor ) AND ");
			query.append("( \"r1\".pzRuleSetVersionMinor IS NULL OR \"i1\".pzRuleSetVersionMinor = -1 OR \"r1\".pzRuleSetVersionMinor <= \"i1\".pzRuleSetVersionMinor ) AND ");
			query.append("( \"r1\".pzRuleSetVersionPatch IS NULL OR \"i1\".pzRuleSetVersionPatch = -1 OR \"r1\".pzRuleSetVersionMinor < \"i1\".pzRuleSetVersionMinor OR ");
			query.append("( \"r1\".pzRuleSetVersionMinor = \"i1\".pzRuleSetVersionMinor AND \"r1\".pzRuleSetVersionPatch <= \"i1\".pzRuleSetVersionPatch ) ");
			query.append(") ");
			query.append(") AND ");
		//Add the condition to check if the pxLeafClassName of the rule pulled back is the same as the class where we started resolution,
		//  only when a resolve-on class is given
		if (!(StringUtils.isBlank(resolveOnClass))) {
			query.append("\"a1\".pxLeafClassName = ");
			// With a runtime resolve-on class, a1 must be the ancestor row that links that leaf
			// class to r1's class, so its pxHeight measures the distance between them.
			if ((rrContext.getRuntimeResolveOnClass() != null) && !(StringUtils.isBlank(rrContext.getRuntimeResolveOnClass().get()))) {
				query.append(rrContext.getRuntimeResolveOnClass().get()).append(" AND ");
			} else {
				// With no runtime class, a1 must be the row whose leaf class and class are both
				// r1's own pyClassName.
				query.append("\"r1\".pyClassName AND ");
			}
			query.append("\"a1\".pxClassName = \"r1\".pyClassName AND ");
		}
			//Exclude r1 when another matching rule r2 ranks ahead of it
			query.append("NOT EXISTS ( ");
				query.append("SELECT ");
					query.append("'x' ");
				// r2 reads the same summary table again, joined to its own copy i2 of the ruleset
				// list. The condition below, which requires i2 to share i1's hash, keeps both
				// copies on the same list.
				query.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r2\", ");
					query.append("( ");
					query.append("SELECT ");
					query.append("\"i2\".pzRuleSetName AS pzRuleSetName, ");
					query.append("\"i2\".pzRuleSetIndex AS pzRuleSetIndex, ");
					query.append("\"i2\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
					query.append("\"i2\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
					query.append("\"i2\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
					query.append("\"i2\".pzRuleSetListHash AS pzRuleSetListHash ");
					query.append("FROM ").append(getTableNameForClass("System-RuleSet-Index")).append(" \"i2\" ");
					//Only add the personal ruleset union when a resolve-on class is given
					if ((rrContext.getRuntimePersonalRuleset() != null) && !(StringUtils.isBlank(rrContext.getRuntimePersonalRuleset().get()))
														&& !(StringUtils.isBlank(resolveOnClass))) {
						query.append("UNION ALL ");
						query.append("SELECT ");
						query.append("CAST(").append(rrContext.getRuntimePersonalRuleset().get()).append(" AS VARCHAR(128)) AS pzRuleSetName, ");
						query.append("-1 AS pzRuleSetIndex, ");
						query.append("-1 AS pzRuleSetVersionMajor, ");
						query.append("-1 AS pzRuleSetVersionMinor, ");
						query.append("-1 AS pzRuleSetVersionPatch, ");
						query.append("CAST(").append(rrContext.getRuntimeRulesetHash().get()).append(" AS VARCHAR(255)) AS pzRuleSetListHash ");
						query.append(QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
					}
					query.append(") \"i2\" ");
		//Only include class ancestor info when a resolve-on class is given
		if (!(StringUtils.isBlank(resolveOnClass))) {
			query.append( "," ).append(getTableNameForClass("Data-Rule-ClassAncestor")).append( " \"a2\" ");
		}
		query.append("WHERE ");
			// Without a runtime resolve-on class, rivals must share r1's pyClassName. With one,
			// rivals from other classes in the ancestor chain compete through their height.
			if ((rrContext.getRuntimeResolveOnClass() == null) || (StringUtils.isBlank(rrContext.getRuntimeResolveOnClass().get()))) {
				query.append("\"r1\".pyClassName = \"r2\".pyClassName AND ");
			}
			// The rivals of r1 are the rules with r1's pxInsId and pyClass.
			query.append("\"r1\".pxInsId = \"r2\".pxInsId AND ");
			query.append("\"r1\".pyClass = \"r2\".pyClass AND ");
			query.append("\"i2\".pzRuleSetName = \"r2\".pyRuleSet AND ");
			query.append("\"i2\".pzRuleSetListHash = \"i1\".pzRuleSetListHash AND ");
			if (basicInfo.getClassName().equals("Data-Rule-Summary"))
			{
				query.append("\"r2\".pxObjClass");
			}
			else
			{
				query.append("\"r2\".pyClass");
			}
			query.append(" = ").append(rrContext.getRuntimeAppliesToClass().get()).append(" AND ");
			if (DataProviderBridge.get().isMultiTenantEnvironment()) {
				query.append(this.getTenantConditions("\"r2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
				if (!(StringUtils.isBlank(resolveOnClass))) {
					query.append(this.getTenantConditions("\"a2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
				}
			}
			query.append("\"r2\".pyRuleAvailable != 'No' AND ");
			query.append("\"r2\".pyCircumstanceType IS NULL AND ");
			query.append("\"r2\".pyRuleStarts IS NULL AND ");
			query.append("\"r2\".pyRuleEnds IS NULL AND ");
			query.append("( ");
			// This is the same version coverage test, applied to r2 against its own list entry i2.
			query.append("( \"r2\".pzRuleSetVersionMajor IS NULL OR \"i2\".pzRuleSetVersionMajor = -1 OR \"r2\".pzRuleSetVersionMajor = \"i2\".pzRuleSetVersionMajor ) AND ");
			query.append("( \"r2\".pzRuleSetVersionMinor IS NULL OR \"i2\".pzRuleSetVersionMinor = -1 OR \"r2\".pzRuleSetVersionMinor <= \"i2\".pzRuleSetVersionMinor ) AND ");
			query.append("( \"r2\".pzRuleSetVersionPatch IS NULL OR \"i2\".pzRuleSetVersionPatch = -1 OR \"r2\".pzRuleSetVersionMinor < \"i2\".pzRuleSetVersionMinor OR ");
			query.append("( \"r2\".pzRuleSetVersionMinor = \"i2\".pzRuleSetVersionMinor AND \"r2\".pzRuleSetVersionPatch <= \"i2\".pzRuleSetVersionPatch ) ");
			query.append(") ");
			query.append(") AND ");
		//Add the condition to check if the pxLeafClassName of the rule pulled back is the same as the class where we started resolution,
		//  only when a resolve-on class is given
		if (!(StringUtils.isBlank(resolveOnClass))) {
			query.append("\"a2\".pxLeafClassName = ");
			if ((rrContext.getRuntimeResolveOnClass() != null) && !(StringUtils.isBlank(rrContext.getRuntimeResolveOnClass().get()))) {
				query.append(rrContext.getRuntimeResolveOnClass().get()).append(" AND ");
			} else {
				// Even here, r2's ancestor row must lead to r1's class, not r2's, so a2's height
				// is measured from the same starting class as a1's.
				query.append("\"r1\".pyClassName AND ");
			}
			query.append("\"a2\".pxClassName = \"r2\".pyClassName AND ");
			query.append("( ");
				query.append("( ");
					query.append("( ");
					// r2 ranks ahead of r1 on a lower height, then on a lower list index, then on
					// a higher pyRuleSetVersion. Example: heights 1 and 2 mean r2 wins. Equal
					// heights with indexes 3 and 5 mean r2 wins. Equal heights and indexes mean
					// the versions are compared. A null height counts as 0.
					query.append("coalesce(\"a2\".pxHeight, 0) < coalesce(\"a1\".pxHeight, 0) OR ");
					query.append("( ");
						query.append("coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
						query.append("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex ");
					query.append(") ");
					query.append("OR ");
					query.append("( ");
						query.append("coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
						query.append("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
						query.append("\"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion ");
					query.append(") ");
					query.append(") AND ");
		} else {
				// With no ancestor table joined, ranking uses only the list index, then the
				// version.
				query.append("( ");
					query.append("( ");
					query.append("( ");
					query.append("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex");
					query.append(" OR ");
					query.append("( ");
					query.append("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex");
					query.append(" AND ");
					query.append("\"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion");
					query.append(") ");
					query.append(") AND ");
		}
					// r2 counts as ahead only when its ruleset holds no withdrawn rule at r2's
					// version or higher. Since r3 can be r2 itself, a withdrawn r2 never wins
					// through this branch.
					query.append("NOT EXISTS ( ");
						query.append("SELECT ");
							query.append("'x' ");
						query.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r3\" ");
						query.append("WHERE ");
						query.append("\"r3\".pxInsId = \"r2\".pxInsId AND ");
						// This follows the same class-name rule as the rival match above.
						if ((rrContext.getRuntimeResolveOnClass() == null) || (StringUtils.isBlank(rrContext.getRuntimeResolveOnClass().get()))) {
							query.append("\"r3\".pyClassName = \"r2\".pyClassName AND ");
						}
						query.append("\"r3\".pyClass = \"r2\".pyClass AND ");
						if (DataProviderBridge.get().isMultiTenantEnvironment()) {
							// r3 gets tenant conditions of its own; it is not tied to r2's tenant
							// through the other columns.
							query.append(this.getTenantConditions("\"r3\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
						}
						query.append("\"r3\".pyRuleSet = \"r2\".pyRuleSet AND ");
						query.append("\"r3\".pyRuleSetVersion >= \"r2\".pyRuleSetVersion AND ");
						query.append("\"r3\".pyRuleAvailable ='Withdrawn' ");
						query.append(") ");
					query.append(") ");
					//A withdrawn r2 in the same ruleset at or above r1's version also hides r1
					query.append("OR ");
					query.append("( ");
				// A withdrawn r1 always hides itself, because taking r2 = r1, i2 = i1 and a2 = a1
				// meets every condition of this branch.
				if (!(StringUtils.isBlank(resolveOnClass))) {
					query.append( "coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
				}
				query.append("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
				query.append("\"r2\".pyRuleSetVersion >= \"r1\".pyRuleSetVersion AND ");
				query.append("\"r2\".pyRuleAvailable ='Withdrawn' AND ");
				query.append("\"r2\".pyRuleSet = \"r1\".pyRuleSet ");
				query.append(") ");
					query.append(") ");
				query.append(") ");
			query.append("AND ");
		// The Blocked test applies only to the rule being returned. A blocked r2 that ranks ahead
		// still hides r1, and because it is then dropped here as well, no row comes back for that
		// rule.
		query.append("\"r1\".pyRuleAvailable !='Blocked' ");
		String query1 = query.toString();
		return query1;
	}

	/**
	 * Builds the type 1 SELECT. It has the same shape as the type 0 fragment but never joins the
	 * ancestor table, so rivals are ranked only by list index and version.
	 */
	private String getFragmentWithCIDisabled(RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("\"r1\".pzInsKey ");
		query.append("FROM ");
			query.append("( ");
			query.append("SELECT ");
			query.append("\"i1\".pzRuleSetName AS pzRuleSetName, ");
			query.append("\"i1\".pzRuleSetIndex AS pzRuleSetIndex, ");
			query.append("\"i1\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
			query.append("\"i1\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
			query.append("\"i1\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
			query.append("\"i1\".pzRuleSetListHash AS pzRuleSetListHash ");
			query.append("FROM ").append(getTableNameForClass("System-RuleSet-Index")).append(" \"i1\" ");
			// The personal row still depends on a resolve-on class being given, even though this
			// fragment joins no ancestor rows.
			if ((rrContext.getRuntimePersonalRuleset() != null) && !(StringUtils.isBlank(rrContext.getRuntimePersonalRuleset().get())) && !(StringUtils.isBlank(rrContext.getResolveOnClass()))) {
				query.append("UNION ALL ");
				query.append("SELECT ");
				query.append("CAST(").append(rrContext.getRuntimePersonalRuleset().get()).append(" AS VARCHAR(128)) AS pzRuleSetName, ");
				query.append("-1 AS pzRuleSetIndex, ");
				query.append("-1 AS pzRuleSetVersionMajor, ");
				query.append("-1 AS pzRuleSetVersionMinor, ");
				query.append("-1 AS pzRuleSetVersionPatch, ");
				query.append("CAST(").append(rrContext.getRuntimeRulesetHash().get()).append(" AS VARCHAR(255)) AS pzRuleSetListHash ");
				query.append(QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
			}
		query.append(") \"i1\", ");
		query.append(getTableNameForClass("Data-Rule-Summary")).append(" \"r1\" ");
		query.append("WHERE ");
			// As in the type 0 fragment, the ruleset hash and applies-to suppliers must be
			// non-null here.
			query.append("\"i1\".pzRuleSetListHash = ").append(rrContext.getRuntimeRulesetHash().get()).append(" AND ");
			query.append("\"i1\".pzRuleSetName = \"r1\".pyRuleSet AND ");

			if (basicInfo.getClassName().equals("Data-Rule-Summary"))
			{
				query.append("\"r1\".pxObjClass");
			}
			else
			{
				query.append("\"r1\".pyClass");
			}
			query.append(" = ").append(rrContext.getRuntimeAppliesToClass().get()).append(" AND ");
			if (DataProviderBridge.get().isMultiTenantEnvironment()) {
				// Only r1, r2 and r3 get tenant conditions in this fragment.
				query.append(this.getTenantConditions("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
			}
			query.append("\"r1\".pyRuleAvailable != 'No' AND ");
			query.append("\"r1\".pyCircumstanceType IS NULL AND ");
			query.append("\"r1\".pyRuleStarts IS NULL AND ");
			query.append("\"r1\".pyRuleEnds IS NULL AND ");
			//Restrict this fragment to class type 1
			query.append("\"r1\".pzClassType = 1 AND ");
			//The rule's ruleset version must be covered by the ruleset list entry
			query.append("( ");
			query.append("( \"r1\".pzRuleSetVersionMajor IS NULL OR \"i1\".pzRuleSetVersionMajor = -1 OR \"r1\".pzRuleSetVersionMajor = \"i1\".pzRuleSetVersionMajor ) AND ");
			query.append("( \"r1\".pzRuleSetVersionMinor IS NULL OR \"i1\".pzRuleSetVersionMinor = -1 OR \"r1\".pzRuleSetVersionMinor <= \"i1\".pzRuleSetVersionMinor ) AND ");
			query.append("( \"r1\".pzRuleSetVersionPatch IS NULL OR \"i1\".pzRuleSetVersionPatch = -1 OR \"r1\".pzRuleSetVersionMinor < \"i1\".pzRuleSetVersionMinor OR ");
			query.append("( \"r1\".pzRuleSetVersionMinor = \"i1\".pzRuleSetVersionMinor AND \"r1\".pzRuleSetVersionPatch <= \"i1\".pzRuleSetVersionPatch ) ");
			query.append(") ");
			query.append(") AND ");
			//Exclude r1 when another matching rule r2 ranks ahead of it
			query.append("NOT EXISTS ( ");
				query.append("SELECT ");
					query.append("'x' ");
				query.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r2\", ");
					query.append("( ");
					query.append("SELECT ");
					query.append("\"i2\".pzRuleSetName AS pzRuleSetName, ");
					query.append("\"i2\".pzRuleSetIndex AS pzRuleSetIndex, ");
					query.append("\"i2\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
					query.append("\"i2\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
					query.append("\"i2\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
					query.append("\"i2\".pzRuleSetListHash AS pzRuleSetListHash ");
					query.append("FROM ").append(getTableNameForClass("System-RuleSet-Index")).append(" \"i2\" ");
					//Only add the personal ruleset union when a resolve-on class is given
					if ((rrContext.getRuntimePersonalRuleset() != null) && !(StringUtils.isBlank(rrContext.getRuntimePersonalRuleset().get()))
														&& !(StringUtils.isBlank(rrContext.getResolveOnClass()))) {
						query.append("UNION ALL ");
						query.append("SELECT ");
						query.append("CAST(").append(rrContext.getRuntimePersonalRuleset().get()).append(" AS VARCHAR(128)) AS pzRuleSetName, ");
						query.append("-1 AS pzRuleSetIndex, ");
						query.append("-1 AS pzRuleSetVersionMajor, ");
						query.append("-1 AS pzRuleSetVersionMinor, ");
						query.append("-1 AS pzRuleSetVersionPatch, ");
						query.append("CAST(").append(rrContext.getRuntimeRulesetHash().get()).append(" AS VARCHAR(255)) AS pzRuleSetListHash ");
						query.append(QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
					}
					query.append(") \"i2\" ");
		query.append("WHERE ");
			// Rivals match on pxInsId and pyClass only. Rules under different pyClassName values
			// therefore compete with each other here.
			query.append("\"r1\".pxInsId = \"r2\".pxInsId AND ");
			query.append("\"r1\".pyClass = \"r2\".pyClass AND ");
			query.append("\"i2\".pzRuleSetName = \"r2\".pyRuleSet AND ");
			query.append("\"i2\".pzRuleSetListHash = \"i1\".pzRuleSetListHash AND ");
			if (basicInfo.getClassName().equals("Data-Rule-Summary"))
			{
				query.append("\"r2\".pxObjClass");
			}
			else
			{
				query.append("\"r2\".pyClass");
			}
			query.append(" = ").append(rrContext.getRuntimeAppliesToClass().get()).append(" AND ");
			if (DataProviderBridge.get().isMultiTenantEnvironment()) {
				query.append(this.getTenantConditions("\"r2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
			}
			query.append("\"r2\".pyRuleAvailable != 'No' AND ");
			query.append("\"r2\".pyCircumstanceType IS NULL AND ");
			query.append("\"r2\".pyRuleStarts IS NULL AND ");
			query.append("\"r2\".pyRuleEnds IS NULL AND ");
			query.append("( ");
			query.append("( \"r2\".pzRuleSetVersionMajor IS NULL OR \"i2\".pzRuleSetVersionMajor = -1 OR \"r2\".pzRuleSetVersionMajor = \"i2\".pzRuleSetVersionMajor ) AND ");
			query.append("( \"r2\".pzRuleSetVersionMinor IS NULL OR \"i2\".pzRuleSetVersionMinor = -1 OR \"r2\".pzRuleSetVersionMinor <= \"i2\".pzRuleSetVersionMinor ) AND ");
			query.append("( \"r2\".pzRuleSetVersionPatch IS NULL OR \"i2\".pzRuleSetVersionPatch = -1 OR \"r2\".pzRuleSetVersionMinor < \"i2\".pzRuleSetVersionMinor OR ");
			query.append("( \"r2\".pzRuleSetVersionMinor = \"i2\".pzRuleSetVersionMinor AND \"r2\".pzRuleSetVersionPatch <= \"i2\".pzRuleSetVersionPatch ) ");
			query.append(") ");
			query.append(") AND ");
					query.append("( ");
			query.append("( ");
			query.append("( ");
			// Example: r1 and r2 in the list entries at indexes 5 and 2, so r2 wins. If both sit
			// at index 4, the higher pyRuleSetVersion wins. The personal row's index of -1 places
			// it ahead of every stored entry.
			query.append("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex OR ");
			query.append("( \"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND \"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion ) ");
			query.append(") AND ");
				query.append("NOT EXISTS ( ");
					query.append("SELECT ");
						query.append("'x' ");
					query.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r3\" ");
					query.append("WHERE ");
					// The withdrawn check has no pyClassName match here, in line with the rival
					// match.
					query.append("\"r3\".pxInsId = \"r2\".pxInsId AND ");
					query.append("\"r3\".pyClass = \"r2\".pyClass AND ");
					if (DataProviderBridge.get().isMultiTenantEnvironment()) {
						query.append(this.getTenantConditions("\"r3\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append(" AND ");
					}
					query.append("\"r3\".pyRuleSet = \"r2\".pyRuleSet AND ");
					query.append("\"r3\".pyRuleSetVersion >= \"r2\".pyRuleSetVersion AND ");
					query.append("\"r3\".pyRuleAvailable ='Withdrawn' ");
					query.append(") ");
				query.append(") ");
				//A withdrawn r2 in the same ruleset at or above r1's version also hides r1
				query.append("OR ");
				query.append("( ");
				// As in the type 0 fragment, a withdrawn r1 hides itself by taking r2 = r1 and i2
				// = i1, with no height test needed.
				query.append("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
				query.append("\"r2\".pyRuleSetVersion >= \"r1\".pyRuleSetVersion AND ");
				query.append("\"r2\".pyRuleAvailable = 'Withdrawn' AND ");
				query.append("\"r2\".pyRuleSet = \"r1\".pyRuleSet ");
				query.append(") ");
					query.append(") ");
				query.append(") ");
			query.append("AND ");
		// As above, a blocked rival can hide r1 while being excluded itself.
		query.append("\"r1\".pyRuleAvailable !='Blocked' ");
		String query1 = query.toString();
		return query1;

	}


	/**
	 * Builds the type 2 SELECT. It returns every type 2 summary row with no ruleset list, hash,
	 * applies-to, availability, version or ranking filter; only tenant conditions can narrow it.
	 */
	private String getFragmentWithCIandRRDisabled(RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
			query.append("\"r1\".pzInsKey ");
		query.append("FROM ").append(getTableNameForClass("Data-Rule-Summary")).append(" \"r1\" ");
		query.append("WHERE ");
			query.append("\"r1\".pzClassType = 2 ");
			if (DataProviderBridge.get().isMultiTenantEnvironment()) {
				// The AND is placed before the tenant text because the class type test ends
				// without one. Outside a multi-tenant environment, the fragment ends at "= 2 ".
				query.append("AND ").append(this.getTenantConditions("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
			}
		String query1 = query.toString();
		return query1;
	}
}
