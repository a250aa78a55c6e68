package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Collector;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper methods to collect and manage related ruleset inventory information
 */
public class RuleSetMaintImpl implements RuleSetMaint
{
   static private final String VERSION = ModuleVersion.register("$Id: RuleSetMaintImpl.java 122400 2015-01-29 20:54:43Z SampleAuthorOne $");

   static private final LogHelper oLog = new LogHelper(RuleSetMaintImpl.class);
  
   static private final String VERSION_NUMERICS = new String("0123456789");
  
   protected String mSourceRuleSet = null;
   protected String mSourceMinVersion = null;
   protected String mSourceMaxVersion = null;
   
   protected String mTargetRuleSet = null;
   protected String mTargetVersion = null;
   protected boolean mOverwriteTarget = false;
      
   protected Inventory mSourceInventory = null;
   protected Inventory mTargetInventory = null;
   protected IParInventory mMergedInventory = null;
   protected Collector mCollector = null;
   
   /**
    * Default constructor
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   public RuleSetMaintImpl() 
   {
      this(400);
   }

   /**
    * Constructor to override the initial sequence number
    * 
    * @param aSortOrder Integer first sort order (seed) assigned
    */
   public RuleSetMaintImpl(int aSortOrder) 
   {
      mMergedInventory = (IParInventory)PREngineProvider.getDeploy().getRuleMgmtUtils().createInventory(aSortOrder);
   }
   
