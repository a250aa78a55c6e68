/*
 * Contract for generated Java that takes a proposed clipboard property and a context string
 * through assign, returning nothing.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Edit Input interface declaration
 */

public interface EditInput extends GeneratedJava
{
   static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: EditInput.java 69724 2013-09-24 19:19:02Z SamPoe $");

   public void assign (ClipboardProperty proposed, String context);
}
