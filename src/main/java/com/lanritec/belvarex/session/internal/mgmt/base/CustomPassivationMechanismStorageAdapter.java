/*
 * Maps each passivation call onto the mechanism's save, load, delete and list, keyed by
 * PassivationKey with type REQUESTOR, THREAD or PAGE, and ANY for broad deletes and lookups. Every
 * payload is a map whose pxContextData entry holds the context or the page bytes. Requestors add
 * entries for the quiesce and codeset checks, and saved work adds its tenant. The private save
 * wraps failures in PassivationException, while load, delete and list log failures and return null
 * or an empty result, so reads and deletes never throw mechanism errors.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.session.CustomPassivationMechanism;
import com.lanritec.belvarex.pub.session.PassivationDigest;
import com.lanritec.belvarex.pub.session.PassivationKey;
import com.lanritec.belvarex.pub.session.PassivationMetadata;
import com.lanritec.belvarex.pub.session.PassivationRecord;
import com.lanritec.belvarex.session.external.mgmt.CodesetMismatchException;
import com.lanritec.belvarex.session.external.mgmt.IPRNodeSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.QuiesceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Passivation storage over a CustomPassivationMechanism: requestor contexts, thread contexts and
 * pages become records under their PassivationKey, with the same pages, checks and saved-work
 * rules as the database storage. The mechanism is initialized here and shut down with the system.
 */
public class CustomPassivationMechanismStorageAdapter extends AbstractPassivationStorage implements EventSubscriber<ShutdownEvent>
{
	private static final LogHelper oLog = new LogHelper(CustomPassivationMechanismStorageAdapter.class);

	/** Contexts of passivated requestors expire after a day, as in the database storage */
	private static final int CONTEXT_EXPIRATION_SECONDS = 24 * 60 * 60;

	/**
	 * Payload key under which every record keeps its main data, and also the property name under
	 * which the rebuilt pages expose that data.
	 */
	private static final String CONTEXT_DATA = "pxContextData";

	/**
	 * Every storage operation goes through this mechanism; it is the only field the adapter itself
	 * declares.
	 */
	private final CustomPassivationMechanism mMechanism;

	/**
	 * Initializes the mechanism before the adapter can be used; any exception from initialize
	 * aborts construction.
	 */
	public CustomPassivationMechanismStorageAdapter(CustomPassivationMechanism aMechanism) throws Exception
	{
		mMechanism = aMechanism;
		mMechanism.initialize();
	}

	/**
	 * For a mechanism that its storage made ready itself
	 */
	protected CustomPassivationMechanismStorageAdapter(CustomPassivationMechanism aInitializedMechanism, boolean aInitialized)
	{
		mMechanism = aInitializedMechanism;
	}

	/**
	 * Called with the system's shutdown event to shut the mechanism down; nothing else in this
	 * class calls shutdown.
	 */
	@Override
	public void onEvent(ShutdownEvent aEvent)
	{
		mMechanism.shutdown();
	}

	// ---- requestors -----------------------------------------------------------------------

	@Override
	public void passivateRequestor(IPRRequestor aRequestor, Object aPassivatedContext, IPRThread aPassivationThread)
		throws PassivationException
	{
		// A null requestor is stored under an empty ID and an empty user name.
		String id = aRequestor != null ? aRequestor.getId() : "";
		String userId = aRequestor != null ? aRequestor.getAuthentication().getUserName() : "";
		// The description records how the context was saved: at interaction end when the node
		// setting says so, ignoring case, and otherwise at timeout.
		String label = IPRNodeSettings.oPassivationSetting.equalsIgnoreCase("atInteractionEnd") ? "at interaction end" : "saved at timeout";
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put(CONTEXT_DATA, aPassivatedContext);
		// Quiesce and codeset state are stored now so that activateRequestor can later decide
		// whether this requestor may come back on the node.
		payload.put("pxFromQuiescedNode", Boolean.valueOf(PRNodeImpl.getInstance().isInQuiesceState()));
		payload.put("pxIsQuiesceAdmin", Boolean.valueOf(QuiesceManager.isQuiesceAdmin(aRequestor)));
		payload.put("pxCodesetVersionMap", mCodesetVersionMapProvider.getCodesetVersionMap());
		// Requestor contexts expire after CONTEXT_EXPIRATION_SECONDS, while the thread and page
		// records saved below never expire.
		save(new PassivationKey(PassivationKey.Type.REQUESTOR, id, null, null), userId, CONTEXT_EXPIRATION_SECONDS, label, payload,
			aPassivationThread, id);
	}

