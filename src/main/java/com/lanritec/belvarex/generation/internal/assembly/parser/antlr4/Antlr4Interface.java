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
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.ParseTree;

public class Antlr4Interface
{
    private static final String VERSION = ModuleVersion.register("$Id: Antlr4Interface.java 161957 2015-11-05 19:02:10Z SampleUser $");

    final private static LogHelper oLog = new LogHelper(Antlr4Interface.class);

    /** Location of the generated grammar classes (lexers and parsers). */
    private static final String gGrammarPackage = "com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.";

    /** Location of where handwritten classes associated with generated classes. */
    private static final String gParserPackage = "com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.";

    /**
     * Using antlr4, run semantic analysis on an expression and return the results
     * 
     * @param aExpression the expression to parse
     * @param aContext the parse context receiving errors and applying semantics
     * @return the parsed expression result
     */
    public static ParsedExpressionResult doSemanticAnalysis(String aExpression, IAbstractParseContext aContext)
    {
        // Check lexing and parsing
        ANTLRInputStream input = new ANTLRInputStream(aExpression);
        Prpc71ExprLexer lexer = new Prpc71ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        Prpc71ExprParser parser = new Prpc71ExprParser(tokens);
        // Setup to report the error
        // First deny the defaults, as we'll handle:
        parser.removeErrorListeners();
        Antlr4ErrorListener errorListener = new Antlr4ErrorListener();
        // Now add our error listener
        parser.addErrorListener(errorListener);
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);

