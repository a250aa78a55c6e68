/*
 * Serves as the main class that LogicalQueryOverSearchTest launches; the test then searches this
 * program's log for the printed lines. Every engine call runs on one requestor thread registered
 * in ThreadContainer. results() and validate differ only in whether the parameter page names the
 * index. The final System.exit(0) ends the process with code 0 even if engine threads are still
 * running.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts the engine and, as a node with embedded search does, its search node (full-text search
 * initialization for the embedded environment); indexes three system settings through the data
 * index's indexer and refreshes the index; then runs two logical queries on the search data store
 * alone, against the data index: the settings of Pega-RULES with their purpose and value, by
 * purpose descending, and the count of settings; and validates the first without naming the
 * index, which checks the index's health first. Prints each result and issue.
 */
public class LogicalQueryOverSearch
{
  public static void main(String[] args) throws Exception
  {
    BelvaRex.getEngine().startEngine();
    // Borrows an APP requestor for the default shared tenant and gets or creates its STANDARD
    // thread; the casts reach the interfaces that offer getOrCreateThread.
    IPRThread thread = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor(
        new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared))).getOrCreateThread("STANDARD");
    ThreadContainer.put(thread);
    PREngineProvider.getSession().getInitialExecutable(thread);
    PREngineProvider.getSearch().initializeFTS(PRNodeImpl.getInstance(), true);

    IndexDelegatorAPI indexer = PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer();
    // The third key has a different owner, which gives the owner filter below one indexed row to
    // exclude.
    for (String key : new String[] {"DATA-ADMIN-SYSTEM-SETTINGS PEGA-RULES!INDEXING/ENABLED",
        "DATA-ADMIN-SYSTEM-SETTINGS PEGA-RULES!INDEXING/DATAENABLED", "DATA-ADMIN-SYSTEM-SETTINGS PEGA-REPORTING!REPORTING/SEARCHDATA/ENABLED"}) {
      // Each instance is read from the database by its key and handed to the indexer unchanged.
      indexer.updateIndex(((PRThread) thread).getDatabase().open(key, false));
    }
    // What is indexed is searchable once the index is refreshed.
    PRModulesProvider.get().getSearch().getIndexAdmin().refreshIndex("data");

    QueryService service = PRModulesProvider.get().getQueryServiceProvider().getQueryService().get();
    // The query names only the class; which data store and which index serve it come from the
    // parameter page given at execution. The same definition is executed here and validated below.
    QueryDefinition settings = service.getQueryFactory().fromClass("Data-Admin-System-Settings")
        .filter(service.getConditionFactory().equal(".pyOwner", service.getValueFactory().scalar("Pega-RULES")))
        .project(".pyPurpose").project(".pySetting").order(".pyPurpose", SortType.DESC).build();
    for (ClipboardPage row : results(service, settings)) {
      System.out.println("Setting " + row.getString("pyPurpose") + " = " + row.getString("pySetting"));
    }
    // Without the index named, the index's health is checked first: no build has run on it.
    for (QueryIssue issue : service.getExecutor().validate(settings, service.createContextBuilder().withParameterPage(esOnly()).build()).getIssues()) {
      System.out.println("Issue " + issue.getCode() + " " + StringUtils.left(issue.getMessage(), 60));
    }
    // Counts .pyPurpose under the label Settings; the row's value is nevertheless read from
    // pySummaryCount(1), not from that label.
    QueryDefinition count = service.getQueryFactory().fromClass("Data-Admin-System-Settings").count(".pyPurpose", "Settings").build();
    for (ClipboardPage row : results(service, count)) {
      System.out.println("Settings " + row.getString("pySummaryCount(1)"));
    }
    System.exit(0);
  }

  /** The query's result entries, executed by the search data store alone, on the data index. */
  private static List<ClipboardPage> results(QueryService service, QueryDefinition query) throws Exception {
    ParameterPage params = esOnly();
    // Naming the data index here makes execution go to the index that was refreshed above.
    params.putString("pyCustomIndexName", "data");
    List<ClipboardPage> rows = new ArrayList<>();
    // The pxResults property of the returned page is iterated as a list; each entry wraps one
    // result row as an embedded page.
    for (Object entry : service.getExecutor().execute(query, service.createContextBuilder().withParameterPage(params).build()).getProperty("pxResults")) {
      rows.add(((ClipboardProperty) entry).getPageValue());
    }
    return rows;
  }

  /**
   * Builds a fresh page on every call, so the index name that results() adds never leaks into the
   * page given to validate.
   */
  private static ParameterPage esOnly() {
    ParameterPage params = new ParameterPage();
    params.putString("preferredDataStores", "ES");
    return params;
  }
}
