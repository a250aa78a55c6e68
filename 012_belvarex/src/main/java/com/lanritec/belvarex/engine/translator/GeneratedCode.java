package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This class is returned by code generator that generate Java code from BPM Rule Method expression.
 *
 */
public class GeneratedCode
  implements CodeGenerator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register( "$Id: GeneratedCode.java,v 1.36 2006/04/26 21:10:38 devuser Exp $" );

/** 
 *  Error messages collected while generating the code.
 */
  private List mErrorMessages = null;

/** Holds the Java type of the generated expression.
 */
  private TypeCodesJava mJavaType = TypeCodesJava.UNKNOWN;

/** Holds the BPM Property type (data type) of the generated expression.
 */
  private TypeCodesPega mPegaType = TypeCodesPega.UNKNOWN;

/** Holds the mode of the generated expression.
 */
  private char mMode = '?';

/** Holds the primary generated Java expression.
 *
 */
  private StringBuffer mPrimary = null;
  private StringBuffer mDiagnosticPrimary = null;

/** Holds the secondary generated Java code.
 */
  private StringBuffer mSecondary = null;

/** Holds the tertiary generated Java code.
 *
 */
  private StringBuffer mTertiary = null;

/** Holds a flag (code) that explains how the generated code can be used for execution.
 *
 */
  private int mGeneratedType = 4;

/** Holds property info for the expression.
 *
 *  Can be null.
 *
 */
  private ImmutablePropertyInfo mPropInfo = null;
  private ClassInfo mClassInfo = null;

/** In case expression references single property then the property name is stored in this member.
 *
 */
  private String mPropName = "";

/** Indicates the value of the expression must be held in a variable.
 */
  private boolean mMustHaveVariable = false;

/** Indicates the generation produced an unresolved Assembly Error. 
 */
  private boolean mHasUnresolvedAssemblyError = false;

/** List of references made by the expression.
 */
  private List mDeclarativeReferences = null;

/** boolean that indicates whether only the reference name was requested.
 */
  private boolean mRefNameOnly = false;

/** Whether processing is in ifpresent() function's parameter.
 */
  private boolean mUseIfPresent = false;

/** Whether a P&C lookup is forced.
 */
  private boolean mForcePAndCLookup = false;

/* Shared read-only instances for the common expected types.
 */
  private static final GeneratedCode oExpectedTypeStringGenCode
    = new ReadOnlyGeneratedCode( TypeCodesJava.STRING.getName(),
                                 TypeCodesPega.TEXT.getRulesType(),
                                 's', 4,
                                 false );

  /**
   * These four instances are shared by every caller of the static getters below, so no caller may
   * treat one as its own. They differ only in the Java type and in the must-have-variable flag.
   */
  private static final GeneratedCode oExpectedTypeStringWithVariableGenCode
    = new ReadOnlyGeneratedCode( TypeCodesJava.STRING.getName(),
                                 TypeCodesPega.TEXT.getRulesType(),
                                 's', 4,
                                 true );

  private static final GeneratedCode oExpectedTypeBooleanGenCode
    = new ReadOnlyGeneratedCode( TypeCodesJava.BOOLEAN.getName(),
                                 TypeCodesPega.TRUEFALSE.getRulesType(),
                                 's', 4,
                                 false );

  private static final GeneratedCode oExpectedTypeBooleanWithVariableGenCode
    = new ReadOnlyGeneratedCode( TypeCodesJava.BOOLEAN.getName(),
                                 TypeCodesPega.TRUEFALSE.getRulesType(),
                                 's', 4,
                                 true );


  /**
   * Constructor for the generator object
  */
  public GeneratedCode()
  {
  }

/** Constructor for GeneratedCode object.

   @param aJavaType holds the Java type name.
   @param aPegaType holds the BPM data type.
   @param aMode holds the mode.
   @param aGeneratedType holds a flag (code) that explains how the generated code can be used for execution.
   @param aMustHaveVariable indicates the value of the expression must be held in a variable.
*/
  public GeneratedCode( String aJavaType,
                        char aPegaType,
                        char aMode,
                        int aGeneratedType,
                        boolean aMustHaveVariable )
  {
    mJavaType = TypeCodesJava.getFromName( aJavaType );
    mPegaType = TypeCodesPega.getFromPropertyInfoType( aPegaType );
    mMode = aMode;
    mMustHaveVariable = aMustHaveVariable;

    // 4 is also the field's default, so passing 4 leaves mGeneratedType unchanged and any other
    // value replaces it.
    if ( aGeneratedType != 4 )
    {
      mGeneratedType = aGeneratedType;
    }
  }

/**
 * returns the error messages found 
 * @return List a list of error messages or null if none were found
*/
  public List getErrorMessages()
  {
    return mErrorMessages;
  }

