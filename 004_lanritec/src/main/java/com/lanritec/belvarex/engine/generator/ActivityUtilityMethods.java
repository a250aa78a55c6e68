/*
 * Static helpers for activity assembly that write Java source text into a FirstUseAssembler and,
 * while a rule is being edited, check that referenced rules exist. Most methods read the current
 * step's state from an ActivityAssemblerContext: step page name and class, named and repeating
 * parameters, and the primary page class. They translate user expressions through
 * FUAJavaGenerateHelper and emit statements with addCode, or into a caller's StringBuffer.
 * generateStepPageReference also stores its name array back into the context for later steps.
 * Lookup failures are attached to the offending ClipboardProperty as tab-separated messages,
 * except in the two rule-existence checks that rethrow a DatabaseException as a
 * PRRuntimeException.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*-----------------------------------------------------------------
//
//   Static helper methods used by ActivityAssembler.
//
//-----------------------------------------------------------------
*/

//  Turn off checkstyle tests.
//  CHECKSTYLEOFF TabCharacter
//  CHECKSTYLEOFF LineLength

public class ActivityUtilityMethods 
  {
  public static final String                    COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  /**
   * Registered with ModuleVersion while the class initialises; the string that call returns is
   * what the constant holds.
   */
  public static final String                    VERSION   = ModuleVersion.register("$Id: ActivityUtilityMethods.java,v 1.78 2007/04/05 19:19:31 devuser Exp $");

  /**
   * Static fields initialise in textual order, so activityUtilityMethodsClass is still null here.
   * The ternary therefore loads the class by name through loadClass and caches it in that field
   * before the logger is built.
   */
  private static final LogHelper          oLog = new LogHelper (ActivityUtilityMethods.activityUtilityMethodsClass == null ? (activityUtilityMethodsClass = loadClass ("com.lanritec.belvarex.engine.generator.ActivityUtilityMethods")) : ActivityUtilityMethods.activityUtilityMethodsClass);
  static Class activityUtilityMethodsClass;

  /**
   * Convenience form that writes the step page into the generated variable myStepPage and uses
   * if-present lookups, so a missing embedded page yields null rather than a page being created.
   */
  public static final String[] generateStepPageReference (ActivityAssemblerContext aContext)
    {
    return generateStepPageReference (aContext, "myStepPage", true);
    }

//===============================================================================
//
//  generateStepPageReference
//
//  Generates the Java expression to compute the name of the current step page given the
//  current step page prefix.  Creates (as needed) the once-per-step variable pzPrimPage
//  and inserts declarations of and assignments to stepPage.
//
  public static final String[] generateStepPageReference (ActivityAssemblerContext aContext, String aVarName, boolean aIfPresent)
    {
    // The returned slots are filled by the branches below. Slot 0 holds the quoted page name
    // expression and defaults to an empty literal. Slot 1 holds a Java expression that refers to
    // the page and defaults to "null". Slot 2 is set to "X" only when a computed page name is
    // non-empty. An empty or "primary" name leaves all three defaults unchanged.
    String[]                  allNames = {"\"\"", "null", ""};
    FirstUseAssembler         aFUA = aContext.mFUA;
    GeneratedCode             expectedType;
    StringBuffer              javaCode = null;
    String                    refName = aVarName;
    ClipboardProperty         theProp = aContext.mCurrentStepContext.mStepPageProperty;
    String                    theName = aContext.mCurrentStepContext.mStepPageName;
    // The lower-cased copy is used only for the case-insensitive checks against "primary",
    // "param." and "local."; the original spelling is kept for the code that is emitted.
    String                    theNameLC = StringUtils.toLowerCase(null, theName);
    ClipboardProperty         mActParm;

    // An empty step page name, or "primary" in any case, emits nothing, so the step runs against
    // the primary page with the default names.
    if (theName.length() > 0 && !theNameLC.equals("primary"))
      {
      String                    param;
      Iterator                  paramItr;
      ClipboardPage             cp;
      boolean                   locateComplete = false;
      GeneratedCode             newCode, refOnlyCode;
      String                    evalPrimary, evalTertiary, evalDiagnosticPrimary, refPrimary, refTertiary, refDiagnosticPrimary;
      int                       generatedType;

      // Pooled buffer; its text is copied into the assembler at the end of this block and the
      // buffer is then returned to the pool.
      javaCode = StringBufferFactory.acquire(2048);

      // A step page may name a Page-typed activity parameter, with or without the "param." prefix.
      // For example, "param.Cust" or "Cust", matched by a parameter Cust of type PAGE, emits
      // myStepPage = tools.findPage(tools.getParamValue("Cust")); and skips expression translation
      // entirely.
      if ((mActParm = aFUA.getParameters()) != null)
        {
        param = theName;
        
        // step page (required parameters) can be explicitly set using "param."
        if (theNameLC.startsWith("param."))
          {
          // Six is the length of "param.", so "param.Cust" becomes "Cust".
          param = theName.substring(6);
          }
        paramItr = mActParm.iterator();
        while (paramItr.hasNext())
          {
          cp = ((ClipboardProperty) paramItr.next()).getPageValue();
          // The parameter name must match exactly, while the type is compared ignoring case; the
          // first match ends the search.
          if (cp.getString("pyParametersParamName").equals(param) 
              && cp.getString("pyParametersParamType").equalsIgnoreCase("PAGE")
              )
            {
            javaCode.append(refName).append(" = ").append("tools.findPage(tools.getParamValue(").append(StringUtils.quote(param)).append("));\n");
            allNames[1] = StringUtils.concat (0, "tools.getParamValue(", StringUtils.quote(param), ")");
            // Setting this flag skips the translation path below, so the parameter lookup takes
            // precedence over treating the name as a property or page expression.
            locateComplete = true;
            break;
            }
          }
        }

      if (!locateComplete)
        {
        // isPrimaryRef marks names resolved against the primary page. generatedPrimaryRef records
        // whether the pzPrimPage declaration has already been emitted into this buffer, because a
        // second declaration of the same local would not compile.
        boolean     isPrimaryRef = false;
        boolean     generatedPrimaryRef = false;
        String      useName = theName;

        if (theName.startsWith(".")) 
          {
          isPrimaryRef = true;
          // A leading-dot name such as ".Address" becomes "PrImArYpAgE.Address", so the translator
          // sees a page-qualified reference. The page branch strips that prefix again from the
          // reference text.
          useName = StringUtils.concat (0, "PrImArYpAgE", theName);
          }
        else if (theNameLC.startsWith("primary.")) 
          {
          isPrimaryRef = true;
          }

        // First translation: the result must live in a variable, honours the caller's if-present
        // choice, and may be of any Java type. Its reported Java type selects the page, string or
        // error branch below.
        expectedType = new GeneratedCode();
        expectedType.setMustHaveVariable(true);
        expectedType.setUseIfPresent(aIfPresent);
        expectedType.setJavaType((TypeCodesJava) null);
        newCode = FUAJavaGenerateHelper.translateExpression (useName, theProp, expectedType, aFUA, false);
        evalPrimary           = newCode.getPrimary();
        evalTertiary          = newCode.getTertiary();
        evalDiagnosticPrimary = newCode.getDiagnosticPrimary();

        generatedType = newCode.getGeneratedType ();

        // We prevent conflict with the "myStepPage" name by checking for it and reverting to the "pzPrimPage" name instead.

        TypeCodesJava evalType = newCode.getTSJavaType();

        // The same GeneratedCode is flagged to ask for reference names only and passed back in as
        // the expected type. The second translation yields the ref* forms of the same expression,
        // and newCode keeps that flag for the later getGeneratedType, getMode and getPropName
        // reads.
        newCode.setRefNameOnly(true);
        refOnlyCode = FUAJavaGenerateHelper.translateExpression (useName, theProp, newCode, aFUA, false);
        refPrimary           = refOnlyCode.getPrimary();
        refTertiary          = refOnlyCode.getTertiary();
        refDiagnosticPrimary = refOnlyCode.getDiagnosticPrimary();

        // All six strings are rewritten together so that the primary, tertiary and diagnostic
        // forms stay comparable, because later equality tests compare diagnostic against tertiary
        // text. The pzPrimPage declaration is emitted once here and flagged.
        if (evalPrimary.indexOf("myStepPage") > -1 || evalTertiary.indexOf("myStepPage") > -1
            || refPrimary.indexOf("myStepPage") > -1 || refTertiary.indexOf("myStepPage") > -1)
          {
          evalPrimary           = StringUtils.replaceAll (evalPrimary, "myStepPage", "pzPrimPage");
          evalTertiary          = StringUtils.replaceAll (evalTertiary, "myStepPage", "pzPrimPage");
          evalDiagnosticPrimary = StringUtils.replaceAll (evalDiagnosticPrimary, "myStepPage", "pzPrimPage");
          refPrimary            = StringUtils.replaceAll (refPrimary, "myStepPage", "pzPrimPage");
          refTertiary           = StringUtils.replaceAll (refTertiary, "myStepPage", "pzPrimPage");
          refDiagnosticPrimary  = StringUtils.replaceAll (refDiagnosticPrimary, "myStepPage", "pzPrimPage");

          javaCode.append("ClipboardPage pzPrimPage = tools.getPrimaryPage();\n");
          generatedPrimaryRef = true;
          }

        // A page-typed result is assigned directly. A string result is a page name found at run
        // time. Any other type is reported as an error and produces no assignment.
        if (evalType == TypeCodesJava.CLIPBOARD_PAGE)
          {
          if (isPrimaryRef)
            {
            // The reference text is a quoted literal whose prefix is removed, keeping the dot. For
            // example, "primary.Customer" in quotes gives a dot at index 8 and becomes ".Customer"
            // in quotes. "PrImArYpAgE.Address" in quotes becomes ".Address" in quotes. Either
            // result is then looked up relative to pzPrimPage.
            int           nSepIndex = refTertiary.indexOf('.');
            if (nSepIndex != -1)
              {
              String    sPrimaryCheck = refTertiary.substring(0,nSepIndex+1);
              if (sPrimaryCheck.equalsIgnoreCase("\"primary."))
                {
                // 8 is 8 characters from the beginning of the string
                refTertiary = StringUtils.concat (0, "\"", refTertiary.substring(8));
                }
              else if (sPrimaryCheck.equalsIgnoreCase("\"PrImArYpAgE."))
                {
                // 12 is 12 characters from the beginning of the string
                refTertiary = StringUtils.concat (0, "\"", refTertiary.substring(12));
                }
              }

            // Declares pzPrimPage only if the rename step above has not already done so.
            if (!generatedPrimaryRef)
              {
              javaCode.append("ClipboardPage pzPrimPage = tools.getPrimaryPage();\n");
              }
            // The generated code leaves the target null when there is no primary page; otherwise
            // it resolves the embedded reference inside the else block that is closed after the
            // assignment.
            javaCode.append("if (pzPrimPage == null) {\n").append(refName).append(" = ").append("null").append(";\n} else { \n");

            // Setup statements in refPrimary are emitted only when the diagnostic form differs
            // from the tertiary form; the string branch applies the same test to evalPrimary.
            if (!refDiagnosticPrimary.equals(refTertiary))
              {
              javaCode.append(refPrimary);
              }

            if (aIfPresent)
              {
              // With if-present, a missing embedded property yields a null target instead of a
              // call to getPage. embeddedPageProp is declared inside the generated else braces,
              // which keeps the name local to this block.
              javaCode.append("ClipboardProperty embeddedPageProp = pzPrimPage.getIfPresent(").append(refTertiary).append(");\n");
              // todo: Need to distinguish page lists, too, and only check page group vs. PageValue for these
              javaCode.append(refName).append(" = ").append("embeddedPageProp == null ? null : embeddedPageProp.getPageValue();\n");
              }
            else
              {
              // Without if-present, the generated code asks the primary page for the page directly
              // through getPage.
              javaCode.append(refName).append(" = ");
              javaCode.append("pzPrimPage.getPage(").append(refTertiary).append(");\n");
              }
            javaCode.append("}\n");
            }
          else
            {
            // Emits any setup text, then a null-guarded assignment, for example myStepPage = X ==
            // null ? null : X.getPageValue();. For names starting with "param." or "local." the
            // value is assigned as it is, without getPageValue.
            javaCode.append(evalPrimary).append(refName).append(" = ").append(evalTertiary).append(" == null ? null : ").append(evalTertiary);
            if (!theNameLC.startsWith("param.") && !theNameLC.startsWith("local."))
              {
              javaCode.append(".getPageValue()");
              }
            javaCode.append(";\n");
            }
          // Both page sub-branches publish the reference form as the page expression for later
          // steps.
          allNames[1] = refTertiary;
          }
        else if (evalType == TypeCodesJava.STRING)
          {
          // A literal page name can be checked while assembling. A bad one is reported on the step
          // page property when there is one, and only logged otherwise; code generation continues
          // either way.
          if (evalTertiary.startsWith("\"") && !PropertyReference.validPageName(StringUtils.unquote(evalTertiary)))
            {
            if (theProp == null)
              {
              oLog.error (StringUtils.concat (0, "InvalidPageName \"", evalTertiary, "\""));
              }
            else
              {
              theProp.addMessage(StringUtils.concat (0, "InvalidPageName\t", evalTertiary));
              }
            }
          // Generated type 1 is reported here as needing a Page-mode property, and
          // generateFindPageCode also appends .toString() for that type.
          if (generatedType == 1)
            {
            if (theProp == null)
              {
              oLog.error (StringUtils.concat (0, "InvalidPageName \"", theName, " - property must be of mode Page"));
              }
            else
              {
              theProp.addMessage(StringUtils.concat (0, "InvalidPageName\t", theName, " - property must be of mode Page"));
              }
            }
          if (!evalDiagnosticPrimary.equals(evalTertiary))
            {
            javaCode.append(evalPrimary);
            }

          // For a non-if-present lookup of a page whose descriptor has a class, the emitted code
          // first calls findPage with true. Only if that returns null does it call findPage with
          // false and stamp pxObjClass, e.g. with class Data-Cust: if (myStepPage == null) {
          // myStepPage = tools.findPage(N, false); myStepPage.putString("pxObjClass",
          // "Data-Cust"); }.
          if (!aIfPresent)
            {
            PageDescriptor      descriptor = aFUA.getPageDescriptor (theName, false);
            String              pageClass = (descriptor != null ? descriptor.getClassName() : null);
            
            if (pageClass != null && pageClass.length() > 0)
              {
              generateFindPageCode (javaCode, refName, evalTertiary, generatedType, !aIfPresent);
              javaCode.append("if (").append(refName).append(" == null) {\n");
              generateFindPageCode (javaCode, refName, evalTertiary, generatedType, aIfPresent);
              javaCode.append(refName).append(".putString(\"pxObjClass\", \"").append(pageClass).append("\");\n");
              javaCode.append("}\n");
              }
            else
              {
              generateFindPageCode (javaCode, refName, evalTertiary, generatedType, aIfPresent);
              }
            }
          else
            {
            generateFindPageCode (javaCode, refName, evalTertiary, generatedType, aIfPresent);
            }

          // Generated types 2 and 3 publish only the reference form. Otherwise slot 0 gets the
          // evaluated name expression, and a non-empty name also fills slot 1 and sets slot 2 to
          // "X".
          int genType = newCode.getGeneratedType ();

          if (genType == 3 || genType == 2)
            {
            allNames[1] = refTertiary;
            }
          else
            {
            allNames[0] = evalTertiary;
            if (!evalTertiary.equals("\"\""))
              {
              allNames[1] = refTertiary;
              allNames[2] = "X";
              }
            }
          }
        else
          {
          // List and group modes (the letters below) without a repeat definition get an extra
          // message. Every value in this branch then also gets the not-a-page message and a log
          // entry.
          if (evalType == TypeCodesJava.CLIPBOARD_PROPERTY)
            {
            switch (newCode.getMode())
              {
            case 'G':
            case 'L':
            case 'O':
            case 'U':
            case 'g':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
              // A null repeat type name means the step iterates over nothing, which the message
              // describes as a missing repeat definition.
              if (aContext.mCurrentStepContext.mRepeatTypeName == null)
                {
                StringBuffer    errorMsg = StringBufferFactory.acquire(256);

                errorMsg.append("PegaEL-InvalidExpression\t").append(newCode.getPropName()).append(
                    " is a List/Group property and cannot be used as a step page without a repeat definition.");
                // While editing, the message is attached to the step page property. Otherwise, the
                // assembled code gets a block that throws an unresolved-assembly error when it
                // runs.
                if (aFUA.isEditing())
                  {
                  theProp.addMessage(StringBufferFactory.exchangeForString(errorMsg));
                  }
                else
                  {
                  // addCode("") is used only to obtain the value it returns, which is then
                  // appended to. The tab-separated message is exchanged out of the pool buffer
                  // into the literal.
                  aFUA.addCode("").append (
                      "{ com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(
                      StringBufferFactory.exchangeForString(errorMsg)).append("\");\n}");
                  }
                }
              break;
              }
            }

          // Reached for every non-page, non-string type, including the list and group case above,
          // so that case records two messages.
          StringBuffer    errorMsg = StringBufferFactory.acquire(256);
          
          errorMsg.append("PegaEL-InvalidExpression\t").append(newCode.getPropName()).append(" is not a Page property and cannot be used as a step page.");
          if (aFUA.isEditing())
            {
            theProp.addMessage(StringBufferFactory.exchangeForString(errorMsg));
            }
          else
            {
            aFUA.addCode("").append (
                "{ com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(
                StringBufferFactory.exchangeForString(errorMsg)).append("\");\n}");
            }
          oLog.error (new StringBuffer().append("Unexpected datatype for step page \"").append(theName).append("\": ").append(evalType.getName()).toString());
          }
        }
      // Only non-empty text is handed to the assembler. substring copies the contents before the
      // buffer is returned to the pool, so the assembler never holds the pooled buffer.
      if (javaCode.length() > 0)
        {
        aFUA.addCode(javaCode.substring (0, javaCode.length()));
        }
      StringBufferFactory.release (javaCode);
      }
    // Stored even when no code was generated, so later steps always find the names of the current
    // step page in the context.
    aContext.mStepPageNames = allNames;
    return allNames;
    }

//===============================================================================
//
//  createStepPageForOpen
//
//  This generates code to create and initialize a step page for an OPEN step.  
//
//  If aStepPageName is a single token without embedded dots (not an expression), 
//  then the step page is added to the known list for this activity.
//
  public static final String createStepPageForOpen (ActivityAssemblerContext aContext, String aStepPageName, String aClassName)
    {
    // Class precedence: an explicit class expression comes first, then the step page class when a
    // step page is named, then the primary page class. Inputs are Java source text, so an empty
    // quoted literal counts as absent. For example, aClassName "" with aStepPageName "\"Temp\""
    // uses the quoted step page class.
    FirstUseAssembler         aFUA = aContext.mFUA;
    String                    pageclass = "";
    
    if (aClassName.length() != 0 && !aClassName.equals("\"\""))
      {
      pageclass = aClassName;
      }
    else if (aStepPageName.length () != 0 && !aStepPageName.equals ("\"\""))
      {
      pageclass = StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass);
      }
    else
      {
      pageclass = StringUtils.quote(aContext.mPrimaryPageClass);
      }
    // An empty page name is quoted so that the generated createPage call receives a string literal
    // as its second argument rather than nothing.
    if (aStepPageName.length () == 0)
      {
      aStepPageName = StringUtils.quote (aStepPageName);
      } 
    aFUA.addCode ("myStepPage = tools.getThread().createPage(").append (pageclass).append (", ").append (aStepPageName).append (");\n");
    // The descriptor is registered under the name exactly as passed, including any quotes.
    aFUA.addKnownPageDescriptor(aStepPageName, pageclass);

    // Quotes and surrounding whitespace are removed only to decide whether the name is a single
    // token; the generated code above still uses the original text.
    String          usePageName = StringUtils.unquote(aStepPageName).trim();

    // Only a plain name with no dot, such as "Temp", replaces the current step page entry: the
    // current entry is popped, and the new name and unquoted class are pushed. Expressions and
    // dotted references leave the step page entries unchanged.
    if (usePageName.length() > 0 && usePageName.indexOf('.') == -1)
      {
      // aStepPageName could still have some weird characters in it, but it's whitespace that
      //  we're worried about right now

      aFUA.popStepPage();
      aFUA.pushStepPage(usePageName, StringUtils.unquote(pageclass), true, false);
      }
    return (pageclass);
    }

