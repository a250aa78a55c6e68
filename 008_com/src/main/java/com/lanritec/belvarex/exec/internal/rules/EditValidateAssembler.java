/*
 * Generates the Java source of an Edit-Validate rule through the FirstUseAssembler it wraps.
 * methodHeader opens a boolean evaluate(ClipboardProperty) method that reads the property value,
 * decrypting it when the property is encrypted. methodBody adds the rule's .pyJavaCode, or a
 * throwing placeholder when that code is empty, and methodFinish closes the method and adds empty
 * fuaInit and fuaDestroy stubs. When the manager applies Java restrictions to the definition, the
 * body only delegates to an inner $_Evaluate class, which methodFinish emits with the rule's code.
 * At runtime the header opens a try block that methodFinish closes, so header, body and finish
 * must be called in that order.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
 * Assembler for Edit-Validate rules.
 */
public class EditValidateAssembler implements JavaGenerator
{
	private static final String VERSION = ModuleVersion.register("$Id: EditValidateAssembler.java 115785 2014-12-08 20:15:38Z RichardMiles $");
	
	/*
	 * Fields
	 */

	/** Context upon which we work. */
	private final FirstUseAssembler fua;
	 
	 /** Name of the inner class generated when Java restrictions apply. */
	private static final String innerClassName = "$_Evaluate";	

	
	/*
	 * Constructors
	 */

