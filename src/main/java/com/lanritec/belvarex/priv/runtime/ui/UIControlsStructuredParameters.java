package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the structured parameter paths that are kept for each UI element, and helpers that merge a
 * cell page into a control page.
 */
public class UIControlsStructuredParameters {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	/**
	 * Keys must be lowercase, because lookups lower-case the uiElement first; values are
	 * comma-separated property paths.
	 */
	protected static StringMap UIELEMENT_TO_STRUCTURED_PARAMS_MAP = new HashStringMap();

	static {
		// Input controls keep behaviors from both mode 1 and mode 2; action controls such as link
		// and button keep only mode 2.
		UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("text", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
		UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("textarea", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("datepicker", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("checkbox", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("radiogroup", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("dropdown", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("autocomplete", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("anypicker", ".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("link", ".pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("button", ".pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("icon", ".pyModes(2).pyBehaviors");
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("video", ".pyModes(2).pyBehaviors");
	    // label keeps pxObjClass from mode 1, not pyBehaviors.
	    UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("label",".pyModes(1).pxObjClass,.pyModes(2).pyBehaviors");
	}

	/**
	 * Looks up and returns the structured parameters to be considered 
	 * (to be retained) for a uiElement defined in 'paramPage' 
	 * If you want to add more UIElements to have structured 
	 * parameters retained in manipulated page 
	 * (for ex: "ctrlConfigPage") is pass via renderer, add them 
	 * to UIELEMENT_TO_STRUCTURED_PARAMS_MAP MAP along with
	 * properties seperated by commas
	 * @param paramPage
	 * @return array containing structured parameters to be considered
	 */
	public static String[] getStructuredParametersFor(ClipboardPage paramPage) {

		// A null page gives null, not an empty array, so callers must check for null.
		if (paramPage == null) {
			return null;
		}
		// This 'paramPage' below will be FlatParameter page for 
		// getRawChildMetadata method of OnSessionMetadataServices
		// and "ctrlConfigPage" for getControlPage method in base.js
		// and "Page" for the remaining cases (teh page used for rendering)
		// So we need to handle the 'uielement' property retrieval accordingly 
		String uiElement = paramPage.getString("uielement");

		return getStructuredParametersFor(uiElement);
	}
	
	public static String[] getStructuredParametersFor(String uiElement) {
		// A blank or null element also gives null.
		if (StringUtils.isBlank(uiElement)) {
			return null;
		}
		// If you want to add more UIElements to have structured 
		// parameters retained in manipulated page 
		// (for ex: "ctrlConfigPage") is pass via renderer
		// add them to UIELEMENT_TO_STRUCTURED_PARAMS_MAP MAP
		// along with properties seperated by commas
		String structuredParams = UIELEMENT_TO_STRUCTURED_PARAMS_MAP.getString(uiElement.toLowerCase());
		// An element with no map entry also gives null.
		if (structuredParams == null) {
			return null;
		}
		String structuredParamsList[] = structuredParams.split(",");
		// Example: "link" gives a one-element array [".pyModes(2).pyBehaviors"].
		return structuredParamsList;

	}
	
	/**
	 * Takes the element from mode 2 when mode 1 is of type "ignore" (case-insensitive), and
	 * otherwise from mode 1. It returns "" when mode 1 has no type, and it can return null when
	 * the chosen path is missing.
	 */
	public static String getUIElementFromCellPage(ClipboardPage cellPage) {
		String uiElement = "";
		String modeType = cellPage.getString(".pyModes(1).pyModeType");
		if(modeType != null) {
			if(modeType.equalsIgnoreCase("ignore")) {
				uiElement = cellPage.getString(".pyModes(2).pyUIElement");
			}
			else {
				uiElement = cellPage.getString(".pyModes(1).pyUIElement");
			}
		}
		return uiElement;
	}
	
	/**
	 * For each structured parameter path, copies the non-empty value from aCellPage into page.
	 * Returns page itself, and a null array leaves it unchanged.
	 */
	public static ClipboardPage removeRuntimeParameters(ClipboardPage aCellPage, ClipboardPage page, String structureParameters [])
	{
		if (structureParameters != null)
		{
			for (String aRuntimeParameter: structureParameters)
			{
				ClipboardProperty runTimeProperty = aCellPage.getIfPresent(aRuntimeParameter);
				if (runTimeProperty != null && !runTimeProperty.isEmpty())
				{
					page.put(aRuntimeParameter, runTimeProperty);
				}
				else
				{
					// if not present, then proceed to put the parent node
					// if the runtime parameter is nested
					// “.pyModes(1).pyBehaviors.hint.pyUseCase”, only hint needs
					// to be copied, ‘pyUseCase’ is a static param
					// the logic used here is, if aCell doesn't have the full
					// parameter, then copy the parent node, which could have
					// ‘.pyModes(1).pyBehaviors.hint’,.
					if (aRuntimeParameter.lastIndexOf(".") > 0)
					{
						// Example: ".pyModes(1).pyBehaviors" gives the parent ".pyModes(1)". The
						// check above ensures there is a dot after the first character.
						String ref = aRuntimeParameter.substring(0,aRuntimeParameter.lastIndexOf("."));
						page.getProperty(ref);
					}
				}
			}
		}
		return page;
	}
	
	/**
	 * Without a cell page, controlPage is returned unchanged. Otherwise the result is a new
	 * Rule-HTML-Property page built from the cell modes, the control definition and
	 * ctrlConfigPage.
	 */
	public static ClipboardPage getMergedPage(ClipboardPage controlPage, PRThread aOnThread, ClipboardPage unModifiedCellPage, ClipboardPage cellPage)
	{
		if (cellPage == null)
		{
			return controlPage;
		}
		PublicAPI tools = aOnThread.getPublicAPI();
		boolean mergeBehaviors = true;

		ClipboardPage outputPage = tools.createPage("Rule-HTML-Property", "");
		outputPage.put(cellPage.getProperty(".pyModes"));
		outputPage.put(controlPage.getProperty(".pyGeneratedDefinition"));

		// The control's modes are copied onto a scratch page so their behaviors can be stripped
		// before that page is merged into outputPage.
		ClipboardPage tempPage = tools.createPage("Rule-HTML-Property", "");
		tempPage.put(controlPage.getProperty(".pyModes"));
		tempPage.put(controlPage.getProperty(".pyGeneratedDefinition"));

		boolean hasAnyBehaviors = false;

		ClipboardProperty modes = tempPage.getProperty(".pyModes");
		Iterator modesIterator = modes.iterator();
		while (modesIterator.hasNext())
		{
			ClipboardProperty mode = (ClipboardProperty) modesIterator.next();
			// Records whether any control mode had behaviors before they are removed; this decides
			// whether they are merged back afterwards.
			if (mode.getProperty(".pyBehaviors").size() > 0)
			{
				hasAnyBehaviors = true;
			}
			mode.remove(".pyBehaviors");
		}
		// The control modes, with their behaviors removed, are laid over the cell modes copied
		// earlier.
		outputPage.putAll(tempPage, (byte) (0));
		outputPage.putPage("ctrlConfigPage", unModifiedCellPage);
		if (mergeBehaviors && hasAnyBehaviors)
		{
			ClipboardProperty mergeModePageList = outputPage.getProperty(".pyModes");
			Iterator mergeModesIterator = mergeModePageList.iterator();

			ClipboardProperty sourceModePageList = controlPage.getProperty(".pyModes");
			Iterator sourceModesIterator = sourceModePageList.iterator();

			// Modes are paired by position and the loop stops at the shorter list, so extra modes
			// on either side get no control behaviors.
			while (mergeModesIterator.hasNext() && sourceModesIterator.hasNext())
			{
				ClipboardProperty mergeMode = (ClipboardProperty) mergeModesIterator.next();
				ClipboardPage mergeModePage = mergeMode.getPageValue();

				ClipboardProperty sourceMode = (ClipboardProperty) sourceModesIterator.next();
				ClipboardPage sourceModePage = sourceMode.getPageValue();

				ClipboardProperty behaviors = mergeModePage.getProperty(".pyBehaviors");
				// Control behaviors are added starting at index 1, in source order.
				int count = 1;
				ClipboardProperty sourceBehaviors = sourceModePage.getProperty(".pyBehaviors");
				Iterator sourceBehaviorsIterator = sourceBehaviors.iterator();
				while (sourceBehaviorsIterator.hasNext())
				{
					ClipboardProperty sourceBehavior = (ClipboardProperty) sourceBehaviorsIterator.next();
					behaviors.add(count, sourceBehavior);
					count++;
				}
			}
		}
		return outputPage;
	}
	
	
}