	@Override
	public ClipboardPage activateRequestor(String aRequestorId, IPRThread aActivationThread) throws CodesetMismatchException
	{
		PassivationKey key = new PassivationKey(PassivationKey.Type.REQUESTOR, aRequestorId, null, null);
		// load returns null both when nothing is stored and when the mechanism fails, so either
		// case ends in null here.
		PassivationRecord record = load(key);
		if (record == null)
		{
			return null;
		}
		Map<String, Object> payload = payloadOf(record);
		boolean isNodeQuiescing = PRNodeImpl.getInstance().isInQuiesceState();
		boolean isImmediateDrain = PRNodeImpl.getInstance().getQuiesceDrainStrategyMode() == QuiesceStrategy.immediateDrain;
		// While the node quiesces with any drain other than immediate, only a quiesce admin may
		// return; any other requestor is exiled and activation fails. A payload without the flag
		// counts as non-admin.
		if (isNodeQuiescing && !isImmediateDrain && !Boolean.TRUE.equals(payload.get("pxIsQuiesceAdmin")))
		{
			PRNodeImpl.getQuiesceManager().exileRequestor(aRequestorId);
			throw new ExiledRequestorActivationException();
		}
		// The codesets recorded at passivation must match the node's current ones. On a mismatch,
		// as on exile, the record is kept, because the delete below is never reached.
		Map<String, String> codesetVersions = (Map<String, String>) payload.get("pxCodesetVersionMap");
		if (!compareCodesetVersionMaps(mCodesetVersionMapProvider.getCodesetVersionMap(), codesetVersions))
		{
			throw new CodesetMismatchException(codesetVersions, mCodesetVersionMapProvider.getCodesetVersionMap());
		}
		// An activated requestor's context is gone from the storage, as its row is from the database
		delete(key);

		// Rebuilds a page of the database context class so callers see the same properties as a
		// database row; the expiry comes from the metadata's time in milliseconds.
		PassivationMetadata metadata = record.getMetadata();
		ClipboardPage instance = aActivationThread.createPage(DatabaseStorage.CONTEXT_TABLE_CLASS, "");
		instance.putString("pxRequestorId", aRequestorId);
		instance.putString("pxOperator", metadata.getOperatorId());
		instance.putString("pxLabel", metadata.getDescription());
		instance.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', metadata.getCreateDateTime()));
		instance.putString("pxContextExpires", PRStringFormat.dateToPega('M', new Date(metadata.getExpirationTime())));
		instance.putString("pxCreateSystemID", metadata.getSystemId());
		instance.putObject(CONTEXT_DATA, payload.get(CONTEXT_DATA));
		instance.putObject("pxCodesetVersionMap", codesetVersions);
		return instance;
	}

	@Override
	public void deleteRequestor(String aRequestorId, IPRThread aThread, boolean aMightHaveSavedThreads)
	{
		// The requestor's context, threads and pages all carry its ID
		deleteMatching(new PassivationKey(PassivationKey.Type.ANY, aRequestorId, null, null), null);
		// The base class's clean-up of associated requestor contents then runs with the given
		// thread.
		deleteAssociatedRequestorContents(aThread);
	}

	@Override
	public List<String> deleteExpiredRequestors(IPRThread aThread)
	{
		List<String> requestorIds = new ArrayList<String>();
		// The threshold is subtracted from the current time in milliseconds. With a one-day
		// threshold, a run at noon lists requestor records older than noon of the day before.
		Date cutoff = new Date(System.currentTimeMillis() - NodeRequestorMgt.getContentExpiryThreshold());
		for (PassivationDigest digest : list(new PassivationKey(PassivationKey.Type.REQUESTOR, null, null, null), "", "", cutoff))
		{
			requestorIds.add(digest.getKey().getRequestorId());
		}
		// Each expired requestor goes through deleteRequestor, which also drops its thread and
		// page records.
		for (String requestorId : requestorIds)
		{
			deleteRequestor(requestorId, aThread, true);
		}
		return requestorIds;
	}

