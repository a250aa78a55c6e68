package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTEqualityExpression;
import net.sourceforge.pmd.ast.ASTExpression;
import net.sourceforge.pmd.ast.ASTInitializer;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.exec.external.util.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.exec.external.util.pmd.PRJavaAnalyzerHelper;

/** 
 * 
 * Check for use of equality (==/!=) comparison for strings
 * 
 * 
 */

public class OlsokCompareStringsWithEqualsAndFixup extends AbstractJavaRule
{
	/**
	 * Declare a copyright statement
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
	"$Id: OlsokCompareStringsWithEqualsAndFixup.java 0 2019-10-10 14:59:04Z - $");

	/** 
	 * Logger instance for logging code
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(OlsokCompareStringsWithEqualsAndFixup.class);

	// constant string to use for flagging violations
	private static final String ERROR_MSG = "Use String.equals() to compare Strings.";

	/**
	 * Default tab size for format conversion
	 */
	private static final int tabSize = 8;

	/**
	  * error message for this rule  
	  */
	@Override
	public String getMessage()
	{
		return ERROR_MSG;
	}

	/**
	 * is this node a literal, or does it sit under a unary expression.
	 */
	private boolean isLiteral(Node n)
	{
		// True for a literal node, and also for any node whose grandparent is a unary expression,
		// so a negated operand such as -1 counts as a literal. Assumes the node has a parent and a
		// grandparent.
		return n instanceof ASTLiteral || n.jjtGetParent().jjtGetParent() instanceof ASTUnaryExpression;
	}

	/**
	 * is this node an expression.
	 */
	public static boolean isExpression(Node n)
	{
		return n instanceof ASTExpression;
	}

	/**
	 * is this node a primary expression
	 */
	public static boolean isPrimaryExpression(Node n)
	{
		return n instanceof ASTPrimaryExpression;
	}
	
	/**
	 * This method visits all 'ASTEqualityExpression' nodes and checks for strings compared with == or !=
	 * 
	 * @param node the ASTEqualityExpression node to check out
	 * @param data data to report violations to
	 * @return the data passed in
	 */
	public Object visit(ASTEqualityExpression node, Object data)
	{
		// check the node before calling any methods on them
		if (node == null)
		{
			return data;
		}

		SimpleNode rhs;
		// Operand children are indexed without checks; the equality node must have two children
		// and each operand must have at least one child.
		SimpleNode leftOperand = (SimpleNode) node.jjtGetChild(0);

		// check for case where expression nodes are nested
		while ((leftOperand.jjtGetChild(0).jjtGetNumChildren() > 0)
		&& isExpression(leftOperand.jjtGetChild(0).jjtGetChild(0)))
		{
			// 0 child of left is unary expression, so check for primary expr
			if (!isPrimaryExpression(leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)))
			{
				// 0 child is primary and other child is multi... so we want 0 child of left
				// must be like '== collName().size()'
				leftOperand = (SimpleNode) leftOperand.jjtGetChild(0);
			}
			// Each pass descends three levels (prefix, expression, then its first child) until the
			// first child is no longer a parenthesised expression; for an operand like ((s)) this
			// runs twice.
			leftOperand = (SimpleNode) leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
		}

//check the right hand side now
		rhs = (SimpleNode) node.jjtGetChild(1);
		// Same unwrapping as on the left; the two operands are handled independently so each side
		// keeps its own innermost node.
		while ((rhs.jjtGetChild(0).jjtGetNumChildren() > 0)
		&& isExpression(rhs.jjtGetChild(0).jjtGetChild(0)))
		{
			if (!isPrimaryExpression(rhs.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)))
			{
				rhs = (SimpleNode) rhs.jjtGetChild(0);
			}
			rhs = (SimpleNode) rhs.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
		}
		boolean isLiteralLeftOperand = false;
		boolean isLiteralRightOperand = false;

		SimpleNode leftPrimaryPrefix = null;
		if (((leftPrimaryPrefix = (SimpleNode) leftOperand.jjtGetChild(0)) != null)
		&& leftPrimaryPrefix.jjtGetNumChildren() != 0)
		{
			// Descends through nested expressions inside the primary prefix, using the same
			// three-level step as above, before the literal test.
			while (isExpression(leftPrimaryPrefix.jjtGetChild(0)))
			{
				if (!isPrimaryExpression(leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)))
				{
					leftPrimaryPrefix = (SimpleNode) leftPrimaryPrefix.jjtGetChild(0);
				}
				leftPrimaryPrefix = (SimpleNode) leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
			}
			isLiteralLeftOperand = isLiteral(leftPrimaryPrefix.jjtGetChild(0));
		}
		SimpleNode rightPrimaryPrefix = null;
		if (((rightPrimaryPrefix = (SimpleNode) rhs.jjtGetChild(0)) != null)
		&& rightPrimaryPrefix.jjtGetNumChildren() != 0)
		{
			while (isExpression(rightPrimaryPrefix.jjtGetChild(0)))
			{
				if (!isPrimaryExpression(rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)))
				{
					rightPrimaryPrefix = (SimpleNode) rightPrimaryPrefix.jjtGetChild(0);
				}
				rightPrimaryPrefix = (SimpleNode) rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
			}
			isLiteralRightOperand = isLiteral(rightPrimaryPrefix.jjtGetChild(0));
		}

