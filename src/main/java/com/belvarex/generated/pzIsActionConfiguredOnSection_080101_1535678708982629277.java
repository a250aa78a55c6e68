/*
 * Looks through a section's edit behaviors and, when any behavior's event is something other than
 * onLoad, emits code that sets the "classForAction" parameter to " has-action ". Behaviors are
 * read from pySectionIncludeProps' pyEditBehaviors when hasSectionIncludeProps is true, and
 * otherwise from the section body's own pyEditBehaviors. When none qualifies, nothing is emitted.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzIsActionConfiguredOnSection_080101_1535678708982629277 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // aArgs[1] must be a non-null Boolean, because unboxing null throws.
    pzIsActionConfiguredOnSection08_01_01((ClipboardPage)aArgs[0], ((Boolean)aArgs[1]).booleanValue(), (ClipboardPage)aArgs[2]);
    return null;
  }

  public static final void pzIsActionConfiguredOnSection08_01_01(ClipboardPage pg_thisSectionBody, boolean hasSectionIncludeProps, ClipboardPage pyGenJava)
  {
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      thisThread.getPublicAPI();
    }
    IAssemblyStreamSupport fuaObject = null;
    if (pyGenJava != null) {
      fuaObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    }
    IAssemblyStreamSupport assembler = fuaObject;
    String classForAction = "";

    if (true)
    {
      ClipboardProperty pg_pyEditBehaviors = null;

      if (hasSectionIncludeProps)
      {
        ClipboardProperty pg_pySectionIncludeProps = pg_thisSectionBody.getProperty(".pySectionIncludeProps");
        if (pg_pySectionIncludeProps != null) {
          pg_pyEditBehaviors = pg_pySectionIncludeProps.getProperty("pyEditBehaviors");
        }
      }
      else {
        pg_pyEditBehaviors = pg_thisSectionBody.getProperty("pyEditBehaviors");
      }
      // When no behaviors property is found, classForAction stays empty and the method emits
      // nothing.
      if (pg_pyEditBehaviors != null)
      {
        ClipboardProperty pySectionBehaviors = pg_pyEditBehaviors.getProperty("pyBehaviors");
        int behaviorLength = pySectionBehaviors.size();

        // The loop stops at the first qualifying behavior and ignores case, so "ONLOAD" does not
        // count. For example, events [onLoad, click] set the class on the second entry.
        for (Iterator behaviorPropIter = pySectionBehaviors.iterator(); behaviorPropIter.hasNext(); )
        {
          ClipboardProperty behaviorProp = (ClipboardProperty)behaviorPropIter.next();
          String onLoadEvent = behaviorProp.getPageValue().getString("pyEvent");

          // Any behavior other than onLoad marks the section as having an action
          if (!onLoadEvent.equalsIgnoreCase("onLoad")) {
            classForAction = " has-action ";
            break;
          }
        }
      }

      if (!"".equals(classForAction))
      {
        // The emitted value keeps the surrounding spaces, so it can be appended to other class
        // names.
        assembler.emitln(new StringBuilder().append("tools.putParamValue(\"classForAction\",\"").append(classForAction).append("\");").toString());
      }
    }
  }

  private static final String[] pzMetadataString = { "pzIsActionConfiguredOnSection", "RULE-UTILITY-FUNCTION HARNESS PZISACTIONCONFIGUREDONSECTION--(83A8B0AB7CE3605FF27EAE9292646DA3 #20180713T133341.237 GMT", "08-01-01", "20180713T133341.237 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
