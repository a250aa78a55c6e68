package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

public class GenerateCellDefaultValues_080101__5243039611346852596 extends pega_uiengine_harness implements Function
{	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
	/**
	 * Default Constructor
	*/
	public GenerateCellDefaultValues_080101__5243039611346852596() { }

	/**
	 * The overloaded invoke() method that overrides the same method in the Function interface.
	 * @param aArgs - Array consisting of parameters for invoking the function.
	 * @return an Object that is intended to be the value of the function.
	 * @exception Exception the exception class
	*/
	@Override
	public Object invoke (Object[] aArgs) throws Exception
	{
		GenerateCellDefaultValues08_01_01((ClipboardProperty)aArgs[0], (StringBuffer)aArgs[1], (ClipboardPage)aArgs[2], (Boolean)aArgs[3], (Boolean)aArgs[4], (ClipboardPage)aArgs[5]);
		return null;
	}

	/**
	* Function to generate default value Of Field
	* @param cp_thisCell - cell clipboard property
	* @param innerBuffer - inner buffer
	* @param aSectionPage - section page
	* @param aUseJSPSyntax - jsp tag
	* @param reset - reset value
	* @param pyGenJava -generator page
	*/
	// void
	public static final void GenerateCellDefaultValues08_01_01(ClipboardProperty cp_thisCell , StringBuffer innerBuffer , ClipboardPage aSectionPage , boolean aUseJSPSyntax , boolean reset , ClipboardPage pyGenJava )
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
		String strSectionClass = aSectionPage.getString("pyClassName");
		IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

		String strType = pg_thisCell.getString("pyType");
		String strValue = pg_thisCell.getString("pyValue");
		boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
		ClipboardPage pg_userData = (ClipboardPage)pg_thisCell.getProperty("pyUserData").getPageValue();
		String strReadOnlyWhen = pg_userData.getProperty("pyReadOnlyCondition").getStringValue();
		ClipboardProperty cp_pyDefaultValue = pg_userData.getProperty("pyDefaultValue");
		String strDefaultValue = cp_pyDefaultValue.getStringValue();

