/*
 * Expressions and code blocks of the rule assembler (parser.antlr4.Antlr4Interface,
 * Prpc71ExprAnalyze). Written from the rules, the labels and the fields that the visitor
 * Prpc71ExprVisitor and Prpc71ExprAnalyze use:
 *   expr         op, expr(), constant(), reference(), function()
 *   function     dep ("lib" form, else "@"), ns (namespaceQual: rs, libr), libr, fname, args
 *   reference    rType ('Q' qualified), parameterizedPageName(), ID(), angleBracketedIdentifier(),
 *                qualifiedReference()
 *   selector     sType: ' ' empty, 'S' name, 'I' integer, 'E' expression, 'A' angle bracketed
 *                identifier (with an expression for <insert>)
 *   constant     cf (IPRNodeInfo.ConstantType), cv (its text)
 *   code blocks  context (sc source, tc target), contextAssignment (op sign, INT), assignment (op)
 * Entry rules: initExpression, initCodeBlock.
 *
 *   .pyLabel + "x"                   Page.List(3).Name := @String.toUpperCase(.a)
 *   D_Customer[ID: .CustID].Name     @(Pega-RULES:DateTime).addDays(.d, 1)
 *   targetcontext(.Lines) sourcecontext(.Orders) { #assignmentcontext (-1) : .Last ::= .Total; }
 *
 * The shipped visitor interface names the rules only; the contexts dispatch to it through
 * VisitorDispatchContext.
 */
grammar Prpc71Expr;

options { contextSuperClass = VisitorDispatchContext; }

@parser::header {
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo.ConstantType;
}

initCodeBlock
	:	( contextBlock | block ) EOF
	;

contextBlock
	:	context+ block
	;

context
	:	'sourcecontext' '(' sc=reference ')'
	|	'targetcontext' '(' tc=reference ')'
	;

block
	:	'{' ( statement ';'? )* '}'
	;

statement
	:	assignment
	|	contextAssignment
	|	block
	|	contextBlock
	;

contextAssignment
	:	'#assignmentcontext' '(' op=( '+' | '-' )? INT ')' ':' assignment
	;

assignment
	:	reference op=( ':=' | '::=' | '=' | '+=' | '-=' | '*=' | '/=' | '%=' ) expr
	;

initExpression
	:	expr EOF
	;

expr
	:	'(' expr ')'
	|	constant
	|	function
	|	reference
	|	op=( '!' | '-' | '+' ) expr
	|	expr op=( '*' | '/' | '%' ) expr
	|	expr op=( '+' | '-' ) expr
	|	expr op=( '<' | '<=' | '>' | '>=' ) expr
	|	expr op=( '==' | '=' | '!=' | '<>' | '^=' ) expr
	|	expr op='&&' expr
	|	expr op='||' expr
	|	<assoc=right> expr op='?' expr ':' expr
	|	<assoc=right> expr op=( '+=' | '-=' | '*=' | '/=' | '%=' ) expr
	;

exprList
	:	expr ( ',' expr )*
	;

function
	:	( '@' | dep='lib' ) ( ns=namespaceQual '.' | libr=ID '.' )? fname=ID '(' args=exprList? ')'
	;

namespaceQual
	:	'(' ( rs=rulesetIdent ':' )? libr=ID? ')'
	;

rulesetIdent returns [String cv]
	:	ID ( '-' ( ID | INT ) )* { $cv = $text; }
	;

keyedParameter
	:	ID ':' expr
	;

keyedParameterList
	:	keyedParameter ( ',' keyedParameter )*
	;

parameterizedPageName
	:	ID '[' keyedParameterList? ']'
	;

reference locals [char rType = ' ']
	:	parameterizedPageName qualifiedReference* { $rType = 'Q'; }
	|	( ID | angleBracketedIdentifier )? qualifiedReference+ { $rType = 'Q'; }
	|	ID { $rType = 'S'; }
	|	angleBracketedIdentifier { $rType = 'A'; }
	;

qualifiedReference
	:	'.' ID selector?
	;

selector locals [char sType = ' ']
	:	'(' ')' { $sType = ' '; }
	|	'(' ID ')' { $sType = 'S'; }
	|	'(' INT ')' { $sType = 'I'; }
	|	'(' angleBracketedIdentifier expr? ')' { $sType = 'A'; }
	|	'(' expr ')' { $sType = 'E'; }
	;

angleBracketedIdentifier returns [String cv]
	:	ANGLE_ID { $cv = $ANGLE_ID.text; }
	;

constant returns [ConstantType cf, String cv]
	:	INT { $cf = ConstantType.INTEGER; $cv = $text; }
	|	LONG { $cf = ConstantType.LONG; $cv = $text; }
	|	FLOAT { $cf = ConstantType.FLOAT; $cv = $text; }
	|	DOUBLE { $cf = ConstantType.DOUBLE; $cv = $text; }
	|	CHAR { $cf = ConstantType.CHAR_LITERAL; $cv = $text; }
	|	STRING { $cf = ConstantType.QUOTED_STRING; $cv = $text; }
	|	DATETIME { $cf = ConstantType.DATETIME; $cv = $text; }
	|	'true' { $cf = ConstantType.TRUE; $cv = $text; }
	|	'false' { $cf = ConstantType.FALSE; $cv = $text; }
	;

DATETIME : DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT 'T' DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT ( '.' DIGIT DIGIT DIGIT )? ( ' GMT' )? ;
LONG : DIGIT+ [lL] ;
FLOAT : DIGIT+ ( '.' DIGIT+ )? EXPONENT? [fF] ;
DOUBLE : DIGIT+ '.' DIGIT+ EXPONENT? | DIGIT+ EXPONENT ;
INT : DIGIT+ ;
CHAR : '\'' ( ESC | ~[\\'\r\n] ) '\'' ;
STRING : '"' ( ESC | ~[\\"\r\n] )* '"' | '\'' ( ESC | ~[\\'\r\n] ) ( ESC | ~[\\'\r\n] )+ '\'' | '\'\'' ;
ANGLE_ID : '<' [a-zA-Z] [a-zA-Z0-9_\-]* '>' ;
ID : [a-zA-Z_] [a-zA-Z0-9_]* ;
WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
fragment EXPONENT : [eE] [+\-]? DIGIT+ ;
fragment ESC : '\\' . ;