//===============================================================================
//
//  buildDoActivityCode
//
  public static void buildDoActivityCode (ActivityAssemblerContext aContext, String aMethod, String aObjClass,
                                          String aClassName, String aActivityName, String aStepPage, String aParamPage)
    {
    // Emits one braced block, { activityClass; doParams; tools.<aMethod>(doParams, stepPage,
    // paramPage); }. The braces keep activityClass and doParams local, so several calls can be
    // generated into one method without name clashes.
    FirstUseAssembler         theFUA = aContext.mFUA;
    GeneratedCode             actNameValue;
    String                    actClass = "";
    String                    actName = "";

    // *****************************************
    // Build activity parameters and sub-call   
    // Create code block 
    // *****************************************      
    theFUA.addCode ("{\n");

    // aClassName overrides activity name
    if (aClassName != null && aClassName.length() > 0)
      {
      // aClassName is Java source and is inserted as it stands; the activity name is then used
      // without splitting.
      theFUA.addCode ("String activityClass = ").append (aClassName).append (";\n");
      actName = aActivityName;
      }
    else
      {
      // The name is split at its first dot and the class part is emitted as a literal. For
      // example, "MyClass.Calc" gives class "MyClass" and name "Calc".
      if (aActivityName.indexOf('.') != -1)
        {
        actClass = aActivityName.substring (0, aActivityName.indexOf('.'));
        actName = aActivityName.substring (aActivityName.indexOf('.') + 1);
        theFUA.addCode ("String activityClass = \"").append (actClass).append ("\";\n");
        }
      else
        {
        // With no class given, the generated code takes the step page's class at run time and
        // falls back to the primary page class when that is null or empty.
        actClass = "";
        actName = aActivityName;
        // check step page - will be filled in at runtime
        theFUA.addCode ("String activityClass = null;\n");
        theFUA.addCode ("if (").append (aStepPage).append (" != null) {\n");
        theFUA.addCode ("activityClass = ").append (aStepPage).append (".getClassName();\n");
        theFUA.addCode ("}\n");
        theFUA.addCode ("if ((activityClass == null) || (activityClass.length() == 0)){ \n");
        theFUA.addCode ("activityClass = ").append (StringUtils.quote(aContext.mPrimaryPageClass)).append(";\n");
        theFUA.addCode ("}\n");
        }
      }
    if ((aObjClass == null) || (aObjClass.length() == 0))
      {
      aObjClass = "Rule-Obj-Activity";
      }

    // The activity name is translated as an expression, so it may be a literal or computed text;
    // the tertiary form is the Java string expression placed in pyActivityName.
    actNameValue = FUAJavaGenerateHelper.getStringForExpression (actName, null, theFUA, true);
    actName = actNameValue.getTertiary();
    theFUA.addCode ("HashStringMap doParams = new HashStringMap();\n");
    theFUA.addCode ("doParams.putString(\"pxObjClass\", ").append (StringUtils.quote (aObjClass)).append (");\n");
    theFUA.addCode ("doParams.putString(\"pyClassName\", activityClass);\n");
    theFUA.addCode ("doParams.putString(\"pyActivityName\", ").append (actName).append (");\n\n");
    // aMethod is spliced in as the name of a method on tools, and aStepPage and aParamPage are
    // spliced in as Java expressions, so all three must be valid source text.
    theFUA.addCode ("tools.").append (aMethod).append ("(doParams, ").append (aStepPage).append (", ").append (aParamPage).append (
        ");\n");
    theFUA.addCode ("}\n");
    }

