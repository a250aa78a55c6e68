/*
 * Builds the markup for one harness button, rendered as a three-cell button table, an icon button
 * or an anchor link, and returns it in a StringBuffer. invoke unpacks a positional argument array
 * and hands it to GenerateButton08_01_01. That method reads the button's clipboard page and picks
 * or builds an onclick script. It then wraps the element in privilege, visibility, read-only and
 * local-action conditions, written in either JSP tag syntax or brace-directive syntax. The small
 * private helpers each bind lazily to a library function through an invokedynamic call site. The
 * resulting call sites are cached in one shared 14-slot array, and slot 1 holds the bootstrap
 * handle that every helper needs first.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The only entry point from the runtime is the Function contract, so invoke is what callers reach;
 * the static render method can also be called directly with typed arguments.
 */
public class GenerateButton_080101_9001741700311774807
		extends
			pega_uiengine_harness implements Function
{
	/**
	 * Shared by all calls; the code logs through it only when the section class has no dictionary
	 * entry and when a custom action parameter fails to URL-encode.
	 */
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	@Override
	public java.lang.Object invoke(java.lang.Object[] aArgs)
			throws java.lang.Exception
	{
		java.lang.StringBuffer pzReturnValue = GenerateButton08_01_01(
				(com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[0],
				(java.lang.String) aArgs[1],
				((java.lang.Boolean) aArgs[2]).booleanValue(),
				((java.lang.Integer) aArgs[3]).intValue(),
				((java.lang.Boolean) aArgs[4]).booleanValue());
		return (java.lang.Object) pzReturnValue;
	}

	/**
	 * strButtonType is the render form (BUTTON, ICON or URL) and decides the markup shape, while
	 * pyButtonType on the button page decides which action runs. cp_thisButton must have a parent
	 * property, because that parent is dereferenced without a null check. When the render
	 * condition below is false, the buffer holds at most the spellchecker fragment.
	 */
	public static final java.lang.StringBuffer GenerateButton08_01_01(
			final com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisButton,
			final java.lang.String strButtonType,
			final boolean aUseJSPSyntax,
			final int versionNumber,
			final boolean bLocalize)
	{
		// The per-thread context supplies the PublicAPI used throughout for parameters, saved
		// values, localization and the class dictionary.
		com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer
				.get();
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle
				.getPublicAPI();
		// Local Variables
		java.lang.String strInlineStyle = "";
		java.lang.String strReadOnlyWhen = "";
		java.lang.String strVisible = "";
		boolean isReadOnly = false;
		boolean bIsClientWhen_Cell = false;
		boolean bIsClientROWhen_Cell = false;
		// Starts from the pzFromGrid parameter and can be forced to true later, when the enclosing
		// section body repeats as a grid or tree.
		boolean bFromGrid = tools.getParamAsBoolean('T', "pzFromGrid");
		//
		// Find if we are in a section entry
		//
		tools.putParamValue("bContainsJSP", "true");
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_parent = cp_thisButton
				.getParentProperty();
		// When the grandparent property is named pyCells, the button sits in a layout cell. It
		// then takes its inline style, read-only flag and client-side when settings from the cell
		// page and that page's pyUserData page; otherwise these stay at their empty or false
		// defaults.
		if (cp_parent.getParentProperty() != null
				&& cp_parent.getParentProperty().getName()
						.equals("pyCells"))
		{
			// The cell's inline style goes through the linked pzCSSAddpx function, and the result
			// is used only in the style attribute of URL-form anchors.
			strInlineStyle = pzCSSAddpx(
					cp_parent.getPageValue().getString("pyInlineStyle"));
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_userData = cp_parent
					.getPageValue().getProperty("pyUserData");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_userData = cp_userData
					.getPageValue();
			// The cell's pyReadOnly decides whether a disabled element, or a render-time choice
			// between disabled and enabled copies, is emitted for every form.
			isReadOnly = cp_parent.getPageValue().getProperty("pyReadOnly")
					.toBoolean();
			strVisible = pg_userData.getString("pyVisible");
			strReadOnlyWhen = pg_userData.getString("pyReadOnlyCondition");
			bIsClientWhen_Cell = pg_userData.getProperty("pyIsClientWhen")
					.toBoolean();
			bIsClientROWhen_Cell = pg_userData.getProperty("pyIsClientROWhen")
					.toBoolean();
		}
		// These defaults apply only to CUSTOM buttons that open a separate window and leave their
		// height or width empty; DEFAULT_WINDOW_WEIGHT holds the width default.
		java.lang.String DEFAULT_WINDOW_HEIGHT = "82";
		java.lang.String DEFAULT_WINDOW_WEIGHT = "80";
		java.lang.String DEFAULT_BUTTON_POSITION = "center";
		// getParamValue must not return null here, since equalsIgnoreCase is called on the result;
		// bHorizontal later decides whether a repeat button in a grid keeps its action.
		java.lang.String strRepeatDirection = tools
				.getParamValue("strRepeatDirection");
		boolean bHorizontal = strRepeatDirection
				.equalsIgnoreCase("Horizontal");

		// Section Variables
		com.lanritec.belvarex.pub.util.StringMap buttonActions = new com.lanritec.belvarex.pub.util.HashStringMap();
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisButton = cp_thisButton
				.getPageValue();
		java.lang.String strLocalAction = pg_thisButton
				.getString("pyLocalAction");
		// The table maps pyButtonType keys to onclick scripts, and each script first calls
		// setUserStart with its own key. CUSTOM maps to an empty string because its script is
		// built further down; ADDREPEAT and DELETEREPEAT are not in the table because they are
		// built from the section structure.
		buttonActions.putString("EXPANDCOLLAPSE",
				"setUserStart('EXPANDCOLLAPSE');toggleExpandCollapse(event)");
		buttonActions.putString("SPELLCHECKER",
				"setUserStart('SPELLCHECKER');runSpellChecker(event)");
		buttonActions.putString("CONTENTS",
				"setUserStart('CONTENTS');doFormSubmit('pyActivity=OpenCover&HarnessPurpose=Review&AllowInput=false','','',event)");
		buttonActions.putString("CANCEL",
				"setUserStart('CANCEL');doClose(event)");
		buttonActions.putString("UPDATE",
				"setUserStart('UPDATE');handleUpdate(event)");
		buttonActions.putString("SAVE", "setUserStart('SAVE');doSave(false,event)");
		buttonActions.putString("CUSTOM", "");
		// The local action name, label and modal flag are fixed into the script now. For example,
		// pyLocalAction "Transfer", label "Go" and modal true give processAction('Transfer',
		// '','Go','','',true,event).
		buttonActions.putString("LOCALACTION",
				"setUserStart('LOCALACTION');processAction('" + strLocalAction
						+ "', '','" + pg_thisButton.getString("pyLabel")
						+ "','','',"
						+ pg_thisButton.getBoolean("pyIsModalWindow")
						+ ",event)");
		// pyLabel has already been read into the LOCALACTION script above; it is removed from the
		// button page only after that, so these steps must stay in this order.
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cl_pstreamType = pg_thisButton
				.getIfPresent("pyLabel");
		if (cl_pstreamType != null)
			cl_pstreamType.removeFromClipboard();
		// In JSP syntax the primary page name is inserted with <%= %>; in brace syntax it is
		// inserted with {% %}. Either way, the page name is resolved when the markup is rendered,
		// not now.
		if (aUseJSPSyntax)
		{
			buttonActions.putString("HISTORY",
					"setUserStart('HISTORY');openUrlInWindow(pxReqURI +'?pyActivity=HistoryAndAttachments&HistoryOrAttach=History&CustomFrameName=historyFrame&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>&PageName=<%= tools.getPrimaryPage().getName() %>','HistoryAndAttachments','','',event)");
			buttonActions.putString("ATTACHMENTS",
					"setUserStart('ATTACHMENTS');openUrlInWindow(pxReqURI +'?pyActivity=HistoryAndAttachments&HistoryOrAttach=Attach&CustomFrameName=historyFrame&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>&PageName=<%= tools.getPrimaryPage().getName() %>','HistoryAndAttachments','','',event)");
			buttonActions.putString("FLOWLOCATION",
					"setUserStart('FLOWLOCATION');openUrlInWindow(pxReqURI +'?pyActivity=GetLocationInFlow&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>','FlowLocation','','',event)");
			buttonActions.putString("PRINT",
					"setUserStart('customActivityInPopup');customActivityInPopup(pxReqURI +'?pyActivity=PrintWork&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>','80','80',event)");
		}
		else
		{
			buttonActions.putString("HISTORY",
					"setUserStart('HISTORY');openUrlInWindow(pxReqURI +'?pyActivity=HistoryAndAttachments&HistoryOrAttach=History&CustomFrameName=historyFrame&pzPrimaryPageName={% tools.getPrimaryPage().getName() %}&PageName={% tools.getPrimaryPage().getName() %}','HistoryAndAttachments','','',event)");
			buttonActions.putString("ATTACHMENTS",
					"setUserStart('ATTACHMENTS');openUrlInWindow(pxReqURI +'?pyActivity=HistoryAndAttachments&HistoryOrAttach=Attach&CustomFrameName=historyFrame&pzPrimaryPageName={% tools.getPrimaryPage().getName() %}&PageName={% tools.getPrimaryPage().getName() %}','HistoryAndAttachments','','',event)");
			buttonActions.putString("FLOWLOCATION",
					"setUserStart('FLOWLOCATION');openUrlInWindow(pxReqURI +'?pyActivity=GetLocationInFlow&pzPrimaryPageName={% tools.getPrimaryPage().getName() %}','FlowLocation','','',event)");
			buttonActions.putString("PRINT",
					"setUserStart('customActivityInPopup');customActivityInPopup(pxReqURI +'?pyActivity=PrintWork&pzPrimaryPageName={% tools.getPrimaryPage().getName() %}','80','80',event)");
		}
		// Submit-style scripts pass a localized button string as their third argument, inserted by
		// a pega:include tag in JSP syntax or by an {include} directive in brace syntax.
		if (aUseJSPSyntax)
		{
			buttonActions
					.putString("ADDNEWWORK",
							"setUserStart('ADDNEWWORK');doFormSubmit('pyActivity=Add',this,'<pega:include name=\"HarnessString_ButtonCreate\"/>',event)");
			buttonActions.putString("GETNEXTWORK",
					"setUserStart('GETNEXTWORK');getNextWorkItem(event)");
			buttonActions
					.putString("FINISHASSIGNMENT",
							"setUserStart('FINISHASSIGNMENT');doFormSubmit('pyActivity=FinishAssignment',this,'<pega:include name=\"HarnessString_ButtonSubmit\"/>',event)");
			buttonActions
					.putString("EXPLORE",
							"setUserStart('EXPLORE');openUrlInWindow(pxReqURI +'?pyActivity=ExploreFolder&HarnessPurpose=ReviewForExplore&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>','FolderList','','',event)");
			buttonActions
					.putString("REVIEW",
							"setUserStart('REVIEW');doFormSubmit('pyActivity=Open&Action=Review&AllowInput=false&HarnessPurpose=Review',this,'<pega:include name=\"HarnessString_ButtonOpen\"/>',event)");
			buttonActions
					.putString("SHOWREOPEN",
							"setUserStart('SHOWREOPEN');doFormSubmit('pyActivity=Open&Action=Reopen&AllowInput=true&HarnessPurpose=Reopen',this,'<pega:include name=\"HarnessString_ButtonOpen\"/>',event)");
			buttonActions
					.putString("REOPEN",
							"setUserStart('REOPEN');doFormSubmit('pyActivity=Reopen',this,'<pega:include name=\"HarnessString_ButtonSubmit\"/>',event)");
			buttonActions
					.putString("ENABLEACTION",
							"setUserStart('ENABLEACTION');doFormSubmit('pyActivity=SavePerformHarness&NewHarnessMode=ACTION&FrameName=pyWorkPage',this,'<pega:include name=\"HarnessString_ButtonApply\"/>',event)");
		}
		else
		{
			buttonActions
					.putString("ADDNEWWORK",
							"setUserStart('ADDNEWWORK');doFormSubmit('pyActivity=Add',this,'{include HarnessString_ButtonCreate}',event)");
			buttonActions.putString("GETNEXTWORK",
					"setUserStart('GETNEXTWORK');getNextWorkItem(event)");
			buttonActions
					.putString("FINISHASSIGNMENT",
							"setUserStart('FINISHASSIGNMENT');doFormSubmit('pyActivity=FinishAssignment',this,'{include HarnessString_ButtonSubmit}',event)");
			buttonActions
					.putString("EXPLORE",
							"setUserStart('EXPLORE');openUrlInWindow(pxReqURI +'?pyActivity=ExploreFolder&HarnessPurpose=ReviewForExplore&pzPrimaryPageName=<%= tools.getPrimaryPage().getName() %>','FolderList','','',event)");
			buttonActions
					.putString("REVIEW",
							"setUserStart('REVIEW');doFormSubmit('pyActivity=Open&Action=Review&AllowInput=false&HarnessPurpose=Review',this,'{include HarnessString_ButtonOpen}',event)");
			buttonActions
					.putString("SHOWREOPEN",
							"setUserStart('SHOWREOPEN');doFormSubmit('pyActivity=Open&Action=Reopen&AllowInput=true&HarnessPurpose=Reopen',this,'{include HarnessString_ButtonOpen}',event)");
			buttonActions
					.putString("REOPEN",
							"setUserStart('REOPEN');doFormSubmit('pyActivity=Reopen',this,'{include HarnessString_ButtonSubmit}',event)");
			buttonActions
					.putString("ENABLEACTION",
							"setUserStart('ENABLEACTION');doFormSubmit('pyActivity=SavePerformHarness&NewHarnessMode=ACTION&FrameName=pyWorkPage',this,'{include HarnessString_ButtonApply}',event)");
		}

		// The result buffer; 128 is only an initial capacity and the buffer grows as markup is
		// appended.
		java.lang.StringBuffer thisButtonString = new java.lang.StringBuffer(
				128);
		// pyPresent only matters when versionNumber is not 1; see the render condition below.
		java.lang.String isPresent = pg_thisButton
				.getProperty("pyPresent").getStringValue();
		java.lang.String caption = pg_thisButton
				.getProperty("pyCaption").getStringValue();
		// paramCaption is the trimmed caption, while the raw caption is kept for the parameter
		// check and the raw JSP test further down.
		java.lang.String paramCaption = caption.trim(); // trim any whitespaces
														// before or after

		java.lang.StringBuffer hiddenCaptionString = com.lanritec.belvarex.priv.factory.StringBufferFactory
				.acquire(1024);
		// For a parameter caption, the parameter name is the text after the first dot. For
		// example, "param.Title" gives "Title". The visible caption becomes a filtered render-time
		// read of that parameter, and a hidden input of the same name carries the value in the
		// form.
		if (isParamCaption(caption))
		{
			// If the caption has no dot, indexOf returns -1, so substring(0) keeps the whole
			// caption as the name.
			java.lang.String paramName = caption.substring(caption.indexOf(".") + 1);
			paramCaption = "<%=StringUtils.crossScriptingFilter(tools.getParamValue(\""
					+ paramName + "\"))%>";
			hiddenCaptionString
					.append("<input type=\"hidden\" name=\"" + paramName
							+ "\" value='" + paramCaption + "'/>");

		}
		// l_caption is the text shown inside the element, and l_caption_escape is the form passed
		// as a JavaScript string argument to doFormSubmit; the two can diverge below.
		java.lang.String l_caption = paramCaption;
		java.lang.String l_caption_escape = paramCaption;

		boolean bIsLiteral = isLiteralCaption(l_caption);
		boolean bParam = isParam(l_caption);
		boolean isNotJSP = isNotJspCaption(l_caption);
		boolean hasAmpersand = l_caption.indexOf("&") > -1;

		// hasAmpersand is finally taken from the localized label rather than the raw caption, so a
		// translation that contains an ampersand switches on the access-key paths.
		java.lang.String pyLocalizedLabel = tools.getLocalizedTextForString(
				"pyButtonLabel", l_caption);
		hasAmpersand = pyLocalizedLabel.indexOf("&") > -1;

		// Are we just using AKeyGen to take care everything at generate time?
		boolean bGetAKeyGen = bIsLiteral && isNotJSP && !bParam && !bLocalize
				&& hasAmpersand;

		// Or, are we using getAkey and dass it a label at runtime?
		boolean bGetAKeyRun = bIsLiteral && isNotJSP && (bParam || bLocalize)
				&& hasAmpersand;

		// attributeString is the access-key attribute placed inside the opening tag, valueString
		// is the label text without the key marker, and valueString1 is that text escaped for use
		// in a JavaScript string.
		java.lang.String attributeString = "";
		java.lang.String valueString = "";
		java.lang.String valueString1 = "";

		// At generate time, generateAKey leaves its results in the pzAKey and pzULabel parameters,
		// so the two reads must follow the call.
		if (bGetAKeyGen)
		{
			generateAKey(l_caption);
			attributeString = tools.getParamValue("pzAKey");
			valueString = com.lanritec.belvarex.pub.util.StringUtils
					.crossScriptingFilter(tools.getParamValue("pzULabel"));
		}
		else if (bGetAKeyRun)
		{
			// At run time, a JSP expression calls pzGetAKey instead. Double quotes in the caption
			// are turned into backslash-quote so the caption stays a valid Java string literal;
			// for example, Say "Hi" becomes Say \"Hi\".
			attributeString = "<%=pega_uiengine_harness.pzGetAKey(\".pyButtonLabel\",\""
					+ l_caption.replaceAll("\"", "\\\\\"") + "\"," + bParam
					+ ")%>";
			valueString = "<%=StringUtils.crossScriptingFilter(tools.getParamValue(\"pzULabel\"))%>";
			valueString1 = "<%=StringUtils.escapeIntoJavaString(StringUtils.crossScriptingFilter(tools.getParamValue(\"pzULabel\"))).replace(\"&#39;\",\"\\\\'\")%>";
		}
		// Only when the caption has no JSP in it is it wrapped in a pega:lookup on .pyButtonLabel,
		// so it is translated at render time; the escaped copy gets the localized text now.
		if (aUseJSPSyntax && bLocalize && isNotJspRawCaption(caption))
		{
			l_caption = "<pega:lookup property =\".pyButtonLabel\" value=\""
					+ paramCaption + "\"/>";
			l_caption_escape = com.lanritec.belvarex.pub.util.StringUtils
					.escapeIntoJavaString(tools.getLocalizedTextForString(
							"pyButtonLabel", paramCaption));
		}

		if (bGetAKeyGen || bGetAKeyRun)
		{
			// when type it BUTTON or URL (LINK), we need to move akey value out
			// to button or anchor_tag
			if (strButtonType.equalsIgnoreCase("BUTTON")
					|| strButtonType.equalsIgnoreCase("URL"))
			{
				l_caption = valueString;
				if (bGetAKeyGen)
					l_caption_escape = com.lanritec.belvarex.pub.util.StringUtils
							.escapeIntoJavaString(valueString);
				else if (bGetAKeyRun)
					l_caption_escape = valueString1;

			}
		}

		// Each value below is read with getProperty(...).getStringValue(), so an unset property
		// reads as an empty string only if the clipboard returns one; the empty-string checks
		// further down depend on this.
		java.lang.String CSSClass = pg_thisButton
				.getProperty("pyStyle").getStringValue();
		java.lang.String buttonPosition = pg_thisButton
				.getProperty("pyButtonPosition").getStringValue();

		java.lang.String buttonType = pg_thisButton
				.getProperty("pyButtonType").getStringValue();
		java.lang.String privilege = pg_thisButton
				.getProperty("pyPrivilege").getStringValue();
		java.lang.String whenNotPrivilege = pg_thisButton
				.getProperty("pyWhenNotPrivilege").getStringValue();
		java.lang.String visibleWhen = pg_thisButton
				.getProperty("pyVisibleWhen").getStringValue();
		java.lang.String action = pg_thisButton
				.getProperty("pyAction").getStringValue();
		java.lang.String actionComplete = pg_thisButton
				.getProperty("pyActionComplete").getStringValue();
		java.lang.String windowHeight = pg_thisButton
				.getProperty("pyWindowHeight").getStringValue();
		java.lang.String windowWidth = pg_thisButton
				.getProperty("pyWindowWidth").getStringValue();
		java.lang.String targetName = pg_thisButton
				.getProperty("pyTargetName").getStringValue();
		java.lang.String passCurrentParams = pg_thisButton
				.getProperty("pyPassCurrentParameterPage").getStringValue();
		boolean bNoFormSubmit = pg_thisButton.getBoolean("pyNoFormSubmit");
		java.lang.String buttonId = "";
		java.lang.String tooltip = pg_thisButton
				.getProperty("pyTooltip").getStringValue();
		// A trailing row-index tag is cut off and the rest trimmed. For example, 'Delete row
		// <pega:getSaved name="index"/>' becomes 'Delete row'; the DELETEREPEAT branch adds the
		// index back in its own way.
		if (tooltip != null)
		{
			int firstIndexPos = tooltip
					.indexOf("<pega:getSaved name=\"index\"/>");

			if (firstIndexPos >= 0)
			{
				tooltip = tooltip.substring(0, firstIndexPos);
			}
			tooltip = tooltip.trim();
		}

		java.lang.String l_tooltip = tooltip;
		// A delete-row button gets the id RLDel. Its localized tooltip is looked up under
		// .pyActionPrompt, keyed by the tooltip text followed by the current saved index; without
		// localization, the index tag is simply appended.
		if ("DELETEREPEAT".equals(buttonType))
		{
			buttonId = "RLDel";
			if (aUseJSPSyntax && bLocalize && isNotJspTooltipLookup(tooltip)
					&& !tooltip.equals(""))
			{
				l_tooltip = "<% tools.putSaveValue(\"fieldValueRef\",\""
						+ l_tooltip + "\\\\t\"+tools.getSaveValue(\"index\")); %> <pega:lookup property=\".pyActionPrompt\" value='<%= tools.getSaveValue(\"fieldValueRef\")%>'/>";
			}
			else
			{
				l_tooltip += " <pega:getSaved name=\"index\"/>";
			}
		}
		else
		{
			// Other button types localize the whole tooltip through a pega:lookup on
			// .pyActionPrompt, but only when JSP syntax and localization are both on and the
			// tooltip holds no JSP.
			if (aUseJSPSyntax && bLocalize && isNotJspTooltip(tooltip)
					&& !tooltip.equals(""))
			{
				l_tooltip = "<pega:lookup property =\".pyActionPrompt\" value=\""
						+ tooltip + "\"/>";
			}
		}

		// An empty position falls back to "center".
		if (buttonPosition.equals(""))
		{
			buttonPosition = DEFAULT_BUTTON_POSITION;
		}

		// The spellchecker script is appended before the render condition, so it is emitted even
		// when the button itself is not. In JSP syntax it is skipped for header buttons; in brace
		// syntax it is guarded by the bIncludeSpellChecker saved value. Both syntaxes then set
		// that saved value to true.
		if (buttonType.equalsIgnoreCase("SPELLCHECKER"))
		{
			if (aUseJSPSyntax)
			{
				if (!tools.getParamValue("isHeaderButton").equals("true"))
				{
					thisButtonString
							.append("<pega:include name=\"SpellCheckerScriptInclude\"/>");
				}
				thisButtonString
						.append("<% tools.putSaveValue(\"bIncludeSpellChecker\", \"true\"); %>");
			}
			else
			{
				thisButtonString
						.append("{WHEN $save(bIncludeSpellChecker) == \"false\" }");
				thisButtonString
						.append("{INCLUDE SpellCheckerScriptInclude}");
				thisButtonString
						.append("<% tools.putSaveValue(\"bIncludeSpellChecker\", \"true\"); %>");
				thisButtonString.append("{/WHEN}");
			}
		}

		boolean condition = false;
		// Version 1 always renders; otherwise only buttons or present items
		if (versionNumber == 1)
		{
			condition = true;
		}
		else
		{
			// For any version other than 1, the BUTTON form always renders, and ICON and URL forms
			// render only when pyPresent is "TRUE", ignoring case.
			condition = strButtonType.equalsIgnoreCase("BUTTON")
					|| isPresent.equalsIgnoreCase("TRUE");
		}
		// Figure out if we are inside Grid
		boolean isInsideGrid = false;

		if (condition)
		{
			java.lang.String strButtonAction = "";
			// Add and delete buttons take their target list from the enclosing section body,
			// reached by a fixed walk up the parents: cell, cells, row, rows, table, section body,
			// then its containing list, and two levels above that, the section rule page. Each
			// step assumes the parent exists.
			if (buttonType.equalsIgnoreCase("DELETEREPEAT")
					|| buttonType.equalsIgnoreCase("ADDREPEAT"))
			{
				// Walk up from the button to the enclosing section body and
				// section rule
				ClipboardProperty cp_pyCell = cp_thisButton.getParentProperty();
				ClipboardProperty cp_pyCells = cp_pyCell.getParentProperty();
				ClipboardProperty cp_pyRow = cp_pyCells.getParentProperty();
				ClipboardProperty cp_pyRows = cp_pyRow.getParentProperty();
				ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
				ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
				ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
				ClipboardProperty cp_parentSectionBody = cp_pySectionBody
						.getParentProperty();
				ClipboardProperty cp_sections = cp_parentSectionBody
						.getParentProperty().getParentProperty();
				ClipboardPage pg_sectionRule = cp_sections.getParentPage();
				java.lang.String strSectionClass = pg_sectionRule
						.getString("pyClassName");
				java.lang.String strPageListProperty = pg_pySectionBody
						.getString("pyPageListProperty");
				java.lang.String strPageListPropertyClass = pg_pySectionBody
						.getString("pyPageListPropertyClass");
				// The button counts as inside a grid only when the section body names a page-list
				// property and its containing list has exactly three entries.
				if (!strPageListProperty.equals("")
						&& cp_parentSectionBody.size() == 3)
				{
					isInsideGrid = true;
				}
				// With three entries, the page at index 2 is checked. If it is a REPEATING body
				// with direction RepeatGrid, Tree or TreeGrid, its list property and class replace
				// the section body's values and bFromGrid becomes true.
				if (cp_parentSectionBody.size() == 3)
				{
					ClipboardPage secondPage = cp_parentSectionBody
							.getPageValue(2);
					java.lang.String repeatDir = secondPage
							.getString("pyRepeatDirection");
					if (secondPage.getString("pyBodyType").equals("REPEATING")
							&& (repeatDir.equals("RepeatGrid")
									|| repeatDir.equals("Tree")
									|| repeatDir.equals("TreeGrid")))
					{
						strPageListProperty = secondPage
								.getString("pyPageListProperty");
						strPageListPropertyClass = secondPage
								.getString("pyPageListPropertyClass");
						bFromGrid = true;
					}
				}
				// In a three-entry layout outside a grid, the tooltip is replaced by a
				// .pyActionPrompt lookup of the plain tooltip, which overrides the delete-row
				// tooltip built earlier.
				if (cp_parentSectionBody.size() == 3 && !isInsideGrid)
				{
					l_tooltip = "<pega:lookup property =\".pyActionPrompt\" value=\""
							+ tooltip + "\"/>";
				}
				if ("ADDREPEAT".equals(buttonType))
				{
					buttonId = "RLAdd";
				}
				boolean bPageGroup = false;
				boolean bValueList = false;
				// The dictionary mode of the list property chooses the page-group, value-list or
				// page-list scripts. An unknown class is logged and then treated as a page list,
				// and so is a property the class does not define.
				ClassInfo classInfo = tools.getDictionary().getClassInfo(
						strSectionClass);
				if (classInfo != null)
				{
					ImmutablePropertyInfo propertyInfo = classInfo
							.getImmutableTerminalPropertyInfo(strPageListProperty);
					if (propertyInfo != null)
					{
						if (propertyInfo.isModePageGroup())
						{
							bPageGroup = true;
						}
						else if (propertyInfo.isModeStringList())
						{
							bValueList = true;
						}
					}
				}
				else
				{
					oLog.error("Class info is null for " + strSectionClass);
				}
				java.lang.String strAppendActivity = pg_pySectionBody
						.getString("pyAppendActivity");
				java.lang.String strDeleteActivity = pg_pySectionBody
						.getString("pyDeleteActivity");
				// Inside a grid, a configured append or delete activity is dropped when the grid
				// flags say it does not exist, so the defaults below take over.
				if (isInsideGrid)
				{
					if (pg_pySectionBody.getString("pyGridAppendActivityExists")
							.equals("false"))
					{
						strAppendActivity = "";
					}
					if (pg_pySectionBody.getString("pyGridDeleteActivityExists")
							.equals("false"))
					{
						strDeleteActivity = "";
					}
				}
				// Default append activity by list kind; for example, a value-list property with no
				// configured activity uses AppendToValueList.
				if (strAppendActivity.equals(""))
				{
					if (bPageGroup)
					{
						strAppendActivity = "AppendToPageGroup";
					}
					else if (bValueList)
					{
						strAppendActivity = "AppendToValueList";
					}
					else
					{
						strAppendActivity = "AppendToPageList";
					}
				}
				// Deletion has no value-list variant, so value lists fall through to
				// RemoveFromPageList.
				if (strDeleteActivity.equals(""))
				{
					if (bPageGroup)
					{
						strDeleteActivity = "RemoveFromPageGroup";
					}
					else
					{
						strDeleteActivity = "RemoveFromPageList";
					}
				}
				java.lang.String strIndexCode;
				java.lang.String strDeleteIndexCode;
				java.lang.String strPageNameCode;
				// Row-reference code for the two syntaxes. With PartialRefresh "true", the element
				// itself (this) is passed; a page group passes its pxSubscript; otherwise the
				// active page's indexOf is passed.
				if (aUseJSPSyntax)
				{
					strIndexCode = "'<pega:getSaved name=\"index\"/>'";
					if ("true".equals(tools.getParamValue("PartialRefresh")))
					{
						strDeleteIndexCode = "this";
					}
					else if (bPageGroup)
					{
						strDeleteIndexCode = "'<%= String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\"))%>'";
					}
					else
					{
						strDeleteIndexCode = "'<%= String.valueOf(tools.getActive().indexOf())%>'";
					}
					strPageNameCode = "<%= tools.getPrimaryPage().getName() %>";
				}
				else
				{
					strIndexCode = "'{$SAVE(index)}'";
					if ("true".equals(tools.getParamValue("PartialRefresh")))
					{
						strDeleteIndexCode = "this";
					}
					else if (bPageGroup)
					{
						strDeleteIndexCode = "'{% String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")) %}'";
					}
					else
					{
						strDeleteIndexCode = "'{% String.valueOf(tools.getActive().indexOf()) %}'";
					}
					strPageNameCode = "{%tools.getPrimaryPage().getName()%}";
				}
				// The checks run in order, so the later one wins. With PartialRefresh "true" and
				// bFromGrid false, the index ends up '' rather than this.
				if (buttonType.equalsIgnoreCase("ADDREPEAT"))
				{
					if ("true".equals(tools.getParamValue("PartialRefresh")))
					{
						strIndexCode = "this";
					}
					if (!bFromGrid)
					{
						strIndexCode = "''";
					}
					// A page group is appended through a subscript prompt and needs no index;
					// other lists call AppendToList with the index code. Both receive the filtered
					// PartialRefresh value as their last argument.
					if (bPageGroup)
					{
						strButtonAction = "javascript:setUserStart('ShowSubscriptPrompt');ShowSubscriptPrompt";
						strButtonAction = strButtonAction + "('"
								+ strPageListProperty + "', '"
								+ strPageListPropertyClass + "','"
								+ strPageNameCode + "', '" + strAppendActivity
								+ "', event, '"
								+ StringUtils.crossScriptingFilter(tools
										.getParamValue("PartialRefresh"))
								+ "')";
					}
					else
					{
						strButtonAction = "javascript:setUserStart('AppendToList');AppendToList";
						strButtonAction = strButtonAction + "('"
								+ strPageListProperty + "', '"
								+ strPageListPropertyClass + "',"
								+ strIndexCode + ", '" + strPageNameCode
								+ "', '" + strAppendActivity + "', event, '"
								+ StringUtils.crossScriptingFilter(tools
										.getParamValue("PartialRefresh"))
								+ "')";
					}
					// For a button reached from a grid whose repeat direction is not Horizontal,
					// the add action is cleared and the element gets an empty onclick.
					if (bFromGrid && !bHorizontal)
					{
						strButtonAction = "";
					}
				}
				else
				{
					if (bPageGroup)
					{
						strButtonAction = "javascript:setUserStart('RemoveFromGroup');RemoveFromGroup";
					}
					else
					{
						strButtonAction = "javascript:setUserStart('RemoveFromList');RemoveFromList";
					}
					// Delete scripts take the list property, the row reference, the page name, the
					// activity and the filtered PartialRefresh value, in that order.
					strButtonAction = strButtonAction + "('"
							+ strPageListProperty + "', " + strDeleteIndexCode
							+ ", '" + strPageNameCode + "', '"
							+ strDeleteActivity + "', event, '"
							+ StringUtils.crossScriptingFilter(tools
									.getParamValue("PartialRefresh"))
							+ "')";
					if (bFromGrid && !bHorizontal)
					{
						strButtonAction = "";
					}
				}
			}
			else if (!buttonType.equalsIgnoreCase("CUSTOM"))
			{
				// Every other non-CUSTOM type takes its script from the table built above.
				strButtonAction = buttonActions.getString(buttonType);
			}
			else
			{
				// A CUSTOM button starts from the raw pyAction value. Unless
				// pyPassCurrentParameterPage is "true", the entries of the pyActionParams page are
				// appended as name=value pairs.
				java.lang.String strAction = action;
				if (!(passCurrentParams.equalsIgnoreCase("true")))
				{
					com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_actionParams = pg_thisButton
							.getProperty("pyActionParams");
					com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_actionParams = cp_actionParams
							.getPageValue();
					Collection propertiesCollection = pg_actionParams
							.values();
					Iterator propertiesIter = propertiesCollection.iterator();
					if (aUseJSPSyntax)
					{
						// In JSP syntax, the URL is assembled at render time in the saved value
						// "url": it starts with the action, and each parameter adds "&name=" and
						// then its value. pyTempPlaceHolder entries are skipped.
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t <pega:save name=\"url\" value =\""
										+ action + "\"/>");
						while (propertiesIter.hasNext())
						{
							com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisProperty = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) propertiesIter
									.next();
							java.lang.String propertyName = cp_thisProperty
									.getName();
							java.lang.String propertyValue = cp_thisProperty
									.getStringValue();
							if (!(propertyName.equalsIgnoreCase("pyTempPlaceHolder")))
							{
								thisButtonString
										.append("<pega:save name=\"url\" append=\"&"
												+ propertyName + "=\"/>");
								if (isLiteralValue(propertyValue))
								{

									// remove quotes from property value
									if (propertyValue.length() > 1
											&& propertyValue.charAt(0) == '"'
											&& propertyValue.charAt(propertyValue
													.length() - 1) == '"')
									{
										propertyValue = propertyValue
												.substring(
														1,
														propertyValue
																.length()
																- 1);
									}

									thisButtonString
											.append("<pega:save name=\"url\" append=\""
													+ propertyValue + "\"/>");
								}
								else
								{
									// A non-literal value is appended by reference, so it is
									// resolved from the clipboard when the page renders rather
									// than copied now.
									thisButtonString
											.append("<pega:save name=\"url\" appendRef=\""
													+ propertyValue + "\"/>");
								}
							}
						}
						// At render time, the saved URL is used raw when URL encryption is on and
						// filtered otherwise, and then the step page reference is appended.
						strAction = "<%= (pzAuto.isURLEncryptionEnabled()?tools.getSaveValue(\"url\"):StringUtils.crossScriptingFilter(tools.getSaveValue(\"url\"))) +\"&pzPrimaryPageName=\"+tools.getStepPage().getReference() %>";
					}
					else
					{
						while (propertiesIter.hasNext())
						{
							com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisProperty = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) propertiesIter
									.next();
							java.lang.String propertyName = cp_thisProperty
									.getName();
							java.lang.String propertyValue = cp_thisProperty
									.getStringValue();
							try
							{
								// In brace syntax, each value is URL-encoded now unless it
								// contains "PEGA:" in any case. If encoding fails, the failure is
								// logged and the raw value is kept.
								if (propertyValue.toUpperCase().indexOf("PEGA:") < 0)
									propertyValue = java.net.URLEncoder
											.encode(propertyValue);
							}
							catch (Exception e)
							{
								oLog.info(propertyValue
										+ " could not be encoded "
										+ e.getMessage());
							}

							// Encoded braces are restored so that brace directives survive
							// encoding. For example, {$x} encodes to %7B%24x%7D and comes back as
							// {%24x}.
							propertyValue = replaceEncodedOpenBrace(
									propertyValue, "%7B", "{");
							propertyValue = replaceEncodedCloseBrace(
									propertyValue, "%7D", "}");
							strAction = strAction + "&" + propertyName + "="
									+ propertyValue;
						}
						strAction = strAction
								+ "&pzPrimaryPageName={%tools.getPrimaryPage().getName()%}";
					}
				}
				else
				{
					// When the current parameter page is passed on, only the step page reference
					// is added to the action.
					if (aUseJSPSyntax)
					{
						strAction = strAction
								+ "<%= \"&pzPrimaryPageName=\"+tools.getStepPage().getReference()%>";
					}
					else
					{
						strAction = strAction
								+ "&pzPrimaryPageName={%tools.getStepPage().getReference()%}";
					}
				}

				// How the custom action completes. SEPARATEWINDOW opens a popup and FRAME points a
				// named parent frame at the URL; otherwise the action replaces content without
				// submitting when pyNoFormSubmit is set, and submits the form in every remaining
				// case. An empty pyAction skips the first two choices even if one of them was
				// chosen.
				if (actionComplete.equalsIgnoreCase("SEPARATEWINDOW")
						&& !(action.equals("")))
				{
					// For example, an empty height and width give a popup sized '82' by '80'.
					if (windowHeight.equals(""))
						windowHeight = DEFAULT_WINDOW_HEIGHT;
					if (windowWidth.equals(""))
						windowWidth = DEFAULT_WINDOW_WEIGHT;
					strButtonAction = "setUserStart('customActivityInPopup');customActivityInPopup(pxReqURI"
							+ "+'?pyActivity="
							+ strAction
							+ "','"
							+ windowHeight
							+ "','" + windowWidth + "',event)";
				}
				else if (actionComplete.equalsIgnoreCase("FRAME")
						&& !(action.equals("")))
				{
					java.lang.String strSrc = null;
					if (aUseJSPSyntax)
					{
						strSrc = "<%= tools.findPage(\"pxRequestor\").getString(\"pxReqURI\") %>?pyActivity="
								+ strAction;
					}
					else
					{
						strSrc = "{% getPage(\"pxRequestor\").getProperty(\"pxReqURI\").getValue()%}?pyActivity="
								+ strAction
								+ "&pzPrimaryPageName={%tools.getPrimaryPage().getName()%}";
					}
					// targetName is inserted as given, so the frame must be reachable as a
					// property of the parent window.
					strButtonAction = "parent." + targetName + ".location='"
							+ strSrc + "'";
				}
				else if (bNoFormSubmit)
				{
					strButtonAction = "setUserStart('replace');pega.u.d.replace('pyActivity="
							+ strAction + "',event)";
				}
				else
				{
					strButtonAction = "setUserStart('doFormSubmit');doFormSubmit('pyActivity="
							+ strAction;

					// When localizing, paramCaption is translated only to test whether it is
					// empty; the escaped caption prepared earlier is what goes into the script.
					// Without localization, the trimmed caption goes in as it is.
					if (bLocalize)
						paramCaption = tools.getLocalizedTextForString(
								"pyStatusLabel", paramCaption);

					if (!(paramCaption.equals("")))
					{
						if (bLocalize)
							strButtonAction += "',this,'" + l_caption_escape
									+ "',event)";
						else
							strButtonAction += "',this,'" + paramCaption
									+ "',event)";
					}
					else
					{
						// With an empty caption, doFormSubmit gets empty element and label
						// arguments.
						strButtonAction += "','','',event)";
					}
				}
			}

			// here strbuttonaction will store the code (without quotes) for
			// onClick event call

			// We are done generating strButtonAction
			// Quote the action for use as an onclick attribute, except for links
			if (!strButtonType.equalsIgnoreCase("URL"))
				strButtonAction = "\"" + strButtonAction + "\"";

			// Only render local action buttons that pass the local action
			// security check
			if (buttonType.equalsIgnoreCase("LOCALACTION"))
			{
				// Opens a security test around a local action button, combined with an exception
				// for previewing a visualized rule; the matching close is appended at the very end
				// of the render block.
				thisButtonString
						.append("<pega:when java=\"<%= pega_procom_pegaprocomutilities.checkLocalActionSecurity(tools.getPrimaryPage().getTopLevelPage(),tools.findPage(\"newAssignPage\"),\""
								+ strLocalAction
								+ "\") || (\"ruletoVisualize\".equals(tools.getParamValue(\"pzPrimaryPageName\")) && (\"PREVIEW\".equals(tools.getParamValue(\"category\"))) ) %>\">");
			}
			boolean addedPrivilege = false;
			// Opens the privilege wrapper. With pyWhenNotPrivilege DISABLE, a pega:choose is
			// opened first so that a disabled copy can be placed in its otherwise branch further
			// down.
			if (!privilege.equals(""))
			{
				if (aUseJSPSyntax)
				{
					if (whenNotPrivilege.equalsIgnoreCase("DISABLE"))
					{
						thisButtonString.append("<pega:choose>");
					}
					thisButtonString
							.append("<pega:when java=\"<%= pega_rules_default.ValidatePrivileges(tools, \""
									+ privilege
									+ "\", \"\", tools.getPrimaryPage()) %>\">");
				}
				else
				{
					java.lang.String privilegeCondition = "{% pega_rules_default.HavePrivilege(this,\""
							+ privilege
							+ "\", \"\", getPrimaryPage()) %}";
					thisButtonString.append("{WHEN " + privilegeCondition
							+ "}");
				}
				addedPrivilege = true;
			}

			// Add and delete buttons outside a grid only render when input is enabled; this
			// wrapper is closed after the visibility wrappers.
			if (!isInsideGrid
					&& (buttonType.equalsIgnoreCase("DELETEREPEAT") || buttonType
							.equalsIgnoreCase("ADDREPEAT")))
			{
				if (aUseJSPSyntax)
				{
					thisButtonString.append("<pega:when test=\"$input-enabled\">");
				}
				else
				{
					thisButtonString.append("{when $input-enabled}");
				}
			}

			boolean addedVisibleWhen = false;
			// When the cell marks its visible or read-only condition as client-evaluated, the
			// condition becomes a div evaluated in the browser. ALWAYS visibility drops the
			// visible condition, and a cell that is not read-only drops the read-only condition;
			// the div is written only if one of the two remains.
			if (((isReadOnly && !strReadOnlyWhen.equals("")) && bIsClientROWhen_Cell)
					|| (!visibleWhen.equals("") && bIsClientWhen_Cell))
			{
				if (strVisible.equals("ALWAYS"))
				{
					visibleWhen = "";
				}
				if (!isReadOnly)
				{
					strReadOnlyWhen = "";
				}
				if (!(visibleWhen.equals("") && strReadOnlyWhen.equals("")))
				{
					generateClientWhenDiv(thisButtonString, visibleWhen,
							strReadOnlyWhen, false, false, "");
				}
			}
			else if ((!visibleWhen.equals("")) && !strVisible.equals("ALWAYS"))
			{
				// Otherwise a non-empty pyVisibleWhen becomes a server-side when, escaped for the
				// JSP test attribute. ALWAYS visibility on the cell suppresses it.
				if (aUseJSPSyntax)
				{
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:when test=\""
									+ com.lanritec.belvarex.pub.util.StringUtils
											.escapeIntoJavaString(visibleWhen)
									+ "\">");
				}
				else
				{
					thisButtonString.append("\n\t\t\t\t\t\t\t\t{WHEN "
							+ visibleWhen + "}");
				}
				addedVisibleWhen = true;
			}

			// The button form is a three-cell table whose side cells forward clicks to the button
			// through fireButtonClick, so the rounded edges react like the middle.
			if (strButtonType.equalsIgnoreCase("BUTTON"))
			{

				thisButtonString.append(hiddenCaptionString.toString());
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t<table class='buttonMainTable' border='0' cellspacing='0' cellpadding='0' id='' >");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t<tr>");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t\t<td class='buttonTdLeft' onclick='if(pega.u.d) pega.u.d.fireButtonClick(this.parentNode);'><div class=\"buttonLeftContent\"><div class=\"buttonLeftContentInner\">&nbsp;</div></div></td>");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t\t<td class='buttonTdMiddle'>");

				// A read-only cell with a read-only condition in JSP syntax gets both a disabled
				// and an enabled copy, chosen at render time. A read-only cell without that
				// condition gets a disabled button with no onclick.
				if (isReadOnly && !strReadOnlyWhen.equals("")
						&& aUseJSPSyntax)
				{
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:choose>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:when test=\""
									+ com.lanritec.belvarex.pub.util.StringUtils
											.escapeIntoJavaString(strReadOnlyWhen)
									+ "\">");
					// The opening tag is left unclosed here so the shared code below can add
					// BUTTONTYPE before the tag is closed.
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t\t\t\t<button "
									+ attributeString
									+ " type='button'  id='"
									+ buttonId
									+ "' class='buttonTdButton' alt='"
									+ l_tooltip
									+ "'  title='"
									+ l_tooltip
									+ "' PEGA_VERSION='HTMLPROPERTY' disabled onclick="
									+ strButtonAction);
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:when>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:otherwise>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t\t\t\t<button "
									+ attributeString
									+ " type='button'  id='"
									+ buttonId
									+ "' class='buttonTdButton' alt='"
									+ l_tooltip
									+ "'  title='"
									+ l_tooltip
									+ "' PEGA_VERSION='HTMLPROPERTY' onclick="
									+ strButtonAction);
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:otherwise>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:choose>");
				}
				else
				{
					if (isReadOnly)
					{

						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t\t\t\t<button "
										+ attributeString
										+ " type='button'  id='"
										+ buttonId
										+ "' class='buttonTdButton' disabled alt='"
										+ l_tooltip
										+ "'  title='"
										+ l_tooltip
										+ "' PEGA_VERSION='HTMLPROPERTY'");
					}
					else if (buttonId.equals("RLAdd")
							|| buttonId.equals("RLDel"))
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t\t\t\t<button "
										+ attributeString
										+ " type='button' id='"
										+ buttonId
										+ "' class='buttonTdButton' alt='"
										+ l_tooltip
										+ "'  title='"
										+ l_tooltip
										+ "' PEGA_VERSION='HTMLPROPERTY' onclick="
										+ strButtonAction);
					}
					else
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t\t\t\t<button "
										+ attributeString
										+ " type='button' class='buttonTdButton' alt='"
										+ l_tooltip
										+ "'  title='"
										+ l_tooltip
										+ "' PEGA_VERSION='HTMLPROPERTY' onclick="
										+ strButtonAction);
					}
				}
				// Submit-style types are marked BUTTONTYPE SUBMIT; pyButtonType is compared
				// case-sensitively here, unlike the case-insensitive checks elsewhere.
				if (buttonType.equals("CONTENTS")
						|| buttonType.equals("UPDATE")
						|| buttonType.equals("LOCALACTION")
						|| buttonType.equals("ADDNEWWORK")
						|| buttonType.equals("GETNEXTWORK")
						|| buttonType.equals("FINISHASSIGNMENT")
						|| buttonType.equals("REVIEW")
						|| buttonType.equals("SHOWREOPEN")
						|| buttonType.equals("REOPEN")
						|| buttonType.equals("ENABLEACTION")
						|| buttonType.equals("SAVE"))
				{
					thisButtonString.append(" BUTTONTYPE =\"SUBMIT\" ");
				}
				// Closes the opening tag and writes the caption chosen above as the button
				// content.
				thisButtonString.append("> " + l_caption + "</button>");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t\t\t</td>");

				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t\t\t<td class='buttonTdRight' onclick='if(pega.u.d) pega.u.d.fireButtonClick(this.parentNode);'><div class=\"buttonRightContent\"><div class=\"buttonRightContentInner\">&nbsp;</div></div></td>");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t\t</tr>");
				thisButtonString
						.append("\n\t\t\t\t\t\t\t\t\t</table>&nbsp;");
			}
			else if (strButtonType.equalsIgnoreCase("ICON"))
			{
				// The expand/collapse icon is written complete in one go. It starts with
				// isExpanded false, and its hover handlers add and remove an _on suffix on the
				// class stored in buttonClass.
				if (buttonType.equals("EXPANDCOLLAPSE"))
				{
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<button type='button' onkeypress=\"event.cancelBubble=true;\" onclick="
									+ strButtonAction
									+ " buttonClass='"
									+ CSSClass
									+ "' class='"
									+ CSSClass
									+ "' isExpanded='false' id='expandIcon' alt='"
									+ l_tooltip
									+ "' title='"
									+ l_tooltip
									+ "' isIcon='true' onmouseover=\"this.className+='_on'\" onmouseout=\"this.className=this.getAttribute('buttonClass')\"></button>&nbsp;");
				}
				else
				{
					// Other icons follow the same read-only choice as the button form. Disabled
					// copies use the class with a _disabled suffix and a disabled-button title,
					// and the render-time variant keeps the real tooltip in tempTitle.
					if (isReadOnly && !strReadOnlyWhen.equals("")
							&& aUseJSPSyntax)
					{
						thisButtonString
								.append("<pega:choose>");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<pega:when test=\""
										+ com.lanritec.belvarex.pub.util.StringUtils
												.escapeIntoJavaString(strReadOnlyWhen)
										+ "\">");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button type='button' id='"
										+ buttonId
										+ "' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " disabled class='"
										+ CSSClass
										+ "_disabled' alt='<pega:include name=\"HarnessString_ButtonDisabled\"/>'  title='<pega:include name=\"HarnessString_ButtonDisabled\"/>' tempTitle='"
										+ l_tooltip
										+ "' isIcon='true' onmouseover=\"this.className='"
										+ CSSClass
										+ "_on'\" onmouseout=\"this.className='"
										+ CSSClass
										+ "'\"");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t</pega:when>");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<pega:otherwise>");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button type='button' id='"
										+ buttonId
										+ "' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " class='"
										+ CSSClass
										+ "' alt='"
										+ l_tooltip
										+ "' title='"
										+ l_tooltip
										+ "' isIcon='true' onmouseover=\"this.className='"
										+ CSSClass
										+ "_on'\" onmouseout=\"this.className='"
										+ CSSClass + "'\"");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t</pega:otherwise>");
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t</pega:choose>");
					}
					else
					{
						if (isReadOnly)
						{
							thisButtonString
									.append("\n\t\t\t\t\t\t\t\t<button type='button' id='"
											+ buttonId
											+ "' onkeypress=\"event.cancelBubble=true;\" onclick="
											+ strButtonAction
											+ " disabled class='"
											+ CSSClass
											+ "_disabled' alt='<pega:include name=\"HarnessString_ButtonDisabled\"/>' title='<pega:include name=\"HarnessString_ButtonDisabled\"/>' isIcon='true'");
						}
						else
						{
							thisButtonString
									.append("\n\t\t\t\t\t\t\t\t<button type='button' id='"
											+ buttonId
											+ "' onkeypress=\"event.cancelBubble=true;\" onclick="
											+ strButtonAction
											+ " class='"
											+ CSSClass
											+ "' alt='"
											+ l_tooltip
											+ "' title='"
											+ l_tooltip
											+ "' isIcon='true' onmouseover=\"this.className='"
											+ CSSClass
											+ "_on'\" onmouseout=\"this.className='"
											+ CSSClass + "'\"");
						}
					}
					if (buttonType.equals("CONTENTS")
							|| buttonType.equals("UPDATE")
							|| buttonType.equals("LOCALACTION")
							|| buttonType.equals("ADDNEWWORK")
							|| buttonType.equals("GETNEXTWORK")
							|| buttonType.equals("FINISHASSIGNMENT")
							|| buttonType.equals("REVIEW")
							|| buttonType.equals("SHOWREOPEN")
							|| buttonType.equals("REOPEN")
							|| buttonType.equals("ENABLEACTION")
							|| buttonType.equals("SAVE"))
					{
						thisButtonString.append(" BUTTONTYPE =\"SUBMIT\" ");
					}
					// Closes the icon tag as an empty button; any BUTTONTYPE marker was added just
					// before.
					thisButtonString.append("></button>&nbsp;");
				}
			}
			else if (strButtonType.equalsIgnoreCase("URL"))
			{
				java.lang.String strButtonActionAnchor = ""; // if you need
																// "onClick" of
																// anchor tag
																// add events
																// to this
																// string
				strButtonActionAnchor = strButtonAction + ";return false;"; // add
																			// these
																			// characters
																			// for
																			// successful
																			// onclick
																			// action
				if (isReadOnly && !strReadOnlyWhen.equals("")
						&& aUseJSPSyntax)
				{
					thisButtonString
							.append("<pega:choose>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:when test=\""
									+ com.lanritec.belvarex.pub.util.StringUtils
											.escapeIntoJavaString(strReadOnlyWhen)
									+ "\">");

					// The disabled copy puts the script in onclick_func instead of onclick, so a
					// click runs nothing.
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<a "
									+ attributeString
									+ " disabled style = \""
									+ strInlineStyle
									+ "\" onkeypress=\"event.cancelBubble=true;\" href=\"#\" onclick_func=\""
									+ strButtonActionAnchor + "\" "
									+ " title='" + l_tooltip + "' >"
									+ l_caption + "</a>&nbsp;");

					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:when>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<pega:otherwise>");

					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<a "
									+ attributeString
									+ " style = \""
									+ strInlineStyle
									+ "\" onkeypress=\"event.cancelBubble=true;\" href=\"#\" onclick=\""
									+ strButtonActionAnchor + "\" "
									+ " title='" + l_tooltip + "' >"
									+ l_caption + "</a>&nbsp;");

					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:otherwise>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:choose>");
				}
				else
				{
					if (isReadOnly)
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<a "
										+ attributeString
										+ " disabled style = \""
										+ strInlineStyle
										+ "\" href=\"#\" >"
										+ l_caption + "</a>&nbsp;");
					}
					else if (buttonId.equals("RLAdd")
							|| buttonId.equals("RLDel"))
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<a "
										+ attributeString
										+ " id='"
										+ buttonId
										+ "' style = \""
										+ strInlineStyle
										+ "\" onkeypress=\"event.cancelBubble=true;\" href=\"#\" onclick=\""
										+ strButtonActionAnchor + "\" "
										+ " title='" + l_tooltip + "' >"
										+ l_caption + "</a>&nbsp;");
					}
					else
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<a "
										+ attributeString
										+ " style = \""
										+ strInlineStyle
										+ "\" onkeypress=\"event.cancelBubble=true;\" href=\"#\" onclick=\""
										+ strButtonActionAnchor + "\" "
										+ " title='" + l_tooltip + "' >"
										+ l_caption + "</a>&nbsp;");
					}
				}
			}

			// Wrappers are closed in reverse order of opening: the client-side div or the
			// visibility when first, then the input-enabled when, then the privilege wrapper, and
			// finally the local-action check.
			if (((isReadOnly && !strReadOnlyWhen.equals("")) && bIsClientROWhen_Cell)
					|| (!visibleWhen.equals("") && bIsClientWhen_Cell))
			{
				thisButtonString.append("\n\t\t\t\t\t\t\t\t</div>");
			}
			else if (addedVisibleWhen)
			{
				if (aUseJSPSyntax)
				{
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</pega:when>");
				}
				else
				{
					thisButtonString.append("\n\t\t\t\t\t\t\t\t{/WHEN}");
				}
			}
			//
			// Handle consolidated the add and delete when
			// conditions
			//
			if (!isInsideGrid
					&& (buttonType.equalsIgnoreCase("DELETEREPEAT") || buttonType
							.equalsIgnoreCase("ADDREPEAT")))
			{
				// Closes the input-enabled wrapper that was opened for add and delete buttons
				// outside a grid.
				if (aUseJSPSyntax)
				{
					thisButtonString.append("</pega:when>");
				}
				else
				{
					thisButtonString.append("{/when}");
				}
			}
			//
			// Handle the "when not privilege" section after all other "whens"
			// but before the corollary "/whens"
			//
			if (!whenNotPrivilege.equals("") && addedPrivilege
					&& whenNotPrivilege.equalsIgnoreCase("DISABLE"))
			{
				// For DISABLE, the privileged copy's when is closed and an otherwise (or {ELSE})
				// branch is opened. That branch holds a disabled copy of the same form; it keeps
				// the onclick script but carries the disabled attribute.
				if (aUseJSPSyntax)
				{
					thisButtonString.append("\n\t\t\t\t\t\t\t\t</pega:when>");
					thisButtonString.append("\n\t\t\t\t\t\t\t\t<pega:otherwise>");
				}
				else
				{
					thisButtonString.append("\n\t\t\t\t\t\t\t\t{ELSE}");
				}
				// The disabled button copy uses nested spans instead of the three-cell table used
				// by the enabled button.
				if (strButtonType.equalsIgnoreCase("BUTTON"))
				{
					if (aUseJSPSyntax)
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button "
										+ attributeString
										+ " type='button' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " disabled title='<pega:include name=\"HarnessString_ButtonDisabled\"/>'>");
					}
					else
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button "
										+ attributeString
										+ " type='button' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " disabled title='{include HarnessString_ButtonDisabled}'>");
					}
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<span class='buttonLeft'></span>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<span class='buttonMiddle'>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<span class='buttonText'>"
									+ l_caption + "</span>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</span>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<span class='buttonRight'></span>");
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t</button>");
				}
				else if (strButtonType.equalsIgnoreCase("ICON"))
				{
					if (aUseJSPSyntax)
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button type='button' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " disabled class='"
										+ CSSClass
										+ "_disabled' title='<pega:include name=\"HarnessString_ButtonDisabled\"/>' isIcon='true'></button>");
					}
					else
					{
						thisButtonString
								.append("\n\t\t\t\t\t\t\t\t<button type='button' onkeypress=\"event.cancelBubble=true;\" onclick="
										+ strButtonAction
										+ " disabled class='"
										+ CSSClass
										+ "_disabled' title='{include HarnessString_ButtonDisabled}' isIcon='true'></button>");
					}
				}
				else if (strButtonType.equalsIgnoreCase("URL"))
				{
					thisButtonString
							.append("\n\t\t\t\t\t\t\t\t<a "
									+ attributeString
									+ " onkeypress=\"event.cancelBubble=true;\" href=\"javascript:"
									+ "void(0);"
									+ "\" disabled"
									+ " title='"
									+ l_tooltip
									+ "' >"
									+ l_caption + "</a>&nbsp;");
				}
			}

			// When not privilege section ends
			if (addedPrivilege)
			{
				// Closes the privilege wrapper to match how it was opened: otherwise and choose
				// for DISABLE in JSP syntax, a plain when in other JSP cases, and {/WHEN} in brace
				// syntax.
				if (aUseJSPSyntax)
				{
					if (whenNotPrivilege.equalsIgnoreCase("DISABLE"))
					{
						thisButtonString.append("</pega:otherwise>");
						thisButtonString.append("</pega:choose>");
					}
					else
					{
						thisButtonString.append("</pega:when>");
					}
				}
				else
				{
					thisButtonString.append("{/WHEN}");
				}

			}

			if (buttonType.equalsIgnoreCase("LOCALACTION"))
			{
				thisButtonString.append("</pega:when>");
			}

		}

		// The caller owns the returned buffer; hiddenCaptionString was taken from the buffer
		// factory and its text is only copied into this result.
		return thisButtonString;
	}

	/**
	 * Rule identity: index 0 is the function name, index 2 the version label and index 4 the
	 * ruleset name; the lookup below reads indexes 4 and 2.
	 */
	private static final java.lang.String[] pzMetadataString = {
			"GenerateButton",
			"RULE-UTILITY-FUNCTION HARNESS GENERATEBUTTON--(CLIPBOARDPROPERTY,STRING,BOOLEAN,INT,BOOLEAN) #20180713T133337.831 GMT",
			"08-01-01", "20180713T133337.831 GMT", "Pega-UIEngine", "Final"};

	/**
	 * Returns the shared static array itself.
	 */
	public final java.lang.String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Gets the ruleset for the unqualified version label.
	 * <P>
	 * Returns the ruleset name and version of this rule.
	 * </P>
	 * 
	 * @return the ruleset and version label
	 */
	public static java.lang.String[] getRuleSetForUnqualifiedVersion()
	{
		// The result is ordered ruleset name first, then version label.
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}
	/**
	 * Helper pattern shared by every linked function below. Each helper owns one slot in
	 * CallSiteLinkage.cells (this one uses slot 0) and links on first use through the bootstrap
	 * handle. A LinkageError during linking is stored in the slot, so every later call rethrows
	 * the same error instead of retrying. invokeExact needs the exact static types, hence the
	 * casts, and any throwable from the target is rethrown unchanged through pass.
	 */
	private static String pzCSSAddpx(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"pzCSSAddpx",
						MethodType.methodType(String.class, String.class),
						"pega_uiengine_pzcssengine",
						"pzCSSAddpx--(String)");
				callSiteLinkage = CallSiteLinkage.keep(0, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(0, null, e);
			}
		try
		{
			return (String) ((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * One cached linkage result: either a value (a call site or a method handle) or the
	 * LinkageError raised while producing it, never both.
	 */
	private static final class CallSiteLinkage
	{
		/**
		 * Fourteen slots: slot 0 is pzCSSAddpx, slot 1 the bootstrap handle, and slots 2 to 13 one
		 * each for the remaining helpers, in source order.
		 */
		private static final AtomicReferenceArray<CallSiteLinkage> cells;

		private final Object value;
		private final LinkageError error;

		static
		{
			cells = new AtomicReferenceArray<>(14);
		}

		private CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, so when threads race to link, all of them
		 * keep the first stored entry. The returned entry may therefore differ from the one passed
		 * in.
		 */
		private static CallSiteLinkage keep(int i, Object value, LinkageError error)
		{
			cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
			return cells.get(i);
		}

		/**
		 * Rethrows the stored linkage error on every access, so a failed link keeps failing the
		 * same way.
		 */
		private Object get()
		{
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Requires a handle whose first parameter is a Lookup and which takes at least two
		 * parameters. It invokes the handle with the arguments and passes the result through an
		 * identity handle typed by args[2], which converts it to that class.
		 */
		private static Object constant(MethodHandle bootstrapMethodHandle, Object... args)
		{
			try
			{
				if (bootstrapMethodHandle.type().parameterCount() < 2 || bootstrapMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrapMethodHandle.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The arguments are the lookup, the function name, the expected MethodType and the
		 * remaining linkage strings. The result must be a CallSite whose target type equals
		 * args[2], the MethodType passed in. Errors pass through unchanged, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		private static Object site(MethodHandle bootstrapMethodHandle, Object... args)
		{
			try
			{
				Object callSite = bootstrapMethodHandle.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) callSite).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return callSite;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective failure to the matching linkage error; for example,
		 * NoSuchMethodException becomes NoSuchMethodError, and an unmatched type becomes
		 * IncompatibleClassChangeError. If the cause is already a LinkageError, that cause is
		 * returned unchanged.
		 */
		private static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();

			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		/**
		 * The cast to T is erased, so checked throwables escape without being declared. The
		 * RuntimeException return type only lets callers write throw pass(...) so the compiler
		 * sees the branch end.
		 */
		private static <T extends Throwable> RuntimeException pass(Throwable x) throws T
		{
			throw (T) x;
		}
	}
	/**
	 * Slot 1 caches the static linkFunction handle used by all the other helpers. A lookup failure
	 * is converted by failure and cached like any other linkage error.
	 */
	private static MethodHandle bootstrapHandle()
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = MethodHandles.lookup().findStatic(
						IdyLibraryCallLinkageHandler.class,
						"linkFunction",
						MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class));
				callSiteLinkage = CallSiteLinkage.keep(1, bootstrapMethodHandle, null);
			}
			catch (ReflectiveOperationException e)
			{
				callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(1, null, e);
			}
		return (MethodHandle) callSiteLinkage.get();
	}
	/**
	 * Slot 2: links the IsParam function of pega_procom_harness, taking a String and returning a
	 * boolean; here it tests the raw caption.
	 */
	private static boolean isParamCaption(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsParam",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsParam--(String)");
				callSiteLinkage = CallSiteLinkage.keep(2, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(2, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 3: links isLiteral from pega_rules_string and applies it to the caption after parameter
	 * substitution.
	 */
	private static boolean isLiteralCaption(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"isLiteral",
						MethodType.methodType(boolean.class, String.class),
						"pega_rules_string",
						"isLiteral--(String)");
				callSiteLinkage = CallSiteLinkage.keep(3, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(3, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 4 links the same IsParam function as slot 2 but caches it separately; it is applied to
	 * the substituted caption.
	 */
	private static boolean isParam(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsParam",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsParam--(String)");
				callSiteLinkage = CallSiteLinkage.keep(4, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(4, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 5: links IsNotJSP from pega_procom_harness and applies it to the substituted caption.
	 */
	private static boolean isNotJspCaption(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsNotJSP",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsNotJSP--(String)");
				callSiteLinkage = CallSiteLinkage.keep(5, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(5, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 6: links pzGenAKey from pega_uiengine_harness, which returns nothing; the caller reads
	 * the pzAKey and pzULabel parameters right after this call.
	 */
	private static void generateAKey(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"pzGenAKey",
						MethodType.methodType(void.class, String.class),
						"pega_uiengine_harness",
						"pzGenAKey--(String)");
				callSiteLinkage = CallSiteLinkage.keep(6, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(6, null, e);
			}
		try
		{
			((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 7: the same IsNotJSP function, applied to the untrimmed caption before the localization
	 * lookup is added.
	 */
	private static boolean isNotJspRawCaption(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsNotJSP",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsNotJSP--(String)");
				callSiteLinkage = CallSiteLinkage.keep(7, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(7, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 8: the same IsNotJSP function, used on the delete-row tooltip.
	 */
	private static boolean isNotJspTooltipLookup(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsNotJSP",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsNotJSP--(String)");
				callSiteLinkage = CallSiteLinkage.keep(8, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(8, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 9: the same IsNotJSP function, used on other tooltips.
	 */
	private static boolean isNotJspTooltip(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"IsNotJSP",
						MethodType.methodType(boolean.class, String.class),
						"pega_procom_harness",
						"IsNotJSP--(String)");
				callSiteLinkage = CallSiteLinkage.keep(9, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(9, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 10: the same isLiteral function as slot 3, used on custom action parameter values.
	 */
	private static boolean isLiteralValue(String aValue)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"isLiteral",
						MethodType.methodType(boolean.class, String.class),
						"pega_rules_string",
						"isLiteral--(String)");
				callSiteLinkage = CallSiteLinkage.keep(10, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(10, null, e);
			}
		try
		{
			return (boolean)((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aValue);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}

	/**
	 * Slot 11: links replaceAll from pega_rules_string with three String arguments; the caller
	 * passes "%7B" and "{".
	 */
	private static String replaceEncodedOpenBrace(String aString, String aRegex, String aReplacement)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"replaceAll",
						MethodType.methodType(String.class, String.class, String.class, String.class),
						"pega_rules_string",
						"replaceAll--(String,String,String)");
				callSiteLinkage = CallSiteLinkage.keep(11, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(11, null, e);
			}
		try
		{
			return (String) ((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aString, (String) aRegex, (String) aReplacement);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 12: the same replaceAll function, cached separately; the caller passes "%7D" and "}".
	 */
	private static String replaceEncodedCloseBrace(String aString, String aRegex, String aReplacement)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"replaceAll",
						MethodType.methodType(String.class, String.class, String.class, String.class),
						"pega_rules_string",
						"replaceAll--(String,String,String)");
				callSiteLinkage = CallSiteLinkage.keep(12, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(12, null, e);
			}
		try
		{
			return (String) ((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact((String) aString, (String) aRegex, (String) aReplacement);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
	/**
	 * Slot 13: links GenerateClientWhenDiv from pega_uiengine_harness, which appends its markup
	 * directly into the buffer it is given and returns nothing.
	 */
	private static void generateClientWhenDiv(StringBuffer aCompactedDisplay, String aVisibleWhen, String aReadOnlyWhen, boolean aIsFloatHeader, boolean aIsHidden, String aColumnIdent)
	{
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
		if (callSiteLinkage == null)
			try
			{
				MethodHandle bootstrapMethodHandle = bootstrapHandle();
				Object callSite = CallSiteLinkage.site(
						bootstrapMethodHandle,
						MethodHandles.lookup(),
						"GenerateClientWhenDiv",
						MethodType.methodType(
								void.class,
								StringBuffer.class,
								String.class,
								String.class,
								boolean.class,
								boolean.class,
								String.class),
						"pega_uiengine_harness",
						"GenerateClientWhenDiv--(StringBu92beb312cc361fe1d8c7b91e42c037d5");
				callSiteLinkage = CallSiteLinkage.keep(13, callSite, null);
			}
			catch (LinkageError e)
			{
				callSiteLinkage = CallSiteLinkage.keep(13, null, e);
			}
		try
		{
			((CallSite) callSiteLinkage.get()).getTarget()
					.invokeExact(
							(StringBuffer) aCompactedDisplay,
							(String) aVisibleWhen,
							(String) aReadOnlyWhen,
							(boolean) aIsFloatHeader,
							(boolean) aIsHidden,
							(String) aColumnIdent);
		}
		catch (Throwable fault)
		{
			throw CallSiteLinkage.pass(fault);
		}
	}
}
