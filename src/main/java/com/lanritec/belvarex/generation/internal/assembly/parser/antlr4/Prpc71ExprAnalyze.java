/*
 * Converts a parse tree from the generated Prpc71Expr grammar into IPRNodeInfo nodes made by the
 * node factory of the supplied IAbstractParseContext. Only visitInitExpression and
 * visitInitCodeBlock build nodes. They pass work to private process methods, which walk the tree
 * by calling accessors on the context objects rather than through accept dispatch. Statements
 * recurse into blocks and assignments, assignments into a reference and an expression, and
 * expressions into constants, references, functions or nested expressions. The other visit methods
 * only print a trace line when describe-visits is on and return null. Problems such as compound
 * operators or duplicate keyed-parameter names are added to one shared error buffer, read through
 * getErrorMessages, and never thrown.
 */
package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo.ConstantType;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo.SelectorType;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.AngleBracketedIdentifierContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.AssignmentContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.BlockContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ConstantContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ContextAssignmentContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ContextBlockContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ContextContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ExprContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ExprListContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.FunctionContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.InitCodeBlockContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.InitExpressionContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.KeyedParameterContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.KeyedParameterListContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.NamespaceQualContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ParameterizedPageNameContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.QualifiedReferenceContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.ReferenceContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.RulesetIdentContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.SelectorContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprParser.StatementContext;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated.Prpc71ExprVisitor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;

/**
 * Every visit yields an IPRNodeInfo, and null means the visited node produces no node of its own.
 */
public class Prpc71ExprAnalyze extends AbstractParseTreeVisitor<IPRNodeInfo> implements Prpc71ExprVisitor<IPRNodeInfo> {
  private static final String VERSION = "$Id: Prpc71ExprAnalyze.java 161957 2015-11-05 19:02:10Z JaneDoe $";
  
  /**
   * Supplies the PR node factory used for every node built here; it is set once in the
   * constructor.
   */
  private IAbstractParseContext mContext;
 
  /**
   * When true, each visit method prints one trace line to standard output. It is false by default
   * and changed through setDescribeVisits.
   */
  private boolean mDescribeVisits = false;
  
  /**
   * Stays null until the first error is recorded, which lets getErrorMessages tell "no errors"
   * apart from an empty message.
   */
  private StringBuilder mErrorMessages = null;
  
  public Prpc71ExprAnalyze(IAbstractParseContext aContext) {
    mContext = aContext;
  }
  
  /**
   * Returns null, not an empty string, when nothing was recorded.
   */
  public String getErrorMessages() {
    return mErrorMessages == null ? null : mErrorMessages.toString();
  }
  
  /**
   * Messages are joined with no separator, so each caller's text must carry its own spacing. The
   * buffer is created on the first call, sized to twice that first message, and grows as needed
   * after that.
   */
  public void addErrorMessage(String aText) {
    if (mErrorMessages == null) {
      mErrorMessages = new StringBuilder(aText.length() * 2);
    }
    mErrorMessages.append(aText);
  }
  
  /**
   * Produces trace text such as "[block] contains 3 elements" for a label "[block]" and a size of
   * 3.
   */
  private String describeBlock(String aLabel, int aSize) {
  	StringBuilder buf = new StringBuilder(256);
  	buf.append(aLabel).append(" contains ").append(aSize).append(" elements");
  	return buf.toString();
  }
  
  /**
   * Builds the target reference first and the value expression second, and joins their texts as
   * "target := value". The context string goes to the factory unchanged: it is null for a plain
   * statement and a signed integer text for a context assignment.
   */
  private IPRNodeInfo processAssignment(AssignmentContext ctx, String context) {
    IPRNodeInfo retValue = null;
    if (ctx != null) {
      IPRNodeInfo firstOperandNodeInfo = processReference(ctx.reference());
        
      IPRNodeInfo secondOperandNodeInfo = processExpr(ctx.expr());
        
      // The text always uses " := " whatever the actual operator token was; the real operator only
      // decides the validation flag below.
      StringBuilder operationText = new StringBuilder(256);
      operationText.append(firstOperandNodeInfo.getText())
                   .append(" := ")
                   .append(secondOperandNodeInfo.getText());
      IPRNodeInfo assignmentNodeInfo = mContext.getPRNodeFactory().createAssignmentNodeInfo(context, firstOperandNodeInfo, secondOperandNodeInfo);
      assignmentNodeInfo.setText(operationText.toString());
      // Only the exact token ":=" turns on validate-after-assignment. Any other operator leaves
      // the flag at the factory's default.
      String op = ctx.op.getText();
      if (":=".equals(op)) {
        assignmentNodeInfo.setValidateAfterAssignment(true);
      }
      retValue = assignmentNodeInfo;
    }
    return retValue;
  }
  
