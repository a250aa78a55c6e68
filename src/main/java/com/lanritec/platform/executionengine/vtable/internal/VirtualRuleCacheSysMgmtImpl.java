/*
 * Exposes management views over the injected VirtualTableImpl: text reports on its entries, a
 * two-value cache summary, and lookups of the candidates and resolved candidates stored under one
 * class and instance id. Lookups build a VirtualRuleKey from the shared VirtualRuleKeyFactory and
 * hand it back in a finally block once the table has been read, so each acquire is paired with a
 * release even when reading fails. The tenant-aware and tenant-less overloads share the same
 * helpers, with a null tenant meaning no tenant filter.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.cache.IVirtualTableCandidate;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Generic management functions for VirtualRuleCache.
 *  
 */
public class VirtualRuleCacheSysMgmtImpl implements VirtualRuleCacheSysMgmt
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   
   private final VirtualTableConfig mConfig;
   private final VirtualTableImpl mVtable;
   private final ClassMap mClassMap;
   private final VirtualRuleKeyFactory mKeyFactory;

   @Inject
   public VirtualRuleCacheSysMgmtImpl(VirtualTableImpl vtable, VirtualTableConfig config, ClassMap classMap, VirtualRuleKeyFactory keyFactory)
   {
      mConfig = config;
      mVtable = vtable;
      mClassMap = classMap;
      mKeyFactory = keyFactory;
   }
   
   /**
    * Gets a report on the candidate list contents
    * 
    * @param aWriter the output stream for the report
    * @param tenantInformationCache tenant information used by the report
    * @throws IOException generated on the output stream
    */
   @Override
   public void reportOnAssembledClassEntries(PRWriter aWriter, String aTenantID, ITenantInformationCache tenantInformationCache) throws IOException
   {
      // The multi-tenant flag from the config decides how the reporter treats tenants; the entry
      // iterator is wrapped unmodifiable so the reporter cannot remove table entries through it.
      VirtualTableCandidateReporter rptr = new VirtualTableCandidateReporter(mConfig.isMultiTenantEnabled(), tenantInformationCache);
      rptr.reportOnAssembledClassEntries(Iterators.unmodifiableIterator(mVtable.entries().iterator()), aWriter, aTenantID);
   }

   /**
    * Log resolved assembly entries for rule in vtable cache
    * 
    * @param aRuleKeys contains information about execution rule
    * @param tenantCache tenant information used by the reporter
    * @throws FirstUseAssemblerException generated on the output stream
    */
   @Override
   public void logExecutionRuleCandidates(StringMap aRuleKeys, ITenantInformationCache tenantCache) throws FirstUseAssemblerException
   {
      // The key is built from the rule key map and must be released after use, so the dump runs
      // inside try and release sits in finally.
      VirtualRuleKey tableKey = mKeyFactory.acquire(aRuleKeys);
      try
      {
         VirtualTableCandidateReporter rptr = new VirtualTableCandidateReporter(mConfig.isMultiTenantEnabled(), tenantCache);
         rptr.dump(tableKey.getGroupByKey(), mVtable.getCandidates(tableKey), mVtable.getResolvedCandidatesCopy(tableKey));
      }
      finally
      {
         mKeyFactory.release(tableKey);
      }
   }

   /**
    * @see com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt#reportOnAssembledClassEntries(com.lanritec.belvarex.pub.util.PRWriter)
    */
   @Override
   public void reportOnAssembledClassEntries(PRWriter aWriter) throws IOException
   {
      // The tenant-less report passes null tenant information to the reporter.
      VirtualTableCandidateReporter rptr = new VirtualTableCandidateReporter(mConfig.isMultiTenantEnabled(), null);
      rptr.reportOnAssembledClassEntries(Iterators.unmodifiableIterator(mVtable.entries().iterator()), aWriter);
   }
   
   @Override
   public List<IVirtualTableCandidate> getCandidateList(String pxObjClass, String pxInsId)
   {
      // A null pair means the class name was not found in the class map, which is turned into an
      // empty list here.
      final Pair<List<IVirtualTableCandidate>, Map<String, Pair<IVirtualTableCandidate, Long>>> result = getCandidateListAndResolvedCandidates(pxObjClass, pxInsId);
      return result != null ? result.getLeft() : Collections.emptyList();
   }
   
   /**
    * Pair is generic in its element types, so the Pair of VirtualTableCandidate values cannot be
    * returned as a Pair of IVirtualTableCandidate values without the raw casts below; hence the
    * unchecked suppression.
    */
   @SuppressWarnings("unchecked")
   @Override
   public Pair<List<IVirtualTableCandidate>, Map<String, Pair<IVirtualTableCandidate, Long>>> getCandidateListAndResolvedCandidates(String pxObjClass, String pxInsId)
   {
      // Instance ids are upper-cased before lookup, so pxInsId must not be null.
      pxInsId = pxInsId.toUpperCase();      
      
      final ClassDefinition classdef = mClassMap.getDefOrNull(pxObjClass);
      Pair <List<VirtualTableCandidate>, Map<String, Pair<VirtualTableCandidate, Long>>> result = null;
      if (classdef != null)
      {
         result = getCandidatesInfoByInstanceId(classdef, pxInsId);        
         final List<VirtualTableCandidate> candidateList = result.getLeft();
         // A non-empty candidate list ends the search; otherwise one retry is made with the
         // leading "!" toggled.
         if (!candidateList.isEmpty())
         {
            return (Pair)result;
         } 
         
         // Example: "ABC" with no candidates is retried as "!ABC", and "!ABC" is retried as "ABC";
         // only one retry is made.
         if (pxInsId.startsWith("!"))
         {
            pxInsId = pxInsId.substring(1);
         } 
         else 
         {
            pxInsId = "!" + pxInsId;
         }
         // The retry's result is returned even when its list is also empty, so a known class
         // always yields a non-null pair.
         result = getCandidatesInfoByInstanceId(classdef, pxInsId);        
      }
      
      // If no class definition is found, result stays null, so callers of this method
      // must handle a null pair.
      return (Pair)result;
   }

   /**
    * Gets a cache summary
    * 
    * @return a cache summary map
    */
   @Override
   public Map<String,String> getCacheSummary(String aTenantID)
   {
      return getSummary(aTenantID);
   }

   /**
    * Gets a cache summary
    * 
    * @return a cache summary map
    */
   @Override
   public Map<String,String> getCacheSummary()
   {
      // The tenant-less summary passes a null tenant, which the count treats as blank and so
      // includes every candidate.
      return getSummary(null);
   }

   Map<String,String> getSummary(String aTenantID)
   {
      // Only the two keys below are stored; the values are the numbers converted to strings.
      final ConcurrentMap<String,String> summaryData = new ConcurrentHashMap<>(50);
      summaryData.put("EstimatedSizeClasses", String.valueOf(getAssembledRulesCount(aTenantID)));
      summaryData.put("EstimatedSizeTotal", String.valueOf(getAssembledRulesEstimatedSize(aTenantID)));
      return summaryData;
   }

   
   int getAssembledRulesEstimatedSize(String aTenantId)
   {
      int estimatedSize = 0;
      // Sums each group's candidate list estimate for the given tenant over all table entries.
      for (final Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup> entry : mVtable.entries())
      {
         final VirtualTableCandidatesGroup vtcl = entry.getValue();
         estimatedSize += vtcl.getCandidateList().getEstimatedSize(aTenantId);
      }     
      return estimatedSize;
   }
   
   int getAssembledRulesCount(String aTenantID)
   {
      // A set is used so a class name collected by several candidates or groups counts once.
      final HashSet<String> classNames = new HashSet<>();
      for (final Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup> entry : mVtable.entries())
      {
         final VirtualTableCandidateList candidateList = entry.getValue().getCandidateList();
         for (int i=0; i < candidateList.size(); i++)
         {
            final VirtualTableCandidate vtc = candidateList.get(i);
            // No tenant id given or tenant id specified just for the candidate 
            if (StringUtils.isBlank(aTenantID) || vtc.matchesTenantId(aTenantID))
            {
               // Candidates are included when no tenant is given or when the candidate matches the
               // tenant; matching candidates add their class names to the shared set.
               vtc.collectClassNames(classNames);
            }
         }
      }
      // The result is the number of distinct class names, not the number of candidates.
      return classNames.size();        
   }
   
   Pair<List<VirtualTableCandidate>, Map<String, Pair<VirtualTableCandidate, Long>>> getCandidatesInfoByInstanceId(ClassDefinition classdef, String pxInsId)
   {
      List<VirtualTableCandidate> result;
      // The key is acquired from the factory and must be handed back, which the finally block does
      // after both table reads.
      final VirtualRuleKey tableKey = mKeyFactory.acquire(classdef, pxInsId);
      
      try
      {
         result = mVtable.getCandidates(tableKey);
         // The list stored under the key is narrowed to candidates whose own insId equals pxInsId
         // ignoring case; a null list from the table becomes an empty list.
         result = result != null ? result.stream().filter(candidate -> pxInsId.equalsIgnoreCase(candidate.getInsId())).collect(Collectors.toList()) : Collections.emptyList();
         Map<String, Pair<VirtualTableCandidate, Long>> resolvedCandidates = mVtable.getResolvedCandidatesCopy(tableKey);
         // A null resolved map becomes an empty map, so the returned pair never holds null parts.
         resolvedCandidates = resolvedCandidates != null ? resolvedCandidates : Collections.emptyMap();
         
         return Pair.of(result, resolvedCandidates);
      }
      finally
      {
         mKeyFactory.release(tableKey);
      }
   }

}
