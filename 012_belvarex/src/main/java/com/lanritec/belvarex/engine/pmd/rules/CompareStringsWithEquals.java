package com.lanritec.belvarex.engine.pmd.rules;

import com.lanritec.belvarex.engine.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTEqualityExpression;
import net.sourceforge.pmd.ast.ASTExpression;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;

public class CompareStringsWithEquals extends AbstractRule
{
    /**
     * 
     * The entry point is visit(ASTEqualityExpression node, Object data)
     * Which is the parent of the whole equality expression.
     * 
     * The right and left operands and their childs are analyzed.
     * Several types of nodes with diferent patterns and combinations
     * are found based on the grammar ("GRAMMAR REVIEW" see below).
     * 
     * The left operand points to the begining of the leftExpression.
     * The right operand points to the begining of the rightExpression.
     * 
     * In ideal cases, the left and right operands are SimpleNodes that start with
     * a ASTPrimaryPrefix followed by a ASTName that has an image that holds
     * the exact name of the variable being compared, or by a Literal. 
     *
     * NOTE: 
     * Nested parenthesis add extra expression levels.
     * For example: ( (  ( ( oObj.getClassType().getName() ).equals(oObj) ) ) )
     * These levels are skipped before the operands are compared.
     *    
     */
    public static final String VERSION = ModuleVersion.register("$Id: CompareStringsWithEquals.java,v 1.12 2006/05/16 13:17:35 dev1 Exp $");
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    private static final LogHelper oLog = new LogHelper( CompareStringsWithEquals.class );

    private static final String ERROR_MSG = "Use String.equals() to compare Strings.";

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
     * Checks if the Node passed is an ASTLiteral or not
     * @param n A Node
     * @return true is an ASTLiteral otherwise false
     */
    private boolean isLiteral( Node n )
    {
        // Either the literal node itself, or a node whose grandparent is a unary expression
        return n instanceof ASTLiteral || n.jjtGetParent().jjtGetParent() instanceof ASTUnaryExpression;
    }
    
    /**
     * 
     * Check if the node passed is an Expression or not
     * @param n A node
     * @return true if is an expression otherwise false
     */
    public static boolean isExpression( Node n )
    {
        return n instanceof ASTExpression;
    }

    /**
     * 
     * Check if the node passed is an PrimaryExpression or not
     * @param n A node
     * @return true if is a primary expression otherwise false
     */
    public static boolean isPrimaryExpression( Node n )
    {
        return n instanceof ASTPrimaryExpression;
    }

    /**
     * 
     * First, we look for expressions involving string comparation
     * by looking for ASTEqualityExpression nodes
     * 
     */
    public Object visit( ASTEqualityExpression node, Object data )
    {
        if (node == null)
        {
            return data;
        }
        
        // GRAMMAR REVIEW:
        // *************************************************************************
        //
        // The main supported expressions for processing are:
        
        //  ASTEqualityExpression
        //      is String comparison if any of the kids fit on the list below:
        //          ASTRelationalExpression
        //              ASTAdditiveExpression
        //                  ASTMultiplicativeExpression
        //                      ASTUnaryExpression
        //                          ASTUnaryExpressionNotPlusMinus
        //                              ASTPostfixExpression
        //                                  ASTPrimaryExpression
        //                                      can have these as kids
        //                                      ASTPrimaryPrefix
        //                                      has a method call if AST.Name has a kid AST.Arguments
        //                                      ASTPrimarySuffix
        //          ASTEqualityExpressionOperator
        
        // ******************************************************************************


        // GET THE RIGHT AND LEFT OPERANDS
        // *************************************************************************
        // Nested parenthesized expressions are descended until the operand
        // no longer starts with an ASTExpression.
        SimpleNode leftOperand;
        SimpleNode rightOperand;

        
        leftOperand = (SimpleNode) node.jjtGetChild(0);
        
        // Each pass steps from the operand down through its first child to a nested ASTExpression
        // and on toward its primary expression, so "((a)) == b" ends on the innermost operand. The
        // loop ends when the first grandchild is not an ASTExpression or has no children.
        while( leftOperand.jjtGetChild(0).jjtGetNumChildren() > 0 )
        {
            if(! isExpression(leftOperand.jjtGetChild(0).jjtGetChild(0)) )
            {
                break;
            }
            // When the expression under the parentheses is not yet a primary expression, the
            // operand moves down one extra level first, so the three-step hop that follows lands
            // one level deeper.
            if( !isPrimaryExpression(leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)) )
            {
                leftOperand = (SimpleNode) leftOperand.jjtGetChild(0);
            }
            // Each jjtGetChild(0) here assumes the child exists; a tree shaped differently from
            // the grammar above throws instead of ending the loop.
            leftOperand = (SimpleNode) leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
        }

        rightOperand = (SimpleNode) node.jjtGetChild(1);
        
