/*
 * Writes Java source, through the assembler's addCode calls, that walks a process model's
 * connectors at run time and builds a navigation-path page of steps with status, display and
 * disabled flags. The entry method reads a shape's sorted outgoing connectors and emits a y/n
 * validity check for each one into the hashShapes map of the emitted code. For each destination
 * shape it then emits step-building code and calls BuildNavigationPath on that shape, sharing one
 * connectorsExamined vector so that each connector ID is emitted at most once across the walk.
 * Helpers such as quoting, sorting and class checks are reached through lazily linked call sites,
 * each cached in its own slot of the Linkage cell array. The emitted text uses run-time variables
 * such as hashShapes, pgNavPath, cpSteps, pgStep and interestPage, which must already be in scope
 * where it lands.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so the walk can be started through the generic invoke entry point, while the
 * work itself lives in the static method below.
 */
public  class BuildNavigationPath_080101__876324286520117179 extends pega_processengine_flowfua
 implements Function
{

  /**
   * Unpacks the positional arguments: index 0 is the assembler, index 1 the current shape ID and
   * index 2 the shared examined-connector vector. A shorter array or wrongly typed entries fail
   * with the usual index or cast exceptions before any code is emitted. It returns null because
   * every effect lands on the assembler's code buffer.
   */
  public Object invoke(Object[] aoArgs)
    throws Exception
  {
    BuildNavigationPath08_01_01((FirstUseAssembler)aoArgs[0], (String)aoArgs[1], (Vector)aoArgs[2]);
    return null;
  }

  /**
   * Emits code for every outgoing connector of currentShape and then recurses into each
   * destination. A shape with no outgoing connectors ends that branch of the recursion by emitting
   * ending-shape marking. Each connector's ID goes into connectorsExamined before its code is
   * emitted, so the vector keeps growing for the whole walk and must be the same instance on every
   * recursive call.
   */
  public static final void BuildNavigationPath08_01_01(FirstUseAssembler tools, String currentShape, Vector connectorsExamined)
  {
    // Get some common properties
    ClipboardPage definition = tools.getDefinition();
    // Connectors whose origin equals this start activity skip the incoming-connector completeness
    // check further down, so the walk can leave the start shape straight away.
    String startActivity = definition.getString(".pyStartActivity");

    // Quoted once per call because the same literal is pasted into every emitted isInFlowPath2
    // call and into every flow-type comparison against newAssignPage.
    String flowTypeQuoted = quoteFlowType(definition.getString(".pyFlowType"));

    // Iterate over the connectors from this currentShape

    Vector connectors = getSortedConnectors(definition, currentShape);
    // A null or empty connector list marks a terminal shape. The code emitted here marks ending
    // shapes, and the return stops the recursion on this branch.
    if (connectors == null || connectors.size() == 0)
    {
      // The definition's stored version decides whether the fuller ending-shape block is emitted.
      // For example, 4.1 skips it, while 4.2 or 5.0 includes it.
      double fileVersion = definition.getProperty(".pyJavaGenerateVersion").toDouble();
      if (fileVersion >= 4.2)
      {
        tools.addCode("\t\t\n");
        // In the emitted test, only a shape whose hash value was normalized to exactly "true"
        // counts. Values still in raw y/n form do not match.
        tools.addCode("\t\tif (((String)hashShapes.get(\"" + currentShape + "\")).equals(\"true\")) {\n");
        tools.addCode("\t\t\t// The last shape has no exiting connectors and is on a valid path; mark all the shapes leading to it as ending shapes.\n");
        tools.addCode("\t\t\tfeedingShapes = new java.util.Vector();\n");
        Vector incomingShapes = new Vector();
        // The empty Vector created on the line above is replaced at once. The library lookup
        // returns the IDs of displayable shapes that feed currentShape, and each ID is baked into
        // the emitted code as a literal addElement call.
        incomingShapes = getDisplayableIncomingShapeIds(definition, currentShape);
        for (int i=0; i<incomingShapes.size(); i++)
        {
          String feedingShapeId = (String)incomingShapes.elementAt(i);
          tools.addCode("\t\t\tfeedingShapes.addElement(\"" + feedingShapeId + "\");\n");
        }
        // The emitted loop visits every step already in cpSteps and sets pyIsEndingShape on each
        // step whose pyFlowStep is one of the feeding shapes found above.
        tools.addCode("\t\t\titSteps = cpSteps.iterator();\n");
        tools.addCode("\t\t\twhile (itSteps.hasNext())\n");
        tools.addCode("\t\t\t{\n");
        tools.addCode("\t\t\t\tClipboardProperty cpStep = (ClipboardProperty)itSteps.next();\n");
        tools.addCode("\t\t\t\tString strStep = cpStep.getPageValue().getProperty(\".pyFlowStep\").getStringValue();\n");
        tools.addCode("\t\t\t\tif (feedingShapes.contains(strStep))\n");
        tools.addCode("\t\t\t\t{\n");
        tools.addCode("\t\t\t\t\tcpStep.getPageValue().getProperty(\".pyIsEndingShape\").setValue(true);\n");
        tools.addCode("\t\t\t\t}\n");
        tools.addCode("\t\t\t}\n");
      }
      // Emitted at every version: the cpSteps entry addressed by cpSteps.size() is also marked as
      // an ending shape. The size guard keeps an empty step list from being indexed.
      tools.addCode("\t\t\tif (cpSteps.size() > 0)\n");
      tools.addCode("\t\t\t\tcpSteps.getPropertyValue(cpSteps.size()).getProperty(\".pyIsEndingShape\").setValue(true);\n");
      tools.addCode("\t\t}\n");
      tools.addCode("\t\t\n");
      return;
    }

    // Sorted order matters here. An earlier sibling whose condition passes marks the origin as
    // "taken", and that turns every later sibling on the same origin into "n".
    for (int i=0; i < connectors.size(); i++)
    {
      ClipboardProperty cpConnector = (ClipboardProperty)connectors.elementAt(i);
      ClipboardPage pgConnector = cpConnector.getPageValue();

      // Get the task that this connector leads to
      String toTask = pgConnector.getString(".pyTo");
      String strFrom = pgConnector.getString(".pyFrom");
      String connID = pgConnector.getString(".pyMOId");

      // Can't get over an individual connector more than once
      if (connectorsExamined.contains(connID))
          continue;
      // Recording the ID before any code is emitted means that a later path which loops back to
      // this connector skips it instead of emitting its check twice.
      connectorsExamined.add(connID);

      // Determine whether the connector leads from a valid path

      tools.addCode("\t\t// *****************************************************************************\n");
      tools.addCode("\t\t// We need to determine if this connector "+connID+" comes from a valid path\n");
      tools.addCode("\t\t// First we check if the connector's origin shape is valid\n");
      // The emitted code reads the hash values of both ends. An origin counts as valid if its
      // value contains "true", as "true" or "truetaken" do. "false" does not contain "true", so an
      // invalid origin fails this test.
      tools.addCode("\t\tfromShapeValue = (String)hashShapes.get(\""+strFrom+"\");\n");
      tools.addCode("\t\ttoShapeValue = (String)hashShapes.get(\""+toTask+"\");\n");
      tools.addCode("\t\tif (fromShapeValue != null && fromShapeValue.indexOf(\"true\") > -1)\n");
      tools.addCode("\t\t{\n");
      tools.addCode("\t\t\t// Next we need to check if a higher likelihood connector hasn't already been taken\n");
      // Once any earlier sibling has appended "taken" to the origin's value, every later connector
      // from that origin gets "n", whatever its own condition or type.
      tools.addCode("\t\t\tif (fromShapeValue.indexOf(\"taken\") > -1)\n");
      tools.addCode("\t\t\t{\n");
      tools.addCode("\t\t\t\t// A higher likelihood sibling's path has already been taken, so this connector's path is invalid\n");
      tools.addCode("\t\t\t\tnewHashShapeValue = \"n\";\n");
      tools.addCode("\t\t\t}\n");
      tools.addCode("\t\t\telse\n");
      tools.addCode("\t\t\t{\n");

      // Now determine if this connector is usable based on its conditions and the shape feeding in the origin to this connector

      String conditionType = pgConnector.getString(".pyConditionType");
      if (conditionType.equals("When"))
      {
        // A standard When based connector
        ClipboardProperty cpTaskWhen = pgConnector.getProperty(".pyExpression");
        String pyTaskWhen = cpTaskWhen.getStringValue();

        // Case-insensitive search for "param." anywhere in the expression. "Param.Amount > 5" and
        // ".x == PARAM.y" both match. Such connectors get "y" without evaluation, and the rebuild
        // flag is not set for them.
        String lowercase_pyTaskWhen = pyTaskWhen.toLowerCase();
        if (lowercase_pyTaskWhen.indexOf("param.") > -1)
        {
          tools.addCode("\t\t\t\t// This connector has a conditional expression, but it uses 'Param.', so we won't\n");
          tools.addCode("\t\t\t\t// evaluate it for navigation path purposes because the parameter page may not exist yet\n");
          tools.addCode("\t\t\t\tnewHashShapeValue = \"y\";\n");
        }
        else
        {
          // ensure that the navigation path always gets rebuilt when a When condition is involved
          tools.addCode("\t\t\t\tpgNavPath.getProperty(\"pyAlwaysRebuild\").setValue(true);\n");

          // A literal expression is handed to the run-time EvaluateConnector as quoted text. Any
          // other expression is compiled now into a Java boolean through getJavaForExpression and
          // inlined through getTertiary.
          if (isLiteral(pyTaskWhen))
            tools.addCode("\t\t\t\tif (EvaluateConnector(\"WHEN\", "+quoteWhenExpression(pyTaskWhen)+", interestPage))\n");
          else
          {
            CodeGenerator theCodeConnector = tools.getJavaForExpression(pyTaskWhen, cpTaskWhen,
                                         tools.getBooleanCodeGenerator(), false);
            tools.addCode("\t\t\t\tif (" + theCodeConnector.getTertiary() + ")\n");
          }
          tools.addCode("\t\t\t\t{\n");
          tools.addCode("\t\t\t\t\tnewHashShapeValue = \"y\";\n");
          tools.addCode("\t\t\t\t\t\n");
          tools.addCode("\t\t\t\t\t// concatenate 'taken' to the origin shape's hashmap value to denote that an exclusive path has now been taken\n");
          // In the emitted code the origin's value gains "taken". For example, "true" becomes
          // "truetaken", which still contains "true", so the origin stays valid while its later
          // siblings see the taken marker.
          tools.addCode("\t\t\t\t\thashShapes.put(\""+strFrom+"\", fromShapeValue + \"taken\");\n");
          tools.addCode("\t\t\t\t}\n");
          tools.addCode("\t\t\t\telse\n");
          tools.addCode("\t\t\t\t\tnewHashShapeValue = \"n\";\n");
        }
      }
      else if (conditionType.equals("Status"))
      {
        // A connector pointing out from a decision shape in which the shape may have either an Expression or an OK Status
        ClipboardProperty cp_pyShape = definition.getProperty(".pyModelProcess.pyShapes(" + strFrom + ")");
        ClipboardPage pg_pyShape = cp_pyShape.getPageValue();
        if ("Data-MO-Gateway-Decision".equals(pg_pyShape.getString("pxObjClass"))
            && "EXPRESSION".equals(pg_pyShape.getString("pyDecisionClass")) )
        {
          // A typical decision shape connector tests the status of the decision

          ClipboardProperty cpTaskResult = pgConnector.getProperty(".pyExpression");
          // The connector's .pyExpression holds the expected outcome, compared case-insensitively
          // with TRUE and FALSE. Any other value makes both emitted branches assign "n".
          String pyTaskResult = cpTaskResult.getStringValue();

          // Get the decision shape's boolean expression
          ClipboardProperty cp_booleanExpression = cp_pyShape.getProperty(".pyImplementation");
          // The condition comes from the decision shape's .pyImplementation, not from the
          // connector. Every Status connector leaving the same decision therefore emits the same
          // test and differs only in its expected outcome.
          String booleanExpression = cp_booleanExpression.getStringValue();

          String lowercase_booleanExpression = booleanExpression.toLowerCase();
          if (lowercase_booleanExpression.indexOf("param.") > -1)
          {
            tools.addCode("\t\t\t\t// This connector has a conditional expression, but it uses 'Param.', so we won't\n");
            tools.addCode("\t\t\t\t// evaluate it for navigation path purposes because the parameter page may not exist yet\n");
            tools.addCode("\t\t\t\tnewHashShapeValue = \"y\";\n");
          }
          else
          {
            // ensure that the navigation path always gets rebuilt when a When condition is involved
            tools.addCode("\t\t\t\tpgNavPath.getProperty(\"pyAlwaysRebuild\").setValue(true);\n");

            // Get the java for this boolean expression
            CodeGenerator theCodeConnector = tools.getJavaForExpression(booleanExpression,
                            cp_booleanExpression, tools.getBooleanCodeGenerator(), false);
            tools.addCode("\t\t\t\tif (" + theCodeConnector.getTertiary() + ")\n");
            tools.addCode("\t\t\t\t{\n");

            // Worked case: for a connector whose result is "true", a true expression gives "y" and
            // marks the origin taken, while a false one gives "n". A result of "FALSE" reverses
            // this. Exactly one of a true/false pair of connectors can be taken.
            if (pyTaskResult.equalsIgnoreCase("TRUE"))
            {
              // When expression yields a true value, the process exits from the decision shape via this transition
              tools.addCode("\t\t\t\t\t// Decision shape Boolean Expression evaluates to true and This connector's Result outcome is also set to true\n");
              tools.addCode("\t\t\t\t\tnewHashShapeValue = \"y\";\n");
              tools.addCode("\t\t\t\t\t\n");
              tools.addCode("\t\t\t\t\t// concatenate 'taken' to the origin shape's hashmap value to denote that an exclusive path has now been taken\n");
              tools.addCode("\t\t\t\t\thashShapes.put(\""+strFrom+"\", fromShapeValue + \"taken\");\n");
            }
            else
            {
              // When expression yields a true value, the process does not exit via this transition
              tools.addCode("\t\t\t\t\t// Decision shape Boolean Expression evaluates to true but This connector's Result outcome is set to false\n");
              tools.addCode("\t\t\t\t\tnewHashShapeValue = \"n\";\n");
            }
            tools.addCode("\t\t\t\t}\n");
            tools.addCode("\t\t\t\telse\n");
            tools.addCode("\t\t\t\t{\n");
            if (pyTaskResult.equalsIgnoreCase("FALSE"))
            {
              // When expression yields a false value, the process exits from the decision shape via this transition
              tools.addCode("\t\t\t\t\t// Decision shape Boolean Expression evaluates to false and This connector's Result outcome is also set to false\n");
              tools.addCode("\t\t\t\t\tnewHashShapeValue = \"y\";\n");
              tools.addCode("\t\t\t\t\t\n");
              tools.addCode("\t\t\t\t\t// concatenate 'taken' to the origin shape's hashmap value to denote that an exclusive path has now been taken\n");
              tools.addCode("\t\t\t\t\thashShapes.put(\""+strFrom+"\", fromShapeValue + \"taken\");\n");
            }
            else
            {
              // When expression yields a false value, the process does not exit via this transition
              tools.addCode("\t\t\t\t\t// Decision shape Boolean Expression evaluates to false and This connector's Result outcome is set to true\n");
              tools.addCode("\t\t\t\t\tnewHashShapeValue = \"n\";\n");
            }
            tools.addCode("\t\t\t\t}\n");
          }
        }
        else
        {
          // The origin is not an expression decision shape
          tools.addCode("\t\t\t\t// This connector have a conditional expression associated with it but is not from a branching/decision shape, so it is invalid\n");
          // An origin that is not an expression decision shape leaves the connector valid with
          // "y". The emitted code does no evaluation here and marks nothing as taken.
          tools.addCode("\t\t\t\tnewHashShapeValue = \"y\";\n");
        }
      }
      else
      {
        // The connector doesn't have any conditions, so is treated as a valid transition when the origin is also valid
        tools.addCode("\t\t\t\t// This connector doesn't have a conditional expression associated with it, so it is valid\n");
        // Any condition type other than "When" or "Status", an empty type included, lands here.
        // The connector then depends only on its origin being valid and on no sibling having been
        // taken first.
        tools.addCode("\t\t\t\tnewHashShapeValue = \"y\";\n");
      }

      tools.addCode("\t\t\t}\n");
      tools.addCode("\t\t}\n");
      tools.addCode("\t\telse\n");
      tools.addCode("\t\t{\n");
      tools.addCode("\t\t\t// If the origin shape is invalid, then this connector is too; no need to check prior sibling connectors or Whens\n");
      // An invalid origin forces "n" before any condition is considered, so invalidity passes down
      // every connector that leaves it.
      tools.addCode("\t\t\tnewHashShapeValue = \"n\";\n");
      tools.addCode("\t\t}\n");
      tools.addCode("\t\t// Now concatenate this connector's value onto the destination shape's hash\n");
      tools.addCode("\t\tif (toShapeValue != null)\n");
      // The destination's hash collects one letter per incoming connector. For example, a first
      // connector giving "n" and a second giving "y" leave "ny". Later the shape counts as valid
      // if any letter is "y".
      tools.addCode("\t\t\tnewHashShapeValue = toShapeValue + newHashShapeValue;\n");
      tools.addCode("\t\thashShapes.put(\""+toTask+"\", newHashShapeValue);\n");
      tools.addCode("\t\n");

      // Now check if we can continue or need to get a sibling connector's navigation information

      // Let's make sure that we have information about all other incoming connectors to the destination shape,
      // then we can safely call that shape together with its sub-paths
      if (!strFrom.equals(startActivity) && !AreAllOtherIncomingConnectorsAccountedFor(definition, toTask, tools, connectorsExamined))
        continue;

      // Now augment what we already know from the calling code, with the following source so we won't need to redo it
      ClipboardProperty cpTaskPage = definition.getProperty(".pyModelProcess.pyShapes(" + toTask + ")");
      // The destination's shape page is read from the model by the connector's .pyTo ID.
      ClipboardPage taskPage = cpTaskPage.getPageValue();

      String stepType = getTaskType(taskPage);
      // stepID is the quoted literal form of the destination's ID. It is used wherever the emitted
      // code looks up, stores or compares that ID.
      String stepID = quoteTaskId(taskPage.getString(".pyMOId"));

      boolean bDisplayable = false;
      // A blank .pyDisplayLink defaults to displayable only for ASSIGNMENT shapes. Every other
      // case, including a non-blank value on an assignment, takes the property's boolean value.
      if ((taskPage.getString(".pyDisplayLink").equals("")) && stepType.equals("ASSIGNMENT"))
        bDisplayable = true;
      else
        bDisplayable = taskPage.getProperty(".pyDisplayLink").toBoolean();

      tools.addCode("\t\t// *****************************************************************************\n");
      tools.addCode("\t\t// Examining step "+stepID+"\n");
      if (bDisplayable)
        tools.addCode("\t\tbThisShapeIsDisplayable = true;\n");
      else
        tools.addCode("\t\tbThisShapeIsDisplayable = false;\n");
      tools.addCode("\t\t\n");
      tools.addCode("\t\t// Now determine whether this shape lies down a valid path\n");
      tools.addCode("\t\t// At least one connector leading into this shape must have set a 'y' in the hash entry\n");
      // Emitted normalization: a value such as "ny" becomes "true", so the "true" test on this
      // shape's outgoing connectors passes. "nn" or a missing entry becomes "false", and the shape
      // is hidden from display.
      tools.addCode("\t\thashShapeValue = (String)hashShapes.get("+stepID+");\n");
      tools.addCode("\t\tif (hashShapeValue != null && hashShapeValue.indexOf(\"y\") > -1)\n");
      tools.addCode("\t\t{\n");
      tools.addCode("\t\t\t// It is easier for checking the connectors to replace the 'y' with 'true'\n");
      tools.addCode("\t\t\thashShapes.put("+stepID+", \"true\");\n");
      tools.addCode("\t\t}\n");
      tools.addCode("\t\telse\n");
      tools.addCode("\t\t{\n");
      tools.addCode("\t\t\tbThisShapeIsDisplayable = false;\n");
      tools.addCode("\t\t\thashShapes.put("+stepID+", \"false\");\n");
      tools.addCode("\t\t}\n");

      // The step must either be displayable, or the task must be a subflow and must have the storeflowpath set
      if (bDisplayable || (stepType.equals("FLOW") || stepType.equals("SPLITFOREACH")) &&
    		  taskPage.getProperty(".pyStoreCompletedFlowPath").toBoolean())
      {
	    // Determine the sub-flow data if needed and store the information in the navigation path page
        tools.addCode("\t\tbGetSubflowInfo = true;\n");
        tools.addCode("\t\tsubFlowPrimaryPageRef = null; // default back to null\n");
        // Each qualifying shape appends a new step page to pgNavPath's .pySteps. The emitted
        // pgStep variable then refers to that page for the rest of this shape's emitted code.
        tools.addCode("\t\tpgStep = pgNavPath.getProperty(\".pySteps(<APPEND>)\").getPageValue();\n");
        tools.addCode("\t\tpgStep.putString(\"pyFlowStep\", \""+taskPage.getString(".pyMOId")+"\");\n");
        String strMOName = escapeStepLabel(taskPage.getString(".pyMOName"));
        tools.addCode("\t\tpgStep.putString(\"pyStepLabel\", "+strMOName+");\n");
        tools.addCode("\t\tpgStep.putString(\"pyStepType\", \""+stepType+"\");\n");

        boolean bDeferIsInFlowPathCheck = false;
        // Split-for-each steps that store their path skip the in-flow-path block. No pyStatus is
        // written for them here, and bIsInFlowPath keeps whatever value earlier emitted code left
        // in it.
        if (stepType.equals("SPLITFOREACH") && taskPage.getProperty(".pyStoreCompletedFlowPath").toBoolean())
          bDeferIsInFlowPathCheck = true;
        if (!bDeferIsInFlowPathCheck)
        {
          // Check if the task is one of those in the current flow path(s)
    	  tools.addCode("\t\tbIsInFlowPath = pega_procom_breadcrumbtrail.isInFlowPath2(tools, "+stepID+", "+flowTypeQuoted+", parentFlowPath, flowNameToSearchForTaskIn, interestPage.getTopLevelPage());\n");

    	  // Emitted status rules: a step in the flow path that matches the current assignment's
    	  // task name, flow type and parent path is "current"; any other step in the path is
    	  // "success"; a step outside the path is "future".
    	  tools.addCode("\t\tif (bIsInFlowPath)\n");
          tools.addCode("\t\t{\n");

          // The first match in the walk records the FoundInFlowName parameter into
          // flowNameToSearchForTaskIn. Later emitted isInFlowPath2 calls pass that variable on.
          tools.addCode("\t\t\tif (!bFoundFlowPath)\n");
          tools.addCode("\t\t\t{\n");
          tools.addCode("\t\t\t\tbFoundFlowPath = true;\n");
          tools.addCode("\t\t\t\tflowNameToSearchForTaskIn = tools.getParamValue(\"FoundInFlowName\");\n");
          tools.addCode("\t\t\t}\n");

          tools.addCode("\t\t\tif (newAssignPage.getString(\"pxTaskName\").equals("+stepID+") && newAssignPage.getString(\"pyFlowType\").equals("+flowTypeQuoted+") && newAssignPage.getString(\"pyParentFlowPath\").equals(parentFlowPath))\n");
          tools.addCode("\t\t\t\tpgStep.putString(\"pyStatus\", \"current\");\n");
          tools.addCode("\t\t\telse\n");
          tools.addCode("\t\t\t\tpgStep.putString(\"pyStatus\", \"success\");\n");
          tools.addCode("\t\t}\n");
          tools.addCode("\t\telse\n");
          tools.addCode("\t\t\tpgStep.putString(\"pyStatus\", \"future\");\n");
        }

        String disableLinkWhen = taskPage.getString(".pyDisableLinkWhen");
        // A non-empty disable rule is stored in escaped form. A named When rule is run at run time
        // through callWhen. The special name "isNotInFlowPath" uses the negated bIsInFlowPath
        // instead, and emits no pyDisabled at all for deferred split steps. An empty rule yields
        // "false".
        if (disableLinkWhen.length() > 0)
        {
          tools.addCode("\t\tpgStep.putString(\"pyDisabledWhenRule\", "+escapeDisabledWhenRule(disableLinkWhen)+");\n");
          if (!disableLinkWhen.equals("isNotInFlowPath"))
          {
            tools.addCode("\t\tpgStep.putString(\"pyDisabled\", new Boolean(pega_rules_utilities.callWhen(tools, \""+disableLinkWhen+"\", interestPage)).toString());\n");
          }
          else if (!bDeferIsInFlowPathCheck)
            tools.addCode("\t\tpgStep.putString(\"pyDisabled\", new Boolean(!bIsInFlowPath).toString());\n");
        }
        else
            tools.addCode("\t\tpgStep.putString(\"pyDisabled\", \"false\");\n");

        // Assignment steps also record the flow action to process on jump, quoted through the
        // library helper.
        if (stepType.equals("ASSIGNMENT"))
        {
		  // Determine any assignment-specific properties
          tools.addCode("\t\tpgStep.putString(\"pyFAProcessOnJump\", "+quoteFlowActionName(taskPage.getString(".pyFAProcessOnJump"))+");\n");
        }

        // pyDisplay comes from the run-time bThisShapeIsDisplayable, which the validity check may
        // already have set to false even when the shape is configured as displayable.
        tools.addCode("\t\tpgStep.putString(\"pyDisplay\", Boolean.toString(bThisShapeIsDisplayable));\n");
        tools.addCode("\t\t\n");

        // Subflows that store their completed flow path add their own navigation data to this step

        if (stepType.equals("FLOW") && taskPage.getProperty(".pyStoreCompletedFlowPath").toBoolean())
	    {
	  	  // find the class of the sub-flow
	  	  tools.addCode("\t\tsubFlowPrimaryPage = interestPage;\n");

	  	  // The sub-flow name from .pyImplementation is pasted both into the addSubFlowToNavPath
	  	  // call and into the decorated page name.
	  	  String flowType = taskPage.getString(".pyImplementation");

	  	  String strFlowClass = taskPage.getString(".pyPageClass");
	  	  // A non-blank .pyPageClass is emitted as a quoted literal. A blank one falls back to
	  	  // interestPage's class at run time, and an embedded page found below can override
	  	  // either.
	  	  if (!strFlowClass.equals(""))
	  	    tools.addCode("\t\tflowClass = "+quoteFlowClass(strFlowClass)+";\n");
	  	  else
	        tools.addCode("\t\tflowClass = interestPage.getString(\".pxObjClass\");\n");

		  // Builds the sub-flow's parent path. For example, parentFlowPath "A/B" and step "X" give
		  // "A/B/X", while an empty parentFlowPath gives just "X".
		  tools.addCode("\t\tif (parentFlowPath.length() > 0)\n");
		  tools.addCode("\t\t\tthisParentFlowPath = parentFlowPath + \"/\" + pgStep.getString(\"pyFlowStep\");\n");
		  tools.addCode("\t\telse\n");
		  tools.addCode("\t\t\tthisParentFlowPath = pgStep.getString(\"pyFlowStep\");\n");

	      // If the sub-flow is running on an embedded page, create a new context based on the sub-flow page and class

		  String embedPageName = "\"\"";
	      // For a sub-flow defined on an embedded page, the emitted code looks up pyPageRef on
	      // interestPage. An InvalidReferenceException is swallowed, so a bad reference behaves
	      // like a missing page. A missing or empty page turns off sub-flow info and hides the
	      // step, and pyNoDisplayDueToMissingPage records that the step had been displayed before.
	      if (taskPage.getString("pyDefineFlowOn").equals("EmbeddedPage"))
	      {
	        embedPageName = quoteEmbedPageName(taskPage.getString("pyPageRef"));
	        tools.addCode("\t\ttry {\n");
	        tools.addCode("\t\t\tsubFlowPrimaryPageRef = interestPage.getIfPresent("+embedPageName+");\n");
	        tools.addCode("\t\t} catch (InvalidReferenceException e) { }\n");
	        tools.addCode("\t\tif ( (subFlowPrimaryPageRef != null) && (!subFlowPrimaryPageRef.isEmpty()) )\n");
	        tools.addCode("\t\t{\n");
	        tools.addCode("\t\t\tsubFlowPrimaryPage = subFlowPrimaryPageRef.getPageValue();\n");
	        tools.addCode("\t\t\tflowClass = subFlowPrimaryPage.getString(\".pxObjClass\");\n");
	        tools.addCode("\t\t} else {\n");
	        tools.addCode("\t\t\t// The page is not present yet on the work object\n");
	        tools.addCode("\t\t\tbGetSubflowInfo = false;\n");
	        tools.addCode("\t\t\tif (pgStep.getString(\"pyDisplay\").equals(\"true\"))\n");
	        tools.addCode("\t\t\t\tpgStep.putString(\"pyNoDisplayDueToMissingPage\", \"true\");\n");
	        tools.addCode("\t\t\tpgStep.putString(\"pyDisplay\", \"false\");\n");
	        tools.addCode("\t\t}\n");
	      }

	      // Insert the subflow's information into the /outer/ navigation path page using a decorated flow name
		  tools.addCode("\t\tif (bGetSubflowInfo)\n");
		  tools.addCode("\t\t\tpega_processengine_flowutilities.addSubFlowToNavPath(pgStep, subFlowPrimaryPage, \""+flowType+"\", thisParentFlowPath, pageName + \"_"+flowType+"\", pgNavPath);\n");
		  tools.addCode("\t\telse\n");
		  tools.addCode("\t\t{\n");
		  tools.addCode("\t\t\t// We need to record enough information here to call getNavigationPath later\n");
		  tools.addCode("\t\t\tClipboardPage pyFlowData = pgStep.getProperty(\".pyFlowData\").getPageValue();\n");
		  tools.addCode("\t\t\tpyFlowData.putString(\"pyParentFlowPath\", thisParentFlowPath);\n");
		  tools.addCode("\t\t\tpyFlowData.putString(\"pyFlowType\", \""+flowType+"\");\n");
		  tools.addCode("\t\t\tpyFlowData.putString(\"pyInterestPage\", "+embedPageName+");\n");
		  tools.addCode("\t\t}\n");
	    }

        // For a split-for-each step, the emitted code looks up the split list or group on
        // interestPage. A missing or zero-size property hides the step and records pyFlowData
        // without a parent path. Otherwise addSplitFlowToNavPath receives the found property along
        // with flowNameToSearchForTaskIn.
        if (stepType.equals("SPLITFOREACH") && taskPage.getProperty(".pyStoreCompletedFlowPath").toBoolean())
	    {
	      String flowType = taskPage.getString(".pyImplementation");
	      String embedPageName = quoteEmbedPageNameForSplit(taskPage.getString("pyPageRef"));

          String headerLabelProperty = taskPage.getString("pyHeaderLabelProperty");
          // Strips a leading "Primary", which is seven characters, so "Primary.pyLabel" is stored
          // as ".pyLabel". Values without that prefix are kept as they are.
          if (headerLabelProperty.startsWith("Primary"))
        	headerLabelProperty = headerLabelProperty.substring(7);
          tools.addCode("\t\tpgStep.putString(\"pyHeaderLabelProperty\", "+escapeHeaderLabelProperty(headerLabelProperty)+");\n");

		  tools.addCode("\t\ttry {\n");
		  tools.addCode("\t\t\tsubFlowPrimaryPageRef = interestPage.getIfPresent("+embedPageName+");\n");
		  tools.addCode("\t\t} catch (InvalidReferenceException e) { }\n");
		  tools.addCode("\t\tif ((subFlowPrimaryPageRef == null) || (subFlowPrimaryPageRef.size() == 0))\n");
		  tools.addCode("\t\t{\n");


	      tools.addCode("\t\t\t// The pagelist or pagegroup we are splitting on is not present yet on the work object\n");
	      tools.addCode("\t\t\tif (pgStep.getString(\"pyDisplay\").equals(\"true\"))\n");
	      tools.addCode("\t\t\t\tpgStep.putString(\"pyNoDisplayDueToMissingPage\", \"true\");\n");
	      tools.addCode("\t\t\tpgStep.putString(\"pyDisplay\", \"false\");\n");

		  tools.addCode("\t\t\t// We need to record enough information here to call getNavigationPath later\n");
		  tools.addCode("\t\t\tClipboardPage pyFlowData = pgStep.getProperty(\".pyFlowData\").getPageValue();\n");
		  tools.addCode("\t\t\tpyFlowData.putString(\"pyFlowType\", \""+flowType+"\");\n");
		  tools.addCode("\t\t\tpyFlowData.putString(\"pyInterestPage\", "+embedPageName+");\n");

		  tools.addCode("\t\t}\n");
		  tools.addCode("\t\telse\n");
	      tools.addCode("\t\t\tpega_processengine_flowutilities.addSplitFlowToNavPath(interestPage, pgStep, subFlowPrimaryPageRef, \""+flowType+"\", pageName, flowNameToSearchForTaskIn, pgNavPath);\n");
		}

	    // If the shape/task is an action (extends from Data-MO-Activity-Assignment-WorkAction), then record the relevant Flow Action info
        if (isOrInheritsFromClass(null, taskPage, "Data-MO-Activity-Assignment-WorkAction"))
        {
          tools.addCode("\t\tstrFlowAction = \""+taskPage.getString(".pyFlowAction")+"\";\n");
          tools.addCode("\t\tpgStep.putString(\"pyFlowAction\", strFlowAction);\n");
          tools.addCode("\t\tif (!strFlowAction.equals(\"\"))\n");
          tools.addCode("\t\t{\n");
          tools.addCode("\t\t\tClipboardPage pg = null;\n");
          tools.addCode("\t\t\tjava.util.Iterator iter_pyFlowActions = cp_pyFlowActions.iterator();\n");
          tools.addCode("\t\t\twhile (iter_pyFlowActions.hasNext())\n");
          tools.addCode("\t\t\t{\n");
          tools.addCode("\t\t\t\tClipboardProperty cp_pyFlowAction = (ClipboardProperty)iter_pyFlowActions.next();\n");
          tools.addCode("\t\t\t\tClipboardPage pg_pyFlowAction = cp_pyFlowAction.getPageValue();\n");
          tools.addCode("\t\t\t\tif (pg_pyFlowAction.getString(\"pyInterestPage\").equals(interestPage.getReference()))\n");
          tools.addCode("\t\t\t\t{\n");
          tools.addCode("\t\t\t\t\tpg = pg_pyFlowAction;\n");
          tools.addCode("\t\t\t\t\tbreak;\n");
          tools.addCode("\t\t\t\t}\n");
          tools.addCode("\t\t\t}\n");
          tools.addCode("\t\t\t\n");
          tools.addCode("\t\t\tif (pg == null)\n");
          tools.addCode("\t\t\t{\n");
          tools.addCode("\t\t\t\tpg = tools.createPage(\"Embed-Action\", \"\");\n");
          tools.addCode("\t\t\t\tpg.putString(\"pyInterestPage\", interestPage.getReference());\n");
          tools.addCode("\t\t\t\tpg.getProperty(\"pyActions\").add(strFlowAction);\n");
          tools.addCode("\t\t\t\tcp_pyFlowActions.add(pg);\n");
          tools.addCode("\t\t\t}\n");
          tools.addCode("\t\t\telse\n");
          tools.addCode("\t\t\t\tpg.getProperty(\"pyActions\").add(strFlowAction);\n");
          tools.addCode("\t\t}\n");
          tools.addCode("\t\t\n");
		}

        tools.addCode("\t\t\n");
      }
      // Runs for every connector that passed the skip checks, whether or not a step was appended,
      // so hidden or non-qualifying shapes still pass the walk on to their successors.
      BuildNavigationPath(tools, toTask, connectorsExamined);
    }
  }

  /**
   * Six metadata entries. pzGetMetaData returns this same array instance, and
   * getRuleSetForUnqualifiedVersion builds a new two-element array from entries 4 and 2, in that
   * order.
   */
  private static final String pzMetadataString[] = {
    "BuildNavigationPath", "RULE-UTILITY-FUNCTION FLOWFUA BUILDNAVIGATIONPATH #20180713T133137.615 GMT", "08-01-01", "20180713T133137.615 GMT", "Pega-ProcessEngine", "Final"
  };
  public final String[] pzGetMetaData(){ return pzMetadataString;}
  public static String[] getRuleSetForUnqualifiedVersion(){ return new String[]{pzMetadataString[4], pzMetadataString[2]};}

  /**
   * The logger is keyed to the superclass rather than to this class.
   */
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  /**
   * Every wrapper below follows this pattern. It reads its cell, links and stores a call site on
   * first use, and caches a LinkageError from linking as well, so later calls rethrow that same
   * error without linking again. invokeExact needs the cast and the argument types to match the
   * linked method type exactly.
   */
  private static final   String quoteFlowType(String value)
    {
      // Each wrapper owns its own cell, indexes 0 to 14 across the class, even when several of
      // them link the same library function. Cells 0, 4, 5 and 8 to 11 all link quote.
      Linkage site = Linkage.cells.get(0);
      if (null == site)
        try { site = Linkage.keep(0, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(0, null, error); }
      // Linkage.pass rethrows any Throwable unwrapped, checked exceptions included, so callers see
      // the library function's own exception.
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  /**
   * Finds the static linkFunction bootstrap on IdyLibraryCallLinkageHandler once and caches it in
   * cell 1. A reflective failure is turned into a matching LinkageError by failure. If this lookup
   * failed, the wrapper calling it catches the rethrown error and caches it in its own cell too.
   */
  private static final   MethodHandle linkageHandle()
    {
      Linkage site = Linkage.cells.get(1);
      if (null == site)
        try { site = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null); }
        catch (ReflectiveOperationException error) { site = Linkage.keep(1, null, Linkage.failure(error)); }
        catch (LinkageError error) { site = Linkage.keep(1, null, error); }
      return (MethodHandle)site.get();
    }

  private static final   MethodType linkFunctionType()
    {
      // The bootstrap signature is a Lookup, a name, a MethodType and an Object[], returning a
      // CallSite.
      final Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(CallSite.class, parameters);
    }

  private static final   MethodType stringToStringType()
    {
      // This String-to-String type is shared by the quote and escape wrappers. site compares each
      // linked target against it exactly.
      final Class[] parameters = {String.class};
      return MethodType.methodType(String.class, parameters);
    }

  private static final   Vector getSortedConnectors(ClipboardPage definition, String currentShape)
    {
      // Cell 2 links the connector-sorting helper. Its Vector result drives the connector loop
      // above.
      Linkage site = Linkage.cells.get(2);
      if (null == site)
        try { site = Linkage.keep(2, Linkage.site(linkageHandle(), MethodHandles.lookup(), "getSortedConnectors", clipboardPageAndStringToVectorType(), "pega_procom_flow", "getSortedConnectors--(ClipboardPage,String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(2, null, error); }
      try { return (Vector)((CallSite)site.get()).getTarget().invokeExact(definition, currentShape); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }

  private static final   MethodType clipboardPageAndStringToVectorType()
    {
      // Shared by the two wrappers that take a page and a shape ID and return a Vector: connector
      // sorting and incoming-shape lookup.
      final Class[] parameters = {ClipboardPage.class, String.class};
      return MethodType.methodType(Vector.class, parameters);
    }

  private static final   boolean isLiteral(String whenExpression)
    {
      // Cell 3 decides whether a When expression goes to the run-time EvaluateConnector or is
      // compiled inline.
      Linkage site = Linkage.cells.get(3);
      if (null == site)
        try { site = Linkage.keep(3, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", booleanFromStringType(), "pega_rules_string", "isLiteral--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(3, null, error); }
      try { return (boolean)((CallSite)site.get()).getTarget().invokeExact(whenExpression); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }

  private static final   MethodType booleanFromStringType()
    {
      // boolean here is the primitive type, matching the (boolean) cast that invokeExact in
      // isLiteral and isOrInheritsFromClass depends on.
      final Class[] parameters = {String.class};
      return MethodType.methodType(boolean.class, parameters);
    }


  private static final   String quoteWhenExpression(String value)
    {
      Linkage site = Linkage.cells.get(4);
      if (null == site)
        try { site = Linkage.keep(4, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(4, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String quoteTaskId(String value)
    {
      // Cell 5 quotes the task ID that the emitted code uses as a literal in map lookups and
      // comparisons.
      Linkage site = Linkage.cells.get(5);
      if (null == site)
        try { site = Linkage.keep(5, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(5, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String escapeStepLabel(String value)
    {
      // Cell 6 escapes special characters in the step label and quotes it, because the label is
      // pasted into emitted source as a string literal.
      Linkage site = Linkage.cells.get(6);
      if (null == site)
        try { site = Linkage.keep(6, Linkage.site(linkageHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(6, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String escapeDisabledWhenRule(String value)
    {
      Linkage site = Linkage.cells.get(7);
      if (null == site)
        try { site = Linkage.keep(7, Linkage.site(linkageHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(7, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String quoteFlowActionName(String value)
    {
      Linkage site = Linkage.cells.get(8);
      if (null == site)
        try { site = Linkage.keep(8, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(8, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String quoteFlowClass(String value)
    {
      Linkage site = Linkage.cells.get(9);
      if (null == site)
        try { site = Linkage.keep(9, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(9, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String quoteEmbedPageName(String value)
    {
      Linkage site = Linkage.cells.get(10);
      if (null == site)
        try { site = Linkage.keep(10, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(10, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String quoteEmbedPageNameForSplit(String value)
    {
      Linkage site = Linkage.cells.get(11);
      if (null == site)
        try { site = Linkage.keep(11, Linkage.site(linkageHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(11, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   String escapeHeaderLabelProperty(String value)
    {
      Linkage site = Linkage.cells.get(12);
      if (null == site)
        try { site = Linkage.keep(12, Linkage.site(linkageHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(12, null, error); }
      try { return (String)((CallSite)site.get()).getTarget().invokeExact(value); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }


  private static final   boolean isOrInheritsFromClass(PublicAPI tools, ClipboardPage definition, String parentClass)
    {
      // Cell 13 links the three-argument class check. The only call in this class passes a null
      // PublicAPI.
      Linkage site = Linkage.cells.get(13);
      if (null == site)
        try { site = Linkage.keep(13, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isOrInheritsFrom", publicApiPageStringToBooleanType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(13, null, error); }
      try { return (boolean)((CallSite)site.get()).getTarget().invokeExact(tools, definition, parentClass); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }

  private static final   MethodType publicApiPageStringToBooleanType()
    {
      final Class[] parameters = {PublicAPI.class, ClipboardPage.class, String.class};
      return MethodType.methodType(boolean.class, parameters);
    }


  private static final   Vector getDisplayableIncomingShapeIds(ClipboardPage context, String shapeId)
    {
      // Cell 14 links the lookup of displayable shapes that feed a given shape, used only on the
      // no-connector path.
      Linkage site = Linkage.cells.get(14);
      if (null == site)
        try { site = Linkage.keep(14, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzGetDisplayableIncomingShapeIDs", clipboardPageAndStringToVectorType(), "pega_processengine_flowutilities", "pzGetDisplayableIncomingShapeIDs--(ClipboardPage,String)"), null); }
        catch (LinkageError error) { site = Linkage.keep(14, null, error); }
      try { return (Vector)((CallSite)site.get()).getTarget().invokeExact(context, shapeId); }
      catch (Throwable thrown) { throw Linkage.pass(thrown); }
      }

/**
 * Holds either a linked value or the error from linking it. The 15 cells match indexes 0 to 14,
 * and an index of 15 or more throws IndexOutOfBoundsException.
 */
private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(15);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error; }
/** Returns the prior {@link Linkage} instance, if one was linked first,
     * or the given {@link Linkage} instance if the cell was empty. */
static Linkage keep(int cell, Object value, LinkageError error) {
// compareAndSet installs a Linkage only into an empty cell. If two threads link the same cell at
// once, both return whichever Linkage was stored first, and the other result is dropped, so all
// callers share one call site.
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell); }
Object get() {
// A stored error is rethrown on every call, so a failed link stays failed for the life of the
// class.
if (null != this.error) throw this.error;
return this.value; }
static Object site(MethodHandle handle, Object... types) {
try { 
// types holds the lookup, the name, the MethodType and then the trailing strings. A result that is
// not a CallSite, or whose target type differs from types[2], raises an exception that the catch
// below wraps in BootstrapMethodError. Wrappers cache that error because it is a LinkageError.
Object site = handle.invokeWithArguments(types);
if (!(site instanceof CallSite)) throw new ClassCastException();
if (!((CallSite)site).getTarget().type().equals(types[2])) throw new WrongMethodTypeException();
return site; }
catch (java.lang.Error e) { throw e; }
catch (java.lang.Throwable thrown) { throw new java.lang.BootstrapMethodError(thrown); }
}
static Object constant(MethodHandle handle, Object... arguments) {
// Needs a handle with at least two parameters and a Lookup first. The result passes through
// identity of the Class in arguments[2], so a value of the wrong class fails at that call and is
// wrapped in BootstrapMethodError.
try { if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments)); }
catch (java.lang.Error e) {
throw e; }
catch (java.lang.Throwable thrown) { throw new java.lang.BootstrapMethodError(thrown); }
}
static LinkageError failure(ReflectiveOperationException failure) {
// The checks that come later override earlier ones. NoSuchMethodException becomes
// NoSuchMethodError, and any unlisted reflective failure becomes IncompatibleClassChangeError. The
// cause is the original's own cause when there is one, otherwise the exception itself.
if (failure.getCause() instanceof LinkageError) return (LinkageError)failure.getCause();
LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
error.initCause((null != failure.getCause()) ? failure.getCause() : failure);
return error; 
}
/**
 * The unchecked cast to T is erased, so the method throws thrown itself. The RuntimeException
 * return type lets callers write throw Linkage.pass(...) so the compiler sees that the method ends
 * there.
 */
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
throw (T)thrown; }
}

}
