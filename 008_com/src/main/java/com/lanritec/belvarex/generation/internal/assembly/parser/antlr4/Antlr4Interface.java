package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.Antlr4Definition;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractVisitorContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.ParsedExpressionResult;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprLexer;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.ParseTree;

//////////////////////////////////////////////////////////////////////////////
//
// Access to Antlr is done using this class.
//
//   These are all static methods:
//  {@code public ParsedExpressionResult doSemanticAnalysis(String aExpression, IAbstractParseContext aContext)} - Parse the string and run the semantic analysis on the tree.
//     If the expression is a code block it uses parser entry initCodeBlock, otherwise initExpression.
//  {@code public Antlr4Definition  getParserDefinitionFor(String aParserName, String aParserEntryName)} - Return a Antlr4Definition object which references the
//     given parser, the methods to start the parse and access the generated expression parse tree.
//  {@code public Object runParser(Antlr4Definition aDefinition, String aInput, IAbstractParseContext aContext)} - Process string using the definition object and returning results in the context 
//   
//////////////////////////////////////////////////////////////////////////////
public class Antlr4Interface 
{
	private static final String VERSION = ModuleVersion.register("$Id: Antlr4Interface.java 161957 2015-11-05 19:02:10Z DevUserB $"); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( Antlr4Interface.class );
	
	private static final String gGrammarPackage =
			"com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated."; //$NON-NLS-1$
	private static final String gParserPackage = // Package containing the Analyze visitor classes. Used to reflectively find them.
            "com.lanritec.belvarex.generation.internal.assembly.parser.antlr4."; //$NON-NLS-1$
	//--------------------------------------------------
	//---------  Semantic Analysis -----------
	//--------------------------------------------------
	
    public static ParsedExpressionResult doSemanticAnalysis(String aExpression, IAbstractParseContext aContext) {
    	
    	// Boilerplate to set up and run the expression or code block parser.
    	//
    	ANTLRInputStream input = new ANTLRInputStream(aExpression);
    	Prpc71ExprLexer   lex = new Prpc71ExprLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		Prpc71ExprParser parser = new Prpc71ExprParser(tokens);
		// The default console listener is removed so syntax errors are collected only by
		// errorListener and reported as one message.
		parser.removeErrorListeners();
		Antlr4ErrorListener errorListener = new Antlr4ErrorListener();
		parser.addErrorListener(errorListener);
		lex.removeErrorListeners();
		lex.addErrorListener(errorListener);
		((ParserATNSimulator)parser.getInterpreter()).setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);
		ParseTree tree = null;
		if (aContext.getGenerateForCodeBlock()) // Code block vs expression parse?
		  {
			ParserRuleContext aParseTree = parser.initCodeBlock();
			tree = aParseTree;
		  }
		else
		  {
		    ParserRuleContext aParseTree = parser.initExpression();
		    tree = aParseTree;
		  }
		String aMessage = errorListener.getAllMessages();
		IPRNodeInfo returnNode = null;
		ParsedExpressionResult parsedExpressionResult = null;
		
		// Now have a parse tree. Create the visitor and do the symantic analysis
		if (aMessage == null)
		{
			Prpc71ExprAnalyze thePegaContext = new Prpc71ExprAnalyze(aContext);
			thePegaContext.setDescribeVisits(false);
			returnNode = (IPRNodeInfo) thePegaContext.visit(tree);
			if (returnNode == null)
			  {
			    aContext.addError("No PRNodeInfo returned from tree visit"); //$NON-NLS-1$
			  }
			aMessage = thePegaContext.getErrorMessages();
			// Semantics are applied only when the visitor also reported no errors; otherwise
			// returnNode, possibly null, is wrapped as the result below.
			if (aMessage == null)
			{
				parsedExpressionResult = aContext.applySemantics(returnNode);
				// applySemantics may supply its own tree; the visited node is used only when it
				// left the tree empty.
				if (parsedExpressionResult.getELTree() == null) // If they haven't done so already, set the return value to the one we parsed.
				{
					parsedExpressionResult.setELTree(returnNode);
				}
			}
		}

    	if (aMessage != null)
    	{
    		aContext.addError("PegaEL-InvalidExpression\t"+  //$NON-NLS-1$
    				aMessage + "\t" + aExpression); //$NON-NLS-1$
    		if (oLog.isInfoEnabled()) 
    		{
    			oLog.info("Error occurred trying to parse the expression and augmenting the code: \t"+ //$NON-NLS-1$
    					aExpression + "\n" + aMessage); //$NON-NLS-1$
    		}
    	}
    	
