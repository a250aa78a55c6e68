/*
 * Switches on the operation in the job input and performs one read or clear against the node's
 * declarative pages or the definition cache. Read operations put one description map, converted to
 * JSON, under a key constant, and clears put cleared=true. A node page that is not found yields an
 * error JSON with status 404, and an unknown operation yields one with status 400.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DeclarativePageCacheManagementJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The declarative (data) page cache of the node it runs on: its summary, the page definitions and
 * their details, the node-level pages and their details, the ruleset list hash associations, and
 * clearing one node page or the whole cache.
 */
public class DeclarativePageCacheManagementJob extends AbstractSystemOperationsJob<DeclarativePageCacheManagementJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String NUMBER_OF_NODE_PAGES = "numberOfNodePages";
  static final String TOTAL_NODE_PAGE_SIZE = "totalNodePageSize";
  static final String RULE_DEF_CHANGED_COUNT = "ruleDefinitionChangedCount";
  static final String PAGE_DEFINITIONS = "pageDefinitions";
  static final String PAGE_DEFINITION_DETAILS = "pageDefinitionDetails";
  static final String NODE_PAGES = "nodePages";
  static final String NODE_PAGE_DETAILS = "nodePageDetails";
  static final String RULESET_LIST_HASHES = "rulesetListHashAssociations";
  static final String CLEARED = "cleared";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final DeclarativePageCacheManagementJobInput aJobInput) {
    // Both sources are fetched up front for every operation, even those that use only one of them.
    IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    DeclarativePageDefinitionCache definitions = PREngineProvider.getExec().getDeclarativePageDefinitionCache();
    JSONObject result = new JSONObject();
    // A null operation makes the switch throw NullPointerException before any branch runs.
    switch (aJobInput.getDeclerativePageCacheOperation()) {
      case SUMMARY:
        // SUMMARY combines the node's page count and total page size with the definition cache's
        // changed-rule count.
        result.put(NUMBER_OF_NODE_PAGES, node.getDeclarativePageNameCount());
        result.put(TOTAL_NODE_PAGE_SIZE, node.getDeclarativePageSize());
        result.put(RULE_DEF_CHANGED_COUNT, definitions.getRuleDefChangedCount());
        break;
      case LIST_OF_PAGE_DEFINITIONS:
        result.put(PAGE_DEFINITIONS, toJSON(definitions.getDefinitionCacheDescription()));
        break;
      case PAGE_DEFINITION_DETAILS:
        // Definition details are looked up by page key. Node page details and clearing use the
        // page identifier instead, so the two inputs are not interchangeable.
        result.put(PAGE_DEFINITION_DETAILS, toJSON(definitions.getDefinitionDetails(aJobInput.getPageKey())));
        break;
      case LIST_OF_NODE_PAGES:
        result.put(NODE_PAGES, toJSON(node.getDeclarativePageCacheDescription()));
        break;
      case DETAILS_NODE_PAGE:
        result.put(NODE_PAGE_DETAILS, toJSON(node.getDeclarativePageDiagnostics(aJobInput.getPageIdentifier())));
        break;
      case RULESET_LIST_HASH_ASSOCIATIONS:
        result.put(RULESET_LIST_HASHES, toJSON(definitions.getRSLEntryCacheDescription()));
        break;
      case CLEAR_NODE_PAGE:
        // Removal goes through the current thread's declarative page utilities, so the job must
        // run on a thread whose ThreadContainer holds an IPRThread. The node's unique id scopes
        // the removal to this node.
        boolean removed = ((IPRThread) ThreadContainer.get()).getDeclarativePageUtils()
            .removeNodeLevelDP(aJobInput.getPageIdentifier(), node.getNodeUniqueID());
        // false means nothing was removed for that identifier. It is reported as 404, and no
        // cleared flag is set.
        if (!removed) {
          return generateErrorJSON("No node page " + aJobInput.getPageIdentifier(), 404);
        }
        result.put(CLEARED, Boolean.TRUE);
        break;
      case CLEAR_ENTIRE_CACHE:
        // Clears every node-level page at once. There is no lookup that can fail, so this branch
        // always reports cleared.
        node.clearDeclarativePages();
        result.put(CLEARED, Boolean.TRUE);
        break;
      default:
        // Reached by any operation value that has no case above, and reported as 400 with the
        // operation named in the message.
        return generateErrorJSON("Unknown declarative page cache operation " + aJobInput.getDeclerativePageCacheOperation(), 400);
    }
    return result;
  }

  /**
   * A null description becomes an empty JSON object, so every read operation still sets its key.
   * Otherwise the map's entries are copied into a new JSONObject.
   */
  private static JSONObject toJSON(Map aDescription) {
    return aDescription == null ? new JSONObject() : new JSONObject(aDescription);
  }
}
