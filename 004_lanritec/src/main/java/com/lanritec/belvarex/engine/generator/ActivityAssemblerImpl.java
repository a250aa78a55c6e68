package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Set;

/***********************************************************************
 * ActivityAssemblerImpl.java
 *
 * Support functions for generating the Java code of an activity.
 ***********************************************************************/

public class ActivityAssemblerImpl
{

    //verify that all the named steps specified in references are in fact defined
    private static void verifyStepLabels(ActivityAssemblerContext aContext)
    {
        // Runs after all steps are generated, so every label defined in this circumstance is
        // already in mStepLabels. Blank references are ignored and do not raise a message.
        Iterator i = aContext.mStepLabelReferences.iterator();
        ClipboardProperty referenceProperty;
        while(i.hasNext())
        {
            referenceProperty = (ClipboardProperty)i.next();
            String label = referenceProperty.getStringValue().trim();
            // The label is trimmed before the lookup, so surrounding spaces in a reference still
            // match.
            if(label.length() > 0 && !aContext.mStepLabels.contains(label))
            {
                referenceProperty.addMessage("StepLabelNotFound\t" + label);
            }
        }
    }

/**
   get any Constructor body information which will be generateed for this class
   @return the body of the code in the constructor as a String
  */
    public static String getConstructorBodyImpl(ActivityAssemblerContext aContext)
    {
        StringBuffer constructorBody = StringBufferFactory.acquire(1024);

        constructorBody.append("\t\tinfEngine = pega.getInfEngUtils();\n");
        String pxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
        if ("Rule-Parse-Structured".equals(pxObjClass))
        {
            constructorBody.append("\t\tClipboardPage stepPage = tools.getStepPage();\n");
            constructorBody.append("\t\tif( stepPage != null ) {\n");
            constructorBody.append("\t\t\tparseState = (ParseState)stepPage.getObject(\"pyParseState\");\n");
            constructorBody.append("\t\t}\n");
        }

        // The text is copied out before the buffer goes back to the factory, because the buffer
        // may be reused after release.
        String value = constructorBody.substring(0, constructorBody.length());
        StringBufferFactory.release(constructorBody);

        return value;
    }

    /**
     * generates declaration for the perform() method
     */
    public static void methodHeaderImpl(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        ClipboardPage activityDefinitionPage = theFUA.getDefinition(); // the Rule-Activity page

        aContext.mPrimaryPageClass = activityDefinitionPage.getString("pyClassName");

        // Opens perform() and a try block; methodFinishImpl supplies the matching catch and
        // finally clauses, so both must stay in step.
        theFUA.addCode("\npublic void perform() {\n").append("boolean methodStatusUpdated = false;\n").append("try {\n");
        String myPxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
        if ("Rule-Parse-Structured".equals(myPxObjClass))
        {
            // The parse-rule timer started here is stopped in the generated finally block, so it
            // stops even when an exception is thrown.
            theFUA.addCode("pega.incrementParseRuleCount();\n");
            theFUA.addCode("pega.startParseRuleTimer();\n");
        }
    } //methodHeaderImpl

    /**
    generates the perform() method for activities
    @param aCircumstanceCount the circumstance instance for which this method is being generated
    */
    public static void methodBodyImpl(ActivityAssemblerContext aContext, int aCircumstanceCount)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        ClipboardPage activityDefinitionPage = theFUA.getDefinition(); // the Rule-Activity page

        // Must run before any other generation for this circumstance, since the prolog call and
        // the steps read the context it sets up, such as mInsHandle and mActivityDefinition.
        aContext.initializeNewDefinition(activityDefinitionPage, aCircumstanceCount);

        // Record the rule key and circumstance in the generated code
        if (aContext.mInsHandle.length() > 0)
        {
            // The circumstance number is written as a string literal; for circumstance 2 this
            // gives pz_CurrentCircumstance = "2".
            theFUA.addCode("pz_CurrentRuleKey = \"").append(aContext.mInsHandle).append("\";\n").append("pz_CurrentCircumstance = \"").append(aCircumstanceCount).append("\";\n");
        } else
        {
            // This text is not valid Java, so the generated class fails to compile instead of
            // running with an empty rule key.
            theFUA.addCode("Invalid handle. Could not generate perform method.");
        }

