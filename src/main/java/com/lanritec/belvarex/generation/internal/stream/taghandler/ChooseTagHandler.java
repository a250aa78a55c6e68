package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

/**
 * A tag handler for the choose tag.
 */
public final class ChooseTagHandler extends DefaultTagHandler
{
	/*
	 * private data
	 */
	private static final String VERSION = ModuleVersion.register("$Id: ChooseTagHandler.java 55345 2013-05-14 13:00:29Z asmith $");
	private static final LogHelper oLog = new LogHelper(ChooseTagHandler.class);

	/**
	 * Default constructor.
	 * 
	 * @param aAssembler
	 *            Is the assembler that is processing this tag handler.
	 */
	public ChooseTagHandler(final StreamBuilderAssembler aAssembler)
	{
		super(aAssembler);
	} // ChooseTagHandler(StreamBuilderAssembler)

	/**
	 * A collection of tag names that this handler handles.
	 */
	private final String[] oTagNames = new String[] { "choose" };

	/**
	 * Return the list of tag names.
	 * 
	 * @return A string array with the choose tag.
	 */
	@Override
	public String[] getTagNames()
	{
		return oTagNames;
	} // getTagNames()

	/**
	 * Handle the choose tag.
	 * 
	 * @param aTag
	 *            Is the tag that is identified.
	 * @param aVisitor
	 *            Is the visitor interested in traversing the tree.
	 * @throws JSPException
	 *             Thrown if there is a problem processing this web page.
	 */
	@Override
	public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
	{
		String foundChoiceVar;
		final boolean bIsScriptless = aTag.isScriptless();
		IGeneratedMethod theMethod = null;

		// A scriptless choose is generated as its own private method; inside an enclosing
		// generated method it returns boolean so the caller can learn whether to skip the rest of
		// the page.
		if (bIsScriptless)
		{
			focusOnSupport();
			theMethod = getAssembler().createMethod("choose", true);
			addCode("/**\n");
			addCode(" * Handles a choose tag.\n");
			addCode(" * @throws Throwable if there is an issue with a runtime tag handler\n");
			if (aVisitor.getMethodNesting() > 0)
				addCode(" * @return true iff the remainder of the page should be skipped\n");
			addCode(" */\n");
			addCode("private ");
			if (aVisitor.getMethodNesting() > 0)
				addCode("boolean ");
			else
				addCode("void ");
			theMethod.insertMethodName(addCode(""));
			addCode("() throws Throwable {\n");
			// Inside the dedicated method a fixed name cannot collide; inline code needs a unique
			// name because several choose tags may share one scope.
			foundChoiceVar = "foundChoice";
		}
		else
			foundChoiceVar = getAssembler().getUniqueID("foundChoice");

		addCode("\tboolean ").append(foundChoiceVar).append(" = false;\n");

		JSPNode.Nodes children = aTag.getBody();
		boolean encounteredOtherwise = false;
		boolean isFirstTag = true;
		// Only p: or pega: when and otherwise tags are recognised; other custom tags produce a
		// message and are not generated.
		for (int i = 0; i < children.size(); i++)
		{
			final JSPNode cur = children.getNode(i);
			if (cur instanceof JSPNode.CustomTag)
			{
				// flush stream
				getAssembler().flushStream();

				JSPNode.CustomTag tag = (JSPNode.CustomTag) cur;
				if (!"p".equals(tag.getPrefix()) && !"pega".equals(tag.getPrefix()))
					addMessage("JSP-InvalidTagInChoose\t" + tag.getName());
				else if ("when".equals(tag.getShortName()))
				{
					handleWhen(tag, foundChoiceVar, aVisitor, isFirstTag, encounteredOtherwise);
					isFirstTag = false;
				}
				else if ("otherwise".equals(tag.getShortName()))
				{
					handleOtherwise(tag, foundChoiceVar, aVisitor, isFirstTag, encounteredOtherwise);
					isFirstTag = false;
					// encounteredOtherwise is reset rather than set, and neither it nor isFirstTag
					// is read by handleWhen or handleOtherwise, so no ordering of when and
					// otherwise tags is enforced.
					encounteredOtherwise = false;
				}
				else
					addMessage("JSP-InvalidTagInChoose\t" + tag.getName());
			}
			else
			{
				// Template text may be appended to the pending stream; any other node forces a
				// flush first.
				if (!(cur instanceof JSPNode.TemplateText)) // template text is always legal
					getAssembler().flushStream();
				cur.accept(aVisitor);
			}
		}

		if (bIsScriptless)
		{
			if (aVisitor.getMethodNesting() > 0)
				addCode("return false;\n"); // If no whens, then return false
			addCode("}\n");

			String methodName = theMethod.close();
			restoreFocus();

			// The call is emitted after restoreFocus so it lands in the original method, not the
			// support code.
			if (aVisitor.getMethodNesting() > 0)
				addCode("if (").append(methodName).append("()) return true;\n");
			else
				addCode(methodName).append("();\n");
		}
	} // handleTag(JSPNode.CustomTag, JSPGenerator.GenerateVisitor)

