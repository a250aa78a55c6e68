/*
 * Writes template markup into aDocument so that, while input is enabled, each empty field gets its
 * default value, and forward chaining runs if any field qualified. It walks sectionPage's
 * pySections, then each section's pySectionBody entries, then each body's pyTable rows and
 * pyCells. For each qualifying cell it gets an expression assembler from the public API and pushes
 * a step page for the section class. It translates the default expression, emits an assignment
 * guarded by an emptiness test, and pops the step page. aUseJSPSyntax picks JSP tags or brace
 * directives, and each opened block is closed in reverse order.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class GenerateSetDefaultValues_080101__5850218886556980607 extends pega_procom_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs must hold the section page, the output buffer and a Boolean, in that order; a null
		// Boolean throws on unboxing.
		GenerateSetDefaultValues08_01_01((ClipboardPage) aArgs[0], (StringBuffer) aArgs[1], (Boolean) aArgs[2]);
		return null;
	}

	public final static void GenerateSetDefaultValues08_01_01(final ClipboardPage sectionPage, final StringBuffer aDocument, final boolean aUseJSPSyntax)
	{
		// PRHandle of current thread.
		PRThread thrHandle = ThreadContainer.get();
		
		// Get the PRPublicAPI handle from the thread's PRHandle.
		PublicAPI tools = (PublicAPI) thrHandle.getPublicAPI();
		
		ClipboardProperty cp_sections = sectionPage.getProperty("pySections");		  // page list
		Iterator sectionsIter = cp_sections.iterator();


		// The section class is the class the step page is pushed with before each translation, so
		// default expressions resolve against it.
		String strSectionClass = sectionPage.getString("pyClassName");
		

		/* Start writing when statement */
		boolean bPropertySetAdded = false;
		// This outer block wraps all generated output and is closed only after the loops, at the
		// end of the method.
		if (aUseJSPSyntax)
			aDocument.append("\n<pega:when test=\"$input-enabled\">");
		else
			aDocument.append("\n{WHEN $input-enabled}");

		while (sectionsIter.hasNext())
		{
			ClipboardProperty cp_thisSection = (ClipboardProperty) sectionsIter.next(); // a property reference
			ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
			
			ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
			Iterator sectionBodyIter = cp_sectionBody.iterator();

			while (sectionBodyIter.hasNext())
			{
				ClipboardProperty cp_thisSectionBody	= (ClipboardProperty) sectionBodyIter.next(); // a property reference
				ClipboardPage	  pg_thisSectionBody	= cp_thisSectionBody.getPageValue();
				String			  strBodyType			= pg_thisSectionBody.getString("pyBodyType");
				
				// Body types other than DEFINE, empty or REPEATING are skipped entirely and add no
				// markup.
				if (!(strBodyType.equals("DEFINE")) && !(strBodyType.equals("")) && !(strBodyType.equals("REPEATING")) )
				{
					continue;
				}
				
				
				// A REPEATING body wraps its rows in a loop over the page list property and an
				// embedded-page context of $this, so the property references emitted below resolve
				// against each list element.
				if (strBodyType.equals("REPEATING"))
				{
					String strPageListProperty = pg_thisSectionBody.getString("pyPageListProperty");
					if (aUseJSPSyntax)
					{
						aDocument.append("\n<pega:forEach name=\"").append(strPageListProperty).append("\">");
						aDocument.append("\n<pega:withEmbedded name=\"$this\">");
					}
					else
					{
						aDocument.append("\n{foreach in=").append(strPageListProperty).append("}");
						aDocument.append("\n{with embeddedPage $this}");
					}
				}				
				
				ClipboardProperty cp_pyTable = pg_thisSectionBody.getProperty("pyTable");
				ClipboardProperty cp_pyRows = cp_pyTable.getPageValue().getProperty("pyRows");
				Iterator iter_pyRows = cp_pyRows.iterator();

				while (iter_pyRows.hasNext())
				{				
					ClipboardProperty cp_thisRow = (ClipboardProperty) iter_pyRows.next();

					ClipboardPage pg_thisRow = cp_thisRow.getPageValue();

					ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
					Iterator iter_pyCells = cp_pyCells.iterator();
					
					while (iter_pyCells.hasNext())
					{					
						ClipboardProperty cp_thisCell = (ClipboardProperty) iter_pyCells.next();	
						ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
						String strType = pg_thisCell.getString("pyType");
						String strValue = pg_thisCell.getString("pyValue");
						// A cell is read-only either always, with no condition, or only while
						// pyReadOnlyCondition holds.
						boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
						
						ClipboardPage pg_userData = pg_thisCell.getProperty("pyUserData").getPageValue();
						String strReadOnlyWhen = pg_userData.getProperty("pyReadOnlyCondition").getStringValue();
						ClipboardProperty cp_pyDefaultValue = pg_userData.getProperty("pyDefaultValue");
						String strDefaultValue = cp_pyDefaultValue.getStringValue(); 

						// For example, a FIELD cell with pyValue ".Amount" and default "0"
						// qualifies; a cell whose property or default is empty is ignored.
						if (strType.equals("FIELD")  
								&& !strValue.equals("")  
								&& !strDefaultValue.equals("")  ) 
						{
							// The flag is set even for an unconditionally read-only cell that
							// emits no assignment, so forward chaining is still emitted for it.
							bPropertySetAdded = true;

							ClipboardPage pg_returnValue = ((PegaAPI) tools).getExpressionFUA(sectionPage, "Stream", false);
							FirstUseAssembler aFUA = (FirstUseAssembler) pg_returnValue.getObject(".pyFUAInstance");
							JavaGeneratorExtended jge = (JavaGeneratorExtended) pg_returnValue.getObject(".pyAssembler");
							jge.setPagesAndClassesName("pyPagesAndClasses");

							// Each push is matched by the popStepPage below, so the assembler's
							// step-page stack stays balanced from one cell to the next.
							aFUA.pushStepPage("CodeGeneration", strSectionClass, true, true);

							// The first pass, with no expected type, produces a generator that the
							// second pass uses as its expected type.
							CodeGenerator expectedType = aFUA.translateExpression(strDefaultValue, cp_pyDefaultValue, null, true);
							CodeGenerator propertyType = aFUA.translateExpression(strDefaultValue, cp_pyDefaultValue, expectedType, true);

							// The primary text is emitted as setup statements, and the tertiary
							// text as the value expression passed to setValue.
							String strPrimary = propertyType.getPrimary();
							String strTertiary = propertyType.getTertiary();

							
							// An always read-only cell gets no assignment, but the step page is
							// still popped.
							if (isReadOnly && strReadOnlyWhen.equals(""))
							{
								// Bypass WHEN statement
								; // Nothing to do
							}
							else
							{
								if (isReadOnly && !strReadOnlyWhen.equals(""))
								{
									// A conditional read-only cell is defaulted only while its
									// condition is false; this opening tag follows aUseJSPSyntax.
									if (aUseJSPSyntax)
										aDocument.append("\n<pega:when test=\"!").append(StringUtils.escapeIntoJavaString(strReadOnlyWhen)).append("\">");
									else
										aDocument.append("\n{WHEN !").append(strReadOnlyWhen).append("}");
								}

	
								// The emptiness test escapes its quotes for the JSP attribute: a
								// property ".Amount" yields test=".Amount == \"\"", and brace
								// syntax yields {WHEN .Amount==""}.
								if (aUseJSPSyntax)
								{
									aDocument.append("\n<pega:when test=\"").append(strValue).append(" == \\\"\\\"\">");	
									aDocument.append("\n\t<%");
								}
								else
								{
									aDocument.append(new StringBuilder("\n{WHEN ").append(strValue).append("==\"\"}").toString());	
									aDocument.append("\n\t{%");
								}
	
								// The emitted scriptlet declares myStepPage before any primary
								// statements, so those statements can refer to it.
								aDocument.append("ClipboardPage myStepPage = tools.getPrimaryPage();");
	
								if (!strPrimary.equals(""))
								{
									aDocument.append("\n\t\t").append(strPrimary);
								}
	
								// If the tertiary text is "0", this emits
								// tools.getProperty(".Amount").setValue(0); for the example
								// property.
								aDocument.append("\n\t\t tools.getProperty(\"").append(strValue).append("\").setValue(").append(strTertiary).append(");");
	
								if (aUseJSPSyntax)
								{
									aDocument.append("\n\t%>");
									aDocument.append("\n</pega:when>");
								}
								else
								{
									aDocument.append("\n\t%}");
									aDocument.append("\n{/WHEN}");
								}
	
								// Finally
	
								if (isReadOnly && !strReadOnlyWhen.equals(""))
								{
									// This closes the read-only-condition block opened above,
									// after the emptiness block, so the nesting stays correct.
									if (aUseJSPSyntax)
										aDocument.append("\n</pega:when>");
									else
										aDocument.append("\n{/WHEN}");
								}
								
							}
							// The pop must run before the next cell is processed.
							aFUA.popStepPage();

						}
					}					
				}

				// The embedded-page context and the loop are closed in the reverse of their
				// opening order.
				if (strBodyType.equals("REPEATING"))
				{
					String strPageListProperty = pg_thisSectionBody.getString("pyPageListProperty");
					if (aUseJSPSyntax)
					{
						aDocument.append("\n</pega:withEmbedded>");
						aDocument.append("\n</pega:forEach>");
					}
					else
					{
						aDocument.append("\n{/with}");
						aDocument.append("\n{/foreach}");
					}
				}				

				
			}

		}
		

		// Forward chaining is emitted once, after all assignments, and only if at least one cell
		// qualified.
		if (bPropertySetAdded)
		{
			if (aUseJSPSyntax)
				aDocument.append("\n<%");
			else
				aDocument.append("\n{%");
			
			aDocument.append("tools.getInfEngUtils().forwardChain(tools);");
			
			if (aUseJSPSyntax)
				aDocument.append("%>");
			else
				aDocument.append("%}");			
		}
		

		// This closes the outer input-enabled block opened before the loops.
		if (aUseJSPSyntax)
			aDocument.append("\n</pega:when>");
		else
			aDocument.append("\n{/WHEN}");
	}

	/**
	 * pzGetMetaData returns this same array instance, and entries 4 and 2 feed
	 * getRuleSetForUnqualifiedVersion.
	 */
	private static final String[] pzMetadataString = {"GenerateSetDefaultValues", "RULE-UTILITY-FUNCTION HARNESS GENERATESETDEFAULTVALUES #20180713T132451.001 GMT", "08-01-01", "20180713T132451.001 GMT", "Pega-ProCom", "Final"};

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Each call builds a new two-element array from metadata entries 4 and 2.
	 */
	static public String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
