package com.lanritec.platform.executionengine.vtable.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategyFactory;
import com.lanritec.platform.executionengine.vtable.stats.VirtualTableStats;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The VirtualCandidateToTableMapper collects virtual table candidates into groups by unique cache keys before the
 * virtual table is created. Groups of candidates can then be resolved into "winners", producing a complete
 * VirtualTableImpl.
 * 
 *    
 * @see VirtualTableImpl
 */
public class VirtualCandidateToTableMapper
{
   private static final String VERSION = ModuleVersion.register("$Id: VirtualCandidateToTableMapper.java 96446 2014-07-03 16:08:38Z DevUser $");
    
   private static final LogHelper oLog = new LogHelper(VirtualCandidateToTableMapper.class);
   
   /**
    * Candidates grouped by table key
    */
   private final Map<VirtualRuleKey, List<VirtualTableCandidate>> mTable;   
   
   private final VirtualRuleKeyFactory virtualRuleKeyFactory;
   private final RuleSpecificStrategyFactory ruleSpecificStrategyFactory;
   
   /**
    * Holds temporarily {@link VirtualRuleKey member} while lookup is on par.
    */
   private VirtualRuleKey mQueryKey;
   
   private boolean isTraceEnabled;
   private PRThread thread;
   private boolean warnEnabled;
   private Map<String, List<Integer>> candidatesPerRow;
   
   private Map<String,Integer> rowsPerCategory;

   public Map<String, Integer> getRowsPerCategory()
   {
      return rowsPerCategory;
   }

   private long assemblies = 0;
   private long containers = 0;
   private long size = 0;
   
   private long loaded = 0;
   
   public VirtualCandidateToTableMapper(int aSize, RuleSpecificStrategyFactory ruleSpecificStrategyFactory, VirtualRuleKeyFactory virtualRuleKeyFactory, boolean warnEnabled, boolean isTraceEnabled, PRThread aThread)
   { 
      // The map is sized from aSize up front; only this mapper's own add method fills it, and
      // collect reads it once to build the concurrent result.
      mTable = new HashMap<>(aSize);
      mQueryKey = new VirtualRuleKey();
      this.virtualRuleKeyFactory = virtualRuleKeyFactory;
      this.ruleSpecificStrategyFactory = ruleSpecificStrategyFactory;
      this.warnEnabled = warnEnabled;
      this.isTraceEnabled=isTraceEnabled;
      this.thread=aThread;
      // Both per-category maps exist only when warnEnabled is true; getLoadStatsByGroup and
      // getRowsPerCategory otherwise meet a null map, so callers should check warnEnabled first.
      if(this.warnEnabled)
      {
    	  this.candidatesPerRow=new HashMap<String, List<Integer>>();
    	  this.rowsPerCategory=new HashMap<>();
      }
   }
   
   /**
    * Adds a candidate that is suitable for a very long row
    * @param aInput the candidate
    */
   public void add(final VirtualTableCandidate aInput)
   {
      // Get ClassDefinition corresponding to candidate context
      final EngineClassDefinition.I instanceClass = (EngineClassDefinition.I)aInput.getInstanceClass();
      // Get instance id of the candidate
      String insId = aInput.getInsId();
      // Fall back to the instance id derived from the handle
      if (StringUtils.isBlank(insId))
      {
         // A blank insId on the candidate falls back to the one derived from the rule handle; if
         // that is blank too, the candidate is dropped and counts toward no statistic.
         insId = getInsIdFromHandle(aInput, instanceClass);
      }
      if (StringUtils.isBlank(insId))
      {
         if (oLog.isDebugEnabled()) {oLog.debug(String.format("Skipping the candidate %s from being loaded in vTable as we couldn't derive the insId", aInput.toDebugString()));}
         return;
      }
      // Fill query key
      mQueryKey.init(instanceClass, insId, ruleSpecificStrategyFactory.getRuleSpecificStrategy(instanceClass.getUCName()).getTableKeyMaker());
      
      // Look up candidate by generated key
      List<VirtualTableCandidate> candidates = mTable.get(mQueryKey);
      
      // Check not present
      if (candidates == null)
      {
         // Create list of candidates
         candidates = new ArrayList<>();
         
         // NOTE: Don't use mQueryKey as reference since it would be changed during runtime 
         mTable.put(virtualRuleKeyFactory.acquire(instanceClass, insId), candidates);
      }
      // Add candidate
      candidates.add(aInput);
            
      // Statistics are gathered only for candidates that were actually added, so getAddedCount
      // matches the total of all candidate lists.
      collectStats(aInput);
   }
   
   /**
    * For the given clipboard candidate, given it's table instance class definition, this method will return the vtable
    * candidate's insId derived from rule reference.
    * @param aInput virtual table candidate.
    * @param instanceClass class definition.
    * @return insId derived out of rule handle.
    */
   String getInsIdFromHandle(VirtualTableCandidate aInput, EngineClassDefinition.I instanceClass)
   {
      return PREngineProvider.getData().getInstanceName().getInstanceIdFromRuleHandle(instanceClass, aInput.getHandle());
   }
   
