/*
 * Generates Java that queues a thread, requestor or node scoped data page for asynchronous
 * loading. executeActivityMethod first resolves the DataPage parameter to such a definition. If
 * that fails, a message is attached, a comment is emitted, and nothing else is generated.
 * Otherwise it emits null declarations of poolID and dpParameterPage, followed by assignments
 * built from the PoolID parameter and the page's declared parameters. It then emits a call that
 * picks the loadAsyncDeclarativePage overload according to which of the two variables are
 * non-null, and finally debug logging of the result. The helpers must run in this order because
 * later emitted blocks read variables declared by earlier ones.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Iterator;

/**
 * Step-method that queues a thread, requestor or node level data page for
 * asynchronous loading.
 * 
 */

public class MethodLoadDatapage implements ExecuteStepMethod
{
  /**
   * Step parameter names that are not data page parameters; they are skipped, ignoring case, when
   * values are collected.
   */
  private static final String PY_TEMP_PLACE_HOLDER = "pyTempPlaceHolder";
  public static final String POOL_ID = "PoolID";
  public static final String DATA_PAGE = "DataPage";
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodLoadDatapage.java 0 2019-10-10 14:59:02Z - $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // A null definition means a message and comment were already added, so the step emits nothing
    // more.
    DeclarativePageDefinition dpDef = getDeclarePageDefinition(aContext);
    if (dpDef == null)
    {
      return;
    }
    // Declaring both variables as null lets the queueing code compile even when the helpers emit
    // no assignment.
    aContext.mFUA.addCode("\nString poolID = null;\n");
    addPoolIDCode(aContext);
    aContext.mFUA.addCode("\nParameterPage dpParameterPage = null;\n");
    addParametersCode(aContext, dpDef);
    addQueueADPCode(aContext, dpDef.getPageName());
    logQueueStatusCode(aContext, dpDef.getPageName());
  }

  private void addPoolIDCode(ActivityAssemblerContext aContext)
  {
    // An absent or whitespace-only PoolID emits nothing, leaving poolID null at runtime so the
    // overloads without a pool are chosen.
    ClipboardProperty poolIDProp = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent(POOL_ID);
    if (poolIDProp == null || poolIDProp.getStringValue().trim().length() <= 0)
    {
      return;
    }

    CodeGenerator poolIDCode = aContext.mFUA.getStringForExpression(poolIDProp.getStringValue(), poolIDProp, true);
    // When addErrorMessages returns true, a message and a comment are added instead of an
    // assignment; poolID stays null, so queueing still goes ahead without a pool.
    if (aContext.mFUA.addErrorMessages(poolIDProp, poolIDCode))
    {
      String errMsg = String.format("Invalid value provided for parameter '%s'.", poolIDProp.getStringValue());
      poolIDProp.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Parameter Value\t" + poolIDProp.getStringValue());
      aContext.mFUA.addCode(String.format("/* %s */\n", errMsg));
      return;
    }

    aContext.mFUA.addCode("poolID = " + poolIDCode.getTertiary() + ";\n");
  }

  @SuppressWarnings("rawtypes")
  private void addParametersCode(ActivityAssemblerContext aContext, DeclarativePageDefinition dpDef)
  {
    // With no declared parameters, dpParameterPage stays null at runtime and the overloads without
    // a parameter page are used.
    if (dpDef.getParameters().isEmpty())
    {
      // The data page has no parameters, so there is nothing to build.
      return;
    }

    // inputPP only maps parameter names to value expressions at generation time and is never
    // emitted itself.
    ParameterPage inputPP = new ParameterPage();
    String paramName = null;
    ClipboardProperty paramValueProp = null;
    CodeGenerator paramValueCode = null;
    ClipboardPage dpParamsPage = aContext.mCurrentStepContext.mStepNamedParm;
    Iterator ppItr = dpParamsPage.keySet().iterator();
    while (ppItr.hasNext())
    {
      paramName = ppItr.next().toString();
      if (paramName.equalsIgnoreCase(POOL_ID) || paramName.equalsIgnoreCase(PY_TEMP_PLACE_HOLDER) || paramName.equalsIgnoreCase(DATA_PAGE))
      {
        // Ignore PoolID, pyTempPlaceHolder and DataPage params.
        continue;
      }
      paramValueProp = dpParamsPage.getProperty(paramName);
      // Only properties whose getMode() is 's' are collected; any other property on the step page
      // is ignored.
      if (paramValueProp.getMode() == 's')
      {
        paramValueCode = aContext.mFUA.getStringForExpression(paramValueProp.getStringValue(), paramValueProp, true);
        inputPP.putString(paramName, paramValueCode.getTertiary());
      }
    }
    aContext.mFUA.addCode("// Building parameter page required for loading it.\n");
    // The page is created whenever the definition declares any parameter, even if no value ends up
    // being put, so the parameter-page overload is then used.
    aContext.mFUA.addCode("dpParameterPage = new ParameterPage();\n");

    String paramValue = null;
    String[] dpParamDetails = null;
    // Names come from the definition's declared parameters, so step parameters the data page does
    // not declare are dropped.
    Iterator<String[]> itr = java.util.Arrays.asList(dpDef.getParameterDetails()).iterator();
    while (itr.hasNext())
    {
      dpParamDetails = itr.next();
      // index 0 holds the parameter name, index 2 whether it is required (-1)
      paramName = dpParamDetails[0];
      // Index 2, when present, must be numeric text, since Integer.parseInt throws
      // NumberFormatException otherwise.
      paramValue = inputPP.getString(paramName);
      // Example: a required parameter (index 2 "-1") with step value "" falls to the mandatory
      // branch and reports an error; the same value on an optional parameter reaches the last
      // branch and is put as an empty literal, while a missing optional value is skipped.
      if (paramValue != null && !paramValue.trim().equals("\"\""))
      {
        aContext.mFUA.addCode("dpParameterPage.putString(\"" + paramName + "\", " + paramValue + ");\n");
      }
      else if (dpParamDetails[2] != null
          && Integer.parseInt(dpParamDetails[2]) == -1)
      {
        // Mandatory Parameter found.
        ClipboardProperty dataPageProperty = aContext.mCurrentStepContext.mStepNamedParm.getProperty(DATA_PAGE);
        // The message names the DataPage value as entered on the step.
        String errMsg = String.format("Parameter '%s' is required for data page '%s'", paramName, dataPageProperty.getStringValue());
        dataPageProperty.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzParameter Required For Data Page\t" + paramName + "\t" + dataPageProperty.getStringValue());
        aContext.mFUA.addCode(String.format("/* %s */\n", errMsg));
      }
      else if (paramValue != null && paramValue.trim().equals("\"\""))
      {
        // An explicit empty literal on an optional parameter is kept, so the data page receives an
        // empty string rather than no entry.
        aContext.mFUA.addCode("dpParameterPage.putString(\"" + paramName + "\", " + paramValue + ");\n");
      }
    }
  }

  private void addQueueADPCode(ActivityAssemblerContext aContext, String nameOfDPToLoad)
  {
    aContext.mFUA.addCode("\n// Queueing DP for asynchronous load.\n");
    aContext.mFUA.addCode("boolean isADPQueued = false;\n");
    // Example: a PoolID given and no declared parameters produce loadAsyncDeclarativePage(name,
    // poolID) at runtime.
    aContext.mFUA.addCode("if (dpParameterPage != null) {\n");
    aContext.mFUA.addCode("if (poolID != null) {\n");
    // The name embedded here comes from the definition's getPageName, not from the raw step value.
    aContext.mFUA.addCode("isADPQueued = pega.loadAsyncDeclarativePage(\"" + nameOfDPToLoad + "\", dpParameterPage, poolID);\n");
    aContext.mFUA.addCode("} else {\n");
    aContext.mFUA.addCode("isADPQueued = pega.loadAsyncDeclarativePage(\"" + nameOfDPToLoad + "\", dpParameterPage);\n");
    aContext.mFUA.addCode("}\n");
    aContext.mFUA.addCode("} else {\n");
    aContext.mFUA.addCode("if (poolID != null) {\n");
    aContext.mFUA.addCode("isADPQueued = pega.loadAsyncDeclarativePage(\"" + nameOfDPToLoad + "\", poolID);\n");
    aContext.mFUA.addCode("} else {\n");
    aContext.mFUA.addCode("isADPQueued = pega.loadAsyncDeclarativePage(\"" + nameOfDPToLoad + "\");\n");
    aContext.mFUA.addCode("}\n");
    aContext.mFUA.addCode("}\n");
  }

  private void logQueueStatusCode(ActivityAssemblerContext aContext, String nameOfDPToLoad)
  {
    // Both outcomes are logged only at debug level; a false result does not stop the generated
    // activity.
    aContext.mFUA.addCode("if (isADPQueued) {\n");
    aContext.mFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"Queueing DP '" + nameOfDPToLoad + "' for asychronous loading successful.\");\n");
    aContext.mFUA.addCode("} else {\n");
    aContext.mFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"Queueing DP '" + nameOfDPToLoad + "' for asychronous loading is unsuccessful.\");\n");
    aContext.mFUA.addCode("}\n");
  }

  private DeclarativePageDefinition getDeclarePageDefinition(ActivityAssemblerContext aContext)
  {
    ClipboardProperty dataPageProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty(DATA_PAGE);
    DeclarativePageDefinition dpDef = null;
    String nameOfDPToLoad = dataPageProp.getStringValue();
    // A null name and a name the directory does not accept as a data page both get the same
    // message and stop the step.
    if (nameOfDPToLoad == null || !PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(nameOfDPToLoad))
    {
      String errMsg = String.format("%s : Invalid data page name '%s'."
          + " Only thread, requestor and node level data pages can be loaded using this method", aContext.mCurrentStepContext.mStepMethodName, nameOfDPToLoad);
      dataPageProp.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid DataPage Name\t" + aContext.mCurrentStepContext.mStepMethodName + "\t" + nameOfDPToLoad);
      aContext.mFUA.addCode(String.format("/* %s */\n", errMsg));
      return dpDef;
    }
    // The definition lookup uses the assembler's thread and that thread's requestor.
    PRThread currThread = aContext.mFUA.getThread();

    IPRRequestor iPRR = (IPRRequestor) currThread.getRequestor();
    // check whether data page is valid
    dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(currThread, iPRR, nameOfDPToLoad);
    // A definition that is absent or scoped outside thread, requestor or node is rejected with the
    // same message as a bad name.
    if (dpDef == null || !(dpDef.getScope() == DeclarativePageConstantsAPI.Scope.thread
        || dpDef.getScope() == DeclarativePageConstantsAPI.Scope.requestor
        || dpDef.getScope() == DeclarativePageConstantsAPI.Scope.node))
    {
      String errMsg = String.format("%s : Invalid data page name '%s'."
          + " Only thread, requestor and node level data pages can be loaded using this method", aContext.mCurrentStepContext.mStepMethodName, nameOfDPToLoad);
      dataPageProp.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid DataPage Name\t" + aContext.mCurrentStepContext.mStepMethodName + "\t" + nameOfDPToLoad);
      aContext.mFUA.addCode(String.format("/* %s */\n", errMsg));
      return null;
    }
    return dpDef;
  }
}