/**
  @param aFormatted whether need user formatted message
  @param aEscapeQuotes whether quotes are to be escaped
  @return formated string error messages separated by newline
*/
  public String getErrorMessagesAsString( boolean aFormatted, boolean aEscapeQuotes )
  {
    // A null list and an empty list both give "", so a caller cannot tell them apart from this
    // result.
    if ( ( mErrorMessages == null ) 
    || ( mErrorMessages.size() == 0 )
       ) 
    {
      return "";
    }

    String theMessage = "";

    if ( aFormatted )
    {
      // The formatted path needs the current thread to be a PRThreadImpl, or the cast throws
      // ClassCastException.
      theMessage = ( (PRThreadImpl)ThreadContainer.get() ).getMessageEvaluator().getRuleMessage( mErrorMessages );
    }
    else
    {
      StringBuffer theErrors = new StringBuffer();
      List errorMessages = mErrorMessages;
      if ( errorMessages.size() != 0 )
      {
        // Messages are joined by '\n' with no trailing newline, so ["a","b"] gives "a\nb". Every
        // element must be a String.
        for ( Iterator errMsgIterator = errorMessages.iterator() ; errMsgIterator.hasNext() ; )
        {
          if ( theErrors.length() > 0 )
          {
            theErrors.append( '\n' );
          }
          theErrors.append( (String)errMsgIterator.next() );
        }
      }

      theMessage = theErrors.toString();
    }

    if ( ( aEscapeQuotes )
      && ( theMessage.length() > 0 ) 
       ) 
    {
      // The result is meant to sit inside a Java string literal. Each line break closes the
      // literal, adds " + " and a newline, then reopens it, so a\nb becomes a" + \n " b.
      StringBuffer fixMessage = new StringBuffer( theMessage.length() );

      char[] msgChars = theMessage.toCharArray();

      for ( int idx = 0; idx < msgChars.length; idx++ ) 
      {
        char ch = msgChars[ idx ];

        switch( ch ) 
        {
        // A \r\n pair gives one break, at the \n, and a lone \r gives one break of its own.
        case '\r':
          //
          // A carriage return followed by a new line is broken only once, at the new line
          if ( idx + 1 >= msgChars.length || msgChars[ idx + 1 ] != '\n')
          {
            fixMessage.append("\" + \n \" ");
          }
          break;
        case '\n':
          fixMessage.append("\" + \n \" ");
          break;

        // A quote already preceded by a backslash is copied as is; any other quote is escaped, so
        // say "x" becomes say \"x\".
        case '"':
          if ( ( idx > 0 && msgChars[ idx - 1 ] != '\\' ) 
            || ( idx == 0 ) 
           )
          {
            fixMessage.append( "\\\"" );
          }
          else 
          {
            fixMessage.append( "\"" );
          }
          break;

        default: 
          fixMessage.append(ch);
          break;
        }
      }

      theMessage = fixMessage.toString();
    }

   return theMessage;
  }

/**
 * returns the generatedtype found
 * @return int
*/
  public int getGeneratedType()
  {
    return mGeneratedType;
  }

/**
 * returns the javatype found
 * @return String
 */
  public String getJavaType()
  {
    // A null type gives null here, but '?' from getPegaType and "PropertyInfo.TYPE_UNKNOWN" from
    // getPropertyInfoName.
    return mJavaType == null ? null : mJavaType.getName();
  }

/** Returns the Java type code.
 */
  public TypeCodesJava getTSJavaType()
  {
    return mJavaType;
  }

/**
 * returns the mode found
 * @return char
*/
  public char getMode()
  {
    return mMode;
  }

/**
 * returns the pegatype found
 * @return char
 */
  public char getPegaType()
  {
    return mPegaType == null ? '?' : mPegaType.getRulesType();
  }

/**
 * returns the name of the pegatype found
 * @return String
 */
  public String getPegaTypeName()
  {
    return mPegaType == null ? null : mPegaType.getName();
  }

/**
 * returns the pegatype found in terms of PropertyInfo attribute
 * @return String
 */
  public String getPropertyInfoName()
  {
    return mPegaType == null ? "PropertyInfo.TYPE_UNKNOWN" : mPegaType.getPropertyInfoName();
  }

/**
 * returns the pegatype found
 * @return TypeCodesPega
 */
  public TypeCodesPega getTSPegaType()
  {
    return mPegaType;
  }

/**
 * returns the primary found
 * @return String
 */
  public String getPrimary()
  {
    // Each of these getters returns "" rather than null when no buffer was set.
    return ( mPrimary != null ) ? mPrimary.toString() : "";
  }

