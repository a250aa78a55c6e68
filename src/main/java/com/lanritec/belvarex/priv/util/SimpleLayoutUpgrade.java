package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Scan all the Section and its Dynamic Layout to find DLs that can be upgraded
 * 
 **/

public class SimpleLayoutUpgrade {
	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	/**
	 * Delegates to the constructor with the current thread's API. It fails if there is no current
	 * thread, because that constructor dereferences the API.
	 */
	public SimpleLayoutUpgrade() {

		this(getPublicAPI());
		this.tools = getPublicAPI();
	}

	public SimpleLayoutUpgrade(PublicAPI aTools) {
		this.tools = aTools;
		// The results data page is looked up, or created, once here; all sections found are
		// appended to its pxResults.
		this.pxResultsProperty = tools.findPage(RESULT_DATA_PAGE_NAME, true).getProperty(PX_RESULTS);
	}

	/**
	 * Process the section to get the sections with DL
	 * 
	 * @param page
	 */

	public void processSectionPage(ClipboardPage page) {
		this.sectionPage = page;
		// The flag is reset for each section page, and it stops the scan as soon as one upgradable
		// layout is found.
		this.sectionPage.putString("bUpgradeDL", FALSE);
		parseDLsInSection(page);

	}

	/**
	 * Add the Section to Seq page as a list property, pxResults
	 * 
	 */
	private void addSection() {
		ClipboardPage cp_page = this.tools.createPage(CLASS, EMPTY);
		cp_page.putString(PY_SECTION_NAME, this.sectionPage.getString(PY_RULE_NAME));
		cp_page.putString(PY_CLASS_NAME, this.sectionPage.getString(PY_CLASS_NAME));
		cp_page.putString(PY_INS_KEY, this.sectionPage.getString(PY_INS_KEY));
		cp_page.putString(PY_RULESET, this.sectionPage.getString(PY_RULESET));
		cp_page.putString(PY_RULESET_VERSION, this.sectionPage.getString(PY_RULESET_VERSION));
		cp_page.putString(PY_DLUPGRADED, FALSE);
		this.sectionPage.putString("bUpgradeDL", TRUE);
		this.pxResultsProperty.add(cp_page);
		this.totalResults = this.pxResultsProperty.size();

	}

	/**
	 * Checks whether the DL in the section can be upgraded and, if so, adds the section
	 * 
	 * @param section
	 * @return true if the section was added
	 */
	private boolean verifyDLCanBeUpgraded(ClipboardPage section) {

		String pyLayoutModeVariants = section.getString("pyLayoutModeVariants");
		String pyLayoutGroupTemplateType = section.getString("pyLayoutGroupTemplateType");
		// A layout can be upgraded when it is not already Optimized and has no group template
		// type. A null variant value would throw here.
		if (!pyLayoutModeVariants.equals(OPTIMIZED) && EMPTY.equals(pyLayoutGroupTemplateType)) {
			addSection();
			return true;
		}
		return false;

	}

	/**
	 * Recursively parse all pages to find DL in Sections
	 * 
	 * @param page
	 */
	public void parseDLsInSection(ClipboardPage page) {
		ClipboardProperty sections = page.getProperty(PY_SECTIONS);

		// Sections that use a design template are skipped entirely, including any nested layouts.
		boolean isUsingDesignTemplate = page.getBoolean("pyIsUsingDesignTemplate");
		if (isUsingDesignTemplate) {
			return;
		}
		// The loop ends early once bUpgradeDL becomes "true", so each section is added to the
		// results at most once.
		for (Iterator<ClipboardProperty> itr = sections.iterator(); itr.hasNext() && FALSE.equals(this.sectionPage.getString("bUpgradeDL"));) {
			ClipboardPage section = itr.next().getPageValue();

			ClipboardProperty sectionBody = section.getProperty(PY_SECTION_BODY);

			// Only the first page of pySectionBody is examined.
			ClipboardPage sectionBodyObj = sectionBody.getPageValue(1);

			String bodyType = sectionBodyObj.getString("pyBodyType");

			// The nested rows are searched only when this layout itself could not be upgraded.
			if ("SIMPLELAYOUT".equals(bodyType) && !verifyDLCanBeUpgraded(section)) {

				ClipboardProperty rows = sectionBody.getPageValue(1).getProperty(PY_TABLE_PY_ROWS);
				for (Iterator<ClipboardProperty> rowIte = rows.iterator(); rowIte.hasNext();) {
					ClipboardPage rowObj = rowIte.next().getPageValue();
					for (Iterator<ClipboardProperty> cellIte = rowObj.getProperty(PY_CELLS).iterator(); cellIte.hasNext();) {
						ClipboardProperty cell = cellIte.next();
						if (LAYOUT.equals(cell.getStringValue(PY_TYPE))) { // DL embedded will be in each cell
							// A cell of type LAYOUT holds an embedded layout page, which is
							// scanned recursively with the same rules.
							parseDLsInSection(cell.getPageValue());
						}
					}
				}
			}
		}

	};

	/**
	 * Get the current thread's public API
	 * 
	 * @return the public API, or null if there is no current thread
	 */
	public static PublicAPI getPublicAPI() {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		return tools;
	}

	/**
	 * Used to fetch from the pxResults the final list
	 * 
	 * @return the number of results
	 */
	public String getTotalResults() {
		return String.valueOf(this.totalResults);
	}

	public static final String VERSION = ModuleVersion.register("$Id: SimpleLayoutUpgrade.java 0 2019-10-10 14:59:52Z - $");
	// Log details
	private static final LogHelper oLog = new LogHelper(SimpleLayoutUpgrade.class);
	public static final String PX_RESULTS = "pxResults";
	private static final String EMPTY = "";
	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final String NOHEADER = "NOHEADER";
	public static final String CLASS = "Pega-UI-Component-Layout";
	private static final String PY_CELLS = "pyCells";
	private static final String PY_SECTIONS = "pySections";
	private static final String PY_SECTION_BODY = "pySectionBody";
	private static final String PY_CLASS_NAME = "pyClassName";
	private static final String PY_RULE_NAME = "pyRuleName";
	private static final String PY_INS_KEY = "pzInsKey";
	private static final String PY_RULESET = "pyRuleSet";
	private static final String PY_RULESET_VERSION = "pyRuleSetVersion";
	private static final String PY_SECTION_NAME = "pySectionName";
	private static final String PY_DLUPGRADED = "pyIsDLUpgraded";
	public static final String RESULT_DATA_PAGE_NAME = "D_pzUpgradableDLInfo";
	private static final String PY_REPEAT_DIRECTION = "pyRepeatDirection";
	private static final String REPEAT_GRID = "RepeatGrid";
	private static final String RDL = "DYNAMIC";
	private static final String PY_TABLE_PY_ROWS = ".pyTable.pyRows";
	private static final String PY_TYPE = "pyType";
	private static final String LAYOUT = "LAYOUT";
	private static final String OPTIMIZED = "Optimized";
	private ClipboardProperty pxResultsProperty;
	private PublicAPI tools;
	private long totalResults;
	private ClipboardPage sectionPage;
}// SimpleLayoutUpgrade