   /**
    * Build the inventory of the source ruleset and merge it into the
    * candidate inventory.
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public Inventory copyRuleSet(String aSrcRuleSet, String aNewRuleSet) 
   {

      // The target ruleset name is not used here; the source inventory is built unfiltered and
      // merged with version matching required.
      mSourceInventory = buildRuleSetInventory(aSrcRuleSet, null, null);
      mergeInventory(mSourceInventory, true);
      
      return mSourceInventory;
      
   } // copyRuleSet

   /**
    * Create an inventory of all instances in a ruleset or a set of ruleset versions.
    *   When a version is given, drop all instances not resolved as rules.
    *   When a version range is given, additionally mark lower versions as skipped.
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public Inventory buildRuleSetInventory(String aRuleSet, String aMinVersion, String aMaxVersion) 
   {
      // Versions are compared as strings, so the range and ordering rely on a fixed-width form
      // such as 01-01-01.
      Collector collector = createCollector();
      boolean dropNonVersionFlag = false;
      boolean skimRuleSetFlag    = false;
      
            
      if ((aMinVersion != null)&&(aMaxVersion != null))
      {
         dropNonVersionFlag = true;
         // Equal bounds behave like a single version: non-rules are dropped but nothing is marked
         // skipped.
         if (aMinVersion.compareTo(aMaxVersion) != 0)
         {
            skimRuleSetFlag = true;
         }
         collector.addRuleSet(aRuleSet, aMinVersion, aMaxVersion);
      }
      else if (aMinVersion != null)  
      {
         // With only one bound given, that bound is used as both ends, so the range holds a single
         // version.
         collector.addRuleSet(aRuleSet, aMinVersion, aMinVersion);
         dropNonVersionFlag = true;
      }
      else if (aMaxVersion != null)
      {
         collector.addRuleSet(aRuleSet, aMaxVersion, aMaxVersion);
         dropNonVersionFlag = true;
      }
      else 
      {
         collector.addRuleSet(aRuleSet);
      }
      
      // Non-rules are dropped before skimming so that only resolved rules take part in the version
      // comparison.
      if (skimRuleSetFlag)
         return skimRuleSetInventory(dropNonVersioned(collector.getInventory()));

      if (dropNonVersionFlag) 
         return dropNonVersioned(collector.getInventory());
      
      return collector.getInventory();
      
   } // buildRuleSetInventory
   
   /**
    * Create an inventory of instances that match the specified keys.
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public Inventory buildInventoryForKeys(String aObjClass, String aKeys) 
   {
   
      Collector colMatchingKeys = PREngineProvider.getDeploy().getRuleMgmtUtils().createCollector(200);
      colMatchingKeys.addMatchingKeys(aObjClass, aKeys);
      return colMatchingKeys.getInventory();

   } // buildInventoryForKeys   


   
   /**
    * Remove all of the instances that are not resolved to a rule.
    *   
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   protected Inventory dropNonVersioned(Inventory aInventory) 
   {
      
      // remove the instances that are not resolved to a candidate rule
      
      IParInventory.IInventoryInstance instanceInfo = null;
      
      // Removal goes through the iterator so the inventory can be pruned during the walk without
      // breaking iteration.
      for(Iterator iter = aInventory.iterator(); iter.hasNext();)
      {
         instanceInfo = (IParInventory.IInventoryInstance)iter.next();
         
         if (!instanceInfo.isRuleResolved())
            iter.remove();
      
      }
      
      return aInventory;

   } // dropNonVersioned 

   
   
   /**
    *  Mark every instance that shares its ruleset compare key with an
    *  instance of a higher ruleset version as skipped (save mode 3).
    *   
    *     An example of the multiple versions would be:
    *        [rules Keys]            [version]         [Savemode]
    *     1.  Rule-Function-Activity V02.01.02.01      unchanged
    *     2.  Rule-Function-Activity V01.01.02.01      Skipped   
    *   
    *   @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   protected Inventory skimRuleSetInventory(Inventory aInventory) 
   {
      
      // Collect the instances to skip first, the save modes are set in a second pass
     
	   ArrayList instArrayLst = new ArrayList();
      
      IParInventory.IInventoryInstance instOuter = null;
      IParInventory.IInventoryInstance instInner = null;
      
      // The pairwise scan is quadratic in inventory size, and each contains call on the list adds
      // a linear search.
      Iterator iterOuter = aInventory.iterator();
      Iterator iterInner = null;
      
      
      String loopKey = null;
      String currKey = null;
      
      // Compare each element of the outer loop against every other element in this inner loop
      while(iterOuter.hasNext())
      {
         instOuter = (IParInventory.IInventoryInstance)iterOuter.next();
         
         // Have we already marked it as skipped? If so, move on.
         if (instArrayLst.contains(instOuter))
            continue;
         
         currKey = instOuter.getRuleSetCompareKey();
         iterInner = aInventory.iterator();
         
         while(iterInner.hasNext())
         {
            instInner = (IParInventory.IInventoryInstance)iterInner.next();
            
            // Have we already marked it as skipped? If so, move on.
            if (instArrayLst.contains(instInner))
               continue;
            
            loopKey = instInner.getRuleSetCompareKey();
            // Instance keys identify an instance, so an equal key means the inner loop has reached
            // the outer instance itself.
            int cmpVal = instOuter.getInsKey().compareTo(instInner.getInsKey());
            
            // Skip the outer instance itself
            if (cmpVal == 0)
               continue;
            
            // Compare the two keys
            if (currKey.compareTo(loopKey) == 0)
            {
               // See if the outer loop key has a higher version
               int cmpVer = instOuter.getRuleSetVersion().compareTo(instInner.getRuleSetVersion());
               if (cmpVer > 0)              
               {
                  // The current inner loop instance is lower, mark it
                  instArrayLst.add(instInner);
               }
               else if (cmpVer < 0)   
               {
                  // The current outer loop instance is lower, mark it and 
                  // break off the inner loop to get the next outer element
                  instArrayLst.add(instOuter);
                  // Once the outer instance is known to be lower, further comparisons for it
                  // cannot change the result.
                  break;
               }
     
            } // if compare keys
         
         } // while inner

      } // while outer
      
      
      //  Loop through the inventory setting the savemodes on the marked instances
      iterOuter = aInventory.iterator();
      // Save modes are set only after the scan, so marking does not change the instances while
      // they are still being compared.
      while(iterOuter.hasNext())
      {
         instOuter = (IParInventory.IInventoryInstance)iterOuter.next();
         if (instArrayLst.contains(instOuter))
            instOuter.setSaveMode(3);
      
      }
      
      return aInventory;
      
   } // skimRuleSetInventory 
      
   
   /**
    * Store an inventory to be used as the current target for comparing 
    *   changes and updates. Returns false if the merged inventory is not empty.
    *   
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public boolean loadTargetInventory(Inventory aInventory) 
   {
      
      // A target can only be loaded into an empty merged inventory; otherwise nothing is added and
      // the call returns false.
      if (mMergedInventory.size() > 0)
         return false;

      Iterator iterMergInv = aInventory.iterator();
      IParInventory.IInventoryInstance mergInvInfo = null;

      while(iterMergInv.hasNext())
      {
         mergInvInfo = (IParInventory.IInventoryInstance)iterMergInv.next();
         // Only instances whose save mode is still 0 are copied into the merged inventory.
         if (mergInvInfo.getSaveMode() ==  0)
            mMergedInventory.add(mergInvInfo);
      }
      
      return true;
      
   } // loadTargetInventory
   
   /**
    * Set all of the the inventory instances saveMode flag to the provided value
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public void setInventorySaveMode(Inventory aInventory, int aSaveMode) 
   {
      
      Iterator iterInv = aInventory.iterator();
      IParInventory.IInventoryInstance invInfo = null;
      
      while(iterInv.hasNext())
      {
         invInfo = (IParInventory.IInventoryInstance)iterInv.next();
         invInfo.setSaveMode(aSaveMode);
      }

   } // setInventorySaveMode

   /**
    * Iterate through the source and add new instances to the merged list. 
    * 
    * @param aInventory the inventory to be reviewed
    * @param aFullRuleSet True if a match also requires the same ruleset version
    */
   @Override
   public void mergeInventory(Inventory aInventory, boolean aFullRuleSet) 
   {
      
      IParInventory.IInventoryInstance mergInvInfo = null;
      IParInventory.IInventoryInstance srceInvInfo = null;
      
      Iterator mergInvIter = null;
      Iterator srceInvIter = aInventory.iterator();
      
      String mergCompKey = null;
      String srceCompKey = null;
      
      // Iterate through the source inventory looking for them in the merged inventory
      
      while(srceInvIter.hasNext())
      {
         srceInvInfo = (IParInventory.IInventoryInstance)srceInvIter.next();
         srceCompKey = srceInvInfo.getRuleSetCompareKey();
         mergInvIter = mMergedInventory.iterator();

         //  Keep track of instance new status if changed within the inner loop
         int wInsInfoMode = srceInvInfo.getSaveMode();
                  
         boolean isMatched = false;
         while(mergInvIter.hasNext())
         {
            mergInvInfo = (IParInventory.IInventoryInstance)mergInvIter.next();
            mergCompKey = mergInvInfo.getRuleSetCompareKey();
            
            // With versions required, a version on one side and none on the other does not count
            // as a match.
            boolean requireMatchingVersions = aFullRuleSet ? true : false;
            
            // Does the compareable rule key match? 
            if (srceCompKey.compareTo(mergCompKey) == 0)
            {
               // Handle the case of unversioned merged with unversioned source 
               // or versioned matched with versioned source
               if (requireMatchingVersions)
               {
                  // Two null versions count as a match; a null on only one side is never compared
                  // with equals.
                  if ((srceInvInfo.getRuleSetVersion() == null) &&
                        (mergInvInfo.getRuleSetVersion() == null))
                  {
                     wInsInfoMode = 3;
                     isMatched = true;
                  }
                  
                  if ((srceInvInfo.getRuleSetVersion() != null) &&
                        (mergInvInfo.getRuleSetVersion() != null))
                  {
					  if (srceInvInfo.getRuleSetVersion().equals(mergInvInfo.getRuleSetVersion()))
					  {
						 wInsInfoMode = 3;
						 isMatched = true;
					  }
                  }
               } // if rulesets match
               else
               {
                  wInsInfoMode = 3;
                  isMatched = true;
               }
            } // if compare keys     
            
            
            // If we find a match then note the status and move onto the next instance to process, 
            // else continue this loop 
            if (isMatched)
               break;
            
         } // while inner loop
         
         // Note the status
         srceInvInfo.setSaveMode(wInsInfoMode);
         
         // Add processed instances to the merged inventory
         if (srceInvInfo.getSaveMode() == 1)
            mMergedInventory.add(srceInvInfo);
         
      } // while outer loop
      
   } // mergeInventory

   
   /**
    * Convenience method to access the collector creation utility.
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   public final Collector createCollector()
   {
      return PREngineProvider.getDeploy().getRuleMgmtUtils().createCollector(400);
   }
   
   /**
    * Return the Inventory result of the merge. This is the 
    *   the up to date in-memory merge list of inventory instances.
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public Inventory getCandidateInventory()
   {
      return mMergedInventory;
   }
   
   /**
    * Create a page list of instance handles to be processed.  
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public ClipboardPage getAsResultsPage(ArrayList aSourceRuleSets, int aMergeType) 
   {
      
      int pgCt = 0;
      ClipboardPage page = ClipboardPageFactoryImpl.acquire();

      page.putString("pxObjClass","Code-Pega-List");
      page.putString("pyMaxRecords","0");
      
      page.getProperty("pyQueryTimeStamp").setValue(System.currentTimeMillis());
      
      Iterator srcIter = aSourceRuleSets.iterator();
      Iterator iter  = null;
      IParInventory.IInventoryInstance instInfo = null;
      ClipboardPage instPage = null;
      
      while(srcIter.hasNext())
      {
         iter = ((Inventory)srcIter.next()).iterator();
         while(iter.hasNext())
         {
            instInfo = (IParInventory.IInventoryInstance)iter.next();
            // Merge type 0 selects every instance regardless of save mode; any other value selects
            // only that save mode.
            if ((aMergeType == 0) || (instInfo.getSaveMode() == aMergeType))
            {
               instPage  = ClipboardPageFactoryImpl.acquire();

               instPage.putString("pxObjClass", "Data-Refactor-SearchInventoryInstance");
               instPage.putString("pxInsHandle", instInfo.getKey());
    
               String wStat = "Unknown";
               
               // The status comes from the requested merge type, not the instance, so with type 0
               // every row reads Unknown with code 0.
               switch(aMergeType)
               {
                  case 1:
                     wStat = "Processed"; 
                     break; 
                     
                  case 2:
                     wStat = "Replaced"; 
                     break; 

                  case 3: 
                     wStat = "Skipped";
                     break;
                     
                  default: 
                     wStat = "Unknown";
                     break;
               }
               
               instPage.putString("pyStatusString", wStat);
               instPage.putString("pyStatusCode", String.valueOf(aMergeType));
               
               instPage.putString("pyInstanceKey", instInfo.getKey());
               instPage.putString("pyAppliesTo", instInfo.getAppliesTo());
               instPage.putString("pyClassName", instInfo.getClassName());
               instPage.putString("pyRuleSet", instInfo.getRuleSetName());
               instPage.putString("pyRuleSetVersion", instInfo.getRuleSetVersion());

               
               // Instances that are not rules have no rule name, so their key is shown in its
               // place.
               if (instInfo.isRule())
                  instPage.putString("pyRuleName", instInfo.getRuleName());
               else
                  instPage.putString("pyRuleName", instInfo.getKey());
                     
               page.getProperty("pxResults").add(instPage);
               pgCt++;
            
            }
         }
      }

      // The count covers only the rows added to pxResults, not every instance in the inventories.
      page.putString("pxResultCount", new Integer(pgCt).toString());
      
      return page;
    
   } // getAsResultsPage
   
   /**
    * Generate a list of instance handles to be processed. 
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public String[] getMergeHandles() 
   {
      return getMergeHandles(false);
   }

   
   /**
    * Generate a list of instance handles to be processed. 
    * If the request to DropBlocked instances is set to true 
    *   then the blocked instances are not included in the returned set.  
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public String[] getMergeHandles(boolean aDropBlocked) 
   {
      ArrayList al = new ArrayList();
      Iterator invIter = mMergedInventory.iterator();
      IParInventory.IInventoryInstance instInfo = null;
      
      while(invIter.hasNext())
      {
         instInfo = (IParInventory.IInventoryInstance)invIter.next();
         // Only instances with save mode 1 are returned as handles.
         if (instInfo.getSaveMode() ==  1)
         {
            if (aDropBlocked)
            {
               // When blocked instances are dropped, those whose rule availability is 2 are left
               // out.
               if (instInfo.getRuleAvailable() != 2)    
                  al.add(instInfo.getKey());            
            }
            else 
               al.add(instInfo.getKey());
         }
      }
      
      // Passing a presized array lets toArray fill it directly and return it as String[].
      String[] myHandles = new String[al.size()];
      return (String[])al.toArray(myHandles);
      
   } // getMergeHandles
   
   /**
    * Determine if an inventory may be deleted. All of the items 
    * contained in the inventory must be members of class 
    * "Rule-RuleSet-Name" or "Rule-RuleSet-Version" or have the
    * processed save mode. 
    *   
    *  @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public boolean isDeletable(Inventory aInventory) 
   {
      
      boolean isDeletable = true;     
      IParInventory.IInventoryInstance instInfo = null;
      Iterator invIter = aInventory.iterator();
      
      while(invIter.hasNext())
      {
         
         instInfo = (IParInventory.IInventoryInstance)invIter.next();
         // Ruleset name and version instances never block deletion, whatever their save mode.
         if (!instInfo.getClassName().equals("Rule-RuleSet-Name") && 
             !instInfo.getClassName().equals("Rule-RuleSet-Version"))
         {
            // The first other instance not in save mode 1 makes the inventory non-deletable; an
            // empty inventory is deletable.
            if (instInfo.getSaveMode() != 1) 
            {
               isDeletable = false;
               break;
            }
         }
      }
      
      return isDeletable;
      
   } // isDeletable
   
   /**
    * Return the number of rules in the inventory  
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public int getRuleCount(Inventory aInventory) 
   {
      return aInventory.size();
   }

   /**
    * Return the number of rules in the inventory with given status  
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public int getRuleCount(Inventory aInventory, int aMergeType) 
   {
      Iterator invIter = aInventory.iterator();
      int ruleCt = 0;
      
      while(invIter.hasNext())
      {
         IParInventory.IInventoryInstance instInfo = (IParInventory.IInventoryInstance)invIter.next();
         if (instInfo.getSaveMode() == aMergeType)
            ruleCt++;
      }
      
      return ruleCt;
   }
   
   /**
    * Return the total number of rules in the collection of arrayed inventories.  
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public int getRuleCount(ArrayList aSourceRuleSets) 
   {
      Iterator srcIter = aSourceRuleSets.iterator();
      int ruleCt = 0;
      while(srcIter.hasNext())
      {
         ruleCt += ((Inventory)srcIter.next()).size();
      }
      return ruleCt;
   }
   
   /**
    * Return the total number of rules in the collection of arrayed inventories with given status   
    * 
    * @see com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint
    */
   @Override
   public int getRuleCount(ArrayList aSourceRuleSets, int aMergeType) 
   {
      Iterator srcIter = aSourceRuleSets.iterator();
      int ruleCt = 0;
      while(srcIter.hasNext())
      {
         // Each inventory is counted with the single-inventory overload, so the same save-mode
         // test applies throughout.
         ruleCt += getRuleCount((Inventory)srcIter.next(), aMergeType);
      }
      return ruleCt;
   }
   
  
} // class RuleSetMaintImpl
