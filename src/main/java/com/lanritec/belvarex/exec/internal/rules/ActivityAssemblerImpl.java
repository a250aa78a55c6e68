/*
 * Builds the Java source of an activity rule's generated class by appending text through the
 * FirstUseAssembler held in an ActivityAssemblerContext. A caller emits the header
 * (methodHeaderImpl or its collection variant), then methodInitImpl opens a try block,
 * methodBodyImpl emits prompt-page checks, gathers parameters and local variables into the context
 * and generates the steps, methodCloseImpl emits the catch and finally clauses, and
 * methodFinishImpl closes perform and emits the supporting members. The context's mLocalVariables
 * and mParameterVariables maps are filled during the body and read during the finish, so the body
 * must be generated before methodFinishImpl runs. Step code goes to the support section, and long
 * runs of steps are split into separate methods.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds only static methods; all state lives in the ActivityAssemblerContext passed to each call,
 * so one context must carry a single definition from header to finish.
 */
class ActivityAssemblerImpl
{
  private static final String VERSION = ModuleVersion.register(
      "$Id: ActivityAssemblerImpl.java 90851 2014-05-26 19:15:43Z SampleUser $");

  private static final LogHelper oLog = new LogHelper(ActivityAssemblerImpl.class);

  /**
   * Because this is a compile-time constant true, every consolidation branch in generateSteps is
   * active: step sizes are tracked and oversized or prematurely ended step methods are split.
   */
  private static final boolean gPerformStepConsolidation = true;

  /**
   * Assemble-time verification of step label references.
   */
  private static void verifyStepLabels( ActivityAssemblerContext aContext )
  {
    ClipboardProperty referenceProperty;
    String referenceLabel;

    // Each unresolved reference gets a message on its own property instead of an exception, so one
    // pass reports every missing label; a label counts as found only if it is already in
    // mStepLabels.
    Iterator i = aContext.mStepLabelReferences.iterator();

    while (i.hasNext())
    {
      referenceProperty = (ClipboardProperty) i.next();
      referenceLabel = referenceProperty.getStringValue().trim();

      // Labels are trimmed first, so a reference of only spaces becomes empty and is skipped
      // rather than reported.
      if (referenceLabel.length() > 0)
      {
        if (! aContext.mStepLabels.contains(referenceLabel))
        {
          referenceProperty.addMessage("StepLabelNotFound\t" + referenceLabel);
        }
      }
    }
  }

  public static String getConstructorBodyImpl(ActivityAssemblerContext aContext)
  {
    // Produces the generated constructor body, which is the single tab-indented call
    // cleanForReuse(aContext); so a new instance starts from the same reset state as a reused one.
    StringBuilder sb = StringBuilderFactory.acquire(1024);
    sb.append("\t\tcleanForReuse(aContext);\n");
    // The text is copied out before the builder is handed back with release, so the returned
    // string does not depend on the builder afterwards.
    String strReturnVal = sb.substring(0,sb.length());
    StringBuilderFactory.release(sb);
    return strReturnVal;
  }

  public static void methodHeaderImpl(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    ClipboardPage activityDefinitionPage = theFUA.getDefinition();

    // The primary page class is taken from the definition's pyClassName; methodInitImpl sets it
    // again from the same property.
    aContext.mPrimaryPageClass = activityDefinitionPage.getString("pyClassName");

    // Opens perform(); its closing brace is emitted by methodFinishImpl.
    theFUA.addCode("\n" + "public void perform() {\n");
  }

  public static void methodHeaderImplForCollection(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;

    // For collections a getRules method is emitted ahead of perform; it just runs perform and
    // returns null, then the normal header follows.
    theFUA.addCode("\n" + "public List getRules() { perform(); return null; }\n");

    methodHeaderImpl(aContext);
  }

