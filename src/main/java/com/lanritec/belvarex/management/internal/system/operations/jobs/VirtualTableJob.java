/*
 * Runs one virtual table operation on this node and answers as JSON, choosing the work from the
 * input's rule cache operation. getRuleDetail reads the table's candidates for a rule given by
 * class and instance id and lists them. reloadRule and reassembleRule both reload that rule's
 * candidates; only reassembleRule asks for reassembly too. Any other operation returns an error
 * JSON with status 400 from the base job, not an exception.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.IVirtualTableCandidate;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.VirtualTableJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The virtual table operations on one rule (by pxObjClass and pxInsId) on the node it runs on: the
 * candidates the table holds for it, or reloading them from the database, for reassembly forcing
 * the rule to be assembled again on first use.
 */
public class VirtualTableJob extends AbstractSystemOperationsJob<VirtualTableJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Keys of the result JSON; each success branch fills exactly one of them, and TENANT_ID is a key
   * inside each listed candidate.
   */
  static final String CANDIDATES = "candidates";
  static final String TENANT_ID = "tenantId";
  static final String RELOADED = "reloaded";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final VirtualTableJobInput aJobInput) {
    // Shared by both success branches and returned at the end; the error branch returns its own
    // object instead.
    JSONObject result = new JSONObject();
    switch (aJobInput.getRuleCacheOperation()) {
      case getRuleDetail:
        List<? extends IVirtualTableCandidate> candidates =
            PREngineProvider.getGen().getVirtualRuleCacheSysMgmt().getCandidateList(aJobInput.getObjClass(), aJobInput.getInsId());
        JSONArray candidateList = new JSONArray();
        for (IVirtualTableCandidate candidate : candidates) {
          // The candidate's aspect info map seeds the object, and the tenant id is put afterwards,
          // so a tenantId entry already in that map is overwritten by getTenantId().
          JSONObject candidateJSON = new JSONObject(candidate.aspectInfo());
          candidateJSON.put(TENANT_ID, candidate.getTenantId());
          candidateList.add(candidateJSON);
        }
        result.put(CANDIDATES, candidateList);
        break;
      // The two operations share one path; the last argument of reloadForCandidates is true only
      // for reassembleRule.
      case reloadRule:
      case reassembleRule:
        // The rule is named to the virtual table by these two keys alone, the same values
        // getRuleDetail uses for its lookup.
        HashStringMap ruleKeys = new HashStringMap();
        ruleKeys.putString("pxObjClass", aJobInput.getObjClass());
        ruleKeys.putString("pxInsId", aJobInput.getInsId());
        PRModulesProvider.get().getExecutionEngine().getVirtualTable().reloadForCandidates((IPRThread) ThreadContainer.get(), ruleKeys,
            aJobInput.getRuleCacheOperation() == com.lanritec.belvarex.priv.management.api.IVirtualTableManagementAPI.VTableMgmt.reassembleRule);
        // Set once reloadForCandidates returns without throwing; the reply carries no other detail
        // of the reload.
        result.put(RELOADED, Boolean.TRUE);
        break;
      default:
        return generateErrorJSON("Unknown virtual table operation " + aJobInput.getRuleCacheOperation(), 400);
    }
    return result;
  }
}
