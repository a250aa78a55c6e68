/*
 * Finds rulesets by running a query from AutoDiscoveryQueryBuilder through the thread's database
 * into a fresh list page, then turning each result row into a "ruleset:version" string. One
 * instance is created eagerly and shared. It keeps no per-call state, because each call builds its
 * own page and list. A database failure is logged rather than thrown, and the page's results
 * property is still read and returned.
 */
package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoDiscoveryContext {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = new LogHelper(AutoDiscoveryContext.class);

  /**
   * Created at class load; the private constructor keeps it the only instance.
   */
  private static AutoDiscoveryContext gInstance = new AutoDiscoveryContext();

  public static AutoDiscoveryContext getInstance() {
    return gInstance;
  }

  private AutoDiscoveryContext() {

  }

  public List<String> getDiscoveredRulesets(PRThread thread) {
    return getRulesetListForAutoContextDiscovery(thread);

  }

  /**
   * For example, a row with ruleset MyApp and version 01-01-05 yields "MyApp:01-01-05"; entries
   * keep query order and duplicates are not removed.
   */
  public List<String> getRulesetListForAutoContextDiscovery(PRThread thread) {
    Database db = thread.getDatabase();
    ClipboardProperty queueProcessorsDefined = queryDBForAllQPAndJSRulesets(db, thread);
    return extractRulesets(queueProcessorsDefined);
  }

  private ClipboardProperty queryDBForAllQPAndJSRulesets(final Database db, final PRThread thread) {

    ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "");
    resultsPage.putString("pxObjClass", "Code-Pega-List");
    resultsPage.putString("pyMaxRecords", "0");
    try {

      // The exception is swallowed after logging, so the caller gets whatever pxResults holds on
      // the page even when the query fails.
      db.executeRDB(AutoDiscoveryQueryBuilder.getInstance().getQuery(), resultsPage);
    } catch (DatabaseException e) {
      LOGGER.error("Failed to query DB for all QueueProcessors and JobSchedules.", e);
    }
    return resultsPage.getProperty("pxResults");
  }

  private List<String> extractRulesets(final ClipboardProperty queueProcessors) {
    Iterator<ClipboardProperty> queueProcessorsIter = queueProcessors.iterator();

    List<String> listOfRulesets = new ArrayList<>();

    while (queueProcessorsIter.hasNext()) {
      ClipboardPage queueProcessorEntryPg = queueProcessorsIter.next().getPageValue();
      String rsName = queueProcessorEntryPg.getString("pyRuleSet");
      String rsv = queueProcessorEntryPg.getString("pyRuleSetVersion");
      listOfRulesets.add(rsName + ":" + rsv);
    }
    return listOfRulesets;
  }

}