	private void handleWhen(JSPNode.CustomTag aTag, String aFoundChoiceVar, JSPGenerator.GenerateVisitor aVisitor, boolean aIsFirstTag, boolean aEncounteredOtherwise)
			throws JSPException
	{
		// When _is_not_ scriptless, we use this code path:
		//
		// if (!ifFoundWhen && (... condition ...)) {
		// ... body ...
		// ifFoundWhen = !pega.isPreviewMode();
		// }
		WhenTagHandler.WhenTagHandlerExpressionWrapper theWrapper = null;

		WhenExpression wexpr = null;
		// The common when tag logic is shared with the WhenTagHandler
		WhenTagHandler handler = (WhenTagHandler) getAssembler().getTagHandler("pega", "when");

		if (aTag.isScriptless())
		{
			focusOnSupport();
			final StringBuilder invocationParams = new StringBuilder(1024);
			IGeneratedMethod theMethod = getAssembler().createMethod("when", true);
			addCode("private boolean ");
			theMethod.insertMethodName(addCode(""));
			addCode("() throws Throwable {\n");

			String whenName = handler.getPossibleValidNamedRule(aTag);
			// With the vtable option and a valid named rule, the when is evaluated through a
			// runtime-cached invocation instead of an inline condition.
			if (PREngineProvider.getGen().useVTableFor("Stream", "When") && (whenName != null))
			{
				// get called method setup in separate steps since invoke run-time cache infrastructure invokes addMessage() that
				// inserts additional line into result stream
				final String result = getAssembler().getUniqueID("whenResult");
				handler.addInvokeWhenCall(result, whenName);
				addCode("return ").append(result).append(";\n");
				addCode("}\n");
			}
			else
			{
				addCode("\treturn (");
				theWrapper = handler.addWhenCondition(aTag, invocationParams);
				addCode(");\n");
				addCode("}\n");
			}

			wexpr = (theWrapper == null) ? null : theWrapper.mWhenExpression;

			// Without a WhenExpression, a non-empty parameter list means the condition needs the
			// native test, name and Java arguments.
			if (wexpr == null)
			{
				// must be a native expression (e.g. test or name attr)
				if (invocationParams.length() > 0)
					theMethod.setParameterDeclaration("String aTest, String aName, boolean aJava");
			}
			else
			{
				// right out of WhenExpression return getMethodInvocationArgs
				invocationParams.replace(0, invocationParams.length(), wexpr.getMethodInvocationArgs());
				theMethod.setParameterDeclaration(wexpr.getMethodParamDeclaration());
			}

			String methodName = theMethod.close();
			restoreFocus();

			addCode("if (!").append(aFoundChoiceVar).append(" && ").append(methodName).append("(").append(invocationParams).append(")) {\n");
			aVisitor.visitBody(aTag);
			// The found flag stays false in preview mode, so later when and otherwise branches
			// still run there.
			addCode("\n").append(aFoundChoiceVar).append(" = !pega.isPreviewMode();\n");
			addCode("}\n");
		}
		else
		{
			addCode("if (!").append(aFoundChoiceVar).append(" && (");
			handler.addWhenCondition(aTag, null);
			addCode(")) {\n");
			aVisitor.visitBody(aTag);
			addCode("\n").append(aFoundChoiceVar).append(" = !pega.isPreviewMode();\n");
			addCode("}\n");
		}

	} // handleWhen(JSPNode.CustomTag, String,
		// JSPGenerator.GenerateVisitor, boolean, boolean)

	private void handleOtherwise(JSPNode.CustomTag aTag, String aFoundChoiceVar, JSPGenerator.GenerateVisitor aVisitor, boolean aIsFirstTag, boolean aEncounteredOtherwise)
			throws JSPException
	{
		// if (!ifFoundWhen) {
		// ... body ...
		// }

		addCode("if (!").append(aFoundChoiceVar).append(") {\n");
		aVisitor.visitBody(aTag);
		addCode("}\n");

	} // handleOtherwise(JSPNode.CustomTag, String,
		// JSPGenerator.GenerateVisitor, boolean, boolean)

}
