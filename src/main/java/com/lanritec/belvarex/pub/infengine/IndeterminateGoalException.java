package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This exception is thrown when an inference chain depends on another goal that
 * cannot be determined.
 * This is different from a missing property exception in that this exception
 * relates to an inference chain not being solveable.
 */
public class IndeterminateGoalException
   extends ChainingException
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: IndeterminateGoalException.java 0 2019-10-10 14:59:55Z - $");

   static final long serialVersionUID = 1605070119251920000L;
   
   /**
    * Uses the fixed cause "ChainingIndeterminateGoal", so callers can tell this case apart from a
    * missing property by cause as well as by type.
    */
   public IndeterminateGoalException(ClipboardPage aPage, String aReference)
   {
      super("ChainingIndeterminateGoal", aPage, aReference);
   }

   /**
    * The reason is appended to the message detail after the page name and reference.
    */
   public IndeterminateGoalException(ClipboardPage aPage, String aReference, String aReason)
   {
      super("ChainingIndeterminateGoal", aPage, aReference, aReason);
   }
}
