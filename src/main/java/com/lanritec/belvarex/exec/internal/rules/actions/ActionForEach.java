/*
 * Generates Java source for a loop over the pages of a page list or page group named by a rule
 * action, and appends it to the assembler's code buffer. generate() checks the reference text and
 * translates it with the loop's context pushed as the step page. It then checks that the result is
 * a list or group and emits a labelled while loop over an iterator. The loop body is handed to a
 * ForEachBodyGenerator, along with argument expressions for the iteration target and a 1-based
 * counter, and the context classes of a scoped provider that binds each page to the named context.
 * The assembler's repeat type is saved and restored around the body. The shared action context is
 * created when absent, and with the default generator it is cleared after the epilog.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.ModelAssemblerActionContext;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionForEach implements Action {

	private static final String VERSION = ModuleVersion.register("$Id: ActionForEach.java 123305 2015-02-05 16:01:32Z MattKendall $");
	private static final LogHelper oLog = new LogHelper(ActionForEach.class);

	/**
	 * Argument types for the generated body method: the iteration target reference is a String and
	 * the counter is an int. The keys must match the args map built in generate().
	 */
	public static final Map<String, String> gMethodArgTypes;
	/**
	 * Name of the action property whose value "TRUE" (any case) also binds each loop page as the
	 * SOURCE context, but only for TARGET loops.
	 */
	public static final String PUSH_SOURCE_CONTEXT = "pyUpdateSourceContext";
	final ForEachBodyGenerator mGenerator;
	final ClipboardProperty mLoopRef;

	final ModelAssembler mAssembler;
	final String mContextName;
	final ClipboardProperty mPushSourceContext;
	final String mActionIndex;
	static {
		Map<String, String> types = new HashMap<String, String>();
		types.put("py_IterationTarget", "String");
		types.put("forEachCounter", "int");
		gMethodArgTypes = Collections.unmodifiableMap(types);
	}

	/**
	 * Default body generator: wraps the child actions in one generated "forEach" collection method
	 * and emits a call to it inside the loop.
	 */
	public static class DefaultForEachBodyGenerator implements ForEachBodyGenerator {

		final ClipboardProperty mChildren;
		final ModelAssembler mAssembler;
		final ActionType mActionType;
		final String mActionIndex;

		public DefaultForEachBodyGenerator(ModelAssembler aAssembler, ActionType aActionType, ClipboardProperty aChildren, String aActionIndex) {
			mActionType = aActionType;
			mAssembler = aAssembler;
			mChildren = aChildren;
			mActionIndex = aActionIndex;

		}

		public List<ActionMethod> generate(Map<String, String> args, Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode loopCode) {
			Action currentActionContext = null;
			// The parent action of the collection is the action being assembled, or null when no
			// action context is set.
			if(mAssembler.getCurrentActionContext() != null){
				currentActionContext = mAssembler.getCurrentActionContext().getAssemblingAction();
			}
			ActionMethodCollection forEach = new ActionMethodCollection(mAssembler, mActionType, mChildren, "forEach", gMethodArgTypes, aContextClasses, true, currentActionContext);
			Map<String, String> cases = new HashMap<String, String>();
			// For FOR_EACH_PAGE_IN, a CODE_EXIT_ITERATION returned by the body becomes "break
			// <label>;" on the enclosing labelled loop, so that loop stops instead of passing the
			// code upward.
			if (mActionType == ActionType.FOR_EACH_PAGE_IN) {
				cases.put("CODE_EXIT_ITERATION", "break " + aLoopLabel + ";\n");
			}
			// The call statement is appended at the current position, so generate() calls this
			// between the provider's open and close, inside the while loop.
			mAssembler.addCode(forEach.generateMethodCallStatement(args, cases));
			return Collections.singletonList((ActionMethod) forEach);
		}

		public void addModelActionProlog(String aStep, String aSource, String aTarget) {
			AssemblerHelperImpl.addModelActionProlog(mAssembler, aStep, ActionType.FOR_EACH_PAGE_IN.getActionName(), aSource, aTarget);
		}
	}

	public interface ForEachBodyGenerator {

		List<ActionMethod> generate(Map<String, String> args, Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode loopCode);

		void addModelActionProlog(String aStep, String aSource, String aTarget);
	}

	/**
	 * The context name decides which blank-value message is attached and under which scope name
	 * each loop page is bound.
	 */
	public ActionForEach(ModelAssembler aAssembler, String aContextName, ClipboardProperty aPushSourceContext, ClipboardProperty aLoopRef, ForEachBodyGenerator aGenerator, String aActionIndex) {
		mContextName = aContextName;
		mGenerator = aGenerator;
		mAssembler = aAssembler;
		mLoopRef = aLoopRef;
		mPushSourceContext = aPushSourceContext;
		mActionIndex = aActionIndex;
	}

	/**
	 * Rule-form constructor: loops the TARGET context over the property named in pyPropertiesName
	 * and runs the actions listed in pyProperties through the default generator.
	 */
	public ActionForEach(ModelAssembler aAssembler, ClipboardPage aAction, String aActionIndex) {
		this(aAssembler, "TARGET", aAction.getProperty(PUSH_SOURCE_CONTEXT), aAction.getProperty("pyPropertiesName"), new DefaultForEachBodyGenerator(aAssembler, ActionType.FOR_EACH_PAGE_IN,
				aAction.getProperty("pyProperties"), aActionIndex), aActionIndex);
	}

	public List<ActionMethod> generate() {
        // Trimming makes a reference of only whitespace count as blank.
        String loopStringValue = mLoopRef.getStringValue().trim();
        List<ActionMethod> emptyActionMethodList = Collections.emptyList();
		// Blank reference: in editing mode a message keyed by the context name is attached. In
		// every mode the output gets a block that throws an unresolved assembly error when run,
		// and no methods are returned.
		if (loopStringValue.length() == 0) {
	        if (mAssembler.isEditing()) {
	          if (this.mContextName.equals("TARGET")){
	        	mLoopRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
	          } else if (this.mContextName.equals("SOURCE")) {
	        	mLoopRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");
	          } else {
	        	mLoopRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidField-MayNotBeBlank");
	          } 
	        }
          final String sErrorMessage = "For Each property cannot be blank.  Details: Invalid value for iteration property passed to For Each action";
          mAssembler.addCode("{\n/*").append(sErrorMessage).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(sErrorMessage).append("\",this);\n}");
          return emptyActionMethodList;
        }
		
		GeneratedCode loopType = mAssembler.createGeneratedCode();
		loopType.setJavaType(mAssembler.getJavaTypeCodeClipboardProperty());
		loopType.setUseIfPresent(true);
		loopType.setGeneratedType(1);
		// Translation resolves names against the loop's context. pushScopeAsStep reports whether
		// it pushed anything, so the finally pops only in that case, even when translation throws.
		boolean doPop = mAssembler.pushScopeAsStep(this.mContextName, true);

		GeneratedCode loopCode = null;
        try{
        	loopCode = (GeneratedCode) mAssembler.translateExpression(loopStringValue, mLoopRef, loopType, false);
        }finally{
        	if(doPop){
        		mAssembler.popStepPage();
        	}
	      }
		// A null translation means the reference could not be resolved. At this point no loop code
		// or variable has been emitted yet.
		if (loopCode == null) {
			mLoopRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MustBePageListOrGroup");
			return emptyActionMethodList;
		}
		// The variable is declared null up front, so the later "!= null" guard still compiles when
		// the list or group setup below is skipped.
		String loopPropVar = mAssembler.getUniqueID("foreach_prop");
		mAssembler.addCode("ClipboardProperty ").append(loopPropVar).append(" = null;\n");
		boolean isModeListOrGroup = mAssembler.verifyAndValidatePageListOrGroupExpression(loopCode, mLoopRef, new AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression[] { AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST, AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression.PAGE_GROUP });
		// Only a validated list or group emits its setup code (primary) and assigns its property
		// expression (tertiary). In editing mode the tertiary name is declared null so references
		// to it compile. Otherwise the skipped code is kept as a comment and the variable stays
		// null, so the loop never runs.
		if (isModeListOrGroup) {
			mAssembler.addCode(loopCode.getPrimary());
			mAssembler.addCode(loopPropVar).append(" = ").append(loopCode.getTertiary()).append(";\n");
		}else if(mAssembler.isEditing() && loopCode.getTertiary() != null){
			mAssembler.addCode("ClipboardProperty ").append(loopCode.getTertiary()).append(" = null;\n");
		}
		else {
			StringBuilder sb = StringBuilderFactory.acquire(1024);
			sb.append("/*\n");
			sb.append("Because the reference property is not list or group, we are skipping the following code\n");
			sb.append("\t" + loopCode.getPrimary());
			sb.append("\t" + loopPropVar + " = " + loopCode.getTertiary() + ";\n");
			sb.append("as a result, this code may not be able to compile. Likely cause could be vtable branch-to-branch visibility issue. Check if any token in the reference is missing from both base ruleset and the same branch. If so, the work around can be wither one below:\n\t1) add the missing property to base ruleset\n\t2) add the missing property to the same branch\n");
			sb.append("*/\n");
			mAssembler.addCode(StringBuilderFactory.exchangeForString(sb));
		}
		// The default generator records the loop reference as the target ref and other generators
		// record it as the source ref. The prolog then receives both refs.
		ModelAssemblerActionContext aContext = mAssembler.getCurrentActionContext();
		if(aContext == null){
			aContext = new ModelAssemblerActionContext();
			mAssembler.setActionContext(aContext);
		}
		if(mGenerator instanceof DefaultForEachBodyGenerator){
			aContext.setGeneratedTargetRef(loopCode.getTertiary());
		}else{
			aContext.setGeneratedSourceRef(loopCode.getTertiary()); 
		}
		mGenerator.addModelActionProlog(mActionIndex, aContext.getGeneratedSourceRef(), aContext.getGeneratedTargetRef());
		mAssembler.addCode("if (").append(loopPropVar).append(" != null) {\n");
		mAssembler.addCode("Iterator collectionIt = ").append(loopPropVar).append(".iterator();\n");
		// The counter starts at 1, is published as the pyForEachCount parameter at the top of each
		// pass, and is incremented after the body call.
		mAssembler.addCode("int currentLoopOffset = 1;\n");
		String loopLabel = mAssembler.getUniqueID("forEachLoop");
		String oldRepeatType = mAssembler.getCurrentRepeatType();
		// Already inside an embedded repeat means this is a nested loop. The try/finally closed
		// below restores pyForEachCount from the enclosing method's forEachCounter argument once
		// the inner loop ends.
		if ("embedded".equals(oldRepeatType)) {
			mAssembler.addCode("try {\n");
		}
		mAssembler.addCode(loopLabel).append(": ").append("while (collectionIt.hasNext()) {\n");
		// Marks the body as embedded, so any for-each nested inside emits the try wrapper above.
		// The old value is restored in the finally.
		mAssembler.setCurrentRepeatType("embedded");
		mAssembler.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(currentLoopOffset));\n");
		Map<String, String> args = new HashMap<String, String>();
		// The target is the reference string of the loop property, and the counter is the current
		// offset.
		args.put("py_IterationTarget", loopPropVar + ".getReference()");
		args.put("forEachCounter", "currentLoopOffset");
		List<ActionMethod> result = null;
		Map<String, MultiStepContextAssembler.ScopedContext> loopScope = new HashMap<String, MultiStepContextAssembler.ScopedContext>();
		String nextPageVar = mAssembler.getUniqueID("ctxt_page");
		String targetPageVar = mAssembler.getUniqueID("ctxt_page_target");

		// Each pass takes the next element and reads its page value.
		mAssembler.addCode("ClipboardPage ").append(nextPageVar).append(" = ((ClipboardProperty) collectionIt.next()).getPageValue();\n");
		ImmutablePropertyInfo propInfo = loopCode.getPropInfo();
		// Falls back to $ANY when the translation carries no property info.
		String embeddedClass = "$ANY";
		if(propInfo != null){
			embeddedClass = propInfo.getEmbeddedPageClass();
		}
		// Binds the loop page under mContextName. The description appends "(<CURRENT>)" to the
		// reference text, so a reference of "Items" is described as "Items(<CURRENT>)".
		loopScope.put(mContextName, new MultiStepContextAssembler.ScopedContext(StringUtils.concat(0,targetPageVar," = ",nextPageVar, ";\n"), embeddedClass, mAssembler.getUniqueID("pop_ctxt_page"), targetPageVar, mLoopRef.getStringValue() + "(<CURRENT>)", false));
		 if ((this.mPushSourceContext != null) && (this.mContextName.equals("TARGET"))) {
		      boolean loopSourceContext = this.mPushSourceContext.getStringValue().equalsIgnoreCase("TRUE");

		      if (loopSourceContext) {
		        String sourcePageVar = mAssembler.getUniqueID("ctxt_page_source");
		        loopScope.put("SOURCE", new MultiStepContextAssembler.ScopedContext(StringUtils.concat(0,sourcePageVar," = ",nextPageVar, ";\n"), embeddedClass, mAssembler.getUniqueID("pop_ctxt_page") , sourcePageVar, this.mLoopRef.getStringValue() + "(<CURRENT>)", false));
		      } 
		    }

		MultiStepContextAssembler.ScopedContextProvider provider = mAssembler.createScopedContextProviderFromScopedContexts(loopScope);
		// open() emits the code that binds the contexts. close() and the repeat-type restore run
		// in the finally even if body generation throws. The counter increment sits inside the
		// try, so it is emitted only after the body succeeds.
		mAssembler.addCode(provider.open());
		try {
			result = mGenerator.generate(args, provider.getContextClasses(), loopLabel, loopCode);
			mAssembler.addCode("currentLoopOffset++;\n");
		} finally {
			mAssembler.addCode(provider.close());
			mAssembler.setCurrentRepeatType(oldRepeatType);

		}
		// Closes the while loop.
		mAssembler.addCode("}\n");
		if ("embedded".equals(oldRepeatType)){
			mAssembler.addCode("} finally {\ntools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n}\n");
		}
		// Closes the null guard on the loop property.
		mAssembler.addCode("}\n");
		// The epilog is emitted only for the default generator, and it then clears the action
		// context so the next action starts without this loop's refs.
		if(mGenerator instanceof DefaultForEachBodyGenerator){
			ModelAssemblerActionContext context = mAssembler.getCurrentActionContext();
			AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, ActionType.FOR_EACH_PAGE_IN.getActionName(), context.getGeneratedSourceRef(), context.getGeneratedTargetRef());	
			mAssembler.setActionContext(null);
		}
		return result;
	}
}
