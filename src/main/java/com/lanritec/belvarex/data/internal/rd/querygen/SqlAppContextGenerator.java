/*
 * Builds SQL text that turns an application context into the list of rulesets, with versions, that
 * the context makes visible, and a WHERE fragment that matches rule rows against that list.
 * getAppRulesetsQuery picks fragments by the context's mode and fills their %n$s placeholders with
 * quoted aliases derived from basePrefix. It then appends the top-application hash condition and
 * any mode-specific filter. getAppRulesetsCTE wraps the same query as a named common table
 * expression. The private fragment builders return format templates, so they become valid SQL only
 * after String.format fills their positional placeholders, and table names come from the class map
 * for the thread's database.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.rd.constants.AppContextType;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.AppContext;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Provides a SQL based implementation for generating clause fragments for building effective application context.
 * 
 * This implementation is SQL specific.
 */
public class SqlAppContextGenerator implements AppContextGenerator {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SqlAppContextGenerator.java 182112 2016-03-16 14:15:05Z dev_alpha $");

  static final LogHelper oLog = new LogHelper(SqlAppContextGenerator.class);

  private static final String SELECT = "SELECT ";

  /**
   * Template for the outer query in the multi-application modes: %1$s is the ruleset alias, %2$s
   * the personal ruleset value and %3$s the inner sub-query. Without layer-cake resolution, a
   * UNION ALL adds the personal ruleset as version 1.1.1, and that SELECT has no FROM, so callers
   * append getFromDummy.
   */
  private String getPartialOuterFragment(final boolean layerCakeResolution) {
    final StringBuilder sb = new StringBuilder(384);
    sb.append(SELECT);
    sb.append(
        "%1$s.pzRuleSetName AS \"pzRuleSetName\", %1$s.pzRuleSetVersionMajor AS \"pzRuleSetVersionMajor\", ");
    sb.append(
        "%1$s.pzRuleSetVersionMinor AS \"pzRuleSetVersionMinor\", %1$s.pzRuleSetVersionPatch AS \"pzRuleSetVersionPatch\" ");
    // Layer-cake mode carries the overall order and the combined minor-patch column through to the
    // result and leaves out the personal ruleset row.
    if (layerCakeResolution) {
      sb.append(
          ", %1$s.\"pzRuleSetOverallOrder\" AS \"pzRuleSetOverallOrder\", %1$s.pzRuleSetVersionMinorPatch AS \"pzRuleSetVersionMinorPatch\" ");
    }

    sb.append("FROM ");
    sb.append("( ");
    sb.append("%3$s"); // Called routine (sub-query) to be inserted here.
    sb.append(") %1$s ");

    // Keeps one row per ruleset name. Example: a ruleset reached at app heights 0 and 2 is ranked
    // 1 at height 0 and 2 at height 2, so only the height-0 version survives.
    sb.append("WHERE %1$s.\"pzRuleSetOrder\" = 1 ");

    if (!layerCakeResolution) {
      sb.append("UNION ALL ");

      sb.append(SELECT);
      sb.append("CAST(%2$s AS VARCHAR(128)) AS \"pzRuleSetName\", 1 AS \"pzRuleSetVersionMajor\", ");
      sb.append("1 AS \"pzRuleSetVersionMinor\", 1 AS \"pzRuleSetVersionPatch\" ");
    }
    return sb.toString();
  }

  /**
   * Template whose %1$s is the application hierarchy alias and %2$s the ruleset index alias.
   * pzRuleSetOrder numbers each ruleset name's rows by ascending pzAppHeight, which the outer
   * query filters on. In layer-cake mode, pzRuleSetOverallOrder numbers all rows by height, then
   * by pzRuleSetIndex.
   */
  private String getPartialInnerFragment(final boolean layerCakeResolution,
                                         final PRThread thread) throws ConfigurationException, DatabaseException {

    final StringBuilder sb = new StringBuilder(384);
    sb.append(SELECT);
    sb.append(
        "%2$s.pzRuleSetName, %2$s.pzRuleSetVersionMajor, %2$s.pzRuleSetVersionMinor, %2$s.pzRuleSetVersionPatch, ");
    sb.append(
        "ROW_NUMBER() OVER (PARTITION BY %2$s.pzRuleSetName ORDER BY %1$s.pzAppHeight) AS \"pzRuleSetOrder\" ");
    if (layerCakeResolution) {
      sb.append(
          ", ROW_NUMBER() OVER (ORDER BY %1$s.pzAppHeight,  %2$s.pzRuleSetIndex) AS \"pzRuleSetOverallOrder\" ");
      sb.append(", %2$s.pzRuleSetVersionMinorPatch ");
    }

    sb.append(getFromAppHierarchyJoinAppRuleSetFragment(thread));

    return sb.toString();
  }

