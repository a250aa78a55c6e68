/*
 * Appends the Java source of one private boolean method, CheckPrivileges_circumN, to the first-use
 * assembler held on the context page, with N taken from that page's circumstance count. The
 * emitted method first finds a class name from the primary page, falling back to the definition's
 * class. It grants access if the user holds any privilege in the definition's privilege list, and
 * it also tries the privilege that the access manager provider maps to the definition's class and
 * name. It returns false only when no check passed. The emitted text uses tools and interestPage,
 * so it compiles only where both are in scope.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class CheckPrivileges_080101_2002705918709546122 extends pega_processengine_flowactionfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

  @Override
  public Object invoke(Object[] inputs) throws Exception {
    // inputs[0] must be the PublicAPI and inputs[1] the assembler context page; the output goes to
    // the assembler, so null is returned.
    CheckPrivileges08_01_01((PublicAPI)inputs[0], (ClipboardPage)inputs[1]);
    return null;
  }

  public static final void CheckPrivileges08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

    ClipboardPage pgFlowAction = fua.getDefinition();
    // Naming the method after the circumstance count keeps each variant distinct; a count of 2
    // yields CheckPrivileges_circum2().
    fua.addCode("\tprivate boolean CheckPrivileges_circum" + aCircumstanceCount + "()\n");
    fua.addCode("\t{\n");
    ClipboardProperty pyPrivilegeList = pgFlowAction.getProperty(".pyActionPrivilegeList");
    // Stays true until the first non-blank privilege name is emitted, then decides which closing
    // check is written below.
    boolean first = true;
    // Resolved during assembly, so its value is baked into the emitted code as a string literal.
    String privilegeName = ((PegaAPI)tools).getAccessManagerProvider().getAccessManagerSpecificPrivilege(pgFlowAction.getString(".pxObjClass"), pgFlowAction.getString(".pxInsName"));

    fua.addCode("\t\tboolean hasSecurity = false;\n");
    fua.addCode("\t\t String primaryPageClassName = null;\n");
    fua.addCode("\t\t if(tools.getPrimaryPage() != null)\n");
    fua.addCode("\t\t\t primaryPageClassName = tools.getPrimaryPage().getString(\"pxObjClass\");\n");

    // The definition's class name is the fallback when there is no primary page or it has no
    // pxObjClass.
    fua.addCode("\t\t if(primaryPageClassName == null) {\n");
    fua.addCode("\t\t primaryPageClassName = \"" + pgFlowAction.getProperty(".pyClassName") + "\";\n");
    fua.addCode("\t\t }\n");

    if (pyPrivilegeList.size() >= 1)
      for (Iterator iter = pyPrivilegeList.iterator(); iter.hasNext(); ) {
        ClipboardProperty privProp = (ClipboardProperty)iter.next();
        ClipboardPage privPage = privProp.getPageValue();
        String strPrivilegeName = privPage.getString(".pyPrivilegeName");
        // Entries with null or empty names emit nothing; a list of "A" and "" emits a single check
        // for A.
        if ((strPrivilegeName != null) && (!strPrivilegeName.equals(""))) {
          if (first) {
            fua.addCode("\t\t\n");
            fua.addCode("\t\t// The user only has to have one of the listed privileges\n");
            fua.addCode("\t\t// for this flow action to be added to the assignment\n");
            fua.addCode("\t\t hasSecurity = false;\n");
            first = false;
          }
          String strPrivilegeClass = privPage.getString(".pyPrivilegeClass");
          // The !hasSecurity guard turns the emitted checks into an OR: once one privilege passes,
          // the later ones are skipped at run time.
          fua.addCode("\t\tif (!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools, \"" + strPrivilegeName + "\", \"" + strPrivilegeClass + "\", interestPage))\n");
          fua.addCode("\t\t\thasSecurity = true;\n");
        }
      }

    // With no usable list entries, the access-manager privilege is the only check and gets an
    // extra true argument; otherwise it is tried after the listed ones without it.
    if (first)
    {
      fua.addCode("\t\t\t if(!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools,  \"" + privilegeName + "\",primaryPageClassName, interestPage,true))\n");
      fua.addCode("\t\t\t hasSecurity = true;\n");
      fua.addCode("\t\tif (!hasSecurity)\n");
      fua.addCode("\t\t\treturn false;\n");
      fua.addCode("\t\t\n");
    }
    else {
      fua.addCode("\t\tif (!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools, \"" + privilegeName + "\",primaryPageClassName, interestPage))\n");
      fua.addCode("\t\t\t hasSecurity = true;\n");
      fua.addCode("\t\t\n");
      fua.addCode("\t\t// All privilege checks complete, at least one needed to be true\n");
      fua.addCode("\t\tif (!hasSecurity)\n");
      fua.addCode("\t\t\treturn false;\n");
      fua.addCode("\t\t\n");
    }

    fua.addCode("\t\treturn true;\n");
    fua.addCode("\t}\n");
  }

  private static final String[] pzMetadataString = { "CheckPrivileges", "RULE-UTILITY-FUNCTION FLOWACTIONFUA CHECKPRIVILEGES #20180713T133137.527 GMT", "08-01-01", "20180713T133137.527 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData() { return pzMetadataString; }
  /**
   * Returns the fifth and third metadata entries, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }


  public CheckPrivileges_080101_2002705918709546122()
  {
  }
}
