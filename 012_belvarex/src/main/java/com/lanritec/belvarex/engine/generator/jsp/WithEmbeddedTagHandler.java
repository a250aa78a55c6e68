/*
 * Handles the withEmbedded tag by setting the primary context for the tag body. handleStartTag
 * reads the required name attribute and resolves it through the shared JSPTagProcessor into a
 * class and a property name. It then pushes the property's embedded page class, or null, onto the
 * processor's primary context. handleEndTag pops that entry, so start and end calls must come in
 * matched pairs. Start tags are counted for writeStatsToLog, and reset clears the count.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

public class WithEmbeddedTagHandler implements ITagHandler
{
   public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   /**
    * Evaluated once when the class loads; it passes the revision string to ModuleVersion.register
    * and keeps whatever that call returns.
    */
   public final static String VERSION   = ModuleVersion.register("$Id: WithEmbeddedTagHandler.java,v 1.2 2006/04/26 21:10:42 devuser Exp $");

   private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.lanritec.belvarex.engine.generator.jsp.WithEmbeddedTagHandler.class);

   // JSP attribute names
   private static final String ATTRIBUTE_NAME = "name";

   // Processor that invoked this handler.
   private com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor mProcessor = null;

   // Reporting data.
   private int mTotalTags = 0;
   private int mTotalComplexSkipped = 0;

   /**
    * Every context lookup, push and pop goes through this processor, and it is also handed to each
    * MalformedStreamException raised here.
    */
   public WithEmbeddedTagHandler(com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor aProcessor) {
      mProcessor = aProcessor;
   }

   public String getName() {
      return "withEmbedded";
   }

   public String getShortName() {
      return null;
   }

   public boolean handleStartTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {

      if (aAttributes == null)  throw new com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException("withEmbedded tag includes no attributes", mProcessor);

      String sName = ((String)aAttributes.get(ATTRIBUTE_NAME));
      if (sName == null)       throw new com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException("withEmbedded tag lacks \"name\" attribute", mProcessor);
      // The tag is counted only after both checks pass, so a tag that throws is never added to the
      // total.
      mTotalTags++;

      // Resolve against our current context.  If the reference names a property
      // with an embedded page class, that class becomes the scoped context,
      // otherwise the scoped context is null.
      
      Object[] objPropInfo = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(3);
      // Fills the pooled array: slot 0 receives the class the reference resolves against and slot
      // 1 the property name; the third slot is not read here.
      mProcessor.resolveReference(sName, objPropInfo);
      ClassInfo ciContext = (ClassInfo) objPropInfo[0];
      String  sPropertyName = (String) objPropInfo[1];
    
      // Both values are already copied into locals, so the array can go back to the factory first;
      // nothing may touch objPropInfo after this line.
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(objPropInfo);

      // Can only work if property.
      if (sPropertyName != null)
      {
         // Looks up the resolved property name on the resolved class; a null result means a null
         // context.
         ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);
         if (ipiCheckProperty == null)
         {
            // Invalid.
            ciContext = null;
         }
         else
         {
            String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();
            // Empty, "+" and "-" are handled like a missing value; for example "AddressPage"
            // passes and is looked up below, while "-" gives a null context.
            if (sEmbeddedPageClass != null && sEmbeddedPageClass.length() != 0 &&
                    ! sEmbeddedPageClass.equals("+") &&
                    ! sEmbeddedPageClass.equals("-"))
            {
               // Looks the name up in the dictionary of the processor's executable; the result is
               // pushed as returned.
               ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
            }
            else
            {
               // No usable embedded page class.
               ciContext = null;
            }
         }
      }
      
      // Pushed on every start tag that passes validation, even when ciContext is null, so the pop
      // in handleEndTag always has an entry; when no property name was resolved, the slot-0 class
      // is pushed unchanged.
      mProcessor.pushPrimaryContext(ciContext);

      return true;
   }

   /**
    * Pops the entry pushed by handleStartTag; the attributes are ignored.
    */
   public boolean handleEndTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {
      // Drop out of scoped context.
      mProcessor.popPrimaryContext();
      return true;
   }

   /**
    * Pushes no context and counts nothing; it only returns true.
    */
   public boolean handleEmptyElementTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {
      return true;
   }

   /**
    * Clears both counters, so after 5 tags the next writeStatsToLog reports 0 until more start
    * tags arrive.
    */
   public void reset() {
      mTotalTags = 0;
      mTotalComplexSkipped = 0;
   }

   /**
    * Writes a header line and then each counter on its own tab-indented line, all three through
    * infoForced.
    */
   public void writeStatsToLog() {
      oLog.infoForced("[pega:withEmbedded]");
      oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
      oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
   }
}
