package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Decides whether a saved object is eligible for incremental indexing.
 */
public class IncrementalIndexingHelper
{
    public static final String  COPYRIGHT     = "Copyright (c) 2016  Example Corp.";
    public static final String  VERSION       = ModuleVersion.register("$Id: UpdateProcessor.java 207177 2016-08-05 15:57:06Z asmith $");
        static final String DATA = "Data-";

	static final String BASE_RULE_SETNAME = "Pega-RULES";

	// dss to hold list of classes to ignore for system updates
	static final String INDEXING_IGNORE_SYSTEM_UPDATES_CLASSES = "indexing/ignoreSystemUpdatesToDataClassesForIncrementalIndexing";

    private static IncrementalIndexingHelper instance =  new IncrementalIndexingHelper();

	private IncrementalIndexingHelper(){

	}

	public static IncrementalIndexingHelper getInstance() {
		return instance;
	}

	/**
     * @return false if the page was updated by the SYSTEM operator from a non-browser requestor
     *     and its data class is listed in the setting of classes to ignore, true otherwise.
	 */
	public boolean isEligibleForIncrementalIndexing(SystemSettings settings,
			IPRThread thread, ClipboardPage aPage, String className) {
		// All four conditions must hold to skip indexing; the cheap page check runs first, and the
		// dictionary lookup runs only after the null-safe requestor check passes.
		if (isUpdatedBySystemOperator(aPage)
				&& isSystemRequestor(thread)
				&& isDerivedFromDataClass(className, thread)
				&& ignoreSystemUpdatesToDataClassesForIncrementalIndexing(
						className, settings))
			return false;

		return true;

	}

	private boolean ignoreSystemUpdatesToDataClassesForIncrementalIndexing(
			String className, SystemSettings settings) {
		// check in dss if incremental indexing for system updates to classes
		// should be ignored
		String classesToIgnore = settings.getDynamic(BASE_RULE_SETNAME, INDEXING_IGNORE_SYSTEM_UPDATES_CLASSES);

		if(StringUtils.isNotBlank(classesToIgnore)) {
			// Entries are not trimmed, so "A, B" will not match "B" because of the leading space;
			// matching ignores case.
			String[] classList = classesToIgnore.split(",");
			for(String current: classList){
				if(className.equalsIgnoreCase(current)){
					return true;
				}
			}
		}

		return false;
	}

	private boolean isSystemRequestor(IPRThread thread) {
		// With no thread or no requestor, the update is treated as not coming from a system
		// requestor, which keeps the page eligible.
		if (thread == null || thread.getRequestor() == null)
			return false;

		return !"BROWSER".equals(thread.getRequestor().getTypeName());
	}

	private boolean isUpdatedBySystemOperator(ClipboardPage aPage){
		String pxupdateoperator = aPage.getStringIfPresent("pxUpdateOperator");
		return (pxupdateoperator!=null && "SYSTEM".equalsIgnoreCase(pxupdateoperator));
	}

	private boolean isDerivedFromDataClass(String className, IPRThread thread) {
		// The thread is not null-checked here; the requestor check earlier in the && chain has
		// already rejected a null thread.
		Dictionary dictionary = thread.getDictionary();
		return dictionary.getClassInfo(IncrementalIndexingHelper.DATA).isAncestorOf(className);
	}

}