// get the namespaces of nodes
		if ((leftPrimaryPrefix != null)
		&& (leftPrimaryPrefix.jjtGetNumChildren() != 0) && (rightPrimaryPrefix != null)
		&& (rightPrimaryPrefix.jjtGetNumChildren() != 0)
		&& ((!PRJavaAnalyzerHelper.hasName(leftPrimaryPrefix,
			((SimpleNode) leftPrimaryPrefix.jjtGetChild(0)).getImage()))
		|| (!PRJavaAnalyzerHelper.hasName(rightPrimaryPrefix,
			((SimpleNode) rightPrimaryPrefix.jjtGetChild(0)).getImage()))))
		{
			// If either prefix has a name that hasHelper does not match, the comparison is left
			// alone; both prefixes must have children for this test to apply.
			return data;
		}
// if the node is in an initializer then ignore it
		if (!node.getParentsOfType(ASTInitializer.class).isEmpty())

		{
			// Comparisons inside an initializer block are never reported.
			return data;
		}
// check the rest of the nodes now
		if (isLiteralLeftOperand)
		{
			// The literal side is passed first, so one helper sees literal-versus-other and the
			// other sees name-versus-other; the right side is tried only if the left found
			// nothing, and at most one violation is added per expression.
			if (PRJavaAnalyzerHelper.flagLiteralComparisons(leftOperand, rhs, isLiteralRightOperand))
			{
				addViolationWithFixupHint(data, node, isLiteralLeftOperand, isLiteralRightOperand);
				return data;
			}
		}
		else
		{// name on the left
			if (PRJavaAnalyzerHelper.flagVariableComparisons(leftOperand, rhs, isLiteralRightOperand))
			{
				addViolationWithFixupHint(data, node, isLiteralLeftOperand, isLiteralRightOperand);
				return data;
			}
		}
		if (isLiteralRightOperand)
		{
			if (PRJavaAnalyzerHelper.flagLiteralComparisons(rhs, leftOperand, isLiteralLeftOperand))
			{
				addViolationWithFixupHint(data, node, isLiteralLeftOperand, isLiteralRightOperand);
				return data;
			}
		}
		else
		{// name on the right
			if (PRJavaAnalyzerHelper.flagVariableComparisons(rhs, leftOperand, isLiteralLeftOperand))
			{
				addViolationWithFixupHint(data, node, isLiteralLeftOperand, isLiteralRightOperand);
				return data;
			}
		}

		return data;
	}

	/*
	 * Creates an on-the-fly fixup hint for the client code, and adds it to the rule violation.
	 */
	private void addViolationWithFixupHint(Object data, ASTEqualityExpression node, boolean isLiteralLeftOperand, boolean isLiteralRightOperand)
	{
		RuleContext ctx = (RuleContext) data;
		
		PreUpgradeRuleAnalyzer.PMDProposedFixup fixup = null;
		String expression = null;
		String proposedFixup = null;

        // Without the source text in the context, the violation is still reported, but with a null
        // fixup.
        String code = (String) ctx.getAttribute("PegaJASource");
        if(code != null)		
		{
			String operator = node.getImage();
			boolean isNotEquals = "!=".equals(operator);
			expression = this.getNodeSource(code, node);
			SimpleNode operand = (SimpleNode) node.jjtGetChild(0);
			String left = this.getNodeSource(code, operand);
			operand = (SimpleNode) node.jjtGetChild(1);
			String right = this.getNodeSource(code, operand);
			
			// The non-literal operand becomes the receiver only when the literal is on the right
			// alone; for s == "x" with the literal on the right this gives "x".equals(s), so a
			// null s cannot throw. With literals on both sides or neither, the left stays the
			// receiver.
			boolean invertOperands = (isLiteralRightOperand && !isLiteralLeftOperand);
			// For a != b this builds !(a.equals(b)); for a == b it builds a.equals(b).
			proposedFixup = (isNotEquals ? "!(" : "") + 
				(invertOperands ? right : left) + ".equals(" + 
				(invertOperands ? left : right) + ")" + 
				(isNotEquals ? ")" : "");
			
			fixup = new PreUpgradeRuleAnalyzer.PMDProposedFixup();
			fixup.mBeginLine = node.getBeginLine();
			fixup.mBeginColumn = node.getBeginColumn();
			fixup.mEndLine = node.getEndLine();
			fixup.mEndColumn = node.getEndColumn();
			fixup.mOriginalText = expression;
			fixup.mProposedText = proposedFixup;
		}
		
		Report report = ctx.getReport();
		report.addRuleViolation(new PreUpgradeRuleAnalyzer.PMDRuleViolationWithFixup(this, ctx, node, fixup));
	}

	private String getNodeSource(String code, SimpleNode operand)
	{
		int beginLine = operand.getBeginLine();
		int endLine = operand.getEndLine();
		int beginColumn = operand.getBeginColumn();
		int endColumn = operand.getEndColumn();
		String text = null;
		text = getSegmentOfText(code, beginLine, beginColumn, endLine, endColumn);
		return text;
	}

	private String getSegmentOfText(String text, int beginLine, int beginColumn, int endLine, int endColumn)
	{
		// Lines are joined without separators, so a multi-line operand comes back as one run-on
		// string.
		StringBuilder segment = new StringBuilder(256);
		String buffer = "";
		for (int curLine = beginLine; curLine <= endLine; curLine++)
		{
			String curLineText = JavaAnalyzerHelper.getLineOfCode(curLine, text);
			if ((curLineText != null) && (curLineText.endsWith("\r")))
			{
				// strip the final CR in Windows-platform files
				curLineText = curLineText.substring(0, curLineText.length() - 1);
			}
			// Only the first line is cut at beginColumn and only the last at endColumn; -1 means
			// to the end of the line.
			buffer = getSegmentOfLine(curLineText, (curLine == beginLine) ? beginColumn : 1, (curLine == endLine) ? endColumn : -1);
			segment.append(buffer);
		}
		return segment.toString();
	}

	private String getSegmentOfLine(String text, int beginColumn, int endColumn)
	{
		if (text == null)
		{
			return "";
		}
		// A whole middle line is returned without scanning for tabs.
		if (beginColumn == 1 && endColumn == -1)
		{
			return text;
		}

		String segment = "";
		int beginOffset = -1;
		int endOffset = -1;
		int idx;
		char ch;
		int column = 0;

		for (idx = 0; idx < text.length(); idx++)
		{
			ch = text.charAt(idx);
			if (ch == '\t')
			{
				// Tabs advance to the next multiple of tabSize, matching how the parser counts
				// columns; a tab at column 3 moves to column 8.
				column += OlsokCompareStringsWithEqualsAndFixup.tabSize - (column % OlsokCompareStringsWithEqualsAndFixup.tabSize);
			}
			else
			{
				column++;
			}

			if (beginOffset < 0 && column >= beginColumn)
			{
				beginOffset = idx;
				if (endColumn == -1)
				{
					endOffset = text.length();
					break;
				}
			}

			// Checked after the begin test, so a single-character span where beginColumn equals
			// endColumn is still captured.
			if (column == endColumn)
			{
				endOffset = idx + 1;
				break;
			}
		}

		// A begin column past the end of the line yields an empty string; one landing inside a
		// tab's span starts at that tab.
		if (beginOffset < 0)
		{
			return "";
		}
		if (endOffset < 0)
		{
			endOffset = text.length();
		}

		segment = text.substring(beginOffset, endOffset);

		return segment;
	}
}
