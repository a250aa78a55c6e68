package com.lanritec.belvarex.exec.external.util.pmd;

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

/**
 * Provides helper methods for analyzing Java source with PMD
 */

public class JavaAnalyzerHelper
{
   /**
    * Both constants are public static fields and are readable by other code.
    */
   public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = ModuleVersion.register(
      "$Id: JavaAnalyzerHelper.java,v 1.8 2006/07/07 14:47:55 dev1 Exp $");

   /**
    * Private constants
    */
   private static final String TYPE_STRING  = "String";
   private static final String TYPE_NUMERIC = "Number";
   private static final String TYPE_NULL    = "null";
   private static final String TYPE_CHAR    = "char";
   
   /**
    * This cache is filled lazily by flagVariableComparisons on its first method-return-type
    * lookup. It stays null until then.
    */
   static Class astMethodDeclarationClass;

   /**
    * Determines whether the node in question is a literal
    */
   public static boolean isLiteral(Node n)
   {
      return(n instanceof ASTLiteral);
   }

   /**
    * Determines whether the node in question is a null literal
    */
   public static boolean isNullLiteral(Node n)
   {
      return(n instanceof ASTNullLiteral);
   }

   /**
    * Determines whether the node in question has a first child that is an
    * ASTName, or, in case of imageType being non-null, an ASTLiteral.
    */
   public static boolean hasName(Node n, String imageType)
   {
      // A literal first child counts only when imageType is non-null. With a null imageType, only
      // an ASTName qualifies.
      return(n.jjtGetNumChildren() > 0 &&
             (n.jjtGetChild(0) instanceof ASTName ||
              (n.jjtGetChild(0) instanceof ASTLiteral && imageType != null)));
   }

   /**
    * Guesses the type of a literal from its image: String, char, Number,
    * or null when the literal has no image.
    */
   public static String guessLiteralType(ASTLiteral aLiteralNode)
   {
      // The returned constants are compared by reference (==) in this class. Any new branch must
      // return one of the TYPE_ fields, not an equal string built elsewhere.
      String imageText = aLiteralNode.getImage();
      if (imageText != null)
      {
         // A one-character image such as "\"" starts and ends with a quote, so it is also classed
         // as a String.
         if (imageText.startsWith("\"") && imageText.endsWith("\""))
         {
            return(TYPE_STRING);
         }
         else if (imageText.length() == 3 && imageText.charAt(0) == '\''
            && imageText.charAt(2) == '\'')
         {
            return(TYPE_CHAR);
         }
         else
         {
            // Anything that is neither quoted nor a three-character char literal is reported as
            // Number, including true and false.
            return(TYPE_NUMERIC);
         }
      }
      else
      {
         // A null image yields the "null" marker. The null-literal checks in the comparison
         // methods rely on this.
         return (TYPE_NULL);
      }
   }

   /**
    * Looks for comparisons of the type:
    * String s = "abc"; if (s == "abc") {}
    */
   public static boolean flagLiteralComparisons(SimpleNode leftOperand,
                                                SimpleNode rightOperand,
                                                boolean isLiteralRightOperand)
   {
      // Determine whether left operand is a String : cast to ASTLiteral is
      // viable. If the operand is a ASTUnaryExpression the image is a numeric
      // value
      String leftOperandLiteralType = null;
      // Otherwise the operand must have an ASTLiteral at child(0).child(0). Any other shape throws
      // ClassCastException.
      if(leftOperand instanceof ASTUnaryExpression)
      {
         leftOperandLiteralType = TYPE_NUMERIC;
      }
      else
      {
         leftOperandLiteralType = guessLiteralType((ASTLiteral)
                                                   leftOperand.jjtGetChild(0).
                                                   jjtGetChild(0));
      }
      // Only a String left operand can be a violation
      boolean isViolation = true;
      // These are reference comparisons. They work only because guessLiteralType returns the
      // shared constants.
      if (leftOperandLiteralType == TYPE_STRING)
      {
         if (isLiteralRightOperand)
         {
            // Try determining whether or not the right operand is not NULL (cast
            // to ASTLiteral is viable)
            String rightOperandLiteralType =
               guessLiteralType((ASTLiteral) rightOperand.jjtGetChild(0)
                                .jjtGetChild(0));
            // if the right operand is null : not a violation
            if (rightOperandLiteralType == TYPE_NULL)
               isViolation = false;
         }
      }
      else
      {
         isViolation = false;
      }
      return (isViolation);
   }

