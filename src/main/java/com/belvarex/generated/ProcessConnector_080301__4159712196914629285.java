/*
 * Writes Java source text for one flow connector into the assembler's code buffer. The text holds
 * a test of the connector's condition, a trace call, then either the connector's property
 * assignments or a data-transform call, and finally the task history. The condition type on the
 * connector page is mapped to a keyword. Expressions are compiled through the assembler's boolean
 * generator; every other type sets strConnectorType and strConnectorValue in the generated code
 * and calls EvaluateConnector. The string helpers are library functions linked on first use
 * through method handles and cached per slot in LinkageCell.cells, so later calls reuse the first
 * result.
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
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProcessConnector_080301__4159712196914629285 extends pega_processengine_flowfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  @Override
    public java.lang.Object invoke (java.lang.Object[] aArgs) throws Exception
  {
    // The casts fix the argument order as assembler, connector page, task name; a different order
    // fails with ClassCastException. The result is always null because the output goes into the
    // assembler's buffer.
    ProcessConnector08_03_01((FirstUseAssembler)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2]);

    return null;
  }



  /**
   * The emitted lines refer to interestPage, strConnectorType, strConnectorValue, mRuleSet,
   * flowName, mFlowHandle and myStepPage, so they must be inserted where the surrounding generated
   * method declares those names.
   */
  public static final void ProcessConnector08_03_01 (FirstUseAssembler fua, ClipboardPage toTaskPage, String taskName)
  {
    // ProcessConnector generates the Java to check or evaluate a possible connector
    // from one shape to another.
    //
    // Input Parameters:
    //    toTaskPage        - clipboard page containing the connector information
    //    taskName          - ShapeID Name (unused)
    //

    // Get the current definition of the flow
    ClipboardPage flowDefinitionPage = fua.getDefinition();

    // Based on the ConditionType for this Connector, set the shape type text that we need to send
    // to EvaluateConnector. It is used to determine the nature of the connector.
    String pyTaskStatusOrWhen = "";
    // An unrecognised condition type leaves pyTaskStatusOrWhen empty. It then reaches the final
    // else branches below, which emit strConnectorType = "" and a trace name of "".
    String strConditionType = toTaskPage.getString(".pyConditionType");
    if (strConditionType.equals("Always"))
    {
      pyTaskStatusOrWhen = "ALWAYS";
    }
    else if (strConditionType.equals("Else"))
    {
      pyTaskStatusOrWhen = "ELSE";
    }
    else if (strConditionType.equals("Percentage"))
    {
      pyTaskStatusOrWhen = "PERCENTAGE";
    }
    else if (strConditionType.equals("Expression") || strConditionType.equals("When"))
    {
      pyTaskStatusOrWhen = "WHEN";
    }
    else if (strConditionType.equals("Status") || strConditionType.equals("Action"))
    {
      pyTaskStatusOrWhen = "STATUS";
    }

    // If the shape condition type is a When (Expression) get the when expression to connect along.
    // Otherwise, get the status value string we will use to check the connection.
    String pyTaskWhen = toTaskPage.getString(".pyExpression");
    // The property object is kept as well as its text, because lookup failures are attached to it
    // as messages and the expression compiler reads from it.
    ClipboardProperty cpTaskWhen = toTaskPage.getProperty(".pyExpression");

    // Get the Status string for use in the connector as default and fixup for java as necessary
    String pyTaskStatus = toTaskPage.getString(".pyExpression");
    // The range is not escaped and is written as it stands into the PERCENTAGE literals.
    String pyRange = toTaskPage.getString(".pyRange");
    pyTaskStatus = escapeStatus(pyTaskStatus,"\"","\\\"");
    pyTaskWhen   = escapeWhen(pyTaskWhen,"\"","\\\"");

    // Set the value to be used for the connector
    String connectorValue = pyTaskStatus;
    // traceName holds Java source for a string expression, not the plain text, which is why it
    // carries its own surrounding quotes.
    String traceName = "\"\"";
    boolean bWhenExpression = false;

    // For a Percentage connector, the value is the range
    if (strConditionType.equals("Percentage"))
    {
      connectorValue = pyRange;
    }

    // Special handling for When Expressions
    if (pyTaskStatusOrWhen.equals("WHEN"))
    {
      // assume expression connector
      connectorValue = pyTaskWhen;

      // A When Expression may simply be a When Rule Name, an expression, or a combination of both
      if (isLiteralExpression(pyTaskWhen))
      {
        // It is just a When rule name
        // When the flow is opening in edit mode we need to see if the When rule can be found
        if ((fua.isEditing()) && (!flowDefinitionPage.getString(".pyRuleAvailable").equals("Blocked")))
        {
          HashStringMap mapWhen = new HashStringMap();
          mapWhen.putString("pxObjClass", "Rule-Obj-When");
          mapWhen.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
          mapWhen.putString("pyBlockName", pyTaskWhen);
          try
          {
            ClipboardPage pgWhen = fua.openRule(mapWhen,false);
            if (pgWhen == null)
            {
              //If the rule doesn't exist, add a message
              String errMessage = "Database-Instance-NotFound" + "\t"
                                + "Rule-Obj-When " + mapWhen.getString("pyClassName") + "." + mapWhen.getString("pyBlockName");
              cpTaskWhen.addMessage(errMessage);
            }
          }
          catch (DatabaseException de)
          {
            // A database failure is recorded on the property instead of being thrown, so code
            // generation for the flow still goes on.
            cpTaskWhen.addMessage(de.getMessage());
          }
        }
        // The class name is read at run time. For IsDone, the generated argument is "Rule-Obj-When
        // " + interestPage.getClassName() + ".IsDone".
        traceName = "\"Rule-Obj-When \" + interestPage.getClassName() + \"." + pyTaskWhen + "\"";
      }
      else
      {
        // It is an expression - generate the code of the expression
        traceName = "\"" + connectorValue + "\"";
        // This flag sends generation down the compiled-expression path below instead of the
        // EvaluateConnector path.
        bWhenExpression = true;
      }
    }
    else if (pyTaskStatusOrWhen.equals("STATUS"))
    {
      // just use the given status string
      traceName = "\"" + connectorValue + "\"";
    }
    else
    {
      // for other item types just use it as is
      traceName = "\"" + pyTaskStatusOrWhen + "\"";
    }


    // The expression path puts the compiled boolean code straight into the if and never sets
    // strConnectorType or calls EvaluateConnector.
    if (bWhenExpression)
    {
      // an expression - generate the code to evaluate it
      CodeGenerator theCodeConnector = fua.getJavaForExpression(cpTaskWhen.toString(),
                                                                    cpTaskWhen,
                                                                    fua.getBooleanCodeGenerator(),
                                                                    false);

      fua.addCode("\t\tif (" + theCodeConnector.getTertiary() + ")\n");
    }
    else
    {
      // Add the connector Java to set the connector type and value, then evaluate them
      if (flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean() == true)
      { // Draft Connector Java

        String shapeID = toTaskPage.getString(".pyTo");
        // For a target shape ID of TASK12 the marker is "[DRAFTMODE]TASK12".
        String strDraftModeValue = "[DRAFTMODE]" + shapeID;
        if (pyTaskStatusOrWhen.equals("ALWAYS"))
        {
          // At run time an Always connector is routed as a STATUS connector aimed at the draft
          // marker when bMoreThanAlwaysInDraftMode is set, and as ALWAYS otherwise.
          fua.addCode("\t\tif (bMoreThanAlwaysInDraftMode == true)\n");
          fua.addCode("\t\t{\n");
          fua.addCode("\t\t\tstrConnectorType = \"STATUS\";\n");
          fua.addCode("\t\t\tstrConnectorValue = \"" + strDraftModeValue + "\";\n");
          fua.addCode("\t\t}\n");
          fua.addCode("\t\telse\n");
          fua.addCode("\t\t{\n");
          fua.addCode("\t\t\tstrConnectorType = \"ALWAYS\";\n");
          fua.addCode("\t\t\tstrConnectorValue = \"" + connectorValue + "\";\n");
          fua.addCode("\t\t}\n");
        }
        else if (pyTaskStatusOrWhen.equals("STATUS") && connectorValue.equals(""))
        {
          fua.addCode("\t\tstrConnectorType = \"STATUS\";\n");
          fua.addCode("\t\tstrConnectorValue = \"" + strDraftModeValue + "\";\n");
        }
        else if (pyTaskStatusOrWhen.equals("WHEN"))
        {
          fua.addCode("\t\tif (lastFlowStepRun.equals(\"\"))\n");
          fua.addCode("\t\t{\n");
          fua.addCode("\t\t\t// We are returning from the DraftModeChoice flow\n");
          fua.addCode("\t\t\tstrConnectorType = \"STATUS\";\n");
          fua.addCode("\t\t\tstrConnectorValue = \"" + strDraftModeValue + "\";\n");
          fua.addCode("\t\t}\n");
          fua.addCode("\t\telse\n");
          fua.addCode("\t\t{\n");
          fua.addCode("\t\t\tstrConnectorType = \"WHEN\";\n");
          fua.addCode("\t\t\tstrConnectorValue = \"" + connectorValue + "\";\n");
          fua.addCode("\t\t}\n");
        }
        else if (pyTaskStatusOrWhen.equals("PERCENTAGE"))
        {
          fua.addCode("\t\t\tstrConnectorType = \"PERCENTAGE\";\n");
          fua.addCode("\t\t\tstrConnectorValue = \"" + pyRange + "\";\n");
        }
        else
        {
          // Covers ELSE, the empty keyword and STATUS connectors that have a value.
          fua.addCode("\t\tstrConnectorType = \"" + pyTaskStatusOrWhen + "\";\n");
          fua.addCode("\t\tstrConnectorValue = \"" + connectorValue + "\";\n");
        }
      }
      else
      { // Normal Connector Java
        // For a Status connector with value Resolved this emits strConnectorType = "STATUS"; and
        // strConnectorValue = "Resolved";.
        fua.addCode("\t\tstrConnectorType = \"" + pyTaskStatusOrWhen + "\";\n");
        fua.addCode("\t\tstrConnectorValue = \"" + connectorValue + "\";\n");
      }
      // The draft and normal paths both end in this one evaluation call.
      fua.addCode("\t\tif (EvaluateConnector(strConnectorType, strConnectorValue, interestPage))\n");
    }
    // The trace call and the property-set or transform code emitted next make up the body of the
    // block opened here.
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// Trace Connector event\n");
    fua.addCode("\t\t\tLogTraceEvent(mRuleSet,\n");
    // traceName is pasted in as source, so it must already be a valid Java string expression.
    fua.addCode("\t\t\t\t\t" + traceName + ",\n");
    fua.addCode("\t\t\t\t\tflowName,\n");
    fua.addCode("\t\t\t\t\t\"Flow Connector\",\n");
    fua.addCode("\t\t\t\t\t\"\",\n");
    fua.addCode("\t\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\t\t\"\");\n");

    // If connector traverses a PropertySet write code to handle
    String pyPropertiesOrModel = toTaskPage.getStringIfPresent(".pyPropertiesOrModel");
    if (!"Apply data transform".equalsIgnoreCase(pyPropertiesOrModel))
    {
      ClipboardProperty pyPropertySet = toTaskPage.getProperty(".pyPropertyAssigns");
      // Each entry of .pyPropertyAssigns is a page holding one name and value pair.
      Iterator propertySetEnum = pyPropertySet.iterator();
      // The header comment is written only when there is at least one entry.
      if (propertySetEnum.hasNext())
      {
        fua.addCode("\t\t\t\n");
        fua.addCode("\t\t\t// Perform listed Property-Sets\n");
        fua.addCode("\n");
      }

      while (propertySetEnum.hasNext())
      {
        ClipboardProperty propRef = (ClipboardProperty)propertySetEnum.next();
        ClipboardPage propPage = propRef.getPageValue();

        ClipboardProperty cpPropertiesName = propPage.getProperty(".pyPropertiesName");
        String pyPropertiesName = cpPropertiesName.getStringValue().trim();
        // Blank names and the pyTempPlaceHolder entry are skipped, so they produce no code.
        if (pyPropertiesName.length() != 0 && !pyPropertiesName.equals("pyTempPlaceHolder"))
        {
          ClipboardProperty cpPropertiesValue = propPage.getProperty(".pyPropertiesValue");
          String pyPropertiesValue = cpPropertiesValue.getStringValue().trim();
          // The escaped copies are used only in the trace text; the property-set generator gets
          // the raw properties.
          String strPropertiesName  = escapeName(pyPropertiesName,"\"","\\\"");
          String strPropertiesValue = escapeValue(pyPropertiesValue,"\"","\\\"");

          fua.addCode("\t\t\t// Trace Connector Property-Set\n");
          fua.addCode("\t\t\tLogTraceEvent(mRuleSet,\n");
          fua.addCode("\t\t\t\t\t\"" + strPropertiesName + " = " + strPropertiesValue + "\",\n");
          fua.addCode("\t\t\t\t\tflowName,\n");
          fua.addCode("\t\t\t\t\t\"Property-Set\",\n");
          fua.addCode("\t\t\t\t\t\"\",\n");
          fua.addCode("\t\t\t\t\tmFlowHandle,\n");
          fua.addCode("\t\t\t\t\t\"\");\n");
          fua.addCode("\t\t\t\n");

          fua.addCode("\t\t\ttry\n");
          fua.addCode("\t\t\t{\n");
          // The generated code points myStepPage at interestPage while the property set runs, so
          // its references resolve against that page. It restores the old page after a successful
          // run.
          fua.addCode("\t\t\tClipboardPage tempStepPage=myStepPage;\n");
          fua.addCode("\t\t\tmyStepPage=interestPage;\n");
          fua.addCode(fua.generateJavaForPropertySet(cpPropertiesName,cpPropertiesValue));
          fua.addCode("\t\t\tmyStepPage=tempStepPage;\n");
          fua.addCode("\t\t\t}\n");//try
          fua.addCode("\t\t\tcatch (InvalidReferenceException ire)\n");
          fua.addCode("\t\t\t{\n");
          // A bad reference ends the connector by reporting a problem against the last flow step
          // and returning from the generated method.
          fua.addCode("\t\t\t\tProblemFlow(ire, currentFlow.getString(\".pyLastFlowStep\"));\n");
          fua.addCode("\t\t\t\treturn;\n");
          fua.addCode("\t\t\t}\n");
          fua.addCode("\t\t\t\n");
        }
      }
    }
    else
    {
      // Get the "Model" property and its name
      ClipboardProperty cpModel = toTaskPage.getProperty(".pyModel");
      // An empty name after unquoting means no transform code is emitted at all.
      String transformRule = unquoteValue(cpModel.toString());
      if (transformRule.length() > 0)
      {
        // Same edit-time existence check as for when rules, but against Rule-Obj-Model with the
        // name under pyModelName.
        if ((fua.isEditing()) && (!flowDefinitionPage.getString(".pyRuleAvailable").equals("Blocked")))
        {

          HashStringMap mapTransform = new HashStringMap();
          mapTransform.putString("pxObjClass", "Rule-Obj-Model");
          mapTransform.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
          mapTransform.putString("pyModelName", transformRule);

          ClipboardPage pgTransformRule = null;
          try
          {
            pgTransformRule = fua.openRule(mapTransform,false);
            if (pgTransformRule == null)
            {
              //If the rule doesn't exist, add a message
              String errMessage = "Database-Instance-NotFound" + "\t"
                                + "Rule-Obj-Model " + mapTransform.getString("pyClassName") + "." + mapTransform.getString("pyModelName");
              cpModel.addMessage(errMessage);
            }
          }
          catch (DatabaseException de)
          {
            cpModel.addMessage(de.getMessage());
          }
        }

        // The name is quoted again so it can be passed as a literal to applyModel, while the trace
        // line uses the bare name.
        String quotedTransform = quoteValue(transformRule);
        fua.addCode("\t\t\t// Trace Apply Transform\n");
        fua.addCode("\t\t\tLogTraceEvent(mRuleSet,\n");
        fua.addCode("\t\t\t\t\t\"Rule-Obj-Model \" + interestPage.getClassName() + \"." + transformRule + "\",\n");
        fua.addCode("\t\t\t\t\tflowName,\n");
        fua.addCode("\t\t\t\t\t\"Apply Transform\",\n");
        fua.addCode("\t\t\t\t\t\"\",\n");
        fua.addCode("\t\t\t\t\tmFlowHandle,\n");
        fua.addCode("\t\t\t\t\t\"\");\n");
        fua.addCode("\t\t\t\n");

        // newParamsPage is declared before PassParameters emits its code for the connector's
        // pyCallParams.
        fua.addCode("\t\t\tParameterPage newParamsPage = tools.getParameterPage();\n");
        PassParameters(fua, toTaskPage.getProperty("pyCallParams"));

        fua.addCode("\t\t\t\n");
        fua.addCode("\t\t\t// Perform Transform Rule\n");
        fua.addCode("\t\t\ttry{\n");
        fua.addCode("\t\t\t\t\ttools.applyModel(interestPage, newParamsPage, " + quotedTransform + ");\n");
        fua.addCode("\t\t\t}catch(PRRuntimeError pre){\n");
        // A transform error stops the flow only outside draft mode; in draft mode it is swallowed
        // and the generated method goes on.
        fua.addCode("\t\t\t\tif (!bDraftMode)\n");
        fua.addCode("\t\t\t\t{\n");
        fua.addCode("\t\t\t\t\tProblemFlow(pre, currentFlow.getString(\".pyLastFlowStep\"));\n");
        fua.addCode("\t\t\t\t\treturn;\n");
        fua.addCode("\t\t\t\t}\n");
        fua.addCode("\t\t\t}\n");
      }
    }
    fua.addCode("\t\t\t\n");

    // Add the flow history handling for this task
    TaskHistory(fua, toTaskPage);
  }

  @Override
  public final java.lang.String[] pzGetMetaData ()
  {
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = new String[] {"ProcessConnector", "RULE-UTILITY-FUNCTION FLOWFUA PROCESSCONNECTOR #20190509T123135.762 GMT", "08-03-01", "20190509T123135.762 GMT", "Pega-ProcessEngine", "Final"};

  public static String[] getRuleSetForUnqualifiedVersion ()
  {
    // Returns metadata elements 4 and 2, in that order, as a new two-element array.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
 }

  /**
   * Each call reads cell slot 0. When the slot is empty it builds a call site through the shared
   * bootstrap and stores either the site or the LinkageError. Every later call reuses the stored
   * result without linking again.
   */
  private static String escapeStatus (String text, String target, String replacement)
  {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The trailing library and signature strings fill the bootstrap's Object[] parameter, and
        // stringReplaceType gives the exact shape the call site must have.
        linked = LinkageCell.checkLinkageCell(0, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "replaceAll", stringReplaceType(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
      }
      catch (LinkageError e)
      {
        // A failed link is stored, so every later call throws the same error again instead of
        // retrying.
        linked = LinkageCell.checkLinkageCell(0, null, e);
      }
    }
    try
    {
      // invokeExact needs the static types to match stringReplaceType exactly: three Strings in
      // and a String cast out. Changing any of these types makes the call throw
      // WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, target, replacement);
    }
    catch (Throwable e)
    {
      // pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
      throw LinkageCell.pass(e);
    }
  }

  private static MethodHandle linkageBootstrap ()
  {
    // Slot 1 holds the bootstrap handle that all the helpers share, so it is resolved once.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null)
    {
      try
      {
        // findStatic succeeds only if linkFunction has exactly the type built by linkFunctionType.
        linked = LinkageCell.checkLinkageCell(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        // Reflective failures are turned into LinkageErrors so they can be stored in a cell like
        // any other link failure.
        linked = LinkageCell.checkLinkageCell(1, null, LinkageCell.failure(e));
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkFunctionType ()
  {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    // The standard bootstrap shape: lookup, name, type and extra arguments in, CallSite out.
    return MethodType.methodType(CallSite.class, parameters);
 }

  private static MethodType stringReplaceType ()
  {
    // escapeStatus, escapeWhen, escapeName and escapeValue share same MethodType
    Class<?>[] parameters = {String.class, String.class, String.class};
    return MethodType.methodType(String.class, parameters);
 }

  private static String escapeWhen (String text, String target, String replacement)
  {
    // Same lazy linking as escapeStatus, but in slot 2; each helper owns its own slot even when it
    // links the same library function.
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(2, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "replaceAll", stringReplaceType(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(2, null, e);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, target, replacement);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  private static boolean isLiteralExpression (String text) // isLiteral from pega_rules_string
  {
    // Slot 3; the result is cast to the primitive boolean so that invokeExact matches
    // booleanLiteralType.
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(3, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "isLiteral", booleanLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(3, null, e);
      }
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  private static MethodType booleanLiteralType ()
  {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(boolean.class, parameters);
 }

  private static String escapeName (String text, String target, String replacement)
  {
    // Slot 4, linked the same way as the other replace helpers.
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(4, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "replaceAll", stringReplaceType(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(4, null, e);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, target, replacement);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  private static String escapeValue (String text, String target, String replacement)
  {
    // Slot 5, linked the same way as the other replace helpers.
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(5, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "replaceAll", stringReplaceType(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(5, null, e);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, target, replacement);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  private static String unquoteValue (String text) // unquote from pega_rules_default
  {
    // Slot 6, linked to the library's unquote function with the one-String shape.
    LinkageCell linked = LinkageCell.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(6, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "unquote", stringToStringType(), "pega_rules_default", "unquote--(String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(6, null, e);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  // unquoteValue and quoteValue share same MethodType
  private static MethodType stringToStringType ()
  {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(String.class, parameters);
 }

  private static String quoteValue (String text) // quote from pega_rules_default
  {
    // Slot 7 is the last index the eight-element cell array allows, so a new helper needs the
    // array made larger.
    LinkageCell linked = LinkageCell.cells.get(7);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.checkLinkageCell(7, LinkageCell.createCallSite(linkageBootstrap(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);
      }
      catch (LinkageError e)
      {
        linked = LinkageCell.checkLinkageCell(7, null, e);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable e)
    {
      throw LinkageCell.pass(e);
    }
  }

  private static final class LinkageCell
 {
    /**
     * One slot per linked item, indices 0 to 7. The atomic array lets threads publish results
     * without locks.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);

    /**
     * A non-null error marks a failed link, and value is then ignored.
     */
    final LinkageError error;

    final Object value;

    LinkageCell (Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static LinkageCell checkLinkageCell (int cell, Object value, LinkageError error)
    {
      // Only the first cell stored in a slot wins. A thread that loses the race gets the winner's
      // cell back, so every caller of a slot sees the same result.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get ()
    {
      if (this.error != null)
      {
        // The same error instance is thrown on each access of a failed cell.
        throw this.error;
      }
      else
      {
        return this.value;
      }
    }

    /**
     * arguments[2] is the expected MethodType. The created site must be a CallSite whose target
     * has exactly that type.
     */
    static Object createCallSite (MethodHandle bootstrap, Object ... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The ClassCastException and WrongMethodTypeException raised here are not Errors, so the
        // last catch wraps them in BootstrapMethodError. That is a LinkageError, which the callers
        // catch and store.
        if (!(made instanceof CallSite))
        {
          throw new ClassCastException();
        }
        else if (!((CallSite)made).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
        else
        {
          return made;
        }
      }
      catch (Error e)
      {
        // Errors pass through unchanged, so LinkageErrors from the bootstrap reach the callers as
        // they are.
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and throws
     * BootstrapMethodError otherwise. The result is passed through an identity handle for the
     * class in arguments[2], which converts it to that type.
     */
    static Object constant (MethodHandle bootstrap, Object ... arguments)
    {
      Object made;
      try
      {
        if (bootstrap.type().parameterCount() >= 2)
        {
          if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
          {
            made = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
          }
        }
        throw new BootstrapMethodError();
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure (ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is, without wrapping.
      if (thrown.getCause() instanceof LinkageError)
      {
        return (LinkageError)thrown.getCause();
      }
      else
      {
        // The default is IncompatibleClassChangeError. For example, a NoSuchMethodException
        // becomes a NoSuchMethodError with the same message, and its cause is the original cause
        // or, if there is none, the exception itself.
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException)
        {
          error = new IllegalAccessError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchMethodException)
        {
          error = new NoSuchMethodError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchFieldException)
        {
          error = new NoSuchFieldError(thrown.getMessage());
        }
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * The cast to T is erased, so the throwable escapes unchecked and unchanged. The
     * RuntimeException return type lets callers write throw pass(e), although the method never
     * returns normally.
     */
    static <T extends Throwable> RuntimeException pass (Throwable thrown) throws T
    {
      throw (T)thrown;
    }
  }
}