	public EditValidateAssembler( FirstUseAssembler aFUA )
	{
		fua = aFUA;	
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getInterfaceName()
	 */
	@Override
	public String getInterfaceName()
	{
		return "EditValidate, FUASupport";
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getPagesAndClassesName()
	 */
	public String getPagesAndClassesName()
	{
		return null;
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
		// A null method name makes the generated code go through tools.editValidate with both the
		// "theProperty" and "pyValidateName" expressions, so both keys must be present. With a
		// name, only the property is passed; for example "check" gives "check(<property
		// expression>);".
		if (aMethodName == null)
		{
			fua.addCode("tools.editValidate(");
			aKeys.getExpression("theProperty").addExpression(true, false);
			fua.addCode(", ");
			aKeys.getExpression("pyValidateName").addExpression(true, false);
			fua.addCode(");\n");
		}
		else
		{
			fua.addCode(aMethodName).append('(');
			aKeys.getExpression("theProperty").addExpression(true, false);
			fua.addCode(");\n");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodHeader()
	 */
	public void methodHeader()
	{
		// The generated method declares theValue and itsType as locals for the rule's code to use.
		// Encrypted values are decrypted first, so that code only ever sees plain text.
		fua.addCode("public boolean evaluate(ClipboardProperty theProperty) {\n")
			.append("\tboolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);\n")
			.append("\tString  theValue = theProperty.getStringValue();\n")
			.append("\tif(isEncryptedProperty) {\n")
			.append("\ttheValue = tools.getPRCrypto().decryptPropertyValue(theValue);\n")
			.append("\t}\n")
			.append("\tchar  itsType = theProperty.getType();\n");

		// The try is opened only at runtime. methodFinish emits the matching catch blocks under
		// the same isRuntime() test, so the two tests must stay in step or the generated braces
		// will not balance.
		if (fua.isRuntime())
		{
			fua.addCode("\ttry {\n");
		}
	}

	/**
	 * @see JavaGenerator#methodAccess
	 */
	public byte methodAccess( ExpressionMap aKeys )
	{
		// Always emits the tools.editValidate form of the call and returns 0.
		methodCall(null, aKeys);
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAbsent(java.lang.String)
	 */
	public void methodAbsent( String aMsgDescr )
	{
		// A missing method becomes a throw of IndeterminateConditionalException, with the
		// description added as a string-literal expression.
		fua.addCode("throw new IndeterminateConditionalException(");
		fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
		fua.addCode(");\n");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodBody(int)
	 */
	public void methodBody( int aCircumstanceCount )
	{
		// Trimming makes whitespace-only code count as empty in the length check below.
		String theCode = fua.getDefinition().getString(".pyJavaCode").trim();

		// see if this has code not allowed
		checkForJavaCodeInjection(fua, theCode);

		// For empty code, an editing session gets a ValueRequired message on .pyJavaCode. In every
		// case the generated method throws instead of returning a result.
		if (theCode.length() == 0)
		{
			if (fua.isEditing())
			{
				fua.getDefinition().addMessage("ValueRequired", ".pyJavaCode");
			}

			theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
		}
		else if(((Assembler)fua).getManager().applyJavaRestrictions(fua.getDefinition()))
		{
			// Under restrictions the outer method only builds the inner class from pega and
			// returns its verdict; the rule's own code is written into that class later by
			// createInnerClass.
			theCode = "$_Evaluate rsEvaluate = new $_Evaluate(pega);\n return rsEvaluate.evaluate(theProperty);";
		}
			fua.addCode(theCode).append('\n');
	}

	/**
	 * @see JavaGenerator#methodFinish()
	 */
	public void methodFinish()
	{
		if (fua.isRuntime())
		{
			// A SecurityException is rethrown as is. Any other Throwable from the rule's code is
			// wrapped in IndeterminateConditionalException.
			fua.addCode("\t} catch (java.lang.SecurityException se) {\n").append("\t\tthrow se;\n").append("\t}\n");
			fua.addCode("\t catch (Throwable aThrown) {\n").append("\t\tthrow new IndeterminateConditionalException(aThrown);\n").append("\t}\n");
		}

		// Closes evaluate() before the inner class is emitted, so $_Evaluate becomes a member of
		// the generated class rather than code inside the method.
		fua.addCode("}\n");

		// Repeats the test made in methodBody, so the $_Evaluate named there is only defined if
		// the manager gives the same answer both times.
		if (((Assembler)fua).getManager().applyJavaRestrictions(fua.getDefinition()))
		{
			createInnerClass(this, innerClassName);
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


	/** Generate the inner class that holds the rule's code when Java restrictions apply. */
	private static void createInnerClass(EditValidateAssembler aContext, String aClassName)
	{
		// The inner class's constructor stores its single PegaAPI argument as both tools and pega,
		// so the copied rule code can use either name.
		FirstUseAssembler theFUA = aContext.fua; 
		theFUA.addCode("protected class ").append(aClassName);
			      theFUA.addCode(" {\n");
			      theFUA.addCode("private PublicAPI tools = null;\n");
			      theFUA.addCode("private PegaAPI pega = null;\n");
			      theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
			      theFUA.addCode("tools = aContext;\n").append("pega = aContext;\n");
			      theFUA.addCode("}\n");					
			      theFUA.addCode("public boolean evaluate(ClipboardProperty theProperty) {\n\n"); 
			      // As in the outer method, the inner class decrypts encrypted properties before
			      // the rule's code sees theValue.
			      theFUA.addCode("boolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);\n");
			      theFUA.addCode("String  theValue = theProperty.getStringValue();\n");
			      theFUA.addCode("if(isEncryptedProperty) {\n").append("theValue = tools.getPRCrypto().decryptPropertyValue(theValue);\n").append("}\n");
			      theFUA.addCode("char  itsType = theProperty.getType();\n\n");
			      
			      // The code is read and checked again here because the inner class gets its own
			      // copy of the rule's source.
			      String theCode = theFUA.getDefinition().getString(".pyJavaCode").trim();
	
			      // see if this has code not allowed
			      checkForJavaCodeInjection(theFUA, theCode);
	
			      if (theCode.length() == 0)
			      {
			      	if (theFUA.isEditing())
			      	{
			      		theFUA.getDefinition().addMessage("ValueRequired", ".pyJavaCode");
			      	}
	
			      	theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
			      } 
	
			      theFUA.addCode(theCode).append('\n');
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
    // The rule name joins class and name with a dot; for example, pxObjClass "Rule-Edit-Validate"
    // and pyRuleName "IsPositive" give "Rule-Edit-Validate.IsPositive".
    String ruleName = ruleType + "." + theFUA.getDefinition().getString("pyRuleName");
     
    // The handler receives the code together with the creation version, the applies-to class, the
    // rule name and the rule type.
    PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(theCode, createdRuleSetVersion, appliesToClass, 
        ruleName, ruleType);
  }

 
		  	  /**
		  	   * Emits empty lifecycle stubs, since this rule type needs no setup or cleanup.
		  	   */
		  	  public void generateInit()
		  	  {
		  	  	fua.addCode("\tpublic void fuaInit() {\n\t}\n\n");
		  	  }
		  	  
		  	  public void generateDestroy()
		  	  {
		  	  	fua.addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
		  	  }
		  	  
		  	  /**
		  	   * Versioned generation, like methodInit and methodClose, is not supported by this
		  	   * assembler and throws UnsupportedOperationException.
		  	   */
		  	  public void methodCallVersion( String aVersion )
		  	  {
		  	  	throw new UnsupportedOperationException();
		  	  }
		  	  
		  	  public String methodVersionHeader( int aVersion )
		  	  {
		  	  	throw new UnsupportedOperationException();
		  	  }
		  	  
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
		  	
}
