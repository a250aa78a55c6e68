/*
 * Stand-in for the program's patched PMD: net.sourceforge.pmd.ast.SimpleJavaNode of PMD 4.2.5,
 * member for member with the same behaviour, which it shadows (the build's classes come before
 * the jars), plus the token tracking that patched PMD gave its nodes: each node keeps its first
 * and last token (jjtGetFirstToken, jjtSetFirstToken, jjtGetLastToken, jjtSetLastToken), set when
 * the parser opens and closes the node.
 */
package net.sourceforge.pmd.ast;

public class SimpleJavaNode extends SimpleNode implements JavaNode
{
    private Token firstToken;
    private Token lastToken;

    public SimpleJavaNode(JavaParser p, int i)
    {
        super(p, i);
    }

    public SimpleJavaNode(int i)
    {
        super(i);
    }

    /** Called by the parser when the node opens: the next token is the node's first. */
    public void jjtOpen()
    {
        if (beginLine == -1 && parser.token.next != null) {
            beginLine = parser.token.next.beginLine;
            beginColumn = parser.token.next.beginColumn;
        }
        firstToken = parser.getToken(1);
    }

    /** Called by the parser when the node closes: the token just read is the node's last. */
    public void jjtClose()
    {
        if (beginLine == -1 && (children == null || children.length == 0)) {
            beginColumn = parser.token.beginColumn;
        }
        if (beginLine == -1) {
            beginLine = parser.token.beginLine;
        }
        endLine = parser.token.endLine;
        endColumn = parser.token.endColumn;
        lastToken = parser.token;
    }

    public Token jjtGetFirstToken()
    {
        return firstToken;
    }

    public void jjtSetFirstToken(Token aToken)
    {
        firstToken = aToken;
    }

    public Token jjtGetLastToken()
    {
        return lastToken;
    }

    public void jjtSetLastToken(Token aToken)
    {
        lastToken = aToken;
    }

    public Object jjtAccept(JavaParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }

    public Object childrenAccept(JavaParserVisitor visitor, Object data)
    {
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                ((JavaNode) children[i]).jjtAccept(visitor, data);
            }
        }
        return data;
    }

    public String toString()
    {
        return JavaParserTreeConstants.jjtNodeName[id];
    }
}