  /**
   * Plain statement assignment, so no context value is passed.
   */
  private IPRNodeInfo processAssignment(AssignmentContext ctx) {
  	return processAssignment(ctx, null);
  }
  
  /**
   * Statements are handled in source order. Any that yield null, such as a statement matching none
   * of the four alternatives in processStatement, are dropped, so the body holds only built nodes.
   * The source and target context strings pass through untouched and are both null for a plain
   * block.
   */
  private IPRNodeInfo processBlock(BlockContext ctx, String aSourceContext, String aTargetContext) {
    IPRNodeInfo retValue = null;
    if (ctx != null) {
      List<StatementContext> statements = ctx.statement();
      List<IPRNodeInfo> body = new ArrayList<IPRNodeInfo>(statements.size());
      for(StatementContext oneStmt: statements) {
      	IPRNodeInfo oneBody = processStatement(oneStmt);
      	if (oneBody != null) {
      		body.add(oneBody);
      	}
      }
      IPRNodeInfo block = mContext.getPRNodeFactory().createBlockNodeInfo(aSourceContext, aTargetContext, body);
      retValue = block;
    }
    return retValue;
  }
  
  /**
   * The constant's form (cf) and value (cv), as captured by the parser, go straight to the
   * factory, which decides the kind of node.
   */
  private IPRNodeInfo processConstant(Prpc71ExprParser.ConstantContext ctx) {
    IPRNodeInfo node = null;
    if (ctx != null) {
      node = mContext.getPRNodeFactory().createConstantNodeInfo(ctx.cf, ctx.cv);
    }
    return node;
  }
  
  /**
   * Each context entry sets the source context when sc is present, otherwise the target context
   * when tc is present. Later entries overwrite earlier ones, so with two source entries the last
   * one wins. A context that is never given stays null.
   */
  private IPRNodeInfo processContextBlock(ContextBlockContext ctx) {
    if (ctx != null) {
      String sourceContext = null;
      String targetContext = null;
      List<ContextContext> contexts = ctx.context();
      for (ContextContext oneCtx: contexts) {
      	if (oneCtx.sc != null) {
      		sourceContext = oneCtx.sc.getText();
      	} else {
      		if (oneCtx.tc != null) {
      			targetContext = oneCtx.tc.getText();
      		}
      	}
      }
      IPRNodeInfo block = processBlock(ctx.block(), sourceContext, targetContext); 
      return block;
    } 
    return null;
  }
  
  /**
   * The INT text, prefixed by the sign token when there is one, becomes the assignment's context
   * string. For example op "-" and INT "3" give "-3".
   */
  private IPRNodeInfo processContextAssignment(ContextAssignmentContext ctx) {
  	if (ctx != null) {
  		String hashValue = ctx.INT().getText();
  		if (ctx.op != null) {
  			hashValue = ctx.op.getText() + hashValue;
  		}
  		IPRNodeInfo assignment = processAssignment(ctx.assignment(), hashValue);
  		return assignment;
  	}
  	return null;
  }
  
