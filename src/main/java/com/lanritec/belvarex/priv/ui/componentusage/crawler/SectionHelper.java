package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.Iterator;

/**
 * this crawls the code for usage of components on SECTIONs to report on v1 if found.
 */
class SectionHelper extends BaseHelper
{
	/**
	 * <b>INTERNAL USE ONLY</b>
	 * <p>
	 * enum for callback methods from iterateClipboard ...
	 */
	private enum ProcessorMethod
	{
		/** callback {@link #processSection(ClipboardPage, String, ClipboardPage)} with page as the section.
		 * the page passed may be the top-of-code section page or a LAYOUT cell page (which has the same structure). */
		SECTION,

		/** callback {@link #processSectionBody(ClipboardPage, String, ClipboardPage)} with page as the section body. */
		SECTIONBODY,

		/** callback {@link #processRow(ClipboardPage, String, ClipboardPage)} with page as the row. */
		ROW,

		/** callback {@link #processCell(ClipboardPage, String, ClipboardPage)} with page as the cell. */
		CELL
	}

	/** module version registration. */
	public static final String VERSION = ModuleVersion.register("$Id: SectionHelper.java 0 2019-10-10 14:59:51Z - $");

	/** a logger. */
	private static final LogHelper oLog = new LogHelper(SectionHelper.class);

	/** an associated action helper */
	private ActionHelper actionHelper = null;

	/** HarnessHelper in case this is a subsection that must be a Harness */
	private HarnessHelper harnessHelper = null;

	/** ruleParaHelper, looked up lazily */
	private RuleParaHelper ruleParaHelper = null;

	/** flowactionHelper, looked up lazily */
	private IDiscoveryHelper flowactionHelper = null;

	/** navruleHelper, looked up lazily */
	private IDiscoveryHelper navruleHelper = null;

	private boolean templatingOn = false;

	private HashMap ruleReferences = new HashMap ();


	/** {@inheritDoc} */
	@Override
	public void processByName(final String ruleClass, final String ruleName, final String callerRule)
	{
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ", " + callerRule + ")");
		// Rule-HTML-Section is the rule type the class and name pair is looked up under; the page
		// returned then goes to processCircumstancedInstances.
		ClipboardPage page = this.processByNameImpl(ruleClass, ruleName, "Rule-HTML-Section", callerRule);

		this.processCircumstancedInstances(page, ruleClass, callerRule, false);

		oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done. used count=" + this.store.getUsedCount());
	}

	/** {@inheritDoc} */
	@Override
	public void processByKey(final String pzInsKey)
	{
		oLog.info("processByKey(" + pzInsKey + ")");
		final ClipboardPage page = openRuleByKey(pzInsKey);

		// The class passed on is the opened rule's own pyClassName; a null page gives a null
		// class, and crawlPage then does nothing.
		this.crawlPage(page, (page == null ? null : page.getStringIfPresent("pyClassName")));
		oLog.info("processByKey(" + pzInsKey + ") ... done. used count=" + this.store.getUsedCount());
	}

	/** {@inheritDoc} <b>not</b> applicable for this class. */
	@Override
	public void processByName(final String aRuleName, final String aCallingRule)
	{
		// A section is looked up by class and name, so this one-key form only logs an error and
		// crawls nothing.
		oLog.error("processByName() called with 1 key");
	}

	@Override
	protected void crawlPage(final ClipboardPage rulePage, final String sectionClass)
	{
		if (rulePage != null)
		{
			// The helpers are fetched on the first crawl and kept for later ones; they must be set
			// before the walk below, because processSectionBody, processSimpleLayoutProps and
			// processCell call them without null checks.
			if (this.actionHelper == null)
			{
				this.actionHelper = (ActionHelper)this.helpFactory.getHelper("ActionHelper");
			}

			if (this.harnessHelper == null)
			{
				this.harnessHelper = (HarnessHelper)this.helpFactory.getHelper("HarnessHelper");
			}

			if (this.ruleParaHelper == null)
			{
				this.ruleParaHelper = (RuleParaHelper)this.helpFactory.getHelper("RuleParaHelper");
			}

			if (this.flowactionHelper == null)
			{
				this.flowactionHelper = this.helpFactory.getHelper("FlowactionHelper");
			}

			if (this.navruleHelper == null)
			{
				this.navruleHelper = this.helpFactory.getHelper("NavRuleHelper");
			}

			final String pzIK = rulePage.getStringIfPresent("pzInsKey");
			oLog.info("crawlPage() page=" + rulePage.getReference() + ", pzIK=" + pzIK + ", passed class=" + sectionClass);

			this.setUsed("Section", ComponentStore.ComponentCategory.RULE, rulePage);

			// only auto-generated sections are crawled
			if (rulePage.getBoolean("pyAutoHTML"))
			{
				// The rule page is both the page walked here and the rulePage carried down, which
				// supplies the pzInsKey and the page for P&C class lookups.
				this.processSections(rulePage, sectionClass, rulePage);
			}

			oLog.info("crawlPage() page=" + rulePage.getReference() + ", pzIK=" + pzIK + ") ... done");
		}
	}

	/**
	 * process &quot;pySections&quot; property value ...
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	private void processSections(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		// Reached from crawlPage with the rule page and from processCell with a LAYOUT cell page,
		// so page and rulePage differ in the second case.
		final String pzIK = rulePage.getStringIfPresent("pzInsKey");
		oLog.debug("processSections() page=" + page.getReference() + ", passed class=" + sectionClass + ", rule page pzIK=" + pzIK);

		// get from pySections
		this.iterateClipboardProperty(page, "pySections", ProcessorMethod.SECTION, sectionClass, rulePage);

		oLog.debug("processSections() ... done");
	}

	/**
	 * Process section.
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	private void processSection(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		oLog.debug("processSection() page=" + page.getReference() + ", passed class=" + sectionClass);

		// A page without pyContainerType is skipped whole, including its section body and header
		// table.
		if (page.getIfPresent("pyContainerType") != null)
		{
			final boolean pyIsMicroDC = page.getBoolean("pyIsMicroDC");
			final String pyDCMode = page.getStringIfPresent("pyDCMode");
			final String pyTemplateType = page.getStringIfPresent("pyTemplateType");
			final String pyContainerType = page.getStringIfPresent("pyContainerType");
			final boolean includeHeader = page.getBoolean("pyIncludeHeader");
			final String pyHeaderType = page.getStringIfPresent("pyHeaderType");
			final String layoutGrp = page.getStringIfPresent("pyLayoutGroupTemplateType");
			final boolean isRepeatLayoutGroup = page.getBoolean("pyIsRepeatLayoutGroup");

			oLog.debug("pyIsMicroDC=" + pyIsMicroDC + "pyDCMode=" + pyDCMode + ", pyTemplateType=" + pyTemplateType + ", pyContainerType="
			        + pyContainerType + ", includeHeader=" + includeHeader + ", pyHeaderType=" + pyHeaderType + ", layoutGrp=" + layoutGrp + ", isRepeatLayoutGroup="
			        + isRepeatLayoutGroup);

			// The three layout checks below are exclusive and ranked: a non-empty pyDCMode wins,
			// then pyTemplateType, then a non-repeating layout group. For example, a page with
			// pyDCMode set and pyTemplateType two-col-main-sidebar reports only DynamicContainer
			// or MicroDC.
			String strDCType = "DynamicContainer";
			if (pyIsMicroDC)
			{
				strDCType = "MicroDC";
			}

			if (pyDCMode != null && pyDCMode.length() > 0)
			{
				this.setUsed(strDCType, ComponentStore.ComponentCategory.LAYOUT, page);
			}
			else if (pyTemplateType != null && pyTemplateType.length() > 0)
			{
				switch (pyTemplateType)
				{
				case "two-col-sidebar-main":
					this.setUsed("Twocolsidebarmain", ComponentStore.ComponentCategory.LAYOUT, page);
					break;
				case "two-col-main-sidebar":
					this.setUsed("Twocolmainsidebar", ComponentStore.ComponentCategory.LAYOUT, page);
					break;
				case "three-col-sidebar-main-sidebar":
					this.setUsed("Threecolmainsidebarmain", ComponentStore.ComponentCategory.LAYOUT, page);
					break;
				default:
					oLog.info("unhandled pyTemplateType '" + pyTemplateType + "' on page " + page.getReference() + " from section "
					        + page.getTopLevelPage().getStringIfPresent("pzInsKey"));
					break;
				}
			}
			else if (layoutGrp != null && layoutGrp.length() > 0 && !isRepeatLayoutGroup)
			{
				// A repeating layout group is not reported here; processSectionBody reports it as
				// DynamicLayoutGroup by reading pyIsRepeatLayoutGroup from this same page.
				this.setUsed("LayoutGroup", ComponentStore.ComponentCategory.LAYOUT, page);
			}

			// The header checks are independent of the layout checks above: ACCORDION is reported
			// from the container type, and TABBED from the header type only when the container
			// type is neither NOHEADER nor ACCORDION.
			if ("NOHEADER".equals(pyContainerType))
			{
				// an included header other than a bar or collapsible one is reported by its type
				if (includeHeader && !"BAR".equals(pyHeaderType) && !"COLLAPSIBLE".equals(pyHeaderType))
				{
					this.setUsed(pyHeaderType, ComponentStore.ComponentCategory.LAYOUT, page);
				}
			}
			else if ("ACCORDION".equals(pyContainerType))
			{
				this.setUsed(pyContainerType, ComponentStore.ComponentCategory.LAYOUT, page);
			}
			else if ("TABBED".equals(pyHeaderType))
			{
				this.setUsed(pyHeaderType, ComponentStore.ComponentCategory.LAYOUT, page);
			}

			// get from pySectionBody
			this.iterateClipboardProperty(page, "pySectionBody", ProcessorMethod.SECTIONBODY, sectionClass, rulePage);

			// The header table is walked after the body, with the class this method was given.
			if (includeHeader)
			{
				this.processPyTable(page.getPage("pyHeaderTable"), sectionClass, rulePage);
			}
		}

		oLog.debug("processSection() ... done");
	}

	/**
	 * Process section body.
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	@SuppressWarnings("boxing")
	private void processSectionBody(final ClipboardPage page, String sectionClass, final ClipboardPage rulePage)
	{
		final String pzIK = rulePage.getStringIfPresent("pzInsKey");
		oLog.debug("processSectionBody() page=" + page.getReference() + ", passed class=" + sectionClass + ", rule page pzIK=" + pzIK);

		// pyTable is walked unless a case turns this off: DYNAMIC and INCLUDE always do, ACTION
		// follows pyDisplayActionArea, and null or unknown body types keep the default.
		boolean processTable = true;
		String repeatDirection = null;

		final String bodyType = page.getStringIfPresent("pyBodyType");

		if (bodyType != null)
		{
			switch (bodyType)
			{
			case "SIMPLELAYOUT":
				repeatDirection = page.getStringIfPresent("pyRepeatDirection");
				if ("DYNAMIC".equals(repeatDirection))
				{
					// The parent is the section page from processSection, whose
					// pyIsRepeatLayoutGroup there also kept LayoutGroup from being reported.
					if (page.getParentPage().getBoolean("pyIsRepeatLayoutGroup"))
					{
						this.setUsed("DynamicLayoutGroup", ComponentStore.ComponentCategory.LAYOUT, page);
					}
					else
					{
						this.setUsed("Repeatdynamiclayout", ComponentStore.ComponentCategory.LAYOUT, page);

						if (page.getBoolean("pyRDLShowDetails"))
						{
							// The reassignment lasts for the rest of this method, so the
							// source-type check and the final pyTable walk start from the page
							// list class.
							sectionClass = page.getStringIfPresent("pyPageListPropertyClass");
							final String callingRule = page.getTopLevelPage().getStringIfPresent("pzInsKey");

							// The two details sections recurse into this helper and the flow
							// action goes to its own helper, all in the page list class with the
							// enclosing top-level rule as caller.
							this.processByName(sectionClass, page.getStringIfPresent("pyRDLDetailsPrimarySection"), callingRule);
							this.processByName(sectionClass, page.getStringIfPresent("pyRDLRowDetailsTemplate"), callingRule);
							this.flowactionHelper.processByName(sectionClass, page.getStringIfPresent("pyRDLDetailsFlowAction"), callingRule);
						}
					}
				}
				else if (repeatDirection != null && repeatDirection.length() > 0)
				{
					oLog.info("processSectionBody() unrecognized pyRepeatDirection=" + repeatDirection);
				}

				// attempt to pick up a different class for embedded sections etc
				String sectionSource = page.getStringIfPresent("pySourceType");
				// Worked case: pySourceType Property with a non-empty pyPageListProperty makes
				// sectionSource the pyPageListPropertyClass, and that becomes sectionClass if it
				// is non-empty. If pyPageListProperty is null or empty, sectionSource keeps that
				// value and sectionClass is left alone.
				if (sectionSource != null && ("Property".equals(sectionSource) || "Data Object".equals(sectionSource)))
				{
					sectionSource = page.getStringIfPresent("pyPageListProperty");
					if (sectionSource != null && sectionSource.length() > 0)
					{
						// the class is only taken when a page list property is named
						sectionSource = page.getStringIfPresent("pyPageListPropertyClass");
					}
					if (sectionSource != null && sectionSource.length() > 0)
					{
						sectionClass = sectionSource;
					}
				}

				final ClipboardProperty simpleLayoutProps = page.getIfPresent("pySimpleLayoutProps");
				if (simpleLayoutProps != null)
				{
					// The simple layout props page goes to the action helper with whatever class
					// the steps above settled on.
					this.processSimpleLayoutProps(simpleLayoutProps.getPageValue(), sectionClass, rulePage);
				}

				break;

			case "ACTION":
				// For an action area, the table is walked only when the area is displayed.
				processTable = page.getBoolean("pyDisplayActionArea");
				break;

			case "DYNAMIC":
				this.setUsed("DynamicContainer", ComponentStore.ComponentCategory.LAYOUT, page);
				processTable = false;
				break;

			case "FREEFORM":
				break;

			case "REPEATING":
				// RepeatGrid maps to Grid when harness templating is enabled and the grid is next-gen, otherwise Gridrepeat
				sectionClass = page.getStringIfPresent("pyPageListPropertyClass");
				repeatDirection = page.getStringIfPresent("pyRepeatDirection");
				if (repeatDirection != null && repeatDirection.length() > 0)
				{
					switch (repeatDirection)
					{
					case "RepeatGrid":
						final boolean nextGenGrid = page.getParentPage().getBoolean("pyNextGenGrid");
						// Grid needs both the harnesstemplateenabled key in modelGlobals, whatever
						// its value, and pyNextGenGrid on the parent section page; failing either
						// gives Gridrepeat.
						if (this.modelGlobals.containsKey("harnesstemplateenabled") && nextGenGrid)
						{
							this.setUsed("Grid", ComponentStore.ComponentCategory.LAYOUT, page);
						}
						else
						{
							this.setUsed("Gridrepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						}
						break;
					case "Tree":
						this.setUsed("Treerepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						break;
					case "TreeGrid":
						this.setUsed("Treegridrepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						break;
					case "HORIZONTAL":
					// Both spellings of the direction map to the same component, as with VERTICAL
					// below.
					case "Horizontal":
						this.setUsed("Columnrepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						break;
					case "VERTICAL":
					case "Vertical":
						this.setUsed("Rowrepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						break;
					case "TABBED":
						this.setUsed("Tabbedrepeat", ComponentStore.ComponentCategory.LAYOUT, page);
						break;
					default:
						oLog.info("unexpected pyRepeatDirection '" + repeatDirection + " from page " + page.getReference() + " from section "
						        + page.getTopLevelPage().getStringIfPresent("pzInsKey"));
						break;
					}
				}
				break;

			// Placed before INCLUDE, but switch matching ignores case order, and its break keeps
			// it from falling into INCLUDE. Empty body types are ignored without logging.
			default:
				if (bodyType.length() > 0)
				{
					oLog.info("processSectionBody() unrecognized pyBodyType=" + bodyType + " from page " + page.getReference() + " from section "
					        + page.getTopLevelPage().getStringIfPresent("pzInsKey"));
				}
				break;

			case "INCLUDE":
				final String sectionName = page.getStringIfPresent("pyInclude");
				final String sourceType = page.getStringIfPresent("pySourceType");
				final String usingPage = page.getStringIfPresent("pyUsingPage");
				oLog.debug("section name=" + sectionName + ", pySourceType=" + sourceType + ", usingPage=" + usingPage);

				// pyIsHarness is only considered on dynamic containers
				final String pyDCMode = page.getParentPage().getStringIfPresent("pyDCMode");
				// Outside a dynamic container the include is always treated as a section, even
				// when pyIsHarness is set.
				boolean isHarness = false;
				if (pyDCMode != null && pyDCMode.length() > 0)
				{
					isHarness = page.getParentPage().getBoolean("pyIsHarness");
				}

				// for sections using a page, derive sectionClass from using page
				if (usingPage != null && usingPage.length() > 1)
				{
					final String refClass = this.classForPageFromPandC(rulePage, usingPage);
					oLog.debug("section class from P&C(" + usingPage + ")=" + refClass);
					if (refClass != null)
					{
						sectionClass = refClass;
					}
				}

				// The caller is the rule at the top of this page's tree, which is the section
				// being crawled.
				final String callerRule = page.getTopLevelPage().getStringIfPresent("pzInsKey");

				if (!isHarness)
				{
					// The container use is recorded against the parent section page rather than
					// the include body.
					this.setUsed("pxContainer", ComponentStore.ComponentCategory.LAYOUT, page.getParentPage());

					this.processByName(sectionClass, sectionName, callerRule);
				}
				else
				{
					this.harnessHelper.processByName(sectionClass, sectionName, callerRule);
				}

				// The include is reported by crawling the named rule, so this body's own table is
				// not walked.
				processTable = false;

				break;
			}
		}

		if (processTable)
		{
			this.processPyTable(page.getPage("pyTable"), sectionClass, rulePage);
		}

		oLog.debug("processSectionBody() ... done");
	}

	/**
	 * Process simple layout properties.
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	@SuppressWarnings("unused")
	private void processSimpleLayoutProps(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		// A null page does nothing; rulePage is not used here.
		if (page != null)
		{
			this.actionHelper.processByPage(page, sectionClass);
		}
	}

	/**
	 * Process a py table ...
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	void processPyTable(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		if (page != null)
		{
			oLog.debug("processPyTable() page=" + page.getReference() + ", passed class=" + sectionClass);

			final String pyLayoutFormatType = page.getString("pyLayoutFormatType");
			final String pyLayoutFormat = page.getStringIfPresent("pyLayoutFormat");

			oLog.debug("layoutCmpntFromPyTable(" + page.getReference() + ") pyLayoutFormat=" + pyLayoutFormat + ", pyLayoutFormatType=" + pyLayoutFormatType);

			// A null or empty format type reports no layout, but the rows are still walked below.
			if (pyLayoutFormatType != null && pyLayoutFormatType.length() > 0)
			{
				// UI Type for sections ...
				switch (pyLayoutFormatType)
				{
				// A template table reports no layout here, though its rows are still walked.
				case "TEMPLATE":
					break;

				case "SIMPLELAYOUT":
					this.setUsed("DynamicLayout", ComponentStore.ComponentCategory.LAYOUT, page);
					// When the table is reached through pySectionBody, its parent is the body and
					// the grandparent is the section page, which is where the container use is
					// recorded.
					this.setUsed("pxContainer", ComponentStore.ComponentCategory.LAYOUT, page.getParentPage().getParentPage());
					break;

				case "FREEFORM":
					this.setUsed("Freeform", ComponentStore.ComponentCategory.LAYOUT, page);
					break;

				default:
					oLog.info("processPyTable() does not handle pyLayoutFormatType = '" + pyLayoutFormatType + "' on page " + page.getReference()
					        + "' from section " + page.getTopLevelPage().getStringIfPresent("pzInsKey"));
					break;

				}
			}

			// get from pyRows
			this.iterateClipboardProperty(page, "pyRows", ProcessorMethod.ROW, sectionClass, rulePage);
		}

		// The done message is logged even when the page was null and nothing was walked.
		oLog.debug("processPyTable() ... done");
	}

	/**
	 * Process row ...
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	private void processRow(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		// A row is only a holder; each of its pyCells pages is handled by processCell with the
		// same class and rule page.
		this.iterateClipboardProperty(page, "pyCells", ProcessorMethod.CELL, sectionClass, rulePage);
	}

	/**
	 * Process cell which tends to be the most interesting ...
	 *
	 * @param page the page
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	private void processCell(final ClipboardPage page, final String sectionClass, final ClipboardPage rulePage)
	{
		// pyValue is read as a section name but is used as the sub-section name or the paragraph
		// name, depending on pyType.
		final String type = page.getStringIfPresent("pyType");
		String component = page.getStringIfPresent("pyFormat");
		final String sectionName = page.getStringIfPresent("pyValue");
		// The top-level pzInsKey is the caller passed to every helper this cell calls.
		final String callerRule = page.getTopLevelPage().getStringIfPresent("pzInsKey");

		oLog.debug("processCell(" + page.getReference() + ") type=" + type + ", format=" + component);

		if ("SUB_SECTION".equals(type))
		{
			// A local copy keeps a using-page class from changing the class of the other cells in
			// this row. A using page whose pyUsingPageClass is empty keeps sectionClass.
			String sectnClass = sectionClass;
			// a using page with a class overrides the section class
			final String usingPage = page.getStringIfPresent("pyUsingPage");
			if (usingPage != null && usingPage.length() > 0)
			{
				final String upClass = page.getStringIfPresent("pyUsingPageClass");
				if (upClass != null && upClass.length() > 0)
				{
					sectnClass = upClass;
				}
			}

			// catch pxContainer usage in case it's only non-pega container usage
			final ClipboardProperty sections = page.getIfPresent("pySections");
			// Only when pySections has exactly one entry is its page value at index 1 recorded as
			// a pxContainer use.
			if (sections != null && 1 == sections.size())
			{
				this.setUsed("pxContainer", ComponentStore.ComponentCategory.LAYOUT, sections.getPageValue(1));
			}

			this.processByName(sectnClass, sectionName, callerRule);
		}
		else if (!"SEPARATOR".equals(type) && !"HIERARCHY".equals(type))
		{
			// SEPARATOR and HIERARCHY cells, excluded just above, report nothing and call no
			// helper.
			if ("IMAGE".equals(type))
			{
				this.setUsed(type, ComponentStore.ComponentCategory.CONTROL, page);
			}
			else if ("PARAGRAPH".equals(type))
			{
				this.ruleParaHelper.processByName(sectionName, sectionClass, callerRule);
			}
			else if ("LABEL".equals(type))
			{
				this.setUsed("pxLabel", ComponentStore.ComponentCategory.CONTROL, page);

				this.actionHelper.processByPage(page, sectionClass);
			}
			else if ("LAYOUT".equals(type))
			{
				// A LAYOUT cell has its own pySections list like a section page, so it recurses
				// into processSections with the cell as the page walked.
				this.processSections(page, sectionClass, rulePage);
			}
			else if ("FIELD".equals(type))
			{
				// The control comes from pyFormat, or from componentFromProperty when that is
				// empty; if neither gives a name, nothing is recorded and the cell's actions are
				// not processed.
				if (component == null || component.length() == 0)
				{
					component = this.componentFromProperty(page, sectionClass);
				}

				if (component != null && component.length() > 0)
				{
					this.setUsed(component, ComponentStore.ComponentCategory.CONTROL, page);

					this.actionHelper.processByPage(page, sectionClass);

					// Every field with a resolved control is also counted as a DynamicLayoutCell
					// use.
					this.setUsed("DynamicLayoutCell", ComponentStore.ComponentCategory.LAYOUT, page);

					if ("pxMenu".equals(component))
					{
						final ClipboardProperty modes = page.getIfPresent("pyModes");
						if (modes != null)
						{
							// pyNavigation is read only from the page value at index 2 of pyModes;
							// if that page or the property is absent, no navigation rule is
							// crawled.
							final ClipboardPage modePage = modes.getPageValue(2);
							if (modePage != null)
							{
								final String pyNavigation = modePage.getStringIfPresent("pyNavigation");
								oLog.debug("processCell(" + page.getReference() + ") menu nave rule=" + pyNavigation);
								if (pyNavigation != null)
								{
									this.navruleHelper.processByName(sectionClass, pyNavigation, callerRule);
								}
							}
						}
					}
				}
			}
			else if (type != null && type.length() > 0)
			{
				// A null or empty type is ignored without logging.
				oLog.info("processCell(" + page.getReference() + ") unrecognised type='" + type + "' from section " + callerRule);
			}
		}

		oLog.debug("processCell(" + page.getReference() + ") ... done");
	}

	/**
	 * Iterate clipboard property.
	 *
	 * @param page the page
	 * @param property the property
	 * @param method the method
	 * @param sectionClass the section class
	 * @param rulePage the rule page
	 */
	private void iterateClipboardProperty(final ClipboardPage page, final String property, final ProcessorMethod method, final String sectionClass,
	        final ClipboardPage rulePage)
	{
		oLog.debug("iterateClipboardProperty(" + page.getReference() + ", " + property + ")");
		// An absent property means no callbacks; otherwise each entry's page value is processed in
		// list order.
		final ClipboardProperty props = page.getIfPresent(property);
		if (props != null)
		{
			final Iterator iterator = props.iterator();
			while (iterator.hasNext())
			{
				final ClipboardPage tempPage = ((ClipboardProperty)iterator.next()).getPageValue();

				// Dispatch is what chains the walk: SECTION leads to SECTIONBODY, a body's pyTable
				// leads to ROW, ROW to CELL, and a LAYOUT cell back to SECTION.
				switch (method)
				{
			case CELL:
				this.processCell(tempPage, sectionClass, rulePage);
				break;
			case ROW:
				this.processRow(tempPage, sectionClass, rulePage);
				break;
			case SECTION:
				this.processSection(tempPage, sectionClass, rulePage);
				break;
			case SECTIONBODY:
				this.processSectionBody(tempPage, sectionClass, rulePage);
				break;
			default:
				break;
				}
			}
		}
	}
}
