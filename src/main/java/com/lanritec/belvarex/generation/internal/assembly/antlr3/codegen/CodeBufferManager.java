package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This class manages the buffers used to generate expressions. It keeps an
 * expression buffer (StringBuilder) for each recursive call and provides access
 * to the manager the LHS and RHS as both those types of buffers being managed
 * simultaneously. When the CodeBufferManager is constructed an initial buffer
 * is created. For every sub-expression a new buffer is pushed for use and then
 * either popped for the final result or discarded if the result is interim.
 *
 */
public class CodeBufferManager
{
  private static final String             VERSION = ModuleVersion.register( "$Id: CodeBufferManager.java 69724 2013-09-24 19:19:02Z JDoe $" );

  /**
   * The code template for NO_LHS indicates that the code buffer will not be
   * popped and that code will only be using the RHS buffer.
   */
  private static final String             NO_LHS  = "<NO_LHS>";

  /**
   * Internal class representing an expression being generated and the injected
   * code for it and variable type.
   */
  private class ExpressionEntry
  {
    protected final String            variableName;
    protected final StringBuilder     expression;
    protected final TypeCodesJavaImpl variableType;

    public ExpressionEntry( String           aVariableName,
                            TypeCodesJavaImpl aExpressionType )
    {
      variableName = aVariableName;
      expression = new StringBuilder();
      variableType = aExpressionType;
    }

    public void append( String aSnippet )
    {
      expression.append( aSnippet );
    }
  }

  /**
   * The LHS buffer is for injected lookup expressions for this expression. The
   * RHS buffer is the current sub-expression.
   */
  private List<String>                  codeLines;
  private Stack<ExpressionEntry> expressionStack;

  /**
   * Create a new instance pushing a new buffer for the initial expression.
   * 
   * @param aExpectedType
   */
  public CodeBufferManager( TypeCodesJavaImpl aExpectedType )
  {
    this.codeLines = new ArrayList<String>();
    this.expressionStack = new Stack<ExpressionEntry>();

    pushNewBuffer( NO_LHS, aExpectedType );
  }

  /**
   * Stash the code and begin a new sub-expression.
   * 
   * @param aVariableName
   * @param aExpressionType
   */
  public void pushNewBuffer( String            aVariableName,
                             TypeCodesJavaImpl aExpressionType )
  {
    ExpressionEntry expressionEntry = new ExpressionEntry( aVariableName,
                                                           aExpressionType );
    expressionStack.push( expressionEntry );
  }

  /**
   * Assemble the code for the expression currently in progress and add that to
   * as a new line. The buffer is then popped.
   */
  public void popBuffer()
  {
    // Pops with no guard; the caller must have a matching push, or an EmptyStackException escapes.
    // The constructor's initial entry counts toward the stack depth.
    ExpressionEntry expressionEntry = expressionStack.pop();

    String variableType = expressionEntry.variableType.getDeclaration();

    // The 6 extra characters cover the " ", " = " and ";\n" separators (1 + 3 + 2), so the builder
    // never has to grow.
    StringBuilder code = new StringBuilder( expressionEntry.expression.length()
                                            + variableType.length()
                                            + expressionEntry.variableName.length()
                                            + 6 );

    // Produces a declaration such as "int v1 = a + b;\n". The variable name is used as given, so
    // an entry pushed with NO_LHS would print that marker as its name.
    code.append( variableType ).append( " " )
        .append( expressionEntry.variableName ).append( " = " )
        .append( expressionEntry.expression ).append( ";\n" );

    codeLines.add( code.toString() );
  }

  /**
   * Use the code as an independent statement
   */
  public void popBufferAsStatement()
  {
    // Unlike popBuffer, no type or variable name is written; the raw expression becomes its own
    // line with one newline added.
    ExpressionEntry expressionEntry = expressionStack.pop();

    StringBuilder code = new StringBuilder( expressionEntry.expression.length()
                                            + 1 );

    code.append( expressionEntry.expression ).append( "\n" );

    codeLines.add( code.toString() );
  }

