/*
 * Builds one SQL query text that picks the winning rule rows (pzInsKey) for a rule-resolution
 * request. The text is the UNION ALL of three SELECTs, and each keeps only Data-Rule-Summary rows
 * of one pzClassType: 0, 1 or 2. For types 0 and 1, every candidate row r1 gets a correlated
 * subquery that looks for a competing row r2 ranking above it, and r1 is kept only when that
 * subquery finds nothing. Type 0 also ranks by class-ancestor height when a resolve-on class is
 * given, type 1 ranks by ruleset order and version only, and type 2 rows pass with just tenant
 * filtering. Table names come from the superclass, so they must be set before any fragment is
 * built.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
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
 * Builds an inline rule-resolution query as the union of three fragments,
 * one per rule class type (pzClassType 0, 1 and 2).
 */
public class SqlInlineRuleResolutionType2Generator extends SqlBaseQueryGenerator implements RuleResolutionGenerator
{
  /**
   * Set the version string
   */
  private static final String VERSION = ModuleVersion
      .register ("$Id: SqlInlineRuleResolutionType2Generator.java 182112 2016-03-16 14:15:05Z BuildUser $");

  static final LogHelper oLog = new LogHelper (SqlInlineRuleResolutionType2Generator.class);

  /**
   * Returns "( fragment0 UNION ALL fragment1 UNION ALL fragment2 ) ". UNION ALL is enough to join
   * them because each fragment filters r1 on a different pzClassType, so the three parts never
   * share a source row.
   */
  @Override
  public String getRuleResolutionQuery (RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread)
      throws ConfigurationException, DatabaseException
  {
    // Need to set the table names in the super class
    setRuleResolutionTableNames (thread);
    
    // Runs after the table-name setup above, because every fragment builder calls
    // getTableNameForClass.
    final StringBuilder sb = new StringBuilder ();

    sb.append ("( ");

    sb.append (getFragmentWithBothCIandRREnabled (rrContext, basicInfo, thread));

    sb.append ("UNION ALL ");

    sb.append (getFragmentWithCIDisabled (rrContext, basicInfo, thread));

    sb.append ("UNION ALL ");

    sb.append (getFragmentWithCIandRRDisabled (rrContext, basicInfo, thread));

    sb.append (") ");

    return sb.toString ();
  }
  
