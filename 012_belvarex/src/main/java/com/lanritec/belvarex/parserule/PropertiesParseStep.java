/*
 * Base for parse step wrappers: it checks that a clipboard page belongs to a class whose name
 * starts with Embed-ParseStep- and keeps the page in the protected page field for subclasses to
 * read.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract class PropertiesParseStep {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: PropertiesParseStep.java,v 1.4 2006/04/26 21:11:00 devuser Exp $");

   public static final String CLASS_NAME            = "Embed-ParseStep-";
   public static final String TAG_DESCRIPTION       = "pyDescription";

   protected ClipboardPage page = null;

   public PropertiesParseStep(ClipboardPage page) throws PRException {

      if (page == null) throw new PRException("Must supply a clipboard page derived from "+CLASS_NAME+".");
      // The prefix test is case-sensitive, unlike the exact class check in PropertiesParseStepMap.
      if (!page.getClassName().startsWith(CLASS_NAME))  {
         throw new PRException("Expecting page of class derived from " + CLASS_NAME + " found "+page.getClassName()+".");
      }
      this.page = page;
   }

   public String getDescription()                                      { return (this.page.getString(TAG_DESCRIPTION));            }

}