		// Only FIELD cells with both a bound property and a default value generate code. Otherwise
		// innerBuffer and the assembler are left untouched.
		if(strType.equals("FIELD") && ((!strValue.equals("")) && (!strDefaultValue.equals(""))))
		{
			String methodName = "CellDefaultValues";
			// The method body is emitted into the assembler. close() at the end returns the final
			// name that the scriptlet calls.
			IGeneratedMethod method = assembler.createMethod(methodName,true);
			assembler.emitln("public void ");
			method.insertMethodName(method.put(""));
			assembler.emitln("() {");
			assembler.increaseIndent();

			ClipboardPage pg_returnValue = ((PegaAPI)tools).getExpressionFUA(aSectionPage, "Stream", false);
			FirstUseAssembler aFUA = (FirstUseAssembler) pg_returnValue.getObject(".pyFUAInstance");
			JavaGeneratorExtended jge = (JavaGeneratorExtended) pg_returnValue.getObject(".pyAssembler");
			jge.setPagesAndClassesName("pyPagesAndClasses");
			aFUA.pushStepPage("CodeGeneration",strSectionClass,true,true);

			// The expression is translated twice: the first pass yields the expected type, and the
			// second uses it as the type hint.
			CodeGenerator expectedType = aFUA.translateExpression(strDefaultValue,cp_pyDefaultValue,null,true);
			CodeGenerator propertyType = aFUA.translateExpression(strDefaultValue,cp_pyDefaultValue,expectedType,true);

			String strPrimary = propertyType.getPrimary();
			String strTertiary = propertyType.getTertiary();

			// A read-only cell with no read-only condition gets no assignment code, but the
			// generated method is still emitted and called, with an empty body.
			if(!isReadOnly || (!strReadOnlyWhen.equals("")))
			{

				if(isReadOnly && !strReadOnlyWhen.equals(""))
				{
					// The assignment is wrapped in a negated read-only condition; this block is
					// closed at the matching check further down.
					assembler.emitln("if(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \""+StringUtils.escapeIntoJavaString(strReadOnlyWhen)+"\",null, true)){");
				}
				if(aUseJSPSyntax){
					assembler.increaseIndent();
					// In JSP mode the empty check is emitted as Java. Otherwise it goes into
					// innerBuffer as WHEN tags. reset flips == to !=.
					assembler.emit("if(com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \""+strValue);
					if(!reset){
						assembler.emitln(" == \\\"\\\"\",null,true)){");
					}
					else{
						assembler.emitln(" != \\\"\\\"\",null,true)){");
					}
					assembler.increaseIndent();
				}
				else{
					if(!reset){
						innerBuffer.append("\n\t\t\t\t\t\t\t\t{WHEN "+strValue+"==\"\"}");
					}
					else{
						innerBuffer.append("\n\t\t\t\t\t\t\t\t{WHEN "+strValue+"!=\"\"}");
					}
				innerBuffer.append("\n\t\t\t\t\t\t\t\t\t{%");
				}
				assembler.emitln("ClipboardPage myStepPage = tools.getPrimaryPage();");
				// The primary code sets up values that the tertiary expression below uses, so it
				// is only needed when not resetting.
				if(!reset && !strPrimary.equals(""))
				{
					assembler.emitln(strPrimary);
				}
				if (!reset){
					// The default is applied only when the property is empty. A reset clears it
					// unconditionally.
					assembler.emit("if(\"\".equals(tools.getProperty(\"").emit(strValue).emit("\").getStringValue())){");
					assembler.emit("tools.getProperty(\"").emit(strValue).emit("\").setValue(").emit(strTertiary).emitln(");");
					assembler.emit("}");
				}
				else{
					assembler.emit("tools.getProperty(\"").emit(strValue).emitln("\").setValue(\"\");");
				}
				if(aUseJSPSyntax){
					assembler.decreaseIndent();
					assembler.emitln("}");
				}
				else
				{
					innerBuffer.append("\n\t\t\t\t\t\t\t\t\t%}");
					innerBuffer.append("\n\t\t\t\t\t\t\t\t{/WHEN}");
				}

				if(isReadOnly && !strReadOnlyWhen.equals(""))
				{
					assembler.decreaseIndent().emitln("}");
				}
				if(!aUseJSPSyntax){
					innerBuffer.append("\n\t\t\t\t\t\t\t\t{%");
				}
				// Forward chaining is emitted after the value is set so that dependent properties
				// recompute.
				assembler.emitln("tools.getInfEngUtils().forwardChain(tools);");
				if(!aUseJSPSyntax){
					innerBuffer.append("%}");
				}

			}

			assembler.decreaseIndent().emitln("}");
			methodName = method.close();
			innerBuffer.append("<%"+methodName+"();%>");	
			// This pops the step page pushed before translation; the push and pop must stay
			// paired.
			aFUA.popStepPage();
		}
	} // function: GenerateCellDefaultValues08_01_01.


	// String
	private static final String[] pzMetadataString =
	{
		"GenerateCellDefaultValues", 
		"RULE-UTILITY-FUNCTION HARNESS GENERATECELLDEFAULTVALUES #20180713T133337.840 GMT", 
		"08-01-01", 
		"20180713T133337.840 GMT", 
		"Pega-UIEngine", 
		"Final"
	}; 

	/**
	* Returns meta data at index 0.
	* GenerateCellDefaultValues
	* Returns meta data at index 1.
	* RULE-UTILITY-FUNCTION HARNESS GENERATECELLDEFAULTVALUES #20180713T133337.840 GMT
	* Returns meta data at index 2.
	* 08-01-01
	* Returns meta data at index 3.
	* 20180713T133337.840 GMT
	* Returns meta data at index 4.
	* Pega-UIEngine
	* Returns meta data at index 5.
	* Final
	*/
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	/**
	* Returns the RuleSet name and version of the current Function.
	*/
	public static String[] getRuleSetForUnqualifiedVersion() {
		String[] sRulesetVer = new String[2];
		sRulesetVer[0] = pzMetadataString[4]; // rule set name
		sRulesetVer[1] = pzMetadataString[2]; // rule set version

		return sRulesetVer;
	}
}
