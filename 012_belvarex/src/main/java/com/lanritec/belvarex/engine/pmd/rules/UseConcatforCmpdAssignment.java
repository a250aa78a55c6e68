package com.lanritec.belvarex.engine.pmd.rules;

import com.lanritec.belvarex.engine.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTAssignmentOperator;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTStatementExpression;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;

public class UseConcatforCmpdAssignment extends AbstractRule
{
    /**
     * 
     * The entry point is visit(ASTStatementExpression node, Object data)
     * 
     *
     */
    public static final String VERSION = ModuleVersion.register("$Id: UseConcatforCmpdAssignment.java,v 1.2 2006/04/26 21:10:53 dev2 Exp $");
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    private static final LogHelper oLog = new LogHelper( UseConcatforCmpdAssignment.class );

    private static final String ERROR_MSG = "Use of += to concatenate Strings is not recommended. Use StringUtils.concat() instead.";

    private static final String TYPE_ASSIGNMENT = "AssignmentOperator";

    static Class initializerClass;

    /**
     * Initialize the errorMessage with a default message
     * 
     */
    public String getMessage()
    {
        return ERROR_MSG;
    }
    
    
    /**
     * Either the literal node itself, or a node whose grandparent is a unary expression, so a
     * signed literal such as -1 also counts. n must have a grandparent, otherwise this throws.
     */
    private boolean isLiteral( Node n )
    {
        // Either the literal node itself, or a node whose grandparent is a unary expression
        return n instanceof ASTLiteral || n.jjtGetParent().jjtGetParent() instanceof ASTUnaryExpression;
    }
    
  
    /**
     * Imagetype is not read; the result depends only on whether the first child is an ASTName or
     * ASTLiteral. A node with no children gives false.
     */
    private boolean hasName(Node n, String Imagetype )
    {
        //We will have invocations in which we do not have names, instead we have constants
        return ( n.jjtGetNumChildren() > 0 && (n.jjtGetChild(0) instanceof ASTName || n.jjtGetChild(0) instanceof ASTLiteral) );
    }

    /**
     * First, we look for assignments involving String variables compound operands
     * by looking for ASTStatementExpression nodes that hold the String ("AssignmentOperator")
     * in its second children. 
     * 
     * In the case, we process the ASTStatementExpression node by retrieving 
     * and comparing the expressions(operand) on the left vs. the one on the right
     */
    public Object visit( ASTStatementExpression node, Object data )
    {
        if( node == null )
        {
            return data;
        }
        
        // GRAMMAR REVIEW:
        // *************************************************************************
    
        //ASTStatementExpression will be the parent of the operands and  operator when applicable(+= for example):
        //Basic Format: PrimaryExpression ( ("=" | "*=" | "/=" | "%=" | "+=" | "-=" | "<<=" | ">>=" | ">>>=" | "&=" | "^=" | "|=") Expression )?
        //If the "AssignmentOperator" is found and it is a compound operator, the two operands are checked.
        //valid nodes with 3 childs 3:0 = PrimaryExpression
        //                          3:1 = "AssignmentOperator"
        //                          3:2 = ASTExpression
          if( node.jjtGetNumChildren() > 2 )
        {
                // A statement expression needs at least three children (target, operator, value)
                // to be an assignment; shorter ones, such as i++ or a method call, are passed
                // over.
                if(node.jjtGetChild(1) != null)
                {
                    // This compares references, not contents, with the node's toString(); it holds
                    // only while toString() returns the same interned string as TYPE_ASSIGNMENT.
                    if((node.jjtGetChild(1).toString())  != TYPE_ASSIGNMENT )
                    {
                        return data;
                    }
                    ASTAssignmentOperator operator =(ASTAssignmentOperator) node.jjtGetChild(1);
                    // plain "=" assignments are not checked
                    if( !(operator.isCompound()))
                    {
                         return data;
                    }
                }
                
                // we confirmed that we have a compound assignment operand of the form "X+=Y" in which the ("AssignmentOperator") is a direct kid of the ASTStatementExpression
                 SimpleNode leftOperand;
                 SimpleNode rightOperand;
                 leftOperand = (SimpleNode) node.jjtGetChild(0);
                 // The right operand is the first child of the ASTExpression at position 2, so
                 // parentheses around the value are not skipped.
                 rightOperand = (SimpleNode) node.jjtGetChild(2).jjtGetChild(0);    
                 boolean isLiteralRightOperand = false;
                 SimpleNode leftPrimaryPrefix = null;
                 // The left primary prefix is not tested for literals, because the target of an
                 // assignment cannot be a literal.
                 leftPrimaryPrefix = (SimpleNode) leftOperand.jjtGetChild(0);

                SimpleNode rightPrimaryPrefix = null;
                if( (rightPrimaryPrefix = (SimpleNode)rightOperand.jjtGetChild(0))!=null 
                       && rightPrimaryPrefix.jjtGetNumChildren()!=0)
                {
                    isLiteralRightOperand = isLiteral(rightPrimaryPrefix.jjtGetChild(0));
                }
            
                if( leftPrimaryPrefix != null && leftPrimaryPrefix.jjtGetNumChildren()!=0 && 
                        rightPrimaryPrefix != null && rightPrimaryPrefix.jjtGetNumChildren()!=0 )
                {
                    // operands that are neither names nor literals are not checked
                    if ( ! ( hasName(leftPrimaryPrefix,
                            ((SimpleNode)leftPrimaryPrefix.jjtGetChild(0)).getImage()) 
                     && hasName(rightPrimaryPrefix, 
                             ((SimpleNode)rightPrimaryPrefix.jjtGetChild(0)).getImage()) ))
                    {
                        return data;
                    }
                }
                
                // Expressions inside initializer blocks are not checked.
                if( ! node.getParentsOfType( initializerClass == null ? (initializerClass = UseConcatforCmpdAssignment.classForName("net.sourceforge.pmd.ast.ASTInitializer")) : initializerClass).isEmpty() )
                {
                    return data;
                }

                boolean bWarn;
                // Check the left operand against the right, then the right against the left.
                
                bWarn = JavaAnalyzerHelper.flagVariableComparisons(leftOperand, rightOperand, isLiteralRightOperand );
                if( bWarn )
                {
                    addViolation( data, node );
                    return data;
                }
                
                // The reverse direction picks the literal or variable helper based on the value
                // side, following the two-way check in the other rules.
                if(isLiteralRightOperand)
                {
                    bWarn = (JavaAnalyzerHelper.flagLiteralComparisons(rightOperand, leftOperand, false));
                    if( bWarn )
                    {
                        addViolation( data, node );
                        return data;
                    }
    
                }else{
                    bWarn = JavaAnalyzerHelper.flagVariableComparisons(rightOperand,leftOperand,false );
                    if( bWarn )
                    {
                        addViolation( data, node );
                        return data;
                    }
                }
        }

        return data;
    }

    /**
     * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName( className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



}