  /**
   * Move the current sub-expression into the lookup code and start a fresh
   * buffer of the same type. The last piece of code is only parts of the
   * expression and not to be considered as a separate line of code.
   */
  public void emitBufferContent()
  {
    // The stack depth stays the same: the entry is replaced by an empty NO_LHS entry of the same
    // type. The text is added without a trailing newline.
    ExpressionEntry expressionEntry = expressionStack.pop();
    TypeCodesJavaImpl variableType = expressionEntry.variableType;

    // No newline is added, so the next line in codeLines continues on the same output line.
    codeLines.add(expressionEntry.expression.toString());
    pushNewBuffer( NO_LHS, variableType );

  }

  /**
   * Test for an empty current expression. This would typically be used to
   * determine if a sign is being used in a number expression and no variable.
   * 
   * @return boolean indicating an empty expression.
   */
  public boolean isCurrentExpressionEmpty()
  {
    // Assumes the stack is never empty; after the initial entry has been popped, this throws
    // EmptyStackException.
    return expressionStack.peek().expression.length() == 0;
  }

  /**
   * Test if the current sub-expression ends with a specified suffix.
   * 
   * @param aSuffix
   * @return boolean indicating where the expression ends with the suffix
   */
  public boolean doesCurrentExpressionEndWith( String aSuffix )
  {
    String exp = expressionStack.peek().expression.toString();

    return exp.endsWith( aSuffix );
  }

  /**
   * Test if the current expression is top-level to distinguish between an
   * initial empty buffers top-level.
   * 
   * @return boolean value indicating if the expression is top-level.
   */
  public boolean isTopLevelExpression()
  {
    // Depth 1 means only the constructor's initial buffer is on the stack, so no sub-expression is
    // open.
    return expressionStack.size() == 1;
  }

  /**
   * Retrieve the expected resultant type of the current in-progress expression.
   * Normally this would be the type of the top of the stack.
   * 
   * @return enum value indicating the type of the current in-progress
   *         expression.
   */
  public TypeCodesJavaImpl getExpectedType()
  {
    return expressionStack.peek().variableType;
  }

  /**
   * Append new code fragment to the current expression.
   * 
   * @param aSnippet
   */
  public StringBuilder append( String aSnippet )
  {
    // The live builder is returned, not a copy; caller changes to it go straight into the current
    // expression.
    StringBuilder exp = expressionStack.peek().expression;
    exp.append( aSnippet );
    return exp;
  }

  /**
   * Append new code fragment to the current expression.
   * 
   * @param aSnippet
   */
  public StringBuilder append( StringBuilder aSnippet )
  {
    StringBuilder exp = expressionStack.peek().expression;
    exp.append( aSnippet );
    return exp;
  }

  /**
   * Strip out characters from the current expression starting a specified place
   * before the end.
   * 
   * @param aOffset
   */
  public StringBuilder removeFormEnd( int aOffset )
  {
    StringBuilder exp = expressionStack.peek().expression;
    // aOffset must be between 0 and the current length. For example, with length 10 and offset 3,
    // characters 7 to 9 are removed. A larger offset gives a negative start and delete throws.
    int end = exp.length();
    exp.delete( end - aOffset, end );
    return exp;
  }

  /**
   * Returns the accumulation of previous generated expression not part of the
   * sub-expression.
   */
  public String getLookupExpressions()
  {
    StringBuilder result = new StringBuilder();
    // Lines are joined with no separator, so each line must carry its own newline, as popBuffer
    // and popBufferAsStatement do.
    for ( String codeLine : codeLines )
    {
      result.append( codeLine );
    }

    return result.toString();
  }

  /**
   * Retrieve the current in-progress sub-expression
   */
  public String getRHSExpression()
  {
    // Only the top entry is read; text in lower, still-open buffers is not included.
    return expressionStack.peek().expression.toString();
  }
}
