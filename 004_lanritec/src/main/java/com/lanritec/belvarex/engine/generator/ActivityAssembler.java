/*
 * Generates the Java source for an activity rule. A root assembler creates one
 * ActivityAssemblerContext, and child assemblers built from an ActivityAssembler parent share that
 * same context; generated text is appended through the inherited addCode. Method header, body and
 * finish generation go to ActivityAssemblerImpl along with the shared context. This class itself
 * emits calls to other activities, code that throws when a method is absent, and runtime page
 * lookups. Its static helpers read the context's current step state to guess a reference's page
 * class, emit page assignments and build the ForEach parameter map.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityAssembler extends FUAInstance implements JavaGenerator
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: ActivityAssembler.java,v 1.78 2006/10/30 21:09:58 devuser Exp $");

    /**
     * Cached Class object for the logger below; it stays null until the logger's initializer fills
     * it through loadClass.
     */
    static Class activityAssemblerClass;

    /**
     * The ternary loads the class by name only when the cached field is still null, then stores it
     * so later reads reuse it.
     */
    private static final LogHelper oLog = new LogHelper(activityAssemblerClass == null ?
    		(activityAssemblerClass = loadClass("com.lanritec.belvarex.engine.generator.ActivityAssembler")) : activityAssemblerClass);

    /**
     * Read once when the class loads, defaulting to true; when true, the code
     * generatePageReference emits for a page parameter also passes aIfPresent to tools.findPage.
     */
    private static final boolean gUseB22490 = Settings.getAsBoolean("Compatibility/UseIfPresentTagForParameters", true);

    /**
     * Context shared by a root assembler and every ActivityAssembler built from it, holding page
     * classes, the current step context and the collections allocated in finishCtor.
     */
    private ActivityAssemblerContext mContext = null;

    /*
     * Step type constants
     */
    protected static final int STEP_TYPE_ACTIVITY = 1;
    protected static final int STEP_TYPE_JAVA = 2;
    protected static final int STEP_TYPE_FLOW = 3;
    protected static final int STEP_TYPE_METHOD = 4;
    protected static final int STEP_TYPE_COLLECTION = 5;

    /*
     * Repeat type constants for ForEach steps
     */
    public static final String REPEAT_TYPE_EMBEDDED = "embedded";
    /**
     * createForEachParamsMap compares mRepeatTypeName against these constants with ==, so a
     * matching name must be one of these same String instances.
     */
    public static final String REPEAT_TYPE_PAGE = "page";
    public static final String REPEAT_TYPE_PROPERTYLIST = "propertylist";
    public static final String REPEAT_TYPE_PROPERTYGROUP = "propertygroup";
    public static final String REPEAT_TYPE_REPEAT = "repeat";
    
    public String getDefinedPrimaryPageClass() {
        return mContext.mPrimaryPageClass;
    }
    
    /**
     * Construct a new ActivityAssembler, using the passed FUA as a parent.
     * @param aFua the parent assembler (from which to share context) or null when generating the first assembler.
     */
    public ActivityAssembler( FirstUseAssembler aFua) 
    {
        // The cast requires aFua to be an FUAInstance or null. An ActivityAssembler parent hands
        // over its context, so nested generation reads and writes the same state. A null parent
        // starts a new context and registers this instance as its mFUA. Any other parent type
        // leaves mContext null.
        super((FUAInstance)aFua);

        if (aFua instanceof ActivityAssembler) {
            mContext = ((ActivityAssembler)aFua).mContext;
        } else if (aFua == null) {
            mContext = new ActivityAssemblerContext();
            mContext.mFUA = this;
        }
    }


    public void finishCtor(Executable aCaller)
    {
        // The shared context's collections are allocated before the superclass completes
        // construction.
        mContext.allocateCollections();
        
        super.finishCtor(aCaller);
    }
    
    
    public String getInterfaceName()
    {
        return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport";
    }

    public String getPagesAndClassesName()
    {
        return ".pyPagesAndClasses";
    }

    public String getParametersName()
    {
        return ".pyParameters";
    }

    public String getLocalParametersName()
    {
        return ".pyLocalParameters";
    }


    public String getConstructorBody()
    {   
    	return ActivityAssemblerImpl.getConstructorBodyImpl( mContext );
    }

    /**
     * With a null method name, this emits code that builds a HashStringMap from the key
     * expressions and passes it to tools.doActivity together with the current step and parameter
     * pages. Otherwise it emits a bare no-argument call to the named method. For example, a single
     * key "ActivityName" yields one putString line followed by the doActivity call.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys) {
    	// generate java to call the activity
        if (aMethodName == null) {
            String keys = getUniqueID("keys");
            StringBuffer keyBuffer = StringBufferFactory.acquire(256);
            keyBuffer.append("StringMap ").append(keys).append(" = ").append("new HashStringMap();").append("\n");

            // The buffer's contents are copied into a String before being handed to addCode.
            String value = keyBuffer.substring(0, keyBuffer.length());
            addCode(value);
            
            Iterator iter = aKeys.keySet().iterator();
            while (iter.hasNext()) {
                String keyName = (String) iter.next();
                addCode(keys).append(".putString(\"").append(keyName).append("\", ");
                // Each key's value expression writes its own Java directly into the generated
                // code, between the putString prefix and the closing parenthesis appended next.
                aKeys.getExpression(keyName).addExpression(true, false);
                addCode(");").append("\n");
            }
            
            addCode("tools.doActivity(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());");
        } else {
        	addCode(aMethodName).append("()");
        }
    }
        
    public void methodHeader() {
    	ActivityAssemblerImpl.methodHeaderImpl( mContext );
    }
    
    public byte methodAccess(ExpressionMap aKeys) {
    	// Always generates the doActivity form, whatever the keys, and always returns 0.
    	methodCall( null, aKeys );
        return 0;
    }
    
    public void methodAbsent(String aMsgDescr)
    {
        // The generated code throws at runtime with the description as a string literal, and the
        // import is registered so the generated class resolves the exception type.
        addCode("throw new UnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
        addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
    }
    
    public void methodBody(int aCircumstanceCount) {
    	ActivityAssemblerImpl.methodBodyImpl( mContext, aCircumstanceCount );
    }
    
    public void methodFinish() {
    	ActivityAssemblerImpl.methodFinishImpl( mContext );
	}
    
    public final static String guessPageClass( ActivityAssemblerContext aContext, String aReference )
    {
    	// The default is the current step's page class when it is non-empty, otherwise the primary
    	// page class. That default is returned for a null or empty reference. A reference with no
    	// dot, or one starting with param. or local. in any case, is looked up in the
    	// pages-and-classes list; no result, or match type 'N', falls back to the default. Any
    	// other reference is translated as an expression, and the embedded page class of its
    	// property is used.
    	String defaultClass = null;
    	
        String theClass = null;
        if (oLog.isDebugEnabled())
        {
            oLog.debug(StringUtils.concat(0, "guessPageClass, entry: ", aReference));
        }
         
        if (aContext.mCurrentStepContext.mStepPageClass.length() > 0) {
            defaultClass = aContext.mCurrentStepContext.mStepPageClass;
        } else {
            defaultClass = aContext.mPrimaryPageClass;
        }
        
        if ((aReference == null) || (aReference.length() == 0)) {
            return defaultClass;
        }
        
        String referenceToParse = aReference;
        final String referenceToParseLC = StringUtils.toLowerCase(null, referenceToParse);
        if (referenceToParse.indexOf(".") == -1 || referenceToParseLC.startsWith("param.") || referenceToParseLC.startsWith("local."))
        {
        	
            final PageDescriptor result = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aContext.mFUA, PropertyReferencePool.get(referenceToParse));
            
            if (result == null || result.getMatchType() == 'N')
            {                
                theClass = defaultClass;
            }
            else
            {
                theClass = result.getClassName();
            }
        }
        else 
		{
        	// Absolute reference
        	// Dummy up a primary page name for references starting with a dot
    		if (referenceToParse.startsWith(".")) 
    			referenceToParse = StringUtils.concat(0, "PrImArYpAgE", referenceToParse);
    		// For example, ".Address" becomes "PrImArYpAgE.Address", so the translator sees a page
    		// name before the dot. Without property info, the default class is used instead.
    		final GeneratedCode stepPageGenCode = (GeneratedCode) aContext.mFUA.translateExpression(referenceToParse, null, null, true);
      		ImmutablePropertyInfo stepPageInfo = stepPageGenCode.getPropInfo();
            if (stepPageInfo != null) {
                theClass = stepPageInfo.getEmbeddedPageClass();
            } else {
                    theClass = defaultClass;
            }
            // A class of "-" is reported as "$CLASS", and an empty class as "$ANY".
            if (theClass.equals("-")) {
                theClass = "$CLASS";
            } else if (theClass.length() == 0) {
                theClass = "$ANY";
            }
    	}
            
        return theClass;
    }


    public final static String generatePageReference(ActivityAssemblerContext mContext, String aRefName, String aPageName, ClipboardProperty aFlagPropertyIfError, boolean aIfPresent)
    {	
    	// Page parameters are checked first: a matching one makes the generated code locate the
    	// page from the parameter value and return that expression. Otherwise the name is compiled
    	// either as a page expression or as a string page name. In both cases aRefName is assigned
    	// in the generated code, and the compiled Java expression is returned.
    	final FirstUseAssembler theFUA = mContext.mFUA;
    	
    	// If page passed refers to a page parameter, return the value of the parameter
    	final ClipboardProperty mActParm = theFUA.getParameters();
    	if (mActParm != null) {
    		String paramName = aPageName;
    		// A "param." prefix in any case is stripped by its six characters, so "Param.Cust"
    		// becomes "Cust". The name match is case-sensitive, while the PAGE type match is not.
    		if (StringUtils.toLowerCase(null, paramName).startsWith("param.")) paramName = paramName.substring(6);
    		Iterator paramItr = mActParm.iterator();
    		while (paramItr.hasNext()) {
    			ClipboardPage cp = ((ClipboardProperty)paramItr.next()).getPageValue();
    			if (cp.getString("pyParametersParamName").equals(paramName) && cp.getString("pyParametersParamType").equalsIgnoreCase("PAGE")) {
    				theFUA.addCode(aRefName).append(" = ").append("tools.findPage(tools.getParamValue(")
    				.append(StringUtils.quote(paramName));
    				// For "Cust" this emits ref = tools.findPage(tools.getParamValue("Cust"),
    				// true) when aIfPresent is true and the setting is on; otherwise the flag
    				// argument is left out.
    				if (gUseB22490) theFUA.addCode("), ").append(aIfPresent).append(");\n");
    				else theFUA.addCode("));\n");
    				return new StringBuffer().append("tools.getParamValue(").append(StringUtils.quote(paramName)).append(")").toString();
    			}
    		}

    	}

        String pageRef = null;
    	String actualPageName = "";
    	
        GeneratedCode genCode = new GeneratedCode(); 
        String usePageName = aPageName;
        final String pageNameLC = StringUtils.toLowerCase(null, aPageName);
        // Here the prefix test is "param"/"local" without the dot, so any name beginning with
        // those letters takes the else branch.
        if (aPageName.indexOf(".") >= 0 && !pageNameLC.startsWith("param") && !pageNameLC.startsWith("local"))
        {
        	// Reference contains a dot, and does not start with Param or Local:
        	//  Treat as an expression that returns a clipboard page
        	genCode.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
        	final GeneratedCode newCode = FUAJavaGenerateHelper.getJavaForExpression(usePageName, aFlagPropertyIfError, genCode, theFUA, true);
        	pageRef = newCode.getTertiary();
        	actualPageName = pageRef;
            // No assignment is emitted unless the compiled expression is a clipboard page; a
            // non-page result only records a message on the flag property, if one was given.
            if (newCode.getTSJavaType() == TypeCodesJava.CLIPBOARD_PAGE) {
                	theFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
            }
            else {
                if (aFlagPropertyIfError != null) {
                    aFlagPropertyIfError.addMessage("InvalidPageReference\tReference must be of type PAGE");
                }
            }
        } else {
        	// Either:
        	//  Single identifier, no dot and not Param*/Local*: treat as page name
        	//  Starts with Param* or Local* : treat as parameter or local 
        	genCode.setJavaType(TypeCodesJava.STRING);
            final GeneratedCode genCodeActual = FUAJavaGenerateHelper.getJavaForExpression(usePageName, aFlagPropertyIfError, genCode, theFUA, true);
            pageRef = genCodeActual.getTertiary();
            actualPageName = pageRef;
        	if (genCodeActual.getTSJavaType() == TypeCodesJava.CLIPBOARD_PAGE) {
                theFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
        	} else {			
		    	// Only a quoted, non-empty literal is validated, e.g. "\"My Page\"" is checked
		    	// after unquoting; computed names pass through unchecked. An invalid name is
		    	// logged when there is no flag property, or recorded there as a tab-separated
		    	// message.
		    	if (pageRef.startsWith("\"") && !pageRef.equals("\"\"") && !PropertyReference.validPageName(StringUtils.unquote(pageRef)))
		    	{	    			
					if (aFlagPropertyIfError == null) {
					    oLog.error(new StringBuffer().append("InvalidPageName ").append('\"').append(pageRef).append('\"').toString());
					} else {
					    aFlagPropertyIfError.addMessage(new StringBuffer().append("InvalidPageName" + '\t').append(pageRef).toString());
					}
		    	}
	
	            // The page is found at runtime by name, and aIfPresent is emitted as a literal
	            // true or false.
	            theFUA.addCode(aRefName).append(" = ").append("tools.findPage(").append(pageRef).append(", ").append(aIfPresent).append(");\n");
        	}
        }

        // Both branches set this to the compiled Java text, so callers receive an expression
        // rather than the source page name.
        return actualPageName;
    }

    /** Support routine for Step options: builds the control
     * fields for a foreach step. 
     */
    public static Map createForEachParamsMap(ActivityAssemblerContext mContext) { 
    	
    	// The map stays null when the step has no repeat type. Its keys and values are Java source
    	// text: for example, "\"pyForEachCount\"" maps to Integer.toString(forEachCounter). The
    	// generated loop must therefore declare forEachCounter, and currentProperty for property
    	// groups.
    	HashMap<String,String> forEachParamMap = null;
        ClipboardPage repeatNode = mContext.mCurrentStepContext.mRepeatDefinition;
        String thisStepBlockType = mContext.mCurrentStepContext.mRepeatTypeName;
        // mRepeatDefinition is dereferenced before the repeat type is checked, so it must be set
        // even when no repeat type applies.
        String thisIterationProp = repeatNode.getString("pyForEachProperty");
        
    	if (thisStepBlockType != null) {
    		forEachParamMap = new HashMap<String,String>();
    		
    		// Control params
            forEachParamMap.put("\"pyForEachCount\"" , "Integer.toString(forEachCounter)");    		
            forEachParamMap.put("\"pyIterationType\"" , StringUtils.quote(thisStepBlockType));
            // pyIterationTarget is the step page name for embedded, an empty literal for page and
            // repeat, and the ForEach property name for any other type.
            if (thisStepBlockType == ActivityAssembler.REPEAT_TYPE_EMBEDDED) {
            	forEachParamMap.put("\"pyIterationTarget\"", StringUtils.quote(mContext.mCurrentStepContext.mStepPageName));
            } else if (thisStepBlockType == ActivityAssembler.REPEAT_TYPE_PAGE 
            		|| thisStepBlockType == ActivityAssembler.REPEAT_TYPE_REPEAT ) {
            	forEachParamMap.put("\"pyIterationTarget\"", "\"\"");
            } else {
            	forEachParamMap.put("\"pyIterationTarget\"", StringUtils.quote(thisIterationProp));
            }
            forEachParamMap.put("\"pyHowInvoked\"" , "\"ForEach\"");

            // Property specific fields
    		if (thisStepBlockType == ActivityAssembler.REPEAT_TYPE_PROPERTYLIST 
    				|| thisStepBlockType == ActivityAssembler.REPEAT_TYPE_PROPERTYGROUP) {		
    			String propertyValue = "";
    			// For example, property "Items" yields a lookup of "Items(" + forEachCounter +
    			// ")", so the second iteration reads Items(2).
    			if (thisStepBlockType == ActivityAssembler.REPEAT_TYPE_PROPERTYLIST) {
    				// At runtime, refer to the property via a derived name: "propertyname(2)"  
    				 propertyValue =  StringUtils.concat(0, "tools.getProperty(\"", thisIterationProp, "(\" + forEachCounter + \")\").getStringValue()");
    			} else if (thisStepBlockType == ActivityAssembler.REPEAT_TYPE_PROPERTYGROUP ) {
    				// Will be of unknown type, so use the current property's string value
    				propertyValue =  "currentProperty.getStringValue()";
    			}
    			forEachParamMap.put("\"pyPropertyValue\"", propertyValue);
    			// Reference and type are emitted as the literal "???" for both property-based
    			// repeat types.
    			forEachParamMap.put("\"pyPropertyReference\"", "\"???\"");
    			forEachParamMap.put("\"pyPropertyType\"", "\"???\"");
    		}
    	}
		return forEachParamMap;
    }

    /**
     * Runs inside a static initializer, which cannot throw a checked exception, so
     * ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
