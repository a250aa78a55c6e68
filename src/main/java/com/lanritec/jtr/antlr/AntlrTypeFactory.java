/*
 * Parses a Java type string with the generated JavaType grammar and builds a Type bottom-up as
 * walker callbacks fire. A stack of Builders gathers name parts and type arguments for each open
 * class type, and a stack of finished Types holds results that enclosing rules pop and combine.
 * Class names are resolved through the shared EnvironmentResolver as each class type exits.
 */
package com.lanritec.jtr.antlr;

import com.lanritec.jtr.EnvironmentResolver;
import com.lanritec.jtr.Type;
import com.lanritec.jtr.TypeFactory;
import com.lanritec.jtr.UnresolvedTypeException;
import com.lanritec.jtr.grammar.JavaTypeBaseListener;
import com.lanritec.jtr.grammar.JavaTypeLexer;
import com.lanritec.jtr.grammar.JavaTypeParser;
import com.lanritec.jtr.types.ArrayType;
import com.lanritec.jtr.types.Primitive;
import com.lanritec.jtr.types.ReferenceType;
import com.lanritec.jtr.types.TypeParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class AntlrTypeFactory implements TypeFactory {

	final EnvironmentResolver resolver;

	class Visitor extends JavaTypeBaseListener {

		private Stack<Builder> builders = new Stack<>();
		Stack<Type> types = new Stack<>();

		@Override
		public void exitPrimitiveType(JavaTypeParser.PrimitiveTypeContext ctx) {
			// Upper-casing with Locale.ROOT maps the keyword to a Primitive constant name
			// regardless of the default locale, e.g. int becomes INT.
			types.push(Primitive.valueOf(ctx.getText().toUpperCase(Locale.ROOT)));
		}

		@Override
		public void exitArrayType(JavaTypeParser.ArrayTypeContext ctx) {
			// Halving the child count treats each pair of children as one dimension, e.g. 4
			// children give 2; the popped element type is the one pushed just before.
			int dims = ctx.dims().getChildCount() / 2;
			types.push(new ArrayType(types.pop(), dims));
		}

		@Override
		public void enterClassOrInterfaceType(JavaTypeParser.ClassOrInterfaceTypeContext ctx) {
			builders.push(new Builder());
		}

		@Override
		public void exitClassOrInterfaceType(JavaTypeParser.ClassOrInterfaceTypeContext aCtx) {
			// This is the Builder pushed on entry, so nested type arguments have already exited
			// and sit in its generics list.
			Builder current = builders.pop();
			String[] parts = current.names.toArray(new String[current.names.size()]);
			parts = resolver.resolve(parts);
			ReferenceType type = new ReferenceType(parts, current.generics);
			types.push(type);
		}

		@Override
		public void exitTypeArgument(JavaTypeParser.TypeArgumentContext ctx) {
			JavaTypeParser.WildcardContext wildctx = ctx.wildcard();

			// NONE marks a plain type argument, ANY an unbounded '?', and a bounded wildcard
			// becomes UPPER or LOWER from its first bound token.
			TypeParameter.Wildcard wildcard = TypeParameter.Wildcard.NONE;
			if (wildctx != null) {
				JavaTypeParser.WildcardBoundsContext bounds = wildctx.wildcardBounds();
				wildcard = TypeParameter.Wildcard.ANY;
				if (bounds != null) {
					switch (bounds.getChild(0).getText()) {
						case "extends":
							wildcard = TypeParameter.Wildcard.UPPER;
							break;
						case "super":
							wildcard = TypeParameter.Wildcard.LOWER;
							break;
					}
				}
			}

			// an unbounded wildcard has no type of its own on the stack
			Type type = null;
			if (wildcard != TypeParameter.Wildcard.ANY) {
				type = types.pop();
			}

			// The argument joins the innermost open class type, the one whose argument list is
			// being read.
			builders.peek().generics.add(new TypeParameter(type, wildcard));
		}

		@Override
		public void enterClassType(JavaTypeParser.ClassTypeContext ctx) {
			// Each class-type rule variant appends its identifier to the innermost open Builder in
			// walk order.
			builders.peek().names.add(ctx.Identifier().getText());
		}

		@Override
		public void enterClassType_lf_classOrInterfaceType(JavaTypeParser.ClassType_lf_classOrInterfaceTypeContext ctx) {
			builders.peek().names.add(ctx.Identifier().getText());
		}

		@Override
		public void enterClassType_lfno_classOrInterfaceType(JavaTypeParser.ClassType_lfno_classOrInterfaceTypeContext ctx) {
			builders.peek().names.add(ctx.Identifier().getText());
		}
	}

	static class Builder {
		List<String> names = new ArrayList<>();
		List<TypeParameter> generics = new ArrayList<>();
	}

	public AntlrTypeFactory(EnvironmentResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public Type parse(String type) throws UnresolvedTypeException {
		JavaTypeLexer lexer = new JavaTypeLexer(new ANTLRInputStream(type));
		JavaTypeParser parser = new JavaTypeParser(new CommonTokenStream(lexer));
		ParseTree tree = parser.type();
		ParseTreeWalker walker = new ParseTreeWalker();
		Visitor visitor = new Visitor();
		walker.walk(visitor, tree);
		// The outermost type exits last, so its result is on top of the stack.
		return visitor.types.pop();
	}

}
