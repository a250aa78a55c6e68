package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReturn;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WhenAssembler extends Assembler implements JavaGenerator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: WhenAssembler.java 0 2019-10-10 14:59:01Z - $");

  /**
   * Context information only needed while building the method body.
   */
  protected static class Context
  {
    private ClipboardProperty mPageAndClass = null;

    /** class of the primary page */
    protected String mPPageClass = null;
    
    /** rulesets for primary page */
    protected String mRuleSet = null;
    
    /** instance handle of the rule definition */
    protected String mInsHandle = null;
    
    /** step number, -1 when unset */
    protected int mStepNum = -1;
  }

  private FirstUseAssembler mFua;

  private static String gThisHandle;

  Context mContext;

  private static final LogHelper oLog = new LogHelper(WhenAssembler.class);

  protected FUAWhenHelperImpl mFuaWhenHelper = new FUAWhenHelperImpl();

  public String getDefinedPrimaryPageClass()
  {
    // This is computed lazily from pyClassName on first use and then cached in the Context. A
    // shared Context means chained assemblers all see the first value.
    if (mContext.mPPageClass == null)
    {
      mContext.mPPageClass = getDefinition().getString("pyClassName");
    }

    return mContext.mPPageClass;
  }

  /**
   * @param aFUA
   *          The previous compiler
   */
  public WhenAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
    mFua = aFUA;
    if (aFUA instanceof WhenAssembler)
    {
      // A WhenAssembler chained from another WhenAssembler shares that one's Context, so the
      // cached page class and instance handle are seen by both. Any other previous compiler starts
      // with a fresh Context.
      mContext = ((WhenAssembler) aFUA).mContext;
    }
    else
    {
      mContext = new Context();
    }
    setLocatePageSupported(true);
  }

  public String getInterfaceName()
  {
    return "WhenBlock, FUASupport, FUAReusable";
  }

  public String getPagesAndClassesName()
  {
    return "pyPagesAndClasses";
  }

  public String getParametersName()
  {
    return "pyParameters";
  }

  public String getLocalParametersName()
  {
    return null;
  }

  public String getConstructorBody()
  {
    // Every generated instance runs cleanForReuse from its constructor, so a new instance and a
    // pooled, reused instance start from the same state.
    return "\t\tcleanForReuse(aContext);\n";
  }

  /**
   * Generates the call of a when rule. Without a method name the rule is
   * evaluated through tools.evaluateWhen with its keys.
   * 
   * @param aMethodName
   *          Name of the method being called, or null.
   * @param aKeys
   *          The keys for finding the when rule.
   */
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    // A null method name means the rule is not called directly. The generated code then evaluates
    // it at run time from a support method that returns its keys.
    if (aMethodName == null)
    {
      // Evaluate through the tools with a generated keys method.
      String keysName = getUniqueID("keys");
      addCode("tools.evaluateWhen(").append(keysName).append("());");

      // get the keys for the given register
      addToSupport("public StringMap ").append(keysName).append("() {").append("\n")
          .append("\tStringMap  result = new HashStringMap();").append("\n")
          .append("\tresult.putString(\"pxObjClass\", ");
      aKeys.getExpression("pxObjClass").addExpression(false, false);
      addToSupport(");").append("\n").append("\tresult.putString(\"pyBlockName\", ");
      aKeys.getExpression("pyBlockName").addExpression(false, false);
      addToSupport(");").append("\n");
      // pyClassName goes into the keys only when the caller supplied it. pxObjClass and
      // pyBlockName are always written.
      if (aKeys.containsKey("pyClassName"))
      {
        addToSupport("\tresult.putString(\"pyClassName\", ");
        aKeys.getExpression("pyClassName").addExpression(false, false);
        addToSupport(");").append("\n");
      }
      addToSupport("return result;").append("\n");
      addToSupport("}").append("\n");
    }
    else
    {
      // Direct call of the named method.
      addCode(aMethodName).append("()");
    }
  }

  /**
   * Calls the version method directly.
   * 
   * @param aVersionMethodName
   *          Name of the version method being called.
   */
  public void methodCallVersion(String aVersionMethodName)
  {
    addCode("return ").append(aVersionMethodName).append("();").append("\n");
  }

  /**
   * Generates the header of the public evaluate method.
   */
  public void methodHeader()
  {
    // Resolve the instance handle of the rule.
    setContextHandle();
    // This is the name of the method.
    addCode("public boolean evaluate() {").append("\n");

    setDeclarativeInvoked(true);
  }

  /**
   * Called automatically by the parser whenever by building block method.
   * 
   * @param aVersion
   *          Version currently being built. A zero means the main public
   *          method.
   * @return Name of the method that is going to be called for this version.
   */
  public String methodVersionHeader(int aVersion)
  {
    String methodName = getUniqueID("evaluate");
    addCode("private ").append("boolean ").append(methodName).append("() {").append("\n");
    return methodName;
  }

  /**
   * Called as soon as the compiler has decided that the method won't be inlined
   * and is about to build a stub or inline code. This also gets called even
   * when the method is being inlined, so long as it is going to generate code
   * at all.
   */
  @Override
  public void methodInit()
  {
    // when init.
  }

  /**
   * Called automatically by the parser whenever by building block method call.
   * 
   * @param aKeys
   *          The keys of the routine being called
   * @return 2 when the body is generated as a support method, 0 for a call
   *         through the keys.
   */
  public byte methodAccess(ExpressionMap aKeys)
  {
    // Extension rules and disabled inlining fall back to the keyed run-time evaluation and return
    // 0. No support method body is opened in that case.
    if (canInlineIfExtensionRule() || noInlining())
    {
      methodCall(null, aKeys);
      return 0;
    }
    // From here on the body is generated as a public support method. Its name is recorded with the
    // manager, and 2 is returned to signal this.
    setInlining(true);
    // Resolve the instance handle of the rule.
    setContextHandle();
    // This is the name of the method.
    String uniqueMethodName = getUniqueID("evaluateWhen");
    getManager().setEvaluateMethodName(uniqueMethodName);
    addToSupport("public ").append("boolean ").append(uniqueMethodName).append("() {").append("\n");

    setDeclarativeInvoked(true);
    return 2;
  }

  /**
   * Called automatically by the parser whenever by building block method current
   * version is absent.
   * 
   * @param aMsgDescr
   *          Description of the missing version
   */
  public void methodAbsent(String aMsgDescr)
  {
    // sub-building-blocks throw an IndeterminateConditionalException that is
    // passed up the
    // chain.
    addCode("throw new IndeterminateConditionalException(");
    // The missing-version description is emitted as a string literal. Callers up the chain receive
    // it through IndeterminateConditionalException.
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");").append("\n");
  }

  /**
   * Called automatically by the parser whenever by building block method body
   * is about to be generated. This is called for all versions.
   * 
   * This is where the method body is generated.
   * 
   * @param aCircumstanceCount
   *          Number of the circumstance (or version) being generated.
   */
  public void methodBody(int aCircumstanceCount)
  {
    // Resolve the instance handle of the rule.
    setContextHandle();
    // Now do the building block body.
    setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum", String.valueOf(aCircumstanceCount)));
    ClipboardProperty conditionPropertyOnPage = getDefinition().getProperty(".pyCondition");

    addCode("pega.activityStepWhenProlog(")
        .append(getManager().getTraceInfoIDForKey(mContext.mInsHandle))
        .append(");")
        .append("\n");
    // When chaining is skipped, the generated code saves both the backward-chaining and
    // auto-chain-avoided settings before changing them. The finally block below restores them, and
    // it is emitted under the same flag because the saved variables exist only in that case.
    boolean skipBackwardChaining = getDefinition().getBoolean("pySkipBackwardChaining");
    if (skipBackwardChaining)
    {
      if (oLog.isWarnEnabled())
      {
        oLog.warn("When " + mContext.mInsHandle + " has pySkipBackwardChaining = true");
      }
      addCode("boolean originalBackwardChainingSetting = pega.isBackwardChaining();").append("\n");
      addCode("boolean originalAutoChainingSetting = pega.isAutoChainAvoided();").append("\n");
      addCode("pega.setBackwardChaining(false);").append("\n");
      addCode("pega.setAutoChainAvoided(true);").append("\n");
    }

    // Step status is cleared at the start of every evaluation, so results from an earlier step
    // never leak into this one.
    addCode("try {").append("\n")
        .append("tools.getStepStatus().clear();").append("\n")
        .append("ClipboardPage myStepPage = tools.getStepPage();").append("\n");

    // Process the label declarations, pyLogic line and Expressions for the
    // conditions, and also create the code for locate page calls.
    // Returning expression for evaluating the complete WHEN.
    String returnVariable = process();
    // The last argument of the epilog is true when this is not the primary assembler.
    addCode("pega.activityStepWhenEpilog(")
        .append(getManager().getTraceInfoIDForKey(mContext.mInsHandle))
        .append(", ")
        .append(returnVariable)
        .append(", ")
        .append(isPrimary() ? "false" : "true")
        .append(");")
        .append("\n");
    // Return Statement
    addCode("\treturn ");
    addCode(returnVariable);
    addCode(";\n");

    // Catch stuff, as in the perform.
    addCode("\n")
        .append("} catch (ChainingException anyChainingException) {\n")
        .append("  throw anyChainingException;\n");
    addCode("\n").append("} catch (RuntimeException anyException) {\n")
        .append("oLog.error(\"Exception caught while evaluating when\", ")
        .append("anyException);").append("\n")
        .append("throw new IndeterminateConditionalException(\"in ")
        .append(mContext.mInsHandle)
        .append(": \" + anyException.getMessage(), anyException);\n");

    // The finally block exists only when the chaining settings were changed, so it must stay
    // paired with the save block above.
    if (skipBackwardChaining)
    {
      addCode("} finally {\n");
      addCode("pega.setBackwardChaining(originalBackwardChainingSetting);\n");
      addCode("pega.setAutoChainAvoided(originalAutoChainingSetting);\n");
    }
    
    // This brace closes the last catch block, or the finally block when there is one.
    addCode("}\n");

    // WhenChange processing

    if (isEditing())
    {
      // While editing, pyWhenChange is taken from the declarative references when they exist.
      // Otherwise the property is only touched, so that it exists on the definition.
      ClipboardPage refPage = mFuaWhenHelper.mDeclarativeReferences;
      if (refPage != null)
      {
        getDefinition().put(refPage.getProperty("pyWhenChange"));
      }
      else
      {
        // touch the property on the definition
        getDefinition().getProperty("pyWhenChange");
      }

      // The page context class is worked out on a scratch page, circumstance properties are added
      // to its pyWhenChange, and the result is written back onto the definition.
      ClipboardPage contextPage = ClipboardPageFactory.acquire();
      RuleDeclareUtil.determinePageContextClass(this, getDefinition(), contextPage);
      contextPage.put("pyWhenChange", getDefinition().getProperty("pyWhenChange"));
      RuleDeclareUtil.addCircumstancePropertyToWhenChange(getDefinition(), contextPage, this);
      getDefinition().put("pyWhenChange", contextPage.getProperty("pyWhenChange"));
    }

    // Generate the locate page code for pyPagesAndClasses
    generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);

    /*
     * Unwrap superfluous parentheses of "true" / "false" conditions
     */
    Iterator iter = conditionPropertyOnPage.iterator();
    while (iter.hasNext())
    {
      ClipboardPage conditionPage = ((ClipboardProperty)(iter.next())).getPageValue();
      String conditionField = conditionPage.getString("pyConditionFieldName");
      if ((conditionField.equalsIgnoreCase("true") ||
           conditionField.equalsIgnoreCase("false")))
      {
        ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
        String condition = conditionRef.getStringValue().trim();
        if (
            condition.length() > 0 &&
            !conditionPage.getString("pyConditionLabel").startsWith("//") &&
            !condition.equals("true") &&
            !condition.equals("false") &&
            condition.charAt(0) != '=' &&
            condition.charAt(0) == '(' &&
            condition.charAt(condition.length()-1) == ')' 
           )
        {
          // always unwrap and ignore superfluous parentheses
          condition = condition.substring(1);
          condition = condition.substring(0,condition.length()-1);
          conditionRef.setValue(condition);
        }
      }
    }

    // Check the when conditions for circular references and report them as "DeclarativeLoop".
    ClipboardPage curDefinition = getDefinition();
     
    // If the handle cannot be resolved, insHandle stays null, and any loop message built below
    // shows "null" in place of the handle.
    String insHandle = null;
    try
    {
        insHandle = getDatabase().getHandle( curDefinition );
    }
    catch (DatabaseException aBadClassException)
    {
        addCode("Invalid handle. Could not generate perform method.");
    }
     
    // Only when editing a when rule without errors
    if(!isEditing() || getDefinition().hasMessages())
    {
        return;
    }
    ArrayList toCheck = new ArrayList();
    String strWhen = null; 
    ClipboardPage myStepPage = getDefinition();
    String ruleName = myStepPage.getProperty(".pyBlockName").getStringValue();
    String className = myStepPage.getProperty(".pyClassName").getStringValue();
    
    Iterator condIter = conditionPropertyOnPage.iterator();
    while (condIter.hasNext())
    {
      ClipboardPage conditionPage = ((ClipboardProperty)(condIter.next())).getPageValue();    
      strWhen = conditionPage.getString(".pyCallParams.strWhen");
      // A condition that names this same rule is a direct self-reference. The error is reported,
      // the list is cleared and the scan stops, so the chain walk below is skipped.
      if (ruleName.equals(strWhen)) 
      {
          toCheck.clear();
          myStepPage.addMessage("ATNParser-CircularReference\t",".pyRuleName");
          break;
      }
      // Conditions with a blank strWhen do not reference another when rule and are not followed.
      if(strWhen.length() > 0)
      {
         toCheck.add(strWhen);
      }
    }
    
    // This is a breadth-first walk. alProcessLists holds chains of rule names that start at each
    // directly referenced rule. alAlreadyConsideredLists holds the matching visited list at the
    // same index, so the two lists must always be added to and removed from together.
    ArrayList pzInsKeys = new ArrayList();
    List lstInputs = toCheck;
    List lstOutputs = new ArrayList<String>();
    lstOutputs.add(ruleName);
    if(lstInputs != null && lstOutputs != null && lstInputs.size() > 0 && lstOutputs.size() > 0)   
    {
      ArrayList alProcessLists = new ArrayList();
      ArrayList alAlreadyConsideredLists = new ArrayList();
      
      for(int i=0;i<lstInputs.size();i++)
      {
          Object  getInputs = lstInputs.get(i);
          ArrayList alEvalChain = new ArrayList();
          alEvalChain.add(getInputs);
          alProcessLists.add(alEvalChain);
          alAlreadyConsideredLists.add(new ArrayList());
      }      
      while(alProcessLists.size() != 0)
      {
        //Pop the first one
        ArrayList alEvalChain = (ArrayList) alProcessLists.remove(0);
        ArrayList alAlreadyConsidered = (ArrayList) alAlreadyConsideredLists.remove(0);
    
        // Only the last rule of a chain is expanded. Its references either close a loop back to
        // this rule or produce a longer chain.
        Object getEntry = alEvalChain.get(alEvalChain.size() -1);

        List rulesToCheck = new ArrayList<String>();
        rulesToCheck.add(getEntry);

        if(rulesToCheck != null)
        {
          for(int i = 0; i < rulesToCheck.size() ; i++)
          {
            Object getRulesToCheck = rulesToCheck.get(i);

            if(alAlreadyConsidered.contains(getRulesToCheck))
            {
               if(oLog.isDebugEnabled())
               {
                oLog.debug("Already walked references for: ");
               }
            }
            else
            {
                // Marking the entry as visited stops this branch from expanding the same rule
                // twice.
                alAlreadyConsidered.add(getEntry);
                
              //  Get all the rules which are referred from the entry
                List nextWhenRules = getWhenRules(getEntry.toString(),className );
                if(nextWhenRules != null && nextWhenRules.size() > 0)
                {
                   for(int j=0;j<nextWhenRules.size(); j++)
                   {
                     Object getNextWhenRules = nextWhenRules.get(j);
                     for(int k=0;k<lstOutputs.size();k++)
                     {
                      // A chain that reaches this rule again is a loop. For example, A references
                      // B, B references C, and C references A. The chain is then [B, C], and the
                      // message reads "handleA,  keyB,  keyC,  handleA", where each key is the
                      // pzInsKey of the opened rule.
                      if(getNextWhenRules.equals(lstOutputs.get(k)))
                       {
                        //Loop detected and report a message on rule.
                        StringBuilder sbMsg = StringBuilderFactory.acquire();
                        sbMsg.append(insHandle);
                        sbMsg.append(",  ");

                        for(int x=0;x<alEvalChain.size(); x++)
                        {
                         Object objEntry = alEvalChain.get(x);
                         PRThread theThread = getThread();
                         ClipboardPage newPage = theThread.createPage("Rule-Obj-When","newPage");
                         HashStringMap hsmKey = null;
                         hsmKey = new HashStringMap();
                         hsmKey.putString("pxObjClass", "Rule-Obj-When");
                         hsmKey.putString("pyClassName", className);
                         hsmKey.putString("pyBlockName", objEntry.toString());
                         try
                          {
                               newPage = openRule(hsmKey, true);
                          }
                          catch (DatabaseException aErr)
                          {
                                  oLog.error("DatabaseException reading " + aErr);
                          }
                          String pzInsKey = newPage.getString(".pzInsKey");
                          pzInsKeys.add(pzInsKey);
                          sbMsg.append(pzInsKey);
                          sbMsg.append(",  ");
                        }
                        sbMsg.append(insHandle);
                        String errMsg = "DeclarativeLoop\t" + insHandle + "\t" + StringBuilderFactory.exchangeForString(sbMsg);
                        
                        // A loop from a "first match in parent" expression is only logged.
                        if (getDefinition().getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS"))
                        {
                            oLog.debug("Found but ignored infinite loop from 'first match in parent' expression: " + errMsg);
                        }
                        else
                        {
                            getDefinition().addMessage(errMsg);
                        }
                        // Only the first loop found is reported. Clearing the queue ends the while
                        // loop, and setting i, j and k to their limits ends the three for loops.
                        alProcessLists.clear();      //remove all
                        i = rulesToCheck.size();     // and set i greater than rulesToCheck list size to make it exit from outer loop.
                        j = nextWhenRules.size();    // Break from inner loop.
                        k = lstOutputs.size();
                       }
                      	    
                       else
                       {
                        // Each branch gets its own copy of the chain and of the visited list, so
                        // sibling branches do not share state.
                        ArrayList alExtendedChain = new ArrayList(alEvalChain);
                        alExtendedChain.add(getNextWhenRules);
                        alProcessLists.add(alExtendedChain);
                        alAlreadyConsideredLists.add(new ArrayList(alAlreadyConsidered));
                        if(oLog.isDebugEnabled())
                        {
                         	oLog.debug("Will process chain: " + alExtendedChain);
                        }
                    
                       }
                      }
                   }
                }
            }
          }
        }
      }
    }
    return;
  }
  
    //Used for circular reference check
    public ArrayList getWhenRules(String strWhen, String className)
    {
        ArrayList whenRules = new ArrayList();
        PRThread tThread = getThread();
		ClipboardPage newPage = tThread.createPage("Rule-Obj-When","newPage");
		HashStringMap hsmKeys = null;
		hsmKeys = new HashStringMap();
		hsmKeys.putString("pxObjClass", "Rule-Obj-When");
		hsmKeys.putString("pyClassName", className);
		hsmKeys.putString("pyBlockName", strWhen);
        try
        {
            newPage = openRule(hsmKeys, true);
        }
        catch (DatabaseException aErr)
        {
            oLog.error("DatabaseException reading " + aErr);
        }

		if(newPage != null)
		{
			ClipboardProperty conditionPropOnPage = newPage.getProperty(".pyCondition");
            Iterator iter = conditionPropOnPage.iterator();
            while (iter.hasNext())
            {
              newPage = ((ClipboardProperty)(iter.next())).getPageValue();
              String nStrWhen = newPage.getString(".pyCallParams.strWhen");
              if(nStrWhen.length() > 0)
              {
                whenRules.add(nStrWhen);
              }    
            }
        }     
        return whenRules;
    }

  /**
   * Called during code generation; nothing is generated here.
   */
  public void methodClose()
  {
  }

  /**
   * Called at the very end of the generation.
   */
  public void methodFinish()
  {
    // Simple addition of the final close.
    addCode("}").append("\n");
    generateInit();
    generateDestroy();
    // The cleanForReuse method is added only when the when body is not inlined into another rule.
    if (!isInlining())
    {
      addCleanForReuseMethod();
    }

    // Generate the static invoke method working with a pool of instances.
    if (!mAssemblerBase.isEmbedded())
    {
      addImport("com.lanritec.belvarex.priv.util.RulePool");
      String javaName = getJavaName();
      addCode("private static final RulePool<").append(javaName).append("> oWhenPool = new RulePool<").append(javaName).append(">();").append("\n");
      addCode("public static boolean invoke(PegaAPI aTools) {").append("\n");
      addCode(javaName).append(" when = oWhenPool.borrow();").append("\n");
      addCode("if (when == null) {").append("\n");
      addCode("when = new ").append(javaName).append("(aTools);").append("\n");
      addCode("} else {").append("\n");
      addCode("when.cleanForReuse(aTools);").append("\n");
      addCode("}").append("\n");
      addCode("try {").append("\n");
      addCode("aTools.beforeEvaluateWhen();").append("\n");
      addCode("return when.evaluate();").append("\n");
      addCode("} finally {").append("\n");
      addCode("when.cleanForReuse(null);").append("\n");
      addCode("oWhenPool.release(when);").append("\n");
      addCode("}");
      addCode("}").append("\n");
    }
  }

  /**
   * Called at the end of a version method.
   */
  public void methodVersionFinish(int aVersion)
  {
    // Simple addition of the final close, no stack information
    addCode("}").append("\n");
  }

  /*----------------------------------------------------------------------------
       Context information methods that otherwise would be passed as arguments
   ----------------------------------------------------------------------------*/

  /**
   * Sets the instance handle of the rule definition in the context.
   */
  protected void setContextHandle()
  {
    // The handle is reset to an empty string first, so a failed lookup leaves "" instead of the
    // handle of an earlier rule.
    mContext.mInsHandle = "";
    try
    {
      ClipboardPage myPrimaryPage = getDefinition();
      mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
    }
    catch (DatabaseException dbe)
    {
      addCode("Invalid handle. Could not generate perform method.");
    }
  }

  @Override
  public void addClassHeader(StringBuffer aCode)
  {
    mAssemblerBase.addClassHeaderForFUAReusable(aCode);
  }
  
  /**
   * Adds the cleanForReuse method to the support code.
   */
  private void addCleanForReuseMethod()
  {
    // The method is written to the support section, and the focus is restored afterwards so later
    // code goes back to where it was.
    focusOnSupport();
    addCode("\n").append("/**").append("\n")
        .append(" * This is the cleanForReuse from the WhenAssembler")
        .append("\n").append(" */");
    addCode("\n").append("public void cleanForReuse(PegaAPI aContext) {\n")
        .append("\ttools = (PublicAPI)aContext;").append("\n")
        .append("\tpega = aContext;").append("\n").append("}").append("\n");
    restoreFocus();
  }

  /**
   * Validates the condition labels and the logic line and generates the code
   * of the conditions.
   * 
   * @return the return variable to be used at the end of when evaluation.
   */
  private String process()
    {
        // Rules kept here: a blank condition value marks its field as required and forces a
        // "false" result without checking the logic line. Labels starting with "//" are skipped
        // entirely, with no validation, no duplicate check and no wrapping. Each invalid or
        // duplicate label emits a block that throws an unresolved assembly error at run time.
        boolean isConditionBlank = false;
        
        ClipboardPage myStepPage = getDefinition();
        ClipboardProperty logicLineRef = myStepPage.getProperty(".pyLogic");
        ClipboardProperty conditionPropertyOnPage = myStepPage.getProperty(".pyCondition");
        Iterator conditionIterator = conditionPropertyOnPage.iterator();
        
        boolean isValidLabel = true;
        StringBuilder msg = null;
        ClipboardPage conditionPage = null;
        ArrayList allConditionLabels = new ArrayList();
        ArrayList erroMsgListForRepeatLabel = new ArrayList();
        erroMsgListForRepeatLabel.add("Duplicate label declaration.");
        GeneratedCode generatedCodeForErrorMessages = createGeneratedCode();
        generatedCodeForErrorMessages.setErrorMessages(erroMsgListForRepeatLabel);
        
        // Make sure to record all error properties along with their messages during the validation of the WHEN rule properties.
        while (conditionIterator.hasNext())
        {
            ClipboardProperty conditionRef, conditionValue1;
            String condition, conditionField;
            conditionPage = ((ClipboardProperty)(conditionIterator.next())).getPageValue();
            String conditionLabelonPage = conditionPage.getString("pyConditionLabel");
            conditionValue1 = conditionPage.getProperty("pyConditionValue1");
            String conditionVal = conditionValue1.getStringValue().trim();
            // If pyConditionValue is Null
            // add the error messge.
            if(conditionVal == null || conditionVal.equals(""))
            {
                isConditionBlank = true;
                conditionValue1.addMessage("WhenRequired\t");
            } 
            else
            {
                // If label contains comment then ignore it.
                if(conditionLabelonPage.startsWith("//"))
                {
                    continue;
                }
                // check for valid label names
               if(!FUAWhenRuleParserUtil.validateLabels(conditionPage,this))
                {
                    isValidLabel = false;
                    msg = StringBuilderFactory.acquire(256);
                    msg
                    .append("{").append("\n")
                    .append("/*")
                    .append("Invalid label name:")
                    .append(conditionLabelonPage)
                    .append("*/")
                    .append("\n")
                    .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                    .append(mContext.mInsHandle)
                    .append(": Invalid label name\");")
                    .append("\n")
                    .append("}");
                    addCode(msg.substring(0,msg.length()));
                    StringBuilderFactory.release(msg);
                }
                String conditionLabelName = conditionPage.getString("pyConditionLabel");
               // The duplicate check ignores case. For example, "Abc" followed by "ABC" reports a
               // duplicate declaration on the second label.
               if(!allConditionLabels.contains(StringUtils.toUpperCase(null, conditionLabelName))){
                   allConditionLabels.add(StringUtils.toUpperCase(null, conditionLabelName));
               }
                // Report the error if label is repeated.
                else
                {
                    ClipboardProperty conditionLabelRef = conditionPage.getProperty("pyConditionLabel");
                    addErrorMessages(conditionLabelRef, generatedCodeForErrorMessages);
                    isValidLabel = false;
                    msg = StringBuilderFactory.acquire(256);
                    msg
                    .append("{").append("\n")
                    .append("/*")
                    .append("Duplicate label declaration. Label ")
                    .append(conditionLabelonPage)
                    .append(" already exists")
                    .append("*/")
                    .append("\n")
                    .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                    .append(mContext.mInsHandle)
                    .append(": Duplicate label declaration\");")
                    .append("\n")
                    .append("}");
                   addCode(msg.substring(0,msg.length()));
                   StringBuilderFactory.release(msg);
                }
                // Wrap true/false expressions in parentheses, leaving '=' prefixed ones as they are
                conditionField = conditionPage.getString("pyConditionFieldName");
                if ((conditionField.equalsIgnoreCase("true") ||
                     conditionField.equalsIgnoreCase("false")))
                {
                    conditionRef = conditionPage.getProperty("pyConditionValue1"); 
                    condition = conditionRef.getStringValue().trim();
                    // A true/false condition is wrapped in parentheses unless it is exactly "true"
                    // or "false" or starts with '='. For example, a > b becomes "(a > b)".
                    // methodBody strips these parentheses again after generation.
                    if (condition.equals("true") || condition.equals("false") || condition.charAt(0) == '=')
                    {
                      //leave as is
                    }
                    else
                    {
                      condition = StringUtils.concat(0, "(", condition, ")");
                      conditionRef.setValue(condition);
                    }
                }
            }
        }
        boolean isLogicLineComparable = false;
        int errorFreeLabels = 0;
        String returnVariable ="";
        String logicLineString = logicLineRef.getStringValue();
        
        
        // If label validation was succesfull then proceed.
        if(isValidLabel && !isConditionBlank )
        {            
            // The result map provides "validationResult", the full token list under "logicTokens"
            // and the labels used under "presentLabels".
            Map logicHash = FUAWhenUtilImpl.getInstance().validateLogicLine(logicLineRef,this);
            Boolean validationResult = (Boolean)logicHash.get("validationResult");
            // Get the logic Line after validation.
            // Case 1: The logic line format is correct. Proceed.
            if(validationResult)
            {
                List completeTokenList =(List) logicHash.get("logicTokens");
                List presentLabelList = (List) logicHash.get("presentLabels");
                // Condition expression map, has the Label as key and the condition data of the label as value.
                // Condition property will be used to generate the java for label. 
                Map expressionMap = mFuaWhenHelper.generateConditionExpressionMap(conditionPropertyOnPage,this);
                // Now compare the labels in logic line and condition block. 
                // There should be no extra or no less labels as compared to each other.
                isLogicLineComparable = mFuaWhenHelper.compareLabelsInLogicLine(expressionMap, presentLabelList,this, logicLineRef);
                // now generate the final return statement.
                //  We will also use the arrayList containing the complete sequence of tokens to generate the java code.
                if(isLogicLineComparable)
                {
                    
                    //At this stage we know that all the entries are good in the logic line.
                    Map resultMap = mFuaWhenHelper.generateJavaForWhen(expressionMap,completeTokenList, this,true);
                    // An "errorCode" entry means generation failed outright. Its code is emitted,
                    // and the When returns false.
                    if(resultMap.containsKey("errorCode"))
                    {
                        addCode(((StringBuffer)resultMap.get("errorCode")).toString());
                        addCode("\n");
                        returnVariable = "false";
                    }
                    else
                    {
                            
                        String varName ="";
                        CodeGenerator resultGenCode = (CodeGenerator)resultMap.get("generatedcode");    
                        // Make sure that the generated code was parsed correctly.
                        String nullVarName = "false";
                        List theMessages = resultGenCode.getErrorMessages();
                          
                        if ( theMessages != null
                          && theMessages.size() > 0 )
                          {
                              List labelsWithError = (List) resultMap.get("labellist");
                              List completeConditionLableList = (List) expressionMap.get("labelList");
                              
                              // An empty label list means no label was reported with an error.
                              if (labelsWithError.size() > 0 )
                              {
                                  // In case the expression in the label is null or has some invalid expression
                                  // we will add the messages back to the respective property
                                  // and again generate final error message on the logic line.
                                  for(int i=0;i < labelsWithError.size();i++)
                                  {
                                      String errorLabel = (String) labelsWithError.get(i);
                                      if(completeConditionLableList.contains(errorLabel)){
                                          WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)expressionMap.get(errorLabel);
                                          addErrorMessages(whenRuleConditionData.getConditionFieldName(), resultGenCode);
                                          msg = StringBuilderFactory.acquire(256);
                                          msg
                                          .append("{").append("\n")
                                          .append("/*")
                                          .append("Invalid expression for label")
                                          .append(errorLabel)
                                          .append("*/")
                                          .append("\n")
                                          .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                                          .append(mContext.mInsHandle)
                                          .append(": Invalid expression for label\");")
                                          .append("\n")
                                          .append("}");
                                         addCode(msg.substring(0,msg.length()));
                                         StringBuilderFactory.release(msg);
                                      }
                                  }
                              }
                              else
                              {
                                /**
                                 * In case the all label blocks are correct then we check if at least one java block has an error.
                                 * For this we will iterate through each label and generate java.
                                 * This will let us know the exact label that has incorrect condition expression.
                                 * We will than add the messages back to the respective property
                                 * and then generate final error message on the logic line.
                                 */
                                List tempLabelList = new ArrayList(); 
                                // When no label was named, each label is generated on its own to
                                // find the ones that fail.
                                Hashtable expressionMapToFindErrorProperty = new Hashtable();
                                for(int i=0;i < completeConditionLableList.size();i++){
                                    tempLabelList.clear();                                
                                    String label = (String)completeConditionLableList.get(i);
                                    WhenRuleConditionData ruleData = (WhenRuleConditionData)expressionMap.get(label);
                                    tempLabelList.add(label);
                                    expressionMapToFindErrorProperty.put("labelList",tempLabelList);
                                    expressionMapToFindErrorProperty.put(label,ruleData);
                                    Map errorPropertyResultMap = mFuaWhenHelper.generateJavaForWhen(expressionMapToFindErrorProperty, tempLabelList, this, false);                                
                                    CodeGenerator errorPropertyGenCode = (CodeGenerator)errorPropertyResultMap.get("generatedcode");                                
                                    List errorMessages = errorPropertyGenCode.getErrorMessages();
                                    if ( errorMessages != null && errorMessages.size() > 0 )
                                    {
                                        addErrorMessages(ruleData.getConditionFieldName(), errorPropertyGenCode);
                                        msg = StringBuilderFactory.acquire(256);
                                        msg
                                            .append("{").append("\n")
                                            .append("/*")
                                            .append("Invalid expression for label")
                                            .append(label)
                                            .append("*/")
                                            .append("\n")
                                            .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                                            .append(mContext.mInsHandle)
                                            .append(": Invalid expresson for label\");")
                                            .append("\n")
                                            .append("}");
                                      addCode(msg.substring(0,msg.length()));
                                      StringBuilderFactory.release(msg);
                                    }
                                    else
                                    {
                                        errorFreeLabels++;
                                    }
                                }
                                /**
                                 * In case after the iteration is over, the labels with error are zero and 
                                 * the total number of label properties equals the number of labels which do not have any error, (errorFreeLabels.)
                                 * then we report the error on the logic line.
                                 */
                                if(labelsWithError.size() <= 0 && completeConditionLableList.size() == errorFreeLabels)
                                {
                                    resultGenCode.getErrorMessages().add("Correct the logic line ");
                                    addErrorMessages(myStepPage.getProperty(".pyLogic"), resultGenCode);
                                    msg = StringBuilderFactory.acquire(256);
                                    msg
                                            .append("{").append("\n")
                                            .append("/*")
                                            .append("Error in logic line:")
                                            .append(logicLineString)
                                            .append("*/").append("\n")
                                            .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                                            .append(mContext.mInsHandle)
                                            .append(": Error in logic line\");")
                                            .append("\n")
                                            .append("}");                                    
                                       addCode(msg.substring(0,msg.length()));
                                       StringBuilderFactory.release(msg);
                                }
                              }
                          }
                          
                          // The tertiary of the generated code is used as the return expression. A
                          // missing or empty tertiary, including the literal "\"\"", falls back to
                          // "false".
                          if (resultGenCode.getTertiary() != null)
                          {
                               varName = resultGenCode.getTertiary().toString(); 
                          }
                          if ( "\"\"".equals(varName)
                               || (null != varName && varName.length() == 0)
                               || "".equals(varName) )
                          {
                               varName = "false";
                          }
                          if (nullVarName.equals(varName))
                          {
                              returnVariable = "false";
                          }
                          else
                          {
                              returnVariable = varName; 
                          }
                           
                    }
                }
                // Case 2: The logic line has less or excess numbers
                else
                {
                    // This is the mismatch between the logic line and the labels. The rule
                    // evaluates to false, and the emitted block throws at run time.
                    returnVariable = "false" ;
                    msg = new StringBuilder();
                    msg
                    .append("{").append("\n")
                    .append("/*").append("Mismatch in Logic Line and Condition Labels:")
                    .append("*/").append("\n")
                    .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                    .append(mContext.mInsHandle)
                    .append(": Mismatch in Logic Line and Condition Labels:\");")
                    .append("\n")
                    .append("}");
                    addCode(msg.toString());
                }
            }
            // Case 3: The logic line format is incorrect. In that case we
            // generate an unresolved assembly error stating that the logic line
            // has incorrect format 
            else
            {
                /**
                 * Even if the logic line entry is incorrect remove it from the Return Statement Block
                 * and add an unresolved assembly error message.
                 */
                returnVariable = "false" ;
                msg = StringBuilderFactory.acquire(512);
                msg
                .append("{").append("\n")
                .append("/*").append("Error in logic line:")
                .append(logicLineString)
                .append("*/").append("\n")
                .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
                .append(mContext.mInsHandle)
                .append(": Error in logic line\");")
                .append("\n")
                .append("}");
               addCode(StringBuilderFactory.exchangeForString(msg));
            }
        }
        else
        {
            // Invalid labels or blank conditions skip logic-line processing, so the result is
            // "false".
            returnVariable = "false"; 
        }
        return returnVariable;
         
    }
    
  /**
   * This visitor renders an expression tree as a single "// Expression: " comment line. Each
   * translatable expression is wrapped in parentheses, and each binary operation becomes "(" left
   * symbol right ")".
   */
  static class ExpressionBuilder extends DefaultActionASTNodeVisitor<ASTNode>
  {
    StringBuilder expr = new StringBuilder("// Expression: ");

    StringBuilder getExpression()
    {
      // Each call adds another newline to the same builder, so it should be called only once.
      return expr.append("\n");
    }

    protected ASTNode handle(ASTNode node)
    {
      return null;
    }

    public ASTNode visit(ASTUnit node)
    {
      return visit(node.getLogic());
    }

    public ASTNode visit(ASTBlock node)
    {
      // A block is expected to begin with a return statement. Any other first statement fails the
      // cast.
      return visit((ASTReturn) node.getStatements().get(0));
    }

    public ASTNode visit(ASTReturn node)
    {
      return node.getValue().accept(this);
    }

    public ASTNode visit(ASTTranslatableExpression node)
    {
      expr.append("(").append(node.getExpression()).append(")");
      return null;
    }

    public ASTNode visit(ASTUnaryOperation node)
    {
      // A unary operator symbol is written directly before its operand, with no parentheses of its
      // own.
      expr.append(node.getOperator().getSymbol());
      node.getExpression().accept(this);
      return null;
    }

    public ASTNode visit(ASTBinaryOperation node)
    {
      expr.append("(");
      node.getLeftExpression().accept(this);
      expr.append (node.getOperator().getSymbol());
      node.getRightExpression().accept(this);
      expr.append(")");
      return null;
    }
  }
}
