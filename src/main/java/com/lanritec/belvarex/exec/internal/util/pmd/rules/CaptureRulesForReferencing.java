package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTArguments;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.ast.ASTPrimarySuffix;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Collects names of calls that look like generated function calls and stores them in the context
 * under "Rule-Utility-Function".
 */
public class CaptureRulesForReferencing extends AbstractJavaRule
{
  public static final String COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";
  public static final String VERSION   = ModuleVersion.register ("$Id: CaptureRulesForReferencing.java 0 2019-10-10 14:59:04Z - $");

  private static final LogHelper oLog = new LogHelper (CaptureRulesForReferencing.class);

  private ArrayList<String>      functionNames = null;

  @Override
  public Object visit ( ASTPrimaryExpression node, Object data )
  {
    if ( node == null )
    {
      return data;
    }

    SimpleNode primaryNode = null;
    if ( node.jjtGetChild (0).jjtGetNumChildren () > 0 && node.jjtGetChild (0) instanceof ASTPrimaryPrefix &&
         node.jjtGetNumChildren () > 1 && node.jjtGetChild (1) instanceof ASTPrimarySuffix )
    {
      primaryNode = (SimpleNode) node.jjtGetChild (0).jjtGetChild (0);

      //check node type is Name and it has both prefix and suffix.
      if ( primaryNode instanceof ASTName && node.jjtGetChild (1).jjtGetNumChildren () > 0 &&
           node.jjtGetChild (1).jjtGetChild (0) instanceof ASTArguments )
      {

        String astName = primaryNode.getImage ();

        // Full names under the generated package are always collected.
        if ( astName.startsWith ("com.belvarex.generated.") )
        {
          addToFunctionNameList (astName, data);

          //check function contains . and function name contains _
        }
        else if ( astName.indexOf (".") != -1 && astName.substring (0, astName.indexOf (".")).contains ("_") )
        {
          addToFunctionNameList (astName, data);

        }

      }
    }
    return super.visit (node, data);

  }

/*-
 * This function checks in the context if list of functions are added by previous rules,
 * if yes add the newly recognized function in the existing list
 * other wise update the context with new function list
 */
  private void addToFunctionNameList ( String name, Object data )
  {

    // The field list is reused only while the context still holds the attribute; after that a new
    // list replaces it, so names from earlier contexts are not carried over.
    if ( ((RuleContext) data).getAttribute ("Rule-Utility-Function") != null && functionNames != null )
    {
      functionNames.add (name);
    }
    else
    {
      functionNames = new ArrayList<String> ();
      functionNames.add (name);

    }
    if ( functionNames != null )
    {

      ((RuleContext) data).setAttribute ("Rule-Utility-Function", functionNames);

    }

  }

}
