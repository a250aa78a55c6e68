package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
 * Assembler for Edit-Input rules.
 */
public class EditInputAssembler implements JavaGenerator
{
	private static final String VERSION = ModuleVersion.register(
	"$Id: EditInputAssembler.java 116278 2014-12-11 12:37:03Z MaryMajor $");

	/*
	 * Fields
	 */

	/** Context upon which we work. */
	final FirstUseAssembler fua;
	
	/** Name of the inner class generated when Java restrictions apply. */
	private static final String innerClassName = "$_Assign";	


	/*
	 * Constructors
	 */

	public EditInputAssembler( FirstUseAssembler aFUA )
	{
		fua = aFUA;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getInterfaceName()
	 */
	@Override
	public String getInterfaceName()
	{
		return "EditInput, FUASupport";
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getPagesAndClassesName()
	 */
	public String getPagesAndClassesName()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getConstructorBody()
	 */
	public String getConstructorBody()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodCall(
	 * java.lang.String, com.lanritec.belvarex.pub.generator.ExpressionMap)
	 */
	public void methodCall( String aMethodName, ExpressionMap aKeys )
	{
		if (aMethodName == null)
		{
			// The default call passes null as the third argument when no pyEditInputName key is
			// given; theProperty and theValue are required keys.
			fua.addCode("tools.editInput(");
			aKeys.getExpression("theProperty").addExpression(true, false);
			fua.addCode(", ");
			aKeys.getExpression("theValue").addExpression(true, false);
			fua.addCode(", ");
			if (aKeys.containsKey("pyEditInputName"))
			{
				aKeys.getExpression("pyEditInputName").addExpression(true, false);
			}
			else
			{
				fua.addCode("null");
			}
			fua.addCode(");\n");
		}
		else
		{
			fua.addCode(aMethodName).append('(');
			aKeys.getExpression("theProperty").addExpression(true, false);
			fua.addCode(", ");
			aKeys.getExpression("theValue").addExpression(true, false);
			fua.addCode(");\n");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getLocalParametersName()
	 */
	public String getLocalParametersName()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getParametersName()
	 */
	public String getParametersName()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodHeader()
	 */
	public void methodHeader()
	{
		// The generated assign() declares itsType, which the rule's own code may use.
		fua.addCode("public void assign(ClipboardProperty theProperty, String theValue) {\n")
			.append("\tchar  itsType = theProperty.getType();\n");
	}

	/**
	 * @see JavaGenerator#methodAccess
	 */
	public byte methodAccess( ExpressionMap aKeys )
	{
		methodCall(null, aKeys);
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAbsent(java.lang.String)
	 */
	public void methodAbsent( String aMsgDescr )
	{
		// A missing method is skipped; only a Java comment holding the message is emitted, so the
		// message must not contain a newline.
		fua.addCode("// Just ignore: ").append(aMsgDescr).append('\n');
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodBody(int)
	 */
	public void methodBody( int aCircumstanceCount )
	{
		// The code is checked before the empty test and before the restriction branch, so the
		// check always runs whichever path is taken.
		String theCode = fua.getDefinition().getString(".pyJavaCode").trim();

		// see if this has code not allowed
		checkForJavaCodeInjection(fua, theCode);
		
		if (theCode.length() == 0)
		{
			// Only in editing mode is a ValueRequired message added to the rule; otherwise empty
			// code becomes a run-time exception.
			if (fua.isEditing())
			{
				fua.getDefinition().addMessage("ValueRequired", ".pyJavaCode");
			}

			theCode = "if (true) throw new IndeterminateConditionalException(\"No conversion code supplied in rule\");";
		}
		else if (((Assembler)fua).getManager().applyJavaRestrictions(fua.getDefinition()))
		{
			// Under Java restrictions the body only delegates to the inner class, which
			// methodFinish emits with the rule's code.
			theCode = "$_Assign rsEvaluate = new $_Assign(pega);\n theValue = rsEvaluate.assign(theProperty, theValue);";
		}

		fua.addCode(theCode).append('\n');
	}

	/**
	 * @see JavaGenerator#methodFinish()
	 */
	public void methodFinish()
	{
		// The converted theValue is always written back to the property at the end of assign().
		fua.addCode("\ttheProperty.setValue(theValue);\n").append("}\n");

		// This must give the same answer as in methodBody, or the emitted delegation will refer to
		// an inner class that was never generated.
		if (((Assembler)fua).getManager().applyJavaRestrictions(fua.getDefinition()))
		{
			// the rule's code is placed in an inner class when Java restrictions apply
			createInnerClass(fua, this, innerClassName);		
		}

		generateInit();
		generateDestroy();
		
		fua.addImport("com.belvarex.generated.*");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getDefinedPrimaryPageClass()
	 */
	@Override
	public String getDefinedPrimaryPageClass()
	{
		return "@baseclass";
	}
	 
	 /**
	   * Generate an empty fuaInit() method.
	   */
	public void generateInit()
	{
		fua.addCode("\tpublic void fuaInit() {\n\t}\n\n");
	}

	/**
	   * Generate an empty fuaDestroy() method.
	   */
	public void generateDestroy()
	{
		fua.addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodCallVersion(java.lang.String)
	 */
	public void methodCallVersion( String aVersion )
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodVersionHeader(int)
	 */
	public String methodVersionHeader( int aVersion )
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodVersionFinish(int)
	 */
	public void methodVersionFinish( int aVersion )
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
    
	/**
	 * Create an inner class for Edit-Input rules that have Java restrictions applied.
	 * The inner class holds the rule's code in an assign() method with the same
	 * parameters as the outer assign() method.
	 */
	private static void createInnerClass(FirstUseAssembler theFUA, EditInputAssembler aContext, String aClassName)
	{ 
		// The constructor argument is stored as both tools and pega, so the rule's code can use
		// either name inside the inner class.
		theFUA.addCode("protected class ").append(aClassName); 
		theFUA.addCode(" {\n");
		theFUA.addCode("private PublicAPI tools = null;\n");
		theFUA.addCode("private PegaAPI pega = null;\n");
		theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
		theFUA.addCode("tools = aContext;\n").append("pega = aContext;\n");
		theFUA.addCode("}\n");
		theFUA.addCode("public String assign(ClipboardProperty theProperty , String theValue) {\n\n");
		theFUA.addCode("char  itsType = theProperty.getType();\n\n");
		// Unlike methodBody, empty code is not replaced here, so this method emits only a return
		// of the unchanged theValue.
		String theCode = theFUA.getDefinition().getString(".pyJavaCode").trim();

		checkForJavaCodeInjection(theFUA, theCode);

		theFUA.addCode(theCode).append('\n');
		theFUA.addCode("return theValue;\n");
	    theFUA.addCode("\n}//close the method\n");
	    theFUA.addCode("}//close the inner class\n\n");
	}
	
  /**
   * Passes the rule's Java code to the session's Java injection handler for checking.
   */
  private static void checkForJavaCodeInjection(FirstUseAssembler theFUA, String theCode)
  {
  	// see if the Java code contains any injected code
  	String createdRuleSetVersion = theFUA.getDefinition().getString("pxCreatedInPRPCVersion");
  	String appliesToClass = theFUA.getDefinition().getString("pyClassName");
  	String ruleType = theFUA.getDefinition().getString("pxObjClass");
  	String ruleName = ruleType + "." + theFUA.getDefinition().getString("pyRuleName");
  	
  	// Sends the code, creation version, applies-to class, name and type to the session's injection
  	// handler; the handler decides what happens when the code is rejected.
  	PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(theCode, createdRuleSetVersion, appliesToClass, 
       ruleName, ruleType);
		
	}

}
