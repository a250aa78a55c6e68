package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.Antlr4Definition;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ICompiledStreamWhenExpression;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.JspTagException;

//////////////////////////////////////////////////////////////////////////////
//
//   This is the main process logic for the compiling and running of the stream
//   <when> processing.
//   
//////////////////////////////////////////////////////////////////////////////
public class ProcessWhenExpression 
{
	private static final String VERSION = ModuleVersion.register("$Id: ProcessWhenExpression.java 128711 2015-03-19 11:10:40Z DevUserA $"); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper(ProcessWhenExpression.class);

	// Parser and other variables, needed for running of a parse
	//
    private static final Antlr4Definition gWhenProcessor;
    private static final Method gRunParserMethod;
    
    //////////////////////////////////////////////////////////////////////////////
    protected static class CompiledStreamWhenExpression implements ICompiledStreamWhenExpression
    {
    	String mOrignalExpression;			// original expression from the when clause
    	String mProcessedExpression;		// text of the parsed expression tree
    	String mCompiledExpression;			// Compiled result - RPN expression elements
    	
    	public String getCompiledExpression()
    	{
    		return mCompiledExpression;
    	}
	}

    //////////////////////////////////////////////////////////////////////////////
    //
    //   Static processing - will create parser and parsing object needed when run time.
    //   
    //////////////////////////////////////////////////////////////////////////////
	//
    // These should be false for production processing of the expression
	//
    private static boolean 	  gDescribeVisits 	= false;
    private static boolean 	  gPrintTree 		= false;

    private static final boolean gUseCompiledWhenExpression; // Set false to use the processed (uncompiled) expression
    private static final boolean gFallbackToLegacyWhenInterpreter; // Use JSPWHEN directly
    private static final boolean gValidateDuringCompile;	// Validate while compiling
    public static final boolean  gFullReferenceValidation;	// Full Reference Validation