/**
 * returns the diagnostic primary found
 * @return String
 */
  public String getDiagnosticPrimary()
  {
    return ( mDiagnosticPrimary != null ) ? mDiagnosticPrimary.toString() : "";
  }

/**
 * returns the secondary found
 * @return String
 */
  public String getSecondary()
  {
    return ( mSecondary != null ) ? mSecondary.toString() : "";
  }

/**
 * returns the tertiary found
 * @return String
 */
  public String getTertiary()
  {
    return ( mTertiary != null ) ? mTertiary.toString() : "";
  }

/** getPropInfo
   @return ImmutablePropertyInfo
*/
  public ImmutablePropertyInfo getPropInfo()
  {
    return mPropInfo;
  }

/** getClassInfo
   @return ClassInfo
*/
  public ClassInfo getClassInfo()
  {
    return mClassInfo;
  }

/** getPropName
   @return String
*/
  public String getPropName()
  {
    return mPropName;
  }


  /** getRefNameOnly
   @return boolean
*/
  public boolean getRefNameOnly()
  {
    return mRefNameOnly;
  }

/** sets the mErrorMessages 
   @param aErrorMessages list of error messages
*/
  public void setErrorMessages( List aErrorMessages )
  {
    // The list is kept by reference, so later calls to addErrorMessage and addErrorMessages also
    // change the caller's list.
    mErrorMessages = aErrorMessages;
  }

/** 
  @param aMessages List of error messages to add
*/
  public void addErrorMessages( List aMessages )
  {
    if ( ( aMessages == null )
      || ( aMessages.size() == 0 ) 
       )
    {
      return;
    }

    if ( mErrorMessages == null )
    {
      // The new list gets ten slots beyond the incoming messages, leaving room for later
      // additions.
      mErrorMessages = new ArrayList( aMessages.size() + 10 );
    }

    mErrorMessages.addAll( aMessages );
  }

/** adds the message to the mErrorMessages 
   @param aMessage String  error message 
*/
  public void addErrorMessage( String aMessage )
  {
    // Null and empty messages are dropped without notice.
    if ( ( aMessage == null )
      || ( aMessage.length() == 0 ) 
       ) 
    {
      return;
    }

    if ( mErrorMessages == null )
    {
      mErrorMessages = new ArrayList( 16 );
    }

    mErrorMessages.add( aMessage );
  }

/**
 * sets the generatedtype that was found
 * @param aGeneratedType int
*/
  public void setGeneratedType( int aGeneratedType )
  {
    mGeneratedType = aGeneratedType;
  }

/**
 * sets the javatype that was found
 * @param aJavaType String
*/
  public void setJavaType( String aJavaType )
  {
    // A null name is ignored and the previous type is kept. The TypeCodesJava overload, by
    // contrast, stores null.
    if ( aJavaType != null )
    {
      mJavaType = TypeCodesJava.getFromName( aJavaType );
    }
  }

/** Sets (initializes) Java Type data type.
 *  @param aJavaType java type to be set.
 */
  public void setJavaType( TypeCodesJava aJavaType )
  {
    mJavaType = aJavaType;
  }

/**
 * sets the mode that was found
*  @param aMode char
 */
  public void setMode( char aMode )
  {
    mMode = aMode;
  }

/**
 * sets the pegatype that was found
 * @param aPegaType char
*/
  public void setPegaType( char aPegaType )
  {
    mPegaType = TypeCodesPega.getFromPropertyInfoType( aPegaType );
  }

/**
 * sets the pegatype that was found
 * @param aPegaType String
*/
  public void setPegaType( String aPegaType )
  {
    mPegaType = TypeCodesPega.getFromName( aPegaType );
  }

/** Sets PegaType (initializes) BPM data type.
 *  @param aPegaType data type to be set.
 */
  public void setPegaType( TypeCodesPega aPegaType )
  {
    mPegaType = aPegaType;
  }

/**
 * sets the primary that was found; the diagnostic primary is set to the same buffer
*  @param aPrimary StringBuffer
 */
  public void setPrimary( StringBuffer aPrimary )
  {
    // Both fields point to the same buffer, so appending to one shows in the other. Call
    // setDiagnosticPrimary afterwards to keep them apart.
    mPrimary = aPrimary;
    mDiagnosticPrimary = aPrimary;
  }

/**
 * sets the diagnostic primary
*  @param aPrimary StringBuffer
 */
  public void setDiagnosticPrimary( StringBuffer aPrimary )
  {
    mDiagnosticPrimary = aPrimary;
  }

/**
 * sets the secondary that was found
*  @param aSecondary StringBuffer
 */
  public void setSecondary( StringBuffer aSecondary )
  {
    mSecondary = aSecondary;
  }

