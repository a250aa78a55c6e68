package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * The default implementation of the RulesetListBuilder interface. It forwards
 * the various list revision methods either to the alternate methods of an
 * AppCentricRulesetList or to the appropriate method in the provided
 * RulesetList object.
 */
public class RulesetListBuilderImpl implements RulesetListBuilder
{
   public static final String VERSION = ModuleVersion.register("$Id: RulesetListBuilderImpl.java 0 2019-10-10 14:58:58Z - $");

   //
   // Support class fields
   //

   private static final RulesetListBuilderImpl gInstance = new RulesetListBuilderImpl();


   //
   // Support class methods
   //

  /**
    * Get the static RulesetListBuilder singleton.
    */
   public static RulesetListBuilderImpl getInstance()
   {
      return gInstance;
   }

   //
   // RulesetListBuilder methods
   //

   /**
    * Append the given list of rulesets.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own append() method and returns aRulesetList.
    * Otherwise, the appendAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList append(RulesetList aRulesetList, List aRulesetSpecificationList)
   {
      // The AppCentricRulesetList check must come first, because that type is also a RulesetList.
      // Without this ordering, its plain append would be called instead of appendAlt.
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).appendAlt(aRulesetSpecificationList);
      }
      else {
         // A null list argument is passed on unchanged, so its handling depends on the target
         // list.
         aRulesetList.append(aRulesetSpecificationList);
         return aRulesetList;
      }
   }

   /**
    * Append the given RuleSetSpecification instance.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own append() method and returns aRulesetList.
    * Otherwise, the appendAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList append(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
   {
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).appendAlt(aRulesetSpecification);
      }
      else {
         aRulesetList.append(aRulesetSpecification);
         return aRulesetList;
      }
   }

   /**
    * Delete the given list of rulesets.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own delete() method and returns aRulesetList.
    * Otherwise, the deleteAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList delete(RulesetList aRulesetList, List aRulesetSpecificationList)
   {
      // The result of deleteAlt is returned as is. The input list may or may not have been
      // changed, so callers should keep only the returned reference.
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).deleteAlt(aRulesetSpecificationList);
      }
      else {
         aRulesetList.delete(aRulesetSpecificationList);
         return aRulesetList;
      }
   }

   /**
    * Delete the given RuleSetSpecification instance.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own delete() method and returns aRulesetList.
    * Otherwise, the deleteAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList delete(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
   {
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).deleteAlt(aRulesetSpecification);
      }
      else {
         aRulesetList.delete(aRulesetSpecification);
         return aRulesetList;
      }
   }

   /**
    * Delete up to the given list of rulesets.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own deleteUpTo() method and returns aRulesetList.
    * Otherwise, the deleteUpToAlt() method of the AppCentricRulesetList is
    * called and its result is returned.
    */
   public RulesetList deleteUpTo(RulesetList aRulesetList, List aRulesetSpecificationList)
   {
      // Dispatch works the same as in delete. Only the list form of deleteUpTo is offered.
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).deleteUpToAlt(aRulesetSpecificationList);
      }
      else {
         aRulesetList.deleteUpTo(aRulesetSpecificationList);
         return aRulesetList;
      }
   }

   /**
    * Prepend the given list of rulesets.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own prepend() method and returns aRulesetList.
    * Otherwise, the prependAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList prepend(RulesetList aRulesetList, List aRulesetSpecificationList)
   {
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).prependAlt(aRulesetSpecificationList);
      }
      else {
         aRulesetList.prepend(aRulesetSpecificationList);
         return aRulesetList;
      }
   }

   /**
    * Prepend the given RuleSetSpecification instance.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own prepend() method and returns aRulesetList.
    * Otherwise, the prependAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList prepend(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
   {
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).prependAlt(aRulesetSpecification);
      }
      else {
         aRulesetList.prepend(aRulesetSpecification);
         return aRulesetList;
      }
   }

   /**
    * Replace using the given list of rulesets.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own replace() method and returns aRulesetList.
    * Otherwise, the replaceAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList replace(RulesetList aRulesetList, List aRulesetSpecificationList, boolean aKeepPersonal)
   {
      // The aKeepPersonal flag is passed through unchanged to either path. This builder does not
      // filter personal rulesets itself.
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).replaceAlt(aRulesetSpecificationList, aKeepPersonal);
      }
      else {
         aRulesetList.replace(aRulesetSpecificationList, aKeepPersonal);
         return aRulesetList;
      }
   }

   /**
    * Replace the given aOriginal ruleset in aRulesetList with the given
    * aReplacement ruleset.
    * If aRulesetList is something other than an AppCentricRulesetList then
    * this method calls its own replace() method and returns aRulesetList.
    * Otherwise, the replaceAlt() method of the AppCentricRulesetList is called
    * and its result is returned.
    */
   public RulesetList replace(RulesetList aRulesetList, RuleSetSpecification aOriginal, RuleSetSpecification aReplacement)
   {
      // aOriginal and aReplacement are passed on as given. Whether a missing original is ignored
      // or rejected depends on the target list.
      if (aRulesetList instanceof AppCentricRulesetList) {
         return ((AppCentricRulesetList) aRulesetList).replaceAlt(aOriginal, aReplacement);
      }
      else {
         aRulesetList.replace(aOriginal, aReplacement);
         return aRulesetList;
      }
   }

}
