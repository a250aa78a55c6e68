package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.TokenStreamException;
import com.lanritec.antlr.TokenStreamRecognitionException;
import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A convenience class that provides the interface to the Antlr generated Lexer and Parser
 * classes.
 *
 * Details on the common methods used by external classes are found in the method headers.
 *
 * Design Point: Each method is independent and does not rely on an object being in to
 *               do the work. This is done so that instances of the Lexer, Parser and AST
 *               can all be disposed of when the class exits.
 */
public class FUAJavaGenerateHelper
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: FUAJavaGenerateHelper.java,v 1.48 2006/09/17 18:57:47 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(FUAJavaGenerateHelper.class);
	/**
	 * Ensure that this class cannot be instantiated.
	 */
	private FUAJavaGenerateHelper() { }

  /**
	 * <p> Generate the Java for the expression and add it to the <code>FirstUseAssembler</code>.
	 * </p> <p>
	 * The code returned in a <code>GeneratedCode</code> instance holds the result of the expression.
	 * </p>
	 * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or a <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   *
   * @see #translateExpression(String,ClipboardProperty,GeneratedCode,FirstUseAssembler,boolean)
   */
  public static GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp,
              FirstUseAssembler aFUA, boolean aProcessBlank)
  {
		// A null expected type means no type is forced; code generation then declares any variable
		// as a ClipboardProperty.
		return getJavaForExpression(aExpression, aProp, null, aFUA, aProcessBlank);
  }
  
  /**
	 * <p> Generate the Java for the expression and add it to the <code>FirstUseAssembler</code>.
	 * This will parse the expression as String. </p>
	 * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or a <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   *
   * @see #translateExpression(String,ClipboardProperty,GeneratedCode,FirstUseAssembler,boolean)
   */
  public static GeneratedCode getStringForExpression(String aExpression, ClipboardProperty aProp,
              FirstUseAssembler aFUA, boolean aProcessBlank)
  {
		GeneratedCode expGenCode 
            = GeneratedCode.getStringTypeInstance();
		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA, aProcessBlank);
  }
  
  /**
	 * <p> Generate the Java for the expression and add it to the <code>FirstUseAssembler</code>.
	 * This will parse the expression as a boolean expression. </p>
	 * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or an <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   *
   * @see #translateExpression(String,ClipboardProperty,GeneratedCode,FirstUseAssembler,boolean)
   */
  public static GeneratedCode getBooleanForExpression(String aExpression, ClipboardProperty aProp,
              FirstUseAssembler aFUA, boolean aProcessBlank)
  {
		GeneratedCode expGenCode 
            = GeneratedCode.getBooleanTypeInstance();
		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA, aProcessBlank);
  }

  /**
   * <p> Generate the Java for the expression and add it to the <code>FirstUseAssembler</code>.
   * This will parse the expression as a boolean expression. 
   * This method places a restriction on the expected return type to be JV_BOOLEAN. This method
   * should be used to get the return value (if boolean type) back as a variable and not as a
   * method call. </p>
   * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or an <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   *
   * @see #translateExpression(String,ClipboardProperty,GeneratedCode,FirstUseAssembler,boolean)
   */
  public static GeneratedCode getBooleanForExpressionWithVariable(String aExpression, 
                                                              ClipboardProperty aProp,
                                                              FirstUseAssembler aFUA, 
                                                              boolean aProcessBlank)
  {
    GeneratedCode expGenCode = GeneratedCode.getBooleanTypeWithVariableInstance();
		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA, aProcessBlank);
  }

  /**
	 * <p> Generate the Java for the expression and add it to the <code>FirstUseAssembler</code>.
	 * The code returned in a <code>GeneratedCode</code> instance holds the result of the expression.
	 * </p>
	 * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aExpectedTypeInfo The expected return type of the expression as it will be used in 
   *        the context where this method is called. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or a <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   *
   * @see #translateExpression(String,ClipboardProperty,GeneratedCode,FirstUseAssembler,boolean)
   */
  public static GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp,
                         GeneratedCode aExpectedTypeInfo, FirstUseAssembler aFUA, boolean aProcessBlank)
  {
    // Profiling is stopped in the finally block, so a runtime exception from translation still
    // ends the "ExpressionParser" section.
    ProfileAgent.startProfiling("ExpressionParser");
    try {
      // The source expression is written as a Java comment before its code, so each generated
      // block in the assembled class can be traced back to its expression.
      aFUA.addCode("// Expression: ").append(aExpression == null ? null
          : aExpression.replace('\n', ' ').replace('\r', ' ')).append('\n');
      GeneratedCode theCode =
        translateExpression(aExpression, aProp, aExpectedTypeInfo, aFUA, aProcessBlank);
      // The primary may hold only a temporary variable declaration or a null check, with the value
      // itself in the tertiary. Callers use the tertiary to refer to the result.
      String primary = theCode.getPrimary();
      aFUA.addCode(primary);
      return theCode;
    
    } finally {
      ProfileAgent.stopProfiling("ExpressionParser");
    }
  }

  /**
	 * <p> Parse the specified expression and return Java code. 
	 * The code returned in a <code>GeneratedCode</code> instance holds the result of the expression.
	 * </p>
	 * 
   * @param aExpression The expression to be translated
   * @param aProp The ClipboardProperty associated with the expression. 
   * @param aExpectedTypeInfo The expected return type of the expression as it will be used in 
   *        the context where this method is called. 
   * @param aFUA The assembler object that resolves the expression references to the component 
   *             of the framework.
   * 
   * @return The translated output of the expression or a <code>GeneratedCode</code> object
   *         with Errors if it could not be translated correctly.
   */
  public static GeneratedCode translateExpression(String aExpression, 
                                              ClipboardProperty aProp,
                                              GeneratedCode aExpectedTypeInfo, 
                                              FirstUseAssembler aFUA,
                                              boolean aProcessBlank)
  {
    // The same profiling section is also started by getJavaForExpression, so nested calls start
    // and stop "ExpressionParser" in pairs.
    ProfileAgent.startProfiling("ExpressionParser");
    GeneratedCode generatedCode = null;
		TranslatorContext theContext = null;

    // Both pooled buffers are released in the outer finally. Any text the GeneratedCode keeps must
    // be copied out of them first.
    StringBuffer primaryBuffer         = StringBufferFactory.acquire(2048);
    StringBuffer tertiaryBuffer         = StringBufferFactory.acquire(2048);
    // These flags record which buffer was filled, so the finally block installs only those parts
    // and leaves code from doCodeGeneration untouched.
    boolean        setPrimary          = false;
    boolean        setTertiary         = false;

    try {
			if (oLog.isDebugEnabled())
			{
        oLog.debug("Input Expression : " + aExpression);
				if (aExpectedTypeInfo != null)
				{
            oLog.debug("Input Generated Code method WITH gencode as input: " +
                       aExpectedTypeInfo);
				}
			}


      theContext = AntlrFactory.getTranslatorContext(aFUA, aExpectedTypeInfo, aExpression);

		  // An expression that is only whitespace counts as blank, the same as null or "".
		  if (aExpression != null && aExpression.trim().length() > 0) {

        String processedExpression = PRPreprocessor.preProcess(theContext);
        PRAbstractSyntaxTree ast = null;
        
        try {
          // Parse errors do not throw out of doSemanticAnalysis. They are added to the context, so
          // hasErrors() below is what detects them.
          ast = doSemanticAnalysis(processedExpression, theContext);
          // debug flag 1 requests a dump of the syntax tree
          if(theContext.hasDebugFlags(1)) {
            AntlrASTDump aad = new AntlrASTDump(System.out, false);
            aad.visit(ast, processedExpression);
          }
          if (!theContext.hasErrors()) {
            generatedCode =
              doCodeGeneration(ast, theContext, aFUA, aExpression);
          } else {
            // On semantic errors the generated code is a block that throws at run time, with the
            // messages and the expression inside a comment. The assembled class still compiles,
            // and the failure appears only when the expression is evaluated.
            generatedCode = new GeneratedCode();
            generatedCode.addErrorMessages(theContext.getErrorList());

            String theErrors = generatedCode.getErrorMessagesAsString(true, false);
            // The quoted form goes inside a Java string literal. The unquoted form goes only
            // inside the block comment.
            String theErrorsQuoted = generatedCode.getErrorMessagesAsString(true, true);
            if (theErrorsQuoted == null || theErrorsQuoted.length() == 0) {
              theErrorsQuoted = "No code generated for expression - see source file for details";
            }

            primaryBuffer.append("{\n/*\n").append(theErrors).append("\n").append(aExpression).append("\n*/\n")
                   .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(theErrorsQuoted)
                   .append("\");\n}\n");
            setPrimary = true;
            generatedCode.setHasUnresolvedAssemblyError(true);

            TypeCodesJava varTypeJava = TypeCodesJava.OBJECT;

            if (aExpectedTypeInfo != null) {
              varTypeJava = aExpectedTypeInfo.getTSJavaType();
            }

            // This fallback value must match the declaration type code generation would use:
            // ClipboardProperty when no type is expected, and Object in place of UNKNOWN, since
            // UNKNOWN has no usable default.
            if ((aExpectedTypeInfo == null) || (varTypeJava == null)) {
              varTypeJava = TypeCodesJava.CLIPBOARD_PROPERTY;
            } else if (varTypeJava == TypeCodesJava.UNKNOWN) {
              varTypeJava = TypeCodesJava.OBJECT;
            }
            tertiaryBuffer.append(varTypeJava.getDefault());
            setTertiary = true;
          }

        } catch (Exception ex) {
          oLog.error("Error occurred trying to parse the expression and augmenting the code", ex);
          theContext.addError("Error occurred trying to parse the expression and augmenting the code: " + ex.toString());
        } finally {
          // Ensures a non-null result even when an exception was caught above. The caught error is
          // already in the context and is copied onto this object below.
          if (generatedCode == null) {
            generatedCode = new GeneratedCode();
          }
          // The tree is returned to the factory whether or not generation succeeded. It may be
          // null if parsing failed before it was built.
          AntlrFactory.scavangeAST(ast);
        }

        // output any informational messages to the log
        List theMessages = theContext.getInfoList();
        if ((theMessages != null) && (theMessages.size() > 0) && (oLog.isInfoEnabled())) {
          oLog.info("Informational messages (suppressed when returned to assembler):");
          Iterator iterator = theMessages.iterator();
          while (iterator.hasNext()) {
            oLog.info(iterator.next());
          }
        }

        // Warnings and errors are copied from the context here. doCodeGeneration clears the
        // context lists after copying them, so its messages are not added twice.
        generatedCode.addErrorMessages(theContext.getWarningList());
        generatedCode.addErrorMessages(theContext.getErrorList());

        theMessages = generatedCode.getErrorMessages();
        if ((theMessages != null) && (theMessages.size() > 0) && (oLog.isInfoEnabled())) {
          oLog.info("Warnings and Errors from parsing and code generation:");
          Iterator iterator = theMessages.iterator();
          while (iterator.hasNext()) {
            oLog.info(iterator.next());
          }
        }
				if (oLog.isDebugEnabled())
				{
          oLog.debug("Generated Code without for method WITH gencode as input: " +
                     generatedCode);
				}

			// Only the local reference is dropped; the list still belongs to the GeneratedCode.
			theMessages = null;

      } else {
        // Either a null expression or zero length string was passed in
        generatedCode = new GeneratedCode();
        // With aProcessBlank a blank expression becomes the Java literal "", typed as Text/String
        // in mode 's'. Without it, a blank expression is an error that throws at run time.
        if (aProcessBlank) {
          // Handle this in the same way as if the expression specifies empty string (the double
          // quote is held in the line below).
          generatedCode.setTertiary(new StringBuffer("\"\""));
          generatedCode.setMode('s');

          generatedCode.setPegaType(TypeCodesPega.TEXT);
          generatedCode.setJavaType(TypeCodesJava.STRING.getName());

        } else {
          String errorMessage = "PegaEL-InvalidExpression\tEmpty/null string has been passed without \"\"";
          oLog.info(errorMessage);
          theContext.addError(errorMessage);

          List errorMessages = new ArrayList();
          errorMessages.add(errorMessage);

          primaryBuffer.append("{\n/*\n").append("Empty or null string passed to parser").append("\n*/\n")
                 .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append("Empty or null string passed to parser")
                 .append("\");\n}\n");
          // The fallback defaults to String because a blank value is treated as text.
          // A null getTSJavaType() also keeps the String default.
          TypeCodesJava javaType = TypeCodesJava.STRING;
          if (aExpectedTypeInfo != null && aExpectedTypeInfo.getTSJavaType() != null) {
            javaType = aExpectedTypeInfo.getTSJavaType();
          }

          setPrimary = true;
          setTertiary = true;
          tertiaryBuffer.append(javaType.getDefault());
          generatedCode.setHasUnresolvedAssemblyError(true);
          // This replaces, rather than adds to, any messages on the new GeneratedCode. The same
          // message is also recorded on the context.
          generatedCode.setErrorMessages(errorMessages);
        }
      }

      // Determine if the assembler should be told of any errors contained in the generated code - do this by
      // adding the error messages to that CP for which the FU code was generated.
      // Show compilation errors in the log
      List theErrorList = generatedCode.getErrorMessages();
      boolean hasUnresolvedError = generatedCode.getHasUnresolvedAssemblyError();
      // Errors are reported either way: attached to the property through the assembler when one is
      // given, otherwise written to the warning log.
      if ((hasUnresolvedError) || ((theErrorList != null) && (!theErrorList.isEmpty())))
      {
        boolean showAllMessages = true;	
        if (aProp != null)
        {
          showAllMessages = false;	
          aFUA.addErrorMessages(aProp, generatedCode);
        }

        // lets show these errors
        if (oLog.isWarnEnabled())
        {
          String javaName = aFUA.getJavaName();	
          if (hasUnresolvedError) {
            oLog.warn("Parser - UnresolvedAssemblyError in class " + javaName);
          }
          if (showAllMessages) {
            oLog.warn("Parser - Errors (not tied to a ClipboardProperty) in class " + javaName);
            Iterator iterator = theErrorList.iterator();
            while (iterator.hasNext()) { oLog.warn(iterator.next()); }
          }
        } // end if
      } // end if

			// The declarative rule references found during code generation
			// are stored on the GeneratedCode object.
			{
				// The declarative references are copied even when translation failed, so the
				// caller always gets the context's list.
				generatedCode.setDeclarativeReferences(theContext.getDeclarativeReferences());
        if (aExpectedTypeInfo != null) {
          generatedCode.setForcePAndCLookup(aExpectedTypeInfo.getForcePAndCLookup());
        }
			}
    } finally {
      // The installed primary and tertiary are copies, because both buffers go back to the pool a
      // few lines later. The diagnostic and real primary get separate copies so neither shares a
      // buffer with the other.
      if (generatedCode != null) {
        if (setPrimary) {
				  generatedCode.setDiagnosticPrimary(
                new StringBuffer(primaryBuffer.substring(0, primaryBuffer.length())));
				  generatedCode.setPrimary(
                new StringBuffer(primaryBuffer.substring(0, primaryBuffer.length())));
        }
        if (setTertiary) {
          generatedCode.setTertiary(
                new StringBuffer(tertiaryBuffer.substring(0, tertiaryBuffer.length())));
        }
      }

			// The context must be freed only after the last read from it above. It may be null if
			// getTranslatorContext threw.
			AntlrFactory.freeTranslatorContext(theContext);
      StringBufferFactory.release(primaryBuffer);
      StringBufferFactory.release(tertiaryBuffer);
      ProfileAgent.stopProfiling("ExpressionParser");
    }
    return generatedCode;
  }

	/**
	 * Method used to do semantic analysis (or SemanticAnalysis) on an expression.
	 *
	 * @param aExpression expression to be parsed
	 * @param aContext the translation context that collects errors
	 * @return PRAbstractSyntaxTree after the 2nd pass of the semantic analyzer
	 */
	private static PRAbstractSyntaxTree doSemanticAnalysis(String aExpression, TranslatorContext aContext)
	{
		// On a parse exception the partial or null tree is returned and the error is left in the
		// context for the caller to find.
		PRAbstractSyntaxTree parseTree = null;

		// Allocate a PegaLexer, pulled from the AntlrFactory cache
		PegaLexer lexer = AntlrFactory.getLexer(aExpression);

		// Allocate a PegaParser, pulled from the AntlrFactory cache
		PegaParser parser = AntlrFactory.getParser(lexer);
		SemanticAnalyzer semanticAnalyzer = null;

		try
		{
			// -----------------------------------------------------------------------
			// Run the first Syntactical Pass
			// -----------------------------------------------------------------------
			parser.caller_expression();
			// The first pass only checks syntax and builds the tree. The second pass augments the
			// same tree nodes with type information.
			parseTree = (PRAbstractSyntaxTree) parser.getAST();
			if (oLog.isDebugEnabled())
			{
          oLog.debug(parseTree.toStringList());
          oLog.debug("---------- Starting Second Pass -------------");
			}

			// -----------------------------------------------------------------------
			// Run the second Semantical Pass
			// -----------------------------------------------------------------------
			semanticAnalyzer = AntlrFactory.getAnalyzer();
			// The analyzer annotates the parser's tree in place.
			semanticAnalyzer.caller_expression(parseTree, aContext);
			// The analyzer's own result is not used; the tree is taken from the parser again
			// below.
			semanticAnalyzer.getAST();
			if (oLog.isDebugEnabled())
			{
					oLog.debug("----------------Augmented parser tree ----------------");
			}
			parseTree = (PRAbstractSyntaxTree) parser.getAST();

			if (oLog.isDebugEnabled())
			{
					oLog.debug("Parse tree after augmentation:"+parseTree.toStringList());
			}
		} catch (RecognitionException recognitionException) {
			// A negative column means the position is unknown, and the "(at position n)" prefix is
			// then left out.
			int column = recognitionException.getColumn();
			String columnInsert = "";
			if (column >= 0) {
				columnInsert = new StringBuffer().append("(at position ").append(column).append(") ").toString();
			}

			aContext.addError("PegaEL-InvalidExpression\t" + columnInsert + recognitionException.getMessage() + "\t" + aExpression);
			if (oLog.isInfoEnabled()) { oLog.info("Error occurred trying to parse the expression and augmenting the code\t" + aExpression, recognitionException); }
			return parseTree;

    } catch (TokenStreamRecognitionException tokenStreamException) {
			// Lexer errors come wrapped. The inner recognition exception supplies the column used
			// to pick out the failing clause.
			String errorMsg = formatErrorMessage(tokenStreamException.recog, aExpression);
			aContext.addError(errorMsg);
			oLog.info(errorMsg);
			return parseTree;

		} catch (TokenStreamException tokenStreamException) {
			aContext.addError("PegaEL-InvalidExpression\t" + tokenStreamException.getMessage() + "\t" + aExpression);
			if (oLog.isInfoEnabled())
			{
				oLog.info("Error occurred trying to parse the expression and augmenting the code\t" + aExpression, tokenStreamException);
			}
			return parseTree;
		} finally {
      // The freeing calls run on every path, including the error returns above. The analyzer is
      // null if parsing failed before it was obtained.
      AntlrFactory.freeLexer(lexer);
      AntlrFactory.freeParser(parser);
			AntlrFactory.freeAnalyzer(semanticAnalyzer);
		}
		return parseTree;
	}

	/**
	 * Takes a tree after it has been augmented and runs a code generator on it
	 *
	 * @param aAST the parse tree
     * @param aContext The translation context
     * @param aFua The assembler object used to resolve references.
     *
	 * @return generate java code in a GeneratedCode object
	 */
	private static GeneratedCode doCodeGeneration(PRAbstractSyntaxTree aAST,TranslatorContext aContext, FirstUseAssembler aFua, String aExpression)
	{
		GeneratedCode aExpectedTypeInfo = aContext.getExpectedTypeInfo();
		// True when no Java type is expected. Property references are then declared as
		// ClipboardProperty rather than their promoted type.
		boolean useNativeType = 
            (aExpectedTypeInfo == null) || (aExpectedTypeInfo.getTSJavaType() == null);

		boolean appendNLtoPrimary = false;
		boolean setPrimary        = false;
		boolean setDiagPrimary    = false;
		GeneratedCode generatedCode = null;
		StringBuffer primaryBuffer         = StringBufferFactory.acquire(2048);
		StringBuffer tertiaryBuffer         = StringBufferFactory.acquire(2048);
		PegaELCodeGenerator pegaELCodeGenerator = AntlrFactory.getCodeGenerator();

		try
		{
			// Run the code generator over the tree
			pegaELCodeGenerator.expression(aAST,aContext);

			// extract out the code that was generated
			StringBuffer theCodeGenerated = pegaELCodeGenerator.getCodeGenerated();
			String theCode = theCodeGenerated.substring(0,theCodeGenerated.length()).trim();
			if (oLog.isDebugEnabled())
			{
					oLog.debug("Generated Code From Expression Code Generator:");
					oLog.debug("\t"+theCode);
			}

			// Set properties on the created GeneratedCode
			generatedCode = new GeneratedCode();

			// Add in the errors or warnings from coming from this
			// aContext and its creation
			List msgList = aContext.getWarningList();

			if (msgList != null)
			{
					generatedCode.addErrorMessages(msgList);
					// The context lists are cleared after copying, so the caller's later copy of
					// the context's warnings and errors does not duplicate them.
					msgList.clear();
			}

			msgList = aContext.getErrorList();

			if (msgList != null)
			{
					generatedCode.addErrorMessages(msgList);
					msgList.clear();
			}

			// set primary object type here.
			PRNodeInfo nodeInfo = aAST.getPRNodeInfo();
			TypeCodesValueForm valueForm = nodeInfo.getValueForm();

			// Determine value form
			generatedCode.setGeneratedType(valueForm.getCodeGeneratorTypeCode());

			// Copy across other important details from the node info into the GenerateCode
			generatedCode.setPegaType(nodeInfo.getPromotedPegaType());
			generatedCode.setJavaType(nodeInfo.getPromotedJavaType().getName());

			generatedCode.setPropInfo(nodeInfo.getPropertyInfo());
			generatedCode.setPropName(nodeInfo.getPropertyName());
			generatedCode.setClassInfo(nodeInfo.getClassInfo());

			ImmutablePropertyInfo propertyInfo = nodeInfo.getPropertyInfo();

			if (propertyInfo != null)
			{
					generatedCode.setMode(propertyInfo.getMode());
					if (oLog.isDebugEnabled())
					{
							oLog.debug("Mode:"+generatedCode.getMode());
					}
			} else {
					generatedCode.setMode(nodeInfo.getMode());
			}

			// - Check to avoid putting constants in as variables - otherwise generated code can be
			//   TRANSLATED TO THIS (illegal form):
			//
			//   public java.lang.Object run(java.lang.Object aStepPage)
			//   {
			//    // 1.To calc aProperty (between 1 and 100)
			//    Object pzTempVar = 1
			//    return pzTempVar.toString();
			//   }
			//
			boolean generateVariable = true;
			// getMustHaveVariable overrides the rules below that skip the temporary variable for
			// literal String or boolean values and for local or parameter references.
			boolean variableRequired = false;
			if (aExpectedTypeInfo != null) {
				// Are we required to generate a variable?
				variableRequired = aExpectedTypeInfo.getMustHaveVariable();
			}

			// Do not generate a variable for String or boolean values that are not
			// property references, unless one is required.
			if (nodeInfo.getPromotedJavaType() == TypeCodesJava.STRING &&
							nodeInfo.getJavaType() == TypeCodesJava.STRING &&
							valueForm != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
				generateVariable = variableRequired;
			} else if (nodeInfo.getJavaType() == TypeCodesJava.BOOLEAN && nodeInfo.getPromotedJavaType() == TypeCodesJava.BOOLEAN &&
							valueForm != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
				generateVariable = variableRequired;
			}

			// Local and parameter references are used directly; a variable is
			// generated only when one is required
			if ((valueForm == TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE) ||
			    (valueForm == TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE)) {
			  generateVariable = variableRequired;
			}

			// We have been asked to generate the code for the property name without the ! back to the leaf page
			// - when this is done NO variable may be generated -------------------------------------------
			if (aExpectedTypeInfo != null) {

				if (aExpectedTypeInfo.getRefNameOnly() == true) {
					// A request for the reference name only always suppresses the variable, even
					// when one is required.
					generateVariable = false;
				}
			}

			// Generate correct declaration type - for the property
			// We need the property since we generate inline code for calc prop
			String variableType = "";

			TypeCodesJava varTypeJava = nodeInfo.getPromotedJavaType();

			// Without an expected type, and for property references without a native type, the
			// variable holds the ClipboardProperty itself rather than its value.
			if ((aExpectedTypeInfo == null) || ((useNativeType) && (valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE))) {
				variableType = "ClipboardProperty";
				varTypeJava = TypeCodesJava.CLIPBOARD_PROPERTY;
			} else {
				// put out an assembly error when the Java type cannot be resolved
				// and generate a variable of type Object so that we can
				// then get on with generating consistent java. Otherwise we will
				// produce more errors that are not really errors.
				if (varTypeJava == TypeCodesJava.UNKNOWN) {
					String theErrors = generatedCode.getErrorMessagesAsString(true, false);

					if ((theErrors == null) || (theErrors.length() == 0)) {
						theErrors = "Trying to define variable with unknown Java type";
					}

					// For an UNKNOWN type the variable is declared as Object, and a throwing block
					// is placed before it. This avoids follow-on compile errors in the generated
					// class.
					primaryBuffer.append("{\n/*\n").append(theErrors).append("\n*/\n")
							.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append("unknown Java type")
							.append("\");\n}");

					variableType = "Object";

					generatedCode.setHasUnresolvedAssemblyError(true);
				} else {
					variableType = varTypeJava.getDeclaration();
				}
			}

			// The generated code is trimmed, so whitespace-only output counts as no code and the
			// variable is initialised with the type's default.
			boolean haveCode = (theCode.length() > 0);

			// set when the code references myStepPage and a null check for it was added
			boolean nullCheckRequired = false;

			if (!haveCode) {
				String theErrors = generatedCode.getErrorMessagesAsString(true, true);

				String theErrorsQuoted = generatedCode.getErrorMessagesAsString(true, true);

				if ((theErrorsQuoted == null) || (theErrorsQuoted.length() == 0))
				{
					theErrorsQuoted = "No code generated for expression - see source file for details";
				}

				primaryBuffer.append("/*\n").append(theErrors).append("\n").append(aContext.getExpression()).append("\n*/\n")
							.append("{ com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(theErrorsQuoted)
							.append("\");\n}");

				setPrimary = true;

				generatedCode.setHasUnresolvedAssemblyError(true);
			} else if ((!aFua.isMyStepPageChecked()) && (theCode.indexOf("myStepPage") != -1)) {
				primaryBuffer.append(getMyStepPageCheckCode(aExpression));
				aFua.setMyStepPageChecked(true);

				nullCheckRequired = true;
			}

			// the primary buffer holds the variable definition when a variable is generated
			if (generateVariable) {
				// The "pz_" prefix plus the assembler's unique id keeps temporary names distinct
				// within one generated class. The tertiary then refers to the value by this name.
				String tempVariableName = aContext.getFUA().getUniqueID("pz_");

				tertiaryBuffer.append(tempVariableName);

				// Example: a promoted type declared as "int", id pz_3 and code "a+1" give "int
				// pz_3 = a+1;" followed by a newline.
				primaryBuffer.append(variableType).append(' ').append(tempVariableName).append(" = ")
							.append(haveCode ? theCode :
																			varTypeJava.getDefault()).append(';');

				primaryBuffer.append('\n');
				setPrimary = true;

			// the primary holds only the myStepPage null check
			} else if (nullCheckRequired) {
				// With no variable, the primary holds only the null check and the tertiary carries
				// the expression text.
				tertiaryBuffer.append(haveCode ? theCode :
																						varTypeJava.getDefault());
				setPrimary = true;
				setDiagPrimary = true;
			} else {
				// The bare code is kept as the diagnostic primary only. The real primary is left
				// as it is, and callers use the tertiary for the value.
				primaryBuffer.append(theCode);
				tertiaryBuffer.append(haveCode ? theCode : varTypeJava.getDefault());
				setPrimary = false;
				setDiagPrimary = true;
				appendNLtoPrimary = true;
			}
		}	catch (RecognitionException recognitionException) {
			aContext.addError("PegaEL-InvalidExpression\t" + recognitionException.getMessage());
			oLog.info("Error occurred trying to generate code", recognitionException);
			return generatedCode;
		} finally {

			AntlrFactory.freeCodeGenerator(pegaELCodeGenerator);

			if (generatedCode != null) {
				if (setDiagPrimary) {
					// The diagnostic copy is taken before the newline is appended, so it holds the
					// code exactly as generated.
					generatedCode.setDiagnosticPrimary(new StringBuffer(primaryBuffer.substring(0, primaryBuffer.length())));
				}

				if (appendNLtoPrimary) {
					primaryBuffer.append('\n');
				}

				if (setPrimary) {
					generatedCode.setPrimary(new StringBuffer(primaryBuffer.substring(0, primaryBuffer.length())));
				}
				generatedCode.setTertiary(new StringBuffer(tertiaryBuffer.substring(0, tertiaryBuffer.length())));
			}

			StringBufferFactory.release(primaryBuffer);
			StringBufferFactory.release(tertiaryBuffer);
		}

		return generatedCode;
	}

	/**
	 * Generates a pretty and useful message from an exception
	 *
	 * @param aException the exception
	 * @param aExpression  an expression
	 * @return formatted message based on the Exception and the Expression
	 */
	private static String formatErrorMessage(Exception aException, String aExpression)
	{
		StringBuffer errorMsg = StringBufferFactory.acquire(512);
		errorMsg.append("PegaEL-InvalidExpression\t").append(aException.getMessage());
		// The cast assumes a RecognitionException; the only caller passes the recognizer wrapped
		// by a TokenStreamRecognitionException.
		int column = ((RecognitionException) aException).getColumn();

		// Keeps the column within the expression's end for the substring calls below.
		if (column <= aExpression.length())
		{
			String expression = aExpression;
			// Replacing '&' with '|' makes both && and || clause separators. Only the clause
			// around the error column is shown. Example: "a==1&&b=" with column 6 becomes
			// "a==1||b=", left "a==1||" and right "b=", so the message shows "b=".
			String replaced = expression.replace('&', '|');
			String strLeft   = replaced.substring(0, column);
			String strRight  = replaced.substring(column, replaced.length());

			int index = strLeft.lastIndexOf("||");
			errorMsg.append("\t");
			if (index >= 0)
				errorMsg.append(strLeft.substring(index + 2));
			else
				errorMsg.append(strLeft);

			if (strRight.indexOf("||") >= 0)
				errorMsg.append(strRight.substring(0, strRight.indexOf("||")));
			else
				errorMsg.append(strRight);
		}
		String result = errorMsg.substring(0,errorMsg.length());

		StringBufferFactory.release(errorMsg);
		return result;
	}

	/**
	 * Builds the code that throws an InvalidReferenceException when myStepPage,
	 * "the top stack page", is null.
	 *
	 * @param aExpression the expression in which we reference myStepPage
	 *
	 * @return the code that checks myStepPage for null
	 */
	private static String getMyStepPageCheckCode(String aExpression) {

		String formattedExpression = formatAsJavaString(aExpression);
		// The 256 extra characters allow for the fixed text of the generated if statement around
		// the expression.
		StringBuffer nullCheckCodeBuffer = StringBufferFactory.acquire(formattedExpression.length() + 256);

		// The expression goes inside a Java string literal in the generated throw, which is why it
		// is escaped first.
		nullCheckCodeBuffer.append("if (myStepPage == null) {\n").append("throw new InvalidReferenceException(\"").append(formattedExpression)
			.append("\", \"FUAInstance-NullMyStepPage\");\n")
			.append("}\n");


		String result = nullCheckCodeBuffer.substring(0, nullCheckCodeBuffer.length());

		StringBufferFactory.release(nullCheckCodeBuffer);

		return result;
	}

	/**
	 * Modifies the aExpression such that it can be embedded in java source
	 * without causing compilation failure.</p>
	 *
	 * @param aExpression a <code>java.lang.String</code> value
	 * @return a <code>java.lang.String</code> value
	 */
	public static String formatAsJavaString(String aExpression)
	{
		// The 16 extra characters leave room for the backslashes added before quotes.
		StringBuffer fixMessage = StringBufferFactory.acquire(aExpression.length()+16);
		char[] msgChars = aExpression.toCharArray();

		for (int idx = 0; idx < msgChars.length; idx++) {
			char ch = msgChars[idx];

			switch (ch) {
				case '\"': {
					// Example: a"b becomes a\"b, while a\"b is left unchanged because its quote
					// already follows a backslash.
					if ((idx > 0) && (msgChars[idx-1] != '\\') || (idx == 0))
					{
							// only put a \ in if it is either first char or preceeding char is not already a \
							fixMessage.append("\\\"");
					} else {
						// don't put a \ in front of it
						fixMessage.append("\"");
					}
				}
				break;

				case '\\': {
					// a backslash before a quote is kept single, as the quote case relies on it
					if ((idx + 1 < msgChars.length) && (msgChars[idx+1] == '\"')) {
						fixMessage.append('\\');
					} else {
						fixMessage.append("\\\\");
					}
				}
				break;

				case '\n': {
					fixMessage.append("\\n");
				}
				break;

				case '\r': {
					fixMessage.append("\\r");
				}
				break;

				default: {
					fixMessage.append(ch);
				}
				break;
			}
		}
		String result = fixMessage.substring(0,fixMessage.length());

		StringBufferFactory.release(fixMessage);

		return result;
	}

	/**
	 * Escapes quotes as formatAsJavaString does, and HTML-encodes <, > and &, so the result can
	 * sit inside a Java string that is later shown as HTML.
	 */
	public static String formatAsJavaAndHTMLString(String aExpression){
			StringBuffer fixMessage = StringBufferFactory.acquire(aExpression.length() + 64);
			char[] msgChars = aExpression.toCharArray();

			for (int idx = 0; idx < msgChars.length; idx++) {
					char ch = msgChars[idx];

					switch (ch) {

							// Quotes are escaped for Java as in formatAsJavaString;
							// <, > and & are HTML encoded

							case ('\"') : {
									if ((idx > 0) && (msgChars[idx-1] != '\\') || (idx == 0)){
											fixMessage.append("\\\"");

									} else {
											fixMessage.append("\"");
									}
							} break;

							case ('<') : {
									fixMessage.append("&lt;");
							} break;

							case ('>') : {
									fixMessage.append("&gt;");
							} break;

							// Characters from the expression are encoded once each, so the '&' in
							// the added entities is never re-encoded.
							case ('&') : {
									fixMessage.append("&amp;");
							} break;


							default:
									{
											fixMessage.append(ch);
									}
									break;
					}
			}
			String result = fixMessage.substring(0,fixMessage.length());

			StringBufferFactory.release(fixMessage);

			return result;
	}
}// end FUAJavaGenerateHelper
