/*
 * Reads data retention policies through the data provider. A native SQL query lists the class name
 * of each enabled policy, and getCaseTypesToBeArchived copies those rows into a plain string
 * array. getFiltersPage opens a single policy page keyed by its class name. One shared instance is
 * handed out by get(). Every call takes the provider as an argument, so the object holds no
 * per-call state.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal.dao;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public class DataRetentionPolicyDAO {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver.DataRetentionPolicyDAO");
  /**
   * Built eagerly when the class loads and returned by get(); the class has no instance fields
   * that calls could change.
   */
  private static final DataRetentionPolicyDAO INSTANCE = new DataRetentionPolicyDAO();

  public static DataRetentionPolicyDAO get() {
    return INSTANCE;
  }

  public String[] getCaseTypesToBeArchived(PRDataProviderForModules dataProvider) {

    List<StringMap> caseTypes = getClassNamesFromPolicies(dataProvider);
    // Starts as an empty array, so callers get zero entries rather than null when the query
    // returns null; two rows give an array of two names in row order.
    String[] caseTypeNames = new String[0];
    if (caseTypes != null) {
      caseTypeNames = new String[caseTypes.size()];
      for (int i = 0; i < caseTypes.size(); i++) {
        caseTypeNames[i] = caseTypes.get(i).getString("pyClassName");
      }
    }
    return caseTypeNames;
  }

  private List<StringMap> getClassNamesFromPolicies(PRDataProviderForModules dataProvider) {

    // Selects pyClassName from Data-Retention-Policy under the alias CaseType, keeping rows whose
    // pyPolicyEnabled equals "true"; filterLogic("A") applies that single filter by its label.
    INativeSQLBuilder casesTypesToBeArchived = dataProvider.getNativeSQLBuilder()
            .select(NativeSQL.field("CaseType", "pyClassName", "pyClassName")).
                    from("Data-Retention-Policy", "CaseType").
                    where(NativeSQL.filter("A", "pyPolicyEnabled", OperatorType.EQ, "true", Boolean.valueOf(true))).
                    setMaxRecords(0L).filterLogic("A");
    return dataProvider.executeNativeSQL(casesTypesToBeArchived);
  }

  /**
   * Opens the retention policy of a case type; its pyFilter list holds the status and case age
   * filters. Null when the case type has no policy or it cannot be read.
   */
  public ClipboardPage getFiltersPage(PRDataProviderForModules dataProvider, String className) {
    // The object class and pyClassName together identify which policy instance to open.
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Retention-Policy");
    keys.putString("pyClassName", className);
    try {
      return dataProvider.open(keys, false);
    } catch (DatabaseException e) {
      oLog.error("Unable to open the retention policy of " + className, e);
      return null;
    }
  }
}
