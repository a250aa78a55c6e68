/*
 * Test expressions of the stream's when tags (jspwhen.ProcessWhenExpression runs it through
 * parser.antlr4.Antlr4Interface, entry rule initExpression, and JspWhen71ExprAnalyze turns the
 * tree into nodes). Written from the rules, the labels and the fields that JspWhen71ExprVisitor
 * and JspWhen71ExprAnalyze use:
 *   expr       op ('=', '==', '!=', '<>', '^=', '|', '||', 'OR', '&', '&&', 'AND', ...), expr(), value()
 *   value      constant(), reference(), qualifiedReference(), kw (a keyword), kwid (its braces)
 *   reference  ID(), qualifiedReference()
 *   selector   sType: ' ' empty, 'S' name, 'I' integer, 'E' expression
 *   constant   cf (IPRNodeInfo.ConstantType), cv (its text)
 *
 *   .pyStatus = "New" AND NOT $mode-display       Page.List(2).Name <> ''
 *   top.proxy.%IO{'CustomerName'}.Contact         %Common{one set}
 *
 * The contexts dispatch to the shipped visitor interface through VisitorDispatchContext.
 */
grammar JspWhen71Expr;

options { contextSuperClass = VisitorDispatchContext; }

@parser::header {
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo.ConstantType;
}

initExpression
	:	expr EOF
	;

expr
	:	'(' expr ')'
	|	value
	|	op=( '!' | 'NOT' | '-' ) expr
	|	expr op=( '<' | '<=' | '>' | '>=' ) expr
	|	expr op=( '=' | '==' | '!=' | '<>' | '^=' ) expr
	|	expr op=( '&' | '&&' | 'AND' ) expr
	|	expr op=( '|' | '||' | 'OR' ) expr
	;

value
	:	constant
	|	( reference '.' )? kw=KEYWORD kwid=BRACED? qualifiedReference*
	|	reference kwid=BRACED?
	;

reference
	:	ID qualifiedReference*
	|	qualifiedReference+
	;

qualifiedReference
	:	'.' ID selector?
	;

selector locals [char sType = ' ']
	:	'(' ')' { $sType = ' '; }
	|	'(' ID ')' { $sType = 'S'; }
	|	'(' INT ')' { $sType = 'I'; }
	|	'(' expr ')' { $sType = 'E'; }
	;

constant returns [ConstantType cf, String cv]
	:	INT { $cf = ConstantType.INTEGER; $cv = $text; }
	|	DOUBLE { $cf = ConstantType.DOUBLE; $cv = $text; }
	|	STRING { $cf = ConstantType.QUOTED_STRING; $cv = $text; }
	|	'true' { $cf = ConstantType.TRUE; $cv = $text; }
	|	'false' { $cf = ConstantType.FALSE; $cv = $text; }
	;

KEYWORD : ( '$' | '%' ) [a-zA-Z0-9_\-]* ;
BRACED : '{' ~[}]* '}' ;
DOUBLE : [0-9]+ '.' [0-9]+ ;
INT : [0-9]+ ;
STRING : '"' ( '\\' . | ~[\\"\r\n] )* '"' | '\'' ( '\\' . | '\'\'' | ~[\\'\r\n] )* '\'' ;
ID : [a-zA-Z_] [a-zA-Z0-9_\-]* ;
WS : [ \t\r\n]+ -> skip ;
