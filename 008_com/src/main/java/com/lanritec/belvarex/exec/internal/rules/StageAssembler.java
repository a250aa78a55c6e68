package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

import java.util.Iterator;

/**
 * Generate Java code for a Stage rule using FirstUse
 */
public class StageAssembler extends Assembler implements JavaGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: StageAssembler.java 109303 2014-10-16 19:36:28Z CaseyKim $");
  
  /**
   * Special class used to avoid having to pass multiple parameters around
   */
  protected Context mContext;
  
  // The ruleset context of the stage, set while editing
  protected RulesetContext context;
  
  private FirstUseAssembler mFua;
  
  private static final LogHelper oLog = new LogHelper(StageAssembler.class);
    
  /**
   * Default constructor.
   * @param aFUA the FirstUseAssembler managing this assembler
   */
  public StageAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
    mFua = aFUA;
    	
    // A nested assembler built from another StageAssembler shares its Context, so values such as
    // the cached primary page class are computed once.
    if (aFUA instanceof StageAssembler)
      mContext = ((StageAssembler)aFUA).mContext;
    else
      mContext = new Context();
    
    setLocatePageSupported(true);
  }
  
  @Override
  public String getLocalParametersName()
  {
    return "pyLocalParameters";
  }
  
  @Override
  public String getPagesAndClassesName()
  {
    return "pyPagesAndClasses";
  }
  
  @Override
  public String getParametersName()
  {
    return "pyParameters";
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getDefinedPrimaryPageClass()
   */
  @Override
  public String getDefinedPrimaryPageClass()
  {
    // Cached in the shared Context; a later change to pyClassName on the definition is not picked
    // up.
    if(mContext.mPPageClass == null)
      mContext.mPPageClass = getDefinition().getString("pyClassName");
    return mContext.mPPageClass;
  }
  
  @Override
  public String getInterfaceName()
  {
    return "Stage, FUASupport, FUAReusable, Activity";
  }
  
  /**
   * Specifies the code for the constructor.
   */
  @Override
  public String getConstructorBody()
  {
    return "\t\tcleanForReuse(aContext);\n"; // Just clean ourselves up.
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#methodCall(java.lang.String, com.lanritec.belvarex.pub.generator.ExpressionMap)
   */
  @Override
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    // A null method name means a direct activity call built from the key map; otherwise the named
    // version method is invoked.
    if (aMethodName == null) // The nonpublic method call
    {
      String keysName = getUniqueID("keys");
      String keyString = addStringMap(keysName, aKeys);
      
      addCode(keyString);
      addCode("tools.doActivity(").
        append(keysName).
        append(", tools.getStepPage(), tools.getParameterPage());\n");   
    }
    else // The public method call for MethodCallVersion
      addCode(aMethodName).append("();\n");  
  }
  
  /**
   *  Create the method header for the perform method. 
   */
  @Override
  public void methodHeader()
  {
    addImport("com.belvarex.generated.*"); // Import the extended published class package.
    addCode("public void perform() {\n");
  }
  
  @Override
  public byte methodAccess(ExpressionMap aKeys)
  { 
    methodCall(null, aKeys);
    // Always returns 0 after emitting the call.
    return 0;
  }

  /**
   *  Generate the executable Java code using FirstUse.
   * Code layout:
   * 			 
   * <code>
   * main method - perform
   * perform()
   * {
   * }
   * </code>
   */
  @Override
  public void methodBody(int aCircumstanceCount)
  {
    boolean isEditing = isEditing();
  	ClipboardPage pgRuleObjStage = getDefinition();    
    ClipboardPage pgStage = pgRuleObjStage.getProperty(".pyStage").getPageValue();
    // Circumstance 2 gives the suffix "_circum2", so each circumstance's helper methods have
    // distinct names.
    String strCircumSuffix = "_circum" + aCircumstanceCount;
    String stageID = FUAStageMethods.getStageIdentifier(this, getDefinition());
    String stageLabel = getDefinition().getString(".pyLabel");
    
    // The ruleset context is only resolved while editing; on failure it is logged and generation
    // continues with the field unset.
    if(isEditing)
    {
      try
      {
        context = getDatabase().getRulesetContext(pgStage);
      }
      catch(DatabaseException ex)
      {
    	oLog.error("Error getting ruleset context for case type " + pgStage, ex);
      }
    }
    
    addCode("\t\tString purpose = tools.getParamValue(\"pyStagePurpose\");\n");
    // The generated dispatch calls getParamValue(...).equals, which assumes the parameter is never
    // null; an unknown purpose matches no branch and does nothing.
    addCode("\t\tif(purpose.equals(\"STAGE_ONPROCESSEND\")) {\n");
    addCode("\t\t\t" + stageID + "_processEnd" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\telse if(purpose.equals(\"STAGE_GETPROCESSLIST\")) {\n");
    addCode("\t\t\t" + stageID + "_getStageProcessList" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\telse if(purpose.equals(\"STAGE_GETOPTIONALPROCESSLIST\")) {\n");
    addCode("\t\t\t" + stageID + "_getOptionalProcessList" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\telse if(purpose.equals(\"STAGE_GETACTIONS\")) {\n");
    addCode("\t\t\t" + stageID + "_getActionsList" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\telse if(purpose.equals(\"STAGE_STARTPROCESSES\")) {\n");
    addCode("\t\t\t" + stageID + "_start" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\telse if(purpose.equals(\"STAGE_VALIDATION\")) {\n");
    addCode("\t\t\t" + stageID + "_validate" + strCircumSuffix + "();\n");
    addCode("\t\t}\n");
    addCode("\t\t\n");
    
    // {stageID}_processEnd##{circumstance} 
    focusOnSupport();
    FUAStageMethods.onProcessEnd(this, pgStage, strCircumSuffix);    
    // {stageID}_getStageProcessList##{circumstance}
    FUAStageMethods.getStageProcessList(this, pgStage, strCircumSuffix, stageID, stageLabel);  
    // {stageID}_getOptionalProcessList##{circumstance}
    FUAStageMethods.getOptionalProcessList(this, pgStage, strCircumSuffix, stageID, stageLabel);
    // {stageID}_getActionsList##{circumstance}
    FUAStageMethods.getActionsList(this, pgStage, strCircumSuffix, stageID);
    // {stageID}_start##{circumstance}
    FUAStageMethods.startStageProcesses(this, pgStage, strCircumSuffix);  
    // {stageID}_processAction##{circumstance}, {stageID}_processResume##{circumstance}, {stageID}_process##{circumstance}
    FUAStageMethods.processMethods(this, pgStage, strCircumSuffix);
      // {stageID}_validate##{circumstance}
    FUAStageMethods.validateStage(this, pgStage, strCircumSuffix);

    restoreFocus();
  }   
  
 
  /**
   * Throw an IndeterminateConditionalException.
   */
  @Override
  public void methodAbsent(String aMsgDescr)
  {
    addCode("throw new IndeterminateConditionalException(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }
  
  
  /**
   *  Generate any methods used after the rule body.
   */
  @Override
  public void methodFinish()
  {     
    // Closes perform() opened by methodHeader before any support methods are appended.
    addCode("}\n");
    generateInit();
    generateDestroy();
    
    // Not required for inlined methods and branches.
    if(!isInlining())
    {
      addCleanForReuseMethod();
    }
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#methodCallVersion(java.lang.String)
   */
  @Override
  public void methodCallVersion(String aVersionMethodName)
  {
    addCode(aVersionMethodName).append("();\n").append("return;\n");
  }
  
  
  /**
   * Method called before the first method starts.  Called always once.
   */
  @Override
  public void methodInit()
  {
    // Nothing to do for stages.
  }

  /**
   * Create a version method.
   */
  @Override
  public String methodVersionHeader(int aVersion)
  {   
    String methodName = getUniqueID("evaluate");
    addCode("private void ").append(methodName).append("() {\n");
    return methodName;
  }
  
  /**
   * Finish the method body.
   * @param aVersion version number
   */
  @Override
  public void methodVersionFinish(int aVersion)
  {
    addCode("}\n");
  }
  
  /**
   * Method up for possible implementation depending on the need but not needed at the moment.
   */
  @Override
  public void methodClose()
  {
    // Nothing to do for stages.
  }
  
  /**
   * Stores the handle of the rule instance in the context.
   */
  private void setContextHandle()
  {
    mContext.mInsHandle = "";
    try
    {
      ClipboardPage myPrimaryPage = getDefinition();
      mContext.mInsHandle =	getDatabase().getHandle(myPrimaryPage);
    }
    catch (DatabaseException dbe)
    {
      // On failure, this text is emitted as raw code, not a comment, and the handle stays the
      // empty string.
      addCode("Invalid handle. Could not generate perform method.");
    }
  }
  
  /**
   * Create a unique stringMap for the keys, that are passed in as an expression
   * object.
   */
  private String addStringMap(String aName, ExpressionMap aValues)
  {
    StringBuffer keyBuffer = new StringBuffer();
    
    addCode("StringMap ").append(aName).append(" = new HashStringMap();\n");
    for(Iterator iter = aValues.keySet().iterator(); iter.hasNext();)
    {
      String keyName = (String)iter.next();
      addCode(aName).append(".putString(\"").append(keyName).append("\", ");
      // The expression writes into the assembler's code stream, so its output lands inside the
      // putString call emitted here.
      aValues.getExpression(keyName).addExpression(true, false);
      addCode(");\n");
    }
    return keyBuffer.toString();
  }
  
  /**
   * Add a cleanForReuse method that sets the tools and pega fields from the
   * given context. It is called from the generated constructor.
   */
  private void addCleanForReuseMethod()
  {
    focusOnSupport();
    addCode("\n/**\n * This is the cleanForReuse from the WhenAssembler\n */");
    addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
    addCode("\ttools = (PublicAPI)aContext;\n");
    addCode("\tpega = aContext;\n");
    addCode("}\n");
    restoreFocus();
  }
}
