/*
 * Writes the virtual table's candidates as CSV to a writer, and logs one rule key's candidates and
 * resolve cache to the VTableTrace log. The multi-tenant flag fixed at construction decides both
 * whether a tenant column appears and whether the tenant filter applies. tenantName turns a tenant
 * id into a readable name through the optional tenant information cache. The reporter keeps no
 * state between calls, and the entry iterator passed in is consumed.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reports the virtual table's contents for cache debugging: one comma-separated line per candidate
 * of each rule key (its aspects and their generated classes), and the candidates and resolve-cache
 * entries of one rule key into the VTableTrace log. With multi-tenancy on, a report for a tenant
 * keeps only the candidates of that tenant, and tenants are named through the tenant information.
 */
class VirtualTableCandidateReporter
{
   private static final String VERSION = ModuleVersion.register("$Id:$");

   private static final LogHelper oLog = VirtualTableCandidate.oVTableTrace;

   private final boolean mMultiTenant;
   private final ITenantInformationCache mTenantInfo;

   VirtualTableCandidateReporter(boolean aMultiTenant, ITenantInformationCache aTenantInfo)
   {
      mMultiTenant = aMultiTenant;
      mTenantInfo = aTenantInfo;
   }

   void reportOnAssembledClassEntries(Iterator<Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup>> aEntries, PRWriter aWriter) throws IOException
   {
      // A null tenant writes every candidate, whatever the multi-tenant flag.
      reportOnAssembledClassEntries(aEntries, aWriter, null);
   }

   void reportOnAssembledClassEntries(Iterator<Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup>> aEntries, PRWriter aWriter, String aTenantID) throws IOException
   {
      // The header matches the columns written per row below, with the Tenant column present
      // exactly when mMultiTenant is true.
      aWriter.write(mMultiTenant ? "Rule Key,Candidate,Tenant,Aspects,Containers,Estimated Size\n"
                                 : "Rule Key,Candidate,Aspects,Containers,Estimated Size\n");
      while (aEntries.hasNext())
      {
         Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup> entry = aEntries.next();
         String ruleKey = entry.getKey().getGroupByKey();
         for (VirtualTableCandidate candidate : entry.getValue().getCandidateList())
         {
            // A candidate is skipped only when multi-tenancy is on, a tenant was given and the
            // candidate doesn't match it. With multi-tenancy off, the tenant argument is ignored.
            if (mMultiTenant && aTenantID != null && !candidate.matchesTenantId(aTenantID))
            {
               continue;
            }
            // Commas inside the key and the instance id are replaced with semicolons so they don't
            // shift the CSV columns. For example, the key A,B is written as A;B.
            aWriter.write(ruleKey.replace(',', ';'));
            aWriter.write(',');
            aWriter.write(String.valueOf(candidate.getInsId()).replace(',', ';'));
            aWriter.write(',');
            if (mMultiTenant)
            {
               aWriter.write(tenantName(candidate.getTenantId()));
               aWriter.write(',');
            }
            // Aspects are joined as key=value pairs separated by semicolons so they stay in one
            // column. For example, {a=1, b=2} gives a=1;b=2.
            StringBuilder aspects = new StringBuilder();
            for (Map.Entry<String, String> aspect : candidate.aspectInfo().entrySet())
            {
               if (aspects.length() > 0)
               {
                  aspects.append(';');
               }
               aspects.append(aspect.getKey()).append('=').append(aspect.getValue());
            }
            aWriter.write(aspects.toString());
            aWriter.write(',');
            aWriter.write(Integer.toString(candidate.getContainerCount()));
            aWriter.write(',');
            aWriter.write(Integer.toString(candidate.estimateDataSize()));
            // Each candidate ends its own line, so the output holds one row per written candidate
            // after the header.
            aWriter.write('\n');
         }
      }
   }

   /**
    * Logs the candidates of a rule key and, where the key has a resolve cache, each resolved
    * context with its candidate and access count.
    */
   void dump(String aGroupByKey, VirtualTableCandidateList aCandidates, Map<String, Pair<VirtualTableCandidate, Long>> aResolved)
   {
      if (aCandidates == null)
      {
         // A null list is reported as a missing entry. An empty list still gets the heading, with
         // a count of 0.
         oLog.infoForced("No virtual table entry for " + aGroupByKey);
         return;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Virtual table candidates for ").append(aGroupByKey).append(" (").append(aCandidates.size()).append("):");
      for (VirtualTableCandidate candidate : aCandidates)
      {
         sb.append("\n\t").append(candidate.toDebugString());
         if (mMultiTenant)
         {
            // The tenant is appended only with multi-tenancy on, using the same naming as the CSV
            // report.
            sb.append("\ttenant=").append(tenantName(candidate.getTenantId()));
         }
      }
      if (aResolved != null)
      {
         // Each resolved line reads context -> instance id (accessed n), with none when the cached
         // candidate is null. For example: ctx -> R-1 (accessed 3).
         sb.append("\nResolved (").append(aResolved.size()).append("):");
         for (Map.Entry<String, Pair<VirtualTableCandidate, Long>> resolved : aResolved.entrySet())
         {
            VirtualTableCandidate candidate = resolved.getValue().getLeft();
            sb.append("\n\t").append(resolved.getKey()).append(" -> ")
              .append(candidate == null ? "none" : candidate.getInsId())
              .append(" (accessed ").append(resolved.getValue().getRight()).append(')');
         }
      }
      // Everything is built in one StringBuilder and logged as a single message, so the lines stay
      // together.
      oLog.infoForced(sb.toString());
   }

   private String tenantName(String aTenantId)
   {
      if (aTenantId == null)
      {
         // A null tenant id stands for a shared candidate.
         return "shared";
      }
      if (mTenantInfo != null)
      {
         ITenantInformation info = mTenantInfo.getInfoFromHash(aTenantId);
         if (info != null)
         {
            return info.getTenantName();
         }
      }
      // This falls back to the raw id when there is no cache or the cache has no information for
      // this id.
      return aTenantId;
   }
}
