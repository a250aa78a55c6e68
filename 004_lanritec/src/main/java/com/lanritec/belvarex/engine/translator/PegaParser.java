/*
 * Recursive-descent parser for PegaEL expressions that reads tokens with two tokens of lookahead
 * and builds an AST whose nodes are tagged with the imaginary token types EXPRESSION, REFERENCE,
 * CONSTANT and similar. Parsing starts at caller_expression and descends one rule per precedence
 * level: assignment, ternary, or, and, equality, relational, additive, multiplicative, unary, then
 * basic operands such as constants, references and function calls. Each rule leaves its finished
 * subtree in the inherited returnAST field, and the caller reads it right after the call. While
 * inputState.guessing is above zero, trial parses run without rewriting trees and without keyword
 * checks.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.ASTFactory;
import com.lanritec.antlr.ASTPair;
import com.lanritec.antlr.LLkParser;
import com.lanritec.antlr.NoViableAltException;
import com.lanritec.antlr.ParserSharedInputState;
import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.Token;
import com.lanritec.antlr.TokenBuffer;
import com.lanritec.antlr.TokenStream;
import com.lanritec.antlr.TokenStreamException;
import com.lanritec.antlr.collections.AST;
import com.lanritec.antlr.collections.impl.ASTArray;
import com.lanritec.antlr.collections.impl.BitSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

/* Parser for PegaEL expressions; builds an AST of the parsed expression. */
public class PegaParser extends LLkParser       implements PegaELTokenTypes
 {

	/**
	 * Logger used for the entry message in caller_expression and for per-keyword debug output in
	 * selector.
	 */
	private static final LogHelper oLog=new LogHelper(FUAJavaGenerateHelper.class);

	/**
	 * Token display names looked up by token type, so an entry's position must equal that token's
	 * type code; the base parser uses them for names in messages.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"EXPRESSION",
		"EXPRESSION_LIST",
		"NORMAL_FUNCTION_INVOCATION",
		"NAMESPACE_QUALIFIED_FUNCTION_INVOCATION",
		"NAMESPACE",
		"REFERENCE",
		"SELECTOR",
		"PREFIX",
		"SUFFIX",
		"NAME",
		"FUNCTION_NAME",
		"RULESET",
		"LIBRARY",
		"DEPRECATED_METHOD_INVOCATION",
		"UNARY_EXPRESSION",
		"CONSTANT",
		"UNQUOTED_STRING",
		"\"true\"",
		"\"false\"",
		"COMMA",
		"ASSIGN",
		"PLUS_ASSIGN",
		"MINUS_ASSIGN",
		"STAR_ASSIGN",
		"DIV_ASSIGN",
		"MOD_ASSIGN",
		"QUESTION",
		"COLON",
		"LOR",
		"LAND",
		"EQUAL_IGNORE_CASE",
		"NOT_EQUAL",
		"NOT_EQUAL_CARET",
		"NOT_EQUAL_ANGULAR",
		"EQUAL",
		"LT",
		"GT",
		"LE",
		"GE",
		"PLUS",
		"MINUS",
		"STAR",
		"DIV",
		"MOD",
		"LNOT",
		"LPAREN",
		"RPAREN",
		"AT",
		"IDENT",
		"LIB",
		"DOT",
		"NUMBER",
		"CHAR_LITERAL",
		"STRING_LITERAL",
		"NUM_FLOAT",
		"NUM_LONG",
		"NUM_DOUBLE",
		"DATETIME",
		"LBRACK",
		"RBRACK",
		"LCURLY",
		"RCURLY",
		"SEMI",
		"WS",
		"ESC",
		"EXPONENT",
		"FLOAT_SUFFIX"
	};


/**
 * Each constructor sets the names table and then fills the type-to-class map before creating
 * astFactory, because the factory is built from that map. Here the lookahead depth k is chosen by
 * the subclass.
 */
protected PegaParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * Public form fixed to two tokens of lookahead, which the LA(2) tests in function, reference and
 * selector need.
 */
public PegaParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

/**
 * Same setup as the TokenBuffer form, reading from a lexer instead.
 */
protected PegaParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * Lexer-based public entry with the two-token lookahead the rules expect.
 */
public PegaParser(TokenStream lexer) {
  this(lexer,2);
}

/**
 * Shares input state with another parser and always uses a lookahead of 2.
 */
public PegaParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * Top-level entry point: parses one full expression and leaves its tree, rooted at an
	 * EXPRESSION node, in returnAST. It does not consume an EOF token itself; ternary_expression
	 * only accepts EOF, RPAREN or COMMA after an operand.
	 */
	public final void caller_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST caller_expression_AST = null;
		
		// The guard keeps the message from being logged during a trial parse.
		if(inputState.guessing==0){oLog.debug("In caller expression.");}
		
		expression();
		astFactory.addASTChild(currentAST, returnAST);
		caller_expression_AST = (AST)currentAST.root;
		returnAST = caller_expression_AST;
	}
	
	/**
	 * Parses an assignment_expression and always wraps the result in an EXPRESSION node, so the
	 * tree for "a+b" becomes EXPRESSION(PLUS(a, b)).
	 */
	public final void expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expression_AST = null;
		
		assignment_expression();
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			expression_AST = (AST)currentAST.root;
			
			// The wrapping happens only outside a trial parse; while guessing, the unwrapped
			// subtree is returned.
			expression_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION,"EXPRESSION")).add(expression_AST));
			currentAST.root = expression_AST;
			// After the root is replaced, the child pointer is moved to the last child of the new
			// root, so any later addASTChild on this pair appends after existing children instead
			// of overwriting them.
			currentAST.child = expression_AST!=null &&expression_AST.getFirstChild()!=null ?
				expression_AST.getFirstChild() : expression_AST;
			currentAST.advanceChildToEnd();
		}
		expression_AST = (AST)currentAST.root;
		returnAST = expression_AST;
	}
	
	/**
	 * Allows an optional leading assignment operator before a conditional expression; when
	 * present, the operator becomes the root with the conditional expression as its single child,
	 * so "+= x" yields PLUS_ASSIGN(x). Comparisons written as "a = b" are handled by
	 * equality_expression instead.
	 */
	public final void assignment_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST assignment_expression_AST = null;
		
		// The outer switch only checks that the first token can begin this rule; any token outside
		// both case groups fails at once with NoViableAltException.
		switch ( LA(1)) {
		case ASSIGN:
		case PLUS_ASSIGN:
		case MINUS_ASSIGN:
		case STAR_ASSIGN:
		case DIV_ASSIGN:
		case MOD_ASSIGN:
		{
			switch ( LA(1)) {
			case ASSIGN:
			{
				AST tmp41_AST = null;
				tmp41_AST = astFactory.create(LT(1));
				// makeASTRoot puts the operator node above whatever the pair already holds; here
				// the pair is still empty, so the operand added later becomes its only child.
				astFactory.makeASTRoot(currentAST, tmp41_AST);
				match(ASSIGN);
				break;
			}
			case PLUS_ASSIGN:
			{
				AST tmp42_AST = null;
				tmp42_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp42_AST);
				match(PLUS_ASSIGN);
				break;
			}
			case MINUS_ASSIGN:
			{
				AST tmp43_AST = null;
				tmp43_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp43_AST);
				match(MINUS_ASSIGN);
				break;
			}
			case STAR_ASSIGN:
			{
				AST tmp44_AST = null;
				tmp44_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp44_AST);
				match(STAR_ASSIGN);
				break;
			}
			case DIV_ASSIGN:
			{
				AST tmp45_AST = null;
				tmp45_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp45_AST);
				match(DIV_ASSIGN);
				break;
			}
			case MOD_ASSIGN:
			{
				AST tmp46_AST = null;
				tmp46_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp46_AST);
				match(MOD_ASSIGN);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			break;
		}
		// Tokens that can start an operand with no assignment prefix; 21 and 22 are the types
		// _tokenNames lists for the true and false keywords.
		case 21:
		case 22:
		case LT:
		case PLUS:
		case MINUS:
		case LNOT:
		case LPAREN:
		case AT:
		case IDENT:
		case LIB:
		case DOT:
		case NUMBER:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case NUM_FLOAT:
		case NUM_LONG:
		case NUM_DOUBLE:
		case DATETIME:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// Runs for both branches, so a prefix operator always has exactly one operand.
		conditional_expression();
		astFactory.addASTChild(currentAST, returnAST);
		assignment_expression_AST = (AST)currentAST.root;
		returnAST = assignment_expression_AST;
	}
	
	/**
	 * Parses one or more comma-separated expressions and returns them as children of a single
	 * EXPRESSION_LIST node, each already wrapped by expression; for "1, x" the result is
	 * EXPRESSION_LIST(EXPRESSION(1), EXPRESSION(x)).
	 */
	public final void expression_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expression_list_AST = null;
		
		expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop32:
		do {
			// The comma is matched without creating a node, so separators do not appear in the
			// tree.
			if ((LA(1)==COMMA)) {
				match(COMMA);
				expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop32;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			expression_list_AST = (AST)currentAST.root;
			
			// Skipped while guessing, in which case the bare sibling chain of expressions is
			// returned.
			expression_list_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION_LIST,"EXPRESSION_LIST")).add(expression_list_AST));
			currentAST.root = expression_list_AST;
			currentAST.child = expression_list_AST!=null &&expression_list_AST.getFirstChild()!=null ?
				expression_list_AST.getFirstChild() : expression_list_AST;
			currentAST.advanceChildToEnd();
		}
		expression_list_AST = (AST)currentAST.root;
		returnAST = expression_list_AST;
	}
	
	/**
	 * Thin pass-through to ternary_expression; basic_expression calls it for parenthesized input,
	 * so parentheses never add an EXPRESSION wrapper or allow an assignment prefix.
	 */
	public final void conditional_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST conditional_expression_AST = null;
		
		ternary_expression();
		astFactory.addASTChild(currentAST, returnAST);
		conditional_expression_AST = (AST)currentAST.root;
		returnAST = conditional_expression_AST;
	}
	
	/**
	 * Parses "cond ? a : b", where all three parts are logical_or_expression, so a nested
	 * conditional in any part needs parentheses. Without a question mark, the or-expression is
	 * returned unchanged.
	 */
	public final void ternary_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST ternary_expression_AST = null;
		AST e1_AST = null;
		AST e2_AST = null;
		AST e3_AST = null;
		
		logical_or_expression();
		e1_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		// After the first operand only '?', EOF, ')' or ',' may follow; any other token here
		// raises NoViableAltException, which is how input like "a b" is rejected.
		switch ( LA(1)) {
		case QUESTION:
		{
			{
				AST tmp48_AST = null;
				tmp48_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp48_AST);
				// The two branch operands are kept in e2_AST and e3_AST but not added to the pair;
				// they are attached only by the rebuild below.
				match(QUESTION);
			}
			logical_or_expression();
			e2_AST = (AST)returnAST;
			match(COLON);
			logical_or_expression();
			e3_AST = (AST)returnAST;
			break;
		}
		// Plain case with no conditional operator: the tree stays as the first operand.
		case EOF:
		case RPAREN:
		case COMMA:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			ternary_expression_AST = (AST)currentAST.root;
			
			// When a conditional was parsed, the tree is rebuilt from scratch as
			// QUESTION(EXPRESSION(c), EXPRESSION(a), EXPRESSION(b)), replacing the '?' root that
			// makeASTRoot produced above.
			if(e2_AST !=null) {
				e1_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION,"EXPRESSION")).add(e1_AST));
				e2_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION,"EXPRESSION")).add(e2_AST));
				e3_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION,"EXPRESSION")).add(e3_AST));
				
				ternary_expression_AST =
					(AST)astFactory.make( (new ASTArray(4)).add(astFactory.create(QUESTION,"?")).add(e1_AST).add(e2_AST).add(e3_AST));
			}
			
			currentAST.root = ternary_expression_AST;
			currentAST.child = ternary_expression_AST!=null &&ternary_expression_AST.getFirstChild()!=null ?
				ternary_expression_AST.getFirstChild() : ternary_expression_AST;
			currentAST.advanceChildToEnd();
		}
		ternary_expression_AST = (AST)currentAST.root;
		returnAST = ternary_expression_AST;
	}
	
	/**
	 * Parses operands joined by '||' (LOR); the loop makes each operator the new root above
	 * everything parsed so far, which gives left associativity.
	 */
	public final void logical_or_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_or_expression_AST = null;
		
		logical_and_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop37:
		do {
			if ((LA(1)==LOR)) {
				AST tmp50_AST = null;
				tmp50_AST = astFactory.create(LT(1));
				// Worked case for "a || b || c": after the first pass the tree is LOR(a, b), and
				// the second operator becomes the root over it, giving LOR(LOR(a, b), c).
				astFactory.makeASTRoot(currentAST, tmp50_AST);
				match(LOR);
				logical_and_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop37;
			}
			
		} while (true);
		}
		logical_or_expression_AST = (AST)currentAST.root;
		returnAST = logical_or_expression_AST;
	}
	
	/**
	 * Same left-associative loop as logical_or_expression, for '&&' (LAND) over equality operands,
	 * so '&&' binds tighter than '||'.
	 */
	public final void logical_and_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_and_expression_AST = null;
		
		equality_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop39:
		do {
			if ((LA(1)==LAND)) {
				AST tmp51_AST = null;
				tmp51_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp51_AST);
				match(LAND);
				equality_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop39;
			}
			
		} while (true);
		}
		logical_and_expression_AST = (AST)currentAST.root;
		returnAST = logical_and_expression_AST;
	}
	
	/**
	 * Parses a chain of equality-style comparisons with left associativity and normalizes the
	 * operator nodes: both alternative not-equal tokens become NOT_EQUAL with text "!=", EQUAL
	 * gets text "==", and a single ASSIGN in operator position becomes EQUAL "==". For example, "a
	 * = b" yields EQUAL(a, b) with text "==".
	 */
	public final void equality_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST equality_expression_AST = null;
		Token  nec = null;
		AST nec_AST = null;
		Token  nea = null;
		AST nea_AST = null;
		Token  eq = null;
		AST eq_AST = null;
		Token  as = null;
		AST as_AST = null;
		
		relational_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop43:
		do {
			// _tokenSet_0 decides whether another comparison follows; the switch below then
			// accepts only the six listed operators and raises NoViableAltException for any other
			// token in the set.
			if ((_tokenSet_0.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case EQUAL_IGNORE_CASE:
				{
					AST tmp52_AST = null;
					tmp52_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp52_AST);
					match(EQUAL_IGNORE_CASE);
					break;
				}
				case NOT_EQUAL:
				{
					AST tmp53_AST = null;
					tmp53_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp53_AST);
					match(NOT_EQUAL);
					break;
				}
				case NOT_EQUAL_CARET:
				{
					nec = LT(1);
					nec_AST = astFactory.create(nec);
					astFactory.makeASTRoot(currentAST, nec_AST);
					match(NOT_EQUAL_CARET);
					if ( inputState.guessing==0 ) {
						// Rewriting only outside a trial parse keeps the node text and type
						// unchanged while guessing.
						nec_AST.setText("!="); nec_AST.setType(NOT_EQUAL);
					}
					break;
				}
				case NOT_EQUAL_ANGULAR:
				{
					nea = LT(1);
					nea_AST = astFactory.create(nea);
					astFactory.makeASTRoot(currentAST, nea_AST);
					match(NOT_EQUAL_ANGULAR);
					if ( inputState.guessing==0 ) {
						nea_AST.setText("!="); nea_AST.setType(NOT_EQUAL);
					}
					break;
				}
				case EQUAL:
				{
					eq = LT(1);
					eq_AST = astFactory.create(eq);
					astFactory.makeASTRoot(currentAST, eq_AST);
					match(EQUAL);
					if ( inputState.guessing==0 ) {
						// Only the text is replaced here; the node keeps its EQUAL type.
						eq_AST.setText("==");
					}
					break;
				}
				case ASSIGN:
				{
					as = LT(1);
					as_AST = astFactory.create(as);
					astFactory.makeASTRoot(currentAST, as_AST);
					match(ASSIGN);
					if ( inputState.guessing==0 ) {
						// Retyping makes '=' indistinguishable from '==' in the resulting tree.
						as_AST.setText("=="); as_AST.setType(EQUAL);
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				relational_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop43;
			}
			
		} while (true);
		}
		equality_expression_AST = (AST)currentAST.root;
		returnAST = equality_expression_AST;
	}
	
	/**
	 * Parses additive operands joined by <, >, <= or >=, again left-associative, so "a < b < c"
	 * becomes LT(LT(a, b), c).
	 */
	public final void relational_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST relational_expression_AST = null;
		
		additive_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop47:
		do {
			// The range test relies on the type codes from LT through GE covering exactly the four
			// operators handled below; any other code in that range would raise
			// NoViableAltException.
			if (((LA(1) >= LT && LA(1) <= GE))) {
				{
				switch ( LA(1)) {
				case LT:
				{
					AST tmp54_AST = null;
					tmp54_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp54_AST);
					match(LT);
					break;
				}
				case GT:
				{
					AST tmp55_AST = null;
					tmp55_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp55_AST);
					match(GT);
					break;
				}
				case LE:
				{
					AST tmp56_AST = null;
					tmp56_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp56_AST);
					match(LE);
					break;
				}
				case GE:
				{
					AST tmp57_AST = null;
					tmp57_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp57_AST);
					match(GE);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				additive_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop47;
			}
			
		} while (true);
		}
		relational_expression_AST = (AST)currentAST.root;
		returnAST = relational_expression_AST;
	}
	
	/**
	 * Parses multiplicative operands joined by '+' or '-', left-associative, and binds tighter
	 * than comparisons.
	 */
	public final void additive_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST additive_expression_AST = null;
		
		multiplicative_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop45:
		do {
			if ((LA(1)==PLUS||LA(1)==MINUS)) {
				{
				switch ( LA(1)) {
				case PLUS:
				{
					AST tmp58_AST = null;
					tmp58_AST = astFactory.create(LT(1));
					// For "a - b + c" the minus is made root first, MINUS(a, b), and then the plus
					// becomes root over it, giving PLUS(MINUS(a, b), c).
					astFactory.makeASTRoot(currentAST, tmp58_AST);
					match(PLUS);
					break;
				}
				case MINUS:
				{
					AST tmp59_AST = null;
					tmp59_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp59_AST);
					match(MINUS);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				multiplicative_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop45;
			}
			
		} while (true);
		}
		additive_expression_AST = (AST)currentAST.root;
		returnAST = additive_expression_AST;
	}
	
	/**
	 * Parses unary operands joined by '*', '/' or '%', the tightest binary level, so "a + b * c"
	 * becomes PLUS(a, STAR(b, c)).
	 */
	public final void multiplicative_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST multiplicative_expression_AST = null;
		
		unary_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop41:
		do {
			// As in relational_expression, the range check relies on STAR through MOD covering
			// exactly the three cases in the switch.
			if (((LA(1) >= STAR && LA(1) <= MOD))) {
				{
				switch ( LA(1)) {
				case STAR:
				{
					AST tmp60_AST = null;
					tmp60_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp60_AST);
					match(STAR);
					break;
				}
				case DIV:
				{
					AST tmp61_AST = null;
					tmp61_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp61_AST);
					match(DIV);
					break;
				}
				case MOD:
				{
					AST tmp62_AST = null;
					tmp62_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp62_AST);
					match(MOD);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				unary_expression();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop41;
			}
			
		} while (true);
		}
		multiplicative_expression_AST = (AST)currentAST.root;
		returnAST = multiplicative_expression_AST;
	}
	
	/**
	 * Parses an optional single '+', '-' or '!' followed by a basic_expression. A prefix produces
	 * UNARY_EXPRESSION(op, EXPRESSION(operand)), so "-x" gives UNARY_EXPRESSION(MINUS,
	 * EXPRESSION(x)). Without a prefix the basic expression's tree is returned as is, with no
	 * wrapper.
	 */
	public final void unary_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unary_expression_AST = null;
		Token  p = null;
		AST p_AST = null;
		Token  m = null;
		AST m_AST = null;
		Token  l = null;
		AST l_AST = null;
		AST b_AST = null;
		
		// The operator node is created but not added to the pair, so it can only reach the tree
		// through the rebuild below; only one prefix is accepted, and "--x" fails at
		// basic_expression.
		switch ( LA(1)) {
		case PLUS:
		{
			p = LT(1);
			p_AST = astFactory.create(p);
			match(PLUS);
			break;
		}
		case MINUS:
		{
			m = LT(1);
			m_AST = astFactory.create(m);
			match(MINUS);
			break;
		}
		case LNOT:
		{
			l = LT(1);
			l_AST = astFactory.create(l);
			match(LNOT);
			break;
		}
		case 21:
		case 22:
		case LT:
		case LPAREN:
		case AT:
		case IDENT:
		case LIB:
		case DOT:
		case NUMBER:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case NUM_FLOAT:
		case NUM_LONG:
		case NUM_DOUBLE:
		case DATETIME:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		basic_expression();
		b_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			// Starts as the plain operand tree, which remains the result when none of the three
			// prefix nodes was set.
			unary_expression_AST = (AST)currentAST.root;
			
			// The EXPRESSION wrapper built here is used only by the prefix branches; in the plain
			// case it is discarded.
			b_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(EXPRESSION,"EXPRESSION")).add(b_AST));
			
			// At most one of p_AST, m_AST and l_AST is non-null, because the switch above consumed
			// a single token.
			if (p_AST != null)
				unary_expression_AST =
					(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(UNARY_EXPRESSION,"UNARY_EXPRESSION")).add(p_AST).add(b_AST));
			if (m_AST != null)
				unary_expression_AST =
					(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(UNARY_EXPRESSION,"UNARY_EXPRESSION")).add(m_AST).add(b_AST));
			if (l_AST != null)
				unary_expression_AST =
					(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(UNARY_EXPRESSION,"UNARY_EXPRESSION")).add(l_AST).add(b_AST));
			
			currentAST.root = unary_expression_AST;
			currentAST.child = unary_expression_AST!=null &&unary_expression_AST.getFirstChild()!=null ?
				unary_expression_AST.getFirstChild() : unary_expression_AST;
			currentAST.advanceChildToEnd();
		}
		unary_expression_AST = (AST)currentAST.root;
		returnAST = unary_expression_AST;
	}
	
	/**
	 * Picks the operand form from the first token alone: literals go to constant, '(' to a
	 * parenthesized conditional, '@' or LIB to function, and '<', an identifier or '.' to
	 * reference. Each branch returns its subtree unchanged.
	 */
	public final void basic_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST basic_expression_AST = null;
		
		switch ( LA(1)) {
		case 21:
		case 22:
		case NUMBER:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case NUM_FLOAT:
		case NUM_LONG:
		case NUM_DOUBLE:
		case DATETIME:
		{
			constant();
			astFactory.addASTChild(currentAST, returnAST);
			basic_expression_AST = (AST)currentAST.root;
			break;
		}
		case LPAREN:
		{
			// Both parentheses are matched without creating nodes, so grouping leaves no trace in
			// the tree beyond its shape.
			match(LPAREN);
			conditional_expression();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			basic_expression_AST = (AST)currentAST.root;
			break;
		}
		case AT:
		case LIB:
		{
			function();
			astFactory.addASTChild(currentAST, returnAST);
			basic_expression_AST = (AST)currentAST.root;
			break;
		}
		case LT:
		case IDENT:
		case DOT:
		{
			reference();
			astFactory.addASTChild(currentAST, returnAST);
			basic_expression_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = basic_expression_AST;
	}
	
	public final void function() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST function_AST = null;
		
		// Any other pair, such as LIB followed by an identifier, raises NoViableAltException.
		if ((LA(1)==AT) && (LA(2)==IDENT)) {
			normal_invocation();
			astFactory.addASTChild(currentAST, returnAST);
			function_AST = (AST)currentAST.root;
		}
		else if (((LA(1)==AT||LA(1)==LIB)) && (LA(2)==LPAREN||LA(2)==DOT)) {
			namespace_qualified_invocation();
			astFactory.addASTChild(currentAST, returnAST);
			function_AST = (AST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = function_AST;
	}
	
	/**
	 * Parses a property reference in one of three shapes: the angle-bracketed prefix "<current>",
	 * a lone identifier, or an optional identifier followed by one or more ".name" parts, each
	 * optionally carrying a parenthesized selector. Every shape produces a REFERENCE node whose
	 * children describe a prefix and a suffix.
	 */
	public final void reference() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST reference_AST = null;
		AST aid_AST = null;
		Token  id = null;
		AST id_AST = null;
		Token  id1 = null;
		AST id1_AST = null;
		Token  d = null;
		AST d_AST = null;
		Token  id2 = null;
		AST id2_AST = null;
		Token  lp = null;
		AST lp_AST = null;
		AST sel_AST = null;
		
			// Try an angular bracketed prefix such as <current> first
			boolean synPredMatched50 = false;
			// The trial parse runs only when the first token is '<'; if it fails, none of the
			// later branches accept '<', so the input is rejected with NoViableAltException.
			if ((LA(1)==LT)) {
				int _m50 = mark();
				synPredMatched50 = true;
				// Raising the guessing counter disables the tree rewriting and keyword checks
				// inside angular_bracketed_identifier during the trial, and rewind restores the
				// token position whatever the outcome.
				inputState.guessing++;
				try {
					{
					angular_bracketed_identifier();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched50 = false;
				}
				rewind(_m50);
				inputState.guessing--;
			}
			if ( synPredMatched50 ) {
				
				// The identifier is parsed a second time for real, now with guessing back at its
				// previous level, so its text gets collapsed into one node.
				angular_bracketed_identifier();
				aid_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
				if ( inputState.guessing==0 ) {
					reference_AST = (AST)currentAST.root;
					
					// Only "<current>" is accepted as a bracketed prefix, compared after trimming
					// and lower-casing, so "<Current>" passes and "<primary>" raises a
					// RecognitionException that is thrown only outside a trial parse.
					String[] reservedPrefixKeywordList = {"<current>"};
					if (aid_AST !=null) {
						String prefix_string = aid_AST.getText();
						String prefixLC = prefix_string.trim().toLowerCase();
						boolean reserved_prefix = false;
						for (int i=0; i<reservedPrefixKeywordList.length; i++)	{
							if (prefixLC.equals(reservedPrefixKeywordList[i]))	{
								reserved_prefix = true;
								break;
							}
						}
						if (!reserved_prefix)
							throw new RecognitionException("PegaEL-InvalidExpression\tSyntax Error: " + prefix_string + " is not a valid prefix");
						// The stored text is the normalized lower-case form, so later stages see
						// "<current>" regardless of how it was typed.
						aid_AST.setText(prefixLC);
						
						// The result is REFERENCE(PREFIX(<current>), SUFFIX), where SUFFIX has no
						// children.
						reference_AST =
							(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(REFERENCE,"REFERENCE")).add(astFactory.make( (new ASTArray(2)).add(astFactory.create(PREFIX,"PREFIX")).add(aid_AST))).add(astFactory.create(SUFFIX,"SUFFIX")));
					}
					
					currentAST.root = reference_AST;
					currentAST.child = reference_AST!=null &&reference_AST.getFirstChild()!=null ?
						reference_AST.getFirstChild() : reference_AST;
					currentAST.advanceChildToEnd();
				}
				reference_AST = (AST)currentAST.root;
				
			}
			else if ((LA(1)==IDENT) && (_tokenSet_1.member(LA(2)))) {
				
				// Taken when an identifier is followed by a token in _tokenSet_1; this branch is
				// tried before the dotted form, so the second token decides between a lone name
				// and a dotted chain.
				id = LT(1);
				id_AST = astFactory.create(id);
				astFactory.addASTChild(currentAST, id_AST);
				match(IDENT);
				if ( inputState.guessing==0 ) {
					reference_AST = (AST)currentAST.root;
					
					// Matching against the lower-case list means "Primary" and "PRIMARY" are both
					// stored as "primary".
					String[] reservedPrefixKeywordList = {"mysteppage","steppage","this","tools","primary"};
					if (id_AST !=null) {
						String prefix_string = id_AST.getText();
						String prefixLC = prefix_string.toLowerCase();
						boolean reserved_prefix = false;
						for (int i=0; i<reservedPrefixKeywordList.length; i++) {
							if (prefixLC.equals(reservedPrefixKeywordList[i])) {
								reserved_prefix = true;
								break;
							}
						}
						
						// Reserved prefixes are lower-cased; both cases build the same tree
						if (reserved_prefix) {
							id_AST.setText(prefixLC);
							
							reference_AST =
								(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(REFERENCE,"REFERENCE")).add(astFactory.make( (new ASTArray(2)).add(astFactory.create(PREFIX,"PREFIX")).add(id_AST))).add(astFactory.create(SUFFIX,"SUFFIX")));
						} else {
							reference_AST =
								(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(REFERENCE,"REFERENCE")).add(astFactory.make( (new ASTArray(2)).add(astFactory.create(PREFIX,"PREFIX")).add(id_AST))).add(astFactory.create(SUFFIX,"SUFFIX")));
						}
					}
					currentAST.root = reference_AST;
					currentAST.child = reference_AST!=null &&reference_AST.getFirstChild()!=null ?
						reference_AST.getFirstChild() : reference_AST;
					currentAST.advanceChildToEnd();
				}
				reference_AST = (AST)currentAST.root;
				
			}
			else if (((LA(1)==IDENT||LA(1)==DOT)) && (LA(2)==IDENT||LA(2)==DOT)) {
				
				// A leading '.' is left unconsumed, so the loop below starts at it and the
				// reference has no explicit page name, as in ".pyName".
				switch ( LA(1)) {
				case IDENT:
				{
					id1 = LT(1);
					id1_AST = astFactory.create(id1);
					astFactory.addASTChild(currentAST, id1_AST);
					match(IDENT);
					break;
				}
				case DOT:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				if ( inputState.guessing==0 ) {
					
					String[] reservedPrefixKeywordList = {"Param","Local","Primary","StepPage","myStepPage","Top","Parent"};
					if (id1_AST !=null) {
						String prefix_string = id1_AST.getText();
						boolean reserved_prefix = false;
						for (int i=0; i<reservedPrefixKeywordList.length; i++) {
						
							if (prefix_string.equalsIgnoreCase(reservedPrefixKeywordList[i])) {
								reserved_prefix = true;
								break;
							}
						}
						
						if (reserved_prefix) {
							id1_AST.setText(prefix_string);
						}
					}
				}
				{
				// One or more ".name" or ".name(selector)" parts
				int _cnt56=0;
				_loop56:
				do {
					// Each pass consumes ".name", makes the dot node the new root over everything
					// so far, and retypes it as PREFIX. The previous reference therefore becomes
					// the prefix of the next, giving nested REFERENCE nodes for chains like
					// "A.B.C".
					if ((LA(1)==DOT)) {
						d = LT(1);
						d_AST = astFactory.create(d);
						astFactory.makeASTRoot(currentAST, d_AST);
						match(DOT);
						id2 = LT(1);
						id2_AST = astFactory.create(id2);
						match(IDENT);
						if ( inputState.guessing==0 ) {
							// The dot keeps no text of its own; once retyped, it serves only as
							// the PREFIX container.
							d_AST.setText("PREFIX"); d_AST.setType(PREFIX);
						}
						{
						// After the name, '(' starts a selector; the listed tokens are the ones
						// allowed to follow a plain name, and anything else raises
						// NoViableAltException.
						switch ( LA(1)) {
						case LPAREN:
						{
							lp = LT(1);
							lp_AST = astFactory.create(lp);
							match(LPAREN);
							selector();
							sel_AST = (AST)returnAST;
							match(RPAREN);
							break;
						}
						// These are the tokens that can follow a reference part, such as
						// operators, another '.', ':', ')', ',' and EOF.
						case EQUAL:
						case LT:
						case GT:
						case LE:
						case GE:
						case ASSIGN:
						case PLUS:
						case MINUS:
						case STAR:
						case DIV:
						case MOD:
						case DOT:
						case QUESTION:
						case COLON:
						case LOR:
						case LAND:
						case EQUAL_IGNORE_CASE:
						case NOT_EQUAL:
						case NOT_EQUAL_CARET:
						case NOT_EQUAL_ANGULAR:
						case EOF:
						case RPAREN:
						case COMMA:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						if ( inputState.guessing==0 ) {
							reference_AST = (AST)currentAST.root;
							// lp_AST decides the suffix shape: "A.B" gives SUFFIX(B), and "A.B(1)"
							// gives SUFFIX(NAME(B), SELECTOR(...)). A selector of "()" leaves
							// sel_AST null for the SELECTOR node.
							if ( lp_AST == null) {
								id2_AST =
									(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(SUFFIX,"SUFFIX")).add(id2_AST));
							}
							else {
								sel_AST =
									(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(SELECTOR,"SELECTOR")).add(sel_AST));
								
								id2_AST =
									(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(SUFFIX,"SUFFIX")).add(astFactory.make( (new ASTArray(2)).add(astFactory.create(NAME,"NAME")).add(id2_AST))).add(sel_AST));
							}
							
							// Worked case for "Page.Prop": the pair holds PREFIX(Page) after the
							// dot became root, and this builds REFERENCE(PREFIX(Page),
							// SUFFIX(Prop)) with text "CHILD REFERENCE".
							reference_AST =
								(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(REFERENCE,"CHILD REFERENCE")).add(reference_AST).add(id2_AST));
							// The reset is needed because lp_AST is shared across passes; without
							// it a selector on one part would make every later part be treated as
							// having a selector too.
							lp_AST = null;
							
							currentAST.root = reference_AST;
							currentAST.child = reference_AST!=null &&reference_AST.getFirstChild()!=null ?
								reference_AST.getFirstChild() : reference_AST;
							currentAST.advanceChildToEnd();
						}
					}
					else {
						// At least one ".name" part is required; an empty loop raises
						// NoViableAltException.
						if ( _cnt56>=1 ) { break _loop56; } else {throw new NoViableAltException(LT(1), getFilename());}
					}
					
					_cnt56++;
				} while (true);
				}
				if ( inputState.guessing==0 ) {
					reference_AST = (AST)currentAST.root;
					// Only the outermost node is renamed to "REFERENCE"; the inner nested nodes
					// keep the "CHILD REFERENCE" text.
					reference_AST.setText("REFERENCE");
				}
				reference_AST = (AST)currentAST.root;
				
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			returnAST = reference_AST;
	}
	
	/**
	 * Wraps a single literal token in a CONSTANT node. The two keyword tokens (types 21 and 22)
	 * get a CONSTANT node with text "KEYWORD", and every other literal kind gets text "CONSTANT",
	 * so "42" becomes CONSTANT(42) and the keyword true becomes KEYWORD(true), both of type
	 * CONSTANT.
	 */
	public final void constant() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST constant_AST = null;
		Token  n = null;
		AST n_AST = null;
		Token  cl = null;
		AST cl_AST = null;
		Token  sl = null;
		AST sl_AST = null;
		Token  nf = null;
		AST nf_AST = null;
		Token  nl = null;
		AST nl_AST = null;
		Token  nd = null;
		AST nd_AST = null;
		Token  d = null;
		AST d_AST = null;
		Token  t = null;
		AST t_AST = null;
		Token  f = null;
		AST f_AST = null;
		
		switch ( LA(1)) {
		case 21:
		{
			t = LT(1);
			t_AST = astFactory.create(t);
			match(21);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				// The literal token stays as the only child, so later stages read the value from
				// the child and the literal kind from the child's type.
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"KEYWORD")).add(t_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case 22:
		{
			f = LT(1);
			f_AST = astFactory.create(f);
			match(22);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"KEYWORD")).add(f_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case NUMBER:
		{
			n = LT(1);
			n_AST = astFactory.create(n);
			match(NUMBER);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				// The same pattern repeats for each literal kind below; only the matched token
				// type differs.
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(n_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case CHAR_LITERAL:
		{
			cl = LT(1);
			cl_AST = astFactory.create(cl);
			match(CHAR_LITERAL);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(cl_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case STRING_LITERAL:
		{
			sl = LT(1);
			sl_AST = astFactory.create(sl);
			match(STRING_LITERAL);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(sl_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case NUM_FLOAT:
		{
			nf = LT(1);
			nf_AST = astFactory.create(nf);
			match(NUM_FLOAT);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(nf_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case NUM_LONG:
		{
			nl = LT(1);
			nl_AST = astFactory.create(nl);
			match(NUM_LONG);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(nl_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case NUM_DOUBLE:
		{
			nd = LT(1);
			nd_AST = astFactory.create(nd);
			match(NUM_DOUBLE);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(nd_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case DATETIME:
		{
			d = LT(1);
			d_AST = astFactory.create(d);
			match(DATETIME);
			if ( inputState.guessing==0 ) {
				constant_AST = (AST)currentAST.root;
				
				constant_AST =
					(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(d_AST));
				currentAST.root = constant_AST;
				currentAST.child = constant_AST!=null &&constant_AST.getFirstChild()!=null ?
					constant_AST.getFirstChild() : constant_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		constant_AST = (AST)currentAST.root;
		returnAST = constant_AST;
	}
	
	public final void normal_invocation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST normal_invocation_AST = null;
		Token  id = null;
		AST id_AST = null;
		AST al_AST = null;
		
		match(AT);
		id = LT(1);
		id_AST = astFactory.create(id);
		match(IDENT);
		LT(1);
		match(LPAREN);
		arg_list();
		al_AST = (AST)returnAST;
		match(RPAREN);
		if ( inputState.guessing==0 ) {
			normal_invocation_AST = (AST)currentAST.root;
			
			// The name token is not added to the pair; it reaches the tree only through this
			// FUNCTION_NAME wrapper.
			id_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(FUNCTION_NAME,"FUNCTION_NAME")).add(id_AST));
			
			normal_invocation_AST =
				(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(NORMAL_FUNCTION_INVOCATION,"NORMAL_FUNCTION_INVOCATION")).add(id_AST).add(al_AST));
			currentAST.root = normal_invocation_AST;
			currentAST.child = normal_invocation_AST!=null &&normal_invocation_AST.getFirstChild()!=null ?
				normal_invocation_AST.getFirstChild() : normal_invocation_AST;
			currentAST.advanceChildToEnd();
		}
		normal_invocation_AST = (AST)currentAST.root;
		returnAST = normal_invocation_AST;
	}
	
	/**
	 * Parses "@(ruleset:library).fn(args)", "@.fn(args)" or the same forms led by a LIB token. The
	 * result has four children in this order: NAMESPACE(RULESET, LIBRARY), FUNCTION_NAME, and the
	 * argument list. An '@' start gives NAMESPACE_QUALIFIED_FUNCTION_INVOCATION; a LIB start gives
	 * DEPRECATED_METHOD_INVOCATION.
	 */
	public final void namespace_qualified_invocation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST namespace_qualified_invocation_AST = null;
		Token  dep = null;
		AST dep_AST = null;
		Token  namespace = null;
		AST namespace_AST = null;
		AST rs_AST = null;
		Token  lib = null;
		AST lib_AST = null;
		Token  fname = null;
		AST fname_AST = null;
		AST al_AST = null;
		
		// Only the LIB token is kept, because its presence later selects the root type and its
		// text is checked.
		switch ( LA(1)) {
		case AT:
		{
			match(AT);
			break;
		}
		case LIB:
		{
			dep = LT(1);
			dep_AST = astFactory.create(dep);
			match(LIB);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		// The parenthesized namespace is optional; without it rs_AST and lib_AST stay null, and
		// the RULESET and LIBRARY wrappers below get no real child.
		switch ( LA(1)) {
		case LPAREN:
		{
			namespace = LT(1);
			namespace_AST = astFactory.create(namespace);
			match(LPAREN);
			ruleset_ident();
			rs_AST = (AST)returnAST;
			LT(1);
			match(COLON);
			lib = LT(1);
			lib_AST = astFactory.create(lib);
			match(IDENT);
			match(RPAREN);
			break;
		}
		case DOT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Worked case for "@(MyRS:MyLib).go(1)": MyRS fills RULESET, MyLib fills LIBRARY, go fills
		// FUNCTION_NAME, and (1) becomes EXPRESSION_LIST(EXPRESSION(1)).
		match(DOT);
		fname = LT(1);
		fname_AST = astFactory.create(fname);
		match(IDENT);
		LT(1);
		match(LPAREN);
		arg_list();
		al_AST = (AST)returnAST;
		match(RPAREN);
		if ( inputState.guessing==0 ) {
			namespace_qualified_invocation_AST = (AST)currentAST.root;
			
			// The keyword's spelling is checked only outside a trial parse and ignores case, so
			// "LIB" is accepted and any other text for this token is rejected with a
			// RecognitionException.
			if ( dep_AST != null && !dep_AST.getText().equalsIgnoreCase("lib") )
				throw new RecognitionException("PegaEL-InvalidExpression\tSyntax Error: "
					+ dep_AST.getText() + " is an unknown keyword. Please use the keyword 'lib'.");
			
			fname_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(FUNCTION_NAME,"FUNCTION_NAME")).add(fname_AST));
			
			// The wrappers are always built, so every invocation has the same child layout whether
			// or not a namespace was written.
			rs_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(RULESET,"RULESET")).add(rs_AST));
			
			lib_AST =
				(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(LIBRARY,"LIBRARY")).add(lib_AST));
			
			namespace_AST =
				(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(NAMESPACE,"NAMESPACE")).add(rs_AST).add(lib_AST));
			
			// The root type records which leading token was used; the children are the same in
			// both cases.
			if (dep_AST == null) {
				namespace_qualified_invocation_AST =
					(AST)astFactory.make( (new ASTArray(4)).add(astFactory.create(NAMESPACE_QUALIFIED_FUNCTION_INVOCATION,"NAMESPACE_QUALIFIED_FUNCTION_INVOCATION")).add(namespace_AST).add(fname_AST).add(al_AST));
			}
			else
				namespace_qualified_invocation_AST =
					(AST)astFactory.make( (new ASTArray(4)).add(astFactory.create(DEPRECATED_METHOD_INVOCATION,"DEPRECATED_METHOD_INVOCATION")).add(namespace_AST).add(fname_AST).add(al_AST));
			
			currentAST.root = namespace_qualified_invocation_AST;
			currentAST.child = namespace_qualified_invocation_AST!=null &&namespace_qualified_invocation_AST.getFirstChild()!=null ?
				namespace_qualified_invocation_AST.getFirstChild() : namespace_qualified_invocation_AST;
			currentAST.advanceChildToEnd();
		}
		namespace_qualified_invocation_AST = (AST)currentAST.root;
		returnAST = namespace_qualified_invocation_AST;
	}
	
	/**
	 * Parses the inside of call parentheses. Any token that can start an expression leads to
	 * expression_list, and an immediate ')' yields an empty EXPRESSION_LIST node, so callers
	 * always receive a list node.
	 */
	public final void arg_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST arg_list_AST = null;
		
		switch ( LA(1)) {
		case 21:
		case 22:
		case ASSIGN:
		case PLUS_ASSIGN:
		case MINUS_ASSIGN:
		case STAR_ASSIGN:
		case DIV_ASSIGN:
		case MOD_ASSIGN:
		case LT:
		case PLUS:
		case MINUS:
		case LNOT:
		case LPAREN:
		case AT:
		case IDENT:
		case LIB:
		case DOT:
		case NUMBER:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case NUM_FLOAT:
		case NUM_LONG:
		case NUM_DOUBLE:
		case DATETIME:
		{
			expression_list();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case RPAREN:
		{
			if ( inputState.guessing==0 ) {
				arg_list_AST = (AST)currentAST.root;
				
				// The empty-list node is created only outside a trial parse; while guessing,
				// returnAST stays null for "()".
				arg_list_AST =
					astFactory.create(EXPRESSION_LIST,"EXPRESSION_LIST");
				currentAST.root = arg_list_AST;
				currentAST.child = arg_list_AST!=null &&arg_list_AST.getFirstChild()!=null ?
					arg_list_AST.getFirstChild() : arg_list_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		arg_list_AST = (AST)currentAST.root;
		returnAST = arg_list_AST;
	}
	
	/**
	 * Parses a ruleset name, either "name" or "name-name", and returns a single node whose text
	 * joins the trimmed parts. For example, "Base-Rules" yields one node with text "Base-Rules".
	 */
	public final void ruleset_ident() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST ruleset_ident_AST = null;
		Token  id1 = null;
		AST id1_AST = null;
		Token  op = null;
		AST op_AST = null;
		Token  id2 = null;
		AST id2_AST = null;
		
		id1 = LT(1);
		id1_AST = astFactory.create(id1);
		astFactory.addASTChild(currentAST, id1_AST);
		match(IDENT);
		{
		// Only ':' (end of the ruleset part) or '-' may follow the first name; anything else
		// raises NoViableAltException.
		switch ( LA(1)) {
		case COLON:
		{
			break;
		}
		case MINUS:
		{
			op = LT(1);
			op_AST = astFactory.create(op);
			match(MINUS);
			id2 = LT(1);
			id2_AST = astFactory.create(id2);
			match(IDENT);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			ruleset_ident_AST = (AST)currentAST.root;
			
			// Joins "name" or "name-name" into a single node text
			StringBuffer ruleSetIdent = StringBufferFactory.acquire(256);
			ruleSetIdent.append(id1_AST.getText().trim());
			if(op_AST !=null) {
				ruleSetIdent.append(op_AST.getText().trim());
				// The '-' and second-name nodes are never added to the tree, so after their text
				// is folded into the first node's text they have no further use.
				op_AST.setText("");
			}
			if(id2_AST !=null) {
				ruleSetIdent.append(id2_AST.getText().trim());
				id2_AST.setText("");
			}
			
			// The returned node is the first identifier node, now carrying the joined text.
			ruleset_ident_AST = (AST)astFactory.make( (new ASTArray(1)).add(id1_AST));
			ruleset_ident_AST.setText(StringBufferFactory.exchangeForString(ruleSetIdent));
			
			currentAST.root = ruleset_ident_AST;
			currentAST.child = ruleset_ident_AST!=null &&ruleset_ident_AST.getFirstChild()!=null ?
				ruleset_ident_AST.getFirstChild() : ruleset_ident_AST;
			currentAST.advanceChildToEnd();
		}
		ruleset_ident_AST = (AST)currentAST.root;
		returnAST = ruleset_ident_AST;
	}
	
	/**
	 * Matches '<' name '>' and, outside a trial parse, moves the joined text onto the '<' node,
	 * which is the pair's root. The name and '>' nodes stay as siblings with empty text, so "<
	 * current >" becomes "<current>" on the first node.
	 */
	public final void angular_bracketed_identifier() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST angular_bracketed_identifier_AST = null;
		Token  lt = null;
		AST lt_AST = null;
		Token  id = null;
		AST id_AST = null;
		Token  gt = null;
		AST gt_AST = null;
		
		lt = LT(1);
		lt_AST = astFactory.create(lt);
		astFactory.addASTChild(currentAST, lt_AST);
		match(LT);
		id = LT(1);
		id_AST = astFactory.create(id);
		astFactory.addASTChild(currentAST, id_AST);
		match(IDENT);
		gt = LT(1);
		gt_AST = astFactory.create(gt);
		astFactory.addASTChild(currentAST, gt_AST);
		match(GT);
		if ( inputState.guessing==0 ) {
			angular_bracketed_identifier_AST = (AST)currentAST.root;
			
			// Collapses "<", name and ">" into the text of the first node
			StringBuffer aid = StringBufferFactory.acquire(256);
			// Each part is trimmed before joining, so whitespace inside the token text does not
			// reach the stored identifier.
			aid.append(lt_AST.getText().trim());
			if(id_AST !=null) {
				aid.append(id_AST.getText().trim());
				id_AST.setText("");
			}
			if(gt_AST !=null) {
				aid.append(gt_AST.getText().trim());
				gt_AST.setText("");
			}
			
			angular_bracketed_identifier_AST.setText(StringBufferFactory.exchangeForString(aid));
		}
		angular_bracketed_identifier_AST = (AST)currentAST.root;
		returnAST = angular_bracketed_identifier_AST;
	}
	
	/**
	 * Parses the inside of a property selector's parentheses. It accepts one of the bracketed
	 * keywords "<append>", "<prepend>", "<last>", "<current>" and "<insert>" (with an expression
	 * only for "<insert>"), a bare identifier or number right before ')', any other expression, or
	 * nothing. An empty selector returns null.
	 */
	public final void selector() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST selector_AST = null;
		AST aAid_AST = null;
		AST exp_AST = null;
		Token  aId = null;
		AST aId_AST = null;
		Token  aNumber = null;
		AST aNumber_AST = null;
		
		boolean synPredMatched59 = false;
		// The '<' IDENT check plus the trial parse separate a bracketed keyword from an expression
		// starting with '<'; the full bracketed form must parse before this branch is chosen.
		if (((LA(1)==LT) && (LA(2)==IDENT))) {
			int _m59 = mark();
			synPredMatched59 = true;
			inputState.guessing++;
			try {
				{
				angular_bracketed_identifier();
				}
			}
			catch (RecognitionException pe) {
				synPredMatched59 = false;
			}
			rewind(_m59);
			inputState.guessing--;
		}
		if ( synPredMatched59 ) {
			
			angular_bracketed_identifier();
			aAid_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				
				// The comparison is case-insensitive through lower-casing, so "<LAST>" is
				// accepted; any other bracketed word raises a RecognitionException outside a trial
				// parse.
				String[] aSelectorKeywordList = {"<append>","<prepend>","<last>","<current>","<insert>"};
				String aSelector_string = aAid_AST.getText();
				String selectorLC = aSelector_string.toLowerCase();
				boolean aSpecial = false;
				for (int i=0; i<aSelectorKeywordList.length; i++) {
					if (oLog.isDebugEnabled())
						oLog.debug(aSelectorKeywordList[i]);
					if (selectorLC.equals(aSelectorKeywordList[i])) {
						aSpecial = true;
						break;
					}
				}
				if ( !aSpecial )
					throw new RecognitionException("PegaEL-InvalidExpression\tSyntax Error: "
						+ aSelector_string + " is not a valid selector");
				// The stored text is normalized before the check below, so "<INSERT>" is
				// recognized as "<insert>" there.
				aAid_AST.setText(selectorLC);
			}
			{
			switch ( LA(1)) {
			case 21:
			case 22:
			case ASSIGN:
			case PLUS_ASSIGN:
			case MINUS_ASSIGN:
			case STAR_ASSIGN:
			case DIV_ASSIGN:
			case MOD_ASSIGN:
			case LT:
			case PLUS:
			case MINUS:
			case LNOT:
			case LPAREN:
			case AT:
			case IDENT:
			case LIB:
			case DOT:
			case NUMBER:
			case CHAR_LITERAL:
			case STRING_LITERAL:
			case NUM_FLOAT:
			case NUM_LONG:
			case NUM_DOUBLE:
			case DATETIME:
			{
				expression();
				exp_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case RPAREN:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				
				// Only <insert> takes an expression, and it requires one
				String aaid = aAid_AST.getText();
				
				// Worked cases: "<last>" alone passes, "<last> 1" is rejected because only
				// "<insert>" may carry an expression, and "<insert>" alone is rejected because it
				// needs one.
				if ( !aaid.equals("<insert>") && exp_AST != null) {
					throw new RecognitionException("PegaEL-InvalidExpression\tSyntax Error: "
						+ aaid + exp_AST.getText() + " is not a valid selector");
				}
				
				if (aaid.equals("<insert>") && exp_AST == null) {
					throw new RecognitionException("PegaEL-InvalidExpression\tSyntax Error: "
						+ aaid + " is not a valid selector");
				}
			}
			selector_AST = (AST)currentAST.root;
			
		}
		else if ((_tokenSet_2.member(LA(1))) && (_tokenSet_3.member(LA(2)))) {
			
			boolean synPredMatched64 = false;
			// A lone identifier before ')' is treated as a literal name rather than a property
			// reference, so "List(Name)" gives CONSTANT(Name) with the child retyped as
			// UNQUOTED_STRING.
			if (((LA(1)==IDENT) && (LA(2)==RPAREN))) {
				int _m64 = mark();
				synPredMatched64 = true;
				inputState.guessing++;
				try {
					{
					match(IDENT);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched64 = false;
				}
				rewind(_m64);
				inputState.guessing--;
			}
			if ( synPredMatched64 ) {
				aId = LT(1);
				aId_AST = astFactory.create(aId);
				astFactory.addASTChild(currentAST, aId_AST);
				match(IDENT);
				if ( inputState.guessing==0 ) {
					selector_AST = (AST)currentAST.root;
					
					aId_AST.setType(UNQUOTED_STRING);
					selector_AST =
						(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(aId_AST));
					currentAST.root = selector_AST;
					currentAST.child = selector_AST!=null &&selector_AST.getFirstChild()!=null ?
						selector_AST.getFirstChild() : selector_AST;
					currentAST.advanceChildToEnd();
				}
				selector_AST = (AST)currentAST.root;
			}
			else {
				boolean synPredMatched67 = false;
				// A lone number before ')' becomes CONSTANT(number), as in "List(3)".
				if (((LA(1)==NUMBER) && (LA(2)==RPAREN))) {
					int _m67 = mark();
					synPredMatched67 = true;
					inputState.guessing++;
					try {
						{
						match(NUMBER);
						}
					}
					catch (RecognitionException pe) {
						synPredMatched67 = false;
					}
					rewind(_m67);
					inputState.guessing--;
				}
				if ( synPredMatched67 ) {
					aNumber = LT(1);
					aNumber_AST = astFactory.create(aNumber);
					astFactory.addASTChild(currentAST, aNumber_AST);
					match(NUMBER);
					if ( inputState.guessing==0 ) {
						selector_AST = (AST)currentAST.root;
						aNumber.setType(NUMBER);
						selector_AST =
							(AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(CONSTANT,"CONSTANT")).add(aNumber_AST));
						currentAST.root = selector_AST;
						currentAST.child = selector_AST!=null &&selector_AST.getFirstChild()!=null ?
							selector_AST.getFirstChild() : selector_AST;
						currentAST.advanceChildToEnd();
					}
					selector_AST = (AST)currentAST.root;
				}
				else if ((_tokenSet_2.member(LA(1))) && (_tokenSet_3.member(LA(2)))) {
					{
					// Any other selector content is parsed as a full expression and returned with
					// its EXPRESSION wrapper, such as "List(.Index + 1)".
					expression();
					astFactory.addASTChild(currentAST, returnAST);
					}
					selector_AST = (AST)currentAST.root;
				}
				else {
					throw new NoViableAltException(LT(1), getFilename());
				}
				
			}
			
		}
		else if ((LA(1)==RPAREN)) {
			
			// For "()" nothing is consumed, so the selector tree is null.
			selector_AST = (AST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = selector_AST;
	}
	
	
	/**
	 * Leaves the type-to-class map null; the constructors pass this map to the ASTFactory they
	 * create, so no node class is assigned per token type here.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	/**
	 * Lookahead sets stored as bit arrays indexed by token type, each wrapped in a BitSet for
	 * member tests: _tokenSet_0 in equality_expression, _tokenSet_1 in reference, and _tokenSet_2
	 * with _tokenSet_3 in selector.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 532592721920L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 1407373834977282L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 4610305582641971200L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 4611686015229231104L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
}