  /*
  * methodInitImpl
  * Opens the try block of the generated perform method. Parse rules start
  * their timer; collections emit a rule coverage trace event.
  */
  static void methodInitImpl(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    ClipboardPage activityDefinitionPage = theFUA.getDefinition();

    aContext.mPrimaryPageClass = activityDefinitionPage.getString("pyClassName");

    // This try is closed by the catch and finally clauses that methodCloseImpl emits, so the two
    // must always be called as a pair.
    theFUA.addCode("try {\n");
    String myPxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
    if ("Rule-Parse-Structured".equals(myPxObjClass))
    {
      // The parse timer started here is stopped in the finally block that methodCloseImpl emits
      // for the same pxObjClass.
      theFUA.addCode("pega.incrementParseRuleCount();\n");
      theFUA.addCode("pega.startParseRuleTimer();\n");
    }
    else if ("Rule-Declare-Collection".equals(myPxObjClass))
    {
      String sTraceID = "oTraceInfo_0";
      try
      {
        // Looks up the trace info variable name registered for this definition's database handle.
        sTraceID = ((Assembler)theFUA).getManager().getTraceInfoIDForKey(theFUA.getThread().getDatabase().getHandle( theFUA.getDefinition() ));
      }
      catch (DatabaseException e)
      {
      }

      // If the lookup threw a DatabaseException, returned null or returned an empty string, the
      // generated code falls back to the default variable name, so the emitted trace call always
      // names some variable.
      if ( sTraceID == null || "".equals(sTraceID) )
      {
        sTraceID = "oTraceInfo_0";
      }

      // check if we need to trace
      theFUA.addCode("if (pega.isTraceEnabled(\"Rule Coverage\"," + sTraceID + ")){\n");
      // The generated coverage event is logged only when the tracer is enabled for Rule Coverage
      // with that trace info, and it passes the primary page and the current parameter page.
      theFUA.addCode("\t" + "pega.logTraceEvent(\"Rule Coverage\", \"Start Collection\", \"GOOD\", " + sTraceID + ","
          + sTraceID + ".getInsKey(), \"BEGIN COLLECTION\",false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);\n");
      theFUA.addCode("}\n");
    }
  }

  public static void methodBodyImpl(ActivityAssemblerContext aContext, int aCircumstanceCount)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    ClipboardPage activityDefinitionPage = theFUA.getDefinition();
    String pageName;
    String className;

    // Called before any context field is read here, such as mInsHandle and the step data used by
    // generateSteps.
    aContext.initializeNewDefinition(activityDefinitionPage, aCircumstanceCount);

    if (aContext.mInsHandle.length() > 0)
    {
      // The appends chain on the buffer returned by addCode; for circumstance 2 the generated code
      // gets pz_CurrentCircumstance = "2"; beside the quoted rule key.
      theFUA.addCode("pz_CurrentRuleKey = ").append("\"").append(aContext.mInsHandle).append("\";\n").append(
          "pz_CurrentCircumstance = \"").append(aCircumstanceCount).append("\";\n");
    }
    else
    {
      theFUA.addCode("Invalid handle. Could not generate perform method.");
    }

    // The prolog call opens an if block around the rest of the body; generateSteps emits its
    // closing brace after the last step.
    generateActivityPrologCall(aContext, aCircumstanceCount);

    // Initialize some vars here, before any local variables of the activity are declared.
    theFUA.addCode("ClipboardProperty pageRef = null;\n");
    theFUA.addCode("ClipboardProperty nextPage = null;\n");
    theFUA.addCode("java.util.Iterator myPageList = null;\n");
    theFUA.addCode("ClipboardPage thisStepPage = null;\n");
    theFUA.addCode("pz_Dictionary = tools.getThread().getDictionary();\n");

