package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Finds the flow step a breadcrumb or tab should return to, reporting the outcome both as the
 * return value and through the parameters TaskName, flowName, flowPath, parentFlowPath,
 * FoundNonClickableAssignment and FAProcessOnJump.
 */
public class findCurrentEntryPoint_080101_3349933177598012784 extends com.belvarex.generated.pega_procom_breadcrumbtrail implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_procom_breadcrumbtrail.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = findCurrentEntryPoint08_01_01((PublicAPI)aArgs[0],
                                                         (ClipboardPage)aArgs[1],
                                                         (String)aArgs[2]);
    return pzReturnValue;
  }


  public final static String findCurrentEntryPoint08_01_01(PublicAPI tools, ClipboardPage myStepPage, String flowName)
  {
    if (flowName.equals(""))
    {
      // if flowname is blank, there's no way to proceed back up the quagmire
      return "";
    }
    String strParentFlow;
    boolean bIsScreenFlow;
    ClipboardPage flowPath;
    // java version - set output to empty value
    tools.putParamValue("TaskName", "");
    // Every output parameter is reset first, so callers never see values left over from an earlier
    // call, even on the early "" returns.
    tools.putParamValue("flowPath", "");
    tools.putParamValue("FoundNonClickableAssignment", "false");
    tools.putParamValue("flowName", flowName);
    tools.putParamValue("FAProcessOnJump", "false");
    ClipboardProperty currentFlowRef = myStepPage.getIfPresent(new StringBuilder().append(".pxFlow(").append(flowName).append(")").toString());
    if (currentFlowRef == null)
    {
      return "";
    }
    else
    {
      ClipboardPage currentFlow = currentFlowRef.getPageValue();
      tools.putParamValue("parentFlowPath", currentFlow.getString(".pyParentFlowPath"));
      ClipboardProperty da = currentFlow.getProperty(".pyFlowPath");
      if (da.size() > 0)
      {
        // Clipboard lists are 1-based, so size() is the index of the most recent flow path entry.
        flowPath = da.getPageValue(da.size());
        // A missing pyDisplay counts as displayable through the default of true.
        boolean bDisplayable = flowPath.getProperty(".pyDisplay").toBoolean(true);
        // flow names are displayed to user on the screen in forms. Therefore
        // check if we can ignore the step
        if (bDisplayable)
        {
          String flowStep = flowPath.getString(".pyFlowStep");
          tools.putParamValue("TaskName", flowStep);
          boolean bProcessFA = flowPath.getProperty(".pyFAProcessOnJump").toBoolean();
          tools.putParamValue("FAProcessOnJump", Boolean.toString(bProcessFA));
          return flowStep;
        }
        else
        {
          // if the last step is not this step, this means we possibly have a flow with
          // additional steps that do not create tabs or breadcrumbs to return to.
          // determine what the last actual step taken is
          tools.putParamValue("FoundNonClickableAssignment", "true");
          // The helper is expected to put TaskName, which the check below reads.
          findLastEntryPointInFlowPath(tools, da);
        }
      }
      if (tools.getParamValue("TaskName").equals(""))
      {
        strParentFlow = currentFlow.getString("pyIssuedFromFlow");
        // if this is a screen flow and the parent is not a screen flow, we should stay within same process-flow, no need to go up to parent flows.
        String thisCategory = currentFlow.getString("pyCategory");
        // Walks up the pyIssuedFromFlow chain until a step is found or there is no parent; a
        // parent missing from the step page ends the search with "".
        while (tools.getParamValue("TaskName").equals("") && !strParentFlow.equals(""))
        {
          // look up the parent flow page
          ClipboardProperty parentFlow = myStepPage.getIfPresent(new StringBuilder().append(".pxFlow(").append(strParentFlow).append(")").toString());
          if (parentFlow == null)
          {
            // no entry found on the current page for this flow
            // so quit now
            return "";
          }
          ClipboardPage parentFlowPage = parentFlow.getPageValue();
          String parentCategory = parentFlowPage.getString("pyCategory");
          // The screen-flow test uses the starting flow's category each time, not the category of
          // the last parent visited.
          bIsScreenFlow = com.belvarex.generated.pega_rules_utilities.IsFieldValue("Rule-Obj-Flow",
                                                                                    "pyScreenFlow",
                                                                                    thisCategory);
          if (bIsScreenFlow)
          {
            // need to exit if parent is not a ScreenFlow as well..
            bIsScreenFlow = com.belvarex.generated.pega_rules_utilities.IsFieldValue("Rule-Obj-Flow",
                                                                                      "pyScreenFlow",
                                                                                      parentCategory);
            if (!bIsScreenFlow)
            {
              break;
            }
          }
          tools.putParamValue("parentFlowPath", parentFlowPage.getString(".pyParentFlowPath"));
          ClipboardProperty parentFlowPath = parentFlowPage.getProperty(".pyFlowPath");
          findLastEntryPointInFlowPath(tools, parentFlowPath);
          if (!tools.getParamValue("TaskName").equals(""))
          {
            // found an entry..
            // cache the alternate flow name
            tools.putParamValue("flowName", strParentFlow);
          }
          strParentFlow = parentFlowPage.getString("pyIssuedFromFlow");
        }
      }
    }
    return tools.getParamValue("TaskName");
  }

  final static private String[] pzMetadataString =
    new String[] {"findCurrentEntryPoint"  // NAME
                  ,
                  "RULE-UTILITY-FUNCTION BREADCRUMBTRAIL FINDCURRENTENTRYPOINT #20180713T132447.404 GMT" // RULE_META  // NOSONAR
                  ,
                  "08-01-01"  // PROF_VERSION
                  ,
                  "20180713T132447.404 GMT"  // VERSION_STAMP
                  ,
                  "Pega-ProCom"  // RULESET_NAME
                  ,
                  "Yes"  // UNLOCKED_TIME
                  };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

}