    	if (parsedExpressionResult == null)
    	{
    		parsedExpressionResult = new ParsedExpressionResult(returnNode);
    	}
		return parsedExpressionResult;
    }
    
	//--------------------------------------------------
	//---------  Getting a Parser to run -----------
	//--------------------------------------------------
	
	//
	// Get a Antlr4Definition object containing everything needed to run a parser.
	//
	// @param aParserName e.g. "JspWhen71Expr"
	//
	// aParserEntryName is the name of the parser method to call to invoke the entry point
	// to the parser, e.g. initExpression or initCodeBlock.
	//
	public static Antlr4Definition  getParserDefinitionFor(String aParserName, String aParserEntryName) 
	{
		Antlr4Definition definition = new Antlr4Definition(aParserName,aParserEntryName);
        try {
        	// Class names are built by convention: a name such as JspWhen71Expr needs
        	// JspWhen71ExprLexer and JspWhen71ExprParser in the generated package and
        	// JspWhen71ExprAnalyze in this package.
        	Class lexerClass=  Class.forName(gGrammarPackage+aParserName+"Lexer"); //$NON-NLS-1$
        	Class parserClass = Class.forName(gGrammarPackage+aParserName+"Parser"); //$NON-NLS-1$
        	Class visitorClass = Class.forName(gParserPackage+aParserName+"Analyze"); //$NON-NLS-1$
			definition.setLexer(lexerClass.getConstructor(CharStream.class));
			definition.setParser(parserClass.getConstructor(TokenStream.class));
			definition.setVisitor(visitorClass.getConstructor());
	        Method parserMethod = parserClass.getMethod(aParserEntryName);
	        definition.setParserEntry(parserMethod);

        } catch (ClassNotFoundException e) {
        	// Lookup failures are not thrown; they are recorded on the definition, whose missing
        	// members will then be null.
        	definition.setProblemCause(e);
		} catch (SecurityException e) {
			definition.setProblemCause(e);		
        } catch (NoSuchMethodException e) {
			definition.setProblemCause(e);		
		}
 		return definition;
	}// End of getParserDefinitionFor
	
	
	//--------------------------------------------------
	//---------  Running a Parser -----------
	//--------------------------------------------------

	// Run a parse of aInput with the Antlr4Definition aDefinition, return results in aContext.
	// Any returned PRN tree will be the return value. If there are errors the context object
	// holds the error messages.
	public static Object runParser(Antlr4Definition aDefinition, String aInput, IAbstractParseContext aContext) 
	{
        Object returnNode = null; 
        String aMessage = null;
		try 
		{
    		ANTLRInputStream input = new ANTLRInputStream(aInput);
    		Lexer lex = (Lexer) aDefinition.getLexer().newInstance(input);
    		CommonTokenStream tokens = new CommonTokenStream(lex);
    		Parser parser = (Parser) aDefinition.getParser().newInstance(tokens);
    		parser.removeErrorListeners();
    		((Lexer)(lex)).removeErrorListeners();
    		Antlr4ErrorListener errorListener = new Antlr4ErrorListener();
    		lex.addErrorListener(errorListener);
    		parser.addErrorListener(errorListener);
            ((ParserATNSimulator)parser.getInterpreter()).setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);
            ParseTree tree = null;
            // Invokes the entry rule chosen in the definition, such as initExpression, with no
            // arguments.
            tree = (ParseTree) aDefinition.getParserEntry().invoke(parser, (Object []) null);
    		aMessage = errorListener.getAllMessages();
    		boolean preventCodeGeneration = false;
    		if (aMessage != null)
    		  {
    		    aContext.addMessage(aMessage);
    		    // Messages alone do not stop the visit; only an error the listener marks as
    		    // preventing code generation skips it.
    		    preventCodeGeneration = errorListener.hasErrorPreventingCodeGeneration();
    		    aContext.setErrorPreventingCodeGeneration(preventCodeGeneration);
    		  }
    		if ((tree != null) && (preventCodeGeneration == false))
    		{
				AbstractParseTreeVisitor visitor = (AbstractParseTreeVisitor) aDefinition.getVisitor().newInstance();
				IAbstractVisitorContext visitPegaContext = (IAbstractVisitorContext) visitor;
				visitPegaContext.setContext(aContext);
    			// The visitor is created fresh per run, so no state carries over between parses.
    			returnNode = visitor.visit(tree);
        		aMessage = visitPegaContext.getErrorMessages();
        		if (aMessage != null)
        		  {
        		    aContext.addMessage(aMessage);
        		  }
			}
		} catch (IllegalArgumentException e) {
		  aContext.addMessage(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (InstantiationException e) {
			aContext.addMessage(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			aContext.addMessage(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// The cause is the exception thrown in the invoked code; reflection wraps it
			Throwable caused = (Throwable) e.getCause();
			aContext.addMessage(caused.getLocalizedMessage());
			e.printStackTrace();
		} 
		// Null when parsing failed, generation was blocked or an exception was caught; details are
		// left in aContext.
		return returnNode;
	}
}