	// ---- threads --------------------------------------------------------------------------

	@Override
	public void passivateThread(IPRThread aThreadToPassivate, Object aPassivatedContext, IPRThread aPassivationThread)
		throws PassivationException
	{
		IPRRequestor requestor = aThreadToPassivate.getRequestor();
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put(CONTEXT_DATA, aPassivatedContext);
		// Thread contexts are keyed by requestor ID and thread name and never expire. Their
		// operator and description come from the requestor page's user identifier and user name.
		save(new PassivationKey(PassivationKey.Type.THREAD, requestor.getId(), aThreadToPassivate.getName(), null),
			aThreadToPassivate.getRequestorPage().getString("pxUserIdentifier"), PassivationMetadata.NEVER_EXPIRE,
			aThreadToPassivate.getRequestorPage().getString("pxUserName"), payload, aPassivationThread, requestor.getId());
	}

	@Override
	public ClipboardPage activateThread(String aRequestorId, String aThreadName, IPRThread aActivationThread)
	{
		PassivationRecord record = load(new PassivationKey(PassivationKey.Type.THREAD, aRequestorId, aThreadName, null));
		// The thread's context comes back in the page shape, under the database storage's context
		// literal as its name.
		return record == null ? null : savedPage(record, aRequestorId, aThreadName, DatabaseStorage.CONTEXT_LITERAL, aActivationThread);
	}

	@Override
	public void deleteThread(String aRequestorId, String aThreadName, IPRThread aThread)
	{
		// Removes this thread's context and its pages together, since both carry the thread name
		// in their key.
		deleteMatching(new PassivationKey(PassivationKey.Type.ANY, aRequestorId, aThreadName, null), aThreadName);
	}

	@Override
	@Deprecated
	public void deleteExpiredThreads(IPRThread aThread)
	{
		// Does nothing but log; expired threads are not removed here.
		if (oLog.isDebugEnabled())
		{
			oLog.debug("deleteExpiredThreads is deprecated");
		}
	}

	// ---- pages ----------------------------------------------------------------------------

	@Override
	public void passivatePage(IPRThread aThread, String aPageName, IPRThread aRequestorThread, byte[] aBytes, String aRequestorId)
		throws PassivationException
	{
		ClipboardPage requestorPage = aThread.getRequestorPage();
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put(CONTEXT_DATA, aBytes);
		// The page key is the requestor ID, the passivated thread's name and the page name. The
		// record is saved on behalf of aRequestorThread rather than aThread.
		save(new PassivationKey(PassivationKey.Type.PAGE, aRequestorId, aThread.getName(), aPageName), requestorPage.getString("pxUserIdentifier"),
			PassivationMetadata.NEVER_EXPIRE, requestorPage.getString("pxUserName"), payload, aRequestorThread, aRequestorId);
	}

	@Override
	public ClipboardPage activatePage(String aRequestorId, String aThreadName, String aPageName, IPRThread aThread)
	{
		PassivationRecord record = load(new PassivationKey(PassivationKey.Type.PAGE, aRequestorId, aThreadName, aPageName));
		return record == null ? null : savedPage(record, aRequestorId, aThreadName, aPageName, aThread);
	}

