/*
 * Shared helpers for report query generators: tenant-filter clauses and a cache of table names for
 * the rule-resolution classes. setRuleResolutionTableNames fills classTableNameMap and
 * getTableNameForClass only reads it, so the setter must run first.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SqlBaseQueryGenerator<T extends ReportContent> {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SqlBaseQueryGenerator.java 179344 2016-03-02 05:12:10Z dev_beta $");

  static final LogHelper oLog = new LogHelper(SqlBaseQueryGenerator.class);

  /**
   * Null until setRuleResolutionTableNames runs; after that it maps each name in rrClassesList to
   * its fully qualified table.
   */
  protected Map<String, String> classTableNameMap;

  protected static String[] rrClassesList = new String[] { "Data-Rule-Summary",
      "Data-Rule-ClassAncestor", "System-RuleSet-Index", "Rule-Obj-Class" };

  protected String getTenantConditions(final String prefix,
                                       final PRThread thread, final String resultsPageName, final boolean isQueryOnlyMode) {
    // Defaults isDistinctEnabled to false, so the shared tenant is also matched.
    return getTenantConditions(prefix, thread, false, resultsPageName, isQueryOnlyMode);
  }

  protected String getTenantConditions(final String prefix,
                                       final PRThread thread, final boolean isDistinctEnabled, final String resultsPageName,
                                       final boolean isQueryOnlyMode) {
    // Defaults isWithPreparedValues to false, so tenant values become prepared-value placeholders.
    return getTenantConditions(prefix, thread, isDistinctEnabled, resultsPageName, isQueryOnlyMode, false);
  }

  protected String getTenantConditions(final String prefix,
                                       final PRThread thread, final boolean isDistinctEnabled, final String resultsPageName,
                                       final boolean isQueryOnlyMode, final boolean isWithPreparedValues) {
    // The requestor is cast to read the tenant ID hash, so it must be of that type.
    final String tenantId = ((PegaRequestor) thread.getRequestor()).getTenantIDHash();

    // A blank tenant hash means no tenant filtering, and the caller gets an empty string.
    if (StringUtils.isBlank(tenantId)) {
      return "";
    }

    final StringBuilder tenantClause = new StringBuilder();
    tenantClause.append(" ( ");

    if (!StringUtils.isBlank(prefix)) {
      tenantClause.append(StringUtils.quote(prefix)).append(".");
    }
    tenantClause.append("pzTenantId").append(" = ");
    // True writes the hash as a quoted literal; false writes placeholder 1 from PrepValUtils.
    if (isWithPreparedValues) {
      tenantClause.append("'").append(tenantId).append("'");
    } else {
      tenantClause.append(PrepValUtils.getPrepValuesFormat(isQueryOnlyMode, null, 1, resultsPageName));
    }

    // If 'distinct' report feature is enabled do not include tenant ID = shared
    if (!isDistinctEnabled) {
      // The shared alternative is added only when distinct is off and the tenant is not itself
      // shared. Example: tenant abc with literals gives ( pzTenantId = 'abc' OR pzTenantId =
      // 'shared' ), each column prefixed by the quoted alias when one is given.
      if (!"shared".equals(tenantId)) {
        tenantClause.append(" OR ");
        if (!StringUtils.isBlank(prefix)) {
          tenantClause.append(StringUtils.quote(prefix)).append(".");
        }

        tenantClause.append("pzTenantId").append(" = ");
        if (isWithPreparedValues) {
          tenantClause.append("'").append("shared").append("'");
        } else {
          tenantClause.append(PrepValUtils.getPrepValuesFormat(isQueryOnlyMode, null, 2, resultsPageName));
        }
      }
    }

    tenantClause.append(" ) ");
    return tenantClause.toString();
  }

  // Get table name for current class
  protected String getTableNameForClass(final String className) {
    // Returns null for a class not in rrClassesList.
    return classTableNameMap.get(className);
  }

  protected void setRuleResolutionTableNames(final PRThread thread) throws ConfigurationException,
      DatabaseException {
    // Initialize table name to class name mapping for rule resolution classes
    classTableNameMap = new HashMap<>();
    final ClassMap classMap = PREngineProvider.getData().getClassMap();
    for (final String className : rrClassesList) {
      final DatabaseTable table = classMap.getTableName(className, (EngineDatabase) thread.getDatabase());
      classTableNameMap.put(className, table.getFullyQualifiedTableName());
    }
  }
}
