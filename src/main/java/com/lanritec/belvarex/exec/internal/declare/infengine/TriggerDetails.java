/*
 * Immutable pair of a rule key and an instance key fixed at construction; toString renders rule
 * "R" with instance "I" as "R (I)", and a null key as "null".
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

/**
 * One trigger on the declarative context's trigger path: the trigger rule run and the key of the
 * instance that fired it.
 */
public class TriggerDetails
{
   private final String mRuleKey;
   private final String mInsKey;

   public TriggerDetails(String aRuleKey, String aInsKey)
   {
      mRuleKey = aRuleKey;
      mInsKey = aInsKey;
   }

   public String getRuleKey()
   {
      return mRuleKey;
   }

   public String getInsKey()
   {
      return mInsKey;
   }

   @Override
   public String toString()
   {
      return mRuleKey + " (" + mInsKey + ")";
   }
}
