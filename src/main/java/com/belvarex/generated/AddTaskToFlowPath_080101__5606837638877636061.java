/*
 * Appends, as source text, two private helper methods to the support section of the assembler
 * passed in; those methods record a flow step in the current flow's path history. invoke takes the
 * assembler from its first argument and hands it to the static emitter, which adds fixed strings
 * one after another. The emitted text only forms valid Java if the lines are added in the order
 * written. The emitted methods use names that the generated class they land in must supply:
 * currentFlow, tools, currentSFESubscript and buildFlowPage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class AddTaskToFlowPath_080101__5606837638877636061 extends pega_processengine_flowfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    /**
     * Expects aArgs[0] to be a FirstUseAssembler, otherwise the cast throws; returns null because
     * the work is done entirely through the assembler.
     */
    @Override
    public Object invoke(Object[] aArgs)
            throws Exception
    {
        AddTaskToFlowPath_080101__5606837638877636061.AddTaskToFlowPath08_01_01((FirstUseAssembler) aArgs[0]);
        return null;
    }

    /**
     * Each addToSupport call adds one line of the emitted helpers, with its tabs and trailing
     * newline, so reordering or dropping a call breaks the emitted code.
     */
    public static final void AddTaskToFlowPath08_01_01(FirstUseAssembler fua)
    {
        // The emitted three-argument overload sets display to true only for ASSIGNMENT tasks and
        // always passes an empty disabled-when rule and false for processing on jump; for example,
        // taskType "UTILITY" yields display false.
        fua.addToSupport("\tprivate void AddTaskToFlowPath(String taskName, String taskType, String taskLabel)\n");
        fua.addToSupport("\t{\n");
        fua.addToSupport("\t\tif (taskType.equals(\"ASSIGNMENT\"))\n");
        fua.addToSupport("\t\t\tAddTaskToFlowPath(taskName, taskType, taskLabel, true, \"\", false);\n");
        fua.addToSupport("\t\telse\n");
        fua.addToSupport("\t\t\tAddTaskToFlowPath(taskName, taskType, taskLabel, false, \"\", false);\n");
        fua.addToSupport("\t}\n");
        fua.addToSupport("\t\n");
        // The emitted six-argument overload first searches the path history for taskName. If the
        // step is found, it trims the entries after it; if not, it prunes steps that follow it in
        // the flow data and then appends a new entry. Both branches end by adding the step to
        // stage history.
        fua.addToSupport("\tprivate void AddTaskToFlowPath(String taskName, String taskType, String taskLabel, boolean display, String disabledWhen, boolean ProcessFAOnJump)\n");
        fua.addToSupport("\t{\n");
        fua.addToSupport("\t\t// We must first make sure this task isn't already in the path history\n");
        fua.addToSupport("\t\tClipboardProperty taskPath = currentFlow.getProperty(\".pyFlowPath\");\n");
        fua.addToSupport("\t\tboolean foundTaskInHistory = false;\n");
        fua.addToSupport("\t\tjava.util.Iterator taskIt = taskPath.iterator();\n");
        // The found flag also ends the emitted loop, so only the first matching history page gets
        // its label, subscript and subflow data updated.
        fua.addToSupport("\t\twhile (taskIt.hasNext() && foundTaskInHistory == false)\n");
        fua.addToSupport("\t\t{\n");
        fua.addToSupport("\t\t\tClipboardProperty taskPageRef = (ClipboardProperty)taskIt.next();\n");
        fua.addToSupport("\t\t\tClipboardPage taskPage = taskPageRef.getPageValue();\n");
        fua.addToSupport("\t\t\tString strHistoryTaskName = taskPage.getString(\".pyFlowStep\");\n");
        fua.addToSupport("\t\t\tif (strHistoryTaskName.equals(taskName))\n");
        fua.addToSupport("\t\t\t{\n");
        fua.addToSupport("\t\t\t\tfoundTaskInHistory = true;\n");
        fua.addToSupport("\t\t\t\t// If the task label has changed (split-for-each can do that), take the new one\n");
        // The stored label is overwritten only by a non-empty label that differs from it.
        fua.addToSupport("\t\t\t\tif (!taskLabel.equals(\"\") && !taskLabel.equals(taskPage.getString(\".pyStepLabel\")))\n");
        fua.addToSupport("\t\t\t\t\ttaskPage.putString(\".pyStepLabel\", taskLabel);\n");
        // The split subscript is consumed: it is cleared after being stored, so a later call for
        // another step does not reuse it.
        fua.addToSupport("\t\t\t\tif (taskType.equals(\"SPLITFOREACH\") && currentSFESubscript.length() > 0)\n");
        fua.addToSupport("\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\ttaskPage.getProperty(\".pyCurrentSplitSubscript\").setValue(currentSFESubscript);\n");
        fua.addToSupport("\t\t\t\t\tcurrentSFESubscript = \"\";\n");
        fua.addToSupport("\t\t\t\t}\n");
        // Completed subflow information is stripped only when buildFlowPage is false.
        fua.addToSupport("\t\t\t\tif (!buildFlowPage)\n");
        fua.addToSupport("\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t// If this task page contains completed subflow information, we must\n");
        fua.addToSupport("\t\t\t\t\t// remove it\n");
        fua.addToSupport("\t\t\t\t\tClipboardProperty pyCompletedSubFlowPath = taskPage.getIfPresent(\".pyCompletedSubFlowPath\");\n");
        fua.addToSupport("\t\t\t\t\tif (pyCompletedSubFlowPath != null)\n");
        fua.addToSupport("\t\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t\tpyCompletedSubFlowPath.removeFromClipboard();\n");
        fua.addToSupport("\t\t\t\t\t}\n");
        fua.addToSupport("\t\t\t\t}\n");
        fua.addToSupport("\t\t\t}\n");
        fua.addToSupport("\t\t}\n");
        fua.addToSupport("\t\t\n");
        fua.addToSupport("\t\tif (foundTaskInHistory)\n");
        fua.addToSupport("\t\t{\n");
        fua.addToSupport("\t\t\t// remove all tasks beyond this one\n");
        // The emitted loop walks from the last entry (index size) down toward 1, removing entries
        // until it reaches the matching step. Example: path A,B,C,D with taskName B removes D,
        // then C, and stops at B.
        fua.addToSupport("\t\t\tint size = taskPath.size();\n");
        fua.addToSupport("\t\t\tfor (int i=size; i>0; i--)\n");
        fua.addToSupport("\t\t\t{\n");
        fua.addToSupport("\t\t\t\tClipboardPage taskPage = taskPath.getPageValue(i);\n");
        fua.addToSupport("\t\t\t\tString strHistoryTaskName = taskPage.getString(\".pyFlowStep\");\n");
        fua.addToSupport("\t\t\t\tif (strHistoryTaskName.equals(taskName))\n");
        fua.addToSupport("\t\t\t\t\tbreak;\n");
        fua.addToSupport("\t\t\t\telse\n");
        fua.addToSupport("\t\t\t\t\ttaskPath.remove(i);\n");
        fua.addToSupport("\t\t\t}\n");
        fua.addToSupport("\t\t}\n");
        fua.addToSupport("\t\telse\n");
        fua.addToSupport("\t\t{\n");
        fua.addToSupport("\t\t\t// check to see if we can find the task in the flowdata\n");
        // If no flow data page exists, pruning is skipped and the new entry is still appended.
        fua.addToSupport("\t\t\tClipboardPage pgFlowData = tools.findPage(\"pyFlowData\");\n");
        fua.addToSupport("\t\t\tif (pgFlowData != null)\n");
        fua.addToSupport("\t\t\t{\n");
        fua.addToSupport("\t\t\t\tString currentFlowType = currentFlow.getString(\".pyFlowType\");\n");
        fua.addToSupport("\t\t\t\tString parentFlowPath = currentFlow.getString(\".pyParentFlowPath\");\n");
        fua.addToSupport("\t\t\t\tClipboardPage flowTaskInFlowData = pega_processengine_flowutilities.findEntryPointInFlowData(pgFlowData, taskName, parentFlowPath);\n");
        fua.addToSupport("\t\t\t\tif (flowTaskInFlowData != null)\n");
        fua.addToSupport("\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t// Remove everything that comes after this step in the flowdata from the flowpath\n");
        fua.addToSupport("\t\t\t\t\tint taskIndexInFlow = flowTaskInFlowData.getParentProperty().indexOf();\n");
        fua.addToSupport("\t\t\t\t\tClipboardProperty pyFlowDataSteps = flowTaskInFlowData.getParentProperty().getParentProperty();\n");
        // For each flow-data step from the found index onward, the inner loop searches the path
        // from its end and removes at most one entry with that step name, because it breaks after
        // the first removal.
        fua.addToSupport("\t\t\t\t\tfor (int i = taskIndexInFlow++; i <= pyFlowDataSteps.size(); i++)\n");
        fua.addToSupport("\t\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t\tClipboardPage pgNextStep = pyFlowDataSteps.getPageValue(i);\n");
        fua.addToSupport("\t\t\t\t\t\tString strNextStepName = pgNextStep.getString(\".pyFlowStep\");\n");
        fua.addToSupport("\t\t\t\t\t\t// Now remove that future step from the flowpath, if it exists\n");
        fua.addToSupport("\t\t\t\t\t\tint size = taskPath.size();\n");
        fua.addToSupport("\t\t\t\t\t\tfor (int j=size; j>0; j--)\n");
        fua.addToSupport("\t\t\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t\t\tClipboardPage taskPage = taskPath.getPageValue(j);\n");
        fua.addToSupport("\t\t\t\t\t\t\tString strHistoryTaskName = taskPage.getString(\".pyFlowStep\");\n");
        fua.addToSupport("\t\t\t\t\t\t\tif (strHistoryTaskName.equals(strNextStepName))\n");
        fua.addToSupport("\t\t\t\t\t\t\t{\n");
        fua.addToSupport("\t\t\t\t\t\t\t\ttaskPath.remove(j);\n");
        fua.addToSupport("\t\t\t\t\t\t\t\tbreak;\n");
        fua.addToSupport("\t\t\t\t\t\t\t}\n");
        fua.addToSupport("\t\t\t\t\t\t}\n");
        fua.addToSupport("\t\t\t\t\t}\n");
        fua.addToSupport("\t\t\t\t}\n");
        fua.addToSupport("\t\t\t}\n");
        fua.addToSupport("\t\t\t\n");
        fua.addToSupport("\t\t\t// if the task isn't already in the path history, add it\n");
        // The new entry's label falls back to taskName when taskLabel is empty, so every appended
        // entry has a non-empty label as long as taskName is non-empty.
        fua.addToSupport("\t\t\tClipboardPage newTaskPage = tools.createPage(\"Embed-PegaEPRO-FlowPath\", \"\");\n");
        fua.addToSupport("\t\t\tnewTaskPage.putString(\".pyFlowStep\", taskName);\n");
        fua.addToSupport("\t\t\tnewTaskPage.putString(\".pyStepType\", taskType);\n");
        fua.addToSupport("\t\t\tif (taskLabel.length() > 0)\n");
        fua.addToSupport("\t\t\t\tnewTaskPage.putString(\".pyStepLabel\", taskLabel);\n");
        fua.addToSupport("\t\t\telse\n");
        fua.addToSupport("\t\t\t\tnewTaskPage.putString(\".pyStepLabel\", taskName);\n");
        fua.addToSupport("\t\t\tnewTaskPage.getProperty(\".pyDisplay\").setValue(display);\n");
        fua.addToSupport("\t\t\tnewTaskPage.getProperty(\".pyDisabledWhenRule\").setValue(disabledWhen);\n");
        fua.addToSupport("\t\t\tnewTaskPage.getProperty(\".pyFAProcessOnJump\").setValue(ProcessFAOnJump);\n");
        fua.addToSupport("\t\t\tif (taskType.equals(\"SPLITFOREACH\") && currentSFESubscript.length() > 0)\n");
        fua.addToSupport("\t\t\t{\n");
        fua.addToSupport("\t\t\t\tnewTaskPage.getProperty(\".pyCurrentSplitSubscript\").setValue(currentSFESubscript);\n");
        fua.addToSupport("\t\t\t\tcurrentSFESubscript = \"\";\n");
        fua.addToSupport("\t\t\t}\n");
        fua.addToSupport("\t\t\ttaskPath.add(newTaskPage);\n");
        fua.addToSupport("\t\t}\n");
        fua.addToSupport("\t\t// Add step to stage history\n");
        // Runs whether or not the step was already in the history.
        fua.addToSupport("\t\tpega_processengine_flowutilities.pzAddStepToStageHistory(tools, currentFlow, taskName, taskType, taskLabel);\n");
        fua.addToSupport("\t}\n");
        fua.addToSupport("\t\n");
    }

    
    /**
     * Entries 4 and 2 are read by getRuleSetForUnqualifiedVersion, so the positions must stay as
     * they are.
     */
    private static final String[] pzMetadataString =
    {"AddTaskToFlowPath","RULE-UTILITY-FUNCTION FLOWFUA ADDTASKTOFLOWPATH #20180713T133137.606 GMT","08-01-01","20180713T133137.606 GMT","Pega-ProcessEngine","Final"};

  @Override
  public final String[] pzGetMetaData(){
      return pzMetadataString;
  }
   
  /**
   * Builds a new two-element array on every call, holding the fifth metadata entry followed by the
   * third.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){ 
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
