package com.lanritec.belvarex.engine.generator;

import com.lanritec.org.eclipse.jdt.internal.formatter.old.PegaFormatter;
import com.lanritec.org.eclipse2.jdt.internal.formatter.CodeFormatter;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRCompiler;

import java.util.HashMap;
import java.util.Map;

/**
* This is the implementation class for the PRM JavaGenerationUtil.
* This class holds a set of utilities for the generation and compilation of Java source in the rule assembly process.
* These are <b>internal</b> methods. They are declared public so that they can be called by compiled
* classes from different Java packages.
*/
public class JavaGenerationUtilImpl 
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: JavaGenerationUtilImpl.java,v 1.8 2006/04/26 21:10:21 jdoe Exp $");
    
	private static final LogHelper oLog = new LogHelper(JavaGenerationUtilImpl.class);

	/**
	 * Disables the INTERNAL call to format Java source code. By setting the following environment setting,
	 * Java source code is not reformatted prior to attempting Java compilation. 
	 * <br>
	 * [belvarex]<br>
	 *  compiler/formatdisabled=true <br>
	 */
	private static boolean formatDisabled = Settings.getAsBoolean("compiler/formatdisabled", true);
	
	/**
	* This is just a switch that says whether we will use the formatSourceString( new ) method or not to do the formatting.
	*/
	private static boolean gUseE3Formatter;
	
	static {

		// Starts true and is only switched off: a configured formatter version beginning with "2"
		// or a JVM version beginning with "1.3" each selects the older formatter.
		boolean useE3Formatter = true;
        //-- if we want to force, for any reason(?) use the eclipse 2 formatter (old), we can over-ride the following:
        String compilerVersion = Settings.getSetting("compiler/eclipseformatterversion", "2.0");
        // Any value beginning with "2" selects the old formatter, so "2", "2.0" and "2.1" all do;
        // the default "2.0" means the old formatter unless this setting is changed.
        if( compilerVersion.startsWith("2") ) {
        	useE3Formatter = false;
        }		

        if(useE3Formatter) {
	        //-- we also must check the jdk; the new formatter is not used on 1.3.
	        String javaVersion = System.getProperty("java.version");
	        // Only checked when the setting did not already rule the new formatter out; the result
	        // is fixed once when the class loads.
	        if( javaVersion.startsWith("1.3") ) {
	            useE3Formatter = false;
	        }
        }

		gUseE3Formatter = useE3Formatter;
	}


	private JavaGenerationUtilImpl()
	{
	}
	/**
	 * Format Java source code by invoking the Eclipse JDT source formatter. The changes the source code in the
	 * input StringBuffer.
	 * @param aSource	StringBuffer holding the source code to be formatted. Automatically replaced by the funcion.
	 */
	public static final void formatJavaSource(StringBuffer aSource)
	{
		// When formatting is disabled the buffer is left exactly as passed in, and no formatter
		// runs.
		if (!formatDisabled)
		{
			String theSource = aSource.toString();
			// The buffer is emptied before formatting and refilled with the result, so callers
			// holding this StringBuffer see the formatted text in place.
			aSource.setLength(0);
			theSource = formatJavaSource(theSource, false);
			aSource.append(theSource);
		}
	}
	/**
	 * Format Java source code by invoding the Eclipse JDT source formatter. This form fors NOT over-ride a user-controlled formatDisabled
	 * setting.
	 * @param aSource	String holding the source code to be formatted.
	 * @return	Formatted source code.
	 */
	public static final String formatJavaSource(String aSource)
	{
		return formatJavaSource(aSource, false);
	}
	/**
	 * Format Java source code by invoding the Eclipse JDT source formatter.
	 * @param aSource	String holding the source code to be formatted.
	 * @param aForce	If set to true, formatting occurs whether or not formatting is disabled by user.
	 * @return	Formatted source code.
	 */
	public static final String formatJavaSource(String aSource, boolean aForce)
	{
		// aForce skips the formatDisabled setting, but the choice between the two formatters is
		// still governed by gUseE3Formatter.
		if( (!formatDisabled) || aForce)
		{
	        if( gUseE3Formatter ) {
	        	return PegaFormatter.formatSourceString( aSource );
	        }	
	        else {        
			  /*
				* add option to force code to split long lines when doing formatting.
				* without this, the formatter is free to choose any arbitrary length for static initializer strings.
				*
				*/
		            Map options = new HashMap();
	                // Fixes the split width at 255 columns so long static initializer strings are
	                // always broken at a known length.
	                options.put("com.lanritec.org.eclipse2.jdt.core.formatter.lineSplit", "255");
	                
	                options.put("com.lanritec.org.eclipse2.jdt.core.formatter.newline.elseIf", "do not insert");
	                
		            // A new formatter is built on every call, so no formatter state is shared
		            // between callers.
		            CodeFormatter formatter = new CodeFormatter( options ); 
	                return formatter.formatSourceString(aSource);
	        }                 	

		}
		else {
			return aSource;
		}
	}
	
	/**
	* This method uses a special thread-safe Java compiler to perform syntax checks.
	* @param aClassName Name of the new class.
	* @param aSource Java source code.
	* @param aLogBuffer Log buffer for error messages if any. 
	*/
	public static final synchronized int tryJavaSyntaxCompilation( 
		String aClassName, 
		String aSource, 
		StringBuffer aLogBuffer )
	{
		// The cast assumes the node container is a PRNodeImpl; any other container type throws
		// ClassCastException here, outside the try block.
		PRCompiler theCompiler = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompilerForSyntaxChecks();
		try
		{
			// Returns the compiler's result; -1 below means an exception was thrown rather than a
			// result reported by the compiler.
			return theCompiler.compile(aClassName, aSource, aLogBuffer);
		}
		catch (Exception ex)
		{
			oLog.error("tryJavaCompilation(): Exception thrown by compiler while processing " + aClassName, ex);
			// The exception text goes into the caller's log buffer as well as the server log, so
			// the caller sees the failure.
			aLogBuffer.append(ex);
			return -1;
		}
	}
}
