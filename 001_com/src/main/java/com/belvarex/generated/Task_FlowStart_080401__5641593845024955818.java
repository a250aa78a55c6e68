/*
 * Emits Java source, through the assembler's addCode calls, for one step of a flow: the step's
 * shape is read from the definition page, and a start-screen shape with a router also gets code
 * that runs a routing activity. Design-time checks on the router only add messages to the router
 * property, so generation goes on after a failed lookup. The emitted text relies on names such as
 * workPage, newParamsPage, pyFlowParametersPage, currentFlow and tempAssignPage being in scope
 * where it lands. The step-ending lines are emitted for every shape, and the last line closes the
 * generated method body.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

public class Task_FlowStart_080401__5641593845024955818 extends pega_processengine_flowfua implements Function
{
  /**
   * Reflective entry point. The array must hold the assembler, the task name and a boxed int
   * circumstance index, in that order; a wrong type throws ClassCastException. The result is
   * always null.
   */
  public Object invoke(Object[] parameters) throws Exception
  {
    Task_FlowStart08_04_01((FirstUseAssembler) parameters[0], (String) parameters[1], ((Integer) parameters[2]).intValue());

    return null;
  }

  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  public static final void Task_FlowStart08_04_01(FirstUseAssembler oFUA, String strTaskName, int iCircum)
  {
    ClipboardPage pgWFDefinition = oFUA.getDefinition();
    // The shape is looked up by name in the shape list, e.g. task "Start1" gives the path
    // .pyModelProcess.pyShapes(Start1).
    ClipboardPage pgTaskShape = pgWFDefinition.getProperty(new StringBuilder().append(".pyModelProcess.pyShapes(").append(strTaskName).append(")").toString()).getPageValue();

    ClipboardPage pgRoutingParams = null; // Page aliases to set while the routing activity runs
    String strRoutingRuleName = ""; // Full name of the routing rule
    ClipboardProperty cpRoutingRule = null; // Routing rule name
    ClipboardProperty prSkills = null; // Assignment skills
    ClipboardProperty prCallParams = null; // CallParams property group to "wrap" the routing activity

    // Only shapes of this class, or a class inheriting from it, load routing data; any other shape
    // keeps an empty router name, so only the step-ending code below is emitted.
    if (pega_rules_utilities.isOrInheritsFrom(null, pgTaskShape, "Data-MO-Event-Start-StartScreenFlow"))
    {
      cpRoutingRule = pgTaskShape.getProperty(".pyRouter");
      strRoutingRuleName = pgTaskShape.getString(".pyRouter");
      prSkills = pgTaskShape.getProperty(".pySkills");
      prCallParams = pgTaskShape.getProperty("pyCallParams");
      pgRoutingParams = pgTaskShape.getProperty("pyPageAliases").getPageValue();
    }

    if (strRoutingRuleName.length() > 0)
    {
      // Lookup runs only while the rule is being edited and is not Blocked. The activity is keyed
      // by the work class and router name; a missing rule or a DatabaseException becomes a message
      // on the router property.
      if (oFUA.isEditing() && !pgWFDefinition.getString(".pyRuleAvailable").equals("Blocked"))
      {
        String strWorkClass = pgWFDefinition.getString(".pyWorkClass");

        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
        hsmKeys.putString("pyClassName", strWorkClass);
        hsmKeys.putString("pyActivityName", strRoutingRuleName);

        try {
          ClipboardPage pgRuleDefinition = oFUA.openRule(hsmKeys, false);
          if (pgRuleDefinition == null)
          {
            // The not-found text puts a tab between the error code and the rule key, e.g.
            // "Rule-Obj-Activity MyWork.ToQueue".
            String strMsg = new StringBuilder().append("Database-Instance-NotFound	Rule-Obj-Activity ").append(hsmKeys.getString("pyClassName")).append(".").append(hsmKeys.getString("pyActivityName")).toString();
            cpRoutingRule.addMessage(strMsg);
          }
          else
          {
            pega_rules_pegarulesutilities.createReferencesForParameters(oFUA, pgRuleDefinition, prCallParams, strWorkClass, true);
          }
        } catch (DatabaseException de) {
          cpRoutingRule.addMessage(de.getMessage());
        }
      }

      // The temporary page's name is stored as the AssignPage parameter, so the routing activity
      // can find the page it is meant to fill.
      oFUA.addCode("		// Create a temporary assignment page for the routing activity to access\n");
      oFUA.addCode(new StringBuilder().append("		ClipboardPage pg_tempAssignPage = tools.createPage(\"Assign-\", \"").append(tempAssignPage).append("\");\n").toString());
      oFUA.addCode(new StringBuilder().append("		newParamsPage.putString(\"AssignPage\", \"").append(tempAssignPage).append("\");\n").toString());
      oFUA.addCode("		\n");
      // Each skill with a non-empty name is compiled to Java expressions and added to the required
      // or the desired list, by its required flag; a skill with an empty name is skipped.
      if (prSkills.size() > 0)
      {
        oFUA.addCode("		// Update the assignment with the routing skills information\n");
        for (Iterator itSkills = prSkills.iterator(); itSkills.hasNext(); ) {
          ClipboardProperty prThisSkillPageRef = (ClipboardProperty)itSkills.next();
          ClipboardPage pgThisSkillPage = prThisSkillPageRef.getPageValue();
          ClipboardProperty prThisSkillName = pgThisSkillPage.getProperty(".pySkillName");
          ClipboardProperty prThisSkillLevel = pgThisSkillPage.getProperty(".pySkillLevel");
          String strSkillName = prThisSkillName.toString();
          String strSkillLevel = prThisSkillLevel.toString();
          boolean bRequired = pgThisSkillPage.getProperty(".pySkillRequired").toBoolean();

          if (strSkillName.length() > 0)
          {
            CodeGenerator oSkillNameGen = oFUA.getJavaForExpression(strSkillName, prThisSkillName, oFUA.getStringCodeGenerator(), true);
            CodeGenerator oSkillLevelGen = oFUA.getJavaForExpression(strSkillLevel, prThisSkillLevel, oFUA.getStringCodeGenerator(), true);

            if (bRequired) {
              oFUA.addCode(new StringBuilder().append("		pg_tempAssignPage.getProperty(\"pxSkillsRequired\").add(").append(oSkillNameGen.getTertiary()).append(", ").append(oSkillLevelGen.getTertiary()).append(");\n").toString());
            }
            else
            {
              oFUA.addCode(new StringBuilder().append("		pg_tempAssignPage.getProperty(\"pxSkillsDesired\").add(").append(oSkillNameGen.getTertiary()).append(", ").append(oSkillLevelGen.getTertiary()).append(");\n").toString());
            }
          }
        }
      }
      oFUA.addCode("		\n");
      // The class part is left as runtime code, so router "ToQueue" yields the literal
      // "Rule-Obj-Activity " + workPage.getClassName() + ".ToQueue".
      String strActivityReference = new StringBuilder().append("\"Rule-Obj-Activity \" + workPage.getClassName() + \".").append(strRoutingRuleName).append("\"").toString();

      oFUA.addCode("		// Flow Route Start tracer message\n");
      oFUA.addCode("		LogTraceEvent(mRuleSet,\n");
      oFUA.addCode(new StringBuilder().append("				").append(strActivityReference).append(",\n").toString());
      oFUA.addCode("				flowName + \" - \" + taskName,\n");
      oFUA.addCode("				\"Flow Route Start\",\n");
      oFUA.addCode("				\"\",\n");
      oFUA.addCode("				mFlowHandle,\n");
      oFUA.addCode("				taskName);\n");
      oFUA.addCode("		\n");


      // AssignTo is emptied before the activity runs, so a value found there afterwards was set
      // during the run.
      oFUA.addCode("		newParamsPage.putString(\"AssignTo\", \"\");\n");

      PassParameters(oFUA, prCallParams);

      // One alias is held in a single Object and more in an array sized from the page, e.g. three
      // aliases give new Object[3].
      if ((pgRoutingParams != null) && (!pgRoutingParams.isEmpty())) {
        if (pgRoutingParams.size() == 1) {
          oFUA.addCode("		Object routingAliases = null;\n");
        }
        else {
          oFUA.addCode(new StringBuilder().append("		Object[] routingAliases = new Object[").append(pgRoutingParams.size()).append("];\n").toString());
        }

        oFUA.addCode("		try {\n");

        Iterator pgRoutingParamsIterator = pgRoutingParams.values().iterator();
        int iParamNo = 0;

        while (pgRoutingParamsIterator.hasNext()) {
          ClipboardProperty cpParam = (ClipboardProperty)pgRoutingParamsIterator.next();
          String strPageAlias = cpParam.getName();

          // Entries with an empty name or the placeholder name emit no alias, and iParamNo counts
          // only the entries that do, so array indices stay consecutive.
          if (!strPageAlias.equals("")) {
            if (!strPageAlias.equals("pyTempPlaceHolder"))
            {
              String strPageRef = cpParam.getStringValue();

              if (pgRoutingParams.size() == 1) {
                oFUA.addCode(new StringBuilder().append("			routingAliases = pega.setPageAlias(\"").append(strPageAlias).append("\", \"").append(strPageRef).append("\");\n").toString());
              }
              else {
                oFUA.addCode(new StringBuilder().append("			routingAliases[").append(iParamNo).append("] = pega.setPageAlias(\"").append(strPageAlias).append("\", \"").append(strPageRef).append("\");\n").toString());
              }

              iParamNo++;
            }
          }
        }

        oFUA.addCode("		\n");
      }

      // When the activity reports a flow problem the generated method returns early; with aliases,
      // the emitted finally still resets them.
      oFUA.addCode("		// Run the routing activity (RunTaskActivity returns false if it encountered a flow problem)\n");
      oFUA.addCode(new StringBuilder().append("		if (!RunTaskActivity(taskName, \"").append(strRoutingRuleName).append("\" , workPage, newParamsPage))\n").toString());
      oFUA.addCode("			return;\n");

      // This test must match the one that emitted the try, or the generated code would not
      // compile.
      if ((pgRoutingParams != null) && (!pgRoutingParams.isEmpty())) {
        oFUA.addCode("		} finally {\n");
        oFUA.addCode("			pega.resetPageAlias(routingAliases);\n");
        oFUA.addCode("		}\n");
      }

      oFUA.addCode("		\n");
      // DefaultAssignTo takes the operator on the temporary page first, then the AssignTo
      // parameter (copying SwitchToWorkbasket too when it is defined), and is otherwise set to
      // empty.
      oFUA.addCode("		if (pg_tempAssignPage.getString(\".pxAssignedOperatorID\").length() > 0)\n");

      oFUA.addCode("			pyFlowParametersPage.putString(\"DefaultAssignTo\", pg_tempAssignPage.getString(\".pxAssignedOperatorID\"));\n");


      oFUA.addCode("		else if (newParamsPage.getString(\"AssignTo\").length() > 0){\n");

      oFUA.addCode("			pyFlowParametersPage.putString(\"DefaultAssignTo\", newParamsPage.getString(\"AssignTo\"));\n");

      oFUA.addCode("			if(newParamsPage.isDefined(\"SwitchToWorkbasket\"))\n");
      oFUA.addCode("				pyFlowParametersPage.putString(\"SwitchToWorkbasket\", newParamsPage.getString(\"SwitchToWorkbasket\"));\n");
      oFUA.addCode("		}else\n");

      oFUA.addCode("			pyFlowParametersPage.putString(\"DefaultAssignTo\", \"\");\n");

      oFUA.addCode("		\n");
      // The temporary page is removed only after its operator has been read.
      oFUA.addCode("		pg_tempAssignPage.removeFromClipboard();\n");
      oFUA.addCode("		\n");
      oFUA.addCode("		// Flow Route End tracer message\n");
      oFUA.addCode("		LogTraceEvent(mRuleSet,\n");
      oFUA.addCode(new StringBuilder().append("				").append(strActivityReference).append(",\n").toString());
      oFUA.addCode("				flowName + \" - \" + taskName,\n");
      oFUA.addCode("				\"Flow Route End\",\n");
      oFUA.addCode("				pyFlowParametersPage.getString(\"DefaultAssignTo\"),\n");
      oFUA.addCode("				mFlowHandle,\n");
      oFUA.addCode("				taskName);\n");
      oFUA.addCode("		\n");
    }

    // These lines are emitted for every shape, routed or not.
    oFUA.addCode("		// Set step ending properties\n");
    oFUA.addCode("		currentFlow.putString(\".pyLastFlowStep\", taskName);\n");
    oFUA.addCode("		currentFlow.putString(\".pxLastActivityStatus\", tools.findPage(\"pxThread\").getString(\".pxTaskStatus\"));\n");
    oFUA.addCode("		\n");
    // Calls the connector method for this task and circumstance, e.g. task "Start1" with
    // circumstance 2 gives TaskConnectors_Start1_circum2();.
    oFUA.addCode(new StringBuilder().append("		TaskConnectors_").append(strTaskName).append("_circum").append(iCircum).append("();\n").toString());
    oFUA.addCode("	}\n");
    oFUA.addCode("	\n");
  }

  /**
   * Fixed rule metadata; getRuleSetForUnqualifiedVersion reads entries 4 and 2.
   */
  private static final String[] pzMetadataString = { "Task_FlowStart", "RULE-UTILITY-FUNCTION FLOWFUA TASK_FLOWSTART #20190628T101300.717 GMT", "08-04-01", "20190731T090756.707 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }
  /**
   * Returns a new two-element array each call, the fifth metadata entry followed by the third.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