    // scan for any pages with Mode = Prompt
    Iterator iter = activityDefinitionPage.getProperty(".pyPagesAndClasses").iterator();
    // Tracks whether any Prompt page was found, so the header comment is emitted once and the
    // trailing blank line only when checks were written.
    boolean anySeen = false;
    while (iter.hasNext())
    {
      ClipboardPage pageSpec = ((ClipboardProperty) iter.next()).getPageValue();
      if ("Prompt".equals(pageSpec.getString("pyPagesAndClassesMode")))
      {
        // emit one-time comment if not already done
        if (! anySeen)
        {
          theFUA.addCode("\n" + "// verify prompted pages\n");
          anySeen = true;
        }

        // for the Prompt mode, the page must already be present in the clipboard
        pageName = pageSpec.getString("pyPagesAndClassesPage");
        className = pageSpec.getString("pyPagesAndClassesClass");
        // The generated check throws if the page is missing from the clipboard, or if its class is
        // not the declared class or a descendant; for a page Work that is missing, the runtime
        // message is Activity-PromptPageMissing, a tab, then Work.
        theFUA.addCode("thisStepPage = tools.findPage(\"").append(pageName).append("\");\n");
        theFUA.addCode("if (thisStepPage == null) {\n");
        theFUA.addCode("\tthrow new PRRuntimeError(\"Activity-PromptPageMissing" + "\\t").append(pageName).append("\");\n");
        theFUA.addCode("} else if (! tools.getDatabase().getClassDef(\"").append(className).append("\").isAncestorOf(thisStepPage.getClassName())) {\n");
        theFUA.addCode("\tthrow new PRRuntimeError(\"Activity-PromptPageWrongClass" + "\\t").append(pageName).append("\\t").append(
            className).append("\\t\" + thisStepPage.getClassName());\n");
        theFUA.addCode("}\n");
      }
    }

    if (anySeen)
    {
      theFUA.addCode("\n");
    }

    // Collect the required pages, parameters, and locals
    AssemblerHelperImpl.collectParameters(aContext, activityDefinitionPage, "Declare", aCircumstanceCount);
    AssemblerHelperImpl.collectParameters(aContext, activityDefinitionPage, "Define", aCircumstanceCount);
    collectLocalVariables(aContext, activityDefinitionPage);