//===============================================================================
//
//  propertySetStream
//
//  Generates code to do a Property-Set on a stream.
//  The property name is specified to be a local variable, param, or clipboard
//  property.
//
  public static void propertySetStream (ActivityAssemblerContext aContext, String aKind, boolean aHasSuffix)
    {
    // aKind selects both the parameter names and the stream class. A kind containing '-' is a full
    // class name read from parameter StreamName; otherwise, for example with "HTML", the name
    // comes from "HTMLStream" and the class is "Rule-Obj-HTML".
    FirstUseAssembler         assembler       = aContext.mFUA;
    String                    streamClass, streamType = null, streamName;
    String                    descr, paramName, keyTypeName = "";
    String                    suffixProperty;
    String                    propertyValue;
    ClipboardProperty         streamNameRef = null;
    ClipboardProperty         streamTypeRef;
    ClipboardProperty         propertyNameRef;


    GeneratedCode             javaCodeforKey;
    GeneratedCode             streamNameValue;
    GeneratedCode             streamTypeValue;
    
    int                       startOfKeyName = -1;
    // The assignment inside the test records the last '-' position, which is later used to cut the
    // key type name from a full class name.
    boolean                   wholeClassName = (startOfKeyName = aKind.lastIndexOf ("-")) > -1;

    if (wholeClassName)
      {
      streamNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamName");
      }
    else 
      {
      // With a short kind, the key type name is built from the whole kind, so the cut starts at 0.
      startOfKeyName = 0;
      streamNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty (aKind + "Stream");
      }

    streamName = streamNameRef.getStringValue();
    streamNameValue = (FUAJavaGenerateHelper.getStringForExpression (streamName, streamNameRef, assembler, false));
    streamName = streamNameValue.getTertiary();

    // For a full class name such as "Rule-HTML-Section", the key type is "SectionType" and the
    // suffix property is "pySectionType".
    if (aHasSuffix)
      {
      paramName = "StreamType";
      StringBuffer    temp = StringBufferFactory.acquire (aKind.length() + 5);

      // The key type name starts after the last '-' for a whole class name, or at 0 otherwise. For
      // "HTML" this gives "HTMLType", and the suffix property becomes "pyHTMLType".
      temp.append(aKind.substring (wholeClassName ? startOfKeyName + 1 : startOfKeyName)).append("Type");
      keyTypeName = StringBufferFactory.exchangeForString (temp);
      
      // A parameter named StreamType is preferred; otherwise "<kind>Type" is tried. If neither
      // exists, an empty value is translated, so the key still gets a string expression.
      streamTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent (paramName);
      if (streamTypeRef == null)
        {
        temp = StringBufferFactory.acquire (aKind.length() + 5);
        temp.append(aKind).append("Type");
        paramName = StringBufferFactory.exchangeForString (temp);
      
        streamTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent (paramName);
        }
      streamType = streamTypeRef != null ? streamTypeRef.getStringValue() : "";
      streamTypeValue = (FUAJavaGenerateHelper.getStringForExpression (streamType, streamTypeRef, assembler, true));
      streamType = streamTypeValue.getTertiary();
      }

    streamClass = wholeClassName ? aKind : StringUtils.concat (0, "Rule-Obj-", aKind);
    suffixProperty = null;
    
    if (aHasSuffix)
      {
      suffixProperty = StringUtils.concat (0, "py", keyTypeName);
      }

    // Existence of the stream rule is checked only while editing; the key code below is generated
    // in every case.
    if (assembler.isEditing())
      {
      verifyStreamRuleExists (aContext, streamClass, streamNameRef, streamName, aHasSuffix, suffixProperty, streamType);
      }

    // The generated code builds the rule keys in a local map named keys and reads the stream
    // through tools.getStream(keys, null); that call becomes the value assigned below.
    assembler.addCode("StringMap  keys = new HashStringMap();\n");
    assembler.addCode("keys.putString(\"pxObjClass\", \"").append(streamClass).append("\");\n");
    assembler.addCode("keys.putString(\"pyStreamName\", ");
    assembler.addCode(streamName);
    assembler.addCode(");\n");

    if (aHasSuffix)
      {
      assembler.addCode("keys.putString(\"").append(suffixProperty).append("\", ");
      assembler.addCode(streamType);
      assembler.addCode(");\n");
      }

    propertyValue = "tools.getStream(keys, null)";
    propertyNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty ("PropertyName");

    String                  propertyName = propertyNameRef.getStringValue().trim();
    GeneratedCode           genCode = FUAJavaGenerateHelper.translateExpression (propertyName, propertyNameRef, null, assembler, false);
    int                     leftSideType = genCode.getGeneratedType ();
    
    // A target whose generated type is 4 is reported as a constant. Generation still continues
    // afterwards, so the message is the only effect.
    if (leftSideType == 4)
      {
      // The target of the set cannot be a constant value
      String      errorMessage = "PegaEL-InvalidExpression\t" + "The instance of Rule-Obj-Property cannot be a constant value"; 
      propertyNameRef.addMessage(errorMessage); 
      }
    
    // handy for later checks
    String                  propertyNameLC = StringUtils.toLowerCase(null, propertyName);

    // A "param." target writes the stream into the parameter page under the name after the prefix.
    // An empty remainder emits a block that throws an assembly error when run.
    if (propertyNameLC.startsWith("param."))
      {
      propertyName = propertyName.substring(6);
      if (propertyName.length() > 0)
        {
        assembler.addCode("tools.putParamValue(");
        assembler.addCode(StringUtils.quote (propertyName));
        assembler.addCode(", ");
        assembler.addCode(propertyValue);
        assembler.addCode(");\n");
        } 
      else
        {
        descr = "Target param name missing";
        assembler.addCode("{\n/*\n").append(descr).append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError"
            + "(\"").append(descr).append("\");\n}");
        }
      }
    else if (propertyNameLC.startsWith("local."))
      {
      // A "local." target is assigned to the generated Java local of that name, which must already
      // be declared in the generated code.
      propertyName = propertyName.substring(6);
      if (propertyName.length() > 0)
        {
        assembler.addCode(propertyName);
        assembler.addCode(" = ");
        assembler.addCode(propertyValue);
        assembler.addCode(";\n");
        } 
      else
        {
        descr = "Target local variable name missing";
        assembler.addCode("{\n/*\n").append(descr).append("\n*/\n" + "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
            .append(descr).append("\");\n}");
        }
      }
    else
      {
      // A clipboard target is translated to Java. The declarative-expression check may stop
      // generation for this step. Only a translated reference starting with "pz_" gets a setValue
      // call; other results emit no assignment.
      javaCodeforKey = FUAJavaGenerateHelper.getJavaForExpression (propertyName, propertyNameRef, assembler, false);
      if (FUAModelHelper.checkTargetForDeclarativeExpressions (assembler, propertyNameRef, propertyName, javaCodeforKey))
        {
        return;
        }
      propertyName = javaCodeforKey.getTertiary();
      // only a direct clipboard property reference is set here
      if (propertyName != null && !propertyName.equals("\"\"") && propertyName.startsWith("pz_"))
        {
        assembler.addCode(propertyName);
        assembler.addCode(".setValue(");
        assembler.addCode(propertyValue);
        assembler.addCode(");\n");
        }
      } // of not a parameter
    }

