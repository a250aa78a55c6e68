package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.io.PrintStream;

/** This class does a pretty standard ANTLR Abstract Syntax Tree (AST) dump.
 */
public class AntlrASTDump
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register( "$Id: AntlrASTDump.java,v 1.4 2006/04/26 21:10:40 devuser Exp $" );
  private static final LogHelper oLog =new LogHelper( AntlrASTDump.class );
  protected int level = 0;
  protected PrintStream mWriter = null;
  protected boolean mFlatten = false;

  private AntlrASTDump()
  {
  }

  public AntlrASTDump( PrintStream aWriter, boolean aFlatten )
  {
    mWriter = aWriter;
    mFlatten = aFlatten;
  }

/***  Appends the indentation for the current nesting level.
 ****  @param buf buffer to append to
 ***/
  private void tabs( StringBuffer buf )
  {
    for ( int i = 0 ; i < level ; i++ )
    {
      buf.append( "   " );
    }
  }

/***  Dumps the tree between marker lines, headed by the expression text.
 ****  @param node the root AST node
 ****  @param aExpression the expression the tree was built from
 ***/
  public void visit( AST node, String aExpression )
  {
    mWriter.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mWriter.print("Syntax tree for expression: ");
    mWriter.println(aExpression);
    visit( node );
    mWriter.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
  }

/*** Dumps the node, its siblings and their children.
 ****  @param node the first AST node of the sibling list
 ***/
  public void visit( AST node )
  {
/*** If any sibling has children, the output is no longer flattened.
 ***/
    AST sibling;
    // One sibling with children turns flattening off for this call and for every later call,
    // because this is the only place mFlatten is assigned and it is never set back to true.
    for ( sibling = node ; sibling != null ; sibling = sibling.getNextSibling() )
    {
      if ( sibling.getFirstChild() != null )
      {
        mFlatten = false;
        break;
      }
    }

    for ( sibling = node ; sibling != null ; sibling = sibling.getNextSibling() )
    {
      // Every node in the tree must be a PRAbstractSyntaxTree, or this cast throws
      // ClassCastException.
      PRAbstractSyntaxTree theNode = (PRAbstractSyntaxTree)sibling;
      PRNodeInfo exprInfo = theNode.getPRNodeInfo();
      StringBuffer buf = StringBufferFactory.acquire( 256 );

/***  Flattened output is only indented before the first node.
 ***/
      if ( ( ! mFlatten ) || ( theNode == node ) )
      {
        // Each nesting level adds three spaces, so a node at level 2 is indented by six.
        tabs( buf );
      }
      String nodeText = theNode.getText();

      if ( nodeText == null )
      {
        buf.append( "[\"nil\"" );
      }
      else
      {
        buf.append( "[\"" ).append( nodeText ).append( "\"" );
      }

      buf.append( ", <" ).append( theNode.getType() ).append( ">" );

      buf.append( ", {" );
      if ( exprInfo == null )
      {
        buf.append( "nil" );
      }
      else
      {
        buf.append( exprInfo.toTypeString() );
      }
      buf.append( "}" );

      buf.append( "]" );

      // exchangeForString hands the pooled buffer back, so buf must not be used after this call.
      mWriter.print( StringBufferFactory.exchangeForString( buf ) );
      if ( mFlatten )
      {
        mWriter.print( " " );
      }
      else
      {
        mWriter.println( "" );
      }

/***  Dump the children one level deeper.
 ***/
      if ( theNode.getFirstChild() != null )
      {
        // level has to be restored after the recursive call so the siblings that follow keep their
        // own indentation.
        level++;
        visit( theNode.getFirstChild() );
        level--;
      }

    } // end for

    // Flattened siblings are separated by spaces only, so one newline ends the whole row.
    if ( mFlatten )
    {
      mWriter.println( "" );
    }
  }
}