        // OK, now we're ready to generate the actual java code. Start with a call to activityProlog
        generateActivityPrologCall(aContext, aCircumstanceCount);

        theFUA.addCode("boolean status = true;\n");
        theFUA.addCode("ClipboardProperty pageRef = null;\n");
        theFUA.addCode("ClipboardProperty nextPage = null;\n");
        theFUA.addCode("java.util.Iterator myPageList = null;\n");
        theFUA.addCode("ClipboardPage thisStepPage = null;\n");
        theFUA.addCode("String thisPageClass = \"\";\n");
        theFUA.addCode("Dictionary pzDictionary = tools.getThread().getDictionary();");

        // Validate prompted pages before the parameters and local variables are handled.
        Iterator iter = activityDefinitionPage.getProperty(".pyPagesAndClasses").iterator();
        // The header comment is written once, before the first prompted page only, and the
        // trailing blank line only if at least one was written.
        boolean anySeen = false;
        while (iter.hasNext())
        {
            ClipboardPage pageSpec = ((ClipboardProperty)iter.next()).getPageValue();
            if ("Prompt".equals(pageSpec.getString("pyPagesAndClassesMode")))
            {
                if (!anySeen)
                {
                    theFUA.addCode("\n// verify prompted pages\n");
                    anySeen = true;
                }
                String pageName = pageSpec.getString("pyPagesAndClassesPage");
                String className = pageSpec.getString("pyPagesAndClassesClass");
                theFUA.addCode("thisStepPage = tools.findPage(\"").append(pageName).append("\");\n");
                theFUA.addCode("if (thisStepPage == null) {\n");
                theFUA.addCode("\tthrow new PRRuntimeError(\"Activity-PromptPageMissing\\t").append(pageName).append("\");\n");
                // The page passes if its class is the named class or a descendant of it; a missing
                // page and a page of the wrong class raise different errors.
                theFUA.addCode("} else if (! tools.getDatabase().getClassDef(\"").append(className).append("\")" ).append(".isAncestorOf(thisStepPage.getClassName())) {\n");
                theFUA.addCode("\tthrow new PRRuntimeError(\"Activity-PromptPageWrongClass\\t").append(pageName).append("\\t").append(className).append("\\t\" + thisStepPage.getClassName());\n");
                theFUA.addCode("}\n");
            }
        }
        if (anySeen)
        {
            theFUA.addCode("\n");
        }

        theFUA.addCode("int forEachSkipClass = 0;\n");

        //collect the page parameters for the instance variables in the support
        collectParameters(aContext, activityDefinitionPage, "Declare", aCircumstanceCount);
        // With "Define" collectParameters only walks the list and records nothing; only "Declare"
        // adds page parameters.
        collectParameters(aContext, activityDefinitionPage, "Define", aCircumstanceCount);

        collectLocalVariables(aContext, activityDefinitionPage);

        generateSteps(aContext, aCircumstanceCount);

