package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

import java.util.Iterator;

/**
 * Stage assembler is responsible for generating Java code for Stages
 */
public class StageAssembler extends Assembler implements JavaGenerator
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: StageAssembler.java 0 2019-10-10 14:59:01Z - $");
	protected StageAssembler.Context mContext;
	protected RulesetContext context;

    private FirstUseAssembler mFua;

    private static final LogHelper oLog = new LogHelper(StageAssembler.class);
	

	/**********************************************
	 * Class containing common parameters that will be used in other contexts
	 ***********************************************/
	protected static class Context
	{
		private ClipboardProperty mPageAndClass = null;
		protected String mPPageClass = null;
		protected String mRuleSet = null;
		protected String mInsHandle = null;
	}
	
   public StageAssembler(FirstUseAssembler aFUA)
    {
        super((Assembler) aFUA);
        // A stage assembler passed as the first-use assembler shares its Context, so the cached
        // primary page class and handle are reused rather than recomputed.
        mFua = aFUA;
        if (aFUA instanceof StageAssembler)
            mContext = ((StageAssembler)aFUA).mContext;
        else
            mContext = new Context();
        // Locating pages is enabled for all stage code this assembler generates.
        setLocatePageSupported(true);
    }

	public String getLocalParametersName()
    {
        return "pyLocalParameters";
    }

	public String getPagesAndClassesName()
    {
        return "pyPagesAndClasses";
    }
    
	public String getParametersName()
    {
        return "pyParameters";
    }


    /**
     * Returns the primary page class for the current definition
     */
	public String getDefinedPrimaryPageClass()
    {
        // The class name is read from the definition once and cached in the shared Context.
        if(mContext.mPPageClass == null)
        {
            mContext.mPPageClass = getDefinition().getString("pyClassName");
        }

        return mContext.mPPageClass;
    }

    /**
     * Builds the Java code interface section for the assembler
     * @return the interface
     */
	public String getInterfaceName()
    {
        return "Stage, FUASupport, FUAReusable, Activity";
    }

    /**
     * Returns the body of the generated constructor
     * @return source code
     */
	public String getConstructorBody()
    {
    	// The generated constructor delegates to cleanForReuse, which methodFinish emits only when
    	// not inlining.
    	return "\t\tcleanForReuse(aContext);\n";
    }
    
	public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
        // A null method name means an activity call built from the keys, run on the current step
        // page and parameter page.
        if(aMethodName == null)
        {
            String keysName = getUniqueID("keys");
            String keyString = addStringMap(keysName, aKeys);
            addCode(keyString);
            addCode("tools.doActivity(").append(keysName).append(", tools.getStepPage(), tools.getParameterPage());\n");
        }
        else
        {
            addCode(aMethodName).append("();\n");
        }
    }

	public void methodHeader()
    {
        addImport("com.belvarex.generated.*");
        addCode("public void perform() {\n");
    }

    /**
     * Generates an activity call for the given keys
     */
    public byte methodAccess(ExpressionMap aKeys)
    {
        methodCall(null, aKeys);
        // The return value is always 0.
        return 0;
    }

    /**
     * Generates the body of perform(), which dispatches on the stage purpose, and the supporting stage methods
     * @param aCircumstanceCount the number of circumstances that have been generated
     */
	public void methodBody(int aCircumstanceCount)
    {
        boolean isEditing = isEditing();

		// get the ClipboardPage
		ClipboardPage pgRuleObjStage = getDefinition();

		// get the Stage Page
		ClipboardPage pgStage = (pgRuleObjStage.getProperty(".pyStage")).getPageValue();

		// append the strCircumSuffix of the main method with circumstance (circum)
		String strCircumSuffix = "_circum" + aCircumstanceCount;

        String stageID = FUAStageMethods.getStageIdentifier(this, getDefinition());

		//Get Stage Label Property
		String stageLabel = getDefinition().getString(".pyLabel");

		// The ruleset context is only looked up while editing. A lookup failure is logged, and
		// generation continues with the field unchanged.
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

		// Each purpose dispatches to a support method named with the stage id, the purpose and the
		// circumstance suffix. For example, with stage id S1 and count 2, processEnd calls
		// S1_processEnd_circum2. An unmatched purpose does nothing.
		addCode("\t\tString purpose = tools.getParamValue(\"pyStagePurpose\");\n");
		addCode("\t\tif(purpose.equals(\"STAGE_ONPROCESSEND\")) {\n");
		addCode("\t\t\t" + stageID + "_processEnd" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");
		addCode("\t\telse if(purpose.equals(\"STAGE_GETPROCESSLIST\")) {\n");
		addCode("\t\t\t" + stageID + "_getStageProcessList" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");
		addCode("\t\telse if(purpose.equals(\"STAGE_GETOPTIONALPROCESSLIST\")) {\n");
		addCode("\t\t\t" + stageID + "_getOptionalProcessList" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");
		addCode("\t\telse if(purpose.equals(\"STAGE_GETACTIONS\")) {\n");
		addCode("\t\t\t" + stageID + "_getActionsList" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");
		addCode("\t\telse if(purpose.equals(\"STAGE_STARTPROCESSES\")) {\n");
		addCode("\t\t\t" + stageID + "_start" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");

		addCode("\t\telse if(purpose.equals(\"STAGE_VALIDATION\")) {\n");
		addCode("\t\t\t" + stageID + "_validate" + strCircumSuffix +"();\n");
		addCode("\t\t}\n");

		addCode("\t\t\n");

		// The stage methods go into the support section, so they sit outside perform. Their names
		// must match the dispatch calls above.
		focusOnSupport();

		/* Generate the onProcessEnd method */
		FUAStageMethods.onProcessEnd(this, pgStage, strCircumSuffix);

		/*  Generate the getStageProcessList method */
		FUAStageMethods.getStageProcessList(this, pgStage, strCircumSuffix, stageID, stageLabel);

		/*  Generate the getOptionalProcessList method */
		FUAStageMethods.getOptionalProcessList(this, pgStage, strCircumSuffix, stageID, stageLabel);

		/*  Generate the getActionsList method */
		FUAStageMethods.getActionsList(this, pgStage, strCircumSuffix, stageID);

		/*  Generate the startStageProcesses method */
		FUAStageMethods.startStageProcesses(this, pgStage, strCircumSuffix);

		/* Generate the process methods */
        FUAStageMethods.processMethods(this, pgStage, strCircumSuffix);

		/* Generate the validateStage method */
		FUAStageMethods.validateStage(this, pgStage, strCircumSuffix);

		restoreFocus();
    }

    /**
     * Called when we determine that a method is absent. Code should be generated that will throw an exception
     * @param aMsgDescr the message that should be generated in the exception
     */
	public void methodAbsent(String aMsgDescr)
    {
        addCode("throw new IndeterminateConditionalException(");
        // The message is emitted as a string expression so it becomes the exception's constructor
        // argument.
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
    }

    /**
     * Called at the end of the method. Generate a method tail
     */
	public void methodFinish()
    {
    	// This closes perform(), which must happen before init, destroy and cleanForReuse are
    	// emitted as separate members.
    	addCode("}\n");
    	generateInit();
    	generateDestroy();
		if(!isInlining())
			addCleanForReuseMethod();
    }

    /**
     * Generate a call to a versioned method
     * @param aVersionMethodName name of the method to be called
     */
	public void methodCallVersion(String aVersionMethodName)
    {
        addCode(aVersionMethodName).append("();\n").append("return;\n");
    }

    /**
     * Generate a header for a versioned method
     * @param aVersion the version number
     * @return the method name assigned to the header
     */
	public String methodVersionHeader(int aVersion)
    {
        String methodName = getUniqueID("evaluate");
        addCode("private void ").append(methodName).append("() {\n");
        return methodName;
    }

    /**
     * Generate a footer for a versioned method
     * @param aVersion the version number
     */
	public void methodVersionFinish(int aVersion)
    {
        addCode("}\n");
    }

	public void methodInit()
    {
    }

	public void methodClose()
    {
    }
    
 
    
    ///////////////////////////////////////////////////////////////////////////
    /// Common methods
    ///////////////////////////////////////////////////////////////////////////
    
    

	/**
	 * Private method to set the instance handle for the primary page
	 * Get the handle for the primary page for subsequent use
	 */
	private void setContextHandle()
	{
		// The handle starts empty, so it stays empty if the lookup fails.
		mContext.mInsHandle = "";

		try
		{
			// Get the handle of the rule definition page
			ClipboardPage myPrimaryPage = getDefinition();
			mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
		}
		catch (DatabaseException dbe)
		{
			// On failure this text is inserted directly into the generated source.
			addCode("Invalid handle. Could not generate perform method.");
		}
	}

    private String addStringMap(String aName, ExpressionMap aValues)
    {
        StringBuffer keyBuffer = new StringBuffer();
        addCode("StringMap ").append(aName).append(" = new HashStringMap();\n");
        // Each key becomes one putString call whose value expression is produced by the expression
        // itself, into the same code stream.
        for(Iterator iter = aValues.keySet().iterator(); iter.hasNext();)
        {
            String keyName = (String) iter.next();
            addCode(aName).append(".putString(\"").append(keyName).append("\", ");
            aValues.getExpression(keyName).addExpression(true, false);
            addCode(");\n");
        }

        return keyBuffer.toString();
    }

    /**
     * Generates the cleanForReuse method required by FUAReusable interface.
     * It resets the tools and pega members to the given context.
     */
    private void addCleanForReuseMethod()
    {
        focusOnSupport();
        addCode("\n/**\n * This is the cleanForReuse from the WhenAssembler\n */");
        addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
        // Both tools and pega are rebound to the same context, so a reused instance acts for its
        // new caller.
        addCode("\ttools = (PublicAPI)aContext;\n");
        addCode("\tpega = aContext;\n");
        addCode("}\n");
        restoreFocus();
    }
}
