/*
 * Generates code for the Append to action, which adds pages to a target page list property. After
 * the inherited target code is generated, the relation read from the definition selects one of
 * four paths. The first appends a new page and sets its class from the pages-and-classes list. The
 * second loops over a source page list through ActionForEach with an inner body generator. The
 * third appends one page found from a source expression, and the fourth appends the page currently
 * scoped as SOURCE. Each path emits trace epilog code and, on success, clears the assembler's
 * action context, while validateSourcePageClass checks during editing that the source class
 * matches or descends from the target's embedded class.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.ModelAssemblerActionContext;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Generator implementation for the Append action.
 */
public class ActionAppendTo extends AbstractAppendAction implements Action
{

	public static final String VERSION = ModuleVersion.register("$Id: ActionAppendTo.java 0 2019-10-10 14:59:01Z - $");

    /**
     * Obtains the appropriate Relation to use based on the RelationNameAppend property on the action instance.
     *
     * @param aDefinition the Definition for this action instance.
     * @return the Relation value to use, as per the Definition.
     */
	public static Relation getRelationFromDefinition ( ClipboardPage aDefinition )
	{
		// The trimmed text goes straight to Relation.valueOf, so it must match a constant name
		// exactly; surrounding whitespace is the only leeway.
		return Relation.valueOf(aDefinition.getProperty("pyRelationNameAppend").getStringValue().trim());
	}