/**
 * sets the tertiary that was found
*  @param aTertiary StringBuffer
 */
  public void setTertiary( StringBuffer aTertiary )
  {
    mTertiary = aTertiary;
  }

/**
 * sets the propinfo that was found
 * @param aPropInfo ImmutablePropertyInfo
*/
  public void setPropInfo( ImmutablePropertyInfo aPropInfo )
  {
    mPropInfo = aPropInfo;
  }

/**
 * sets the classinfo that was found
 * @param aClassInfo ClassInfo
*/
  public void setClassInfo( ClassInfo aClassInfo )
  {
    mClassInfo = aClassInfo;
  }

/**
 * sets the prop name or reference that was found
 * @param aPropName String
*/
  public void setPropName( String aPropName )
  {
    mPropName = aPropName;
  }

  /** getMustHaveVariable indicates the value of the expression must be held in a variable.
   *  @return boolean
   */
  public boolean getMustHaveVariable()
  {
    return mMustHaveVariable;
  }

/** Sets whether the value of the expression must be held in a variable.
 */
  public void setMustHaveVariable( boolean aValue )
  {
    mMustHaveVariable = aValue;
  }

  /** getHasUnresolvedAssemblyError indicates the parser produced unresolved Assembly Error.
   @return boolean
   */
  public boolean getHasUnresolvedAssemblyError()
  {
    return mHasUnresolvedAssemblyError;
  }

/** Parser sets it to true to indicate unresolved assembly error.
 */
  public void setHasUnresolvedAssemblyError( boolean aValue )
  {
    mHasUnresolvedAssemblyError = aValue;
  }

/**
 * gets list of references made by the expression
 * @return List
*/
  public List getDeclarativeReferences()
  {
    return mDeclarativeReferences;
  }

/**
 * sets list of references made by the expression
*  @param aList List
 */
  public void setDeclarativeReferences( List aList )
  {
    mDeclarativeReferences = aList;
  }

/** Sets whether only the reference name is requested.
 */
  public void setRefNameOnly( boolean aValue )
  {
    mRefNameOnly = aValue;
  }

/**
 * Returns string representation of generator object
   @return String
*/
  public String toString()
  {
    StringBuffer returnValue = new StringBuffer();
    // The dump leaves out the property, class, reference and flag fields.
    returnValue.append( "mErrorMessages :" ).append( mErrorMessages == null ? "" : String.valueOf( mErrorMessages ) ).append( "\n" );
    returnValue.append( "mJavaType :" ).append( mJavaType == null ? "?" : mJavaType.getName() ).append( "\n" );
    returnValue.append( "mPegaType :" ).append( mPegaType == null ? "?" : mPegaType.getName() ).append( "\n" );
    returnValue.append( "mMode :" ).append( mMode ).append( "\n" );

    if ( mPrimary != null )
    {
      returnValue.append( "mPrimary :" ).append( mPrimary.toString() ).append( "\n" );
    }
    if ( mSecondary != null )
    {
      returnValue.append( "mSecondary :" ).append( mSecondary.toString() ).append( "\n" );
    }
    if ( mTertiary != null )
    {
      returnValue.append( "mTertiary :" ).append( mTertiary.toString() ).append( "\n" );
    }
    returnValue.append( "mGeneratedType :" ).append( mGeneratedType ).append( "\n" );

    return returnValue.toString();
  }

/** Returns the shared read-only generated code for a string expression.
 */
  public static GeneratedCode getStringTypeInstance()
  {
    return oExpectedTypeStringGenCode;
  }

/** Returns the shared read-only generated code for a string expression
 *  that must be held in a variable.
 */
  public static GeneratedCode getStringTypeWithVariableInstance()
  {
    return oExpectedTypeStringWithVariableGenCode;
  }

/** Returns the shared read-only generated code for a true/false expression.
 */
  public static GeneratedCode getBooleanTypeInstance()
  {
    return oExpectedTypeBooleanGenCode;
  }

/** Returns the shared read-only generated code for a true/false expression
 *  that must be held in a variable.
 */
  public static GeneratedCode getBooleanTypeWithVariableInstance()
  {
    return oExpectedTypeBooleanWithVariableGenCode;
  }

  public boolean getUseIfPresent()
  {
    return mUseIfPresent;
  }

  public void setUseIfPresent( boolean aUseIfPresent )
  {
    mUseIfPresent = aUseIfPresent;
  }

/** Sets whether a P&C lookup is forced.
 */
  public void setForcePAndCLookup( boolean aForcePAndCLookup )
  {
    mForcePAndCLookup = aForcePAndCLookup;
  }

/** Whether a P&C lookup is forced.
 */
  public boolean getForcePAndCLookup( )
  {
    return mForcePAndCLookup;
  }
} // GeneratedCode
