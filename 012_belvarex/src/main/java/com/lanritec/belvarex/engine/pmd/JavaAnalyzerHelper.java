/*
 * Classifies PMD AST operands of '==' and '!=' so a rule can decide whether a comparison involves
 * String values compared by reference. guessLiteralType reads a literal's image text and returns
 * one of four type constants. The two flag methods walk a fixed shape of child nodes under each
 * operand. They use that classification, or the symbol table's declaration of a name, and return
 * true when the comparison should be reported. getLineOfCode separately maps a PMD line number
 * back to the text of that line, and methodDeclarationClass is a shared cache filled lazily by
 * flagVariableComparisons.
 */
package com.lanritec.belvarex.engine.pmd;

import com.lanritec.belvarex.priv.ModuleVersion;

import net.sourceforge.pmd.ast.ASTArguments;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTNullLiteral;
import net.sourceforge.pmd.ast.ASTReferenceType;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;
import net.sourceforge.pmd.symboltable.MethodNameDeclaration;
import net.sourceforge.pmd.symboltable.NameDeclaration;
import net.sourceforge.pmd.symboltable.VariableNameDeclaration;

/** Helper methods used by the PMD based code analysis
* to find potential code problems, such as String
* comparisons with '==' or '!='.
* @see com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer
*/
public class JavaAnalyzerHelper
{
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: JavaAnalyzerHelper.java,v 1.3 2006/04/26 21:10:54 jdoe Exp $");

    
    /**
     * The returned type names are these exact constants, so callers compare them with '==' by
     * identity; a new String with the same text would not match.
     */
    private static final String TYPE_STRING = "String";
    private static final String TYPE_NUMERIC = "Number";
    private static final String TYPE_NULL = "null";
    private static final String TYPE_CHAR = "char";
    
    
    public static boolean isLiteral(Node n)
    {
        return (n instanceof ASTLiteral) ? true : false;
    }

    public static boolean isNullLiteral(Node n)
    {
        return (n instanceof ASTNullLiteral) ? true : false;
    }
    
    /**
     * True when the node's first child is an ASTName, or when that child is an ASTLiteral while
     * Imagetype is non-null; Imagetype's value is not otherwise read, and a childless node yields
     * false.
     */
    public static boolean hasName(Node n, String Imagetype)
    {
    	return ((n.jjtGetNumChildren() > 0) && ((n.jjtGetChild(0) instanceof ASTName) || ((n.jjtGetChild(0) instanceof ASTLiteral) && Imagetype != null))) ? true : false;     	       
    }

    /**
     * Classifies from the image text alone. A quoted image such as "\"ba\"" gives String, and
     * exactly three characters between single quotes such as "'a'" gives char. A null image gives
     * null. Every other image, for instance "20" or a four-character escaped char, gives Number.
     */
    public static String guessLiteralType(ASTLiteral aLiteralNode)
    {
        String imageText = aLiteralNode.getImage();
        if (imageText != null)
        {
            if (imageText.startsWith("\"") && imageText.endsWith("\""))
            {
                return TYPE_STRING;
            }
            else if (imageText.length() == 3 &&
                imageText.charAt(0) == '\'' &&
                imageText.charAt(2) == '\'')
            {
                return TYPE_CHAR;
            }
            else
            {
                return TYPE_NUMERIC;
            }
        }
        else
        {
            return TYPE_NULL;
        }
    }
    
    /*
     * This method examines the nodes that have been submitted for '==' or '!=' expressions and determines if a violation should be raised
     * based on the operand types.
     */
    public static boolean flagLiteralComparisons(SimpleNode leftOperand, SimpleNode rightOperand, boolean isLiteralRightOperand)
    {
    	String literalTypeLeftOperand = null;
        boolean isViolation = true;
 
        // A unary expression such as -1 on the left is taken as numeric without looking inside it,
        // so it never raises a violation.
        if (leftOperand instanceof ASTUnaryExpression)
        {
        	literalTypeLeftOperand = TYPE_NUMERIC;
        }
        else
        {
          // Expects the literal two levels down, as the first child of the first child; any other
          // node there makes the cast throw ClassCastException.
          literalTypeLeftOperand = JavaAnalyzerHelper.guessLiteralType((ASTLiteral)leftOperand.jjtGetChild(0).jjtGetChild(0));
        }
        
        // Only a String literal on the left can be flagged. "ba"==x with a non-literal right side
        // stays a violation, and so does "ba"=="ab"; only a null literal on the right clears it.
        if (literalTypeLeftOperand == TYPE_STRING)
        {
            if (isLiteralRightOperand)
            {
            	String literalTypeRightOperand = JavaAnalyzerHelper.guessLiteralType((ASTLiteral)rightOperand.jjtGetChild(0).jjtGetChild(0));
            	
                if (literalTypeRightOperand == TYPE_NULL)
                {
                    isViolation = false; /* This is allowed; i.e. "ba"==null or "ba"!=null */
                }
            }
        }
        else
        {
            /* For all Non String expressions, we'll allow them */
            isViolation = false;
        }
        
        return isViolation;
    }