  /**
   * Chooses a path by whether the expression carries an operator. Without one, it takes a
   * constant, reference or function in that order of priority, or else unwraps a single nested
   * expression. With an operator, it builds a unary, binary or ternary operator node according to
   * the number of sub-expressions. It returns null when no case applies.
   */
  private IPRNodeInfo processExpr(Prpc71ExprParser.ExprContext ctx) {
    IPRNodeInfo retValue = null;
    StringBuilder buf = new StringBuilder(256);
    if (ctx != null) {
      List<Prpc71ExprParser.ExprContext> expressions = ctx.expr();
      if (expressions != null) {
        int numExpressions = expressions.size();
        String op = ""; //default to empty string
        if (ctx.op == null) { //is it simple expr or operator?
          //simple expr
          Prpc71ExprParser.ConstantContext constant = ctx.constant();
          Prpc71ExprParser.ReferenceContext reference = ctx.reference();
          Prpc71ExprParser.FunctionContext function = ctx.function();
          if (constant != null) {
            //constant
            retValue = processConstant(constant);
          } else if (reference != null) {
            //reference
            retValue = processReference(reference);
          } else if (function != null) {
            //function
            retValue = processFunction(function);
          } else {
            // Two or more sub-expressions without an operator build no node, so the result stays
            // null.
            if (numExpressions == 1) {
              retValue = processExpr(expressions.get(0));
            } else {
            	buf.append("[probable syntax error in expr]");
            }
          }
        } else {
          //operator
          op = ctx.op.getText(); //operator
          // Rewrites the operator: "=" becomes "==", and both "<>" and "^=" become "!=". Every
          // other operator text is kept as written.
          if ("=".equals(op)) {
            op = "==";
          } else if ("<>".equals(op) || "^=".equals(op)) {
            op = "!=";
          } else if ("+=".equals(op) || "-=".equals(op) || "*=".equals(op) || "/=".equals(op) || "%=".equals(op)) {
            // Compound assignment operators are recorded as an error, but processing goes on and a
            // node is still built with the operator unchanged.
            addErrorMessage("Use of operator '" + op + "' not allowed");
          }
             
          // For a unary operator the text is the operator followed directly by the operand's text,
          // so "-" and "x" give "-x". When the operator was rewritten from "=" to "==", the
          // operand node is returned by itself with no operator node around it.
          if (numExpressions == 1) {
            IPRNodeInfo expr1 = processExpr(expressions.get(0));
            //unary operator
            if (op == "==") {
              retValue = expr1;
            } else {
              IPRNodeInfo operatorNodeInfo = mContext.getPRNodeFactory().createOperatorNodeInfo(expr1, null, op + expr1.getText(), op, null);
              retValue = operatorNodeInfo;
            }
          } else if (numExpressions == 2) {
            //binary operator
            IPRNodeInfo firstOperandNodeInfo = processExpr(expressions.get(0));
          
            IPRNodeInfo secondOperandNodeInfo = processExpr(expressions.get(1));
          
            // Binary text puts spaces and parentheses around the pair. For example "a", "+", "b"
            // give "( a + b )".
            StringBuilder operationText = new StringBuilder(256);
            operationText.append("( ")
                        .append(firstOperandNodeInfo.getText())
                        .append(" ")
                        .append(op)
                        .append(" ")
                        .append(secondOperandNodeInfo.getText())
                        .append(" )");
            IPRNodeInfo operatorNodeInfo = mContext.getPRNodeFactory().
            createOperatorNodeInfo(firstOperandNodeInfo, secondOperandNodeInfo, operationText.toString(), op, null);
            retValue = operatorNodeInfo;
          } else if (numExpressions == 3) {
            //ternary operator
            IPRNodeInfo firstOperandNodeInfo = processExpr(expressions.get(0));
            
            IPRNodeInfo secondOperandNodeInfo = processExpr(expressions.get(1));
            
            IPRNodeInfo thirdOperandNodeInfo = processExpr(expressions.get(2));
            
            // Ternary text, traced for op "?" with operands a, b and c, comes out as "( ( a )? b:c
            // )". The three-operand factory call takes no operator argument.
            StringBuilder operationText = new StringBuilder(256);
            operationText.append("( ( ")
                        .append(firstOperandNodeInfo.getText())
                        .append(" )")
                        .append(op)
                        .append(" ")
                        .append(secondOperandNodeInfo.getText())
                        .append(":")
                        .append(thirdOperandNodeInfo.getText())
                        .append(" )");
        
            IPRNodeInfo operatorNodeInfo = mContext.getPRNodeFactory()
            .createOperatorNodeInfo(firstOperandNodeInfo, secondOperandNodeInfo, thirdOperandNodeInfo, operationText.toString(), null);
            retValue = operatorNodeInfo;
          } else {
          	// More than three sub-expressions build no node, so null is returned.
          	buf.append("[more than 3 sub-expressions, probable syntax error]");
          }
        }
      }
    }
    
    return retValue; 
  }
  