  /**
   * Same projection as the inner fragment but without pzRuleSetOrder, because APPONLY keeps only
   * height 0 and needs no per-name ranking. Column aliases are spelled out here because no outer
   * query renames them.
   */
  private String getAppOnlyFragment(final boolean layerCakeResolution,
                                    final PRThread thread) throws ConfigurationException, DatabaseException {

    final StringBuilder sb = new StringBuilder(384);
    sb.append(SELECT);
    sb.append(
        "%2$s.pzRuleSetName AS \"pzRuleSetName\", %2$s.pzRuleSetVersionMajor AS \"pzRuleSetVersionMajor\", ");
    sb.append(
        "%2$s.pzRuleSetVersionMinor AS \"pzRuleSetVersionMinor\", %2$s.pzRuleSetVersionPatch AS \"pzRuleSetVersionPatch\" ");
    if (layerCakeResolution) {
      sb.append(
          ", ROW_NUMBER() OVER (ORDER BY %1$s.pzAppHeight,  %2$s.pzRuleSetIndex) AS \"pzRuleSetOverallOrder\" ");
      sb.append(", %2$s.pzRuleSetVersionMinorPatch AS \"pzRuleSetVersionMinorPatch\" ");
    }

    sb.append(getFromAppHierarchyJoinAppRuleSetFragment(thread));

    return sb.toString();
  }

  /**
   * Returns the FROM and JOIN shared by both fragments with %1$s and %2$s still unfilled, so it
   * must be formatted together with the caller's template. Rows of the flattened hierarchy pair
   * with ruleset index rows that have the same pzAppHash.
   */
  private String getFromAppHierarchyJoinAppRuleSetFragment(final PRThread thread)
      throws ConfigurationException,
      DatabaseException {

    final StringBuilder sb = new StringBuilder(384);
    sb.append("FROM ").append(getTableName("System-Application-Hierarchy-Flat", thread)).append(
        " ").append("%1$s ");
    sb.append("INNER JOIN ").append(getTableName("System-Application-RuleSetIndex", thread))
        .append(" ").append("%2$s ");
    sb.append("ON (%1$s.pzAppHash = %2$s.pzAppHash) ");

    return sb.toString();
  }

  /**
   * Template whose %1$s is the personal ruleset value; it ends in a SELECT without FROM, so
   * getFromDummy must follow it.
   */
  private String getAppOnlyPersonalFragment() {

    final StringBuilder sb = new StringBuilder(384);
    sb.append("UNION ALL ");
    sb.append(SELECT);
    sb.append("CAST(%1$s AS VARCHAR(128)) AS \"pzRuleSetName\", 1 AS \"pzRuleSetVersionMajor\", ");
    sb.append("1 AS \"pzRuleSetVersionMinor\", 1 AS \"pzRuleSetVersionPatch\" ");

    return sb.toString();
  }

