/*
 * Gives grid code access, as one shared instance, to the requestor thread it runs on. getPublicAPI
 * and getAutoStreamRuntime read the thread from ThreadContainer at each call, so the same object
 * serves every thread without keeping per-thread state. Every grid operation of IGridUtilities
 * (state pages, personalization, categorizing, filtering, header and cell metadata, section
 * loading) throws UnsupportedOperationException, built by notJoined with the method's name.
 * Callers can therefore use only the two thread accessors.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IGridFilterUtilities;
import com.lanritec.belvarex.priv.runtime.IGridUtilities;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;

/**
 * Grid helpers of the UI engine (UIEngine.getGridUtilities), one instance for all threads: each
 * call works on the requestor thread it runs on. It gives the grid code the thread's API and
 * stream runtime; the grid operations themselves (personalization state, filtering, categorizing,
 * header and cell metadata) have no caller in the build and are not joined: they throw
 * UnsupportedOperationException.
 */
public final class GridUtilities implements IGridUtilities
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Created when the class loads; holding no fields, it can be shared by all threads.
	 */
	private static final GridUtilities INSTANCE = new GridUtilities();

	/**
	 * Private, so getGridUtilities is the only way to obtain the instance.
	 */
	private GridUtilities() {
	}

	/**
	 * Returns the same object on every call, typed as the interface.
	 */
	public static IGridUtilities getGridUtilities() {
		return INSTANCE;
	}

	@Override
	public PublicAPI getPublicAPI() {
		// Reads the calling thread's context at each call. If ThreadContainer holds something
		// other than an IPRThread, the cast fails with ClassCastException; if it holds nothing,
		// the call fails with NullPointerException.
		return ((IPRThread) ThreadContainer.get()).getPublicAPI();
	}

	@Override
	public IAutoStreamRuntime getAutoStreamRuntime() {
		// Same lookup as getPublicAPI, returning the thread's stream runtime context instead of
		// its API.
		return ((IPRThread) ThreadContainer.get()).getAutoStreamRuntimeContext();
	}

	@Override
	public void populateLocalizedText(IUIComponentMetadata item1, IUIComponentMetadata item2) {
		// This method and all the grid operations after it fail at once with the same kind of
		// exception, whatever their arguments; none of them reads or changes a page.
		throw notJoined("populateLocalizedText");
	}

	@Override
	public IUIComponentMetadata constructGridHeaderMetaData(ClipboardPage labels, ClipboardPage modes, int selected, ClipboardPage gridPage, String processedXPath) {
		throw notJoined("constructGridHeaderMetaData");
	}

	@Override
	public IUIComponentMetadata constructGridCellMetaData(ClipboardPage labels, ClipboardPage modes, int selected, ClipboardPage gridPage, String processedXPath) {
		throw notJoined("constructGridCellMetaData");
	}

	@Override
	public boolean copyFilteredValues(ClipboardPage filteredColumn, ClipboardPage col) {
		throw notJoined("copyFilteredValues");
	}

	@Override
	public void loadSection(String sectionName, String sectionClass, String classContext, String harness, boolean item, Map<String,Object> contextData) {
		// Both loadSection overloads throw, so neither form can be used as a fallback for the
		// other.
		throw notJoined("loadSection");
	}

	@Override
	public void loadSection(String sectionName, String sectionClass, Map<String,Object> contextData) {
		throw notJoined("loadSection");
	}

	@Override
	public String getDataType(String propName, String className, PublicAPI api) {
		throw notJoined("getDataType");
	}

	@Override
	public String doGridPersonalizeAction(ParameterPage parameters, PegaAPI pega, ClipboardPage gridPage) {
		throw notJoined("doGridPersonalizeAction");
	}

	@Override
	public ClipboardPage getGridStatePage(String userID, String pyGridStateUniqueID, String gridStateClass ,String pyName , String handle) {
		// Both getGridStatePage overloads throw, the one taking only a handle included.
		throw notJoined("getGridStatePage");
	}

	@Override
	public ClipboardPage getGridStatePage(String handle) {
		throw notJoined("getGridStatePage");
	}

	@Override
	public void saveGridState(ClipboardPage gridStatePageCopy) {
		// Saving, discarding and preparing grid state all throw, so no grid state page is ever
		// written by this class.
		throw notJoined("saveGridState");
	}

	@Override
	public void discardGridState(ClipboardPage gridStatePageCopy) {
		throw notJoined("discardGridState");
	}

	@Override
	public void prepareGridStateToDiscard(ClipboardPage gridStatePage) {
		throw notJoined("prepareGridStateToDiscard");
	}

	@Override
	public void prepareGridStateToSave(ParameterPage parameterPage) {
		throw notJoined("prepareGridStateToSave");
	}

	@Override
	public Map<String,ClipboardPage> getColumnsAsMap(ClipboardPage gridPage) {
		throw notJoined("getColumnsAsMap");
	}

	@Override
	public ClipboardPage getColumnsPage(ClipboardPage gridPage, String className) {
		throw notJoined("getColumnsPage");
	}

	@Override
	public boolean isGridStateDiscarded(ClipboardProperty gridStateData, ClipboardPage gridStatePage) {
		throw notJoined("isGridStateDiscarded");
	}

	@Override
	public void clearVisitedFlagInGridState(ClipboardPage gridStatePage) {
		throw notJoined("clearVisitedFlagInGridState");
	}

	@Override
	public String showHideColumns() {
		throw notJoined("showHideColumns");
	}

	@Override
	public void preparePersonalzedColumns(ParameterPage parameterPage2, PegaAPI pega, ClipboardPage gridPage) {
		throw notJoined("preparePersonalzedColumns");
	}

	@Override
	public void sortPageList(PegaAPI pegaapi, ClipboardProperty pageListProperty,String listPropertyName) {
		throw notJoined("sortPageList");
	}

	@Override
	public IGridFilterUtilities getGridFilterUtilities() {
		// Throws rather than returning null, so a caller that chains a call on the filter
		// utilities fails here with the method's name in the message.
		throw notJoined("getGridFilterUtilities");
	}

	@Override
	public void regenerateGridStateUniqueIDSWrapper(ClipboardPage tempClipboardPage) {
		throw notJoined("regenerateGridStateUniqueIDSWrapper");
	}

	@Override
	public void updateColumnsCurrentState(ParameterPage parameterPage) {
		throw notJoined("updateColumnsCurrentState");
	}

	@Override
	public ClipboardPage getControlPage(String controlType, String className, String refList) {
		throw notJoined("getControlPage");
	}

	@Override
	public void generateGridDataCells(boolean isCategorized, boolean isPersonalized, ClipboardProperty tempClipboardProp, ClipboardPage columnPage, ClipboardPage columnPage2, String className, ICellRuntime cellRuntime) {
		throw notJoined("generateGridDataCells");
	}

	@Override
	public ClipboardProperty getDataCellsInfo(ClipboardPage pCPage) {
		throw notJoined("getDataCellsInfo");
	}

	@Override
	public ClipboardPage getColumnsInfo(Map postValueColumns, PegaAPI pega) {
		// Both getColumnsInfo overloads throw, with or without the isHide flag.
		throw notJoined("getColumnsInfo");
	}

	@Override
	public ClipboardPage getColumnsInfo(Map postValueColumns, PegaAPI pega, boolean isHide) {
		throw notJoined("getColumnsInfo");
	}

	@Override
	public Map<String, Object> generateGridSourceDetails(String gridContainerId, String pageListProperty, String context, PegaAPI api) {
		throw notJoined("generateGridSourceDetails");
	}

	@Override
	public List<Integer> getIndicesForAdd() {
		// Throws instead of returning an empty list, so callers cannot mistake the result for
		// "nothing to add".
		throw notJoined("getIndicesForAdd");
	}

	@Override
	public void prepareCategorizeColumns(ClipboardPage pageName) {
		throw notJoined("prepareCategorizeColumns");
	}

	@Override
	public void prepareCategorizeOverlay(ClipboardPage pageName) {
		throw notJoined("prepareCategorizeOverlay");
	}

	@Override
	public JsonObject doCategorization(String className, String[] columnInfo, List<Integer> index) {
		throw notJoined("doCategorization");
	}

	@Override
	public void preAddProcessing() {
		throw notJoined("preAddProcessing");
	}

	@Override
	public String doGridCategorizeAction(ParameterPage parameterPage, ClipboardPage gridData, ClipboardPage pageName) {
		throw notJoined("doGridCategorizeAction");
	}

	/**
	 * Returned rather than thrown, so call sites write "throw notJoined(...)" and the compiler
	 * accepts methods with return types that have no return statement.
	 */
	private static UnsupportedOperationException notJoined(String aMethod) {
		return new UnsupportedOperationException("GridUtilities." + aMethod + " is not part of this build");
	}
}