    /**
     * Handles an operand whose first child is either childless, and so treated as a literal, or
     * holds an ASTName two levels down. A String variable, or a method declared to return String,
     * is flagged when compared with a non-literal or a non-null literal. A null literal, other
     * declared types and names the symbol table does not resolve all return false.
     */
    public static boolean flagVariableComparisons(SimpleNode leftOperand, SimpleNode rightOperand, boolean isLiteralRightOperand)
    {
    	if (leftOperand.jjtGetChild(0).jjtGetNumChildren() == 0)
        {
            // Literal operand
            if (isLiteralRightOperand)
            {
            	String literalTypeRightOperand = JavaAnalyzerHelper.guessLiteralType((ASTLiteral)rightOperand.jjtGetChild(0).jjtGetChild(0));
            	
                // eg "ba"=="ba"
                if (literalTypeRightOperand == TYPE_STRING)
                {
                    return true;
                }
            }
            
            return false;
        }

    	// The cast assumes a non-literal left operand always carries an ASTName at this position.
    	ASTName astName = (ASTName)leftOperand.jjtGetChild(0).jjtGetChild(0);

    	NameDeclaration nd = astName.getNameDeclaration();

        if (nd instanceof VariableNameDeclaration)
        {
            VariableNameDeclaration decl = (VariableNameDeclaration)nd;

            String varType = decl.getTypeImage();
            // Matching ignores case and looks only at the type image recorded in the variable's
            // declaration.
            if (TYPE_STRING.equalsIgnoreCase(varType))
            {
                // variable is of type java.lang.String
                // we will disregard conditions like:
                // if (str.length()==20)
                String primaryPrefixImage = ((SimpleNode)leftOperand.jjtGetChild(0).jjtGetChild(0)).getImage();
                
                // A dotted name followed by a second child whose first child is ASTArguments is a
                // call on the variable, such as str.length() or str.charAt(0), and is allowed. If
                // that second child is anything else, the else-if below is skipped and checking
                // goes on to the right operand.
                if ((primaryPrefixImage.indexOf(".") != -1) && (leftOperand.jjtGetNumChildren() > 1))
                {
                    SimpleNode possibleArgs = (SimpleNode)leftOperand.jjtGetChild(1).jjtGetChild(0);
                    if (possibleArgs instanceof ASTArguments)
                    {
                        // allow stuff like:
                        // if (str.length()==20)
                        return false;
                    }
                }
                else if ((primaryPrefixImage.indexOf(".") != -1) && primaryPrefixImage.endsWith("length"))
                {
                    // allow stuff like:
                    // if (str.length()==20)
                    return false;
                }

                if (!isLiteralRightOperand)
                {
                    // == or != between to String Variables
                    return true;
                }

                // Reached only with a literal on the right; char and numeric literals are flagged
                // too, since only null is exempt.
                String literalTypeRightOperand = JavaAnalyzerHelper.guessLiteralType((ASTLiteral)rightOperand.jjtGetChild(0).jjtGetChild(0));
            	
                if (literalTypeRightOperand != TYPE_NULL)
                {
                    // == or != between a String Variables and non-null literal
                    return true;
                }
                // for now .., allow porters to compare a String Variable to null literal
            }
        }
        else if (nd instanceof MethodNameDeclaration)
        {
            // we are comparing a method return value with an object

            MethodNameDeclaration methodDecl = (MethodNameDeclaration)nd;
            
    		// The ASTMethodDeclaration Class object is looked up by name once and kept in the
    		// static field; later calls reuse it.
    		if (methodDeclarationClass == null)
    		{
                Class verifyClass = loadClass("net.sourceforge.pmd.ast.ASTMethodDeclaration");
        		methodDeclarationClass = verifyClass;
    		}
    		
    		// Climbs from the method's declaring node to its enclosing method declaration, then
    		// descends three first children to the return type node; a primitive return type is
    		// not an ASTReferenceType and ends in false.
    		SimpleNode methodDeclNode = (SimpleNode)methodDecl.getNode().getFirstParentOfType(methodDeclarationClass);
    		SimpleNode astType = (SimpleNode)methodDeclNode.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
         		
            if (astType instanceof ASTReferenceType)
            {
                String methodReturnType = ((SimpleNode)astType.jjtGetChild(0)).getImage();
                if (TYPE_STRING.equalsIgnoreCase(methodReturnType))
                {
                    if (!isLiteralRightOperand)
                    {
                        return true;
                    }

                    String literalTypeRightOperand = JavaAnalyzerHelper.guessLiteralType((ASTLiteral)rightOperand.jjtGetChild(0).jjtGetChild(0));
                	
                    if (literalTypeRightOperand != TYPE_NULL)
                    {
                        // == or != between a String method return value and non-null literal
                        return true;
                    }
                    // for now .., allow porters to compare a String method return value to null literal
                }
            }
        }
        return false;
    }
    
    public static String getLineOfCode(int aPMDBeginLine, String aCode)
    {
        int newLinePosition = 0;
        int prevNewLinePosition = 0;
        // PMD starts counting at 1, indexOf() starts at 0
        int lineCount = 0;
        
        while (newLinePosition >= 0) 
        {
            // The line start is just past the previous newline, or 0 for the first line.
            prevNewLinePosition = newLinePosition;
            newLinePosition = aCode.indexOf("\n", newLinePosition);
            lineCount++;
            if (lineCount == aPMDBeginLine)
            {
                if (newLinePosition != -1)
                {
                    // newLinePosition already points at this line's newline, so the second indexOf
                    // returns that same index and the substring stops just before it.
                    return aCode.substring(prevNewLinePosition, aCode.indexOf("\n", newLinePosition));
                }
                else
                {
                    return aCode.substring(prevNewLinePosition);
                }
            }
            // After the last newline, indexOf gives -1, and the loop ends once the final line has
            // been checked.
            if (newLinePosition >= 0)
            {
                newLinePosition += 1;   // Next starting position
            }
        }    
        return null;
    }

    /**
     * Turns a ClassNotFoundException into the unchecked NoClassDefFoundError, so lazy lookups such
     * as the one in flagVariableComparisons need no try block.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    // lazily resolved by loadClass
	static Class methodDeclarationClass;
}
