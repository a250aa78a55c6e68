/*
 * Invoked through the Function interface with a node page, a first-use assembler and a page-name
 * expression, it records its rule instance as used and then emits support code that rebuilds the
 * node's pre-data-transform settings on the named page. The data transform's name and each
 * parameter's name and value go to the inherited reference-value helpers. The using page goes in
 * as a runtime page reference through addToSupport. The pageName argument is spliced into
 * expression text, so it must itself be a valid expression in that code.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * The Class pzProcessRunDataTransform_080101__2030535918286378421.
 */
public class pzProcessRunDataTransform_080101__2030535918286378421 extends pega_uiengine_navigationfua implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);


  /**
   * Instantiates a new pz process run data transform_080101__2030535918286378421.
   */
  public pzProcessRunDataTransform_080101__2030535918286378421() { }

  /*
   * (non-Javadoc)
   * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are positional: 0 is the node page, 1 the assembler, 2 the page-name expression; a
    // short array or a wrong type fails before anything is emitted.
    pzProcessRunDataTransform08_01_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2]);

    // Null is returned because all output goes into the assembler.
    return null;
  }


  /**
   * Pz process run data transform08_01_01.
   *
   * @param nodePage the node page
   * @param fua the fua
   * @param pageName the page name
   */
  public final static void pzProcessRunDataTransform08_01_01(final ClipboardPage nodePage, final FirstUseAssembler fua, final String pageName)
  {
    // These three keys identify this function's rule instance, which is noted to the assembler
    // before any code is emitted.
    StringMap instanceKeys = new HashStringMap();

    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzProcessRunDataTransform");

    fua.noteInstanceUsed(instanceKeys);

    // The pyPreDataTransform page is dereferenced without a null check, so the node page must
    // carry it.
    pzAddReferenceValue(pageName + ".getProperty(\"pyPreDataTransform\").getPageValue()", "pyName", ((nodePage.getProperty("pyPreDataTransform")).getPageValue()).getString("pyName"), fua, false);

    // The using page is emitted as a runtime page reference rather than a literal value
    String usingPage = nodePage.getString("pyUsingPage");
    // The reference text is concatenated unquoted into the putString call, so it is emitted as an
    // expression rather than a string literal.
    String fuaString = pzGetRuntimePageReference(usingPage);
    fua.addToSupport(pageName + ".putString( \"pyUsingPage\", " + fuaString + ");");
	   
    // Only the parameter list may be absent; a missing pyPreDataTransform page fails here.
    ClipboardProperty dtParams = nodePage.getPage("pyPreDataTransform").getProperty("pyDataTransformParams");
    if(dtParams != null)
    {
      Iterator iter = dtParams.iterator();
      ClipboardProperty param = null;
      int i=0;
      while(iter.hasNext())
      {
        // The counter is raised before use, so the first parameter is addressed as
        // getPageValue(1), the second as getPageValue(2), and so on.
        i++;
        param = (ClipboardProperty)iter.next();
        // For each entry the value goes through the encoded helper first, then the name through
        // the plain one.
        pzAddReferenceValueEncoded(pageName+".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue("+i+")", "pyValue", param.getStringValue("pyValue"), fua, false);
        pzAddReferenceValue(pageName+".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue("+i+")", "pyName", param.getStringValue("pyName"), fua, false);
        }
    }
  }

  private static final String[] pzMetadataString = { "pzProcessRunDataTransform", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSRUNDATATRANSFORM #20180713T133342.800 GMT", "08-01-01", "20180713T133342.800 GMT", "Pega-UIEngine", "Final" };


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
   * A new two-element array is built from metadata entries 4 and then 2, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
           pzMetadataString[4],
           pzMetadataString[2]
    };
  }
}