  /**
   * Builds the pzClassType 0 fragment. Its inner SELECT joins the runtime ruleset list (i1), the
   * rule summary (r1) and, when a resolve-on class is given, the class-ancestor table (a1). For
   * each r1 row, column a holds the result of a correlated subquery over the same tables under
   * alias 2. The outer SELECT keeps r1 only where a is NULL, that is, where no better or
   * withdrawing r2 row exists.
   */
  private String getFragmentWithBothCIandRREnabled (RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread)
  {
    // A blank resolve-on class turns off every class-ancestor join and condition below, and it
    // also turns off the personal-ruleset row.
    String resolveOnClass = rrContext.getResolveOnClass ();
    
    final StringBuilder sb = new StringBuilder ();
    
    sb.append ("SELECT ");
    sb.append ("\"t1\".pzInsKey ");
    sb.append ("FROM ");
    sb.append ("( ");
    sb.append ("SELECT ");
    sb.append ("\"r1\".pzInsKey, ");

    // subquery a
    sb.append ("( SELECT ");
    // The subquery selects only a constant, because column a only has to tell "some row found"
    // apart from NULL.
    sb.append (getDummyCharacter (basicInfo.getDatabaseType()));
    sb.append ("FROM ").append (getTableNameForClass ("Data-Rule-Summary")).append (" \"r2\", ");
    sb.append ("( ");
    sb.append ("SELECT ");
    sb.append ("\"i2\".pzRuleSetName AS pzRuleSetName, ");
    sb.append ("\"i2\".pzRuleSetIndex AS pzRuleSetIndex, ");
    sb.append ("\"i2\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
    sb.append ("\"i2\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
    sb.append ("\"i2\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
    sb.append ("\"i2\".pzRuleSetListHash AS pzRuleSetListHash ");
    sb.append ("FROM ").append (getTableNameForClass ("System-RuleSet-Index")).append (" \"i2\" ");

    // Adds a one-row candidate for the runtime personal ruleset. Its list hash equals the runtime
    // hash, so it survives the hash match against i1. The context values are pasted into the SQL
    // text as they are, so each must already be a valid SQL expression, such as a quoted literal.
    if (rrContext.getRuntimePersonalRuleset () != null &&
        !StringUtils.isBlank (rrContext.getRuntimePersonalRuleset ().get ()) &&
        !StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("UNION ALL ");
      sb.append ("SELECT ");
      sb.append ("CAST(").append (rrContext.getRuntimePersonalRuleset ().get ()).append (" AS VARCHAR(128)) AS pzRuleSetName, ");
      // Every candidate row from the index carries major, minor and patch values; this synthetic
      // row uses -1 for all three, so the range test below skips its checks for the personal
      // ruleset.
      sb.append ("-1 AS pzRuleSetIndex, ");
      sb.append ("-1 AS pzRuleSetVersionMajor, ");
      sb.append ("-1 AS pzRuleSetVersionMinor, ");
      sb.append ("-1 AS pzRuleSetVersionPatch, ");
      sb.append ("CAST(").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AS VARCHAR(255)) AS pzRuleSetListHash ");
      // Supplies the FROM clause the database needs for a SELECT without a real table.
      sb.append (QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
    }

    sb.append (") \"i2\"");

    // Joins the ancestor table only when there is a resolve-on class, because the height
    // comparison below needs it.
    if (!StringUtils.isBlank (resolveOnClass))
    {
      sb.append (", ").append (getTableNameForClass ("Data-Rule-ClassAncestor")).append (" \"a2\" ");
    }

    sb.append ("WHERE ");

    // With no runtime resolve-on class, the competitor must have the same class name as r1. When
    // one is set, class matching goes through the ancestor leaf-class condition instead.
    if (rrContext.getRuntimeResolveOnClass() == null ||
        StringUtils.isBlank (rrContext.getRuntimeResolveOnClass ().get ()))
    {
      sb.append ("\"r1\".pyClassName = \"r2\".pyClassName AND ");
    }

    // Same pxInsId and pyClass: only versions or overrides of the same rule compete with each
    // other.
    sb.append ("\"r1\".pxInsId = \"r2\".pxInsId AND ");
    sb.append ("\"r1\".pyClass = \"r2\".pyClass AND ");
    sb.append ("\"i2\".pzRuleSetName = \"r2\".pyRuleSet AND ");
    // Ties the competitor's ruleset list to r1's list, which is the runtime hash.
    sb.append ("\"i2\".pzRuleSetListHash = \"i1\".pzRuleSetListHash AND ");
    
    // For a Data-Rule-Summary request the applies-to value is matched on pxObjClass, otherwise on
    // pyClass. The r1 side repeats the same choice.
    if (basicInfo.getClassName().equals("Data-Rule-Summary")) {
      sb.append ("\"r2\".pxObjClass");
  }
  else {
      sb.append ("\"r2\".pyClass");
  }
    
    sb.append (" = ").append (rrContext.getRuntimeAppliesToClass ().get ()).append (" AND ");

    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      // Each joined table gets its own tenant filter, so a competitor from another tenant cannot
      // hide r1.
      sb.append (getTenantConditions ("\"r2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append (" AND ");
      
      if (!StringUtils.isBlank (resolveOnClass))
      {
        sb.append (getTenantConditions ("\"a2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append (" AND ");
      }
    }
    
    // Under SQL three-valued logic, a NULL pyRuleAvailable also fails this test, so such rows
    // never compete.
    sb.append ("\"r2\".pyRuleAvailable != 'No' AND ");
    // Only base rules compete here: no circumstance type and no start or end date.
    sb.append ("\"r2\".pyCircumstanceType IS NULL AND ");
    sb.append ("\"r2\".pyRuleStarts IS NULL AND ");
    sb.append ("\"r2\".pyRuleEnds IS NULL AND ");
    sb.append ("( ");
    // Range check against the ruleset index version, where a NULL rule part always passes.
    // Example: an index row of 02-03-05 accepts a rule at 02-03-04 (same minor, lower patch) and
    // one at 02-02-09 (lower minor). It rejects 02-03-07 (patch too high) and 03-01-01 (major
    // differs).
    sb.append ("( \"r2\".pzRuleSetVersionMajor IS NULL OR \"i2\".pzRuleSetVersionMajor = -1 OR \"r2\".pzRuleSetVersionMajor = \"i2\".pzRuleSetVersionMajor ) AND ");
    sb.append ("( \"r2\".pzRuleSetVersionMinor IS NULL OR \"i2\".pzRuleSetVersionMinor = -1 OR \"r2\".pzRuleSetVersionMinor <= \"i2\".pzRuleSetVersionMinor ) AND ");
    sb.append ("( \"r2\".pzRuleSetVersionPatch IS NULL OR \"i2\".pzRuleSetVersionPatch = -1 OR \"r2\".pzRuleSetVersionMinor < \"i2\".pzRuleSetVersionMinor OR ");
    sb.append ("( \"r2\".pzRuleSetVersionMinor = \"i2\".pzRuleSetVersionMinor AND \"r2\".pzRuleSetVersionPatch <= \"i2\".pzRuleSetVersionPatch ) ");
    sb.append (") ");
    sb.append (") AND ");

    if (!StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("\"a2\".pxLeafClassName = ");

      if (rrContext.getRuntimeResolveOnClass () != null &&
          !StringUtils.isBlank (rrContext.getRuntimeResolveOnClass ().get ()))
      {
        sb.append (rrContext.getRuntimeResolveOnClass ().get ()).append (" AND ");
      }
      else
      {
        sb.append ("\"r1\".pyClassName AND ");
      }

      sb.append ("\"a2\".pxClassName = \"r2\".pyClassName AND ");
      sb.append ("( ");
      sb.append ("( ");
      sb.append ("( ");
      // Ranking, with NULL heights counted as 0: a smaller height wins first, then a lower ruleset
      // index, then a higher pyRuleSetVersion. Example: if r2's height is 1 and r1's is 2, r2 wins
      // and r1 is dropped. If both heights are 2, an r2 with index 0 beats an r1 with index 3.
      sb.append ("coalesce(\"a2\".pxHeight, 0) < coalesce(\"a1\".pxHeight, 0) OR ");
      sb.append ("( ");
      sb.append ("coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
      sb.append ("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex ");
      sb.append (") ");
      sb.append ("OR ");
      sb.append ("( ");
      sb.append ("coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
      sb.append ("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
      sb.append ("\"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion ");
      sb.append (") ");
      sb.append (") AND ");
    }
    else
    {
      // Without ancestor data, only ruleset index and then version decide. The parentheses opened
      // here close in the same places as in the branch above.
      sb.append ("(");
      sb.append ("(");
      sb.append ("(");
      sb.append ("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex OR ");
      sb.append ("(");
      sb.append ("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
      sb.append ("\"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion");
      sb.append (")");
      sb.append (") AND ");
    }

    // Delete overridden
    sb.append ("NOT EXISTS ( ");
    sb.append ("SELECT ");
    sb.append ("'x' ");
    sb.append ("FROM ").append (getTableNameForClass ("Data-Rule-Summary")).append ( " \"r3\" ");
    sb.append ("WHERE ");
    sb.append ("\"r3\".pxInsId = \"r2\".pxInsId AND ");

    if (rrContext.getRuntimeResolveOnClass () == null ||
        StringUtils.isBlank (rrContext.getRuntimeResolveOnClass ().get ()))
    {
      sb.append ("\"r3\".pyClassName = \"r2\".pyClassName AND ");
    }

    sb.append ("\"r3\".pyClass = \"r2\".pyClass AND ");
    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      sb.append (getTenantConditions ("\"r3\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append (" AND ");
    }
    sb.append ("\"r3\".pyRuleSet = \"r2\".pyRuleSet AND ");
    sb.append ("\"r3\".pyRuleSetVersion >= \"r2\".pyRuleSetVersion AND ");
    sb.append ("\"r3\".pyRuleAvailable ='Withdrawn' ");
    sb.append (") ");
    sb.append (") ");

    // Delete Withdrawn
    sb.append ("OR ");
    sb.append ("( ");
    if (!StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("coalesce(\"a2\".pxHeight, 0) = coalesce(\"a1\".pxHeight, 0) AND ");
    }
    sb.append ("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
    sb.append ("\"r2\".pyRuleSetVersion >= \"r1\".pyRuleSetVersion AND ");
    sb.append ("\"r2\".pyRuleAvailable ='Withdrawn' AND ");
    sb.append ("\"r2\".pyRuleSet = \"r1\".pyRuleSet ");
    sb.append (") ");
    sb.append (") ");

    // One found row is enough to make a non-NULL. PostgreSQL and DB2 also limit the scalar
    // subquery to a single row, while other database types get no clause.
    sb.append (getLimitClause (basicInfo.getDatabaseType(),1));

    sb.append (") a ");
    // end subquery a

    sb.append ("FROM ( ");
    sb.append ("SELECT ");
    sb.append ("\"i1\".pzRuleSetName AS pzRuleSetName, ");
    sb.append ("\"i1\".pzRuleSetIndex AS pzRuleSetIndex, ");
    sb.append ("\"i1\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
    sb.append ("\"i1\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
    sb.append ("\"i1\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
    sb.append ("\"i1\".pzRuleSetListHash AS pzRuleSetListHash ");
    sb.append ("FROM ").append (getTableNameForClass ("System-RuleSet-Index")).append (" \"i1\" ");
    
    // Same personal-ruleset row as for i2, so the outer candidates and the competitors draw on the
    // same ruleset set.
    if (rrContext.getRuntimePersonalRuleset() != null &&
        !StringUtils.isBlank (rrContext.getRuntimePersonalRuleset ().get ()) &&
        !StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("UNION ALL ");
      sb.append ("SELECT ");
      sb.append ("CAST(").append (rrContext.getRuntimePersonalRuleset ().get ()).append (" AS VARCHAR(128)) AS pzRuleSetName, ");
      sb.append ("-1 AS pzRuleSetIndex, ");
      sb.append ("-1 AS pzRuleSetVersionMajor, ");
      sb.append ("-1 AS pzRuleSetVersionMinor, ");
      sb.append ("-1 AS pzRuleSetVersionPatch, ");
      sb.append ("CAST(").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AS VARCHAR(255)) AS pzRuleSetListHash ");
      sb.append (QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
    }
    
    sb.append (") \"i1\", ");
    
    sb.append (getTableNameForClass ("Data-Rule-Summary")).append (" \"r1\"");

    if (!StringUtils.isBlank (resolveOnClass))
    {
      sb.append (", ").append (getTableNameForClass ("Data-Rule-ClassAncestor")).append (" \"a1\" ");
    }

    sb.append ("WHERE ");
    // Limits r1 to rulesets in the runtime ruleset list that this hash identifies.
    sb.append ("\"i1\".pzRuleSetListHash = ").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AND ");
    sb.append ("\"i1\".pzRuleSetName = \"r1\".pyRuleSet AND ");
    
    if (basicInfo.getClassName().equals("Data-Rule-Summary")) {
      sb.append ("\"r1\".pxObjClass");
  }
  else {
      sb.append ("\"r1\".pyClass");
  }
    
    sb.append (" = ").append (rrContext.getRuntimeAppliesToClass ().get ()).append (" AND ");
    
    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      // Tenant filters on r1 and, when joined, on a1, matching those on the competitor side.
      sb.append (getTenantConditions ("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append (" AND ");
      
      if (!StringUtils.isBlank (resolveOnClass))
      {
        sb.append (getTenantConditions ("\"a1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode())).append (" AND ");
      }
    }
    
    sb.append ("\"r1\".pyRuleAvailable != 'No' AND ");
    sb.append ("\"r1\".pyCircumstanceType IS NULL AND ");
    sb.append ("\"r1\".pyRuleStarts IS NULL AND ");
    sb.append ("\"r1\".pyRuleEnds IS NULL AND ");
    // This fragment resolves only rules of class type 0.
    sb.append ("\"r1\".pzClassType = 0 AND ");
    sb.append ("( ");
    sb.append ("( \"r1\".pzRuleSetVersionMajor IS NULL OR \"i1\".pzRuleSetVersionMajor = -1 OR \"r1\".pzRuleSetVersionMajor = \"i1\".pzRuleSetVersionMajor ) AND ");
    sb.append ("( \"r1\".pzRuleSetVersionMinor IS NULL OR \"i1\".pzRuleSetVersionMinor = -1 OR \"r1\".pzRuleSetVersionMinor <= \"i1\".pzRuleSetVersionMinor ) AND ");
    sb.append ("( \"r1\".pzRuleSetVersionPatch IS NULL OR \"i1\".pzRuleSetVersionPatch = -1 OR \"r1\".pzRuleSetVersionMinor < \"i1\".pzRuleSetVersionMinor OR ");
    sb.append ("( \"r1\".pzRuleSetVersionMinor = \"i1\".pzRuleSetVersionMinor AND \"r1\".pzRuleSetVersionPatch <= \"i1\".pzRuleSetVersionPatch ) ");
    sb.append (") ");
    sb.append (") AND ");
    
    if (!StringUtils.isBlank (resolveOnClass))
    {
      // Ties the a1 row to r1's class in the same hierarchy as a2, so their heights can be
      // compared.
      sb.append ("\"a1\".pxLeafClassName = ");
      
      if (rrContext.getRuntimeResolveOnClass () != null &&
          !StringUtils.isBlank (rrContext.getRuntimeResolveOnClass ().get ()))
      {
        sb.append (rrContext.getRuntimeResolveOnClass ().get () ).append (" AND ");
      }
      else
      {
        sb.append ("\"r1\".pyClassName AND ");
      }
      
      sb.append ("\"a1\".pxClassName = \"r1\".pyClassName AND ");
    }
    
    // Blocked rows are never returned themselves. Competitors are filtered only on 'No', so a
    // Blocked r2 that ranks higher can still hide r1.
    sb.append ("\"r1\".pyRuleAvailable !='Blocked' ");
    sb.append (") \"t1\"");
    // Keeps r1 rows whose correlated subquery found nothing.
    sb.append ("WHERE \"t1\".a is NULL ");
    
    return sb.toString ();
  }
  /**
   * Builds the pzClassType 1 fragment. It has the same shape as the type 0 fragment but no
   * class-ancestor tables and no pyClassName match, so competitors are ranked only by ruleset
   * index and then version. The personal-ruleset row is still tied to a non-blank resolve-on
   * class, even though no ancestor join happens here.
   */
  private String getFragmentWithCIDisabled (RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread)
  {
    String resolveOnClass = rrContext.getResolveOnClass ();
    
    final StringBuilder sb = new StringBuilder ();
    
    sb.append ("SELECT ");
    sb.append ("\"t1\".pzInsKey ");
    sb.append ("FROM ");
    sb.append ("( ");
    sb.append ("SELECT ");
    sb.append ("\"r1\".pzInsKey, ");

    // subquery a
    sb.append ("( SELECT ");
    sb.append (getDummyCharacter(basicInfo.getDatabaseType()));
    sb.append ("FROM ").append (getTableNameForClass("Data-Rule-Summary")).append (" \"r2\", ");
    sb.append ("( ");
    sb.append ("SELECT ");
    sb.append ("\"i2\".pzRuleSetName AS pzRuleSetName, ");
    sb.append ("\"i2\".pzRuleSetIndex AS pzRuleSetIndex, ");
    sb.append ("\"i2\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
    sb.append ("\"i2\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
    sb.append ("\"i2\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
    sb.append ("\"i2\".pzRuleSetListHash AS pzRuleSetListHash ");
    sb.append ("FROM ").append (getTableNameForClass ("System-RuleSet-Index")).append (" \"i2\" ");

    if (rrContext.getRuntimePersonalRuleset () != null &&
        !StringUtils.isBlank (rrContext.getRuntimePersonalRuleset ().get ()) &&
        !StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("UNION ALL ");
      sb.append ("SELECT ");
      sb.append ("CAST(").append (rrContext.getRuntimePersonalRuleset ().get ()).append (" AS VARCHAR(128)) AS pzRuleSetName, ");
      sb.append ("-1 AS pzRuleSetIndex, ");
      sb.append ("-1 AS pzRuleSetVersionMajor, ");
      sb.append ("-1 AS pzRuleSetVersionMinor, ");
      sb.append ("-1 AS pzRuleSetVersionPatch, ");
      sb.append ("CAST(").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AS VARCHAR(255)) AS pzRuleSetListHash ");
      sb.append (QueryUtils.getFromDummy (basicInfo.getDatabaseType()));
    }

    sb.append (") \"i2\" ");
    
    sb.append ("WHERE ");
    // There is no class-name condition here, so rows of the same rule compete whatever their class
    // name.
    sb.append ("\"r1\".pxInsId = \"r2\".pxInsId AND ");
    sb.append ("\"r1\".pyClass = \"r2\".pyClass AND ");
    sb.append ("\"i2\".pzRuleSetName = \"r2\".pyRuleSet AND ");
    sb.append ("\"i2\".pzRuleSetListHash = \"i1\".pzRuleSetListHash AND ");
    
    if (basicInfo.getClassName().equals("Data-Rule-Summary")) {
      sb.append ("\"r2\".pxObjClass");
    }
    else {
      sb.append ("\"r2\".pyClass");
    }
    
    sb.append (" = ").append (rrContext.getRuntimeAppliesToClass ().get ()).append (" AND ");

    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      sb.append (getTenantConditions ("\"r2\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()))
        .append (" AND ");
    }
    
    sb.append ("\"r2\".pyRuleAvailable != 'No' AND ");
    sb.append ("\"r2\".pyCircumstanceType IS NULL AND ");
    sb.append ("\"r2\".pyRuleStarts IS NULL AND ");
    sb.append ("\"r2\".pyRuleEnds IS NULL AND ");
    sb.append ("( ");
    sb.append ("( \"r2\".pzRuleSetVersionMajor IS NULL OR \"i2\".pzRuleSetVersionMajor = -1 OR \"r2\".pzRuleSetVersionMajor = \"i2\".pzRuleSetVersionMajor ) AND ");
    sb.append ("( \"r2\".pzRuleSetVersionMinor IS NULL OR \"i2\".pzRuleSetVersionMinor = -1 OR \"r2\".pzRuleSetVersionMinor <= \"i2\".pzRuleSetVersionMinor ) AND ");
    sb.append ("( \"r2\".pzRuleSetVersionPatch IS NULL OR \"i2\".pzRuleSetVersionPatch = -1 OR \"r2\".pzRuleSetVersionMinor < \"i2\".pzRuleSetVersionMinor OR ");
    sb.append ("( \"r2\".pzRuleSetVersionMinor = \"i2\".pzRuleSetVersionMinor AND \"r2\".pzRuleSetVersionPatch <= \"i2\".pzRuleSetVersionPatch ) ");
    sb.append (") ");
    sb.append (") AND ");
    
    // A lower ruleset index wins first. At an equal index, a higher pyRuleSetVersion wins.
    // Example: r2 at index 1 beats r1 at index 2, whatever their versions.
    sb.append ("( ");
    sb.append ("( ");
    sb.append ("( ");
    sb.append ("\"i2\".pzRuleSetIndex < \"i1\".pzRuleSetIndex OR ");
    sb.append ("( \"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND \"r2\".pyRuleSetVersion > \"r1\".pyRuleSetVersion ) ");
    sb.append (") AND ");

    // Delete overridden
    sb.append ("NOT EXISTS ( ");
    sb.append ("SELECT ");
    sb.append ("'x' ");
    sb.append ("FROM ").append (getTableNameForClass ("Data-Rule-Summary")).append ( " \"r3\" ");
    sb.append ("WHERE ");
    // The override check also leaves out the class-name match, like the competitor join above.
    sb.append ("\"r3\".pxInsId = \"r2\".pxInsId AND ");

    sb.append ("\"r3\".pyClass = \"r2\".pyClass AND ");

    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      sb.append (getTenantConditions ("\"r3\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()))
        .append (" AND ");
    }

    sb.append ("\"r3\".pyRuleSet = \"r2\".pyRuleSet AND ");
    sb.append ("\"r3\".pyRuleSetVersion >= \"r2\".pyRuleSetVersion AND ");
    sb.append ("\"r3\".pyRuleAvailable ='Withdrawn' ");
    sb.append (") ");
    sb.append (") ");

    // Delete Withdrawn
    sb.append ("OR ");
    sb.append ("( ");
    sb.append ("\"i2\".pzRuleSetIndex = \"i1\".pzRuleSetIndex AND ");
    sb.append ("\"r2\".pyRuleSetVersion >= \"r1\".pyRuleSetVersion AND ");
    sb.append ("\"r2\".pyRuleAvailable = 'Withdrawn' AND ");
    sb.append ("\"r2\".pyRuleSet = \"r1\".pyRuleSet ");
    sb.append (") ");
    sb.append (") ");

    sb.append (getLimitClause(basicInfo.getDatabaseType(), 1));

    sb.append (") a ");
    // end subquery a

    sb.append ("FROM ");
    sb.append ("( ");
    sb.append ("SELECT ");
    sb.append ("\"i1\".pzRuleSetName AS pzRuleSetName, ");
    sb.append ("\"i1\".pzRuleSetIndex AS pzRuleSetIndex, ");
    sb.append ("\"i1\".pzRuleSetVersionMajor AS pzRuleSetVersionMajor, ");
    sb.append ("\"i1\".pzRuleSetVersionMinor AS pzRuleSetVersionMinor, ");
    sb.append ("\"i1\".pzRuleSetVersionPatch AS pzRuleSetVersionPatch, ");
    sb.append ("\"i1\".pzRuleSetListHash AS pzRuleSetListHash ");
    sb.append ("FROM ").append (getTableNameForClass ("System-RuleSet-Index")).append (" \"i1\" ");
    if (rrContext.getRuntimePersonalRuleset () != null &&
        !StringUtils.isBlank (rrContext.getRuntimePersonalRuleset ().get ()) &&
        !StringUtils.isBlank (resolveOnClass))
    {
      sb.append ("UNION ALL ");
      sb.append ("SELECT ");
      sb.append ("CAST(").append (rrContext.getRuntimePersonalRuleset ().get ()).append (" AS VARCHAR(128)) AS pzRuleSetName, ");
      sb.append ("-1 AS pzRuleSetIndex, ");
      sb.append ("-1 AS pzRuleSetVersionMajor, ");
      sb.append ("-1 AS pzRuleSetVersionMinor, ");
      sb.append ("-1 AS pzRuleSetVersionPatch, ");
      sb.append ("CAST(").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AS VARCHAR(255)) AS pzRuleSetListHash ");
      sb.append (QueryUtils.getFromDummy(basicInfo.getDatabaseType()));
    }
    sb.append (") \"i1\", ");
    sb.append (getTableNameForClass("Data-Rule-Summary")).append (" \"r1\" ");
    
    sb.append ("WHERE ");
    sb.append ("\"i1\".pzRuleSetListHash = ").append (rrContext.getRuntimeRulesetHash ().get ()).append (" AND ");
    sb.append ("\"i1\".pzRuleSetName = \"r1\".pyRuleSet AND ");
    
    if (basicInfo.getClassName().equals("Data-Rule-Summary")) {
      sb.append ("\"r1\".pxObjClass");
    }
    else {
      sb.append ("\"r1\".pyClass");
    }
    
    sb.append (" = ").append (rrContext.getRuntimeAppliesToClass ().get ()).append (" AND ");
    
    if (DataProviderBridge.get ().isMultiTenantEnvironment ())
    {
      sb.append (getTenantConditions ("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()))
        .append (" AND ");
    }
    
    sb.append ("\"r1\".pyRuleAvailable != 'No' AND ");
    sb.append ("\"r1\".pyCircumstanceType IS NULL AND ");
    sb.append ("\"r1\".pyRuleStarts IS NULL AND ");
    sb.append ("\"r1\".pyRuleEnds IS NULL AND ");
    // Restricts this fragment to rules of class type 1.
    sb.append ("\"r1\".pzClassType = 1 AND ");
    sb.append ("( ");
    sb.append ("( \"r1\".pzRuleSetVersionMajor IS NULL OR \"i1\".pzRuleSetVersionMajor = -1 OR \"r1\".pzRuleSetVersionMajor = \"i1\".pzRuleSetVersionMajor ) AND ");
    sb.append ("( \"r1\".pzRuleSetVersionMinor IS NULL OR \"i1\".pzRuleSetVersionMinor = -1 OR \"r1\".pzRuleSetVersionMinor <= \"i1\".pzRuleSetVersionMinor ) AND ");
    sb.append ("( \"r1\".pzRuleSetVersionPatch IS NULL OR \"i1\".pzRuleSetVersionPatch = -1 OR \"r1\".pzRuleSetVersionMinor < \"i1\".pzRuleSetVersionMinor OR ");
    sb.append ("( \"r1\".pzRuleSetVersionMinor = \"i1\".pzRuleSetVersionMinor AND \"r1\".pzRuleSetVersionPatch <= \"i1\".pzRuleSetVersionPatch ) ");
    sb.append (") ");
    sb.append (") AND ");
    // As in type 0, Blocked rows are never returned, but they can still hide lower-ranked rows.
    sb.append ("\"r1\".pyRuleAvailable !='Blocked' ");
    sb.append (") \"t1\"");
    // Outer filter: only unbeaten r1 rows pass.
    sb.append ("WHERE \"t1\".a is NULL ");
    return sb.toString ();
  }
  
  /**
   * Builds the pzClassType 2 fragment: every such row is returned with no ranking. Its only other
   * filter is the tenant condition in a multi-tenant environment.
   */
  private String getFragmentWithCIandRRDisabled (RuleResolveContext rrContext, BasicInfo basicInfo, PRThread thread)
  {
    final StringBuilder sb = new StringBuilder ();
    
    sb.append ("SELECT ");
    sb.append ("\"r1\".pzInsKey ");
    sb.append ("FROM ").append (getTableNameForClass ("Data-Rule-Summary")).append (" \"r1\" ");
    
    sb.append ("WHERE ");
    sb.append ("\"r1\".pzClassType = 2 ");
    
    if (DataProviderBridge.get ().isMultiTenantEnvironment ()) {
      sb.append ("AND ")
        .append (getTenantConditions ("\"r1\"", thread, basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode()));
    }
    
    return sb.toString ();
  }

  /**
   * Returns a row-limit suffix of n rows for PostgreSQL ("LIMIT n ") or DB2 ("FETCH FIRST n ROWS
   * ONLY "), and an empty string for any other database type. A null databaseType throws
   * NullPointerException in the switch.
   */
  private String getLimitClause (DatabaseType databaseType, int n)
  {
    String limit = "";

    switch (databaseType){
      case POSTGRESQL:
        limit = "LIMIT " + n + " ";
        break;
      case DB2UDB:
        limit = "FETCH FIRST " + n + " ROWS ONLY ";
        break;
      default:
        break;
    }

    return limit;
  }

  /**
   * Returns the constant select-list item, with a trailing space, that the correlated subqueries
   * use: a cast literal for PostgreSQL and a plain 'x' literal for DB2.
   */
  private String getDummyCharacter (DatabaseType databaseType)
  {
    String dummy = "";

    switch (databaseType){
      case POSTGRESQL:
        dummy = "VARCHAR(1) 'x' ";
        break;
      case DB2UDB:
        dummy = "'x' ";
        break;
      default:
        break;
    }

    return dummy;
  }
  
}
