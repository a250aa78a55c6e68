/*
 * Builds and saves a history record for an instance that has just changed, optionally holding a
 * snapshot of its stored state so the change can be restored. The constructor settles the action,
 * defaulting it from the page's key. saveRestorableHistoryPage then checks the thread, memo,
 * action and class, and resolves the history class. It fetches the snapshot, which may turn the
 * action into "New", fills a fresh clipboard page and saves it deferred. The class definition is
 * loaded lazily or injected through setClassDef, and failures inside saveRestorableHistoryPage are
 * logged and returned as an empty key.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Optional;
import java.util.Set;

public class HistorySaver{
	private static final String VERSION = ModuleVersion.register("$Id: HistorySaver.java 206040 2016-07-29 19:28:42Z SampleUser $");
	private static final LogHelper oLog = new LogHelper(HistorySaver.class);

	private final PRDataProvider dataProvider;
	
	/**
	 * Not final because getSnapshotPageAndUpdateActionIfNeeded may replace it with "New"; the skip
	 * check reads the original value, while pyMemo and pxRuleAction read the replaced one.
	 */
	private SaveAction action;

	private final String mHistoryMemo;
	private final String mMessageKey;
	private final String mClassName;
	private final ClipboardPage mUpdatedPage;
	private final PRThread mThread;
	/**
	 * Cached definition, filled by the first getClassDef call or set directly through setClassDef.
	 */
	private ClassDefinition classDef;
	private final boolean mCheckSecurity;
	private final boolean captureSnapshot;
	private final boolean forceSnapshot;

	public HistorySaver(String ruleAction, PRThread thread, ClipboardPage updatedPage, 
			String historyMemo, String messageKey, boolean checkSecurity, boolean captureSnapshot, boolean forceSnapshot){
		this(PREngineProvider.getData(), ruleAction, thread, updatedPage, 
				historyMemo, messageKey, checkSecurity, captureSnapshot, forceSnapshot);
	}

	/**
	 * The page is checked first because its class name and key are read below; processRuleAction
	 * must run before SaveAction is built so that a blank action gets a default instead of
	 * throwing.
	 */
	protected HistorySaver(PRDataProvider dataProvider, String ruleAction, PRThread thread, ClipboardPage updatedPage, 
			String historyMemo, String messageKey, boolean checkSecurity, boolean captureSnapshot, boolean forceSnapshot){
		if (updatedPage == null){
			throw new InvalidReferenceException("", "this step page does not exist and cannot be used.");
		}
		
		this.dataProvider = dataProvider;
		// Example: a blank action with a non-blank pzInsKey becomes "Save"; with a blank key it
		// becomes "Note".
		ruleAction = processRuleAction(ruleAction, updatedPage);
		action = new SaveAction(ruleAction);
		
		mHistoryMemo = historyMemo;
		mThread = thread;
		mMessageKey = messageKey;
		mUpdatedPage = updatedPage;
		mCheckSecurity = checkSecurity;
		mClassName = mUpdatedPage.getClassName();
		this.captureSnapshot = captureSnapshot;
		this.forceSnapshot = forceSnapshot;
	}

	public String saveRestorableHistoryPage(){
		return saveRestorableHistoryPage(false);
	}

	/**
	 * withErrors is passed through to saveDeferred; every early exit and any caught exception
	 * return an empty string instead of a key.
	 */
	public String saveRestorableHistoryPage(boolean withErrors){
		try {
			if (!shouldSaveRestoreInfo()){
				return "";
			}
			
			String historyClassName = dataProvider.getHistoryClassName(mClassName, (EngineDatabase) mThread.getDatabase());
			if (Strings.isNullOrEmpty(historyClassName)){
				oLog.warn("Could not determine history class for "+mClassName+" restore information will not be saved");
				return "";
			}
			
			// Must run before getHistoryPage, because a changed action has to reach pyMemo and
			// pxRuleAction on the history page.
			Optional<ClipboardPage> pageToSave = getSnapshotPageAndUpdateActionIfNeeded();
			
			ClipboardPage history = getHistoryPage(historyClassName, pageToSave);
			
			oLog.debug(()-> "saveRestorableHistoryPage:\t"+historyClassName+"\t"+mUpdatedPage.getString("pzInsKey"));
			
			return saveHistoryPageAndReturnKey(history, withErrors);
		} catch(Exception e) {
			oLog.error("Exception caught saving history", e);
		}
		return "";
	}

	/**
	 * isRule decides both which extra properties are written and whether the checkout lock is
	 * cleared from the snapshot page.
	 */
	protected ClipboardPage getHistoryPage(String historyClassName, Optional<ClipboardPage> pageToSave) {
		boolean isRule = getClassDef().isRule();
		
		ClipboardPage history = getClipboardPage();
		history.putString("pxObjClass", historyClassName);
		
		addHistoryHandle(history);
		
		addCommonHistoryProperties(history);
		
		if (isRule){
			addRuleProperties(history);
		} else {
			addDataProperties(history);
		}
		
		// An empty snapshot leaves pxRuleData and pyHasHistorySnapshot unset.
		pageToSave.ifPresent(page-> {
			if(isRule) {
				removeCheckoutLock(page);
			}
			
			addRestoreInfo(history, page);
		});
		
		return history;
	}

	ClipboardPage getClipboardPage() {
		return ClipboardPageFactory.acquire();
	}

	/**
	 * Example: with captureSnapshot on, a "Save" whose stored copy cannot be found is recorded as
	 * "New", but a "Note" keeps its action.
	 */
	Optional<ClipboardPage> getSnapshotPageAndUpdateActionIfNeeded() throws DatabaseException {
		if(captureSnapshot) {
			Optional<ClipboardPage> pageToSave = getPageToSave(mUpdatedPage);
			if(!pageToSave.isPresent() && !"Note".equals(action.getAction())) {
				action = new SaveAction("New");
			}
			return pageToSave;
		}
		return Optional.empty();
	}

	String getAction(){
		return action.getAction();
	}

	public void setClassDef(ClassDefinition def){
		classDef = def;
	}

	/**
	 * Eligible when the class descends from Rule- or Data-, or is exactly one of the three named
	 * Link classes.
	 */
	static boolean isValidClassForSnapshot(ClassDefinition def, String className){
		Set<String> ancestors = def.getAllAncestorClasses();
		
		return ancestors.contains("Rule-") || ancestors.contains("Data-") 
				|| "Link-Requirement".equals(className) || "Link-TestCase".equals(className) || "Link-UseCase".equals(className);
	}

	/**
	 * All four checks must pass; the memo and action check comes before any class lookup.
	 */
	private boolean shouldSaveRestoreInfo(){
		return isCompleteThread(mThread) && !shouldSkipBasedOnMemoAndActions() 
				&& isValidClassForSnapshot(getClassDef(), mClassName) && !shouldSkipBasedOnClassCheckbox();
	}

	/**
	 * forceSnapshot overrides the class's skip setting, and the setting is only consulted when a
	 * snapshot is being captured.
	 */
	boolean shouldSkipBasedOnClassCheckbox() {
		return captureSnapshot && !forceSnapshot && getClassDef().shouldSkipHistorySnapshots();
	}

	/**
	 * Skips only when the memo is blank and the action is outside RESTRICTED_ACTIONS, so either a
	 * memo or a restricted action keeps the record.
	 */
	private boolean shouldSkipBasedOnMemoAndActions() {
		return StringUtils.isBlank(mHistoryMemo) && !RestoreConstants.RESTRICTED_ACTIONS.contains(action.getAction());
	}

	private boolean isCompleteThread(PRThread aThread){
		return aThread != null && aThread.getPublicAPI()!=null && aThread.getDatabase()!=null;
	}
	/**
	 * Obtains the timestamp through the library runtime; the cast requires the thread's public API
	 * to be a PegaAPI.
	 */
	protected String getUniqueDateTime(){
		Object[] args = {};
		return (String)((PegaAPI)mThread.getPublicAPI()).invokeLibraryRuntime("pega_rules_datetime", "getCurrentTimeStampUnique--()", args);
	}

	protected void addCommonHistoryProperties(ClipboardPage history){
		history.putString("pxTargetClassName",mUpdatedPage.getClassName());
		history.putString("pxTimeCreated", getUniqueDateTime());
		history.putString("pxAddedBySystem",mThread.getPublicAPI().findPage("pxProcess").getString("pxSystemName"));

		String idToUse = mThread.getPublicAPI().findPage("pxRequestor").getString("pyUserIdentifier");
		history.putString("pyPerformer", idToUse);
		history.putString("pxAddedByID", idToUse);
		// If storage lookup fails, the record is still saved, without the database, table and
		// schema names.
		try {
			EngineDatabaseTable table = (EngineDatabaseTable)getClassDef().getTable();
			history.putString("pxDatabaseName", table.getDBName());
			history.putString("pxTableName", table.getTableName());
			history.putString("pxSchemaName", table.getSchemaNameForTable(false));
		} catch (DatabaseException de) {
			oLog.warnForced("Failed to find storage information for "+mClassName, de);
		}
		// A memo of "undefined" in any case, after trimming, counts as blank; e.g. a blank memo
		// with action "Delete" gives "Action performed on Instance: Delete".
		if (StringUtils.isNotBlank(mHistoryMemo) && !"undefined".equalsIgnoreCase(mHistoryMemo.trim())){
			history.putString("pyMemo", mHistoryMemo);
		} else{
			history.putString("pyMemo", "Action performed on Instance: "+action.getAction());
		}
		// A null or blank message key is stored as an empty string.
		history.putString("pyMessageKey", StringUtils.isNotBlank(mMessageKey)?mMessageKey:"");
		history.putString("pxRuleAction", action.getAction());
	}

	/**
	 * A failed handle lookup is logged, and the record is saved without pxHistoryForReference.
	 */
	void addHistoryHandle(ClipboardPage history) {
		try {
			history.getProperty("pxHistoryForReference").setValue(mThread.getDatabase().getHandle(mUpdatedPage));
		} catch (DatabaseException e) {
			oLog.warnForced("Could not determine history reference handle", e);
		}
	}

	/**
	 * For Version Restore and Delete, the in-memory page itself is the snapshot. Otherwise the
	 * stored copy is reopened by pzInsKey, or by a computed handle when that key is empty, or by
	 * the page when both are empty; a null open result gives an empty Optional.
	 */
	Optional<ClipboardPage> getPageToSave(ClipboardPage updatedPage) throws DatabaseException {
		if(action.isVersionRestore()||action.isDelete()){
			return Optional.of(updatedPage);
		}
		
		String handle = updatedPage.getString("pzInsKey");
		
		if(Strings.isNullOrEmpty(handle)){
			handle = mThread.getDatabase().getHandle(updatedPage);
		}
		if (!Strings.isNullOrEmpty(handle)) {
			return Optional.ofNullable(mThread.getDatabase().open(handle, false));
		} 
		//Purposely running open on original 
		return Optional.ofNullable(mThread.getDatabase().open(updatedPage, false));
	}

	protected void addRuleProperties(ClipboardPage history){
		history.putString("pxTargetRuleSet", mUpdatedPage.getString("pyRuleSet"));
		history.putString("pxTargetRuleSetVersion", mUpdatedPage.getString("pyRuleSetVersion"));

		// A rename blanks all three other-rule fields.
		if (action.isRename()) {
			history.putString("pxOtherRuleReference", "");
			history.putString("pxOtherRuleSet", "");
			history.putString("pxOtherRuleSetVersion", "");
		}
	}

	protected void addDataProperties(ClipboardPage history){
		// pxTargetRuleSet is written only when pyRuleSetName is present and non-empty.
		String ruleset = mUpdatedPage.getStringIfPresent("pyRuleSetName");
		if(!Strings.isNullOrEmpty(ruleset)) {
			history.putString("pxTargetRuleSet", ruleset);
		}
	}

	private void addRestoreInfo(ClipboardPage history, ClipboardPage previousSave){
		// Embeds the snapshot page and flags the record as having one.
		history.getProperty("pxRuleData").setValue(previousSave);
		history.putString("pyHasHistorySnapshot", "true");
	}

	/**
	 * This alters the snapshot page itself, which for Delete and Version Restore is the caller's
	 * updated page.
	 */
	private void removeCheckoutLock(ClipboardPage rulePage){
		rulePage.clearValue("pxInstanceLockedBy");
		rulePage.clearValue("pxInstanceLockedDateTime");
	}

	/**
	 * The key is read from the history page after the deferred save; on a DatabaseException an
	 * empty string is returned.
	 */
	protected String saveHistoryPageAndReturnKey(ClipboardPage history, boolean withErrors){
		try {
			((EngineDatabase)mThread.getDatabase()).saveDeferred(history, false, mCheckSecurity, withErrors, true);
			return history.getString("pzInsKey");
		} catch (DatabaseException e) {
			oLog.error("History-Add: database save failed for the instance: "+ history.getString("pzInsKey"), e);
			return "";
		}
	}

	/**
	 * Looks the class up on the first call and reuses it after that; a null result is looked up
	 * again on the next call.
	 */
	private ClassDefinition getClassDef() {
		if(classDef ==null){
			classDef = dataProvider.getClass(mClassName);
		}
		return classDef;
	}

	/**
	 * The double negative means blank, so any non-blank action is kept unchanged.
	 */
	private String processRuleAction(String aRuleAction, ClipboardPage aPage) {
		if (!StringUtils.isNotBlank(aRuleAction)) {
			aRuleAction = StringUtils.isNotBlank(aPage.getString("pzInsKey")) ? "Save" : "Note";
		}
		return aRuleAction;
	}

	/**
	 * Wraps the action name; the is-methods compare it by exact, case-sensitive equality.
	 */
	private static class SaveAction {
		private final String mAction;

		SaveAction(String action) {
			if (!StringUtils.isNotBlank(action)) {
				throw new IllegalArgumentException("Save Action cannot be null or empty");
			}
			mAction = action;
		}

		public String getAction() {
			return mAction;
		}

		boolean isVersionRestore() {
			return "Version Restore".equals(mAction);
		}

		public boolean isRename() {
			return "Rename".equals(mAction);
		}

		public boolean isDelete() {
			return "Delete".equals(mAction);
		}

		public boolean isNote() {
			return "Note".equals(mAction);
		}
	}


}