   /**
    * size and loaded grow for every candidate; container and assembly totals, and the checksum
    * check, run only when warnEnabled is set.
    */
   private void collectStats(VirtualTableCandidate candidate)
   {
	   size+=candidate.estimateDataSize();
	   loaded++;
	   
	   if(warnEnabled)
	   {
	       final EngineDatabase database = (EngineDatabase) thread.getDatabase();
	   // A checksum of 1 light check to catch any issues with the blob save; will always be expensive so 
	       // only use while troubleshooting as and when we have any such issues
	       if (isTraceEnabled)
	       {
	           ClipboardPage rule = null;
	           try
	           {
	               rule = database.open(candidate.getHandle(),false);
	           }
	           catch (DatabaseException e)
	           {
	               oLog.error("Error opening a rule with handle" + candidate.getHandle(), e);
	           }
	           // A failed open leaves rule null and skips the comparison, so a database error
	           // never stops the load.
	           if (rule != null && candidate.getChecksum() != rule.getInteger("pzChecksum"))
	           {
	               oLog.debug("Mismatched checksum %d [blob] != %d [column] for %s", rule.getInteger("pzChecksum"), candidate.getChecksum(),
	                       candidate.getHandle());
	           }
	       }
	       // Total containers and assemblies for statistics (only supported when this object forming the VirtualTable instance
	       // builds). Have to use a set here to prevent duplicates
	       final Set<String> classNames = new HashSet<String>();
	       containers += candidate.getContainerCount();
	       candidate.collectClassNames(classNames);
	       assemblies += classNames.size();
	       classNames.clear();
	      
	   }
   }
   
   /**
    * Gives one VirtualTableStats per strategy class name, built from the candidate counts recorded
    * by collect.
    */
   public List<VirtualTableStats> getLoadStatsByGroup()
   {
	   List<VirtualTableStats> statsList=new ArrayList<VirtualTableStats>();
	   for (Map.Entry<String, List<Integer>> entry : candidatesPerRow.entrySet()) 
	   {
		    String objClass = entry.getKey();
		    List<Integer> value = entry.getValue();
		    VirtualTableStats stats=new VirtualTableStats(objClass);
		    stats.computeStats(value);
		    statsList.add(stats);
	   }
	   return statsList;
   }

   /**
    * Compacts the instances for the table (collects join instances within the same resolution context)
    * 
    * @param aResolver the resolution context to apply for selecting candidates for the table
    * @return the table itself with consolidated candidates
    */
   public ConcurrentMap<VirtualRuleKey, VirtualTableCandidatesGroup> collect(final VirtualTableCandidateRuleResolver aResolver, final VirtualTable vtable, final VirtualTableConfig aConfig, final VirtualTableDependencyTracker vtableDependencyTracker)
   {
      final ConcurrentMap<VirtualRuleKey, VirtualTableCandidatesGroup> aTable = new ConcurrentHashMap<>(mTable.size());
      mTable.forEach((s, virtualTableCandidates) -> {
         // Every list in mTable has at least one element, because add creates a list only just
         // before adding to it, so get(0) is safe here.
         final ClassDefinition instanceClass= virtualTableCandidates.get(0).getInstanceClass();
         RuleSpecificStrategy strategy=ruleSpecificStrategyFactory.getRuleSpecificStrategy(instanceClass.getUCName());
         // Each group is built by the strategy for its instance class, and the vtable passed in
         // must be a VirtualTableImpl or the cast fails.
         aTable.put(s, strategy.getCandidatesGroupWrapper(s, virtualTableCandidates,aResolver, (VirtualTableImpl)vtable, aConfig, vtableDependencyTracker));
         if(warnEnabled)
         {
        	 // Rows and candidate counts are keyed by the strategy's simple class name; for
        	 // example, three keys handled by one strategy with 2, 5 and 1 candidates give rows 3
        	 // and counts [2, 5, 1].
        	 int rows=rowsPerCategory.getOrDefault(strategy.getClass().getSimpleName(), 0);
        	 rows=rows+1;
        	 rowsPerCategory.put(strategy.getClass().getSimpleName(), rows);
        	 List<Integer> candidateCounts=candidatesPerRow.getOrDefault(strategy.getClass().getSimpleName(), new ArrayList<Integer>());
        	 candidateCounts.add(virtualTableCandidates.size());
        	 candidatesPerRow.put(strategy.getClass().getSimpleName(), candidateCounts);
         }
      });
      return aTable;
   }
   
   /**
    * create an empty table
    * @return an empty returned map which can be used by default strategies
    */
   public Map<String, VirtualTableCandidatesGroup> empty()
   {
      return Collections.emptyMap();
   }
   
   /**
    * Gets the estimate of the added size
    * 
    * @return the estimate of added size
    */
   public long getAccumulatedSize()
   {
      return size;
   }
   
   /**
    * Gets the loaded entry count
    * 
    * @return loaded entry count
    */
   public long getAddedCount()
   {
      return loaded;
   }

   /**
    * Total assemblies found in VTable.  Only applicable when this object forms the VirtualTable object.
    * 
    * @return long  containing the count of assemblies
    */
   public long getTotalAssemblies()
   {
       return assemblies;
   }

   /**
    * Total containers found in VTable.  Only applicable when this object forms the VirtualTable object.
    * 
    * @return long containing the count of containers
    */
   public long getTotalContainers()
   {
       return containers;
   }

}
