/*
 * Generates Java source for an activity rule. As an Assembler it appends code text with addCode
 * and addImport, and the constructor body, method header, init, body, close and finish hooks are
 * delegated to static ActivityAssemblerImpl methods along with the ActivityAssemblerContext. An
 * assembler built from another ActivityAssembler uses that assembler's context object, so step
 * state stays visible across them. finishCtor allocates the context's collections before the base
 * class completes. Static helpers guess the class of a page reference and build for-each parameter
 * maps, and getRuleTraceInfo collects tracer metadata from the rule definition page.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;

/**
 * The ActivityAssembler helps the Activity Generator with creating the
 * Java class for an Activity.
 */
public class ActivityAssembler extends Assembler
    implements JavaGenerator
{
	private static final String VERSION = ModuleVersion.register("$Id: ActivityAssembler.java 125764 2015-02-26 09:37:16Z cdavis $");

    /** Whether generated activities may be reused; read from the settings in the constructor.
      */
    protected boolean mReuseActivities = false;
    private static final LogHelper oLog =
        new LogHelper(ActivityAssembler.class);

    /** All of the context specific to assembling an Activity.
      */
    protected ActivityAssemblerContext mContext = null;

    /** Create an ActivityAssembler.
        Param - aFua FirstUseAssembler
     */
    public ActivityAssembler(FirstUseAssembler aFua)
    {
        super((Assembler) aFua);
        // The context is shared by reference, not copied, so changes through either assembler are
        // seen by both; with a null aFua this assembler is the root and its fresh context's mFUA
        // points back to it.
        if ((aFua instanceof ActivityAssembler) == true)
        {
            mContext = (((ActivityAssembler) aFua).mContext);
        }
        else
        if (aFua == null)
        {
            mContext = new ActivityAssemblerContext();
            mContext.mFUA = this;
        }

        // reuse is controlled by a setting, defaulting to noInlining()
        mReuseActivities = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/nofua/vtable/reuseactivities", noInlining());
    }


    /** Allocates the context collections before finishing construction.
     */
    @Override
    public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
    {
        // Allocation runs ahead of super.finishCtor, so anything the base step does through this
        // assembler already finds the context's collections in place.
        mContext.allocateCollections();
        super.finishCtor(aCaller,aPrimaryPageClassForAssembly);
    }

	@Override
	public String getDefinedPrimaryPageClass()
	{
		// Comes from the context, so assemblers sharing a context report the same primary page
		// class.
		return mContext.mPrimaryPageClass;
	}

    @Override
    public String getInterfaceName()
    {
        // FUAReusable is added only when both hold: with noInlining() true and the reuse setting
        // true the reusable list is used; with noInlining() false the plain list is used even if
        // the setting was set to true.
        if (noInlining()==true && mReuseActivities)
        {
            return getFUAReuseableInterfaceName();
        }
        else
        {
            return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData";
        }
    }

    public String getFUAReuseableInterfaceName()
    {
        return "com.lanritec.belvarex.pub.runtime.Activity, FUAReusable, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData";
    }

    @Override
    public void addClassHeader(StringBuffer aCode)
    {
        // The header is always the FUA-reusable form, whichever interface list getInterfaceName
        // returns.
        mAssemblerBase.addClassHeaderForFUAReusable(aCode);
    } // addClassHeader

    @Override
    public String getPagesAndClassesName()
    {
        return ".pyPagesAndClasses";
    }

    @Override
    public String getParametersName()
    {
        return ".pyParameters";
    }

    @Override
    public String getLocalParametersName()
    {
        return ".pyLocalParameters";
    }

    protected static final int STEP_TYPE_ACTIVITY = 1;
    protected static final int STEP_TYPE_JAVA = 2;
    protected static final int STEP_TYPE_FLOW = 3;
    protected static final int STEP_TYPE_METHOD = 4;
    protected static final int STEP_TYPE_COLLECTION = 5;

    /**
     * Lower-case names for the kinds of repeat a step can carry.
     */
    public static final String REPEAT_TYPE_EMBEDDED = "embedded";
    public static final String REPEAT_TYPE_PAGE = "page";
    public static final String REPEAT_TYPE_PROPERTYLIST = "propertylist";
    public static final String REPEAT_TYPE_PROPERTYGROUP = "propertygroup";

    @Override
    public String getConstructorBody()
    {
        return ActivityAssemblerImpl.getConstructorBodyImpl(mContext);
    }

    @Override
    public void methodHeader()
    {
        ActivityAssemblerImpl.methodHeaderImpl(mContext);
    }
    
    @Override
    public String methodVersionHeader(int aVersion)
    {
        // Opens a private no-argument method with a name unique in the generated class;
        // methodVersionFinish emits its closing brace and methodCallVersion emits the call, so
        // header and finish calls must be paired.
        String methodName = getUniqueID("performVersion");
        addCode("private void ").append(methodName).append("() {\n");
        return methodName;
    }

    @Override
    public void methodInit()
    {
        ActivityAssemblerImpl.methodInitImpl(mContext);
    }

    @Override
    public void methodBody(int aCircumstanceCount)
    {
        ActivityAssemblerImpl.methodBodyImpl(mContext, aCircumstanceCount);
    }

    @Override
    public void methodClose()
    {
        ActivityAssemblerImpl.methodCloseImpl(mContext);
    }
    
    @Override
    public void methodVersionFinish(int aVersion)
    {
        // Closes the method body opened by methodVersionHeader.
        addCode("}\n");
    }

    @Override
    public void methodFinish()
    {
        ActivityAssemblerImpl.methodFinishImpl(mContext);
    }

    @Override
    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
        // With no method name the call is generated inline: a thread-local StringMap is filled
        // from the key expressions, passed to tools.doActivity and released afterwards; with a
        // name only a bare call expression is emitted.
        if (aMethodName == null)
        {
            // the expression map is supposed to be used to build up a StringMap. Get one of those for the actual name-map.
            String keys = getUniqueID("keys");
            // The key-map declaration is collected in keyBuffer and flushed before each expression.
            StringBuilder keyBuffer = StringBuilderFactory.acquire(256);

            addImport("com.lanritec.belvarex.pub.util.StringMap");
            addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
            addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
            // The declaration stays in the buffer and goes out together with the first key's
            // putString prefix.
            keyBuffer.append("StringMap ").append(keys).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
            Iterator iter = aKeys.keySet().iterator();
            while (iter.hasNext())
            {
                String keyName = (String) iter.next();

                keyBuffer.append(keys).append(".putString(\"").append(keyName).append("\", ");
                // Each key is written in three pieces: the buffered prefix is flushed, the key's
                // expression is added straight to the code, then ");\n" waits in the buffer until
                // the next prefix or the final flush. For key "A" this gives keysN.putString("A",
                // <expr>);.
                addCode(keyBuffer.toString());
                keyBuffer.setLength(0);
                aKeys.getExpression(keyName).addExpression(true, false);
                keyBuffer.append(");\n");
            }
            // Flushes the last pending ");\n", or only the declaration when there are no keys.
            addCode(StringBuilderFactory.exchangeForString(keyBuffer));

            addCode("tools.doActivity(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());\n");
            // The generated code releases the map right after doActivity returns.
            addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
        }
        else
        {
            // No semicolon or newline is added; the caller completes the statement.
            addCode(aMethodName).append("()");
        }
    }

    @Override
    public void methodCallVersion(String aVersionMethod)
    {
        addCode(aVersionMethod).append("();\n");
    }
    
    @Override
    public byte methodAccess(ExpressionMap aKeys)
    {
        // Always emits the map-based inline call and returns 0.
        methodCall(null, aKeys);
        return 0;
    }

    @Override
    public void methodAbsent(String aMsgDescr)
    {
        // The generated code throws at run time with the description as a string expression; the
        // import is added after the code, which is enough for it to be declared.
        addCode("throw new UnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
        addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
    }

    /** This method will try to guess the Page Class of a param "name" in an Activity.
        If it cannot guess, it defaults to the class of the step page, the parent step page or the primary Page.
     */
    public static final PageDescriptor guessPageClass
        (final ActivityAssemblerContext aContext,
         final String aReference, final ClipboardProperty aPropertyForError)
    {
        PageDescriptor defaultDescriptor = null;
        String defaultClass = null;

        if (oLog.isDebugEnabled())
        {
            oLog.debug(StringUtils.concat(0, "guessPageClass, entry: ", aReference));
        } // if debug

        // "primary" in any case short-circuits to the primary page descriptor.
        if ((aReference.equalsIgnoreCase("primary")) == true)
        {
            return aContext.mFUA.getPrimaryDescriptor();
        }

        boolean isNestedStep = aContext.mCurrentStepContext.mHasParentStep;

        // The default is taken in order: the current step's page, else the parent step's page for
        // a nested step, else the primary page.
        if (aContext.mCurrentStepContext.mStepPageDescriptor != null)
        {
            defaultDescriptor = aContext.mCurrentStepContext.mStepPageDescriptor;
            defaultClass = aContext.mCurrentStepContext.mStepPageClass;
        }
        else if (isNestedStep)
        {
            defaultDescriptor = aContext.mCurrentStepContext.mParentStep.mStepPageDescriptor;
            defaultClass = aContext.mCurrentStepContext.mParentStep.mStepPageClass;
        }
        else
        {
            defaultDescriptor = aContext.mFUA.getPrimaryDescriptor();
            defaultClass = aContext.mPrimaryPageClass;
        }

        // The default class name and its descriptor must agree ignoring case; otherwise an
        // IllegalStateException is thrown.
        if (!defaultClass.equalsIgnoreCase(defaultDescriptor.getClassName()))
        {
            throw new IllegalStateException( "Type mismatch: " + defaultClass + " != " + defaultDescriptor.getClassName());
        }

        String guessedClass = null;

        if (aReference!=null && aReference.length()>0)
        {
            // The helper returns null when the reference's class cannot be determined.
            guessedClass = PREngineProvider.getExec().getAssemblerHelper().guessPageClassReturningNullOnUnknown(aContext.mFUA, aReference, isNestedStep, defaultDescriptor.getClassName());

            // An unknown reference is reported only while editing and when there is a property to
            // report on: depending on the creation-version check against 7, either a
            // pzInvalid-PageReference message goes on the property or a pxNotDefinedPC guardrail
            // carrying the reference is added to the definition.
            if (aPropertyForError!=null && guessedClass == null && aContext.mFUA.isEditing())
            {
            	if ( FUAActivityHelper.wasActivityCreatedInPRPCVersion(aContext, 7) )
            	{
            		aPropertyForError.addMessage ("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid-PageReference");
            	}
            	else
            	{
            		HashStringMap hsm = new HashStringMap();
            		hsm.put("Reference", aReference);
            		AssemblerHelperImpl.addGuardrailMessage (null, "pxNotDefinedPC", hsm, null, aContext.mActivityDefinition);
            	}
            }
        }

        if (guessedClass != null)
        {
            oLog.debug(String.format("In ActivityAssembler.guessPageClass, the class of page %s has been guessed to be: %s", aReference, guessedClass));
            // A guessed descriptor is never marked as the primary page for assembly.
            return aContext.mFUA.createPageDescriptor(aReference, guessedClass, true, false, false);
        }

        oLog.debug(String.format("In ActivityAssembler.guessPageClass, we could not guess the class of page %s , defaulting to: %s", aReference, defaultDescriptor.getClassName()));
        // A default descriptor keeps the primary-page flag of the page it defaulted to.
        return aContext.mFUA.createPageDescriptor(aReference, defaultDescriptor.getClassName(), true, false, defaultDescriptor.isPrimaryPageForAssembly());
    }

    public static Map createForEachParamsMap
        (ActivityAssemblerContext mContext)
    {
        ClipboardPage repeatNode = mContext.mCurrentStepContext.mRepeatDefinition;
        String thisIterationProp = repeatNode.getString("pyForEachProperty");
        String thisStepBlockType = mContext.mCurrentStepContext.mRepeatTypeName;
        String stepPageName = mContext.mCurrentStepContext.mStepPageName;

        // The map is built from the repeat definition's pyForEachProperty, the step's repeat type
        // name and the step page name.
        return AssemblerHelperImpl.createForEachParamsMap(thisIterationProp,thisStepBlockType,stepPageName,true);
    } 


    /** For tracer we also have to provide the meta-data about the rule itself
     */
    @Override
    public RuleTraceInfo getRuleTraceInfo()
    {
        IPRThread thread = (IPRThread)getThread();
        boolean previousAutoChainSetting=false;
        if (thread!=null)
        {
            previousAutoChainSetting = thread.getDisableAutoChaining();
            // Auto chaining is turned off while the definition page is read and put back to its
            // previous value in finally.
            thread.setDisableAutoChaining(true);

        }// if thread
        try
        {
            ClipboardPage cpDefinition  = getDefinition();

            String sInsKey            = cpDefinition.getString("pzInsKey");
            String sKeyName           = getKeyNameForDefinition(thread,cpDefinition);
            String sRuleSet           = cpDefinition.getString("pyRuleSet");
            String sRuleSetVersion    = cpDefinition.getString("pyRuleSetVersion");
            boolean    bMayStart      = cpDefinition.getBoolean("pyInputMayStart");
            boolean    bAuthenticatedOnly       = cpDefinition.getBoolean("pyAuthenticatedOnly");
            String     sRolesPriviledges        = null;
            String     sActivityType  = cpDefinition.getString(".pyActivityType");

            // get roles and priviledges
            StringBuilder sbRolesPrivs = StringBuilderFactory.acquire(1024);
            // Roles are joined with ", ", then ";" opens the privileges, which are joined with
            // ","; e.g. roles R1, R2 and privileges C.P plus Q with an empty class give "R1,
            // R2;C.P,<pyClassName>.Q", and privileges alone give ";C.P".
            Iterator iter = cpDefinition.getProperty("pyActivityRolesList").iterator();
            boolean bFirstRole = true;
            while (iter.hasNext())
            {
                ClipboardProperty propRoleEntry = (ClipboardProperty) iter.next();
                String sRoleName = propRoleEntry.getPageValue().getString("pyActivityRole");
                if (sRoleName != null)
                {
                    if (bFirstRole)
                    {
                        bFirstRole = false;
                        sbRolesPrivs.append(sRoleName);
                    }
                    else
                    {
                        sbRolesPrivs.append(", ").append(sRoleName);
                    }
                }
            }
            iter = cpDefinition.getProperty("pyActivityPrivilegeList").iterator();
            boolean bFirstPriv = true;
            while (iter.hasNext())
            {
                ClipboardProperty propPrivEntry     = (ClipboardProperty) iter.next();

                String sPrivClass       = propPrivEntry.getPageValue().getString("pyPrivilegeClass");
                String sPrivName        = propPrivEntry.getPageValue().getString ("pyPrivilegeName");
                // Privileges whose name is null or only whitespace are skipped; an empty class
                // falls back to the definition's pyClassName.
                if (sPrivName != null && sPrivName.trim().equals("") == false)
                {
                    if (bFirstPriv)
                    {
                        bFirstPriv = false;
                        sbRolesPrivs.append(";");
                    }
                    else
                    {
                        sbRolesPrivs.append(",");
                    }
                    if (sPrivClass != null && sPrivClass.equals("") == false)
                    {
                        sbRolesPrivs.append(sPrivClass).append(".").append(sPrivName);
                    }
                    else
                    {
                        sbRolesPrivs.append(cpDefinition.getString("pyClassName")).append(".").append(sPrivName);
                    }
                }
            }
            sRolesPriviledges = StringBuilderFactory.exchangeForString(sbRolesPrivs);


            // pxUpdateDateTime is read with getStringIfPresent, so a definition without it still
            // yields trace info.
            ActivityTraceInfo atiEntry = new ActivityTraceInfo(sInsKey,sKeyName,sRuleSet,sRuleSetVersion,bMayStart,bAuthenticatedOnly,sRolesPriviledges,sActivityType, cpDefinition.getStringIfPresent("pxUpdateDateTime"), cpDefinition.getString("pxObjClass"));
            return atiEntry;
        } // try
        finally
        {
            if (thread!=null)
            {
                thread.setDisableAutoChaining(previousAutoChainSetting);
            }
        }
    } // getRuleTraceInfo

	@Override
	public Class<?> getExtensionClass() {
		// Generated activity classes are based on AbstractActivity.
		return AbstractActivity.class;
	}

}
