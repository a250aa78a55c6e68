/*
 * Packages a harness rule's rendered HTML stream for offline use, keyed by class and stream name.
 * The four-argument constructor makes the packager build its own pyDisplayHarness context page in
 * the given class. Before doing so it copies and removes any existing page of that name, and
 * cleanup later removes its own page and recreates the saved copy. packageComponent swaps in a
 * fresh parameter page holding the harness type, mode, action, create-stage flag and read-only
 * mode. It renders the stream through the inherited StreamPackager helpers and always restores the
 * caller's parameter page in finally.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class HarnessPackager extends StreamPackager {

	// Clipboard page name of the display step page
	private static final String PY_DISPLAY_HARNESS = "pyDisplayHarness";

	private static final String VERSION = ModuleVersion
			.register("$Id: HarnessPackager.java 167569 2015-12-14 12:53:03Z AlexMorgan $");

	private String harnessType = null;

	private String editMode = null;

	public static final String HARNESS_OBJCLASS = "RULE-HTML-HARNESS";

	public static final String HARNESS_CATEGORY = "harness";

	public static final String PERFORM = "Perform";

	public static final String NEW = "New";

	private static final String READ_ONLY = "ReadOnly";

	private static final String PURPOSE = "Purpose";

	private static final String ACTION = "Action";

	private static final String HARNESS_MODE = "HarnessMode";

	private static final String HARNESS_TYPE = "HarnessType";

	private static final String PACKAGE_PANEL_SECTIONS = "packagePanelSections";

	/**
	 * Set only by the constructor without a context page reference. It makes packageComponent
	 * create the context page and makes getKey use className instead of the context page's class.
	 */
	private boolean bCreateStepPage = false;

	/**
	 * Copy of the existing pyDisplayHarness page
	 */
	private ClipboardPage clonedPage = null;

	/**
	 * Sent to rendering as isCreateStageFromPackaging; it stays false unless setIsForCreateStage
	 * is called before packageComponent.
	 */
	private boolean isForCreateStage; 

	public HarnessPackager(String streamName, String contextPageRef, String className, String harnessType,
			String editMode) {
		super(streamName, HARNESS_OBJCLASS, contextPageRef, className, HARNESS_CATEGORY);
		this.harnessType = harnessType;
		this.editMode = editMode;
	}

	public HarnessPackager(String streamName, String className, String harnessType, String editMode) {
		super(streamName, HARNESS_OBJCLASS, null, className, HARNESS_CATEGORY);
		this.harnessType = harnessType;
		this.editMode = editMode;
		bCreateStepPage = true;
	}
	
	/**
	 * Marks this packager as packaging for a create stage.
	 */
	public void setIsForCreateStage()
	{
		this.isForCreateStage = true;
	}

	/**
	 * Creates context page
	 */
	private void createContextPage() {
		// Save existing display step page
		contextPage = getTools().findPage(PY_DISPLAY_HARNESS, true);
		if (contextPage != null) {
			// The copy has to be taken before removal, because it is the only thing cleanup can
			// restore from.
			clonedPage = contextPage.copy();
			// Reference to existing display step page should always be removed
			contextPage.removeFromClipboard();
		}

		// Applying the pyDefault model fills the new page with defaults before rendering.
		// contextPageCreatedByMe tells cleanup that this page belongs to the packager and may be
		// removed.
		contextPage = createNewPage(className);
		getTools().applyModel(contextPage, null, "pyDefault");
		contextPageCreatedByMe = true;
	}

	/**
	 * Generates unique clipboard key
	 */
	@Override
	public String getKey() {
		// Example: class CaseA and stream Main give CaseA!Main. Without bCreateStepPage the class
		// is read from the supplied context page, which must therefore be set.
		String classNameForKey = bCreateStepPage ? className : contextPage.getString("pxObjClass");
		return classNameForKey + "!" + streamName;
	}

	/**
	 * @return : harness category and getkey
	 */
	@Override
	public String getKeyWithCategory() {
		return category + "!" + getKey();
	}

	/**
	 * Creates a page named pyDisplayHarness with the passed in className.
	 */
	private ClipboardPage createNewPage(String newClassName) {

		return getTools().createPage(newClassName, PY_DISPLAY_HARNESS);
	}

	/**
	 * Offline framework component: Cleanup
	 * 1. Removes the pyDisplayHarness page created by this class
	 * 2. Restores the previously saved pyDisplayHarness page, if any
	 */
	@Override
	public void cleanup() {
		// Reset pyDisplayHarness if cleaning up the page created by this class
		if (contextPageCreatedByMe) {
			// Remove pyDisplayHarness page, may be recreated for packaging
			contextPage.removeFromClipboard();
			// When there was no saved copy, cleanup leaves no pyDisplayHarness page, which is the
			// same state as before createContextPage ran.
			if (clonedPage != null) {
				// Recreate pyDisplayHarness page
				contextPage = createNewPage(clonedPage.getString("pxObjClass"));
				// Pre-populate it with old values
				contextPage.putAll(clonedPage);
			}
		}
	}

	/**
	 * Package harness and populates offline items page
	 */
	@Override
	public void packageComponent() {
		PegaAPI tools = (PegaAPI) getTools();
		// save current parameter page
		ParameterPage origPage = tools.getParameterPage();
		try {

			if (bCreateStepPage) {
				createContextPage();
			}

			String pxObjClass = contextPage.getString("pxObjClass");

			StringMap keys = new HashStringMap();
			keys.putString("pyStreamName", streamName);
			keys.putString("pxObjClass", streamObjClass);
			keys.putString("pyClassName", pxObjClass);

			// Set the pyDisplayHarness with the proper parameter page.
			ParameterPage paramPage = new ParameterPage();
			tools.setParameterPage(paramPage);

			tools.putParamValue(HARNESS_TYPE, harnessType);
			// HarnessMode is fixed to Action, while Purpose and HarnessType both carry
			// harnessType.
			tools.putParamValue(HARNESS_MODE, "Action");
			tools.putParamValue(ACTION, PERFORM);
			tools.putParamValue("isCreateStageFromPackaging", isForCreateStage);			
			tools.putParamValue(PURPOSE, harnessType);
			tools.putParamValue(READ_ONLY, editMode);
			tools.openHTMLDoc();

			String stream = getStream(keys, false, false);
			String pzInsKey = getInsKey(keys);

			// If either the stream or the instance key is missing, nothing is appended to the
			// offline items.
			if (stream != null && pzInsKey != null) {
				populateOfflineItems(stream, pzInsKey, pxObjClass);
			} else {
				return;
			}
		} catch (Exception ex) {
			// Exceptions are logged and not rethrown, so the caller never sees a packaging
			// failure. The message calls getKeyWithCategory, which in turn needs contextPage or
			// className to be usable.
			oLog.error("Error packaging harness stream with key - " + getKeyWithCategory() + ". Exception: " + ex);
		} finally {
			// restore parameter page
			tools.setParameterPage(origPage);
		}
	}

}
