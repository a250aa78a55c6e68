/*
 * Contract for generated Java that judges a proposed clipboard property through evaluate,
 * returning a boolean result to its caller.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Edit Validate interface declaration
 */

public interface EditValidate extends GeneratedJava
{
   static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: EditValidate.java 69724 2013-09-24 19:19:02Z SamPoe $");

   public boolean evaluate (ClipboardProperty proposed);
}