        // Same descent as for the left operand, applied to the second child of the equality
        // expression.
        while( rightOperand.jjtGetChild(0).jjtGetNumChildren() > 0 )
        {
            if(! isExpression(rightOperand.jjtGetChild(0).jjtGetChild(0)) )
            {
                break;
            }
            if( !isPrimaryExpression(rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)) )
            {
                rightOperand = (SimpleNode) rightOperand.jjtGetChild(0);
            }
            rightOperand = (SimpleNode) rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
        }
        
        
        boolean isLiteralLeftOperand = false;
        boolean isLiteralRightOperand = false;

        // The primary prefix of each operand holds the name or literal being compared.
        SimpleNode leftPrimaryPrefix = null;
        // The first child is taken as the primary prefix; an operand whose prefix has no children
        // skips the literal test, so its literal flag stays false.
        if((leftPrimaryPrefix = (SimpleNode)leftOperand.jjtGetChild(0))!=null 
               && leftPrimaryPrefix.jjtGetNumChildren()!=0 )
        {
            // skip nested parenthesized expressions
            while( isExpression(leftPrimaryPrefix.jjtGetChild(0)))
            {
                if( !isPrimaryExpression(leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)) )
                {
                    leftPrimaryPrefix = (SimpleNode) leftPrimaryPrefix.jjtGetChild(0);
                }
                leftPrimaryPrefix = (SimpleNode) leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0); 
            }
            // The literal test uses the prefix's first child, so a parenthesized literal such as
            // ("x") counts as a literal once the parentheses are skipped.
            isLiteralLeftOperand = isLiteral(leftPrimaryPrefix.jjtGetChild(0));
        }
        
        SimpleNode rightPrimaryPrefix = null;
        if( (rightPrimaryPrefix = (SimpleNode)rightOperand.jjtGetChild(0))!=null 
               && rightPrimaryPrefix.jjtGetNumChildren()!=0)
        {
            while( isExpression(rightPrimaryPrefix.jjtGetChild(0)) )
            {
                if( !isPrimaryExpression(rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)) )
                {
                    rightPrimaryPrefix = (SimpleNode) rightPrimaryPrefix.jjtGetChild(0);
                }
                rightPrimaryPrefix = (SimpleNode)rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
            }
            isLiteralRightOperand = isLiteral(rightPrimaryPrefix.jjtGetChild(0));
        }
        

        
        // The name check runs only when both prefixes have children; if either is empty, this
        // check is skipped and the comparison goes on to the initializer check.
        if( leftPrimaryPrefix != null && leftPrimaryPrefix.jjtGetNumChildren()!=0 && 
                rightPrimaryPrefix != null && rightPrimaryPrefix.jjtGetNumChildren()!=0 )
        {
            // operands that are neither names nor literals are not checked
            if ( ! ( JavaAnalyzerHelper.hasName(leftPrimaryPrefix,
                    ((SimpleNode)leftPrimaryPrefix.jjtGetChild(0)).getImage()) 
             && JavaAnalyzerHelper.hasName(rightPrimaryPrefix, 
                     ((SimpleNode)rightPrimaryPrefix.jjtGetChild(0)).getImage()) ))
            {
                return data;
            }
        }
        
        // Expressions inside initializer blocks are not checked.
        if( ! node.getParentsOfType( initializerClass == null ? (initializerClass = CompareStringsWithEquals.classForName("net.sourceforge.pmd.ast.ASTInitializer")) : initializerClass).isEmpty() )
        {
            return data;
        }
        
        boolean bWarn;
 
        // Check both orientations: left against right, then right against left.
            if(isLiteralLeftOperand)
            {
                // The third argument tells the helper whether the other side is also a literal, so
                // comparing two literals can be handled differently from comparing a literal with
                // a variable.
                bWarn = (JavaAnalyzerHelper.flagLiteralComparisons(leftOperand, rightOperand,isLiteralRightOperand ));
                if( bWarn )
                {
                    addViolation( data, node );
                    return data;
                }
            }else{
                bWarn = JavaAnalyzerHelper.flagVariableComparisons(leftOperand, rightOperand,isLiteralRightOperand );
                if( bWarn )
                {
                    addViolation( data, node );
                    return data;
                }
            }

            
            // The same check is repeated with the operands swapped, so "name == \"x\"" and "\"x\"
            // == name" give the same result.
            if(isLiteralRightOperand)
            {
                bWarn = (JavaAnalyzerHelper.flagLiteralComparisons(rightOperand,leftOperand, isLiteralLeftOperand));
                if( bWarn )
                {
                    addViolation( data, node );
                    return data;
                }

            }else{
                bWarn = JavaAnalyzerHelper.flagVariableComparisons(rightOperand,leftOperand ,isLiteralLeftOperand );
                if( bWarn )
                {
                    addViolation( data, node );
                    return data;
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
