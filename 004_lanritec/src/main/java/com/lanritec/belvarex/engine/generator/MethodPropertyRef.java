/*
 * Generates Java code that makes clipboard properties refer to other properties, one pair per row
 * of the step's repeating parameter. Each row has a left-side name and a right-side value; rows
 * with either one empty are skipped. A malformed or mismatched pair gets a message and, through
 * noteCompilationError, emits a block that throws at run time; only that row is skipped. The left
 * side must be a single-value reference property known to the dictionary. The right side must be a
 * single-value, non-reference property with a compatible embedded page class, or the keyword
 * <current>, which binds to the step page's parent property when the classes match. Each valid row
 * emits a setAsReference call.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Implements the ActivityMethod for PropertyRef
 *
 */
public class MethodPropertyRef implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyRef.java,v 1.10 2007/02/27 18:29:21 mirat Exp $");
/**
 * When editing, nothing is emitted if required-parameter validation fails. Otherwise each row
 * produces either an error block or a setAsReference statement followed by a blank line.
 */
public void executeActivityMethod(ActivityAssemblerContext aContext)
{
		// check parms against common method signature
	if(aContext.mFUA.isEditing())
	{
	  if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
		  return;
	}
    final String propNameName = "PropertiesRefName";
    final String propValueName = "PropertiesRefValue";
	// Both sides are translated against this expectation of a ClipboardProperty held in a
	// variable, so their tertiary parts can be passed directly to setAsReference.
	GeneratedCode expectedCode = new GeneratedCode();
	expectedCode.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
	expectedCode.setMustHaveVariable(true);

	FirstUseAssembler  aFUA = aContext.mFUA;

	Iterator  paramItr = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

	while(paramItr.hasNext())
	{
	   ClipboardProperty  nextParam      = (ClipboardProperty)paramItr.next();
	   ClipboardPage      thisParamPage  = nextParam.getPageValue();
	   ClipboardProperty  leftSideRef    = thisParamPage.getProperty(propNameName);
	   ClipboardProperty  rightSideRef   = thisParamPage.getProperty(propValueName);
	   String             lhs            = leftSideRef.getStringValue();
	   // Empty rows are skipped silently, with no message and no code.
	   if (null == lhs  ||  0 == lhs.length()) {
		   continue;
	   }
	   String             rhs            = rightSideRef.getStringValue();
	   if (null == rhs  ||  0 == rhs.length()) {
		   continue;
	   }
	   // A name without a dot, such as "Customer", cannot be a clipboard property reference. On
	   // the right side this check is skipped for <current>.
	   if (lhs.indexOf(".") < 0) {
		   leftSideRef.addMessage("InvalidReference\t"+lhs +
				   				  "\tMust be a clipboard property reference.");
		   noteCompilationError(aFUA, leftSideRef.getMessages());
		   continue;
	   }
	   boolean isCurrent = false;
	   if (rhs.equalsIgnoreCase("<current>")) {
		   isCurrent = true;
	   }
	   if (isCurrent) {
		// do nothing
	   } else {
		   if (rhs.indexOf(".") < 0) {
			   rightSideRef.addMessage("InvalidReference\t"+rhs +
					                   "\tMust be a clipboard property reference.");
			   noteCompilationError(aFUA, rightSideRef.getMessages());
			   continue;
		   }
	   }
	   String lhs_lower = StringUtils.toLowerCase(null, lhs);
	   // Parameters and locals are not clipboard properties. The lower-cased copy makes the prefix
	   // check ignore case, so "Param.X" is rejected like "param.X".
	   if (lhs_lower.startsWith("param.") || lhs_lower.startsWith("local.")) {
		   leftSideRef.addMessage("InvalidReference\t"+lhs +
				   "\tMust be a clipboard property reference.");
		   noteCompilationError(aFUA, leftSideRef.getMessages());
		   continue;
	   }
	   String rhs_lower = StringUtils.toLowerCase(null, rhs);
	   if (rhs_lower.startsWith("param.") || rhs_lower.startsWith("local.")) {
		   rightSideRef.addMessage("InvalidReference\t"+rhs +
				   "\tMust be a clipboard property reference.");
		   noteCompilationError(aFUA, rightSideRef.getMessages());
		   continue;
	   }
	   // A row pointing a property at itself is rejected. The comparison is case-sensitive, so
	   // names differing only in case pass this check.
	   if (lhs.equals(rhs)) {
		   rightSideRef.addMessage("InvalidReference\t"+rhs +
				           "\tCannot reference left hand side: " + lhs);
		   noteCompilationError(aFUA, rightSideRef.getMessages());
		   continue;
	   }

	// process left side

	  GeneratedCode genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(lhs, leftSideRef, expectedCode, aContext.mFUA, false);
	  char leftMode = genCodeLeft.getMode();
	  // only single value mode ('S') is accepted
	  if (leftMode != 'S') {
		  leftSideRef.addMessage("WrongMode\t" + lhs + "\t" + PropertyInfoImpl.getModeName(leftMode) + "\t" + "Property-Ref\tPage");
		  noteCompilationError(aFUA, leftSideRef.getMessages());
		  continue;
	  }
	  // The check uses getTSJavaType, while the message reports getJavaType.
	  if (genCodeLeft.getTSJavaType() != TypeCodesJava.CLIPBOARD_PROPERTY) {
		  leftSideRef.addMessage("WrongType\t" + lhs + "\t" + genCodeLeft.getJavaType() + "\t" + "Property-Ref\t" + TypeCodesJava.CLIPBOARD_PROPERTY.getName());
		  noteCompilationError(aFUA, leftSideRef.getMessages());
		  continue;
	  }

	// Gets the ClassInfo for the left side parent and stop if the left hand side isn't known at design-time.
	  ClassInfo leftClassInfo = genCodeLeft.getClassInfo();   
	  // Without design-time class information, the dictionary check below cannot run, so the row
	  // is rejected.
	  if(leftClassInfo == null) {
	  	leftSideRef.addMessage("UnknownProperty\t"+ lhs);
		noteCompilationError(aFUA, leftSideRef.getMessages());
		continue;
	  }
	  String parentClass = leftClassInfo.getClassName();
	  // The left property must be declared as a reference in its parent class; only then can
	  // setAsReference bind it.
	  if(!((DictionaryImpl)aContext.mFUA.getDictionary()).isReference(parentClass,genCodeLeft.getPropName())) {
		  leftSideRef.addMessage("MustBeReferenceProperty\t" + lhs);
		  noteCompilationError(aFUA, leftSideRef.getMessages());
		  continue;
	  }

	  // The explicit right side goes through its own chain of checks; <current> goes to the else
	  // branch.
	  if(!isCurrent)
	  {
        // process right side

          GeneratedCode genCodeRight  = FUAJavaGenerateHelper.getJavaForExpression(rhs, rightSideRef, expectedCode ,aContext.mFUA, false);

          // Gets the ClassInfo for the right side parent and stop if the right hand side isn't known at design-time.
         ClassInfo rightClassInfo = genCodeRight.getClassInfo();   
         if (rightClassInfo == null) {
        	rightSideRef.addMessage("UnknownProperty\t"+ rhs);
        	noteCompilationError(aFUA, rightSideRef.getMessages());
 		    continue;
         }
         String parentClass1 = rightClassInfo.getClassName();
        
         // This check is the reverse of the left-side one: the right side must be an ordinary
         // property, not another reference.
         if(  ((DictionaryImpl)aContext.mFUA.getDictionary()).isReference(parentClass1,genCodeRight.getPropName() )) {
        	 rightSideRef.addMessage("WrongType\t" + rhs + "\tProperty-Ref\t" + "Page\t" + TypeCodesJava.CLIPBOARD_PROPERTY.getName());
        	 noteCompilationError(aFUA, rightSideRef.getMessages());
		     continue;
         }
	if (genCodeRight.getTSJavaType() != TypeCodesJava.CLIPBOARD_PROPERTY) {
			  rightSideRef.addMessage("WrongType\t" + rhs + "\t" + genCodeRight.getJavaType() + "\t" + "Property-Ref\t" + TypeCodesJava.CLIPBOARD_PROPERTY.getName());
			  noteCompilationError(aFUA, rightSideRef.getMessages());
			  continue;
		  }
		  char rightMode = genCodeRight.getMode();
		  if (rightMode != 'S') {
			  rightSideRef.addMessage("WrongMode\t" + rhs + "\t" + PropertyInfoImpl.getModeName(rightMode) + "\t" + "Property-Ref\tPage");
			  noteCompilationError(aFUA, rightSideRef.getMessages());
			  continue;
		  }
  
         // Property info is needed for the embedded page class comparison below.
         ImmutablePropertyInfo rightInfo  = genCodeRight.getPropInfo();
         if (rightInfo == null) {
   		    rightSideRef.addMessage("UnknownProperty\t"+ rhs);
		    noteCompilationError(aFUA, rightSideRef.getMessages());
		    continue;
	
         }
         // Verify that the pages belong to the same class:
         // retrieve property info for both sides, then compare the embedded page classes

        ImmutablePropertyInfo leftInfo  = genCodeLeft.getPropInfo();
        if (leftInfo == null) {
   		    leftSideRef.addMessage("UnknownProperty\t"+ lhs);
		    noteCompilationError(aFUA, leftSideRef.getMessages());
		    continue;
	
         }

   	    String	sourceClass = rightInfo.getEmbeddedPageClass();
	    String	thisClass   = leftInfo.getEmbeddedPageClass();

        // A conflict arises only when the right class is non-empty, does not start with "$", and
        // differs from the left one. For example, a right class of "Data-Address" against a left
        // class of "Data-Customer" is rejected, while an empty right class is accepted.
        if (!sourceClass.equals(thisClass) && sourceClass.length() > 0 && !sourceClass.startsWith("$"))

		{

		   rightSideRef.addMessage("FUAInstance-PageClassConflict\t"+sourceClass+"\t"+thisClass);
		   noteCompilationError(aFUA, rightSideRef.getMessages());
		   continue;
		}
		   // Emits code that binds the left property to the right property using the current
		   // thread.
		   aFUA.addCode(genCodeLeft.getTertiary()).append(".setAsReference(tools.getThread(), ").append(genCodeRight.getTertiary()).append(");\n");
	 }
	else
	 {
  		// For <current>, the step page class must exactly match the class of the left side's
  		// parent; a missing class name is also a conflict.
  		PageDescriptor pd = aFUA.getStepPage();
  		String className = pd.getClassName();

  		if (className == null || !className.equals(leftClassInfo.getClassName())) {
  		    rightSideRef.addMessage("FUAInstance-PageClassConflict\t"+className +"\t" + leftClassInfo.getClassName());
  		    noteCompilationError(aFUA, rightSideRef.getMessages());
		    continue;
  		}
 		// Binds the left property to the parent property of the generated step page variable.
 		aFUA.addCode(genCodeLeft.getTertiary()).append(".setAsReference(tools.getThread(), myStepPage.getParentProperty());\n");
	 }
	 aFUA.addCode("\n");

	}
}

/**
 * Emits a block containing the messages as a Java comment and a call that throws with the same
 * text, escaped and quoted as a string. The assembly still completes, and the error is raised only
 * when the generated step runs.
 */
private void noteCompilationError(FirstUseAssembler aFUA, String aMessages)
{
	aFUA.addCode("{\n/*\n").append(aMessages).append("\n*/\n")
		.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n")
		.append(com.lanritec.belvarex.pub.util.StringUtils.quote(com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(aMessages))).append(");\n}\n");
}


}
