/*
 * Assembles, as Java source text, the runtime body of one assignment step of a flow.
 * Task_Assignment08_05_04 reads the flow rule and the named task shape from the
 * FirstUseAssembler's definition page, then appends statements with fua.addCode in the exact order
 * they must run. The emitted code sets up a temporary assignment page, service level and skills,
 * resolves who to route to, runs the task activity, merges and saves the assignment, optionally
 * auto-processes it, writes history, sends notifications and marks the flow idle. While the
 * assembler is editing, referenced rules are opened so not-found problems become messages on the
 * model properties. Library helpers are reached through lazily linked call sites cached in the
 * Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no instance state. invoke only forwards to the static generator, so one instance can serve
 * any number of calls, and the generator can equally be called directly with its three typed
 * arguments.
 */
public class Task_Assignment_080504__4544000333440006281 extends pega_processengine_flowfua
implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  public Task_Assignment_080504__4544000333440006281()
  {
  }
  
  /**
   * Adapts the generic Function call to the typed generator: args[0] must be the
   * FirstUseAssembler, args[1] the task name and args[2] an Integer that is unboxed to the
   * circumstance count. A shorter array throws ArrayIndexOutOfBoundsException, a null third
   * element throws NullPointerException on unboxing, and wrong element types throw
   * ClassCastException, all before any code is appended. The result is always null because the
   * output goes into the assembler, not into the return value.
   */
  public Object invoke(Object[] args)
    throws Exception
  {
    Task_Assignment08_05_04((FirstUseAssembler)args[0], (String)args[1], (Integer)args[2]);
    return null;
  }
  
  /**
   * taskName keys the shape inside .pyModelProcess.pyShapes and is also spliced unquoted into
   * emitted method names such as TaskConnectors_<taskName>_circum<n>, so it must consist of
   * characters legal in a Java identifier; circumstanceCount only supplies the <n> suffix. The
   * appended fragment ends with a closing brace at method level, so the caller must already have
   * opened the method body, with names the text uses, such as newParamsPage, workPage,
   * currentFlow, tools, taskName and taskActivity, in scope there.
   */
  public static final void Task_Assignment08_05_04(FirstUseAssembler fua, String taskName, int circumstanceCount)
  {
    ClipboardPage pgFlow = fua.getDefinition();
    // The work class is the class key for the routing, assignment and notify activity lookups
    // below, while the service level, when rule and flow action lookups use .pyClassName instead,
    // so the two can resolve against different classes.
    String strWorkClass = pgFlow.getString(".pyWorkClass");
    ClipboardPage pg_ModelProcess = pgFlow.getProperty(".pyModelProcess").getPageValue();
    // Every later model read for this step (SLA, router, skills, assignee, notify and skip
    // settings) goes through this shape page, looked up with taskName as the pyShapes subscript;
    // for taskName Assign1 the reference becomes .pyModelProcess.pyShapes(Assign1).
    ClipboardPage pg_ModelTask = pgFlow.getProperty(".pyModelProcess.pyShapes(" + taskName + ")").getPageValue();
    // Emitted first because the skill and routing code later writes onto pg_tempAssignPage; the
    // same page name stored under AssignPage lets a routing activity find it. tempAssignPage is
    // spliced in as a string literal, so its value at generation time, not at run time, names the
    // page.
    fua.addCode("\t\t// Create a temporary assignment page for the routing activity to access\n");
    fua.addCode("\t\tClipboardPage pg_tempAssignPage = tools.createPage(\"Assign-\", \"" + tempAssignPage + "\");\n");
    fua.addCode("\t\tnewParamsPage.putString(\"AssignPage\", \"" + tempAssignPage + "\");\n");
    fua.addCode("\t\t\n");
    // An empty SLA value skips the whole service-level section, including the wait-shape handling
    // nested inside it, so a wait shape without an SLA emits no timer code and gets no
    // ActionToTake parameter on its call parameters.
    ClipboardProperty cpSLA = pg_ModelTask.getProperty(".pySLA");
    String strSLA = cpSLA.getStringValue();
    if (strSLA.length() > 0)
    {
      // Design-time check only: while editing, a literal SLA name (no dot, so not a property
      // reference) is opened to confirm it exists, unless the flow is marked Blocked. Nothing here
      // stops generation; problems become messages on the .pySLA property. For class Work-A and
      // SLA Goal1 the not-found text is Database-Instance-NotFound, a tab, then
      // Rule-Obj-ServiceLevel Work-A.Goal1.
      if (fua.isEditing())
      {
        if ((strSLA.indexOf(".") == -1) && 
          (!pgFlow.getString("pyRuleAvailable").equals("Blocked")))
        {
          HashStringMap mapSLA = new HashStringMap();
          mapSLA.putString("pxObjClass", "Rule-Obj-ServiceLevel");
          mapSLA.putString("pyClassName", pgFlow.getString(".pyClassName"));
          mapSLA.putString("pyServiceLevelName", strSLA);
          try
          {
            // The second argument false is passed as is to openRule. A null result is treated as
            // not found and builds the message from the map's own values, while a
            // DatabaseException puts its own message on the property instead.
            ClipboardPage pgSLA = fua.openRule(mapSLA, false);
            if (pgSLA == null)
            {
              String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-ServiceLevel" + " " + mapSLA.getString("pyClassName") + "." + mapSLA.getString("pyServiceLevelName");
              cpSLA.addMessage(errMessage);
            }
          }
          catch (DatabaseException de)
          {
            cpSLA.addMessage(de.getMessage());
          }
        }
      }
      // Turns the SLA text, literal or property reference, into a Java string expression;
      // getTertiary supplies the inline expression spliced into the emitted putString. cpSLA is
      // passed with the text, as at the other getJavaForExpression calls, and the last argument is
      // true here.
      CodeGenerator codeSLA = fua.getJavaForExpression(strSLA, cpSLA, fua.getStringCodeGenerator(), true);
      // The emitted code tests the evaluated value again because a property reference can resolve
      // to an empty string at run time even though the model value was non-empty; an empty result
      // skips the SLA lookup and DefineSLATimes.
      fua.addCode("\t\tnewParamsPage.putString(\"ServiceLevelAgreement\", " + codeSLA.getTertiary() + ");\n");
      fua.addCode("\t\tif (newParamsPage.getString(\"ServiceLevelAgreement\").length() > 0)\n");
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\t// Open the service level rule here, where the interest page is the primary page\n");
      fua.addCode("\t\t\t// so that circumstances work correctly\n");
      // At run time the SLA is opened against InterestPageClass from the parameters, not the
      // flow's .pyClassName used by the design-time check above, so the two lookups can resolve to
      // different rules.
      fua.addCode("\t\t\tClipboardPage sla = tools.createPage(\"Rule-Obj-ServiceLevel\", \"\");\n");
      fua.addCode("\t\t\tsla.putString(\".pyClassName\", newParamsPage.getString(\"InterestPageClass\"));\n");
      fua.addCode("\t\t\tsla.putString(\".pyServiceLevelName\", newParamsPage.getString(\"ServiceLevelAgreement\"));\n");
      // Emitted failure handling: a DatabaseException or a null open result ends the step through
      // ProblemFlow only when bDraftMode is false. In draft mode sla stays null, nothing is
      // reported, and the step carries on without running DefineSLATimes or any wait-shape timer
      // code.
      fua.addCode("\t\t\ttry { sla = tools.getDatabase().open(sla, true); }\n");
      fua.addCode("\t\t\tcatch (DatabaseException e)\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tsla = null;\n");
      fua.addCode("\t\t\t\tif (!bDraftMode)\n");
      fua.addCode("\t\t\t\t{\n");
      fua.addCode("\t\t\t\t\tProblemFlow(e, taskName);\n");
      fua.addCode("\t\t\t\t\treturn;\n");
      fua.addCode("\t\t\t\t}\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\tif (sla == null)\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tif (!bDraftMode)\n");
      fua.addCode("\t\t\t\t{\n");
      // The escaped backslash-t in the generator source becomes a tab escape inside the emitted
      // literal, so the reported text is ProblemFlow_ServiceLevelNotFound, a tab, then for example
      // Work-A.Goal1 built at run time from the parameters.
      fua.addCode("\t\t\t\t\tProblemFlow(" + "\"" + "ProblemFlow_ServiceLevelNotFound" + "\\t\" +\n");
      fua.addCode("\t\t\t\t\t\t\tnewParamsPage.getString(\"InterestPageClass\") + \".\" +\n");
      fua.addCode("\t\t\t\t\t\t\tnewParamsPage.getString(\"ServiceLevelAgreement\"),\n");
      fua.addCode("\t\t\t\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\t\t\treturn;\n");
      fua.addCode("\t\t\t\t}\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\telse\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\t// Call the DefineSLATimes activity which reads the service level agreement\n");

      // Wait shapes are handled inside the emitted else branch, so their timer statements only run
      // when the service-level rule opened successfully and before the SLA page is renamed.
      if ("Data-MO-Activity-Assignment-Wait".equals(pg_ModelTask.getString("pxObjClass")))
      {
        String waitAction=null;
        Iterator it;
        // findConnectorsForWait returns the connectors whose pyFrom equals taskName. With none,
        // waitAction stays null, and that null is what reaches the SLAAction quote call or the
        // ActionToTake parameter below.
        ArrayList connectors = findConnectorsForWait(taskName,"pyFrom",pgFlow.getProperty("pyModelProcess").getPageValue().getProperty("pyConnectors"));
        // Only the first outgoing connector supplies the wait action
        it = connectors.iterator();
        if (it.hasNext())
        {
         ClipboardPage connector= (ClipboardPage) it.next();
         waitAction= connector.getString("pyExpression");
       }
        if ("Timer".equals(pg_ModelTask.getString(".pyWaitType")))
        {
          // deadlinePage is the Deadline escalation on the opened SLA. Its .pySeconds is forced to
          // 1 before DefineSLATimes runs, and the calendar branch additionally stores the computed
          // wait time in its .pyUsage.
          fua.addCode("\t\t\t\tClipboardPage deadlinePage = sla.getProperty(\"pyEscalations(Deadline)\").getPageValue();\n");
          fua.addCode("\t\t\t\t// Added one Sec as Default value to make sure that SLA runs everyttime\n");
          fua.addCode("\t\t\t\tdeadlinePage.putString(\".pySeconds\", \"1\");\n");

          if ("FutureDateTime".equals(pg_ModelTask.getString(".pyTimerType")))
          {
            //future datetime wait.
            CodeGenerator codeGen = fua.translateExpression(pg_ModelTask.getString(".pyGoalTime"), null, null, true);
            // getPrimary is emitted only when the generated type is 1, and it is placed ahead of
            // the statement that uses getTertiary, so any statements it holds run before the goal
            // time expression is evaluated.
            if (codeGen.getGeneratedType() == 1 )
            {
              fua.addCode("\t\t\t\t"+codeGen.getPrimary()+"\n");
            }
            // FutureTimeWait receives the goal time expression converted with toString, so
            // whatever type getTertiary yields, the parameter holds its string form.
            fua.addCode("\t\t\t\tnewParamsPage.putString(\""+ "FutureTimeWait" +"\", "+ codeGen.getTertiary() + ".toString());\n");

          }
          else
          {
            //calendar intervals wait.
            fua.addCode("\t\t\t\tdeadlinePage.putString(\".pyUsage\", pega_rules_datetime.addCalendar(pega_rules_datetime.CurrentDateTime(), " + quoteYears(pg_ModelTask.getString("pyYears")) + "," + quoteMonths(pg_ModelTask.getString("pyMonths")) + "," + quoteWeeks(pg_ModelTask.getString("pyWeeks")) + "," + quoteDays(pg_ModelTask.getString("pyDays")) + "," + quoteHours(pg_ModelTask.getString("pyHours")) + "," + quoteMinutes(pg_ModelTask.getString("pyMinutes")) + "," + " \"1\" " + "));\n");
            // The calendar call on the previous statement quotes the years, months, weeks, days,
            // hours and minutes fields in that order and passes a trailing 1, counting from the
            // current date-time; its result, written to .pyUsage, is read back from the same
            // property into FutureTimeWait.
            fua.addCode("\t\t\t\tnewParamsPage.putString(\""+ "FutureTimeWait" +"\", deadlinePage.getString(\".pyUsage\"));\n");
          }
          // Both timer variants end by passing the quoted first-connector expression as SLAAction,
          // so the parameter is present whichever timer type the shape uses.
          fua.addCode("\t\t\t\tnewParamsPage.putString(\""+ "SLAAction" + "\", " + quoteWaitAction(waitAction) +");\n");
        }
        // Case-dependency waits emit no code here. Instead the model's pyCallParams page is
        // changed during generation so that ActionToTake is set on it; the same pyCallParams
        // property is read again when the task activity's parameters are passed, so the value
        // reaches that activity.
        if ("CaseDependency".equals(pg_ModelTask.getString(".pyWaitType")))
        {
          ClipboardProperty pyCallParams = pg_ModelTask.getProperty("pyCallParams");
          pyCallParams.getPageValue().putString("ActionToTake",waitAction);
        }
      }

      // Renaming gives the opened SLA the fixed page name ServiceLevelRecord before DefineSLATimes
      // runs against the temporary assignment page; a false result from RunTaskActivity ends the
      // emitted step with a return.
      fua.addCode("\t\t\t\tsla.rename(\"ServiceLevelRecord\");\n");
      fua.addCode("\t\t\t\tif (!RunTaskActivity(taskName, \"DefineSLATimes\", pg_tempAssignPage, newParamsPage))\n");
      fua.addCode("\t\t\t\t\treturn;\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t}\n");
      fua.addCode("\t\t\n");
    }
    // The modifier references are scanned twice, once for a router and once for a notify modifier,
    // each time by looking up .pyModifiers(<name>) on the model process page.
    ClipboardProperty pyModifierRefs = pg_ModelTask.getProperty(".pyModifierRefs");
    String pyRoutingRule = "";
    ClipboardProperty routingParams = null;
    ClipboardProperty pySkills = null;
    ClipboardProperty cpRoutingRule = null;
    ClipboardPage promptPages = null;
    ClipboardPage routerPage = null;
    ClipboardProperty thisSkillPageRef =  null;
    ClipboardPage thisSkillPage = null;
    ClipboardProperty cpSkillName = null;
    ClipboardProperty cpSkillLevel = null;
    String skillName = null;
    String skillLevel = null;
    boolean skillRequired = false;
    CodeGenerator codeSkillName = null;
    CodeGenerator codeSkillLevel = null;
    Iterator skillsIterator = null;
    ClipboardProperty cpModifier = null;
    ClipboardPage pgModifier = null;
    // An explicit router property wins only when its .pyImplementation is non-empty; otherwise
    // routerPage is cleared so the modifier scan below gets a chance to supply one.
    ClipboardProperty routerProperty = pg_ModelTask.getIfPresent(".pyRouterProp");
    if (routerProperty != null)
    {
      routerPage = routerProperty.getPageValue();
      pyRoutingRule = routerPage.getString(".pyImplementation");
      if (pyRoutingRule.equals(""))
        routerPage = null;
    }
    if (routerPage == null)
    {
      // The loop never breaks, so when several modifiers are router shapes the last one in
      // pyModifierRefs order is the one used.
      for (Iterator mods = pyModifierRefs.iterator(); mods.hasNext();)
      {
        cpModifier = (ClipboardProperty)mods.next();
        String strModId = cpModifier.getName();
        pgModifier = pg_ModelProcess.getProperty(".pyModifiers(" + strModId + ")").getPageValue();
        if (isRouterModifier(null, pgModifier, "Data-MO-Activity-Router"))
          routerPage = pgModifier;
      }
    }
    // Everything the routing section needs comes from this one page: skills, the rule name and its
    // property for design-time messages, call parameters and page aliases. The rule name is read
    // again even when it was already taken from the router property.
    if (routerPage != null)
    {
      pySkills = routerPage.getProperty(".pySkills");
      cpRoutingRule = routerPage.getProperty(".pyImplementation");
      pyRoutingRule = routerPage.getString(".pyImplementation");
      routingParams = routerPage.getProperty("pyCallParams");
      promptPages = routerPage.getProperty("pyPageAliases").getPageValue();
    }
    // Skills are added to the temporary assignment page inside one emitted try, so an
    // InvalidParameterException from any add stops the step via ProblemFlow. Skills with an empty
    // name are skipped, but the try and catch are still emitted whenever the list is non-empty.
    if ((pySkills != null) && (pySkills.size() > 0))
    {
      fua.addCode("\t\t// Update the assignment with the routing skills information\n");
      fua.addCode("\t\ttry {\n");
      for (skillsIterator = pySkills.iterator(); skillsIterator.hasNext();)
      {
        thisSkillPageRef = (ClipboardProperty)skillsIterator.next();
        thisSkillPage = thisSkillPageRef.getPageValue();
        cpSkillName = thisSkillPage.getProperty(".pySkillName");
        cpSkillLevel = thisSkillPage.getProperty(".pySkillLevel");
        skillName = cpSkillName.toString();
        skillLevel = cpSkillLevel.toString();
        // Each skill goes to pxSkillsRequired or pxSkillsDesired by its .pySkillRequired flag.
        // Name and level are both translated as expressions, so either may be a literal or a
        // property reference.
        skillRequired = thisSkillPage.getProperty(".pySkillRequired").toBoolean();
        if (skillName.length() > 0)
        {
          codeSkillName = fua.getJavaForExpression(skillName, cpSkillName, fua.getStringCodeGenerator(), true);
          codeSkillLevel = fua.getJavaForExpression(skillLevel, cpSkillLevel, fua.getStringCodeGenerator(), true);
          if (skillRequired)
            fua.addCode("\t\tpg_tempAssignPage.getProperty(\"pxSkillsRequired\").add(" + codeSkillName.getTertiary() + ", " + codeSkillLevel.getTertiary() + ");\n");
          else
            fua.addCode("\t\tpg_tempAssignPage.getProperty(\"pxSkillsDesired\").add(" + codeSkillName.getTertiary() + ", " + codeSkillLevel.getTertiary() + ");\n");
        }
      }
      fua.addCode("\t\t} catch (InvalidParameterException ipe) {\n");
      fua.addCode("\t\t\tProblemFlow(ipe, taskName);\n");
      fua.addCode("\t\t\treturn;\n");
      fua.addCode("\t\t}\n");
    }
    fua.addCode("\t\t\n");
    String pyNewObjReference = "";
    String pyNewObjectClass = "";
    // Decides the static assignee mode: a worklist shape provides both a mode
    // (.pyAssignToStandard) and an operator reference, a workbasket shape only a reference.
    // Worklist is tested first, and shapes that are neither leave both strings empty, which
    // selects the DefaultAssignTo fallback when no routing rule exists.
    if (isAssignment(null, pg_ModelTask, "Data-MO-Activity-Assignment"))
    {
      if (isWorkList(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkList"))
      {
        pyNewObjectClass = pg_ModelTask.getString(".pyAssignToStandard");
        pyNewObjReference = pg_ModelTask.getString(".pyAssignToOperator");
      }
      else if (isWorkBasket(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkBasket"))
        pyNewObjReference = pg_ModelTask.getString(".pyAssignToWorkBasket");
    }
    // The flag selects between routing by activity (false) and by decision tree with loop
    // protection over pyMultipleRoutingOperators (true); it also picks the rule type named in the
    // trace and how the no-assignee case ends.
    boolean pyMultipleRouting = false;
    String traceString = "\"\"";
    // traceString holds Java source for a string expression, not a value: for routing rule ToQueue
    // with the flag false it reads "Rule-Obj-Activity " + workPage.getClassName() + ".ToQueue", so
    // the class name is filled in at run time. With no routing rule the trace text is the empty
    // literal.
    if (pyRoutingRule.length() > 0)
    {
      if (!pyMultipleRouting)
        traceString = "\"Rule-Obj-Activity " + "\" + workPage.getClassName() + \"" + "." + pyRoutingRule + "\"";
      else
        traceString = "\"Rule-Declare-DecisionTree " + "\" + workPage.getClassName() + \"" + "." + pyRoutingRule + "\"";
    }
    // routeTo is declared on every path because later emitted code, the routing choice and the
    // worklist switch after the task activity, reads it. The history scan stops at the first
    // pyFlowPath entry whose .pyFlowStep equals the runtime taskName, and a found operator is
    // passed through checkForSubstitute.
    fua.addCode("\t\tString routeTo = \"\";\n");
    fua.addCode("\t\tClipboardProperty cpUsePreviousOperator = currentFlow.getIfPresent(\"" + "pyUsePreviousOperator" + "\");\n");
    fua.addCode("\t\tif (cpUsePreviousOperator != null && cpUsePreviousOperator.toBoolean() == true)\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// See if a previous operator can be located in the breadcrumb trail.\n");
    fua.addCode("\t\t\tClipboardProperty taskPath = currentFlow.getProperty(" + "\".pyFlowPath\"" + ");\n");
    fua.addCode("\t\t\tjava.util.Iterator taskIt = taskPath.iterator();\n");
    fua.addCode("\t\t\twhile (taskIt.hasNext())\n");
    fua.addCode("\t\t\t{\n");
    fua.addCode("\t\t\t\tClipboardProperty taskPageRef = (ClipboardProperty)taskIt.next();\n");
    fua.addCode("\t\t\t\tClipboardPage taskPage = taskPageRef.getPageValue();\n");
    fua.addCode("\t\t\t\tString strHistoryTaskName = taskPage.getString(\".pyFlowStep\");\n");
    fua.addCode("\t\t\t\tif (strHistoryTaskName.equals(taskName))\n");
    fua.addCode("\t\t\t\t{\n");
    fua.addCode("\t\t\t\t\trouteTo = taskPage.getString(\"" + "pyRouteTo" + "\");\n");
    fua.addCode("\t\t\t\t\t// Make sure the routing operator is available\n");
    fua.addCode("\t\t\t\t\tif (routeTo.length() > 0)\n");
    fua.addCode("\t\t\t\t\t\trouteTo = pega_procom_routing.checkForSubstitute(routeTo, workPage, pg_tempAssignPage, tools);\n");
    fua.addCode("\t\t\t\t\tbreak;\n");
    fua.addCode("\t\t\t\t}\n");
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Flow Route Start tracer message\n");
    // LogTraceEvent arguments are ruleset, trace text, step label (flowName - taskName), event
    // name, status, flow handle and task name; every trace event below follows the same argument
    // order.
    fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
    fua.addCode("\t\t\t\t" + traceString + ",\n");
    fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
    fua.addCode("\t\t\t\t\"Flow Route Start\",\n");
    fua.addCode("\t\t\t\t\"\",\n");
    fua.addCode("\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\ttaskName);\n");
    fua.addCode("\t\t\n");
    // Routing by rule takes precedence over any worklist or workbasket setting on the shape; the
    // static assignee branches below are reached only when no routing rule is known.
    if (pyRoutingRule.length() > 0)
    {
      // AssignTo and substitutetype are emptied before the routing parameters are emitted, so
      // values left on newParamsPage by earlier code do not reach the routing activity unless set
      // again.
      fua.addCode("\t\tnewParamsPage.putString(\"AssignTo\", \"\");\n");
      fua.addCode("\t\tnewParamsPage.putString(\"substitutetype\", \"\");\n");
      PassParameters(fua, routingParams);
      // One alias uses a plain Object variable, several use an array sized to all entries. Blank
      // and pyTempPlaceHolder entries are skipped but still counted in the size, so three entries
      // including a placeholder give three slots with only indexes 0 and 1 filled, and a lone
      // placeholder leaves the variable null. The try opened here is closed further down by a
      // finally that resets the aliases, under the same condition.
      if ((promptPages != null) && (!promptPages.isEmpty()))
      {
        if (promptPages.size() == 1)
          fua.addCode("\t\tObject routingAliases = null;\n");
        else
          fua.addCode("\t\tObject[] routingAliases = new Object[" + promptPages.size() + "];\n");
        fua.addCode("\t\ttry {\n");
        int count = 0;
        for (Iterator pageProps = promptPages.values().iterator(); pageProps.hasNext();)
        {
          ClipboardProperty prop = (ClipboardProperty)pageProps.next();
          String strPageAlias = prop.getName();
          if ((strPageAlias.equals("")) || (strPageAlias.equals("pyTempPlaceHolder")))
            continue;
          String strPageRef = prop.getStringValue();
          if (promptPages.size() == 1)
            fua.addCode("\t\t\troutingAliases = pega.setPageAlias(\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
          else
            fua.addCode("\t\t\troutingAliases[" + count + "]" + " = pega.setPageAlias(" + "\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
          count++;
        }
        fua.addCode("\t\t\n");
      }
      if (!pyMultipleRouting)
      {
        // Design-time check of the routing activity in the work class; when it is found,
        // createRoutingReferences is called with the router's call parameters and true as its last
        // argument.
        if (fua.isEditing())
          if (!pgFlow.getString("pyRuleAvailable").equals("Blocked"))
          {
            HashStringMap mapRoute = new HashStringMap();
            mapRoute.putString("pxObjClass", "Rule-Obj-Activity");
            mapRoute.putString("pyClassName", strWorkClass);
            mapRoute.putString("pyActivityName", pyRoutingRule);
            try
            {
              ClipboardPage pgRoute = fua.openRule(mapRoute, false);
              if (pgRoute == null)
              {
                String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-Activity" + " " + mapRoute.getString("pyClassName") + "." + mapRoute.getString("pyActivityName");
                cpRoutingRule.addMessage(errMessage);
              }
              else
              {
                createRoutingReferences(fua, pgRoute, routingParams, strWorkClass, true);
              }
            }
            catch (DatabaseException de)
            {
              cpRoutingRule.addMessage(de.getMessage());
            }
          }
        // If a previous operator was found, AssignTo is set directly and the routing activity is
        // not run; the emitted comment line between the if and its statement does not change which
        // statement the if controls, so the else binds to it.
        fua.addCode("\t\tif (routeTo.length() > 0)\n");
        fua.addCode("\t\t\t// The flow action PreviousOperator has been selected\n");
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", routeTo);\n");
        fua.addCode("\t\t\n");
        fua.addCode("\t\t// Run the routing activity (RunTaskActivity returns false if it encountered a flow problem)\n");
        fua.addCode("\t\telse if (!RunTaskActivity(taskName, " + "\"" + pyRoutingRule + "\"" + " , workPage, newParamsPage))\n");
        fua.addCode("\t\t\treturn;\n");
        fua.addCode("\t\t// check for substitutetype\n");
        // A routing activity that reports a Workbasket substitute makes the emitted code set
        // SwitchToWorkbasket on newParamsPage, where the task activity run later can read it.
        fua.addCode("\t\tif (newParamsPage.getString(\"substitutetype\").equals(\"Workbasket\"))\n");
        fua.addCode("\t\t\tnewParamsPage.putString(\"SwitchToWorkbasket\", \"true\");\n");
        fua.addCode("\t\t// check for draft mode and non-existent rule\n");
        // When bCalledNonExistentRule is set, the assignment falls back to the current requestor's
        // user identifier; the flag itself is cleared later, after the Route End trace.
        fua.addCode("\t\tif (bCalledNonExistentRule == true)\n");
        fua.addCode("\t\t{\n");
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\"));\n");
        fua.addCode("\t\t}\n");
      }
      else
      {
        // Same design-time check as the activity branch but for a decision tree in the work class;
        // no reference creation follows a successful open.
        if (fua.isEditing())
          if (!pgFlow.getString("pyRuleAvailable").equals("Blocked"))
          {
            HashStringMap mapRoute = new HashStringMap();
            mapRoute.putString("pxObjClass", "Rule-Declare-DecisionTree");
            mapRoute.putString("pyClassName", pgFlow.getString(".pyWorkClass"));
            mapRoute.putString("pyDecisionTreeName", pyRoutingRule);
            try
            {
              ClipboardPage pgRoute = fua.openRule(mapRoute, false);
              if (pgRoute == null)
              {
                String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Declare-DecisionTree" + " " + mapRoute.getString("pyClassName") + "." + mapRoute.getString("pyDecisionTreeName");
                cpRoutingRule.addMessage(errMessage);
              }
            }
            catch (DatabaseException de)
            {
              cpRoutingRule.addMessage(de.getMessage());
            }
          }
        // The emitted decision-tree path passes the last operator already chosen (the <LAST>
        // element, or empty when the list is absent) and an optional RowInput to ObtainValue; a
        // RuleNotFoundException ends the step through ProblemFlow.
        fua.addCode("\t\t// Add LastOperator to the parameter page so the decision tree can access it\n");
        fua.addCode("\t\tString strLastOperator = \"\";\n");
        fua.addCode("\t\tClipboardProperty pyMultipleRoutingOperators = currentFlow.getIfPresent(\".pyMultipleRoutingOperators\");\n");
        fua.addCode("\t\tif (pyMultipleRoutingOperators != null)\n");
        fua.addCode("\t\t\tstrLastOperator = currentFlow.getString(\".pyMultipleRoutingOperators(<LAST>)\");\n");
        fua.addCode("\t\ttools.putParamValue(\"LastOperator\", strLastOperator);\n");
        fua.addCode("\t\t\n");
        fua.addCode("\t\t// Additionally, the decision tree can take one input parameter\n");
        fua.addCode("\t\tString RowInput = \"\";\n");
        fua.addCode("\t\tif (newParamsPage.getString(\"RowInput\") != null)\n");
        fua.addCode("\t\t\tRowInput = newParamsPage.getString(\"RowInput\");\n");
        fua.addCode("\t\t\n");
        fua.addCode("\t\tString strOp = \"\";\n");
        fua.addCode("\t\ttry {\n");
        fua.addCode("\t\t\tstrOp = pega_rules_decisiontree.ObtainValue(tools, workPage, " + "\"" + pyRoutingRule + "\"" + ", RowInput, true);\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\t\tcatch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e)\n");
        fua.addCode("\t\t{\n");
        fua.addCode("\t\t\tProblemFlow(e, taskName);\n");
        fua.addCode("\t\t\treturn;\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\t\t\n");
        fua.addCode("\t\t// Avoid infinite assignment loops; make sure this operator hasn't already been picked\n");
        // An operator already in pyMultipleRoutingOperators ends the step with
        // ProblemFlow_OperatorAlreadyAssignedTask; otherwise it is appended, or written as element
        // 1 when the list does not exist yet, and becomes AssignTo. An empty result leaves
        // AssignTo empty.
        fua.addCode("\t\tif (strOp.length() > 0)\n");
        fua.addCode("\t\t{\n");
        fua.addCode("\t\t\tif (pyMultipleRoutingOperators != null)\n");
        fua.addCode("\t\t\t{\n");
        fua.addCode("\t\t\t\tif (pega_rules_utilities.IsInPropertyList(strOp, pyMultipleRoutingOperators))\n");
        fua.addCode("\t\t\t\t{\n");
        fua.addCode("\t\t\t\t\tProblemFlow(" + "\"" + "ProblemFlow_OperatorAlreadyAssignedTask" + "\\t\" + strOp, taskName);\n");
        fua.addCode("\t\t\t\t\treturn;\n");
        fua.addCode("\t\t\t\t}\n");
        fua.addCode("\t\t\t\telse\n");
        fua.addCode("\t\t\t\t\tpyMultipleRoutingOperators.add(strOp);\n");
        fua.addCode("\t\t\t}\n");
        fua.addCode("\t\t\telse\n");
        fua.addCode("\t\t\t\tcurrentFlow.getProperty(\".pyMultipleRoutingOperators(1)\").setValue(strOp);\n");
        fua.addCode("\t\t\t\n");
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", strOp);\n");
        fua.addCode("\t\t}\n");
      }
      // Closes the routing alias try with a finally that resets the aliases, so they are reset
      // even when the emitted routing code returns early.
      if ((promptPages != null) && (!promptPages.isEmpty()))
      {
        fua.addCode("\t\t} finally {\n");
        fua.addCode("\t\t\tpega.resetPageAlias(routingAliases);\n");
        fua.addCode("\t\t}\n");
      }
    }
    else if (pyNewObjectClass.length() > 0)
    {
      // Mode values are compared exactly; a mode not listed here emits nothing, so AssignTo keeps
      // whatever earlier code put on newParamsPage.
      if (pyNewObjectClass.equals("ToCurrentOperator"))
      {
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\"));\n");
      }
      else if (pyNewObjectClass.equals("ToCreateOperator"))
      {
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", workPage.getString(\".pxCreateOperator\"));\n");
      }
      else if (pyNewObjectClass.equals("ToWorkGroupManager"))
      {
        // The manager is found by opening the requestor's work group. A DatabaseException or a
        // null page ends the step, and the group page is removed from the clipboard once
        // .pyManager has been copied into AssignTo.
        fua.addCode("\t\t\tClipboardPage pgGroup = tools.createPage(\"Data-Admin-WorkGroup\", \"\");\n");
        fua.addCode("\t\t\tpgGroup.putString(\".pyWorkGroupName\", tools.findPage(\"pxRequestor\").getString(\".pxWorkGroup\"));\n");
        fua.addCode("\t\t\ttry {\n");
        fua.addCode("\t\t\t\tpgGroup = tools.getDatabase().open(pgGroup, true);\n");
        fua.addCode("\t\t\t} catch (DatabaseException e) {\n");
        fua.addCode("\t\t\t\tProblemFlow(e, taskName);\n");
        fua.addCode("\t\t\t\treturn;\n");
        fua.addCode("\t\t\t}\n");
        fua.addCode("\t\t\tif (pgGroup == null)\n");
        fua.addCode("\t\t\t{\n");
        fua.addCode("\t\t\t\tProblemFlow(" + "\"" + "ProblemFlow_WorkgroupNotFound" + "\"" + ", taskName);\n");
        fua.addCode("\t\t\t\treturn;\n");
        fua.addCode("\t\t\t}\n");
        fua.addCode("\t\t\telse\n");
        fua.addCode("\t\t\t{\n");
        fua.addCode("\t\t\t\tnewParamsPage.putString(\"AssignTo\", pgGroup.getString(\".pyManager\"));\n");
        fua.addCode("\t\t\t\tpgGroup.removeFromClipboard();\n");
        fua.addCode("\t\t\t}\n");
      }
      else if (pyNewObjectClass.equals("SelectProperty"))
      {
        // SelectProperty evaluates the stored reference as an expression against the property that
        // matches the shape's class; its last argument false differs from the SLA and skill
        // translations, which pass true.
        if (isSelectWorkList(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkList"))
        {
          CodeGenerator codeAssignTo = fua.getJavaForExpression(pyNewObjReference, pg_ModelTask.getProperty(".pyAssignToOperator"), fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + codeAssignTo.getTertiary() + ");\n");
        }
        else if (isSelectWorkBasket(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkBasket"))
        {
          CodeGenerator codeAssignTo = fua.getJavaForExpression(pyNewObjReference, pg_ModelTask.getProperty(".pyAssignToWorkBasket"), fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + codeAssignTo.getTertiary() + ");\n");
        }
      }
      else if (pyNewObjectClass.equals("SelectUser"))
      {
        // SelectUser treats the reference as a literal operator ID and quotes it into the emitted
        // putString.
        pyNewObjReference = quoteOperator(pyNewObjReference);
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + pyNewObjReference + ");\n");
      }
    }
    else if (pyNewObjReference.length() > 0)
    {
      // Without a mode, a reference starting with a dot is a property reference translated as an
      // expression, and anything else is a literal that is quoted. charAt(0) cannot fail here
      // because the length was checked first.
      if (pyNewObjReference.charAt(0) == '.')
      {
        if (isDotWorkList(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkList"))
        {
          CodeGenerator codeAssignTo = fua.getJavaForExpression(pyNewObjReference, pg_ModelTask.getProperty(".pyAssignToOperator"), fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + codeAssignTo.getTertiary() + ");\n");
        }
        else if (isDotWorkBasket(null, pg_ModelTask, "Data-MO-Activity-Assignment-WorkBasket"))
        {
          CodeGenerator codeAssignTo = fua.getJavaForExpression(pyNewObjReference, pg_ModelTask.getProperty(".pyAssignToWorkBasket"), fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + codeAssignTo.getTertiary() + ");\n");
        }
      }
      else
      {
        pyNewObjReference = quoteAssignTo(pyNewObjReference);
        fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", " + pyNewObjReference + ");\n");
      }
    }
    else
    {
      // With neither routing nor a static assignee, the flow's DefaultAssignTo parameter is used
      // when non-empty; otherwise the ToCurrentOperator activity is run to choose one, and a false
      // result ends the step.
      fua.addCode("\t\tString defaultAssignTo = pyFlowParametersPage.getString(\"DefaultAssignTo\");\n");
      fua.addCode("\t\tif (defaultAssignTo != null && defaultAssignTo.length() > 0)\n");
      fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", defaultAssignTo);\n");
      fua.addCode("\t\telse{\n");
      fua.addCode("\t\t\t\tif (!RunTaskActivity(taskName, \"ToCurrentOperator\", workPage, newParamsPage))\n");
      fua.addCode("\t\t\treturn;\n");
      fua.addCode("\t\t}\n");
    }
    fua.addCode("\t\t\n");
    // An operator already set on the temporary page overrides AssignTo; otherwise AssignTo is
    // copied onto that page. Either way the chosen ID is mirrored into pyFlowParametersPage. Only
    // when both are empty does the else branch run; it drops the temporary page and returns on
    // every path, so emitted code after it can rely on an assignee.
    fua.addCode("\t\tif (pg_tempAssignPage.getString(\".pxAssignedOperatorID\").length() > 0 )\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tnewParamsPage.putString(\"AssignTo\", pg_tempAssignPage.getString(\".pxAssignedOperatorID\"));\n");
    fua.addCode("\t\t\tpyFlowParametersPage.putString(\"AssignTo\", newParamsPage.getString(\"AssignTo\"));\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\telse if (newParamsPage.getString(\"AssignTo\").length() > 0 )\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tpg_tempAssignPage.putString(\".pxAssignedOperatorID\", newParamsPage.getString(\"AssignTo\"));\n");
    fua.addCode("\t\t\tpyFlowParametersPage.putString(\"AssignTo\", newParamsPage.getString(\"AssignTo\"));\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tpg_tempAssignPage.removeFromClipboard();\n");
    fua.addCode("\t\t\t\n");
    ClipboardPage pg_TaskReference = null;
    // With no assignee, an activity-routed step may pass straight through when
    // PassThroughAssignment is checked; otherwise it ends with ProblemFlow_NoRoutingInformation.
    if (!pyMultipleRouting)
    {
      fua.addCode("\t\t\t// Check if we should short-circuit this assignment\n");
      fua.addCode("\t\t\tString passThrough = pega_rules_default.getCheckBoxBoolean(newParamsPage.getString(\"PassThroughAssignment\"));\n");
      fua.addCode("\t\t\tif (passThrough.equals(\"true\"))\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tString actionToTake = newParamsPage.getString(\"FlowActionToTake\");\n");
      fua.addCode("\t\t\t\tif (actionToTake == null || actionToTake.equals(\"\"))\n");
      fua.addCode("\t\t\t\t{\n");
      // The fallback flow action is chosen at generation time from the first connector in
      // getSortedConnectors order; with no connectors the emitted code reports
      // ProblemFlow_NoRoutingInformation instead of choosing an action.
      Vector sortedToTasks = getSortedConnectors(pgFlow, taskName);
      if ((sortedToTasks == null) || (sortedToTasks.size() == 0))
      {
        fua.addCode("\t\t\t\t\tProblemFlow(" + "\"" + "ProblemFlow_NoRoutingInformation" + "\", taskName);\n");
        fua.addCode("\t\t\t\t\treturn;\n");
      }
      else
      {
        // The connector's .pyExpression is baked into the emitted source as a quoted literal, so
        // it is fixed when this code is generated rather than read at run time.
        pg_TaskReference = (ClipboardPage)((ClipboardProperty)sortedToTasks.elementAt(0)).getPageValue();
        String pyTaskStatus = pg_TaskReference.getString(".pyExpression");
        fua.addCode("\t\t\t\t\tactionToTake = " + quoteTaskStatus(pyTaskStatus) + ";\n");
      }
      fua.addCode("\t\t\t\t}\n");
      // The skip records the action as both the flow's last activity status and the thread's task
      // status, then follows the task's connectors; for taskName Review and circumstanceCount 2
      // the emitted call is TaskConnectors_Review_circum2().
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pxLastActivityStatus\", actionToTake);\n");
      fua.addCode("\t\t\t\ttools.findPage(\"pxThread\").putString(\".pxTaskStatus\", actionToTake);\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\t// Flow Route End tracer message\n");
      fua.addCode("\t\t\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t\t\t" + traceString + ",\n");
      fua.addCode("\t\t\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\t\t\"Flow Route End\",\n");
      fua.addCode("\t\t\t\t\t\t\"Assignment Skipped\",\n");
      fua.addCode("\t\t\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\tTaskConnectors_" + taskName + "_circum" + circumstanceCount + "();\n");
      fua.addCode("\t\t\t\treturn;\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\telse\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tProblemFlow(" + "\"" + "ProblemFlow_NoRoutingInformation" + "\", taskName);\n");
      fua.addCode("\t\t\t\treturn;\n");
      fua.addCode("\t\t\t}\n");
    }
    else
    {
      // The cascade action comes from the router's FlowActionToCascadeOn parameter, trimmed and
      // then quoted. It is applied only when no operator has been collected, and the operator list
      // is removed before the connectors are followed.
      ClipboardProperty cascadeFlowActionRef = routingParams.getPageValue().getProperty("FlowActionToCascadeOn");
      String strCascadeFlowAction = cascadeFlowActionRef.getStringValue().trim();
      strCascadeFlowAction = quoteCascadeAction(strCascadeFlowAction);
      fua.addCode("\t\t\t// If there are no operators specified yet, then this is short-circuiting the assignment\n");
      fua.addCode("\t\t\tif (currentFlow.getProperty(\".pyMultipleRoutingOperators\").size() == 0)\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pxLastActivityStatus\", " + strCascadeFlowAction + ");\n");
      fua.addCode("\t\t\t\ttools.findPage(\"pxThread\").putString(\".pxTaskStatus\", " + strCascadeFlowAction + ");\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\t\n");
      fua.addCode("\t\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
      fua.addCode("\t\t\t// Flow Route End tracer message\n");
      fua.addCode("\t\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t\t" + traceString + ",\n");
      fua.addCode("\t\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\t\"Flow Route End\",\n");
      fua.addCode("\t\t\t\t\t\"Cascade End\",\n");
      fua.addCode("\t\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\t\n");
      fua.addCode("\t\t\tcurrentFlow.getProperty(\".pyMultipleRoutingOperators\").removeFromClipboard();\n");
      fua.addCode("\t\t\tTaskConnectors_" + taskName + "_circum" + circumstanceCount + "();\n");
      fua.addCode("\t\t\treturn;\n");
    }
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    // This Route End trace is reached only when an assignee exists, so its status argument is the
    // chosen AssignTo.
    fua.addCode("\t\t// Flow Route End tracer message\n");
    fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
    fua.addCode("\t\t\t\t" + traceString + ",\n");
    fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
    fua.addCode("\t\t\t\t\"Flow Route End\",\n");
    fua.addCode("\t\t\t\tnewParamsPage.getString(\"AssignTo\"),\n");
    fua.addCode("\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\ttaskName);\n");
    fua.addCode("\t\t\n");
    // The draft-mode flag is consumed here: a routing call to a missing rule sets
    // UseCurOperIfBasketNotFound to true and resets the flag, and any other case sets it to false
    // explicitly so no earlier value is reused.
    fua.addCode("\t\tif (bCalledNonExistentRule == true)\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tbCalledNonExistentRule = false;\n");
    fua.addCode("\t\t\t// We are in draft mode, and the routing activity wasn't found\n");
    fua.addCode("\t\t\tnewParamsPage.putString(\"UseCurOperIfBasketNotFound\", \"true\");\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t\t// Default the UseCurOperIfBasketNotFound parameter\n");
    fua.addCode("\t\t\tnewParamsPage.putString(\"UseCurOperIfBasketNotFound\", \"false\");\n");
    // The shape's .pyMOName is passed through escapeSpecialCharsAndQuote before being spliced in
    // as the TaskLabel argument.
    fua.addCode("\t\tnewParamsPage.putString(\"TaskLabel\"," + escapeAndQuoteLabel(pg_ModelTask.getString(".pyMOName")) + ");\n");
    // pyCallParams here is the same property the case-dependency branch changed during generation,
    // so an ActionToTake set there is included when these parameters are passed.
    ClipboardProperty activityParams = pg_ModelTask.getProperty("pyCallParams");
    PassParameters(fua, activityParams);
    fua.addCode("\t\t\n");
    // Design-time check of the assignment activity named by the shape's .pyImplementation in the
    // work class; when found, createActivityReferences receives the task's call parameters.
    if (fua.isEditing())
      if (!pgFlow.getString("pyRuleAvailable").equals("Blocked"))
      {
        HashStringMap mapActivity = new HashStringMap();
        mapActivity.putString("pxObjClass", "Rule-Obj-Activity");
        mapActivity.putString("pyClassName", pgFlow.getString(".pyWorkClass"));
        mapActivity.putString("pyActivityName", pg_ModelTask.getString(".pyImplementation"));
        ClipboardProperty cpActivityName = pg_ModelTask.getProperty(".pyImplementation");
        try
        {
          ClipboardPage pgActivity = fua.openRule(mapActivity, false);
          if (pgActivity == null)
          {
            String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-Activity" + " " + mapActivity.getString("pyClassName") + "." + mapActivity.getString("pyActivityName");
            cpActivityName.addMessage(errMessage);
          }
          else
          {
            createActivityReferences(fua, pgActivity, activityParams, strWorkClass);
          }
        }
        catch (DatabaseException de)
        {
          cpActivityName.addMessage(de.getMessage());
        }
      }
    fua.addCode("\t\t// Trace Assign Start Event\n");
    fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
    // The emitted trace uses the runtime variable taskActivity, while the design-time check above
    // uses the shape's .pyImplementation.
    fua.addCode("\t\t\t\t" + "\"Rule-Obj-Activity " + "\" + workPage.getClassName() + \"" + "." + "\" + taskActivity,\n");
    fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
    fua.addCode("\t\t\t\t\"Flow Assign Start\",\n");
    fua.addCode("\t\t\t\t\"\",\n");
    fua.addCode("\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\ttaskName);\n");
    fua.addCode("\t\t\n");
    // Same alias pattern as routing, with its own variable name so both can exist in one emitted
    // method; the finally is emitted after the dependency check, so an early return there still
    // resets the aliases.
    if ((promptPages != null) && (!promptPages.isEmpty()))
    {
      if (promptPages.size() == 1)
        fua.addCode("\t\tObject activityAliases = null;\n");
      else
        fua.addCode("\t\tObject[] activityAliases = new Object[" + promptPages.size() + "];\n");
      fua.addCode("\t\ttry {\n");
      int count = 0;
      for (Iterator pageProps = promptPages.values().iterator(); pageProps.hasNext();)
      {
        ClipboardProperty prop = (ClipboardProperty)pageProps.next();
        String strPageAlias = prop.getName();
        if ((strPageAlias.equals("")) || (strPageAlias.equals("pyTempPlaceHolder")))
          continue;
        String strPageRef = prop.getStringValue();
        if (promptPages.size() == 1)
          fua.addCode("\t\t\tactivityAliases = pega.setPageAlias(\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
        else
          fua.addCode("\t\t\tactivityAliases[" + count + "]" + " = pega.setPageAlias(" + "\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
        count++;
      }

      fua.addCode("\t\t\n");

    }

    fua.addCode("\t\t// Run this Task's activity (RunTaskActivity returns false if it encountered a flow problem)\n");
    // A false result ends the step; the code after it looks for the page this activity created,
    // under AssignmentPageName or newAssignPage.
    fua.addCode("\t\tif (!RunTaskActivity(taskName, taskActivity, workPage, newParamsPage))\n");
    fua.addCode("\t\t\treturn;\n");

    // Only when the shape's implementation is Dependency does the emitted code check
    // PassThroughDepAssignment and, when it is true, record DepFlowActionToTake and follow the
    // connectors without saving, history or notification.
    if( pg_ModelTask.getString(".pyImplementation").equals("Dependency"))
    {
      fua.addCode("\t\t\n");
      fua.addCode("\t\t//Check if dependency has been satisfied. if so, short-circuit the assignment\n");
      fua.addCode("\t\t\tString passThroughDepAssignment = newParamsPage.getString(\"PassThroughDepAssignment\");\n");
      fua.addCode("\t\t\tif(passThroughDepAssignment.equals(\"true\"))\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tString actionToTake = newParamsPage.getString(\"DepFlowActionToTake\");\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pxLastActivityStatus\", actionToTake);\n");
      fua.addCode("\t\t\t\ttools.findPage(\"pxThread\").putString(\".pxTaskStatus\", actionToTake);\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\tTaskConnectors_" + taskName + "_circum" + circumstanceCount + "();\n");
      fua.addCode("\t\t\t\treturn;\n");
      fua.addCode("\t\t\t}\n");

    }

    if ((promptPages != null) && (!promptPages.isEmpty()))
    {
      fua.addCode("\t\t} finally {\n");
      fua.addCode("\t\t\tpega.resetPageAlias(activityAliases);\n");
      fua.addCode("\t\t}\n");
    }
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Now find the newly created assignment page\n");
    // A missing AssignmentPageName parameter falls back to newAssignPage; if no page of that name
    // exists, the step ends with ProblemFlow_AssignmentPageNotFound.
    fua.addCode("\t\tString strAssignmentPageName = newParamsPage.getString(\"AssignmentPageName\");\n");
    fua.addCode("\t\tif (strAssignmentPageName == null)\n");
    fua.addCode("\t\t\tstrAssignmentPageName = \"newAssignPage\";\n");
    fua.addCode("\t\tClipboardPage pg_newAssignPage = tools.findPage(strAssignmentPageName);\n");
    fua.addCode("\t\tif (pg_newAssignPage == null)\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// We were unable to find the assignment page; abort.\n");
    fua.addCode("\t\t\tProblemFlow(" + "\"" + "ProblemFlow_AssignmentPageNotFound" + "\"" + ", taskName);\n");
    fua.addCode("\t\t\treturn;\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    // Routing to a previous operator needs a worklist assignment, so a page that is not
    // Assign-Worklist is merged with a new Assign-Worklist page using PUTALL_KEEPNEW.
    fua.addCode("\t\tif (routeTo.length() > 0 && !pega_rules_utilities.isOrInheritsFrom(tools, pg_newAssignPage, \"Assign-Worklist\"))\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// We need to switch this assignment over to a worklist in order to route it to the previous operator\n");
    fua.addCode("\t\t\tClipboardPage tempPage = tools.getThread().createPage(\"Assign-Worklist\", \"\");\n");
    fua.addCode("\t\t\tpg_newAssignPage.putAll(tempPage, ClipboardPage.PUTALL_KEEPNEW);\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Merge the settings in the temporary assignment page into the new assignment page\n");
    fua.addCode("\t\t// pxUrgencyAssignSLA was added to the assignment page by a rule-declare-expression\n");
    // The merge copies the temporary page's skills and operator onto the real assignment. The
    // temporary page is removed in the finally on every path, and a PRRuntimeException reports
    // ProblemFlow without returning, so the emitted code continues after it.
    fua.addCode("\t\tpg_newAssignPage.remove(\".pxUrgencyAssignSLA\");\n");
    fua.addCode("\t\ttry {\n");
    fua.addCode("\t\t\tpg_newAssignPage.putAll(pg_tempAssignPage, ClipboardPage.PUTALL_MODEL);\n");
    fua.addCode("\t\t} catch (PRRuntimeException pre) {\n");
    fua.addCode("\t\t\tProblemFlow(pre, taskName);\n");
    fua.addCode("\t\t} finally {\n");
    fua.addCode("\t\t\tpg_tempAssignPage.removeFromClipboard();\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    ClipboardProperty cpSystemFlow = null;
    boolean bSystemFlow = false;
    // bSystemFlow records the generation-time system-flow setting so the history block below is
    // left out entirely for system flows.
    cpSystemFlow = pgFlow.getIfPresent(".pySystemFlow");
    if ((cpSystemFlow != null) && (cpSystemFlow.toBoolean() == true))
    {
      bSystemFlow = true;
      fua.addCode("\t\tpg_newAssignPage.getProperty(\".pxSystemFlow\").setValue(true);\n");
    } else if ( "Data-MO-Activity-Assignment-Wait".equals(pg_ModelTask.getString("pxObjClass") ) )
    {
      // For wait shapes, pyPerform decides whether the assignment can be performed: true makes it
      // non-system and performable, anything else makes it system and not performable.
      if ("true".equals(pg_ModelTask.getString("pyPerform") ))
      {
        fua.addCode("\t\tcurrentFlow.getProperty(\".pxAssignCanPerform\").setValue(true);\n");
        fua.addCode("\t\tpg_newAssignPage.getProperty(\".pxSystemFlow\").setValue(false);\n");
      }
      else
      {
        fua.addCode("\t\tpg_newAssignPage.getProperty(\".pxSystemFlow\").setValue(true);\n");
        fua.addCode("\t\tcurrentFlow.getProperty(\".pxAssignCanPerform\").setValue(false);\n");
      }
    }
     else
     {
       fua.addCode("\t\tpg_newAssignPage.getProperty(\".pxSystemFlow\").setValue(false);\n");
     }

    fua.addCode("\t\tpg_newAssignPage.putString(\".pxFlowInsKey\", mFlowHandle);\n");
    fua.addCode("\t\t\n");
    // An internal assignment without a service level is marked virtual on the flow, which later
    // keeps AddAssign from running for it.
    fua.addCode("\t\tif (pg_newAssignPage.getClassName().equals(\"Assign-Internal\") && pg_newAssignPage.getString(\".pxServiceLevelName\").equals(\"\"))\n");
    fua.addCode("\t\t\tcurrentFlow.getProperty(\".pxAssignIsVirtual\").setValue(true);\n");
    fua.addCode("\t\t\n");
    // Saving depends on the Work-.pzSaveAssignPage when rule: false marks the page
    // pzTemporaryObject, and AddAssign runs only when saving is allowed, the case is not temporary
    // and the assignment is not virtual.
    fua.addCode("\t\tStringMap tempParams = new HashStringMap();\n");
    fua.addCode("\t\ttempParams.putString(\"pxObjClass\",\"Rule-Obj-When\"); \n");
    fua.addCode("\t\ttempParams.putString(\"pyClassName\",\"Work-" + "\"" + "); \n");
    fua.addCode("\t\ttempParams.putString(\"pyBlockName\",\"pzSaveAssignPage\"); \n");
    fua.addCode("\t\t boolean bSaveAssignPage = tools.evaluateWhen(tempParams);\n");
    fua.addCode("\t\tif(!bSaveAssignPage)\n");
    fua.addCode("\t\t\tpg_newAssignPage.getProperty(\"pzTemporaryObject\").setValue(true);\n");
    fua.addCode("\t\tif (bSaveAssignPage && !isTemporaryObject && !currentFlow.getBoolean(" + "\"" + ".pxAssignIsVirtual" + "\"" + "))\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// Call the AddAssign activity which saves the assignment\n");
    fua.addCode("\t\t\tif (!RunTaskActivity(taskName, \"AddAssign\", pg_newAssignPage, newParamsPage))\n");
    fua.addCode("\t\t\t\treturn;\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t// Update the flow with information from the parameter and assignment page\n");
    // These flow copies of the assignment drive the code below: .pxRouteTo and .pxRouteToUserName
    // feed the history memo, and all of them are removed again when the assignment is
    // auto-processed.
    fua.addCode("\t\tcurrentFlow.putString(\"pxRouteTo\", pg_newAssignPage.getString(\".pxAssignedOperatorID\"));\n");
    fua.addCode("\t\tif (newParamsPage.getString(\"Instructions\") != null)\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\"pyInstructions\", newParamsPage.getString(\"Instructions\"));\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\"pyInstructions\", \"\");\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\tif (newParamsPage.getString(\"ConfirmationNote\") != null)\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\"pyConfirmationNote\", newParamsPage.getString(\"ConfirmationNote\"));\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\"pyConfirmationNote\", \"\");\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignActivity\", taskActivity);\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignClass\", pg_newAssignPage.getClassName());\n");
    fua.addCode("\t\tif (currentFlow.getString(\".pxAssignClass\").equals(\"Assign-Worklist\"))\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\".pxRouteToUserName\", pg_newAssignPage.getString(\".pxAssignedUserName\"));\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t\tcurrentFlow.putString(\".pxRouteToUserName\", \"\");\n");
    // A DatabaseException from getHandle is swallowed, so .pxAssignmentKey keeps whatever value it
    // had before.
    fua.addCode("\t\ttry {\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignmentKey\", tools.getDatabase().getHandle(pg_newAssignPage));\n");
    fua.addCode("\t\t} catch (DatabaseException de) { }\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignDeadTime\", pg_newAssignPage.getString(\".pxDeadlineTime\"));\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignGoalTime\", pg_newAssignPage.getString(\".pxGoalTime\"));\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignSvcLevel\", pg_newAssignPage.getString(\".pxServiceLevelName\"));\n");
    fua.addCode("\t\tcurrentFlow.putString(\".pxAssignStatus\", pg_newAssignPage.getString(\".pyAssignmentStatus\"));\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\tString strTraceMessage = \"Rule-Obj-Activity \" + workPage.getClassName() + \".\" + taskActivity;\n");
    fua.addCode("\t\tString strTraceStep = flowName + \" - \" + taskName;\n");
    fua.addCode("\t\tString strTraceEvent = \"Flow Assign End\";\n");
    fua.addCode("\t\tString strTraceStatus = \"\";\n");
    fua.addCode("\t\t\n");
    // Task-end code is appended after the strTrace locals, so they are in scope for anything
    // TaskEndSettings emits, and before the straight-through and history code.
    TaskEndSettings(fua, pg_ModelTask);
    
    // Straight-through processing needs both the pySkipAssignment flag and a parameter list; each
    // entry pairs a when rule with a flow action, both unquoted before use.
    ClipboardProperty straightThruProcessList = pg_ModelTask.getProperty("pySkipAssignmentParams");
    String skipWhenRule = "";
    String skipFlowActionName = "";
    ClipboardProperty cpskipWhenRule = null;
    ClipboardProperty cpskipFlowActionName = null;
    ClipboardPage skipAssignmentPage = null;
    Iterator iter;
    boolean bskipAssignment = pg_ModelTask.getBoolean("pySkipAssignment");
    int countWhen = 0;
    if ((straightThruProcessList != null) && (bskipAssignment))
    {
      fua.addCode("\t\t// Check for \"Straight Through Process When\" condition and process the assignment.\n");
      fua.addCode("\t\tboolean bSkipProcessAssignment = false; \n");
      for (iter = straightThruProcessList.iterator(); iter.hasNext();)
      {
        skipAssignmentPage = (ClipboardPage) ((ClipboardProperty) iter.next()).getPageValue();
        cpskipWhenRule = skipAssignmentPage.getProperty("pySkipWhenRule");
        skipWhenRule = cpskipWhenRule.getStringValue();
        cpskipFlowActionName = skipAssignmentPage.getProperty("pySkipFlowActionName");
        skipFlowActionName = cpskipFlowActionName.getStringValue();
        skipWhenRule = unquoteWhenRule(skipWhenRule);
        skipFlowActionName = unquoteFlowActionName(skipFlowActionName);

        // Design-time checks per entry: the when rule and the flow action are opened in the flow's
        // .pyClassName, and the flow action must equal the .pyExpression of a connector leaving
        // this task; otherwise FlowAction-Not-Defined-In-Connector, a tab and the action name go
        // onto the flow action property.
        if (fua.isEditing())
        if (!pgFlow.getString("pyRuleAvailable").equals("Blocked"))
        {
          HashStringMap mapWhen = new HashStringMap();
          mapWhen.putString("pxObjClass", "Rule-Obj-When");
          mapWhen.putString("pyClassName", pgFlow.getString(".pyClassName"));
          mapWhen.putString("pyBlockName", skipWhenRule);
          try
          {
            ClipboardPage pgWhen = fua.openRule(mapWhen, false);
            if (pgWhen == null)
            {
              String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-When" + " " + mapWhen.getString("pyClassName") + "." + mapWhen.getString("pyBlockName");
              cpskipWhenRule.addMessage(errMessage);
            }
          }
          catch (DatabaseException de)
          {
            cpskipWhenRule.addMessage(de.getMessage());
          }
           HashStringMap mapFlowAction = new HashStringMap();
           mapFlowAction.putString("pxObjClass", "Rule-Obj-FlowAction");
           mapFlowAction.putString("pyClassName", pgFlow.getString(".pyClassName"));
           mapFlowAction.putString("pyActionName", skipFlowActionName);
           try
           {
             ClipboardPage pgWhen = fua.openRule(mapFlowAction, false);
             if (pgWhen == null)
             {
               String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-FlowAction" + mapFlowAction.getString("pyClassName") + "." + mapFlowAction.getString("pyActionName");
               cpskipFlowActionName.addMessage(errMessage);
             }
           }
           catch (DatabaseException de)
           {
             cpskipFlowActionName.addMessage(de.getMessage());
          }
           String actionName = "";
           boolean bflowActionPresent = false;
           Iterator it;
           ArrayList connectors = findConnectorsForSkip(taskName,"pyFrom",pgFlow.getProperty("pyModelProcess").getPageValue().getProperty("pyConnectors"));
           for (it = connectors.iterator(); it.hasNext();)
            {
              ClipboardPage connector= (ClipboardPage) it.next();
              actionName= connector.getString("pyExpression");
              if (actionName.equals(skipFlowActionName))
              {
                bflowActionPresent = true;
                break;
              }
            }
            if (bflowActionPresent == false)
            {
             String errMessage = "FlowAction-Not-Defined-In-Connector" + "\t" + skipFlowActionName;
             cpskipFlowActionName.addMessage(errMessage);
            }
        }
        // countWhen turns the entries into one if/else-if chain, so the first when rule that is
        // true at run time, in list order, picks the flow action; with rules A and B both true,
        // only A's action is used.
        countWhen = countWhen + 1;
         if (countWhen == 1)
             fua.addCode("\t\t if (pega_rules_utilities.callWhen(tools,"+quoteSkipWhenRule(skipWhenRule)+",interestPage)){ \n");
          else 
             fua.addCode("\t\t else if(pega_rules_utilities.callWhen(tools,"+ quoteElseWhenRule(skipWhenRule) +",interestPage)){ \n");
         fua.addCode("\t\t\tbSkipProcessAssignment = true; \n");
         fua.addCode("\t\t\tnewParamsPage.putString(\"flowName\",flowName);\n");
         fua.addCode("\t\t\tnewParamsPage.putString(\"actionName\", " + quoteSkipActionName(skipFlowActionName) + ");\n");
         fua.addCode("\t\t\tnewParamsPage.putString(\"TaskStatus\", " + quoteSkipTaskStatus(skipFlowActionName) + ");\n");
         fua.addCode("\t\t } \n");     
      }
  
      // Auto-processing runs the pre-processing activity, then pxPerformFlowAction for validation
      // and post-processing. Success with no messages on workPage completes the step: statuses
      // set, the saved assignment deleted deferred, the page and the flow's assignment properties
      // removed, connectors followed. Otherwise the assignment is left at that action with the
      // error. Both paths return.
      fua.addCode("\t\tif (bSkipProcessAssignment)\n");
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\tString flowActionToTake = newParamsPage.getString(\"actionName\");\n");
      fua.addCode("\t\t\t\n");
      fua.addCode("\t\t\t// Trace Flow Action Event\n");
      fua.addCode("\t\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t" + "\"Rule-Obj-FlowAction " + "\" + interestPage.getClassName() + \"" + "." + "\" + flowActionToTake,\n");
      fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\"Flow Action\",\n");
      fua.addCode("\t\t\t\t\"\",\n");
      fua.addCode("\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\n");
      fua.addCode("\t\t\t// First run the pre-processing activity/transform\n");
      fua.addCode("\t\t\tnewParamsPage.putString(\"AssignmentPage\", strAssignmentPageName);\n");
      fua.addCode("\t\t\tnewParamsPage.putString(\"PreOrPostProcessing\", \"PRE\");\n");
      fua.addCode("\t\t\tnewParamsPage.putString(\"InterestPage\", interestPage.getReference());\n");
      fua.addCode("\t\t\tboolean bSuccess = RunTaskActivity(taskName, \"RunFlowActionActivity\" , workPage, newParamsPage);\n");
      fua.addCode("\t\t\tif (bSuccess)\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\t// Auto-Process tracer message\n");
      fua.addCode("\t\t\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t\t\"\",\n");
      fua.addCode("\t\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\t\"Auto-Process\",\n");
      fua.addCode("\t\t\t\t\tflowActionToTake,\n");
      fua.addCode("\t\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\t// Next run validation and post-processing\n");
      fua.addCode("\t\t\t\tnewParamsPage.putString(\"savePrimaryPage\", \"false\");\n");
      fua.addCode("\t\t\t\tnewParamsPage.putString(\"OnlyCreateOutputPageIfError\", \"true\");\n");
      fua.addCode("\t\t\t\tbSuccess = RunTaskActivity(taskName, \"pxPerformFlowAction\" , workPage, newParamsPage);\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\tif (bSuccess && workPage.hasMessages() == false)\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pxLastActivityStatus\", flowActionToTake);\n");
      fua.addCode("\t\t\t\ttools.findPage(\"pxThread\").putString(\".pxTaskStatus\", flowActionToTake);\n");
      fua.addCode("\t\t\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
      fua.addCode("\t\t\t\ttry { tools.getDatabase().deleteDeferred(pg_newAssignPage, true);}\n");
      fua.addCode("\t\t\t\tcatch (DatabaseException de) {\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\tpg_newAssignPage.removeFromClipboard();\n");
      fua.addCode("\t\t// Clear out old assignment information\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignmentKey\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignActivity\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignClass\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignDeadTime\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignGoalTime\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignSvcLevel\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignStatus\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pyInstructions\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pyConfirmationNote\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxRouteTo\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxRouteToUserName\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignCanPerform\");\n");
      fua.addCode("\t\tcurrentFlow.remove(\".pxAssignIsVirtual\");\n");
      fua.addCode("\t\t\n");

      fua.addCode("\t\t\t\tTaskConnectors_" + taskName + "_circum" + circumstanceCount + "();\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\telse\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\t// We need to show this assignment, at this flow action, in the perform harness with the error\n");
      // These values are written to callerParameterPage; TaskIndex holds the matching action's
      // index as a string, built by concatenating with an empty literal, and the loop stops at the
      // first action whose name matches.
      fua.addCode("\t\t\t\tcallerParameterPage.putString(\"pzSkipRestoreAssignment\", \"true\");\n");
      fua.addCode("\t\t\t\tcallerParameterPage.putString(\"TaskStatus\", flowActionToTake);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\t// Auto-Process Fail tracer message\n");
      fua.addCode("\t\t\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t\tworkPage.getMessagesAll(),\n");
      fua.addCode("\t\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\t\"Auto-Process\",\n");
      fua.addCode("\t\t\t\t\t\"FAIL\",\n");
      fua.addCode("\t\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\t\t\n");
      fua.addCode("\t\t\t\tpega_procom_pegaprocomutilities.populateFlowActions(pg_newAssignPage, workPage, tools);\n");
      fua.addCode("\t\t\t\tjava.util.Iterator itActions = pg_newAssignPage.getProperty(\".pyAssignActions\").iterator();\n");
      fua.addCode("\t\t\t\twhile (itActions.hasNext())\n");
      fua.addCode("\t\t\t\t{\n");
      fua.addCode("\t\t\t\t\tClipboardProperty cpAction = (ClipboardProperty)itActions.next();\n");
      fua.addCode("\t\t\t\t\tClipboardPage pgAction = cpAction.getPageValue();\n");
      fua.addCode("\t\t\t\t\tif (pgAction.getString(\".pyActionName\").equals(flowActionToTake))\n");
      fua.addCode("\t\t\t\t\t{\n");
      fua.addCode("\t\t\t\t\t\tpega_processengine_flowutilities.pxSetDefaultFlowAction(pg_newAssignPage, cpAction.indexOf(), pgAction);\n");
      fua.addCode("\t\t\t\t\t\tcallerParameterPage.putString(\"TaskIndex\", \"" + "" + "\" + cpAction.indexOf());\n");
      fua.addCode("\t\t\t\t\t\tbreak;\n");
      fua.addCode("\t\t\t\t\t}\n");
      fua.addCode("\t\t\t\t}\n");
      fua.addCode("\t\t\t\tflowIdle = true;\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\treturn;\n");
      fua.addCode("\t\t}\n");
      fua.addCode("\t\t\n");
      // History is chained as else-if after the skip block, so an auto-processed assignment never
      // reaches it; without a skip list a plain if is emitted. For system flows neither the
      // condition nor the block below is emitted.
      if (bSystemFlow == false)
          fua.addCode("\t\telse if (!isTemporaryObject)\n");
    } else if ( bSystemFlow == false)
       fua.addCode("\t\tif (!isTemporaryObject)\n");
       // This block runs after either branch above, whatever its indentation suggests, and
       // supplies the braced body of the emitted if. The memo joins AssignmentRouted, the routed
       // user name (or the ID when the name is empty) and the instructions with tabs.
       if (bSystemFlow == false)
       {
         fua.addCode("\t\t{\n");
         fua.addCode("\t\t\t// Add history for this assignment\n");
         fua.addCode("\t\t\tString strRouteTo = currentFlow.getString(\".pxRouteToUserName\");\n");
         fua.addCode("\t\t\tif (strRouteTo.equals(\"\"))\n");
         fua.addCode("\t\t\t\tstrRouteTo = currentFlow.getString(\".pxRouteTo\");\n");
         fua.addCode("\t\t\tString histMemo = \"AssignmentRouted\\t\"\n");
         fua.addCode("\t\t\t\t\t+ strRouteTo\n");
         fua.addCode("\t\t\t\t\t+ \"\\t\"\n");
         fua.addCode("\t\t\t\t\t+ currentFlow.getString(\".pyInstructions\");\n");
         fua.addCode("\t\t\tpega_procom_flow.AddHistory(tools, workPage, 'A', pg_newAssignPage,histMemo);\n");
         fua.addCode("\t\t}\n");
         fua.addCode("\t\t\n");
       }

    String pyNotifyRule = "";
    ClipboardProperty cpNotifyRule = null;
    ClipboardProperty notifyParams = null;
    ClipboardPage notifyPage = null;
    // promptPages is reset so the router's aliases are not reused for the notify activity; it is
    // filled again only from the notify page.
    promptPages = null;
    ClipboardProperty notifyProperty = pg_ModelTask.getIfPresent(".pyNotifyProp");
    if (notifyProperty != null)
    {
      notifyPage = notifyProperty.getPageValue();
      // An empty option is inferred: a non-empty implementation means CUSTOM, otherwise
      // USE_CASE_POLICY. CUSTOM keeps the rule and its parameters; every other option clears the
      // rule, so notifyPage is dropped and the modifier scan runs.
      String notificationOption = notifyPage.getString(".pySendNotification");
      if (notificationOption.equals(""))
      {
          pyNotifyRule = notifyPage.getString(".pyImplementation");
        if (!pyNotifyRule.equals(""))
          notificationOption = "CUSTOM";
        else
          notificationOption = "USE_CASE_POLICY";
      }
      if (notificationOption.equals("CUSTOM"))
      {
        pyNotifyRule = notifyPage.getString(".pyImplementation");
        notifyParams = notifyPage.getProperty("pyCallParams");
      }
      else if (notificationOption.equals("USE_CASE_POLICY"))
      {
       // Case-policy code is emitted only for WorkList implementations. It asks the case type for
       // settings and runs Work-.pzCaseNotification when email or push is enabled and the assignee
       // is not the current user, backing out the worst step status if that activity is not found.
       String assignmentType = pg_ModelTask.getString(".pyImplementation");
       if(assignmentType.equals("WorkList")){
       fua.addCode("\t\t\t\t//The send notification option is set to USE CASE TYPE POLICY on this assignment. Call the case type to get the notification settings\n");
       fua.addCode("\t\t\tParameterPage notificationParams = new ParameterPage();\n");
       fua.addCode("\t\t\tpega_rules_utilities.pxCallCaseType(tools.getStepPage(), \"GETCASENOTIFICATIONS\", notificationParams);\n");
       fua.addCode("\t\t\tString isEmailNotificationEnabled = notificationParams.getString(\"EmailNotificationIsEnabled\");\n");
       fua.addCode("\t\t\tString isPushNotificationEnabled = notificationParams.getString(\"PushNotificationIsEnabled\"); \n");
       fua.addCode("\t\t\tif(isEmailNotificationEnabled != null){\n");
       fua.addCode("\t\t\t\tif(isEmailNotificationEnabled.equals(\"true\")||isPushNotificationEnabled.equals(\"true\") ){\n");
       fua.addCode("\t\t\t\t\t//Check if the current user is not same as the assignee\n");
       fua.addCode("\t\t\t\t\tString strCurrentUser = tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\");\n");
       fua.addCode("\t\t\t\t\tString strAssignee = pg_newAssignPage.getString(\".pxAssignedOperatorID\");\n");
       fua.addCode("\t\t\t\t\tif(!strCurrentUser.equals(strAssignee)){\n");
       fua.addCode("\t\t\t\t\t\tStringMap notificationKeys = new HashStringMap(); \n");
       fua.addCode("\t\t\t\t\t\tnotificationKeys.putString(\"pxObjClass\",\"Rule-Obj-Activity\");\n");
       fua.addCode("\t\t\t\t\t\tnotificationKeys.putString(\"pyClassName\",\"Work-\");\n");
       fua.addCode("\t\t\t\t\t\tnotificationKeys.putString(\"pyActivityName\",\"pzCaseNotification\");\n");
       fua.addCode("\t\t\t\t\t\ttry{\n");
       fua.addCode("\t\t\t\t\t\t\ttools.doActivity(notificationKeys,tools.getStepPage(),notificationParams);\n");
       fua.addCode("\t\t\t\t\t\t}\n");
       fua.addCode("\t\t\t\t\t\tcatch(com.lanritec.belvarex.pub.generator.RuleNotFoundException ex){\n");
       fua.addCode("\t\t\t\t\t\t\ttools.getStepStatus().backoutWorst();\n");
       fua.addCode("\t\t\t\t\t\t}\n");
       fua.addCode("\t\t\t\t\t}\n");
       fua.addCode("\t\t\t}\n");
       fua.addCode("\t\t\t}\n");
       }
       pyNotifyRule="";
      } else
      pyNotifyRule = "";
      
      if (pyNotifyRule.equals(""))
        notifyPage = null;
    }
    if (notifyPage == null)
    {
      // As with routers, the last notify modifier wins. A page found this way sets cpNotifyRule
      // and promptPages, while pyNotifyRule is filled only on the CUSTOM path above.
      for (Iterator mods = pyModifierRefs.iterator(); mods.hasNext();)
      {
        cpModifier = (ClipboardProperty)mods.next();
        String strModId = cpModifier.getName();
        pgModifier = pg_ModelProcess.getProperty(".pyModifiers(" + strModId + ")").getPageValue();
        if (isNotifyModifier(null, pgModifier, "Data-MO-Activity-Notify"))
          notifyPage = pgModifier;
      }

    }
    if (notifyPage != null)
    {
      cpNotifyRule = notifyPage.getProperty(".pyImplementation");
      promptPages = notifyPage.getProperty("pyPageAliases").getPageValue();
    }
    // The notify section runs only with a rule name; its aliases follow the same pattern, and the
    // same closing finally, as the routing ones.
    if (pyNotifyRule.length() > 0)
    {
      PassParameters(fua, notifyParams);
      if ((promptPages != null) && (!promptPages.isEmpty()))
      {
        if (promptPages.size() == 1)
          fua.addCode("\t\tObject notifyAliases = null;\n");
        else
          fua.addCode("\t\tObject[] notifyAliases = new Object[" + promptPages.size() + "];\n");
        fua.addCode("\t\ttry {\n");
        int count = 0;
        for (Iterator pageProps = promptPages.values().iterator(); pageProps.hasNext();)
        {
          ClipboardProperty prop = (ClipboardProperty)pageProps.next();
          String strPageAlias = prop.getName();
          if ((strPageAlias.equals("")) || (strPageAlias.equals("pyTempPlaceHolder")))
            continue;
          String strPageRef = prop.getStringValue();
          if (promptPages.size() == 1)
            fua.addCode("\t\t\tnotifyAliases = pega.setPageAlias(\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
          else
            fua.addCode("\t\t\tnotifyAliases[" + count + "]" + " = pega.setPageAlias(" + "\"" + strPageAlias + "\", " + "\"" + strPageRef + "\");\n");
          count++;
        }
        fua.addCode("\t\t\n");

      }
      // Design-time check of the notify activity in the work class; when found,
      // createNotifyReferences receives the notify call parameters.
      if (fua.isEditing())
        if (!pgFlow.getString("pyRuleAvailable").equals("Blocked"))
        {
          HashStringMap mapNotify = new HashStringMap();
          mapNotify.putString("pxObjClass", "Rule-Obj-Activity");
          mapNotify.putString("pyClassName", pgFlow.getString(".pyWorkClass"));
          mapNotify.putString("pyActivityName", pyNotifyRule);
          try
          {
            ClipboardPage pgNotify = fua.openRule(mapNotify, false);
            if (pgNotify == null)
            {
              String errMessage = "Database-Instance-NotFound" + "\t" + "Rule-Obj-Activity" + " " + mapNotify.getString("pyClassName") + "." + mapNotify.getString("pyActivityName");
              cpNotifyRule.addMessage(errMessage);
            }
            else
            {
              createNotifyReferences(fua, pgNotify, notifyParams, strWorkClass);
            }
          }
          catch (DatabaseException de)
          {
            cpNotifyRule.addMessage(de.getMessage());
          }
        }
      // traceString is reassigned to the notify activity so both notify trace events name it
      // rather than the routing rule.
      traceString = "\"Rule-Obj-Activity " + "\" + workPage.getClassName() + \"" + "." + pyNotifyRule + "\"";
      fua.addCode("\t\t// Flow Notify Start tracer message\n");
      fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t" + traceString + ",\n");
      fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\"Flow Notify Start\",\n");
      fua.addCode("\t\t\t\t\"\",\n");
      fua.addCode("\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\n");
      fua.addCode("\t\t// Run the notify activity (RunTaskActivity returns false if it encountered a flow problem)\n");
      fua.addCode("\t\tif (!RunTaskActivity(taskName, " + "\"" + pyNotifyRule + "\"" + " , workPage, newParamsPage))\n");
      fua.addCode("\t\t\treturn;\n");
      fua.addCode("\t\t// check for draft mode and non-existent rule\n");
      fua.addCode("\t\tif (bCalledNonExistentRule == true)\n");
      // The draft-mode flag is reset after the notify activity so it is false again once
      // notification is done.
      fua.addCode("\t\t\tbCalledNonExistentRule = false;\n");
      if ((promptPages != null) && (!promptPages.isEmpty()))
      {
        fua.addCode("\t\t} finally {\n");
        fua.addCode("\t\t\tpega.resetPageAlias(notifyAliases);\n");
        fua.addCode("\t\t}\n");
      }
      fua.addCode("\t\t\n");
      fua.addCode("\t\t// Flow Notify End tracer message\n");
      fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
      fua.addCode("\t\t\t\t" + traceString + ",\n");
      fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
      fua.addCode("\t\t\t\t\"Flow Notify End\",\n");
      fua.addCode("\t\t\t\t\"\",\n");
      fua.addCode("\t\t\t\tmFlowHandle,\n");
      fua.addCode("\t\t\t\ttaskName);\n");
      fua.addCode("\t\t\n");
    }
    // Every path that keeps an assignment ends here: the idle trace uses mFlowHandle as its trace
    // text, flowIdle is set, and the final brace closes the emitted method body.
    fua.addCode("\t\tLogTraceEvent(mRuleSet,\n");
    fua.addCode("\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\tflowName + \" - \" + taskName,\n");
    fua.addCode("\t\t\t\t\"Flow Idle\",\n");
    fua.addCode("\t\t\t\t\"\",\n");
    fua.addCode("\t\t\t\tmFlowHandle,\n");
    fua.addCode("\t\t\t\ttaskName);\n");
    fua.addCode("\t\tflowIdle = true;\n");
    fua.addCode("\t}\n");
    fua.addCode("\t\n");
  }

  /**
   * Indexes 4 and 2 are the entries read by getRuleSetForUnqualifiedVersion. pzGetMetaData hands
   * out this same array, so a caller writing into it changes what later calls see.
   */
  private static final String[] pzMetadataString = { "Task_Assignment", "RULE-UTILITY-FUNCTION FLOWFUA TASK_ASSIGNMENT #20210106T113010.908 GMT", "08-05-04", "20210106T113010.908 GMT", "Pega-ProcessEngine", "Final" };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  /**
   * Builds a new two-element array on each call, with index 4 of the metadata first and index 2
   * second.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  /**
   * First use reads cell 0; when empty it asks the bootstrap for a call site linking
   * findInPageList in pega_rules_utilities with the (String,String,ClipboardProperty)ArrayList
   * type and stores it. A LinkageError, including one rethrown from a failed bootstrap lookup, is
   * stored instead, so every later call rethrows that same error without retrying. invokeExact
   * needs the argument and cast types to match the MethodType exactly.
   */
  private static ArrayList findConnectorsForWait(String taskName, String connectionKey, ClipboardProperty connectors) {Linkage target = Linkage.cells.get(0);if (target == null) {try {target = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "findInPageList", findInPageListType(), "pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)"), null);} catch (LinkageError error) {target = Linkage.keep(0, null, error); }}try {return (ArrayList) ((CallSite) target.get()).getTarget().invokeExact(taskName, connectionKey, connectors);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Cell 1 holds the bootstrap handle itself, not a call site: linkFunction is looked up once with
   * bootstrapLinkType, and a reflective failure is converted by Linkage.failure into a
   * LinkageError that is cached like any other.
   */
  private static MethodHandle bootstrapHandle() {Linkage target = Linkage.cells.get(1);if (target == null) {try {target = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapLinkType()), null);} catch (ReflectiveOperationException find) {target = Linkage.keep(1, null, Linkage.failure(find));} catch (LinkageError find) {target = Linkage.keep(1, null, find); }}return (MethodHandle) target.get(); }
  /**
   * The bootstrap takes a Lookup, the function name, the expected MethodType and an Object[] of
   * extra values, and must return a CallSite.
   */
  private static MethodType bootstrapLinkType() {Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};return MethodType.methodType(CallSite.class, parameters); }
  private static MethodType findInPageListType() {Class<?>[] parameters = {String.class, String.class, ClipboardProperty.class};return MethodType.methodType(ArrayList.class, parameters); }
  /**
   * Each quote wrapper links the same quote--(String) target in pega_rules_default but keeps its
   * own cell, so each links, and caches any failure, independently on its first use.
   */
  private static String quoteMinutes(String pyMinutes) {Linkage target = Linkage.cells.get(2);if (target == null) {try {target = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(2, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyMinutes);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static MethodType stringToStringType() {Class<?>[] parameters = {String.class};return MethodType.methodType(String.class, parameters); }
  private static String quoteHours(String pyHours) {Linkage target = Linkage.cells.get(3);if (target == null) {try {target = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(3, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyHours);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteDays(String pyDays) {Linkage target = Linkage.cells.get(4);if (target == null) {try {target = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(4, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyDays);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteWeeks(String pyWeeks) {Linkage target = Linkage.cells.get(5);if (target == null) {try {target = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(5, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyWeeks);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteMonths(String pyMonths) {Linkage target = Linkage.cells.get(6);if (target == null) {try {target = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(6, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyMonths);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteYears(String pyYears) {Linkage target = Linkage.cells.get(7);if (target == null) {try {target = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(7, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyYears);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteWaitAction(String waitAction) {Linkage target = Linkage.cells.get(8);if (target == null) {try {target = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(8, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(waitAction);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Shared type for every isOrInheritsFrom wrapper: PublicAPI, the page to test and the class
   * name, returning a primitive boolean so invokeExact can return it unboxed.
   */
  private static MethodType isOrInheritsFromType() {Class<?>[] parameters = {PublicAPI.class, ClipboardPage.class, String.class};return MethodType.methodType(boolean.class, parameters); }
  /**
   * The generator passes null as the PublicAPI to every isOrInheritsFrom wrapper; the null goes to
   * the library function as is, with the class name in the third argument.
   */
  private static boolean isRouterModifier(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(9);if (target == null) {try {target = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(9, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isAssignment(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(10);if (target == null) {try {target = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(10, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isWorkList(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(11);if (target == null) {try {target = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(11, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isWorkBasket(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(12);if (target == null) {try {target = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(12, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Five-argument variant ending in a boolean. The descriptor string after
   * createReferencesForParameters-- is passed to the bootstrap unchanged and differs from the one
   * used by the four-argument wrappers.
   */
  private static void createRoutingReferences(FirstUseAssembler assembler, ClipboardPage routerPage, ClipboardProperty routingParams, String className, boolean targetAPI) {Linkage target = Linkage.cells.get(13);if (target == null) {try {target = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createReferencesForParameters", createRoutingRefsType(), "pega_rules_pegarulesutilities", "createReferencesForParameters--(9ce1eb0ac70676f8a514ea00342440fc"), null);} catch (LinkageError error) {target = Linkage.keep(13, null, error); }}try {((CallSite) target.get()).getTarget().invokeExact(assembler, routerPage, routingParams, className, targetAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static MethodType createRoutingRefsType() {Class<?>[] parameters = {FirstUseAssembler.class, ClipboardPage.class, ClipboardProperty.class, String.class, boolean.class};return MethodType.methodType(void.class, parameters); }
  private static boolean isSelectWorkList(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(14);if (target == null) {try {target = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(14, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isSelectWorkBasket(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(15);if (target == null) {try {target = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(15, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteOperator(String pyNewObjReference) {Linkage target = Linkage.cells.get(16);if (target == null) {try {target = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(16, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyNewObjReference);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isDotWorkList(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(17);if (target == null) {try {target = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(17, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isDotWorkBasket(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(18);if (target == null) {try {target = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(18, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteAssignTo(String pyNewObjReference) {Linkage target = Linkage.cells.get(19);if (target == null) {try {target = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(19, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyNewObjReference);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Links getSortedConnectors in pega_procom_flow; the result is cast to Vector to match
   * sortedConnectorsType exactly.
   */
  private static Vector getSortedConnectors(ClipboardPage flowDefinitionPage, String taskName) {Linkage target = Linkage.cells.get(20);if (target == null) {try {target = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSortedConnectors", sortedConnectorsType(), "pega_procom_flow", "getSortedConnectors--(ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(20, null, error); }}try {return (Vector) ((CallSite) target.get()).getTarget().invokeExact(flowDefinitionPage, taskName);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static MethodType sortedConnectorsType() {Class<?>[] parameters = {ClipboardPage.class, String.class};return MethodType.methodType(Vector.class, parameters); }
  private static String quoteTaskStatus(String pyTaskStatus) {Linkage target = Linkage.cells.get(21);if (target == null) {try {target = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(21, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyTaskStatus);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteCascadeAction(String pyTaskStatus) {Linkage target = Linkage.cells.get(22);if (target == null) {try {target = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(22, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pyTaskStatus);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Links escapeSpecialCharsAndQuote in pega_rules_utilities in cell 23; used only for the
   * TaskLabel literal.
   */
  private static String escapeAndQuoteLabel(String name) {Linkage target = Linkage.cells.get(23);if (target == null) {try {target = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(23, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(name);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Shares its target and type with createNotifyReferences but uses cell 24 against cell 33, so
   * each links separately.
   */
  private static void createActivityReferences(FirstUseAssembler assembler, ClipboardPage pgActivity, ClipboardProperty routingParams, String className) {Linkage target = Linkage.cells.get(24);if (target == null) {try {target = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createReferencesForParameters", createRefsType(), "pega_rules_pegarulesutilities", "createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"), null);} catch (LinkageError error) {target = Linkage.keep(24, null, error); }}try {((CallSite) target.get()).getTarget().invokeExact(assembler, pgActivity, routingParams, className);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static MethodType createRefsType() {Class<?>[] parameters = {FirstUseAssembler.class, ClipboardPage.class, ClipboardProperty.class, String.class};return MethodType.methodType(void.class, parameters); }
  /**
   * The two unquote wrappers, cells 25 and 26, link unquote--(String) in pega_rules_default and
   * are applied to the skip entries' when rule and flow action names.
   */
  private static String unquoteWhenRule(String pySkipWhenRule) {Linkage target = Linkage.cells.get(25);if (target == null) {try {target = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "unquote", stringToStringType(), "pega_rules_default", "unquote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(25, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pySkipWhenRule);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String unquoteFlowActionName(String pySkipFlowActionName) {Linkage target = Linkage.cells.get(26);if (target == null) {try {target = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "unquote", stringToStringType(), "pega_rules_default", "unquote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(26, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(pySkipFlowActionName);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Same target and type as findConnectorsForWait but cell 27, so the skip checks link on their
   * own first use.
   */
  private static ArrayList findConnectorsForSkip(String taskName, String connectionKey, ClipboardProperty connectors) {Linkage target = Linkage.cells.get(27);if (target == null) {try {target = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "findInPageList", findInPageListType(), "pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)"), null);} catch (LinkageError error) {target = Linkage.keep(27, null, error); }}try {return (ArrayList) ((CallSite) target.get()).getTarget().invokeExact(taskName, connectionKey, connectors);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteSkipWhenRule(String skipWhenRule) {Linkage target = Linkage.cells.get(28);if (target == null) {try {target = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(28, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(skipWhenRule);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteElseWhenRule(String skipWhenRule) {Linkage target = Linkage.cells.get(29);if (target == null) {try {target = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(29, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(skipWhenRule);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteSkipActionName(String skipFlowActionName) {Linkage target = Linkage.cells.get(30);if (target == null) {try {target = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(30, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(skipFlowActionName);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static String quoteSkipTaskStatus(String skipFlowActionName) {Linkage target = Linkage.cells.get(31);if (target == null) {try {target = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);} catch (LinkageError error) {target = Linkage.keep(31, null, error); }}try {return (String) ((CallSite) target.get()).getTarget().invokeExact(skipFlowActionName);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static boolean isNotifyModifier(PublicAPI baseAPI, ClipboardPage candidateAPI, String desiredAPI) {Linkage target = Linkage.cells.get(32);if (target == null) {try {target = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);} catch (LinkageError error) {target = Linkage.keep(32, null, error); }}try {return (boolean) ((CallSite) target.get()).getTarget().invokeExact(baseAPI, candidateAPI, desiredAPI);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  private static void createNotifyReferences(FirstUseAssembler assembler, ClipboardPage pgNotify, ClipboardProperty notifyParams, String className) {Linkage target = Linkage.cells.get(33);if (target == null) {try {target = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createReferencesForParameters", createRefsType(), "pega_rules_pegarulesutilities", "createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"), null);} catch (LinkageError error) {target = Linkage.keep(33, null, error); }}try {((CallSite) target.get()).getTarget().invokeExact(assembler, pgNotify, notifyParams, className);} catch (Throwable throwable) {throw Linkage.pass(throwable); }}
  /**
   * Cells holds 34 slots, indexes 0 to 33. keep uses compareAndSet, so concurrent first calls
   * agree on one Linkage and a losing result is discarded; get rethrows a stored error. site
   * accepts only a CallSite whose target type equals arguments[2], the MethodType; other
   * Throwables are wrapped in BootstrapMethodError, itself a LinkageError, so callers cache it.
   * failure maps reflective exceptions to matching LinkageErrors, and pass rethrows any Throwable
   * unchanged so call sites can write it as a throw statement.
   */
  private static final class Linkage {static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(34);final Object value;final LinkageError error;Linkage(Object value, LinkageError error) {this.value = value;this.error = error; }static Linkage keep(int cell, Object value, LinkageError error) {cells.compareAndSet(cell, null, new Linkage(value, error));return cells.get(cell); }Object get() {if (error != null) {throw error; }return value; }static Object site(MethodHandle bootstrap, Object... arguments) {try {Object made = bootstrap.invokeWithArguments(arguments);if (!(made instanceof CallSite)) {throw new ClassCastException(); }if (!((CallSite) made).getTarget().type().equals(arguments[2])) {throw new WrongMethodTypeException(); }return made; } catch (Error fault) {throw fault; } catch (Throwable fault) {throw new BootstrapMethodError(fault); }}static Object constant(MethodHandle bootstrap, Object... arguments) {try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError(); }return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error fault) {throw fault; } catch (Throwable fault) {throw new BootstrapMethodError(fault); }}static LinkageError failure(ReflectiveOperationException find) {if (find.getCause() instanceof LinkageError) {return (LinkageError) find.getCause(); }LinkageError converted = new IncompatibleClassChangeError(find.getMessage());if (find instanceof IllegalAccessException) {converted = new IllegalAccessError(find.getMessage()); }if (find instanceof NoSuchMethodException) {converted = new NoSuchMethodError(find.getMessage()); }if (find instanceof NoSuchFieldException) {converted = new NoSuchFieldError(find.getMessage()); }converted.initCause(find.getCause() == null ? find : find.getCause());return converted; }static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {throw (T) fault; }}
}
