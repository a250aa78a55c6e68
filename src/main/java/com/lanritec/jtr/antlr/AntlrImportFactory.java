/*
 * Parses an import or package name with the generated JavaImport grammar and walks the tree,
 * collecting identifiers into an Import. The on-demand flag starts at forceOnDemand and is only
 * ever set to true by the listener, so forcing can turn on-demand on but never off.
 */
package com.lanritec.jtr.antlr;

import com.lanritec.jtr.ImportFactory;
import com.lanritec.jtr.grammar.JavaImportBaseListener;
import com.lanritec.jtr.grammar.JavaImportLexer;
import com.lanritec.jtr.grammar.JavaImportParser;
import com.lanritec.jtr.types.Import;

import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class AntlrImportFactory implements ImportFactory {

	private static class Visitor extends JavaImportBaseListener {
		List<String> names = new LinkedList<>();
		boolean onDemand;

		Visitor(boolean initOnDemand) {
			this.onDemand = initOnDemand;
		}

		@Override
		public void enterTypeName(JavaImportParser.TypeNameContext ctx) {
			// Each identifier goes in at index 0, so one entered later lands before those entered
			// earlier; the list ends up in reverse order of entry.
			names.add(0, ctx.Identifier().getText());
		}

		@Override
		public void enterPackageOrTypeName(JavaImportParser.PackageOrTypeNameContext ctx) {
			names.add(0, ctx.Identifier().getText());
		}

		@Override
		public void enterTypeImportOnDemandDeclaration(JavaImportParser.TypeImportOnDemandDeclarationContext aCtx) {
			onDemand = true;
		}
	}

	@Override
	public Import parse(String name, boolean forceOnDemand) {
		JavaImportLexer lexer = new JavaImportLexer(new ANTLRInputStream(name));
		JavaImportParser parser = new JavaImportParser(new CommonTokenStream(lexer));
		ParseTree tree = parser.importDeclaration();
		ParseTreeWalker walker = new ParseTreeWalker();
		Visitor listener = new Visitor(forceOnDemand);
		walker.walk(listener, tree);
		// If no name rule fires, the Import gets an empty parts array.
		return new Import(listener.names.toArray(new String[0]), listener.onDemand);
	}
}
