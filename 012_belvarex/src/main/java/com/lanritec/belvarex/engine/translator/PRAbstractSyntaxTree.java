package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.CommonAST;
import com.lanritec.antlr.Token;
import com.lanritec.belvarex.priv.ModuleVersion;

/** 
This is an implementation of the interface AST - abstract syntax tree
*/
public class PRAbstractSyntaxTree
  extends CommonAST
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register( "$Id: PRAbstractSyntaxTree.java,v 1.15 2006/04/26 21:10:39 devuser Exp $" );

/*** Member Variables ***/
  static final long serialVersionUID = 1605070119251920000L;
  private PRNodeInfo mPRNodeInfo;

  /** PRAbstractSyntaxTree constructor
   */
  public PRAbstractSyntaxTree()
  {
    super();
  }

  /** PRAbstractSyntaxTree constructor
   *  @param aToken Token
   */
  public PRAbstractSyntaxTree( Token aToken )
  {
    super( aToken );
  }

  /** Initializes the node for re-use
   */
  public void initialize()
  {
    // Every field is cleared so a reused node carries nothing from its last use. down and right
    // are the CommonAST links to the first child and the next sibling.
    mPRNodeInfo = null;
    setType( 0 );
    setText( null );
    down = null;
    right = null;
  }

  /** setPRNodeInfo specific info that will make this node easier to parse
   *  @param aPRNodeInfo PRNodeInfo
   */
  public void setPRNodeInfo( PRNodeInfo aPRNodeInfo )
  {
    mPRNodeInfo = aPRNodeInfo;
  }

/**
 * getPRNodeInfo returns the specific info that will make this node easier to parse
 * @return the PRNodeInfo object
*/
  public PRNodeInfo getPRNodeInfo()
  {
    return mPRNodeInfo;
  }

/**
 * getPRReferenceNodeInfo returns the specific info that will make this node easier to parse
 * @return the PRReferenceNodeInfo object
*/
  public PRReferenceNodeInfo getPRReferenceNodeInfo()
  {
    // The cast throws ClassCastException if the stored info is another subtype. A null info is
    // returned as null.
    return (PRReferenceNodeInfo)mPRNodeInfo; 
  }

/**
 * getPRFunctionNodeInfo returns the specific info that will make this node easier to parse
 * @return the PRFunctionNodeInfo object
*/
  public PRFunctionNodeInfo getPRFunctionNodeInfo()
  {
    // The same cast rule applies: the info must be a PRFunctionNodeInfo or null.
    return (PRFunctionNodeInfo)mPRNodeInfo; 
  }
}
