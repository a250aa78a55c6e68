/*
 * Builds JavaParser expressions that read properties reached through page records, leaving the
 * concrete read code to subclasses. generateRead(ILExpression) narrows an IL expression to a page
 * field access by unwrapping type conversions and indexed accesses. PageReferenceChainUnwrapper
 * then splits that access into a prefix and a suffix chain, and both go to the abstract
 * six-argument overload. calculatePropertyReferenceChainAsString and selectorToStringExpression
 * help subclasses turn such a chain into a string-valued Java expression, calling back into the
 * JavaCodeGenerator delegate for any IL node that cannot be written as a literal.
 */
package com.lanritec.platform.codegeneration.il.internal.generator;

import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.EmptyILVisitor;
import com.lanritec.platform.codegeneration.il.internal.IndexedPropertyAccess;
import com.lanritec.platform.codegeneration.il.internal.PageReferenceChainUnwrapper;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaParserHelper;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILEvaluateWithPage;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILSpecialSelector;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.LinkedList;
import java.util.List;

/**
 * Generate java code for property read.
 */
public abstract class AbstractPropertyReadGenerator {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	/**
	 * Generator used to translate IL sub-expressions, such as selectors and evaluate-with-page
	 * nodes, into Java expressions.
	 */
	protected final JavaCodeGenerator delegate;


	public AbstractPropertyReadGenerator(JavaCodeGenerator delegate) {
		this.delegate = delegate;
	}

	/**
	 * Check whether given expression is a field access onto a page record
	 */
	public static boolean isAccessOntoPage(ILExpression access) {
		return access instanceof ILFieldAccess && ((ILFieldAccess) access).getRecord().getType() instanceof ILPageRecordType;
	}

	/**
	 * A null result means the expression was not recognised as a page property read; a top-level
	 * conversion to STRING_BUFFER is always treated that way.
	 */
	public Expression generateRead(final ILExpression expression) {
		return expression.accept(new EmptyILVisitor<Expression>() {
			@Override
			public Expression visit(ILTypeConvert typeConvert) {
				if (PlatformRecords.STRING_BUFFER.equals(typeConvert.getType())) return null;
				// The conversion's target type, not the source's type, is passed on, so the read
				// is produced for the converted type.
				return check(typeConvert.getSource(), typeConvert.getType());
			}

			@Override
			public Expression visit(ILFieldAccess fieldAccess) {
				return check(fieldAccess, fieldAccess.getType());
			}

			@Override
			public Expression visit(ILFieldAddress fieldAddress) {
				ILExpression value = fieldAddress.getValue();
				return check(value, fieldAddress.getType());
			}

			@Override
			public Expression visit(ILIndexedAccess ilIndexedAccess) {
				return check(ilIndexedAccess, ilIndexedAccess.getType());
			}

			@Override
			public Expression visit(ILEvaluateWithPage evaluateWithPage) {
				return (Expression) evaluateWithPage.accept(delegate);
			}

			// Page field accesses are used as they are. Indexed accesses are rewritten only if
			// they reach into a page, since createIfAccessIntoPage may yield null. Nested
			// conversions recurse and keep the outer target type, and references go to the
			// abstract reference overload. Anything else yields null.
			private Expression check(ILExpression source, ILType type) {
				ILFieldAccess access = null;

				if (isAccessOntoPage(source)) {
					access = (ILFieldAccess) source;
				} else if (source instanceof ILIndexedAccess) {
					access = IndexedPropertyAccess.createIfAccessIntoPage((ILIndexedAccess) source);
				} else if (source instanceof ILTypeConvert) {
					return check(((ILTypeConvert) source).getSource(), type);
				} else if (source instanceof ILReference) {
					return generateRead((ILReference) source);
				}
				if (access != null) return generateRead(access, type);
				else return null;
			}
		});
	}

	protected Expression generateRead(ILFieldAccess fieldAccess, ILType targetType) {
		return generateRead(fieldAccess, targetType, false);
	}

	protected Expression generateRead(ILFieldAccess fieldAccess, ILType targetType, boolean isLHS) {
		PageReferenceChainUnwrapper reference = new PageReferenceChainUnwrapper(fieldAccess);
		List<ILFieldAccess> suffixes = reference.getSuffix();
		// Declarative handling is skipped only when the chain starts at a keyword reference that
		// asks for it; every other prefix leaves the flag false.
		boolean ignoreDeclarative = false;

		if (reference.getPrefix() instanceof ILReference) {
			ILReference ref = (ILReference) reference.getPrefix();
			if (ref.getResolver() instanceof KeywordReferenceResolver) {
				ignoreDeclarative = ((KeywordReferenceResolver) ref.getResolver()).isIgnoreDeclarative();
			}
		}
		return generateRead(fieldAccess, targetType, isLHS, reference, suffixes, ignoreDeclarative);
	}

	protected abstract Expression generateRead(ILFieldAccess fieldAccess, ILType targetType, boolean isLHS, PageReferenceChainUnwrapper reference, List<ILFieldAccess> suffixes, boolean ignoreDeclarative);

	protected abstract Expression generateRead(ILReference ref);

