/*
 * Builds, for one action node of a navigation tree, Java statements as text that create and fill
 * that node's entry on a clipboard page at run time. The static pzProcessAction08_03_01 reads
 * settings from the node page cpNode and hands text fragments to faObj.addToSupport in a fixed
 * order; a fragment that opens a brace relies on a later fragment in the same call to close it.
 * invoke unpacks a positional argument array into that method. Visibility, enablement, checked
 * state, captions, images, automation IDs and the execute command are written onto the emitted
 * actionPage variable, and child elements are then handled under defer-load rules. Several yes/no
 * decisions come from library functions reached through lazily linked call sites, which the nested
 * Linkage class caches once per slot.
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
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzProcessAction_080301_7975342642408720042 extends pega_uiengine_navigationfua implements Function
  {

  /**
   * The logger is keyed to the parent class pega_uiengine_navigationfua, so its messages appear
   * under that class's name. The three "Menu generation" errors below are logged through it while
   * the text is being built, not at run time.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  /**
   * The argument array is positional, with eleven entries in the order of
   * pzProcessAction08_03_01's parameters. A wrong type at any index fails with ClassCastException.
   * A null at index 5 fails with NullPointerException when the Integer is unboxed to int. The
   * method always returns null.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzProcessAction08_03_01((FirstUseAssembler)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2], (String)aArgs[3], (PublicAPI)aArgs[4], (Integer)aArgs[5], (String)aArgs[6], (String)aArgs[7], (String)aArgs[8], (String)aArgs[9], (String)aArgs[10]);
    return null;
  }

  public static final void pzProcessAction08_03_01(FirstUseAssembler faObj, ClipboardPage cpNode, String sPageName, String sNodeType, PublicAPI faPublicAPI, int globalPageIndex, String Class, String calledFromChildNode, String parentPage, String isParentPageReference, String generatePyName)
  {
    //Memoize Decision to skip node based on deferLoad when constructing full FUA

    // BEGIN-STRIP
    StringMap smMap = new HashStringMap();
    // The map names this function by class, library and function name. faObj records it as an
    // instance in use before any text is appended.
    smMap.putString("pxObjClass", "Rule-Utility-Function");
    smMap.putString("pyLibraryName", "NavigationFUA");
    smMap.putString("pyFunctionName", "pzProcessAction--(FirstUseAssembfdbba8dd87078d04d203f4bfd5c91a19");
    faObj.noteInstanceUsed(smMap);
    // END-STRIP

    String actionPageName = "actionPage"+ faPublicAPI.getParamAsInteger('N', "globalPageIndex");
    String commandPageName = "commandPage"+ faPublicAPI.getParamAsInteger('N', "globalPageIndex");
    String nonRefType =  "nonRefType"+ faPublicAPI.getParamAsInteger('N', "globalPageIndex");
    // The emitted skipNode is true only when forceFullLoad is off, a deferLoadPath is set and
    // deferIndex is still inside deferPathArr. In other words, the node is skipped while the path
    // still has segments left to walk.
    faObj.addToSupport("if(!forceFullLoad && !StringUtils.isBlank(deferLoadPath) && deferIndex<deferPathArr.length){\n");
    faObj.addToSupport("skipNode = true;}\n");
    faObj.addToSupport("else{\n");
    faObj.addToSupport("skipNode = false;}\n");
    // The action page variable is declared before the skipNode block, so it stays in scope for
    // every later fragment, even when the node is skipped and the variable keeps null.
    faObj.addToSupport("ClipboardPage "+actionPageName+ "= null;");
    String strActiveWhenCell = cpNode.getString("pyNavigationActiveWhen").trim();
    // callShowRunOnClient runs even when the expression is empty. Its result picks client-side or
    // server-side handling of the active-when expression in two places: here and where
    // pyActiveWhenExpr is written.
    boolean showRunOnClient = callShowRunOnClient(strActiveWhenCell);
    if (!"".equals(strActiveWhenCell))
    {
      // Double quotes become single quotes so the expression can sit inside the emitted string
      // literal without ending it early. For example, .Status == "Open" becomes .Status == 'Open'.
      strActiveWhenCell = strActiveWhenCell.replace('"', '\'');
      if (!showRunOnClient)
      {
        // Server-side evaluation resets isActiveNavItem and evaluates against the step page's
        // class. If evaluation throws, the failure is logged and the flag stays false.
        faObj.addToSupport("isActiveNavItem = false;\n");
        faObj.addToSupport("try{");
        faObj.addToSupport("isActiveNavItem = pega_uiengine_pznavigation.evaluateWhen(\""+ strActiveWhenCell +"\",tools.getStepPage().getClassName(),tools);\n");
        faObj.addToSupport("}catch(Exception e){oLog.error(\"Failed to resolve when rule:\" + e);}\n");
      }
    }

    // This brace opens the main per-node block. It is closed by the "}\n" appended just before the
    // deferLoad assignment near the end, so every fragment between them runs only for nodes that
    // are not skipped.
    faObj.addToSupport("if(!skipNode){\n");
    // The runtime flags are reset for each node because the same variables are reused by every
    // node the assembled code processes.
    faObj.addToSupport("isChecked = false;isGroup = false;\n");
    faObj.addToSupport("disableElement = false;\n");
    faObj.addToSupport("hideElement = false;\n");



    faObj.addToSupport("String deferPagePath = tools.getParamValue(\"deferPagePath\");\n");
    // With no deferPagePath, or once deferIndex has passed the end of deferPathArr, the new
    // element is appended under the parent page reference. Otherwise it is appended under the page
    // named by deferPagePath.
    faObj.addToSupport("if(StringUtils.isBlank(deferPagePath) || deferIndex>deferPathArr.length){\n");
    // calledFromChildNode and isParentPageReference are compared by calling equals on them, so
    // neither may be null. A child node either names a page variable already in scope, whose
    // reference is taken, or names a page to look up.
    if (calledFromChildNode.equals("true"))
    {

      if (!isParentPageReference.equals("true"))
        faObj.addToSupport("parentPageRef = "+parentPage+".getReference()\n;");
      else
        faObj.addToSupport("parentPageRef = tools.findPage(\""+parentPage+"\", true)"+ ".getReference();\n");

    }
    else
    {

      // A top-level node takes its parent from the page named by the runtime PageName parameter.
      faObj.addToSupport("parentPageRef = tools.findPage(tools.getParamValue(\"PageName\"), true).getReference();\n");
    }
    faObj.addToSupport(actionPageName+" =tools.findPage(parentPageRef)"+".getPage(\"pyElements(<append>)\");\n");
    faObj.addToSupport("}else{\n");
    faObj.addToSupport(actionPageName+" =tools.findPage(deferPagePath)"+".getPage(\"pyElements(<append>)\");\n");
    faObj.addToSupport("}\n");



    // pyShow and pyEnable are dereferenced without a null check, unlike pyExecute below, so the
    // node page must carry both with pyWhen and pyPrivilege values.
    ClipboardProperty cpShow_whenCheck_privilegeCheck = cpNode.getProperty("pyShow");
    String pyWhenShow = cpShow_whenCheck_privilegeCheck.getProperty("pyWhen").getStringValue();
    String pyPrivilegeShow = cpShow_whenCheck_privilegeCheck.getProperty("pyPrivilege").getStringValue();
    boolean isExecuteAPIResponse = false;
    String pExecuteContextAPIResp = "";
    ClipboardProperty cpExecute_whenCheck = cpNode.getProperty("pyExecute");
    // When pyExecute is absent, isExecuteAPIResponse stays false. When present, pyContextAPI is
    // matched against "true" ignoring case.
    if (null != cpExecute_whenCheck)
    {
      pExecuteContextAPIResp = cpExecute_whenCheck.getProperty("pyContextAPI").getStringValue();
      if ("true".equalsIgnoreCase(pExecuteContextAPIResp))
        isExecuteAPIResponse = true;
      else
        isExecuteAPIResponse = false;
    }
    // Only a non-empty pyShow.pyWhen produces a show check. An empty one leaves hideElement at its
    // reset value of false.
    if (!"".equals(pyWhenShow))
    {
      faObj.addToSupport("showWhenCondition = true;\n");

      faObj.addToSupport("String whenResolved =\"" + pyWhenShow + "\";\n");

      // When the configured when name is a reference, the emitted code first stores it on the
      // action page's pyShow page through pzAddReferenceValue. It then reads the stored value back
      // as the when name, and an empty result skips evaluation, keeping showWhenCondition true.
      if (isReferenceWhenResolve(pyWhenShow))
      {
        faObj.addToSupport("ClipboardPage temp_pyShowPageForWhen = " + actionPageName + ".getPage(\"pyShow\");\n");
        pzAddReferenceValue("temp_pyShowPageForWhen", "pyWhen", pyWhenShow, faObj, false);

        faObj.addToSupport("whenResolved = temp_pyShowPageForWhen.getString(\"pyWhen\");\n");
      }
      faObj.addToSupport("if (!whenResolved.isEmpty()) {\n");
      faObj.addToSupport("try{");
      // A reference when rule is evaluated against the class named in childListPage's pyClassName.
      // A literal one is evaluated against the step page's class. The emitted code expects a
      // childListPage variable to be in scope in the first case.
      if (isReferenceWhenCondition(pyWhenShow))
        faObj.addToSupport("showWhenCondition = pega_uiengine_pznavigation.evaluateWhen(whenResolved,childListPage.getString(\"pyClassName\"),tools);\n");
      else
        faObj.addToSupport("showWhenCondition = pega_uiengine_pznavigation.evaluateWhen(whenResolved,tools.getStepPage().getClassName(),tools);\n");

      faObj.addToSupport("}catch(Exception e){oLog.error(\"Failed to resolve when rule:\" + e);}\n");
      faObj.addToSupport("}\n");

      // hideElement is the negation of the when result, so a when rule that fails to evaluate, and
      // leaves the initial true, keeps the element visible.
      faObj.addToSupport("hideElement = !showWhenCondition;\n");
    }
    if (!"".equals(pyPrivilegeShow))
    {
      faObj.addToSupport("showHavePrivilege = true;\n");
      // A reference privilege is resolved onto the pyShow page and checked against the class named
      // by the parent page's pyClassName, with a null page. A literal privilege is checked with an
      // empty class and stepPage.
      if (isReferencePrivilege(pyPrivilegeShow))
      {
        faObj.addToSupport("ClipboardPage temp_pyShowPage = " + actionPageName + ".getPage(\"pyShow\");\n");
        pzAddReferenceValue("temp_pyShowPage", "pyPrivilege", pyPrivilegeShow, faObj, false);
        faObj.addToSupport("String privResolved = temp_pyShowPage.getString(\"pyPrivilege\");\n");

        faObj.addToSupport("if (!privResolved.isEmpty()) {\n");
        String className = cpNode.getParentPage().getString("pyClassName");
        faObj.addToSupport("showHavePrivilege = tools.getThread().getAuthorization().havePrivilege(tools.getThread(),privResolved,\""+className+"\",null);\n");
        faObj.addToSupport("}\n");
      }
      else
        faObj.addToSupport("showHavePrivilege = tools.getThread().getAuthorization().havePrivilege(tools.getThread(),\"" + pyPrivilegeShow + "\",\"\",stepPage);\n");


      // The privilege result only hides the element and never unhides it. A false when result
      // already hides it, so hideElement ends as the OR of both failures.
      faObj.addToSupport("if(!hideElement) {hideElement = !showHavePrivilege;}\n");

    }

    ClipboardProperty cpEnable_whenCheck_privilegeCheck = cpNode.getProperty("pyEnable");
    String pyWhenEnable = cpEnable_whenCheck_privilegeCheck.getProperty("pyWhen").getStringValue();
    String pyPrivilegeEnable = cpEnable_whenCheck_privilegeCheck.getProperty("pyPrivilege").getStringValue();
    // These fragments only declare initial values. The actual enable checks are emitted below,
    // inside the show gate.
    if (!"".equals(pyWhenEnable))
    {
      faObj.addToSupport("enableWhenCondition = true;\n");
    }
    if (!"".equals(pyPrivilegeEnable))
    {
      faObj.addToSupport("enableHavePrivilege = true;\n");
    }

    // This opens the show gate: enable, checked and group state are computed only for elements
    // that are not hidden. It is closed by the matching fragment after the group handling.
    if (!"".equals(pyWhenShow) || !"".equals(pyPrivilegeShow))
        faObj.addToSupport("if (!hideElement) {\n");
    if (!"".equals(pyWhenEnable))
    {
      faObj.addToSupport("enableWhenCondition = pega_uiengine_pznavigation.evaluateWhen(\"" + pyWhenEnable + "\",tools.getStepPage().getClassName(),tools);\n");
      faObj.addToSupport("disableElement = !enableWhenCondition;\n");

    }
    // As with pyShow, the privilege result can only further disable an element, never re-enable
    // one.
    if (!"".equals(pyPrivilegeEnable))
    {
      faObj.addToSupport("enableHavePrivilege = tools.getThread().getAuthorization().havePrivilege(tools.getThread(),\"" + pyPrivilegeEnable + "\",\"\",stepPage);\n");
      faObj.addToSupport("if(!disableElement) {disableElement = !enableHavePrivilege;}\n");
    }
    // This opens the enable gate: checked and group state are set only for enabled elements. It is
    // closed before the show gate, so the two nest properly.
    if (!"".equals(pyWhenEnable) || !"".equals(pyPrivilegeEnable))
        faObj.addToSupport("if(!disableElement) {\n");


    String pyRadioCheckType = cpNode.getProperty("pyRadioCheckType").getStringValue();
    String pyRadioCheckWhen = cpNode.getProperty("pyRadioCheckWhen").getStringValue();
    // A checkbox is only given a pyChecked value when a check-when rule is configured. Otherwise
    // pyChecked is left untouched.
    if ("Checkbox".equals(pyRadioCheckType) && !"".equals(pyRadioCheckWhen))
    {
      faObj.addToSupport(actionPageName + ".getProperty(\"pyChecked\").setValue(pega_uiengine_pznavigation.evaluateWhen(\"" + pyRadioCheckWhen + "\",tools.getStepPage().getClassName(),tools));\n");

    }
    // A group always receives a pyChecked value, the string "false" when no rule exists. It also
    // receives the node's pyGroupID and pyIsGroup "true" on the action page's pyGroup page.
    if ("Group".equals(pyRadioCheckType))
    {
      if (!"".equals(pyRadioCheckWhen))
        faObj.addToSupport(actionPageName + ".getProperty(\"pyChecked\").setValue(" + "pega_uiengine_pznavigation.evaluateWhen(\"" + pyRadioCheckWhen + "\",tools.getStepPage().getClassName(),tools));\n");
      else
        faObj.addToSupport(actionPageName + ".getProperty(\"pyChecked\").setValue(" + "\"false\");\n");
      faObj.addToSupport(actionPageName + ".getProperty(\"pyGroup\").getPageValue().putString(\"pyGroupID\",\"" + cpNode.getProperty("pyGroup").getPageValue().getString("pyGroupID") + "\");\n");

      faObj.addToSupport(actionPageName + ".getProperty(\"pyGroup\").getPageValue().putString(\"pyIsGroup\",\"true\");\n");
    }
    // The gates close in the reverse order they were opened, enable first and then show.
    if (!"".equals(pyWhenEnable) || !"".equals(pyPrivilegeEnable))
        faObj.addToSupport("}\n");
    if (!"".equals(pyWhenShow) || !"".equals(pyPrivilegeShow))
        faObj.addToSupport("}\n");

    // pyHidden and pyDisabled are written outside both gates, so every non-skipped element records
    // its final flags, including hidden or disabled ones.
    faObj.addToSupport(actionPageName+".putString(\"pyHidden\",String.valueOf(hideElement));");
    faObj.addToSupport(actionPageName+".putString(\"pyDisabled\",String.valueOf(disableElement));");

    // The active-when data is stored only for elements that are both visible and enabled.
    if (!"".equals(strActiveWhenCell))
    {
       faObj.addToSupport("if(!disableElement && !hideElement) {\n");
       // In the client path, the expression is escaped for a Java string literal and stored with
       // an id from currentTimeUnique, so each element gets its own id. pyIsClientActiveWhen is
       // copied only when the node holds exactly "true".
       if (showRunOnClient)
       {

         faObj.addToSupport(actionPageName+".putString(\"pyActiveWhenExpr\",\"" + StringUtils.escapeIntoJavaString(strActiveWhenCell.replace("\"", "\'")) + "\");");
         String expressionUID  = new Long(faPublicAPI.getDateTimeUtils().currentTimeUnique()).toString();

         faObj.addToSupport(actionPageName+".putString(\"pyExpressionId\",\"" + expressionUID + "\");");
         String clientActiveWhen = cpNode.getString("pyIsClientActiveWhen");
         if ("true".equals(clientActiveWhen)) {
           faObj.addToSupport(actionPageName+".putString(\"pyIsClientActiveWhen\",\"" + clientActiveWhen + "\");");
         }
       }
       else
       {
         // In the server path, the flag computed earlier by the try/catch fragment is stored
         // instead of the expression.
         faObj.addToSupport(actionPageName+".putString(\"pyIsActiveNavItem\",String.valueOf(isActiveNavItem));");
       }
       faObj.addToSupport("}\n");
    }
    String pyCaption = cpNode.getProperty("pyCaption").getStringValue();
    String pyCaptionPrompt = cpNode.getProperty("pyCaptionPrompt").getStringValue();
    // An empty caption falls back to the caption prompt. For example, pyCaption "" with
    // pyCaptionPrompt "Open" gives "Open".
    if (pyCaption == null || pyCaption.equals(""))
    {
      pyCaption = pyCaptionPrompt;
    }
    String pyName = "";
    // generatePyName must not be null. When it equals "true", the node's own pyName is ignored and
    // a unique value from currentTimeUnique is used.
    if (!generatePyName.equals("true"))
    	pyName = cpNode.getProperty("pyName").getStringValue();
    else
       pyName = new Long(faPublicAPI.getDateTimeUtils().currentTimeUnique()).toString();

    String pySummary = cpNode.getProperty("pySummary").getStringValue();
    String pyBadgeProperty = cpNode.getProperty("pyBadgeProperty").getStringValue();

    pzAddReferenceValue(actionPageName, "pyName", pyName, faObj, false);

    String pyImageSource = cpNode.getStringIfPresent("pyImageSource");
    // A missing pyImageSource or the value "none", in any case, writes no image settings at all.
    // Any other value is stored, and only "image", "property" and "styleclass" add a second
    // setting.
    if (pyImageSource != null && !"none".equalsIgnoreCase(pyImageSource))
    {
     pzAddReferenceValue(actionPageName, "pyImageSource", pyImageSource, faObj, false);
      if ("image".equalsIgnoreCase(pyImageSource))
      {
        String pySimpleImage = cpNode.getProperty("pySimpleImage").getStringValue();
        // A simple image not already starting with a double quote is wrapped in quotes before
        // being stored. For example, icon.png becomes "icon.png". An empty value is not wrapped,
        // so the emptiness check below still sees "" and logs the error.
        if (pySimpleImage.length() > 0 && pySimpleImage.charAt(0) !=  '\"')
        {
          pySimpleImage = "\"" + pySimpleImage + "\"";
        }
        if (!"".equalsIgnoreCase(pySimpleImage))
        {
          pzAddReferenceValue(actionPageName, "pySimpleImage", pySimpleImage, faObj, false);
        }
        else
        {

          oLog.error("Menu generation:pySimpleImage is empty");
        }
      }
      else if ("property".equalsIgnoreCase(pyImageSource))
      {
        String pyIconProperty = cpNode.getProperty("pyIconProperty").getStringValue();
        if (!"".equalsIgnoreCase(pyIconProperty))
        {
          pzAddReferenceValue(actionPageName, "pyIconProperty", pyIconProperty, faObj, false);
        }
        else
        {

          oLog.error("Menu generation:pyIconProperty is empty");
        }
      }
      else if ("styleclass".equalsIgnoreCase(pyImageSource))
        {
          String pyIconStyle = cpNode.getProperty("pyIconStyle").getStringValue();
          if (!"".equalsIgnoreCase(pyIconStyle))
          {
            pzAddReferenceValue(actionPageName, "pyIconStyle", pyIconStyle, faObj, false);
          }
          else
          {

            oLog.error("Menu generation:pyIconStyle is empty");
          }
        }
    }

    // The top-level page's pyLocalized flag picks the localized variant of pzAddReferenceValue for
    // caption, summary, badge property and tooltip. The same four fields are written either way.
    boolean bLocalized = cpNode.getTopLevelPage().getProperty("pyLocalized").toBoolean();
    if (bLocalized)
    {

      pzAddReferenceValueLocalized(actionPageName, "pyCaption", pyCaption, faObj, false);



      pzAddReferenceValueLocalized(actionPageName, "pySummary", pySummary, faObj, false);




      pzAddReferenceValueLocalized(actionPageName, "pyBadgeProperty", pyBadgeProperty, faObj, false);

      pzAddReferenceValueLocalized(actionPageName, "pyToolTip", cpNode.getProperty("pyToolTip").getStringValue(), faObj, false);

    }
    else
    {

      pzAddReferenceValue(actionPageName, "pyCaption", pyCaption, faObj, false);



      pzAddReferenceValue(actionPageName, "pySummary", pySummary, faObj, false);




      pzAddReferenceValue(actionPageName, "pyBadgeProperty", pyBadgeProperty, faObj, false);

      pzAddReferenceValue(actionPageName, "pyToolTip", cpNode.getProperty("pyToolTip").getStringValue(), faObj, false);

    }

    // The automation ID is stored only when, at run time, pzEnableTestId or
    // pyEnableFunctionalTesting evaluates true for the step page's class.
    if (cpNode.getString("pyType").equals("Action"))
    {
      faObj.addToSupport("boolean testIDWhen = false;");
      faObj.addToSupport("boolean functionalTestingWhen = false;");
      faObj.addToSupport("testIDWhen = pega_uiengine_pznavigation.evaluateWhen(\"pzEnableTestId\",tools.getStepPage().getClassName(),tools);\n");
      faObj.addToSupport("functionalTestingWhen = pega_uiengine_pznavigation.evaluateWhen(\"pyEnableFunctionalTesting\",tools.getStepPage().getClassName(),tools);\n");
      faObj.addToSupport("if(testIDWhen || functionalTestingWhen){");
      pzAddReferenceValue(actionPageName, "pyAutomationID",cpNode.getProperty("pyAutomationID").getStringValue() , faObj, false);
      faObj.addToSupport("}");
    }

    pzAddReferenceValue(actionPageName, "pyBadgeFormat", cpNode.getProperty("pyBadgeFormat").getStringValue(), faObj, false);

    pzAddReferenceValue(actionPageName, "pyDeferLoad", cpNode.getProperty("pyDeferLoad").getStringValue(), faObj, false);

    // Action List elements take their subscript from .pxListSubscript. When an automation ID is
    // configured and one of the testing when rules is true, the ID is suffixed with the list
    // subscript, else with pxSubscript, else stored plain. For example, ID "btn" with list
    // subscript "2" gives "btn_2".
    if (cpNode.getString("pyType").equals("Action List"))
    {


      pzAddReferenceValue(actionPageName, "pySubscript", ".pxListSubscript", faObj, false);
      String automationID = cpNode.getProperty("pyAutomationID").getStringValue();
      if(automationID!=null && !"".equals(automationID)){
        faObj.addToSupport("boolean testIDWhen = false;");
        faObj.addToSupport("boolean functionalTestingWhen = false;");
        faObj.addToSupport("testIDWhen = pega_uiengine_pznavigation.evaluateWhen(\"pzEnableTestId\",tools.getStepPage().getClassName(),tools);\n");
        faObj.addToSupport("functionalTestingWhen = pega_uiengine_pznavigation.evaluateWhen(\"pyEnableFunctionalTesting\",tools.getStepPage().getClassName(),tools);\n");
        faObj.addToSupport("if(testIDWhen || functionalTestingWhen){");
        faObj.addToSupport("if(!\"\".equals(tools.getProperty(tools.getParamValue(\"ApplyToPage\")+\".pxListSubscript\").getStringValue())) {");
        faObj.addToSupport(actionPageName+".putString(\"pyAutomationID\",\"" + automationID + "\" + \"_\" + tools.getProperty(tools.getParamValue(\"ApplyToPage\")+\".pxListSubscript\").getStringValue());");
        faObj.addToSupport("}");
        faObj.addToSupport("else if (!\"\".equals(tools.getProperty(tools.getParamValue(\"ApplyToPage\")+\".pxSubscript\").getStringValue())) {");
        faObj.addToSupport(actionPageName+".putString(\"pyAutomationID\",\"" + automationID + "\" + \"_\" + tools.getProperty(tools.getParamValue(\"ApplyToPage\")+\".pxSubscript\").getStringValue());");
        faObj.addToSupport("}");
        faObj.addToSupport("else {");
        pzAddReferenceValue(actionPageName, "pyAutomationID", automationID, faObj, false);
        faObj.addToSupport("}");
        faObj.addToSupport("}");
      }
    }

    pzAddReferenceValue(actionPageName, "pyImage", cpNode.getProperty("pyImage").getStringValue(), faObj, false);

    // The show gate is opened again so the type, the execute command and the shortcut output are
    // emitted only for visible elements. It is closed just before the main block ends.
    if (!"".equals(pyWhenShow) || !"".equals(pyPrivilegeShow))
        faObj.addToSupport("if (!hideElement) { \n");

    // "Selected Item" nodes are stored and handled as "Action", so the command handling below also
    // runs for them. sNodeType must not be null.
    if (sNodeType.equals("Selected Item"))
      sNodeType = "Action";
    faObj.addToSupport(actionPageName+".putString(\"pyType\",\""+sNodeType+"\");\n");
    if(sNodeType.equals("Action")){
      String command= cpNode.getProperty("pyExecute").getProperty("pyCommand").getStringValue();
      // pyRefreshLayout defaults to the string "false" when the node leaves it empty.
      String refreshLayout = "false";
      if(!cpNode.getProperty("pyExecute").getProperty("pyRefreshLayout").getStringValue().equals(""))
        refreshLayout = cpNode.getProperty("pyExecute").getProperty("pyRefreshLayout").getStringValue();
      faObj.addToSupport("executePage="+actionPageName+".getProperty(\"pyExecute\").getPageValue();\n");
      faObj.addToSupport("executePage.putString(\"pyRefreshLayout\",\""+refreshLayout+"\");\n");
      if(isExecuteAPIResponse == true) faObj.addToSupport("executePage.putString(\"pyContextAPI\",\"true\");\n");
      // When pyBehaviors has entries, the command becomes the first behavior's pyAction, and the
      // behavior list is handled by pzProcessActionInner instead of the single-command dispatch
      // below.
      if(!cpNode.isEmpty("pyBehaviors")) {
        command  = cpNode.getString(".pyBehaviors(1).pyAction");
        ClipboardProperty behaviors  = cpNode.getProperty("pyBehaviors");
        pzProcessActionInner(faObj,behaviors,actionPageName,faPublicAPI);
      }else{
        // Each recognised command creates a temporary page of the matching class named
        // commandType, fills it from the node's sub-page of the same name through the helper, and
        // puts it on executePage under that name. An unrecognised command creates no page.
        if(command.equals("showHarness")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-ShowHarness\",\"commandType\");\n");
          pzProcessShowHarness(cpNode.getProperty("pyExecute").getProperty("pyShowHarness").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyShowHarness\","+commandPageName+");\n");
        }
        else if(command.equals("script"))
          {
            faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-Custom\",\"commandType\");\n");
            pzProcessCustom(cpNode.getProperty("pyExecute").getProperty("pyCustom").getPageValue(),faObj,commandPageName);
            faObj.addToSupport("executePage.putPage(\"pyCustom\","+commandPageName+");\n");
          }
        else if(command.equals("openWorkItem")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenWorkItem\",\"commandType\");\n");
          pzProcessOpenWorkItem(cpNode.getProperty("pyExecute").getProperty("pyOpenWorkItem").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenWorkItem\","+commandPageName+");\n");
        }else if(command.equals("createNewWork")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-CreateNewWork\",\"commandType\");\n");
          pzProcessCreateNewWork(cpNode.getProperty("pyExecute").getProperty("pyCreateNewWork").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyCreateNewWork\","+commandPageName+");\n");
        }else if(command.equals("openRule")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenRule\",\"commandType\");\n");
          pzProcessOpenRule(cpNode.getProperty("pyExecute").getProperty("pyOpenRule").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenRule\","+commandPageName+");\n");
        }
        else if(command.equals("openWizard")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenWizard\",\"commandType\");\n");
          pzProcessOpenWizard(cpNode.getProperty("pyExecute").getProperty("pyOpenWizard").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenWizard\","+commandPageName+");\n");
        }else if(command.equals("openLandingPage")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenLanding\",\"commandType\");\n");
          pzProcessOpenLandingPage(cpNode.getProperty("pyExecute").getProperty("pyOpenLanding").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenLanding\","+commandPageName+");\n");
        }
        else if(command.equals("openUrlInWindow")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenURLInWindow\",\"commandType\");\n");
          pzProcessOpenUrlInWindow(cpNode.getProperty("pyExecute").getProperty("pyOpenUrlInWindow").getPageValue(),faObj,commandPageName,faPublicAPI);
          faObj.addToSupport("executePage.putPage(\"pyOpenUrlInWindow\","+commandPageName+");\n");
        }
        else if(command.equals("openAssignment")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenAssignment\",\"commandType\");\n");
          pzProcessOpenAssignment(cpNode.getProperty("pyExecute").getProperty("pyOpenAssignment").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenAssignment\","+commandPageName+");\n");
        }
        else if(command.equals("showList")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-ShowList\",\"commandType\");\n");
          pzProcessShowList(cpNode.getProperty("pyExecute").getProperty("pyShowList").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyShowList\","+commandPageName+");\n");
        }
        else if(command.equals("openRuleByClassAndName")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenRuleByClassAndName\",\"commandType\");\n");
          pzProcessOpenRuleByClassAndName(cpNode.getProperty("pyExecute").getProperty("pyOpenRuleByClassAndName").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenRuleByClassAndName\","+commandPageName+");\n");
        }
        else if(command.equals("openWorkByHandle")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenWorkByHandle\",\"commandType\");\n");
          pzProcessOpenWorkByHandle(cpNode.getProperty("pyExecute").getProperty("pyOpenWorkByHandle").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenWorkByHandle\","+commandPageName+");\n");
        }
        else if(command.equals("openRuleByKeys")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenRuleByKeys\",\"commandType\");\n");
          pzProcessOpenRuleByKeys(cpNode.getProperty("pyExecute").getProperty("pyOpenRuleByKeys").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenRuleByKeys\","+commandPageName+");\n");
        }
        else if(command.equals("openInModalWindow")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-OpenModalWindow\",\"commandType\");\n");
          // The pzSetModalAnims model is applied to the node's own modal window settings before
          // they are copied, so the copy includes whatever that model sets.
          faPublicAPI.applyModel(cpNode.getProperty("pyExecute").getProperty("pyOpenModalWindow").getPageValue(), null, "pzSetModalAnims");
          pzProcessOpenModalWindow(cpNode.getProperty("pyExecute").getProperty("pyOpenModalWindow").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyOpenModalWindow\","+commandPageName+");\n");
        }
        else if(command.equals("addRow") ){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-AddRow\",\"commandType\");\n");
          pzProcessAddRow(cpNode.getProperty("pyExecute").getProperty("pyAddRow").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyAddRow\","+commandPageName+");\n");
        }
        else if(command.equals("refreshList") ){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-RefreshList\",\"commandType\");\n");
          pzProcessRefreshList(cpNode.getProperty("pyExecute").getProperty("pyRefreshList").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyRefreshList\","+commandPageName+");\n");
        }
        else if(command.equals("deleteRow")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-DeleteRow\",\"commandType\");\n");
          pzProcessDeleteRow(cpNode.getProperty("pyExecute").getProperty("pyDeleteRow").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyDeleteRow\","+commandPageName+");\n");
        }
        else if(command.equals("addChild")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-AddChild\",\"commandType\");\n");
          pzProcessAddChild(cpNode.getProperty("pyExecute").getProperty("pyAddChild").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyAddChild\","+commandPageName+");\n");
        }
        else if(command.equals("refresh")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-Refresh\",\"commandType\");\n");
          pzProcessContextRefresh(cpNode.getProperty("pyExecute").getProperty("pyRefresh").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyRefresh\","+commandPageName+");\n");
        }
        else if(command.equals("setValue")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-SetValue\",\"commandType\");\n");
          pzProcessSetValue(cpNode.getProperty("pyExecute").getProperty("pySetValue").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pySetValue\","+commandPageName+");\n");
        }
        else if(command.equals("contextLocalAction")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-ContextLocalAction\",\"commandType\");\n");
          pzProcessContextLocalAction(cpNode.getProperty("pyExecute").getProperty("pyContextLocalAction").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyContextLocalAction\","+commandPageName+");\n");
        }
        else if(command.equals("open")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-Open\",\"commandType\");\n");
          pzProcessContextOpen(cpNode.getProperty("pyExecute").getProperty("pyContextOpen").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyContextOpen\","+commandPageName+");\n");
        }
        else if(command.equals("runActivity")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-RunActivity\",\"commandType\");\n");
          pzProcessRunActivity(cpNode.getProperty("pyExecute").getProperty("pyRunActivity").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyRunActivity\","+commandPageName+");\n");
        }
        else if(command.equals("runDataTransform")){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-SelectedContextAPI-RunDataTransform\",\"commandType\");\n");
          pzProcessRunDataTransform(cpNode.getProperty("pyExecute").getProperty("pyRunDataTransform").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyRunDataTransform\","+commandPageName+");\n");
        }else if(command.equals("launchFlowInModal") ){
          faObj.addToSupport("ClipboardPage "+commandPageName+" = tools.createPage(\"Embed-DesktopAPI-RunFlow\",\"commandType\");\n");
          pzProcessLaunchFlowInModal(cpNode.getProperty("pyExecute").getProperty("pyLaunchFlow").getPageValue(),faObj,commandPageName);
          faObj.addToSupport("executePage.putPage(\"pyLaunchFlow\","+commandPageName+");\n");          
        }
        // Any command other than "" or "__empty__" (compared ignoring case) emits code that
        // registers the UI action built from the last pyBehaviors entry of the action page and
        // then removes the temporary command page from the clipboard.
        if((!command.equalsIgnoreCase("__empty__")) && (!command.equals( ""))){
          faObj.addToSupport("((PegaAPI)tools).getUIEngine().getUIAction("+actionPageName+".getPage(\"pyBehaviors(<LAST>)\")).register();\n");
          faObj.addToSupport(commandPageName+".removeFromClipboard();\n");
        }

      }
      // pyCommand is written in both branches. In the behavior branch it holds the first
      // behavior's action rather than pyExecute.pyCommand.
      faObj.addToSupport("executePage.putString(\"pyCommand\",\""+command+"\");\n");
    }
    if (!"".equals(pyWhenEnable) || !"".equals(pyPrivilegeEnable))
      faObj.addToSupport("if (!disableElement) { \n");
    if (!"".equals(pyWhenEnable) || !"".equals(pyPrivilegeEnable))
    faObj.addToSupport("}\n");
    // Only top-level nodes emit the shortcut handling. When processShortcut is set and nodePath
    // contains no "/", the action page's contents are copied into a new entry of outputPage's
    // pyElements.
    if(!calledFromChildNode.equals("true")){
      faObj.addToSupport("if(!processShortcut){\n");
      faObj.addToSupport("}else {\n");
      faObj.addToSupport("if(!(nodePath.indexOf(\"/\")!=-1))\n");
      faObj.addToSupport("outputPage.getProperty(\""+".pyElements(<append>)"+"\").getPageValue()"+".putAll("+actionPageName+");\n");
      faObj.addToSupport("if(nodePathValidated==false){\n");
      faObj.addToSupport("}\n");

      faObj.addToSupport("}\n");
    }

    if (!"".equals(pyWhenShow) || !"".equals(pyPrivilegeShow))
        faObj.addToSupport("}\n");

    faObj.addToSupport("}\n");
    // deferLoad is fixed into the text as a literal taken from the node's pyDeferLoad, and is
    // forced to false at run time when forceFullLoad is set.
    faObj.addToSupport("deferLoad = forceFullLoad? false : "+(("true".equals(cpNode.getString("pyDeferLoad")))?"true":"false")+";\n");
    // Children are processed when nothing is deferred and no defer path is set. With a defer path,
    // they are also processed once deferIndex has passed the last segment, or when the current
    // segment equals this node's pyName ignoring case. For example, path segments [A, B] at index
    // 0 match a node named "a".
    faObj.addToSupport("if((!deferLoad && StringUtils.isBlank(deferLoadPath)) || " +
        "(!StringUtils.isBlank(deferLoadPath) && " +
        "( deferIndex>=deferPathArr.length || deferPathArr[deferIndex].equalsIgnoreCase(\""+cpNode.getString("pyName") +"\")))){\n");
    // deferIndex is raised before the children and lowered after them, so each nesting level
    // compares against its own path segment, and siblings see the index unchanged.
    faObj.addToSupport("deferIndex ++;\n");
    // The children are emitted through pzProcessChildElements with this node's action page name,
    // passed twice, so their elements are appended beneath this one.
    pzProcessChildElements(cpNode,faObj,faPublicAPI,actionPageName,globalPageIndex,Class,actionPageName,"false");
    faObj.addToSupport("deferIndex --;\n");
    faObj.addToSupport("}\n");





  }



  // *** Metadata ***

  private final static String pzMetadataString[] =
  {
      "pzProcessAction",
      "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSACTION--(FIRSTUSEASSEMBFDBBA8DD87078D04D203F4BFD5C91A19 #20190206T103747.218 GMT",
      "08-03-01",
      "20190430T064315.738 GMT",
      "Pega-UIEngine",
      "Final"
  };

  /**
   * The same array instance is returned each time, so a caller writing into it would change the
   * values returned to every later caller.
   */
  public final String[] pzGetMetaData() { return pzMetadataString; }
  /**
   * The pair is built from entries 4 and 2 of the metadata array, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2]}; };

  /**
   * Slot 0 caches the call site for pxShowRunOnClient from pega_gadgets_pxdatamanipulate. The
   * first call links it. A linkage failure is stored in the slot and rethrown on this and every
   * later call, without retrying.
   */
  private static boolean callShowRunOnClient(java.lang.String expression) {
    Linkage handle = Linkage.cells.get(0);
    if(handle == null) {
      try {
        handle = Linkage.keep(0, Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "pxShowRunOnClient", stringBooleanType(), "pega_gadgets_pxdatamanipulate", "pxShowRunOnClient--(String)"), null);
      } catch(LinkageError e) {
        handle = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the call type to match (String)boolean exactly, which is why the result
      // is cast to primitive boolean. Linkage.site has already checked the target's type.
      return (boolean)((CallSite)handle.get()).getTarget().invokeExact(expression);
    } catch(Throwable e) {
      // Any Throwable from the target, checked or not, is rethrown unchanged rather than wrapped.
      throw Linkage.pass(e);
    }
  }
  // Lazily linked library-function call sites, cached per slot.
  private static final class Linkage {
    /**
     * Five slots: 0 for pxShowRunOnClient, 1 for the bootstrap method handle, and 2 to 4 for three
     * separate links to pzisReference. An empty slot means the link has not been tried yet.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet lets only the first stored result win when threads race. The method returns
     * whatever the slot holds afterwards, so all callers share one call site or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
      return Linkage.cells.get(index);
    }
    
    /**
     * A stored error is thrown again as the same instance, so one failed link fails every later
     * use the same way.
     */
    Object get() {
      if(this.error != null) {throw this.error;}
      return this.value;
    }
    
    /**
     * The arguments go to the bootstrap handle as lookup, name, type and extra arguments. The
     * result must be a CallSite whose target type equals the requested type in arguments[2];
     * otherwise ClassCastException or WrongMethodTypeException results.
     */
    static Object site(MethodHandle boot, Object... arguments) {
      try {
        Object result = boot.invokeWithArguments(arguments);
        if(!(result instanceof CallSite)) {throw new ClassCastException();}
        if(!((CallSite)result).getTarget().type().equals(arguments[2])) {throw new WrongMethodTypeException();}
        return result;
      } catch(Throwable t) {
        // Errors pass through as they are. Any other Throwable, including the two checks above, is
        // wrapped in BootstrapMethodError, a LinkageError, so the callers' LinkageError handlers
        // store it.
        if(t instanceof Error) {throw ((Error)t);}
        throw new BootstrapMethodError(t);
      }
    }
    
    static Object constant(MethodHandle boot, Object... arguments) {
      try {
        if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(boot.invokeWithArguments(arguments));
      } catch(Throwable t) {
        if(t instanceof Error) {throw ((Error)t);}
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField exceptions map to the matching error, anything else becomes
     * IncompatibleClassChangeError, and the cause is set to the original cause or, if none, to the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException) linkage = new IllegalAccessError(e.getMessage());
      if(e instanceof NoSuchMethodException) linkage = new NoSuchMethodError(e.getMessage());
      if(e instanceof NoSuchFieldException) linkage = new NoSuchFieldError(e.getMessage());
      linkage.initCause(e.getCause() == null ? e : e.getCause());
      return linkage;
    }
    
    /**
     * Type parameters are erased, so the cast is not checked and the original Throwable is thrown
     * unwrapped. The RuntimeException return type lets callers write throw Linkage.pass(e) to end
     * a method that returns a value.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
  /**
   * Slot 1 caches the handle for the static linkFunction method of IdyLibraryCallLinkageHandler,
   * shared by all four library links. A lookup failure is converted through failure and stored
   * like any other linkage error.
   */
  private static MethodHandle linkBootstrapHandle() {
    Linkage handle = Linkage.cells.get(1);
    if(handle == null) {
      try {
        handle = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch(ReflectiveOperationException e) {
        handle = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        handle = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)handle.get();
  }
  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }
  private static MethodType stringBooleanType() {
    return MethodType.methodType(boolean.class, new Class[] {String.class});
  }
  /**
   * isReferenceWhenResolve, isReferenceWhenCondition and isReferencePrivilege each call
   * pzisReference from pega_uiengine_pznavigation with the same argument shape, but through their
   * own slots 2, 3 and 4. Each therefore links, and can fail, on its own.
   */
  private static boolean isReferenceWhenResolve(java.lang.String value) {
    try {
      Linkage handle = Linkage.cells.get(2);
      if(handle == null) {
        try {
          handle = Linkage.keep(2, Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "pzisReference", stringBooleanType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
        } catch(LinkageError e) {
          handle = Linkage.keep(2, null, e);
        }
      }
      // Unlike callShowRunOnClient, the outer try also covers the linking step, so an error from
      // linkBootstrapHandle or the stored error reaches the caller through Linkage.pass unchanged.
      return (boolean)((CallSite)handle.get()).getTarget().invokeExact(value);
    } catch(Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static boolean isReferenceWhenCondition(java.lang.String value) {
    try {
      Linkage handle = Linkage.cells.get(3);
      if(handle == null) {
        try {
          handle = Linkage.keep(3, Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "pzisReference", stringBooleanType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
        } catch(LinkageError e) {
          handle = Linkage.keep(3, null, e);
        }
      }
      return (boolean)((CallSite)handle.get()).getTarget().invokeExact(value);
    } catch(Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static boolean isReferencePrivilege(java.lang.String value) {
    try {
      Linkage handle = Linkage.cells.get(4);
      if(handle == null) {
        try {
          handle = Linkage.keep(4, Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "pzisReference", stringBooleanType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
        } catch(LinkageError e) {
          handle = Linkage.keep(4, null, e);
        }
      }
      return (boolean)((CallSite)handle.get()).getTarget().invokeExact(value);
    } catch(Throwable e) {
      throw Linkage.pass(e);
    }
  }
}
