package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Assembler for association rules; perform() puts the rule's join info onto the parameter page.
 */
public class AssociationAssembler extends AnnotatedAssemblerSkeleton
{
	private static final String VERSION = ModuleVersion.register(
	"$Id: AssociationAssembler.java 43616 2013-01-14 16:49:12Z JohnDoe $");

	public AssociationAssembler( FirstUseAssembler aFUA )
	{
		super(aFUA);
	}

	/**
	 * Provide the string that describes the actual interfaces this assembler must
	 * implement. For example, <code>"DecisionTable, FUASupport"</code>.
	 **/
	public String getInterfaceName()
	{
		return "Activity, FUASupport";
	}

	/**
	 * @return null; no pages and classes are declared.
	 **/
	public String getPagesAndClassesName()
	{
		return null;
	}

	/**
	 * @return null; no constructor body is generated.
	 **/
	public String getConstructorBody()
	{
		return null;
	}

	/**
	 * @return null; no local parameters are used.
	 **/
	public String getLocalParametersName()
	{
		return null;
	}
	/**
	 * @return the name of the parameters property.
	 **/
	public String getParametersName()
	{
		return ".pyParameters";
	}
	
	/**
	 * Emits the header of the perform() method.
	 **/
	@Override
	public void methodHeader()
	{
		emitln("public void perform() {");
	}

	/**
	 * Emits a static array holding the JSON of each join info page and code that
	 * puts this array on the parameter page under "A_" plus the purpose.
	 *
	 * @see Assembler#methodBody
	 **/
	@Override
	public void methodBody( int circumstanceCount )
	{
		// The parameter name is "A_" plus this purpose; for example a purpose of Orders gives
		// A_Orders.
		String purpose = getDefinition().getString(".pyPurpose");
		ClipboardProperty joinInfoMultiStep = getDefinition().getProperty(".pyJoinInfoMultiStep");
		
		// With no multi-step entries, the single .pyJoinInfo page is added to the rule definition,
		// so the generated array always has at least one element.
		if (joinInfoMultiStep.size() == 0)
		{
			ClipboardPage joinInfoPage = getDefinition().getProperty(".pyJoinInfo").getPageValue();
			joinInfoMultiStep.add(joinInfoPage);
		}

		// The array and its static initializer are emitted into the support section, so they
		// become class members and are not placed inside perform().
		focusOnSupport();

		emitln("private static String[] joinInfoPageArr = new String[" + joinInfoMultiStep.size() + "];");

		emitln("static {");
		increaseIndent();

		int index = 0;
		for (Iterator it = joinInfoMultiStep.iterator(); it.hasNext();)
		{
			ClipboardProperty joinInfoMulti = (ClipboardProperty) it.next();
			ClipboardPage joinInfoPage = joinInfoMulti.getPageValue();
			
			// Each page's JSON is escaped into a Java string literal, so quotes in the JSON do not
			// end the literal early.
			emitln("joinInfoPageArr[" + (index++) + "] = \"" + StringUtils.escapeIntoJavaString(joinInfoPage.getJSON(false)) + "\";");
		}
		
		decreaseIndent();
		emitln("}\n");

		restoreFocus();

		increaseIndent();
		
		emitln("ParameterPage paramPage = tools.getParameterPage();");
		emitln("paramPage.put(\"A_" + purpose + "\", joinInfoPageArr);");
		
		decreaseIndent();
	}

	@Override
	public void methodFinish()
	{
		// Closes perform() before the class-level init and destroy methods are emitted.
		emitln("}");
		generateInit();
		generateDestroy();
	}
	@Override
	public String getDefinedPrimaryPageClass()
	{
		String primaryClass=getDefinition().getStringIfPresent("pyClassName");
		return primaryClass==null ? "@baseclass" : primaryClass;
	}
}