  /**
   * Returns an immutable empty list when there are no arguments. Otherwise it returns one entry
   * per expression in order, and a null result is still added so that positions match the argument
   * list.
   */
  private List<IPRNodeInfo> processExprList(Prpc71ExprParser.ExprListContext ctx) {
    List<IPRNodeInfo> list = Collections.emptyList();
    if (ctx != null) {
      List<Prpc71ExprParser.ExprContext> expressions = ctx.expr();
      if (expressions != null) {
        list = new ArrayList<IPRNodeInfo>(expressions.size());
        for (Prpc71ExprParser.ExprContext exp : expressions) {
          IPRNodeInfo node = processExpr(exp);
          list.add(node);
        }
      }
    }
    return list;
  }
  
  /**
   * Builds a function call node from its parsed arguments, raw argument text, optional ruleset and
   * library, and name.
   */
  private IPRNodeInfo processFunction(Prpc71ExprParser.FunctionContext ctx) {
    IPRNodeInfo node = null;
    if (ctx != null) {
      List<IPRNodeInfo> params = processExprList(ctx.args);
      // The raw argument text is kept next to the parsed parameter nodes, and it is empty when the
      // call has no argument list.
      StringBuffer paramString = new StringBuffer(ctx.args == null ? "" : ctx.args.getText());
      String ruleset = null;
      String library = null;
      // A namespace qualifier takes precedence over a bare library token. From the qualifier, the
      // ruleset comes from rs.cv and the library from libr; either may be null.
      if (ctx.ns != null) {
        ruleset = ctx.ns.rs == null ? null : ctx.ns.rs.cv;
        library = ctx.ns.libr == null ? null : ctx.ns.libr.getText();
      } else if (ctx.libr != null) {
        library = ctx.libr.getText();
      }
      // The first factory argument is "@" when dep is absent and "lib" when it is present. A
      // missing function name becomes "".
      node = mContext.getPRNodeFactory()
          .createFunctionNodeInfo(
          ctx.dep == null ? "@" : "lib",
          ruleset, 
          library,
          ctx.fname == null ? "" : ctx.fname.getText(),
          paramString, 
          params
      );
    }
    return node;
  }
  
  
  /**
   * Returns null when there is no list, and otherwise a map from key to value node. A missing ID
   * gives the key "". For a duplicate key the first value is kept and an error is recorded.
   */
  private Map<String,IPRNodeInfo> processKeyedParameterList(Prpc71ExprParser.KeyedParameterListContext ctx) {
  	Map<String,IPRNodeInfo> keyedParams = null;
  	if (ctx != null) {
  		keyedParams = new HashMap<String,IPRNodeInfo>();
  		List<KeyedParameterContext> rawParams = ctx.keyedParameter();
  		for (KeyedParameterContext kctx: rawParams) {
  			String id = kctx.ID() == null ? "" : kctx.ID().getText();
  			IPRNodeInfo node = processExpr(kctx.expr());
  			if (node.isReferenceNodeInfo()) {
  			  //if the reference node is not proceeded with the character '.' AND it does not follow a ID symbol such as a method call
  			  //We can treat the value as a string not as a reference
  			  
  				String ref = node.getText();
  				// A bare reference text with no '.' and no '(' is turned into a quoted string
  				// constant. For example a value abc becomes the constant text "abc" with its
  				// double quotes. A text such as a.b or f(x) stays a reference.
  				if ((ref.indexOf('.') == -1) && (ref.indexOf('(') == -1)) { //not a method call or object reference 
  					node = mContext.getPRNodeFactory().createConstantNodeInfo(ConstantType.QUOTED_STRING, "\"" + ref + "\"");
  				}
  			}
  			
  			if (keyedParams.containsKey(id)) {
  				addErrorMessage("error: duplicate key name specified '" + id + "'");
  			} else {
  				keyedParams.put(id, node);
  			}
  		}
  	}
  	return keyedParams;
  }
  
  /**
   * Combines the page ID with its keyed parameters. The map is null when the page name has no
   * parameter list.
   */
  private IPRNodeInfo processParameterizedPageName(Prpc71ExprParser.ParameterizedPageNameContext ctx) {
  	IPRNodeInfo pinfo = null;
  	if (ctx != null) {
  		String pageName = ctx.ID().getText();
  		Map<String,IPRNodeInfo> keyedParams = processKeyedParameterList(ctx.keyedParameterList());
  		
  		pinfo = mContext.getPRNodeFactory().createPageNodeInfo(pageName, keyedParams);
  	}
  	return pinfo;
  }
  
