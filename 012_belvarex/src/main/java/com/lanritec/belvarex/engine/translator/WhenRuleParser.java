/*
 * Parses boolean conditions made of identifiers joined by AND and OR operators, with optional NOT
 * prefixes and parenthesised groups, and builds an AST from the tokens. The entry rule
 * fulllogicline chains single terms with either operator. Inside parentheses, lor_expr calls
 * land_expr, which calls expr, so AND groups tighter than OR there. Every rule passes its subtree
 * to its caller through the inherited returnAST field, which the caller must read right after the
 * call. Each rule catches its own RecognitionException, reports it, and skips ahead to a recovery
 * set; token-stream failures still propagate.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.ASTFactory;
import com.lanritec.antlr.ASTPair;
import com.lanritec.antlr.LLkParser;
import com.lanritec.antlr.NoViableAltException;
import com.lanritec.antlr.ParserSharedInputState;
import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.TokenBuffer;
import com.lanritec.antlr.TokenStream;
import com.lanritec.antlr.TokenStreamException;
import com.lanritec.antlr.collections.AST;
import com.lanritec.antlr.collections.impl.BitSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class WhenRuleParser extends LLkParser       implements WhenRuleLexerTokenTypes
 {

  public static final String      COPYRIGHT                               = "Copyright (c) 2005 Example Corp.";
  public static final String      VERSION                                 = ModuleVersion.register("$Id: WhenRuleParser.java,v 1.9 2006/04/26 21:10:38 builder Exp $");

  static Class class$com$pega$belvarex$engine$translator$WhenRuleParser    = null;
  private static final LogHelper oLog = new LogHelper(class$com$pega$belvarex$engine$translator$WhenRuleParser == null?(class$com$pega$belvarex$engine$translator$WhenRuleParser = class$("com.lanritec.belvarex.engine.translator.WhenRuleParser")):class$com$pega$belvarex$engine$translator$WhenRuleParser);

  /** routine to convert String name to Class */
  static Class class$(String aClassName) {
    try {
      return Class.forName(aClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

	/**
	 * Indexed by token type number, so the parser can name tokens in error messages.
	 */
	public static final String[] _tokenNames = {"<0>","EOF","<2>","NULL_TREE_LOOKAHEAD","LPAREN","RPAREN","LOR","LAND","LNOT","IDENT","WS"};
  /**
   * Recovery sets for the catch blocks: after an error, a rule consumes one token and then skips
   * until it sees a token in its set.
   */
  public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());

/**
 * The order matters here: the node-class map must be built before the ASTFactory that reads it is
 * created.
 */
protected WhenRuleParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * Uses four tokens of lookahead by default, although the rules below only test LA(1).
 */
public WhenRuleParser(TokenBuffer tokenBuf) {
  this(tokenBuf,4);
}

protected WhenRuleParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public WhenRuleParser(TokenStream lexer) {
  this(lexer,4);
}

public WhenRuleParser(ParserSharedInputState state) {
  super(state,4);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * Top-level rule. For "a & b | c" it parses a, sees LAND and adds &, then b, sees LOR and adds
	 * |, then c, and stops at the next token that is not an operator. The top level has no
	 * precedence between the two operators.
	 */
	public final void fulllogicline() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST fulllogicline_AST = null;
		
		try {      // for error handling
			logicline();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop3:
			do {
				if ((LA(1)==LOR||LA(1)==LAND)) {
					operator();
					astFactory.addASTChild(currentAST, returnAST);
					logicline();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop3;
				}
				
			} while (true);
			}
			// When the first logicline yields a node, that first child becomes the root, so the
			// result is a sibling chain in input order rather than an operator-rooted tree.
			fulllogicline_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			// Recovery always consumes at least one token, so a bad token cannot stall the parse.
			// The rule's AST stays null, and the caller receives null.
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_0);
		}
		returnAST = fulllogicline_AST;
	}
	
	/**
	 * A single operand: one expr, which may be negated but is not itself an AND or OR chain.
	 */
	public final void logicline() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logicline_AST = null;
		
		try {      // for error handling
			expr();
			astFactory.addASTChild(currentAST, returnAST);
			logicline_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_1);
		}
		returnAST = logicline_AST;
	}
	
	/**
	 * Accepts exactly one LOR or LAND token and fails on anything else.
	 */
	public final void operator() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST operator_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LOR:
			{
				AST tmp3_AST = null;
				tmp3_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(LOR);
				operator_AST = (AST)currentAST.root;
				break;
			}
			case LAND:
			{
				AST tmp4_AST = null;
				tmp4_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp4_AST);
				match(LAND);
				operator_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_2);
		}
		returnAST = operator_AST;
	}
	
	/**
	 * Accepts either a parenthesised OR/AND chain or a bare identifier. The parenthesis tokens
	 * stay in the tree as nodes.
	 */
	public final void basic_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST basic_expr_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LPAREN:
			{
				AST tmp5_AST = null;
				tmp5_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp5_AST);
				match(LPAREN);
				lor_expr();
				astFactory.addASTChild(currentAST, returnAST);
				AST tmp6_AST = null;
				// The node is taken from LT(1) before the match, so the closing parenthesis is
				// captured before match consumes it.
				tmp6_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp6_AST);
				match(RPAREN);
				basic_expr_AST = (AST)currentAST.root;
				break;
			}
			case IDENT:
			{
				label();
				astFactory.addASTChild(currentAST, returnAST);
				basic_expr_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		returnAST = basic_expr_AST;
	}
	
	/**
	 * Wraps one IDENT token as a leaf node.
	 */
	public final void label() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST label_AST = null;
		
		try {      // for error handling
			AST tmp7_AST = null;
			tmp7_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp7_AST);
			match(IDENT);
			label_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		returnAST = label_AST;
	}
	
	/**
	 * For "(a | b & c)" it calls land_expr, which returns a alone because LOR is not LAND. It then
	 * adds | and calls land_expr again, which reads b & c as one operand.
	 */
	public final void lor_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST lor_expr_AST = null;
		
		try {      // for error handling
			land_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop14:
			do {
				if ((LA(1)==LOR)) {
					AST tmp8_AST = null;
					tmp8_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp8_AST);
					match(LOR);
					land_expr();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop14;
				}
				
			} while (true);
			}
			lor_expr_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_4);
		}
		returnAST = lor_expr_AST;
	}
	
	/**
	 * Keeps reading expr operands while the next token is LAND and leaves OR to lor_expr.
	 */
	public final void land_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST land_expr_AST = null;
		
		try {      // for error handling
			expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop17:
			do {
				if ((LA(1)==LAND)) {
					AST tmp9_AST = null;
					tmp9_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp9_AST);
					match(LAND);
					expr();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop17;
				}
				
			} while (true);
			}
			land_expr_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_5);
		}
		returnAST = land_expr_AST;
	}
	
	/**
	 * For "!a" the LNOT node is added first and then basic_expr adds a after it.
	 */
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LNOT:
			{
				AST tmp10_AST = null;
				tmp10_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp10_AST);
				match(LNOT);
				break;
			}
			// These tokens can start basic_expr, so nothing is consumed here. Any other token
			// fails before basic_expr is tried.
			case LPAREN:
			case IDENT:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			basic_expr();
			astFactory.addASTChild(currentAST, returnAST);
			expr_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		returnAST = expr_AST;
	}
	
	
	/**
	 * Sets the map to null, so each constructor passes null to its ASTFactory and no node class is
	 * registered per token type.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap = null;
	};
	
	private static final long[] mk_tokenSet_0() {
		long[] data = { 2L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_1() {
		long[] data = { 194L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_2() {
		long[] data = { 784L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_3() {
		long[] data = { 226L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_4() {
		long[] data = { 32L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_5() {
		long[] data = { 96L, 0L};
		return data;
	}
	
	}
