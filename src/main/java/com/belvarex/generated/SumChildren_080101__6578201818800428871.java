/*
 * Writes the Java source text of a private helper method, line by line, into the support section
 * of a `FirstUseAssembler`. `invoke` takes the assembler from its first parameter and passes it to
 * `SumChildren08_01_01`, which makes all the `addToSupport` calls in order. The helper being
 * written looks up a property's type on a class and finds or builds a list page of child records
 * that match a cover key. It then totals that property over the results as a big decimal. The
 * static metadata array backs both `pzGetMetaData` and `getRuleSetForUnqualifiedVersion`.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class SumChildren_080101__6578201818800428871 extends com.belvarex.generated.pega_processengine_casetypefua implements Function {

	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_processengine_casetypefua.class);
	
	// METADATA INFORMATION
    private static final String[]  pzMetadataString  = {
        "SumChildren", 
        "RULE-UTILITY-FUNCTION CASETYPEFUA SUMCHILDREN #20180713T133137.503 GMT", "08-01-01", "20180713T133137.503 GMT", "Pega-ProcessEngine", "Final"
    };
    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every later caller.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion(){
        // Builds a fresh two-element array from metadata elements 4 and 2, in that order, so
        // callers never hold the shared array.
        return new String[] {pzMetadataString[4],pzMetadataString[2]};
    }
    
	/**
	 * Expects `params[0]` to be a `FirstUseAssembler`; an empty array or another type throws. The
	 * result is always null because the work happens on the assembler.
	 */
	public Object invoke(Object[] params) throws Exception
	{
		SumChildren08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler) params[0]);
		return null;
	}

	/**
	 * Each call appends text in sequence, so the order of these calls is the line order of the
	 * method that gets written.
	 */
	public static final void SumChildren08_01_01(FirstUseAssembler fua) {
		
		// Tabs and newlines are escaped inside the strings, so the helper comes out indented.
		// Names such as `tools` in the written source must be in scope where the assembler places
		// it.
		fua.addToSupport("\tprivate com.lanritec.ibm.icu.math.BigDecimal SumChildren(String strClassName, String strPropertyName, String coverKey)\n");
		fua.addToSupport("\t{\n");
		fua.addToSupport("\t\tcom.pega.ibm.icu.math.BigDecimal retval = new com.lanritec.ibm.icu.math.BigDecimal(0);\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// First get the type of the property on the child object\n");
		fua.addToSupport("\t\tClassInfo ci = tools.getDictionary().getClassInfo(strClassName);\n");
		// The written helper returns null, not zero, when the class or the property is unknown, so
		// its callers must handle null.
		fua.addToSupport("\t\tif (ci == null) return null;\n");
		fua.addToSupport("\t\tImmutablePropertyInfo pi = ci.getImmutableTerminalPropertyInfo(strPropertyName);\n");
		fua.addToSupport("\t\tif (pi == null) return null;\n");
		fua.addToSupport("\t\tchar propertyType = pi.getType();\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// Second see if the list of child objects is already on the clipboard\n");
		// The page name joins the class name and an identifier form of the cover key, then turns
		// hyphens into underscores. For example, class "A-B" with a key whose identifier form is
		// "K" gives "pyCT_A_B_K", so the same class and key find the same page.
		fua.addToSupport("\t\tString childObjectsPageName = pega_rules_string.replaceAll(\"pyCT_\" + strClassName + \"_\" + pega_rules_string.toJavaIdentifier(coverKey), \"-\", \"_\");\n");
		fua.addToSupport("\t\tClipboardPage childResults = tools.findPage(childObjectsPageName);\n");
		// The database list below runs only when no page of that name already exists.
		fua.addToSupport("\t\tif (childResults == null)\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\t// Discover if the property is on an exposed column\n");
		fua.addToSupport("\t\t\tClassDefinition cd = tools.getDatabase().getClassDef(strClassName);\n");
		fua.addToSupport("\t\t\tboolean isExposed = false;\n");
		fua.addToSupport("\t\t\t/* uncomment when SQL to sum up child values is in place\n");
		fua.addToSupport("\t\t\ttry {\n");
		fua.addToSupport("\t\t\t\t isExposed = cd.isPropertyExposed(strPropertyName, tools);\n");
		fua.addToSupport("\t\t\t} catch (DatabaseException de) { oLog.error(de); }\n");
		fua.addToSupport("\t\t\t*/\n");
		fua.addToSupport("\t\t\tif (isExposed)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\t// Use SQL to sum up the children values\n");
		fua.addToSupport("\t\t\t\t// TODO\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\t// Run a report getting all the child objects\n");
		fua.addToSupport("\t\t\t\t// We can't specify a rule-obj-list because we know the property we want is in the blob\n");
		// The list request names the child class and one condition: `pxCoverInsKey` equals
		// `coverKey`.
		fua.addToSupport("\t\t\t\tchildResults = tools.createPage(\"Code-Pega-List\", childObjectsPageName);\n");
		fua.addToSupport("\t\t\t\tchildResults.putString(\".pyMaxRecords\", \"0\");\n");
		fua.addToSupport("\t\t\t\tchildResults.putString(\".pyObjClass\", strClassName);\n");
		fua.addToSupport("\t\t\t\tchildResults.putString(\".pyCondition(1).pyConditionFieldName\", \"pxCoverInsKey\");\n");
		fua.addToSupport("\t\t\t\tchildResults.putString(\".pyCondition(1).pyConditionOperation\", \"=\");\n");
		fua.addToSupport("\t\t\t\tchildResults.putString(\".pyCondition(1).pyConditionValue1\", coverKey);\n");
		fua.addToSupport("\t\t\t\ttry {\n");
		fua.addToSupport("\t\t\t\t\ttools.getDatabase().list(childResults, false);\n");
		fua.addToSupport("\t\t\t\t}catch (DatabaseException de) {\n");
		// A database failure is rethrown as a runtime exception that carries only the original
		// message.
		fua.addToSupport("\t\t\t\t\tthrow new PRAppRuntimeException(\"Pega-ProCom\", 0, de.getMessage());\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\tif (childResults != null)\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tClipboardProperty pxResults = childResults.getProperty(\".pxResults\");\n");
		fua.addToSupport("\t\t\tjava.util.Iterator itResults = pxResults.iterator();\n");
		// The property type chooses the accumulator. The int total wraps silently on overflow, and
		// the double total can round, before either is converted to a big decimal.
		fua.addToSupport("\t\t\tif (propertyType == PropertyInfo.TYPE_INTEGER)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\tint runningIntTotal = 0;\n");
		fua.addToSupport("\t\t\t\twhile (itResults.hasNext())\n");
		fua.addToSupport("\t\t\t\t{\n");
		fua.addToSupport("\t\t\t\t\tClipboardProperty cpChild = (ClipboardProperty)itResults.next();\n");
		fua.addToSupport("\t\t\t\t\tClipboardPage pgChild = cpChild.getPageValue();\n");
		// For example, children holding 2 and 3 give a running total of 5, which becomes a big
		// decimal of 5.
		fua.addToSupport("\t\t\t\t\trunningIntTotal += pgChild.getProperty(strPropertyName).toInteger();\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t\tretval = new com.lanritec.ibm.icu.math.BigDecimal(runningIntTotal);\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse if (propertyType == PropertyInfo.TYPE_DOUBLE)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\tdouble runningDoubleTotal = 0;\n");
		fua.addToSupport("\t\t\t\twhile (itResults.hasNext())\n");
		fua.addToSupport("\t\t\t\t{\n");
		fua.addToSupport("\t\t\t\t\tClipboardProperty cpChild = (ClipboardProperty)itResults.next();\n");
		fua.addToSupport("\t\t\t\t\tClipboardPage pgChild = cpChild.getPageValue();\n");
		fua.addToSupport("\t\t\t\t\trunningDoubleTotal += pgChild.getProperty(strPropertyName).toDouble();\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t\tretval = new com.lanritec.ibm.icu.math.BigDecimal(runningDoubleTotal);\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse if (propertyType == PropertyInfo.TYPE_DECIMAL)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\twhile (itResults.hasNext())\n");
		fua.addToSupport("\t\t\t\t{\n");
		fua.addToSupport("\t\t\t\t\tClipboardProperty cpChild = (ClipboardProperty)itResults.next();\n");
		fua.addToSupport("\t\t\t\t\tClipboardPage pgChild = cpChild.getPageValue();\n");
		// The decimal branch adds each value straight onto `retval`, so no intermediate type is
		// involved.
		fua.addToSupport("\t\t\t\t\tretval = retval.add(pgChild.getProperty(strPropertyName).toBigDecimal());\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse\n");
		// Any other property type ends the helper with an exception that names the type, the class
		// and the property.
		fua.addToSupport("\t\t\t\tthrow new PRAppRuntimeException(\"Pega-ProCom\", 0, \"Property type \" + propertyType + \" used by \" + strClassName + \".\" + strPropertyName + \" is not supported for aggregation.\");\n");
		fua.addToSupport("\t\t}\n");
		// With no child results, the helper returns the zero it started with.
		fua.addToSupport("\t\treturn retval;\n");
		fua.addToSupport("\t}\n");
		fua.addToSupport("\n"); // Always want this final empty line
	
	}
	
}
