package com.lanritec.belvarex.engine.pmd.rules;

import com.lanritec.belvarex.engine.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTAdditiveExpression;
import net.sourceforge.pmd.ast.SimpleNode;

public class UseConcatForStrings extends AbstractRule
{
    /**
     * 
     * The entry point is visit(ASTAdditiveExpression node, Object data)
     * 
     *
     */
    public static final String VERSION = ModuleVersion.register("$Id: UseConcatForStrings.java,v 1.5 2006/04/26 21:10:53 dev2 Exp $");
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

    private static final LogHelper oLog = new LogHelper( UseConcatForStrings.class );

    private static final String ERROR_MSG = "Use of + to concatenate Strings is not recommended. Use StringUtils.concat() instead.";

    static Class initializerClass;

    /**
     * Initialize the errorMessage with a default message
     * 
     */
    public String getMessage()
    {
        return ERROR_MSG;
    }
    
    /** *******************************************************************************    
     * First, we look for expressions involving string concatenation
     * by looking for ASTAdditiveExpression nodes
     * @param node
     * @param data
     * @return Object
     * @see net.sourceforge.pmd.ast.JavaParserVisitor#visit(net.sourceforge.pmd.ast.ASTAdditiveExpression, java.lang.Object)
**********************************************************************************/
    public Object visit( ASTAdditiveExpression node, Object data )
    {
        if (node == null )
        {
            return data;
        }
        
        // GET THE RIGHT AND LEFT OPERANDS
        // *************************************************************************
        SimpleNode leftOperand;
        SimpleNode rightOperand;

        leftOperand = (SimpleNode) node.jjtGetChild(0);
        rightOperand = (SimpleNode) node.jjtGetChild(1);
        
        boolean isLiteralLeftOperand = false;
        boolean isLiteralRightOperand = false;
        
        boolean isNullLiteralLeftOperand = false;
        boolean isNullLiteralRightOperand = false;

        // Set the terminal to see if we got any of the forbidden operands,  either literals or null objects
        // A primary prefix such as this or super has no children; such an operand is neither a name nor a literal.
        boolean hasLeftPrefixChild = leftOperand.jjtGetChild(0).jjtGetNumChildren() > 0;
        boolean hasRightPrefixChild = rightOperand.jjtGetChild(0).jjtGetNumChildren() > 0;
        isLiteralLeftOperand = hasLeftPrefixChild && JavaAnalyzerHelper.isLiteral(leftOperand.jjtGetChild(0).jjtGetChild(0));
        // The literal test looks two levels down, at the operand's first grandchild, with no
        // parenthesis skipping; a parenthesized literal is therefore not seen as one here.
        isLiteralRightOperand = hasRightPrefixChild && JavaAnalyzerHelper.isLiteral(rightOperand.jjtGetChild(0).jjtGetChild(0));

        // The null-literal test needs one more level, and that node can have no children, so each
        // side is checked for children before it is read.
        if( hasLeftPrefixChild && leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren() > 0 )
        {
            isNullLiteralLeftOperand = JavaAnalyzerHelper.isNullLiteral(leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0) );
        }
        if( hasRightPrefixChild && rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren() > 0 )
        {
            isNullLiteralRightOperand = JavaAnalyzerHelper.isNullLiteral(rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0) );
        }
      
        // an operand that is a null literal is always flagged
        if( isNullLiteralLeftOperand || isNullLiteralRightOperand )
        {
            addViolation( data, node );
            return data;
        }
        
        // operands that are neither names nor literals are not checked
        if ( ! ( hasLeftPrefixChild && hasRightPrefixChild && JavaAnalyzerHelper.hasName( leftOperand.jjtGetChild(0), 
                  ((SimpleNode)leftOperand.jjtGetChild(0).jjtGetChild(0)).getImage() ) &&
                 JavaAnalyzerHelper.hasName( rightOperand.jjtGetChild(0), 
                        ((SimpleNode)rightOperand.jjtGetChild(0).jjtGetChild(0)).getImage()) )  )
        {
            return data;
        }
 
        // Expressions inside initializer blocks are not checked.
        if( ! node.getParentsOfType( initializerClass == null ? (initializerClass = UseConcatForStrings.classForName("net.sourceforge.pmd.ast.ASTInitializer")) : initializerClass).isEmpty() )
        {
            return data;
        }
        
        boolean bWarn;
 
        // Check both orientations: left against right, then right against left.
        if(isLiteralLeftOperand)
        {
            bWarn = ( JavaAnalyzerHelper.flagLiteralComparisons(leftOperand, rightOperand, isLiteralRightOperand) );
            if( bWarn )
            {
                addViolation( data, node );
                return data;
            }
        }else{
            bWarn = JavaAnalyzerHelper.flagVariableComparisons(leftOperand, rightOperand, isLiteralRightOperand );
            if( bWarn )
            {
                addViolation( data, node );
                return data;
            }
        }

        
        if(isLiteralRightOperand)
        {
            bWarn = (JavaAnalyzerHelper.flagLiteralComparisons(rightOperand, leftOperand, isLiteralLeftOperand));
            if( bWarn )
            {
                addViolation( data, node );
                return data;
            }

        }else{
            bWarn = JavaAnalyzerHelper.flagVariableComparisons(rightOperand,leftOperand,isLiteralLeftOperand );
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
