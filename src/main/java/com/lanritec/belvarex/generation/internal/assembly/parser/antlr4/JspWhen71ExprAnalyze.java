package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractVisitorContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.JspWhen71ExprBaseVisitor;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.JspWhen71ExprParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;

public class JspWhen71ExprAnalyze
        extends JspWhen71ExprBaseVisitor<IPRNodeInfo> implements IAbstractVisitorContext
{

    private static final String VERSION = ModuleVersion.register("$Id: JspWhen71ExprAnalyze.java 161957 2015-11-05 19:02:10Z devuser $");
    private static final LogHelper oLog = new LogHelper(JspWhen71ExprAnalyze.class);

    private boolean                             mDescribeVisits = false;
    private StringBuilder                       mErrorMessages = null;
    private IAbstractParseContext               mContext = null;

    private void describe( ErrorNode ctx) {

        Throwable t = new Throwable();
        StackTraceElement[] tblist = t.getStackTrace();
        // Index 1 of the stack trace is the caller of describe, so the printed name is the visit
        // method that asked for the description.
        String method = tblist.length > 1 ? tblist[1].getMethodName() : "unknown";

        System.out.print("> "); System.out.print(method); System.out.print(" : ERROR : "); System.out.println(ctx.getSymbol());

    }

    /**
     * Internal debugging method: prints the calling method name and the
     * class of the given parse tree node
     *
     * @param ctx the parse context (for various ParseRuleContext derived context)
     */
    private void describe(ParserRuleContext ctx) {

        Throwable t = new Throwable();
        StackTraceElement[] tblist = t.getStackTrace();
        String method = tblist.length > 1 ? tblist[1].getMethodName() : "unknown";

        System.out.print("> "); System.out.print(method); System.out.print(" : "); System.out.println(ctx.getClass().getSimpleName());
    }

    @Override
    public String getErrorMessages() {
        // Returns null, not an empty string, when no messages were recorded.
        return mErrorMessages == null ? null : mErrorMessages.toString();
    }

    @Override
    public void setContext(IAbstractParseContext aContext) {
        this.mContext = aContext;
    }

    /**
     * Take a constant parse tree node - and turns it into a IPRNodeInfo
     *
     * @param ctx parse node context (with subchildren for constant)
     *
     * @return constant node, or null if ctx is null
     */
    private IPRNodeInfo processConstant(JspWhen71ExprParser.ConstantContext ctx) {

        IPRNodeInfo node = null;
        if (ctx != null) {
            IPRNodeInfo.ConstantType cf = ctx.cf;
                 String               cv = ctx.cv;
                 // Quoted forms that spell an empty string ('' and "" written with backslash
                 // escapes, and four single quotes) are normalised to an unescaped pair of quotes
                 // before the constant node is created.
                 if (cf == IPRNodeInfo.ConstantType.QUOTED_STRING) {
                     if ("\\'\\'".equals(cv)) {
                         cv = "''";
                     } else if ("\\\"\\\"".equals(cv)) {
                         cv = "\"\"";
                     } else if ("''''".equals(cv)) {
                         cv = "''";
                     }
                 }

            // Requires setContext to have been called first, or this dereferences a null context.
            node = mContext.getPRNodeFactory().createConstantNodeInfo(cf, cv);

        }

        return node;
    }


    /**
     * Take an expression parse tree node! - and turns it into a IPRNodeInfo
     *
     * @param ctx parse node context (with subchildren for exprC)
     *
     * @return expression node, or null if it could not be built
     */
    private IPRNodeInfo processExpr(JspWhen71ExprParser.ExprContext ctx){

        IPRNodeInfo retValue               = null;
        StringBuilder buf                  = new StringBuilder(256); // for debugging.

        if (ctx != null) {
            List<JspWhen71ExprParser.ExprContext> expressions = ctx.expr();
            if (expressions != null) {
                int numExpressions = expressions.size();
                String op = "";
                // No operator token means this is a leaf value or a single nested expression.
                // Checks run in order constant, keyword, reference, then one sub-expression, so a
                // value holding a constant never reaches the keyword branch.
                if (ctx.op == null) {
                    JspWhen71ExprParser.ValueContext value    = ctx.value();
                    JspWhen71ExprParser.ConstantContext constant = value == null ? null : value.constant();
                    JspWhen71ExprParser.ReferenceContext reference = value == null ? null : value.reference();
                    List<JspWhen71ExprParser.QualifiedReferenceContext> quals  = value == null ? null : value.qualifiedReference();
                    String                  keyword = value == null ? null : value.kw == null ? null : value.kw.getText();
                    String                  kwid    = value == null ? null : value.kwid==null ? null : value.kwid.getText();
                    if (constant != null) {
                        retValue = processConstant(constant);
                    } else if (keyword != null) {
                        retValue = processKeyword(keyword, quals, reference, kwid);
                        // The node's text is replaced by the full source text of the expression,
                        // not the text the factory built.
                        retValue.setText(ctx.getText());
                    } else if (reference != null) {
                        if (kwid == null) {
                            retValue = processReference(reference);
                            retValue.setText(ctx.getText());
                        } else {
                            retValue = processReference(reference, kwid);
                            retValue.setText(ctx.getText());
                        }
                    } else if (numExpressions == 1) {
                        // A parenthesised or wrapped expression unwraps to its only child. No
                        // operator node is created for it.
                        retValue = processExpr(expressions.get(0));
                    } else {
                        buf.append("[probable syntax error in expr]");
                    }
                } else {
                    // Source operators are rewritten to Java forms before any node is built: "="
                    // to "==", "<>" and "^=" to "!=", "|" and "OR" to "||", "&" and "AND" to "&&".
                    // Anything else passes through unchanged.
                    op = ctx.op.getText();
                    if ("=".equals(op)) {
                        op = "==";
                    } else if ("<>".equals(op) || "^=".equals(op)) {
                        op = "!=";
                    } else if ("|".equals(op)) {
                        op = "||";
                    } else if ("&".equals(op)) {
                        op = "&&";
                    } else if ("OR".equals(op)) {
                        op = "||";
                    } else if ("AND".equals(op)) {
                        op = "&&";
                    }
                    // A unary operation has one sub-expression. Its text is the operator followed
                    // by the operand text with no parentheses, e.g. "!" and "x" give "!x".
                    if (numExpressions == 1) {
                        IPRNodeInfo expr1 = processExpr(expressions.get(0));

                        IPRNodeInfo operatorNodeInfo = mContext.getPRNodeFactory().createOperatorNodeInfo(expr1, null, op+expr1.getText(), op, null);
                        retValue = operatorNodeInfo;
                    } else if (numExpressions == 2) {
                        // Binary operator: the text is built as "(left op right)", so nested
                        // operations carry explicit parentheses, e.g. a=1 becomes "(a==1)" after
                        // the operator mapping. Either operand coming back null makes getText fail
                        // here.
                        IPRNodeInfo firstOperandNodeInfo = processExpr(expressions.get(0));
                        IPRNodeInfo secondOperandNodeInfo = processExpr(expressions.get(1));
                        StringBuilder operationText = new StringBuilder(256);
                        operationText.append("(").append(firstOperandNodeInfo.getText()).append(op).append(secondOperandNodeInfo.getText()).append(")");
                        IPRNodeInfo operatorNodeInfo = mContext.getPRNodeFactory().createOperatorNodeInfo(firstOperandNodeInfo, secondOperandNodeInfo, operationText.toString(), op, null);
                        retValue = operatorNodeInfo;
                    } else {
                        buf.append("[more than 2 sub-expressions, probable syntax error]");
                    }
                }
            }
        }

        return retValue;
    }


    /**
     * Take a keyword reference parse tree node - and turns it into a IPRNodeInfo
     *
     * @param keyword    to be processed
     * @param quals      list of qualifiedReference
     * @param reference  node for reference (optional)
     * @param aKWid      specific - in the case of %Common{Use one set attributes}.%Forms{Use another set of attributes}
     *
     * @return keyword node
     */
    public IPRNodeInfo processKeyword(
      String                                        keyword,
      List<JspWhen71ExprParser.QualifiedReferenceContext> quals,
      JspWhen71ExprParser.ReferenceContext              reference,
      String aKWid) {

        IPRNodeInfo               refNode         = null;
        int                       numSegments     = (quals == null) ? 0 : quals.size();
        IPRNodeInfo  qualNode        = null;
        List<IPRNodeInfo>         infoList        = null;
        List<String>              refList         = null;
        StringBuilder             refString       = null;

        if (numSegments > 0) {
          refString     = StringBuilderFactory.acquire(256);
          infoList      = new ArrayList<IPRNodeInfo>(numSegments + 1);
          // The lists start with an empty placeholder entry so their layout matches
          // processReference, where index 0 holds the prefix. Suffixes therefore begin at index 1,
          // and infoList and refList stay parallel.
          infoList.add(mContext.getPRNodeFactory().createReferenceNodeInfo(""));  // First entry
          refList       = new ArrayList<String>(numSegments + 1);
          refList.add("");                                        // First entry
          for (JspWhen71ExprParser.QualifiedReferenceContext oneQual : quals) {
            IPRNodeInfo oneSuffixNode = processQualifiedReference(oneQual);
            infoList.add(oneSuffixNode);
            refList.add(oneSuffixNode.getText());                 // Parallel entry
            // Each suffix adds ".name", so refString starts with a dot, e.g. ".a.b" for suffixes a
            // and b.
            refString.append('.').append(oneSuffixNode.getText());
          }
        }

        // infoList is non-null only when there was at least one qualifier, so qualNode stays null
        // for a keyword without suffixes.
        if (infoList !=null) {
          qualNode = mContext.getPRNodeFactory().createReferenceNodeInfo(refString.toString(), infoList, refList, null);
        }

        refNode = (reference == null) ? null : processReference(reference);

        // The pooled builder is returned to StringBuilderFactory here through exchangeForString.
        // It must not be used after this call, which is why qualNode is built from
        // refString.toString() beforehand.
        IPRNodeInfo node = mContext.getPRNodeFactory().createKeywordNodeInfo(keyword, aKWid, refNode, qualNode, (refString == null) ? null : StringBuilderFactory.exchangeForString(refString));
        return node;
    }

    /**
     * Take a qualifiedReference parse tree node - and turns it into a IPRNodeInfo
     *
     * @param ctx   parse node context (with subchildren for ID and optionally index reference
     *
     * @return suffix data
     */
    public IPRNodeInfo processQualifiedReference(JspWhen71ExprParser.QualifiedReferenceContext ctx) {

        IPRNodeInfo suffixNodeInfo = null;
        if (ctx != null) {
            String aName = (ctx.ID() == null) ? null : ctx.ID().getText();

            if (aName != null) {
                IPRNodeInfo.SelectorType selectorKind  = IPRNodeInfo.SelectorType.SELECTOR_NONE;
                String                   selectorValue = "";
                IPRNodeInfo selectorNode  = null;
                JspWhen71ExprParser.SelectorContext   selector = ctx.selector();
                if (selector != null) {
                    // The selector kind comes from the grammar's sType. 'S' means a name, 'I' an
                    // integer, 'E' an expression and ' ' an empty selector. Any other character
                    // leaves SELECTOR_NONE with an empty-string value.
                    char selectorType = selector.sType;
                    if (selectorType == 'S') {
                        selectorValue = (selector.ID() == null) ? "" : selector.ID().getText();
                        selectorKind  = IPRNodeInfo.SelectorType.SELECTOR_STRING;
                    } else if (selectorType == 'I') {
                        selectorValue = (selector.INT() == null) ? "" : selector.INT().getText();
                        selectorKind  = IPRNodeInfo.SelectorType.SELECTOR_INTEGER;
                    } else if (selectorType == 'E') {
                        // For expression selectors the value is carried in selectorNode and
                        // selectorValue is null. Callers must check the kind before using either
                        // one.
                        selectorNode  = processExpr(selector.expr());
                        selectorValue = null;
                        selectorKind  = IPRNodeInfo.SelectorType.SELECTOR_EXPRESSION;
                    } else if (selectorType == ' ') {
                        selectorValue = null;
                        selectorKind  = IPRNodeInfo.SelectorType.SELECTOR_EMPTY;
                    }
                }
                String text = ctx.getText();
                // The parse text includes the leading separator dot. It is removed so the suffix
                // text is joined with exactly one dot by the callers.
                if (text.startsWith(".")) {
                    text = text.substring(1);
                }
                suffixNodeInfo = mContext.getPRNodeFactory().createSuffixNodeInfo(aName, text, selectorKind, selectorValue, selectorNode);
            } else {
                // Without an ID no suffix node is made. Both callers then call getText on the
                // result, so they require each qualifier to have an ID.
                suffixNodeInfo = null;
            }
        }
        return suffixNodeInfo;
    }


   /**
     * Take a reference parse tree node - and turns it into a IPRNodeInfo
     *
     * @param ctx parse node context (with subchildren for reference)
     *
     * @return reference node
     */
    private IPRNodeInfo processReference(JspWhen71ExprParser.ReferenceContext ctx ) {

        IPRNodeInfo                            refNode = null;
        if (ctx != null) {
            String  prefixText = "";
            if (ctx.ID() == null) {
                prefixText = "";
            } else {
                prefixText = ctx.ID().getText();
            }

            IPRNodeInfo prefixNodeInfo = mContext.getPRNodeFactory().createReferenceNodeInfo(prefixText);

            // now process each of the suffixes
            List<JspWhen71ExprParser.QualifiedReferenceContext> quals = ctx.qualifiedReference();

            // Count is the prefix plus one entry per qualifier. It is used only as the initial
            // capacity of the parallel lists.
            int numSegments = quals == null ? 1 : quals.size()+1;

            List<IPRNodeInfo>         infoList  = new ArrayList<IPRNodeInfo>(numSegments);
            List<String>              refList   = new ArrayList<String>(numSegments);
            infoList.add(prefixNodeInfo);                                   // First entry
            // infoList and refList are kept index-aligned: entry 0 is the prefix, and entry i is
            // the i-th suffix node and its text.
            refList .add(prefixText);                                 // First entry

            StringBuilder                refString = new StringBuilder(256);
            // A missing ID leaves an empty prefix, so the joined text then starts with ".".
            refString.append(prefixText);

            if (numSegments > 1 && quals != null) {
                for (JspWhen71ExprParser.QualifiedReferenceContext oneQual : quals) {
                    IPRNodeInfo suffixNode = processQualifiedReference(oneQual);
                    infoList.add(suffixNode);
                    refList.add(suffixNode.getText());                     // Parallel entry
                    refString.append('.').append(suffixNode.getText());
                }
            }
            refNode = mContext.getPRNodeFactory().createReferenceNodeInfo(refString.toString(), infoList, refList, null);
        }
        return refNode;
    }

   /**
     * Take a reference parse tree node --> turns it into a IPRNodeInfo
     *
     * @param ctx parse node context (with subchildren for reference)
     *        aKWid
     *
     * @return keyword node
     */
    private IPRNodeInfo processReference(JspWhen71ExprParser.ReferenceContext ctx, String aKWid) {

      // The keyword slot is null and only the keyword id is set. This marks a reference qualified
      // by a keyword id rather than a keyword expression.
      IPRNodeInfo                            refNode = (ctx==null) ? null : processReference(ctx );
      IPRNodeInfo keywordNodeInfo = mContext.getPRNodeFactory().createKeywordNodeInfo(null, aKWid, refNode, null, null);
      return keywordNodeInfo;
    }

    /**
     * Visits each child of a node and keeps the first non-null result
     * Substitution Token: JSPExpressionR
     *   top.proxy.%IO{'CustomerName'}.%{'Contact'}.%Type.%{Types."Info"}
     * Substitution Token: JSPExpressionR
     *   top.tabvalue.indexof
     *
     * @param node ParseTree node to be processed
     * @return the first non-null child result, or null
     */
    @Override
    public IPRNodeInfo visitChildren(RuleNode node) {
        IPRNodeInfo result = null;
        int n = node.getChildCount();
        for (int i=0; i<n; i++) {
            ParseTree c  = node.getChild(i);
            IPRNodeInfo r = c.accept(this);
            // Every child is still visited, even after a result is found, so describe-visit output
            // covers the whole tree. Only the first non-null result is kept.
            if (r != null && result == null) {
                result = r;
            }
        }
        return result;
    }


    /**
     * (used for debugging...)
     *
     * Prints the constant when visits are being described
     *
     * @param ctx node context
     *
     * @return null
     */
    @Override
    public IPRNodeInfo visitConstant(JspWhen71ExprParser.ConstantContext ctx) {

        if (mDescribeVisits) {
            // This reads ctx.cf before the null check on ctx, so a null ctx fails here whenever
            // visits are described.
            System.out.println("[constant] -> " + ctx.cf.toString() + " -> " + (ctx == null ? "" : ctx.cv));
        }

        return null;
    }

    /**
     * Turns an expression node into a IPRNodeInfo
     *
     * @param ctx node context
     *
     * @return expression node
     */
    @Override
    public IPRNodeInfo visitExpr(JspWhen71ExprParser.ExprContext ctx) {

        if (mDescribeVisits) {
            System.out.println("[expr] " + (ctx==null ? "" : ctx.getText() ));
        }

        // The whole expression tree is built recursively by processExpr. The child visit methods
        // below return null and do not contribute to the result.
        return processExpr(ctx);
    }

    /**
     * Visits the top level expression
     * Substitution Token: JSPExpressionR
     *   top.proxy.%IO{'CustomerName'}.%{'Contact'}.%Type.%{Types."Info"}
     * Substitution Token: JSPExpressionR
     *   top.tabvalue.indexof
     *
     *
     * @param ctx node context
     *
     * @return the first non-null child result, or null
     */
    @Override
    public IPRNodeInfo visitInitExpression(JspWhen71ExprParser.InitExpressionContext ctx) {
        // Children are visited before the debug print, so nested visit output appears ahead of the
        // "[init]" line.
        IPRNodeInfo node = visitChildren(ctx);

        if (mDescribeVisits) {
            System.out.println("[init] " + (ctx == null || ctx.expr()==null ? "" : ctx.expr().getText() ));
        }

        return node;
    }

    /**
     * (used for debugging...)
     *
     *   top.proxy.%IO{'CustomerName'}.%{'Contact'}.%Type.%{Types."Info"}
     *
     * @param ctx node context
     *
     * @return null (for now)
     */
    @Override
    public IPRNodeInfo visitQualifiedReference(JspWhen71ExprParser.QualifiedReferenceContext ctx) {
        if (mDescribeVisits) {
            System.out.println("[qualifiedReference] " + (ctx==null ? "" : ctx.getText()));
        }
        return null;
    }

    /**
     * (used for debugging...)
     *
     *   top.proxy.%IO{'CustomerName'}.%{'Contact'}.%Type.%{Types."Info"}
     *
     * @param ctx node context
     *
     * @return null (for now)
     */
    @Override
    public IPRNodeInfo visitReference(JspWhen71ExprParser.ReferenceContext ctx) {
        if (mDescribeVisits) {
            System.out.println("[reference] -> " + (ctx==null ? "" : ctx.getText()));
        }
        return null;
    }


    /**
     * (used for debugging...)
     *
     *  ... arrayRef[xxxx]
     *
     * @param ctx node context
     *
     * @return null (for now)
     */
    @Override
    public IPRNodeInfo visitSelector(JspWhen71ExprParser.SelectorContext ctx) {
        if (mDescribeVisits) {
            // ctx.sType is read before the ctx null check in the same expression.
            System.out.println("[selector] '" + ctx.sType + "' -> " + (ctx==null ? "" : ctx.getText()));
        }
        return null;
    }

    /**
     * (used for debugging...)
     *
     *  node (only for debugging)
     * Substitution Token: JSPExpressionR
     *   top.tabvalue.indexof
     *
     * @param ctx node context
     *
     * @return null (for now)
     */
    @Override
    public IPRNodeInfo visitValue(JspWhen71ExprParser.ValueContext ctx) {
        if (mDescribeVisits) {
            System.out.println("[value] -> " + (ctx==null ? "" : ctx.getText() ));
        }
        return null;
    }

}