//=====================================================================================
//
//  verifyStreamRuleExists
//
//  This routine will verify that the stream rule exists when it has constant
//  values for all parameters that will be used.
//
  private static void verifyStreamRuleExists (ActivityAssemblerContext aContext, String aStreamClass, ClipboardProperty aStreamNameProperty,
                                              String aStreamName, boolean aHasStreamType, String aStreamTypePropertyName, 
                                              String aStreamType)
    {
    // The rule is looked up only when every key is known at assembly time, meaning each value is
    // empty or a quoted literal. Computed names cannot be checked until run time.
    StringMap                   keys;
    String                    rawStreamName;
    String                    rawStreamType;
    boolean                   isConstantStreamName = false;
    boolean                   isConstantStreamType = false;

    isConstantStreamName = aStreamName.length() == 0 || aStreamName.startsWith("\"") && aStreamName.endsWith("\"");

    isConstantStreamType = true;
    if (aHasStreamType)
      {
      isConstantStreamType = aStreamType.length() == 0 || aStreamType.startsWith("\"") && aStreamType.endsWith("\"");
      }

    if (isConstantStreamName && isConstantStreamType)
      {
      // The keys mirror those of the generated code, plus pyClassName set to the step page class
      // so the lookup is made in that class.
      keys = new HashStringMap();
      keys.putString("pxObjClass", aStreamClass);
      keys.putString("pyClassName", aContext.mCurrentStepContext.mStepPageClass);
      // Removes the surrounding quotes, so a quoted "Header" gives Header.
      rawStreamName = aStreamName.substring(1, aStreamName.length() - 1);
      keys.putString("pyStreamName", rawStreamName);

      rawStreamType = null;
      if (aHasStreamType)
        {
        rawStreamType = aStreamType.substring(1, aStreamType.length() - 1);
        keys.putString(aStreamTypePropertyName, rawStreamType);
        }

      ClipboardPage rule;
      try
        {
        // A database failure during the check is rethrown unchecked as a PRRuntimeException rather
        // than being recorded as a message.
        rule = aContext.mFUA.openRule(keys, false);
        }
      catch (DatabaseException ex)
        {
        throw new PRRuntimeException(ex);
        }

      if (rule == null)
        {
        // Tab-separated message naming the class and stream, with ".type" appended when a type key
        // was used, for example Rule-Obj-HTML, Header and .Short.
        String      msg = StringUtils.concat (0, "FUAInstance-RuleNotFound\t", aStreamClass, "\t", rawStreamName, aHasStreamType ? "." + rawStreamType : "");

        aStreamNameProperty.addMessage(msg);
        }
      }
    }

//=====================================================================================
//
//  doPropertiesSet
//
//  Generates code to do a Properties-Set.
//
  public static boolean doPropertiesSet (ActivityAssemblerContext aContext, String propNameName, String propValueName, 
                                         boolean handleReservedRefs)
    {
    // Each repeating row produces its own property-set code, including rows left blank. The return
    // value is true once any row has both a non-empty name and a non-empty value, and the check is
    // skipped after that.
    boolean                   havePopulatedRow = false;
    FirstUseAssembler         aFUA = aContext.mFUA;
    Iterator<ClipboardProperty>             paramItr = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    ClipboardPage             thisParamPage;
    ClipboardProperty         nextParam;
    ClipboardProperty         leftSideRef, rightSideRef;
    
    while (paramItr.hasNext())
      {
      nextParam = (ClipboardProperty) paramItr.next();
      thisParamPage = nextParam.getPageValue();
      leftSideRef = thisParamPage.getProperty (propNameName); 
      rightSideRef = thisParamPage.getProperty (propValueName); 
      
      if (!havePopulatedRow)
        {
        if (leftSideRef.size() > 0 && rightSideRef.size() > 0)
          {
          havePopulatedRow = true;
          }
        }
      aFUA.addCode(FUAModelHelper.generateJavaForPropertySet (leftSideRef, rightSideRef, aFUA));
      aFUA.addCode("\n");
      }
    return (havePopulatedRow);
    }

