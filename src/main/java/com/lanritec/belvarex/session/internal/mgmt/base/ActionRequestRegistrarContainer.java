/*
 * Tracks action request registrars by harness ID, and records which harness IDs were created for
 * each thread name. It also holds three coverage specifications: CSRF coverage, URL tampering
 * coverage and CSRF exclusions. create builds a registrar bound to the tampering coverage and
 * records its ID under the thread name. remove and removeActionRequestMaps only queue IDs with a
 * timestamp. harnessIDCleanup later deletes queued IDs older than the cleanup delay, both from the
 * registrar map and from the tampering coverage. initCoverage runs from the constructor: it reads
 * the delay setting, resets the coverage lists and the queue, then fills the lists from built-in
 * names and configuration settings.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.session.external.mgmt.IActionRequestRegistrarContainer;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.ActionRequestRegistrar;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import com.lanritec.belvarex.session.internal.mgmt.util.CoverageSpecification;
import com.lanritec.belvarex.session.internal.mgmt.util.URLAccessUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ActionRequestRegistrarContainer implements
		Serializable, IActionRequestRegistrarContainer
{
	private static final long serialVersionUID = -4680069494234184882L;

	/**
	 * Registers this class's revision string with ModuleVersion when the class loads; the field
	 * keeps whatever register returns.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: ActionRequestRegistrarContainer.java 194536 2016-05-25 14:00:24Z AuthorOne $");

	private static final LogHelper oLog = new LogHelper(ActionRequestRegistrarContainer.class);

	/**
	 * Harness IDs are deleted this many milliseconds after they are queued for removal.
	 * The setting security/urlaccess/csrf/tokencleanup gives this delay in seconds.
	 */
	private static int gCleanupDelay = 60000; // milliseconds

	// member variables

	/**
	 * Harness ID -> IActionRequestRegistrar.
	 */
	private ConcurrentMap<String,IActionRequestRegistrar> mMap;

	/**
	 * Thread Name -> set of Harness IDs registered for that thread.
	 * The whole set is queued for removal at once by removeActionRequestMaps.
	 */
	private ConcurrentMap<String,Set<String>> mThreadHarnessMap;

	/**
	 * CSRF coverage specification
	 */
	private final CoverageSpecification mCSRFCoverage = new CoverageSpecification();
	/**
	 * URL tampering coverage specification
	 */
	private final CoverageSpecification mTamperingCoverage = new CoverageSpecification();
	/**
	 * CSRF exclusions specification
	 */
	private final CoverageSpecification mCSRFExclusions = new CoverageSpecification();

	/**
	 * Pending removals in arrival order, each paired with the time it was queued. remove always
	 * stamps the current time, so the head is the oldest entry, which lets harnessIDCleanup stop
	 * at the first entry that is still too young.
	 */
	private final Queue<HIDInstance> mHIDqueue = new LinkedList<HIDInstance>();
	/**
	 * Key used for activity entries in the coverage lists; many later lines pass the same literal
	 * directly instead.
	 */
	private static final String pyActivity = "pyActivity";

	/**
	 * Constructor
	 */
	public ActionRequestRegistrarContainer()
	{
		mMap = new ConcurrentHashMap<String,IActionRequestRegistrar>();
		mThreadHarnessMap = new ConcurrentHashMap<String,Set<String>>();
		// gCleanupDelay is static, so the delay read here applies to every container, not just
		// this one.
		initCoverage();  // for CSRF and URL tampering
	}

	@Override
	public IActionRequestRegistrar get(final String aHarnessID)
	{
		// Returns null for an unknown ID or one already deleted by harnessIDCleanup; an ID that is
		// queued but not yet cleaned up still resolves here.
		return mMap.get(aHarnessID);
	}

	@Override
	public Set<String> getHarnessIDsRegistered(final String aThreadName)
	{
		// Returns the live set stored in the map rather than a copy, or null if no ID was ever
		// created for this thread name or the thread was removed.
		return mThreadHarnessMap.get(aThreadName);  // Set may be null
	}

	@Override
	public boolean isEmpty()
	{
		// Looks only at the registrar map; IDs waiting in the removal queue or listed in the
		// thread map do not count.
		return mMap.isEmpty();
	}

	@Override
	public void clear()
	{
		oLog.debug("clear");
		// Drops every registrar at once without the delay queue; the thread map and the removal
		// queue are left as they are.
		mMap.clear();
		mTamperingCoverage.removeActionRequests();
	}

	@Override
	public IActionRequestRegistrar create(final String aHarnessID, final String aThreadName)
	{
		// Each registrar shares this container's tampering coverage object, which is how
		// deleteHarnessID can later purge that registrar's action requests by harness ID.
		ActionRequestRegistrar registrar = new ActionRequestRegistrar(aHarnessID, mTamperingCoverage);
		// A second create with the same ID replaces the earlier registrar in the map.
		mMap.put(aHarnessID, registrar);
		if (oLog.isDebugEnabled()) oLog.debug("create "+aHarnessID);

		// With a null thread name the registrar is stored but tied to no thread, so only a direct
		// remove(aHarnessID) will ever queue it.
		if (aThreadName != null) {
			Set<String> harnessIDSet = null;
			// The first ID for a thread creates its set, and later IDs reuse that set; adding an
			// ID that is already present leaves the HashSet unchanged.
			if (! mThreadHarnessMap.containsKey(aThreadName)) {
				harnessIDSet = new HashSet<String>();
				mThreadHarnessMap.put(aThreadName, harnessIDSet);
			} else {
				harnessIDSet = mThreadHarnessMap.get(aThreadName);
			}
			harnessIDSet.add(aHarnessID);
		}

		return registrar;
	}

	@Override
	public void remove(final String aHarnessID)
	{
		// Deletion is deferred: the entry is only removed by harnessIDCleanup after gCleanupDelay
		// has passed, so get still returns the registrar in the meantime.
		HIDInstance hIDinst = new HIDInstance(aHarnessID, System.currentTimeMillis());
		mHIDqueue.add(hIDinst);
		if (oLog.isDebugEnabled()) oLog.debug("enqueue for removal "+aHarnessID);
	}

	@Override
	public void harnessIDCleanup()
	{
		// Example: with a delay of 60000 and a current time of 1000000, the cutoff is 940000. An
		// entry queued at 930000 is deleted, while one queued at 950000 stays.
		long cleanupMillis = System.currentTimeMillis()-gCleanupDelay; // HarnessIDs removed earlier will be deleted
		HIDInstance hIDinst = null;
		// Peeks, deletes, then polls, stopping at the first entry not strictly older than the
		// cutoff; an entry stamped exactly at the cutoff is kept until a later call.
		while ((hIDinst=mHIDqueue.peek()) != null && hIDinst.millis < cleanupMillis) {
			deleteHarnessID(hIDinst.hID);
			mHIDqueue.poll();
		}
	}

	/**
	 * For testing only
	 * @param millis how many milliseconds older every queued entry should appear
	 */
	public void elapseTimeForTesting(int millis)
	{
		for (HIDInstance hIDinst : mHIDqueue) {
			// Lowering the stored time makes the entry pass the cutoff test sooner; elapsing by
			// gCleanupDelay plus one makes every current entry eligible on the next cleanup.
			hIDinst.millis -= millis;  // make the entry appear older
		}
	}

	private void deleteHarnessID(final String aHarnessID)
	{
		// Removes the registrar and then any tampering action requests recorded under the same
		// harness ID.
		mMap.remove(aHarnessID);
		if (oLog.isDebugEnabled()) oLog.debug("remove "+aHarnessID);
		mTamperingCoverage.removeActionRequestsByHarnessID(aHarnessID);
	}

	@Override
	public void removeActionRequestMaps(final String aThreadName)
	{
		oLog.debug("remove thread "+aThreadName);
		Set<String> harnessIDSet = mThreadHarnessMap.get(aThreadName);
		if (harnessIDSet != null) {
			Iterator<String> harnessIDIterator = harnessIDSet.iterator();
			while (harnessIDIterator.hasNext()) {
				String harnessID = harnessIDIterator.next();
				// Only queues each ID, so the thread's registrars remain reachable until
				// harnessIDCleanup deletes them.
				remove(harnessID);
			}
		}
		// The thread entry is dropped immediately even though its IDs are only queued; for an
		// unknown thread name this does nothing.
		mThreadHarnessMap.remove(aThreadName);
	}

	/**
	 * Initialize both the CSRF and URL tampering coverage lists.
	 * Called when creating this object.
	 * This sets gCleanupDelay. Hence the URL tampering and CSRF token cleanup delay
	 * can be changed without rebooting.
	 */
	@Override
	public void initCoverage()
	{
		// The setting is in seconds; when it is absent, the current delay is kept.
		String cleanupDelayString = URLAccessUtil.getSetting("security/urlaccess/csrf/tokencleanup");
		if (cleanupDelayString != null) {
			try {
				int oldDelay = gCleanupDelay;
				// Converts seconds to milliseconds, for example "90" becomes 90000. A value that
				// does not parse leaves the previous delay in place and logs an error.
				gCleanupDelay = Integer.parseInt(cleanupDelayString)*1000;
				// Logs only when the value actually changes, so repeated calls with the same
				// setting stay quiet.
				if (oldDelay != gCleanupDelay) {
					oLog.infoForced("Token cleanup delay: "+cleanupDelayString);
				}
			} catch (NumberFormatException e) {
				oLog.error("Dynamic System Setting security/urlaccess/csrf/tokencleanup number format error: "+cleanupDelayString);
			}
		}

		// Both lists are emptied before refilling, so calling this again does not pile up
		// duplicate entries; the exclusions list is not cleared here.
		mCSRFCoverage.clear();
		mTamperingCoverage.clear();

		// Discards every pending removal; IDs that were queued are no longer deleted by
		// harnessIDCleanup.
		mHIDqueue.clear();

		// Activities named by CSRFUtil are added under the activity key, ahead of the built-in
		// names.
		for (String activity : CSRFUtil.getInstance().getSecuredActivities()) {
			oLog.info("gSecuredActivities "+activity);
			mCSRFCoverage.add(pyActivity, activity);
		}

		// Secured streams are added under a separate pyStream key.
		for (String stream : CSRFUtil.getInstance().getSecuredStreams()) {
			oLog.info("gSecuredStreams"+stream);
			mCSRFCoverage.add("pyStream", stream);
		}

		// CSRF coverage first
		mCSRFCoverage.add(pyActivity, "pzRunActionWrapper");
		mCSRFCoverage.add(pyActivity, "Add");
		mCSRFCoverage.add(pyActivity, "FinishAssignment");
		mCSRFCoverage.add(pyActivity, "@baseclass.AcDataSource_Driver");
		mCSRFCoverage.add(pyActivity, "pzGetDropdownOptions");
		mCSRFCoverage.add(pyActivity, "Data-Portal.pzSwitchPortalMode");
		mCSRFCoverage.add(pyActivity, "pxMenuBarTranslator");
		mCSRFCoverage.add(pyActivity, "pzPerformGridAction");
		mCSRFCoverage.add(pyActivity, "pzUpdateElementModel");
		mCSRFCoverage.add(pyActivity, "pzUpdateRequestorBrowserDetails");
		mCSRFCoverage.add(pyActivity, "ReloadSection");
		mCSRFCoverage.add(pyActivity, "ReloadHarness");
		mCSRFCoverage.add(pyActivity, "Rule-Category.pzCheckForAndCreatePersonalCategory");
		mCSRFCoverage.add(pyActivity, "Rule-Obj-Report-Definition.pzNewReportPageExists");
		mCSRFCoverage.add(pyActivity, "Rule-Obj-Report-Definition.pzOpenNewReport");
		mCSRFCoverage.add(pyActivity, "Rule-Shortcut.pxRunShortcut");
		mCSRFCoverage.add(pyActivity, "DoClose");
		mCSRFCoverage.add(pyActivity, "Code-Pega-List.pzDisplayReportDesignMode");
		mCSRFCoverage.add(pyActivity, "@baseclass.pzGetFormType");
		mCSRFCoverage.add(pyActivity, "@baseclass.pzLoadKeyboardPreferences");
		mCSRFCoverage.add(pyActivity, "@baseclass.pzUpdateClipboardModels");
		mCSRFCoverage.add(pyActivity, "@baseclass.doUIAction");
		mCSRFCoverage.add(pyActivity, "@baseclass.getXMLClassKeys");
		mCSRFCoverage.add(pyActivity, "@baseclass.pzTransformAndRun");
		mCSRFCoverage.add(pyActivity, "Code-Pega-List.pzInsertDroppedPropertyWrapper");
		mCSRFCoverage.add(pyActivity, "Data-Portal.pzRefreshAfterBulkActions");
		mCSRFCoverage.add(pyActivity, "DoCleanUP");
		mCSRFCoverage.add("pyActivity", "DoUpdate");
		mCSRFCoverage.add("pyActivity", "Embed-Display-Table-Cell.getInskeyFromXml");
		mCSRFCoverage.add("pyActivity", "GetWebInfo");
		mCSRFCoverage.add("pyActivity", "HistoryOfHarnessRecord");
		mCSRFCoverage.add("pyActivity", "Index-Reference.ShowReferencingRules");
		mCSRFCoverage.add("pyActivity", "LogOff");
		mCSRFCoverage.add("pyActivity", "PegaAccel-Integration-Connectors.GetAccelPurpose");
		mCSRFCoverage.add("pyActivity", "PegaAccel-Integration-Connectors.GetMetadataType");
		mCSRFCoverage.add("pyActivity", "RedirectAndRun");
		mCSRFCoverage.add("pyActivity", "ReloadCell");
		mCSRFCoverage.add("pyActivity", "ReloadHarness");
		mCSRFCoverage.add("pyActivity", "Rule-.pzListInheritanceAncestors");
		mCSRFCoverage.add("pyActivity", "Rule-Application.GetAccessMethods");
		mCSRFCoverage.add("pyActivity", "Rule-Application.GetCountOf");
		mCSRFCoverage.add("pyActivity", "Rule-Application.GetCountPer");
		mCSRFCoverage.add("pyActivity", "Rule-Application.GetUserTypes");
		mCSRFCoverage.add("pyActivity", "Rule-Application.pzGetAllAvailableBranches");
		mCSRFCoverage.add("pyActivity", "Rule-File-.pzPopulateScriptFileTypes");
		mCSRFCoverage.add("pyActivity", "Rule-File-Form.pzLoadLayoutFormModal");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Harness.pzPopulateClientRunTime");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Property.pzGetControlParams");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Property.pzGetSectionXML");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Property.pzPropertyPanelDisplay");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Property.pzPropertyPanelUpdateValues");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Property.pzSaveSectionXML");
		mCSRFCoverage.add("pyActivity", "Rule-HTML-Section.pzGetSectionHtmlForDesignViewWithPost");
		mCSRFCoverage.add("pyActivity", "Rule-Obj-Flow.pzSaveFlowImage");
		mCSRFCoverage.add("pyActivity", "Rule-Obj-HTML.Visualize");
		mCSRFCoverage.add("pyActivity", "Rule-Obj-ListView.ShowInstances");
		mCSRFCoverage.add("pyActivity", "Rule-Obj-ListView.ShowSelectorView");
		mCSRFCoverage.add("pyActivity", "Rule-Obj-Property.pzGetControlName");
		mCSRFCoverage.add("pyActivity", "ShowStream");
		mCSRFCoverage.add("pyActivity", "Work-.pzSubmitAssignment");

		mCSRFCoverage.add("pyActivity", "pzGetPopOverData");
		mCSRFCoverage.add("pyActivity", "pzOneViewerInteractions");
		mCSRFCoverage.add("pyActivity", "pzPerformFlow");
		mCSRFCoverage.add("pyActivity", "pzgetChildNodes");
		mCSRFCoverage.add("pyActivity", "removeThead");
		mCSRFCoverage.add("pyActivity", "pzGetMenu");
		// The configured deletions are applied to the built-in list before the configured
		// additions from the second setting.
		mCSRFCoverage.deletePerConfiguration(URLAccessUtil.getSetting("security/urlaccess/csrf/coverage/delete"));
		mCSRFCoverage.addPerConfiguration(URLAccessUtil.getSetting("security/urlaccess/csrf/coverage/add"));

		// Then URL tampering.
		mTamperingCoverage.add("pyActivity", "Add");
		// Unlike the plain entries, this one also passes the parameter name action and four values
		// for it.
		mTamperingCoverage.add("pyActivity", "@baseclass.doUIAction", "action", new String[]{"getNextWork","openAssignment","openWorkByHandle","openWorkItem"});
		mTamperingCoverage.add("pyActivity", "@baseclass.AcDataSource_Driver");
		mTamperingCoverage.add("pyActivity", "pzGetDropdownOptions");
		mTamperingCoverage.add("pyActivity", "Data-Portal.pzSwitchPortalMode");
		mTamperingCoverage.add("pyActivity", "pzGetMenu");

		mTamperingCoverage.add("pyActivity", "DoSave");
		mTamperingCoverage.add("pyActivity", "SaveAndContinue");
		mTamperingCoverage.add("pyActivity", "Open");
		mTamperingCoverage.add("pyActivity", "DoClose");
		mTamperingCoverage.add("pyActivity", "OpenCover");
		mTamperingCoverage.add("pyActivity", "DoUpdate");
		mTamperingCoverage.add("pyActivity", "HistoryAndAttachments");
		mTamperingCoverage.add("pyActivity", "SavePerformHarness");
		mTamperingCoverage.add("pyActivity", "ExploreFolder");
		mTamperingCoverage.add("pyActivity", "GetLocationInFlow");
		// The same delete-then-add order from settings applies to tampering coverage, using its
		// own setting names.
		mTamperingCoverage.deletePerConfiguration(URLAccessUtil.getSetting("security/urlaccess/tampering/coverage/delete"));
		mTamperingCoverage.addPerConfiguration(URLAccessUtil.getSetting("security/urlaccess/tampering/coverage/add"));

		// Exclusions are built in the same way as the coverage lists, with built-in names first
		// and then the delete and add settings.
		mCSRFExclusions.add("pyActivity", "pyDeleteDocumentPg");
		mCSRFExclusions.add("pyActivity", "pyOnbeforeWindowClose");
		mCSRFExclusions.add("pyActivity", "SetProcessWindowName");
		mCSRFExclusions.add("pyActivity", "@baseclass.doUIAction", "action", new String[]{"displayOnPage"});

		// dynamic system settings
		mCSRFExclusions.deletePerConfiguration(URLAccessUtil.getSetting("security/urlaccess/csrf/exclusion/delete"));
		mCSRFExclusions.addPerConfiguration(URLAccessUtil.getSetting("security/urlaccess/csrf/exclusion/add"));
	}

	public static int getCleanupDelay()
	{
		// Value is in milliseconds and shared by all instances.
		return gCleanupDelay;
	}

	public CoverageSpecification getCSRFCoverage()
	{
		// Returns the live object, so changes made by a caller affect this container, and
		// initCoverage clears and refills what callers hold.
		return mCSRFCoverage;
	}

	public CoverageSpecification getTamperingCoverage()
	{
		return mTamperingCoverage;
	}

	public CoverageSpecification getCSRFExclusions()
	{
		return mCSRFExclusions;
	}
}
