/*
 * Handles the withReference tag by setting the active context for the tag body. The required name
 * attribute is resolved through the JSPTagProcessor into a class and a property name. The
 * property's embedded page class, or null, is pushed onto the active context, and the end tag pops
 * it. Because of this, start and end calls must pair up. Start tags and empty elements are counted
 * for writeStatsToLog until reset clears the counts.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

public class WithReferenceTagHandler implements ITagHandler
{
   private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.lanritec.belvarex.engine.generator.jsp.WithReferenceTagHandler.class);

   public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   /**
    * Evaluated once at class load; the revision string is registered through
    * ModuleVersion.register and the result is stored.
    */
   public final static String VERSION   = ModuleVersion.register("$Id: WithReferenceTagHandler.java,v 1.2 2006/04/26 21:10:41 devuser Exp $");

   private static final String ATTRIBUTE_NAME = "name";


   // Processor that invoked this handler.
   private com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor mProcessor = null;

   // Reporting data.
   private int mTotalTags = 0;
   private int mTotalComplexSkipped = 0;

   /**
    * The processor resolves names, provides the dictionary and holds the active context stack; it
    * is also attached to each MalformedStreamException thrown here.
    */
   public WithReferenceTagHandler(com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor aProcessor) {
      mProcessor = aProcessor;
   }

   public String getName() {
      return "withReference";
   }

   public String getShortName() {
      return null;
   }

   public boolean handleStartTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {

      if (aAttributes == null)  throw new com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException("withReference tag includes no attributes", mProcessor);

      String sName = ((String)aAttributes.get(ATTRIBUTE_NAME));
      if (sName == null)       throw new com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException("withReference tag lacks \"name\" attribute", mProcessor);
      
      // A missing attribute map or name throws before this line, so only valid tags are counted.
      mTotalTags++;

      // Resolve against our current context.  If the reference names a property
      // with an embedded page class, that class becomes the active context,
      // otherwise the active context is null.

      Object[] objPropInfo = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(3);
      // The pooled array is filled with the resolved class in slot 0 and the property name in slot
      // 1; the third slot is left unread.
      mProcessor.resolveReference(sName, objPropInfo);
      ClassInfo ciContext = (ClassInfo) objPropInfo[0];
      String  sPropertyName = (String) objPropInfo[1];
      
      // Both slots are copied first, which is why releasing the array here is safe for the code
      // below; it must not be used afterwards.
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(objPropInfo);

      // Can only work if property.
      if (sPropertyName != null)
      {
         // Looks up the resolved property name; if no property matches, the active
         // context becomes null.
         ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);
         if (ipiCheckProperty == null)
         {
            // Invalid.
            ciContext = null;
         }
         else
         {
            String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();
            // Null, empty, "+" and "-" all lead to a null context; any other value, such as
            // "AddressPage", is resolved to a class.
            if (sEmbeddedPageClass != null && sEmbeddedPageClass.length() != 0 &&
                    ! sEmbeddedPageClass.equals("+") &&
                    ! sEmbeddedPageClass.equals("-"))
            {
               // The class comes from the dictionary of the processor's executable and is pushed
               // as returned.
               ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
            }
            else
            {
               // No usable embedded page class.
               ciContext = null;
            }
         }
      }
      
      // Pushed for every start tag that passes validation, null included, so popActiveContext in
      // handleEndTag always has an entry; when no property name was resolved, the slot-0 class
      // goes in unchanged.
      mProcessor.pushActiveContext(ciContext);
      
      return true;
   }

   /**
    * Undoes the push made by handleStartTag; the attributes are not read.
    */
   public boolean handleEndTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {
      // Drop out of active context.
      mProcessor.popActiveContext();
      return true;
   }

   public boolean handleEmptyElementTag(HashMap aAttributes) throws com.lanritec.belvarex.engine.generator.jsp.MalformedStreamException {
      // Counts the empty element but leaves the active context untouched.
      mTotalTags++;
      return true;
   }

   /**
    * Zeroes both counters so that the next statistics report starts from nothing.
    */
   public void reset() {
      mTotalTags = 0;
      mTotalComplexSkipped = 0;
   }

   /**
    * Emits a header line and then the two counters, each on a tab-indented line.
    */
   public void writeStatsToLog() {
      oLog.infoForced("[pega:withReference]");
      oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
      oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
   }
}