  /**
   * Template whose %1$s is the rule-row alias and %2$s the app-ruleset alias. A row passes when
   * its ruleset name is in the list and either it has no major version (null or -1), or the majors
   * are equal and its version fits the entry. If minor and patch are both set, (minor, patch) must
   * be at or below the entry's; a patch of -1 needs only minor at or below; a minor of -1 accepts
   * any minor. Example: entry 3.2.5 accepts 3.2.4 and 3.1.9 but rejects 3.3.0 and 4.2.0.
   */
  private String getFilterFragment() {

    final StringBuilder sb = new StringBuilder(1024);
    sb.append("(");

    sb.append("( ");
    sb.append("(%1$s.pzRuleSetVersionMajor IS NULL OR %1$s.pzRuleSetVersionMajor = -1) ");
    sb.append("AND ");
    sb.append("(%1$s.pyRuleSet = %2$s.\"pzRuleSetName\")");
    sb.append(") ");

    sb.append("OR ");

    sb.append("(");
    sb.append("(%1$s.pzRuleSetVersionMajor IS NOT NULL AND %1$s.pzRuleSetVersionMajor != -1) ");
    sb.append("AND ");

    sb.append("(%1$s.pyRuleSet = %2$s.\"pzRuleSetName\") ");
    sb.append("AND ");

    sb.append("(%1$s.pzRuleSetVersionMajor = %2$s.\"pzRuleSetVersionMajor\") ");
    sb.append("AND ");

    sb.append("(");

    sb.append("(");

    sb.append("%2$s.\"pzRuleSetVersionMinor\" != -1 ");
    sb.append("AND %2$s.\"pzRuleSetVersionPatch\" != -1 ");

    sb.append("AND ");

    sb.append("(");

    sb.append("(%1$s.pzRuleSetVersionMinor < %2$s.\"pzRuleSetVersionMinor\") ");
    sb.append("OR ");
    sb.append("(");
    sb.append("%1$s.pzRuleSetVersionMinor = %2$s.\"pzRuleSetVersionMinor\" ");
    sb.append("AND %1$s.pzRuleSetVersionPatch <= %2$s.\"pzRuleSetVersionPatch\"");
    sb.append(")");

    sb.append(")");

    sb.append(") ");

    sb.append("OR ");

    sb.append("(");
    sb.append("%2$s.\"pzRuleSetVersionMinor\" != -1 ");
    sb.append("AND %2$s.\"pzRuleSetVersionPatch\" = -1 ");
    sb.append("AND %1$s.pzRuleSetVersionMinor <= %2$s.\"pzRuleSetVersionMinor\"");
    sb.append(") ");

    sb.append("OR ");

    sb.append("(");
    sb.append("%2$s.\"pzRuleSetVersionMinor\" = -1");
    sb.append(")");

    sb.append(")");

    sb.append(")");

    sb.append(") ");

    return sb.toString();
  }

  @Override
  public String getAppRulesetsCTE(final AppContext appContext,
                                  final String basePrefix, final boolean layerCakeResolution, final DatabaseType databaseType,
                                  final PRThread thread) throws ConfigurationException, DatabaseException {

    final StringBuilder sb = new StringBuilder(2048);
    // The CTE is named app_rulesets_ followed by the lower-cased prefix, so prefix PC gives
    // app_rulesets_pc.
    sb.append("app_rulesets").append("_").append(basePrefix.toLowerCase());
    sb.append(getProjectionAlias(databaseType, layerCakeResolution));
    sb.append(" AS ");
    sb.append(getAppRulesetsQuery(appContext, basePrefix, layerCakeResolution, databaseType, thread));

    return sb.toString();
  }

  @Override
  public String getAppRulesetsQuery(final AppContext appContext,
                                    final String basePrefix, final boolean layerCakeResolution, final DatabaseType databaseType,
                                    final PRThread thread) throws ConfigurationException, DatabaseException {

    // Aliases suffix the prefix with AH and AR before quoting; getAppContextFilters builds the
    // same AR name, so the two must change together.
    final String appChainAlias = StringUtils.quote(basePrefix + "AH");
    final String appRulesetsAlias = StringUtils.quote(basePrefix + "AR");

    final StringBuilder sb = new StringBuilder();
    sb.append("( ");

    switch (appContext.getMode()) {
      case APPONLY:
        // APPONLY uses only rows of the top application itself (height 0 under the runtime hash).
        // Runtime values are appended as their Value text, without added quotes.
        sb.append(
            String.format(getAppOnlyFragment(layerCakeResolution, thread), appChainAlias, appRulesetsAlias));
        sb.append("WHERE ").append(appChainAlias).append(".pzTopAppHash = ")
            .append(appContext.getRuntimeHash().get()).append(" ");
        sb.append("AND ").append(appChainAlias).append(".pzAppHeight = 0 ");

        if (!layerCakeResolution) {
          sb.append(String.format(getAppOnlyPersonalFragment(), appContext.getRuntimePersonalRuleSet().get()));
          sb.append(getFromDummy(databaseType));
        }
        break;

      case APPALLMINUSPEGA:
      case APPALL:
      case APPLIST:
        // The inner text is formatted with its own aliases first and then passed whole as %3$s,
        // because the outer template gives %1$s and %2$s different meanings.
        final String innerFragment = String.format(getPartialInnerFragment(layerCakeResolution, thread),
            appChainAlias, appRulesetsAlias);
        final StringBuilder innerSB = new StringBuilder(512);
        innerSB.append(innerFragment);
        innerSB.append("WHERE ").append(appChainAlias).append(".pzTopAppHash = ")
            .append(appContext.getRuntimeHash().get());
        // Adds nothing for APPALL, an exclusion of one named application for APPALLMINUSPEGA and
        // an IN list for APPLIST.
        innerSB.append(getAdditionalFilter(appContext, appChainAlias));
        sb.append(String.format(getPartialOuterFragment(layerCakeResolution), appRulesetsAlias,
            appContext.getRuntimePersonalRuleSet().get(), innerSB.toString()));
        // Only without layer-cake does the outer template end in the FROM-less personal ruleset
        // SELECT, so only then is the dummy table needed.
        if (!layerCakeResolution) {
          sb.append(getFromDummy(databaseType));
        }
        break;

      default:
        break;
    }
    sb.append(" ) ");

    return sb.toString();
  }