  /**
   * Builds one dotted segment whose text is the name followed by the selector in parentheses.
   * Selector type 'S' with x gives "name(x)", 'I' with 2 gives "name(2)", 'E' gives "name(?)", and
   * ' ' gives "name()". An unrecognised type keeps SELECTOR_NONE and adds no parentheses. The
   * method returns null when the segment has no ID.
   */
  private IPRNodeInfo processQualifiedReference(Prpc71ExprParser.QualifiedReferenceContext ctx) {
    IPRNodeInfo suffixNodeInfo = null;
    if (ctx != null) {
      String aName = ctx.ID() == null ? null : ctx.ID().getText();
      if (aName != null) {
        IPRNodeInfo.SelectorType selectorKind = IPRNodeInfo.SelectorType.SELECTOR_NONE;
        String selectorValue = "";
        IPRNodeInfo selectorNode = null;
        
        // The builder comes from StringBuilderFactory.acquire, and exchangeForString below turns
        // it into the text passed to the factory.
        StringBuilder refListString = StringBuilderFactory.acquire(128);
        
        refListString.append(aName);
        
        SelectorContext selector = ctx.selector();
        if (selector != null) {
          // there is a selector
          char selectorType = selector.sType;
          String selectorString = "";
          if (selectorType == 'S') {
            selectorValue = selector.ID() == null ? "" : selector.ID().getText();
            selectorKind = SelectorType.SELECTOR_STRING;
            refListString.append("(").append(selectorValue).append(")");
          } else if (selectorType == 'I') {
            selectorValue = selector.INT() == null ? "" : selector.INT().getText();
            selectorKind = SelectorType.SELECTOR_INTEGER;
            refListString.append("(").append(selectorValue).append(")");
          } else if (selectorType == 'E') {
            // For an expression selector the value is null and the text shows only "?". The real
            // expression travels as selectorNode.
            selectorNode = processExpr(selector.expr()); 
            selectorValue = null;
            selectorKind = SelectorType.SELECTOR_EXPRESSION;
            refListString.append("(?)");
            selectorString = selectorNode.getText();
          } else if (selectorType == 'A') {
            // The identifier is lowercased, so "<INSERT>" also matches the insert case below.
            String aAid = selector.angleBracketedIdentifier() == null ? "" : selector.angleBracketedIdentifier().cv.toLowerCase();
            selectorString = aAid;
            StringBuilder suffixStr = StringBuilderFactory.acquire(selectorString.length() + 128);
            suffixStr.append(aAid);
            // "<insert>" followed by an expression gives SELECTOR_AID_INSERT, with "1" in the
            // segment text. Without an expression the kind stays SELECTOR_NONE, the value stays
            // "", and the text reads "name(<insert>)".
            if (aAid.equals("<insert>")) {
              ExprContext expr = selector.expr();
              if (expr != null) {
                selectorNode = processExpr(expr);
                selectorValue = aAid;
                selectorKind = SelectorType.SELECTOR_AID_INSERT;
                suffixStr.append(selectorNode.getText());
                selectorString = "1";
              }
            } else {
              selectorValue = aAid;
              selectorKind = SelectorType.SELECTOR_AID_SIMPLE;
            }
            
            // For any angle-bracketed identifier other than insert with an expression, the
            // lowercased identifier itself goes inside the parentheses.
            refListString.append("(").append(selectorString).append(")");
            StringBuilderFactory.release(suffixStr);
          } else if (selectorType == ' ') {
            // An empty selector has no value and is written as "()".
            selectorValue = null;
            selectorKind = SelectorType.SELECTOR_EMPTY;
            refListString.append("()");
          }
        } // end of if (selector != null)
        
        suffixNodeInfo = mContext.getPRNodeFactory().
        createSuffixNodeInfo(aName, StringBuilderFactory.exchangeForString(refListString), selectorKind, selectorValue, selectorNode);
      } else {
        suffixNodeInfo = null;
      } 
    } 
    return suffixNodeInfo;
  }
    
