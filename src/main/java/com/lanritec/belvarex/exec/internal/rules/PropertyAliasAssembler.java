/*
 * Emits Java source for a generated PropertyAlias class whose getValue method returns the value of
 * an alias taken from the rule definition. methodHeader picks the Pega and Java type codes from
 * .pyStringType, using text when it is blank. It must run before methodAccess and methodBody,
 * which use those codes. methodBody either translates the pyReference expression or reads the
 * named property, then converts or boxes the result for the chosen type. methodFinish closes the
 * method and replaces the definition's pyWhenChange entries with those gathered during
 * translation.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

public class PropertyAliasAssembler extends Assembler implements JavaGenerator {
	
	private static final String VERSION = ModuleVersion.register("$Id: PropertyAliasAssembler.java 74154 2013-11-18 20:05:54Z JaneDoe $");

	// Basic assembler-tree context
	protected static class Context {
		protected String mPPageClass = null;
		protected String mInsHandle = null;
	}
	/**
	 * This context is shared with the parent when the parent is also a PropertyAliasAssembler, so
	 * the cached class and handle span the whole chain.
	 */
	private Context mContext;
	/**
	 * Java type name set in methodHeader; methodAccess uses it as the return type of the support
	 * method.
	 */
	private String mJavaReturnType;
	private TypeCodesPega mTcp;
	private TypeCodesJava mTcj;
	private static final LogHelper oLog = new LogHelper(PropertyAliasAssembler.class);
	private ClipboardPage mContextPage = ClipboardPageFactory.acquire();	// Collects the pyWhenChange entries gathered while translating the expression
	private ClipboardPage myStepPage = null; // The rule definition, set in methodBody
	
	public String getPagesAndClassesName() {
            return  "pyPagesAndClasses";
    }
	
	public String getDefinedPrimaryPageClass() {
        if (mContext.mPPageClass == null) {
            mContext.mPPageClass = getDefinition().getString("pyClassName");
        }
        return mContext.mPPageClass;
    }
	
	public PropertyAliasAssembler(FirstUseAssembler aFUA) {
		super((Assembler) aFUA);
		if (aFUA instanceof PropertyAliasAssembler) {
			mContext = ((PropertyAliasAssembler) aFUA).mContext;
		} else {
			mContext = new Context();
		}
	}

	public String getInterfaceName() {
		return "PropertyAlias, FUASupport";
	}

	public String getParametersName() {
		return null;
	}

	public String getLocalParametersName() {
		return null;
	}

	public String getConstructorBody() {
		return null; 
	}

	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		if (aMethodName == null) {
			// With no method name, the call is inlined as tools.getAliasValue(class, property),
			// built from the keys. A missing key becomes an empty string, so class A with no
			// property gives tools.getAliasValue("A", "").
			String blockName = (aKeys.getExpression("pyPropertyName") == null ? "" : aKeys.getExpression("pyPropertyName").toString());
			String className = (aKeys.getExpression("pyClassName") == null ? "" : aKeys.getExpression("pyClassName").toString());
			addCode("tools.getAliasValue(").append("\"").append(className).append("\", \"").append(blockName).append("\")");
		} else {
			// Otherwise the named generated method is called with no arguments.
			addCode(aMethodName).append("()");
		}
	}

	public void methodHeader() {
		setContextHandle();
		// A blank .pyStringType falls back to the text type code, and the Java type and its name
		// are then derived from the Pega type.
		String strType = getDefinition().getString(".pyStringType").trim();
		if (strType.length() == 0)
			mTcp = getPegaTypeCodeText();
		else
			mTcp = getPegaTypeCodeFromName(strType);
		mTcj = mTcp.getJavaType();
		mJavaReturnType = mTcj.getName();
		setDeclarativeInvoked(true);
		addCode("public Object getValue() {\n");
	}

	public byte methodAccess(ExpressionMap aKeys) {
    	// When canInlineIfExtensionRule and noInlining both return false, a uniquely named support
    	// method is opened with the Java return type from methodHeader and 2 is returned.
    	// Otherwise the alias lookup is emitted inline through methodCall and 0 is returned.
    	if (!canInlineIfExtensionRule() && !noInlining()) {		
			setInlining(true);
			setContextHandle();
			String uniqueMethodName = getUniqueID("getValue");
			getManager().setEvaluateMethodName(uniqueMethodName);
			addToSupport("public ").append(mJavaReturnType).append(" ").append(uniqueMethodName).append("() {\n");
			return 2;
		} else {
			methodCall(null, aKeys);
			return 0;			
		}
	}

	public void methodAbsent(String aMsgDescr) {
		addCode("throw new PRRuntimeException(");
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(");\n");
	}	

    public void methodBody(int aCircumstanceCount) 
    {
        setContextHandle();
    	// The definition is stored so that methodFinish can rewrite pyWhenChange on the same page;
    	// methodFinish therefore depends on methodBody having run first.
    	myStepPage =  getDefinition(); 			

		
        addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
		addCode("if (myStepPage == null) {\n");
		addCode("throw new InvalidReferenceException(\"\", \"this step page does not exist and cannot be used\");\n");
		addCode("}\n");
		
		String category = myStepPage.getString("pyCategory");
		String propertyAlias = myStepPage.getString("pyReference");
		
        addCode("Object returnObject = null;\n");
        
        String middle = "";
        boolean needSuffix = true;
        // For the Expression category, the translated code is requested with the chosen Pega and
        // Java types in mode s, so no conversion suffix is added. Its when-change entries are
        // gathered into mContextPage.
        if(category.equalsIgnoreCase("Expression")) {
        	needSuffix = false;
        	GeneratedCode expectedCode = createGeneratedCode();
        	expectedCode.setPegaType(mTcp);
        	expectedCode.setMode('s');
        	expectedCode.setJavaType(mTcj);
            CodeGenerator genCode = getJavaForExpression(propertyAlias, myStepPage.getProperty("pyReference"), expectedCode, false);  
            RuleDeclareUtil.addWhenChange(genCode, null, mContextPage, this);
            middle = genCode.getTertiary();
        } else {
        	needSuffix = true;
        	// Any other category reads the alias as a property and needs a suffix below. For
        	// example, an int type with alias X gives new
        	// Integer(tools.getProperty("X").toInteger()).
        	middle = "tools.getProperty(\"" + propertyAlias + "\")";
        } 
        addCode("returnObject = ");
        
        // BigDecimal, date and Text are assigned directly, while boolean, double and int values
        // are boxed into their wrapper objects.
        if (mTcj == getJavaTypeCodeBigDecimal()) {	
            addCode(middle);
            if(needSuffix) addCode(".toBigDecimal()");
        } else if (mTcj == getJavaTypeCodeBool()) {
        	addCode("new Boolean(");
        	addCode(middle);
        	if(needSuffix) addCode(".toBoolean()");
        	addCode(")");			
        } else if (mTcj == getJavaTypeCodeDate()) {
			addCode(middle);
        	if(needSuffix) addCode(".toDate()");
        } else if (mTcj == getJavaTypeCodeDouble()) {
            addCode("new Double(");
			addCode(middle);
        	if(needSuffix) addCode(".toDouble()");
            addCode(")");
        } else if (mTcj == getJavaTypeCodeInt()) {
        	addCode("new Integer(");
			addCode(middle);
        	if(needSuffix) addCode(".toInteger()");
        	addCode(")");
        } else {  // handle JavaType Text, the rest
        	addCode(middle);
        	if(needSuffix) addCode(".toString()");
        }
		addCode(";\n");        
        addCode("return returnObject;\n");
           
    }
	
	public void methodFinish() {
		addCode("}\n");
		generateInit();
		generateDestroy();
		// The old entries are always removed, and they are replaced only when translation gathered
		// at least one.
		myStepPage.remove("pyWhenChange");
		if (mContextPage.getProperty("pyWhenChange").size() > 0) {// replace the definition's pyWhenChange with the collected entries
			myStepPage.put(mContextPage.getProperty("pyWhenChange"));
		}
	}

	 private void setContextHandle() {
        // The handle is reset to empty before the lookup, so a failed lookup leaves no stale
        // handle; the failure text goes into the generated code.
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
	
	public void methodCallVersion(String aVersion)
	{
		// The versioned methods and the init and close hooks are unsupported here and throw if
		// called.
		throw new UnsupportedOperationException();		
	}

	public String methodVersionHeader(int aVersion)
	{
		throw new UnsupportedOperationException();
	}

	public void methodVersionFinish(int aVersion)
	{
		throw new UnsupportedOperationException();
	}

	public void methodInit()
	{
		throw new UnsupportedOperationException();
	}

	public void methodClose()
	{
		throw new UnsupportedOperationException();
	}
	
}