   /**
    * Looking for constructs like:
    * String s = new String(); s == ""; s == var; where s is not a primitive
    */
   public static boolean flagVariableComparisons(SimpleNode leftOperand,
                                                 SimpleNode rightOperand,
                                                 boolean isLiteralRightOperand)
   {

      // Left Operand is something else than a variable
      if (leftOperand.jjtGetChild(0).jjtGetNumChildren()==0)
      {

         // Right Operand is String
         if(isLiteralRightOperand)
         {
            // With no declared variable on the left, only a quoted String literal on the right is
            // a violation.
            String rightOperandLiteralType =
                  guessLiteralType((ASTLiteral) rightOperand.jjtGetChild(0).jjtGetChild(0));
            if(rightOperandLiteralType==TYPE_STRING)
            {
               return (true);

            }
         }
         return (false);
      }

      // Determine whether left operand is assigned by : casting to ASTName is viable
      ASTName leftName = (ASTName) leftOperand.jjtGetChild(0).jjtGetChild(0);

      // Names that resolve to neither a variable nor a method fall through to the final false.
      NameDeclaration nameDeclaration = leftName.getNameDeclaration();

      if (nameDeclaration instanceof VariableNameDeclaration)
      {
         VariableNameDeclaration varDeclaration =
               (VariableNameDeclaration) nameDeclaration;
         String varType = varDeclaration.getTypeImage();
         // The type is matched case-insensitively and by simple name only. A declaration written
         // as java.lang.String does not match.
         if("String".equalsIgnoreCase(varType))
         {
            // jjtGetChild(0).jjtGetChild(0) (left operand) can be a ASTName or
            // an ASTPrimaryPrefix. Primary prefix nodes have dots in their image
            // and may identify method invocations on the left operand
            String primaryPrefixImage =
                  ((SimpleNode) leftOperand.jjtGetChild(0).jjtGetChild(0)).getImage();
            // Check whether openning parenthesis indicating method invocation
            if(primaryPrefixImage.indexOf(".")!=-1
                  && leftOperand.jjtGetNumChildren() > 1)
            {
               // A dotted name followed by an ASTArguments child is a method call on the variable
               // (for example s.trim()). Its result type is unknown here, so it is not flagged.
               SimpleNode possibleArgs =
                     (SimpleNode) leftOperand.jjtGetChild(1).jjtGetChild(0);
               if(possibleArgs instanceof ASTArguments)
                  return(false);
            }
            else if(primaryPrefixImage.indexOf(".")!=-1
                  && primaryPrefixImage.endsWith("length"))
                  return (false);

            // left operand is variable who is String : what about the right operand
            if(!isLiteralRightOperand)
               return true;
            else
            {
               // Try determining whether or not the right operand is not NULL (cast
               // to ASTLiteral is viable)
               String rightOperandLiteralType =
                  guessLiteralType((ASTLiteral) rightOperand.jjtGetChild(0)
                                   .jjtGetChild(0));
               // if right operand is NOT null
               if(rightOperandLiteralType != TYPE_NULL)
                  return true;
            }
         }
      }
      // Left operand is a method call
      else if(nameDeclaration instanceof MethodNameDeclaration)
      {
         MethodNameDeclaration methodDeclaration = (MethodNameDeclaration) nameDeclaration;
         // retrieve the method return type
         SimpleNode returnTypeNode =
            (SimpleNode) ((SimpleNode) methodDeclaration.getNode().
                          getFirstParentOfType(
                          (astMethodDeclarationClass == null ?
                           (astMethodDeclarationClass=loadClass("net.sourceforge.pmd.ast.ASTMethodDeclaration")):
                          astMethodDeclarationClass))
                          ).jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
         // This walks the method declaration's first children to its result type. Only reference
         // return types are examined, so primitive returns are never flagged.
         if(returnTypeNode instanceof ASTReferenceType)
         {
            String methodReturnType = ((SimpleNode) returnTypeNode.
                                       jjtGetChild(0)).getImage();
            if("String".equalsIgnoreCase(methodReturnType))
            {
               if(!isLiteralRightOperand)
                  return true;
               else
               {
                  // Try determining whether or not the right operand is not NULL (cast
                  // to ASTLiteral is viable)
                  String rightOperandLiteralType =
                     guessLiteralType((ASTLiteral) rightOperand.jjtGetChild(0).jjtGetChild(0));
                  // if right operand is NOT null
                  if(rightOperandLiteralType != TYPE_NULL)
                     return true;
               }
            }
         }
      }
      return (false);
   }

   /**
    * Extracts and returns the line of code from the input code at the specified
    * line number. Lines are counted starting from the first line.
    * return - Returns null if the line specified was not found.
    */

