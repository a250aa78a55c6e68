/*
 * Appends the Java source of a private boolean method, CheckWhens_circumN, to the first-use
 * assembler held on the context page, with N taken from that page's circumstance count. Each
 * non-blank when name in the definition's when list becomes one evaluation in the emitted body,
 * and all of them must hold. The first false result or indeterminate condition returns false. An
 * empty or all-blank list yields a body that only returns true.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class CheckWhens_080101_274461421004580390 extends pega_processengine_flowactionfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

  @Override
  public Object invoke(Object[] inputs) throws Exception {
    // inputs[0] must be the PublicAPI and inputs[1] the context page; the output goes to the
    // assembler, so null is returned.
    CheckWhens08_01_01((PublicAPI)inputs[0], (ClipboardPage)inputs[1]);
    return null;
  }

  public static final void CheckWhens08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

    ClipboardPage pgFlowAction = fua.getDefinition();
    fua.addCode("\tprivate boolean CheckWhens_circum" + aCircumstanceCount + "()\n");
    fua.addCode("\t{\n");
    ClipboardProperty pyActionWhensList = pgFlowAction.getProperty(".pyActionWhensList");

    if (pyActionWhensList.size() >= 1) {
      // Makes the shared preamble appear once, just before the first real when check.
      boolean first = true;
      for (Iterator iter = pyActionWhensList.iterator(); iter.hasNext(); ) {
        ClipboardProperty whenProp = (ClipboardProperty)iter.next();
        ClipboardPage whenPage = whenProp.getPageValue();
        String strWhen = whenPage.getString(".pyWhenName");
        if ((strWhen != null) && (!strWhen.equals(""))) {
          if (first) {
            fua.addCode("\t\t// When populating the bulk action dropdown, we don't run the whens\n");
            // Set before the bulk short-circuit, so the flag is recorded even when the whens are
            // skipped.
            fua.addCode("\t\ttools.putParamValue(\"bUsesWhenSecurity\", \"true\");\n");
            fua.addCode("\t\tif (tools.getParamValue(\"PopulateForBulk\").equals(\"true\"))\n");
            fua.addCode("\t\t\treturn true;\n");
            fua.addCode("\t\t\n");
            fua.addCode("\t\t// Now perform when checks\n");
            // One parameter map is built once and reused; each check below only overwrites
            // pyBlockName.
            fua.addCode("\t\tStringMap params = new HashStringMap();\n");
            fua.addCode("\t\tparams.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
            fua.addCode("\t\tparams.putString(\"pyClassName\", interestPage.getClassName());\n");
            first = false;
          }
          fua.addCode("\t\tparams.putString(\"pyBlockName\", \"" + strWhen + "\");\n");
          fua.addCode("\t\ttry {\n");
          // A false when returns at once, so later whens are not evaluated.
          fua.addCode("\t\t\tif (!tools.evaluateWhen(params))\n");
          fua.addCode("\t\t\t\treturn false;\n");
          fua.addCode("\t\t} catch (IndeterminateConditionalException ide) {\n");
          // An indeterminate condition counts as failure, and its message is attached to
          // interestPage.
          fua.addCode("\t\t\tinterestPage.addMessage(ide.getMessage());\n");
          fua.addCode("\t\t\treturn false;\n");
          fua.addCode("\t\t}\n");
          fua.addCode("\t\t\n");
        }
      }
    }
    fua.addCode("\t\treturn true;\n");
    fua.addCode("\t}\n");
    // The blank line separates the emitted method from whatever is appended next.
    fua.addCode("\n");
  }

  private static final String[] pzMetadataString = { "CheckWhens", "RULE-UTILITY-FUNCTION FLOWACTIONFUA CHECKWHENS #20180713T133137.534 GMT", "08-01-01", "20180713T133137.534 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData() { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }


  public CheckWhens_080101_274461421004580390()
  {
  }
}
