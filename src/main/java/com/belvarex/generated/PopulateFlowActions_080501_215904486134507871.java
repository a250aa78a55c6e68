/*
 * Generates, as Java source text appended through the first-use assembler, two private methods per
 * circumstance that fill an assignment page with its flow actions. The static entry point reads
 * the assembler, the circumstance count and the flow definition from the context page. It then
 * emits a global-actions method built from the flow's local actions list, and a dispatcher that
 * chooses, by the last flow step, which shape's connector, local, global and case actions to add.
 * Two library functions, one quoting text and one reading a shape's type, are reached through call
 * sites that the nested holder class links on first use and caches, together with any linking
 * error, in a shared three-slot array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PopulateFlowActions_080501_215904486134507871 extends pega_processengine_flowfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);


  /**
   * Function entry point: the first argument must be the PublicAPI and the second the assembler
   * context page. The result is null because all output goes into the assembler's code buffer.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    PopulateFlowActions08_05_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
    return null;
  }

  public static final void PopulateFlowActions08_05_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");

    JavaGeneratorExtended generator = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");
    ClipboardPage assemblerContext = aAssemblerContext.getPage("pyAssemblerContext");
    // The circumstance count becomes a suffix on every emitted method name, so each circumstance
    // gets its own methods; for example, count 2 yields PopulateGlobalFlowActions_circum2 and
    // PopulateFlowActions_circum2.
    int aCircumstanceCount = (aAssemblerContext.getProperty("pyParamCircumstanceCount")).toInteger();



    fua.isEditing();
    ClipboardPage flowDefinitionPage = fua.getDefinition();
    // Both flags are read once and fixed into the emitted text: alphaSort chooses the final sort
    // or merge call, and localsAtTop sets the order in which action groups are added for
    // assignment shapes.
    boolean alphaSort = flowDefinitionPage.getProperty(".pyAlphaSortLocalActions").toBoolean();
    boolean localsAtTop = flowDefinitionPage.getProperty(".pyPlaceGlobalLocalsAtTop").toBoolean();

    // Populate global actions
    fua.addCode(new StringBuilder("\tprivate boolean[] PopulateGlobalFlowActions_circum").append(aCircumstanceCount).append("(boolean isFirstAction, boolean isFirstLocalAction)\n").toString());
    fua.addCode("\t{\n");
    fua.addCode("\t\t// Populate the common global (flow-wide) actions for this assignment; default to placing at bottom\n");
    // Each entry with a non-empty action name yields one block. The emitted code adds every such
    // action unless the GetSpecificAction parameter is set, in which case only the action whose
    // name matches it, ignoring case, is added. After the first successful AddFlowAction both
    // flags become false and stay false.
    ClipboardProperty cpGlobalLocals = flowDefinitionPage.getProperty(".pyLocalActions");
    for (Iterator itLocals = cpGlobalLocals.iterator(); itLocals.hasNext(); )
    {
      ClipboardProperty cpActionRef = (ClipboardProperty) itLocals.next();
      ClipboardPage pgAction = cpActionRef.getPageValue();
      String localAction = pgAction.getString(".pyActionName");
      if (localAction.equals("")) continue;
      // The quote library function turns the name into source text, which is spliced in where the
      // emitted code expects a String argument.
      localAction = quoteText(localAction);
      // The brace layout matters: this line opens a block that the brace emitted further down
      // closes, so the following else if pairs with this outer if and runs only when no specific
      // action was requested.
      fua.addCode(new StringBuilder("\t\tif (!tools.getParamValue(\"GetSpecificAction\").equals(\"\")){\n").toString());
      fua.addCode(new StringBuilder("\t\tif (tools.getParamValue(\"GetSpecificAction\").equalsIgnoreCase(").append(localAction).append("))\n").toString());
      fua.addCode(new StringBuilder("\t\tif (AddFlowAction(").append(localAction).append(", \"LocalAction\", isFirstAction, isFirstLocalAction))\n").toString());
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\tisFirstAction = false;\n");
      fua.addCode("\t\t\tisFirstLocalAction = false;\n");
      fua.addCode("\t\t}\n");
      fua.addCode("\t\t}\n");
      fua.addCode(new StringBuilder("\t\telse if (AddFlowAction(").append(localAction).append(", \"LocalAction\", isFirstAction, isFirstLocalAction))\n").toString());
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\tisFirstAction = false;\n");
      fua.addCode("\t\t\tisFirstLocalAction = false;\n");
      fua.addCode("\t\t}\n");

    }
    // The emitted method returns both flags as a two-element array, with index 0 for isFirstAction
    // and 1 for isFirstLocalAction, so callers get both updated values back.
    fua.addCode("\t\tboolean[] retParams = new boolean[2];\n");
    fua.addCode("\t\tretParams[0] = isFirstAction;\n");
    fua.addCode("\t\tretParams[1] = isFirstLocalAction;\n");
    fua.addCode("\t\treturn retParams;\n");
    fua.addCode("\t}\n");
    fua.addCode("\t\n");

    // Add flow actions for the assignment reached by the last flow step
    fua.addCode(new StringBuilder("\tprivate void PopulateFlowActions_circum").append(aCircumstanceCount).append("(String pyLastFlowStep, String strAssignmentPageName)\n").toString());
    fua.addCode("\t{\n");
    fua.addCode("\t\t// First find the assignment page\n");
    // At runtime a null or empty page name falls back to newAssignPage. If that page is not found,
    // a message is added to the work page and no actions are set.
    fua.addCode("\t\tif (strAssignmentPageName == null || strAssignmentPageName.equals(\"\"))\n");
    fua.addCode("\t\t\tstrAssignmentPageName = \"newAssignPage\";\n");
    fua.addCode("\t\tClipboardPage pg_newAssignPage = tools.findPage(strAssignmentPageName);\n");
    fua.addCode("\t\tif (pg_newAssignPage == null)\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\t// We were unable to find the assignment page; abort.\n");
    fua.addCode("\t\t\tworkPage.addMessage(\"The assignment page could not be found.\");\n");
    fua.addCode("\t\t\treturn;\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Next we need to remove any pre-existing actions\n");
    // Clearing the action list and every default-task property first makes each call rebuild the
    // page instead of adding to earlier actions.
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyAssignActions\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultActionIndex\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskStatus\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskHTML\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskValue\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskInstructions\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskInstructionsCaption\").removeFromClipboard();\n");
    fua.addCode("\t\tpg_newAssignPage.getProperty(\".pyDefaultTaskNextAssignment\").removeFromClipboard();\n");
    fua.addCode("\t\tboolean isFirstAction = true;\n");
    fua.addCode("\t\tboolean isFirstLocalAction = true;\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Now populate the flow and local actions for this assignment\n");

    // doneFirst records whether any branch has been emitted, so the first qualifying shape opens
    // an if and each later one an else if, forming one chain keyed on pyLastFlowStep.
    boolean doneFirst = false;
    Iterator taskEnum = null;

    ClipboardProperty pyShapeInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes");
    // loop thru tasks
    for (taskEnum = pyShapeInfo.iterator(); taskEnum.hasNext(); )
    {
      ClipboardProperty task = (ClipboardProperty) taskEnum.next();
      ClipboardPage taskPage = task.getPageValue();
      String taskType = taskTypeOf(taskPage);
      // Only ASSIGNMENT and INVOKE shapes get a branch; entries named empty and all other types
      // are skipped. For example, shapes A1 (ASSIGNMENT), U1 (another type) and S1 (INVOKE) emit
      // if A1 … else if S1.
      if (task.getName().equals("empty") || (!(taskType.equals("ASSIGNMENT")) && !(taskType.equals("INVOKE"))))
        continue;

      if (!doneFirst)
      {
        fua.addCode(new StringBuilder("\t\tif (pyLastFlowStep.equals(\"").append(task.getName()).append("\"))\n").toString());
        doneFirst = true;
      }
      else
      {
        fua.addCode(new StringBuilder("\t\telse if (pyLastFlowStep.equals(\"").append(task.getName()).append("\"))\n").toString());
      }

      fua.addCode("\t\t{\n");
      // The emitted call to the shape's connector method sets the flags: if it added anything,
      // isFirstAction becomes false; otherwise isFirstLocalAction does.
      fua.addCode(new StringBuilder("\t\t\tif (TaskFlowActions_").append(task.getName()).append("_circum").append(aCircumstanceCount).append("(pg_newAssignPage))\n").toString());
      fua.addCode("\t\t\t\tisFirstAction = false;\n");
      fua.addCode("\t\t\telse\n");
      fua.addCode("\t\t\t\t// If none of the connector flow actions could be added, we will\n");
      fua.addCode("\t\t\t\t// (a) not show the separator bar (set isFirstLocalAction to false)\n");
      fua.addCode("\t\t\t\t// (b) show the first local action as the default flow action (isFirstAction is already true)\n");
      fua.addCode("\t\t\t\tisFirstLocalAction = false;\n");
      fua.addCode("\t\t\tboolean[] retParams;\n");

      // Only assignment shapes also get local, global and case actions; an INVOKE branch ends
      // after its connector actions.
      if (taskType.equals("ASSIGNMENT"))
      {
        // With localsAtTop the emitted order is case actions, global actions, then the shape's own
        // local actions. Otherwise it is the shape's local actions, global actions, then case
        // actions, and each step passes its returned flags on to the next.
        if (localsAtTop)
        {
          fua.addCode(new StringBuilder("\t\t\tretParams = PopulateCaseFlowActions(isFirstAction, isFirstLocalAction, ").append(localsAtTop).append(");\n").toString());
          fua.addCode("\t\t\tisFirstAction = retParams[0];\n");
          fua.addCode("\t\t\tisFirstLocalAction = retParams[1];\n");
          fua.addCode(new StringBuilder("\t\t\tretParams = PopulateGlobalFlowActions_circum").append(aCircumstanceCount).append("(isFirstAction, isFirstLocalAction);\n").toString());
          fua.addCode("\t\t\tisFirstAction = retParams[0];\n");
          fua.addCode("\t\t\tisFirstLocalAction = retParams[1];\n");
        }
        // This call is emitted in both orders; only the surrounding steps move before or after it.
        fua.addCode(new StringBuilder("\t\t\tretParams = TaskLocalActions_").append(task.getName()).append("_circum").append(aCircumstanceCount).append("(pg_newAssignPage, isFirstAction, isFirstLocalAction);\n").toString());
        if (!localsAtTop)
        {
          fua.addCode("\t\t\tisFirstAction = retParams[0];\n");
          fua.addCode("\t\t\tisFirstLocalAction = retParams[1];\n");
          fua.addCode(new StringBuilder("\t\t\tretParams = PopulateGlobalFlowActions_circum").append(aCircumstanceCount).append("(isFirstAction, isFirstLocalAction);\n").toString());
          fua.addCode("\t\t\tisFirstAction = retParams[0];\n");
          fua.addCode("\t\t\tisFirstLocalAction = retParams[1];\n");
          fua.addCode(new StringBuilder("\t\t\tretParams = PopulateCaseFlowActions(isFirstAction, isFirstLocalAction, ").append(localsAtTop).append(");\n").toString());
        }



        // Generate code that sets ".pxFormName" on the assignment page
        {
          //Get the name of the work form
          // We look to see if the view policy of the called flow is the case policy.
          ClipboardProperty propFormName = taskPage.getProperty(".pyCallParams.HarnessPurpose");
          ClipboardProperty propFormPolicy = taskPage.getProperty(".pyCallParams.ViewPolicy");

          // formName ends up holding Java source text rather than the name itself: either a
          // runtime call or the translated HarnessPurpose expression.
          String formName = "";
          boolean isCaseTypePolicy = false;
          boolean HasUAError = false;

          //if ViewPolicy is USE_CASE_POLICY set formName to "pega_processengine_workutilities.pzGetViewPurpose(tools.getPrimaryPage())"
          if (propFormPolicy != null)
          {
            String formPolicy = (String) propFormPolicy.getStringValue();
            if ("USE_CASE_POLICY".equalsIgnoreCase(formPolicy))
            {

              isCaseTypePolicy = true;

            }
          }


          if (isCaseTypePolicy)
          {
            // With the case policy, the form name is resolved when the generated code runs, from
            // the primary page.
            formName = "pega_processengine_workutilities.pzGetViewPurpose(tools.getPrimaryPage())";
          }
          else //use static 
          {
            formName = propFormName.getStringValue();
            // The first translation, with no property or generator, only checks for unresolved
            // assembly errors. When there are any, the expression is translated again against the
            // HarnessPurpose property and the form-name code is left out of this branch.
            HasUAError = fua.translateExpression(formName, null, null, true).getHasUnresolvedAssemblyError();
            if (HasUAError)
            {

              fua.translateExpression(formName, propFormName, fua.getStringCodeGenerator(), true);
            }
            else
            {
              // The tertiary text of the generated code is what gets spliced into the emitted
              // assignment below.
              CodeGenerator theCodeParam = fua.getJavaForExpression(formName, propFormName, fua.getStringCodeGenerator(), true);
              formName = theCodeParam.getTertiary();
            }
          }

          if (!HasUAError)
          {

            // The emitted block sets .pxFormName only for a non-null, non-empty value. An
            // IllegalArgumentException from evaluating the expression ends the method through
            // ProblemFlow, unless draft mode is on, in which case it is ignored.
            fua.addCode("\t\t\ttry\n");
            fua.addCode("\t\t\t{\n");
            fua.addCode(new StringBuilder("\t\t\t\tString formName = ").append(formName).append(";\n").toString());
            fua.addCode("\t\t\t\tif(formName != null && formName.length() > 0)\n");
            fua.addCode("\t\t\t\t{\n");
            fua.addCode("\t\t\t\tpg_newAssignPage.putString(\".pxFormName\", formName);\n");
            fua.addCode("\t\t\t}\n");
            fua.addCode("\t\t\t}\n");
            fua.addCode("\t\t\tcatch (java.lang.IllegalArgumentException e)\n");
            fua.addCode("\t\t\t{\n");
            fua.addCode("\t\t\t\tif (!bDraftMode)\n");
            fua.addCode("\t\t\t\t{\n");
            fua.addCode("\t\t\t\t\tProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
            fua.addCode("\t\t\t\t\treturn;\n");
            fua.addCode("\t\t\t\t}\n");
            fua.addCode("\t\t\t}\n");

          }

        }
      }

      // Closes this shape's branch, whatever its type.
      fua.addCode("\t\t}\n");
    }
    // When at least one branch was emitted, the missing-shape message becomes the final else. With
    // no qualifying shapes it is emitted without a condition and runs on every call.
    if (doneFirst)
      fua.addCode("\t\telse\n");


    // The message carries the last flow step and its label, separated by tabs, under the
    // Flow_AssignShapeMissing key.
    fua.addCode("\t\t\tcurrentFlow.getProperty(\".pyLastFlowStep\").addMessage(\"Flow_AssignShapeMissing\\t\" + pyLastFlowStep + \"\\t\" + currentFlow.getString(\".pyLastFlowStepLabel\"), \"pyMessageLabel\");\n");
    fua.addCode("\t\t\n");
    // The closing step is chosen at generation time: sorting when the flow asks for alphabetical
    // local actions, merging otherwise.
    if (alphaSort)
      fua.addCode("\t\tpega_processengine_flowutilities.sortLocalActions(pg_newAssignPage, tools);\n");
    else
      fua.addCode("\t\tpega_processengine_flowutilities.pzMergeLocalActions(pg_newAssignPage, tools);\n");
    fua.addCode("\t}\n");
    fua.addCode("\n");


  }

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = {"PopulateFlowActions", "RULE-UTILITY-FUNCTION FLOWFUA POPULATEFLOWACTIONS #20200302T111104.178 GMT", "08-05-01", "20200522T155441.225 GMT", "Pega-ProcessEngine", "Final"};

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array from the fifth and third metadata entries, in that order.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  // Calls the library function pega_rules_default.quote through a lazily linked call site
  private static String quoteText(String text)
  {
    // Slot 0 caches the quote call site, and null means it is not linked yet. Racing threads may
    // each link it, but keep stores only the first result and returns that to all of them.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The bootstrap receives the lookup, the name quote, the expected type, and the library
        // and signature strings. site rejects any result that is not a call site of exactly that
        // type.
        linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)"), null);
      }
      catch (LinkageError error)
      {
        // A linking error is cached too, so every later call rethrows that same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact requires the cast and the single String argument to match the site's
      // (String)String type exactly, or it throws WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the original throwable unchanged, checked ones included, without wrapping
      // it.
      throw Linkage.pass(thrown);
    }
  }

  // Bootstrap method that links library function calls
  private static MethodHandle linkHandle()
  {
    // Slot 1 caches the bootstrap handle that both call sites share, so on success it is looked up
    // at most once.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective failures are converted to the matching LinkageError so they fit the cached
        // error field.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    // Lookup, name and type, plus an array for the remaining arguments, returning a CallSite,
    // which is the shape an invokedynamic bootstrap takes.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType quoteType()
  {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Calls the library function pega_procom_flowfua.getTaskType through a lazily linked call site
  private static String taskTypeOf(ClipboardPage taskPage)
  {
    // Same caching as quoteText, using slot 2 and a (ClipboardPage)String type.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "getTaskType", taskTypeType(), "pega_procom_flowfua", "getTaskType--(ClipboardPage)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(taskPage);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType taskTypeType()
  {
    Class<?>[] parameters = {ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Holds a linked value or the error that linking it raised
  private static final class Linkage
  {
    /**
     * One slot per linked item: 0 is the quote site, 1 the bootstrap handle, 2 the getTaskType
     * site. Slots only go from null to a value, never back.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet leaves an existing entry in place, so the value returned is whichever was
      // stored first, possibly by another thread.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A cached failure is rethrown on every access.
      if (error != null)
      {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
        {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType, because both callers pass the lookup, name and
        // type first.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Accepts only a bootstrap with at least two parameters whose first is a Lookup. Its
        // result is then run through an identity handle for the class in arguments[2], so a value
        // of the wrong type fails there.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError already held as the cause is returned as it is.
      if (thrown.getCause() instanceof LinkageError)
      {
        return (LinkageError) thrown.getCause();
      }
      // Defaults to IncompatibleClassChangeError, and access, missing-method and missing-field
      // cases get their specific subclasses. The cause is set to the original cause when there is
      // one, otherwise to the exception itself.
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

    /**
     * The cast to T is erased, so the throwable is thrown as it is while the compiler treats it as
     * unchecked. The RuntimeException return type only lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
}