   public static String getLineOfCode(int aPMDBeginLine, String aCode)
   {
      // Lines are counted from 1. For "a\nb" with line 2, the first pass finds the newline at 1
      // and the second pass returns substring(2), which is "b". Line 0, negative lines and lines
      // past the end return null.
      int newLinePosition = 0;
      int prevNewLinePosition = 0;
      int lineCount = 0;

      while (newLinePosition >= 0)
      {
         prevNewLinePosition = newLinePosition;
         // When a newline is found, newLinePosition is moved one past it (below), so the next
         // search starts on the following line.
         newLinePosition = aCode.indexOf("\n", newLinePosition);
         lineCount++;

         if (lineCount == aPMDBeginLine)
         {
             if (newLinePosition != -1)
              {
                  // Searching from newLinePosition finds that same newline again. The returned
                  // line therefore excludes its '\n'.
                  return aCode.substring(prevNewLinePosition,
                   aCode.indexOf("\n", newLinePosition));
              }
              else
              {
                  // The last line has no trailing newline, so the rest of the text is returned.
                  return aCode.substring(prevNewLinePosition);
              }

         }
         if (newLinePosition >= 0)
         {
            newLinePosition++;
         }

      }
      return null;
   }

   /**
    * Helper method that returns the number of lines in the input string
    */
   public static int getTotalNumOfLines(String aCode)
   {
      // This counts '\n' characters. "a\nb" gives 1, so a final line without a newline is not
      // counted.
      int newPosition = 0;
      int count = 0;

      while (newPosition >= 0)
      {
           newPosition = aCode.indexOf("\n", newPosition);

           if (newPosition >= 0)
           {
                newPosition++;
                count++;
           }
      }

      return count;
   }

   /**
    * This method takes an expression and swaps the operands if necessary,
    * For example,   s == "Mona Lisa"  changes to   "Mona Lisa" == s
    * Then replaces the operator with ".equals(" as in  "Mona Lisa".equals(s
    * and adds a closing parenthesis to the code.
    * Original expression is: s == "y"    --->
    *   "y".equals(s)     If operator is ==     or   !("y".equals(s))    if operator is !=
    */

   public static String processLine (String astrToManipulate, String operator)
   {
      StringBuffer updatedErrorLine = new StringBuffer(astrToManipulate);
      // The operator must occur in the string. If it is missing, indexOf gives -1 and the
      // substring below starts at index 1 instead of splitting at the operator.
      int indexPosOfEquals = astrToManipulate.indexOf(operator);

      // Extract left part of expression  (s == "Mona Lisa"  --> s)
      String leftOperand = astrToManipulate.substring(0,indexPosOfEquals);
      // Example: for s == "y", the left part is "s" and the right part is "\"y\"". Together they
      // are rebuilt as s=="y".
      leftOperand = leftOperand.trim();

      // Extract right part of expression  (s == "Mona Lisa"  --> "Mona Lisa")
      // The + 2 needed since the equals operator is 2 characters long
      String rightOperand = astrToManipulate.substring(indexPosOfEquals + 2,
          updatedErrorLine.length());
      rightOperand = rightOperand.trim();

      // Reconstruct the expression with trimmed parts
      astrToManipulate = leftOperand + operator + rightOperand;
      // Update line in code stored in updatedErrorLine StringBuffer
      updatedErrorLine = updatedErrorLine.replace(0,updatedErrorLine.length(),
          astrToManipulate);

      astrToManipulate = updatedErrorLine.toString();
      indexPosOfEquals = astrToManipulate.indexOf(operator);

      // If literal appears after operator, switch operands.
      // (Places literal on left side of operator) ---> Example:
      // s == "Mona Lisa"    -->  "Mona Lisa" == s
      int indexOfQuotes = astrToManipulate.indexOf("\"");
      // Only the first double quote is checked. If it lies after the operator, the operands swap,
      // giving "y"==s.
      if (indexOfQuotes != -1 && indexOfQuotes > indexPosOfEquals)
      {
        leftOperand = astrToManipulate.substring(0,indexPosOfEquals);
        rightOperand = astrToManipulate.substring(indexPosOfEquals + 2,
           astrToManipulate.length());
        // The skip of 2 characters assumes a two-character operator such as == or !=.
        astrToManipulate = rightOperand + operator + leftOperand;
      }

      // Replace the operator with .equals( s.equals(y) ->  leftOperand.equals(rightOperand
      astrToManipulate = astrToManipulate.replaceFirst(operator, ".equals(");
      // Add closing parenthesis :   leftOperand.equals(rightOperand)
      astrToManipulate = astrToManipulate + ")";
      // If the operator is the not equals, then insert ! before the expression
      if (operator.equals("!="))
          astrToManipulate = "!(" + astrToManipulate + ")";

      return (astrToManipulate);
   }

   static Class loadClass(String className)
   {
      try
      {
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         // A missing class is rethrown as an Error, so callers need not handle a checked
         // exception.
         throw(new NoClassDefFoundError(e.getMessage()));
      }
   }
}
