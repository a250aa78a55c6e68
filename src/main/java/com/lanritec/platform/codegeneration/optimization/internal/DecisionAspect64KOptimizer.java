/*
 * Splits the first if/else chain of a Decision unit's main function into local functions of at
 * most maxRow branches each, so that no single generated method holds all the rows. visit expects
 * main's first statement to be an ILLet whose logic begins with the ILIfElse. It builds one shared
 * signature and argument list, then walks the branches from the last slice back to the first, with
 * each slice's else returning a call to the slice after it.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.IdentityVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILIf;
import com.lanritec.platform.codegeneration.il.nodes.ILIfElse;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.LocalFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.groovy.runtime.InvokerHelper;

public class DecisionAspect64KOptimizer extends IdentityVisitor {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String LOCAL_METHOD_NAME_PREFIX = "split_";

	private int maxRow;

	public DecisionAspect64KOptimizer(int maxRow) {
		this.maxRow = maxRow;
	}

	@Override
	public ILNode visit(ILUnit unit) {
	
		// local functions ordered by the numeric suffix of their name
		Map<String, ILFunctionDefinition> localFunctions = new TreeMap<>(
				(String source, String target) -> {
					String[] sourceSplit = source.split("_");
					String[] targetSplit = target.split("_");
		
					// Names of the form prefix_number compare by number, so split_10 sorts after
					// split_9; a name without exactly one underscore falls back to string order.
					if (sourceSplit.length == 2 && sourceSplit.length == targetSplit.length) {
						return Integer.parseInt(sourceSplit[1]) - Integer.parseInt(targetSplit[1]);
					} else {
						return source.compareTo(target);
					}
				});
		ILFunctionDefinition main = unit.getMain();
		// here we generate the new prototype for the splitted method 
		List<ILType> sigParams = new ArrayList<>();
		// Each split function takes the two API records first, then main's own parameters, then
		// one parameter per variable bound in main's let, matching the order of args below.
		sigParams.add(PlatformRecords.PEGA_API);
		sigParams.add(PlatformRecords.PUBLIC_API);
		sigParams.addAll(main.getSignature().getParameters());

		List<ILVariableDeclaration> params = new ArrayList<>();
		params.add(new ILVariableDeclaration("pega", PlatformRecords.PEGA_API));
		params.add(new ILVariableDeclaration("tools", PlatformRecords.PUBLIC_API));
		params.add(new ILVariableDeclaration("myStepPage", main.getParameters().get(0).getType()));
		params.add(new ILVariableDeclaration("params", main.getParameters().get(1).getType()));
		
		// first four arguments are always the same
		List<ILExpression> args = new ArrayList<>();
		args.add(new ILReference(LegacyReferenceResolver.PEGA));
		args.add(new ILReference(LegacyReferenceResolver.TOOLS));
		args.add(new ILReference(LegacyReferenceResolver.MYSTEPPAGE_CLIPBOARDPAGE));
		args.add(new ILReference(LegacyReferenceResolver.PARAMS_PARAMETERPAGE));

		// the existing variables of the method are passed on to the split methods
		ILLet let = (ILLet) main.getBody().getStatements().get(0);
				
		// Each let binding becomes both a parameter and an argument, so a split function sees the
		// same local variables main had.
		for (ILBinding<String> b : let.getBindings()) {
			sigParams.add(b.getType());
			params.add(new ILVariableDeclaration(b.getName(), b.getType()));
			args.add(new ILReference(new LegacyReferenceResolver(b.getType(), b.getName())));
		}
		ILFunctionType signature = new ILFunctionType(main.getSignature().getReturnType(), sigParams);

		ILIfElse ifElse = (ILIfElse) ((ILLet) main.getBody().getStatements().get(0)).getLogic().getStatements().get(0);
		// Example: 120 branches with maxRow 50 give ceil(2.4) = 3 slices; fewer than 2 means the
		// chain already fits and the unit is returned unchanged.
		int splits = (int) Math.ceil((double) ifElse.getIfs().size() / maxRow);
		if (splits < 2) {
			return unit;
		}
		int tail;
		// head and tail bound the last slice first: with 120 branches and maxRow 50 that is
		// indexes 100 to 119, so only the last slice can be shorter than maxRow.
		int head = (splits - 1) * maxRow;
		tail = ifElse.getIfs().size() - 1;

		String fname;
		ILFunctionDefinition func;
		ILFunctionCall call = null;
		while (splits > 0) {
			List<ILIf> l = new ArrayList<>();
			for (int i = head; i <= tail; i++) {
				l.add(ifElse.getIfs().get(i));
			}
			// The last slice keeps the original else block; every earlier slice falls through to a
			// return of the call built for the slice after it.
			ILIfElse tmp = new ILIfElse(l, call == null ? ifElse.getElseBlock() : new ILBlock(InvokerHelper.asList(new ILReturn(call))));
			// The first slice stays in main in place of the original if/else, so main itself calls
			// only split_1.
			if (splits == 1) {
				((ILLet) main.getBody().getStatements().get(0)).getLogic().getStatements().set(0, tmp);
				break;
			}

			func = new ILFunctionDefinition(signature, params, new ILBlock(InvokerHelper.asList(tmp)));
	
			// Decrementing first names the slices split_1 up to split_(slices - 1); with 120
			// branches this yields split_2 for indexes 100 to 119 and split_1 for 50 to 99.
			fname = LOCAL_METHOD_NAME_PREFIX + --splits; // 1 off without this decrement
			localFunctions.put(fname, func);
			LocalFunctionDescriptor descriptor = new LocalFunctionDescriptor(fname, signature);
			call = new ILFunctionCall(descriptor, args);
		
			tail = head - 1;
			head -= maxRow;
		}
		return new ILUnit(unit.getAspect(), unit.getRuleName(), unit.getSelfType(), unit.getRuleType(), main,
				localFunctions, unit.getParameters(), unit.getRuleMetadata(), unit.getExceptionTypes());
	}

	public static boolean is64KOptimizationNeeded(int bar, ILUnit unit) {

		// Returns true only for a Decision unit whose main body and let logic are non-empty and
		// whose first if/else has more than bar branches; the casts assume the same shape visit
		// relies on.
		if (!unit.getMain().getBody().getStatements().isEmpty() && unit.getAspect().equals(Aspect.Decision)) {
			ILLet let = (ILLet) unit.getMain().getBody().getStatements().get(0);
			if (!let.getLogic().getStatements().isEmpty()) {
				ILIfElse ifElse = (ILIfElse) let.getLogic().getStatements().get(0);
				return ifElse.getIfs().size() > bar;
			}
		}
		return false;
	}
}
