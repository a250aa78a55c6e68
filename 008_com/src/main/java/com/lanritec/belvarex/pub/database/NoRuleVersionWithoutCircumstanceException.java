/*
 * Signals that a rule version without a circumstance was expected but not found. It keeps the
 * instance class name and rule name both as message inserts for the superclass and as fields that
 * handlers read back through the getters.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public class NoRuleVersionWithoutCircumstanceException extends DatabaseException
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: NoRuleVersionWithoutCircumstanceException.java,v 1.6 2006/04/26 21:06:09 devone Exp $");
   static final long serialVersionUID=1605070119251920000L;

   final String mInstanceClassName;
   final String mRuleName;

/*### Constructor. ### */
   public NoRuleVersionWithoutCircumstanceException (String aInstanceClassName, String aRuleName)
   {
      // The cause is null, and the inserts are in class-then-rule order after the message key.
      // Next come the level 30 and a default English text, then two trailing nulls.
      super(null,"Database-NoRuleVersionWithoutCircumstance",
              new String[]{aInstanceClassName, aRuleName}, 30,
                                          "No rule version found without a circumstance when one was expected", null, null);
      mInstanceClassName = aInstanceClassName;
      mRuleName = aRuleName;
   }

/*### Public getters. ### */
   public String getInstanceClassName()
   {
      return mInstanceClassName;
   }

   public String getRuleName()
   {
      return mRuleName;
   }
}
