/*
 * Holds one function call found during translation: its rule set, library, library version,
 * function name, parameter nodes, error messages and return node, plus the call's text. Both
 * factory methods first ask AntlrFactory for an instance and create one only when it returns null.
 * The six-argument factory fills in the call's identity and builds its text. getSignature and
 * sameFunctionSignature read mFormalParameters as an ArrayList of PRNodeInfo, so that list must be
 * set before either is called.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.ArrayList;
import java.util.List;

/**
* Class to store the function node representation.
*/
public class PRFunctionNodeInfo extends PRNodeInfo
{
  // Constants
  public static final String COPYRIGHT =
  "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
  com.lanritec.belvarex.priv.ModuleVersion.register ("$Id: PRFunctionNodeInfo.java,v 1.19 2006/05/12 19:45:32 asmith Exp $");

  // Private fields
  private String  mRuleSet;
  private String  mLibrary;
  private String  mLibraryVersion;
  private String  mFunctionName;
  /**
   * Holds whatever list the caller passed in, not a copy; a non-ArrayList here makes the signature
   * methods throw ClassCastException, and null makes them throw NullPointerException.
   */
  private List    mFormalParameters;
  private List    mErrorMessages;
  private PRNodeInfo  mReturnType;

  // Restore to unused state
  public void initialize()
  {
    super.initialize();

    mErrorMessages    = null;
    mFormalParameters = null;
    mFunctionName     = null;
    mLibrary          = null;
    mLibraryVersion   = null;
    mReturnType       = null;
    mRuleSet          = null;
  }

  // Default constructor
  private PRFunctionNodeInfo()
  {
  }

  // Factory methods
  public static PRFunctionNodeInfo getInstance()
  {
    PRFunctionNodeInfo ni;

    ni = AntlrFactory.getPRFunctionNodeInfo();
    // Only an instance created here is reset by initialize(); an instance supplied by the factory
    // is used in the state the factory gives it.
    if (ni == null) {
      ni = new PRFunctionNodeInfo();
      ni.initialize();
    }
    return ni;
  }

  public static PRFunctionNodeInfo getInstance( String aInvocationPrefix, String aRuleSet, String aLibrary,
                                                String aFunctionName, StringBuffer aParameterString,
                                                List aActualParameters )
  {
    PRFunctionNodeInfo ni;

    ni = AntlrFactory.getPRFunctionNodeInfo();
    // Unlike the no-argument factory, this path never calls initialize(), so fields not assigned
    // below (library version, error messages, return node) keep whatever values the instance
    // already has.
    if ( ni == null ) {
      ni = new PRFunctionNodeInfo();
    }

    ni.mRuleSet = aRuleSet;
    ni.mLibrary = aLibrary;
    ni.mFunctionName = aFunctionName;
    ni.mFormalParameters = aActualParameters;

    // Reserves the parameter text length plus 128 characters for the prefix, rule set, library and
    // name; the buffer grows if that is not enough. aParameterString must not be null.
    StringBuffer textRep = StringBufferFactory.acquire(aParameterString.length() + 128);
    textRep.append(aInvocationPrefix);
    if (ni.mRuleSet != null && ni.mLibrary != null)
    {
      // Only append RuleSet and Library here if we actually have them.
      textRep.append( '(' ).append( ni.mRuleSet ).append( ':' ).append( ni.mLibrary ).append( ')' );
    }
    // Example: prefix "lib", rule set "RS", library "Util", name "f" and parameters "a,b" give
    // "lib(RS:Util).f(a,b)"; if either rule set or library is null the result is "lib.f(a,b)".
    textRep.append( '.' ).append( ni.mFunctionName ).append( '(' ).append( aParameterString.toString() ).append( ')' );
    ni.setText(StringBufferFactory.exchangeForString(textRep));

    return ni;
  }

  // Getters and setters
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

  public void setFunctionName(String aFunctionName)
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

  public void setReturnType( PRNodeInfo aReturnType )
  {
    mReturnType = aReturnType;
  }

  public String getSignature()
  {
    StringBuffer buf = StringBufferFactory.acquire(512);

    // Example: rule set "RS", library "Util", name "f" and two parameters whose Java type names
    // are A and B give "RS_Util.f(A,B)". A null rule set or library is appended as the text
    // "null".
    buf.append(mRuleSet).append("_").append(mLibrary).append(".").append(mFunctionName).append("(");

    // Get the formal parameters.
    ArrayList formalParameterList = (ArrayList)mFormalParameters;

    for(int j = 0; j < formalParameterList.size(); j++)
    {
      // Get the formal parameter.
      PRNodeInfo formalParam = (PRNodeInfo)formalParameterList.get(j);

        buf.append(formalParam.getJavaType().getName());

        // The comma is added only before a following parameter, so there is no trailing comma, and
        // an empty list gives "()".
        if(j < formalParameterList.size()-1)
        {
        buf.append(",");
        }
    }

    buf.append(")");

    return StringBufferFactory.exchangeForString(buf);
  }

    public boolean sameFunctionSignature(PRFunctionNodeInfo aFunc)
    {
        if (aFunc == null) return(false);
        if (aFunc == this) return(true);

        // equals is called on this object's fields, so a null rule set, library or name here
        // throws NullPointerException, while a null in aFunc only yields false.
        if (!mRuleSet.equals(aFunc.mRuleSet) ||
            !mLibrary.equals(aFunc.mLibrary) ||
            !mFunctionName.equals(aFunc.mFunctionName)) return(false);

    // Get the formal parameters.
    ArrayList formalParameterList = (ArrayList)mFormalParameters;
    ArrayList otherParameterList = (ArrayList)aFunc.mFormalParameters;

        // Checking the counts first keeps otherParameterList.get(j) within range inside the loop.
        if (formalParameterList.size() != otherParameterList.size()) return(false);

    // Parameters are matched by position, and only their Java types are compared, by identity;
    // Pega types and parameter text play no part.
    for(int j = 0; j < formalParameterList.size(); j++)
    {
            // Get the formal parameters.
      PRNodeInfo formalParam = (PRNodeInfo)formalParameterList.get(j);
      PRNodeInfo otherParam = (PRNodeInfo)otherParameterList.get(j);

            // Differing type of parameters - not the same function
            // signature
            if (formalParam.getJavaType() != otherParam.getJavaType())
                return(false);
        }

        return(true);
    }

  /**
   * This method is overridden from the Object class. It returns the string
   * representation of this object ( for debugging purposes only )
   * @return   String
   */
  public String toString()
  {
    // The lists and the return node are printed through their own toString, so a PRNodeInfo return
    // node adds its full multi-line dump.
    StringBuffer returnValue = new StringBuffer();
    returnValue.append("mErrorMessages :" + mErrorMessages + "\n");
    returnValue.append("mRuleSet :" + mRuleSet +"\n");
    returnValue.append("mLibrary :" + mLibrary + "\n");
    returnValue.append("mLibraryVersion :" + mLibraryVersion +"\n");

    returnValue.append("mFunctionName :" + mFunctionName + "\n");
    returnValue.append("mFormalParameters :" + mFormalParameters + "\n");
    returnValue.append("mReturnType :" + mReturnType + "\n");
    return  returnValue.toString();
  }


}
