/*
 * Replaces calls to three list utility functions that take a when-rule name with calls to matching
 * platform functions that take a resolved when-rule reference. visit checks library and ruleset,
 * maps the decorated name to a PlatformFunction, builds a rule descriptor from the constant name
 * and the list's page type, and asks the registry for the function typed to that page type. Any
 * call that fails a check is returned as it came.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.IdentityVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.RuleReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;
import com.lanritec.platform.codegeneration.il.types.functions.UtilityFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;

import java.util.Arrays;
import java.util.List;

public class PlatformFunctionOptimizer
    extends IdentityVisitor {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final PlatformFunctionRegistry registry;

	private final ILELBridge bridge;

	public PlatformFunctionOptimizer(PlatformFunctionRegistry registry, ILELBridge bridge) {
		this.registry = registry;
		this.bridge = bridge;
	}

	@Override
	public ILNode visit(ILFunctionCall ilFunctionCall) {
		ILFunctionDescriptor descriptor = ilFunctionCall.getDescriptor();

		if (descriptor instanceof UtilityFunctionDescriptor) {

			UtilityFunctionDescriptor utility = (UtilityFunctionDescriptor) descriptor;

			// isUtility requires both the library name and the ruleset to match; any other utility
			// call is left alone.
			if( isUtility(utility) )
			{
				PlatformFunction functionName;

				// The decorated names include the parameter types, so an overload with other
				// parameters reaches the default branch and stays unchanged.
				switch (utility.getDecoratedName()) {
					case "IsInPageListWhen--(String,ClipboardProperty)":
						functionName = PlatformFunction.WHEN_IsInPageListWhen;
						break;
					case "IndexInPageListWhen--(String,ClipboardProperty)":
						functionName = PlatformFunction.WHEN_IndexInPageListWhen;
						break;
					case "countInPageListWhen--(String,ClipboardProperty)":
						functionName = PlatformFunction.WHEN_CountInPageListWhen;
						break;
					default:
						return ilFunctionCall;
				}

				ILExpression ruleName = ilFunctionCall.getArguments().get(0);

				// Only a constant first argument is rewritten; a computed rule name leaves the
				// call as it was.
				if (ruleName instanceof ILConstant) {
					String whenName = (String) ((ILConstant) ruleName).getValue();

					ILExpression listArg = extractListArgument(ilFunctionCall);
					// Assumes the list argument has a list type whose element type is a page
					// record type; that page type is what the when rule applies to.
					ILPageRecordType appliesTo = (ILPageRecordType) ((ILListType) listArg.getType()).getValueType();

					// Describes a when rule returning a true/false value from a page of the
					// element type and an empty parameter record, looked up by the constant name
					// on the Rule-Obj-When record type.
					ILRuleDescriptor rule = new ILRuleDescriptor(
							new ILFunctionType(ILScalar.TRUEFALSE, Arrays.asList(new ILType[]{ appliesTo, ILParamRecordType.EMPTY })),
							RuleDispatcher.StackBehavior.STEP_AND_PRIMARY,
							new ILRuleDescriptor.RuleHandle(bridge.createRecordType("Rule-Obj-When"), new String[]{ whenName }),
							Aspect.When);

					// The rewritten call passes the rule reference, the list and a reference to
					// the empty parameter page, in that order.
					List<ILExpression> args = Arrays.asList(
							new ILReference(new RuleReferenceResolver(rule)),
							listArg,
							new ILReference(new KeywordReferenceResolver(ILParamRecordType.EMPTY, KeywordReferenceResolver.Keyword.PARAM_PAGE, false)));

					// Binding type variable T to the page type lets the registry return the
					// function typed for this list's elements.
					return new ILFunctionCall(registry.get(functionName, ILTypeVariable.typeVar(appliesTo,"T")), args);
				}
			}
		}

		return ilFunctionCall;
	}

	private ILExpression extractListArgument(ILFunctionCall ilFunctionCall) {
		// The second argument is visited with a closure visitor built on this optimizer before it
		// is used.
		return (ILExpression) ilFunctionCall.getArguments().get(1).accept(new PlatformFunctionOptimizerClosure(this));
	}

	private boolean isUtility(UtilityFunctionDescriptor descriptor) {
		return "Utilities".equals(descriptor.getLibraryName()) && "Pega-RULES".equals(descriptor.getRuleSet());
	}
}