    static 
    {
    	Antlr4Definition definition   = null;
    	Method           runParserMethod  = null;
    	try 
    	{
    		// Get the parser used for when expressions
    		//
    		Class theClass = Class.forName("com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.Antlr4Interface"); //$NON-NLS-1$
    		Method theMethod = theClass.getMethod("getParserDefinitionFor", String.class, String.class); //$NON-NLS-1$
    		definition = (Antlr4Definition) theMethod.invoke(null, "JspWhen71Expr", "initExpression"); //$NON-NLS-1$ //$NON-NLS-2$

    		runParserMethod   = theClass.getMethod("runParser", Antlr4Definition.class, String.class, IAbstractParseContext.class); //$NON-NLS-1$
    		
		} 
    	catch (ClassNotFoundException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	catch (SecurityException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	catch (NoSuchMethodException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	catch (IllegalArgumentException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	catch (IllegalAccessException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	catch (InvocationTargetException e) 
		{
    		oLog.error("Unable to initialize JspWhen processing", e); //$NON-NLS-1$
		} 
    	finally
    	{
    		// Assigned in finally so the static finals are always set exactly once; after any
    		// caught failure they stay null and the later parse call on them will fail.
    		gWhenProcessor        = definition;
    		gRunParserMethod   	  = runParserMethod;
    	}

		// The settings are read once at class load; changing them needs a restart to take effect
		// here.
		gFallbackToLegacyWhenInterpreter    = PREngineProvider.getExec().getSettings().getAsBoolean("translator/streams/fallbacktolegacywhen", false); //$NON-NLS-1$
		gUseCompiledWhenExpression   		= PREngineProvider.getExec().getSettings().getAsBoolean("translator/streams/usecompiledwhen", true); //$NON-NLS-1$
		gValidateDuringCompile		   		= PREngineProvider.getExec().getSettings().getAsBoolean("translator/streams/validatewhilecompilewhen", false); //$NON-NLS-1$
		gFullReferenceValidation	   		= PREngineProvider.getExec().getSettings().getAsBoolean("translator/streams/referencevalidationforwhen", true); //$NON-NLS-1$
	}

	//<editor-fold desc="Code Block with ProcessWhenExpression Utilities">

    /**
    * Parse the specified when test expression and return the resulting
    * PRNodeInfo object or null if an error occurred.
    *
    * @param context - context that receives the messages
    * @param aExpression the string used for compile
    * @return null, or the expression tree
    **/
    private static Object parse(JspWhenContext context, String aExpression) 
	{
    	Object result = null;
		try 
		{
    		// Check if expression contains a scriptlet or starts with @java
    		//
		    if (aExpression == null || aExpression.trim().length() == 0)
			{
		    	result = null;
			}
		    else if (aExpression.indexOf("<%") >= 0 || aExpression.indexOf("%>") >= 0) //$NON-NLS-1$ //$NON-NLS-2$
    		{
    			context.addMessage("JSP Scriptlet expression not supported for runtime evaluation of 'test' attribute, use 'java' attribute"); //$NON-NLS-1$
    		}
    		else if (aExpression.indexOf("@java") == 0) //$NON-NLS-1$
    		{
    			context.addMessage("@java built-in-function not supported for runtime evaluation of 'test' attribute, use 'java' attribute"); //$NON-NLS-1$
    		}
	    	else
	    	{
				// Both statics may be null if static init failed; a null gRunParserMethod gives a
				// NullPointerException, which the catches below do not handle.
				result = gRunParserMethod.invoke(null, gWhenProcessor, aExpression, context);
			}
		} 
		
		catch (IllegalArgumentException e) 
		{
			oLog.error(e);
		} 
		catch (IllegalAccessException e) 
		{
			oLog.error(e);
		} 
		catch (InvocationTargetException e) 
		{
			oLog.error(e);
		}
		
		return result;
	}	
    
    //</editor-fold>
    
    //<editor-fold desc="Code Block with Static Processing Utilities">
    
    //////////////////////////////////////////////////////////////////////////////
    //  getStreamWhenExpressionCode
    //
    //   Parse the expression for a when and return the wrapped Java representation.
    //
    //     - Check for <%= or @java "special" when expressions
    //   
    /**
     * Returns the static code to generate for use as a stream <when test="">.
     * <p>
     * The result is the compiled expression, the processed expression or the
     * original expression, as a quoted and escaped Java string literal.
     *
     * @param aTools		-- assembler, must be an AssemblyStreamSupport when the expression is compiled
     * @param aPropForMessages	-- place to send the messages such as errors or warnings
     * @param aExpression	-- string to compile
     * @return properly quoted and escaped java string literal of the expression.
     */
    public static String getStreamWhenExpressionCode(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression)   
    {
    	CompiledStreamWhenExpression compiledExpression;
    	String result = null;
    	
    	// Only null counts as blank here; an empty or all-space string falls through to the
    	// compile branch, where parse returns null for it and the original text is kept.
    	if ( aExpression == null )
    	{	// Allow blank expressions
    		result = ""; //$NON-NLS-1$
    	}    	
    	else if (gFallbackToLegacyWhenInterpreter)
    	{	// If fallback setting to original behavior
    		result = aExpression;
    	}
    	else if (aExpression.startsWith("<%=")) //$NON-NLS-1$
    	{	// This kind of JSPWHEN will always fallback to old processor
    		result = aExpression;
    	}
    	else if (aExpression.indexOf("@java") == 0) //$NON-NLS-1$
    	{	// This kind of JSPWHEN will always fallback to old processor
    		result = aExpression;
    	}
    	else
    	{	// Anything else... let's be daring and compile it...
    		// This cast holds because compileWhenExpression always returns a
    		// CompiledStreamWhenExpression; it throws a RuntimeException when aTools is not an
    		// AssemblyStreamSupport, so this branch shares that precondition.
    		compiledExpression = (CompiledStreamWhenExpression) compileWhenExpression( aTools, aPropForMessages, aExpression );
    		
    		// The choice falls through in order: compiled RPN form (only when the usecompiledwhen
    		// setting is on), then the parsed tree text, then the untouched expression, so a
    		// failed parse still yields usable source.
    		if (gUseCompiledWhenExpression  && 
    			compiledExpression.mCompiledExpression != null && 
    			compiledExpression.mCompiledExpression.length() > 0 )
    		{
    			result = compiledExpression.mCompiledExpression;
    		}
    		else if (compiledExpression.mProcessedExpression != null && 
    				compiledExpression.mProcessedExpression.length() > 0 )
    		{
    			result = compiledExpression.mProcessedExpression;
    		}
    		else
    		{
        		result = aExpression;
    		}
    	}

    	// Convert special characters to escape sequences
		result = "\"" + StringUtils.escapeIntoJavaString(result) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		
		return result;
    }
    
    /**
     * Returns an object whose processed and compiled fields stay null when parsing fails; callers
     * must check both before use.
     */
    public static ICompiledStreamWhenExpression compileWhenExpression(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression) 
	{
    	CompiledStreamWhenExpression result = new CompiledStreamWhenExpression();
    	result.mOrignalExpression = aExpression;
    	
		JspWhenContext context;

		if (aTools instanceof AssemblyStreamSupport)
		{
			Object tree = null;
			context = new JspWhenContext();   // context we need to supply to visitors		
			context.mFUA = (AssemblyStreamSupport)  aTools;	 
			context.mPropForMessages = aPropForMessages;
			
			// First parse expression >> makes PR Tree
			tree = parse(context, aExpression);
			if ( tree != null )  
			{	
				// The tree text is stored before validation, so it is kept even if compiling the
				// tree adds errors.
				result.mProcessedExpression = ( (PRNodeInfo) tree ).getText();
				
				// Next Validate and generate RPN Expression Array
				//
				JspWhenValidateAndCompile validator = new JspWhenValidateAndCompile();
				// Compiles with validation only when the validatewhilecompilewhen setting is on;
				// messages go to the context, not to the return value.
				validator.compileExpressionTree( context, (PRNodeInfo) tree, gValidateDuringCompile );
				
				// Collect the expression elements
				result.mCompiledExpression = validator.getExpressionElements();
			}
		}
		else
		{
			throw new RuntimeException( "compileWhenExpression: aTools must be instance of AssemblyStreamSupport" ); //$NON-NLS-1$
		}
		
		return result;
	}
    //</editor-fold>
    
    // Wrapper for static call to run a compiled when
	public static boolean evaluateCompiledWhen ( PegaStreamAPI aTools, String aCompiledExpression ) throws JspTagException
	{
		boolean result = false;

		if ( aTools == null ) 
		{
			result = false;
		}
		else if ( aTools.isPreviewMode() ) 
		{
			result = true;
		}
		else if ( aCompiledExpression != null && aCompiledExpression.startsWith( "\000" ) ) //$NON-NLS-1$
		{
			result = new JspWhenEvaluate().evaluateCompiledWhen ( aTools, aCompiledExpression );
		}
		else if ( aCompiledExpression == null || aCompiledExpression.length() == 0 )
		{
    		result = true;
		}
	    else // otherwise use the runtime evaluateWhen
		{
			result = aTools.getAutoStreamRuntime().evaluateWhen ( aCompiledExpression, null, true );
		}
		return result;
	}
	//--------------------------------------------------------------------------
	//----------------   VALIDATE WHEN METHODS  --------------------------------
	//--------------------------------------------------------------------------
	
    
	/**
     * Validate the JSP <when test="expression" > to catch invalid expressions early.
     * <p>
     * This will NOT give results for "Pega" <when attribute="" ... > old style
     * <p>
     * Use the aUseClassName to request effective date restriction. <p>
     * <ul>
     * <li> aUseClassName null or blank, effective date restriction will not be checked.
     * <li> aUseClassName is non-blank and is not for a data class, all effective data restriction accessors (type==class) used in the expression will invalidate the expression.<br>
     * <li> aUseClassName is non-blank and represents a data class, effective date restriction accessors (type==class) will be allowed <i>only</i> if the class name matches held class.<br>
     * </ul>
     *
     * @param aTools		-- assembler, must be an AssemblyStreamSupport
     * @param aPropForMessages	-- place to send the messages such as errors or warnings
     * @param aExpression	-- string to compile
     * @param aUseClassName	-- optional name of Class (null means no Class date restriction applies) (optional parameter)
     * @param aDiagnostic	-- whether to print the expression and its compiled form for analysis
     * @return true if the expression is valid
     */
    public static boolean validateWhen(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression) 
    {
    	return validateWhen( aTools, aPropForMessages, aExpression, false );
    }

    public static boolean validateWhen(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression, /*nullable*/ String aUseClassName) 
    {
    	return validateWhen( aTools, aPropForMessages, aExpression, aUseClassName,false );
    }

    public static boolean validateWhen(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression, boolean aDiagnostic) 
    {
    	return validateWhen( aTools, aPropForMessages, aExpression, null, aDiagnostic );
    }

    /**
     * Returns false when the expression does not parse; the diagnostic output is still printed in
     * that case, with null for the tree text and RPN form.
     */
    public static boolean validateWhen(FirstUseAssembler aTools, ClipboardProperty aPropForMessages, String aExpression, /*nullable*/ String aUseClassName, boolean aDiagnostic) {
        boolean result = false;
        
        String expressionElements = null;
        String expressionNoSpaces = null;
        JspWhenContext context = new JspWhenContext();   // context we need to supply to visitors
        
        if (aTools instanceof AssemblyStreamSupport)
        {
            context.mFUA = (AssemblyStreamSupport) aTools;
        }
        else
        {
            throw new RuntimeException("validateWhen: aTools must be instance of AssemblyStreamSupport"); //$NON-NLS-1$
        }
        
        context.mPropForMessages = aPropForMessages;
        
        // First parse expression and make PR Tree
        Object tree = parse(context, aExpression);
        if (tree != null)
        {
            expressionNoSpaces = ((PRNodeInfo) tree).getText();
            
            // Next Validate and generate RPN Expression Array
            //
            JspWhenValidateAndCompile validator = new JspWhenValidateAndCompile(aUseClassName);
            result = validator.validateExpressionTree(context, (PRNodeInfo) tree);
            expressionElements = validator.getExpressionElements();
        }
        
        if(aDiagnostic) {
            StringBuilder diagnostic = new StringBuilder(512);
        
            diagnostic.append("  Expression: ").append(aExpression).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            diagnostic.append("Expr noBlank: ").append(expressionNoSpaces).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            diagnostic.append("    Expr RPN: ").append(expressionElements).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            
            String messages = context.getMessages();
            if (messages.length() > 0)
                diagnostic.append("\n").append(messages); //$NON-NLS-1$
            // Goes to standard output, not the log, and only when aDiagnostic is set.
            System.out.println(diagnostic);
        }
        
        return result;
    }
}