	/**
	 * This method transforms complex property reference into one single string and returns it's java 'String' type representation.
	 */
	protected Expression calculatePropertyReferenceChainAsString(List<ILFieldAccess> suffixes, ILExpression ilPrefix, boolean writeSide) {
		String pageName;
		if (writeSide) {
			pageName = calculatePageNameForPropertyReference(ilPrefix, true);
		} else {
			pageName = calculatePageNameForPropertyReference(ilPrefix, false);
		}
		final StringBuilder chain = new StringBuilder(pageName);
		// parts collects the operands of the final concatenation, while chain buffers literal text
		// until a non-literal selector forces it to be flushed.
		final List<Expression> parts = new LinkedList<>();

		final int len = suffixes.size();
		for (int i = 0; i < len; i++) {
			ILFieldAccess suffix = suffixes.get(i);
			if (checkIfQualifyForDot(writeSide, len, suffix, pageName) || suffix.hasHint(ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF)) {
				chain.append(".");
			}
			// The suffix name must be a constant holding a String, otherwise these casts throw
			// ClassCastException.
			chain.append((String) ((ILConstant) suffix.getName()).getValue());

			if (suffix instanceof IndexedPropertyAccess) {
				final ILExpression suffixSelector = ((IndexedPropertyAccess) suffix).getSelector();
				chain.append('(');
				Expression selector = selectorToStringExpression(suffixSelector, false);
				// A literal selector is inlined into the text unless a SELECTOR_INSERT or
				// SELECTOR_EXPRESSION hint keeps it as a separate part; e.g. the integer constant
				// 2 on suffix Items adds the text Items(2).
				if (selector instanceof StringLiteralExpr) {
					if (suffix.hasHint(ILExpression.CompilerHints.SELECTOR_INSERT) || suffix.hasHint(ILExpression.CompilerHints.SELECTOR_EXPRESSION)) {
						parts.add(SafeJavaParser.createStringLiteral(chain.toString()));
						parts.add(selector);
						chain.setLength(0);
					} else chain.append(((StringLiteralExpr) selector).getValue());
				} else {
					// A non-literal selector splits the text: the buffered prefix becomes a
					// literal, the selector expression follows, and the buffer restarts so the
					// closing parenthesis begins the next literal.
					parts.add(SafeJavaParser.createStringLiteral(chain.toString()));
					parts.add(selector);
					chain.setLength(0);
				}

				chain.append(')');
			}
		}

		// After an indexed suffix the buffer holds at least ')', so a chain ending in a split
		// selector still gets its closing literal.
		if (chain.length() > 0) parts.add(SafeJavaParser.createStringLiteral(chain.toString()));

		// Parts are folded left into a + chain; e.g. page P with suffixes a and b(x), where x is a
		// field read and dots qualify, yields "P.a.b(" + x + ")".
		Expression result = parts.remove(0);
		while (!parts.isEmpty()) {
			result = new BinaryExpr(result, parts.remove(0), BinaryExpr.Operator.PLUS);
		}
		return result;
	}

	protected abstract boolean checkIfQualifyForDot(boolean writeSide, int count, ILFieldAccess suffix, String pageName);

	protected abstract String calculatePageNameForPropertyReference(ILExpression ilPrefix, boolean writeSide);

	/**
	 * Turns a selector into a Java expression for use inside the chain string; forceToString wraps
	 * delegate-generated code in String.valueOf and maps EMPTY to "*".
	 */
	protected Expression selectorToStringExpression(final ILExpression selector, final boolean forceToString) {
		return selector.accept(new DefaultActionNodeVisitor<Expression>() {
			@Override
			protected Expression handle(ILNode node) {
				Expression selectorCode = (Expression) node.accept(delegate);
				if (forceToString) {
					return JavaParserHelper.createMethodCallExpr(
							new NameExpr("String"),
							"valueOf",
							selectorCode
					);
				} else return selectorCode;
			}

			@Override
			public Expression visit(ILConstant constant) {
				ILScalar constantType = (ILScalar) constant.getType();
				// Text and integer constants become string literals of their value, e.g. integer 3
				// gives "3", unless forceToString is set; other constant types go through the
				// delegate. The cast assumes every constant's type is an ILScalar.
				if ((constantType != ILScalar.TEXT && constantType != ILScalar.INTEGER) || forceToString) {
					return handle(constant);
				} else {
					ILConstant constantSelector = (ILConstant) selector;
					return SafeJavaParser.createStringLiteral(constantSelector.getValue().toString());
				}
			}

			@Override
			public Expression visit(ILFieldAccess fieldAccess) {
				// getName() is an ILConstant node, as in the chain code, so its value is compared to
				// the String here.
				if (fieldAccess.getName() instanceof ILConstant && "pzForEachSubscript".equals(((ILConstant) fieldAccess.getName()).getValue()) && fieldAccess.getRecord().getType() instanceof ILParamRecordType) {
					return (Expression) new ILTypeConvert(ILScalar.TEXT, fieldAccess).accept(delegate);
				} else {
					return handle(fieldAccess);
				}
			}

			@Override
			public Expression visit(ILSpecialSelector specialSelectors) {
				// Special selectors become fixed marker literals. Only INSERT adds code, appending
				// the delegate's translation of its offset after the marker, and any other
				// selector kind throws IllegalStateException.
				switch (specialSelectors.getSelector()) {
					case EMPTY:
						return forceToString ? new StringLiteralExpr("*") : new StringLiteralExpr("");
					case APPEND:
						return new StringLiteralExpr("<append>");
					case CURRENT:
						return new StringLiteralExpr("<current>");
					case LAST:
						return new StringLiteralExpr("<last>");
					case PREPEND:
						return new StringLiteralExpr("<prepend>");
					case INSERT:
						return new BinaryExpr(
								new StringLiteralExpr("<insert>"),
								(Expression) specialSelectors.getOffset().accept(delegate),
								BinaryExpr.Operator.PLUS
						);
					default:
						throw new IllegalStateException();
				}
			}
		});
	}
}