  /**
   * Returns an empty string unless the mode is APPALLMINUSPEGA or APPLIST. The text begins with a
   * space so it can follow the hash condition directly.
   */
  private String getAdditionalFilter(final AppContext appContext,
                                     final String appChainAlias) {
    final StringBuilder sb = new StringBuilder(512);
    if (AppContextType.APPALLMINUSPEGA == appContext.getMode()) {
      sb.append(" AND ").append(appChainAlias).append(".pzAppName != 'BelvaRex'");
    } else if (AppContextType.APPLIST == appContext.getMode()) {
      sb.append(" AND ").append(appChainAlias).append(".pzAppName IN (");

      final List<Value> runtimeIncludeApps = appContext
          .getRuntimeIncludeApps();
      // A null or empty list yields IN (''), which keeps the SQL well formed; otherwise the items
      // are appended as their Value text, separated by commas.
      if (runtimeIncludeApps == null || runtimeIncludeApps.isEmpty()) {
        sb.append("''");
      } else {
        String sep = "";
        for (final Value app : runtimeIncludeApps) {
          sb.append(sep);
          sb.append(app.get());
          sep = ", ";
        }
      }
      sb.append(") ");
    }
    return sb.toString();
  }

  /**
   * Only basePrefix is used. The rule rows must carry the quoted prefix as alias and the
   * app-ruleset rows the quoted prefix plus AR, matching getAppRulesetsQuery.
   */
  @Override
  public String getAppContextFilters(
      @SuppressWarnings("unused") final AppContext appContext, final String basePrefix,
      @SuppressWarnings("unused") final DatabaseType databaseType, @SuppressWarnings("unused") final PRThread thread) {

    return String.format(getFilterFragment(), StringUtils.quote(basePrefix), StringUtils.quote(
        basePrefix + "AR"));
  }

  /**
   * For DB2 UDB and z/OS, returns a parenthesised column list for the CTE header that includes the
   * two layer-cake columns only in that mode; other databases get an empty string.
   */
  private String getProjectionAlias(final DatabaseType databaseType,
                                    final boolean layerCakeResolution) {
    final StringBuilder sb = new StringBuilder(128);
    if (databaseType == DatabaseType.DB2UDB || databaseType == DatabaseType.DB2ZOS) {
      sb.append("(");
      sb.append(
          "\"pzRuleSetName\", \"pzRuleSetVersionMajor\", \"pzRuleSetVersionMinor\", \"pzRuleSetVersionPatch\"");
      if (layerCakeResolution) {
        sb.append(", \"pzRuleSetOverallOrder\", \"pzRuleSetVersionMinorPatch\"");
      }
      sb.append(")");
    }
    return sb.toString();
  }

  /**
   * Supplies the table that a FROM-less SELECT needs: DUAL on Oracle and SYSIBM.SYSDUMMY1 on both
   * DB2 variants. Other types get an empty string.
   */
  private String getFromDummy(final DatabaseType databaseType) {
    String dummy = "";
    switch (databaseType) {
      case ORACLE:
        dummy = "FROM DUAL";
        break;
      case DB2UDB:
      case DB2ZOS:
        dummy = "FROM SYSIBM.SYSDUMMY1";
        break;
      default:
        break;
    }
    return dummy;
  }

  // Get the table name of the class being resolved from the class map
  private String getTableName(final String className,
                              final PRThread thread) throws ConfigurationException, DatabaseException {

    String tableName = null;
    // The thread's database is cast to EngineDatabase, so the thread must hold one.
    final ClassMap classMap = DataProviderBridge.get().getClassMap();
    final DatabaseTable table = classMap.getTableName(className, (EngineDatabase) thread.getDatabase());

    tableName = table.getFullyQualifiedTableName();
    return tableName;
  }
}