  /**
   * Builds a full reference from a prefix and its dotted segments. The prefix is the parameterized
   * page's text if there is one, otherwise the ID, otherwise the angle-bracketed identifier's cv,
   * otherwise "".
   */
  private IPRNodeInfo processReference(Prpc71ExprParser.ReferenceContext ctx) {
    IPRNodeInfo refNode = null;
    if (ctx != null) {
    	
    	IPRNodeInfo pageNode = processParameterizedPageName(ctx.parameterizedPageName());
    	
      String prefixText = ""; //default to empty string
      if (pageNode != null) {
      	prefixText = pageNode.getText();
      } else if (ctx.ID() == null) {
      	if (ctx.angleBracketedIdentifier() == null) {
      		prefixText = "";
      	} else {
      		prefixText = ctx.angleBracketedIdentifier().cv;
      	}
      } else {
      	prefixText = ctx.ID().getText();
      }
      
      IPRNodeInfo prefixNodeInfo = mContext.getPRNodeFactory().createReferenceNodeInfo(prefixText);
      
      //qualified reference
      List<Prpc71ExprParser.QualifiedReferenceContext> quals = ctx.qualifiedReference();
      // Used only as list capacity and for the segment check below. It is the number of qualifiers
      // when the list exists.
      int numSegments = quals == null ? 1 : quals.size();
      List<IPRNodeInfo> infoList = new ArrayList<IPRNodeInfo>(numSegments);
      List<String> refList = new ArrayList<String>(numSegments); 
      infoList.add(prefixNodeInfo);
      refList.add(prefixText);
      
      StringBuilder refString = new StringBuilder(256);
      refString.append(prefixText);
      // When there is more than one qualifier and rType is not 'Q', the qualifiers are ignored and
      // only the prefix remains. A single qualifier is still appended whatever rType is.
      if (numSegments > 1 && ctx.rType != 'Q') {
        // multiple segments on a non-qualified reference: only the prefix is kept
        
      } else if (quals != null) {
        for (Prpc71ExprParser.QualifiedReferenceContext oneQual: quals) {
          IPRNodeInfo suffixNode = processQualifiedReference(oneQual);
          infoList.add(suffixNode);
          refList.add(suffixNode.getText());
          // Segments are joined with '.'. For example prefix "P" with segments "a" and "b(2)"
          // gives "P.a.b(2)".
          refString.append('.').append(suffixNode.getText());
        }
      }
      
      // infoList and refList both start with the prefix entry, followed by one entry per appended
      // segment in order.
      refNode = mContext.getPRNodeFactory().createReferenceNodeInfo(refString.toString(), infoList, refList, pageNode);
    }
    return refNode;
  }
  
  /**
   * Checks the alternatives in the order assignment, context assignment, block and context block,
   * and returns the first match. It returns null when none is present.
   */
  private IPRNodeInfo processStatement(StatementContext ctx) {
    if (ctx != null) {
      if (ctx.assignment() != null) {
        return processAssignment(ctx.assignment());
      }
      if (ctx.contextAssignment() != null) {
      	return processContextAssignment(ctx.contextAssignment());
      }
      if (ctx.block() != null) {
        return processBlock(ctx.block(), null, null);
      }
      if (ctx.contextBlock() != null) {
      	return processContextBlock(ctx.contextBlock());
      }
    } 
    return null;
  }
  
  /**
   * Turns trace printing on or off for every visit method after this call.
   */
  public void setDescribeVisits(boolean aFlag) {
  	mDescribeVisits = aFlag;
  }

  /**
   * This visit method and those below, apart from the two init visits, only trace and return null.
   * They do not descend into children.
   */
  @Override
	public IPRNodeInfo visitAngleBracketedIdentifier(
			AngleBracketedIdentifierContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[angleBracketedIdentifier] " + (ctx == null ? "" : ctx.cv));
  	}
		