//===============================================================================
//
//  buildAddHistoryCode
//
//  Generates the code to add a History- instance for the named page.
//
  public static final void buildAddHistoryCode (FirstUseAssembler aFUA, String aPageName)
    {
    // The generated block opened here is closed by the final "}\n". The "}\n" before it closes the
    // else branch of the classPage null check, so all history creation runs only when the
    // class instance was found.
    aFUA.addCode("{ // Add history instance for ").append(aPageName).append("\n");
    // aPageName is a Java variable expression. Its class is looked up as a Rule-Obj-Class
    // instance, so the generated code can read that class's class group.
    aFUA.addCode("ClipboardPage classPage = tools.getThread().createPage(\"Rule-Obj-Class\", \"\");\n");
    aFUA.addCode("classPage.putString(\"pyClassName\", ").append(aPageName).append(".getClassName());\n");
    aFUA.addCode("try { \n");
    aFUA.addCode("classPage = tools.getDatabase().open(classPage, false);\n");
    aFUA.addCode("} catch (PRException pre) {"
        + " oLog.error(\"error loading Rule-Obj-Class instance: \" + ").append(
        aPageName).append(".getClassName(), pre);\n}\n");
    aFUA.addCode("if (classPage == null) {"
        + " tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Database.NotFound\", ").append(aPageName).append(".getClassName());\n} else {\n");
    // The history class is "History-" followed by the class group; for example, group Work-Order
    // gives History-Work-Order.
    aFUA.addCode("String primaryClass = classPage.getString(\"pyClassGroup\");\n");
    aFUA.addCode("ClipboardPage historyPage = tools.getThread().createPage(\"History-\" + primaryClass, \"\");\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("String  strHandle = tools.getDatabase().getHandle(")
        .append(aPageName)
        .append(") ;\n");
    aFUA.addCode("historyPage.putString(\"pxTimeCreated\", "
        + "com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
    aFUA.addCode("historyPage.putString(\"pxHistoryForReference\", strHandle);\n");
    aFUA.addCode("historyPage.putString(\"pxAddedByID\", tools.getPrimaryPage().getString(\"pxRequestor.pyUserIdentifier\"));\n");
    aFUA.addCode("historyPage.putString(\"pyPerformer\", tools.getPrimaryPage().getString(\"pxRequestor.pyUserIdentifier\"));\n");
    aFUA.addCode("historyPage.putString(\"pxAddedBySystem\", tools.getPrimaryPage().getString(\"pxProcess.pxSystemName\"));\n");
    // The generated text reuses strHandle and refers to myStepPage, oLog, tools and PRException,
    // so these must be in scope in the method where it is compiled.
    aFUA.addCode("strHandle  = tools.getDatabase().getHandle(myStepPage);\n");
    aFUA.addCode("historyPage.putString(\"pyMemo\", \"Linked to \" + strHandle);\n");
    aFUA.addCode("historyPage.putString(\"pyLinkedObject\", strHandle);\n");
    // A failure while getting handles or filling fields is only logged, and the following
    // statements still set the linked class and attempt the save.
    aFUA.addCode("} catch (PRException prre) {\n"
        + " oLog.error(\"History-Add: operation failed\", prre);\n }\n");
    aFUA.addCode("historyPage.putString(\"pyLinkedObjectClass\", ")
        .append(aPageName)
        .append(".getClassName());\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().save(historyPage, true,true);\n");
    aFUA.addCode("} catch (PRException pre) {\n"
        + " oLog.error(\"History add failed.\", pre);\n }\n");
    aFUA.addCode("}\n");
    aFUA.addCode("}\n");
    }

//===============================================================================
//
//  removeSpecialChars
//
//  This removes special characters and replace them by underscores.
//
  public static final String removeSpecialChars (String aInput)
    {
    // Each character that cannot be part of an identifier becomes an underscore, and the length is
    // kept. For example, "my-page.1" becomes "my_page_1". Empty input returns empty.
    StringBuffer    OutputString = new StringBuffer(aInput);

    for (int i = 0; i < OutputString.length(); i++)
      {
      if (!Character.isUnicodeIdentifierPart(OutputString.charAt(i)))
        {
        OutputString.setCharAt(i, '_');
        }
      }
    return (OutputString.toString());
    }

//===============================================================================
//
//  checkActivityInstance
//
//  Checks that the activity rule used as a target of the currently processed rule
//  exists, adding an error message if it does not.  Returns non-null if the
//  activity was located.
//
  public static final ClipboardPage checkActivityInstance (String aStepPPageClass, String aPPageClass, String aActivityName, 
                                                           ClipboardProperty aActivityRef, FirstUseAssembler aFUA)
    {
    // The step page class is used when it is non-empty; otherwise the primary page class is used.
    // A class starting with '$' is not checked and does not fall back to the other class, so the
    // method then returns null without adding a message.
    String                    classToCheck = null;
    ClipboardPage             activityPage = null;

    if (aStepPPageClass != null && aStepPPageClass.length() > 0)
      {
      if (aStepPPageClass.charAt(0) != '$')
        {
        classToCheck = aStepPPageClass;
        }
      }
    else if (aPPageClass != null && aPPageClass.length() > 0)
      {
      if (aPPageClass.charAt(0) != '$')
        {
        classToCheck = aPPageClass;
        }
      }

    if (classToCheck != null)
      {
      StringMap                   params = new HashStringMap();

      try
        {
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", classToCheck);
        params.putString("pyActivityName", aActivityName);
        // The first lookup passes false to openRule, and a database failure here counts as not
        // found.
        activityPage = aFUA.openRule(params, false);
        }
      catch (DatabaseException de)
        {
        activityPage = null;
        }
      if (activityPage == null)
        {
        StringBuffer    errMessage = StringBufferFactory.acquire(512);

        // Only while editing is the lookup repeated with true. A hit there produces a
        // wrong-ruleset message naming the class, name, ruleset and ruleset version of the rule
        // found, and that page is also returned, so a non-null result can accompany an error.
        if (aFUA.isEditing())
          {
          try
            {
            activityPage = aFUA.openRule(params, true);
            }
          catch (DatabaseException de)
            {
            activityPage = null;
            }
          if (activityPage != null)
            {
            errMessage.append("Validate-ReferencesWrongRuleset\t").append(classToCheck)
              .append('.').append(aActivityName).
               append("\t(found activity ").append(activityPage.getStringIfPresent("pyClassName")).append('.')
              .append(activityPage.getStringIfPresent("pyActivityName")).
               append(" in ").append(activityPage.getStringIfPresent("pyRuleSet")).append(':')
              .append(activityPage.getStringIfPresent("pyRuleSetVersion")).append(")");
            }
          }
        // When no more specific message was built, a generic not-found message names the class and
        // activity.
        if (errMessage.length() == 0)
          {
          errMessage.append("InvalidParameter\tRule-Obj-Activity instance not found: ").append(
              classToCheck).append('.').append(aActivityName).append("\tActivity name\tActivityAssembler");
          }

        // The message is attached to the activity property and also echoed as a comment in the
        // generated code before the buffer is released.
        aActivityRef.addMessage(errMessage.substring(0, errMessage.length()));
        aFUA.addCode(new StringBuffer().append("/* ").append((Object) errMessage).append(" */\n").toString());
        
        StringBufferFactory.release (errMessage);
        }
      }
    return (activityPage);
    }

//===============================================================================
//
//  processScalarParameters
//
//  Generates code that puts the scalar parameters of a call into the parameter page.
//
  public static void processScalarParameters (ClipboardPage aTargetActivity, 
                                              boolean aCreateNewPage, 
                                              StringBuffer aBuffer, 
                                              ClipboardProperty aParamsProp,
                                              Map aForEachParamsMap, 
                                              FirstUseAssembler aFUA)
    {
    ClipboardPage             cp;
    ClipboardProperty         nextParameter, mActParm;
    boolean                   declaredJavaObject;
    TypeCodesPega                     pt;
    GeneratedCode             genCode;

    // All output goes to the caller's buffer, not the assembler, so the caller decides where this
    // code is placed.
    aBuffer.append ("\n// processScalarParameters\n");

    String                    setValueStr;
    Map.Entry                 entry;

    // With a new page, values go into a generated ParameterPage local named newParamsPage;
    // otherwise they are written into the current parameter page through tools.
    if (aCreateNewPage) 
      {
      setValueStr = "newParamsPage.putParamValue";
      }
    else
      {
      setValueStr = "tools.putParamValue";
      }
    if (aCreateNewPage) 
      {
      aBuffer.append("ParameterPage newParamsPage = new ParameterPage();\n");
      }

    String                    paramKey;
    String                    paramValue;
    Iterator<Map.Entry>       forEachParamIter;
    
    // Entries of the for-each map are already Java expressions and are emitted unchanged, before
    // the caller's own parameters.
    if (aForEachParamsMap != null)
      {
      forEachParamIter = aForEachParamsMap.entrySet().iterator();
      while(forEachParamIter.hasNext())
        {
        entry = forEachParamIter.next();
        paramKey = (String)entry.getKey();
        paramValue = (String)entry.getValue();
        
        aBuffer.append(setValueStr).append("(").append(paramKey).append(", ").append(paramValue).append(");\n");
        }
      }

    // Walks the caller's parameter page. Only scalar entries (mode 's') are handled here; other
    // modes are skipped.
    Iterator<Map.Entry>       paramPageList = aParamsProp.getPageValue().entrySet().iterator();
    Iterator<ClipboardProperty>             paramItr;

    while (paramPageList.hasNext())
      {
      boolean                   isOutParam = false;
      String                    paramInOut;
      String                    piName;
      String                    propname;
      String                    propvalue;
      String                    paramType, useValue;
      String                    suffixCode;
      GeneratedCode             propvalueGen;
      
      nextParameter = (ClipboardProperty) (paramPageList.next()).getValue();
      
      if (nextParameter.getMode() != 's')
        {
        continue;
        }
      
      propname = nextParameter.getName().trim();
      paramType = "String";

      // The labelled block searches the target activity's declared parameters for this name. break
      // check exits at the first match, taking its declared type and whether it is an OUT
      // parameter; otherwise the type stays String and the parameter counts as input.
      check:
        {
        if (aTargetActivity != null)
          {
          mActParm = aTargetActivity.getIfPresent(".pyParameters");
          if (mActParm != null)
            {
            paramItr = mActParm.iterator();
            while(paramItr.hasNext())
              {
              cp = ((ClipboardProperty) paramItr.next()).getPageValue();
              if (cp.getString("pyParametersParamName").equals(propname))
                {
                paramType = cp.getString("pyParametersParamType");

                paramInOut = cp.getString("pyParametersParamInOut");
                if(paramInOut != null)
                  {
                  isOutParam = paramInOut.trim().equalsIgnoreCase("OUT");
                  }
                break check;
                }
              }
            }
          }
        }

      genCode = null;
      if (paramType.length() == 0)
        {
        paramType = "String";
        }
      
      // A parameter type that maps to JAVA_OBJECT is treated as TEXT unless it
      //  was explicitly declared as JavaObject
      declaredJavaObject = paramType.equalsIgnoreCase("JavaObject");
      // A type that maps to the Java-object code is downgraded to text unless it was spelled
      // JavaObject, so only explicit declarations pass objects through.
      pt = TypeCodesPega.getFromName(paramType);
      if (pt == TypeCodesPega.JAVA_OBJECT && !declaredJavaObject)
        {
        pt = TypeCodesPega.TEXT;
        }
      piName = pt.getPropertyInfoName();
      if (declaredJavaObject)
        {
        genCode = new GeneratedCode();
        genCode.setJavaType(TypeCodesJava.OBJECT);
        genCode.setPegaType(TypeCodesPega.JAVA_OBJECT);
        }
      else
        {
        genCode = GeneratedCode.getStringTypeInstance();
        }
      propname = StringUtils.quote(propname);
      propvalue = nextParameter.getStringValue();
      propvalueGen = null;
      useValue = "\"\"";
      suffixCode = "";
      // An empty value is sent as an empty string literal, and a value that is given is translated
      // into Java.
      if (propvalue.length() > 0)
        {
        if (!isOutParam)
          {
          propvalueGen = FUAJavaGenerateHelper.getJavaForExpression (propvalue, 
                                                                     aParamsProp, 
                                                                     genCode, 
                                                                     aFUA, 
                                                                     false);
          }
        else
          {
          // An output parameter is translated without an expected type. When generated type 3
          // comes back, a runtime block is opened: if the caller's parameter holds a
          // ClipboardProperty it is put by reference; otherwise the normal put runs inside the
          // else, which suffixCode closes.
          propvalueGen = FUAJavaGenerateHelper.getJavaForExpression (propvalue, 
                                                                     aParamsProp,
                                                                     aFUA,
                                                                     false);
          if (propvalueGen.getGeneratedType() == 3)
            {
            useValue = propvalueGen.getTertiary();
            // Unique "pz_" names avoid clashes when several output parameters are generated into
            // one method.
            String      mapVariableName = aFUA.getUniqueID("pz_");
            // With a new parameter page, the property goes into newParamsPage; otherwise it is put
            // back into the map variable holding the current frame's parameter page.
            String      newMapName = aCreateNewPage ? "newParamsPage" : mapVariableName;
            String      parmVariableName = aFUA.getUniqueID("pz_");
            String      propRefName = propvalueGen.getPropName();

            aBuffer.append ("{ // propagate (possible) output parameter reference\n");
            aBuffer.append ("StringMap ").append(mapVariableName).append (" = tools.getStackFrame().getParameterPage();\n");
            aBuffer.append ("Object ").append (parmVariableName).append (" = ").append(mapVariableName).append (".get(\"").append (propRefName).append ("\");\n");
            aBuffer.append ("if (").append(parmVariableName).append(" instanceof ClipboardProperty) {").append(newMapName).append(".put(").append(propname).append(", ").append (parmVariableName).append(");}\n");
            aBuffer.append ("else {\n");
            suffixCode = "}\n}\n";
            }
          }

        useValue = propvalueGen.getTertiary();
        }

      // A PAGE parameter given an expression that is itself a page is flagged as an invalid page
      // parameter, naming the parameter and value; the put statement is still emitted.
      if (paramType.equalsIgnoreCase("PAGE") && propvalueGen != null && propvalueGen.getTSJavaType() == TypeCodesJava.CLIPBOARD_PAGE)
        {
        nextParameter.addMessage(new StringBuffer().append("InvalidPageParameter\t").append(propname).append(
            "\t").append(propvalue).toString());
        }
      // Emits one put per parameter, for example tools.putParamValue("Count", <info name>, "5");,
      // followed by any closing braces from the output-parameter block.
      aBuffer.append(setValueStr).append("(").append(propname).append(", ").append(piName).append(", ").append(useValue).append(");\n")
        .append(suffixCode);
      }

    // Required parameters are checked only when the target activity is known, after all puts have
    // been generated.
    if (aTargetActivity != null)
      {
      validateRequiredActivityParameters(aParamsProp, aTargetActivity.getIfPresent(".pyParameters"));
      }

    aBuffer.append("\n");
    }

//================================================================================================
//
//  validateRequiredActivityParameters
//
//  Adds an error message for each required target parameter that the caller omits or leaves blank.
//
  protected static void validateRequiredActivityParameters(ClipboardProperty aCallerParams, ClipboardProperty aTargetParams)
    {
    boolean                   paramRequired, foundRequiredParam;
    String                    paramName, paramValue, paramRequiredField, paramType;
    ClipboardPage             cp;
    Iterator<ClipboardProperty>             targetParamIter;
    Iterator<Map.Entry>       paramPageList;
    StringBuffer              errorMsg;

    // With no declared target parameters there is nothing to require.
    if (aTargetParams == null)
      {
      return;
      }
    targetParamIter = aTargetParams.iterator();
    while (targetParamIter.hasNext())
      {
      ClipboardProperty         nextParameter;
      
      cp = ((ClipboardProperty) targetParamIter.next()).getPageValue();
      paramRequiredField = cp.getString("pyParametersParamReq");
      paramType = cp.getString("pyParametersParamType");

      // Only "Y", in any case, marks a parameter as required; any other value skips it.
      paramRequired = paramRequiredField.equalsIgnoreCase("Y");
      foundRequiredParam = false;
      if (paramRequired)
        {
        String        targetParamName = cp.getString("pyParametersParamName");

        paramPageList = aCallerParams.getPageValue().entrySet().iterator();

        while (paramPageList.hasNext())
          {
          nextParameter = (ClipboardProperty) (paramPageList.next()).getValue();

          paramName = nextParameter.getName().trim();

          // Names are compared exactly after trimming. Every matching caller entry is checked: a
          // blank value is flagged on that entry unless the type is boolean, and a missing entry
          // is flagged on the caller's whole parameter list.
          if (paramName.equals(targetParamName))
            {
            foundRequiredParam = true;
            paramValue = nextParameter.getStringValue();
            if (paramValue.length() == 0 && !paramType.equalsIgnoreCase("boolean"))
              {
              errorMsg = StringBufferFactory.acquire(128);
              
              errorMsg.append("Validate-MissingActivityParameter\t").append(paramName);
              nextParameter.addMessage(StringBufferFactory.exchangeForString(errorMsg));
              }
            }
          }
        if (!foundRequiredParam)
          {
          errorMsg = StringBufferFactory.acquire(128);
          
          errorMsg.append("Validate-MissingActivityParameter\t").append(targetParamName);
          aCallerParams.addMessage(StringBufferFactory.exchangeForString(errorMsg));
          }
        }
      }
    }

//===============================================================================
//
//  generateFindPageCode
//
//  This generates code to locate a named page.
//
//  This generate code of the form:
//     myStepPage = tools.findPage(<pagename>, <ifPresent>);
//
  private static void generateFindPageCode (StringBuffer aJavaCodeBuffer, String aPageVarName, String aPageName, int aGeneratedType, boolean aIfPresent)
    {
    // Emits, for example, myStepPage = tools.findPage(name, true);. For generated type 1 the name
    // expression gets .toString(), and the boolean is written as a literal true or false.
    aJavaCodeBuffer.append(aPageVarName).append(" = ").append("tools.findPage(").append(aPageName);

    if (aGeneratedType == 1)
      {
      aJavaCodeBuffer.append(".toString()");
      }
    aJavaCodeBuffer.append(", ").append(aIfPresent).append(");\n");
    }


//===============================================================================
//
//  validateAndUpdateReferencingRules
//
//  Determine the target rule class and check whether the target rule is defined.
//  If the target rule cannot be found, optionally add an error message.
//
  protected static boolean validateAndUpdateReferencingRules (ActivityAssemblerContext aContext, StringMap aInstanceKeys, ClipboardProperty aErrorMessageProp, String aErrorMessageInstance)
    {
    // Same check with error reporting on.
    return validateAndUpdateReferencingRules (aContext, aInstanceKeys, aErrorMessageProp,
                                              aErrorMessageInstance, true);
    }

//===============================================================================
//
//  isFieldValueOrRuleMessageReference
//
//  Determine if the message used is a potential candidate for a reference
//  to a Rule-Message or field value instance
//
  protected static boolean isFieldValueOrRuleMessageReference (String aMsgDescr, char aMessageType)
  {
    // Decides whether the message text can name a rule. In the text below, the two characters
    // backslash then t act as the parameter delimiter. "=MsgName" becomes "MsgName", which has no
    // quote, plus or dot, so the result is true. A fully quoted "MsgName" counts only for type
    // 'F', or for 'M' when it contains the delimiter.
    String      messageKey = aMsgDescr;
    boolean     isValidReference = false;

    // An expression that is not quoted and contains no '+' or '.' is treated
    //   as a reference; otherwise the quoted text is examined.

    if (messageKey.startsWith("="))
      {
      messageKey = messageKey.substring (1);
      }
    if (!messageKey.startsWith("\"") && !messageKey.endsWith("\"") && 
        (messageKey.indexOf("+") == -1) && (messageKey.indexOf(".") == -1))
      {
      isValidReference = true;
      }
    else
      {
      if (messageKey.startsWith("\"") && messageKey.endsWith("\""))
        {
        messageKey = StringUtils.unquote(messageKey);
        if (aMessageType == 'F' || (aMessageType == 'M' && messageKey.indexOf("\\t") > -1))
          {
          isValidReference = true;  
          }
        }
      else
        {
        // Oi! must have started with the message expression '="Valid message....  Test for a succeeding dbl-quote
        int beginQuote = messageKey.indexOf("\"");
        if (beginQuote == 0)
          { 
          messageKey = messageKey.substring (1);
          }
        }
      // For example, the text "ErrMsg\t" + .Code starts but does not end with a quote. The leading
      // quote is dropped, and the delimiter comes before the plus, so the text counts as a
      // reference.
      if (messageKey.indexOf("\\t") > -1 && messageKey.indexOf("+") > -1)
        {
        // If there is a parameter delimiter ('\t') in the message, make sure it does
        //  not come after a plus sign, which introduces an expression result, which
        //  is never a valid message reference
        if (messageKey.indexOf("\\t") < messageKey.indexOf("+"))
          {
          isValidReference = true;
          }
        } 
      }
    return(isValidReference);
  }

//===============================================================================
//
//  validateRuleMessage
//
//  Validate Rule-Message and Field Value reference
//  Validation is not attempted for SystemMessages (lib\()
//  or reflection references (@baseclass.)
//
  protected static void validateRuleMessage (ActivityAssemblerContext aContext, String aMsgDescr, ClipboardProperty messageRef, String aClassName)
    {
    // Texts starting with "lib(" in any case, with "@", or with a dot are not validated.
    // Everything else is checked as a message, and errors are reported only if the text looks like
    // a reference.
    if (!aMsgDescr.toLowerCase().startsWith("lib(") && 
        !aMsgDescr.startsWith("@") &&
        !(aMsgDescr.indexOf(".") == 0))
      {
      validateRuleMessage (aContext, aMsgDescr, messageRef, aClassName,
                           isFieldValueOrRuleMessageReference (aMsgDescr, 'M'));
      }
    }

//===============================================================================
//
//  validateRuleMessage
//
//  Validate Rule-Message and Field Value reference
//
  protected static void validateRuleMessage (ActivityAssemblerContext aContext, String aMsgDescr, ClipboardProperty messageRef, String aClassName, boolean aReportErrorMsg)
    {
    int            beginParms;
    String         className = null;
    String         msgName, fieldName;
    StringMap      instancekeys;
    String         messageKey = aMsgDescr;

    // Removes the surrounding quotes, or only a leading quote when an expression follows the
    // literal.
    if (messageKey.startsWith("\"") && messageKey.endsWith("\""))
      {
      messageKey = StringUtils.unquote(messageKey);
      } 
    else
      {
      // Oi! must have started with the message expression '="Valid message....
      int beginQuote = messageKey.indexOf("\"");
      if (beginQuote == 0) 
        {
        messageKey = messageKey.substring (1);
        }
      }

    beginParms = messageKey.indexOf("\\t");

    msgName = "";
    // Text that starts with the delimiter followed by '[' is a field value. For example,
    // \t[Data-X.Reason]Late\tA gives class "Data-X", field "Reason" and value "Late". Without a
    // class prefix, aClassName or "@baseclass" is used.
    if (beginParms == 0 && (messageKey.length() > 2 && messageKey.charAt(2) == '['))
      {
      int      pos;
      int      endFieldName;

      endFieldName = messageKey.indexOf(']');
      fieldName = messageKey.substring (beginParms+3, endFieldName);
      if ((pos = fieldName.indexOf('.')) > 0) 
        {
        className = fieldName.substring (0, pos);
        fieldName = fieldName.substring (pos+1);
        }
      else
        {
        if (pos == 0)
          {
          fieldName = fieldName.substring (1);
          }
        if (aClassName != null)
          {
          className = aClassName;
          }
        else
          {
          className = "@baseclass";
          }
        }

      // The field value ends at the next parameter delimiter, if any.
      beginParms = messageKey.indexOf("\\t",endFieldName);
      if (beginParms == -1)
        {
        beginParms = messageKey.length ();
        }

      msgName = messageKey.substring (endFieldName+1,beginParms);
      instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Obj-FieldValue");
      instancekeys.putString("pyFieldName", fieldName);
      instancekeys.putString("pyFieldValue", msgName);
      instancekeys.putString("pyClassName", className);

      // The inner check is told not to report, so only this more specific message is added, and
      // only when aReportErrorMsg is true.
      if (!validateAndUpdateReferencingRules (aContext, instancekeys, messageRef, null, false) && aReportErrorMsg)
        {
        messageRef.addMessage(StringUtils.concat (0, "Validate-InvalidForPreReq\tField Value: ", className, ".", fieldName, ".", msgName));
        }
      }
    else
      {
      // Otherwise, the message name is the text before the first delimiter; for example, MyMsg\tA
      // gives "MyMsg". An empty name is not looked up.
      if (beginParms > -1) 
        {
        msgName = messageKey.substring (0,beginParms);
        }
      else
        {
        msgName = messageKey;
        }
      if (msgName.length () > 0) 
        {
        instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Message");
        instancekeys.putString("pyMessageName", msgName);
        // pyClassName is preset to empty so that the shared check keeps it rather than filling in
        // the step or primary page class.
        instancekeys.putString("pyClassName", "");

        if (!validateAndUpdateReferencingRules (aContext, instancekeys, messageRef, null, false) && aReportErrorMsg)
          {
          messageRef.addMessage(StringUtils.concat (0, "Validate-InvalidForPreReq\tRule-Message: ", msgName));
          }
        }
      }
    }

//===============================================================================
//
  protected static void validateFieldValue (ActivityAssemblerContext aContext, String aCategory, String aMsgDescr, ClipboardProperty messageRef, String aClassName)
    {
    // Applies the same filters as the message check, but decides whether to report as field value
    // type 'F'.
    if (!aMsgDescr.toLowerCase().startsWith("lib(") && 
        !aMsgDescr.startsWith("@") &&
        !(aMsgDescr.indexOf(".") == 0))
      {
      validateFieldValue (aContext, aCategory, aMsgDescr, messageRef, aClassName,
                             isFieldValueOrRuleMessageReference (aMsgDescr, 'F'));
      }
    }

//================================================================================================
//
  protected static void validateFieldValue (ActivityAssemblerContext aContext, String aCategory, String aMsgDescr, ClipboardProperty messageRef, String aClassName, boolean aReportErrorMsg)
    {
    int                       beginQuote;
    int                       beginParms;
    StringMap                 instancekeys;
    String                    messageKey = aMsgDescr;

    // Without a class, the step page is matched in the normalized page list and the matching class
    // is taken; with no step page, the primary class is used. A step page missing from that list
    // leaves the class null, and then nothing is checked. mFUA must be an FUAInstance for this
    // cast.
    if (aClassName == null || aClassName.length() == 0)
      {
      String                stepPageName;
      int                   normalizedPageListIndex;
      List                  normalizedPageList;
      List                  normalizedClassList;
      
      stepPageName = aContext.mCurrentStepContext.mStepPageName;
      
      if (stepPageName.length() > 0)
        {
        FUAInstance.PageClassLists  normalizedLists = ((FUAInstance) aContext.mFUA).getNormalizePagesAndClasses();

        normalizedPageList = normalizedLists.getPageNames();
        
        if (normalizedPageList.size() > 0)
          {
          normalizedClassList = normalizedLists.getPageClasses();
          
          normalizedPageListIndex = normalizedPageList.indexOf(stepPageName);
          
          if (normalizedPageListIndex > -1)
            {
            aClassName = (String) normalizedClassList.get(normalizedPageListIndex);
            }
          }
        }
      else 
        {
        aClassName = aContext.mPrimaryPageClass;
        }
      }

    if (messageKey.startsWith("\"") && messageKey.endsWith("\""))
      {
      messageKey = StringUtils.unquote(messageKey);
      }
    else
      {
      // Oi! must have started with the message expression '="Valid message....  Test for a succeeding dbl-quote
      beginQuote = messageKey.indexOf("\"");
      if (beginQuote == 0) 
        {
        messageKey = messageKey.substring (1);
        }
      }

    if (aClassName != null)
      {
      // Only the text before the first delimiter is used as the field value.
      beginParms = messageKey.indexOf("\\t");
      if (beginParms > -1)
        {
        messageKey = messageKey.substring (0,beginParms);
        }

      instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Obj-FieldValue");
      instancekeys.putString("pyFieldName", aCategory);
      instancekeys.putString("pyFieldValue", messageKey);
      instancekeys.putString("pyClassName", aClassName);
      if (!validateAndUpdateReferencingRules (aContext, instancekeys, messageRef, null, false) && aReportErrorMsg)
        {
        messageRef.addMessage(StringUtils.concat (0, "Validate-InvalidForPreReq\tField Value: ", aClassName, ".", aCategory, ".", messageKey));
        }
      }
    }

//===============================================================================
//
  protected static boolean validateAndUpdateReferencingRules (ActivityAssemblerContext aContext, StringMap aInstanceKeys, ClipboardProperty aErrorMessageProp, String aErrorMessageInstance, boolean aReportErrorMessage)
    {
    // Fills in pyClassName only when the caller did not supply one: the step page class if it is
    // set, otherwise the primary page class. A class starting with '$' is skipped, so the key
    // stays unset. A supplied class, even an empty one, is used as it is.
    String                    stepPPageClass = aContext.mCurrentStepContext.mStepPageClass;
    String                    primaryPageClass = aContext.mPrimaryPageClass;
    String                    classToCheck = null;

    if (!aInstanceKeys.containsKey ("pyClassName"))
      {
      if (stepPPageClass != null && stepPPageClass.length () > 0)
        {
        if (stepPPageClass.charAt (0) != '$') 
          {
          classToCheck = stepPPageClass;
          }
        }
      else if (primaryPageClass != null && primaryPageClass.length () > 0)
        {
        if (primaryPageClass.charAt (0) != '$') 
          {
          classToCheck = primaryPageClass;
          }
        }
      if (classToCheck != null) 
        {
        aInstanceKeys.putString("pyClassName", classToCheck);
        }
      }
    else
      {
      classToCheck = (String) aInstanceKeys.get("pyClassName");
      }

    try
      {
      // Returns true on a hit. A miss or a database error returns false, and a database error is
      // only logged.
      if (aContext.mFUA.openRule(aInstanceKeys, false) != null)
        {
        return (true);
        }
      // The message omits the class prefix when the class is null, empty or equal to the instance
      // text; otherwise it is "class.instance".
      if (aReportErrorMessage)
        {
        String    preReqMsg = null;

        if (classToCheck != null && 
            (classToCheck.equalsIgnoreCase(aErrorMessageInstance) || classToCheck.length() == 0) || 
            classToCheck == null)
          {
          preReqMsg = StringUtils.concat (0, "Validate-InvalidForPreReq\t", aErrorMessageInstance);
          }
        else
          {
          preReqMsg = StringUtils.concat (0, "Validate-InvalidForPreReq\t", classToCheck, ".", aErrorMessageInstance);
          }
        aErrorMessageProp.addMessage(preReqMsg);
        }
      }
    catch (DatabaseException de)
      {
      oLog.error (new StringBuffer().append ("Database error trying to add rule reference for \"").append(classToCheck).append("-").append(
          aErrorMessageInstance).append("\"").toString(), de);
      }
    return (false);
    }

//===============================================================================
//
//  verifyConnectRuleExists
//
//  This routine will verify that the connect rule exists when it has constant
//  values for all parms passed to it.
//
  protected static void verifyConnectRuleExists (ActivityAssemblerContext aActivityContext, String aOpenClass, ClipboardProperty aRequestTypeProperty, String aRequestType, String aAccess)
    {
    // The check runs only when class, request type and access are all quoted literals. The same
    // keys are tried as Rule-Connect-SQL and then as Rule-RDB-SQL, and a hit in either suppresses
    // the message. The message repeats the values as passed, quotes included.
    StringMap                   keys;
    
    keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Connect-SQL");

    if (aOpenClass.startsWith("\"") && aOpenClass.endsWith("\""))
      {
      keys.putString("pyClassName", aOpenClass.substring(1, aOpenClass.length() - 1));
      if (aRequestType.startsWith("\"") && aRequestType.endsWith("\""))
        {
        keys.putString("pyRequestType", aRequestType.substring(1, aRequestType.length() - 1));
        if (aAccess.startsWith("\"") && aAccess.endsWith("\""))
          {
          keys.putString("pyRWAccess", aAccess.substring(1, aAccess.length() - 1));
          try
            {
            boolean     foundRule = false;

            if (aActivityContext.mFUA.openRule(keys, false) != null)
              {
              foundRule = true;
              }
            keys.putString("pxObjClass", "Rule-RDB-SQL");
            if (aActivityContext.mFUA.openRule(keys, false) != null)
              {
              foundRule = true;
              }
            
            if (!foundRule)
              {
              aRequestTypeProperty.addMessage(StringUtils.concat (0, 
                                                               "FUAInstance-RuleNotFound\t",
                                                               "Rule-Connect-SQL\t",
                                                               aOpenClass, 
                                                               ".", 
                                                               aRequestType, 
                                                               ".", 
                                                               aAccess));
              }
            }
          catch (DatabaseException ex)
            {
            throw new PRRuntimeException(ex);
            }
          }
        }
      }
    }

//===============================================================================
//
  protected static boolean validateRequiredMethodParameters (ActivityAssemblerContext aContext, String aMethodName)
    {
    // Returns false when any required non-boolean parameter of the named method is blank. A
    // missing or unopenable method leaves the result true, and an open failure is only logged.
    HashStringMap             hsmKeys;
    String                    paramName, paramValue, errorMsg;
    boolean                   isParamRequired, isValid = true;
    ClipboardPage             methodPage = null, paramPage;
    ClipboardProperty         paramList, nextRepeatingParam;
    int                       paramIdx, numParams;
    Iterator<ClipboardProperty>             repeatingParamList;

    if (aMethodName != null && aMethodName.length() > 0)
      {
      hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Rule-Method");
      hsmKeys.putString("pyMethodName", aMethodName);
      try
        {
        methodPage = aContext.mFUA.getDatabase().open(hsmKeys, false);
        }
      catch (DatabaseException de)
        {
        oLog.error(new StringBuffer().append("Error opening Rule-Method instance ").append(
            aMethodName).toString(), de);
        }
      if (methodPage != null)
        {
        paramList = methodPage.getProperty("pyParameters");
        
        numParams = paramList == null ? 0 : paramList.size();
        
        paramPage = null;
        
        // Parameter pages are indexed from 1 through the list size.
        for (paramIdx = 1; paramIdx <= numParams; paramIdx++)
          {
          paramPage = paramList.getPageValue(paramIdx);
          if (!"BOOLEAN".equalsIgnoreCase(paramPage.getString("pyParametersParamType")))
            {
            paramName = paramPage.getString("pyParametersParamName");
            isParamRequired = "Y".equalsIgnoreCase(paramPage.getString("pyParametersParamReq"));
            errorMsg = StringUtils.concat (0, "InvalidParameter\tCannot be blank\t", paramName, "\t", aMethodName);
            
            // A name ending in "()" refers to a repeating column. For example, "Values()" is
            // checked as "Values" on every repeating row, and each blank row gets its own message.
            if (paramName.indexOf("()") > -1)
              {
              paramName = paramName.substring (0, paramName.indexOf("()"));
              repeatingParamList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
              while (repeatingParamList.hasNext())
                {
                ClipboardProperty         repeatingParamRefProp;
    
                nextRepeatingParam = (ClipboardProperty) repeatingParamList.next();
                repeatingParamRefProp = nextRepeatingParam.getPageValue().getProperty(paramName);
                paramValue = repeatingParamRefProp.getStringValue();
                if (paramValue.length() == 0 && isParamRequired)
                  {
                  repeatingParamRefProp.addMessage(errorMsg);
                  isValid = false;
                  }
                }
              }
            else
              {
              ClipboardProperty         paramRefProp;
              
              // Other parameters are read from the step's named parameters by exact name.
              paramRefProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty (paramName);
              paramValue = paramRefProp.getStringValue();
              if (paramValue.length() == 0 && isParamRequired)
                {
                paramRefProp.addMessage(errorMsg);
                isValid = false;
                }
              }
            }
          }
        }
      }
    return (isValid);
    }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lookup
   * can run inside the static field initialiser above.
   */
  static Class loadClass (String className)
    {
    try
      {
      return (Class.forName (className));
      }
    catch (ClassNotFoundException e)
      {
      throw new NoClassDefFoundError (e.getMessage());
      }
    }
  }

//  Turn checkstyle tests back on.
//  CHECKSTYLEON LineLength
//  CHECKSTYLEON TabCharacter