        // Make sure ambiguities are detected
        parser.getInterpreter().setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);
        ParseTree tree = null;
        // The context decides which grammar entry rule is used: a full code block or a single
        // expression.
        if (aContext.getGenerateForCodeBlock())
        {
            tree = parser.initCodeBlock();
        }
        else
        {
            tree = parser.initExpression();
        }

        // Lexer and parser errors are both captured here; a null result means no syntax errors
        // were reported.
        String messages = errorListener.getAllMessages();
        IPRNodeInfo returnNode = null;
        ParsedExpressionResult parsedExpressionResult = null;
        if (messages == null)
        {
            Prpc71ExprAnalyze visitor = new Prpc71ExprAnalyze(aContext);
            visitor.setDescribeVisits(false);
            returnNode = visitor.visit(tree);
            // A null node with no reported errors would otherwise pass silently, so an error is
            // recorded in the context instead.
            if (returnNode == null)
            {
                // Since none was returned and there can't be errors simulate the existence of one
                aContext.addError("No PRNodeInfo returned from tree visit");
            }
            // Visitor errors are read after the visit so that semantics are applied only when both
            // parsing and analysis were clean.
            messages = visitor.getErrorMessages();
            if (messages == null)
            {
                parsedExpressionResult = aContext.applySemantics(returnNode);
                // applySemantics may leave the EL tree unset; the raw visitor node is then used so
                // callers always get a tree when semantics succeed.
                if (parsedExpressionResult.getELTree() == null)
                {
                    parsedExpressionResult.setELTree(returnNode);
                }
            }
        }
        if (messages != null)
        {
            // The prefix, messages and expression are tab-separated so the error text can be split
            // back into its fields.
            aContext.addError(errorMessagePrefix + messages + "\t" + aExpression);
            if (oLog.isInfoEnabled())
                oLog.info("Error occurred trying to parse the expression and augmenting the code: \t" + aExpression + "\n" + messages);
        }
        // Reached on lexer/parser errors or visitor errors; the result still wraps whatever node
        // the visitor returned, which is null if the visit never ran.
        if (parsedExpressionResult == null)
        {
            parsedExpressionResult = new ParsedExpressionResult(returnNode);
        }
        return parsedExpressionResult;
    }
    private static final String errorMessagePrefix = "PegaEL-InvalidExpression\t";

    /**
     * Resolves classes by naming convention: for a name N, N + "Lexer" and N + "Parser" in the
     * generated package and N + "Analyze" in the handwritten package. Lookup failures are stored
     * on the definition rather than thrown, so callers must check for a problem cause before
     * running it.
     */
    public static Antlr4Definition getParserDefinitionFor(String aParserName, String aParserEntryName)
    {
        Antlr4Definition definition = new Antlr4Definition(aParserName, aParserEntryName);

        try
        {
            // Locate the classes
            Class lexerClass = Class.forName(gGrammarPackage + aParserName + "Lexer");
            Class parserClass = Class.forName(gGrammarPackage + aParserName + "Parser");
            Class visitorClass = Class.forName(gParserPackage + aParserName + "Analyze");

            // Get the constructors and set them
            definition.setLexer(lexerClass.getConstructor(CharStream.class));
            definition.setParser(parserClass.getConstructor(TokenStream.class));
            // The visitor needs a public no-argument constructor; its context is supplied later
            // through IAbstractVisitorContext.
            definition.setVisitor(visitorClass.getConstructor());

            // Now specifically get the requested parser method
            Method parserMethod = parserClass.getMethod(aParserEntryName);
            definition.setParserEntry(parserMethod);
        }
        catch (ClassNotFoundException e)
        {
            definition.setProblemCause(e);
        }
        catch (SecurityException e)
        {
            definition.setProblemCause(e);
        }
        catch (NoSuchMethodException e)
        {
            definition.setProblemCause(e);
        }
        return definition;
    }

    /**
     * Returns the visitor's result, or null when parsing blocks code generation, no tree was
     * produced, or reflection failed; all problems are reported through the context's messages.
     */
    public static Object runParser(Antlr4Definition aDefinition, String aInput, IAbstractParseContext aContext)
    {
        Object returnNode = null;

        String messages = null;
        try
        {
            ANTLRInputStream input = new ANTLRInputStream(aInput);
            Lexer lexer = (Lexer)aDefinition.getLexer().newInstance(input);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            Parser parser = (Parser)aDefinition.getParser().newInstance(tokens);

            // Setup to report the error
            // First deny the defaults, as we'll handle:
            parser.removeErrorListeners();
            // As in doSemanticAnalysis, lexer errors are also routed to the shared listener so
            // token errors are reported alongside parse errors.
            lexer.removeErrorListeners();
            Antlr4ErrorListener errorListener = new Antlr4ErrorListener();
            lexer.addErrorListener(errorListener);
            // Now add our error listener
            parser.addErrorListener(errorListener);

            parser.getInterpreter().setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);

            // Run the parser routine
            ParseTree tree = null;
            tree = (ParseTree)aDefinition.getParserEntry().invoke(parser, (Object[])null);
            // Now see if we found errors
            messages = errorListener.getAllMessages();
            // Syntax messages alone do not stop the visit; only errors the listener flags as
            // preventing code generation do.
            boolean preventCodeGeneration = false;
            if (messages != null)
            {
                aContext.addMessage(messages);
                preventCodeGeneration = errorListener.hasErrorPreventingCodeGeneration();
                aContext.setErrorPreventingCodeGeneration(preventCodeGeneration);
            }

            // Run the visitor
            if (tree != null && !preventCodeGeneration)
            {
                // Cast it to both the visitor and context interfaces
                AbstractParseTreeVisitor visitor = (AbstractParseTreeVisitor)aDefinition.getVisitor().newInstance();
                // The visitor class must implement IAbstractVisitorContext as well, or this cast
                // throws ClassCastException, which is not caught here.
                IAbstractVisitorContext visitPegaContext = (IAbstractVisitorContext)visitor;
                visitPegaContext.setContext(aContext);

                // Run the visit
                returnNode = visitor.visit(tree);

                // Now augment the collection with any additional error messages generated
                messages = visitPegaContext.getErrorMessages();
                if (messages != null)
                {
                    // Since there are additional messages added the context ones so they can be retrieved
                    aContext.addMessage(messages);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // Problem with constructor and the arguments being passed to it
            aContext.addMessage(e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            // unable to create the specified object (example: abstract classes or interfaces)
            aContext.addMessage(e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            // Issue with permissions so cannot say if we can call the method in question.
            aContext.addMessage(e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            // The reflective wrapper is unwrapped so the message reported is the one raised by the
            // constructor or parser entry itself.
            Throwable cause = e.getCause();
            aContext.addMessage(cause.getLocalizedMessage());
            e.printStackTrace();
        }
        return returnNode;
    }

}