		return null;
	}

  @Override
  public IPRNodeInfo visitAssignment(AssignmentContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[assignment] " + (ctx == null ? "" : ctx.getText()));
  	}
  	return null;
  }
  
  @Override
  public IPRNodeInfo visitContextAssignment(ContextAssignmentContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[contextAssignment] " + (ctx == null ? "" : ctx.getText()));
  	}
  	return null;
  }
  
  @Override
  public IPRNodeInfo visitBlock(BlockContext ctx) {
  	if (mDescribeVisits) {
  		// The label is printed twice, giving for example "[block] [block] contains 2 elements".
  		System.out.println("[block] " + describeBlock("[block]", ctx.statement().size()));
  	}
  	return null;
  }
  
  /**
   * Visits every child even after a result is found, and keeps the first non-null result rather
   * than the last. Since most visits return null, the result normally comes from an init visit.
   */
  @Override
  public IPRNodeInfo visitChildren(RuleNode node) {
    IPRNodeInfo result = null;
    int n = node.getChildCount();
    for (int i=0; i<n; i++) {
      ParseTree c = node.getChild(i);
      IPRNodeInfo r = c.accept(this);
      if (r!=null && result == null) result = r;
    }
    return result;
  }
    
  @Override
	public IPRNodeInfo visitConstant(ConstantContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[constant] -> " + ctx.cf.toString() + " -> " + (ctx == null ? "" : ctx.cv));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitContext(ContextContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[context] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitContextBlock(ContextBlockContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println(describeBlock("[contextblock]", ctx.context().size()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitExpr(ExprContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[expr] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitExprList(ExprListContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[exprList] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitFunction(FunctionContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[function] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  /**
   * A context block takes priority over a plain block. The result is null when neither is present.
   * Nodes are built before any trace is printed.
   */
  @Override
  public IPRNodeInfo visitInitCodeBlock(InitCodeBlockContext ctx) {
  	IPRNodeInfo node = null;
  	if (ctx.contextBlock() != null) {
  		node = processContextBlock(ctx.contextBlock());
  	} else if (ctx.block() != null) {
  		node = processBlock(ctx.block(), null, null);
  	}
  	
  	if (mDescribeVisits) {
  		if (ctx.contextBlock() != null) {
  			System.out.println(describeBlock("[initCodeBlock] [contextblock]", ctx.contextBlock().context().size()));
  		} else if (ctx.block() != null) {
  			System.out.println(describeBlock("[initCodeBlock] [block]", ctx.block().statement().size()));
  		} else {
  			System.out.println("[initCodeBlock] ");
  		}
  	}
  	return node;
  }
  
  /**
   * The expression is turned into a node first and traced afterwards. Its node is the visit's
   * result, which visitChildren can pass up as the first non-null result.
   */
  @Override
  public IPRNodeInfo visitInitExpression(InitExpressionContext ctx) {
  	IPRNodeInfo node = processExpr(ctx.expr());
  	if (mDescribeVisits) {
  		System.out.println("[init] " + ((ctx == null || ctx.expr() == null) ? "" : ctx.expr().getText()));
  	}
  	return node;
  }
  
  @Override
  public IPRNodeInfo visitKeyedParameter(KeyedParameterContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[keyedParameter] " + (ctx == null ? "" : ctx.getText()));
  	}
  	return null;
  }
  
  @Override
  public IPRNodeInfo visitKeyedParameterList(KeyedParameterListContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[keyedParameterList] " + (ctx == null ? "" : ctx.getText()));
  	}
  	return null;
  }
  
  @Override
	public IPRNodeInfo visitNamespaceQual(NamespaceQualContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[namespaceQual] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
  public IPRNodeInfo visitParameterizedPageName(ParameterizedPageNameContext ctx) {
    if (mDescribeVisits) {
      System.out.println("[parameterizedPage] " + (ctx == null ? "" : ctx.getText()));
    }
    return null;
  }
  
  @Override
	public IPRNodeInfo visitQualifiedReference(QualifiedReferenceContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[qualifiedReference] " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitReference(ReferenceContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[reference] '" + ctx.rType + "' -> " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitRulesetIdent(RulesetIdentContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[rulsetIdent] " + (ctx == null ? "" : ctx.cv));
  	}
		return null;
	}

  @Override
	public IPRNodeInfo visitSelector(SelectorContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[selector] '" + ctx.sType + "' -> " + (ctx == null ? "" : ctx.getText()));
  	}
		return null;
	}

  @Override
  public IPRNodeInfo visitStatement(StatementContext ctx) {
  	if (mDescribeVisits) {
  		System.out.println("[statement] " + (ctx == null ? "" : ctx.getText()));
  	}
    return null;
  }
}