        // Report references to step labels that are not defined
        verifyStepLabels(aContext);

    } //methodBodyImpl

        /**     generates a call to activityProlog with access and verification info

                The arguments (rule set, rule key, input-may-start and authenticated-only flags,
                roles and privileges, activity type) are stored in a static Object[] instance
                variable for the circumstance, which is passed to activityProlog.
        */
    private static void generateActivityPrologCall(ActivityAssemblerContext aContext, int aCircumstanceCount)
    {

        FirstUseAssembler theFUA = aContext.mFUA;
        ClipboardPage myPage = aContext.mActivityDefinition;
        String actClass = aContext.mPrimaryPageClass;

        if (aContext.mUsesLegacyAPI)
        {
            theFUA.addCode("pega.noteLegacyAPIUse();\n");
        }

        //build parms
        StringBuffer buf = StringBufferFactory.acquire(2048); //big
        // Builds an array initializer; e.g. {"RS", "KEY", Boolean.TRUE, Boolean.FALSE, "RoleA,
        // RoleB;Cls.Priv", "Type"}. The order of elements is the order activityProlog reads them
        // in.
        buf.append("{");
        buf.append("\"").append(myPage.getString(".pyRuleSet")).append("\"");
        buf.append(", \"").append(aContext.mInsHandle).append("\"");
        if(myPage.getBoolean("pyInputMayStart"))
        {
            buf.append(", Boolean.TRUE");
        }
        else
        {
            buf.append(", Boolean.FALSE");
        }
        if(myPage.getBoolean("pyAuthenticatedOnly"))
        {
            buf.append(", Boolean.TRUE");
        }
        else
        {
            buf.append(", Boolean.FALSE");
        }

        // Now append the roles list to StringBuffer
        StringBuffer prologParameters = StringBufferFactory.acquire(1024);

        // The pyActivityRolesList is like an aray of pages with one property named pyActivityRole
        Iterator iter = myPage.getProperty("pyActivityRolesList").iterator();
        ClipboardProperty roleProperty = null;

        // A comma is required between elements of the list, where as the first is special
        boolean firstRole = true;
        while(iter.hasNext())
        {
            roleProperty = (ClipboardProperty)iter.next();
            String roleName = roleProperty.getPageValue().getString("pyActivityRole");

            // Null role names are skipped without a separator, so the list never holds an empty
            // entry or a stray comma.
            if(roleName != null)
            {
                if(firstRole)
                {
                    firstRole = false;
                    prologParameters.append(roleName);
                }
                else
                {
                    prologParameters.append(", ").append(roleName);
                }
            }
        }

        // Now append the privileges list to StringBuffer
        // The "pyActivityPrivilegeList" is like an aray of pages with two properties.
        // One is named "pyPrivilegeClass" and the other is "pyPrivilegeName".
        // A '.' is required to connect the two properties to construct a complete privilege
        iter = myPage.getProperty("pyActivityPrivilegeList").iterator();
        ClipboardProperty privProperty = null;
        boolean firstPriv = true;
        while(iter.hasNext())
        {
            privProperty = (ClipboardProperty)iter.next();
            String privClass = privProperty.getPageValue().getString("pyPrivilegeClass");
            String privName = privProperty.getPageValue().getString("pyPrivilegeName");

            // the first privilege is separated from the roles by a ';',
            // the following ones by a comma
            if( privName != null && ! privName.trim().equals("") )
            {
                if(firstPriv)
                {
                    firstPriv = false;
                    prologParameters.append(";");
                }
                else
                {
                    prologParameters.append(",");
                }

                // Use the privilege class if one is given
                if( privClass != null && ! privClass.equals("") )
                {
                    prologParameters.append(privClass).append(".").append(privName);
                }
                else
                {
                    // otherwise default to the activity class
                    prologParameters.append(actClass).append(".").append(privName);
                }
            }
        }

        // The buffer is turned into a string and returned to the factory in one call, so it must
        // not be used afterwards.
        buf.append(", \"").append(StringBufferFactory.exchangeForString(prologParameters)).append("\"");
        buf.append(", \"").append(myPage.getString(".pyActivityType")).append("\"");

        buf.append("}");
        // Here: one global instance variable for all the arguments for the circumstance

        String prologVarName = "pz_PrologParms_circum" + aCircumstanceCount;
        aContext.addInstanceVariable(
            prologVarName
            , "private static final Object[]"
            , StringBufferFactory.exchangeForString(buf)
            );

        theFUA.addCode("if (pega.activityProlog(").append(prologVarName).append(")) {\n");
    } //generateActivityPrologCall

    /**
     * generates the appropriate closing for the perform method
     */
    public static void methodFinishImpl(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler theFUA = aContext.mFUA;

        theFUA.addCode("} catch (ActivityTerminateException ate) {\n");

        // Decided when the code is generated: the debug call goes into the generated class only if
        // debug logging is on here.
        if (oLog.isDebugEnabled())
        {
            theFUA.addCode("oLog.debug(\"Activity terminated\", ate);\n");
        }

        // The order matters: PRAppRuntimeException and PRRuntimeException are caught before
        // RuntimeException, so the more specific handlers run first. The method status is written
        // only if the code has not already set it.
        theFUA.
                 addCode("throw ate; // Terminate all activity processing\n").
                 append("} catch (com.lanritec.belvarex.pub.PRAppRuntimeException arte) {\n").
                 append("throw arte;\n").
                 append("} catch (PRRuntimeException prre) {\n").
                 append("if (!methodStatusUpdated) {").
                 append("pega.setThreadPropertyValue(\".pxMethodStatus\", prre.toString());}\n").
                 append("pega.activityStepExceptionHandler(prre, pz_CurrentRuleKey, pz_CurrentStepNum);\n").
                 append("throw prre;\n").
                 append("} catch (RuntimeException re) {\n").
                 append("pega.setThreadPropertyValue(\"").append(".pxMethodStatus").append("\", re.toString());\n").
                 append("pega.activityStepExceptionHandler(re, pz_CurrentRuleKey, pz_CurrentStepNum);\n").
                 append("throw re;\n").
                 append("} finally {\n");

        String myPxObjClass = aContext.mFUA.getDefinition().getString("pxObjClass");
        if ("Rule-Parse-Structured".equals(myPxObjClass))
        {
            theFUA.addCode("pega.stopParseRuleTimer();\n");
        }


        // activityEpilog runs in finally, so it pairs with every prolog call even when the
        // activity throws.
        theFUA.addCode("pega.activityEpilog(pz_CurrentRuleKey);").
                 append("}\n");

        theFUA.addCode("} // end of perform definition\n\n");

        // add init and destroy methods
        ((FUAInstance)theFUA).generateInit();
        ((FUAInstance)theFUA).generateDestroy();

        // Now output the super class code special instance variables etc- all in the support

        theFUA.focusOnSupport();
        theFUA.addImport("com.lanritec.belvarex.priv.*");
        theFUA.addImport("Pega.*");
        theFUA.addImport("com.belvarex.generated.*");
        theFUA.addImport("java.util.Collection");
        theFUA.addImport("java.util.Map");
        theFUA.addImport("java.util.List");
        theFUA.addImport("java.util.Iterator");

        // Output the variables we need to manage stepping through activity steps.
        // nextBlock is a control variable that tracks when the processing of a
        // step causes a jump to another step.
        theFUA.addCode("").
                 append("public String nextBlock=\"\";\n").
                 append("private boolean debugIsOn=false;\n").
                 append("private int forEachCounter = 0;\n").
                 append("private InfEngUtils infEngine = null;\n").
                 append("ClipboardProperty nextProperty = null;\n").
                 append("String pz_CurrentRuleKey = \"\";\n").
                 append("String pz_CurrentCircumstance = \"\";\n").
                 append("int pz_CurrentStepNum = 0;\n");

        // Add instance variables for automatic parsing support
        String pxObjClass = aContext.mActivityClass;
        if ("Rule-Parse-Structured".equals(pxObjClass))
        {
            theFUA.addCode("private ParseState parseState = null;\n");
        }


        //add local variables to support
        outputLocalVariables(aContext);

        //add parameter variables to support
        outputParameterVariables(aContext);

        // Add static (instance) variables generated by the generators
        outputGeneratedInstanceVariables(aContext);

        theFUA.restoreFocus();

        addJavaVersion(aContext);
    } //methodFinishImpl

     /**
     * collects the names and types of the local variables of the activity
     */
    private static void collectLocalVariables(ActivityAssemblerContext aContext, ClipboardPage aClipboardPage)
    {
        ClipboardPage thisVarPage = null;
        ClipboardProperty nextProperty = null;

        ClipboardProperty pageRef = aClipboardPage.getProperty(".pyLocalParameters");
        Iterator myPageList = pageRef.iterator();

        while( myPageList.hasNext() )
        {
            nextProperty = (ClipboardProperty)myPageList.next();
            thisVarPage = nextProperty.getPageValue();

            String varName = thisVarPage.getString(".pyParametersParamName");
            String varType = thisVarPage.getString(".pyParametersParamType");

            if (varName.length() == 0)
            {
                // skip empty parameter name
                continue;
            }

            // A missing type is reported on the page and treated as String, so the variable is
            // still declared.
            if (varType.length() == 0)
            {
                thisVarPage.addMessage("FUAInstance-DefineLocalType\t" + varName);
                varType = "String";
            }

            //Have we seen that local param already in another circumstance?
            //If so, we don't want to add another variable, but if we see it again with a different type
            //it is reported as an error.
            if (aContext.mLocalVariables.containsKey(varName))
            {
                //Similarly named variable has come along. Does it have same type?
                String existingVarType = (String)aContext.mLocalVariables.get(varName);
                if (!varType.equals(existingVarType))
                {
                    aClipboardPage.addMessage("Rule-Message\tLocal param exists in another circumstance with different type");
                    oLog.error("Rule-Message\tLocal param exists in another circumstance with different type");
                }
                //we have already seen it, do not add it again
                continue;
            }

            aContext.mLocalVariables.put(varName, varType);
        }

    } // collectLocalVariables

    /**
     * generates local variables references for the support descendent part of the class
     */
    private static void outputLocalVariables(ActivityAssemblerContext aContext)
    {
        if (aContext.mLocalVariables.isEmpty())
        {
            return;
        }
        StringBuffer buf = aContext.mFUA.addCode("");
        String varType = null;
        String varName = null;

        Set keys = aContext.mLocalVariables.keySet();
        Iterator keyIterator = keys.iterator();
        while (keyIterator.hasNext())
        {
            varName = (String)keyIterator.next();

            varType = (String)aContext.mLocalVariables.get(varName);

            //assume case insensitive decimal for nonjava decimal type
            if (varType.equalsIgnoreCase("decimal"))
            {
                varType = "BigDecimal";
            }
            //open declaration
            buf.append("public ").append(varType).append(' ').append(varName).append(" = ");

            //deal with default value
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
            //close declaration
            buf.append(";\n");
        }
     } //outputLocalVariables

    /**
     * collects the page parameter variables of the activity when declaring
     */
    private static void collectParameters(ActivityAssemblerContext aContext, ClipboardPage aClipboardPage, String aOpType, int aCircumstanceCount)
    {
        ClipboardPage thisParamPage = null;
        ClipboardProperty nextProperty = null;

        ClipboardProperty pageRef = aClipboardPage.getProperty(".pyParameters");
        Iterator myPageList = pageRef.iterator();

        while( myPageList.hasNext() )
        {
            nextProperty = (ClipboardProperty)myPageList.next();
            //Parameters are GroupProperty (which is like an array.  Each property is a "page" of information
            //contained in the property.
            thisParamPage = nextProperty.getPageValue();

             // Then, for each parameter of an activity entry on the PageList, an instance variable
             //will be added to the generated class
            if( aOpType.equals("Declare"))
            {
                // Only circumstance 0 defines the set of page parameters; later circumstances can
                // only report a page parameter that circumstance 0 lacked.
                addParameterVariables(aContext, thisParamPage, aCircumstanceCount == 0);
            }
        }
    } //collectParameters

    /**
     * keep page parameter names for the parameter variable section of the support
     */
    private static void addParameterVariables(ActivityAssemblerContext aContext, ClipboardPage aClipboardPage, boolean aIsFirstCircumstance)
    {
        String paramName = aClipboardPage.getString(".pyParametersParamName");
        String paramType = aClipboardPage.getString(".pyParametersParamType");

        if ("PAGE".equals(paramType))
        {
            // Added for every circumstance, so a name shared by several circumstances appears more
            // than once in mPageParamList.
            aContext.mPageParamList.add(StringUtils.concat(0, "pageParam_", paramName));

            if (aIsFirstCircumstance)
            {
                aContext.mParameterVariables.put(paramName, paramType);
            }
            else if (! aContext.mParameterVariables.containsKey(paramName))
            {
                aClipboardPage.addMessage("Rule-Message\tCircumstance instances should have the same number of parameters");
                oLog.error("Rule-Message\tCircumstance instances should have the same number of parameters");
            }
        }
    } //addParameterVariables

    /**
     * generates parameters section for support
     */
    private static void outputParameterVariables(ActivityAssemblerContext aContext)
    {
        if (aContext.mParameterVariables.isEmpty())
        {
            return;
        }

        // add instance variables for page parameters

        StringBuffer buf = aContext.mFUA.addCode("");
        String paramName = null;

        Set keys = aContext.mParameterVariables.keySet();
        Iterator keyIterator = keys.iterator();

        while (keyIterator.hasNext())
        {
            paramName = (String)keyIterator.next();

            buf.append("public ClipboardPage pageParam_").append(paramName).append(";\n");
        }
    } //outputParameterVariables

     /**
     * generate Java instance-variable definitions at the end of the support (from the hashtable)
      */
    private static void outputGeneratedInstanceVariables(ActivityAssemblerContext aContext)
    {
        if (aContext.mGeneratedInstanceVariables.isEmpty())
        {
            return;
        }

        FirstUseAssembler theFUA = aContext.mFUA;
        Set keys = aContext.mGeneratedInstanceVariables.keySet();
        Iterator keyIterator = keys.iterator();
        while (keyIterator.hasNext())
        {
            String paramName = (String)keyIterator.next();
            String[] decl = (String[])aContext.mGeneratedInstanceVariables.get(paramName);
            // Each entry holds the type in decl[0] and the initializer in decl[1], e.g. the prolog
            // array: private static final Object[] pz_PrologParms_circum0 = {...};
            theFUA.addCode(decl[0]).append(" ").append(paramName).append(" = ").append(decl[1]).append(";\n");
        }
    } // outputGeneratedInstanceVariables

    //generate javacode from all the steps in this activity definition.
    private static void generateSteps(ActivityAssemblerContext aContext, int aCircumstanceCount)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        String stepSuffix = "_circum" + aCircumstanceCount;
        int methodStartPos = 0;
        int methodCurPos = 0;

        // Steps are emitted in index order; the split flags set here affect later steps only, so a
        // flag set on step N is read when the loop reaches the next uncommented step.
        for (int stepNum=0; stepNum<aContext.mNumSteps; stepNum++)
        {
            aContext.setCurrentStepContext(stepNum);

            ActivityAssemblerStepContext stepContext = aContext.mCurrentStepContext;

            if (stepContext.mIsCommentedOut)
            {
                continue;
            }

            // Check if the current method is more than 200K. If so, we need to start a new function
            // to keep the generated method from getting too big for javac.
            if (! stepContext.mMustEndMethod && methodCurPos - methodStartPos > ( 200 * 1000 ))
            {
                oLog.infoForced(">>>>>> splitting consolidated step due to size = " + (methodCurPos - methodStartPos));

                stepContext.mMustEndMethod = true;

                // Get the next step context by scanning for the next step context that
                // doesn't have it's commented out bit set to true.
                for( int nextStep = stepNum + 1; nextStep < aContext.mNumSteps; ++nextStep )
                {
                    ActivityAssemblerStepContext nextStepContext = aContext.mAllStepContext[nextStep];

                    if (nextStepContext.mIsCommentedOut)
                    {
                        continue;
                    }

                    nextStepContext.mMustStartNewMethod = true;
                    break;
                }
            }

            // If the step starts a new method, the perform method needs code
            // to call it.
            if (stepContext.mMustStartNewMethod)
            {
                // The call into the new method must be emitted into perform() before the focus
                // moves to the support, otherwise the call would land inside the step code.
                FUAActivityRepeatHelper.appendJavaToCallStep(aContext, stepSuffix);
            }

            // The step code itself goes into the support
            theFUA.focusOnSupport();

            if (stepContext.mMustStartNewMethod)
            {
                // The support buffer length is taken as the start offset of the new method so the
                // size check measures only this method's code.
                methodStartPos = theFUA.addCode("").length();
            }

            ((FUAInstance)theFUA).setCurrentRepeatType(stepContext.mRepeatTypeName);

            // comment about generated blocks generate javadoc output
            generateJavadocForActivityStep(aContext, theFUA.addCode(""));

            theFUA.setMyStepPageChecked(false);

            // Did the step method itself say that it must abort the new-function generation
            // or that it wants to do the end of generation itself? If so, we'll stop putting
            // this stuff into a separate method.
            boolean prematureEnd = FUAActivityHelper.appendJavaForStep(aContext, stepSuffix);

            if (prematureEnd && ! stepContext.mMustEndMethod)
            {
                stepContext.mMustEndMethod = true;

                // Get the next step context by scanning for the next step context that
                // doesn't have it's commented out bit set to true.
                for( int nextStep = stepNum + 1; nextStep < aContext.mNumSteps; ++nextStep )
                {
                    ActivityAssemblerStepContext nextStepContext = aContext.mAllStepContext[nextStep];

                    if (nextStepContext.mIsCommentedOut)
                    {
                        continue;
                    }

                    nextStepContext.mMustStartNewMethod = true;
                    break;
                }
            }

            // Must be read after the step code is appended so the next size check includes this
            // step.
            methodCurPos = theFUA.addCode("").length();

            if (stepContext.mMustEndMethod)
            {
                // After a method is closed its size count restarts from the current end of the
                // support.
                methodStartPos = methodCurPos;
            }

            theFUA.restoreFocus();
        }

        // Closes the block opened by the generated activityProlog check in perform(); this brace
        // must match the "if (pega.activityProlog(...)) {" from generateActivityPrologCall.
        theFUA.addCode("} \n"); // Terminate the block after the last step's code.

    } // generateSteps

    /**
    attempts to add some javadoc formatting to the sucker to make it pretty
    @param OUT aOut the string buffer for the comment
    */
    private static void generateJavadocForActivityStep(ActivityAssemblerContext aContext, StringBuffer aOut)
    {
        String theText = null;

        // If the item is now commented out, don't put out a step comment
        if (aContext.mCurrentStepContext.mIsCommentedOut)
        {
            return;
        }

        aOut.append("/**\n");

        // Javadoc requires that the first sentence (as defined by java.text.BreakIterator)
        // ends with a period. If this hasn't started (equal to false) then we need to append
        // a period.
        boolean haveFirstSentence = false;

        // Begin with the description if one exists.
        theText = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsDescription");
        if (theText != null && theText.length() > 0)
        {
            aOut.append(" * ");
            aOut.append(theText);

            if (!haveFirstSentence)
            {
                // A period is added only if the description lacks one, so the first sentence of
                // the Javadoc always ends with a period.
                if (!theText.endsWith("."))
                {
                    aOut.append('.');
                }

                haveFirstSentence = true;
            }

            aOut.append("\n * <p>\n");
        }

        // Create the java method comment header content
        aOut.append(" * ");
        aOut.append("Step ").append(aContext.mStepNum).append(" ");

        // Next, append the block name - if one exists.
        theText = aContext.mCurrentStepContext.mStepBlockName;
        if (theText != null && theText.length() > 0)
        {
            aOut.append("[");
            aOut.append(theText);
            aOut.append("] ");
        }

        // Then tag on the bead step method name
        aOut.append("<code>");

        // Add the bead method name for all cases.
        aOut.append(aContext.mCurrentStepContext.mStepMethodName);
        aOut.append("</code>");

        // Here, let's tag on the page name that the step operates on
        theText = aContext.mCurrentStepContext.mStepPageName;
        if (theText != null && theText.length() > 0)
        {
            aOut.append(" [on page ");
            aOut.append(theText);
            aOut.append("] ");
        }

        aOut.append("<br>\n");
        aOut.append(" */\n"); // javadoc end comment
    } //generateJavadocForActivityStep

    private static void addJavaVersion(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        ClipboardPage activityDefinitionPage = theFUA.getDefinition(); // the Rule-Activity page

        // Writes a generation timestamp and a fixed version string onto the rule page after all
        // code is done.
        activityDefinitionPage.putString(".pyJavaGenerateTime", theFUA.getThread().getDateTimeUtils().getCurrentTimeStamp());
        activityDefinitionPage.putString(".pyJavaGenerateVersion", "03-01-01");
    }


    //----------------------------------------------------------------------
    // -------- Static Attributes and Methods ---------------------------|
    //----------------------------------------------------------------------

    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public final static String VERSION =
            com.lanritec.belvarex.priv.ModuleVersion.register(
       "$Id: ActivityAssemblerImpl.java,v 1.26 2007/01/19 17:12:38 devuser Exp $"
      );

    private static final LogHelper oLog = new LogHelper(ActivityAssemblerImpl.class);

    //true if step consolidation should be performed, false otherwise
    private static final boolean gPerformStepConsolidation = true;

}//ActivityAssemblerImpl
