/*
 * Emits, into the assembler's support script, one nested conditional block for each child element
 * of a navigation node page, and records that this function was used. invoke unpacks positional
 * arguments and passes them to the static worker. The worker reads the pyElements list and writes
 * path-matching logic for each child. For children that have both a prompt class and a prompt
 * purpose, it also calls the inherited pzProcess to emit that child's own content inside the
 * block. The emitted script uses variables such as nodePathArr, currentElement, matchFound,
 * nodeDepth and dontExitNow, which it references but never declares.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class pzProcessChildElements_080101__997781088404520976 extends pega_uiengine_navigationfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // Arguments are positional; the fifth is cast to Integer and then unboxed to int, so a null
    // there throws NullPointerException before any work is done.
    pzProcessChildElements08_01_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (PublicAPI)aArgs[2], (String)aArgs[3], (Integer)aArgs[4], (String)aArgs[5], (String)aArgs[6], (String)aArgs[7]);
    return null;
  }

  public static final void pzProcessChildElements08_01_01(ClipboardPage childPage, FirstUseAssembler fua, PublicAPI tools, String PageName, int pageIndex, String Class, String parentRef, String isParentReference)
  {
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzProcessChildElements");

    fua.noteInstanceUsed(instanceKeys);
    ClipboardProperty childrenElems = childPage.getProperty("pyElements");
    // A missing or empty element list means nothing is emitted beyond the usage note recorded
    // above.
    if ((childrenElems == null) || (childrenElems.size() <= 0))
      return;
    Iterator iterNavChildren = childrenElems.iterator();
    ClipboardPage childTempPage = null;
    ClipboardProperty pyChildClassName = null;
    ClipboardProperty pyChildPurpose = null;
    String childNodeName = null;
    while (iterNavChildren.hasNext()) {
      childTempPage = ((ClipboardProperty)iterNavChildren.next()).getPageValue();
      pyChildClassName = childTempPage.getProperty("pyPromptClassName");
      pyChildPurpose = childTempPage.getProperty("pyPromptPurpose");
      childNodeName = childTempPage.getString("pyName");
      // Emit the script that walks the node path and matches this child element
      fua.addToSupport("if(!isNodePathEmpty && matchFound){ \n");
      // The emitted index stops at the last path entry: with a three-entry path and currentElement
      // at 2, it is not advanced.
      fua.addToSupport("if(currentElement < nodePathArr.length-1)\n");
      fua.addToSupport("currentElement++;\n");
      fua.addToSupport("matchFound=false;\n");
      fua.addToSupport("} \n");
      // The child's pyName is spliced in as a string literal. The block opened here stays open
      // until the end-of-condition brace written at the bottom of the loop, so the braces emitted
      // in each iteration balance.
      fua.addToSupport("if(processAction||(\"" + childNodeName + "\".equals(nodePathArr[currentElement])&&" + " processShortcut" + " && !isNodePathEmpty)){ \n");
      fua.addToSupport("matchFound=true;\n");

      fua.addToSupport("if(processShortcut" + " && !isNodePathEmpty " + "&& dontExitNow ){ \n");

      // When nodeDepth reaches the path length the whole path has matched, so the emitted script
      // sets nodePathValidated and turns off dontExitNow.
      fua.addToSupport("if(nodeDepth==nodePathArr.length){ \n");
      fua.addToSupport("nodePathValidated=true;\n");
      fua.addToSupport("dontExitNow=false;\n");
      fua.addToSupport("} \n");

      fua.addToSupport("nodeDepth++;\n");

      fua.addToSupport("} \n");

      fua.addToSupport("if(dontExitNow){ //start of dnt exit now condition\n");
      if ((pyChildClassName != null) && (pyChildPurpose != null)) {
        // The incoming pageIndex is replaced by the global counter plus one; for example, a
        // globalPageIndex of 4 gives 5.
        pageIndex = tools.getParamAsInteger('N', "globalPageIndex") + 1;

        if ((childTempPage.getString("pyCaption") != null) && (childNodeName != null)) {
          fua.addToSupport("/*Node Generated for caption - " + childTempPage.getString("pyCaption") + " and Name - " + childNodeName + "*/\n\n");
        }
        // Recursion point: pzProcess writes the child's content into the same assembler, nested
        // inside the dontExitNow block opened above.
        pzProcess(Class, pyChildPurpose.getStringValue(), childTempPage, null, fua, tools, pageIndex, "true", parentRef, isParentReference);
      }

      fua.addToSupport("}//end of dnt exit now condition\n");

      fua.addToSupport("}//end of condition\n");
    }
  }

  private static final String[] pzMetadataString = { "pzProcessChildElements", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSCHILDELEMENTS--(CLIPBOABE009C16A86AE05EC07E24EF860BEDEA #20180713T133341.590 GMT", "08-01-01", "20180713T133341.590 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString; } 
  public static String[] getRuleSetForUnqualifiedVersion() {
    // Returns the fifth and third metadata entries, in that order.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
