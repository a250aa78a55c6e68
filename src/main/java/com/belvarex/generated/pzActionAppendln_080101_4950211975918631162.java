package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

/**
 * Function wrapper for the "pzActionAppendln" rule. It emits one line either into assembled code
 * or into the runtime output stream.
 */
public class pzActionAppendln_080101_4950211975918631162
extends pega_uiengine_pzcontrol
implements com.lanritec.belvarex.pub.runtime.Function
{
	private static final LogHelper  oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	
	public Object invoke(Object[] aArgs)
	throws Exception
	{
		// Arguments are read by position. A null in slot 2 or 3 throws a NullPointerException when
		// the Boolean is unboxed.
		pzActionAppendln08_01_01((String)aArgs[ 0],
				(com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[ 1], // FirstUseAssembler, used to produce non-logical equivalent code
				(Boolean)aArgs[ 2], // boolean, bAppendLine, indicates whether to increase
				// the indent before adding the code
				(Boolean) aArgs[ 3]); // boolean, bDecreaseIndent, indicates whether to
		// decrease indent before adding the code
		return(null);
	}
	
	/*******************************************************************************
	 ****                                                                     ******
	 ****        I M P L E M E N T E D    S E T    M E T H O D                ******
	 ****                                                                     ******
	 *******************************************************************************/
	/**
	 * Implements Java equivalent code for BelvaRex Set method function
	 * "pzActionAppendln"
	 * 
	 * @param sXmlRefData - text to emit on a new line
	 * @param assembler - FirstUseAssembler, used to produce non-logical equivalent
	 * code
	 * @param bAppendLine - boolean, bAppendLine, indicates whether to increase
	 * the indent before adding the code
	 * @param bDecreaseIndent - boolean, bDecreaseIndent, indicates whether to
	 * decrease indent before adding the code
	 * @return void
	 */
	public final static void pzActionAppendln08_01_01(String sXmlRefData,
			com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler, // FirstUseAssembler,
			// used to produce non-logical equivalent code
			boolean bAppendLine, // boolean, bAppendLine, indicates whether to increase
			// the indent before adding the code
			boolean bDecreaseIndent) // boolean, bDecreaseIndent, indicates whether to decrease indent
	// before adding the code
	{
		// A non-null assembler means assembly mode. The indent change persists on the assembler
		// for every later line, not just this one.
		if(assembler != null) // Assembler case
		{
			// bAppendLine takes precedence. If both flags are true, the indent is only increased.
			if(bAppendLine)
			{
				assembler.increaseIndent().emitln(sXmlRefData);
			}
			else if(bDecreaseIndent)
			{
				assembler.decreaseIndent().emitln(sXmlRefData);
			}
			else
			{
				assembler.emitln(sXmlRefData);
			}
		}
		else // runtime case
		{
			// At runtime the indent is approximated by a leading tab. bDecreaseIndent has no
			// effect here, and every line starts with a newline.
			PRThread  thrHandle = ThreadContainer.get();
			if(bAppendLine)
			{
				((StreamBuilderToolKit)thrHandle.getPublicAPI()).appendString("\n\t"
						+ sXmlRefData);
			}
			else
			{
				((StreamBuilderToolKit)thrHandle.getPublicAPI()).appendString("\n"
						+ sXmlRefData);
			}
		}
		
	}
	
	/**
	 * Gets meta data information.
	 * 
	 * @return String[]
	 */
	private final static String[] pzMetadataString =
			new String[]{ "pzActionAppendln", // rule name
					"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDLN #20180713T133342.968 GMT", // rule key and save time
					"08-01-01", // ruleset version
					"20180713T133342.968 GMT", // save time
					"Pega-UIEngine", // ruleset name
					"Final" // availability
			};
	
	/**
	 * Gets comparable information on build that generated code originates from.
	 * 
	 * @return String[]
	 */
	public final String[] pzGetMetaData()
	{
		return(pzMetadataString);
	}
	
	/**
	 * Supplies RuleSet context needed to construct a requestor for lazy resolution
	 * of this rule.
	 * 
	 * @return String[]
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return(new String[]{ pzMetadataString[4], pzMetadataString[2]
		});
	}
	
}
