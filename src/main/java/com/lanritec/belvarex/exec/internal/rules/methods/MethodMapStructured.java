/*
 * Generates Java for a Map-Structured activity step, which converts between a text value and the
 * step page through tools.getStructuredUtils(). executeActivityMethod validates parameters while
 * editing and dispatches on Direction. MapTo emits a single mapToClipboard call with the step
 * page, the Property expression and the map name. MapFrom translates the Property target, handles
 * targets that fail to translate or are constants, and then assigns the result of
 * mapFromClipboardToString to it as a parameter, local variable or property.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MethodMapStructured implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodMapStructured.java 0 2019-10-10 14:59:02Z - $");

	private static final String sDirection = "Direction";
	private static final String sMap = "Map";
	private static final String sProperty = "Property";
	
	/**
	 * Method execution body. 
	 * 
	 * @param aContext	 		ActivityAssemblerContext object - helps in maintaining assembler states, exception handlers and 
	 * 							other step information
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// Parameter validation runs only in editing mode; on failure the step generates no code.
		if (aContext.mFUA.isEditing())
		{
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) return;
		}

		ClipboardProperty directionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sDirection);
		ClipboardProperty mapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sMap);
		ClipboardProperty propertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sProperty);

		// Direction is trimmed and compared case-sensitively; any value other than MapFrom or
		// MapTo throws PRRuntimeException while the step is assembled.
		String direction = directionRef.getStringValue().trim();
		String map = mapRef.getStringValue().trim();

		Assembler aFUA = aContext.mFUA;

		aFUA.addImport("java.io.ByteArrayInputStream");
	     
		if ( direction.equals( "MapFrom" ) ) 
		{
		       generateJavaForMapFromClipboardToProperty(aFUA, propertyRef, map);			
		}
		else if ( direction.equals( "MapTo" ) ) 
		{
		       generateJavaForMapFromPropertyToClipboard(aFUA, propertyRef, map);			
		}
		else 
		{
			throw new PRRuntimeException("Illegal parameter in Map-Structured method.");
		}		
	}
	
    private static void generateJavaForMapFromPropertyToClipboard(Assembler aFUA,
    		ClipboardProperty propertyRef, String map) {
    	
		String property = propertyRef.getStringValue().trim();
		
        // getStringForExpression turns the trimmed Property text into a Java expression, and its
        // tertiary form becomes the second argument of mapToClipboard.
        String propertyCode = 
        		aFUA.getStringForExpression(property, propertyRef, true, true).getTertiary();
    									
      	aFUA.addCode("\n");
      	// Example: Map set to Layout and a Property whose expression is E give
      	// tools.getStructuredUtils().mapToClipboard(myStepPage, E, "Layout"); with the map name
      	// placed inside the string literal unchanged.
      	aFUA.addCode("tools.getStructuredUtils().mapToClipboard(myStepPage, " + propertyCode + ", \"" + map + "\");");
      	aFUA.addCode("\n");
     
    	
        return;
    }

	private static void generateJavaForMapFromClipboardToProperty(Assembler aFua,
			ClipboardProperty aClipboardPropLeft, String map)
	{

		String lhs = aClipboardPropLeft.getStringValue();
  
		// With no Property there is nothing to assign to, so a MapFrom step with an empty Property
		// emits no code.
		if ( (lhs == null) || (lhs.length() == 0) )
		{
			return ;
		}
		
		String tertiaryLeft = "";
		CodeGenerator genCodeLeft = null;
		
		if ( (lhs != null) && (lhs.length() > 0)) 
		{
			// Translation yields the target's kind, its Java type and the Java expression naming
			// it; together these decide which checks apply and which assignment form is emitted.
			genCodeLeft = aFua.translateExpression(lhs, aClipboardPropLeft, null, false);
     	         	int leftSideType = genCodeLeft.getGeneratedType();

    	         	// When declaratives are active, the target's declarative references join the
    	         	// assembler's will-change list. The list is created and stored on the
    	         	// assembler if none exists yet.
    	         	if (aFua.isDeclarativeInvoked())
    	    		{	    	    	
    				if(genCodeLeft.getDeclarativeReferences()!=null)
    					{
    						List willChangeList = aFua.getWillChangeDeclarativeReferences();
    						if (willChangeList== null)
    				    		{
    							willChangeList = new ArrayList();
    							aFua.setWillChangeDeclarativeReferences(willChangeList);
    				    		}	
    						willChangeList.addAll( genCodeLeft.getDeclarativeReferences());					
    					}		        					
    				}
    				

			tertiaryLeft = genCodeLeft.getTertiary();
			
			//We should not allow assignment to documents,
			//constants and values that are undefined...
			if (tertiaryLeft.length() == 0)
			{
				// A target that fails to translate yields an empty tertiary. The generated block
				// keeps the plain message in a comment and passes the quoted message to
				// throwUnresolvedAssemblyError, so the error is raised at run time.
				String errorMessage = genCodeLeft.getErrorMessagesAsString(true, false);
				String errorMessageQuoted = genCodeLeft.getErrorMessagesAsString(true, true);
				StringBuilder msg = StringBuilderFactory.acquire(256 + errorMessage.length() + errorMessageQuoted.length());
				
				msg.append("{\n").append("/*\n").append(errorMessage).append("\n").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessageQuoted).append("\");\n").append("}");
				aFua.addCode(msg.toString());
				return ;
				
			}
			else if ( (leftSideType == 4) )	// constant
			{
				String errorMessage = "PegaEL-InvalidExpression\tCannot use constant values when Map From Clipboard To Property mode is chosen.";
				aClipboardPropLeft.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzPegaEL-InvalidExpression\tCannot use constant values when Map From Clipboard To Property mode");
				StringBuilder msg = StringBuilderFactory.acquire(256 + 2*errorMessage.length());
				
				msg.append("{\n").append("/*\n").append(errorMessage).append("\n").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\");\n").append("}");
				return ;		
			}
			// The primary part of the translation is emitted before the assignment that uses the
			// tertiary.
			aFua.addCode(genCodeLeft.getPrimary());
		} 
			  	
      	int leftSideType = 0;
      	String pyParamType = "";

		if(genCodeLeft != null)
		{
            leftSideType = genCodeLeft.getGeneratedType();
            pyParamType = genCodeLeft.getJavaType();
   		}
    	
        // The structured-utility call is used inline as the value to assign, so the mapping runs
        // inside the assignment statement itself. With Map set to Layout it reads
        // tools.getStructuredUtils().mapFromClipboardToString(myStepPage, "Layout").
        String rightSide = "tools.getStructuredUtils().mapFromClipboardToString(myStepPage, \"" + map + "\")";

        if (leftSideType == 3)	// parameter
        {
            String param = genCodeLeft.getPropName();
            aFua.addCode("tools.putParamValue(").append(StringUtils.quote(param)).append(", ").append(genCodeLeft.getPropertyInfoName()).append(", ").append(rightSide).append(");\n");
        }
        else if (leftSideType == 2)	// local variable
        {
            // Local variable types are matched against the assembler's StringBuffer and String
            // type names. StringBuffer targets get the mapped text appended, String targets are
            // overwritten, and other types are reported on the parameter.
            if (pyParamType == aFua.getJavaTypeCodeStringBuffer().getName())
            {
               aFua.addCode(tertiaryLeft).append(".append(").append(rightSide).append(");\n");
            }
            else if (pyParamType == aFua.getJavaTypeCodeString().getName())
            {
	       aFua.addCode(tertiaryLeft).append(" = ").append(rightSide).append(";\n");
            }
            else 
		{
			String errorMessage = "Local variable should be of type String or String buffer.";
			aClipboardPropLeft.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Local Variable");
			StringBuilder msg = StringBuilderFactory.acquire(256 + 2*errorMessage.length());
			
			msg.append("{\n").append("/*\n").append(errorMessage).append("\n").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\");\n").append("}");
			return ;		
		}
        }
        else 
        {
            // Any other target kind is treated as a property reference and receives the mapped
            // text through setValue on its tertiary expression.
            aFua.addCode(tertiaryLeft).append(".setValue(").append(rightSide).append(");\n");
        }
  
        return ;
	}

}
