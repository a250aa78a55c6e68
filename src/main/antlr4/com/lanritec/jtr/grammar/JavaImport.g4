/*
 * Import declarations, after the Java SE 8 syntax of the JLS (7.5 and 6.5), for the name as it
 * stands between "import" and ";": a single-type import ("java.util.List") or a
 * type-import-on-demand ("java.util.*"). A package name parses as a single-type import.
 * Entry rule: importDeclaration.
 */
grammar JavaImport;

importDeclaration
	:	singleTypeImportDeclaration
	|	typeImportOnDemandDeclaration
	;

singleTypeImportDeclaration
	:	typeName
	;

typeImportOnDemandDeclaration
	:	packageOrTypeName '.' '*'
	;

typeName
	:	Identifier
	|	packageOrTypeName '.' Identifier
	;

packageOrTypeName
	:	Identifier
	|	packageOrTypeName '.' Identifier
	;

Identifier
	:	JavaLetter JavaLetterOrDigit*
	;

fragment
JavaLetter
	:	[a-zA-Z$_]
	|	~[\u0000-\u007F\uD800-\uDBFF]
		{Character.isJavaIdentifierStart(_input.LA(-1))}?
	|	[\uD800-\uDBFF] [\uDC00-\uDFFF]
		{Character.isJavaIdentifierStart(Character.toCodePoint((char)_input.LA(-2), (char)_input.LA(-1)))}?
	;

fragment
JavaLetterOrDigit
	:	[a-zA-Z0-9$_]
	|	~[\u0000-\u007F\uD800-\uDBFF]
		{Character.isJavaIdentifierPart(_input.LA(-1))}?
	|	[\uD800-\uDBFF] [\uDC00-\uDFFF]
		{Character.isJavaIdentifierPart(Character.toCodePoint((char)_input.LA(-2), (char)_input.LA(-1)))}?
	;

WS
	:	[ \t\r\n\u000C]+ -> skip
	;