	@Override
	public void writePageToSavedWorkDir(IPRRequestor aRequestor, ClipboardPage aPage, String aNameToUse, byte[] aPageBytes)
		throws PassivationException
	{
		// A null page is rejected up front, because its tenant ID is read below.
		if (aPage == null)
		{
			throw new NullPointerException("Cannot save a null page");
		}
		String requestorId = aRequestor.getId();
		String threadName = DatabaseStorage.SAVEDWORK_LITERAL;
		// An associate requestor writes under its main requestor, as openSavedWorkPage reads
		if (aRequestor.isAssociateRequestor())
		{
			requestorId = aRequestor.getMainRequestorId();
			// The thread name becomes the saved-work literal, an underscore, and then the main
			// requestor's thread name.
			threadName += "_" + aRequestor.getMainRequestorThreadName();
		}
		ClipboardPage requestorPage = aRequestor.getRequestorPage();
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put(CONTEXT_DATA, aPageBytes);
		// savedPage sets this tenant on the rebuilt page whenever a page record carries it.
		payload.put("pzTenantID", ((ClipboardPageAPI) aPage).getTenantId());
		// The record is saved on behalf of the thread held in ThreadContainer, cast to IPRThread.
		save(new PassivationKey(PassivationKey.Type.PAGE, requestorId, threadName, aNameToUse), requestorPage.getString("pxUserIdentifier"),
			PassivationMetadata.NEVER_EXPIRE, requestorPage.getString("pxUserName"), payload, (IPRThread) ThreadContainer.get(), requestorId);
	}

	@Override
	public ClipboardPage openSavedWorkPage(String aRequestorId, String aPageName, IPRThread aActivationThread)
	{
		return openSavedWorkPage(aRequestorId, aPageName, aActivationThread, false);
	}

	@Override
	public ClipboardPage openSavedWorkPage(String aRequestorId, String aPageName, IPRThread aActivationThread, boolean aDeleteOpenedPage)
	{
		String threadName = DatabaseStorage.SAVEDWORK_LITERAL;
		// Builds the same thread name as writePageToSavedWorkDir, but from the activation thread's
		// requestor; the requestor ID stays the one passed in.
		if (aActivationThread.getRequestor().isAssociateRequestor())
		{
			threadName += "_" + aActivationThread.getRequestor().getMainRequestorThreadName();
		}
		PassivationKey key = new PassivationKey(PassivationKey.Type.PAGE, aRequestorId, threadName, aPageName);
		PassivationRecord record = load(key);
		if (record == null)
		{
			return null;
		}
		// Deserializes the stored bytes into a fresh page. A bad stream is only logged, so the
		// caller still receives the page with pyHANotify set.
		ClipboardPageAPI pageToReturn = (ClipboardPageAPI) ClipboardPageFactory.acquire();
		try
		{
			pageToReturn.adoptStreamForm((byte[]) payloadOf(record).get(CONTEXT_DATA), aRequestorId);
		}
		catch (InvalidStreamError e)
		{
			oLog.error(e.getMessage(), e);
		}
		// A page read back from saved work marks that the work was saved against a crash
		pageToReturn.getProperty("pyHANotify").setValue(true);
		// Deletion comes after the page is built, and a failed delete is only logged, so the page
		// is returned either way.
		if (aDeleteOpenedPage)
		{
			delete(key);
		}
		return pageToReturn;
	}

	/** Saved work goes under the same thread name as in the database storage */
	@Override
	protected String getSavedWorkPageLiteral()
	{
		return DatabaseStorage.SAVEDWORK_LITERAL;
	}

	// ---- lists ----------------------------------------------------------------------------

	@Override
	public ClipboardPage getListOfPassivatedRequestors(String aOperator, String aRequestor, String aThread, String aPage, String aMaxRecords,
		IPRThread theThread)
	{
		ClipboardPage resultsPage = theThread.createPage("Code-Pega-List", "passivatedRequestors");
		int max = maxRecords(aMaxRecords, resultsPage);
		// Only requestor records are listed; the mechanism filters them by operator, and by
		// requestor ID when one is given.
		for (PassivationDigest digest : list(new PassivationKey(PassivationKey.Type.REQUESTOR, emptyAsNull(aRequestor), null, null), aOperator, "", null))
		{
			// max counts down once per row added. With a limit of 2, the third record finds it at
			// 0 and stops the loop.
			if (max-- <= 0) break;
			ClipboardPage row = resultsPage.getProperty("pxResults").getPageValue(-1);
			PassivationMetadata metadata = digest.getMetadata();
			row.putString("pxOperator", metadata.getOperatorId());
			row.putString("pxRequestorId", digest.getKey().getRequestorId());
			row.putString("pxLabel", metadata.getDescription());
			row.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', metadata.getCreateDateTime()));
			row.putString("pxContextExpires", PRStringFormat.dateToPega('M', new Date(metadata.getExpirationTime())));
		}
		return resultsPage;
	}