    /**
     * Constructor.
     *
     * @param aAssembler a FUA in an appropriate state to generate code.
     * @param aAPage the ABI definition for this instance.
     * @param aActionIndex the index pathway within the step page to this instance.
     * @param aParentAction the parent action
     */
	public ActionAppendTo(ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
	{
		super(aAssembler, aAPage, aActionIndex, aParentAction);
		// Read once here and branched on in generate, so the relation is fixed for the life of
		// this instance.
		mRelation = getRelationFromDefinition(aAPage);
	}

    /**
     * Generates the body of code for this action.
     * {@inheritDoc}
     */

	public List<ActionMethod> generate()
	{
		String traceStepMethod = Action.ActionType.APPEND_TO.getActionName();
		// The inherited step sets up the target references that every path below uses, such as
		// targetPropRefVar and targetGeneratedCode. A false result means an error was already
		// reported, so nothing more is generated.
		boolean noErrorMessage = generateTargetCode(traceStepMethod);

		if (!noErrorMessage)
		{
			return Collections.emptyList();
		}

		if (mRelation.equals(Relation.NEW_PAGE))
		{
			// NEW_PAGE builds its code in a pooled builder and hands it to the assembler in one
			// piece. Prolog and epilog are called with a null assembler, so their text comes back
			// to be appended here.
			StringBuilder genCode = StringBuilderFactory.acquire();
			String targetPageVar = mAssembler.getUniqueID("ctxt_page");

			genCode.append(AssemblerHelperImpl.addModelActionProlog(null, mActionIndex, traceStepMethod, 
				mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef()));
			genCode.append("\t ClipboardPage ").append(targetPageVar).append(" = ").append(targetPropRefVar).append(".getPageValue(ClipboardProperty.LIST_APPEND);\n");
			ClipboardProperty pncList = mAssembler.getPagesAndClasses();
			String className = null;

			// Pages-and-classes entries are indexed from 1. The first entry whose page name, with
			// any '()' cut off, exactly equals the target reference text decides the class; for
			// example, 'Orders()' matches a target of 'Orders'. The loop stops at that entry even
			// if its class is unusable.
			for (int i = 1; i <= pncList.size(); i++)
			{
				String pageName;
				ClipboardPage pncPage = pncList.getPageValue(i);

				pageName = pncPage.getString("pyPagesAndClassesPage");

				int n = pageName.indexOf("()");

				if (n != -1)
				{
					pageName = pageName.substring(0, n);
				}

				if (mTargetPropRef.getStringValue().equals(pageName))
				{
					className = pncPage.getString("pyPagesAndClassesClass");

					// The placeholder classes $ANY, $NONE and $CLASS give no concrete class, so no
					// assignment is generated for them. Otherwise, the generated code sets
					// pxObjClass only if the new page has none yet.
					if ((className != null) && (!className.equalsIgnoreCase("$ANY")) && (!className.equalsIgnoreCase("$NONE")) && (!className.equalsIgnoreCase("$CLASS")))
					{
						genCode.append("if(\"\".equals(").append(targetPageVar).append(".getString(\"pxObjClass\"))) {\n");
						genCode.append("\t").append(targetPageVar).append(".putString(\"pxObjClass\", \"").append(className).append("\");\n");
						genCode.append("}\n");
					}
					break;
				}
			}
			genCode.append(AssemblerHelperImpl.addModelActionEpilog(null, mActionIndex, traceStepMethod, 
				mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef()));

			mAssembler.addCode(StringBuilderFactory.exchangeForString(genCode));
			// Clearing the action context ends this action's use of it; each successful path below
			// does the same.
			mAssembler.setActionContext(null);

			return Collections.emptyList();
		}

		ImmutablePropertyInfo targetPropInfo = targetGeneratedCode.getPropInfo();
		// Without property info the target is treated as $ANY, which makes validateSourcePageClass
		// accept any source class.
		String sTargetEmbeddedPageClass = ((targetPropInfo != null) ? targetPropInfo.getEmbeddedPageClass() : "$ANY");

		if (mRelation.equals(Relation.EXISTING_PAGE_LIST))
		{
			// setup the 'when' on the fly...
			AppendToGenerator generator = new AppendToGenerator(mPage.getProperty(".pyAppendActionWhenProp"), targetPropRefVar, sTargetEmbeddedPageClass); 
			// The loop runs in the SOURCE scope over the source reference, with AppendToGenerator
			// writing each iteration's body. Its methods are returned to the caller, making this
			// the only path that can return any.
			Action delegate = new ActionForEach(mAssembler, "SOURCE", null, mSourcePropRef, generator, mActionIndex);	// Use the $ STEP CTXT $ scope
			List<ActionMethod> methods = delegate.generate();
			ModelAssemblerActionContext context = mAssembler.getCurrentActionContext();

			// The epilog takes its source and target references from the current action context
			// after the loop code has been generated.
			AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, "Append to", context.getGeneratedSourceRef(), context.getGeneratedTargetRef());
			mAssembler.setActionContext(null);
			
			return methods;
		}
		else if (mRelation.equals(Relation.EXISTING_PAGE))
		{
			String sourceStringValue = mSourcePropRef.getStringValue().trim();
			String sErrorMessage;

			// A blank source cannot name a page, so the property gets a message and the generated
			// code throws an unresolved assembly error when run.
			if (sourceStringValue.length() == 0)
			{
				mSourcePropRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");	//@I18N
				sErrorMessage = "Source property cannot be blank with 'existing page' relation.  Details: Invalid value for source property passed to Appendto action";
				mAssembler.addCode("{\n/*").append(sErrorMessage).append("*/\n")
					.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(sErrorMessage).append("\");\n}");
				return Collections.emptyList();
			}

            // The scoped context supplies both the page variable name and the lookup code for the
            // source expression; the class check runs only while editing.
            MultiStepContextAssembler.ScopedContext dummySourceContext = mAssembler.createScopedContextFromExpression("SOURCE", mSourcePropRef, true);
			if (mAssembler.isEditing())
			{
				if (!validateSourcePageClass(sTargetEmbeddedPageClass, dummySourceContext.getType(), mSourcePropRef)) 
				{
					return Collections.emptyList();
				}
			}
            String sourcePageRefVar = dummySourceContext.getPageVar();

            // The page lookup code is only generated when the source reference has no messages
			mAssembler.addCode("// Acquire a reference to the source Page; we use this as the new source context\n");
			// Declared null first so that, when the lookup code is withheld, the variable still
			// exists and the null check below skips the append at runtime.
			mAssembler.addCode("ClipboardPage ").append(sourcePageRefVar).append(" = null;\n");
            if (mSourcePropRef.getMessageCount() == 0) {mAssembler.addCode(dummySourceContext.getGeneratedCode());}
			mAssembler.addCode("if (").append(sourcePageRefVar).append(" != null) {\n");
			// The found page becomes the SOURCE step context for the prolog, append and epilog.
			// The pop and closing brace at the end stay inside this if block so they balance the
			// push.
			mAssembler.addCode("pega.pushScopedStepContext(").append("\"SOURCE\"").append(",").append(sourcePageRefVar+".getName(),").append(sourcePageRefVar + ");");

			mAssembler.getCurrentActionContext().setGeneratedSourceRef(sourcePageRefVar);
			AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());
			// When the target is ignored by declaratives, the append goes through the internal
			// property class with false as its second argument; otherwise the public add is used.
			// AppendToGenerator makes the same choice.
			if (targetGeneratedCode.ignoredByDeclaratives())
			{
                // Uses the internal API to add the page
                mAssembler.addImport( "com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty" );
                mAssembler.addCode( "((PegaClipboardProperty)" + targetPropRefVar + ")" ).append(".add(").append(sourcePageRefVar).append(", false);\n");
			}
			else
			{
				mAssembler.addCode(targetPropRefVar).append(".add(").append(sourcePageRefVar).append( ");\n" );
			}

			AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());
			mAssembler.addCode("pega.popScopedStepContext(").append( "\"SOURCE\"" ).append( ");\n" );
			mAssembler.addCode("}\n"); // pull out Page block
			mAssembler.setActionContext(null);
			return Collections.emptyList();
		}
		else if (mRelation.equals(Relation.CURRENT_SOURCE_PAGE))
		{
			// The current SOURCE scope, if any, gives the source class for the check, and the
			// primary page class is used when there is none. Any incompatibility message goes on
			// the target reference.
			PageDescriptor currSrcDesc = mAssembler.getScopedContext("SOURCE");

			if (mAssembler.isEditing())
			{
				if (!validateSourcePageClass(sTargetEmbeddedPageClass, (currSrcDesc != null ? currSrcDesc.getClassName() : mAssembler.getPrimaryDescriptor().getClassName()), mTargetPropRef))
				{
					return Collections.emptyList();
				}
			}
			String sourcePageVar = mAssembler.getUniqueID("ctxt_page_source");
			mAssembler.getCurrentActionContext().setGeneratedSourceRef(sourcePageVar);

			// The SOURCE page is fetched at runtime and added to the target as it is.
			mAssembler.addCode("ClipboardPage ").append(sourcePageVar).append( " = pega.getScopedStepContext(\"" ).append("SOURCE").append( "\");\n" );
			AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());
			mAssembler.addCode(targetPropRefVar).append(".add(").append(sourcePageVar).append( ");\n" );
			AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());

			mAssembler.setActionContext(null);

			return Collections.emptyList();
		}


		// Any other relation generates nothing beyond the target code.
		return Collections.emptyList();
	}

	/**
	 * Performs any necessary validation on the page class of the source page. 
	 *
	 * @param	aTargetPageClass	the page class of the target page
	 * @param	aSourcePageClass	the page class of the source page
	 * @param	aPropToAddMessageTo	the property to potentially add a message to
	 *
	 * @return true if everything is OK
	 */
	public boolean validateSourcePageClass(String aTargetPageClass, String aSourcePageClass, ClipboardProperty aPropToAddMessageTo)
	{
		// quick pass, if no target page class, then it isn't possible for it to be wrong
		if (aTargetPageClass == null || aTargetPageClass.length() == 0 || "$ANY".equalsIgnoreCase(aTargetPageClass))
		{
			return true;
		}

		// Otherwise, compare target class to the current source page.
		// Validates the current source page is a match target class or sub-class thereof
		if (aTargetPageClass.equalsIgnoreCase(aSourcePageClass) == false)
		{
			// A case-insensitive name match passes without a lookup, so target 'X' and source 'x'
			// are accepted. Differing classes pass only if the target's ClassInfo reports itself
			// as an ancestor of the source class. A failure puts the incompatibility message on
			// the given property and returns false.
			ClassInfo targetClassInfo = mAssembler.getDictionary().getClassInfo(aTargetPageClass);
			if (targetClassInfo.isAncestorOf(aSourcePageClass) == false)
			{
				aPropToAddMessageTo.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-IncompatibleClasses");
				return false;
			}
		}
		return true;
	}


	/**
	 * Body generator for the EXISTING_PAGE_LIST loop. As an inner class, it uses the enclosing
	 * action's assembler, source reference, target generated code and action index.
	 */
	public class AppendToGenerator implements ActionForEach.ForEachBodyGenerator
	{
		/**
		 * mWhenProp holds the optional when-condition property. mPropToBeCopiedIn is the generated
		 * variable for the target property, and mTargetEmbeddedPageClass is the class each looped
		 * page is checked against.
		 */
		ClipboardProperty mWhenProp = null;
		String mPropToBeCopiedIn = null;
		String mTargetEmbeddedPageClass = null;

		public AppendToGenerator(ClipboardProperty aWhenProp, String aPropToBeCopiedIn, String aTargetEmbeddedPageClass)
		{
			mWhenProp = aWhenProp;
			mPropToBeCopiedIn = aPropToBeCopiedIn;
			mTargetEmbeddedPageClass = aTargetEmbeddedPageClass;
		}

		public ModelAssembler getAssembler()
		{
			return mAssembler;
		}

		public void addModelActionProlog(String aStep, String aSource, String aTarget)
		{
			// Each loop step's trace prolog uses the fixed 'Append to' label.
			AssemblerHelperImpl.addModelActionProlog(mAssembler, aStep, "Append to", aSource, aTarget);
		}

		public List<ActionMethod> generate ( Map<String,String> args, Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode loopCode )
		{
			// check the class of the loop reference to ensure it is/extends the target class
			ImmutablePropertyInfo propInfo = loopCode.getPropInfo();
			String embeddedClassForLoopReference = null;

			if (propInfo != null)
			{
				embeddedClassForLoopReference = propInfo.getEmbeddedPageClass();
			}

			// While editing, a looped page whose embedded class does not fit the target stops
			// generation, and the message goes on the source reference.
			if (mAssembler.isEditing())
			{
				if (!validateSourcePageClass(mTargetEmbeddedPageClass, embeddedClassForLoopReference, mSourcePropRef)) 
				{
					return Collections.emptyList();
				}
			}

			// sourcePage is declared in the loop body and filled with the value of myStepPage
			// inside a short SOURCE switch. The switch is closed in finally, so the open and close
			// code stay paired.
			mAssembler.addCode("ClipboardPage sourcePage = null;\n");

			MultiStepContextAssembler.ScopedContextSwitcher switcher = mAssembler.createScopedContextSwitcher("SOURCE", "Switch to SOURCE for AppendTo");
			try
			{
				mAssembler.addCode(switcher.open());
				mAssembler.addCode("sourcePage = myStepPage;\n");
			}
			finally
			{
				mAssembler.addCode(switcher.close());
			}

			String whenProp = mWhenProp.getStringValue();

			// A non-empty when condition wraps the append in an ActionWhen whose body is the
			// anonymous Action below, so the page is added only when the condition holds at
			// runtime. A null or empty condition appends unconditionally.
			if ((whenProp != null) && (whenProp.length() > 0))
			{
				ActionWhen.Builder whenBuilder = new ActionWhen.Builder(mAssembler);
				ActionWhen whenAction = 
					whenBuilder.setWhen(null, null, mWhenProp, mWhenProp, aContextClasses, mActionIndex, new Action() 
				{
					public List<ActionMethod> generate () 
					{
						if (targetGeneratedCode.ignoredByDeclaratives())
						{
							mAssembler.addImport( "com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty" );
							mAssembler.addCode("((PegaClipboardProperty)" + mPropToBeCopiedIn + ")").append(".add(").append("sourcePage").append(", false);\n");
						}
						else
						{
							mAssembler.addCode(mPropToBeCopiedIn).append(".add(").append("sourcePage").append(");\n");
						}

						return Collections.emptyList();
					}
				}).build(args);

				return whenAction.generate();
			}
			else
			{
			 	if (targetGeneratedCode.ignoredByDeclaratives())
				{
					mAssembler.addImport( "com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty" );
					mAssembler.addCode("((PegaClipboardProperty)" + mPropToBeCopiedIn + ")").append(".add(").append("sourcePage").append(", false);\n");
				}
				else
				{
					mAssembler.addCode(mPropToBeCopiedIn).append(".add(").append("sourcePage").append(");\n");
				}
			}
			
			return Collections.emptyList();
		}
	}
}
