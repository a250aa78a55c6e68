package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a class which serves as a repository for the various utility methods
 * which support the code generation, but are generally doing interpretation and
 * validation of an expression, not directly working on generating code.
 */
public class CodeGenSupport
{
  private static final String VERSION = ModuleVersion.register( "$Id: CodeGenSupport.java 100807 2014-08-08 17:09:35Z MPoe $" );

  /**
   * Logger
   */
  private static final LogHelper        oLog    = new LogHelper( CodeGenSupport.class );

  public static TypeCodesJavaImpl determineVariableType( AssemblyContext        aContext,
                                                         PRNodeInfo     aNodeInfo,
                                                         StringBuffer           aCode )
  {
    boolean haveExpectedTypeInfo = aContext.hasExpectedTypeInfo();
    // The native type is used whenever no expected-type information exists or no expected Java
    // type was set.
    boolean useNativeType = !haveExpectedTypeInfo
                            || aContext.getExpectedJavaType() == null;

    TypeCodesValueForm valueForm = aNodeInfo.getValueForm();
    TypeCodesJavaImpl varTypeJava = aNodeInfo.getPromotedJavaType();
    
    // this follows the variable type logic in shouldGenerateVariable, because naming clipboard variables should be consistent with them.
    if (!haveExpectedTypeInfo ||
        (useNativeType && (valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)))
    {
      varTypeJava = TypeCodesJavaImpl.CLIPBOARD_PROPERTY;
    }
    else if (varTypeJava == TypeCodesJavaImpl.UNKNOWN)
    {
      // A null aCode skips the error text but still falls back to OBJECT, so the caller always
      // gets a usable type.
      if (aCode != null)
      {
        
        List messageList = aContext.getErrorList();
        String defaultMessage = "Trying to define variable with unknown Java type";
        
        aCode.append(generateUnresolvedAssemblyError(null, messageList, defaultMessage));
      }
      varTypeJava = TypeCodesJavaImpl.OBJECT;
    }
    else if (varTypeJava == null)
    {
      varTypeJava = TypeCodesJavaImpl.OBJECT;
    }
    return varTypeJava;
  }
  
