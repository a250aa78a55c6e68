/*
 * Invoked through the Function interface with a node page, a first-use assembler and a page-name
 * expression, it notes its rule instance as used. It then feeds each harness navigation setting
 * from the node page to the inherited reference-value helper, so that code built by the assembler
 * sets that setting on the named page. The mobile transition and the skeleton name are quoted, and
 * they are emitted only when present. For popup or current targets, the activity class is
 * re-resolved from the top-level page's pages-and-classes list using the using page. Support code
 * stores the primary page reference as pzPrimaryPage. Target-specific fields, activity parameters
 * and data-transform parameters follow, and pyAlwaysRenderFromServer comes last.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * The Class pzProcessShowHarness_080201__681140488189185291.
 */
public class pzProcessShowHarness_080201__681140488189185291 extends pega_uiengine_navigationfua implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);


  /**
   * Instantiates a new pz process show harness_080201__681140488189185291.
   */
  public pzProcessShowHarness_080201__681140488189185291() { }

  /*
   * (non-Javadoc)
   * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are positional: 0 is the node page, 1 the assembler, 2 the page-name expression;
    // nothing is returned because the output goes into the assembler.
    pzProcessShowHarness08_02_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2]);

    return null;
  }


  /**
   * Pz process show harness08_02_01.
   *
   * @param nodePage the node page
   * @param fua the fua
   * @param pageName the page name
   */
  public final static void pzProcessShowHarness08_02_01(final ClipboardPage nodePage, final FirstUseAssembler fua, final String pageName)
  {
    // These keys name this function's rule instance, which is recorded with the assembler before
    // any code is emitted.
    StringMap instanceKeys = new HashStringMap();

    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzProcessShowHarness");

    fua.noteInstanceUsed(instanceKeys);
    
    PRThread thrHandle = ThreadContainer.get();
    
    if(thrHandle != null)
      thrHandle.getPublicAPI();

    
    // These values are passed unconditionally; pyActivityClass, pyKey and pyTitle are passed again
    // further down for particular targets.
    pzAddReferenceValue(pageName, "pyTarget", nodePage.getString("pyTarget"), fua, false);


    pzAddReferenceValue(pageName, "pyTitle", nodePage.getString("pyTitle"), fua, false);


    pzAddReferenceValue(pageName, "pyActivityClass", nodePage.getString("pyActivityClass"), fua, false);


    pzAddReferenceValue(pageName, "pyHarnessName", nodePage.getString("pyHarnessName"), fua, false);

    pzAddReferenceValue(pageName, "pyReadOnly", nodePage.getString("pyReadOnly"), fua, false);

    pzAddReferenceValue(pageName, "pyKey", nodePage.getString("pyKey"), fua, false);

    pzAddReferenceValue(pageName, "pyActivity", nodePage.getString("pyActivity"), fua, false);

    // The pyPreDataTransform embedded page is dereferenced without a null check, so it must exist
    // on the node page.
    pzAddReferenceValue(pageName + ".getProperty(\"pyPreDataTransform\").getPageValue()", "pyName", ((nodePage.getProperty("pyPreDataTransform")).getPageValue()).getString("pyName"), fua, false);

    pzAddReferenceValue(pageName, "pyUsingPage", nodePage.getString("pyUsingPage"), fua, false);


    pzAddReferenceValue(pageName, "pyElementName", nodePage.getString("pyElementName"), fua, false);


    pzAddReferenceValue(pageName, "pyTargetElement", nodePage.getString("pyTargetElement"), fua, false);

    String mobileTransition = nodePage.getString("pySelectedMobileTransitionType");
    if (mobileTransition != null)
    {
      // Unlike the other values, this one is wrapped in double quotes here, so the helper receives
      // a quoted literal.
      pzAddReferenceValue(pageName, "pySelectedMobileTransitionType", "\"" + mobileTransition + "\"", fua, false);

      // The skeleton name is considered only for this exact transition type, and it is skipped
      // when it is null.
      if (mobileTransition.equals("pega.SKELETON"))
      {
        String skeletonName = nodePage.getString("pySkeletonName");
        if (skeletonName != null)
        {
          pzAddReferenceValue(pageName, "pySkeletonName", "\"" + skeletonName + "\"", fua, false);
        }
      }
    }

    // The node's own activity class is the default, and it is kept unless a matching
    // pages-and-classes row is found below.
    String appliesToClass = nodePage.getString("pyActivityClass");
    
    if(nodePage.getString("pyTarget").equals("popup") || nodePage.getString("pyTarget").equals("current"))
    {
      String usingPage = nodePage.getString("pyUsingPage");
      // An empty using page skips the lookup, but the class is still passed again after it.
      if(!"".equals(usingPage))
      {
  	    ClipboardPage page = nodePage.getTopLevelPage();
  	    ClipboardProperty pagesAndClasses = page.getProperty("pyPagesAndClasses");
        if(pagesAndClasses.size()>0){ 
          // Rows are 1-based and the loop runs from 1 to size inclusive. The first row whose page
          // name equals the using page exactly and that has a class property wins. For example,
          // with rows ("Cart","Data-Cart") and ("Order","Data-Order") and using page "Order",
          // appliesToClass becomes "Data-Order".
          for (int index=1;index<=pagesAndClasses.size();index++)
          {
            ClipboardPage cppageandClass = pagesAndClasses.getPageValue(index);
            if(cppageandClass!=null)
            {
  	          ClipboardProperty cppacpage = cppageandClass.getProperty("pyPagesAndClassesPage");
              String cpUsingPage = cppacpage.getStringValue();
              if(cpUsingPage.equals(usingPage))
              {
                ClipboardProperty cpusingPageClass = cppageandClass.getProperty("pyPagesAndClassesClass");
                if(cpusingPageClass!=null){
                  appliesToClass = cpusingPageClass.getStringValue();
                  break;
                }
              }
            }
                
          }          
        }
      }
      // This passes the possibly re-resolved class for popup and current targets only.
      pzAddReferenceValue(pageName, "pyActivityClass", appliesToClass, fua, false);
    }

    // The emitted text uses tools and strPageName without declaring them, so both must be in scope
    // wherever that code runs; strPageName is set only when tools and its primary page are
    // non-null.
    fua.addToSupport("if(tools !=null && tools.getPrimaryPage() != null){ ");
    fua.addToSupport(" strPageName = tools.getPrimaryPage().getReference();");
    fua.addToSupport("}");

    // This has to follow the three support lines above, because they assign strPageName.
    fua.addToSupport(pageName + ".putString(\"pzPrimaryPage\",strPageName);");	
    // The constant-first comparisons accept a null target, and at most one branch applies; any
    // other target adds nothing here.
    if("popup".equals(nodePage.getString("pyTarget")))
    {
      pzAddReferenceValue(pageName, "pyWindowName", nodePage.getString("pyWindowName"), fua, false);
      pzAddReferenceValue(pageName, "pyWidth", nodePage.getString("pyWidth"), fua, false);
      pzAddReferenceValue(pageName, "pyHeight", nodePage.getString("pyHeight"), fua, false);
    }
    else if("current".equals(nodePage.getString("pyTarget")))
    {
      //only for Target = Current, do process.
      pzAddReferenceValue(pageName, "pySubmitData", nodePage.getString("pySubmitData"), fua, false);
    }
    else if("newDocument".equals(nodePage.getString("pyTarget")))
    {
      pzAddReferenceValue(pageName, "pyKey", nodePage.getString("pyKey"), fua, false);
    }
    else if("microDC".equals(nodePage.getString("pyTarget")))
    {
      pzAddReferenceValue(pageName, "pyTitle", nodePage.getString("pyTitle"), fua, false);
      pzAddReferenceValue(pageName, "pyACName", nodePage.getString("pyACName"), fua, false);
    }
			
    // Each activity parameter emits its value and then its name, addressed by its 1-based position
    // in the list.
    ClipboardProperty params = nodePage.getProperty("pyActivityParams");
    if(params != null)
    {
      Iterator iter = params.iterator();
      ClipboardProperty param = null;
      int i=0;
      while(iter.hasNext())
      {
        i++;
        param = (ClipboardProperty)iter.next();
        pzAddReferenceValue(pageName+".getProperty(\"pyActivityParams\").getPageValue("+i+")", "pyValue", param.getStringValue("pyValue"), fua, false);
        pzAddReferenceValue(pageName+".getProperty(\"pyActivityParams\").getPageValue("+i+")", "pyName", param.getStringValue("pyName"), fua, false);
      }
    }

    // Only the parameter list may be null; the pyPreDataTransform page itself is not checked.
    ClipboardProperty dtParams = nodePage.getPage("pyPreDataTransform").getProperty("pyDataTransformParams");
    if(dtParams != null)
    {
      Iterator iter = dtParams.iterator();
      ClipboardProperty param = null;
      int i=0;
      while(iter.hasNext())
      {
        i++;
        param = (ClipboardProperty)iter.next();
        pzAddReferenceValue(pageName+".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue("+i+")", "pyValue", param.getStringValue("pyValue"), fua, false);
        pzAddReferenceValue(pageName+".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue("+i+")", "pyName", param.getStringValue("pyName"), fua, false);
      }
    }
    // This value is always passed last, whatever the target.
    pzAddReferenceValue(pageName, "pyAlwaysRenderFromServer", nodePage.getString("pyAlwaysRenderFromServer"), fua, false);
  }

  private static final String[] pzMetadataString = { "pzProcessShowHarness", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSSHOWHARNESS #20181002T085420.943 GMT", "08-02-01", "20181029T095208.072 GMT", "Pega-UIEngine", "Final" };


  /**
   * Pz get meta data.
   *
   * @return the string[]
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * A fresh array is returned holding metadata entries 4 and then 2.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
           pzMetadataString[4],
           pzMetadataString[2]
    };
  }
}
