/*
 * Searches a flow's step data for the step named by a task. It descends into the nested flow data
 * of FLOW and SPLITFOREACH steps whose projected path is a prefix of the target parent flow path.
 * The working path starts at the flow's own parent path and grows by each entered step name,
 * joined with "/". Once the working path equals the target, steps are compared by name and the
 * first match is returned. Null means no steps, an unrelated path, missing nested data, or no
 * match.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class findEntryPointInFlowData_080101__5414302910461026185 extends com.belvarex.generated.pega_processengine_flowutilities
  implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

  /**
   * Slots are the flow data page, the task name, then the target parent flow path.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    ClipboardPage pzReturnValue = findEntryPointInFlowData08_01_01((ClipboardPage)aArgs[0],
                                                                   (String)aArgs[1],
                                                                   (String)aArgs[2]);
    return pzReturnValue;
  }


  public final static ClipboardPage findEntryPointInFlowData08_01_01(ClipboardPage flowData, String taskToLookFor, String parentFlowPath)
  {
    ClipboardProperty stepData = flowData.getProperty(".pySteps");
    if (stepData.size() == 0)
    {
      return null;
    }
    // An empty working path skips the ancestry check, so any target path is accepted.
    String workingFlowPath = flowData.getString(".pyParentFlowPath");
    if (!workingFlowPath.equals(""))
    {
      // if the suspect flow is different than the working flow, the working flow must be
      // a parent of the suspect flow
      if (parentFlowPath.equals("") || !parentFlowPath.startsWith(workingFlowPath))
      {
        return null;
      }
    }
    String thisTask;
    String stepType;
    ClipboardPage pgReturn = null;
    // stop at the first matching step; descending into a subflow swaps the iterator
    for ( Iterator itSteps = stepData.iterator() ; itSteps.hasNext() && pgReturn == null ; )
    {
      ClipboardProperty cpStep = (ClipboardProperty)itSteps.next();
      ClipboardPage pgStep = cpStep.getPageValue();
      thisTask = pgStep.getString(".pyFlowStep");
      stepType = pgStep.getString(".pyStepType");
      // Task names are compared only at the target depth. Above it, steps are examined only as
      // routes downward.
      if (parentFlowPath.equals(workingFlowPath))
      {
        if (thisTask.equals(taskToLookFor))
        {
          pgReturn = pgStep;
        }
      }
      else if (stepType.equals("FLOW") || stepType.equals("SPLITFOREACH"))  // NOSONAR
      {
        String projectedPath = thisTask;
        if (workingFlowPath.length() > 0)
        {
          // For example, working path "A" and step "B" project to "A/B". Target "A/B/C" starts
          // with it, so the walk descends.
          projectedPath = new StringBuilder().append(workingFlowPath).append("/").append(projectedPath).toString();
        }
        if (parentFlowPath.startsWith(projectedPath))
        {
          workingFlowPath = projectedPath;
          ClipboardProperty cpFlowData = pgStep.getIfPresent(".pyFlowData");
          if (cpFlowData == null)
          {
            // Descending into a step without nested flow data ends the whole search with null.
            return null;
          }
          ClipboardPage pgFlowData = cpFlowData.getPageValue();
          // Swapping the iterator abandons the remaining sibling steps, so only the first
          // qualifying branch at each level is followed.
          itSteps = pgFlowData.getProperty(".pySteps").iterator();
        }
      }
    }
    return pgReturn;
  }

  final static private String[] pzMetadataString =
    new String[] {"findEntryPointInFlowData"  // NAME
                  ,
                  "RULE-UTILITY-FUNCTION FLOWUTILITIES FINDENTRYPOINTINFLOWDATA #20180713T133139.047 GMT" // RULE_META  // NOSONAR
                  ,
                  "08-01-01"  // PROF_VERSION
                  ,
                  "20180713T133139.047 GMT"  // VERSION_STAMP
                  ,
                  "Pega-ProcessEngine"  // RULESET_NAME
                  ,
                  "Final"  // UNLOCKED_TIME //NOSONAR
                  };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Indexes 4 and 2 hold the ruleset name and profile version, per the inline labels.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

}
