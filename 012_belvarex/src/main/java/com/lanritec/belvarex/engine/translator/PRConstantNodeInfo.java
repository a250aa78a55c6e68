package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

/** This class is used to parse constants
*/
public class PRConstantNodeInfo
  extends PRNodeInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register( "$Id: PRConstantNodeInfo.java,v 1.15 2006/04/26 21:10:40 devuser Exp $" );

/*** Holds the constant form of this constant.
 ***/
  TypeCodesConstantForm mConstantForm;

/*** Holds the AST node that this extra info corresponds to.
 ***/
  AST mASTnode;

/*** Constructor for constant nodeinfo
 *** private makes it clear that you must use getInstance
 ***/
  private PRConstantNodeInfo()
  {
    super();
  }

/** initialize the node.
 */
  public void initialize()
  {
    super.initialize();
    mConstantForm = null;
    mASTnode = null;
  }

/**  getInstance constructor for constant nodeinfo
 *   sets the value for the constant
 *   @param aForm TypeCodesConstantForm
 *   @param aNode AST
 *   @param aValue String
 */
  public static PRConstantNodeInfo getInstance( TypeCodesConstantForm aForm, AST aNode, String aValue )
  {
    PRConstantNodeInfo ni;
    // The factory may return a pooled instance. When it has none, a fresh one is built and
    // initialized so both paths start from the same cleared state.
    ni = AntlrFactory.getPRConstantNodeInfo();
    if ( ni == null )
    {
      ni = new PRConstantNodeInfo();
      ni.initialize();
    }

    ni.mConstantForm = aForm;
    // mASTnode must be assigned before setText, because setText also writes the text to the node.
    ni.mASTnode = aNode;
    ni.setText( aValue );
    // aForm must not be null, since both types are taken from it.
    ni.setPegaType( ni.mConstantForm.getPegaType() );
    ni.setJavaType( ni.mConstantForm.getJavaType() );
    return ni;
  }

  /**
   * Sets the text of this node info and of its AST node
   *
   * @param aText  the text to set
   */
  public void setText( String aText )
  {
    super.setText( aText );
    // This keeps the text of the node info and of its AST node equal. mASTnode must not be null
    // when this runs.
    mASTnode.setText( aText );
  }
 

/** Returns a string representation of the object.
   @return String
 */
  public String toString()
  {
    return " Text = " + getText() + " Pega type = " + getPegaType() + " Java data type = " + getJavaType();
  }

} // PRConstantNodeInfo
