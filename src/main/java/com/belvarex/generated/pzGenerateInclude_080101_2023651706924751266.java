/*
 * Generates, through the assembler kept on the generation page, a parameterless support method
 * whose body includes the named stream, and returns that method's final name. The assembler's
 * focus moves to the support area before emitting and is restored afterwards, and the indent is
 * raised and lowered around the body, so these calls must stay paired. invoke unpacks seven
 * arguments in order and returns the name.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenerateInclude_080101_2023651706924751266 extends pega_uiengine_harness implements Function
{
    /** Standard Pega Log file handle. */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Invoke the pzGenerateInclude08_01_01 method.
     */
    public Object invoke(Object[] aArgs) throws Exception 
    {
        // Slot 4 is unboxed from Boolean to the boolean parameter, so a null there throws
        // NullPointerException.
        String pzReturnValue = pzGenerateInclude08_01_01((String)aArgs[0], 
                            (String)aArgs[1], 
                            (String)aArgs[2], 
                            (String)aArgs[3], 
                            (Boolean)aArgs[4], 
                            (String)aArgs[5], 
                            (ClipboardPage)aArgs[6]
                           );
        return pzReturnValue;
    }

    /**
     * Generates a support method that includes the given stream, and returns the generated method's name.
     */ 
    public static final String pzGenerateInclude08_01_01(String name, String includeStreamName, String inputMode, String includeStreamType, boolean inline, String ooName, ClipboardPage pyGenJava)
    {
        // Declare local variables in java source code
        IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        assembler.focusOnSupport();
        final IGeneratedMethod genMethod = assembler.createMethod(name, true);
        assembler.emit("\n\npublic void ");
        // The name is placed through put and insertMethodName instead of being emitted, and the
        // method returns the result of close rather than the name passed in.
        genMethod.insertMethodName(genMethod.put("")); // put method name
        assembler.emitln("() {").increaseIndent();
        // Strips the <%= and %> wrapper, so <%=mode%> (length 9) becomes substring(3, 7), which is
        // mode; exactly <%=%> (length 5) stays wrapped.
        if(inputMode != null && inputMode.startsWith("<%=") && inputMode.endsWith("%>"))
        {
            int len = inputMode.length();
            if(len > 5) //if not empty string
            {
                inputMode = inputMode.substring(3, len -2);
            }
        }
        // The include mode is an expression that yields NoInput at render time when input is
        // disabled, and the stripped inputMode otherwise; a null inputMode is concatenated as the
        // text null.
        assembler.includeStream(includeStreamName, "<%=!tools.hasInputEnabled()?\"NoInput\":\"" + inputMode +"\"%>", includeStreamType, inline, ooName);
        assembler.decreaseIndent().emitln("}");
        name = genMethod.close();
        assembler.restoreFocus();
        return name;
    }

    // Metadata for method, "pzGenerateInclude"
    private static final String[] pzMetadataString =
    {
      "pzGenerateInclude", "RULE-UTILITY-FUNCTION HARNESS PZGENERATEINCLUDE #20180713T133339.786 GMT", "08-01-01", "20180713T133339.786 GMT", "Pega-UIEngine", "Final"
    };

    /**
     * Access metadata for method "pzGenerateInclude".
     * @return String[] - Meta data for this function. 
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() { return new String[]{ pzMetadataString[4], pzMetadataString[2] }; }
}