	@Override
	public ClipboardPage getListOfPassivatedThreads(String aOperator, String aRequestor, String aThread, String aPage, String aMaxRecords,
		IPRThread theThread)
	{
		return listSavedPages("passivatedThreads", PassivationKey.Type.THREAD, aOperator, aRequestor, aThread, null, aMaxRecords, theThread);
	}

	@Override
	public ClipboardPage getListOfPassivatedPages(String aOperator, String aRequestor, String aThread, String aPage, String aMaxRecords,
		IPRThread theThread)
	{
		return listSavedPages("passivatedPages", PassivationKey.Type.PAGE, aOperator, aRequestor, aThread, aPage, aMaxRecords, theThread);
	}

	@Override
	public boolean isPassivationContextDataForRequestorExists(String aRequestorId)
	{
		// True when any record of any type carries the requestor's ID; a failed listing counts as
		// none.
		return !list(new PassivationKey(PassivationKey.Type.ANY, aRequestorId, null, null), "", "", null).isEmpty();
	}

	// ---- helpers --------------------------------------------------------------------------

	private ClipboardPage listSavedPages(String aListName, PassivationKey.Type aType, String aOperator, String aRequestor, String aThread,
		String aPage, String aMaxRecords, IPRThread theThread)
	{
		ClipboardPage resultsPage = theThread.createPage("Code-Pega-List", aListName);
		int max = maxRecords(aMaxRecords, resultsPage);
		// Type and requestor narrow the listing inside the mechanism; everything else is filtered
		// below, after all those records have been fetched.
		for (PassivationDigest digest : list(new PassivationKey(aType, emptyAsNull(aRequestor), null, null), "", "", null))
		{
			PassivationKey key = digest.getKey();
			PassivationMetadata metadata = digest.getMetadata();
			// Thread, page and operator filters match by substring, as the database lists do
			if (!contains(key.getThreadName(), aThread) || !contains(key.getPageName(), aPage) || !contains(metadata.getOperatorId(), aOperator))
			{
				continue;
			}
			// The limit is checked after filtering, so skipped records do not use it up.
			if (max-- <= 0) break;
			ClipboardPage row = resultsPage.getProperty("pxResults").getPageValue(-1);
			row.putString("pxCreateOpName", metadata.getDescription());
			row.putString("pxCreateOperator", metadata.getOperatorId());
			row.putString("pxCreateSystemID", metadata.getSystemId());
			// Joins requestor, thread and an upper-cased name with '!': requestor R1, thread T1
			// and page home give R1!T1!HOME.
			row.putString("pxInsName", key.getRequestorId() + "!" + key.getThreadName() + "!"
				+ (aType == PassivationKey.Type.THREAD ? DatabaseStorage.CONTEXT_LITERAL.toUpperCase() : key.getPageName().toUpperCase()));
			row.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', metadata.getCreateDateTime()));
		}
		return resultsPage;
	}

	private static boolean contains(String aValue, String aFilter)
	{
		// A null or empty filter matches anything, even a null value. Otherwise a null value
		// fails, and matching is case-sensitive: filter ab matches xaby but not XABY.
		return aFilter == null || aFilter.length() == 0 || (aValue != null && aValue.contains(aFilter));
	}

	private static String emptyAsNull(String aValue)
	{
		// An empty requestor filter reaches the key as null rather than as an empty ID.
		return aValue == null || aValue.length() == 0 ? null : aValue;
	}

