/*
 * Generates Java source for an activity step that calls another activity, branches to it, or
 * invokes its evaluateRule activity, appending each statement to the FirstUseAssembler's code
 * buffer in the order the steps run. The step method name is first split into a target class and
 * activity name, and the target activity is looked up so its declared PROMPT pages and activity
 * type can be checked. Each page alias is then translated into a setPageAlias assignment, or a
 * runtime error block when its type is unusable. After that come the step page reference, the
 * activity class, the parameter page and the doActivity call, plus a branch marker for Branch
 * steps.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class FUAActivityStepHelper
{
  /** Copyright */
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Co.";
  /** Version */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FUAActivityStepHelper.java,v 1.35 2006/04/26 21:10:18 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(FUAActivityStepHelper.class);

  /**
   * Append Activity step
   *
   * @param aContext              The FUAActivityAssembler context object
   */
  public static void appendActivityStep(ActivityAssemblerContext aContext)
  {
    // Every addCode call appends to the same buffer, so the order of the blocks below is exactly
    // the order of statements in the generated method.
    FirstUseAssembler theFUA = aContext.mFUA;

    // Loop over all the Alias pages in the current step
    // build up code to add each Alias page

    ClipboardPage mStepDef = aContext.mCurrentStepContext.mStepDefinition;
    String mStepPPageClass = aContext.mCurrentStepContext.mStepPageClass;
    String mPPageClass = aContext.mPrimaryPageClass;
    String stepName = aContext.mCurrentStepContext.mStepMethodName;
    String stepNameLC = aContext.mCurrentStepContext.mStepMethodNameLC;
    boolean branching = false;
    boolean invokingRule = false;
    String actClass = null;
    String repeatBlockType = null;

    // Determine activity name
    if (stepNameLC.startsWith("branch"))
    {
      // The prefix test uses the lower-cased name, but the substring is taken from the original,
      // so the rest keeps its case: "Branch MyAct" gives "MyAct" (six characters dropped).
      branching = true;
      stepName = stepName.substring(6).trim();
    }
    else if (stepNameLC.startsWith("call"))
    {
      // "call" is four characters long, so "Call Data-Foo.Bar" gives "Data-Foo.Bar".
      stepName = stepName.substring(4).trim();
    }
    else if (stepNameLC.startsWith("rule"))
    {
      // Skip past the "rule " prefix
      //  everything after that is the Class of the Rule of which we invoke evaluateRule
      invokingRule = true;
      // Same four-character strip as for "call"; the remainder is treated as a class name and is
      // never split at a dot.
      stepName = stepName.substring(4).trim();
    }

    // Determine if is part of a Repeat-On block
    repeatBlockType = aContext.mCurrentStepContext.mRepeatTypeName;
    // actName is the activity name placed in the generated params map, in error messages and in
    // the prompt-class message.
    String actName = null;
    if (invokingRule)
    {
      // For a Rule step the name is the class whose evaluateRule activity is invoked
      actClass = stepName;
      actName = "evaluateRule";
    }
    else if (stepName.indexOf('.') >= 0)
    {
      // The split is at the first dot only, and only the name is trimmed: "Data-Foo.Bar.Baz" gives
      // class "Data-Foo" and name "Bar.Baz".
      actClass = stepName.substring(0, stepName.indexOf('.'));
      actName = stepName.substring(stepName.indexOf('.') + 1).trim();
    }
    else
    {
      // An empty class means the generated code decides the class at run time from the step page,
      // falling back to the primary page class.
      actClass = "";
      actName = stepName;
    }

    ClipboardPage targetActivity = null;
    // With an explicit class, only that class is passed to the lookup; otherwise both the step
    // page class and the primary page class are passed. The result can be null, and every later
    // use checks for that.
    if (actClass.length() > 0)
    {
      targetActivity = ActivityUtilityMethods.checkActivityInstance(actClass, null, actName, mStepDef.getProperty("pyStepsActivityName"), theFUA);
    }
    else
    {
      targetActivity = ActivityUtilityMethods.checkActivityInstance(mStepPPageClass, mPPageClass, actName, mStepDef.getProperty("pyStepsActivityName"), theFUA);
    }

    ClipboardProperty targetPAndC = null;
    if (targetActivity != null)
    {
      // The target's pages-and-classes list supplies the class each PROMPT page must have; it
      // stays null when the target was not found, which turns off prompt-class validation.
      targetPAndC = targetActivity.getIfPresent(".pyPagesAndClasses");
    }

    ClipboardPage pageAliases = mStepDef.getPage("pyStepsPageAliases");
    // The alias count decides whether previousAliases is written as a scalar or as an indexed
    // array element.
    int aliasCount = pageAliases.size();

    // Don't count the pyTempPlaceHolder entry
    if (aliasCount > 0)
    {
      // The placeholder entry is excluded here and skipped again in the loop, so it never produces
      // code or uses an index.
      if (pageAliases.containsKey("pyTempPlaceHolder"))
      {
        aliasCount--;
      }
    }

    if (aliasCount > 0)
    {
      Iterator iter = pageAliases.values().iterator();
      int idx = 0;
      // Loop over all the alias mappings in the current step
      // build up code to add each one.
      while (iter.hasNext())
      {
        ClipboardProperty alias = (ClipboardProperty) iter.next();
        String aliasName = alias.getName();

        if (aliasName.equals("pyTempPlaceHolder"))
        {
          continue;
        }


        String pageReference = alias.getStringValue();
        boolean skipGeneration = false;

        // An empty reference still yields a setPageAlias call, with the literal "" as its value,
        // and a message is attached to the alias.
        if (pageReference.length() == 0)
        {
          pageReference = "\"\"";
          alias.addMessage("Activity-PromptPageRefMissing\t" + aliasName);
        }
        else
        {
          // The translated code supplies setup statements (primary), the value expression
          // (tertiary) and type details; these drive the type-specific branches below.
          GeneratedCode newCode = FUAJavaGenerateHelper.translateExpression(pageReference, alias, null, theFUA, false);

          String evalPrimary = newCode.getPrimary();
          String evalTertiary = newCode.getTertiary();
          String evalDiagnosticPrimary = newCode.getDiagnosticPrimary();
          int generatedType = newCode.getGeneratedType();
          TypeCodesJava evalType = newCode.getTSJavaType();
          ImmutablePropertyInfo propInfo = newCode.getPropInfo();

          // Find the class declared for this prompt page in the target activity's pages and classes

          String targetPageClass = null;
          String actualPromptPageClass = null;
          ClassInfo targetClassInfo = null;
          boolean isValidPromptClass = true;

          // The labelled break stops at the first entry whose page name matches and whose mode is
          // PROMPT, so later duplicates are ignored. If none matches, targetPageClass stays null
          // and no class check is made.
          find_promptpage_class:
          {
            if (targetPAndC != null)
            {
              for (Iterator pAndCIter = targetPAndC.iterator(); pAndCIter.hasNext();)
              {
                ClipboardPage embeddedPAndC = ((ClipboardProperty) pAndCIter.next()).getPageValue();
                String pageName = embeddedPAndC.getString("pyPagesAndClassesPage");

                if (pageName.equals(aliasName))
                {
                  if (embeddedPAndC.getString("pyPagesAndClassesMode").equalsIgnoreCase("PROMPT"))
                  {
                    targetPageClass = embeddedPAndC.getString("pyPagesAndClassesClass");
                    break find_promptpage_class;
                  }
                }
              }
            }
          }

          if (targetPageClass != null)
          {
            Dictionary dictionary = theFUA.getDictionary();
            targetClassInfo = dictionary.getClassInfo(targetPageClass);
          }

          // Page values are passed as their reference string and String values via toString(); any
          // other Java type marks the alias to be skipped.
          if (generatedType == 1)
          {
            // Generate the alias value inline
            if (!evalDiagnosticPrimary.equals(evalTertiary))
            {
              theFUA.addCode(evalPrimary);
            }

            if (evalType == TypeCodesJava.CLIPBOARD_PAGE)
            {
              pageReference = evalTertiary;
              pageReference += ".getReference()";

              // This is the class the caller actually provides; isAncestorOf on the declared
              // PROMPT class must accept it, or the alias is flagged below.
              actualPromptPageClass = propInfo.getEmbeddedPageClass();

              if (targetClassInfo != null)
              {
                isValidPromptClass = targetClassInfo.isAncestorOf(actualPromptPageClass);
              }

            }
            else if (evalType == TypeCodesJava.STRING)
            {
              pageReference = evalTertiary;
              pageReference += ".toString()";
            }
            else
            {
              oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
              alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
              skipGeneration = true;
            }
          }
          else if (generatedType == 3)
          {

            if (evalType == TypeCodesJava.STRING)
            {
              TypeCodesPega pegaType = newCode.getTSPegaType();

              // For this generated type, a String is accepted only when its underlying type is
              // TEXT or INCLUDED_PAGE; anything else is rejected with a message stating that a
              // Page or String is required.
              if (pegaType == TypeCodesPega.TEXT ||
                  pegaType == TypeCodesPega.INCLUDED_PAGE)
              {
                // Generate the alias value inline
                if (!evalDiagnosticPrimary.equals(evalTertiary))
                {
                  theFUA.addCode(evalPrimary);
                }

                pageReference = evalTertiary;
              }
              else
              {
                oLog.error("Invalid datatype for param \"" + pageReference + "\": " + pegaType.getName());
                alias.addMessage("Invalid datatype for param \"" + pageReference + "\": " + pegaType.getName() + " - MUST be a Page or a String");
                skipGeneration = true;
              }
            }
            else if (evalType == TypeCodesJava.CLIPBOARD_PAGE)
            {
              // The string form is computed before the "param." prefix is stripped below, so the
              // translation still sees the full expression.
              GeneratedCode pageParamCode = FUAJavaGenerateHelper.getStringForExpression(pageReference, alias, theFUA, false);

              ClipboardProperty actualPAndC = theFUA.getDefinition().getIfPresent(".pyPagesAndClasses");
              if (actualPAndC != null)
              {
                Iterator actualPAndCIter = actualPAndC.iterator();
                // Strip the "param." prefix to match the pages-and-classes entry

                if (pageReference.startsWith("param."))
                {
                  // The prefix is removed so the name matches a pages-and-classes entry:
                  // "param.Cust" is looked up as "Cust".
                  pageReference = pageReference.substring("param.".length());
                }

                while (actualPAndCIter.hasNext())
                {
                  ClipboardProperty ppacProperty = (ClipboardProperty) actualPAndCIter.next();
                  ClipboardPage ppacItemPage = ppacProperty.getPageValue();
                  String ppacName = ppacItemPage.getString("pyPagesAndClassesPage");
                  if (ppacName.equals(pageReference))
                  {
                    // The first matching entry wins; if none matches, actualPromptPageClass stays
                    // null and no class check is made.
                    actualPromptPageClass = ppacItemPage.getString("pyPagesAndClassesClass");
                    break;
                  }
                }

                if (actualPromptPageClass != null && targetClassInfo != null)
                {
                  isValidPromptClass = targetClassInfo.isAncestorOf(actualPromptPageClass);
                }

              }

              // The stripped name was only needed for the lookup; the generated value is the
              // tertiary expression of the string form.
              pageReference = pageParamCode.getTertiary();
            }
            else
            {
              oLog.error("Invalid datatype for param \"" + pageReference + "\": " + evalType.getName());
              alias.addMessage("Invalid datatype for param \"" + pageReference + "\": " + evalType.getName() + " - MUST be a Page or a String");
              skipGeneration = true;
            }
          }
          else if (generatedType == 4)
          {
            if (evalType == TypeCodesJava.STRING)
            {
              if (!evalDiagnosticPrimary.equals(evalTertiary))
              {
                theFUA.addCode(evalPrimary);
              }

              // Look up the class of the referenced page in this activity's pages and classes
              ClipboardProperty actualPAndC = theFUA.getDefinition().getIfPresent(".pyPagesAndClasses");
              // This is the same lookup as the one above, but the reference is compared unchanged,
              // with no "param." stripping.
              if (actualPAndC != null)
              {
                Iterator actualPAndCIter = actualPAndC.iterator();
                while (actualPAndCIter.hasNext())
                {
                  ClipboardProperty ppacProperty = (ClipboardProperty) actualPAndCIter.next();
                  ClipboardPage ppacItemPage = ppacProperty.getPageValue();
                  String ppacName = ppacItemPage.getString("pyPagesAndClassesPage");
                  if (ppacName.equals(pageReference))
                  {
                    actualPromptPageClass = ppacItemPage.getString("pyPagesAndClassesClass");
                    break;
                  }
                }

                if (actualPromptPageClass != null && targetClassInfo != null)
                {
                  isValidPromptClass = targetClassInfo.isAncestorOf(actualPromptPageClass);
                }
              }

              pageReference = evalTertiary;
            }
            else
            {
              oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
              alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
              skipGeneration = true;
            }
          }
          else
          {
            // Generated types other than the three handled above always mark the alias to be
            // skipped.
            oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
            alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
            skipGeneration = true;
          }

          // An invalid class only adds a tab-separated message (actual class, alias, declared
          // class, activity name); code for the alias is still generated.
          if (!isValidPromptClass)
          {
            alias.addMessage("Invalid-PromptPageClass\t" + actualPromptPageClass + "\t" + aliasName + "\t" + targetPageClass + "\t" + actName);
          }

        }

        if (!skipGeneration)
        {
          theFUA.addCode("previousAliases");
          // Indices count only aliases whose code is generated: with three aliases where the
          // middle one is skipped, the assignments use [0] and [1].
          if (aliasCount > 1)
          {
            theFUA.addCode("[").append(idx).append("]");
            idx++;
          }
          theFUA.addCode(" = pega.setPageAlias(\"").append(aliasName).append("\", ").append(pageReference).append(");\n");
        }
        else
        {
          // A skipped alias becomes a block that throws when the generated code runs, so assembly
          // continues and the error appears only when the step executes.
          theFUA.addCode("{\n/*\n").append(
              "Invalid datatype for alias").append("\n*/\n").append(
              "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(
               "Invalid datatype for alias \\\"").append(pageReference).append("\\\"").append(
               "\");\n}\n");
        }
      }
    }

    // Outside a Repeat block the step page is fetched only if myStepPage is still null, so an
    // existing reference is reused.
    if (repeatBlockType == null)
    {
      // Generate code to grab the MyStepPage reference
      theFUA.addCode("if (myStepPage == null) {\n");
      ActivityUtilityMethods.generateStepPageReference(aContext,"myStepPage",false);
      theFUA.addCode("}\n");
    }


    if (branching)
    {
      theFUA.addCode("// Branching to Activity : ").append(stepName).append("\n");
    }
    else if (invokingRule)
    {
      theFUA.addCode("// Invoking evaluateRule Activity for class: ").append(stepName).append("\n");
    }
    else
    {
      theFUA.addCode("// Calling Activity : ").append(stepName).append("\n");
    }

    if (actClass.length() > 0)
    {
      // The step names the activity class explicitly
      theFUA.addCode("String activityClass = \"").append(actClass).append("\";\n");
    }
    else
    {
      // The emitted fallback chain is the step page's class, then the quoted primary page class if
      // that is null or empty.
      theFUA.addCode("String activityClass = null;\n");
      theFUA.addCode("if (myStepPage != null) {\n");
      theFUA.addCode("activityClass = myStepPage.getClassName();\n");
      theFUA.addCode("}\n");
      theFUA.addCode("if ((activityClass == null) || (activityClass.length() == 0)) { \n");
      theFUA.addCode("activityClass = ").append(StringUtils.quote(mPPageClass)).append(";\n").append("}\n");
    }

    String thisActivityType = aContext.mActivityType;
    if (targetActivity != null)
    {
      String targetActivityType = targetActivity.getString("pyActivityType");
      // A LOCATE activity may call only LOCATE activities, and a non-LOCATE activity may not call
      // one; a breach only adds a message, and the call is still generated. No check is made when
      // the target was not found.
      if (thisActivityType.equalsIgnoreCase("LOCATE"))
      {
        if (!targetActivityType.equalsIgnoreCase("LOCATE"))
        {
          mStepDef.getProperty("pyStepsActivityName").addMessage("Illegal invocation - Cannot invoke non-LOCATE activity: '" + actName + "' from a LOCATE activity");
        }
      }
      else
      {
        if (targetActivityType.equalsIgnoreCase("LOCATE"))
        {
          mStepDef.getProperty("pyStepsActivityName").addMessage("Illegal invocation - Cannot invoke LOCATE activity: '" + actName + "' from a non-LOCATE activity");
        }
      }
    }

    // Is the passin In parameters shared with the calling Activity ?
    ClipboardProperty passCurrentParamPage = mStepDef.getIfPresent(".pyPassCurrentParameterPage");
    // The doActivity call below uses newParamsPage, so both branches must leave that variable
    // declared.
    if (passCurrentParamPage != null && passCurrentParamPage.toBoolean() == true)
    {
      // Just pass in null for the paramsPage
      theFUA.addCode("ParameterPage newParamsPage = null;\n");
    }
    else
    {
      // Generate code building the parameter page for the call
      ActivityUtilityMethods.processScalarParameters(targetActivity, true, theFUA.addCode(""), aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsCallParams"), ActivityAssembler.createForEachParamsMap(aContext), theFUA);
    }

    // The activity class is passed as the runtime variable built above, while the activity name is
    // written in as a literal.
    theFUA.addCode(
        "HashStringMap params = new HashStringMap();\n" + "params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n" + "params.putString(\"pyClassName\", activityClass);\n" + "params.putString(\"pyActivityName\", \"").append(actName).append("\");\n\n");

    theFUA.addCode("tools.doActivity(params, myStepPage, newParamsPage);\n");

    if (branching)
    {
      // generate code for the branch instruction.
      theFUA.addCode("// Do not execute any more steps in this Activity\n");
      // This assignment is emitted after doActivity, so the target activity runs before the branch
      // ends the remaining steps.
      theFUA.addCode("nextBlock = \"***\";\n");
    }
  } // End appendActivityStep

  /**
   * Resolves a class by name and rethrows a missing class as NoClassDefFoundError carrying the
   * original message.
   */
  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  } // End class$

}