  public static String generateUnresolvedAssemblyError(String aExpression, List aMessageList, String aDefaultMessage)
  {
    // the expression may be unavailable; it is only passed directly into a throwUnresolvedAssemblyError() call.
    String theExpression = aExpression == null ? "" : aExpression;
          
    //TODO: possibly add tokens for these so that users could have it localized?
    String theErrors = CodeGenSupport.getErrorMessagesAsString( aMessageList, aDefaultMessage, true, false );
    // The escaped form is placed inside a Java string literal, while the unescaped form goes into
    // a block comment.
    String theErrorsQuoted = CodeGenSupport.getErrorMessagesAsString( aMessageList, aDefaultMessage, true, true );
    
    /*
     * The code we're creating will look like this:
      /*
       * Unexpected operator or operand PCG0063I at 'a'
       *  a.1
       *+/
      com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(
          "==StartError==<br>\n  =ExceptionType=BelvaRex:PCG0063I\n  =Message=ANTLR Parsing Error\n  =Details=[Unexpected operator or token to the right of: a]<br>\n  a\n==EndError==",
          this);
     */

    StringBuilder buf = StringBuilderFactory.acquire( theErrors.length() + theErrorsQuoted.length() + theExpression.length() + 128 );
    // The outer braces make the generated code a self-contained block statement.
    buf.append( "{\n/*\n" ).append( theErrors );
    if (aExpression != null)
    {
      buf.append("\n").append(aExpression);
    }
    buf.append("\n*/\n")
      .append( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" )
      .append( theErrorsQuoted )
      .append("\",this);\n}\n");

    return StringBuilderFactory.exchangeForString(buf);
    
  }


  /**
   * Retrieve a string representation of all the errors that have been seen
   * during translation process.
   * 
   * @param aFormatted
   *          Boolean indicating if the error messages should be formatted
   *          through the message evaluator. If false, non-formatted messages
   *          will be returned as a concatenated list using newline as a
   *          separator.
   * @param aMessageList
   *          A list of error messages, appropriate text will be returned
   *          depending what the underlying errors encountered by antlr are.
   * @param aDefaultMessage
   *          A default error message to be returned in cases when there is no
   *          explicit error message for the error.
   * @param aEscapeQuotes
   *          Boolean indicating that all double quote characters returned in
   *          the error message string should be escaped ('\x'). This is also
   *          true of new lines, users should always leave it the default true
   *          value unless want a very particular look such as a string that is
   *          used in a log statement.
   * 
   * @return
   *          String representation of the errors; if there are no errors the
   *          default message is used, or an empty string if that is empty too
   */
  public static String getErrorMessagesAsString( List     aMessageList,
                                                 String   aDefaultMessage,
                                                 boolean  aFormatted,
                                                 boolean  aEscapeQuotes )
  {
    List messages = aMessageList;

    // With no messages, the default message is used. If that is empty too, the result is ""
    // without consulting the message evaluator.
    if ( messages == null || messages.isEmpty() )
    {
      if ( aDefaultMessage == null || aDefaultMessage.length() == 0 )
      {
        return "";
      }

      messages = new ArrayList( 1 );
      messages.add( aDefaultMessage );
    }

    String theMessage = "";

    if ( aFormatted )
    {
      // The formatted path depends on the current thread being an IPRThread; any other
      // ThreadContainer content makes the cast fail.
      theMessage = ((IPRThread)ThreadContainer.get()).getMessageEvaluator().getRuleMessage( messages );
    }
    else
    {
      // The initial capacity allows about 132 characters per message; this only sizes the builder
      // and does not limit length.
      StringBuilder theErrors = StringBuilderFactory.acquire( messages.size() * 132 );

      for ( Iterator errMsgIterator = messages.iterator(); errMsgIterator.hasNext(); )
      {
        if ( theErrors.length() > 0 )
        {
          theErrors.append( '\n' );
        }

        theErrors.append( (String)errMsgIterator.next() );
      }

      theMessage = StringBuilderFactory.exchangeForString( theErrors );
    }

    if ( aEscapeQuotes && theMessage.length() > 0 )
    {
      // only use the first portion of a multiline error message
      int n = theMessage.indexOf( "==StackTrace==" );
      // A marker at index 0 is ignored, so a message that starts with it keeps the whole text.
      if ( n > 0 )
      {
        theMessage = theMessage.substring( 0, n );
      }
      // now some encoding
      StringBuilder fixMessage = StringBuilderFactory.acquire( theMessage.length() + 64 );
      char[] msgChars = theMessage.toCharArray();
      for ( int idx = 0; idx < msgChars.length; idx++ )
      {
        char ch = msgChars[idx];
        switch ( ch )
        {
          case '"':
          {
            // A quote already preceded by a backslash is left as it is. For example, a"b becomes
            // a\"b, while a\"b stays the same.
            if ( ( idx > 0 && msgChars[idx - 1] != '\\' ) || ( idx == 0 ) )
            {
              fixMessage.append( "\\\"" );
            }
            else
            {
              fixMessage.append( "\"" );
            }
            break;
          }
          case '\n':
          {
            // A newline ends the current literal and starts a new one joined by +, so the
            // generated Java never has a raw newline inside a string.
            fixMessage.append( "\" + \n \" " );
            break;
          }
          case '\r':
          {
            // For CRLF only the \n is turned into the join, giving one break; a lone \r is handled
            // like a newline.
            if ( idx + 1 < msgChars.length && ( msgChars[idx + 1] == '\n' ) )
            {
              // we will catch the \n on the next loop
            }
            else
            {
              fixMessage.append( "\" + \n \" " );
            }
            break;
          }
          default:
          {
            fixMessage.append( ch );
            break;
          }
        }
      }

      theMessage = StringBuilderFactory.exchangeForString( fixMessage );
    }

    return theMessage;
  }
  
  /**
   * Returns a code segment that to be used in the null check on the
   * StepPage.
   * 
   * (Most expressions are relative to StepPage.)
   * 
   * @param aExpression
   */
  public static String getMyStepPageCheckCode( String aExpression )
  {
    String formattedExpression = FUAJavaGenerateHelper.formatAsJavaString( aExpression );

    StringBuilder nullCheckCodeBuffer = StringBuilderFactory.acquire( formattedExpression.length() + 256 );
    
    nullCheckCodeBuffer.append( "if (myStepPage == null) {\n" )
        .append( "throw new InvalidReferenceException(\"" )
        .append( formattedExpression )
        .append( "\", \"FUAInstance-NullMyStepPage\");\n" )
        .append( "}\n" );

    // The text is copied out before the builder is released back to the factory.
    String result = nullCheckCodeBuffer.substring( 0, nullCheckCodeBuffer.length() );
    StringBuilderFactory.release( nullCheckCodeBuffer );
    return result;
  }

  public static boolean shouldGenerateVariable( AssemblyContext        aContext,
                                                PRNodeInfo     aNodeInfo,
                                                boolean                aPreferVariable )
  {
    //TODO: tweak some types, this is working for the most part but we're probably still
    //having some variables generated which aren't necessary. Case in point:
    /*
      {long -2--21474703763615}
      {long -3--3}
    */
    boolean generateVariable = true;     
    boolean haveExpectedTypeInfo = aContext.hasExpectedTypeInfo();
    
    TypeCodesValueForm type = aNodeInfo.getValueForm();
    boolean variableRequired = aPreferVariable;
    
    if (aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.STRING
        && aNodeInfo.getJavaType() == TypeCodesJavaImpl.STRING
        && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      // Only an expression made up of exactly the empty string literal "" skips the variable; any
      // other string value defers to aPreferVariable.
      if ("\"\"".equals(aContext.getExpression()))
      {
        generateVariable = false;
      }
      else
      {
        generateVariable = variableRequired;
      }
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.BOOLEAN
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.BOOLEAN
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.INT
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.INT
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.LONG
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.LONG
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.DOUBLE
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.DOUBLE
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.BIG_DECIMAL
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.BIG_DECIMAL
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    else if (aNodeInfo.getJavaType() == TypeCodesJavaImpl.CHAR
             && aNodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.CHAR
             && type != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    
    // for local vars and function params, we MUST name them so that user code inside a DT works.
    if (type == TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE ||
        type == TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE)
    {
      generateVariable = variableRequired;
    }
    
    // A void result can never be assigned, so no variable is made; this takes precedence over the
    // checks above.
    if( aNodeInfo.getJavaType() == TypeCodesJavaImpl.VOID )
    {
      generateVariable = false;
    }
    
    // With a name-only reference in force, this overrides all other choices and no variable is
    // made.
    if (haveExpectedTypeInfo && aContext.getRefNameOnly())
    {
      generateVariable = false;
    }

    return generateVariable;
  }
}