    // Steps
    generateSteps(aContext, aCircumstanceCount);
  }

  /**
   * Emits the legacy API note when needed, sets pz_CurrentTraceInfo to the trace variable for the
   * rule key, and opens the prolog if block that wraps the step code.
   */
  private static void generateActivityPrologCall(ActivityAssemblerContext aContext, int aCircumstanceCount)
  {
    FirstUseAssembler theFUA = aContext.mFUA;

    if (aContext.mUsesLegacyAPI)
    {
      theFUA.addCode("pega.noteLegacyAPIUse();\n");
    }

    theFUA.addCode("pz_CurrentTraceInfo = ").append(((Assembler)theFUA).getManager().getTraceInfoIDForKey(aContext.mInsHandle)).append(";\n");
    theFUA.addCode("if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {\n");
  }

  public static void methodCloseImpl(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;

    // Catch clauses are tried in order: terminate and app runtime exceptions are rethrown
    // untouched, PRRuntimeException sets pxMethodStatus only if the activity has not already set
    // it, and any other RuntimeException always sets it; both of the last two call the step
    // exception handler with the current step number before rethrowing.
    theFUA.addCode("} catch (ActivityTerminateException ate) {\n");
    // The debug line is emitted only if debug logging is on while the class is assembled, so the
    // generated code differs with the generator's log level.
    if (oLog.isDebugEnabled())
    {
      theFUA.addCode("oLog.debug(\"Activity terminated\", ate);\n");
    }
    theFUA.addCode("throw ate; // Terminate all activity processing\n").append(
        "} catch (com.lanritec.belvarex.pub.PRAppRuntimeException arte) {\n").append(
            "throw arte;\n").append("} catch (PRRuntimeException prre) {\n").append(
                "if (!pz_methodStatusUpdated) {").append("pega.setThreadPropertyValue(\".pxMethodStatus\", prre.toString());}\n").append(
                    "pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);\n").append(
                        "throw prre;\n").append("} catch (RuntimeException re) {\n").append(
                            "pega.setThreadPropertyValue(\"").append(".pxMethodStatus\", re.toString());\n").append(
                                "pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);\n").append(
                                    "throw re;\n").append("} finally {\n");

    // The finally block pairs with methodInitImpl: parse rules stop their timer, automation
    // activities run their epilog, and every activity then runs activityEpilog before the block is
    // closed.
    String myPxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
    if ("Rule-Parse-Structured".equals(myPxObjClass))
    {
      theFUA.addCode("pega.stopParseRuleTimer();\n");
    }
    if (aContext.mActivityType.equals("AUTOMATION"))
    {
      theFUA.addCode("pega.automationEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);\n");
    }
    theFUA.addCode("pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);}\n");
  }

  public static void methodFinishImpl(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;

    // Closes the perform method opened in methodHeaderImpl.
    theFUA.addCode("} // end of perform definition\n\n");

    ((Assembler)theFUA).generateInit();
    ((Assembler)theFUA).generateDestroy();
    ((Assembler)theFUA).generateMayStart();

    // Members emitted between focusOnSupport and restoreFocus go to the support part of the class
    // rather than into perform.
    theFUA.focusOnSupport();

    // Add imports
    theFUA.addImport("com.lanritec.belvarex.priv.*");

    theFUA.addImport("Pega.*");

    theFUA.addImport("com.belvarex.generated.*");
    theFUA.addImport("java.util.Collection");
    theFUA.addImport("java.util.Map");
    theFUA.addImport("java.util.List");
    theFUA.addImport("java.util.Iterator");

    // cleanForReuse, emitted last, calls initializeStandardLocalVariables and
    // initializeUserLocalVariables, which the two preceding calls generate.
    emitStandardLocalVariables(aContext);
    emitInitializerForStandardLocalVariables(aContext);
    outputUserLocalVariables(aContext);
    outputParameterVariables(aContext);
    addCleanForReuseMethod(aContext);

    theFUA.restoreFocus();

    // Runs after generation so the definition page is stamped only once the full source has been
    // assembled.
    addJavaVersion(aContext);
  } // methodFinish

  /**
   * Decides at generation time whether the activity may run from the web; the answer is baked into
   * the isAllowedInWeb constant. A null context, definition or name gives false, an intranet node
   * always gives true, and otherwise the name must be allowed alone or together with the class
   * name.
   */
  private static boolean mayThisActivityStart(ActivityAssemblerContext aContext)
  {
    String strClassName;
    if (aContext == null || aContext.mActivityDefinition == null || aContext.mActivityName == null)
    {
      return false;
    }
    strClassName = aContext.mActivityDefinition.getString("pyClassName");

    if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.INTRANET)
    {
      return true;
    }

    return PREngineProvider.getSession().static_WebAllowedActivities().contains(aContext.mActivityName) || PREngineProvider.getSession().static_WebAllowedActivities().contains(strClassName, aContext.mActivityName);
  }

  private static void collectLocalVariables(ActivityAssemblerContext aContext,
      ClipboardPage aClipboardPage)
  {
    ClipboardPage thisVarPage = null;
    ClipboardProperty nextProperty = null;

    // Get the property reference which represents the set of pages.
    // Each page holds the name and type of one local variable. If no
    // type is given, then it's a string.
    ClipboardProperty pageRef = aClipboardPage.getProperty(".pyLocalParameters");

    Iterator myPageList = pageRef.iterator();

    while (myPageList.hasNext())
    {
      nextProperty = (ClipboardProperty) myPageList.next();
      thisVarPage = nextProperty.getPageValue(); // This is the page
                                                 // containing a single
                                                 // name/type pair for this
                                                 // local variable

      String varName = thisVarPage.getString(".pyParametersParamName");
      String varType = thisVarPage.getString(".pyParametersParamType");

      // Ignore blank lines
      if (varName.length() == 0)
      {
        continue;
      }

      // A missing type is reported on the variable's page and then treated as String, so
      // generation continues.
      if (varType.length() == 0)
      {
        thisVarPage.addMessage("FUAInstance-DefineLocalType\t" + varName);
        varType = "String"; // continue with a sensible default
      }

      // Handle name collisions, staying consistent across circumstances
      if (aContext.mLocalVariables.containsKey(varName))
      {
        String existingVarType = (String) aContext.mLocalVariables.get(varName);
        if (! varType.equals(existingVarType))
        {
          // Report the conflicting type rather than throwing; the first type is kept.
          aClipboardPage.addMessage("Rule-Message\tLocal param exists in another circumstance with different type");
          oLog.error("Rule-Message\tLocal param exists in another circumstance with different type");
        }
      }
      else
      {
        aContext.mLocalVariables.put(varName, varType);
      }
    } // while loop through local vars
  }

  public static void emitStandardLocalVariables(ActivityAssemblerContext aContext)
  {
    // addCode("") returns the buffer for the current focus, so these appends land in the support
    // section set up by methodFinishImpl.
    StringBuffer buf = aContext.mFUA.addCode("");

    buf.append("").append("public String nextBlock=\"\";\n").append(
        "boolean pz_Status = true;\n").append("boolean pz_methodStatusUpdated = false;\n").append(
            "private boolean debugIsOn=false;\n").append("private int forEachCounter = 0;\n").append(
                "private int pz_forEachSkipClass = 0;\n").append("private InfEngUtils infEngine = null;\n").append(
                    "ClipboardProperty nextProperty = null;\n").append("String pz_CurrentRuleKey = \"\";\n").append(
                        "String pz_CurrentCircumstance = \"\";\n").append("String pz_CurrentStepNum = \"\";\n").append(
                            "com.lanritec.belvarex.priv.tracer.ActivityTraceInfo pz_CurrentTraceInfo = null;\n");

    buf.append("String pz_thisPageClass = \"\";\n");

    // mayThisActivityStart is evaluated now, so web permission changes take effect only when the
    // class is generated again.
    buf.append("Dictionary pz_Dictionary = null;\n").append("private static final boolean isAllowedInWeb = ").append(
        mayThisActivityStart(aContext)).append(";\n").append("String statusReturnedFromNestedLoop = \"\";\n");

    String pxObjClass = aContext.mActivityClass;
    // The parse state field is added only for parse rules, judged here by mActivityClass rather
    // than the definition's pxObjClass.
    if ("Rule-Parse-Structured".equals(pxObjClass))
    {
      buf.append("private ParseState parseState = null;\n");
    }

    buf.append('\n');
  }

  public static void emitInitializerForStandardLocalVariables(ActivityAssemblerContext aContext)
  {
    StringBuffer buf = aContext.mFUA.addCode("");

    // Resets each standard field to the same value it is declared with, except isAllowedInWeb,
    // which is a constant, and parseState, which cleanForReuse sets; a field added to
    // emitStandardLocalVariables needs a matching reset here.
    buf.append("").append("public void initializeStandardLocalVariables() {\n").append(
        "\tnextBlock=\"\";\n").append("\tpz_Status = true;\n").append("\tpz_methodStatusUpdated = false;\n").append(
            "\tdebugIsOn=false;\n").append("\tforEachCounter = 0;\n").append("\tpz_forEachSkipClass = 0;\n").append(
                "\tinfEngine = null;\n").append("\tnextProperty = null;\n").append(
                    "\tpz_CurrentRuleKey = \"\";\n").append("\tpz_CurrentCircumstance = \"\";\n").append(
                        "\tpz_CurrentStepNum = \"\";\n").append("\tpz_CurrentTraceInfo = null;\n");

    buf.append("\tpz_thisPageClass = \"\";\n").append("\tpz_Dictionary = null;\n").append(
        "\tstatusReturnedFromNestedLoop = \"\";\n");

    buf.append("}\n\n");
  }

  /**
   * Makes three passes over the local variable names: field declarations, the
   * initializeUserLocalVariables reset method, and snapshotLocalVariables. A type decimal in any
   * letter case becomes BigDecimal; other type names match case-sensitively, and unknown types
   * start as null.
   */
  private static void outputUserLocalVariables(ActivityAssemblerContext aContext)
  {
    StringBuffer buf = aContext.mFUA.addCode("");
    String varType = null;
    String varName = null;
    Set keys = aContext.mLocalVariables.keySet();
    Iterator keyIterator = keys.iterator();
    while (keyIterator.hasNext())
    {
      varName = (String) keyIterator.next();
      varType = (String) aContext.mLocalVariables.get(varName);

      // Convert type to Java variant
      if (varType.equalsIgnoreCase("decimal"))
      {
        varType = "BigDecimal";
      }

      // For a local total of type Decimal this writes public BigDecimal total = BigDecimal.ZERO;.
      buf.append("public ").append(varType).append(' ').append(varName).append(" = ");
      if (varType.equals("String"))
      {
        buf.append("\"\"");
      }
      else if (varType.equals("boolean"))
      {
        buf.append("false");
      }
      else if (varType.equals("char"))
      {
        buf.append("' '");
      }
      else if (varType.equals("int"))
      {
        buf.append("0");
      }
      else if (varType.equals("double"))
      {
        buf.append("0.0");
      }
      else if (varType.equals("StringBuffer"))
      {
        buf.append("new StringBuffer()");
      }
      else if (varType.equals("BigDecimal"))
      {
        buf.append("BigDecimal.ZERO");
      }
      else
      {
        buf.append("null");
      }

      buf.append(";\n");
    }

    buf.append("\n");

    buf.append("public void initializeUserLocalVariables() {\n");

    // With no locals the reset method is still emitted with an empty body, since cleanForReuse
    // always calls it.
    if (keys.size() > 0)
    {
      keyIterator = keys.iterator();
      while (keyIterator.hasNext())
      {
        varName = (String) keyIterator.next();
        varType = (String) aContext.mLocalVariables.get(varName);

        // Convert type to Java variant
        if (varType.equalsIgnoreCase("decimal"))
        {
          varType = "BigDecimal";
        }

        buf.append('\t').append(varName).append(" = ");
        if (varType.equals("String"))
        {
          buf.append("\"\"");
        }
        else if (varType.equals("boolean"))
        {
          buf.append("false");
        }
        else if (varType.equals("char"))
        {
          buf.append("' '");
        }
        else if (varType.equals("int"))
        {
          buf.append("0");
        }
        else if (varType.equals("double"))
        {
          buf.append("0.0");
        }
        else if (varType.equals("StringBuffer"))
        {
          buf.append("new StringBuffer()");
        }
        else if (varType.equals("BigDecimal"))
        {
          buf.append("BigDecimal.ZERO");
        }
        else
        {
          buf.append("null");
        }

        buf.append(";\n");
      }
    }

    buf.append("}\n\n");

    buf.append("\n");

    buf.append("public StringMap snapshotLocalVariables() {\n");
    // With no locals the snapshot returns null; otherwise it returns null unless local variable
    // collection is enabled at run time.
    if (keys.size() == 0) 
    {
    buf.append("\treturn null;\n");
    }
    else
    {
	    buf.append("\tif (!pega.isLocalVariableCollectionEnabled()) {\n");
	    buf.append("\t\treturn null;\n");
	    buf.append("\t}\n\n");
	
	    // Build map of local variables
	    buf.append("\tStringMap smRetVal = new HashStringMap();\n");
	    keyIterator = keys.iterator();
	    while (keyIterator.hasNext())
	    {
	      varName = (String) keyIterator.next();
	      varType = (String) aContext.mLocalVariables.get(varName);
	
	      // Convert type to Java variant
	      if (varType.equalsIgnoreCase("decimal"))
	      {
	        varType = "BigDecimal";
	      }
	
	      buf.append("\tsmRetVal.putString(\"").append(varName).append("\", ");
	      // Primitive types are converted through their wrapper's toString, so an int count gives
	      // smRetVal.putString("count", Integer.toString(count)); every other type is null-checked
	      // and a null value is stored as LV_NULL_VALUE.
	      if (varType.equals("boolean"))
	      {
	        buf.append("Boolean.toString(").append(varName).append(")");
	      }
	      else if (varType.equals("char"))
	      {
	        buf.append("Character.toString(").append(varName).append(")");
	      }
	      else if (varType.equals("int"))
	      {
	        buf.append("Integer.toString(").append(varName).append(")");
	      }
	      else if (varType.equals("double"))
	      {
	        buf.append("Double.toString(").append(varName).append(")");
	      }
	      else
	      {
	        buf.append("(").append(varName).append(
	            " == null) ? com.lanritec.belvarex.priv.runtime.ITracerMetaData.LV_NULL_VALUE : ").append(
	            varName).append(".toString()");
	      }
	      buf.append(");\n");
	    }
	    buf.append("\treturn smRetVal;\n");
    }
    buf.append("}\n\n");
  }

  private static void outputParameterVariables(ActivityAssemblerContext aContext)
  {
    // With no parameters nothing is written, and cleanForReuse also emits no resets.
    if (aContext.mParameterVariables.isEmpty())
    {
      return;
    }

    StringBuffer buf = aContext.mFUA.addCode("");
    String paramName = null;
    Set keys = aContext.mParameterVariables.keySet();

    Iterator keyIterator = keys.iterator();

    while (keyIterator.hasNext())
    {
      paramName = (String) keyIterator.next();

      // Each parameter name gets a page field named pageParam_ plus the name, which cleanForReuse
      // sets back to null.
      buf.append("public ClipboardPage pageParam_").append(paramName).append(";\n");
    }
  }

  // Part of the generated code is a method that allows reuse of the
  // java object. This method resets all local variables to their default
  // state.
  private static void addCleanForReuseMethod(ActivityAssemblerContext aContext)
  {
    StringBuffer buf = aContext.mFUA.addCode("");
    buf.append("public void cleanForReuse(PegaAPI aContext) {\n");

    // tools and pega are assigned before the initializers, and infEngine is set after them because
    // initializeStandardLocalVariables clears it to null.
    buf.append("\ttools = (PublicAPI)aContext;\n");
    buf.append("\tpega = aContext;\n");
    buf.append("\tinitializeStandardLocalVariables();\n");
    buf.append("\tinitializeUserLocalVariables();\n");
    buf.append("\tinfEngine = pega == null ? null : pega.getInfEngUtils();\n");

    String pxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
    if ("Rule-Parse-Structured".equals(pxObjClass))
    {
      // For parse rules the parse state is read from the step page's pyParseState object, and is
      // left as it was when there is no step page.
      buf.append("\t\tClipboardPage stepPage = tools == null ? null : tools.getStepPage();\n");
      buf.append("\t\tif( stepPage != null ) {\n");
      buf.append("\t\t\tparseState = (ParseState)stepPage.getObject(\"pyParseState\");\n");
      buf.append("\t}\n");
    }

    if (! aContext.mParameterVariables.isEmpty())
    {
      String paramName = null;
      Set keys = aContext.mParameterVariables.keySet();

      Iterator keyIterator = keys.iterator();

      while (keyIterator.hasNext())
      {
        paramName = (String) keyIterator.next();

        buf.append("pageParam_").append(paramName).append(" = null;\n");
      }
    }

    buf.append("}\n");

  } // addCleanForReuseMethod

  /**
   * Emits each step's code into the support section and tracks how many characters the current
   * consolidated step method has grown to, so a run of steps can be split into a new method.
   * Commented-out steps are skipped everywhere, including when choosing which step starts the next
   * method.
   */
  private static void generateSteps(ActivityAssemblerContext aContext, int aCircumstanceCount)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    String stepSuffix = "_circum" + aCircumstanceCount;
    int methodStartPos = 0;
    int methodCurPos = 0;

    int stepNum = 0;
    String repeatTypeToUse = null;
    while (stepNum < aContext.mNumSteps)
    {
      aContext.setCurrentStepContext(stepNum);
      ActivityAssemblerStepContext stepContext = aContext.mCurrentStepContext;

      if (stepContext.mIsCommentedOut)
      {
        // Commented out steps do not generate any code
        stepNum++;
        continue;
      }

      // Split the consolidated method once it grows too large
      if (gPerformStepConsolidation && (! stepContext.mMustEndMethod) && ((methodCurPos - methodStartPos) > 200000))
      {
        oLog.infoForced(">>>>>> splitting consolidated step due to size = " + (methodCurPos - methodStartPos));

        stepContext.mMustEndMethod = true;
        // Only the next step that is not commented out is marked to start a new method.
        for (int nextStep = stepNum + 1; nextStep < aContext.mNumSteps; nextStep++)
        {
          ActivityAssemblerStepContext nextStepContext = aContext.mAllStepContext[nextStep];
          if (! nextStepContext.mIsCommentedOut)
          {
            nextStepContext.mMustStartNewMethod = true;
            break;
          }
        }
      }

      if (gPerformStepConsolidation && (stepContext.mMustStartNewMethod))
      {
        // Focus is still on perform here, so the call to the new step method is emitted into
        // perform before the step's code moves to the support section.
        FUAActivityRepeatHelper.appendJavaToCallStep(aContext, stepSuffix, true);
      }

      theFUA.focusOnSupport();

      if (gPerformStepConsolidation && stepContext.mMustStartNewMethod)
      {
        methodStartPos = theFUA.addCode("").length();
      }

      // Use the parent step's repeat type when this step has none.
      repeatTypeToUse = stepContext.mRepeatTypeName;
      if (null == repeatTypeToUse)
      {
        if (stepContext.mHasParentStep)
        {
          repeatTypeToUse = stepContext.mParentStep.mRepeatTypeName;
        }
      }
      ((Assembler)theFUA).setCurrentRepeatType(repeatTypeToUse);

      generateJavadocForActivityStep(aContext, theFUA.addCode(""));
      theFUA.setMyStepPageChecked(false);

      // A true result means the step ended its method early, which forces the same split as the
      // size limit.
      boolean prematureEnd = FUAActivityHelper.appendJavaForStep(aContext, stepSuffix);

      if (gPerformStepConsolidation && prematureEnd && (! stepContext.mMustEndMethod))
      {
        stepContext.mMustEndMethod = true;
        for (int nextStep = stepNum + 1; nextStep < aContext.mNumSteps; nextStep++)
        {
          ActivityAssemblerStepContext nextStepContext = aContext.mAllStepContext[nextStep];
          if (! nextStepContext.mIsCommentedOut)
          {
            nextStepContext.mMustStartNewMethod = true;
            break;
          }
        }
      }

      methodCurPos = theFUA.addCode("").length();

      if (gPerformStepConsolidation && stepContext.mMustEndMethod)
      {
        // Resetting the start to the current length makes the next measured size begin at zero for
        // the new method.
        methodStartPos = methodCurPos;
      }

      theFUA.restoreFocus();
      stepNum++;
    }

    // Closes the if block opened by the activityProlog call in generateActivityPrologCall.
    theFUA.addCode("} \n");

  } // generateSteps

  /**
   * Gen javadoc for the current activity step
   * 
   * @param aContext the assembler context holding the current step
   * @param aOut the buffer the javadoc is appended to
   */
  private static void generateJavadocForActivityStep(ActivityAssemblerContext aContext, StringBuffer aOut)
  {
    String theText = null;

    // generateSteps already skips commented-out steps; this guard keeps the method from writing
    // for one if called elsewhere.
    if (aContext.mCurrentStepContext.mIsCommentedOut)
    {
      return;
    }

    //
    // Page header
    aOut.append("/**\n");

    boolean haveFirstSentence = false;

    //
    // Description
    theText = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsDescription");
    if (null != theText)
    {
      if (theText.length() > 0)
      {
        aOut.append(" * ");
        aOut.append(theText);
        // haveFirstSentence is always false here, so a non-empty description always ends with a
        // period: Load data becomes Load data. followed by a paragraph break.
        if (! haveFirstSentence)
        {
          if (! theText.endsWith("."))
          {
            aOut.append('.');
          }

          haveFirstSentence = true;
        }
        aOut.append("\n * <p>\n");
      }
    }

    //
    // Step # [block name] methodname(page)
    aOut.append(" * ");

    // Step name and block
    aOut.append("Step ").append(aContext.mCurrentStepContext.mStepName).append(" ");
    theText = aContext.mCurrentStepContext.mStepBlockName;
    if (null != theText)
    {
      if (theText.length() > 0)
      {
        aOut.append("[");
        aOut.append(theText);
        aOut.append("] ");
      }
    }

    // Method name
    aOut.append("<code>");
    aOut.append(aContext.mCurrentStepContext.mStepMethodName);
    aOut.append("</code>");

    // Page name
    theText = aContext.mCurrentStepContext.mStepPageName;
    if (null != theText)
    {
      if (theText.length() > 0)
      {
        aOut.append(" [on page ");
        aOut.append(theText);
        aOut.append("] ");
      }
    }

    // Start a new line for the next step
    aOut.append("<br>\n");

    // Finish the comment
    aOut.append(" */\n");

  } // generateJavadocForActivityStep

  private static void addJavaVersion(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    ClipboardPage activityDefinitionPage = theFUA.getDefinition();

    // Records when the source was generated and a fixed generator version string on the definition
    // page.
    activityDefinitionPage.putString(".pyJavaGenerateTime", theFUA.getThread().getDateTimeUtils().getCurrentTimeStamp());
    activityDefinitionPage.putString(".pyJavaGenerateVersion", "03-01-01");
  }

} // class ActivityAssemblerImpl
