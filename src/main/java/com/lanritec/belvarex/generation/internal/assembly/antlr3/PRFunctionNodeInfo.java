/*
 * Holds what the parser and generator know about one function call: its rule set, library,
 * function name, formal and actual parameters, return type and intrinsic data. The second
 * getInstance builds a node straight from parsed call text and stores a readable form of the call
 * as the node text. The other fields are filled later through setters. getSignature and
 * sameFunctionSignature identify a function by rule set, library, name and the Java types of its
 * formal parameters. toString, toString(int), describe and generateAnalysisPage turn the state
 * into debug text or a ClipboardPage.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.CallingNotation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

public class PRFunctionNodeInfo extends PRNodeInfo
{

  /**
   * Registers this class's version string with ModuleVersion once, when the class is loaded.
   */
  private final static String VERSION = ModuleVersion.register( "$Id: PRFunctionNodeInfo.java 161957 2015-11-05 19:02:10Z DevUser $" );

  private String           mRuleSet;

  private String           mLibrary;
  private String           mLibraryVersion;
  private String           mFunctionName;    

  private List  mFormalParameters;       // A list of PRNodeInfo objects describing the parameters to the function
  private List<PRNodeInfo> mActualParameters;   // A list of PRNodeInfo objects describing the parameters to the function
  
  private List             mErrorMessages;
  private PRNodeInfo       mReturnType;
  /**
   * True when the invocation prefix given to getInstance is longer than one character; describe
   * then prints "lib" in place of "@".
   */
  private boolean          mIsDeprecatedInvocation;
  private IIntrinsicFunction    mIntrinsicImplementation;
  private PRNodeInfo       mIntrinsicRewrite;
  private String               mFullyQualifiedMethodName;
  private String mDecoratedFunctionName;
  private String           mPyFunctionName;

  private boolean      mHasRuleRef;              // a boolean flag indicating whether the function call has a RuleReference passed in as a parameter
  private List    mRuleRefMetaData;         // The metadata for RuleRef
  private List    mUnfilteredCandidates;
  
  /**
   * The notation the call was written in; initialize resets it to FULLY_QUALIFIED.
   */
  private CallingNotation mCallingNotationUsed;
  
  /**
   * Reinitializes the PRFunctionNodeInfo. 
   */
  @Override
  public void initialize()
  {
    // Resets the base-class state first, then clears the call-specific fields; the intrinsic
    // fields and the qualified, decorated and py names are not touched here and keep their current
    // values.
    super.initialize();
    mErrorMessages = null;
    mFormalParameters = null;
    mActualParameters = null;
    mFunctionName = null;
    mLibrary = null;
    mLibraryVersion = null;
    mReturnType = null;
    mRuleSet = null;
    mIsDeprecatedInvocation = false;
    mHasRuleRef = false;
    mCallingNotationUsed = CallingNotation.FULLY_QUALIFIED;
    
    mRuleRefMetaData = null;
    mUnfilteredCandidates = null;
    
  }

  /**
   * Private so that instances come only from the getInstance factories.
   */
  private PRFunctionNodeInfo()
  {
  }

  /**
   * Each call allocates a new instance and runs initialize on it, so all listed fields start from
   * their reset values.
   */
  public static PRFunctionNodeInfo getInstance()
  {
    PRFunctionNodeInfo ni = null;
    if ( ni == null )
    {
      ni = new PRFunctionNodeInfo();
      ni.initialize();
    }
    return ni;
  }

  
  /**
   * Builds a node from a parsed call; the invocation prefix must not be null, because its length
   * is read.
   */
  public static PRFunctionNodeInfo getInstance(String aInvocationPrefix, String aRuleSet,String aLibrary,String aFunctionName,StringBuffer aParameterString,List aActualParameters)
  {
    PRFunctionNodeInfo ni = null;
    if ( ni == null )
    {
      ni = new PRFunctionNodeInfo();
    }
    
    ni.mRuleSet = aRuleSet;
    ni.mLibrary = aLibrary;
    ni.mFunctionName = aFunctionName;
    // Formal and actual parameters start as the same list object; setFormalParameters can later
    // give the formal side its own list.
    ni.mFormalParameters = aActualParameters;
    ni.mActualParameters = aActualParameters;
    
    // For example, prefix "@" has length 1, so the call is not deprecated; a three-character
    // prefix such as "lib" marks it deprecated.
    ni.mIsDeprecatedInvocation = (aInvocationPrefix.length() > 1);
    
    // Reserves 128 characters plus the parameter text length, which covers the prefix, names and
    // punctuation in typical calls.
    StringBuilder textRep = StringBuilderFactory.acquire(128 + aParameterString.length());
    
    textRep.append(aInvocationPrefix);
    // For prefix "@", rule set "R", library "L", function "f" and parameter text "a,b", the text
    // is "@(R:L).f(a,b)"; without a rule set it is "@L.f(a,b)", and without a library it is
    // "@.f(a,b)".
    if ( ni.mLibrary != null )
    {
      if ( ni.mRuleSet != null )
      {
        textRep.append('(').append(ni.mRuleSet).append(':').append(ni.mLibrary).append(')');
      }
      else
      {
        textRep.append(ni.mLibrary);
      }
    }
    textRep.append('.').append(ni.mFunctionName).append('(').append(aParameterString.toString()).append(')');
    
    // The builder came from StringBuilderFactory, so it goes back through exchangeForString and is
    // not used after this line.
    ni.setText(StringBuilderFactory.exchangeForString(textRep));
    return ni;
  }

  public void setRuleSet(String aRuleSet)
  {
    mRuleSet = aRuleSet;
  }

  public String getRuleSet()
  {
    return mRuleSet;
  }
  
  public void setLibrary(String aLibrary)
  {
    mLibrary = aLibrary;
  }
  
  public String getLibrary()
  {
    return mLibrary;
  }

  public void setLibraryVersion(String aLibraryVersion)
  {
    mLibraryVersion = aLibraryVersion;
  }

  public String getLibraryVersion() 
  {
    return mLibraryVersion;
  }

  public void setFunctionName( String aFunctionName )
  {
    mFunctionName = aFunctionName;
  }
  
  public String getFunctionName()
  {
    return mFunctionName;
  }

  public void setFormalParameters(List aFormalParameters)
  {
    mFormalParameters = aFormalParameters;
  }

  public List getFormalParameters()
  {
    return mFormalParameters;
  }

  public void setActualParameters(List aParameters)
  {
    mActualParameters = aParameters;
  }

  
  public List <PRNodeInfo> getActualParameters()
  {
    return mActualParameters;
  }

  
  
  public void setErrorMessages(List aErrorMessages)
  {
    mErrorMessages = aErrorMessages;
  }
  
  public List getErrorMessages()
  {
    return mErrorMessages;
  }

  public PRNodeInfo getReturnType()
  {
    return mReturnType;
  }

  public void setIsDeprecatedInvocation(boolean aDeprecated)
  {
    mIsDeprecatedInvocation = aDeprecated;
  }
  
  public boolean isDeprecatedInvocation()
  {
    return mIsDeprecatedInvocation;
  }
  
  public void setReturnType(PRNodeInfo aReturnType)
  {
    mReturnType = aReturnType;
  }

  /**
   * Returns the signature of the function of the form: 
   * 
   * @(tplus:HelloWorld).HelloWorldWrapper(java.lang.String,java.lang.String)
   * 
   * @return The signature of the function
   */
  public String getSignature()
  {
    // Null rule set or library values are appended as the text "null". mFormalParameters must be
    // non-null, or the loop throws.
    StringBuilder buf = StringBuilderFactory.acquire(512);
    buf.append("@(").append(mRuleSet).append(":").append(mLibrary).append(")").append(".")
      .append(mFunctionName).append("(");
    List formalParameterList = mFormalParameters;
    for ( int j=0; j < formalParameterList.size(); j++ )  
    {
      PRNodeInfo formalParam = (PRNodeInfo) formalParameterList.get(j);
      buf.append(formalParam.getJavaType().getName());
      // A comma goes only between parameters, so two String parameters give
      // "(java.lang.String,java.lang.String)" and zero parameters give "()".
      if ( j < formalParameterList.size() - 1 ) buf.append(","); 
    }
    buf.append(")");
    return StringBuilderFactory.exchangeForString(buf);
  }
  
  /**
   * Compares this function with the provided function description. If rule
   * sets, libraries, function names, and parameter types are the same, then 
   * the functions match.
   * 
   * @param aFunc The function description to compare with this function
   * @return true if functions match, false otherwise
   */
  public boolean sameFunctionSignature(PRFunctionNodeInfo aFunc)
  {
    if ( aFunc == null ) return false;
    if ( aFunc == this ) return true;
    // This side's rule set, library and name must be non-null, or equals throws; null values on
    // aFunc simply fail the match.
    if ( mRuleSet.equals(aFunc.mRuleSet) && mLibrary.equals(aFunc.mLibrary) && mFunctionName.equals(aFunc.mFunctionName) )
    {
      // See if the parameters match
      List formalParameterList = mFormalParameters; 
      List otherParameterList = aFunc.mFormalParameters; 
      // Different parameter counts never match, so the per-index loop below can read both lists
      // safely.
      if ( formalParameterList.size() != otherParameterList.size() ) return false;
      for ( int j=0; j < formalParameterList.size(); j++ )
      {
        PRNodeInfo formalParam = (PRNodeInfo) formalParameterList.get(j);
        PRNodeInfo otherParam = (PRNodeInfo) otherParameterList.get(j);
        // Java types are compared by reference, not by equals, so each position must hold the very
        // same type object.
        if ( formalParam.getJavaType() != otherParam.getJavaType() ) return false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public String toString(int aLevel) {
    StringBuilder returnValue = new StringBuilder();

    Constants.tabs(returnValue, aLevel);
    returnValue.append("PRFunctionNode - " + "\n");
    returnValue.append(super.toString(aLevel));

    // Dump the object
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mRuleSet             : " + mRuleSet + "\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mLibrary             : " + mLibrary + "\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mLibraryVersion      : " + mLibraryVersion + "\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mFunctionName        : " + mFunctionName + "\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mCallingNotationUsed : " + mCallingNotationUsed + "\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mFormalParameters : (" + "\n");
    for (int j = 0; j < mFormalParameters.size(); j++) {
      PRNodeInfo formalParam = (PRNodeInfo) mFormalParameters.get(j);
      returnValue.append(formalParam.toString(aLevel+1));
      // Writes a comma line between parameter dumps but not after the last one.
      if (j < mFormalParameters.size() - 1) {
        Constants.tabs(returnValue, aLevel);
        returnValue.append(",\n");
      }
    }
    Constants.tabs(returnValue, aLevel);
    returnValue.append(")\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mReturnType       :" + "\n");
    // A missing return type prints an empty line, so the field label still stands alone.
    returnValue.append(mReturnType == null?"\n":mReturnType.toString(aLevel+1));
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mErrorMessages    : " + mErrorMessages + "\n");
    return returnValue.toString();
  }

  @Override
  public String toString() {
    StringBuilder returnValue = new StringBuilder();

    // Dump the object
    returnValue.append("mErrorMessages :" + mErrorMessages + "\n");
    returnValue.append("mRuleSet :" + mRuleSet + "\n");
    returnValue.append("mLibrary :" + mLibrary + "\n");
    returnValue.append("mLibraryVersion :" + mLibraryVersion + "\n");
    returnValue.append("mFunctionName :" + mFunctionName + "\n");
    returnValue.append("mFormalParameters :" + mFormalParameters + "\n");
    returnValue.append("mReturnType :" + mReturnType + "\n");
    returnValue.append("mCallingNotationUsed: ").append(mCallingNotationUsed).append('\n');
    return returnValue.toString();
  }

  @Override
  public String describe(int aLevel)
  {
    StringBuilder returnValue;
    returnValue = new StringBuilder(256);
    
    Constants.tabs(returnValue, aLevel);
    returnValue.append("[PRFunctionNode] ").append( mIsDeprecatedInvocation ? "lib" : "@");
    if ( mRuleSet != null && mLibrary != null )
    {
      returnValue.append('(').append(mRuleSet).append(':').append(mLibrary).append(')');
    }
    returnValue.append('.').append(mFunctionName).append("()\n");

    for (PRNodeInfo arg : mActualParameters)
    {
      returnValue.append(arg.describe(aLevel+1));
    }
    return returnValue.toString();
  }

  /**
   * Generates a ClipboardPage of this PRFunctionNodeInfo.
   * 
   * @return Generates a ClipboardPage of this PRFunctionNodeInfo.
   * 
   */
  @Override
  public ClipboardPage generateAnalysisPage()
  {
    ClipboardPage cpInfo;
    cpInfo = ClipboardPageFactory.acquire();
  
    cpInfo.putString("pxObjClass", "Embed-Translation-Function");
    cpInfo.putString("pyRuleSet", mRuleSet);
    cpInfo.putString("pyLibrary", mLibrary);
    cpInfo.putString("pyFunction", mFunctionName);
    
    return cpInfo;
  }

  /**
   * Set from outside this class; initialize does not clear it, so it stays on the node across
   * re-initialization.
   */
  public IIntrinsicFunction getIntrinsicImplementation()
  {
    return mIntrinsicImplementation;
  }

  public void setIntrinsicImplementation(IIntrinsicFunction aIntrinsicImplementation)
  {
    mIntrinsicImplementation = aIntrinsicImplementation;
  }

  public String getFullyQualifiedMethodName()
  {
    return mFullyQualifiedMethodName;
  }

  public void setFullyQualifiedMethodName(String aFullyQualifiedMethodName)
  {
    mFullyQualifiedMethodName = aFullyQualifiedMethodName;
  }

  public String getDecoratedFunctionName()
  {
    return mDecoratedFunctionName;
  }

  public void setDecoratedFunctionName(String aDecoratedFunctionName)
  {
    mDecoratedFunctionName = aDecoratedFunctionName;
  }

  /**
   * A replacement node for this call, stored for other code to use; this class only holds it.
   */
  public PRNodeInfo getIntrinsicRewrite()
  {
    return mIntrinsicRewrite;
  }

  public void setIntrinsicRewrite(PRNodeInfo aIntrinsicRewrite)
  {
    mIntrinsicRewrite = aIntrinsicRewrite;
  }

  public void setHasRuleRef(boolean aHasRuleRef)
  {
    mHasRuleRef = aHasRuleRef;    
  }
  
  /**
   * Uses a get prefix rather than is for the boolean flag; setHasRuleRef is its only writer here.
   */
  public boolean getHasRuleRef()
  {
    return mHasRuleRef;    
  }

  public List getRuleRefMetaData()
  {
    return mRuleRefMetaData;
  }

  public void setRuleRefMetaData(List aRuleRefMetaData)
  {
    mRuleRefMetaData = aRuleRefMetaData;
  }
  
  /**
   * Shown by both toString forms; the second getInstance does not call initialize, so this stays
   * unset until a setter or initialize runs.
   */
  public CallingNotation getCallingNotationUsed()
  {
    return mCallingNotationUsed;
  }


  public void setCallingNotationUsed(CallingNotation callingNotationUsed)
  {
    mCallingNotationUsed = callingNotationUsed;
  }

  /**
   * Not included in either toString form or in describe.
   */
  public String getPyFunctionName()
  {
    return mPyFunctionName;
  }

  public void setPyFunctionName(String pyFunctionName)
  {
    this.mPyFunctionName = pyFunctionName;
  }
  
  
}
