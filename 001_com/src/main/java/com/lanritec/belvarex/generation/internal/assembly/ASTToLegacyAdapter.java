/*
 * Builds a legacy Assembler from an AST unit. The constructor sets declarative flags from the
 * unit's aspect and picks a parameter type decoder by rule class. finishCtor then either takes the
 * step page (when editing) or creates a definition page of the rule type and fills it with the
 * self class, parameters and pages and classes from the AST, then installs that page as the
 * definitions and this object as the builder. The getters and getBridge all read that definition
 * page, so finishCtor must run before any of them, since the field is null until then.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.RuleAssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.il.DefaultParameterTypeDecoder;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.GenericAssemblerValidator;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Map;

/**
 * An adapter from an AST unit to the legacy Assembler.
 * 
 */
public class ASTToLegacyAdapter extends Assembler implements GenericAssemblerValidator {

	private final static String VERSION = ModuleVersion.register("$Id:$");

	private final ASTUnit ast;

	private ClipboardPage definition;

	private ASTTypeNameVisitor<String> parameterTypeDecoder;

	public ASTToLegacyAdapter(FUAManager aManager, ASTUnit ast) {
		super(aManager);
		// A When aspect only marks the rule as declaratively invoked; a Decision aspect also marks
		// it as a declarative rule; any other aspect leaves both flags as the base set them.
		if (ast.getAspect() == Aspect.When) {
			mAssemblerBase.setDeclarativeInvoked(true);
		} else if (ast.getAspect() == Aspect.Decision) {
			mAssemblerBase.setDeclarativeRule(true);
			mAssemblerBase.setDeclarativeInvoked(true);
		}
		this.ast = ast;
		setupParameterDecoder();
	}

	private void setupParameterDecoder() {
		// Decision table and When rules get a decoder that differs from the default only for
		// scalars. Text becomes "Text" and true/false becomes "TrueFalse", where the default gives
		// "String" and "Boolean". The default list handling calls accept(this), so a list of text
		// in a When rule also decodes to "Text".
		switch (ast.getRuleType().getClassName()) {
		case "Rule-Declare-DecisionTable":
		case "Rule-Obj-When":
			parameterTypeDecoder = new DefaultParameterTypeDecoder() {

				@Override
				public String visit(ASTScalarType scalarType) {
					switch (scalarType.getType()) {
					case TEXT:
						return "Text";
					case INTEGER:
						return "Integer";
					case DECIMAL:
						return "Decimal";
					case DOUBLE:
						return "Double";
					case TRUEFALSE:
						return "TrueFalse";
					case DATE:
						return "Date";
					case DATETIME:
						return "DateTime";
					case TIMEOFDAY:
						return "TimeOfDay";
					default:
						throw new IllegalArgumentException("Unsupported ASTScalarType: " + scalarType.getType());
					}
				}
			};
			break;
		default:
			parameterTypeDecoder = new DefaultParameterTypeDecoder();
		}
	}

	@Override
	public void finishCtor(IExecutable aContext, String aPrimaryPageClassForAssembly) {
		// When editing, the step page is used as it is, and nothing from the AST is written into
		// it.
		if (isEditing()) {
			definition = aContext.getStepPage();
		} else {
			definition = aContext.createPage(ast.getRuleType().getClassName(), null);
			definition.putString("pyClassName", ast.getSelfType().getClassName());

			populateLocalParameters(definition);
			populateParameters(definition);
			populatePagesAndClasses(definition);
		}
		// The base finishCtor is called only after the definitions, the thunk generation flag and
		// the builder are set.
		setDefinitions(new StringMap[] { definition, null });
		setInThunkGeneration(true);

		setBuilder(this);
		super.finishCtor(aContext, aPrimaryPageClassForAssembly);
	}

	private void populateLocalParameters(ClipboardPage definition) {
		// TODO Setup local parameters
	}

	private void populateParameters(ClipboardPage definition) {
		ClipboardProperty paramList = definition.getProperty("pyParameters");
		// Each AST parameter adds one entry, in the order getParameters yields them, holding its
		// name and its decoded type string; with no parameters the list is left as it is.
		for (ASTVariableDeclaration declaration : ast.getParameters()) {
			ClipboardPage param = paramList.getPageValue(-1);
			param.putString("pyParametersParamName", declaration.getName());
			// The decoder throws on type names it does not handle, so an unsupported parameter
			// type makes finishCtor fail.
			param.putString("pyParametersParamType", declaration.getType().accept(parameterTypeDecoder));
		}
	}

	private void populatePagesAndClasses(ClipboardPage definition) {
		ClipboardProperty paramList = definition.getProperty("pyPagesAndClasses");
		// Each map key is written as the page name, and the class name of its page type is written
		// as the class.
		for (Map.Entry<String, ASTPageType> entry : ast.getThreadPageTypes().entrySet()) {
			ClipboardPage param = paramList.getPageValue(-1);
			param.putString("pyPagesAndClassesPage", entry.getKey());
			param.putString("pyPagesAndClassesClass", entry.getValue().getClassName());
		}
	}

	public ILELBridge getBridge() {
		RuleAssemblyContext ctxt = new RuleAssemblyContext(getManager(), definition, GeneratedCodeImpl.getForCodeBlock(), null, this);
		// mAssemblerBase must be a FUAInstance here, or the cast throws ClassCastException.
		return ((FUAInstance) mAssemblerBase).getILELBridge(ctxt, getDictionary());
	}

	@Override
	public String getDefinedPrimaryPageClass() {
		// Holds the self class written in finishCtor, or the step page's value when editing.
		return definition.getString(".pyClassName");
	}

	@Override
	public ClipboardProperty getLocalParameters() {
		return definition.getIfPresent("pyLocalParameters");
	}

	@Override
	public ClipboardProperty getParameters() {
		return definition.getIfPresent("pyParameters");
	}

	@Override
	public ClipboardProperty getPagesAndClasses() {
		return definition.getIfPresent("pyPagesAndClasses");
	}

	@Override
	public PageClassLists getNormalizePagesAndClasses() {
		// Normalizes the same pyPagesAndClasses property that getPagesAndClasses returns.
		return createAndPopulateNormalizedPagesAndClasses(definition.getIfPresent("pyPagesAndClasses"));
	}

	@Override
	public String getLocalParametersName() {
		// The three name getters return the same keys the populate methods and getters use, so any
		// change must be made in both places.
		return "pyLocalParameters";
	}

	@Override
	public String getPagesAndClassesName() {
		return "pyPagesAndClasses";
	}

	@Override
	public String getParametersName() {
		return "pyParameters";
	}
}