	/** As the database lists: 100 when the text is no number, 0 for a negative count */
	private static int maxRecords(String aMaxRecords, ClipboardPage aResultsPage)
	{
		int maxRecords = 100;
		try
		{
			// 25 gives 25, -5 gives 0, and abc or null keeps 100; the chosen limit is also written
			// to pyMaxRecords.
			maxRecords = Math.max(0, Integer.parseInt(aMaxRecords));
		}
		catch (NumberFormatException e)
		{
		}
		aResultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));
		return maxRecords;
	}

	private ClipboardPage savedPage(PassivationRecord aRecord, String aRequestorId, String aThreadName, String aName, IPRThread aThread)
	{
		Map<String, Object> payload = payloadOf(aRecord);
		// Builds a page of the database page class that carries the row's identifying properties,
		// so activated threads and pages look like database rows.
		ClipboardPageAPI instance = (ClipboardPageAPI) aThread.createPage(DatabaseStorage.PAGE_TABLE_CLASS, "");
		instance.putString("pyRequestorID", aRequestorId);
		instance.putString("pyThreadName", aThreadName);
		instance.putString("pyName", aName);
		instance.putString("pxCreateOperator", aRecord.getMetadata().getOperatorId());
		instance.putString("pxCreateSystemID", aRecord.getMetadata().getSystemId());
		instance.putObject(CONTEXT_DATA, payload.get(CONTEXT_DATA));
		// Only records saved with a tenant restore it; any other record keeps the new page's
		// tenant.
		String tenantId = (String) payload.get("pzTenantID");
		if (tenantId != null)
		{
			instance.setTenantId(tenantId);
		}
		return instance;
	}

	private void save(PassivationKey aKey, String aOperatorId, int aExpirationSeconds, String aDescription, HashMap<String, Object> aPayload,
		IPRThread aPassivationThread, String aRequestorId) throws PassivationException
	{
		// The system ID comes from the passivation thread's node page, or from the node ID
		// provider when no thread is given.
		String systemId = aPassivationThread != null ? aPassivationThread.getNodePage().getString("pxSystemNodeID") : mNodeIdProvider.getNodeUniqueID();
		// The creation time is now, and the expiry is passed on in seconds.
		PassivationMetadata metadata = new PassivationMetadata(systemId, aOperatorId, new Date(), aExpirationSeconds, aDescription);
		try
		{
			mMechanism.save(new PassivationRecord(aKey, metadata, aPayload));
		}
		catch (Exception e)
		{
			// Any mechanism failure becomes a PassivationException that names the requestor,
			// thread and page of the key, so callers handle one exception type.
			throw new PassivationException(aRequestorId, aKey.getThreadName(), aKey.getPageName(), e);
		}
	}

	private PassivationRecord load(PassivationKey aKey)
	{
		try
		{
			// Failures are logged and treated as no record, so callers cannot tell a missing
			// record from a failed load.
			return mMechanism.load(aKey);
		}
		catch (Exception e)
		{
			oLog.error("Error while restoring (" + aKey + ")", e);
			return null;
		}
	}

	private void delete(PassivationKey aKey)
	{
		try
		{
			mMechanism.delete(aKey);
		}
		catch (Exception e)
		{
			// A failed delete is only logged, and callers carry on as if the record were gone.
			oLog.error("Error while deleting passivated data (" + aKey + ")", e);
		}
	}

	/** Deletes every record under the partial key; with aThreadName, only that thread's (not the requestor's) */
	private void deleteMatching(PassivationKey aPartialKey, String aThreadName)
	{
		for (PassivationDigest digest : list(aPartialKey, "", "", null))
		{
			// With aThreadName, a record is deleted only when its key's thread name matches
			// exactly, case included.
			if (aThreadName == null || aThreadName.equals(digest.getKey().getThreadName()))
			{
				delete(digest.getKey());
			}
		}
	}

	private List<PassivationDigest> list(PassivationKey aKey, String aOperatorId, String aSystemId, Date aWhenOlder)
	{
		List<PassivationDigest> digests = new ArrayList<PassivationDigest>();
		try
		{
			// A null operator is passed as empty. The iterator is drained into a list, so callers
			// can delete while they walk it, and a failure part-way keeps the digests read so far.
			for (Iterator<PassivationDigest> it = mMechanism.list(aKey, aOperatorId == null ? "" : aOperatorId, aSystemId, aWhenOlder); it.hasNext();)
			{
				digests.add(it.next());
			}
		}
		catch (Exception e)
		{
			oLog.error("Error while listing passivated data (" + aKey + ")", e);
		}
		return digests;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> payloadOf(PassivationRecord aRecord)
	{
		Serializable payload = aRecord.getPayload();
		// A payload that is not a map gives an empty map, so lookups return null instead of
		// failing a cast.
		return payload instanceof Map ? (Map<String, Object>) payload : new HashMap<String, Object>();
	}
}
