/*
 * Generates Java for a Map-COBOL activity step, which converts between a text value and the step
 * page by invoking a map at run time through tools.doAction. executeActivityMethod validates
 * parameters while editing, registers imports, and dispatches on Direction to one of two static
 * generators. Both generators emit code that builds a StringMap from fixed class text, the step
 * page's class name and the Map name, and fills a ParameterPage with the direction. MapTo passes
 * the Property expression in as inputString; MapFrom reads outputString back and assigns it to the
 * Property target according to the target's kind.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MethodMapCobol implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodMapCobol.java 0 2019-10-10 14:59:02Z - $");

	/**
	 * Names of the step's named parameters that executeActivityMethod reads.
	 */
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
		// Required-parameter checks run only while editing; a failed check stops generation for
		// the step with no code emitted.
		if (aContext.mFUA.isEditing())
		{
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) return;
		}

		ClipboardProperty directionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sDirection);
		ClipboardProperty mapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sMap);
		ClipboardProperty propertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sProperty);

		// Direction and Map are trimmed. Direction is then matched case-sensitively, so "mapfrom"
		// or any other text ends in the PRRuntimeException below.
		String direction = directionRef.getStringValue().trim();
		String map = mapRef.getStringValue().trim();

		FirstUseAssembler aFUA = aContext.mFUA;

		aFUA.addImport("java.io.ByteArrayInputStream");
        // The generated try blocks catch RuleNotFoundException by its simple name, so this import
        // must be registered before either generator runs.
        aFUA.addImport("com.lanritec.belvarex.pub.generator.RuleNotFoundException");
	     
		if ( direction.equals("MapFrom") ) 
		{
		       generateJavaForMapFromClipboardToProperty(aFUA, propertyRef, map);			
		}
		else if ( direction.equals("MapTo") ) 
		{
		       generateJavaForMapFromPropertyToClipboard(aFUA, propertyRef, map);			
		}
		else 
		{
			throw new PRRuntimeException("Illegal parameter in Map-COBOL method.");
		}		
	}
	
    private static void generateJavaForMapFromPropertyToClipboard(FirstUseAssembler aFUA,
    		ClipboardProperty propertyRef, String map) {
    	
		String property = propertyRef.getStringValue().trim();
		
        // The trimmed Property text is converted into a Java expression, and its tertiary form is
        // inserted as the value of inputString.
        String propertyCode = PREngineProvider.getGen().getFUAHelper().getStringForExpression(property, propertyRef, aFUA, true).getTertiary();
    									
      	aFUA.addCode("StringMap aMapCobol = new HashStringMap();\n");
      	aFUA.addCode("aMapCobol.putString(\"pxObjClass\", \"Rule-Map-COBOL\");\n");
      	aFUA.addCode("aMapCobol.putString(\"pyClassName\", myStepPage.getClassName());\n");
      	// The map name is placed inside a Java string literal unchanged. Together with pxObjClass
      	// and pyClassName, it makes up the StringMap handed to doAction.
      	aFUA.addCode("aMapCobol.putString(\"pyPurpose\", \"" + map + "\");\n");
      	aFUA.addCode("ParameterPage paramPage = new ParameterPage();\n");
      	aFUA.addCode("paramPage.putString(\"inputString\", " + propertyCode + ");\n");
      	aFUA.addCode("paramPage.putString(\"direction\", \"mapTo\");\n");
 
    	// The generated code catches RuleNotFoundException and does nothing, so the step continues
    	// without any mapping.
    	aFUA.addCode("try {\n");
   		aFUA.addCode("tools.doAction(aMapCobol, myStepPage, paramPage);\n");
    	aFUA.addCode("} catch (RuleNotFoundException rne) {\n");
   		aFUA.addCode("// rule can't be found\n");
    	aFUA.addCode("}\n");
     	
        return;
    }

	private static void generateJavaForMapFromClipboardToProperty(FirstUseAssembler aFUA,
			ClipboardProperty aClipboardPropLeft, String map)
	{

		String lhs = aClipboardPropLeft.getStringValue();
  
		// An empty Property leaves no target, so a MapFrom step emits nothing at all, not even the
		// doAction call.
		if ( (lhs == null) || (lhs.length() == 0) )
		{
			return ;
		}
		
		String tertiaryLeft = "";
		GeneratedCode genCodeLeft = null;
		
		if ( (lhs != null) && (lhs.length() > 0)) 
		{
        		// translateExpression parses the target text. Its generated type chooses the
        		// assignment form below, and its tertiary is the Java expression naming the
        		// target.
        		genCodeLeft = PREngineProvider.getGen().getFUAHelper().translateExpression(lhs, aClipboardPropLeft, null, aFUA, false);
     	         	int leftSideType = genCodeLeft.getGeneratedType();

    	         	// When declaratives are active, the references the target touches are added to
    	         	// the assembler's will-change list. The list is created and stored on the
    	         	// assembler on first use, so later steps add to the same list.
    	         	if (aFUA.isDeclarativeInvoked())
    	    		{	    	    	
    				if(genCodeLeft.getDeclarativeReferences()!=null)
    					{
    						List willChangeList = aFUA.getWillChangeDeclarativeReferences();
    						if (willChangeList== null)
    				    		{
    							willChangeList = new ArrayList();
    							aFUA.setWillChangeDeclarativeReferences(willChangeList);
    				    		}	
    						willChangeList.addAll( genCodeLeft.getDeclarativeReferences());					
    					}		        					
    				}
    				

			tertiaryLeft = genCodeLeft.getTertiary();
			
			//We should not allow assignment to documents,
			//constants and values that are undefined...
			if (tertiaryLeft.length() == 0)
			{
				// An empty tertiary means the target could not be translated. The plain error text
				// goes into a Java comment, and the quoted form, escaped for a string literal,
				// goes to throwUnresolvedAssemblyError, so the failure is raised when the
				// generated code runs.
				String errorMessage = genCodeLeft.getErrorMessagesAsString(true, false);
				String errorMessageQuoted = genCodeLeft.getErrorMessagesAsString(true, true);
				// The capacity is only a size hint: 256 characters for the fixed text plus the
				// lengths of both messages.
				StringBuilder msg = StringBuilderFactory.acquire(256 + errorMessage.length() + errorMessageQuoted.length());
				
				msg.append("{\n").append("/*\n").append(errorMessage).append("\n").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessageQuoted).append("\");\n").append("}");
				aFUA.addCode(msg.toString());
				return ;
				
			}
			else if ( (leftSideType == 4) )	// constant
			{
				String errorMessage = "PegaEL-InvalidExpression\tCannot use constant values when Map From Clipboard To Property mode is chosen.";
				aClipboardPropLeft.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzPegaEL-InvalidExpression");
				StringBuilder msg = StringBuilderFactory.acquire(256 + 2*errorMessage.length());
				
				msg.append("{\n").append("/*\n").append(errorMessage).append("\n").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\");\n").append("}");
				return ;		
			}
			// The primary part of the translation is emitted ahead of the doAction call and the
			// assignment that uses the tertiary.
			aFUA.addCode(genCodeLeft.getPrimary());
		} 
			  	
      	int leftSideType = 0;
      	String pyParamType = "";

		if(genCodeLeft != null)
		{
            leftSideType = genCodeLeft.getGeneratedType();
            pyParamType = genCodeLeft.getJavaType();
   		}
    	
            	
      	aFUA.addCode("StringMap aMapCobol = new HashStringMap();\n");
      	aFUA.addCode("aMapCobol.putString(\"pxObjClass\", \"Rule-Map-COBOL\");\n");
      	aFUA.addCode("aMapCobol.putString(\"pyClassName\", myStepPage.getClassName());\n");
      	aFUA.addCode("aMapCobol.putString(\"pyPurpose\", \"" + map + "\");\n");
      	aFUA.addCode("ParameterPage paramPage = new ParameterPage();\n");
      	aFUA.addCode("paramPage.putString(\"direction\", \"mapFrom\");\n");
 
    	aFUA.addCode("try {\n");
   		aFUA.addCode("tools.doAction(aMapCobol, myStepPage, paramPage);\n");
    	aFUA.addCode("} catch (RuleNotFoundException rne) {\n");
   		aFUA.addCode("// rule can't be found\n");
    	aFUA.addCode("}\n");


    	// The mapped text is read back from the outputString entry of paramPage into a generated
    	// local of the same name, which rightSide refers to.
    	aFUA.addCode("String outputString = paramPage.getString(\"outputString\");\n");

        String rightSide = "outputString";

        // A parameter target is written through tools.putParamValue with the parameter name passed
        // through StringUtils.quote, the property-info expression, and outputString.
        if (leftSideType == 3)	// parameter
        {
            String param = genCodeLeft.getPropName();
            aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(param)).append(", ").append(genCodeLeft.getPropertyInfoName()).append(", ").append(rightSide).append(");\n");
        }
        else if (leftSideType == 2)	// local variable
        {
            // Local variables are matched by Java type name. A StringBuffer gets outputString
            // appended, a String is overwritten, and any other type is reported on the parameter
            // as an invalid local variable.
            if (pyParamType.equals("StringBuffer"))
            {
               aFUA.addCode(tertiaryLeft).append(".append(").append(rightSide).append(");\n");
            }
            else if (pyParamType.equals("String"))
            {
	       aFUA.addCode(tertiaryLeft).append(" = ").append(rightSide).append(";\n");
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
            // Every other target kind is assigned with setValue on its tertiary expression. For a
            // tertiary X, the emitted line is X.setValue(outputString);.
            aFUA.addCode(tertiaryLeft).append(".setValue(").append(rightSide).append(");\n");
        }
  
        return ;
	}

}
